/*
 * Part of the stand-in for the SDK's native runtime (libpxcclr.jni64), not the runtime itself:
 * the capture profiles of PXCMVideoModule, the same for every module.
 */
#include "pxc.h"

static const char *STREAMS[5] = { "color", "depth", "ir", "left", "right" };
#define DESC "Lintel/rssdk/PXCMVideoModule$StreamDesc;"
#define SIZE "Lintel/rssdk/PXCMSizeI32;"
#define RANGE "Lintel/rssdk/PXCMRangeF32;"

static VideoModule *module_of(jlong instance)
{
	VideoModule *m = PTR(VideoModule, instance);
	return m && m->h.process ? m : 0;
}

static jobject stream_desc(JNIEnv *env, jobject profile, int i)
{
	jobject set = GET_O(profile, "streams", "Lintel/rssdk/PXCMVideoModule$StreamDescSet;");
	return GET_O(set, STREAMS[i], DESC);
}

/* -1: the profile set, else the one supported; 0: the module's streams at the camera's 640x480, 30 fps */
JF(jobject, PXCMVideoModule_PXCMVideoModule_1QueryCaptureProfile)(JNIEnv *env, jclass c, jlong instance, jint idx,
		jobject profile)
{
	VideoModule *m = module_of(instance);
	StreamProfile p[5] = { { 0 } }, none[5] = { { 0 } };
	if (!m)
		return j_status(env, STS_HANDLE_INVALID);
	if (idx < -1 || idx > 0)
		return j_status(env, STS_ITEM_UNAVAILABLE);
	if (idx == -1 && memcmp(m->profile, none, sizeof none))
		memcpy(p, m->profile, sizeof p);
	else
		for (int i = 0; i < 5; i++)
			if (m->streams & 1 << i)
				p[i] = (StreamProfile){ 640, 480, 640, 480, 30, 30 };
	for (int i = 0; i < 5; i++) {
		jobject d = stream_desc(env, profile, i);
		jobject min = GET_O(d, "sizeMin", SIZE), max = GET_O(d, "sizeMax", SIZE), rate = GET_O(d, "frameRate", RANGE);
		SET_I(min, "width", p[i].minWidth);
		SET_I(min, "height", p[i].minHeight);
		SET_I(max, "width", p[i].maxWidth);
		SET_I(max, "height", p[i].maxHeight);
		SET_F(rate, "min", p[i].minRate);
		SET_F(rate, "max", p[i].maxRate);
	}
	return j_status(env, STS_NO_ERROR);
}

/* The module works on any size and rate, but on none without the streams it needs */
JF(jobject, PXCMVideoModule_PXCMVideoModule_1SetCaptureProfile)(JNIEnv *env, jclass c, jlong instance,
		jobject profile)
{
	VideoModule *m = module_of(instance);
	StreamProfile p[5];
	if (!m)
		return j_status(env, STS_HANDLE_INVALID);
	if (!profile)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	for (int i = 0; i < 5; i++) {
		jobject d = stream_desc(env, profile, i);
		jobject min = GET_O(d, "sizeMin", SIZE), max = GET_O(d, "sizeMax", SIZE), rate = GET_O(d, "frameRate", RANGE);
		p[i] = (StreamProfile){ GET_I(min, "width"), GET_I(min, "height"), GET_I(max, "width"), GET_I(max, "height"),
			GET_F(rate, "min"), GET_F(rate, "max") };
		int given = p[i].maxWidth || p[i].maxHeight || p[i].maxRate;
		if ((m->streams & 1 << i && !given) || p[i].minWidth < 0 || p[i].minHeight < 0 || p[i].minRate < 0
				|| p[i].minWidth > p[i].maxWidth || p[i].minHeight > p[i].maxHeight || p[i].minRate > p[i].maxRate)
			return j_status(env, STS_PARAM_UNSUPPORTED);
	}
	memcpy(m->profile, p, sizeof p);
	return j_status(env, STS_NO_ERROR);
}
