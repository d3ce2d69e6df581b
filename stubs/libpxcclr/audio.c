/*
 * Part of the stand-in for the SDK's native runtime (libpxcclr.jni64), not the runtime itself:
 * PXCMAudio buffers and the access to their samples, the session's CreateAudio, and the stand-in
 * microphone behind PXCMAudioSource.
 */
#include "pxc.h"

/* What PXCMAudio.AudioData.nativeRef points at: the samples of an audio, in its format or converted */
typedef struct AudioAccess {
	Audio *audio;
	int format, write;
	unsigned char *buf; /* the audio's own data, or a copy */
} AudioAccess;

static int sample_size(int format)
{
	return format == AF_PCM ? 2 : format == AF_FLOAT ? 4 : 0;
}

static void audio_destroy(Obj *o)
{
	free(((Audio *)o)->data);
}

Audio *audio_new(const AudioInfo *info)
{
	if (!sample_size(info->format) || info->size <= 0)
		return 0;
	Audio *a = (Audio *)obj_new(CUID_AUDIO, sizeof(Audio), audio_destroy);
	a->info = *info;
	a->data = calloc(info->size, sample_size(info->format));
	return a;
}

void get_audio_info(JNIEnv *env, jobject info, AudioInfo *a)
{
	a->format = c_enum(env, GET_O(info, "format", "Lintel/rssdk/PXCMAudio$AudioFormat;"));
	a->channels = GET_I(info, "nchannels");
	a->channelMask = c_enumset(env, GET_O(info, "channelMask", "Ljava/util/EnumSet;"));
	a->sampleRate = GET_I(info, "sampleRate");
	a->size = GET_I(info, "bufferSize");
}

void set_audio_info(JNIEnv *env, jobject info, const AudioInfo *a)
{
	SET_O(info, "format", "Lintel/rssdk/PXCMAudio$AudioFormat;", j_enum(env, "intel/rssdk/PXCMAudio$AudioFormat", a->format));
	SET_I(info, "nchannels", a->channels);
	SET_O(info, "channelMask", "Ljava/util/EnumSet;", j_enumset(env, "intel/rssdk/PXCMAudio$ChannelMask", a->channelMask));
	SET_I(info, "sampleRate", a->sampleRate);
	SET_I(info, "bufferSize", a->size);
}

/* Converts n samples between 16-bit PCM and floats in [-1, 1] */
static void convert(const unsigned char *from, int ffmt, unsigned char *to, int tfmt, int n)
{
	if (ffmt == tfmt)
		memcpy(to, from, n * sample_size(ffmt));
	else if (ffmt == AF_PCM)
		for (int i = 0; i < n; i++)
			((float *)to)[i] = ((const int16_t *)from)[i] / 32768.0f;
	else
		for (int i = 0; i < n; i++) {
			float f = ((const float *)from)[i] * 32768.0f;
			((int16_t *)to)[i] = f > 32767 ? 32767 : f < -32768 ? -32768 : (int16_t)f;
		}
}

static Audio *audio_of_info(JNIEnv *env, jobject info)
{
	AudioInfo a;
	get_audio_info(env, info, &a);
	return audio_new(&a);
}

JF(jlong, PXCMSession_PXCMSession_1CreateAudio)(JNIEnv *env, jclass c, jlong session, jobject info)
{
	return J(audio_of_info(env, info));
}

JF(jlong, PXCMSession_PXCMSession_1CreateAudioWithData)(JNIEnv *env, jclass c, jlong session, jobject info,
		jobject data)
{
	Audio *audio = audio_of_info(env, info);
	AudioAccess *from = data ? PTR(AudioAccess, GET_J(data, "nativeRef")) : 0;
	if (audio && from) {
		int n = from->audio->info.size < audio->info.size ? from->audio->info.size : audio->info.size;
		convert(from->buf, from->format, audio->data, audio->info.format, n);
	}
	return J(audio);
}

JF(void, PXCMAudio_PXCMAudio_1QueryInfo)(JNIEnv *env, jclass c, jlong instance, jobject info)
{
	set_audio_info(env, info, &PTR(Audio, instance)->info);
}

JF(jobject, PXCMAudio_PXCMAudio_1QueryOptions)(JNIEnv *env, jclass c, jlong instance)
{
	return j_enumset(env, "intel/rssdk/PXCMAudio$Option", PTR(Audio, instance)->options);
}

JF(void, PXCMAudio_PXCMAudio_1SetOptions)(JNIEnv *env, jclass c, jlong instance, jobject options)
{
	PTR(Audio, instance)->options = c_enumset(env, options);
}

JF(jlong, PXCMAudio_PXCMAudio_1QueryTimeStamp)(JNIEnv *env, jclass c, jlong instance)
{
	return PTR(Audio, instance)->timeStamp;
}

JF(void, PXCMAudio_PXCMAudio_1SetTimeStamp)(JNIEnv *env, jclass c, jlong instance, jlong timeStamp)
{
	PTR(Audio, instance)->timeStamp = timeStamp;
}

JF(jobject, PXCMAudio_PXCMAudio_1CopyAudio)(JNIEnv *env, jclass c, jlong instance, jobject other)
{
	Audio *to = PTR(Audio, instance), *from = (Audio *)instance_of(env, other);
	if (!from)
		return j_status(env, STS_HANDLE_INVALID);
	if (from->info.size != to->info.size || from->info.channels != to->info.channels)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	convert(from->data, from->info.format, to->data, to->info.format, to->info.size);
	return j_status(env, STS_NO_ERROR);
}

JF(jobject, PXCMAudio_PXCMAudio_1AcquireAccess)(JNIEnv *env, jclass c, jlong instance, jobject access, jint format,
		jint options, jobject data)
{
	Audio *audio = PTR(Audio, instance);
	if (format && !sample_size(format))
		return j_status(env, STS_PARAM_UNSUPPORTED);
	AudioAccess *a = calloc(1, sizeof(AudioAccess));
	a->audio = audio;
	a->write = c_enum(env, access) != 0;
	a->format = format ? format : audio->info.format;
	if (a->format == audio->info.format)
		a->buf = audio->data;
	else {
		a->buf = calloc(audio->info.size, sample_size(a->format));
		convert(audio->data, audio->info.format, a->buf, a->format, audio->info.size);
	}
	SET_O(data, "format", "Lintel/rssdk/PXCMAudio$AudioFormat;", j_enum(env, "intel/rssdk/PXCMAudio$AudioFormat", a->format));
	SET_I(data, "dataSize", audio->info.size);
	SET_J(data, "dataPtr", J(a->buf));
	SET_J(data, "nativeRef", J(a));
	return j_status(env, STS_NO_ERROR);
}

JF(jobject, PXCMAudio_PXCMAudio_1ReleaseAccess)(JNIEnv *env, jclass c, jlong instance, jobject data)
{
	AudioAccess *a = PTR(AudioAccess, GET_J(data, "nativeRef"));
	if (!a)
		return j_status(env, STS_HANDLE_INVALID);
	if (a->buf != a->audio->data) {
		if (a->write)
			convert(a->buf, a->format, a->audio->data, a->audio->info.format, a->audio->info.size);
		free(a->buf);
	}
	free(a);
	SET_J(data, "nativeRef", 0);
	SET_J(data, "dataPtr", 0);
	return j_status(env, STS_NO_ERROR);
}

/* The arrays copy the samples of an access, as many bytes of them as the array holds */
#define ARRAY_ACCESS(Type, jtype)                                                                                  \
	JF(jtype##Array, PXCMAudio_00024AudioData_PXCMAudio_1AudioData_1To##Type##Array)(JNIEnv *env, jclass c,        \
			jlong ref, jtype##Array array)                                                                         \
	{                                                                                                              \
		AudioAccess *a = PTR(AudioAccess, ref);                                                                    \
		int n = a->audio->info.size * sample_size(a->format) / sizeof(jtype);                                      \
		if (!array)                                                                                                \
			array = (*env)->New##Type##Array(env, n);                                                              \
		int len = (*env)->GetArrayLength(env, array);                                                              \
		(*env)->Set##Type##ArrayRegion(env, array, 0, len < n ? len : n, (const jtype *)a->buf);                  \
		return array;                                                                                              \
	}
#define ARRAY_WRITE(Type, jtype)                                                                                   \
	JF(void, PXCMAudio_00024AudioData_PXCMAudio_1AudioData_1From##Type##Array)(JNIEnv *env, jclass c, jlong ref,   \
			jtype##Array array)                                                                                    \
	{                                                                                                              \
		AudioAccess *a = PTR(AudioAccess, ref);                                                                    \
		int n = a->audio->info.size * sample_size(a->format) / sizeof(jtype);                                      \
		int len = (*env)->GetArrayLength(env, array);                                                              \
		(*env)->Get##Type##ArrayRegion(env, array, 0, len < n ? len : n, (jtype *)a->buf);                        \
	}
ARRAY_ACCESS(Byte, jbyte)
ARRAY_ACCESS(Short, jshort)
ARRAY_ACCESS(Int, jint)
ARRAY_ACCESS(Float, jfloat)
ARRAY_WRITE(Byte, jbyte)
ARRAY_WRITE(Short, jshort)
ARRAY_WRITE(Float, jfloat)

/* The stand-in microphone: one device, chosen by SetDevice */
static const char *MIC_NAME = "Stand-in Microphone", *MIC_DID = "0";

typedef struct Source {
	Obj h;
	int device; /* -1 until SetDevice */
	float volume;
} Source;

Obj *microphone_create(Obj *session)
{
	Source *s = (Source *)obj_new(CUID_AUDIO_SOURCE, sizeof(Source), 0);
	s->device = -1;
	s->volume = 1;
	return &s->h;
}

JF(void, PXCMAudioSource_PXCMAudioSource_1ScanDevices)(JNIEnv *env, jclass c, jlong instance)
{
}

JF(jint, PXCMAudioSource_PXCMAudioSource_1QueryDeviceNum)(JNIEnv *env, jclass c, jlong instance)
{
	return 1;
}

JF(jobject, PXCMAudioSource_PXCMAudioSource_1QueryDeviceInfo)(JNIEnv *env, jclass c, jlong instance, jint index,
		jobject info)
{
	if (index < 0)
		index = PTR(Source, instance)->device;
	if (index != 0)
		return j_status(env, STS_ITEM_UNAVAILABLE);
	set_str(env, info, "name", MIC_NAME);
	set_str(env, info, "did", MIC_DID);
	return j_status(env, STS_NO_ERROR);
}

JF(jobject, PXCMAudioSource_PXCMAudioSource_1SetDevice)(JNIEnv *env, jclass c, jlong instance, jobject info)
{
	char *did = get_str(env, info, "did");
	int found = !strcmp(did, MIC_DID);
	free(did);
	if (!found)
		return j_status(env, STS_ITEM_UNAVAILABLE);
	PTR(Source, instance)->device = 0;
	return j_status(env, STS_NO_ERROR);
}

JF(jfloat, PXCMAudioSource_PXCMAudioSource_1QueryVolume)(JNIEnv *env, jclass c, jlong instance)
{
	return PTR(Source, instance)->volume;
}

/* The volume runs from 0 to 1 */
JF(jobject, PXCMAudioSource_PXCMAudioSource_1SetVolume)(JNIEnv *env, jclass c, jlong instance, jfloat volume)
{
	if (!(volume >= 0 && volume <= 1))
		return j_status(env, STS_PARAM_UNSUPPORTED);
	PTR(Source, instance)->volume = volume;
	return j_status(env, STS_NO_ERROR);
}
