/*
 * Checks how ColorFormat names MediaCodec color formats and Android pixel and image formats, and
 * how VideoType maps to and from ImageFormat values. It runs under DeviceTestRunner, so the format
 * constant classes keep the final fields that ColorFormat reads.
 */
package com.dallalix.kdvrmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.graphics.PixelFormat;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(DeviceTestRunner.class)
public class FormatNameTest {
    @Test
    public void colorFormatsAreNamedWithTheirAliases() {
        assertEquals("YUV420SemiPlanar(NV12)", ColorFormat.getColorFormatName(ColorFormat.NV12));
        // getFormatName adds the alias and the value after a colon to the plain name that
        // getColorFormatName gives. A value with no alias, such as 22, shows just the number.
        assertEquals("YUV420SemiPlanar(NV12:21)", ColorFormat.getFormatName(ColorFormat.NV12));
        assertEquals("YUV420Flexible(FLEX:7f420888)", ColorFormat.getFormatName(ColorFormat.FLEX));
        assertEquals("YUV422Planar(22)", ColorFormat.getFormatName(22));
        // 123 matches no constant: getFormatName gives UNKNOWN with the value, while
        // getColorFormatName falls back to COLOR_Private.
        assertEquals("UNKNOWN(123)", ColorFormat.getFormatName(123));
        assertEquals("COLOR_Private", ColorFormat.getColorFormatName(123));
        assertEquals("RGBA_8888", ColorFormat.getPixelFormatName(PixelFormat.RGBA_8888));
        assertEquals("unknown", ColorFormat.getPixelFormatName(123));
        assertFalse(ColorFormat.isValidFormat(0));
        assertTrue(ColorFormat.isValidFormat(ImageFormat.YUV_420_888));
        assertFalse(ColorFormat.isValidFormat(123));
    }

    @Test
    public void videoTypesMapBackToTheirImageFormats() {
        int[] mapped = {ImageFormat.YUV_420_888, ImageFormat.JPEG, ImageFormat.NV21, ImageFormat.RGB_565,
                ImageFormat.YUY2, ImageFormat.YV12};
        // Each of these six formats survives a round trip. NV16 has no VideoType, and NV12 has no
        // ImageFormat.
        for (int format : mapped) {
            assertEquals(format, VideoType.toImageFormat(VideoType.fromImageFormat(format)));
        }
        assertEquals(VideoType.UNKNOWN, VideoType.fromImageFormat(ImageFormat.NV16));
        assertEquals(ImageFormat.UNKNOWN, VideoType.toImageFormat(VideoType.NV12));
    }
}
