/*
 * Part of the stand-in for the SDK's native runtime (libpxcclr.jni64), not the runtime itself:
 * face tracking (PXCMFaceModule, PXCMFaceConfiguration, PXCMFaceData). Each near region of the depth
 * image is a face; expressions and heart rate are never detected (see the README).
 */
#include <math.h>
#include "pxc.h"

#define CUID_FACE_CONFIGURATION 1195787078
#define CUID_FACE_DATA 0x54414446
#define MAX_FACES 64
#define MARKS 32

#define ALERT_TYPE "intel/rssdk/PXCMFaceData$AlertData$AlertType"
#define REGISTRATION_MODE "intel/rssdk/PXCMFaceConfiguration$RecognitionConfiguration$RecognitionRegistrationMode"

enum { ALERT_NEW, ALERT_OUT_OF_FOV, ALERT_BACK_TO_FOV, ALERT_LOST = 5 };
enum { REGISTRATION_CONTINUOUS, REGISTRATION_ON_DEMAND };

/* One landmark per named LandmarkType (ordinal i + 1): its place in the face box in percent, its group */
static const struct { char x, y, group; } marks[MARKS] = {
	{ 30, 38, 2 }, { 70, 38, 1 },
	{ 30, 34, 2 }, { 30, 42, 2 }, { 24, 38, 2 }, { 36, 38, 2 },
	{ 70, 34, 1 }, { 70, 42, 1 }, { 64, 38, 1 }, { 76, 38, 1 },
	{ 30, 28, 4 }, { 22, 30, 4 }, { 38, 29, 4 },
	{ 70, 28, 8 }, { 62, 29, 8 }, { 78, 30, 8 },
	{ 50, 58, 16 }, { 50, 40, 16 }, { 50, 64, 16 }, { 44, 60, 16 }, { 56, 60, 16 },
	{ 36, 76, 32 }, { 64, 76, 32 },
	{ 50, 72, 32 }, { 42, 73, 32 }, { 58, 73, 32 },
	{ 50, 81, 32 }, { 42, 80, 32 }, { 58, 80, 32 },
	{ 10, 20, 64 }, { 90, 20, 64 }, { 50, 97, 64 },
};

/* What ApplyChanges hands to the module; a maximum of 0 leaves the count of faces open */
typedef struct FaceSettings {
	int mode;
	int detection, landmarks, pose, maxDetection, maxLandmarks, maxPose;
	int expressions, expressionMask, recognition, accuracy, registration, pulse;
	int alerts; /* 1 << AlertType ordinal */
} FaceSettings;

static const FaceSettings defaults = { .mode = 1 /* FACE_MODE_COLOR_PLUS_DEPTH */, .detection = 1, .landmarks = 1, .pose = 1,
	.registration = REGISTRATION_ON_DEMAND };

struct FaceOutput;

typedef struct Face {
	struct FaceOutput *out; /* the output that holds it, 0 in the module's own frame */
	int id, border, rect[4];
	float depth, angles[2], quaternion[4], head[3], image[MARKS][2], world[MARKS][3];
	double matrix[9];
} Face;

typedef struct FaceFrame {
	FaceSettings s;
	jlong timeStamp;
	int faces, alerts;
	Face face[MAX_FACES];
	struct { int label, id; } alert[2 * MAX_FACES];
} FaceFrame;

typedef struct Storage {
	char *name;
	int maxUsers, persistent;
	struct Storage *next;
} Storage;

typedef struct FaceModule {
	VideoModule v;
	FaceSettings s;
	FaceFrame *frame; /* the last frame processed, 0 before the first */
	int nextId;
	int users, nextUser, (*db)[2]; /* the recognition database: user id and face id */
	Storage *storages, *storage;
	JavaVM *vm;
	int handlers;
	jobject (*handler)[2]; /* global references: a handler and its AlertData */
} FaceModule;

/* A configuration and an output both start with Obj and the module */
typedef struct FaceConfiguration {
	Obj h;
	FaceModule *module;
	FaceSettings s;
} FaceConfiguration;

typedef struct FaceOutput {
	Obj h;
	FaceModule *module;
	FaceFrame frame;
} FaceOutput;

/* A face from a region of the depth image; its rectangle and landmarks in the coordinates of target */
static void face_of(Face *face, const Region *r, const Image *depth, const Image *target)
{
	int w = depth->width, h = depth->height, bw = r->right + 1 - r->left, bh = r->bottom + 1 - r->top;
	float sx = (float)target->width / w, sy = (float)target->height / h;
	/* the rectangle holds the region and its border, the first pixels out, where the face's edge lies */
	face->rect[0] = fmaxf(floorf((r->left - 1) * sx), 0);
	face->rect[1] = fmaxf(floorf((r->top - 1) * sy), 0);
	face->rect[2] = fminf(ceilf((r->right + 1) * sx), target->width - 1) + 1 - face->rect[0];
	face->rect[3] = fminf(ceilf((r->bottom + 1) * sy), target->height - 1) + 1 - face->rect[1];
	face->depth = r->depth;
	face->border = r->left == 0 || r->top == 0 || r->right == w - 1 || r->bottom == h - 1;
	for (int k = 0; k < MARKS; k++) {
		float u = r->left + bw * marks[k].x / 100.0f, v = r->top + bh * marks[k].y / 100.0f;
		int p = (int)v * w + (int)u, z = ((const uint16_t *)(depth->data + (int)v * depth->pitch))[(int)u];
		image_to_camera(w, h, u, v, r->mask[p] ? z : r->depth, face->world[k]);
		face->image[k][0] = u * sx;
		face->image[k][1] = v * sy;
	}
	/* the pose: yaw and pitch are the angles of the mass centre off the optical axis, roll 0 */
	image_to_camera(w, h, r->cx, r->cy, r->depth, face->head);
	float a = atan2f(face->head[0], face->head[2]), b = atan2f(face->head[1], face->head[2]);
	float sa = sinf(a), ca = cosf(a), sb = sinf(b), cb = cosf(b);
	face->angles[0] = a * 180 / (float)M_PI;
	face->angles[1] = b * 180 / (float)M_PI;
	/* yaw about y after pitch about x: q = q(yaw) q(pitch), R = Ry Rx */
	float sa2 = sinf(a / 2), ca2 = cosf(a / 2), sb2 = sinf(b / 2), cb2 = cosf(b / 2);
	float q[4] = { ca2 * sb2, sa2 * cb2, -sa2 * sb2, ca2 * cb2 };
	double m[9] = { ca, sa * sb, sa * cb, 0, cb, -sb, -sa, ca * sb, ca * cb };
	memcpy(face->quaternion, q, sizeof q);
	memcpy(face->matrix, m, sizeof m);
}

/* The user registered with a face, -1 for none */
static int user_of(const FaceModule *m, int face)
{
	for (int i = 0; i < m->users; i++)
		if (m->db[i][1] == face)
			return m->db[i][0];
	return -1;
}

static int register_user(FaceModule *m, int face)
{
	int user = user_of(m, face);
	if (user >= 0)
		return user;
	if (m->storage && m->storage->maxUsers && m->users >= m->storage->maxUsers)
		return -1;
	m->db = realloc(m->db, (m->users + 1) * sizeof *m->db);
	m->db[m->users][0] = user = m->nextUser++;
	m->db[m->users++][1] = face;
	return user;
}

/* Drops the database entries whose column col (0 user, 1 face) holds value */
static void unregister(FaceModule *m, int col, int value)
{
	int n = 0;
	for (int i = 0; i < m->users; i++)
		if (m->db[i][col] != value)
			memcpy(m->db[n++], m->db[i], sizeof *m->db);
	m->users = n;
}

static void alert(FaceFrame *f, int label, int id)
{
	if (f->s.alerts & 1 << label) {
		f->alert[f->alerts].label = label;
		f->alert[f->alerts++].id = id;
	}
}

static void fill_alert(JNIEnv *env, jobject data, const FaceFrame *f, int i)
{
	SET_O(data, "label", "L" ALERT_TYPE ";", j_enum(env, ALERT_TYPE, f->alert[i].label));
	SET_J(data, "timeStamp", f->timeStamp);
	SET_I(data, "faceId", f->alert[i].id);
}

/* Ids stay with the faces by order; alerts fire on what changed since the last frame */
static void track(FaceModule *m, const FaceFrame *last, FaceFrame *f)
{
	int seen = last ? last->faces : 0;
	for (int i = 0; i < f->faces; i++) {
		Face *face = &f->face[i];
		if (i < seen) {
			face->id = last->face[i].id;
			if (face->border != last->face[i].border)
				alert(f, face->border ? ALERT_OUT_OF_FOV : ALERT_BACK_TO_FOV, face->id);
		} else {
			face->id = m->nextId++;
			alert(f, ALERT_NEW, face->id);
			if (face->border)
				alert(f, ALERT_OUT_OF_FOV, face->id);
		}
	}
	for (int i = f->faces; i < seen; i++)
		alert(f, ALERT_LOST, last->face[i].id);
}

static void face_process(JNIEnv *env, Obj *self, Image **images)
{
	FaceModule *m = (FaceModule *)self;
	Image *color = images[0], *depth = images[1] && images[1]->format == PF_DEPTH ? images[1] : 0;
	FaceFrame *f = calloc(1, sizeof *f);
	Region *r = 0;
	int n = depth ? find_regions(depth, 1000, 10, &r) : 0;
	int max = m->s.maxDetection && m->s.maxDetection < MAX_FACES ? m->s.maxDetection : MAX_FACES;
	f->s = m->s;
	f->timeStamp = depth ? depth->timeStamp : color ? color->timeStamp : 0;
	f->faces = n < max ? n : max;
	for (int i = 0; i < f->faces; i++)
		face_of(&f->face[i], &r[i], depth, color ? color : depth);
	free_regions(r, n);
	track(m, m->frame, f);
	free(m->frame);
	m->frame = f;
	if (f->s.recognition && f->s.registration == REGISTRATION_CONTINUOUS)
		for (int i = 0; i < f->faces; i++)
			register_user(m, f->face[i].id);
	for (int i = 0; i < f->alerts; i++)
		for (int k = 0; k < m->handlers; k++) {
			jobject *h = m->handler[k];
			fill_alert(env, h[1], f, i);
			(*env)->CallVoidMethod(env, h[0], (*env)->GetMethodID(env, (*env)->GetObjectClass(env, h[0]),
					"OnFiredAlert", "(Lintel/rssdk/PXCMFaceData$AlertData;)V"), h[1]);
		}
}

static void face_destroy(Obj *o)
{
	FaceModule *m = (FaceModule *)o;
	JNIEnv *env;
	if (m->vm && (*m->vm)->GetEnv(m->vm, (void **)&env, JNI_VERSION_1_6) == JNI_OK)
		for (int k = 0; k < m->handlers; k++) {
			(*env)->DeleteGlobalRef(env, m->handler[k][0]);
			(*env)->DeleteGlobalRef(env, m->handler[k][1]);
		}
	while (m->storages) {
		Storage *s = m->storages;
		m->storages = s->next;
		free(s->name);
		free(s);
	}
	free(m->handler);
	free(m->db);
	free(m->frame);
}

Obj *face_create(Obj *session)
{
	FaceModule *m = (FaceModule *)obj_new(CUID_FACE, sizeof(FaceModule), face_destroy);
	m->v.h.process = face_process;
	m->v.streams = ST_COLOR | ST_DEPTH;
	m->s = defaults;
	m->nextUser = 1;
	return &m->v.h;
}

static void release_module(Obj *o)
{
	obj_release(&((FaceConfiguration *)o)->module->v.h);
}

/* A configuration or an output, which holds a reference to the module */
static void *part_new(jlong instance, int kind, size_t size)
{
	FaceConfiguration *p = (FaceConfiguration *)obj_new(kind, size, release_module);
	p->module = PTR(FaceModule, instance);
	p->module->v.h.refs++;
	return p;
}

JF(void, PXCMFaceModule_PXCMFaceModule_1CreateActiveConfiguration)(JNIEnv *env, jclass c, jlong instance,
		jobject result)
{
	FaceConfiguration *cfg = part_new(instance, CUID_FACE_CONFIGURATION, sizeof *cfg);
	cfg->s = cfg->module->s;
	SET_J(result, "longValue", J(cfg));
}

JF(void, PXCMFaceModule_PXCMFaceModule_1CreateOutput)(JNIEnv *env, jclass c, jlong instance, jobject result)
{
	SET_J(result, "longValue", J(part_new(instance, CUID_FACE_DATA, sizeof(FaceOutput))));
}

/* PXCMFaceConfiguration and its parts, whose instance is the configuration's */
#define CFG(ret, name) JF(ret, PXCMFaceConfiguration_PXCMFaceConfiguration_1##name)
#define CPART(ret, part, name) \
	JF(ret, PXCMFaceConfiguration_00024##part##Configuration_PXCMFaceConfiguration_1##part##Configuration_1##name)
#define SETTINGS (&PTR(FaceConfiguration, instance)->s)
#define MODULE (PTR(FaceConfiguration, instance)->module)
#define OK j_status(env, STS_NO_ERROR)

/* A part's Enable and Disable, and the configuration's query for it */
#define SWITCH(part, flag) \
	CPART(void, part, Enable)(JNIEnv *env, jclass c, jlong instance) \
	{ \
		SETTINGS->flag = 1; \
	} \
	CPART(void, part, Disable)(JNIEnv *env, jclass c, jlong instance) \
	{ \
		SETTINGS->flag = 0; \
	} \
	CFG(jlong, Query##part)(JNIEnv *env, jclass c, jlong instance) \
	{ \
		return instance; \
	}
SWITCH(Expressions, expressions)
SWITCH(Recognition, recognition)
SWITCH(Pulse, pulse)

/* The properties of the expressions and pulse parts */
#define PROPERTIES(part, flag) \
	CPART(void, part, Get##part##Properties)(JNIEnv *env, jclass c, jlong instance, jobject properties) \
	{ \
		SET_Z(properties, "isEnabled", SETTINGS->flag); \
		SET_I(properties, "maxTrackedFaces", SETTINGS->maxDetection); \
	}
PROPERTIES(Expressions, expressions)
PROPERTIES(Pulse, pulse)

CPART(void, Expressions, EnableAllExpressions)(JNIEnv *env, jclass c, jlong instance)
{
	SETTINGS->expressionMask = (1 << 22) - 1;
}

CPART(void, Expressions, DisableAllExpressions)(JNIEnv *env, jclass c, jlong instance)
{
	SETTINGS->expressionMask = 0;
}

CPART(jobject, Expressions, EnableExpression)(JNIEnv *env, jclass c, jlong instance, jobject expression)
{
	SETTINGS->expressionMask |= 1 << c_enum(env, expression);
	return OK;
}

CPART(void, Expressions, DisableExpression)(JNIEnv *env, jclass c, jlong instance, jobject expression)
{
	SETTINGS->expressionMask &= ~(1 << c_enum(env, expression));
}

CPART(jboolean, Expressions, IsExpressionEnabled)(JNIEnv *env, jclass c, jlong instance, jobject expression)
{
	return SETTINGS->expressionMask >> c_enum(env, expression) & 1;
}

CPART(void, Recognition, SetAccuracyThreshold)(JNIEnv *env, jclass c, jlong instance, jint threshold)
{
	SETTINGS->accuracy = threshold;
}

CPART(jint, Recognition, GetAccuracyThreshold)(JNIEnv *env, jclass c, jlong instance)
{
	return SETTINGS->accuracy;
}

CPART(void, Recognition, SetRegistrationMode)(JNIEnv *env, jclass c, jlong instance, jobject mode)
{
	SETTINGS->registration = c_enum(env, mode);
}

CPART(jobject, Recognition, GetRegistrationMode)(JNIEnv *env, jclass c, jlong instance)
{
	return j_enum(env, REGISTRATION_MODE, SETTINGS->registration);
}

CPART(void, Recognition, GetRecognitionProperties)(JNIEnv *env, jclass c, jlong instance, jobject properties)
{
	SET_Z(properties, "isEnabled", SETTINGS->recognition);
	SET_I(properties, "accuracyThreshold", SETTINGS->accuracy);
	SET_O(properties, "registrationMode", "L" REGISTRATION_MODE ";", j_enum(env, REGISTRATION_MODE, SETTINGS->registration));
}

/* Where the storage named is in the module's list, or the end of the list */
static Storage **storage_of(JNIEnv *env, FaceModule *m, jstring name)
{
	Storage **s = &m->storages;
	const char *n = name ? (*env)->GetStringUTFChars(env, name, 0) : 0;
	while (*s && (!n || strcmp((*s)->name, n)))
		s = &(*s)->next;
	if (n)
		(*env)->ReleaseStringUTFChars(env, name, n);
	return s;
}

/* Takes a storage's description: the status ordinal */
static int describe(JNIEnv *env, Storage *s, jobject desc)
{
	if (!desc || GET_I(desc, "maxUsers") < 0)
		return STS_PARAM_UNSUPPORTED;
	s->maxUsers = GET_I(desc, "maxUsers");
	s->persistent = GET_Z(desc, "isPersistent");
	return STS_NO_ERROR;
}

CPART(jobject, Recognition, CreateStorage)(JNIEnv *env, jclass c, jlong instance, jstring name, jobject desc)
{
	Storage **p = storage_of(env, MODULE, name), s = { 0 };
	if (!name || *p || describe(env, &s, desc) != STS_NO_ERROR)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	const char *n = (*env)->GetStringUTFChars(env, name, 0);
	s.name = strdup(n);
	(*env)->ReleaseStringUTFChars(env, name, n);
	*p = memcpy(malloc(sizeof s), &s, sizeof s);
	return OK;
}

CPART(jobject, Recognition, SetStorage)(JNIEnv *env, jclass c, jlong instance, jstring name, jobject desc)
{
	Storage *s = *storage_of(env, MODULE, name);
	return j_status(env, s ? describe(env, s, desc) : STS_ITEM_UNAVAILABLE);
}

CPART(jobject, Recognition, UseStorage)(JNIEnv *env, jclass c, jlong instance, jstring name)
{
	Storage *s = *storage_of(env, MODULE, name);
	if (s)
		MODULE->storage = s;
	return s ? OK : j_status(env, STS_ITEM_UNAVAILABLE);
}

CPART(jobject, Recognition, QueryActiveStorage)(JNIEnv *env, jclass c, jlong instance, jobject desc)
{
	Storage *s = MODULE->storage;
	if (!s)
		return j_status(env, STS_DATA_UNAVAILABLE);
	SET_I(desc, "maxUsers", s->maxUsers);
	SET_Z(desc, "isPersistent", s->persistent);
	return OK;
}

CPART(jobject, Recognition, DeleteStorage)(JNIEnv *env, jclass c, jlong instance, jstring name)
{
	Storage **p = storage_of(env, MODULE, name), *s = *p;
	if (!s)
		return j_status(env, STS_ITEM_UNAVAILABLE);
	*p = s->next;
	if (MODULE->storage == s)
		MODULE->storage = 0;
	free(s->name);
	free(s);
	return OK;
}

/* The database as QueryDatabaseBuffer gives it: a user id and a face id a user, 32-bit each */
CPART(void, Recognition, SetDatabaseBuffer)(JNIEnv *env, jclass c, jlong instance, jbyteArray buffer, jint size)
{
	FaceModule *m = MODULE;
	if (!buffer || size < 0 || size % sizeof *m->db || size > (*env)->GetArrayLength(env, buffer))
		return;
	m->users = size / sizeof *m->db;
	m->db = realloc(m->db, size);
	(*env)->GetByteArrayRegion(env, buffer, 0, size, (jbyte *)m->db);
	for (int i = 0; i < m->users; i++)
		if (m->db[i][0] >= m->nextUser)
			m->nextUser = m->db[i][0] + 1;
}

CFG(jobject, SetTrackingMode)(JNIEnv *env, jclass c, jlong instance, jobject mode)
{
	SETTINGS->mode = c_enum(env, mode);
	return OK;
}

CFG(jobject, GetTrackingMode)(JNIEnv *env, jclass c, jlong instance)
{
	return j_enum(env, "intel/rssdk/PXCMFaceConfiguration$TrackingModeType", SETTINGS->mode);
}

CFG(jobject, EnableAlert)(JNIEnv *env, jclass c, jlong instance, jobject alert)
{
	SETTINGS->alerts |= 1 << c_enum(env, alert);
	return OK;
}

CFG(jboolean, DisableAlert)(JNIEnv *env, jclass c, jlong instance, jobject alert)
{
	SETTINGS->alerts &= ~(1 << c_enum(env, alert));
	return 1;
}

CFG(void, EnableAllAlerts)(JNIEnv *env, jclass c, jlong instance)
{
	SETTINGS->alerts = (1 << 6) - 1;
}

CFG(void, DisableAllAlerts)(JNIEnv *env, jclass c, jlong instance)
{
	SETTINGS->alerts = 0;
}

CFG(jboolean, IsAlertEnabled)(JNIEnv *env, jclass c, jlong instance, jobject alert)
{
	return SETTINGS->alerts >> c_enum(env, alert) & 1;
}

static int handler_index(JNIEnv *env, FaceModule *m, jobject handler)
{
	for (int k = 0; k < m->handlers; k++)
		if ((*env)->IsSameObject(env, m->handler[k][0], handler))
			return k;
	return -1;
}

CFG(jobject, SubscribeAlert)(JNIEnv *env, jclass c, jlong instance, jobject handler, jobject data)
{
	FaceModule *m = MODULE;
	if (!handler)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	if (handler_index(env, m, handler) < 0) {
		m->handler = realloc(m->handler, (m->handlers + 1) * sizeof *m->handler);
		m->handler[m->handlers][0] = (*env)->NewGlobalRef(env, handler);
		m->handler[m->handlers++][1] = (*env)->NewGlobalRef(env, data);
		(*env)->GetJavaVM(env, &m->vm);
	}
	return OK;
}

CFG(jobject, UnsubscribeAlert)(JNIEnv *env, jclass c, jlong instance, jobject handler)
{
	FaceModule *m = MODULE;
	int k = handler_index(env, m, handler);
	if (k < 0)
		return j_status(env, STS_ITEM_UNAVAILABLE);
	(*env)->DeleteGlobalRef(env, m->handler[k][0]);
	(*env)->DeleteGlobalRef(env, m->handler[k][1]);
	m->handlers--;
	memmove(m->handler + k, m->handler + k + 1, (m->handlers - k) * sizeof *m->handler);
	return OK;
}

/* A part's settings; 0 for a negative maximum */
static int part_settings(JNIEnv *env, jobject part, int *on, int *max)
{
	if (!part || GET_I(part, "maxTrackedFaces") < 0)
		return 0;
	*on = GET_Z(part, "isEnabled");
	*max = GET_I(part, "maxTrackedFaces");
	return 1;
}

CFG(jobject, ApplyChanges)(JNIEnv *env, jclass c, jlong instance, jobject detection, jobject landmarks,
		jobject pose)
{
	FaceConfiguration *cfg = PTR(FaceConfiguration, instance);
	FaceSettings s = cfg->s;
	if (!part_settings(env, detection, &s.detection, &s.maxDetection)
			|| !part_settings(env, landmarks, &s.landmarks, &s.maxLandmarks)
			|| !part_settings(env, pose, &s.pose, &s.maxPose))
		return j_status(env, STS_PARAM_UNSUPPORTED);
	cfg->s = cfg->module->s = s;
	return OK;
}

/* Writes the settings back into the Java parts */
static void fill_parts(JNIEnv *env, const FaceSettings *s, jobject detection, jobject landmarks, jobject pose)
{
	jobject part[] = { detection, landmarks, pose };
	int on[] = { s->detection, s->landmarks, s->pose }, max[] = { s->maxDetection, s->maxLandmarks, s->maxPose };
	for (int i = 0; i < 3; i++)
		if (part[i]) {
			SET_Z(part[i], "isEnabled", on[i]);
			SET_I(part[i], "maxTrackedFaces", max[i]);
		}
}

CFG(void, RestoreDefaults)(JNIEnv *env, jclass c, jlong instance, jobject detection, jobject landmarks, jobject pose)
{
	*SETTINGS = defaults;
	fill_parts(env, SETTINGS, detection, landmarks, pose);
}

CFG(jobject, Update)(JNIEnv *env, jclass c, jlong instance, jobject detection, jobject landmarks, jobject pose)
{
	*SETTINGS = MODULE->s;
	fill_parts(env, SETTINGS, detection, landmarks, pose);
	return OK;
}

/* PXCMFaceData: a copy of the module's last frame, taken by Update; a face's parts are the face */
#define DATA(ret, name) JF(ret, PXCMFaceData_PXCMFaceData_1##name)
#define DPART(ret, part, name) JF(ret, PXCMFaceData_00024##part##_PXCMFaceData_1##part##_1##name)
#define FRAME (&PTR(FaceOutput, instance)->frame)
#define FACE PTR(Face, instance)
#define FACE_MODULE (FACE->out->module)

DATA(jobject, Update)(JNIEnv *env, jclass c, jlong instance)
{
	FaceOutput *out = PTR(FaceOutput, instance);
	if (!out->module->frame)
		return j_status(env, STS_DATA_UNAVAILABLE);
	out->frame = *out->module->frame;
	for (int i = 0; i < out->frame.faces; i++)
		out->frame.face[i].out = out;
	return OK;
}

DATA(jlong, QueryFrameTimestamp)(JNIEnv *env, jclass c, jlong instance)
{
	return FRAME->timeStamp;
}

DATA(jint, QueryNumberOfDetectedFaces)(JNIEnv *env, jclass c, jlong instance)
{
	return FRAME->faces;
}

DATA(jlong, QueryFaceByIndex)(JNIEnv *env, jclass c, jlong instance, jint index)
{
	return index >= 0 && index < FRAME->faces ? J(&FRAME->face[index]) : 0;
}

DATA(jlong, QueryFaceByID)(JNIEnv *env, jclass c, jlong instance, jint id)
{
	for (int i = 0; i < FRAME->faces; i++)
		if (FRAME->face[i].id == id)
			return J(&FRAME->face[i]);
	return 0;
}

DATA(void, QueryFaces)(JNIEnv *env, jclass c, jlong instance, jlongArray faces, jobject count)
{
	for (int i = 0; i < FRAME->faces; i++) {
		jlong face = J(&FRAME->face[i]);
		(*env)->SetLongArrayRegion(env, faces, i, 1, &face);
	}
	SET_I(count, "intValue", FRAME->faces);
}

DATA(jlong, QueryRecognitionModule)(JNIEnv *env, jclass c, jlong instance)
{
	return FRAME->s.recognition ? instance : 0;
}

DATA(jint, QueryFiredAlertsNumber)(JNIEnv *env, jclass c, jlong instance)
{
	return FRAME->alerts;
}

DATA(jobject, QueryFiredAlertData)(JNIEnv *env, jclass c, jlong instance, jint index, jobject data)
{
	if (index < 0 || index >= FRAME->alerts)
		return j_status(env, STS_ITEM_UNAVAILABLE);
	fill_alert(env, data, FRAME, index);
	return OK;
}

DATA(jstring, QueryAlertNameByID)(JNIEnv *env, jclass c, jlong instance, jobject alert)
{
	return alert ? (*env)->CallObjectMethod(env, alert,
			(*env)->GetMethodID(env, (*env)->GetObjectClass(env, alert), "name", "()Ljava/lang/String;")) : 0;
}

/* Whether an alert fired in the frame, for one face or (face < 0) any; data gets the first */
DATA(jboolean, IsAlertFiredByFace)(JNIEnv *env, jclass c, jlong instance, jobject alert, jint face, jobject data)
{
	for (int i = 0; i < FRAME->alerts; i++)
		if (FRAME->alert[i].label == c_enum(env, alert) && (face < 0 || FRAME->alert[i].id == face)) {
			if (data)
				fill_alert(env, data, FRAME, i);
			return 1;
		}
	return 0;
}

DATA(jboolean, IsAlertFired)(JNIEnv *env, jclass c, jlong instance, jobject alert, jobject data)
{
	return Java_intel_rssdk_PXCMFaceData_PXCMFaceData_1IsAlertFiredByFace(env, c, instance, alert, -1, data);
}

/* A face's part, where the frame's settings give it to the face (by its index against their maximum) */
#define FACE_PART(name, on, max) \
	DPART(jlong, Face, Query##name)(JNIEnv *env, jclass c, jlong instance) \
	{ \
		FaceFrame *f = &FACE->out->frame; \
		return f->s.on && (!(max) || FACE - f->face < (max)) ? instance : 0; \
	}
FACE_PART(Detection, detection, 0)
FACE_PART(Landmarks, landmarks, f->s.maxLandmarks)
FACE_PART(Pose, pose, f->s.maxPose)
FACE_PART(Expressions, expressions, 0)
FACE_PART(Recognition, recognition, 0)
FACE_PART(Pulse, pulse, 0)

DPART(jint, Face, QueryUserID)(JNIEnv *env, jclass c, jlong instance)
{
	return FACE->id;
}

DPART(jboolean, DetectionData, QueryFaceAverageDepth)(JNIEnv *env, jclass c, jlong instance, jobject depth)
{
	SET_F(depth, "floatValue", FACE->depth);
	return 1;
}

DPART(jboolean, DetectionData, QueryBoundingRect)(JNIEnv *env, jclass c, jlong instance, jobject rect)
{
	SET_I(rect, "x", FACE->rect[0]);
	SET_I(rect, "y", FACE->rect[1]);
	SET_I(rect, "w", FACE->rect[2]);
	SET_I(rect, "h", FACE->rect[3]);
	return 1;
}

/* Sets the first n of the fields x, y, z, w */
static void set_xyzw(JNIEnv *env, jobject o, const float *v, int n)
{
	for (int i = 0; i < n; i++)
		(*env)->SetFloatField(env, o, fid(env, o, (char[]){ "xyzw"[i], 0 }, "F"), v[i]);
}

static void fill_point(JNIEnv *env, jobject point, const Face *face, int k)
{
	jobject source = GET_O(point, "source", "Lintel/rssdk/PXCMFaceData$LandmarkPointSource;");
	SET_I(source, "index", k);
	SET_O(source, "alias", "Lintel/rssdk/PXCMFaceData$LandmarkType;",
			j_enum(env, "intel/rssdk/PXCMFaceData$LandmarkType", k + 1));
	SET_I(point, "confidenceImage", 100);
	SET_I(point, "confidenceWorld", 100);
	set_xyzw(env, GET_O(point, "world", "Lintel/rssdk/PXCMPoint3DF32;"), face->world[k], 3);
	set_xyzw(env, GET_O(point, "image", "Lintel/rssdk/PXCMPointF32;"), face->image[k], 2);
}

static int count(int group)
{
	int n = 0;
	for (int k = 0; k < MARKS; k++)
		n += !group || marks[k].group == group;
	return n;
}

/* The points of a group (0: all) into an array long enough, making the elements that are null */
static jboolean points(JNIEnv *env, const Face *face, int group, jobjectArray array)
{
	if (!array || (*env)->GetArrayLength(env, array) < count(group))
		return 0;
	for (int k = 0, i = 0; k < MARKS; k++)
		if (!group || marks[k].group == group) {
			jobject point = (*env)->GetObjectArrayElement(env, array, i);
			if (!point) {
				jclass cls = (*env)->FindClass(env, "intel/rssdk/PXCMFaceData$LandmarkPoint");
				point = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
				(*env)->SetObjectArrayElement(env, array, i, point);
			}
			fill_point(env, point, face, k);
			i++;
		}
	return 1;
}

DPART(jint, LandmarksData, QueryNumPoints)(JNIEnv *env, jclass c, jlong instance)
{
	return MARKS;
}

DPART(jboolean, LandmarksData, QueryPoints)(JNIEnv *env, jclass c, jlong instance, jobjectArray array)
{
	return points(env, FACE, 0, array);
}

DPART(jboolean, LandmarksData, QueryPoint)(JNIEnv *env, jclass c, jlong instance, jint index, jobject point)
{
	if (index < 0 || index >= MARKS)
		return 0;
	fill_point(env, point, FACE, index);
	return 1;
}

DPART(jint, LandmarksData, QueryNumPointsByGroup)(JNIEnv *env, jclass c, jlong instance, jobject group)
{
	return count(c_enum(env, group));
}

DPART(jboolean, LandmarksData, QueryPointsByGroup)(JNIEnv *env, jclass c, jlong instance, jobject group,
		jobjectArray array)
{
	return points(env, FACE, c_enum(env, group), array);
}

DPART(jint, LandmarksData, QueryPointIndex)(JNIEnv *env, jclass c, jlong instance, jobject alias)
{
	int a = c_enum(env, alias);
	return a >= 1 && a <= MARKS ? a - 1 : -1;
}

DPART(jboolean, PoseData, QueryPoseAngles)(JNIEnv *env, jclass c, jlong instance, jobject angles)
{
	SET_F(angles, "yaw", FACE->angles[0]);
	SET_F(angles, "pitch", FACE->angles[1]);
	SET_F(angles, "roll", 0);
	return 1;
}

DPART(jboolean, PoseData, QueryPoseQuaternion)(JNIEnv *env, jclass c, jlong instance, jobject q)
{
	set_xyzw(env, q, FACE->quaternion, 4);
	return 1;
}

DPART(jboolean, PoseData, QueryHeadPosition)(JNIEnv *env, jclass c, jlong instance, jobject position)
{
	set_xyzw(env, position, FACE->head, 3);
	return 1;
}

DPART(jboolean, PoseData, QueryRotationMatrix)(JNIEnv *env, jclass c, jlong instance, jdoubleArray matrix)
{
	if (!matrix || (*env)->GetArrayLength(env, matrix) < 9)
		return 0;
	(*env)->SetDoubleArrayRegion(env, matrix, 0, 9, FACE->matrix);
	return 1;
}

DPART(jint, PoseData, QueryConfidence)(JNIEnv *env, jclass c, jlong instance)
{
	return 100;
}

DPART(jboolean, ExpressionsData, QueryExpression)(JNIEnv *env, jclass c, jlong instance, jobject expression,
		jobject result)
{
	return 0;
}

DPART(jfloat, PulseData, QueryHeartRate)(JNIEnv *env, jclass c, jlong instance)
{
	return 0;
}

/* Recognition reads and changes the module's database */
DPART(jint, RecognitionData, RegisterUser)(JNIEnv *env, jclass c, jlong instance)
{
	return register_user(FACE_MODULE, FACE->id);
}

DPART(void, RecognitionData, UnregisterUser)(JNIEnv *env, jclass c, jlong instance)
{
	unregister(FACE_MODULE, 1, FACE->id);
}

DPART(jboolean, RecognitionData, IsRegistered)(JNIEnv *env, jclass c, jlong instance)
{
	return user_of(FACE_MODULE, FACE->id) >= 0;
}

DPART(jint, RecognitionData, QueryUserID)(JNIEnv *env, jclass c, jlong instance)
{
	return user_of(FACE_MODULE, FACE->id);
}

DPART(jint, RecognitionModuleData, QueryDatabaseSize)(JNIEnv *env, jclass c, jlong instance)
{
	return PTR(FaceOutput, instance)->module->users * sizeof(int[2]);
}

DPART(jboolean, RecognitionModuleData, QueryDatabaseBuffer)(JNIEnv *env, jclass c, jlong instance,
		jbyteArray buffer)
{
	FaceModule *m = PTR(FaceOutput, instance)->module;
	int size = m->users * sizeof *m->db;
	if (!buffer || (*env)->GetArrayLength(env, buffer) < size)
		return 0;
	(*env)->SetByteArrayRegion(env, buffer, 0, size, (const jbyte *)m->db);
	return 1;
}

DPART(void, RecognitionModuleData, UnregisterUserByID)(JNIEnv *env, jclass c, jlong instance, jint user)
{
	unregister(PTR(FaceOutput, instance)->module, 0, user);
}
