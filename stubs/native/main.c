/* Stand-in for the game's native library (libmain.so): each native method the Java side declares
 * only logs its name and arguments through android.util.Log (tag "native"). nativeAdd adds. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void logf_(JNIEnv *env, const char *fmt, ...)
{
    char buf[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL)
        return;
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "native");
    jstring msg = (*env)->NewStringUTF(env, buf);
    (*env)->CallStaticIntMethod(env, log, i, tag, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* Copies a Java string into buf ("null" if it is null). */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t n)
{
    if (s == NULL)
        return "null";
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return buf;
}

#define B(b) ((b) ? "true" : "false")

JNIEXPORT jint JNICALL Java_com_dralato_bgdevice_BGDeviceJNI_nativeAdd(JNIEnv *env, jclass c, jint a, jint b)
{
    logf_(env, "BGDeviceJNI.nativeAdd(%d, %d)", a, b);
    return a + b;
}

JNIEXPORT void JNICALL Java_com_dralato_bgdevice_BGDeviceJNI_onAxis(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z)
{
    logf_(env, "BGDeviceJNI.onAxis(%g, %g, %g)", x, y, z);
}

JNIEXPORT void JNICALL Java_com_dralato_bgdevice_BGDeviceJNI_onButton(JNIEnv *env, jclass c, jboolean pressed, jint index)
{
    logf_(env, "BGDeviceJNI.onButton(%s, %d)", B(pressed), index);
}

JNIEXPORT void JNICALL Java_com_dralato_bgdevice_BGDeviceJNI_onStep(JNIEnv *env, jclass c, jfloat step)
{
    logf_(env, "BGDeviceJNI.onStep(%g)", step);
}

JNIEXPORT void JNICALL Java_com_dralato_bgdevice_BGDeviceJNI_onIntensity(JNIEnv *env, jclass c, jint intensity)
{
    logf_(env, "BGDeviceJNI.onIntensity(%d)", intensity);
}

JNIEXPORT void JNICALL Java_com_dralato_bgdevice_BGDeviceJNI_onServiceMessage(JNIEnv *env, jclass c, jstring s)
{
    char buf[256];
    logf_(env, "BGDeviceJNI.onServiceMessage(%s)", str(env, s, buf, sizeof buf));
}

JNIEXPORT void JNICALL Java_com_dralato_bgdevice_BGDeviceJNI_onConnection(JNIEnv *env, jclass c, jboolean connected)
{
    logf_(env, "BGDeviceJNI.onConnection(%s)", B(connected));
}

JNIEXPORT void JNICALL Java_com_dralato_sdk_internal_Native_nativeInit(JNIEnv *env, jclass c)
{
    logf_(env, "Native.nativeInit()");
}

JNIEXPORT void JNICALL Java_com_dralato_sdk_internal_Native_nativeUserInfoChanged(JNIEnv *env, jclass c)
{
    logf_(env, "Native.nativeUserInfoChanged()");
}

JNIEXPORT void JNICALL Java_com_galvarex_UnityPlayerGalvaRexActivity_nativeNetworkStateChanged(JNIEnv *env, jclass c, jboolean connected)
{
    logf_(env, "UnityPlayerGalvaRexActivity.nativeNetworkStateChanged(%s)", B(connected));
}

JNIEXPORT void JNICALL Java_com_galvarex_SIFAlertView_nativeAlertViewResponse(JNIEnv *env, jclass c, jint button, jstring message)
{
    char buf[256];
    logf_(env, "SIFAlertView.nativeAlertViewResponse(%d, %s)", button, str(env, message, buf, sizeof buf));
}

JNIEXPORT void JNICALL Java_com_galvarex_SIFAlertView_nativeAssertAlertViewResponse(JNIEnv *env, jclass c, jint button)
{
    logf_(env, "SIFAlertView.nativeAssertAlertViewResponse(%d)", button);
}

JNIEXPORT void JNICALL Java_com_galvarex_SIFWebDownloader_OnConnectionSuccess(JNIEnv *env, jclass c, jlong thiz)
{
    logf_(env, "SIFWebDownloader.OnConnectionSuccess(%lld)", (long long)thiz);
}

JNIEXPORT void JNICALL Java_com_galvarex_SIFWebDownloader_OnDownloadError(JNIEnv *env, jclass c, jlong thiz)
{
    logf_(env, "SIFWebDownloader.OnDownloadError(%lld)", (long long)thiz);
}

JNIEXPORT void JNICALL Java_com_galvarex_SIFWebDownloader_OnDownloadComplete(JNIEnv *env, jclass c, jlong thiz, jbyteArray data)
{
    logf_(env, "SIFWebDownloader.OnDownloadComplete(%lld, %d bytes)", (long long)thiz,
          data ? (int)(*env)->GetArrayLength(env, data) : -1);
}
