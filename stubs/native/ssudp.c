/*
 * Stand-in for libssudp, the camera maker's native library (camera link, decoders, GL renderer,
 * voice codec, denoiser), which can't be had here. A plain stand-in that lets the app's Java code
 * run: renderer calls do nothing, and each other call does the plain work its Java caller expects.
 * Callbacks into Java go through the object each instance native is given.
 * Built by the Maven build with gcc into target/native/libssudp.so.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <time.h>

static void sleep_ms(int ms)
{
    struct timespec ts = { ms / 1000, (long)(ms % 1000) * 1000000L };
    nanosleep(&ts, NULL);
}

/* ---- www.vscomm.net.vlink.VLinkClient: global state ---- */

static int g_country_code;
static int g_port;
static char g_apikey[64];

JNIEXPORT jint JNICALL Java_www_vscomm_net_vlink_VLinkClient_vlinkGlobalInitEx(JNIEnv *env, jclass cls,
        jint buffer, jint code, jint port, jbyteArray apikey, jint mode)
{
    jsize n = (*env)->GetArrayLength(env, apikey);
    if (n >= (jsize)sizeof(g_apikey))
        n = sizeof(g_apikey) - 1;
    (*env)->GetByteArrayRegion(env, apikey, 0, n, (jbyte *)g_apikey);
    g_apikey[n] = 0;
    g_country_code = code;
    g_port = port;
    return 0;
}

/* Notifications the library queues for the page: none are queued yet, so nothing arrives. */
JNIEXPORT jint JNICALL Java_www_vscomm_net_vlink_VLinkClient_vlinkNotifyRecv(JNIEnv *env, jobject self,
        jbyteArray buf, jint maxlens)
{
    return 0;
}

/* ---- PPEXClient's message pump: waits for a message about 40 ms; none comes. ---- */

JNIEXPORT jlong JNICALL Java_www_vscomm_net_vlink_VLinkClient_ppexOnMessage(JNIEnv *env, jclass cls,
        jbyteArray data, jint datalen)
{
    sleep_ms(40);
    return 0;
}
