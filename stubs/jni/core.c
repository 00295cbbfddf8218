/*
 * STAND-IN for the native media core that owns the capture, codec and screen objects (its pointer
 * is their _native_impl) and that they report to. The core is the library's caller and is not in
 * this project: each entry point takes the call and returns 0, so that the Java listeners, which
 * the same calls feed next, get every frame.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_dallalix_kdvrmc_ScreenCapture__1onFrame(JNIEnv *env, jobject thiz, jobject frame)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_dallalix_kdvrmc_ScreenCapture__1reportApproveResult(JNIEnv *env, jobject thiz,
        jboolean result)
{
}

JNIEXPORT jint JNICALL Java_com_dallalix_kdvrmc_VideoCapture__1onFrame(JNIEnv *env, jobject thiz, jstring id,
        jobject frame)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dallalix_kdvrmc_VideoEncoder__1onEncFrame(JNIEnv *env, jobject thiz, jbyteArray data,
        jlong frame_id, jlong time_ms, jboolean is_key)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_dallalix_kdvrmc_VideoDecoder__1onDecFrame(JNIEnv *env, jobject thiz, jobject frame,
        jlong frame_id, jboolean req_idr)
{
}

JNIEXPORT jint JNICALL Java_com_dallalix_kdvrmc_VideoDecoder_getRotation(JNIEnv *env, jobject thiz)
{
    return 0;
}
