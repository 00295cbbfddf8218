/*
 * Holds the library's negative error codes and two native helpers: a byte-array comparison and an
 * isVerbose flag query.
 */
package com.dallalix.kdvrmc;

public final class Helper {
    public final static int KDVRMC_ERROR_GENERIC = (-1); // 一般性错误
    public final static int KDVRMC_ERROR_INVALID_PARAM = (-2); // 错误的参数
    public final static int KDVRMC_ERROR_UNSUPPORTED = (-4); // 不支持的操作
    public final static int KDVRMC_ERROR_INVALID_DEVICE = (-7); // 设备无效

    public static native int compareTo(byte[] left, byte[] right);

    public static native boolean isVerbose();
}
