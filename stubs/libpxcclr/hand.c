/*
 * Part of the stand-in for the SDK's native runtime (libpxcclr.jni64), not the runtime itself:
 * hand tracking (PXCMHandModule, PXCMHandConfiguration, PXCMHandData with IHand and IContour).
 * Each near region of the depth image is a hand, at most two; world units are metres.
 */
#include <math.h>
#include "pxc.h"

#define CUID_HAND_CONFIGURATION 0x47434148
#define CUID_HAND_DATA 1413759304
#define MAX_HANDS 2
#define JOINTS 22
#define EXTREMITIES 6
#define ALERTS 21
#define MAX_ALERTS 32
#define MAX_DISTANCE 1000
#define MIN_PIXELS 10

/* PXCMHandData enums, by ordinal */
enum { SIDE_LEFT = 1, SIDE_RIGHT };
enum { ALERT_DETECTED, ALERT_NOT_DETECTED, ALERT_OUT_OF_BORDERS = 6, ALERT_INSIDE_BORDERS, ALERT_OUT_OF_LEFT };
enum { MODE_FULL_HAND };
enum { SPEED_AVERAGE, SPEED_ABSOLUTE };
enum { ORDER_BY_ID, ORDER_BY_TIME, ORDER_NEAR_TO_FAR, ORDER_LEFT_HANDS, ORDER_RIGHT_HANDS, ORDER_FIXED };
#define STATUS_OUT_OF_FOV 1

/* The joints of an open hand, fingers up, as fractions of the bounding box */
static const float SKELETON[JOINTS][2] = {
	{ 0.5f, 0.95f }, { 0.5f, 0.65f },
	{ 0.3f, 0.8f }, { 0.2f, 0.7f }, { 0.12f, 0.6f }, { 0.05f, 0.5f },
	{ 0.35f, 0.45f }, { 0.33f, 0.33f }, { 0.31f, 0.22f }, { 0.3f, 0.1f },
	{ 0.5f, 0.42f }, { 0.5f, 0.28f }, { 0.5f, 0.16f }, { 0.5f, 0.05f },
	{ 0.63f, 0.45f }, { 0.66f, 0.33f }, { 0.68f, 0.22f }, { 0.7f, 0.12f },
	{ 0.75f, 0.5f }, { 0.8f, 0.4f }, { 0.85f, 0.3f }, { 0.9f, 0.22f },
};
#define NORMALIZED_SIZE 0.2f /* the side of a normalized hand's box, m */

/* The gesture pack that is loaded by default, the only one the stand-in has */
static const char *const PACK = "default";
static const char *const GESTURES[] = {
	"click", "fist", "full_pinch", "spreadfingers", "swipe_down", "swipe_left", "swipe_right", "swipe_up",
	"tap", "thumb_down", "thumb_up", "two_fingers_pinch_open", "v_sign", "wave",
};
#define NGESTURES (int)(sizeof GESTURES / sizeof GESTURES[0])

typedef struct Settings {
	char user[64];
	int speed[JOINTS]; /* 0 off, else 1 + JointSpeedType */
	int threshold[JOINTS];
	float bounds[4];
	float smoothing;
	int mode, stabilizer, normalized, tracked, segmentation, age;
	int alerts; /* 1 << AlertType */
	int pack, gestures; /* the pack is loaded; 1 << index in GESTURES */
} Settings;

typedef struct Hand {
	int id, side, border, status, joints, normalized, ncontours;
	jlong timeStamp;
	Region r; /* without its mask */
	float world[3], orientation[4], palm, palmWorld;
	float image[JOINTS][3], jworld[JOINTS][3], speed[JOINTS][3], nimage[JOINTS][3], nworld[JOINTS][3];
	float ext[EXTREMITIES][3], extWorld[EXTREMITIES][3];
	Contour *contours;
	Image *seg;
} Hand;

typedef struct Alert {
	int label, hand, frame;
	jlong timeStamp;
} Alert;

/* What one frame gave, shared by the module and the outputs updated from it */
typedef struct Frame {
	Obj h;
	int n, nalerts;
	Hand hands[MAX_HANDS];
	Alert alerts[MAX_ALERTS];
} Frame;

typedef struct Sub {
	jobject handler, data;
	struct Sub *next;
} Sub;

typedef struct HandModule {
	VideoModule v;
	Settings s;
	Frame *latest;
	int nextId, frames;
	Sub *alertSubs, *gestureSubs;
} HandModule;

typedef struct Config {
	Obj h;
	HandModule *m;
	Settings s;
} Config;

typedef struct Output {
	Obj h;
	HandModule *m;
	Frame *f;
} Output;

static void defaults(Settings *s)
{
	memset(s, 0, sizeof *s);
	s->smoothing = 0.5f;
	s->stabilizer = s->tracked = s->pack = 1;
}

static void frame_destroy(Obj *o)
{
	Frame *f = (Frame *)o;
	for (int i = 0; i < f->n; i++) {
		free_contours(f->hands[i].contours, f->hands[i].ncontours);
		obj_release((Obj *)f->hands[i].seg);
	}
}

/* The depth of the hand at a point, its mean depth off it */
static float depth_at(const Image *d, const Region *r, float x, float y)
{
	int u = (int)(x + 0.5f), v = (int)(y + 0.5f);
	return u >= 0 && v >= 0 && u < d->width && v < d->height && r->mask[v * d->width + u]
			? ((uint16_t *)d->data)[v * d->width + u] : r->depth;
}

/* A point of the depth image at z mm to camera space in metres */
static void world(const Image *d, const float p[3], float w[3])
{
	image_to_camera(d->width, d->height, p[0], p[1], p[2], w);
	for (int k = 0; k < 3; k++)
		w[k] /= 1000;
}

static void point(const Image *d, const Region *r, const int xy[2], float p[3], float w[3])
{
	p[0] = xy[0];
	p[1] = xy[1];
	p[2] = depth_at(d, r, p[0], p[1]);
	world(d, p, w);
}

/* The contours of the region, traced in its bounding box with a margin, and the palm radius they leave */
static void contours(Hand *h, const Image *d, const Region *r)
{
	int bw = r->right - r->left + 3, bh = r->bottom - r->top + 3;
	unsigned char *crop = calloc(bw * bh, 1);
	for (int y = r->top; y <= r->bottom; y++)
		memcpy(crop + (y - r->top + 1) * bw + 1, r->mask + y * d->width + r->left, r->right - r->left + 1);
	h->ncontours = find_contours(crop, bw, bh, &h->contours);
	free(crop);
	h->palm = bw + bh;
	for (int i = 0; i < h->ncontours; i++)
		for (int k = 0; k < h->contours[i].n; k++) {
			int *p = h->contours[i].points + 2 * k;
			p[0] += r->left - 1;
			p[1] += r->top - 1;
			float dist = hypotf(p[0] - r->cx, p[1] - r->cy);
			if (dist < h->palm)
				h->palm = dist;
		}
}

/* A hand from a region of depth image d; prev is the same hand in the previous frame, if any */
static void track(Hand *h, const Image *d, const Region *r, const Settings *s, const Hand *prev)
{
	float centre[3] = { r->cx, r->cy, r->depth }, edge[3] = { r->cx, r->cy, r->depth }, w[3];
	const int *ext[EXTREMITIES] = { r->closest, r->leftmost, r->rightmost, r->topmost, r->bottommost, r->centre };
	h->r = *r;
	h->r.mask = 0;
	h->timeStamp = d->timeStamp;
	h->side = r->cx < d->width / 2.0f ? SIDE_LEFT : SIDE_RIGHT;
	h->border = (r->left == 0) | (r->right == d->width - 1) << 1 | (r->top == 0) << 2
			| (r->bottom == d->height - 1) << 3;
	h->status = h->border ? STATUS_OUT_OF_FOV : 0;
	world(d, centre, h->world);
	/* the palm faces the camera: turned by yaw and pitch towards the optical centre */
	float a = atan2f(h->world[0], h->world[2]) / 2, b = -atan2f(h->world[1], hypotf(h->world[0], h->world[2])) / 2;
	h->orientation[0] = cosf(a) * sinf(b);
	h->orientation[1] = sinf(a) * cosf(b);
	h->orientation[2] = -sinf(a) * sinf(b);
	h->orientation[3] = cosf(a) * cosf(b);
	contours(h, d, r);
	edge[0] += h->palm;
	world(d, edge, w);
	h->palmWorld = w[0] - h->world[0];
	for (int i = 0; i < EXTREMITIES; i++)
		point(d, r, ext[i], h->ext[i], h->extWorld[i]);
	h->joints = s->tracked && s->mode == MODE_FULL_HAND;
	h->normalized = s->normalized && s->mode == MODE_FULL_HAND;
	float dt = prev ? (h->timeStamp - prev->timeStamp) / 1e7f : 0;
	for (int j = 0; j < JOINTS; j++) {
		float *p = h->image[j];
		p[0] = r->left + SKELETON[j][0] * (r->right - r->left);
		p[1] = r->top + SKELETON[j][1] * (r->bottom - r->top);
		p[2] = depth_at(d, r, p[0], p[1]);
		world(d, p, h->jworld[j]);
		for (int k = 0; k < 3 && s->speed[j] && dt > 0; k++) {
			h->speed[j][k] = (h->jworld[j][k] - prev->jworld[j][k]) / dt;
			if (s->speed[j] == 1 + SPEED_ABSOLUTE)
				h->speed[j][k] = fabsf(h->speed[j][k]);
		}
		/* the same skeleton on a hand of standard size at the mass centre */
		float *n = h->nworld[j];
		n[0] = h->world[0] + (SKELETON[j][0] - 0.5f) * NORMALIZED_SIZE;
		n[1] = h->world[1] + (SKELETON[j][1] - 0.5f) * NORMALIZED_SIZE;
		n[2] = h->world[2];
		float mm[3] = { n[0] * 1000, n[1] * 1000, n[2] * 1000 };
		camera_to_image(d->width, d->height, mm, h->nimage[j]);
		h->nimage[j][2] = mm[2];
	}
	if (s->segmentation) {
		h->seg = image_new(d->width, d->height, PF_Y8);
		h->seg->timeStamp = d->timeStamp;
		for (int i = 0; i < d->width * d->height; i++)
			h->seg->data[i] = r->mask[i] ? 255 : 0;
	}
}

static void fire(HandModule *m, Frame *f, int label, int hand, jlong timeStamp)
{
	if (m->s.alerts & 1 << label && f->nalerts < MAX_ALERTS)
		f->alerts[f->nalerts++] = (Alert) { label, hand, m->frames, timeStamp };
}

static void fill_alert(JNIEnv *env, jobject data, const Alert *a)
{
	SET_O(data, "label", "Lintel/rssdk/PXCMHandData$AlertType;", j_enum(env, "intel/rssdk/PXCMHandData$AlertType", a->label));
	SET_I(data, "handId", a->hand);
	SET_J(data, "timeStamp", a->timeStamp);
	SET_I(data, "frameNumber", a->frame);
}

/* The hands of a depth image, the alerts of what changed since the previous frame, the handlers called */
static void process(JNIEnv *env, Obj *self, Image **images)
{
	HandModule *m = (HandModule *)self;
	Image *d = images[1];
	Region *r;
	if (!d || d->format != PF_DEPTH)
		return;
	int n = find_regions(d, MAX_DISTANCE, MIN_PIXELS, &r);
	Frame *prev = m->latest, *f = (Frame *)obj_new(0, sizeof(Frame), frame_destroy);
	int pn = prev ? prev->n : 0;
	f->n = n < MAX_HANDS ? n : MAX_HANDS;
	for (int i = 0; i < f->n; i++) {
		Hand *h = &f->hands[i];
		const Hand *was = i < pn ? &prev->hands[i] : 0;
		h->id = was ? was->id : ++m->nextId;
		track(h, d, &r[i], &m->s, was);
		if (!was)
			fire(m, f, ALERT_DETECTED, h->id, d->timeStamp);
		int before = was ? was->border : 0, touched = h->border & ~before;
		if (h->border && !before)
			fire(m, f, ALERT_OUT_OF_BORDERS, h->id, d->timeStamp);
		for (int k = 0; k < 4; k++)
			if (touched & 1 << k)
				fire(m, f, ALERT_OUT_OF_LEFT + k, h->id, d->timeStamp);
		if (!h->border && before)
			fire(m, f, ALERT_INSIDE_BORDERS, h->id, d->timeStamp);
	}
	for (int i = f->n; i < pn; i++)
		fire(m, f, ALERT_NOT_DETECTED, prev->hands[i].id, d->timeStamp);
	free_regions(r, n);
	obj_release((Obj *)prev);
	m->latest = f;
	m->frames++;
	for (int i = 0; i < f->nalerts; i++)
		for (Sub *s = m->alertSubs; s; s = s->next) {
			fill_alert(env, s->data, &f->alerts[i]);
			(*env)->CallVoidMethod(env, s->handler, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s->handler),
					"OnFiredAlert", "(Lintel/rssdk/PXCMHandData$AlertData;)V"), s->data);
		}
}

static JavaVM *vm; /* for the handlers' global references when a module goes */

static void free_subs(Sub *s)
{
	JNIEnv *env;
	while (s && (*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) == JNI_OK) {
		Sub *next = s->next;
		(*env)->DeleteGlobalRef(env, s->handler);
		(*env)->DeleteGlobalRef(env, s->data);
		free(s);
		s = next;
	}
}

static void module_destroy(Obj *o)
{
	HandModule *m = (HandModule *)o;
	obj_release((Obj *)m->latest);
	free_subs(m->alertSubs);
	free_subs(m->gestureSubs);
}

Obj *hand_create(Obj *session)
{
	HandModule *m = (HandModule *)obj_new(CUID_HAND, sizeof(HandModule), module_destroy);
	m->v.h.process = process;
	m->v.streams = ST_DEPTH;
	defaults(&m->s);
	return &m->v.h;
}

/* PXCMHandModule */

static void config_destroy(Obj *o)
{
	obj_release((Obj *)((Config *)o)->m);
}

static void output_destroy(Obj *o)
{
	obj_release((Obj *)((Output *)o)->m);
	obj_release((Obj *)((Output *)o)->f);
}

JF(void, PXCMHandModule_PXCMHandModule_1CreateActiveConfiguration)(JNIEnv *env, jclass c, jlong instance, jobject data)
{
	Config *config = (Config *)obj_new(CUID_HAND_CONFIGURATION, sizeof(Config), config_destroy);
	config->m = PTR(HandModule, instance);
	config->m->v.h.refs++;
	config->s = config->m->s;
	SET_J(data, "longValue", J(config));
}

JF(void, PXCMHandModule_PXCMHandModule_1CreateOutput)(JNIEnv *env, jclass c, jlong instance, jobject data)
{
	Output *output = (Output *)obj_new(CUID_HAND_DATA, sizeof(Output), output_destroy);
	output->m = PTR(HandModule, instance);
	output->m->v.h.refs++;
	SET_J(data, "longValue", J(output));
}

/* PXCMHandConfiguration: changes take effect on ApplyChanges, except the handlers */

#define CONFIG(ret, name) JF(ret, PXCMHandConfiguration_PXCMHandConfiguration_1##name)
#define SETTINGS (&PTR(Config, instance)->s)
#define OK j_status(env, STS_NO_ERROR)

CONFIG(jobject, ApplyChanges)(JNIEnv *env, jclass c, jlong instance)
{
	PTR(Config, instance)->m->s = *SETTINGS;
	return OK;
}

CONFIG(jobject, RestoreDefaults)(JNIEnv *env, jclass c, jlong instance)
{
	defaults(SETTINGS);
	return OK;
}

CONFIG(jobject, Update)(JNIEnv *env, jclass c, jlong instance)
{
	*SETTINGS = PTR(Config, instance)->m->s;
	return OK;
}

/* Hands are found anew, with new ids */
CONFIG(jobject, ResetTracking)(JNIEnv *env, jclass c, jlong instance)
{
	HandModule *m = PTR(Config, instance)->m;
	obj_release((Obj *)m->latest);
	m->latest = 0;
	return OK;
}

CONFIG(jobject, SetUserName)(JNIEnv *env, jclass c, jlong instance, jstring name)
{
	if (!name)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	const char *s = (*env)->GetStringUTFChars(env, name, 0);
	snprintf(SETTINGS->user, sizeof SETTINGS->user, "%s", s);
	(*env)->ReleaseStringUTFChars(env, name, s);
	return OK;
}

CONFIG(jstring, QueryUserName)(JNIEnv *env, jclass c, jlong instance)
{
	return (*env)->NewStringUTF(env, SETTINGS->user);
}

CONFIG(jobject, EnableJointSpeed)(JNIEnv *env, jclass c, jlong instance, jobject joint, jobject type, jint threshold)
{
	SETTINGS->speed[c_enum(env, joint)] = 1 + c_enum(env, type);
	SETTINGS->threshold[c_enum(env, joint)] = threshold;
	return OK;
}

CONFIG(jobject, DisableJointSpeed)(JNIEnv *env, jclass c, jlong instance, jobject joint)
{
	SETTINGS->speed[c_enum(env, joint)] = 0;
	return OK;
}

CONFIG(jobject, SetTrackingBounds)(JNIEnv *env, jclass c, jlong instance, jfloat x, jfloat y, jfloat z, jfloat radius)
{
	float *b = SETTINGS->bounds;
	b[0] = x, b[1] = y, b[2] = z, b[3] = radius;
	return OK;
}

CONFIG(jobject, QueryTrackingBounds)(JNIEnv *env, jclass c, jlong instance, jobject x, jobject y, jobject z,
		jobject radius)
{
	jobject out[4] = { x, y, z, radius };
	for (int i = 0; i < 4; i++)
		SET_F(out[i], "floatValue", SETTINGS->bounds[i]);
	return OK;
}

CONFIG(jobject, SetTrackingMode)(JNIEnv *env, jclass c, jlong instance, jobject mode)
{
	SETTINGS->mode = c_enum(env, mode);
	return OK;
}

CONFIG(jobject, QueryTrackingMode)(JNIEnv *env, jclass c, jlong instance)
{
	return j_enum(env, "intel/rssdk/PXCMHandData$TrackingModeType", SETTINGS->mode);
}

CONFIG(jboolean, IsTrackingModeEnabled)(JNIEnv *env, jclass c, jlong instance, jobject mode)
{
	return SETTINGS->mode == c_enum(env, mode);
}

CONFIG(jobject, SetSmoothingValue)(JNIEnv *env, jclass c, jlong instance, jfloat value)
{
	if (!(value >= 0 && value <= 1))
		return j_status(env, STS_PARAM_UNSUPPORTED);
	SETTINGS->smoothing = value;
	return OK;
}

CONFIG(jfloat, QuerySmoothingValue)(JNIEnv *env, jclass c, jlong instance)
{
	return SETTINGS->smoothing;
}

CONFIG(jobject, SetDefaultAge)(JNIEnv *env, jclass c, jlong instance, jint age)
{
	if (age < 0)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	SETTINGS->age = age;
	return OK;
}

CONFIG(jint, QueryDefaultAge)(JNIEnv *env, jclass c, jlong instance)
{
	return SETTINGS->age;
}

/* Enable/Is pairs of a flag */
#define FLAG(Enable, Is, field) \
	CONFIG(jobject, Enable)(JNIEnv *env, jclass c, jlong instance, jboolean on) \
	{ \
		SETTINGS->field = on; \
		return OK; \
	} \
	CONFIG(jboolean, Is)(JNIEnv *env, jclass c, jlong instance) \
	{ \
		return SETTINGS->field; \
	}

FLAG(EnableStabilizer, IsStabilizerEnabled, stabilizer)
FLAG(EnableNormalizedJoints, IsNormalizedJointsEnabled, normalized)
FLAG(EnableSegmentationImage, IsSegmentationImageEnabled, segmentation)
FLAG(EnableTrackedJoints, IsTrackedJointsEnabled, tracked)

CONFIG(jobject, EnableAlert)(JNIEnv *env, jclass c, jlong instance, jobject type)
{
	SETTINGS->alerts |= 1 << c_enum(env, type);
	return OK;
}

CONFIG(jobject, DisableAlert)(JNIEnv *env, jclass c, jlong instance, jobject type)
{
	SETTINGS->alerts &= ~(1 << c_enum(env, type));
	return OK;
}

CONFIG(jobject, EnableAllAlerts)(JNIEnv *env, jclass c, jlong instance)
{
	SETTINGS->alerts = (1 << ALERTS) - 1;
	return OK;
}

CONFIG(jobject, DisableAllAlerts)(JNIEnv *env, jclass c, jlong instance)
{
	SETTINGS->alerts = 0;
	return OK;
}

CONFIG(jboolean, IsAlertEnabled)(JNIEnv *env, jclass c, jlong instance, jobject type)
{
	return (SETTINGS->alerts >> c_enum(env, type)) & 1;
}

static jobject subscribe(JNIEnv *env, Sub **list, jobject handler, jobject data)
{
	if (!handler)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	Sub *s = malloc(sizeof(Sub));
	(*env)->GetJavaVM(env, &vm);
	s->handler = (*env)->NewGlobalRef(env, handler);
	s->data = (*env)->NewGlobalRef(env, data);
	s->next = *list;
	*list = s;
	return OK;
}

static jobject unsubscribe(JNIEnv *env, Sub **list, jobject handler)
{
	for (; *list; list = &(*list)->next)
		if ((*env)->IsSameObject(env, (*list)->handler, handler)) {
			Sub *s = *list;
			*list = s->next;
			s->next = 0;
			free_subs(s);
			return OK;
		}
	return j_status(env, STS_ITEM_UNAVAILABLE);
}

CONFIG(jobject, SubscribeAlert)(JNIEnv *env, jclass c, jlong instance, jobject handler, jobject data)
{
	return subscribe(env, &PTR(Config, instance)->m->alertSubs, handler, data);
}

CONFIG(jobject, UnsubscribeAlert)(JNIEnv *env, jclass c, jlong instance, jobject handler)
{
	return unsubscribe(env, &PTR(Config, instance)->m->alertSubs, handler);
}

/* Gestures are configured; none fires */
CONFIG(jobject, SubscribeGesture)(JNIEnv *env, jclass c, jlong instance, jobject handler, jobject data)
{
	return subscribe(env, &PTR(Config, instance)->m->gestureSubs, handler, data);
}

CONFIG(jobject, UnsubscribeGesture)(JNIEnv *env, jclass c, jlong instance, jobject handler)
{
	return unsubscribe(env, &PTR(Config, instance)->m->gestureSubs, handler);
}

static int is_pack(JNIEnv *env, jstring name)
{
	if (!name)
		return 0;
	const char *s = (*env)->GetStringUTFChars(env, name, 0);
	int is = !strcmp(s, PACK);
	(*env)->ReleaseStringUTFChars(env, name, s);
	return is;
}

/* The index of a gesture of the loaded pack, else -1 */
static int gesture(JNIEnv *env, const Settings *s, jstring name)
{
	int found = -1;
	if (!name || !s->pack)
		return -1;
	const char *n = (*env)->GetStringUTFChars(env, name, 0);
	for (int i = 0; i < NGESTURES; i++)
		if (!strcmp(n, GESTURES[i]))
			found = i;
	(*env)->ReleaseStringUTFChars(env, name, n);
	return found;
}

CONFIG(jobject, LoadGesturePack)(JNIEnv *env, jclass c, jlong instance, jstring name)
{
	if (!is_pack(env, name))
		return j_status(env, STS_ITEM_UNAVAILABLE);
	SETTINGS->pack = 1;
	return OK;
}

CONFIG(jobject, UnloadAllGesturesPacks)(JNIEnv *env, jclass c, jlong instance)
{
	SETTINGS->pack = SETTINGS->gestures = 0;
	return OK;
}

CONFIG(jobject, UnloadGesturePack)(JNIEnv *env, jclass c, jlong instance, jstring name)
{
	if (!is_pack(env, name) || !SETTINGS->pack)
		return j_status(env, STS_ITEM_UNAVAILABLE);
	SETTINGS->pack = SETTINGS->gestures = 0;
	return OK;
}

CONFIG(jint, QueryGesturesTotalNumber)(JNIEnv *env, jclass c, jlong instance)
{
	return SETTINGS->pack ? NGESTURES : 0;
}

CONFIG(jobject, QueryGestureNameByIndex)(JNIEnv *env, jclass c, jlong instance, jint index, jobjectArray name)
{
	if (!SETTINGS->pack || index < 0 || index >= NGESTURES)
		return j_status(env, STS_ITEM_UNAVAILABLE);
	(*env)->SetObjectArrayElement(env, name, 0, (*env)->NewStringUTF(env, GESTURES[index]));
	return OK;
}

CONFIG(jobject, EnableGesture)(JNIEnv *env, jclass c, jlong instance, jstring name, jboolean continuous)
{
	int i = gesture(env, SETTINGS, name);
	if (i < 0)
		return j_status(env, STS_ITEM_UNAVAILABLE);
	SETTINGS->gestures |= 1 << i;
	return OK;
}

CONFIG(jobject, EnableAllGestures)(JNIEnv *env, jclass c, jlong instance, jboolean continuous)
{
	if (!SETTINGS->pack)
		return j_status(env, STS_ITEM_UNAVAILABLE);
	SETTINGS->gestures = (1 << NGESTURES) - 1;
	return OK;
}

CONFIG(jboolean, IsGestureEnabled)(JNIEnv *env, jclass c, jlong instance, jstring name)
{
	int i = gesture(env, SETTINGS, name);
	return i >= 0 && (SETTINGS->gestures >> i & 1);
}

CONFIG(jobject, DisableGesture)(JNIEnv *env, jclass c, jlong instance, jstring name)
{
	int i = gesture(env, SETTINGS, name);
	if (i < 0)
		return j_status(env, STS_ITEM_UNAVAILABLE);
	SETTINGS->gestures &= ~(1 << i);
	return OK;
}

CONFIG(jobject, DisableAllGestures)(JNIEnv *env, jclass c, jlong instance)
{
	SETTINGS->gestures = 0;
	return OK;
}

/* PXCMHandData: what the module found in the frame of the last Update */

#define DATA(ret, name) JF(ret, PXCMHandData_PXCMHandData_1##name)
#define FRAME (PTR(Output, instance)->f)

DATA(jobject, Update)(JNIEnv *env, jclass c, jlong instance)
{
	Output *o = PTR(Output, instance);
	obj_release((Obj *)o->f);
	if ((o->f = o->m->latest))
		o->f->h.refs++;
	return j_status(env, o->f ? STS_NO_ERROR : STS_DATA_UNAVAILABLE);
}

DATA(jint, QueryNumberOfHands)(JNIEnv *env, jclass c, jlong instance)
{
	return FRAME ? FRAME->n : 0;
}

static float order_key(const Hand *h, int order)
{
	switch (order) {
	case ORDER_NEAR_TO_FAR: return h->r.depth;
	case ORDER_LEFT_HANDS: return h->r.cx;
	case ORDER_RIGHT_HANDS: return -h->r.cx;
	}
	return h->id; /* ids grow with time, and a hand keeps its place among the others */
}

static Hand *hand_by_order(JNIEnv *env, Frame *f, jobject order, int index)
{
	Hand *sorted[MAX_HANDS];
	int o = c_enum(env, order);
	if (!f || index < 0 || index >= f->n)
		return 0;
	for (int i = 0; i < f->n; i++) {
		int j = i;
		for (; j > 0 && order_key(sorted[j - 1], o) > order_key(&f->hands[i], o); j--)
			sorted[j] = sorted[j - 1];
		sorted[j] = &f->hands[i];
	}
	return sorted[index];
}

DATA(jobject, QueryHandId)(JNIEnv *env, jclass c, jlong instance, jobject order, jint index, jobject data)
{
	Hand *h = hand_by_order(env, FRAME, order, index);
	if (!h)
		return j_status(env, STS_ITEM_UNAVAILABLE);
	SET_I(data, "intValue", h->id);
	return OK;
}

DATA(jobject, QueryHandData)(JNIEnv *env, jclass c, jlong instance, jobject order, jint index, jobject data)
{
	Hand *h = hand_by_order(env, FRAME, order, index);
	if (!h)
		return j_status(env, STS_ITEM_UNAVAILABLE);
	SET_J(data, "longValue", J(h));
	return OK;
}

DATA(jobject, QueryHandDataById)(JNIEnv *env, jclass c, jlong instance, jint id, jobject data)
{
	for (int i = 0; FRAME && i < FRAME->n; i++)
		if (FRAME->hands[i].id == id) {
			SET_J(data, "longValue", J(&FRAME->hands[i]));
			return OK;
		}
	return j_status(env, STS_ITEM_UNAVAILABLE);
}

DATA(jint, QueryFiredAlertsNumber)(JNIEnv *env, jclass c, jlong instance)
{
	return FRAME ? FRAME->nalerts : 0;
}

DATA(jobject, QueryFiredAlertData)(JNIEnv *env, jclass c, jlong instance, jint index, jobject data)
{
	if (!FRAME || index < 0 || index >= FRAME->nalerts)
		return j_status(env, STS_ITEM_UNAVAILABLE);
	fill_alert(env, data, &FRAME->alerts[index]);
	return OK;
}

/* The first alert of a type fired by a hand (any hand for id -1) */
static jboolean alert_fired(JNIEnv *env, Frame *f, jobject type, int hand, jobject data)
{
	for (int i = 0; f && i < f->nalerts; i++)
		if (f->alerts[i].label == c_enum(env, type) && (hand < 0 || f->alerts[i].hand == hand)) {
			fill_alert(env, data, &f->alerts[i]);
			return 1;
		}
	return 0;
}

DATA(jboolean, IsAlertFired)(JNIEnv *env, jclass c, jlong instance, jobject type, jobject data)
{
	return alert_fired(env, FRAME, type, -1, data);
}

DATA(jboolean, IsAlertFiredByHand)(JNIEnv *env, jclass c, jlong instance, jobject type, jint hand, jobject data)
{
	return alert_fired(env, FRAME, type, hand, data);
}

DATA(jint, QueryFiredGesturesNumber)(JNIEnv *env, jclass c, jlong instance)
{
	return 0;
}

DATA(jobject, QueryFiredGestureData)(JNIEnv *env, jclass c, jlong instance, jint index, jobject data)
{
	return j_status(env, STS_ITEM_UNAVAILABLE);
}

DATA(jboolean, IsGestureFired)(JNIEnv *env, jclass c, jlong instance, jstring name, jobject data)
{
	return 0;
}

DATA(jboolean, IsGestureFiredByHand)(JNIEnv *env, jclass c, jlong instance, jstring name, jint hand, jobject data)
{
	return 0;
}

/* PXCMHandData.IHand */

#define IHAND(ret, name) JF(ret, PXCMHandData_00024IHand_PXCMHandData_1IHand_1##name)
#define HAND PTR(Hand, instance)
#define P3 "Lintel/rssdk/PXCMPoint3DF32;"
#define P4 "Lintel/rssdk/PXCMPoint4DF32;"

/* A PXCMPoint3DF32 (n 3) or PXCMPoint4DF32 (n 4) */
static void set_xyzw(JNIEnv *env, jobject p, const float *v, int n)
{
	static const char *const xyzw[] = { "x", "y", "z", "w" };
	for (int i = 0; i < n; i++)
		SET_F(p, xyzw[i], v[i]);
}

static void set_point(JNIEnv *env, jobject o, const char *name, const float *v, int n)
{
	set_xyzw(env, GET_O(o, name, n == 4 ? P4 : P3), v, n);
}

IHAND(jint, QueryUniqueId)(JNIEnv *env, jclass c, jlong instance)
{
	return HAND->id;
}

/* The stand-in tells no users apart */
IHAND(jint, QueryUserId)(JNIEnv *env, jclass c, jlong instance)
{
	return 0;
}

IHAND(jlong, QueryTimeStamp)(JNIEnv *env, jclass c, jlong instance)
{
	return HAND->timeStamp;
}

/* Calibration, openness and finger folding need a hand model that the stand-in lacks */
IHAND(jboolean, IsCalibrated)(JNIEnv *env, jclass c, jlong instance)
{
	return 0;
}

IHAND(jint, QueryOpenness)(JNIEnv *env, jclass c, jlong instance)
{
	return 0;
}

IHAND(jobject, QueryFingerData)(JNIEnv *env, jclass c, jlong instance, jobject type, jobject data)
{
	SET_I(data, "foldedness", 0);
	SET_F(data, "radius", 0);
	return OK;
}

IHAND(jobject, QueryBodySide)(JNIEnv *env, jclass c, jlong instance)
{
	return j_enum(env, "intel/rssdk/PXCMHandData$BodySideType", HAND->side);
}

IHAND(void, QueryBoundingBoxImage)(JNIEnv *env, jclass c, jlong instance, jobject box)
{
	SET_I(box, "x", HAND->r.left);
	SET_I(box, "y", HAND->r.top);
	SET_I(box, "w", HAND->r.right - HAND->r.left + 1);
	SET_I(box, "h", HAND->r.bottom - HAND->r.top + 1);
}

IHAND(void, QueryMassCenterImage)(JNIEnv *env, jclass c, jlong instance, jobject centre)
{
	SET_F(centre, "x", HAND->r.cx);
	SET_F(centre, "y", HAND->r.cy);
}

IHAND(void, QueryMassCenterWorld)(JNIEnv *env, jclass c, jlong instance, jobject centre)
{
	set_xyzw(env, centre, HAND->world, 3);
}

IHAND(void, QueryPalmOrientation)(JNIEnv *env, jclass c, jlong instance, jobject q)
{
	set_xyzw(env, q, HAND->orientation, 4);
}

IHAND(jfloat, QueryPalmRadiusImage)(JNIEnv *env, jclass c, jlong instance)
{
	return HAND->palm;
}

IHAND(jfloat, QueryPalmRadiusWorld)(JNIEnv *env, jclass c, jlong instance)
{
	return HAND->palmWorld;
}

IHAND(jint, QueryTrackingStatus)(JNIEnv *env, jclass c, jlong instance)
{
	return HAND->status;
}

IHAND(jobject, QueryExtremityPoint)(JNIEnv *env, jclass c, jlong instance, jobject type, jobject data)
{
	int i = c_enum(env, type);
	set_point(env, data, "pointImage", HAND->ext[i], 3);
	set_point(env, data, "pointWorld", HAND->extWorld[i], 3);
	return OK;
}

static jobject joint(JNIEnv *env, int available, jobject data, const float *image, const float *world,
		const float *speed, const float *orientation)
{
	static const float identity[4] = { 0, 0, 0, 1 };
	if (!available)
		return j_status(env, STS_DATA_UNAVAILABLE);
	SET_I(data, "confidence", 100);
	set_point(env, data, "positionImage", image, 3);
	set_point(env, data, "positionWorld", world, 3);
	set_point(env, data, "speed", speed, 3);
	set_point(env, data, "localRotation", identity, 4);
	set_point(env, data, "globalOrientation", orientation, 4);
	return OK;
}

IHAND(jobject, QueryTrackedJoint)(JNIEnv *env, jclass c, jlong instance, jobject type, jobject data)
{
	int j = c_enum(env, type);
	return joint(env, HAND->joints, data, HAND->image[j], HAND->jworld[j], HAND->speed[j], HAND->orientation);
}

IHAND(jobject, QueryNormalizedJoint)(JNIEnv *env, jclass c, jlong instance, jobject type, jobject data)
{
	static const float still[3];
	int j = c_enum(env, type);
	return joint(env, HAND->normalized, data, HAND->nimage[j], HAND->nworld[j], still, HAND->orientation);
}

IHAND(jobject, QuerySegmentationImage)(JNIEnv *env, jclass c, jlong instance, jobject data)
{
	if (!HAND->seg)
		return j_status(env, STS_DATA_UNAVAILABLE);
	SET_J(data, "longValue", J(HAND->seg));
	return OK;
}

IHAND(jboolean, HasTrackedJoints)(JNIEnv *env, jclass c, jlong instance)
{
	return HAND->joints;
}

IHAND(jboolean, HasNormalizedJoints)(JNIEnv *env, jclass c, jlong instance)
{
	return HAND->normalized;
}

IHAND(jboolean, HasSegmentationImage)(JNIEnv *env, jclass c, jlong instance)
{
	return HAND->seg != 0;
}

IHAND(jint, QueryNumberOfContours)(JNIEnv *env, jclass c, jlong instance)
{
	return HAND->ncontours;
}

IHAND(jobject, QueryContour)(JNIEnv *env, jclass c, jlong instance, jint index, jobject data)
{
	if (index < 0 || index >= HAND->ncontours)
		return j_status(env, STS_ITEM_UNAVAILABLE);
	SET_J(data, "longValue", J(&HAND->contours[index]));
	return OK;
}

/* PXCMHandData.IContour: one contour of a hand, its points in order */

#define ICONTOUR(ret, name) JF(ret, PXCMHandData_00024IContour_PXCMHandData_1IContour_1##name)

ICONTOUR(jobject, QueryPoints)(JNIEnv *env, jobject self, jlong instance, jobjectArray points)
{
	Contour *contour = PTR(Contour, instance);
	jclass cls = (*env)->FindClass(env, "intel/rssdk/PXCMPointI32");
	int n = (*env)->GetArrayLength(env, points);
	for (int i = 0; i < n && i < contour->n; i++) {
		jobject p = (*env)->GetObjectArrayElement(env, points, i);
		if (!p) {
			p = (*env)->AllocObject(env, cls);
			(*env)->SetObjectArrayElement(env, points, i, p);
		}
		SET_I(p, "x", contour->points[2 * i]);
		SET_I(p, "y", contour->points[2 * i + 1]);
		(*env)->DeleteLocalRef(env, p);
	}
	return OK;
}

ICONTOUR(jboolean, IsOuter)(JNIEnv *env, jobject self, jlong instance)
{
	return PTR(Contour, instance)->outer;
}

ICONTOUR(jint, QuerySize)(JNIEnv *env, jobject self, jlong instance)
{
	return PTR(Contour, instance)->n;
}
