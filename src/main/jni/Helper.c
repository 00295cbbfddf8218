/*
 * Native half of com.dallalix.kdvrmc.Helper.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* Orders two byte arrays by their bytes (unsigned), then by length; null sorts first. */
JNIEXPORT jint JNICALL Java_com_dallalix_kdvrmc_Helper_compareTo(JNIEnv *env, jclass cls, jbyteArray left,
        jbyteArray right)
{
    if (left == NULL || right == NULL)
        return (left == NULL ? 0 : 1) - (right == NULL ? 0 : 1);
    jsize ln = (*env)->GetArrayLength(env, left), rn = (*env)->GetArrayLength(env, right);
    jbyte *l = (*env)->GetByteArrayElements(env, left, NULL);
    jbyte *r = (*env)->GetByteArrayElements(env, right, NULL);
    int c = memcmp(l, r, ln < rn ? ln : rn);
    (*env)->ReleaseByteArrayElements(env, left, l, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, right, r, JNI_ABORT);
    if (c != 0)
        return c < 0 ? -1 : 1;
    return ln < rn ? -1 : (ln > rn ? 1 : 0);
}

/* Verbose logging is on when the environment variable KDVRMC_VERBOSE is set to anything but "0". */
JNIEXPORT jboolean JNICALL Java_com_dallalix_kdvrmc_Helper_isVerbose(JNIEnv *env, jclass cls)
{
    const char *v = getenv("KDVRMC_VERBOSE");
    return (v != NULL && *v != '\0' && strcmp(v, "0") != 0) ? JNI_TRUE : JNI_FALSE;
}
