/*
 * Part of the stand-in for the SDK's native runtime (libpxcclr.jni64), not the runtime itself:
 * PXCMSession, its registry of the implementations that the stand-in offers, and image creation.
 */
#include "pxc.h"

#define VERSION_MAJOR 10
#define VERSION_MINOR 0

/* PXCMSession.ImplGroup and ImplSubgroup ordinals */
enum { G_OBJECT_RECOGNITION = 1, G_SPEECH_RECOGNITION, G_SENSOR, G_PHOTOGRAPHY, G_UTILITIES, G_CORE };
enum { SG_FACE_ANALYSIS = 1, SG_GESTURE_RECOGNITION, SG_SEGMENTATION, SG_PULSE_ESTIMATION, SG_OBJECT_TRACKING,
	SG_EMOTION_RECOGNITION, SG_3DSEG, SG_3DSCAN, SG_SCENE_PERCEPTION, SG_ENHANCED_PHOTOGRAPHY,
	SG_AUDIO_CAPTURE, SG_VIDEO_CAPTURE, SG_SPEECH_RECOGNITION, SG_SPEECH_SYNTHESIS };

Obj *camera_create(Obj *session);
Obj *microphone_create(Obj *session);
Obj *face_create(Obj *session);
Obj *hand_create(Obj *session);
Obj *blob_create(Obj *session);
Obj *seg_create(Obj *session);
Obj *scan_create(Obj *session);
Obj *tracker_create(Obj *session);
Obj *speech_recognition_create(Obj *session);
Obj *speech_synthesis_create(Obj *session);
Obj *data_smoothing_create(Obj *session);
Obj *smoother_create(Obj *session);
Obj *blob_extractor_create(Obj *session);
Obj *contour_extractor_create(Obj *session);
Obj *sense_manager_create(Obj *session);
Obj *capture_manager_create(Obj *session);
Obj *power_state_create(Obj *session);

static const struct Impl {
	const char *name;
	int group, subgroup, cuid;
	Obj *(*create)(Obj *session);
} impls[] = {
	{ "Stand-in Camera", G_SENSOR, SG_VIDEO_CAPTURE, CUID_CAPTURE, camera_create },
	{ "Stand-in Microphone", G_SENSOR, SG_AUDIO_CAPTURE, CUID_AUDIO_SOURCE, microphone_create },
	{ "Face Analysis", G_OBJECT_RECOGNITION, SG_FACE_ANALYSIS, CUID_FACE, face_create },
	{ "Hand Tracking", G_OBJECT_RECOGNITION, SG_GESTURE_RECOGNITION, CUID_HAND, hand_create },
	{ "Blob Tracking", G_OBJECT_RECOGNITION, SG_SEGMENTATION, CUID_BLOB, blob_create },
	{ "3D Segmentation", G_OBJECT_RECOGNITION, SG_3DSEG, CUID_3DSEG, seg_create },
	{ "3D Scan", G_OBJECT_RECOGNITION, SG_3DSCAN, CUID_3DSCAN, scan_create },
	{ "Object Tracking", G_OBJECT_RECOGNITION, SG_OBJECT_TRACKING, CUID_TRACKER, tracker_create },
	{ "Speech Recognition", G_SPEECH_RECOGNITION, SG_SPEECH_RECOGNITION, CUID_SPEECH_RECOGNITION, speech_recognition_create },
	{ "Speech Synthesis", G_SPEECH_RECOGNITION, SG_SPEECH_SYNTHESIS, CUID_SPEECH_SYNTHESIS, speech_synthesis_create },
	{ "Data Smoothing", G_UTILITIES, 0, CUID_DATA_SMOOTHING, data_smoothing_create },
	{ "Smoother", G_UTILITIES, 0, CUID_SMOOTHER, smoother_create },
	{ "Blob Extractor", G_UTILITIES, SG_SEGMENTATION, CUID_BLOB_EXTRACTOR, blob_extractor_create },
	{ "Contour Extractor", G_UTILITIES, SG_SEGMENTATION, CUID_CONTOUR_EXTRACTOR, contour_extractor_create },
	{ "Sense Manager", G_CORE, 0, CUID_SENSE_MANAGER, sense_manager_create },
	{ "Capture Manager", G_CORE, 0, CUID_CAPTURE_MANAGER, capture_manager_create },
	{ "Power State", G_CORE, 0, CUID_POWER_STATE, power_state_create },
};
#define IMPLS (int)(sizeof impls / sizeof impls[0])

typedef struct Session {
	Obj h;
	int coordinates; /* PXCMSession.CoordinateSystem, 1 << ordinal */
} Session;

static const struct Impl *impl_of(int cuid)
{
	for (int i = 0; i < IMPLS; i++)
		if (impls[i].cuid == cuid)
			return &impls[i];
	return 0;
}

Obj *impl_create(Obj *session, int cuid)
{
	const struct Impl *impl = impl_of(cuid);
	return impl ? impl->create(session) : 0;
}

static int cuid_of(JNIEnv *env, jobject desc)
{
	if (!desc)
		return 0;
	jintArray cuids = GET_O(desc, "cuids", "[I");
	jint cuid = 0;
	if (cuids && (*env)->GetArrayLength(env, cuids) > 0)
		(*env)->GetIntArrayRegion(env, cuids, 0, 1, &cuid);
	return cuid;
}

/* Whether an implementation answers a template: an empty set or one that holds ANY matches all */
static int matches(JNIEnv *env, jobject desc, const struct Impl *impl)
{
	if (!desc)
		return 1;
	int group = c_enumset(env, GET_O(desc, "group", "Ljava/util/EnumSet;"));
	int subgroup = c_enumset(env, GET_O(desc, "subgroup", "Ljava/util/EnumSet;"));
	int cuid = cuid_of(env, desc);
	char *name = get_str(env, desc, "friendlyName");
	int match = (group <= 1 || group & 1 << impl->group) && (subgroup <= 1 || subgroup & 1 << impl->subgroup)
			&& (!cuid || cuid == impl->cuid) && (!*name || !strcmp(name, impl->name));
	free(name);
	return match;
}

static void fill_desc(JNIEnv *env, jobject desc, const struct Impl *impl)
{
	jint cuids[4] = { impl->cuid };
	jobject version = GET_O(desc, "version", "Lintel/rssdk/PXCMSession$ImplVersion;");
	SET_O(desc, "group", "Ljava/util/EnumSet;", j_enumset(env, "intel/rssdk/PXCMSession$ImplGroup", 1 << impl->group));
	SET_O(desc, "subgroup", "Ljava/util/EnumSet;",
			j_enumset(env, "intel/rssdk/PXCMSession$ImplSubgroup", 1 << impl->subgroup));
	SET_I(desc, "iuid", impl->cuid);
	SET_I(desc, "vendor", 0x8086);
	(*env)->SetIntArrayRegion(env, GET_O(desc, "cuids", "[I"), 0, 4, cuids);
	set_str(env, desc, "friendlyName", impl->name);
	(*env)->SetShortField(env, version, fid(env, version, "major", "S"), VERSION_MAJOR);
	(*env)->SetShortField(env, version, fid(env, version, "minor", "S"), VERSION_MINOR);
}

JF(jlong, PXCMSession_PXCMSession_1Create)(JNIEnv *env, jclass c)
{
	Session *s = (Session *)obj_new(CUID_SESSION, sizeof(Session), 0);
	s->coordinates = 1;
	return J(s);
}

JF(jobject, PXCMSession_PXCMSession_1QueryVersion)(JNIEnv *env, jclass c, jlong session, jobject version)
{
	(*env)->SetShortField(env, version, fid(env, version, "major", "S"), VERSION_MAJOR);
	(*env)->SetShortField(env, version, fid(env, version, "minor", "S"), VERSION_MINOR);
	return j_status(env, STS_NO_ERROR);
}

JF(jobject, PXCMSession_PXCMSession_1QueryImpl)(JNIEnv *env, jclass c, jlong session, jobject templ, jint idx,
		jobject desc)
{
	for (int i = 0; i < IMPLS; i++)
		if (matches(env, templ, &impls[i]) && idx-- == 0) {
			fill_desc(env, desc, &impls[i]);
			return j_status(env, STS_NO_ERROR);
		}
	return j_status(env, STS_ITEM_UNAVAILABLE);
}

JF(jobject, PXCMSession_PXCMSession_1CreateImpl)(JNIEnv *env, jclass c, jlong session, jobject desc, jint cuid,
		jint iuid, jobject data)
{
	Obj *o = impl_create(PTR(Obj, session), cuid ? cuid : cuid_of(env, desc) ? cuid_of(env, desc) : iuid);
	if (!o)
		return j_status(env, STS_ITEM_UNAVAILABLE);
	SET_J(data, "longValue", J(o));
	return j_status(env, STS_NO_ERROR);
}

JF(jobject, PXCMSession_PXCMSession_1QueryModuleDesc)(JNIEnv *env, jclass c, jlong session, jlong module,
		jobject desc)
{
	const struct Impl *impl = module ? impl_of(PTR(Obj, module)->kind) : 0;
	if (!impl)
		return j_status(env, STS_ITEM_UNAVAILABLE);
	fill_desc(env, desc, impl);
	return j_status(env, STS_NO_ERROR);
}

/* The stand-in loads no module from a file: it checks that the file is there */
static jobject module_file(JNIEnv *env, jstring file)
{
	if (!file)
		return j_status(env, STS_FILE_READ_FAILED);
	const char *name = (*env)->GetStringUTFChars(env, file, 0);
	FILE *f = fopen(name, "rb");
	(*env)->ReleaseStringUTFChars(env, file, name);
	if (!f)
		return j_status(env, STS_FILE_READ_FAILED);
	fclose(f);
	return j_status(env, STS_NO_ERROR);
}

JF(jobject, PXCMSession_PXCMSession_1LoadImplFromFile)(JNIEnv *env, jclass c, jlong session, jstring file)
{
	return module_file(env, file);
}

JF(jobject, PXCMSession_PXCMSession_1UnloadImplFromFile)(JNIEnv *env, jclass c, jlong session, jstring file)
{
	return module_file(env, file);
}

/* The two rear systems exclude each other */
JF(jobject, PXCMSession_PXCMSession_1SetCoordinateSystem)(JNIEnv *env, jclass c, jlong session, jobject set)
{
	int coordinates = c_enumset(env, set);
	if ((coordinates & 3) == 3)
		return j_status(env, STS_COORDINATE_SYSTEM_CONFLICT);
	if (!coordinates)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	PTR(Session, session)->coordinates = coordinates;
	return j_status(env, STS_NO_ERROR);
}

JF(jobject, PXCMSession_PXCMSession_1QueryCoordinateSystem)(JNIEnv *env, jclass c, jlong session)
{
	return j_enumset(env, "intel/rssdk/PXCMSession$CoordinateSystem", PTR(Session, session)->coordinates);
}

static Image *image_of_info(JNIEnv *env, jobject info)
{
	return image_new(GET_I(info, "width"), GET_I(info, "height"),
			c_enum(env, GET_O(info, "format", "Lintel/rssdk/PXCMImage$PixelFormat;")));
}

JF(jlong, PXCMSession_PXCMSession_1CreateImage)(JNIEnv *env, jclass c, jlong session, jobject info)
{
	return J(image_of_info(env, info));
}

JF(jlong, PXCMSession_PXCMSession_1CreateImageWithData)(JNIEnv *env, jclass c, jlong session, jobject info,
		jobject data)
{
	Image *image = image_of_info(env, info);
	if (image && data)
		image_import(env, image, data);
	return J(image);
}
