/*
 * STAND-IN for the native video renderer behind com.dallalix.kdvrmc.GlSurfViewRender (not this
 * library's own logic). It draws nothing: it keeps the state that the Java side reads back
 * (inited after _init until _destroy, empty until a frame is put, direction, flip and aspect as
 * set, no animation), keeps the last frame put, and announces it through fireOnNewFrame().
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    jboolean inited;
    jboolean keep_aspect;
    int direction, flip;
    int view_width, view_height;
    int frame_width, frame_height, frame_rotation;
    jbyteArray frame_y, frame_u, frame_v; /* global references to the last frame's planes */
} render_t;

static jfieldID impl_field(JNIEnv *env, jobject thiz)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "_native_impl", "J");
}

/* The renderer of this object, made on first use. */
static render_t *get_render(JNIEnv *env, jobject thiz)
{
    render_t *r = (render_t *)(intptr_t)(*env)->GetLongField(env, thiz, impl_field(env, thiz));
    if (r == NULL) {
        r = calloc(1, sizeof(render_t));
        (*env)->SetLongField(env, thiz, impl_field(env, thiz), (jlong)(intptr_t)r);
    }
    return r;
}

static void drop_frame(JNIEnv *env, render_t *r)
{
    jbyteArray *planes[3] = {&r->frame_y, &r->frame_u, &r->frame_v};
    for (int i = 0; i < 3; i++) {
        if (*planes[i] != NULL)
            (*env)->DeleteGlobalRef(env, *planes[i]);
        *planes[i] = NULL;
    }
    r->frame_width = r->frame_height = 0;
}

JNIEXPORT void JNICALL Java_com_dallalix_kdvrmc_GlSurfViewRender__1create(JNIEnv *env, jobject thiz)
{
    get_render(env, thiz);
}

JNIEXPORT void JNICALL Java_com_dallalix_kdvrmc_GlSurfViewRender__1init(JNIEnv *env, jobject thiz)
{
    get_render(env, thiz)->inited = JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_dallalix_kdvrmc_GlSurfViewRender__1isInited(JNIEnv *env, jobject thiz)
{
    render_t *r = (render_t *)(intptr_t)(*env)->GetLongField(env, thiz, impl_field(env, thiz));
    return r != NULL && r->inited;
}

JNIEXPORT void JNICALL Java_com_dallalix_kdvrmc_GlSurfViewRender__1destroy(JNIEnv *env, jobject thiz)
{
    render_t *r = (render_t *)(intptr_t)(*env)->GetLongField(env, thiz, impl_field(env, thiz));
    if (r == NULL)
        return;
    drop_frame(env, r);
    free(r);
    (*env)->SetLongField(env, thiz, impl_field(env, thiz), 0);
}

JNIEXPORT void JNICALL Java_com_dallalix_kdvrmc_GlSurfViewRender__1setViewport(JNIEnv *env, jobject thiz,
        jint width, jint height)
{
    render_t *r = get_render(env, thiz);
    r->view_width = width;
    r->view_height = height;
}

JNIEXPORT void JNICALL Java_com_dallalix_kdvrmc_GlSurfViewRender__1draw(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT jboolean JNICALL Java_com_dallalix_kdvrmc_GlSurfViewRender__1has_1animation(JNIEnv *env, jobject thiz)
{
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_dallalix_kdvrmc_GlSurfViewRender__1putFrame(JNIEnv *env, jobject thiz,
        jint width, jint height, jbyteArray y, jbyteArray u, jbyteArray v, jint rotation)
{
    render_t *r = get_render(env, thiz);
    drop_frame(env, r);
    r->frame_y = y ? (*env)->NewGlobalRef(env, y) : NULL;
    r->frame_u = u ? (*env)->NewGlobalRef(env, u) : NULL;
    r->frame_v = v ? (*env)->NewGlobalRef(env, v) : NULL;
    r->frame_width = width;
    r->frame_height = height;
    r->frame_rotation = rotation;
    jmethodID fire = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "fireOnNewFrame", "()V");
    (*env)->CallVoidMethod(env, thiz, fire);
}

JNIEXPORT jboolean JNICALL Java_com_dallalix_kdvrmc_GlSurfViewRender_isEmptyFrame(JNIEnv *env, jobject thiz)
{
    render_t *r = get_render(env, thiz);
    return r->frame_width <= 0 || r->frame_height <= 0;
}

JNIEXPORT jint JNICALL Java_com_dallalix_kdvrmc_GlSurfViewRender_getChannel(JNIEnv *env, jobject thiz)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_dallalix_kdvrmc_GlSurfViewRender_keepAspectRatio(JNIEnv *env, jobject thiz,
        jboolean keep)
{
    get_render(env, thiz)->keep_aspect = keep;
}

JNIEXPORT void JNICALL Java_com_dallalix_kdvrmc_GlSurfViewRender_setDirection(JNIEnv *env, jobject thiz, jint d)
{
    get_render(env, thiz)->direction = d;
}

JNIEXPORT jint JNICALL Java_com_dallalix_kdvrmc_GlSurfViewRender_getDirection(JNIEnv *env, jobject thiz)
{
    return get_render(env, thiz)->direction;
}

JNIEXPORT void JNICALL Java_com_dallalix_kdvrmc_GlSurfViewRender_setFlip(JNIEnv *env, jobject thiz, jint flip)
{
    get_render(env, thiz)->flip = flip;
}

JNIEXPORT jint JNICALL Java_com_dallalix_kdvrmc_GlSurfViewRender_getFlip(JNIEnv *env, jobject thiz)
{
    return get_render(env, thiz)->flip;
}

/* Gestures: the stand-in has no picture to move or zoom. */
JNIEXPORT void JNICALL Java_com_dallalix_kdvrmc_GlSurfViewRender_startMotionEdit(JNIEnv *env, jobject thiz, jlong t)
{
}

JNIEXPORT void JNICALL Java_com_dallalix_kdvrmc_GlSurfViewRender_cancelMotionEdit(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL Java_com_dallalix_kdvrmc_GlSurfViewRender_endMotionEdit(JNIEnv *env, jobject thiz, jlong t)
{
}

JNIEXPORT void JNICALL Java_com_dallalix_kdvrmc_GlSurfViewRender_motionPan(JNIEnv *env, jobject thiz, jlong t,
        jfloat x1, jfloat y1, jfloat x2, jfloat y2)
{
}

JNIEXPORT void JNICALL Java_com_dallalix_kdvrmc_GlSurfViewRender_motionZoom(JNIEnv *env, jobject thiz, jlong t,
        jfloat x, jfloat y, jfloat l1, jfloat l2)
{
}

JNIEXPORT void JNICALL Java_com_dallalix_kdvrmc_GlSurfViewRender_shiftZooming(JNIEnv *env, jobject thiz, jlong t,
        jfloat x, jfloat y)
{
}

JNIEXPORT void JNICALL Java_com_dallalix_kdvrmc_GlSurfViewRender_refresh(JNIEnv *env, jobject thiz)
{
}
