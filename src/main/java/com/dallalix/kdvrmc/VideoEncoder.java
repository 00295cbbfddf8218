/*
 * Feeds raw frames into an H.264 encoder from the platform MediaCodec and passes each encoded
 * frame to native code and to an optional listener. start() creates the codec, picks a color
 * format that both the codec and VideoFrame support, and configures size, bitrate, frame rate and
 * key-frame interval. The first put() after that starts a worker thread. put() adds frames to a
 * small queue that drops its oldest frame when full. The worker moves one queued frame into the
 * codec and then drains output, and repeats until stop(). An integer state field shared by the
 * caller and the worker controls each step, and a failed drain leaves the error state with a flag
 * that lets the next put() rebuild the codec.
 */
package com.dallalix.kdvrmc;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

public class VideoEncoder {
    private static final String TAG = "kdvrmc:JVEncoder";
    /**
     * MediaCodec takes this output timeout in microseconds, so each wait in drainOutput lasts at
     * most 1 ms.
     */
    private static final long TIMEOUT_TIME = 1000;

    public VideoEncoder() {
        // Field initializers run before this body, so the queue gets capacity 3, and the pool
        // keeps at most 5 idle frames.
        m_queue = new ArrayBlockingQueue<>(m_queue_size);
        m_frame_pool = new VideoFrame.Pool(TAG, 5);
        m_state = k_state_idle;
    }
    @Override
    protected void finalize() {
        clearVideoFramePool();
    }

    //
    // video frame pool
    //
    private VideoFrame getVideoFrame() {
        return m_frame_pool.get();
    }
    private void putVideoFrame(VideoFrame frame) {
        m_frame_pool.put(frame);
    }
    private void clearVideoFramePool() {
        m_frame_pool.clear();
    }

    //
    // video frame queue
    //
    private void clearQueue() {
        // Each queued frame goes back to the pool before the queue is emptied; the pool clears any
        // frame beyond its limit.
        for (VideoFrame f : m_queue) {
            putVideoFrame(f);
        }
        m_queue.clear();
    }

    //
    // video encoder control
    //
    private int m_queue_size = 3;
    private ArrayBlockingQueue<VideoFrame> m_queue;
    private VideoFrame.Pool m_frame_pool;

    // keyframe requests
    private boolean m_keyframe = false;
    /**
     * Counts frames since the last forced key frame; commitBuffer forces a key frame when the
     * count reaches m_gop. m_keyframe is set by requestIDR and cleared together with this count.
     */
    private int m_key_group = 0;

    // state
    private static final int k_state_error = -1;
    private static final int k_state_idle = 0;
    private static final int k_state_created = 1;
    private static final int k_state_config = 2;
    private static final int k_state_running = 3;
    private static final int k_state_stop = 4;
    private int  m_state;
    /**
     * Set only when drainOutput fails, so that put() tries to rebuild the codec; start and stop
     * clear it.
     */
    private boolean m_restore;

    // configuration
    private int  m_stride;
    private int  m_width;
    private int  m_height;
    private int  m_framerate;
    private int  m_bitrate;
    private int  m_gop;
    /**
     * The bitrate asked for by setRates; commitBuffer sends it to the codec when it differs from
     * m_bitrate.
     */
    private int  m_bitrate_new;
    /**
     * The color chosen in internal_start; 0 means no codec format matched.
     */
    private int m_color;
    private MediaCodec m_codec;
    /**
     * Codec config output, kept so drainOutput can put it in front of each plain key frame.
     */
    private byte []m_sps_pps;
    private VideoEncoderListener m_listener;

    //
    // callback interface
    //
    public interface VideoEncoderListener
    {
        /**
         * Called on the encoder worker thread, after the native handler, with the time in
         * milliseconds.
         */
        void onVideoEncodeFrame(byte []data, long time_ms, boolean is_key);
    }

    //
    // private function
    //
    private static int align_64(int x) {
        // Rounds up to a multiple of 64: 1080 gives 1143 & ~63 = 1088, while 1920 stays 1920.
        return ((x) + 63) & (~63);
    }

    /**
     * Does nothing unless create() succeeds and the state is exactly created. A second call while
     * configured or running therefore changes nothing, and after an error stop() must run first to
     * return to idle.
     */
    public void start(int width, int height, int framerate, int bitrate, int group_of_pictures) {
        if(!create()) {
            return;
        }

        if (m_state != k_state_created) {
            return;
        }

        m_stride = align_64(width);
        m_width = width;
        m_height = height;
        m_framerate = framerate;
        m_bitrate = bitrate;
        // Equal values mean there is no pending bitrate change until setRates runs.
        m_bitrate_new = bitrate;
        m_gop = group_of_pictures;
        internal_start();
    }
    private void internal_start() {
        m_restore = false;
        // Returns frames left from an earlier run to the pool, so a restored encoder starts with
        // new input.
        clearQueue();

        boolean found = false;
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);

        try {
            MediaCodecInfo.CodecCapabilities caps = m_codec.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);

            m_color = 0;
            // The codec's list is the outer loop, so the codec's order decides which format is
            // used; the first match wins.
            for(int i : caps.colorFormats) {
                for (int j : VideoFrame.getSavableColors()) {
                    if (i == j) {
                        m_color = j;
                        found = true;
                        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, i);
                        break;
                    }
                }
                if (m_color != 0) {
                    break;
                }
            }

            // Without a stride key, the width is given as the 64-aligned stride (1088 for a width
            // of 1080), so codec rows are as long as the stride saveBuffer writes with.
            if (caps.isFeatureSupported("stride")) {
                format.setInteger("stride", m_stride);
                format.setInteger(MediaFormat.KEY_WIDTH, m_width);
            } else {
                format.setInteger(MediaFormat.KEY_WIDTH, m_stride);
            }
            format.setInteger(MediaFormat.KEY_HEIGHT, m_height);

            if (found) {
                // Any larger requested bitrate is clamped to this value before configure.
                int max_bitrate = 50000000;
                if (m_bitrate > max_bitrate) {
                    Log.w(TAG, "bitrate is too large, adjust it: " + m_bitrate + " --> " + max_bitrate);
                    m_bitrate = max_bitrate;
                }

                format.setInteger(MediaFormat.KEY_BIT_RATE, m_bitrate);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, m_framerate);

                // In seconds: gop 50 at 25 fps gives 2, gop 30 gives 1.2, gop 10 gives 0.4. Before
                // API 25 the key takes only an integer, so it is rounded and 0 is raised to 1.
                float i_group = (m_framerate > 1 ? ((float) m_gop / m_framerate) : 1);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                    int int_i_group = Math.round(i_group);
                    if (int_i_group <= 0) {
                        int_i_group = 1;
                    }
                    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, int_i_group);
                } else {
                    format.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, i_group);
                }

                // configure has to come before start. The state then stays config until the first
                // put() starts the worker.
                m_codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                m_codec.start();
                Log.d(TAG, String.format("started video encoder: %dx%d, %s, format:%s", m_width, m_height, ColorFormat.getFormatName(m_color), format.toString()));
                m_state = k_state_config;
            } else {
                Log.w(TAG, String.format("format for %dx%d is not supported.", m_width, m_height));
                m_state = k_state_error;
            }
        } catch(Throwable e) {
            Log.w(TAG, "start encoder failed: " + e.getMessage() + " format:" + format.toString());
            m_state = k_state_error;
            e.printStackTrace();

            // The codec is released and cleared here, so a later stop() finds none; the state
            // stays error until stop() resets it to idle.
            if (m_codec != null) {
                try {
                    m_codec.stop();
                } catch (Throwable err) {
                    err.printStackTrace();
                }
                try {
                    m_codec.release();
                } catch (Throwable err) {
                    err.printStackTrace();
                }
                m_codec = null;
            }
        }
    }

    /**
     * With a worker, stop() queues one more frame and joins it. From error, or when no frame was
     * put, the codec is released here, after a worker that failed has ended.
     */
    public void stop() {
        m_restore = false;
        // On this path the worker itself releases the codec and sets idle, or keeps error, before
        // join returns.
        if (m_state > k_state_idle && m_thread != null) {
            m_state = k_state_stop;
            // Makes room so add() cannot fail on a full queue; the dropped frame goes back to the
            // pool.
            if (m_queue.size() >= m_queue_size) {
                VideoFrame last = m_queue.poll();
                putVideoFrame(last);
            }
            VideoFrame eof_frame = getVideoFrame();
            m_queue.add(eof_frame);

            try {
                if (m_thread != null) {
                    m_thread.join();
                }
            } catch (Throwable e) {
            }
            m_thread = null;
        } else if (m_state != k_state_idle) {
            try {
                if (m_thread != null) {
                    m_thread.join();
                }
            } catch (Throwable e) {
            }
            m_thread = null;
            m_state = k_state_idle;
            if (m_codec != null) {
                try {
                    m_codec.flush();
                    m_codec.stop();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                try {
                    m_codec.release();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                m_codec = null;
            }
        }
    }

    /**
     * An accepted frame goes back to the pool after encoding, through the finally block in
     * fillInput, or when a newer frame pushes it out.
     */
    public void put(VideoFrame frame) {
        if (frame == null) {
            return;
        }

        // restore from error
        if (m_state == k_state_error && m_restore) {
            // m_restore is set only by a failure in drainOutput. stop() leaves no codec, so a new
            // one is created.
            Log.w(TAG, "try restore encoder from internal error.");
            stop();
            if (create()) {
                internal_start();
            }
        }

        // In error without restore, or in idle before start(), the frame is not queued.
        if (m_state <= k_state_idle) {
            return;
        }

        if (m_state == k_state_stop) {
            return;
        }

        // Drop-oldest: with A, B and C queued, putting D returns A to the pool and leaves B, C, D.
        if (m_queue.size() >= m_queue_size) {
            VideoFrame last = m_queue.poll();
            putVideoFrame(last);
        }
        m_queue.add(frame);
        if (Helper.isVerbose()) {
            Log.d(TAG, "enqueue the frame done with state: " + m_state);
        }
        // Only the first frame after configuration starts the worker, because startThread moves
        // the state to running.
        if (m_state == k_state_config){
            startThread();
        }
    }

    private Thread m_thread;
    private void startThread() {
        // The worker owns the codec from here. It alternates one input frame with draining output
        // until the state leaves running, then releases the codec and the pool and returns to
        // idle, or stays in error for put() to restore. Running is set before it starts, so
        // frames put meanwhile start no second worker.
        m_state = k_state_running;
        m_thread = new Thread(() -> {
            m_input_count = 0;
            m_output_count = 0;
            // The loop exits once stop() or a drain failure changes the state. fillInput never
            // waits on an empty queue, so the worker keeps draining output while it waits for
            // frames.
            while (m_state == k_state_running) {
                fillInput();
                if (m_state == k_state_stop) {
                    try {
                        m_codec.signalEndOfInputStream();
                    } catch (Throwable e) {
                        // only surface-input codecs support this; the codec is still released below
                        e.printStackTrace();
                    }
                    break;
                } else {
                    drainOutput();
                }
            }

            try {
                if (m_codec != null) {
                    m_codec.flush();
                    m_codec.stop();
                    m_codec.release();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Queued frames stay in the queue until clearQueue runs in the next internal_start.
            clearVideoFramePool();
            m_codec = null;
            // The error state is kept so that put() can restore the encoder.
            if (m_state != k_state_error) {
                m_state = k_state_idle;
            }
            Log.d(TAG, "video encoder is released");
        }, "JVEncoder");
        m_thread.start();
    }

    private long m_input_count;
    private void fillInput() {
        VideoFrame frame = null;
        try {
            // poll does not wait, so with an empty queue this returns at once and the worker moves
            // on to drainOutput.
            frame = m_queue.poll();
            if (frame == null) {
                return;
            }
            // Before API 21 the frame is written into the codec's ByteBuffer with the 64-aligned
            // stride; later versions write into the Image the codec gives for that buffer.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ByteBuffer[] inputBuffers = m_codec.getInputBuffers();
                // -1 waits with no timeout for a free input buffer.
                int inputBufIndex = m_codec.dequeueInputBuffer(-1L);
                if (inputBufIndex >= 0) {
                    ByteBuffer buffer = inputBuffers[inputBufIndex];
                    int data_size = frame.saveBuffer(m_color, m_width, m_height, m_stride, buffer);
                    // Frame times are in milliseconds and the codec takes microseconds, so 40 ms
                    // becomes 40000.
                    long dts = frame.getTimestampMs() * 1000;
                    commitBuffer(inputBufIndex, data_size, dts, frame.isKey());
                }
            } else {
                // get input image
                int inputBufIndex = m_codec.dequeueInputBuffer(-1L);
                if (inputBufIndex >= 0) {
                    Image image = m_codec.getInputImage(inputBufIndex);
                    int data_size = frame.saveImage(image, m_color);
                    long dts = frame.getTimestampMs() * 1000;
                    commitBuffer(inputBufIndex, data_size, dts, frame.isKey());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on failure, so each polled frame returns to the pool; the pool
            // ignores null.
            putVideoFrame(frame);
        }
    }

    /**
     * Sends pending key-frame and bitrate requests in one setParameters call before the buffer is
     * queued, so they take effect from this frame.
     */
    private void commitBuffer(int inputBufIndex, int data_size, long dts, boolean isKey) {
        int flag = 0;
        Bundle param = null;
        // The frame is counted first. With m_gop 50, the 50th frame after the last forced key
        // frame gets the flag and the count restarts at 0. A gop below 1 never matches, so only
        // requestIDR and key input frames force a key frame.
        m_key_group += 1;
        if (m_key_group == m_gop || m_keyframe || isKey) {
            flag = MediaCodec.BUFFER_FLAG_KEY_FRAME;
            m_key_group = 0;
            m_keyframe = false;
        }

        // bitrate
        if (m_bitrate_new != m_bitrate) {
            if (param == null) {
                param = new Bundle();
            }
            param.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, m_bitrate_new);
            Log.d(TAG, String.format("apply new bitrate: %d --> %d", m_bitrate, m_bitrate_new));
            m_bitrate = m_bitrate_new;
        }
        if (flag != 0) {
            if (param == null) {
                param = new Bundle();
            }
            param.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        }
        // apply parameter
        if (param != null) {
            try {
                // Only IllegalStateException is caught here; the buffer is still queued with its
                // flag.
                m_codec.setParameters(param);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        m_codec.queueInputBuffer(inputBufIndex, 0, data_size, dts, flag);
        m_input_count += 1;
    }

    private long m_output_count;
    /**
     * Delivers each output buffer that is ready within a 1 ms wait. A negative index, such as a
     * timeout or a format or buffer change notice, ends this pass.
     */
    private void drainOutput() {
        try {
            ByteBuffer[] outputBuffers = m_codec.getOutputBuffers();

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int outputBufIndex;
            while ((outputBufIndex = m_codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_TIME)) >= 0) {
                ByteBuffer outputBuffer = outputBuffers[outputBufIndex];
                byte[] outData = new byte[bufferInfo.size];
                // Copies bufferInfo.size bytes out of the codec buffer, so the data is still valid
                // after releaseOutputBuffer below.
                outputBuffer.get(outData);

                // Flags are compared exactly. A config-only buffer is stored and not delivered,
                // and a buffer flagged only as a key frame is sent with the stored SPS/PPS in
                // front. Any other mix of flags goes out unchanged, marked as key if its key bit
                // is set.
                if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                    m_sps_pps = outData;
                } else if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                    // prepend SPS/PPS to the keyframe
                    byte[] keyframe = new byte[bufferInfo.size + m_sps_pps.length];
                    System.arraycopy(m_sps_pps, 0, keyframe, 0, m_sps_pps.length);
                    System.arraycopy(outData, 0, keyframe, m_sps_pps.length, outData.length);

                    // Converts microseconds to milliseconds: 1,500,000 us gives 1500 ms.
                    onOutputFrame(keyframe, m_output_count++, bufferInfo.presentationTimeUs / 1000, true);
                } else {
                    boolean is_key = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME;
                    onOutputFrame(outData, m_output_count++, bufferInfo.presentationTimeUs / 1000, is_key);
                }

                m_codec.releaseOutputBuffer(outputBufIndex, false);

                // While stopping, the worker returns after each released buffer instead of waiting
                // for more output.
                if (m_state == k_state_stop) {
                    return;
                }
            }
        } catch (Throwable e) {
            // Any failure leaves the running state, which ends the worker loop; m_restore lets the
            // next put() rebuild the codec.
            Log.w(TAG, "drain output failed: " + e.getMessage());
            m_state = k_state_error;
            m_restore = true;
            e.printStackTrace();
        }
    }

    private void onOutputFrame(byte data[], long frame_id, long time_ms, boolean is_key) {
        // Native code gets each frame before the listener, with the running output count as the
        // frame id.
        _onEncFrame(data, frame_id, time_ms, is_key);
        if (m_listener!= null) {
            m_listener.onVideoEncodeFrame(data, time_ms, is_key);
        }
    }

    /**
     * Only the idle state creates a codec. Error returns false, and any later state returns true
     * with the existing codec, so repeated calls create nothing new.
     */
    private boolean create() {
        if (m_state < k_state_idle) {
            return false;
        } else if (m_state > k_state_idle) {
            return true;
        }

        try {
            m_codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);

            if (checkCaps()) {
                m_state = k_state_created;
                return true;
            } else {
                Log.w(TAG, "check encoder capacity failure.");
                m_state = k_state_error;
                m_codec = null;
                return false;
            }

        } catch (IOException e) {
            Log.w(TAG, "create H.264 encoder failed.");
            m_state = k_state_error;
            return false;
        }
    }

    // check if we can create encoder
    private boolean checkCaps() {
        if (m_codec == null) {
            return false;
        }

        // Logs the codec name and, from API 29, whether it is hardware accelerated, software only
        // or vendor supplied.
        MediaCodecInfo info = m_codec.getCodecInfo();
        MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);

        boolean is_color_supported = false;
        StringBuilder sb = new StringBuilder(info.getName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            sb.append(": ");
            if (info.isHardwareAccelerated()) {
                sb.append(" hw-accl");
            }
            if (info.isSoftwareOnly()) {
                sb.append(" soft-only");
            }
            if (info.isVendor()) {
                sb.append(" vendor");
            }
        }
        Log.i(TAG, sb.toString());
        sb = new StringBuilder("Supported color format: ");
        // Every color format is logged, and the result becomes true once any one of them is in
        // VideoFrame's savable list.
        for(int color : caps.colorFormats) {
            sb.append(' ');
            sb.append(ColorFormat.getColorFormatName(color));

            // check if any can be used for output
            if (!is_color_supported) {
                for (int j : VideoFrame.getSavableColors()) {
                    if (j == color) {
                        is_color_supported = true;
                        break;
                    }
                }
            }
        }
        Log.i(TAG, sb.toString());

        return is_color_supported;
    }

    public void setListener(VideoEncoderListener lst) {
        // Read on the worker thread for each output frame; null turns listener calls off.
        m_listener = lst;
    }

    private long _native_impl;
    private native int _onEncFrame(byte []data, long frame_id, long time_ms, boolean is_key);

    public void requestIDR() {
        // Used by the next commitBuffer, which flags that input as a key frame and requests a sync
        // frame.
        m_keyframe = true;
    }

    /**
     * Scales the given bitrate by the configured frame rate against the given frame rate;
     * the new bitrate is applied with the next input frame.
     *
     * @return always 0
     */
    public int setRates(int bitrate, int framerate) {
        // A zero in either argument leaves the pending bitrate unchanged. With 30 fps configured,
        // setRates(1000000, 15) gives 30 * 1000000 / 15 = 2000000.
        if (framerate != 0 && bitrate != 0) {
            m_bitrate_new = (int) Math.round( m_framerate * 1.0 * bitrate / framerate );
        }
        return 0;
    }
}
