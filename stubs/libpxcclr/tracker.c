/*
 * Part of the stand-in for the SDK's native runtime (libpxcclr.jni64), not the runtime itself:
 * PXCMTracker and PXCMTrackerUtils. Every target sees the nearest region of the depth image whose mass
 * centre lies in the region of interest; the 3D map gathers that region's points in camera space.
 * Its files are plain text of the stand-in's own:
 *   camera parameters  "camera <width> <height> <fx> <fy> <cx> <cy>"
 *   2D target          "target <name>"
 *   3D map (3D target) "map <voxel mm> <n>" and n lines "<x> <y> <z>" in mm
 */
#include <math.h>
#include "pxc.h"

#define MAX_DISTANCE 1000
#define MIN_PIXELS 10
#define CALIBRATION_STEP 4 /* percent a frame in which the marker (the region) is seen */

/* PXCMTracker.ETrackingState values */
enum { ETS_NOT_TRACKING = 1, ETS_TRACKING, ETS_LOST, ETS_FOUND, ETS_EXTRAPOLATED };
enum { MAP_IDLE, MAP_CREATE, MAP_EXTEND };

typedef struct Pose {
	float translation[3], rotation[4], image[2], quality;
} Pose;

typedef struct Target {
	int id, state;
	char name[256];
	const char *sensor;
	float minQuality;
	Pose pose;
	jlong found; /* time stamp of the frame that found it */
	double elapsed;
} Target;

typedef struct Point {
	float p[3];
	long seen; /* the last frame that saw it */
} Point;

typedef struct Tracker {
	VideoModule m;
	Target *targets;
	int n, lastId;
	int roi[4], hasRoi;
	int width, height; /* the size of the last frame, of color where there is color */
	float camera[6]; /* width, height, fx, fy, cx, cy */
	int hasCamera;
	Point *points;
	int npoints, kept, voxel, mapping;
	long frame;
	int calibrating, progress;
	int align[2], aligning, aligned;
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

/* The camera model at a frame size as parameters: the image of the optical axis and of one mm off it at 1 mm */
static void camera_model(int w, int h, float c[6])
{
	float o[3] = { 0, 0, 1 }, x[3] = { 1, 0, 1 }, y[3] = { 0, 1, 1 }, io[2], ix[2], iy[2];
	camera_to_image(w, h, o, io);
	camera_to_image(w, h, x, ix);
	camera_to_image(w, h, y, iy);
	c[0] = w, c[1] = h, c[2] = ix[0] - io[0], c[3] = iy[1] - io[1], c[4] = io[0], c[5] = io[1];
}

/* Adds the region's points on a grid about a voxel apart; a point whose voxel the map holds marks it seen */
static void gather(Tracker *t, const Image *depth, const Region *r)
{
	const uint16_t *d = (const uint16_t *)depth->data;
	int w = depth->width, h = depth->height;
	float a[3] = { 0, 0, r->depth }, b[3] = { t->voxel, 0, r->depth }, ia[2], ib[2];
	camera_to_image(w, h, a, ia);
	camera_to_image(w, h, b, ib);
	int step = ib[0] - ia[0] > 1 ? (int)(ib[0] - ia[0]) : 1;
	for (int y = r->top; y <= r->bottom; y += step)
		for (int x = r->left; x <= r->right; x += step) {
			if (!r->mask[y * w + x])
				continue;
			float p[3];
			int i;
			image_to_camera(w, h, x, y, d[y * w + x], p);
			for (i = 0; i < t->npoints; i++) {
				float *q = t->points[i].p;
				if (floorf(q[0] / t->voxel) == floorf(p[0] / t->voxel) && floorf(q[1] / t->voxel) == floorf(p[1] / t->voxel)
						&& floorf(q[2] / t->voxel) == floorf(p[2] / t->voxel))
					break;
			}
			if (i == t->npoints && t->mapping == MAP_IDLE)
				continue;
			if (i == t->npoints) {
				t->points = realloc(t->points, ++t->npoints * sizeof(Point));
				memcpy(t->points[i].p, p, sizeof p);
			}
			t->points[i].seen = t->frame;
		}
}

static void process(JNIEnv *env, Obj *self, Image **images)
{
	Tracker *t = (Tracker *)self;
	Image *depth = images[1] && images[1]->format == PF_DEPTH ? images[1] : 0, *view = images[0] ? images[0] : depth;
	Region *regions = 0, *r = 0;
	int n = depth ? find_regions(depth, MAX_DISTANCE, MIN_PIXELS, &regions) : 0;
	Pose pose;
	t->frame++;
	if (view)
		t->width = view->width, t->height = view->height;
	for (int i = 0; i < n && !r; i++) {
		float x = regions[i].cx * t->width / depth->width, y = regions[i].cy * t->height / depth->height;
		if (!t->hasRoi || (x >= t->roi[0] && y >= t->roi[1] && x < t->roi[0] + t->roi[2] && y < t->roi[1] + t->roi[3])) {
			r = &regions[i];
			pose.image[0] = x, pose.image[1] = y;
		}
	}
	if (r) {
		/* the rotation that turns the optical axis to the target, and how much of its box the region fills */
		float *c = pose.translation;
		image_to_camera(depth->width, depth->height, r->cx, r->cy, r->depth, c);
		float len = sqrtf(c[0] * c[0] + c[1] * c[1] + c[2] * c[2]);
		float q[4] = { -c[1] / len, c[0] / len, 0, 1 + c[2] / len };
		float qn = sqrtf(q[0] * q[0] + q[1] * q[1] + q[3] * q[3]);
		for (int i = 0; i < 4; i++)
			pose.rotation[i] = q[i] / qn;
		pose.quality = (float)r->pixels / ((r->right - r->left + 1) * (r->bottom - r->top + 1));
	}
	for (int i = 0; i < t->n; i++) {
		Target *g = &t->targets[i];
		int was = tracking(g->state);
		if (r && pose.quality >= g->minQuality) {
			if (!was)
				g->found = depth->timeStamp;
			g->state = was ? ETS_TRACKING : ETS_FOUND;
			g->pose = pose;
			g->elapsed = (depth->timeStamp - g->found) / 1e7;
		} else
			g->state = was ? ETS_LOST : ETS_NOT_TRACKING;
	}
	if (r && (t->npoints || t->mapping))
		gather(t, depth, r);
	if (r && t->calibrating && (t->progress += CALIBRATION_STEP) >= 100) {
		t->progress = 100;
		t->calibrating = 0;
		camera_model(t->width, t->height, t->camera);
		t->hasCamera = 1;
	}
	if (t->aligning) {
		int a = index_of(t, t->align[0]), b = index_of(t, t->align[1]);
		t->aligned = a >= 0 && b >= 0 && tracking(t->targets[a].state) && tracking(t->targets[b].state);
		t->aligning = !t->aligned;
	}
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
	return &t->m.h;
}

/* Opens the file a Java string names; path gets its name */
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
static jobject add_target(JNIEnv *env, Tracker *t, const char *name, const char *sensor, float minQuality, int id,
		jintArray ids)
{
	t->targets = realloc(t->targets, (t->n + 1) * sizeof(Target));
	Target *g = memset(&t->targets[t->n++], 0, sizeof(Target));
	g->id = id ? id : t->lastId + 1;
	t->lastId = g->id > t->lastId ? g->id : t->lastId;
	snprintf(g->name, sizeof g->name, "%s", name);
	g->sensor = sensor;
	g->minQuality = minQuality;
	g->state = ETS_NOT_TRACKING;
	g->pose.rotation[3] = 1;
	if (ids && (*env)->GetArrayLength(env, ids) > 0)
		(*env)->SetIntArrayRegion(env, ids, 0, 1, &g->id);
	return j_status(env, STS_NO_ERROR);
}

/* Reads a 3D map file */
static int read_map(JNIEnv *env, jstring file, char path[4096], Point **points, int *n, int *voxel)
{
	FILE *f = open_file(env, file, "r", path);
	if (!f)
		return STS_FILE_READ_FAILED;
	int sts = fscanf(f, "map %d %d", voxel, n) == 2 && *voxel > 0 && *n >= 0 ? STS_NO_ERROR : STS_PARAM_UNSUPPORTED;
	*points = sts == STS_NO_ERROR ? calloc(*n + 1, sizeof(Point)) : 0;
	for (int i = 0; i < *n && sts == STS_NO_ERROR; i++)
		if (fscanf(f, "%f %f %f", &(*points)[i].p[0], &(*points)[i].p[1], &(*points)[i].p[2]) != 3)
			sts = STS_PARAM_UNSUPPORTED;
	fclose(f);
	if (sts != STS_NO_ERROR)
		free(*points);
	return sts;
}

JF(jboolean, PXCMTracker_PXCMTracker_1IsTracking)(JNIEnv *env, jclass c, jobject state)
{
	return tracking(c_enum(env, state));
}

JF(jobject, PXCMTracker_PXCMTracker_1SetCameraParameters)(JNIEnv *env, jclass c, jlong instance, jstring file)
{
	Tracker *t = PTR(Tracker, instance);
	char path[4096];
	float p[6];
	FILE *f = open_file(env, file, "r", path);
	if (!f)
		return j_status(env, STS_FILE_READ_FAILED);
	int n = fscanf(f, "camera %f %f %f %f %f %f", &p[0], &p[1], &p[2], &p[3], &p[4], &p[5]);
	fclose(f);
	if (n != 6 || p[0] <= 0 || p[1] <= 0 || p[2] <= 0 || p[3] <= 0)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	memcpy(t->camera, p, sizeof p);
	t->hasCamera = 1;
	return j_status(env, STS_NO_ERROR);
}

JF(jobject, PXCMTracker_PXCMTracker_1Set2DTrackFromFile)(JNIEnv *env, jclass c, jlong instance, jstring file,
		jintArray ids, jfloat refScale, jfloat minQuality, jfloat convergeAngle, jboolean alignPrior)
{
	char path[4096], name[256];
	FILE *f = open_file(env, file, "r", path);
	if (!f)
		return j_status(env, STS_FILE_READ_FAILED);
	int n = fscanf(f, "target %255[^\n]", name);
	fclose(f);
	if (n != 1)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	return add_target(env, PTR(Tracker, instance), name, "2D", minQuality, 0, ids);
}

JF(jobject, PXCMTracker_PXCMTracker_1Set2DTrackFromImage)(JNIEnv *env, jclass c, jlong instance, jlong image,
		jintArray ids, jfloat refScale, jfloat minQuality, jfloat convergeAngle, jboolean alignPrior)
{
	return add_target(env, PTR(Tracker, instance), "image", "2D", minQuality, 0, ids);
}

/* A 3D target from a 3D map file, named after the file */
JF(jobject, PXCMTracker_PXCMTracker_1Set3DTrack)(JNIEnv *env, jclass c, jlong instance, jstring file, jintArray ids,
		jboolean update)
{
	char path[4096];
	Point *points;
	int n, voxel, sts = read_map(env, file, path, &points, &n, &voxel);
	if (sts != STS_NO_ERROR)
		return j_status(env, sts);
	free(points);
	char *name = strrchr(path, '/') ? strrchr(path, '/') + 1 : path, *dot = strrchr(name, '.');
	if (dot && dot != name)
		*dot = 0;
	return add_target(env, PTR(Tracker, instance), name, "3D", 0, 0, ids);
}

JF(jobject, PXCMTracker_PXCMTracker_1RemoveTrackingID)(JNIEnv *env, jclass c, jlong instance, jint id)
{
	Tracker *t = PTR(Tracker, instance);
	int i = index_of(t, id);
	if (i < 0)
		return j_status(env, STS_ITEM_UNAVAILABLE);
	memmove(&t->targets[i], &t->targets[i + 1], (--t->n - i) * sizeof(Target));
	return j_status(env, STS_NO_ERROR);
}

JF(jobject, PXCMTracker_PXCMTracker_1RemoveAllTrackingIDs)(JNIEnv *env, jclass c, jlong instance)
{
	PTR(Tracker, instance)->n = 0;
	return j_status(env, STS_NO_ERROR);
}

/*
 * The instant target: kept as it is unless reset, which starts it over; it takes the id given, else
 * its old one, else the next; an id that another target holds is refused.
 */
JF(jobject, PXCMTracker_PXCMTracker_1Set3DInstantTrack)(JNIEnv *env, jclass c, jlong instance, jboolean reset,
		jint id)
{
	Tracker *t = PTR(Tracker, instance);
	int i = 0, other;
	while (i < t->n && strcmp(t->targets[i].sensor, "Instant3D"))
		i++;
	if (i < t->n && !reset)
		return j_status(env, STS_NO_ERROR);
	other = index_of(t, id);
	if (id && other >= 0 && other != i)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	if (i < t->n) {
		id = id ? id : t->targets[i].id;
		memmove(&t->targets[i], &t->targets[i + 1], (--t->n - i) * sizeof(Target));
	}
	return add_target(env, t, "instant", "Instant3D", 0, id, 0);
}

JF(jint, PXCMTracker_PXCMTracker_1QueryNumberTrackingValues)(JNIEnv *env, jclass c, jlong instance)
{
	return PTR(Tracker, instance)->n;
}

/* Sets the float fields of a point field, creating the point where the field is null */
static void set_point(JNIEnv *env, jobject v, const char *field, const char *cls, const float *values, int n)
{
	char sig[64];
	snprintf(sig, sizeof sig, "L%s;", cls);
	jobject p = GET_O(v, field, sig);
	if (!p) {
		jclass pc = (*env)->FindClass(env, cls);
		p = (*env)->NewObject(env, pc, (*env)->GetMethodID(env, pc, "<init>", "()V"));
		SET_O(v, field, sig, p);
	}
	static const char *const xyzw[] = { "x", "y", "z", "w" };
	for (int i = 0; i < n; i++)
		SET_F(p, xyzw[i], values[i]);
}

static void fill(JNIEnv *env, jobject v, const Target *g)
{
	set_str(env, v, "targetName", g->name);
	SET_O(v, "state", "Lintel/rssdk/PXCMTracker$ETrackingState;",
			j_enum(env, "intel/rssdk/PXCMTracker$ETrackingState", g->state));
	set_point(env, v, "translation", "intel/rssdk/PXCMPoint3DF32", g->pose.translation, 3);
	set_point(env, v, "rotation", "intel/rssdk/PXCMPoint4DF32", g->pose.rotation, 4);
	set_point(env, v, "translationImage", "intel/rssdk/PXCMPointF32", g->pose.image, 2);
	SET_F(v, "quality", g->pose.quality);
	(*env)->SetDoubleField(env, v, fid(env, v, "timeElapsed", "D"), g->elapsed);
	set_str(env, v, "sensor", g->sensor);
	SET_I(v, "cosID", g->id);
}

JF(jobject, PXCMTracker_PXCMTracker_1QueryAllTrackingValues)(JNIEnv *env, jclass c, jlong instance,
		jobjectArray values)
{
	Tracker *t = PTR(Tracker, instance);
	int n = values ? (*env)->GetArrayLength(env, values) : 0;
	jclass vc = (*env)->FindClass(env, "intel/rssdk/PXCMTracker$TrackingValues");
	for (int i = 0; i < n && i < t->n; i++) {
		jobject v = (*env)->GetObjectArrayElement(env, values, i);
		if (!v) {
			v = (*env)->NewObject(env, vc, (*env)->GetMethodID(env, vc, "<init>", "()V"));
			(*env)->SetObjectArrayElement(env, values, i, v);
		}
		fill(env, v, &t->targets[i]);
	}
	return j_status(env, STS_NO_ERROR);
}

JF(jobject, PXCMTracker_PXCMTracker_1QueryTrackingValues)(JNIEnv *env, jclass c, jlong instance, jint index,
		jobject values)
{
	Tracker *t = PTR(Tracker, instance);
	if (index < 0 || index >= t->n || !values)
		return j_status(env, STS_ITEM_UNAVAILABLE);
	fill(env, values, &t->targets[index]);
	return j_status(env, STS_NO_ERROR);
}

/* In the coordinates of the color image where the frames have color, else of depth; null clears it */
JF(jobject, PXCMTracker_PXCMTracker_1SetRegionOfInterest)(JNIEnv *env, jclass c, jlong instance, jobject roi)
{
	Tracker *t = PTR(Tracker, instance);
	t->hasRoi = roi != 0;
	if (!roi)
		return j_status(env, STS_NO_ERROR);
	if (GET_I(roi, "w") <= 0 || GET_I(roi, "h") <= 0) {
		t->hasRoi = 0;
		return j_status(env, STS_PARAM_UNSUPPORTED);
	}
	t->roi[0] = GET_I(roi, "x"), t->roi[1] = GET_I(roi, "y"), t->roi[2] = GET_I(roi, "w"), t->roi[3] = GET_I(roi, "h");
	return j_status(env, STS_NO_ERROR);
}

/* The tracker answers for its utilities itself */
JF(jlong, PXCMTracker_PXCMTracker_1QueryTrackerUtils)(JNIEnv *env, jclass c, jlong instance)
{
	return instance;
}

/* The 3D map: a creation starts it empty; an extension adds to it, a cancelled one drops what it added */
JF(jobject, PXCMTrackerUtils_PXCMTrackerUtils_1Start3DMapCreation)(JNIEnv *env, jclass c, jlong instance,
		jobject size)
{
	Tracker *t = PTR(Tracker, instance);
	t->npoints = 0;
	t->voxel = 5 << c_enum(env, size);
	t->mapping = MAP_CREATE;
	return j_status(env, STS_NO_ERROR);
}

JF(jobject, PXCMTrackerUtils_PXCMTrackerUtils_1Cancel3DMapCreation)(JNIEnv *env, jclass c, jlong instance)
{
	Tracker *t = PTR(Tracker, instance);
	if (t->mapping == MAP_CREATE)
		t->npoints = 0, t->mapping = MAP_IDLE;
	return j_status(env, STS_NO_ERROR);
}

JF(jobject, PXCMTrackerUtils_PXCMTrackerUtils_1Start3DMapExtension)(JNIEnv *env, jclass c, jlong instance)
{
	Tracker *t = PTR(Tracker, instance);
	if (!t->npoints)
		return j_status(env, STS_DATA_UNAVAILABLE);
	t->kept = t->npoints;
	t->mapping = MAP_EXTEND;
	return j_status(env, STS_NO_ERROR);
}

JF(jobject, PXCMTrackerUtils_PXCMTrackerUtils_1Cancel3DMapExtension)(JNIEnv *env, jclass c, jlong instance)
{
	Tracker *t = PTR(Tracker, instance);
	if (t->mapping == MAP_EXTEND)
		t->npoints = t->kept, t->mapping = MAP_IDLE;
	return j_status(env, STS_NO_ERROR);
}

JF(jobject, PXCMTrackerUtils_PXCMTrackerUtils_1Load3DMap)(JNIEnv *env, jclass c, jlong instance, jstring file)
{
	Tracker *t = PTR(Tracker, instance);
	char path[4096];
	Point *points;
	int n, voxel, sts = read_map(env, file, path, &points, &n, &voxel);
	if (sts != STS_NO_ERROR)
		return j_status(env, sts);
	free(t->points);
	t->points = points, t->npoints = n, t->voxel = voxel, t->mapping = MAP_IDLE;
	return j_status(env, STS_NO_ERROR);
}

JF(jobject, PXCMTrackerUtils_PXCMTrackerUtils_1Save3DMap)(JNIEnv *env, jclass c, jlong instance, jstring file)
{
	Tracker *t = PTR(Tracker, instance);
	char path[4096];
	if (!t->npoints)
		return j_status(env, STS_DATA_UNAVAILABLE);
	FILE *f = open_file(env, file, "w", path);
	if (!f)
		return j_status(env, STS_FILE_WRITE_FAILED);
	fprintf(f, "map %d %d\n", t->voxel, t->npoints);
	for (int i = 0; i < t->npoints; i++)
		fprintf(f, "%.9g %.9g %.9g\n", t->points[i].p[0], t->points[i].p[1], t->points[i].p[2]);
	return j_status(env, fclose(f) ? STS_FILE_CLOSE_FAILED : STS_NO_ERROR);
}

JF(jint, PXCMTrackerUtils_PXCMTrackerUtils_1QueryNumberFeaturePoints)(JNIEnv *env, jclass c, jlong instance)
{
	return PTR(Tracker, instance)->npoints;
}

/* The map's points, or those the last frame saw; written into the array only when publish is set */
JF(jint, PXCMTrackerUtils_PXCMTrackerUtils_1QueryFeaturePoints)(JNIEnv *env, jclass c, jlong instance,
		jobjectArray points, jboolean publish, jboolean all)
{
	Tracker *t = PTR(Tracker, instance);
	int n = 0, len = points ? (*env)->GetArrayLength(env, points) : 0;
	jclass pc = (*env)->FindClass(env, "intel/rssdk/PXCMPoint3DF32");
	for (int i = 0; i < t->npoints; i++) {
		if (!all && t->points[i].seen != t->frame)
			continue;
		if (publish && n < len) {
			jobject p = (*env)->GetObjectArrayElement(env, points, n);
			if (!p) {
				p = (*env)->NewObject(env, pc, (*env)->GetMethodID(env, pc, "<init>", "()V"));
				(*env)->SetObjectArrayElement(env, points, n, p);
			}
			SET_F(p, "x", t->points[i].p[0]);
			SET_F(p, "y", t->points[i].p[1]);
			SET_F(p, "z", t->points[i].p[2]);
		}
		n++;
	}
	return publish && n > len ? len : n;
}

/* Complete once both targets are tracked in one frame */
JF(jobject, PXCMTrackerUtils_PXCMTrackerUtils_1Start3DMapAlignment)(JNIEnv *env, jclass c, jlong instance,
		jint source, jint target)
{
	Tracker *t = PTR(Tracker, instance);
	if (index_of(t, source) < 0 || index_of(t, target) < 0)
		return j_status(env, STS_ITEM_UNAVAILABLE);
	t->align[0] = source, t->align[1] = target;
	t->aligning = 1, t->aligned = 0;
	return j_status(env, STS_NO_ERROR);
}

JF(jobject, PXCMTrackerUtils_PXCMTrackerUtils_1Cancel3DMapAlignment)(JNIEnv *env, jclass c, jlong instance)
{
	PTR(Tracker, instance)->aligning = PTR(Tracker, instance)->aligned = 0;
	return j_status(env, STS_NO_ERROR);
}

JF(jboolean, PXCMTrackerUtils_PXCMTrackerUtils_1Is3DMapAlignmentComplete)(JNIEnv *env, jclass c, jlong instance)
{
	return PTR(Tracker, instance)->aligned;
}

/* Rises with each frame that sees the marker; at 100 the camera parameters are those of the frames */
JF(jobject, PXCMTrackerUtils_PXCMTrackerUtils_1StartCameraCalibration)(JNIEnv *env, jclass c, jlong instance,
		jint expectedSize, jint exposureMode)
{
	PTR(Tracker, instance)->calibrating = 1;
	PTR(Tracker, instance)->progress = 0;
	return j_status(env, STS_NO_ERROR);
}

JF(jobject, PXCMTrackerUtils_PXCMTrackerUtils_1CancelCameraCalibration)(JNIEnv *env, jclass c, jlong instance)
{
	PTR(Tracker, instance)->calibrating = PTR(Tracker, instance)->progress = 0;
	return j_status(env, STS_NO_ERROR);
}

JF(jint, PXCMTrackerUtils_PXCMTrackerUtils_1QueryCalibrationProgress)(JNIEnv *env, jclass c, jlong instance)
{
	return PTR(Tracker, instance)->progress;
}

/* The parameters set or calibrated, else the camera model at the last frame's size */
JF(jobject, PXCMTrackerUtils_PXCMTrackerUtils_1SaveCameraParametersToFile)(JNIEnv *env, jclass c, jlong instance,
		jstring file)
{
	Tracker *t = PTR(Tracker, instance);
	char path[4096];
	float p[6];
	if (t->hasCamera)
		memcpy(p, t->camera, sizeof p);
	else if (t->width)
		camera_model(t->width, t->height, p);
	else
		return j_status(env, STS_DATA_UNAVAILABLE);
	FILE *f = open_file(env, file, "w", path);
	if (!f)
		return j_status(env, STS_FILE_WRITE_FAILED);
	fprintf(f, "camera %.9g %.9g %.9g %.9g %.9g %.9g\n", p[0], p[1], p[2], p[3], p[4], p[5]);
	return j_status(env, fclose(f) ? STS_FILE_CLOSE_FAILED : STS_NO_ERROR);
}
