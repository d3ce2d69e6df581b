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
#define MAX_DISTANCE 1000
#define MIN_PIXELS 10
#define ALERT_TYPE "intel/rssdk/PXCMHandData$AlertType"

/* PXCMHandData enums, by ordinal */
enum { SIDE_LEFT = 1, SIDE_RIGHT };
enum { ALERT_DETECTED, ALERT_NOT_DETECTED, ALERT_OUT_OF_BORDERS = 6, ALERT_INSIDE_BORDERS };
#define MODE_FULL_HAND 0
#define SPEED_ABSOLUTE 1
#define STATUS_OUT_OF_FOV 1

/* The joints of an open hand, fingers up, in percent of the bounding box */
static const char SKELETON[JOINTS][2] = {
	{ 50, 95 }, { 50, 65 },
	{ 30, 80 }, { 20, 70 }, { 12, 60 }, { 5, 50 },
	{ 35, 45 }, { 33, 33 }, { 31, 22 }, { 30, 10 },
	{ 50, 42 }, { 50, 28 }, { 50, 16 }, { 50, 5 },
	{ 63, 45 }, { 66, 33 }, { 68, 22 }, { 70, 12 },
	{ 75, 50 }, { 80, 40 }, { 85, 30 }, { 90, 22 },
};
#define NORMALIZED_SIZE 0.2f /* the side of a normalized hand's box, m */

/* The stand-in's one gesture pack, loaded by default */
static const char *const PACKS[] = { "default" };
static const char *const GESTURES[] = {
	"click", "fist", "full_pinch", "spreadfingers", "swipe_down", "swipe_left", "swipe_right", "swipe_up",
	"tap", "thumb_down", "thumb_up", "two_fingers_pinch_open", "v_sign", "wave",
};
#define NGESTURES (int)(sizeof GESTURES / sizeof GESTURES[0])

typedef struct Settings {
	char user[64];
	int speed[JOINTS]; /* 0 off, else 1 + JointSpeedType */
	float bounds[4];
	float smoothing;
	int mode, stabilizer, normalized, tracked, segmentation, age;
	int alerts; /* 1 << AlertType */
	int pack, gestures; /* the pack is loaded; 1 << index in GESTURES, 0 while unloaded */
} Settings;

static const Settings DEFAULTS = { .smoothing = 0.5f, .stabilizer = 1, .tracked = 1, .pack = 1 };

typedef struct Hand {
	int id, side, border, ncontours;
	int joints[2]; /* tracked, normalized joints given */
	jlong timeStamp;
	Region r; /* its mask is freed */
	float world[3], orientation[4], palm, palmWorld;
	float image[2][JOINTS][3], jworld[2][JOINTS][3], speed[JOINTS][3]; /* tracked, normalized */
	float ext[EXTREMITIES][3], extWorld[EXTREMITIES][3];
	Contour *contours;
	Image *seg;
} Hand;

typedef struct Alert {
	int label, hand;
} Alert;

/* One frame's hands and alerts, shared by the module and its outputs */
typedef struct Frame {
	Obj h;
	int number, n, nalerts;
	jlong timeStamp;
	Hand hands[MAX_HANDS];
	Alert alerts[4]; /* at most 2 for a hand, 1 for a lost one */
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
	Sub *subs; /* the alert handlers */
} HandModule;

/* A configuration (settings until ApplyChanges) or an output (the frame of its last Update) */
typedef struct Part {
	Obj h;
	HandModule *m;
	Settings s;
	Frame *f;
} Part;

static void frame_destroy(Obj *o)
{
	Frame *f = (Frame *)o;
	for (int i = 0; i < f->n; i++) {
		free_contours(f->hands[i].contours, f->hands[i].ncontours);
		obj_release((Obj *)f->hands[i].seg);
	}
}

/* A point of the hand's box at its depth there (else its mean depth) in mm, and in the world in metres */
static void point(const Image *d, const Region *r, float x, float y, float p[3], float w[3])
{
	int i = (int)(y + 0.5f) * d->width + (int)(x + 0.5f);
	p[0] = x;
	p[1] = y;
	p[2] = r->mask[i] ? ((uint16_t *)d->data)[i] : r->depth;
	image_to_camera(d->width, d->height, x, y, p[2] / 1000, w);
}

/* A hand from a region of depth image d; prev is the same hand in the previous frame, if any */
static void track(Hand *h, const Image *d, const Region *r, const Settings *s, const Hand *prev)
{
	float w[3];
	const int *ext[EXTREMITIES] = { r->closest, r->leftmost, r->rightmost, r->topmost, r->bottommost, r->centre };
	h->r = *r;
	h->timeStamp = d->timeStamp;
	h->side = r->cx < d->width / 2.0f ? SIDE_LEFT : SIDE_RIGHT;
	h->border = r->left == 0 || r->top == 0 || r->right == d->width - 1 || r->bottom == d->height - 1;
	image_to_camera(d->width, d->height, r->cx, r->cy, r->depth / 1000, h->world);
	/* the palm faces the camera: turned by yaw and pitch towards the optical centre */
	float a = atan2f(h->world[0], h->world[2]) / 2, b = -atan2f(h->world[1], hypotf(h->world[0], h->world[2])) / 2;
	float q[4] = { cosf(a) * sinf(b), sinf(a) * cosf(b), -sinf(a) * sinf(b), cosf(a) * cosf(b) };
	memcpy(h->orientation, q, sizeof q);
	h->ncontours = find_contours(r->mask, d->width, d->height, &h->contours);
	h->palm = fminf(r->right - r->left, r->bottom - r->top) / 2; /* the palm fills the box's narrower side */
	image_to_camera(d->width, d->height, r->cx + h->palm, r->cy, r->depth / 1000, w);
	h->palmWorld = w[0] - h->world[0];
	for (int i = 0; i < EXTREMITIES; i++)
		point(d, r, ext[i][0], ext[i][1], h->ext[i], h->extWorld[i]);
	h->joints[0] = s->tracked && s->mode == MODE_FULL_HAND;
	h->joints[1] = s->normalized && s->mode == MODE_FULL_HAND;
	float dt = prev ? (h->timeStamp - prev->timeStamp) / 1e7f : 0;
	for (int j = 0; j < JOINTS; j++) {
		point(d, r, r->left + SKELETON[j][0] * (r->right - r->left) / 100.0f,
				r->top + SKELETON[j][1] * (r->bottom - r->top) / 100.0f, h->image[0][j], h->jworld[0][j]);
		for (int k = 0; k < 3 && s->speed[j] && dt > 0; k++) {
			h->speed[j][k] = (h->jworld[0][j][k] - prev->jworld[0][j][k]) / dt;
			if (s->speed[j] == 1 + SPEED_ABSOLUTE)
				h->speed[j][k] = fabsf(h->speed[j][k]);
		}
		/* the same skeleton on a hand of standard size at the mass centre */
		float *n = h->jworld[1][j];
		n[0] = h->world[0] + (SKELETON[j][0] - 50) * NORMALIZED_SIZE / 100;
		n[1] = h->world[1] + (SKELETON[j][1] - 50) * NORMALIZED_SIZE / 100;
		n[2] = h->world[2];
		camera_to_image(d->width, d->height, n, h->image[1][j]);
		h->image[1][j][2] = r->depth;
	}
	if (s->segmentation) {
		h->seg = image_new(d->width, d->height, PF_Y8);
		h->seg->timeStamp = d->timeStamp;
		for (int i = 0; i < d->width * d->height; i++)
			h->seg->data[i] = r->mask[i] ? 255 : 0;
	}
}

static void fire(HandModule *m, Frame *f, int label, int hand)
{
	if (m->s.alerts & 1 << label)
		f->alerts[f->nalerts++] = (Alert) { label, hand };
}

static void fill_alert(JNIEnv *env, jobject data, const Frame *f, int i)
{
	SET_O(data, "label", "L" ALERT_TYPE ";", j_enum(env, ALERT_TYPE, f->alerts[i].label));
	SET_I(data, "handId", f->alerts[i].hand);
	SET_J(data, "timeStamp", f->timeStamp);
	SET_I(data, "frameNumber", f->number);
}

/* The hands of a depth image and the alerts of what changed since the previous frame */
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
	f->number = m->frames++;
	f->timeStamp = d->timeStamp;
	f->n = n < MAX_HANDS ? n : MAX_HANDS;
	for (int i = 0; i < f->n; i++) {
		Hand *h = &f->hands[i];
		const Hand *was = i < pn ? &prev->hands[i] : 0;
		h->id = was ? was->id : ++m->nextId;
		track(h, d, &r[i], &m->s, was);
		if (!was)
			fire(m, f, ALERT_DETECTED, h->id);
		if (h->border != (was && was->border))
			fire(m, f, h->border ? ALERT_OUT_OF_BORDERS : ALERT_INSIDE_BORDERS, h->id);
	}
	for (int i = f->n; i < pn; i++)
		fire(m, f, ALERT_NOT_DETECTED, prev->hands[i].id);
	free_regions(r, n);
	obj_release((Obj *)prev);
	m->latest = f;
	for (int i = 0; i < f->nalerts; i++)
		for (Sub *s = m->subs; s; s = s->next) {
			fill_alert(env, s->data, f, i);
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
	free_subs(m->subs);
}

Obj *hand_create(Obj *session)
{
	HandModule *m = (HandModule *)obj_new(CUID_HAND, sizeof(HandModule), module_destroy);
	m->v.h.process = process;
	m->v.streams = ST_DEPTH;
	m->s = DEFAULTS;
	return &m->v.h;
}

/* PXCMHandModule */

static void part_destroy(Obj *o)
{
	obj_release((Obj *)((Part *)o)->m);
	obj_release((Obj *)((Part *)o)->f);
}

static void part_new(JNIEnv *env, jlong instance, int kind, jobject data)
{
	Part *p = (Part *)obj_new(kind, sizeof(Part), part_destroy);
	p->m = PTR(HandModule, instance);
	p->m->v.h.refs++;
	p->s = p->m->s;
	SET_J(data, "longValue", J(p));
}

JF(void, PXCMHandModule_PXCMHandModule_1CreateActiveConfiguration)(JNIEnv *env, jclass c, jlong instance, jobject data)
{
	part_new(env, instance, CUID_HAND_CONFIGURATION, data);
}

JF(void, PXCMHandModule_PXCMHandModule_1CreateOutput)(JNIEnv *env, jclass c, jlong instance, jobject data)
{
	part_new(env, instance, CUID_HAND_DATA, data);
}

/* A native that answers a value */
#define VALUE(FN, ret, name, value, ...) \
	FN(ret, name)(JNIEnv *env, jclass c, jlong instance, ##__VA_ARGS__) \
	{ \
		return value; \
	}

/* PXCMHandConfiguration: changes take effect on ApplyChanges, except the handlers */

#define CONFIG(ret, name) JF(ret, PXCMHandConfiguration_PXCMHandConfiguration_1##name)
#define SETTINGS (&PTR(Part, instance)->s)
#define MODULE (PTR(Part, instance)->m)
#define OK j_status(env, STS_NO_ERROR)
#define FOUND(found) j_status(env, (found) ? STS_NO_ERROR : STS_ITEM_UNAVAILABLE)

/* A configuration native that answers NO_ERROR */
#define SETTER(name, statement, ...) \
	CONFIG(jobject, name)(JNIEnv *env, jclass c, jlong instance, ##__VA_ARGS__) \
	{ \
		statement; \
		return OK; \
	}

/* A Set/Query pair; Set takes the values that pass the check */
#define PAIR(Set, Query, field, type, check) \
	CONFIG(jobject, Set)(JNIEnv *env, jclass c, jlong instance, type value) \
	{ \
		if (!(check)) \
			return j_status(env, STS_PARAM_UNSUPPORTED); \
		SETTINGS->field = value; \
		return OK; \
	} \
	VALUE(CONFIG, type, Query, SETTINGS->field)

SETTER(ApplyChanges, MODULE->s = *SETTINGS)
SETTER(RestoreDefaults, *SETTINGS = DEFAULTS)
SETTER(Update, *SETTINGS = MODULE->s)

/* Hands are found anew, with new ids */
CONFIG(jobject, ResetTracking)(JNIEnv *env, jclass c, jlong instance)
{
	obj_release((Obj *)MODULE->latest);
	MODULE->latest = 0;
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

VALUE(CONFIG, jstring, QueryUserName, (*env)->NewStringUTF(env, SETTINGS->user))
SETTER(EnableJointSpeed, SETTINGS->speed[c_enum(env, joint)] = 1 + c_enum(env, type), jobject joint, jobject type,
		jint threshold)
SETTER(DisableJointSpeed, SETTINGS->speed[c_enum(env, joint)] = 0, jobject joint)

SETTER(SetTrackingBounds, memcpy(SETTINGS->bounds, (float[]) { x, y, z, radius }, sizeof SETTINGS->bounds), jfloat x,
		jfloat y, jfloat z, jfloat radius)

CONFIG(jobject, QueryTrackingBounds)(JNIEnv *env, jclass c, jlong instance, jobject x, jobject y, jobject z,
		jobject radius)
{
	jobject out[4] = { x, y, z, radius };
	for (int i = 0; i < 4; i++)
		SET_F(out[i], "floatValue", SETTINGS->bounds[i]);
	return OK;
}

SETTER(SetTrackingMode, SETTINGS->mode = c_enum(env, mode), jobject mode)
VALUE(CONFIG, jobject, QueryTrackingMode, j_enum(env, "intel/rssdk/PXCMHandData$TrackingModeType", SETTINGS->mode))

VALUE(CONFIG, jboolean, IsTrackingModeEnabled, SETTINGS->mode == c_enum(env, mode), jobject mode)

PAIR(SetSmoothingValue, QuerySmoothingValue, smoothing, jfloat, value >= 0 && value <= 1)
PAIR(SetDefaultAge, QueryDefaultAge, age, jint, value >= 0)
PAIR(EnableStabilizer, IsStabilizerEnabled, stabilizer, jboolean, 1)
PAIR(EnableNormalizedJoints, IsNormalizedJointsEnabled, normalized, jboolean, 1)
PAIR(EnableSegmentationImage, IsSegmentationImageEnabled, segmentation, jboolean, 1)
PAIR(EnableTrackedJoints, IsTrackedJointsEnabled, tracked, jboolean, 1)

SETTER(EnableAlert, SETTINGS->alerts |= 1 << c_enum(env, type), jobject type)
SETTER(DisableAlert, SETTINGS->alerts &= ~(1 << c_enum(env, type)), jobject type)
SETTER(EnableAllAlerts, SETTINGS->alerts = ~0)
SETTER(DisableAllAlerts, SETTINGS->alerts = 0)

VALUE(CONFIG, jboolean, IsAlertEnabled, (SETTINGS->alerts >> c_enum(env, type)) & 1, jobject type)

static jobject subscribe(JNIEnv *env, HandModule *m, jobject handler, jobject data)
{
	if (!handler)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	Sub *s = malloc(sizeof(Sub));
	(*env)->GetJavaVM(env, &vm);
	*s = (Sub) { (*env)->NewGlobalRef(env, handler), (*env)->NewGlobalRef(env, data), m->subs };
	m->subs = s;
	return OK;
}

static jobject unsubscribe(JNIEnv *env, HandModule *m, jobject handler)
{
	for (Sub **list = &m->subs; *list; list = &(*list)->next)
		if ((*env)->IsSameObject(env, (*list)->handler, handler)) {
			Sub *s = *list;
			*list = s->next;
			s->next = 0;
			free_subs(s);
			return OK;
		}
	return FOUND(0);
}

VALUE(CONFIG, jobject, SubscribeAlert, subscribe(env, MODULE, handler, data), jobject handler, jobject data)
VALUE(CONFIG, jobject, UnsubscribeAlert, unsubscribe(env, MODULE, handler), jobject handler)
/* No gesture fires: their handlers are never called */
VALUE(CONFIG, jobject, SubscribeGesture, OK, jobject handler, jobject data)
VALUE(CONFIG, jobject, UnsubscribeGesture, OK, jobject handler)

/* The index of a name in a list of n, else -1 */
static int find(JNIEnv *env, jstring name, const char *const *names, int n)
{
	if (!name)
		return -1;
	const char *s = (*env)->GetStringUTFChars(env, name, 0);
	int i = 0;
	while (i < n && strcmp(s, names[i]))
		i++;
	(*env)->ReleaseStringUTFChars(env, name, s);
	return i < n ? i : -1;
}

/* Loads or unloads a pack; unloading disables its gestures */
static jobject load(JNIEnv *env, Settings *s, jstring name, int on)
{
	int found = find(env, name, PACKS, 1) == 0;
	if (found) {
		s->pack = on;
		s->gestures = on ? s->gestures : 0;
	}
	return FOUND(found);
}

static jobject enable(JNIEnv *env, Settings *s, jstring name, int on)
{
	int i = s->pack ? find(env, name, GESTURES, NGESTURES) : -1;
	if (i >= 0)
		s->gestures = on ? s->gestures | 1 << i : s->gestures & ~(1 << i);
	return FOUND(i >= 0);
}

VALUE(CONFIG, jobject, LoadGesturePack, load(env, SETTINGS, name, 1), jstring name)
VALUE(CONFIG, jobject, UnloadGesturePack, load(env, SETTINGS, name, 0), jstring name)

SETTER(UnloadAllGesturesPacks, SETTINGS->pack = SETTINGS->gestures = 0)
VALUE(CONFIG, jint, QueryGesturesTotalNumber, SETTINGS->pack ? NGESTURES : 0)

CONFIG(jobject, QueryGestureNameByIndex)(JNIEnv *env, jclass c, jlong instance, jint index, jobjectArray name)
{
	int found = SETTINGS->pack && index >= 0 && index < NGESTURES;
	if (found)
		(*env)->SetObjectArrayElement(env, name, 0, (*env)->NewStringUTF(env, GESTURES[index]));
	return FOUND(found);
}

VALUE(CONFIG, jobject, EnableGesture, enable(env, SETTINGS, name, 1), jstring name, jboolean continuous)
VALUE(CONFIG, jobject, DisableGesture, enable(env, SETTINGS, name, 0), jstring name)

SETTER(EnableAllGestures, SETTINGS->gestures = SETTINGS->pack ? (1 << NGESTURES) - 1 : 0, jboolean continuous)

SETTER(DisableAllGestures, SETTINGS->gestures = 0)

CONFIG(jboolean, IsGestureEnabled)(JNIEnv *env, jclass c, jlong instance, jstring name)
{
	int i = find(env, name, GESTURES, NGESTURES);
	return i >= 0 && (SETTINGS->gestures >> i & 1);
}

/* PXCMHandData: what the module found in the frame of the last Update */

#define DATA(ret, name) JF(ret, PXCMHandData_PXCMHandData_1##name)
#define FRAME (PTR(Part, instance)->f)

DATA(jobject, Update)(JNIEnv *env, jclass c, jlong instance)
{
	obj_release((Obj *)FRAME);
	if ((FRAME = MODULE->latest))
		FRAME->h.refs++;
	return j_status(env, FRAME ? STS_NO_ERROR : STS_DATA_UNAVAILABLE);
}

VALUE(DATA, jint, QueryNumberOfHands, FRAME ? FRAME->n : 0)

/* A hand's key in an AccessOrderType (ids grow with time) */
static float order_key(const Hand *h, int order)
{
	float keys[] = { h->id, h->id, h->r.depth, h->r.cx, -h->r.cx, h->id };
	return keys[order];
}

/* The index-th hand in an order (of two at most) into a PXCMBoxedData: id and address */
static jobject hand_by_order(JNIEnv *env, Frame *f, jobject order, int index, jobject data)
{
	if (!f || index < 0 || index >= f->n)
		return FOUND(0);
	int o = c_enum(env, order), swap = f->n == 2 && order_key(&f->hands[1], o) < order_key(&f->hands[0], o);
	SET_I(data, "intValue", f->hands[index ^ swap].id);
	SET_J(data, "longValue", J(&f->hands[index ^ swap]));
	return OK;
}

VALUE(DATA, jobject, QueryHandId, hand_by_order(env, FRAME, order, index, data), jobject order, jint index,
		jobject data)
VALUE(DATA, jobject, QueryHandData, hand_by_order(env, FRAME, order, index, data), jobject order, jint index,
		jobject data)

DATA(jobject, QueryHandDataById)(JNIEnv *env, jclass c, jlong instance, jint id, jobject data)
{
	for (int i = 0; FRAME && i < FRAME->n; i++)
		if (FRAME->hands[i].id == id) {
			SET_J(data, "longValue", J(&FRAME->hands[i]));
			return OK;
		}
	return FOUND(0);
}

VALUE(DATA, jint, QueryFiredAlertsNumber, FRAME ? FRAME->nalerts : 0)

DATA(jobject, QueryFiredAlertData)(JNIEnv *env, jclass c, jlong instance, jint index, jobject data)
{
	int found = FRAME && index >= 0 && index < FRAME->nalerts;
	if (found)
		fill_alert(env, data, FRAME, index);
	return FOUND(found);
}

/* The first alert of a type fired by a hand (any hand for id -1) */
static jboolean alert_fired(JNIEnv *env, Frame *f, jobject type, int hand, jobject data)
{
	for (int i = 0; f && i < f->nalerts; i++)
		if (f->alerts[i].label == c_enum(env, type) && (hand < 0 || f->alerts[i].hand == hand)) {
			fill_alert(env, data, f, i);
			return 1;
		}
	return 0;
}

VALUE(DATA, jboolean, IsAlertFired, alert_fired(env, FRAME, type, -1, data), jobject type, jobject data)
VALUE(DATA, jboolean, IsAlertFiredByHand, alert_fired(env, FRAME, type, hand, data), jobject type, jint hand,
		jobject data)
VALUE(DATA, jint, QueryFiredGesturesNumber, 0)
VALUE(DATA, jobject, QueryFiredGestureData, FOUND(0), jint index, jobject data)
VALUE(DATA, jboolean, IsGestureFired, 0, jstring name, jobject data)
VALUE(DATA, jboolean, IsGestureFiredByHand, 0, jstring name, jint hand, jobject data)

/* PXCMHandData.IHand */

#define IHAND(ret, name) JF(ret, PXCMHandData_00024IHand_PXCMHandData_1IHand_1##name)
#define HAND PTR(Hand, instance)

/* x, y, z, w (the first n) of o, or of its PXCMPoint3DF32 (n 3) or PXCMPoint4DF32 (n 4) field */
static void set_point(JNIEnv *env, jobject o, const char *name, const float *v, int n)
{
	static const char *const xyzw[] = { "x", "y", "z", "w" };
	jobject p = name ? GET_O(o, name, n == 4 ? "Lintel/rssdk/PXCMPoint4DF32;" : "Lintel/rssdk/PXCMPoint3DF32;") : o;
	for (int i = 0; i < n; i++)
		SET_F(p, xyzw[i], v[i]);
}

/* No users told apart; calibration, openness and finger folding need a hand model */
VALUE(IHAND, jint, QueryUniqueId, HAND->id)
VALUE(IHAND, jint, QueryUserId, 0)
VALUE(IHAND, jlong, QueryTimeStamp, HAND->timeStamp)
VALUE(IHAND, jboolean, IsCalibrated, 0)
VALUE(IHAND, jint, QueryOpenness, 0)

VALUE(IHAND, jobject, QueryFingerData, OK, jobject type, jobject data)

VALUE(IHAND, jobject, QueryBodySide, j_enum(env, "intel/rssdk/PXCMHandData$BodySideType", HAND->side))

IHAND(void, QueryBoundingBoxImage)(JNIEnv *env, jclass c, jlong instance, jobject box)
{
	SET_I(box, "x", HAND->r.left);
	SET_I(box, "y", HAND->r.top);
	SET_I(box, "w", HAND->r.right - HAND->r.left + 1);
	SET_I(box, "h", HAND->r.bottom - HAND->r.top + 1);
}

IHAND(void, QueryMassCenterImage)(JNIEnv *env, jclass c, jlong instance, jobject centre)
{
	set_point(env, centre, 0, (float[]) { HAND->r.cx, HAND->r.cy }, 2);
}

IHAND(void, QueryMassCenterWorld)(JNIEnv *env, jclass c, jlong instance, jobject centre)
{
	set_point(env, centre, 0, HAND->world, 3);
}

IHAND(void, QueryPalmOrientation)(JNIEnv *env, jclass c, jlong instance, jobject q)
{
	set_point(env, q, 0, HAND->orientation, 4);
}

VALUE(IHAND, jfloat, QueryPalmRadiusImage, HAND->palm)
VALUE(IHAND, jfloat, QueryPalmRadiusWorld, HAND->palmWorld)
VALUE(IHAND, jint, QueryTrackingStatus, HAND->border ? STATUS_OUT_OF_FOV : 0)

IHAND(jobject, QueryExtremityPoint)(JNIEnv *env, jclass c, jlong instance, jobject type, jobject data)
{
	int i = c_enum(env, type);
	set_point(env, data, "pointImage", HAND->ext[i], 3);
	set_point(env, data, "pointWorld", HAND->extWorld[i], 3);
	return OK;
}

/* A tracked joint (n 0) or a joint of the normalized hand (n 1), which stands still */
static jobject joint(JNIEnv *env, const Hand *h, int n, jobject type, jobject data)
{
	static const float identity[4] = { 0, 0, 0, 1 }, still[3];
	int j = c_enum(env, type);
	if (!h->joints[n])
		return j_status(env, STS_DATA_UNAVAILABLE);
	SET_I(data, "confidence", 100);
	set_point(env, data, "positionImage", h->image[n][j], 3);
	set_point(env, data, "positionWorld", h->jworld[n][j], 3);
	set_point(env, data, "speed", n ? still : h->speed[j], 3);
	set_point(env, data, "localRotation", identity, 4);
	set_point(env, data, "globalOrientation", h->orientation, 4);
	return OK;
}

VALUE(IHAND, jobject, QueryTrackedJoint, joint(env, HAND, 0, type, data), jobject type, jobject data)
VALUE(IHAND, jobject, QueryNormalizedJoint, joint(env, HAND, 1, type, data), jobject type, jobject data)

IHAND(jobject, QuerySegmentationImage)(JNIEnv *env, jclass c, jlong instance, jobject data)
{
	if (HAND->seg)
		SET_J(data, "longValue", J(HAND->seg));
	return j_status(env, HAND->seg ? STS_NO_ERROR : STS_DATA_UNAVAILABLE);
}

VALUE(IHAND, jboolean, HasTrackedJoints, HAND->joints[0])
VALUE(IHAND, jboolean, HasNormalizedJoints, HAND->joints[1])
VALUE(IHAND, jboolean, HasSegmentationImage, HAND->seg != 0)
VALUE(IHAND, jint, QueryNumberOfContours, HAND->ncontours)

IHAND(jobject, QueryContour)(JNIEnv *env, jclass c, jlong instance, jint index, jobject data)
{
	int found = index >= 0 && index < HAND->ncontours;
	if (found)
		SET_J(data, "longValue", J(&HAND->contours[index]));
	return FOUND(found);
}

/* PXCMHandData.IContour: one contour of a hand, its points in order */

#define ICONTOUR(ret, name) JF(ret, PXCMHandData_00024IContour_PXCMHandData_1IContour_1##name)
#define CONTOUR PTR(Contour, instance)

ICONTOUR(jobject, QueryPoints)(JNIEnv *env, jobject self, jlong instance, jobjectArray points)
{
	jclass cls = (*env)->FindClass(env, "intel/rssdk/PXCMPointI32");
	int n = (*env)->GetArrayLength(env, points);
	for (int i = 0; i < n && i < CONTOUR->n; i++) {
		jobject p = (*env)->AllocObject(env, cls);
		(*env)->SetObjectArrayElement(env, points, i, p);
		SET_I(p, "x", CONTOUR->points[2 * i]);
		SET_I(p, "y", CONTOUR->points[2 * i + 1]);
	}
	return OK;
}

VALUE(ICONTOUR, jboolean, IsOuter, CONTOUR->outer)
VALUE(ICONTOUR, jint, QuerySize, CONTOUR->n)
