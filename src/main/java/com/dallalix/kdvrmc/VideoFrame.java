/*
 * Holds a video frame whose pixel data is handled by native methods: the constructor calls init
 * with a category and finalization calls destroy. readImage copies an Image into the frame
 * according to its pixel format. saveImage and saveBuffer write the frame out in the color format
 * the encoder chose and return the byte count that the encoder queues to the codec. The inner Pool
 * recycles frames under a lock between the encoder's caller thread and its worker, and
 * getSavableColors lists the color formats the write side accepts.
 */
package com.dallalix.kdvrmc;

import android.graphics.PixelFormat;
import android.media.Image;
import android.media.MediaCodecInfo;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public final class VideoFrame {
    private static final String TAG = "kdvrmc:JVFrame";

    private long _native_frame;
    public VideoFrame(String category) {
        init(category);
    }

    @Override
    protected void finalize() {
        destroy();
    }
    
    /**
     * RGB formats go through readBuffer with plane 0 only, its row stride and the height passed
     * twice. YUV formats go through readYuv with each plane's buffer, row stride and pixel stride,
     * which together describe both planar and interleaved chroma layouts.
     */
    public void readImage(Image image) {
        int color = image.getFormat();
        Image.Plane[] planes = image.getPlanes();
        switch(color) {
            case PixelFormat.RGBA_8888:
            case PixelFormat.RGBX_8888:
            case PixelFormat.RGB_888:
            case PixelFormat.RGB_565:
                readBuffer(color, image.getWidth(), image.getHeight(), planes[0].getRowStride(), image.getHeight(), planes[0].getBuffer());
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible:
                readYuv(image.getWidth(), image.getHeight(), 
                        planes[0].getBuffer(), planes[0].getRowStride(), planes[0].getPixelStride(), 
                        planes[1].getBuffer(), planes[1].getRowStride(), planes[1].getPixelStride(), 
                        planes[2].getBuffer(), planes[2].getRowStride(), planes[2].getPixelStride()
                );
                break;
            default:
                // Any other format with three planes, such as ImageFormat.YUV_420_888, is read as
                // YUV. Anything else becomes a black frame of the image size and logs a warning.
                if (planes.length == 3) {
                    readYuv(image.getWidth(), image.getHeight(), 
                            planes[0].getBuffer(), planes[0].getRowStride(), planes[0].getPixelStride(), 
                            planes[1].getBuffer(), planes[1].getRowStride(), planes[1].getPixelStride(), 
                            planes[2].getBuffer(), planes[2].getRowStride(), planes[2].getPixelStride()
                        );                     
                } else {
                    fillBlack(image.getWidth(), image.getHeight());
                    Log.w(TAG, "unimplemented reading image from color:" + ColorFormat.getFormatName(color));    
                }
                break;
        }
    }

    //
    // inner class
    //
    public static final class Pool {
        /**
         * Idle frames. Access synchronizes on this list because frames come back from both the
         * caller thread and the encoder worker.
         */
        private LinkedList<VideoFrame> m_list = new LinkedList<>();

        public Pool(String category, int limit) {
            m_category = category;
            m_limit = limit;
        }

        // Suppresses the "ProtectedInFinal" inspection warning.
        @Override
        @SuppressWarnings("ProtectedInFinal")
        protected void finalize() {
            clear();
        }

        /**
         * Reuses the first idle frame, or builds a new one with the pool's category when none is
         * idle, so it never returns null.
         */
        public VideoFrame get() {
            VideoFrame frame = null;
            synchronized(m_list) {
                if (m_list.size() > 0) {
                    frame = m_list.getFirst();
                    m_list.removeFirst();
                }
            }
            if (frame == null) {
                // The new frame is built outside the lock.
                frame = new VideoFrame(m_category);
            }
            return frame;
        }

        /**
         * Keeps the frame while fewer than the limit are idle; otherwise the frame is cleared and
         * not kept. With limit 5 and 5 frames idle, a sixth one is cleared.
         */
        public void put(VideoFrame frame) {
            if (frame == null) {
                return;
            }
            boolean done = false;
            synchronized(m_list) {
                if (m_list.size() < m_limit) {
                    m_list.add(frame);
                    done = true;
                }
            }
            if (!done) {
                frame.clear();
            }
        }

        // clear pool
        public void clear() {
            // Clears every idle frame and empties the list under the lock; frames already handed
            // out are not affected.
            synchronized(m_list) {
                for(VideoFrame frame : m_list) {
                    frame.clear();
                }
                m_list.clear();
            }
        }

        private String m_category;
        private int m_limit;
    }

    //
    // encoder input colors
    //
    private static int []savableColors = null;
    /**
     * Built on the first call, and the same array is returned each time. The encoder walks the
     * codec's own list first, so the order here does not set its preference.
     */
    public static int[] getSavableColors() {
        if (savableColors == null) {
            savableColors = new int[5];
            savableColors[0] = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            savableColors[1] = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar;
            savableColors[2] = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
            savableColors[3] = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar;
            savableColors[4] = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
        }
        return savableColors;
    }

    /**
     * The planar formats use writeI420 and the semi-planar ones use writeNV12 or writeNV21, all
     * with only plane 0's buffer and strides; Flexible passes all three planes. The result is the
     * data size given to queueInputBuffer, or 0 for any other color.
     */
    public int saveImage(Image image, int color) {
        Image.Plane[] planes = image.getPlanes();

        switch(color) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                return writeI420(image.getWidth(), image.getHeight(), 
                        planes[0].getBuffer(), planes[0].getRowStride(), planes[0].getPixelStride()
                        );                
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                return writeI420(image.getWidth(), image.getHeight(), 
                        planes[0].getBuffer(), planes[0].getRowStride(), planes[0].getPixelStride()
                        );
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                return writeNV12(image.getWidth(), image.getHeight(), 
                            planes[0].getBuffer(), planes[0].getRowStride(), planes[0].getPixelStride()
                        );                
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                return writeNV21(image.getWidth(), image.getHeight(), 
                        planes[0].getBuffer(), planes[0].getRowStride(), planes[0].getPixelStride()
                        );
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible:
                return writeYuv(image.getWidth(), image.getHeight(), 
                        planes[0].getBuffer(), planes[0].getRowStride(), planes[0].getPixelStride(), 
                        planes[1].getBuffer(), planes[1].getRowStride(), planes[1].getPixelStride(), 
                        planes[2].getBuffer(), planes[2].getRowStride(), planes[2].getPixelStride()
                        );
            default:
                Log.w(TAG, "unsupported saving image color:" + ColorFormat.getFormatName(color));
                return 0;
        }
    }

    public native void saveBytes(int color, byte []data, int width, int height);

    /**
     * Used before API 21; writes with pixel stride 1 and the encoder's 64-aligned row stride.
     * Flexible has no case here, so it logs and returns 0 like an unknown color.
     */
    public int saveBuffer(int color, int width, int height, int stride, ByteBuffer buffer) {
        int buffer_size = 0;
        switch(color) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                buffer_size = writeI420(width, height, buffer, stride, 1);
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                buffer_size = writeI420(width, height, buffer, stride, 1);
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                buffer_size = writeNV12(width, height, buffer, stride, 1);
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                buffer_size = writeNV21(width, height, buffer, stride, 1);
                break;
            default:
                Log.w(TAG, "unsupported saving image color:" + ColorFormat.getFormatName(color));
                return 0;
        }
        // Moves the buffer position past the written bytes; the unsupported path returns before
        // this and leaves the position unchanged.
        buffer.position(buffer_size);
        return buffer_size;
    }

    private native void init(String category);
    private native void destroy();
    /**
     * Called by Pool when it drops a frame beyond its limit or clears its idle frames.
     */
    public native void clear();

    private native void fillBlack(int width, int height);
    public native void readBuffer(int color, int width, int height, int stride, int height2, ByteBuffer buffer);
    private native void readYuv(int width, int height, 
                           ByteBuffer yBuffer, int yRowStride, int yPixelStride, 
                           ByteBuffer uBuffer, int uRowStride, int uPixelStride, 
                           ByteBuffer vBuffer, int vRowStride, int vPixelStride
                        );

    private native int writeYuv(int width, int height, 
                           ByteBuffer yBuffer, int yRowStride, int yPixelStride, 
                           ByteBuffer uBuffer, int uRowStride, int uPixelStride, 
                           ByteBuffer vBuffer, int vRowStride, int vPixelStride
                        );
    private native int writeNV12(int width, int height, 
                            ByteBuffer buffer, int rowStride, int stride
                        );                        
    private native int writeNV21(int width, int height, 
                            ByteBuffer buffer, int rowStride, int stride
                        );                        
    private native int writeI420(int width, int height, 
                            ByteBuffer buffer, int rowStride, int stride
                        );
    private native int writeYV12(int width, int height, 
                            ByteBuffer buffer, int rowStride, int stride
                        );                        

    public native void setRotation(int rotation);
    /**
     * Timestamps are in milliseconds; the encoder multiplies them by 1000 for the codec.
     */
    public native void setTimestampMs(long timestampMs);
    public native long getTimestampMs();
    /**
     * commitBuffer reads this to force a key frame for the input.
     */
    public native boolean isKey();

    public native int getWidth();
    public native int getHeight();
    public native int getStride();
    public native int getColor();
}
