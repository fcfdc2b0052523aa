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

/* ---- www.vscomm.net.vlink.PPEXClient (VLinkClient.ppexOnMessage): the library's message pump.
 * The only sound the stand-in's device sends is the phone's own voice: each microphone frame that
 * VLinkVoip sets (see its section) is queued here as a 16-bit mono PCM message. A message is a
 * 16-byte header (packet length, message type, node id, time in seconds; little-endian 32-bit)
 * and its payload. ppexOnMessage waits up to about 40 ms for one and returns its length, or 0. */

#define PPEX_PCM_16BIT_1CH 113
#define PPEX_QUEUE 32
#define PPEX_PAYLOAD 2048

static struct { int len; unsigned char b[16 + PPEX_PAYLOAD]; } g_ppex_q[PPEX_QUEUE];
static int g_ppex_head, g_ppex_count;
static pthread_mutex_t g_ppex_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_ppex_cond = PTHREAD_COND_INITIALIZER;

static void put_le32(unsigned char *p, unsigned int v)
{
    p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

/* Queues one PCM message of n samples (n <= PPEX_PAYLOAD / 2); the oldest is dropped when full. */
static void ppex_post_pcm(int nid, const jshort *pcm, int n)
{
    pthread_mutex_lock(&g_ppex_lock);
    if (g_ppex_count == PPEX_QUEUE) {
        g_ppex_head = (g_ppex_head + 1) % PPEX_QUEUE;
        g_ppex_count--;
    }
    int slot = (g_ppex_head + g_ppex_count) % PPEX_QUEUE;
    unsigned char *m = g_ppex_q[slot].b;
    put_le32(m, 16 + n * 2);
    put_le32(m + 4, PPEX_PCM_16BIT_1CH);
    put_le32(m + 8, nid);
    put_le32(m + 12, (unsigned int)time(NULL));
    for (int i = 0; i < n; i++) {
        m[16 + i * 2] = (unsigned short)pcm[i] & 0xff;
        m[17 + i * 2] = (unsigned short)pcm[i] >> 8;
    }
    g_ppex_q[slot].len = 16 + n * 2;
    g_ppex_count++;
    pthread_cond_signal(&g_ppex_cond);
    pthread_mutex_unlock(&g_ppex_lock);
}

JNIEXPORT jlong JNICALL Java_www_vscomm_net_vlink_VLinkClient_ppexOnMessage(JNIEnv *env, jclass cls,
        jbyteArray data, jint datalen)
{
    struct timespec until;
    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_nsec += 40 * 1000000L;
    if (until.tv_nsec >= 1000000000L) {
        until.tv_sec++;
        until.tv_nsec -= 1000000000L;
    }
    pthread_mutex_lock(&g_ppex_lock);
    while (g_ppex_count == 0)
        if (pthread_cond_timedwait(&g_ppex_cond, &g_ppex_lock, &until) != 0)
            break;
    jlong len = 0;
    if (g_ppex_count > 0) {
        len = g_ppex_q[g_ppex_head].len;
        if (len > datalen)
            len = datalen;
        if (len > (*env)->GetArrayLength(env, data))
            len = (*env)->GetArrayLength(env, data);
        (*env)->SetByteArrayRegion(env, data, 0, (jsize)len, (const jbyte *)g_ppex_q[g_ppex_head].b);
        g_ppex_head = (g_ppex_head + 1) % PPEX_QUEUE;
        g_ppex_count--;
    }
    pthread_mutex_unlock(&g_ppex_lock);
    return len;
}

/* ---- www.vscomm.net.openes.VLink2DGLES: the GL video renderer; nothing is drawn. ---- */

JNIEXPORT void JNICALL Java_www_vscomm_net_openes_VLink2DGLES_SurfaceCreated(JNIEnv *env, jclass cls, jint workmod)
{
}

JNIEXPORT void JNICALL Java_www_vscomm_net_openes_VLink2DGLES_SurfaceChanged(JNIEnv *env, jclass cls,
        jint x, jint y, jint width, jint height)
{
}

JNIEXPORT void JNICALL Java_www_vscomm_net_openes_VLink2DGLES_VideoObjectDrawFrame(JNIEnv *env, jclass cls, jlong obj)
{
}

JNIEXPORT void JNICALL Java_www_vscomm_net_openes_VLink2DGLES_SurfaceDestroy(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_www_vscomm_net_openes_VLink2DGLES_setScale(JNIEnv *env, jclass cls,
        jfloat x, jfloat y, jfloat z)
{
}

/* ---- www.vscomm.net.vlink.VLinkVoip: voice as a loopback. What the microphone side sets goes
 * into a ring of the last 2 s at 16 kHz, which the speaker side reads back; each microphone frame
 * is also sent to PPEXClient as the device's sound (see that section). The denoiser copies. ---- */

#define VOICE_RING 32000

static jshort g_voice_ring[VOICE_RING];
static int g_voice_head, g_voice_count;
static pthread_mutex_t g_voice_lock = PTHREAD_MUTEX_INITIALIZER;

/* Takes up to max samples from the ring, only whole requests when whole is set; returns the count. */
static int voice_take(JNIEnv *env, jshortArray buf, int max, int whole)
{
    if (max > (*env)->GetArrayLength(env, buf))
        max = (*env)->GetArrayLength(env, buf);
    pthread_mutex_lock(&g_voice_lock);
    int n = g_voice_count < max ? g_voice_count : max;
    if (n < 0 || (whole && n < max))
        n = 0;
    int first = VOICE_RING - g_voice_head < n ? VOICE_RING - g_voice_head : n;
    (*env)->SetShortArrayRegion(env, buf, 0, first, g_voice_ring + g_voice_head);
    (*env)->SetShortArrayRegion(env, buf, first, n - first, g_voice_ring);
    g_voice_head = (g_voice_head + n) % VOICE_RING;
    g_voice_count -= n;
    pthread_mutex_unlock(&g_voice_lock);
    return n;
}

JNIEXPORT jint JNICALL Java_www_vscomm_net_vlink_VLinkVoip_vlinkVoipNoAecSetSamples(JNIEnv *env, jobject self,
        jlong p, jshortArray buf, jint frame_size, jint length)
{
    if (length <= 0)
        return 0;
    if (length > (*env)->GetArrayLength(env, buf))
        length = (*env)->GetArrayLength(env, buf);
    jshort *pcm = (*env)->GetShortArrayElements(env, buf, NULL);
    pthread_mutex_lock(&g_voice_lock);
    for (int i = 0; i < length; i++) {
        if (g_voice_count == VOICE_RING) {
            g_voice_head = (g_voice_head + 1) % VOICE_RING;
            g_voice_count--;
        }
        g_voice_ring[(g_voice_head + g_voice_count) % VOICE_RING] = pcm[i];
        g_voice_count++;
    }
    pthread_mutex_unlock(&g_voice_lock);
    for (int i = 0; i < length; i += PPEX_PAYLOAD / 2)
        ppex_post_pcm((int)p, pcm + i, length - i < PPEX_PAYLOAD / 2 ? length - i : PPEX_PAYLOAD / 2);
    (*env)->ReleaseShortArrayElements(env, buf, pcm, JNI_ABORT);
    return length;
}

/* The speaker side: a request is answered whole, or with 0 while fewer samples are waiting. */
JNIEXPORT jint JNICALL Java_www_vscomm_net_vlink_VLinkVoip_vlinkVoipGetSamples(JNIEnv *env, jobject self,
        jlong p, jshortArray buf, jint length)
{
    return voice_take(env, buf, length, 1);
}

JNIEXPORT jint JNICALL Java_www_vscomm_net_vlink_VLinkVoip_WebrtcDenoiseInit(JNIEnv *env, jclass cls, jint samplerate)
{
    return 0;
}

/* Copies frame_size bytes of 16-bit PCM from in to out; returns the samples written. */
JNIEXPORT jint JNICALL Java_www_vscomm_net_vlink_VLinkVoip_WebrtcDenoise(JNIEnv *env, jclass cls,
        jbyteArray in, jbyteArray out, jint frame_size, jint flag)
{
    jsize n = frame_size;
    if (n > (*env)->GetArrayLength(env, in))
        n = (*env)->GetArrayLength(env, in);
    if (n > (*env)->GetArrayLength(env, out))
        n = (*env)->GetArrayLength(env, out);
    if (n <= 0)
        return 0;
    jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
    (*env)->SetByteArrayRegion(env, out, 0, n, src);
    (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
    return n / 2;
}

/* ---- www.vscomm.net.vlink.VLinkApi: the media player's sound is the speaker side of the voice
 * loopback (VLinkVoip's section); what is waiting, up to count samples. ---- */

JNIEXPORT jint JNICALL Java_www_vscomm_net_vlink_VLinkApi_mediaPlaysAudioGetSamples(JNIEnv *env, jobject self,
        jlong player, jshortArray buf, jint count)
{
    return voice_take(env, buf, count, 0);
}
