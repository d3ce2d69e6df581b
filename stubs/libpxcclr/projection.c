/*
 * Part of the stand-in for the SDK's native runtime (libpxcclr.jni64), not the runtime itself:
 * the camera model that color and depth share (one optical centre, a 60 degree horizontal field of view).
 */
#include <math.h>
#include "pxc.h"

static float focal(int width)
{
	return width / (2 * tanf(30 * (float)M_PI / 180));
}

void image_to_camera(int width, int height, float u, float v, float z, float camera[3])
{
	camera[0] = (u - width / 2.0f) * z / focal(width);
	camera[1] = (v - height / 2.0f) * z / focal(width);
	camera[2] = z;
}

void camera_to_image(int width, int height, const float camera[3], float image[2])
{
	image[0] = camera[0] * focal(width) / camera[2] + width / 2.0f;
	image[1] = camera[1] * focal(width) / camera[2] + height / 2.0f;
}

/* PXCMProjection: the device's, with the sizes of the streams in force (640x480 for a stream not located) */
typedef struct Projection {
	Obj h;
	Device *device;
} Projection;

Obj *projection_new(Device *device)
{
	Projection *p = (Projection *)obj_new(CUID_PROJECTION, sizeof(Projection), 0);
	p->device = device;
	return &p->h;
}

/* The size of a stream slot: 0 color, 1 depth */
static void size_of(jlong instance, int slot, int size[2])
{
	Device *d = PTR(Projection, instance)->device;
	size[0] = d->width[slot] ? d->width[slot] : 640;
	size[1] = d->width[slot] ? d->height[slot] : 480;
}

/* A Java array of PXCMPointF32 or PXCMPoint3DF32, its elements made where they are null */
typedef struct Points {
	jobjectArray a;
	jclass cls;
	jfieldID x, y, z;
	int len;
} Points;

static Points points(JNIEnv *env, jobjectArray a, int three)
{
	Points p = { a, (*env)->FindClass(env, three ? "intel/rssdk/PXCMPoint3DF32" : "intel/rssdk/PXCMPointF32") };
	p.x = (*env)->GetFieldID(env, p.cls, "x", "F");
	p.y = (*env)->GetFieldID(env, p.cls, "y", "F");
	p.z = three ? (*env)->GetFieldID(env, p.cls, "z", "F") : 0;
	p.len = a ? (*env)->GetArrayLength(env, a) : 0;
	return p;
}

static void get(JNIEnv *env, Points *p, int i, float v[3])
{
	jobject o = (*env)->GetObjectArrayElement(env, p->a, i);
	v[0] = o ? (*env)->GetFloatField(env, o, p->x) : 0;
	v[1] = o ? (*env)->GetFloatField(env, o, p->y) : 0;
	v[2] = o && p->z ? (*env)->GetFloatField(env, o, p->z) : 0;
	(*env)->DeleteLocalRef(env, o);
}

static void put(JNIEnv *env, Points *p, int i, float x, float y, float z)
{
	jobject o = (*env)->GetObjectArrayElement(env, p->a, i);
	if (!o) {
		o = (*env)->AllocObject(env, p->cls);
		(*env)->SetObjectArrayElement(env, p->a, i, o);
	}
	(*env)->SetFloatField(env, o, p->x, x);
	(*env)->SetFloatField(env, o, p->y, y);
	if (p->z)
		(*env)->SetFloatField(env, o, p->z, z);
	(*env)->DeleteLocalRef(env, o);
}

/* Image points (u, v, depth) of one stream to camera points */
static jobject to_camera(JNIEnv *env, jlong instance, int slot, int n, jobjectArray in, jobjectArray out)
{
	Points from = points(env, in, 1), to = points(env, out, 1);
	int size[2];
	float v[3], c[3];
	if (n > from.len || n > to.len)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	size_of(instance, slot, size);
	for (int i = 0; i < n; i++) {
		get(env, &from, i, v);
		image_to_camera(size[0], size[1], v[0], v[1], v[2], c);
		put(env, &to, i, c[0], c[1], c[2]);
	}
	return j_status(env, STS_NO_ERROR);
}

/* Camera points to image points of one stream; a point not in front of the camera maps to -1 */
static jobject to_image(JNIEnv *env, jlong instance, int slot, int n, jobjectArray in, jobjectArray out)
{
	Points from = points(env, in, 1), to = points(env, out, 0);
	int size[2];
	float c[3], v[2];
	if (n > from.len || n > to.len)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	size_of(instance, slot, size);
	for (int i = 0; i < n; i++) {
		get(env, &from, i, c);
		if (c[2] > 0)
			camera_to_image(size[0], size[1], c, v);
		put(env, &to, i, c[2] > 0 ? v[0] : -1, c[2] > 0 ? v[1] : -1, 0);
	}
	return j_status(env, STS_NO_ERROR);
}

JF(jobject, PXCMProjection_PXCMProjection_1ProjectDepthToCamera)(JNIEnv *env, jclass c, jlong instance, jint n,
		jobjectArray depths, jobjectArray worlds)
{
	return to_camera(env, instance, 1, n, depths, worlds);
}

JF(jobject, PXCMProjection_PXCMProjection_1ProjectColorToCamera)(JNIEnv *env, jclass c, jlong instance, jint n,
		jobjectArray colors, jobjectArray worlds)
{
	return to_camera(env, instance, 0, n, colors, worlds);
}

JF(jobject, PXCMProjection_PXCMProjection_1ProjectCameraToDepth)(JNIEnv *env, jclass c, jlong instance, jint n,
		jobjectArray worlds, jobjectArray depths)
{
	return to_image(env, instance, 1, n, worlds, depths);
}

JF(jobject, PXCMProjection_PXCMProjection_1ProjectCameraToColor)(JNIEnv *env, jclass c, jlong instance, jint n,
		jobjectArray worlds, jobjectArray colors)
{
	return to_image(env, instance, 0, n, worlds, colors);
}

/* A point of a w x h image to another stream's ws[0] x ws[1]; the two share one optical centre, so depth does not move it */
static void map(int w, int h, const int ws[2], float u, float v, float out[2])
{
	float c[3];
	image_to_camera(w, h, u, v, 1, c);
	camera_to_image(ws[0], ws[1], c, out);
}

/* The depth of a depth image at a point, 0 outside it */
static int depth_at(const Image *depth, float x, float y)
{
	int i = (int)floorf(x), j = (int)floorf(y);
	if (i < 0 || j < 0 || i >= depth->width || j >= depth->height)
		return 0;
	return ((const uint16_t *)(depth->data + j * depth->pitch))[i];
}

/* Depth pixels (x, y, depth) to color pixels; depth 0 maps to -1 */
JF(jobject, PXCMProjection_PXCMProjection_1MapDepthToColor)(JNIEnv *env, jclass c, jlong instance, jint n,
		jobjectArray depths, jobjectArray colors)
{
	Points from = points(env, depths, 1), to = points(env, colors, 0);
	int ds[2], cs[2];
	float v[3], uv[2];
	if (n > from.len || n > to.len)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	size_of(instance, 1, ds);
	size_of(instance, 0, cs);
	for (int i = 0; i < n; i++) {
		get(env, &from, i, v);
		map(ds[0], ds[1], cs, v[0], v[1], uv);
		put(env, &to, i, v[2] > 0 ? uv[0] : -1, v[2] > 0 ? uv[1] : -1, 0);
	}
	return j_status(env, STS_NO_ERROR);
}

/* Color pixels to depth pixels of the depth image given; where it holds no depth, -1 */
JF(jobject, PXCMProjection_PXCMProjection_1MapColorToDepth)(JNIEnv *env, jclass c, jlong instance, jlong depth,
		jint n, jobjectArray colors, jobjectArray depths)
{
	Image *im = PTR(Image, depth);
	Points from = points(env, colors, 0), to = points(env, depths, 0);
	int cs[2];
	float v[3], xy[2];
	if (!im || im->format != PF_DEPTH || n > from.len || n > to.len)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	size_of(instance, 0, cs);
	for (int i = 0; i < n; i++) {
		get(env, &from, i, v);
		map(cs[0], cs[1], (int[]){ im->width, im->height }, v[0], v[1], xy);
		int known = depth_at(im, xy[0], xy[1]) > 0;
		put(env, &to, i, known ? xy[0] : -1, known ? xy[1] : -1, 0);
	}
	return j_status(env, STS_NO_ERROR);
}

/* Per depth pixel: its color pixel, as a fraction of the color size; depth 0 maps to -1 */
JF(jobject, PXCMProjection_PXCMProjection_1QueryUVMap)(JNIEnv *env, jclass c, jlong instance, jlong depth,
		jobjectArray uvmap)
{
	Image *im = PTR(Image, depth);
	Points to = points(env, uvmap, 0);
	int cs[2];
	float uv[2];
	if (!im || im->format != PF_DEPTH || to.len < im->width * im->height)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	size_of(instance, 0, cs);
	for (int y = 0; y < im->height; y++)
		for (int x = 0; x < im->width; x++) {
			int known = depth_at(im, x, y) > 0;
			map(im->width, im->height, cs, x, y, uv);
			put(env, &to, y * im->width + x, known ? uv[0] / cs[0] : -1, known ? uv[1] / cs[1] : -1, 0);
		}
	return j_status(env, STS_NO_ERROR);
}

/* Per color pixel: its depth pixel, as a fraction of the depth size; where the depth is 0, -1 */
JF(jobject, PXCMProjection_PXCMProjection_1QueryInvUVMap)(JNIEnv *env, jclass c, jlong instance, jlong depth,
		jobjectArray invuvmap)
{
	Image *im = PTR(Image, depth);
	Points to = points(env, invuvmap, 0);
	int cs[2];
	float xy[2];
	size_of(instance, 0, cs);
	if (!im || im->format != PF_DEPTH || to.len < cs[0] * cs[1])
		return j_status(env, STS_PARAM_UNSUPPORTED);
	for (int v = 0; v < cs[1]; v++)
		for (int u = 0; u < cs[0]; u++) {
			map(cs[0], cs[1], (int[]){ im->width, im->height }, u, v, xy);
			int known = depth_at(im, xy[0], xy[1]) > 0;
			put(env, &to, v * cs[0] + u, known ? xy[0] / im->width : -1, known ? xy[1] / im->height : -1, 0);
		}
	return j_status(env, STS_NO_ERROR);
}

/* Per depth pixel: its camera point (0, 0, 0 where the depth is 0) */
JF(jobject, PXCMProjection_PXCMProjection_1QueryVertices)(JNIEnv *env, jclass c, jlong instance, jlong depth,
		jobjectArray vertices)
{
	Image *im = PTR(Image, depth);
	Points to = points(env, vertices, 1);
	float p[3];
	if (!im || im->format != PF_DEPTH || to.len < im->width * im->height)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	for (int y = 0; y < im->height; y++)
		for (int x = 0; x < im->width; x++) {
			image_to_camera(im->width, im->height, x, y, depth_at(im, x, y), p);
			put(env, &to, y * im->width + x, p[0], p[1], p[2]);
		}
	return j_status(env, STS_NO_ERROR);
}

/* The color image seen from the depth image: depth's size, color's format, 0 where the depth is 0 */
JF(jlong, PXCMProjection_PXCMProjection_1CreateColorImageMappedToDepth)(JNIEnv *env, jclass c, jlong instance,
		jlong depth, jlong color)
{
	Image *d = PTR(Image, depth), *col = PTR(Image, color);
	if (!d || !col || d->format != PF_DEPTH)
		return 0;
	Image *out = image_new(d->width, d->height, col->format);
	int bpp = bytes_per_pixel(col->format);
	float uv[2];
	for (int y = 0; y < d->height; y++)
		for (int x = 0; x < d->width; x++) {
			map(d->width, d->height, (int[]){ col->width, col->height }, x, y, uv);
			int u = (int)floorf(uv[0]), v = (int)floorf(uv[1]);
			if (depth_at(d, x, y) > 0 && u >= 0 && v >= 0 && u < col->width && v < col->height)
				memcpy(out->data + y * out->pitch + x * bpp, col->data + v * col->pitch + u * bpp, bpp);
		}
	out->stream = col->stream;
	out->timeStamp = col->timeStamp;
	return J(out);
}

/* The depth image seen from the color image: color's size, each pixel the depth behind it */
JF(jlong, PXCMProjection_PXCMProjection_1CreateDepthImageMappedToColor)(JNIEnv *env, jclass c, jlong instance,
		jlong depth, jlong color)
{
	Image *d = PTR(Image, depth), *col = PTR(Image, color);
	if (!d || !col || d->format != PF_DEPTH)
		return 0;
	Image *out = image_new(col->width, col->height, PF_DEPTH);
	float xy[2];
	for (int v = 0; v < col->height; v++)
		for (int u = 0; u < col->width; u++) {
			map(col->width, col->height, (int[]){ d->width, d->height }, u, v, xy);
			((uint16_t *)(out->data + v * out->pitch))[u] = depth_at(d, xy[0], xy[1]);
		}
	out->stream = d->stream;
	out->timeStamp = d->timeStamp;
	return J(out);
}
