/*
 * Native half of com.dallalix.kdvrmc.VideoFrame: one picture held as I420 (Y, then U, then V,
 * rows `width` bytes apart), read from RGB or YUV 420 sources and written out in the codec
 * layouts. Color numbers are the codec's (ColorFormat: 19 I420, 20 its packed form, also U before
 * V, though ColorFormat names it YV12; 21 NV12, 39 NV21; only writeYV12 puts V first) and
 * PixelFormat's for RGB (1 RGBA_8888, 2 RGBX_8888, 3 RGB_888, 4 RGB_565).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define COLOR_I420 19
#define COLOR_YV12 20
#define COLOR_NV12 21
#define COLOR_NV21 39

#define PIX_RGBA_8888 1
#define PIX_RGBX_8888 2
#define PIX_RGB_888 3
#define PIX_RGB_565 4

typedef struct {
    int width, height;
    int rotation;
    jlong timestamp_ms;
    jboolean key;
    uint8_t *data; /* I420: width*height Y, then two (width+1)/2 x (height+1)/2 chroma planes */
    size_t capacity;
} frame_t;

static jfieldID frame_field(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    return (*env)->GetFieldID(env, cls, "_native_frame", "J");
}

static frame_t *get_frame(JNIEnv *env, jobject thiz)
{
    return (frame_t *)(intptr_t)(*env)->GetLongField(env, thiz, frame_field(env, thiz));
}

static void throw_iae(JNIEnv *env, const char *msg)
{
    jclass cls = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    if (cls != NULL)
        (*env)->ThrowNew(env, cls, msg);
}

static int chroma_w(int w) { return (w + 1) / 2; }
static int chroma_h(int h) { return (h + 1) / 2; }

/* Makes room for a w x h picture and sets its size; returns 0 when out of memory. */
static int frame_resize(frame_t *f, int w, int h)
{
    size_t need = (size_t)w * h + 2 * (size_t)chroma_w(w) * chroma_h(h);
    if (need > f->capacity) {
        uint8_t *p = realloc(f->data, need);
        if (p == NULL)
            return 0;
        f->data = p;
        f->capacity = need;
    }
    f->width = w;
    f->height = h;
    return 1;
}

static uint8_t *plane_y(frame_t *f) { return f->data; }
static uint8_t *plane_u(frame_t *f) { return f->data + (size_t)f->width * f->height; }
static uint8_t *plane_v(frame_t *f)
{
    return plane_u(f) + (size_t)chroma_w(f->width) * chroma_h(f->height);
}

/* The bytes from the buffer's position to its limit; NULL for a buffer that is not direct. */
static uint8_t *buffer_span(JNIEnv *env, jobject buffer, long *size)
{
    uint8_t *base = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    if (base == NULL) {
        throw_iae(env, "a direct ByteBuffer is needed");
        return NULL;
    }
    jclass cls = (*env)->FindClass(env, "java/nio/Buffer");
    jint pos = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, cls, "position", "()I"));
    jint lim = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, cls, "limit", "()I"));
    *size = lim - pos;
    return base + pos;
}

static int clamp255(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

/* BT.601, video range */
static uint8_t rgb_y(int r, int g, int b) { return clamp255(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16); }
static uint8_t rgb_u(int r, int g, int b) { return clamp255(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128); }
static uint8_t rgb_v(int r, int g, int b) { return clamp255(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128); }

static void fill_black(frame_t *f)
{
    size_t ysize = (size_t)f->width * f->height;
    memset(f->data, 16, ysize);
    memset(f->data + ysize, 128, 2 * (size_t)chroma_w(f->width) * chroma_h(f->height));
}

/* Bytes a pixel of an RGB PixelFormat takes; 0 for a color that is not one of them. */
static int rgb_bytes(int color)
{
    switch (color) {
    case PIX_RGBA_8888:
    case PIX_RGBX_8888:
        return 4;
    case PIX_RGB_888:
        return 3;
    case PIX_RGB_565:
        return 2;
    default:
        return 0;
    }
}

static void read_rgb_pixel(int color, const uint8_t *p, int *r, int *g, int *b)
{
    if (color == PIX_RGB_565) {
        int v = p[0] | (p[1] << 8);
        int r5 = (v >> 11) & 0x1f, g6 = (v >> 5) & 0x3f, b5 = v & 0x1f;
        *r = (r5 << 3) | (r5 >> 2);
        *g = (g6 << 2) | (g6 >> 4);
        *b = (b5 << 3) | (b5 >> 2);
    } else {
        *r = p[0];
        *g = p[1];
        *b = p[2];
    }
}

/* RGB rows `stride` bytes apart; each chroma sample is the mean of its 2x2 block. */
static void read_rgb(frame_t *f, int color, const uint8_t *src, int stride)
{
    int bpp = rgb_bytes(color);
    int cw = chroma_w(f->width), ch = chroma_h(f->height);
    uint8_t *y = plane_y(f), *u = plane_u(f), *v = plane_v(f);
    for (int i = 0; i < ch; i++) {
        for (int j = 0; j < cw; j++) {
            int su = 0, sv = 0, n = 0;
            for (int di = 0; di < 2; di++) {
                for (int dj = 0; dj < 2; dj++) {
                    int row = 2 * i + di, col = 2 * j + dj, r, g, b;
                    if (row >= f->height || col >= f->width)
                        continue;
                    read_rgb_pixel(color, src + (size_t)row * stride + (size_t)col * bpp, &r, &g, &b);
                    y[(size_t)row * f->width + col] = rgb_y(r, g, b);
                    su += rgb_u(r, g, b);
                    sv += rgb_v(r, g, b);
                    n++;
                }
            }
            u[(size_t)i * cw + j] = (su + n / 2) / n;
            v[(size_t)i * cw + j] = (sv + n / 2) / n;
        }
    }
}

/* One plane of the frame from a source with its own row and pixel strides. */
static void copy_in(uint8_t *dst, int w, int h, const uint8_t *src, int row_stride, int pixel_stride)
{
    for (int i = 0; i < h; i++)
        for (int j = 0; j < w; j++)
            dst[(size_t)i * w + j] = src[(size_t)i * row_stride + (size_t)j * pixel_stride];
}

/* One plane of the frame into a w x h area with its own strides; outside the frame is `fill`. */
static void copy_out(uint8_t *dst, int w, int h, int row_stride, int pixel_stride,
                     const uint8_t *src, int src_w, int src_h, uint8_t fill)
{
    for (int i = 0; i < h; i++)
        for (int j = 0; j < w; j++)
            dst[(size_t)i * row_stride + (size_t)j * pixel_stride] =
                (i < src_h && j < src_w) ? src[(size_t)i * src_w + j] : fill;
}

/* The last byte a plane of h rows and w samples touches, plus one. */
static long plane_span(int w, int h, int row_stride, int pixel_stride)
{
    return (long)(h - 1) * row_stride + (long)(w - 1) * pixel_stride + 1;
}

/*
 * A codec layout: Y rows `stride` apart and `height2` rows before the chroma. Planar chroma rows
 * are stride/2 apart, semi-planar (interleaved) rows are stride apart. Returns 0 for a color that
 * is not one of the four.
 */
static int read_yuv420(frame_t *f, int color, const uint8_t *src, long size, int stride, int height2,
                       JNIEnv *env)
{
    int w = f->width, h = f->height, cw = chroma_w(w), ch = chroma_h(h);
    int planar = color == COLOR_I420 || color == COLOR_YV12;
    int cstride = planar ? stride / 2 : stride;
    const uint8_t *c0 = src + (long)stride * height2;
    long need;
    if (!planar && color != COLOR_NV12 && color != COLOR_NV21)
        return 0;
    need = (long)stride * height2 + (planar ? (long)cstride * chroma_h(height2) + plane_span(cw, ch, cstride, 1)
                                            : plane_span(cw, ch, cstride, 2) + 1);
    if (need > size) {
        throw_iae(env, "buffer too small for the picture");
        return -1;
    }
    copy_in(plane_y(f), w, h, src, stride, 1);
    if (planar) {
        const uint8_t *c1 = c0 + (long)cstride * chroma_h(height2);
        copy_in(plane_u(f), cw, ch, c0, cstride, 1);
        copy_in(plane_v(f), cw, ch, c1, cstride, 1);
    } else {
        copy_in(plane_u(f), cw, ch, color == COLOR_NV12 ? c0 : c0 + 1, cstride, 2);
        copy_in(plane_v(f), cw, ch, color == COLOR_NV12 ? c0 + 1 : c0, cstride, 2);
    }
    return 1;
}

/* Takes a packed picture of `color`; throws for a color it can't read. */
static void read_packed(JNIEnv *env, frame_t *f, int color, int width, int height, int stride,
                        int height2, const uint8_t *src, long size)
{
    int bpp = rgb_bytes(color);
    if (width <= 0 || height <= 0) {
        throw_iae(env, "no picture size");
        return;
    }
    if (stride <= 0)
        stride = width * (bpp ? bpp : 1);
    if (height2 < height)
        height2 = height;
    if (!frame_resize(f, width, height)) {
        throw_iae(env, "out of memory");
        return;
    }
    if (bpp) {
        if ((long)stride * (height - 1) + (long)width * bpp > size) {
            f->width = f->height = 0;
            throw_iae(env, "buffer too small for the picture");
            return;
        }
        read_rgb(f, color, src, stride);
        return;
    }
    int done = read_yuv420(f, color, src, size, stride, height2, env);
    if (done <= 0) {
        f->width = f->height = 0;
        if (done == 0)
            throw_iae(env, "unsupported color");
    }
}

JNIEXPORT void JNICALL Java_com_dallalix_kdvrmc_VideoFrame_init(JNIEnv *env, jobject thiz, jstring category)
{
    frame_t *f = calloc(1, sizeof(frame_t));
    if (f == NULL)
        return;
    (*env)->SetLongField(env, thiz, frame_field(env, thiz), (jlong)(intptr_t)f);
}

JNIEXPORT void JNICALL Java_com_dallalix_kdvrmc_VideoFrame_destroy(JNIEnv *env, jobject thiz)
{
    frame_t *f = get_frame(env, thiz);
    if (f == NULL)
        return;
    (*env)->SetLongField(env, thiz, frame_field(env, thiz), 0);
    free(f->data);
    free(f);
}

JNIEXPORT void JNICALL Java_com_dallalix_kdvrmc_VideoFrame_clear(JNIEnv *env, jobject thiz)
{
    frame_t *f = get_frame(env, thiz);
    if (f == NULL)
        return;
    f->width = f->height = 0;
    f->rotation = 0;
    f->timestamp_ms = 0;
    f->key = JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_dallalix_kdvrmc_VideoFrame_fillBlack(JNIEnv *env, jobject thiz, jint width, jint height)
{
    frame_t *f = get_frame(env, thiz);
    if (f == NULL || width <= 0 || height <= 0 || !frame_resize(f, width, height))
        return;
    fill_black(f);
}

JNIEXPORT void JNICALL Java_com_dallalix_kdvrmc_VideoFrame_readBuffer(JNIEnv *env, jobject thiz, jint color,
        jint width, jint height, jint stride, jint height2, jobject buffer)
{
    frame_t *f = get_frame(env, thiz);
    long size;
    uint8_t *src = buffer_span(env, buffer, &size);
    if (f == NULL || src == NULL)
        return;
    read_packed(env, f, color, width, height, stride, height2, src, size);
}

JNIEXPORT void JNICALL Java_com_dallalix_kdvrmc_VideoFrame_saveBytes(JNIEnv *env, jobject thiz, jint color,
        jbyteArray data, jint width, jint height)
{
    frame_t *f = get_frame(env, thiz);
    if (f == NULL || data == NULL)
        return;
    jsize size = (*env)->GetArrayLength(env, data);
    jbyte *src = (*env)->GetByteArrayElements(env, data, NULL);
    read_packed(env, f, color, width, height, 0, height, (const uint8_t *)src, size);
    (*env)->ReleaseByteArrayElements(env, data, src, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_dallalix_kdvrmc_VideoFrame_readYuv(JNIEnv *env, jobject thiz, jint width, jint height,
        jobject yb, jint yrs, jint yps, jobject ub, jint urs, jint ups, jobject vb, jint vrs, jint vps)
{
    frame_t *f = get_frame(env, thiz);
    long ys, us, vs;
    uint8_t *y = buffer_span(env, yb, &ys), *u, *v;
    int cw = chroma_w(width), ch = chroma_h(height);
    if (y == NULL || (u = buffer_span(env, ub, &us)) == NULL || (v = buffer_span(env, vb, &vs)) == NULL)
        return;
    if (f == NULL || width <= 0 || height <= 0)
        return;
    if (plane_span(width, height, yrs, yps) > ys || plane_span(cw, ch, urs, ups) > us
            || plane_span(cw, ch, vrs, vps) > vs) {
        throw_iae(env, "plane too small for the picture");
        return;
    }
    if (!frame_resize(f, width, height))
        return;
    copy_in(plane_y(f), width, height, y, yrs, yps);
    copy_in(plane_u(f), cw, ch, u, urs, ups);
    copy_in(plane_v(f), cw, ch, v, vrs, vps);
}

JNIEXPORT jint JNICALL Java_com_dallalix_kdvrmc_VideoFrame_writeYuv(JNIEnv *env, jobject thiz, jint width, jint height,
        jobject yb, jint yrs, jint yps, jobject ub, jint urs, jint ups, jobject vb, jint vrs, jint vps)
{
    frame_t *f = get_frame(env, thiz);
    uint8_t *y = yb ? (*env)->GetDirectBufferAddress(env, yb) : NULL;
    uint8_t *u = ub ? (*env)->GetDirectBufferAddress(env, ub) : NULL;
    uint8_t *v = vb ? (*env)->GetDirectBufferAddress(env, vb) : NULL;
    int cw = chroma_w(width), ch = chroma_h(height), fcw, fch;
    if (f == NULL || f->data == NULL || y == NULL || u == NULL || v == NULL || width <= 0 || height <= 0)
        return 0;
    if (plane_span(width, height, yrs, yps) > (*env)->GetDirectBufferCapacity(env, yb)
            || plane_span(cw, ch, urs, ups) > (*env)->GetDirectBufferCapacity(env, ub)
            || plane_span(cw, ch, vrs, vps) > (*env)->GetDirectBufferCapacity(env, vb))
        return 0;
    fcw = chroma_w(f->width);
    fch = chroma_h(f->height);
    copy_out(y, width, height, yrs, yps, plane_y(f), f->width, f->height, 16);
    copy_out(u, cw, ch, urs, ups, plane_u(f), fcw, fch, 128);
    copy_out(v, cw, ch, vrs, vps, plane_v(f), fcw, fch, 128);
    return width * height + 2 * cw * ch;
}

/* Writes the picture as `color` from the buffer's start; returns the bytes written, 0 if it can't. */
static jint write_packed(JNIEnv *env, jobject thiz, int color, int width, int height, jobject buffer,
                         int row_stride, int pixel_stride)
{
    frame_t *f = get_frame(env, thiz);
    uint8_t *dst = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    int planar = color == COLOR_I420 || color == COLOR_YV12;
    int cw = chroma_w(width), ch = chroma_h(height), fcw, fch;
    int cstride = planar ? row_stride / 2 : row_stride;
    long csize = (long)cstride * ch, total;
    uint8_t *c0, *c1;
    if (f == NULL || f->data == NULL || dst == NULL || width <= 0 || height <= 0)
        return 0;
    total = (long)row_stride * height + (planar ? 2 * csize : csize);
    if (total > (*env)->GetDirectBufferCapacity(env, buffer))
        return 0;
    fcw = chroma_w(f->width);
    fch = chroma_h(f->height);
    c0 = dst + (long)row_stride * height;
    c1 = planar ? c0 + csize : c0 + pixel_stride;
    copy_out(dst, width, height, row_stride, pixel_stride, plane_y(f), f->width, f->height, 16);
    if (planar) {
        copy_out(color == COLOR_I420 ? c0 : c1, cw, ch, cstride, pixel_stride, plane_u(f), fcw, fch, 128);
        copy_out(color == COLOR_I420 ? c1 : c0, cw, ch, cstride, pixel_stride, plane_v(f), fcw, fch, 128);
    } else {
        copy_out(color == COLOR_NV12 ? c0 : c1, cw, ch, cstride, 2 * pixel_stride, plane_u(f), fcw, fch, 128);
        copy_out(color == COLOR_NV12 ? c1 : c0, cw, ch, cstride, 2 * pixel_stride, plane_v(f), fcw, fch, 128);
    }
    return (jint)total;
}

JNIEXPORT jint JNICALL Java_com_dallalix_kdvrmc_VideoFrame_writeI420(JNIEnv *env, jobject thiz, jint width,
        jint height, jobject buffer, jint row_stride, jint stride)
{
    return write_packed(env, thiz, COLOR_I420, width, height, buffer, row_stride, stride);
}

JNIEXPORT jint JNICALL Java_com_dallalix_kdvrmc_VideoFrame_writeYV12(JNIEnv *env, jobject thiz, jint width,
        jint height, jobject buffer, jint row_stride, jint stride)
{
    return write_packed(env, thiz, COLOR_YV12, width, height, buffer, row_stride, stride);
}

JNIEXPORT jint JNICALL Java_com_dallalix_kdvrmc_VideoFrame_writeNV12(JNIEnv *env, jobject thiz, jint width,
        jint height, jobject buffer, jint row_stride, jint stride)
{
    return write_packed(env, thiz, COLOR_NV12, width, height, buffer, row_stride, stride);
}

JNIEXPORT jint JNICALL Java_com_dallalix_kdvrmc_VideoFrame_writeNV21(JNIEnv *env, jobject thiz, jint width,
        jint height, jobject buffer, jint row_stride, jint stride)
{
    return write_packed(env, thiz, COLOR_NV21, width, height, buffer, row_stride, stride);
}

JNIEXPORT void JNICALL Java_com_dallalix_kdvrmc_VideoFrame_setRotation(JNIEnv *env, jobject thiz, jint rotation)
{
    frame_t *f = get_frame(env, thiz);
    if (f != NULL)
        f->rotation = rotation;
}

JNIEXPORT void JNICALL Java_com_dallalix_kdvrmc_VideoFrame_setTimestampMs(JNIEnv *env, jobject thiz, jlong ms)
{
    frame_t *f = get_frame(env, thiz);
    if (f != NULL)
        f->timestamp_ms = ms;
}

JNIEXPORT jlong JNICALL Java_com_dallalix_kdvrmc_VideoFrame_getTimestampMs(JNIEnv *env, jobject thiz)
{
    frame_t *f = get_frame(env, thiz);
    return f ? f->timestamp_ms : 0;
}

JNIEXPORT jboolean JNICALL Java_com_dallalix_kdvrmc_VideoFrame_isKey(JNIEnv *env, jobject thiz)
{
    frame_t *f = get_frame(env, thiz);
    return f ? f->key : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_dallalix_kdvrmc_VideoFrame_getWidth(JNIEnv *env, jobject thiz)
{
    frame_t *f = get_frame(env, thiz);
    return f ? f->width : 0;
}

JNIEXPORT jint JNICALL Java_com_dallalix_kdvrmc_VideoFrame_getHeight(JNIEnv *env, jobject thiz)
{
    frame_t *f = get_frame(env, thiz);
    return f ? f->height : 0;
}

JNIEXPORT jint JNICALL Java_com_dallalix_kdvrmc_VideoFrame_getStride(JNIEnv *env, jobject thiz)
{
    frame_t *f = get_frame(env, thiz);
    return f ? f->width : 0;
}

JNIEXPORT jint JNICALL Java_com_dallalix_kdvrmc_VideoFrame_getColor(JNIEnv *env, jobject thiz)
{
    frame_t *f = get_frame(env, thiz);
    return (f && f->width > 0) ? COLOR_I420 : 0;
}
