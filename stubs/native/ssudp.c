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
