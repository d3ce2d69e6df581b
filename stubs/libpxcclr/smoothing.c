/*
 * Part of the stand-in for the SDK's native runtime (libpxcclr.jni64), not the runtime itself:
 * PXCMSmoother and PXCMDataSmoothing, two faces of one smoother written once.
 */
#include "pxc.h"
#include <math.h>

/* The CUID of a smoother of d dimensions: d in the top byte over its family's low bytes */
#define SMOOTHER_KIND(family, d) ((d) << 24 | (family))
#define DATA_SMOOTHER 0x4D5344
#define SMOOTHER 0x4D5553

enum { STABILIZER, WEIGHTED, QUADRATIC, SPRING };

typedef struct Smoother {
	Obj h;
	int type, dims;
	float a, b; /* stabilizer: threshold, sensitivity; quadratic: strength; spring: inertia */
	int n; /* weighted: the number of weights */
	int seen; /* the samples seen since creation or Reset (weighted: at most n) */
	float *weights; /* the newest sample's weight first */
	float *history; /* the last n samples, newest first, dims floats each */
	float out[3], velocity[3];
} Smoother;

static void smoother_destroy(Obj *o)
{
	Smoother *s = (Smoother *)o;
	free(s->weights);
	free(s->history);
}

static void smoother_reset(Smoother *s)
{
	s->seen = 0;
	memset(s->velocity, 0, sizeof s->velocity);
}

/* 0 for a factor outside [0, 1], a negative threshold or no weights */
static Smoother *smoother_new(int family, int dims, int type, float a, float b, int n, const float *weights)
{
	if (type == WEIGHTED ? n <= 0 : !(b >= 0 && b <= 1) || !(a >= 0))
		return 0;
	Smoother *s = (Smoother *)obj_new(SMOOTHER_KIND(family, dims), sizeof(Smoother), smoother_destroy);
	s->type = type;
	s->dims = dims;
	s->a = a;
	s->b = b;
	if (type == WEIGHTED) {
		s->n = n;
		s->weights = malloc(n * sizeof(float));
		s->history = malloc(n * dims * sizeof(float));
		for (int i = 0; i < n; i++)
			s->weights[i] = weights ? weights[i] : 1;
	}
	return s;
}

/* Takes in a sample of s->dims values; the result is in s->out */
static void smooth(Smoother *s, const float *in)
{
	if (s->type == WEIGHTED) {
		memmove(s->history + s->dims, s->history, (s->n - 1) * s->dims * sizeof(float));
		memcpy(s->history, in, s->dims * sizeof(float));
		if (s->seen < s->n)
			s->seen++;
	}
	for (int d = 0; d < s->dims; d++) {
		float prev = s->out[d], change = in[d] - prev, sum = 0, wsum = 0;
		if (s->type != WEIGHTED && !s->seen) {
			s->out[d] = in[d];
			continue;
		}
		switch (s->type) {
		case STABILIZER:
			s->out[d] = fabsf(change) <= s->a ? prev + s->b * change : in[d];
			break;
		case WEIGHTED:
			for (int i = 0; i < s->seen; i++) {
				sum += s->weights[i] * s->history[i * s->dims + d];
				wsum += s->weights[i];
			}
			s->out[d] = wsum != 0 ? sum / wsum : in[d];
			break;
		case QUADRATIC:
			s->out[d] = s->b * prev + (1 - s->b) * in[d];
			break;
		case SPRING:
			s->velocity[d] = s->b * s->velocity[d] + (1 - s->b) * change;
			s->out[d] = prev + s->velocity[d];
			break;
		}
	}
	if (s->type != WEIGHTED)
		s->seen = 1;
}

/* Java points to and from float arrays */
static void get_point(JNIEnv *env, jobject p, int dims, float *v)
{
	static const char *names[] = { "x", "y", "z" };
	for (int d = 0; d < dims; d++)
		v[d] = GET_F(p, names[d]);
}

static void set_point(JNIEnv *env, jobject p, int dims, const float *v)
{
	static const char *names[] = { "x", "y", "z" };
	for (int d = 0; d < dims; d++)
		SET_F(p, names[d], v[d]);
}

Obj *data_smoothing_create(Obj *session)
{
	return obj_new(CUID_DATA_SMOOTHING, sizeof(Obj), 0);
}

Obj *smoother_create(Obj *session)
{
	return obj_new(CUID_SMOOTHER, sizeof(Obj), 0);
}

/* PXCMSmoother */

static jlong smoother_weighted(JNIEnv *env, int family, int dims, jint n, jfloatArray weights)
{
	float *w = weights && n > 0 ? (*env)->GetFloatArrayElements(env, weights, 0) : 0;
	Smoother *s = smoother_new(family, dims, WEIGHTED, 0, 0, n, w);
	if (w)
		(*env)->ReleaseFloatArrayElements(env, weights, w, JNI_ABORT);
	return J(s);
}

JF(jlong, PXCMSmoother_PXCMSmoother_1CreateStabilizer)(JNIEnv *env, jclass c, jlong instance, jfloat threshold,
		jfloat sensitivity, jint dims)
{
	return J(smoother_new(SMOOTHER, dims, STABILIZER, threshold, sensitivity, 0, 0));
}

JF(jlong, PXCMSmoother_PXCMSmoother_1CreateWeighted)(JNIEnv *env, jclass c, jlong instance, jfloatArray weights,
		jint dims)
{
	return smoother_weighted(env, SMOOTHER, dims, (*env)->GetArrayLength(env, weights), weights);
}

JF(jlong, PXCMSmoother_PXCMSmoother_1CreateQuadratic)(JNIEnv *env, jclass c, jlong instance, jfloat strength,
		jint dims)
{
	return J(smoother_new(SMOOTHER, dims, QUADRATIC, 0, strength, 0, 0));
}

JF(jlong, PXCMSmoother_PXCMSmoother_1CreateSpring)(JNIEnv *env, jclass c, jlong instance, jfloat damper, jint dims)
{
	return J(smoother_new(SMOOTHER, dims, SPRING, 0, damper, 0, 0));
}

JF(jfloat, PXCMSmoother_PXCMSmoother_1SmoothValue__JF)(JNIEnv *env, jclass c, jlong instance, jfloat value)
{
	smooth(PTR(Smoother, instance), &value);
	return PTR(Smoother, instance)->out[0];
}

static void smooth_point(JNIEnv *env, jlong instance, jobject in, jobject out)
{
	Smoother *s = PTR(Smoother, instance);
	float v[3];
	get_point(env, in, s->dims, v);
	smooth(s, v);
	set_point(env, out, s->dims, s->out);
}

JF(void, PXCMSmoother_PXCMSmoother_1SmoothValue__JLintel_rssdk_PXCMPointF32_2Lintel_rssdk_PXCMPointF32_2)(
		JNIEnv *env, jclass c, jlong instance, jobject in, jobject out)
{
	smooth_point(env, instance, in, out);
}

JF(void, PXCMSmoother_PXCMSmoother_1SmoothValue__JLintel_rssdk_PXCMPoint3DF32_2Lintel_rssdk_PXCMPoint3DF32_2)(
		JNIEnv *env, jclass c, jlong instance, jobject in, jobject out)
{
	smooth_point(env, instance, in, out);
}

#define RESET(D) \
	JF(void, PXCMSmoother_PXCMSmoother_1Smoother##D##_1Reset)(JNIEnv *env, jclass c, jlong instance) \
	{ smoother_reset(PTR(Smoother, instance)); }
RESET(1D)
RESET(2D)
RESET(3D)

/* PXCMDataSmoothing: influence is the stabilizer's sensitivity */

#define CREATE(D, dims) \
	JF(jlong, PXCMDataSmoothing_PXCMDataSmoothing_1Create##D##Stabilizer)(JNIEnv *env, jclass c, jlong instance, \
			jfloat influence, jfloat threshold) \
	{ return J(smoother_new(DATA_SMOOTHER, dims, STABILIZER, threshold, influence, 0, 0)); } \
	JF(jlong, PXCMDataSmoothing_PXCMDataSmoothing_1Create##D##Weighted__JI_3F)(JNIEnv *env, jclass c, \
			jlong instance, jint size, jfloatArray weights) \
	{ return smoother_weighted(env, DATA_SMOOTHER, dims, size, weights); } \
	JF(jlong, PXCMDataSmoothing_PXCMDataSmoothing_1Create##D##Weighted__JI)(JNIEnv *env, jclass c, \
			jlong instance, jint size) \
	{ return smoother_weighted(env, DATA_SMOOTHER, dims, size, 0); } \
	JF(jlong, PXCMDataSmoothing_PXCMDataSmoothing_1Create##D##Quadratic)(JNIEnv *env, jclass c, jlong instance, \
			jfloat smoothing) \
	{ return J(smoother_new(DATA_SMOOTHER, dims, QUADRATIC, 0, smoothing, 0, 0)); } \
	JF(jlong, PXCMDataSmoothing_PXCMDataSmoothing_1Create##D##Spring)(JNIEnv *env, jclass c, jlong instance, \
			jfloat inertia) \
	{ return J(smoother_new(DATA_SMOOTHER, dims, SPRING, 0, inertia, 0, 0)); }
CREATE(1D, 1)
CREATE(2D, 2)
CREATE(3D, 3)

JF(jobject, PXCMDataSmoothing_00024Smoother1D_PXCMDataSmoothing_1Smoother1D_1AddSample)(JNIEnv *env, jclass c,
		jlong instance, jfloat sample, jlong timestamp)
{
	smooth(PTR(Smoother, instance), &sample);
	return j_status(env, STS_NO_ERROR);
}

JF(jfloat, PXCMDataSmoothing_00024Smoother1D_PXCMDataSmoothing_1Smoother1D_1GetSample)(JNIEnv *env, jclass c,
		jlong instance, jlong timestamp)
{
	return PTR(Smoother, instance)->out[0];
}

static jobject add_point(JNIEnv *env, jlong instance, jobject sample)
{
	Smoother *s = PTR(Smoother, instance);
	float v[3];
	if (!sample)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	get_point(env, sample, s->dims, v);
	smooth(s, v);
	return j_status(env, STS_NO_ERROR);
}

#define POINT_SAMPLES(D) \
	JF(jobject, PXCMDataSmoothing_00024Smoother##D##_PXCMDataSmoothing_1Smoother##D##_1AddSample)(JNIEnv *env, \
			jclass c, jlong instance, jobject sample, jlong timestamp) \
	{ return add_point(env, instance, sample); } \
	JF(void, PXCMDataSmoothing_00024Smoother##D##_PXCMDataSmoothing_1Smoother##D##_1GetSample)(JNIEnv *env, \
			jclass c, jlong instance, jlong timestamp, jobject sample) \
	{ set_point(env, sample, PTR(Smoother, instance)->dims, PTR(Smoother, instance)->out); }
POINT_SAMPLES(2D)
POINT_SAMPLES(3D)
