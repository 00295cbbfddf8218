package com.dallalix.kdvrmc;

import android.graphics.ImageFormat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Constants in VideoType.
 *
 * Used by video frames.
 */
public class VideoType {

    /**
     * Source-only marker for ints holding VideoType constants; it adds no runtime check.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    /** Unknown type.           */
    public static final int UNKNOWN    = 0;
    /** I420 - yuv420p style.   */
    public static final int I420       = 1;
    /** IYUV - yuv420p style.   */
    public static final int IYUV       = 2;
    /** RGB 24-bits.            */
    public static final int RGB24      = 3;
    /** ABGR.                   */
    public static final int ABGR       = 4;
    /** ARGB.                   */
    public static final int ARGB       = 5;
    /** ARGB 16-bits.           */
    public static final int ARGB4444   = 6;
    /** RGB 565 16-bits.        */
    public static final int RGB565     = 7;
    /** ARGB 1555 16-bits.      */
    public static final int ARGB1555   = 8;
    /** YUY2 - packed YUV 4:2:2 */
    public static final int YUY2       = 9;
    public static final int YV12       = 10;
    public static final int UYVY       = 11;
    public static final int MJPEG      = 12;
    public static final int NV21       = 13;
    public static final int NV12       = 14;
    public static final int BGRA       = 15;

    /**
     * Convert image format to video type.
     *
     * @param format is ImageFormat constants
     * @return video type
     */
    public static
    @Type
    int fromImageFormat(int format) {
        // Only six image formats map to a type; any other gives UNKNOWN. For these six,
        // toImageFormat(fromImageFormat(f)) returns f.
        switch (format) {
            case ImageFormat.YUV_420_888:
                return I420;
            case ImageFormat.JPEG:
                return MJPEG;
            case ImageFormat.NV21:
                return NV21;
            case ImageFormat.RGB_565:
                return RGB565;
            case ImageFormat.YUY2:
                return YUY2;
            case ImageFormat.YV12:
                return YV12;
        }
        return UNKNOWN;
    }

    /**
     * Convert video type to image format.
     * @param type  is video type
     * @return image format constans
     */
    public static int toImageFormat(@Type int type) {
        // I420 maps back to YUV_420_888. IYUV, NV12, the RGB types without a case and the rest
        // give ImageFormat.UNKNOWN.
        switch(type) {
            case I420:
                return ImageFormat.YUV_420_888;
            case MJPEG:
                return ImageFormat.JPEG;
            case NV21:
                return ImageFormat.NV21;
            case RGB565:
                return ImageFormat.RGB_565;
            case YUY2:
                return ImageFormat.YUY2;
            case YV12:
                return ImageFormat.YV12;
            default:
                return ImageFormat.UNKNOWN;
        }
    }
}
