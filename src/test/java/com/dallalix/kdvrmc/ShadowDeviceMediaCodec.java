package com.dallalix.kdvrmc;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's part in tests, where Robolectric's MediaCodec falls short: an encoder's input
 * Image over its input buffer, the parameters a codec is handed, and an encoder that answers its
 * first picture with its codec config (SPS/PPS). It records each input's flags and time. A codec
 * fed by buffers has no input surface to end, and a test may have its next output fail.
 */
@Implements(MediaCodec.class)
public class ShadowDeviceMediaCodec extends ShadowMediaCodec {
    public static final List<Map<String, Object>> parameters = new CopyOnWriteArrayList<>();
    public static final List<long[]> inputs = new CopyOnWriteArrayList<>(); // {flags, time in µs}
    public static volatile boolean failNextOutput;

    @RealObject
    private MediaCodec codec;
    private boolean configSent;

    @Implementation
    protected Image getInputImage(int index) {
        MediaFormat format = codec.getInputFormat();
        int rowStride = format.getInteger(MediaFormat.KEY_WIDTH);
        return new TestImage(format.getInteger(MediaFormat.KEY_COLOR_FORMAT), rowStride,
                format.getInteger(MediaFormat.KEY_HEIGHT), 0, codec.getInputBuffer(index), rowStride, 1);
    }

    @Implementation
    protected void signalEndOfInputStream() {
        throw new IllegalStateException("no input surface");
    }

    @Implementation
    @Override
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        if (failNextOutput) {
            failNextOutput = false;
            throw new IllegalStateException("codec error");
        }
        return super.native_dequeueOutputBuffer(info, timeoutUs);
    }

    @Implementation
    protected void setParameters(String[] keys, Object[] values) {
        Map<String, Object> map = new TreeMap<>();
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], values[i]);
        }
        parameters.add(map);
    }

    @Implementation
    @Override
    protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        inputs.add(new long[] {flags, presentationTimeUs});
        if (!configSent && codec.getCodecInfo().isEncoder()) {
            configSent = true;
            flags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
        }
        super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }
}
