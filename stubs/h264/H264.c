/*
 * Stand-in for the native H264 decoder library that tw.com.ixvatia.media.CH264Decoder loads
 * (System.loadLibrary("H264")). The H.264 decoding is handed to Debian's libavcodec, the colour
 * conversion to libswscale; DecodeAdpcm decodes the IMA ADPCM that AudioEncoder writes.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

#define CHANNELS 16

typedef struct {
	AVCodecContext    *codec;
	AVFrame           *frame;
	struct SwsContext *sws;
	int               *pixels;	/* last picture, ARGB_8888 ints */
	int                width, height;
} Channel;

static Channel         channels[CHANNELS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static const int indexTable[16] = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };
static const int stepTable[89] = {
	7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
	50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
	337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
	2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
	15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };

static void releaseChannel(Channel *c)
{
	avcodec_free_context(&c->codec);
	av_frame_free(&c->frame);
	sws_freeContext(c->sws);
	c->sws = NULL;
}

static int initialChannel(Channel *c)
{
	releaseChannel(c);
	c->codec = avcodec_alloc_context3(avcodec_find_decoder(AV_CODEC_ID_H264));
	c->frame = av_frame_alloc();
	if (c->codec == NULL || c->frame == NULL)
		return 0;
	/* one picture out for each access unit fed, no frame-thread delay */
	c->codec->flags |= AV_CODEC_FLAG_LOW_DELAY;
	c->codec->thread_count = 1;
	if (avcodec_open2(c->codec, c->codec->codec, NULL) < 0) {
		releaseChannel(c);
		return 0;
	}
	return 1;
}

/* Converts the decoded frame to ARGB ints (BGRA bytes on little-endian) as the channel's picture. */
static void keepPicture(Channel *c, AVFrame *f)
{
	if (c->pixels == NULL || c->width != f->width || c->height != f->height) {
		free(c->pixels);
		c->pixels = malloc((size_t) f->width * f->height * 4);
		c->width  = f->width;
		c->height = f->height;
	}
	c->sws = sws_getCachedContext(c->sws, f->width, f->height, f->format, f->width, f->height,
	                              AV_PIX_FMT_BGRA, SWS_BILINEAR, NULL, NULL, NULL);
	uint8_t *dst[1] = { (uint8_t *) c->pixels };
	int dstStride[1] = { f->width * 4 };
	if (c->pixels != NULL && c->sws != NULL)
		sws_scale(c->sws, (const uint8_t * const *) f->data, f->linesize, 0, f->height, dst, dstStride);
}

JNIEXPORT jint JNICALL Java_tw_com_ixvatia_media_CH264Decoder_InitialCodec(JNIEnv *env, jobject self, jint length)
{
	return 1;
}

JNIEXPORT jint JNICALL Java_tw_com_ixvatia_media_CH264Decoder_InitialYUVTable(JNIEnv *env, jobject self)
{
	return 1;
}

JNIEXPORT jint JNICALL Java_tw_com_ixvatia_media_CH264Decoder_ReleaseYUVTable(JNIEnv *env, jobject self)
{
	return 1;
}

JNIEXPORT jint JNICALL Java_tw_com_ixvatia_media_CH264Decoder_InitialDecoderChannel(JNIEnv *env, jobject self, jint ch)
{
	if (ch < 0 || ch >= CHANNELS)
		return 0;
	pthread_mutex_lock(&lock);
	int ok = initialChannel(&channels[ch]);
	pthread_mutex_unlock(&lock);
	return ok;
}

JNIEXPORT jint JNICALL Java_tw_com_ixvatia_media_CH264Decoder_ReleaseDecoderChannel(JNIEnv *env, jobject self, jint ch)
{
	if (ch < 0 || ch >= CHANNELS)
		return 0;
	pthread_mutex_lock(&lock);
	releaseChannel(&channels[ch]);
	pthread_mutex_unlock(&lock);
	return 1;
}

/* Frees every channel's last picture, so ReadPic gives null until the next one is decoded. */
JNIEXPORT jint JNICALL Java_tw_com_ixvatia_media_CH264Decoder_ReleasePicBuffer(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	for (int i = 0; i < CHANNELS; i++) {
		free(channels[i].pixels);
		channels[i].pixels = NULL;
	}
	pthread_mutex_unlock(&lock);
	return 1;
}

/* Decodes one Annex-B chunk (an access unit with its start codes); len on success, -1 on error. */
JNIEXPORT jint JNICALL Java_tw_com_ixvatia_media_CH264Decoder_DecoderNalChannel(JNIEnv *env, jobject self, jint ch, jbyteArray bitStream, jint len)
{
	if (ch < 0 || ch >= CHANNELS || bitStream == NULL || len < 0 || len > (*env)->GetArrayLength(env, bitStream))
		return -1;
	AVPacket *pkt = av_packet_alloc();
	if (pkt == NULL || av_new_packet(pkt, len) < 0) {
		av_packet_free(&pkt);
		return -1;
	}
	(*env)->GetByteArrayRegion(env, bitStream, 0, len, (jbyte *) pkt->data);
	pthread_mutex_lock(&lock);
	Channel *c = &channels[ch];
	int ret = (c->codec != NULL || initialChannel(c)) ? avcodec_send_packet(c->codec, pkt) : -1;
	while (ret >= 0 && avcodec_receive_frame(c->codec, c->frame) == 0) {
		keepPicture(c, c->frame);
		av_frame_unref(c->frame);
	}
	pthread_mutex_unlock(&lock);
	av_packet_free(&pkt);
	return ret < 0 ? -1 : len;
}

/* The channel's last picture as a new android.graphics.Bitmap (ARGB_8888), or null before the first. */
JNIEXPORT jobject JNICALL Java_tw_com_ixvatia_media_CH264Decoder_ReadPic(JNIEnv *env, jobject self, jint ch)
{
	if (ch < 0 || ch >= CHANNELS)
		return NULL;
	jintArray colors = NULL;
	int width = 0, height = 0;
	pthread_mutex_lock(&lock);
	Channel *c = &channels[ch];
	if (c->pixels != NULL) {
		width  = c->width;
		height = c->height;
		colors = (*env)->NewIntArray(env, width * height);
		if (colors != NULL)
			(*env)->SetIntArrayRegion(env, colors, 0, width * height, c->pixels);
	}
	pthread_mutex_unlock(&lock);
	if (colors == NULL)
		return NULL;
	jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
	jobject argb = (*env)->GetStaticObjectField(env, configClass,
		(*env)->GetStaticFieldID(env, configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
	jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
	jmethodID create = (*env)->GetStaticMethodID(env, bitmapClass, "createBitmap",
		"([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
	return (*env)->CallStaticObjectMethod(env, bitmapClass, create, colors, width, height, argb);
}

/* IMA ADPCM, 2 samples a byte, low nibble first, into 16-bit little-endian PCM; returns the bytes written.
 * Each call is one block that the DVR coded from the coder's initial state (predicted sample 0, step
 * index 0), so each call starts from that state too. */
JNIEXPORT jint JNICALL Java_tw_com_ixvatia_media_CH264Decoder_DecodeAdpcm(JNIEnv *env, jobject self, jbyteArray inBits, jbyteArray outPcm)
{
	if (inBits == NULL || outPcm == NULL)
		return 0;
	int inLength = (*env)->GetArrayLength(env, inBits);
	int count = (*env)->GetArrayLength(env, outPcm) / 4;
	if (count > inLength)
		count = inLength;
	jbyte *in  = (*env)->GetByteArrayElements(env, inBits, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, outPcm, NULL);
	int adpcmPredictor = 0, adpcmIndex = 0;
	for (int i = 0; i < count * 2; i++) {
		int code = (i & 1) ? ((in[i / 2] >> 4) & 0x0F) : (in[i / 2] & 0x0F);
		int step = stepTable[adpcmIndex];
		int diff = step >> 3;
		if (code & 4) diff += step;
		if (code & 2) diff += step >> 1;
		if (code & 1) diff += step >> 2;
		adpcmPredictor += (code & 8) ? -diff : diff;
		if (adpcmPredictor > 32767) adpcmPredictor = 32767;
		if (adpcmPredictor < -32768) adpcmPredictor = -32768;
		adpcmIndex += indexTable[code];
		if (adpcmIndex < 0) adpcmIndex = 0;
		if (adpcmIndex > 88) adpcmIndex = 88;
		out[i * 2]     = (jbyte) (adpcmPredictor & 0xFF);
		out[i * 2 + 1] = (jbyte) ((adpcmPredictor >> 8) & 0xFF);
	}
	(*env)->ReleaseByteArrayElements(env, inBits, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, outPcm, out, 0);
	return count * 4;
}
