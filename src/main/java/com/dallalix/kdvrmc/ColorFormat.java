/*
 * Builds, on first use, lookup tables from integer format codes to readable names and answers name
 * and validity queries from them. The tables come from reflecting over the public static final int
 * fields of MediaCodecInfo.CodecCapabilities, ImageFormat and PixelFormat. Every public method
 * except the zero check in isValidFormat first calls init, which fills both maps only while
 * colorMap is still null, so later calls just read them. Codec color formats take precedence: a
 * code found in colorMap is named from there, and pixelMap is consulted only when colorMap has no
 * entry.
 */
package com.dallalix.kdvrmc;

import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.media.MediaCodecInfo;
import android.util.Pair;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.TreeMap;

public final class ColorFormat {

    private ColorFormat() {

    }

    /**
     * Codes that init tags with a short alias, stored as the second element of their colorMap
     * pair.
     */
    public static final int NV12 = 21;
    public static final int NV21 = 39;
    public static final int I420 = 19;
    public static final int YV12 = 20;
    public static final int FLEX = 2135033992;

    /**
     * Keyed by codec color code: first is the field name without its COLOR_Format prefix, second
     * is an alias or null. Both maps stay null until init runs.
     */
    static TreeMap<Integer, Pair<String,String>> colorMap = null;
    static TreeMap<Integer, String> pixelMap = null;

    private static void init() {
        // Only colorMap is checked, so pixelMap is taken as built whenever colorMap is non-null.
        if (ColorFormat.colorMap != null) {
            return;
        }

        // Construct our map.
        ColorFormat.colorMap = new TreeMap<Integer, Pair<String,String>>();

        Class<MediaCodecInfo.CodecCapabilities> clazz =
            MediaCodecInfo.CodecCapabilities.class;
        Field fields[] = clazz.getDeclaredFields();
        if (fields != null) {
            for(Field field : fields) {
                try {
                    String fieldName = field.getName();
                    int modifier = field.getModifiers();
                    // Only public static final int fields are read, so field.getInt(null) needs no
                    // instance; within codec capabilities, names not starting with COLOR_Format
                    // are skipped.
                    if (int.class.equals(field.getType())
                            && (Modifier.isFinal(modifier)
                            && Modifier.isStatic(modifier)
                            && Modifier.isPublic(modifier))) {
                        if (fieldName.startsWith("COLOR_Format")) {
                            int value = field.getInt(null);
                            // substring(12) drops the 12-character prefix COLOR_Format, so a field
                            // named COLOR_FormatABC is stored as ("ABC", null).
                            ColorFormat.colorMap.put(value,
                                    new Pair<String,String>(fieldName.substring(12), null));
                        }
                    }
                } catch (IllegalAccessException e) {
                    // do nothing.
                }
            }
        }

        // re-pair some color format.
        Pair<String, String> c;
        // Each tagged code is rewritten with the same first name plus an alias, which
        // getColorFormatName and getFormatName print in parentheses.
        c = ColorFormat.colorMap.get(NV12);
        ColorFormat.colorMap.put(NV12, new Pair<String,String>(c.first, "NV12"));
        c = ColorFormat.colorMap.get(NV21);
        ColorFormat.colorMap.put(NV21, new Pair<String,String>(c.first, "NV21"));
        c = ColorFormat.colorMap.get(I420);
        ColorFormat.colorMap.put(I420, new Pair<String,String>(c.first, "I420"));
        c = ColorFormat.colorMap.get(YV12);
        ColorFormat.colorMap.put(YV12, new Pair<String,String>(c.first, "YV12"));
        c = ColorFormat.colorMap.get(FLEX);
        ColorFormat.colorMap.put(FLEX, new Pair<String,String>(c.first, "FLEX"));
        
        // pixel formats
        ColorFormat.pixelMap = new TreeMap<Integer, String>();
        Class<ImageFormat> imageClass =
            ImageFormat.class;
        fields = imageClass.getDeclaredFields();
        if (fields != null) {
            for(Field field : fields) {
                try {
                    String fieldName = field.getName();
                    int modifier = field.getModifiers();
                    if (int.class.equals(field.getType())
                            && (Modifier.isFinal(modifier)
                            && Modifier.isStatic(modifier)
                            && Modifier.isPublic(modifier))) {
                        int value = field.getInt(null);
                        // Keyed by value, so when two fields share a value the one reflected last
                        // keeps its name.
                        ColorFormat.pixelMap.put(value, fieldName);
                    }
                } catch (IllegalAccessException e) {
                    // do nothing.
                }
            }
        }
        
        Class<PixelFormat> pixelClass =
                PixelFormat.class;
            fields = pixelClass.getDeclaredFields();
            if (fields != null) {
                for(Field field : fields) {
                    try {
                        String fieldName = field.getName();
                        int modifier = field.getModifiers();
                        if (int.class.equals(field.getType())
                                && (Modifier.isFinal(modifier)
                                && Modifier.isStatic(modifier)
                                && Modifier.isPublic(modifier))) {
                            int value = field.getInt(null);
                            // Filled after ImageFormat into the same map, so a PixelFormat field
                            // whose value is already present replaces the ImageFormat name.
                            ColorFormat.pixelMap.put(value, fieldName);
                        }
                    } catch (IllegalAccessException e) {
                        // do nothing.
                    }
                }
            }
    }

    /**
     * Returns the stripped codec name, as name(alias) when an alias was set, or COLOR_Private for
     * any code missing from colorMap; pixel formats are not consulted.
     */
    public static String getColorFormatName(int format) {
        ColorFormat.init();
        Pair<String, String> c = colorMap.get(format);
        if (c == null) {
            return "COLOR_Private";
        }
        if (c.second == null) {
            return c.first;
        }
        return c.first + "(" + c.second + ")";
    }
    
    /**
     * Returns the ImageFormat or PixelFormat field name for the code, or unknown when neither
     * class defines it.
     */
    public static String getPixelFormatName(int pixfmt) {
        ColorFormat.init();
        String p = pixelMap.get(pixfmt);
        if(p == null) {
            return "unknown";
        }
        return p;
    }

    /**
     * Every branch appends the numeric code. With an alias, codes 0 to 255 print in decimal and
     * others in lowercase hex without prefix: code 21 tagged NV12 gives name(NV12:21), while FLEX
     * prints its value in hex. Codes found only in pixelMap print as NAME(code), unmatched ones as
     * UNKNOWN(code).
     */
    public static String getFormatName(int format) {
        ColorFormat.init();
        Pair<String,String> c = colorMap.get(format);
        if (c == null) {
            String p = pixelMap.get(format);
            return String.format("%s(%d)", p == null ? "UNKNOWN" : p, format);
        }
        if (c.second == null) {
            return String.format("%s(%d)", c.first, format);
        }
        return String.format((format >= 0 && format < 256) ?
                "%s(%s:%d)" : "%s(%s:%x)",
                c.first, c.second, format);
    }

    /**
     * Zero is rejected before any lookup; otherwise a code is valid if either map knows it, codec
     * colors checked first.
     */
    public static boolean isValidFormat(int format) {
        if (format == 0) {
            return false;
        }
        ColorFormat.init();
        Pair<String, String> c = colorMap.get(format);
        if (c == null) {
            String p = pixelMap.get(format);
            return (p != null);
        }
        return true;
    }
}
