/*
 * Checks VideoFrame's colour conversions by reading a small picture in one layout, saving it in
 * another and comparing bytes. It also checks the frame pool's limit and Helper's byte-array
 * order. Pictures are 4x2 or 4x4 so the expected bytes can be written by hand; bytes builds arrays
 * from ints, and head reads from index 0.
 */
package com.dallalix.kdvrmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.media.MediaCodecInfo.CodecCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.nio.ByteBuffer;

@RunWith(DeviceTestRunner.class)
public class VideoFrameTest {
    static {
        System.loadLibrary("kdvrmc");
    }

    /**
     * The cast keeps the low eight bits, so 255 is stored as -1 and unsigned values can be written
     * as ints.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private static byte[] head(ByteBuffer buffer, int n) {
        byte[] out = new byte[n];
        // Reading from a duplicate leaves the buffer's own position untouched.
        buffer.duplicate().position(0).get(out);
        return out;
    }

    @Test
    public void rgbaImageIsSavedAsNv12() {
        // 4x2, left half red, right half blue, rows padded to 20 bytes
        ByteBuffer rgba = ByteBuffer.allocateDirect(40);
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 4; col++) {
                // Each pixel starts at row*20 + col*4, so bytes 16 to 19 of each row are padding
                // left at zero.
                rgba.position(row * 20 + col * 4);
                rgba.put(col < 2 ? bytes(255, 0, 0, 255) : bytes(0, 0, 255, 255));
            }
        }
        rgba.position(0);
        VideoFrame frame = new VideoFrame("test");
        frame.readImage(new TestImage(PixelFormat.RGBA_8888, 4, 2, 0, rgba, 20, 4));
        assertEquals(4, frame.getWidth());
        assertEquals(2, frame.getHeight());

        ByteBuffer out = ByteBuffer.allocateDirect(12);
        // 12 = 8 Y bytes plus 2 interleaved U,V pairs, one for each 2x2 block. The return value
        // and the buffer's new position both report this count.
        assertEquals(12, frame.saveBuffer(CodecCapabilities.COLOR_FormatYUV420SemiPlanar, 4, 2, 4, out));
        assertEquals(12, out.position());
        // BT.601: red (82, 90, 240), blue (41, 240, 110)
        assertArrayEquals(bytes(82, 82, 41, 41, 82, 82, 41, 41, 90, 240, 240, 110), head(out, 12));
    }

    @Test
    public void paddedYuvImageRoundTripsThroughFlexible() {
        // Rows 8 bytes apart on a 4-pixel width leave 4 padding bytes per row, and chroma samples
        // sit 2 bytes apart.
        TestImage in = TestImage.yuv(ImageFormat.YUV_420_888, 4, 4, 0, 8, 2);
        ByteBuffer y = in.getPlanes()[0].getBuffer();
        ByteBuffer u = in.getPlanes()[1].getBuffer();
        ByteBuffer v = in.getPlanes()[2].getBuffer();
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                // Y at (row, col) holds 10*row + col, for example 23 at row 2, col 3, so every
                // sample is distinct.
                y.put(row * 8 + col, (byte) (10 * row + col));
            }
        }
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 2; col++) {
                u.put(row * 8 + col * 2, (byte) (100 + 10 * row + col));
                v.put(row * 8 + col * 2, (byte) (200 + 10 * row + col));
            }
        }
        VideoFrame frame = new VideoFrame("test");
        frame.readImage(in);

        TestImage out = TestImage.yuv(ImageFormat.YUV_420_888, 4, 4, 0, 8, 2);
        // 24 counts pixels only: 16 Y plus 4 U plus 4 V, with no padding.
        assertEquals(24, frame.saveImage(out, CodecCapabilities.COLOR_FormatYUV420Flexible));
        for (int i = 0; i < 3; i++) {
            ByteBuffer expected = in.getPlanes()[i].getBuffer();
            // Whole buffers are compared, padding included. Both start zeroed, so any write into
            // the padding would fail the test.
            assertArrayEquals(head(expected, expected.capacity()), head(out.getPlanes()[i].getBuffer(), expected.capacity()));
        }
    }

    @Test
    public void nv21BytesMoveChromaToI420Planes() {
        VideoFrame frame = new VideoFrame("test");
        // 4x2 NV21: 8 Y, then V U V U
        frame.saveBytes(ColorFormat.NV21, bytes(1, 2, 3, 4, 5, 6, 7, 8, 50, 60, 51, 61), 4, 2);
        ByteBuffer out = ByteBuffer.allocateDirect(12);
        // I420 puts all U, then all V: the V,U pairs (50,60) and (51,61) become U 60 61 and V 50
        // 51.
        assertEquals(12, frame.saveBuffer(ColorFormat.I420, 4, 2, 4, out));
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8, 60, 61, 50, 51), head(out, 12));
    }

    @Test
    public void packedPlanarIsUBeforeVFromImageBufferAndDecoder() {
        int packedPlanar = CodecCapabilities.COLOR_FormatYUV420PackedPlanar;
        VideoFrame frame = new VideoFrame("test");
        frame.saveBytes(ColorFormat.NV12, bytes(1, 2, 3, 4, 5, 6, 7, 8, 60, 50, 61, 51), 4, 2);
        ByteBuffer buffer = ByteBuffer.allocateDirect(12);
        assertEquals(12, frame.saveBuffer(packedPlanar, 4, 2, 4, buffer));
        // A YV12 image with a single 12-byte plane receives the whole packed layout in that one
        // plane.
        TestImage image = new TestImage(ImageFormat.YV12, 4, 2, 0, ByteBuffer.allocateDirect(12), 4, 1);
        assertEquals(12, frame.saveImage(image, packedPlanar));
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8, 60, 61, 50, 51), head(buffer, 12));
        assertArrayEquals(head(buffer, 12), head(image.getPlanes()[0].getBuffer(), 12));

        VideoFrame decoded = new VideoFrame("test");
        // position(0) rewinds the buffer, which saveBuffer left at 12.
        decoded.readBuffer(packedPlanar, 4, 2, 4, 2, (ByteBuffer) buffer.position(0));
        ByteBuffer i420 = ByteBuffer.allocateDirect(12);
        decoded.saveBuffer(ColorFormat.I420, 4, 2, 4, i420);
        // Packed planar and I420 share the U-before-V order here, so reading one and saving the
        // other gives the same bytes.
        assertArrayEquals(head(buffer, 12), head(i420, 12));
    }

    @Test
    public void unknownColorsGiveNothingOrBlack() {
        VideoFrame frame = new VideoFrame("test");
        frame.saveBytes(ColorFormat.NV12, new byte[12], 4, 2);
        ByteBuffer out = ByteBuffer.allocateDirect(12);
        // An unknown save format writes nothing: 0 is returned, and the position stays where it
        // was.
        assertEquals(0, frame.saveBuffer(123, 4, 2, 4, out));
        assertEquals(0, out.position());

        // A JPEG image is not converted: the frame takes its size and fills with black, Y 16 and
        // chroma 128.
        frame.readImage(new TestImage(ImageFormat.JPEG, 4, 2, 0, ByteBuffer.allocateDirect(16), 0, 0));
        assertEquals(4, frame.getWidth());
        assertEquals(2, frame.getHeight());
        frame.saveBuffer(ColorFormat.NV12, 4, 2, 4, out);
        assertArrayEquals(bytes(16, 16, 16, 16, 16, 16, 16, 16, 128, 128, 128, 128), head(out, 12));
    }

    @Test(expected = IllegalArgumentException.class)
    public void readBufferThrowsForAColorItCannotRead() {
        // Unlike saveBuffer, reading an unknown format throws rather than returning 0.
        new VideoFrame("test").readBuffer(123, 4, 2, 4, 2, ByteBuffer.allocateDirect(12));
    }

    @Test
    public void poolHandsBackAndDropsPastItsLimit() {
        VideoFrame.Pool pool = new VideoFrame.Pool("test", 1);
        VideoFrame kept = pool.get();
        VideoFrame dropped = pool.get();
        dropped.saveBytes(ColorFormat.NV12, new byte[12], 4, 2);
        pool.put(kept);
        // The pool's limit is 1 and kept already fills it, so dropped is turned away and reset to
        // width 0.
        pool.put(dropped);
        assertEquals(0, dropped.getWidth());
        assertSame(kept, pool.get());
        VideoFrame fresh = pool.get();
        assertNotSame(kept, fresh);
        assertNotSame(dropped, fresh);
    }

    @Test
    public void helperOrdersByContentThenLength() {
        assertTrue(Helper.compareTo(bytes(1, 2), bytes(1, 3)) < 0);
        // Bytes are compared first, and length decides only on a shared prefix, so (1,3) ranks
        // above the longer (1,2,9).
        assertTrue(Helper.compareTo(bytes(1, 3), bytes(1, 2, 9)) > 0);
        assertTrue(Helper.compareTo(bytes(1, 2), bytes(1, 2, 0)) < 0);
        assertEquals(0, Helper.compareTo(bytes(1, 2), bytes(1, 2)));
        assertFalse(Helper.isVerbose());
    }
}
