/*
 * Part of the stand-in for the SDK's native runtime (libpxcclr.jni64), not the runtime itself:
 * PXCMTracker and PXCMTrackerUtils. Every target (named after its file) sees the nearest region of the
 * depth image whose mass centre lies in the region of interest; the 3D map gathers that region's points in
 * camera space. A 2D target may be any file; the others are plain text of the stand-in's own:
 *   camera parameters  "camera <width> <height> <fx> <fy> <cx> <cy>"
 *   3D map (3D target) "map <voxel mm> <n>" and n lines "<x> <y> <z>" in mm
 */
#include <math.h>
#include "pxc.h"

#define MAX_DISTANCE 1000
#define MIN_PIXELS 10
#define CALIBRATION_STEP 4 /* percent a frame that sees the marker (the region) */

/* PXCMTracker.ETrackingState values */
enum { ETS_NOT_TRACKING = 1, ETS_TRACKING, ETS_LOST, ETS_FOUND, ETS_EXTRAPOLATED };
enum { MAP_IDLE, MAP_CREATE, MAP_EXTEND };

#define TRACKER_FN(ret, name) JF(ret, PXCMTracker_PXCMTracker_1##name)
#define UTILS_FN(ret, name) JF(ret, PXCMTrackerUtils_PXCMTrackerUtils_1##name)
#define SELF PTR(Tracker, instance)
#define OK j_status(env, STS_NO_ERROR)

typedef struct Target {
	int id, state;
	char name[4096];
	const char *sensor;
} Target;

typedef struct Tracker {
	VideoModule m;
	Target *targets;
	int n, lastId;
	int roi[4]; /* x, y, w, h; none while w is 0 */
	int width, height; /* the size of the last frame, of color where there is color */
	/* the pose of the last region seen, quality 0 once lost */
	float translation[3], rotation[4], image[2], quality;
	float camera[6]; /* width, height, fx, fy, cx, cy; none while width is 0 */
	float (*points)[3];
	int npoints, kept, voxel, mapping; /* kept: the points a cancel keeps */
	int calibrating, progress;
	int align[2], aligning; /* 1 while aligning, 2 once both targets are tracked in one frame */
} Tracker;

static int tracking(int state)
{
	return state == ETS_TRACKING || state == ETS_FOUND || state == ETS_EXTRAPOLATED;
}

static int index_of(Tracker *t, int id)
{
	for (int i = 0; i < t->n; i++)
		if (t->targets[i].id == id)
			return i;
	return -1;
}

static void remove_at(Tracker *t, int i)
{
	memmove(&t->targets[i], &t->targets[i + 1], (--t->n - i) * sizeof(Target));
}

/* The camera model at a frame size: the images of the optical axis and of (1, 1) mm off it at 1 mm */
static void camera_model(int w, int h, float c[6])
{
	float o[3] = { 0, 0, 1 }, d[3] = { 1, 1, 1 }, io[2], id[2];
	camera_to_image(w, h, o, io);
	camera_to_image(w, h, d, id);
	c[0] = w, c[1] = h, c[2] = id[0] - io[0], c[3] = id[1] - io[1], c[4] = io[0], c[5] = io[1];
}

/* Adds the region's points on a grid about a voxel apart, but for those whose voxel the map holds */
static void gather(Tracker *t, const Image *depth, const Region *r)
{
	const uint16_t *d = (const uint16_t *)depth->data;
	int w = depth->width, h = depth->height;
	float c[6];
	camera_model(w, h, c);
	int step = fmaxf(t->voxel * c[2] / r->depth, 1);
	for (int y = r->top; y <= r->bottom; y += step)
		for (int x = r->left; x <= r->right; x += step) {
			if (!r->mask[y * w + x])
				continue;
			float p[3];
			int i, k = 0;
			image_to_camera(w, h, x, y, d[y * w + x], p);
			for (i = 0; i < t->npoints && k < 3; i++)
				for (k = 0; k < 3 && floorf(t->points[i][k] / t->voxel) == floorf(p[k] / t->voxel); k++)
					;
			if (k < 3) {
				t->points = realloc(t->points, ++t->npoints * sizeof p);
				memcpy(t->points[i], p, sizeof p);
			}
		}
}

static void process(JNIEnv *env, Obj *self, Image **images)
{
	Tracker *t = (Tracker *)self;
	Image *depth = images[1] && images[1]->format == PF_DEPTH ? images[1] : 0, *view = images[0] ? images[0] : depth;
	Region *regions = 0, *r = 0;
	int n = depth ? find_regions(depth, MAX_DISTANCE, MIN_PIXELS, &regions) : 0;
	if (view)
		t->width = view->width, t->height = view->height;
	for (int i = 0; i < n && !r; i++) {
		float x = regions[i].cx * t->width / depth->width, y = regions[i].cy * t->height / depth->height;
		if (!t->roi[2] || (x >= t->roi[0] && y >= t->roi[1] && x < t->roi[0] + t->roi[2] && y < t->roi[1] + t->roi[3])) {
			r = &regions[i];
			t->image[0] = x, t->image[1] = y;
		}
	}
	if (r) {
		/* the rotation that turns the optical axis to the target, and how much of its box the region fills */
		float *c = t->translation;
		image_to_camera(depth->width, depth->height, r->cx, r->cy, r->depth, c);
		float q[4] = { -c[1], c[0], 0, c[2] + sqrtf(c[0] * c[0] + c[1] * c[1] + c[2] * c[2]) };
		float qn = sqrtf(q[0] * q[0] + q[1] * q[1] + q[3] * q[3]);
		for (int i = 0; i < 4; i++)
			t->rotation[i] = q[i] / qn;
		t->quality = (float)r->pixels / ((r->right - r->left + 1) * (r->bottom - r->top + 1));
	} else
		t->quality = 0;
	for (int i = 0; i < t->n; i++) {
		int *state = &t->targets[i].state;
		if (r)
			*state = tracking(*state) ? ETS_TRACKING : ETS_FOUND;
		else
			*state = tracking(*state) ? ETS_LOST : ETS_NOT_TRACKING;
	}
	if (r && t->mapping)
		gather(t, depth, r);
	if (r && t->calibrating && (t->progress += CALIBRATION_STEP) == 100)
		t->calibrating = t->camera[0] = 0;
	if (r && t->aligning && index_of(t, t->align[0]) >= 0 && index_of(t, t->align[1]) >= 0)
		t->aligning = 2;
	free_regions(regions, n);
}

static void tracker_destroy(Obj *o)
{
	free(((Tracker *)o)->targets);
	free(((Tracker *)o)->points);
}

Obj *tracker_create(Obj *session)
{
	Tracker *t = (Tracker *)obj_new(CUID_TRACKER, sizeof(Tracker), tracker_destroy);
	t->m.h.process = process;
	t->m.streams = ST_COLOR | ST_DEPTH;
	t->rotation[3] = 1;
	return &t->m.h;
}

/* Opens the file a Java string names, copied into path */
static FILE *open_file(JNIEnv *env, jstring file, const char *mode, char path[4096])
{
	if (!file)
		return 0;
	const char *s = (*env)->GetStringUTFChars(env, file, 0);
	snprintf(path, 4096, "%s", s);
	(*env)->ReleaseStringUTFChars(env, file, s);
	return fopen(path, mode);
}

/* A new target; its id goes into ids[0] */
static jobject add_target(JNIEnv *env, Tracker *t, const char *name, const char *sensor, int id, jintArray ids)
{
	t->targets = realloc(t->targets, (t->n + 1) * sizeof(Target));
	Target *g = &t->targets[t->n++];
	g->id = id ? id : t->lastId + 1;
	t->lastId = g->id > t->lastId ? g->id : t->lastId;
	snprintf(g->name, sizeof g->name, "%s", name);
	g->sensor = sensor;
	g->state = ETS_NOT_TRACKING;
	if (ids && (*env)->GetArrayLength(env, ids) > 0)
		(*env)->SetIntArrayRegion(env, ids, 0, 1, &g->id);
	return OK;
}

/* Makes a 3D map file the tracker's map */
static int load_map(JNIEnv *env, Tracker *t, jstring file, char path[4096])
{
	FILE *f = open_file(env, file, "r", path);
	int n, voxel, i = 0;
	if (!f)
		return STS_FILE_READ_FAILED;
	float (*points)[3] = 0;
	if (fscanf(f, "map %d %d", &voxel, &n) == 2 && voxel > 0 && n >= 0)
		points = calloc(n + 1, sizeof *points);
	while (points && i < n && fscanf(f, "%f %f %f", &points[i][0], &points[i][1], &points[i][2]) == 3)
		i++;
	fclose(f);
	if (!points || i < n) {
		free(points);
		return STS_PARAM_UNSUPPORTED;
	}
	free(t->points);
	t->points = points, t->npoints = n, t->voxel = voxel, t->mapping = MAP_IDLE;
	return STS_NO_ERROR;
}

TRACKER_FN(jboolean, IsTracking)(JNIEnv *env, jclass c, jobject state)
{
	return tracking(c_enum(env, state));
}

TRACKER_FN(jobject, SetCameraParameters)(JNIEnv *env, jclass c, jlong instance, jstring file)
{
	char path[4096];
	float p[6];
	FILE *f = open_file(env, file, "r", path);
	if (!f)
		return j_status(env, STS_FILE_READ_FAILED);
	int n = fscanf(f, "camera %f %f %f %f %f %f", &p[0], &p[1], &p[2], &p[3], &p[4], &p[5]);
	fclose(f);
	if (n != 6)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	memcpy(SELF->camera, p, sizeof p);
	return OK;
}

TRACKER_FN(jobject, Set2DTrackFromFile)(JNIEnv *env, jclass c, jlong instance, jstring file,
		jintArray ids, jfloat refScale, jfloat minQuality, jfloat convergeAngle, jboolean alignPrior)
{
	char path[4096];
	FILE *f = open_file(env, file, "r", path);
	if (!f)
		return j_status(env, STS_FILE_READ_FAILED);
	fclose(f);
	return add_target(env, SELF, path, "2D", 0, ids);
}

TRACKER_FN(jobject, Set2DTrackFromImage)(JNIEnv *env, jclass c, jlong instance, jlong image,
		jintArray ids, jfloat refScale, jfloat minQuality, jfloat convergeAngle, jboolean alignPrior)
{
	return add_target(env, SELF, "image", "2D", 0, ids);
}

/* A 3D target: a 3D map file, which becomes the map */
TRACKER_FN(jobject, Set3DTrack)(JNIEnv *env, jclass c, jlong instance, jstring file, jintArray ids, jboolean update)
{
	char path[4096];
	int sts = load_map(env, SELF, file, path);
	if (sts != STS_NO_ERROR)
		return j_status(env, sts);
	return add_target(env, SELF, path, "3D", 0, ids);
}

TRACKER_FN(jobject, RemoveTrackingID)(JNIEnv *env, jclass c, jlong instance, jint id)
{
	Tracker *t = SELF;
	int i = index_of(t, id);
	if (i < 0)
		return j_status(env, STS_ITEM_UNAVAILABLE);
	remove_at(t, i);
	return OK;
}

TRACKER_FN(jobject, RemoveAllTrackingIDs)(JNIEnv *env, jclass c, jlong instance)
{
	SELF->n = 0;
	return OK;
}

/* The instant target, started over on reset with the id given, else its old one */
TRACKER_FN(jobject, Set3DInstantTrack)(JNIEnv *env, jclass c, jlong instance, jboolean reset, jint id)
{
	Tracker *t = SELF;
	int i = 0;
	while (i < t->n && strcmp(t->targets[i].sensor, "Instant3D"))
		i++;
	if (i < t->n && !reset)
		return OK;
	if (i < t->n) {
		id = id ? id : t->targets[i].id;
		remove_at(t, i);
	}
	return add_target(env, t, "instant", "Instant3D", id, 0);
}

/* The object in a field of o, else at i in array o; made where null */
static jobject object(JNIEnv *env, jobject o, const char *field, int i, const char *cls)
{
	char sig[64];
	snprintf(sig, sizeof sig, "L%s;", cls);
	jobject p = field ? GET_O(o, field, sig) : (*env)->GetObjectArrayElement(env, o, i);
	if (p)
		return p;
	jclass pc = (*env)->FindClass(env, cls);
	p = (*env)->NewObject(env, pc, (*env)->GetMethodID(env, pc, "<init>", "()V"));
	if (field)
		SET_O(o, field, sig, p);
	else
		(*env)->SetObjectArrayElement(env, o, i, p);
	return p;
}

/* Sets the fields x, y, z, w of a point, as many as n */
static void set_point(JNIEnv *env, jobject p, const float *values, int n)
{
	static const char *const xyzw[] = { "x", "y", "z", "w" };
	for (int i = 0; i < n; i++)
		SET_F(p, xyzw[i], values[i]);
}

static void fill(JNIEnv *env, jobject v, Tracker *t, const Target *g)
{
	set_str(env, v, "targetName", g->name);
	SET_O(v, "state", "Lintel/rssdk/PXCMTracker$ETrackingState;",
			j_enum(env, "intel/rssdk/PXCMTracker$ETrackingState", g->state));
	set_point(env, object(env, v, "translation", 0, "intel/rssdk/PXCMPoint3DF32"), t->translation, 3);
	set_point(env, object(env, v, "rotation", 0, "intel/rssdk/PXCMPoint4DF32"), t->rotation, 4);
	set_point(env, object(env, v, "translationImage", 0, "intel/rssdk/PXCMPointF32"), t->image, 2);
	SET_F(v, "quality", t->quality);
	set_str(env, v, "sensor", g->sensor);
	SET_I(v, "cosID", g->id);
}

TRACKER_FN(jobject, QueryAllTrackingValues)(JNIEnv *env, jclass c, jlong instance, jobjectArray values)
{
	Tracker *t = SELF;
	int n = values ? (*env)->GetArrayLength(env, values) : 0;
	for (int i = 0; i < n && i < t->n; i++)
		fill(env, object(env, values, 0, i, "intel/rssdk/PXCMTracker$TrackingValues"), t, &t->targets[i]);
	return OK;
}

TRACKER_FN(jobject, QueryTrackingValues)(JNIEnv *env, jclass c, jlong instance, jint index, jobject values)
{
	Tracker *t = SELF;
	if (index < 0 || index >= t->n || !values)
		return j_status(env, STS_ITEM_UNAVAILABLE);
	fill(env, values, t, &t->targets[index]);
	return OK;
}

/* In color image coordinates where the frames have color, else in depth's; null clears it */
TRACKER_FN(jobject, SetRegionOfInterest)(JNIEnv *env, jclass c, jlong instance, jobject roi)
{
	int *r = SELF->roi;
	r[2] = 0;
	if (!roi)
		return OK;
	r[0] = GET_I(roi, "x"), r[1] = GET_I(roi, "y"), r[2] = GET_I(roi, "w"), r[3] = GET_I(roi, "h");
	if (r[2] > 0 && r[3] > 0)
		return OK;
	r[2] = 0;
	return j_status(env, STS_PARAM_UNSUPPORTED);
}

/* The tracker answers for its utilities itself */
TRACKER_FN(jlong, QueryTrackerUtils)(JNIEnv *env, jclass c, jlong instance)
{
	return instance;
}

/* A cancel of the 3D map's creation or extension drops what it added */
static jobject cancel_map(JNIEnv *env, Tracker *t, int mapping)
{
	if (t->mapping == mapping)
		t->npoints = t->kept, t->mapping = MAP_IDLE;
	return OK;
}

UTILS_FN(jobject, Start3DMapCreation)(JNIEnv *env, jclass c, jlong instance, jobject size)
{
	Tracker *t = SELF;
	t->npoints = t->kept = 0;
	t->voxel = 5 << c_enum(env, size);
	t->mapping = MAP_CREATE;
	return OK;
}

UTILS_FN(jobject, Cancel3DMapCreation)(JNIEnv *env, jclass c, jlong instance)
{
	return cancel_map(env, SELF, MAP_CREATE);
}

UTILS_FN(jobject, Start3DMapExtension)(JNIEnv *env, jclass c, jlong instance)
{
	Tracker *t = SELF;
	if (!t->npoints)
		return j_status(env, STS_DATA_UNAVAILABLE);
	t->kept = t->npoints;
	t->mapping = MAP_EXTEND;
	return OK;
}

UTILS_FN(jobject, Cancel3DMapExtension)(JNIEnv *env, jclass c, jlong instance)
{
	return cancel_map(env, SELF, MAP_EXTEND);
}

UTILS_FN(jobject, Load3DMap)(JNIEnv *env, jclass c, jlong instance, jstring file)
{
	char path[4096];
	return j_status(env, load_map(env, SELF, file, path));
}

UTILS_FN(jobject, Save3DMap)(JNIEnv *env, jclass c, jlong instance, jstring file)
{
	Tracker *t = SELF;
	char path[4096];
	if (!t->npoints)
		return j_status(env, STS_DATA_UNAVAILABLE);
	FILE *f = open_file(env, file, "w", path);
	if (!f)
		return j_status(env, STS_FILE_WRITE_FAILED);
	fprintf(f, "map %d %d\n", t->voxel, t->npoints);
	for (int i = 0; i < t->npoints; i++)
		fprintf(f, "%.9g %.9g %.9g\n", t->points[i][0], t->points[i][1], t->points[i][2]);
	fclose(f);
	return OK;
}

/* All the map's points, or those in view: all while the region is seen */
UTILS_FN(jint, QueryFeaturePoints)(JNIEnv *env, jclass c, jlong instance,
		jobjectArray points, jboolean publish, jboolean all)
{
	Tracker *t = SELF;
	int n = all || t->quality ? t->npoints : 0, len = points ? (*env)->GetArrayLength(env, points) : 0;
	for (int i = 0; publish && i < n && i < len; i++)
		set_point(env, object(env, points, 0, i, "intel/rssdk/PXCMPoint3DF32"), t->points[i], 3);
	return publish && n > len ? len : n;
}

UTILS_FN(jobject, Start3DMapAlignment)(JNIEnv *env, jclass c, jlong instance, jint source, jint target)
{
	Tracker *t = SELF;
	if (index_of(t, source) < 0 || index_of(t, target) < 0)
		return j_status(env, STS_ITEM_UNAVAILABLE);
	t->align[0] = source, t->align[1] = target, t->aligning = 1;
	return OK;
}

UTILS_FN(jobject, Cancel3DMapAlignment)(JNIEnv *env, jclass c, jlong instance)
{
	SELF->aligning = 0;
	return OK;
}

/* Rises with each frame that sees the marker; at 100 the frames' camera model replaces any set */
UTILS_FN(jobject, StartCameraCalibration)(JNIEnv *env, jclass c, jlong instance, jint expectedSize, jint exposureMode)
{
	SELF->calibrating = 1;
	SELF->progress = 0;
	return OK;
}

UTILS_FN(jobject, CancelCameraCalibration)(JNIEnv *env, jclass c, jlong instance)
{
	SELF->calibrating = SELF->progress = 0;
	return OK;
}

/* Queries of what the tracker holds */
#define QUERY(FN, ret, name, value) \
	FN(ret, name)(JNIEnv *env, jclass c, jlong instance) \
	{ \
		return SELF->value; \
	}
QUERY(TRACKER_FN, jint, QueryNumberTrackingValues, n)
QUERY(UTILS_FN, jint, QueryNumberFeaturePoints, npoints)
QUERY(UTILS_FN, jboolean, Is3DMapAlignmentComplete, aligning == 2)
QUERY(UTILS_FN, jint, QueryCalibrationProgress, progress)

/* The parameters set, else the camera model at the last frame's size */
UTILS_FN(jobject, SaveCameraParametersToFile)(JNIEnv *env, jclass c, jlong instance, jstring file)
{
	Tracker *t = SELF;
	char path[4096];
	float p[6];
	if (t->camera[0])
		memcpy(p, t->camera, sizeof p);
	else if (t->width)
		camera_model(t->width, t->height, p);
	else
		return j_status(env, STS_DATA_UNAVAILABLE);
	FILE *f = open_file(env, file, "w", path);
	if (!f)
		return j_status(env, STS_FILE_WRITE_FAILED);
	fprintf(f, "camera %.9g %.9g %.9g %.9g %.9g %.9g\n", p[0], p[1], p[2], p[3], p[4], p[5]);
	fclose(f);
	return OK;
}
