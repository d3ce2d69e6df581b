/*
 * Part of the stand-in for the SDK's native runtime (libpxcclr.jni64), not the runtime itself:
 * PXCM3DSeg (the color pixels of the nearest region, range alerts) and PXCM3DScan (the nearest region's
 * depth grid, written as a mesh in camera space).
 */
#include <math.h>
#include "pxc.h"

/* The region finder's defaults (the README); nearer than SEG_NEAR mm the user is too close */
#define MAX_DISTANCE 1000
#define MIN_PIXELS 10
#define SEG_NEAR 300

/* The nearest region of a 16-bit depth image: its mask (width x height, the caller frees it); 0 when none */
static int nearest(const Image *depth, unsigned char **mask, float *meanDepth)
{
	Region *r;
	int n;
	if (!depth || depth->format != PF_DEPTH || !(n = find_regions(depth, MAX_DISTANCE, MIN_PIXELS, &r)))
		return 0;
	*mask = r[0].mask;
	r[0].mask = 0;
	*meanDepth = r[0].depth;
	free_regions(r, n);
	return 1;
}

/* ---- PXCM3DSeg ---- */

enum { USER_IN_RANGE, USER_TOO_CLOSE, USER_TOO_FAR };

typedef struct Seg {
	VideoModule m;
	Image *segmented;
	int state; /* the last alert, -1 before the first frame */
	JavaVM *vm;
	jobject handler, data; /* global references */
} Seg;

static void seg_unsubscribe(JNIEnv *env, Seg *s)
{
	if (s->handler) {
		(*env)->DeleteGlobalRef(env, s->handler);
		(*env)->DeleteGlobalRef(env, s->data);
	}
	s->handler = s->data = 0;
}

static void seg_destroy(Obj *o)
{
	Seg *s = (Seg *)o;
	JNIEnv *env;
	if (s->handler && (*s->vm)->GetEnv(s->vm, (void **)&env, JNI_VERSION_1_6) == JNI_OK)
		seg_unsubscribe(env, s);
	obj_release((Obj *)s->segmented);
}

static void seg_alert(JNIEnv *env, Seg *s, int state, jlong timeStamp)
{
	if (state == s->state)
		return;
	s->state = state;
	if (!s->handler)
		return;
	SET_O(s->data, "label", "Lintel/rssdk/PXCM3DSeg$AlertData$AlertEvent;",
			j_enum(env, "intel/rssdk/PXCM3DSeg$AlertData$AlertEvent", state));
	SET_J(s->data, "timeStamp", timeStamp);
	jmethodID on = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s->handler), "OnAlert",
			"(Lintel/rssdk/PXCM3DSeg$AlertData;)V");
	(*env)->CallVoidMethod(env, s->handler, on, s->data);
}

/* The color pixels whose depth pixel (by the two sizes) lies in the nearest region; alerts by its depth */
static void seg_process(JNIEnv *env, Obj *o, Image **images)
{
	Seg *s = (Seg *)o;
	Image *color = images[0], *depth = images[1];
	unsigned char *mask = 0;
	float z = 0;
	if (!depth || depth->format != PF_DEPTH)
		return;
	int found = nearest(depth, &mask, &z);
	if (color && (color->format == PF_RGB32 || color->format == PF_RGB24)) {
		Image *out = image_new(color->width, color->height, PF_RGB32);
		int bpp = bytes_per_pixel(color->format);
		out->timeStamp = color->timeStamp;
		out->stream = ST_COLOR;
		for (int y = 0; found && y < color->height; y++)
			for (int x = 0; x < color->width; x++) {
				if (!mask[y * depth->height / color->height * depth->width + x * depth->width / color->width])
					continue;
				unsigned char *p = out->data + y * out->pitch + 4 * x;
				memcpy(p, color->data + y * color->pitch + bpp * x, 3);
				p[3] = 0xFF;
			}
		obj_release((Obj *)s->segmented);
		s->segmented = out;
	}
	free(mask);
	seg_alert(env, s, !found ? USER_TOO_FAR : z < SEG_NEAR ? USER_TOO_CLOSE : USER_IN_RANGE, depth->timeStamp);
}

Obj *seg_create(Obj *session)
{
	Seg *s = (Seg *)obj_new(CUID_3DSEG, sizeof(Seg), seg_destroy);
	s->m.h.process = seg_process;
	s->m.streams = ST_COLOR | ST_DEPTH;
	s->state = -1;
	return &s->m.h;
}

JF(jlong, PXCM3DSeg_PXCM3DSeg_1AcquireSegmentedImage)(JNIEnv *env, jclass c, jlong instance)
{
	Seg *s = PTR(Seg, instance);
	if (!s->segmented)
		return 0;
	s->segmented->h.refs++;
	return J(s->segmented);
}

JF(void, PXCM3DSeg_PXCM3DSeg_1Subscribe)(JNIEnv *env, jclass c, jlong instance, jobject handler, jobject data)
{
	Seg *s = PTR(Seg, instance);
	seg_unsubscribe(env, s);
	if (!handler)
		return;
	(*env)->GetJavaVM(env, &s->vm);
	s->handler = (*env)->NewGlobalRef(env, handler);
	s->data = (*env)->NewGlobalRef(env, data);
}

/* ---- PXCM3DScan ---- */

typedef struct Scan {
	VideoModule m;
	int minFrames, mode, options, resolution[3], textureWidth, textureHeight, targetTriangles;
	float box[6];
	int frames; /* frames with a region seen since the configuration was set */
	Image *preview;
	int width, height; /* the depth grid of the region scanned last: 0 outside it */
	uint16_t *grid;
} Scan;

static void scan_destroy(Obj *o)
{
	Scan *s = (Scan *)o;
	obj_release((Obj *)s->preview);
	free(s->grid);
}

static void scan_process(JNIEnv *env, Obj *o, Image **images)
{
	Scan *s = (Scan *)o;
	Image *depth = images[1];
	unsigned char *mask;
	float z;
	if (images[0]) {
		images[0]->h.refs++;
		obj_release((Obj *)s->preview);
		s->preview = images[0];
	}
	if (!nearest(depth, &mask, &z))
		return;
	if (++s->frames >= s->minFrames) {
		s->width = depth->width;
		s->height = depth->height;
		s->grid = realloc(s->grid, s->width * s->height * sizeof(uint16_t));
		for (int i = 0; i < s->width * s->height; i++)
			s->grid[i] = mask[i] ? ((uint16_t *)(depth->data + i / s->width * depth->pitch))[i % s->width] : 0;
	}
	free(mask);
}

Obj *scan_create(Obj *session)
{
	Scan *s = (Scan *)obj_new(CUID_3DSCAN, sizeof(Scan), scan_destroy);
	s->m.h.process = scan_process;
	s->m.streams = ST_COLOR | ST_DEPTH;
	s->minFrames = 2;
	s->textureWidth = s->textureHeight = 2048;
	return &s->m.h;
}

#define POINT "Lintel/rssdk/PXCMPoint3DF32;"
#define SIZE "Lintel/rssdk/PXCMSizeI32;"

JF(void, PXCM3DScan_PXCM3DScan_1QueryConfiguration)(JNIEnv *env, jclass c, jlong instance, jobject config)
{
	Scan *s = PTR(Scan, instance);
	jobjectArray box = GET_O(config, "scanningVolumeBoundingBox", "[" POINT);
	jclass pc = (*env)->FindClass(env, "intel/rssdk/PXCMPoint3DF32");
	SET_I(config, "min_frames_before_scan_start", s->minFrames);
	SET_O(config, "mode", "Lintel/rssdk/PXCM3DScan$ScanningMode;", j_enum(env, "intel/rssdk/PXCM3DScan$ScanningMode", s->mode));
	SET_O(config, "options", "Lintel/rssdk/PXCM3DScan$ReconstructionOption;",
			j_enum(env, "intel/rssdk/PXCM3DScan$ReconstructionOption", s->options));
	for (int i = 0; i < 2; i++) {
		jobject p = (*env)->AllocObject(env, pc);
		SET_F(p, "x", s->box[3 * i]);
		SET_F(p, "y", s->box[3 * i + 1]);
		SET_F(p, "z", s->box[3 * i + 2]);
		(*env)->SetObjectArrayElement(env, box, i, p);
	}
	(*env)->SetIntArrayRegion(env, GET_O(config, "scanningVolumeResolution", "[I"), 0, 3, s->resolution);
	jobject texture = GET_O(config, "textureResolution", SIZE);
	SET_I(texture, "width", s->textureWidth);
	SET_I(texture, "height", s->textureHeight);
	SET_I(config, "targetTriangles", s->targetTriangles);
}

/* A new configuration starts the scan over */
JF(jobject, PXCM3DScan_PXCM3DScan_1SetConfiguration)(JNIEnv *env, jclass c, jlong instance, jobject config)
{
	Scan *s = PTR(Scan, instance);
	jobjectArray box = config ? GET_O(config, "scanningVolumeBoundingBox", "[" POINT) : 0;
	jobject texture = config ? GET_O(config, "textureResolution", SIZE) : 0;
	if (!texture || GET_I(config, "min_frames_before_scan_start") < 0 || GET_I(config, "targetTriangles") < 0)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	s->minFrames = GET_I(config, "min_frames_before_scan_start");
	s->mode = c_enum(env, GET_O(config, "mode", "Lintel/rssdk/PXCM3DScan$ScanningMode;"));
	s->options = c_enum(env, GET_O(config, "options", "Lintel/rssdk/PXCM3DScan$ReconstructionOption;"));
	for (int i = 0; i < 2; i++) {
		jobject p = (*env)->GetObjectArrayElement(env, box, i);
		s->box[3 * i] = p ? GET_F(p, "x") : 0;
		s->box[3 * i + 1] = p ? GET_F(p, "y") : 0;
		s->box[3 * i + 2] = p ? GET_F(p, "z") : 0;
	}
	(*env)->GetIntArrayRegion(env, GET_O(config, "scanningVolumeResolution", "[I"), 0, 3, s->resolution);
	s->textureWidth = GET_I(texture, "width");
	s->textureHeight = GET_I(texture, "height");
	s->targetTriangles = GET_I(config, "targetTriangles");
	s->frames = 0;
	free(s->grid);
	s->grid = 0;
	return j_status(env, STS_NO_ERROR);
}

JF(jlong, PXCM3DScan_PXCM3DScan_1AcquirePreviewImage)(JNIEnv *env, jclass c, jlong instance)
{
	Scan *s = PTR(Scan, instance);
	if (!s->preview)
		return 0;
	s->preview->h.refs++;
	return J(s->preview);
}

JF(jboolean, PXCM3DScan_PXCM3DScan_1IsScanning)(JNIEnv *env, jclass c, jlong instance)
{
	Scan *s = PTR(Scan, instance);
	return s->frames >= s->minFrames;
}

enum { OBJ, PLY, STL };

/*
 * The grid as a mesh: a vertex for each pixel of the region, in camera space (mm); each grid cell gives
 * the triangles whose three corners lie in the region, facing the camera.
 */
JF(jobject, PXCM3DScan_PXCM3DScan_1Reconstruct)(JNIEnv *env, jclass c, jlong instance, jobject format, jstring path)
{
	Scan *s = PTR(Scan, instance);
	int w = s->width, h = s->height, nv = 0, nt = 0, f = c_enum(env, format);
	if (!format || !path)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	if (!s->grid)
		return j_status(env, STS_DATA_UNAVAILABLE);
	int *index = malloc(w * h * sizeof(int)), *tris = malloc(w * h * 6 * sizeof(int));
	float *v = malloc(w * h * 3 * sizeof(float));
	for (int i = 0; i < w * h; i++)
		if ((index[i] = s->grid[i] ? nv : -1) >= 0)
			image_to_camera(w, h, i % w, i / w, s->grid[i], v + 3 * nv++);
	for (int y = 0; y < h - 1; y++)
		for (int x = 0; x < w - 1; x++) {
			int a = index[y * w + x], b = index[(y + 1) * w + x], cc = index[y * w + x + 1], d = index[(y + 1) * w + x + 1];
			int cell[2][3] = { { a, b, cc }, { cc, b, d } };
			for (int k = 0; k < 2; k++)
				if (cell[k][0] >= 0 && cell[k][1] >= 0 && cell[k][2] >= 0)
					memcpy(tris + 3 * nt++, cell[k], sizeof cell[k]);
		}
	const char *name = (*env)->GetStringUTFChars(env, path, 0);
	FILE *out = fopen(name, "w");
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (out) {
		if (f == OBJ)
			fprintf(out, "# 3D scan: %d vertices, %d faces, camera space in mm\n", nv, nt);
		else if (f == PLY)
			fprintf(out, "ply\nformat ascii 1.0\nelement vertex %d\nproperty float x\nproperty float y\n"
					"property float z\nelement face %d\nproperty list uchar int vertex_indices\nend_header\n", nv, nt);
		else
			fprintf(out, "solid scan\n");
		for (int i = 0; f != STL && i < nv; i++)
			fprintf(out, f == OBJ ? "v %g %g %g\n" : "%g %g %g\n", v[3 * i], v[3 * i + 1], v[3 * i + 2]);
		for (int i = 0; i < nt; i++) {
			int *t = tris + 3 * i;
			if (f == OBJ)
				fprintf(out, "f %d %d %d\n", t[0] + 1, t[1] + 1, t[2] + 1);
			else if (f == PLY)
				fprintf(out, "3 %d %d %d\n", t[0], t[1], t[2]);
			else {
				float *p = v + 3 * t[0], *q = v + 3 * t[1], *r = v + 3 * t[2];
				float e[3] = { q[0] - p[0], q[1] - p[1], q[2] - p[2] }, g[3] = { r[0] - p[0], r[1] - p[1], r[2] - p[2] };
				float n[3] = { e[1] * g[2] - e[2] * g[1], e[2] * g[0] - e[0] * g[2], e[0] * g[1] - e[1] * g[0] };
				float len = sqrtf(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
				for (int k = 0; k < 3; k++)
					n[k] = len > 0 ? n[k] / len + 0.0f : 0; /* + 0: no -0 */
				fprintf(out, "facet normal %g %g %g\n outer loop\n", n[0], n[1], n[2]);
				for (int k = 0; k < 3; k++)
					fprintf(out, "  vertex %g %g %g\n", v[3 * t[k]], v[3 * t[k] + 1], v[3 * t[k] + 2]);
				fprintf(out, " endloop\nendfacet\n");
			}
		}
		if (f == STL)
			fprintf(out, "endsolid scan\n");
	}
	free(index);
	free(tris);
	free(v);
	return j_status(env, out && !fclose(out) ? STS_NO_ERROR : STS_FILE_WRITE_FAILED);
}
