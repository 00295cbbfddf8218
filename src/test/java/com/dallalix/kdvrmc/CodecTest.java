/*
 * Drives VideoEncoder and VideoDecoder on Robolectric against an in-process H.264 codec. register
 * adds a HostCodec both to the codec list and to the shadow codec factory; the coder under test
 * then configures it. HostCodec records the format and every picture it receives, and gives
 * predictable output. ShadowDeviceMediaCodec keeps static lists of the input flags and times and
 * of the parameter bundles the coders pass; tests inspect these lists and clearRecords empties
 * them afterwards. Coding runs on the coders' own threads, so tests wait with the polling await
 * instead of assuming work is done.
 */
package com.dallalix.kdvrmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.view.Surface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

@RunWith(DeviceTestRunner.class)
@Config(shadows = ShadowDeviceMediaCodec.class)
public class CodecTest {
    static {
        System.loadLibrary("kdvrmc");
    }

    /**
     * Bytes in one 640x480 NV12 picture: 307200 luma plus 153600 interleaved chroma, 460800 in
     * all. This is also the size of the codec's buffers.
     */
    private static final int PICTURE = 640 * 480 * 3 / 2;

    /** The host's H.264 codec: it records what it is configured with and the pictures it gets. */
    static class HostCodec implements ShadowMediaCodec.CodecConfig.Codec {
        /**
         * Written by process and polled by the test thread, hence a concurrent list.
         */
        final List<byte[]> pictures = new CopyOnWriteArrayList<>();
        /**
         * A copy of the format as the coder configured it, taken before a decoder's output keys
         * are written into that format.
         */
        MediaFormat configured;
        int outputColor;
        /**
         * Cleared to leave out stride and slice-height, so the decoder has to read its output
         * without them.
         */
        boolean layout = true;
        volatile long slowMs; // how long it takes a picture

        @Override
        public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
            configured = new MediaFormat(format);
            if (outputColor != 0) {
                // a decoder reports its real output color, and its layout where it has one
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, outputColor);
            }
            if (outputColor != 0 && layout) {
                format.setInteger("stride", 640);
                format.setInteger("slice-height", 480);
            }
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            if (!in.hasRemaining()) {
                return; // an empty input gives an empty output
            }
            // Each non-empty input is copied and kept, so pictures.size() counts inputs and tests
            // can compare their bytes.
            byte[] picture = new byte[in.remaining()];
            in.get(picture);
            pictures.add(picture);
            // Holds this picture for slowMs so that a stop can arrive mid-picture; with 0 it
            // returns at once.
            LockSupport.parkNanos(slowMs * 1_000_000);
            if (outputColor != 0) {
                // decoding: an NV12 picture whose luma is the stream's first byte
                byte[] decoded = new byte[PICTURE];
                Arrays.fill(decoded, 0, 640 * 480, picture[0]);
                Arrays.fill(decoded, 640 * 480, PICTURE, (byte) 128);
                out.put(decoded);
            } else {
                // encoding: the first answer is the codec config, then one byte per picture
                out.put(pictures.size() == 1 ? new byte[] {0x67, 0x68} : new byte[] {picture[0]});
            }
        }
    }

    /**
     * Registers an AVC encoder or decoder that lists the given color formats and has input and
     * output buffers of PICTURE bytes each. It returns the HostCodec behind it so the test can set
     * and read its fields.
     */
    private static HostCodec register(boolean encoder, int... colors) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(encoder ? "host.avc.encoder" : "host.avc.decoder")
                .setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(encoder).setColorFormats(colors).build())
                .build());
        HostCodec codec = new HostCodec();
        ShadowMediaCodec.CodecConfig config = new ShadowMediaCodec.CodecConfig(PICTURE, PICTURE, codec);
        if (encoder) {
            ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, config);
        } else {
            ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, config);
        }
        return codec;
    }

    @After
    public void clearRecords() {
        // These records are static in the shadow; without clearing, one test's entries would shift
        // the next test's indexes.
        ShadowDeviceMediaCodec.parameters.clear();
        ShadowDeviceMediaCodec.inputs.clear();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 250 times at 20 ms, about 5 seconds, then asserts once more, so a timeout
        // fails with the condition false.
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /** A 640x480 frame whose luma is `y` and chroma 128. */
    private static VideoFrame frame(int y, long timeMs) {
        byte[] nv12 = new byte[PICTURE];
        Arrays.fill(nv12, 0, 640 * 480, (byte) y);
        Arrays.fill(nv12, 640 * 480, PICTURE, (byte) 128);
        VideoFrame frame = new VideoFrame("test");
        frame.saveBytes(ColorFormat.NV12, nv12, 640, 480);
        frame.setTimestampMs(timeMs);
        return frame;
    }

    @Test
    public void encoderEncodesPutFramesInOrder() throws Exception {
        // Only YUV420SemiPlanar is offered, so frames reach the codec as their NV12 bytes, which
        // the byte check of picture 1 depends on.
        HostCodec codec = register(true, CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        List<String> encoded = new CopyOnWriteArrayList<>();
        VideoEncoder encoder = new VideoEncoder();
        encoder.setListener((data, timeMs, key) -> encoded.add(Arrays.toString(data) + "@" + timeMs + (key ? " key" : "")));
        // The key-frame interval in seconds is the fifth argument over the third: 30 / 30 = 1
        // here, and 30 / 60 = 0.5 in the next test.
        encoder.start(640, 480, 30, 1000000, 30);
        // 21 is COLOR_FormatYUV420SemiPlanar, the only color registered.
        assertEquals(21, codec.configured.getInteger(MediaFormat.KEY_COLOR_FORMAT));
        assertEquals(1000000, codec.configured.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(30, codec.configured.getInteger(MediaFormat.KEY_FRAME_RATE));
        assertEquals(1, codec.configured.getNumber(MediaFormat.KEY_I_FRAME_INTERVAL).intValue());

        encoder.put(frame(1, 0));
        // Each put is awaited before the next one, so the pictures list lines up with frame
        // numbers.
        await(() -> codec.pictures.size() == 1);
        encoder.put(frame(2, 40));
        await(() -> codec.pictures.size() == 2);
        // The IDR request applies to the next frame put, frame 3, whose input is then flagged as a
        // key frame.
        encoder.requestIDR();
        encoder.put(frame(3, 80));
        await(() -> codec.pictures.size() == 3);
        // Doubling the frame rate at the same bitrate is passed on as 1000000 × 30 / 60 = 500000.
        encoder.setRates(1000000, 60);
        encoder.put(frame(4, 120));
        // Four pictures give three outputs, because the first answer, the 0x67 0x68 config, is
        // held back instead of delivered.
        await(() -> encoded.size() == 3);

        byte[] expected = new byte[PICTURE];
        Arrays.fill(expected, 0, 640 * 480, (byte) 2);
        Arrays.fill(expected, 640 * 480, PICTURE, (byte) 128);
        assertArrayEquals(expected, codec.pictures.get(1));
        // The held config bytes, printed as 103 and 104, are put in front of the key frame from
        // frame 3. Frames 2 and 4 arrive alone with their own times.
        assertEquals(List.of("[2]@40", "[103, 104, 3]@80 key", "[4]@120"), encoded);
        // Each inputs entry holds the flags at [0] and the presentation time at [1]; 120 ms
        // becomes 120000 microseconds.
        assertEquals(MediaCodec.BUFFER_FLAG_KEY_FRAME, ShadowDeviceMediaCodec.inputs.get(2)[0]);
        assertEquals(120000, ShadowDeviceMediaCodec.inputs.get(3)[1]);
        assertEquals(500000, ShadowDeviceMediaCodec.parameters.get(1).get(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE));

        encoder.stop();
        assertEquals(0, (int) ReflectionHelpers.getField(encoder, "m_state"));
        assertNull(ReflectionHelpers.getField(encoder, "m_codec"));
        int before = codec.pictures.size();
        encoder.start(640, 480, 30, 1000000, 30);
        // Set after start but before put, so the codec sleeps 200 ms on frame 5. Stop therefore
        // overlaps a picture in progress and must still end in state 0.
        codec.slowMs = 200; // the codec is still taking the picture when stop comes
        encoder.put(frame(5, 160));
        await(() -> codec.pictures.size() == before + 1);
        encoder.stop();
        assertEquals(0, (int) ReflectionHelpers.getField(encoder, "m_state"));
    }

    @Test
    public void encoderStoppedBeforeAFrameStartsAgainAndFollowsItsRates() throws Exception {
        HostCodec codec = register(true, CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        VideoEncoder encoder = new VideoEncoder();
        // Stopped before any frame: the codec must already be released, and the restart must not
        // leave a second worker.
        encoder.start(640, 480, 60, 40_000_000, 30);
        encoder.stop();
        assertNull(ReflectionHelpers.getField(encoder, "m_codec"));

        encoder.start(640, 480, 60, 40_000_000, 30);
        assertEquals(0.5f, codec.configured.getNumber(MediaFormat.KEY_I_FRAME_INTERVAL).floatValue(), 0);
        // 120 fps at 40000000 becomes 40000000 × 60 / 120 = 20000000 in the first parameter
        // bundle.
        encoder.setRates(40_000_000, 120);
        encoder.put(frame(1, 0));
        encoder.put(frame(2, 20));
        // Exactly one JVEncoder thread shows that the start, stop and restart left no earlier
        // worker alive.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("JVEncoder")).count());
        await(() -> codec.pictures.size() == 2);
        assertEquals(20_000_000, ShadowDeviceMediaCodec.parameters.get(0).get(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE));
        encoder.stop();
    }

    @Test
    public void encoderRestoresAfterACodecError() throws Exception {
        HostCodec codec = register(true, CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        VideoEncoder encoder = new VideoEncoder();
        encoder.start(640, 480, 30, 1000000, 30);
        // The shadow fails the next output once, and the encoder responds by dropping its codec,
        // which the await watches for.
        ShadowDeviceMediaCodec.failNextOutput = true;
        encoder.put(frame(1, 0));
        await(() -> ReflectionHelpers.getField(encoder, "m_codec") == null);

        // The next put brings a fresh codec up. The count reaches 2 because frame 1 was recorded
        // before the failure.
        encoder.put(frame(2, 40));
        await(() -> codec.pictures.size() == 2);
        encoder.stop();
    }

    @Test
    public void encoderWithoutAWritableColorStaysInError() {
        // YUV422Planar is the only color offered and the encoder cannot write it, so start leaves
        // state -1 and puts are dropped before queuing.
        HostCodec codec = register(true, CodecCapabilities.COLOR_FormatYUV422Planar);
        VideoEncoder encoder = new VideoEncoder();
        encoder.start(640, 480, 30, 1000000, 30);
        assertEquals(-1, (int) ReflectionHelpers.getField(encoder, "m_state"));
        encoder.put(frame(1, 0));
        assertTrue(((java.util.Collection<?>) ReflectionHelpers.getField(encoder, "m_queue")).isEmpty());
        assertTrue(codec.pictures.isEmpty());
    }

    @Test
    public void decoderDecodesPutBuffers() throws Exception {
        // Offers Flexible and SemiPlanar. The decoder configures Flexible, and HostCodec then
        // reports SemiPlanar as the real output.
        HostCodec codec = register(false, CodecCapabilities.COLOR_FormatYUV420Flexible,
                CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        codec.outputColor = CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        List<String> decoded = new CopyOnWriteArrayList<>();
        VideoDecoder decoder = new VideoDecoder(640, 480);
        decoder.setListener((frame, id, idr) -> decoded.add(id + ":" + frame.getWidth() + "x" + frame.getHeight()
                + "@" + frame.getTimestampMs()));
        // A put before start is dropped, not kept for later.
        decoder.put(new byte[] {9}, 640, 480, true, 0);
        assertTrue(((java.util.Collection<?>) ReflectionHelpers.getField(decoder, "m_queue")).isEmpty());

        decoder.start();
        assertEquals(CodecCapabilities.COLOR_FormatYUV420Flexible, codec.configured.getInteger(MediaFormat.KEY_COLOR_FORMAT));
        // The first byte, 5, becomes the luma of the decoded picture. Listener ids count from 1 in
        // decoding order.
        decoder.put(new byte[] {5, 1}, 640, 480, true, 40);
        await(() -> decoded.size() == 1);
        decoder.put(new byte[] {6, 1}, 640, 480, false, 80);
        await(() -> decoded.size() == 2);
        assertEquals(List.of("1:640x480@40", "2:640x480@80"), decoded);
        // Times in ms reach the codec as microseconds: 40 becomes 40000 and 80 becomes 80000.
        assertEquals(40000, ShadowDeviceMediaCodec.inputs.get(0)[1]);
        assertEquals(80000, ShadowDeviceMediaCodec.inputs.get(1)[1]);

        decoder.stop();
        assertEquals(0, (int) ReflectionHelpers.getField(decoder, "m_state"));
        assertNull(ReflectionHelpers.getField(decoder, "m_thread"));
        assertFalse(decoded.size() > 2);
    }

    @Test
    public void decoderStoppedRightAfterStartReleasesItsCodec() {
        register(false, CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        VideoDecoder decoder = new VideoDecoder(640, 480);
        decoder.start();
        decoder.stop();
        // A stop straight after start must release the codec even though no buffer was queued.
        assertNull(ReflectionHelpers.getField(decoder, "m_codec"));
    }

    @Test
    public void decoderSkipsFramesLargerThanItsInputAndReadsOutputWithoutLayout() throws Exception {
        HostCodec codec = register(false, CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        codec.outputColor = CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        codec.layout = false;
        List<Long> decoded = new CopyOnWriteArrayList<>();
        VideoDecoder decoder = new VideoDecoder(640, 480);
        decoder.setListener((frame, id, idr) -> decoded.add(frame.getTimestampMs()));
        decoder.start();
        // Each buffer of PICTURE + 1 bytes is larger than the PICTURE-sized input buffers from
        // register, so all 11 must be skipped without stalling the decoder.
        for (int i = 0; i < 11; i++) { // more than the codec's input buffers
            decoder.put(new byte[PICTURE + 1], 640, 480, true, i);
        }
        decoder.put(new byte[] {5, 1}, 640, 480, true, 40);
        await(() -> decoded.size() == 1);
        // Only the buffer at 40 ms is decoded. Its output is read with no stride or slice-height,
        // since layout is false.
        assertEquals(List.of(40L), decoded);
        decoder.stop();
    }
}
