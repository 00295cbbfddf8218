/*
 * Builds Images whose planes are caller-supplied ByteBuffers with given row and pixel strides, so
 * code under test can read and write real pixels. yuv sizes three direct buffers for a 4:2:0
 * layout. close only sets a flag that a test can check afterwards.
 */
package com.dallalix.kdvrmc;

import android.media.Image;

import java.nio.ByteBuffer;

/** The device's part in tests: an Image that carries pixel planes. */
public class TestImage extends Image {
    private final int format, width, height;
    private final long timestamp;
    private final Plane[] planes;
    public boolean closed;

    public TestImage(int format, int width, int height, long timestamp, Object... planeArgs) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.timestamp = timestamp;
        // Plane arguments come in threes: buffer, then row stride, then pixel stride. One or two
        // extra trailing arguments are dropped by the integer division.
        planes = new Plane[planeArgs.length / 3];
        for (int i = 0; i < planes.length; i++) {
            planes[i] = plane((ByteBuffer) planeArgs[3 * i], (int) planeArgs[3 * i + 1], (int) planeArgs[3 * i + 2]);
        }
    }

    /** A 3-plane YUV 420 image with rows `rowStride` apart and chroma pixels `pixelStride` apart. */
    public static TestImage yuv(int format, int width, int height, long timestamp, int rowStride, int pixelStride) {
        int cw = (width + 1) / 2, ch = (height + 1) / 2;
        // Chroma is half size rounded up, and its buffer ends at the last chroma byte rather than
        // at a full row. For 4x4 with rowStride 8 and pixelStride 2, cw = ch = 2 and the size is 8
        // + 2 + 1 = 11 bytes.
        int chromaSize = (ch - 1) * rowStride + (cw - 1) * pixelStride + 1;
        return new TestImage(format, width, height, timestamp,
                ByteBuffer.allocateDirect(rowStride * height), rowStride, 1,
                ByteBuffer.allocateDirect(chromaSize), rowStride, pixelStride,
                ByteBuffer.allocateDirect(chromaSize), rowStride, pixelStride);
    }

    private static Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }

    @Override public int getFormat() { return format; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public long getTimestamp() { return timestamp; }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public Plane[] getPlanes() { return planes; }
    @Override public void close() { closed = true; }
}
