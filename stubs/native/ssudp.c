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

/* ---- www.vscomm.net.vlink.VLinkClient: device API and link ----
 * The device API answers each call with its own Func and Errno 0, and a call that is not a JSON
 * object with Errno -1002401. The link is a loopback camera: a client connects when asked, and
 * each packet it sends comes back to it as data. The link's own thread calls the client's
 * onEvent(int cs, int event, byte[] data, int lens), as the library does.
 */

#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>

static const char *json_ws(const char *p)
{
    while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r')
        p++;
    return p;
}

static const char *json_string(const char *p)
{
    if (*p++ != '"')
        return NULL;
    while (*p != '"') {
        if ((unsigned char)*p < 0x20)
            return NULL;
        if (*p++ == '\\') {
            if (*p == 'u') {
                for (int i = 1; i <= 4; i++)
                    if (!isxdigit((unsigned char)p[i]))
                        return NULL;
                p += 5;
            } else if (*p && strchr("\"\\/bfnrt", *p))
                p++;
            else
                return NULL;
        }
    }
    return p + 1;
}

static const char *json_digits(const char *p)
{
    if (!isdigit((unsigned char)*p))
        return NULL;
    while (isdigit((unsigned char)*p))
        p++;
    return p;
}

static const char *json_number(const char *p)
{
    if (*p == '-')
        p++;
    if (*p == '0')
        p++;
    else if (!(p = json_digits(p)))
        return NULL;
    if (*p == '.' && !(p = json_digits(p + 1)))
        return NULL;
    if (*p == 'e' || *p == 'E') {
        p++;
        if (*p == '+' || *p == '-')
            p++;
        p = json_digits(p);
    }
    return p;
}

/* Checks one JSON value at p and returns the text after it, or NULL. In the outermost object the
 * string value of "Func" is noted in *func (with its quotes) and *funclen. */
static const char *json_value(const char *p, int depth, const char **func, int *funclen)
{
    p = json_ws(p);
    if (depth > 64)
        return NULL;
    if (*p == '{' || *p == '[') {
        char end = *p == '{' ? '}' : ']';
        p = json_ws(p + 1);
        if (*p == end)
            return p + 1;
        for (;;) {
            const char *key = p, *val;
            if (end == '}') {
                if (!(p = json_string(p)))
                    return NULL;
                p = json_ws(p);
                if (*p++ != ':')
                    return NULL;
            }
            val = json_ws(p);
            if (!(p = json_value(val, depth + 1, func, funclen)))
                return NULL;
            if (end == '}' && depth == 0 && *val == '"' && !strncmp(key, "\"Func\"", 6)) {
                *func = val;
                *funclen = (int)(p - val);
            }
            p = json_ws(p);
            if (*p == end)
                return p + 1;
            if (*p++ != ',')
                return NULL;
            p = json_ws(p);
        }
    }
    if (*p == '"')
        return json_string(p);
    if (!strncmp(p, "true", 4) || !strncmp(p, "null", 4))
        return p + 4;
    if (!strncmp(p, "false", 5))
        return p + 5;
    return json_number(p);
}

JNIEXPORT jbyteArray JNICALL Java_www_vscomm_net_vlink_VLinkClient_vlinkAppApiJsonCall(JNIEnv *env, jclass cls,
        jstring cmd)
{
    const char *s = (*env)->GetStringUTFChars(env, cmd, NULL);
    const char *func = NULL, *p = json_ws(s);
    int funclen = 0;
    char *out = malloc(strlen(s) + 40);
    jbyteArray arr;

    if (*p == '{' && (p = json_value(p, 0, &func, &funclen)) && *json_ws(p) == 0) {
        if (func)
            sprintf(out, "{\"Func\":%.*s,\"Errno\":0}", funclen, func);
        else
            strcpy(out, "{\"Errno\":0}");
    } else
        strcpy(out, "{\"Errno\":-1002401}");
    (*env)->ReleaseStringUTFChars(env, cmd, s);
    arr = (*env)->NewByteArray(env, (jsize)strlen(out));
    (*env)->SetByteArrayRegion(env, arr, 0, (jsize)strlen(out), (const jbyte *)out);
    free(out);
    return arr;
}

#define LINK_MAX 64
#define LINK_QUEUE 256
#define LINK_PACKET_SIZE 1024
#define LINK_EVENT_DATA 0
#define LINK_EVENT_CONNECT 1
#define LINK_EVENT_DISCONNECT -1

struct link_client {
    jobject self;   /* the VLinkClient (a global ref); NULL when the slot is free */
    int cs;         /* the connection's id while connected, else 0 */
    int refs;       /* holds on the connection (vlinkRetain/vlinkRelease) */
};

struct link_event {
    int obj, cs, event, lens;
    char *data;
};

static struct link_client g_links[LINK_MAX];
static struct link_event g_link_events[LINK_QUEUE];
static int g_link_head, g_link_count, g_link_last_cs;
static pthread_mutex_t g_link_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_link_cond = PTHREAD_COND_INITIALIZER;
static JavaVM *g_link_vm;
static int g_link_running;

/* Called with g_link_lock held; 0 when the queue is full. */
static int link_post(int obj, int cs, int event, const jbyte *data, int lens)
{
    struct link_event *ev;
    if (g_link_count == LINK_QUEUE)
        return 0;
    ev = &g_link_events[(g_link_head + g_link_count++) % LINK_QUEUE];
    ev->obj = obj;
    ev->cs = cs;
    ev->event = event;
    ev->lens = lens;
    ev->data = NULL;
    if (data) {
        ev->data = malloc(lens);
        memcpy(ev->data, data, lens);
    }
    pthread_cond_signal(&g_link_cond);
    return 1;
}

/* Called with g_link_lock held: the client connected on cs, or NULL. */
static struct link_client *link_by_cs(int cs)
{
    for (int i = 0; i < LINK_MAX; i++)
        if (g_links[i].self && cs != 0 && g_links[i].cs == cs)
            return &g_links[i];
    return NULL;
}

static void *link_run(void *arg)
{
    JNIEnv *env;
    (*g_link_vm)->AttachCurrentThreadAsDaemon(g_link_vm, (void **)&env, NULL);
    for (;;) {
        struct link_event ev;
        jobject self = NULL;
        pthread_mutex_lock(&g_link_lock);
        while (g_link_count == 0)
            pthread_cond_wait(&g_link_cond, &g_link_lock);
        ev = g_link_events[g_link_head];
        g_link_head = (g_link_head + 1) % LINK_QUEUE;
        g_link_count--;
        if (ev.obj > 0 && g_links[ev.obj - 1].self)
            self = (*env)->NewLocalRef(env, g_links[ev.obj - 1].self);
        pthread_mutex_unlock(&g_link_lock);
        if (self) {
            jclass cls = (*env)->GetObjectClass(env, self);
            jmethodID onEvent = (*env)->GetMethodID(env, cls, "onEvent", "(II[BI)I");
            jbyteArray arr = NULL;
            if (ev.data) {
                arr = (*env)->NewByteArray(env, ev.lens);
                (*env)->SetByteArrayRegion(env, arr, 0, ev.lens, (const jbyte *)ev.data);
            }
            (*env)->CallIntMethod(env, self, onEvent, ev.cs, ev.event, arr, ev.lens);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionDescribe(env);
                (*env)->ExceptionClear(env);
            }
            if (arr)
                (*env)->DeleteLocalRef(env, arr);
            (*env)->DeleteLocalRef(env, cls);
            (*env)->DeleteLocalRef(env, self);
        }
        free(ev.data);
    }
    return NULL;
}

JNIEXPORT jint JNICALL Java_www_vscomm_net_vlink_VLinkClient_vlinkClientCreate(JNIEnv *env, jobject self,
        jbyteArray cid, jbyteArray pwd, jbyteArray puuid, jint localport, jint vport)
{
    int obj = 0;
    pthread_mutex_lock(&g_link_lock);
    if (!g_link_running) {
        pthread_t t;
        (*env)->GetJavaVM(env, &g_link_vm);
        g_link_running = pthread_create(&t, NULL, link_run, NULL) == 0;
    }
    for (int i = 0; i < LINK_MAX && !obj; i++)
        if (!g_links[i].self) {
            g_links[i].self = (*env)->NewGlobalRef(env, self);
            g_links[i].cs = 0;
            g_links[i].refs = 0;
            obj = i + 1;
        }
    pthread_mutex_unlock(&g_link_lock);
    return obj;
}

JNIEXPORT jint JNICALL Java_www_vscomm_net_vlink_VLinkClient_vlinkGetPacketSize(JNIEnv *env, jobject self,
        jint objId)
{
    return LINK_PACKET_SIZE;
}

/* A nonzero csId connects the client (the connection holds itself once); 0 disconnects it. */
JNIEXPORT jint JNICALL Java_www_vscomm_net_vlink_VLinkClient_vlinkConnect(JNIEnv *env, jobject self,
        jint objId, jint csId)
{
    struct link_client *c;
    int rcd = -1;
    pthread_mutex_lock(&g_link_lock);
    if (objId > 0 && objId <= LINK_MAX && (c = &g_links[objId - 1])->self) {
        if (csId) {
            if (!c->cs) {
                c->cs = ++g_link_last_cs;
                c->refs = 1;
            }
            rcd = link_post(objId, c->cs, LINK_EVENT_CONNECT, NULL, 0) ? 0 : -1;
        } else if (c->cs) {
            link_post(objId, c->cs, LINK_EVENT_DISCONNECT, NULL, 0);
            c->cs = 0;
            c->refs = 0;
            rcd = 0;
        }
    }
    pthread_mutex_unlock(&g_link_lock);
    return rcd;
}

/* The packet comes back to the same client as a data event; 0 when the link is busy. */
JNIEXPORT jint JNICALL Java_www_vscomm_net_vlink_VLinkClient_vlinkSend(JNIEnv *env, jobject self,
        jint cs, jbyteArray msg, jint lens, jint flag)
{
    struct link_client *c;
    int rcd = -1;
    pthread_mutex_lock(&g_link_lock);
    if ((c = link_by_cs(cs))) {
        jbyte *data = (*env)->GetByteArrayElements(env, msg, NULL);
        rcd = link_post((int)(c - g_links) + 1, cs, LINK_EVENT_DATA, data, lens) ? lens : 0;
        (*env)->ReleaseByteArrayElements(env, msg, data, JNI_ABORT);
    }
    pthread_mutex_unlock(&g_link_lock);
    return rcd;
}

JNIEXPORT jint JNICALL Java_www_vscomm_net_vlink_VLinkClient_vlinkRetain(JNIEnv *env, jobject self, jint csId)
{
    struct link_client *c;
    int rcd = -1;
    pthread_mutex_lock(&g_link_lock);
    if ((c = link_by_cs(csId)))
        rcd = ++c->refs;
    pthread_mutex_unlock(&g_link_lock);
    return rcd;
}

JNIEXPORT jint JNICALL Java_www_vscomm_net_vlink_VLinkClient_vlinkRelease(JNIEnv *env, jobject self, jint csId)
{
    struct link_client *c;
    int rcd = -1;
    pthread_mutex_lock(&g_link_lock);
    if ((c = link_by_cs(csId)) && c->refs > 0)
        rcd = --c->refs;
    pthread_mutex_unlock(&g_link_lock);
    return rcd;
}

/* Frees the client's slot; its events still queued are dropped. */
JNIEXPORT void JNICALL Java_www_vscomm_net_vlink_VLinkClient_vlinkDestroy(JNIEnv *env, jobject self, jint obj)
{
    pthread_mutex_lock(&g_link_lock);
    if (obj > 0 && obj <= LINK_MAX && g_links[obj - 1].self) {
        (*env)->DeleteGlobalRef(env, g_links[obj - 1].self);
        memset(&g_links[obj - 1], 0, sizeof(g_links[0]));
        for (int i = 0; i < g_link_count; i++)
            if (g_link_events[(g_link_head + i) % LINK_QUEUE].obj == obj)
                g_link_events[(g_link_head + i) % LINK_QUEUE].obj = 0;
    }
    pthread_mutex_unlock(&g_link_lock);
}

/* ---- www.vscomm.net.vlink.VLinkClient: global state ---- */

static int g_country_code;
static int g_port;
static char g_apikey[64];

/* The library's notification queue: each entry reaches the page through vlinkNotifyRecv. */
#define NOTIFY_MAX 64
static char *g_notify[NOTIFY_MAX];
static int g_notify_head, g_notify_count;
static pthread_mutex_t g_notify_lock = PTHREAD_MUTEX_INITIALIZER;

static void notify_queue(const char *json)
{
    pthread_mutex_lock(&g_notify_lock);
    if (g_notify_count < NOTIFY_MAX) {
        g_notify[(g_notify_head + g_notify_count) % NOTIFY_MAX] = strdup(json);
        g_notify_count++;
    }
    pthread_mutex_unlock(&g_notify_lock);
}

JNIEXPORT jint JNICALL Java_www_vscomm_net_vlink_VLinkClient_vlinkGlobalInitEx(JNIEnv *env, jclass cls,
        jint buffer, jint code, jint port, jbyteArray apikey, jint mode)
{
    char msg[256];
    jsize n = (*env)->GetArrayLength(env, apikey);
    if (n >= (jsize)sizeof(g_apikey))
        n = sizeof(g_apikey) - 1;
    (*env)->GetByteArrayRegion(env, apikey, 0, n, (jbyte *)g_apikey);
    g_apikey[n] = 0;
    g_country_code = code;
    g_port = port;
    snprintf(msg, sizeof(msg), "{\"Func\":\"VLinkClient.GlobalInit\",\"Errno\":0,\"notify\":1,"
            "\"Param\":{\"Buffer\":%d,\"Code\":%d,\"Port\":%d,\"Mode\":%d}}", buffer, code, port, mode);
    notify_queue(msg);
    return 0;
}

/* Takes the oldest notification the library queued for the page (a JSON text); 0 when none. */
JNIEXPORT jint JNICALL Java_www_vscomm_net_vlink_VLinkClient_vlinkNotifyRecv(JNIEnv *env, jobject self,
        jbyteArray buf, jint maxlens)
{
    jint n = 0;
    pthread_mutex_lock(&g_notify_lock);
    if (g_notify_count > 0) {
        char *json = g_notify[g_notify_head];
        g_notify_head = (g_notify_head + 1) % NOTIFY_MAX;
        g_notify_count--;
        n = (jint)strlen(json);
        if (n > maxlens)
            n = maxlens;
        (*env)->SetByteArrayRegion(env, buf, 0, n, (const jbyte *)json);
        free(json);
    }
    pthread_mutex_unlock(&g_notify_lock);
    return n;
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

/* ---- www.vscomm.net.decoder.FFmpeg / FFmpegBitmap and www.glinkwin.com.glink.decoder.FFmpeg /
 * FFmpegBitmap: the video decoders. No H.264 decoding here: each packet gives one picture of the
 * size given at New or Reset, its luma made of the packet's bytes over and over, its chroma grey.
 * Handles are 1..DEC_MAX; a bad handle or a packet outside its array answers -1 (decode error). ---- */

#include <stdlib.h>

#define DEC_MAX 64
struct dec { int used, w, h, pictures; unsigned char *yuv; };
static struct dec g_dec[DEC_MAX];
static pthread_mutex_t g_dec_lock = PTHREAD_MUTEX_INITIALIZER;

static struct dec *dec_get(jint obj)
{
    return (obj > 0 && obj <= DEC_MAX && g_dec[obj - 1].used) ? &g_dec[obj - 1] : NULL;
}

static int dec_size(struct dec *d, int w, int h)
{
    unsigned char *p;
    if (w <= 0 || h <= 0 || w > 0xFFFF || h > 0xFFFF || !(p = realloc(d->yuv, (size_t)w * h * 3 / 2)))
        return -1;
    d->yuv = p;
    d->w = w;
    d->h = h;
    d->pictures = 0;
    return 0;
}

static jint dec_new(jint w, jint h)
{
    jint obj = 0;
    pthread_mutex_lock(&g_dec_lock);
    for (int i = 0; i < DEC_MAX && !obj; i++)
        if (!g_dec[i].used && dec_size(&g_dec[i], w, h) == 0) {
            g_dec[i].used = 1;
            obj = i + 1;
        }
    pthread_mutex_unlock(&g_dec_lock);
    return obj;
}

static jint dec_free(jint obj)
{
    struct dec *d;
    pthread_mutex_lock(&g_dec_lock);
    if ((d = dec_get(obj)) != NULL) {
        free(d->yuv);
        memset(d, 0, sizeof(*d));
    }
    pthread_mutex_unlock(&g_dec_lock);
    return d ? 0 : -1;
}

static jint dec_reset(jint obj, jint w, jint h)
{
    struct dec *d = dec_get(obj);
    return d ? dec_size(d, w, h) : -1;
}

static jint dec_getsize(jint obj)
{
    struct dec *d = dec_get(obj);
    return d ? (d->w << 16 | d->h) : 0;
}

/* Decodes data[pos..end) into the handle's picture: 0 when ok, -1 on an error. */
static int dec_packet(JNIEnv *env, jint obj, jbyteArray data, jint pos, jint end)
{
    struct dec *d = dec_get(obj);
    if (!d || !data || pos < 0 || end <= pos || end > (*env)->GetArrayLength(env, data))
        return -1;
    jbyte *pkt = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
    size_t ylen = (size_t)d->w * d->h, n = end - pos;
    for (size_t i = 0; i < ylen; i += n)
        memcpy(d->yuv + i, pkt + pos, ylen - i < n ? ylen - i : n);
    (*env)->ReleasePrimitiveArrayCritical(env, data, pkt, JNI_ABORT);
    memset(d->yuv + ylen, 0x80, ylen / 2);
    d->pictures++;
    return 0;
}

/* Copies the last picture's planes into y, u, v (as much as each array holds): 1, or 0 before
 * the first picture. */
static jint dec_getyuv(JNIEnv *env, jint obj, jbyteArray y, jbyteArray u, jbyteArray v)
{
    struct dec *d = dec_get(obj);
    if (!d || !y || !u || !v)
        return -1;
    if (!d->pictures)
        return 0;
    jsize ylen = d->w * d->h, clen = ylen / 4, n;
    jbyteArray planes[3] = { y, u, v };
    jsize offs[3] = { 0, ylen, ylen + clen }, lens[3] = { ylen, clen, clen };
    for (int i = 0; i < 3; i++) {
        n = (*env)->GetArrayLength(env, planes[i]);
        (*env)->SetByteArrayRegion(env, planes[i], 0, n < lens[i] ? n : lens[i], (jbyte *)d->yuv + offs[i]);
    }
    return 1;
}

/* Draws the last picture's luma as grey into the bitmap, through Bitmap.setPixels. */
static int dec_bitmap(JNIEnv *env, jint obj, jobject bitmap)
{
    struct dec *d = dec_get(obj);
    if (!bitmap)
        return -1;
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jint bw = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    jint bh = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    jint w = bw < d->w ? bw : d->w, h = bh < d->h ? bh : d->h;
    jintArray pixels = (*env)->NewIntArray(env, w * h);
    if (!pixels)
        return -1;
    jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (jint r = 0; r < h; r++)
        for (jint c = 0; c < w; c++) {
            jint l = d->yuv[(size_t)r * d->w + c];
            p[r * w + c] = (jint)(0xFF000000u | l << 16 | l << 8 | l);
        }
    (*env)->ReleaseIntArrayElements(env, pixels, p, 0);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V"),
            pixels, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, pixels);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

/* One packet per call: the picture is ready (status 0x01 in the top byte), and reading goes on
 * at the end position, as the Java loops read it. */
#define DEC_NATIVES(P) \
JNIEXPORT jint JNICALL P##_ffmpegFree(JNIEnv *env, jobject self, jint obj) { return dec_free(obj); } \
JNIEXPORT jint JNICALL P##_ffmpegReset(JNIEnv *env, jobject self, jint obj, jint w, jint h) { return dec_reset(obj, w, h); } \
JNIEXPORT jint JNICALL P##_ffmpegGetSize(JNIEnv *env, jobject self, jint obj) { return dec_getsize(obj); } \
JNIEXPORT jint JNICALL P##_ffmpegDecoderFrameYUV(JNIEnv *env, jobject self, jint obj, jbyteArray data, jint pos, jint end) \
{ return dec_packet(env, obj, data, pos, end) ? -1 : (end | 0x01000000); } \
JNIEXPORT jint JNICALL P##_ffmpegDecoderYUV(JNIEnv *env, jobject self, jint obj, jbyteArray data, jint pos, jint end, \
        jbyteArray y, jbyteArray u, jbyteArray v) \
{ return dec_packet(env, obj, data, pos, end) || dec_getyuv(env, obj, y, u, v) < 0 ? -1 : (end | 0x01000000); } \
JNIEXPORT jint JNICALL P##_ffmpegDecoder(JNIEnv *env, jobject self, jint obj, jbyteArray data, jint pos, jint end, jobject bitmap) \
{ return dec_packet(env, obj, data, pos, end) || dec_bitmap(env, obj, bitmap) ? -1 : (end | 0x01000000); }

/* FFmpeg also has a thread count at New, the planes of the last picture, and decoder3, whose
 * native answers 1 for a picture, 0 for an empty packet (0x01 in the top byte would mean a new
 * size). */
#define DEC_FFMPEG_NATIVES(P) DEC_NATIVES(P) \
JNIEXPORT jint JNICALL P##_ffmpegNew(JNIEnv *env, jobject self, jint w, jint h, jint threads) { return dec_new(w, h); } \
JNIEXPORT jint JNICALL P##_ffmpegGetYUV(JNIEnv *env, jobject self, jint obj, jbyteArray y, jbyteArray u, jbyteArray v) \
{ return dec_getyuv(env, obj, y, u, v); } \
JNIEXPORT jint JNICALL P##_ffmpegDecoderFrameYUV3(JNIEnv *env, jobject self, jint obj, jbyteArray data, jint pos, jint len) \
{ return len == 0 && dec_get(obj) ? 0 : len > 0 && len <= 0x7FFFFFFF - pos && !dec_packet(env, obj, data, pos, pos + len) ? 1 : -1; }

#define DEC_BITMAP_NATIVES(P) DEC_NATIVES(P) \
JNIEXPORT jint JNICALL P##_ffmpegNew(JNIEnv *env, jobject self, jint w, jint h) { return dec_new(w, h); }

DEC_FFMPEG_NATIVES(Java_www_vscomm_net_decoder_FFmpeg)
DEC_BITMAP_NATIVES(Java_www_vscomm_net_decoder_FFmpegBitmap)
DEC_FFMPEG_NATIVES(Java_www_glinkwin_com_glink_decoder_FFmpeg)
DEC_BITMAP_NATIVES(Java_www_glinkwin_com_glink_decoder_FFmpegBitmap)
