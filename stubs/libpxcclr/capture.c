/*
 * Part of the stand-in for the SDK's native runtime (libpxcclr.jni64), not the runtime itself:
 * the stand-in camera (PXCMCapture and its device), the scene it films, and PXCMCaptureManager.
 */
#include <math.h>
#include <stdarg.h>
#include "pxc.h"

#define CAMERA_NAME "Stand-in Camera"

JF(jobject, PXCMSession_PXCMSession_1QueryModuleDesc)(JNIEnv *env, jclass c, jlong session, jlong module, jobject desc);

static const char *stream_names[NSTREAMS] = { "color", "depth", "ir", "left", "right" };
static const int stream_formats[NSTREAMS] = { PF_RGB32, PF_DEPTH, PF_Y8, PF_Y8, PF_Y8 };

/* Frame n of the scene in an image's own size and format: a dome 450 mm away (500 at its rim) before a wall at 1500 mm */
static void render(Image *im, int n)
{
	int w = im->width, h = im->height, r = h / 6, cx = w / 4 + w * (n % 50) / 100, cy = h / 2;
	for (int y = 0; y < h; y++) {
		unsigned char *row = im->data + y * im->pitch;
		for (int x = 0; x < w; x++) {
			int d2 = (x - cx) * (x - cx) + (y - cy) * (y - cy), depth = 1500;
			if (d2 < r * r)
				depth = (int)lroundf(500 - 50 * sqrtf(1 - (float)d2 / (r * r)));
			if (im->format == PF_RGB32)
				((uint32_t *)row)[x] = depth < 1500 ? 0xFFE0B090 : 0xFF808080;
			else if (im->format == PF_DEPTH)
				((uint16_t *)row)[x] = depth;
			else
				row[x] = 255 - depth / 8;
		}
	}
}

/* PXCMCapture: the camera, with its one device */
typedef struct Capture {
	Obj h;
	Device *device;
} Capture;

static void capture_destroy(Obj *o)
{
	obj_release((Obj *)((Capture *)o)->device);
}

static void device_destroy(Obj *o)
{
	obj_release(((Device *)o)->projection);
}

static Obj *device_cast(Obj *o, int cuid)
{
	Device *d = (Device *)o;
	if (cuid == CUID_PROJECTION && !d->projection)
		d->projection = projection_new(d);
	return cuid == CUID_PROJECTION ? d->projection : 0;
}

Obj *camera_create(Obj *session)
{
	Capture *c = (Capture *)obj_new(CUID_CAPTURE, sizeof(Capture), capture_destroy);
	c->device = (Device *)obj_new(CUID_DEVICE, sizeof(Device), device_destroy);
	c->device->h.cast = device_cast;
	return &c->h;
}

/* The streams that a module asks for (RequestStreams, EnableStreams); 0 where it leaves a value open */
typedef struct Request {
	int label, streams, width[NSTREAMS], height[NSTREAMS];
	float fps[NSTREAMS];
	struct Request *next;
} Request;

typedef struct CaptureManager {
	Obj h;
	Obj *session;
	char *name, *did; /* FilterByDeviceInfo, "" for any */
	int didx;
	Request profiles; /* FilterByStreamProfiles */
	Request *requests;
	Capture *capture; /* after LocateStreams */
	int frame, mask, rotation;
	Image *images[SAMPLE_SLOTS]; /* the last frame read */
} CaptureManager;

#define CM(inst) PTR(CaptureManager, inst)

static void release_images(CaptureManager *cm)
{
	for (int i = 0; i < SAMPLE_SLOTS; i++) {
		obj_release((Obj *)cm->images[i]);
		cm->images[i] = 0;
	}
}

void cm_close(Obj *o, int forget)
{
	CaptureManager *cm = (CaptureManager *)o;
	release_images(cm);
	obj_release((Obj *)cm->capture);
	cm->capture = 0;
	while (forget && cm->requests) {
		Request *r = cm->requests;
		cm->requests = r->next;
		free(r);
	}
}

static void cm_destroy(Obj *o)
{
	CaptureManager *cm = (CaptureManager *)o;
	cm_close(o, 1);
	free(cm->name);
	free(cm->did);
	obj_release(cm->session);
}

Obj *capture_manager_create(Obj *session)
{
	CaptureManager *cm = (CaptureManager *)obj_new(CUID_CAPTURE_MANAGER, sizeof(CaptureManager), cm_destroy);
	cm->session = session;
	session->refs++;
	cm->name = strdup("");
	cm->did = strdup("");
	return &cm->h;
}

Device *cm_device(Obj *cm)
{
	Capture *c = ((CaptureManager *)cm)->capture;
	return c ? c->device : 0;
}

int call_status(JNIEnv *env, jobject handler, const char *name, const char *sig, ...)
{
	va_list ap;
	if ((*env)->ExceptionCheck(env))
		return STS_EXEC_ABORTED;
	va_start(ap, sig);
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, handler), name, sig);
	jobject sts = (*env)->CallObjectMethodV(env, handler, m, ap);
	va_end(ap);
	if ((*env)->ExceptionCheck(env))
		return STS_EXEC_ABORTED;
	return sts ? c_enum(env, sts) : STS_NO_ERROR;
}

static Request *request_of(CaptureManager *cm, int label)
{
	Request *r = cm->requests;
	while (r && r->label != label)
		r = r->next;
	if (!r) {
		r = calloc(1, sizeof(Request));
		r->label = label;
		r->next = cm->requests;
		cm->requests = r;
	}
	return r;
}

/* A module asks for the streams it works on, in the sizes and rates of the profile set on it */
void cm_request_module(Obj *cm, int label, const VideoModule *m)
{
	Request *r = request_of((CaptureManager *)cm, label);
	r->streams |= m->streams;
	for (int s = 0; s < NSTREAMS; s++) {
		if (m->profile[s].maxWidth && m->profile[s].maxHeight) {
			r->width[s] = m->profile[s].maxWidth;
			r->height[s] = m->profile[s].maxHeight;
		}
		if (m->profile[s].maxRate > 0)
			r->fps[s] = m->profile[s].maxRate;
	}
}

/* Merges the streams that a DataDesc names (in deviceInfo.streams or with a size) into the request of its label */
int cm_request(JNIEnv *env, Obj *o, int label, jobject desc)
{
	Request *r = request_of((CaptureManager *)o, label);
	jobject info = GET_O(desc, "deviceInfo", "Lintel/rssdk/PXCMCapture$DeviceInfo;");
	jobject set = GET_O(desc, "streams", "Lintel/rssdk/PXCMVideoModule$StreamDescSet;");
	int named = c_enumset(env, GET_O(info, "streams", "Ljava/util/EnumSet;"));
	for (int s = 0; s < NSTREAMS; s++) {
		jobject sd = GET_O(set, stream_names[s], "Lintel/rssdk/PXCMVideoModule$StreamDesc;");
		jobject max = GET_O(sd, "sizeMax", "Lintel/rssdk/PXCMSizeI32;");
		jobject min = GET_O(sd, "sizeMin", "Lintel/rssdk/PXCMSizeI32;");
		jobject rate = GET_O(sd, "frameRate", "Lintel/rssdk/PXCMRangeF32;");
		int w = GET_I(max, "width") ? GET_I(max, "width") : GET_I(min, "width");
		int h = GET_I(max, "height") ? GET_I(max, "height") : GET_I(min, "height");
		float fps = GET_F(rate, "max") ? GET_F(rate, "max") : GET_F(rate, "min");
		if (!(named & 1 << s) && !w && !h)
			continue;
		r->streams |= 1 << s;
		if (w && h) {
			r->width[s] = w;
			r->height[s] = h;
		}
		if (fps > 0)
			r->fps[s] = fps;
	}
	SET_J(desc, "nativeRef", J(r));
	return STS_NO_ERROR;
}

/* The first value that is set: a request's, the stream profile filter's, else the default */
static void grant(CaptureManager *cm, Device *d, int s)
{
	d->width[s] = cm->profiles.width[s] ? cm->profiles.width[s] : 640;
	d->height[s] = cm->profiles.height[s] ? cm->profiles.height[s] : 480;
	d->fps[s] = cm->profiles.fps[s] > 0 ? cm->profiles.fps[s] : 30;
	for (Request *r = cm->requests; r; r = r->next)
		if (r->streams & 1 << s) {
			if (r->width[s]) {
				d->width[s] = r->width[s];
				d->height[s] = r->height[s];
			}
			if (r->fps[s] > 0)
				d->fps[s] = r->fps[s];
		}
}

int cm_locate(JNIEnv *env, Obj *o, jobject handler)
{
	CaptureManager *cm = (CaptureManager *)o;
	int sts = STS_NO_ERROR, streams = 0;
	if ((*cm->name && strcmp(cm->name, CAMERA_NAME)) || (*cm->did && strcmp(cm->did, "0")) || cm->didx > 0)
		return STS_ITEM_UNAVAILABLE;
	for (Request *r = cm->requests; r; r = r->next)
		streams |= r->streams;
	if (!streams)
		return STS_ITEM_UNAVAILABLE;
	cm_close(o, 0);
	cm->capture = (Capture *)impl_create(cm->session, CUID_CAPTURE);
	Device *d = cm->capture->device;
	if (handler) {
		jclass c = (*env)->FindClass(env, "intel/rssdk/PXCMSession$ImplDesc");
		jobject desc = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
		Java_intel_rssdk_PXCMSession_PXCMSession_1QueryModuleDesc(env, 0, J(cm->session), J(cm->capture), desc);
		if (call_status(env, handler, "OnCreateDevice", "(Lintel/rssdk/PXCMSession$ImplDesc;J)Lintel/rssdk/pxcmStatus;",
				desc, J(d)) < STS_NO_ERROR) {
			/* the one device declined: there is no next one */
			call_status(env, handler, "OnNextDevice", "(J)Lintel/rssdk/pxcmStatus;", J(d));
			sts = STS_ITEM_UNAVAILABLE;
		}
	}
	for (int s = 0; s < NSTREAMS && sts >= STS_NO_ERROR; s++)
		if (streams & 1 << s) {
			grant(cm, d, s);
			if (handler)
				sts = call_status(env, handler, "OnSetupStreams", "(JLintel/rssdk/PXCMCapture$StreamType;)Lintel/rssdk/pxcmStatus;",
						J(d), j_enum(env, "intel/rssdk/PXCMCapture$StreamType", 1 << s));
		}
	if (sts < STS_NO_ERROR) {
		cm_close(o, 0);
		return sts;
	}
	d->streams = streams;
	cm->frame = 0;
	return STS_NO_ERROR;
}

/* Reads the next frame of the streams located, of the label's request (0: all), of the mask (0: all) */
int cm_read(JNIEnv *env, Obj *o, int label, Image *images[SAMPLE_SLOTS])
{
	CaptureManager *cm = (CaptureManager *)o;
	Request *r = cm->requests;
	if (!cm->capture)
		return STS_DATA_NOT_INITIALIZED;
	while (label && r && r->label != label)
		r = r->next;
	if (label && !r)
		return STS_ITEM_UNAVAILABLE;
	Device *d = cm->capture->device;
	int streams = d->streams & (label ? r->streams : -1) & (cm->mask ? cm->mask : -1);
	release_images(cm);
	for (int s = 0; s < NSTREAMS; s++)
		if (streams & 1 << s) {
			Image *im = image_new(d->width[s], d->height[s], stream_formats[s]);
			im->stream = 1 << s;
			im->timeStamp = (jlong)(cm->frame * 10000000.0 / d->fps[s]);
			render(im, cm->frame);
			cm->images[s] = im;
		}
	cm->frame++;
	memcpy(images, cm->images, sizeof cm->images);
	return STS_NO_ERROR;
}

JF(void, PXCMCaptureManager_PXCMCaptureManager_1FilterByDeviceInfo)(JNIEnv *env, jclass c, jlong inst, jobject info)
{
	free(CM(inst)->name);
	free(CM(inst)->did);
	CM(inst)->name = get_str(env, info, "name");
	CM(inst)->did = get_str(env, info, "did");
	CM(inst)->didx = GET_I(info, "didx");
}

JF(void, PXCMCaptureManager_PXCMCaptureManager_1FilterByStreamProfiles)(JNIEnv *env, jclass c, jlong inst,
		jobject profiles)
{
	Request *p = &CM(inst)->profiles;
	for (int s = 0; s < NSTREAMS; s++) {
		jobject sp = GET_O(profiles, stream_names[s], "Lintel/rssdk/PXCMCapture$Device$StreamProfile;");
		jobject info = GET_O(sp, "imageInfo", "Lintel/rssdk/PXCMImage$ImageInfo;");
		jobject rate = GET_O(sp, "frameRate", "Lintel/rssdk/PXCMRangeF32;");
		p->width[s] = GET_I(info, "width") > 0 && GET_I(info, "height") > 0 ? GET_I(info, "width") : 0;
		p->height[s] = p->width[s] ? GET_I(info, "height") : 0;
		p->fps[s] = GET_F(rate, "max");
	}
}

JF(jobject, PXCMCaptureManager_PXCMCaptureManager_1RequestStreams)(JNIEnv *env, jclass c, jlong inst, jint label,
		jobject desc)
{
	return j_status(env, cm_request(env, &CM(inst)->h, label, desc));
}

/* Writes the profiles granted into the DataDescs of the requests */
static void put_granted(JNIEnv *env, Device *d, jobject desc)
{
	Request *r = PTR(Request, GET_J(desc, "nativeRef"));
	jobject set = GET_O(desc, "streams", "Lintel/rssdk/PXCMVideoModule$StreamDescSet;");
	for (int s = 0; s < NSTREAMS; s++)
		if (r && r->streams & 1 << s) {
			jobject sd = GET_O(set, stream_names[s], "Lintel/rssdk/PXCMVideoModule$StreamDesc;");
			jobject size[2] = { GET_O(sd, "sizeMin", "Lintel/rssdk/PXCMSizeI32;"), GET_O(sd, "sizeMax", "Lintel/rssdk/PXCMSizeI32;") };
			jobject rate = GET_O(sd, "frameRate", "Lintel/rssdk/PXCMRangeF32;");
			for (int i = 0; i < 2; i++) {
				SET_I(size[i], "width", d->width[s]);
				SET_I(size[i], "height", d->height[s]);
			}
			SET_F(rate, "min", d->fps[s]);
			SET_F(rate, "max", d->fps[s]);
		}
}

JF(jobject, PXCMCaptureManager_PXCMCaptureManager_1LocateStreams)(JNIEnv *env, jclass c, jlong inst, jobject handler,
		jobject list, jobject info)
{
	int sts = cm_locate(env, &CM(inst)->h, handler);
	if (sts < STS_NO_ERROR)
		return j_status(env, sts);
	Java_intel_rssdk_PXCMSession_PXCMSession_1QueryModuleDesc(env, 0, J(CM(inst)->session), J(CM(inst)->capture), info);
	jclass lc = (*env)->FindClass(env, "java/util/List");
	jmethodID get = (*env)->GetMethodID(env, lc, "get", "(I)Ljava/lang/Object;");
	int n = (*env)->CallIntMethod(env, list, (*env)->GetMethodID(env, lc, "size", "()I"));
	for (int i = 0; i < n; i++)
		put_granted(env, CM(inst)->capture->device, (*env)->CallObjectMethod(env, list, get, i));
	return j_status(env, sts);
}

JF(void, PXCMCaptureManager_PXCMCaptureManager_1CloseStreams)(JNIEnv *env, jclass c, jlong inst)
{
	cm_close(&CM(inst)->h, 0);
}

JF(jlong, PXCMCaptureManager_PXCMCaptureManager_1QueryCapture)(JNIEnv *env, jclass c, jlong inst)
{
	return J(CM(inst)->capture);
}

JF(jlong, PXCMCaptureManager_PXCMCaptureManager_1QueryDevice)(JNIEnv *env, jclass c, jlong inst)
{
	return J(cm_device(&CM(inst)->h));
}

JF(void, PXCMCaptureManager_PXCMCaptureManager_1QueryImageSize)(JNIEnv *env, jclass c, jlong inst, jobject type,
		jobject size)
{
	Device *d = cm_device(&CM(inst)->h);
	int bit = c_enum(env, type);
	for (int s = 0; s < NSTREAMS; s++)
		if (d && d->streams & bit & 1 << s) {
			SET_I(size, "width", d->width[s]);
			SET_I(size, "height", d->height[s]);
		}
}

/* The caller holds a reference to each image it is handed (the Java side releases them) */
JF(jobject, PXCMCaptureManager_PXCMCaptureManager_1ReadModuleStreamsAsync)(JNIEnv *env, jclass c, jlong inst,
		jint label, jlongArray streams, jobject sync)
{
	Image *images[SAMPLE_SLOTS];
	jlong refs[SAMPLE_SLOTS];
	int sts = cm_read(env, &CM(inst)->h, label, images);
	if (sts < STS_NO_ERROR)
		return j_status(env, sts);
	for (int i = 0; i < SAMPLE_SLOTS; i++) {
		refs[i] = J(images[i]);
		if (images[i])
			images[i]->h.refs++;
	}
	(*env)->SetLongArrayRegion(env, streams, 0, SAMPLE_SLOTS, refs);
	SET_J(sync, "longValue", J(sync_point_new()));
	return j_status(env, sts);
}

JF(void, PXCMCaptureManager_PXCMCaptureManager_1SetMask)(JNIEnv *env, jclass c, jlong inst, jobject type)
{
	CM(inst)->mask = c_enum(env, type);
}

JF(jobject, PXCMCaptureManager_PXCMCaptureManager_1EnableDeviceRotation)(JNIEnv *env, jclass c, jlong inst,
		jboolean rotate)
{
	CM(inst)->rotation = rotate;
	return j_status(env, STS_NO_ERROR);
}

JF(jboolean, PXCMCaptureManager_PXCMCaptureManager_1IsDeviceRotationEnabled)(JNIEnv *env, jclass c, jlong inst)
{
	return CM(inst)->rotation;
}

/* Frees the requests behind the DataDescs that RequestStreams was given */
JF(void, PXCMCaptureManager_PXCMCaptureManager_1FreeNativeReferences)(JNIEnv *env, jclass c, jlong inst,
		jlongArray refs)
{
	int n = (*env)->GetArrayLength(env, refs);
	jlong *r = (*env)->GetLongArrayElements(env, refs, 0);
	for (int i = 0; i < n; i++)
		for (Request **p = &CM(inst)->requests; *p; p = &(*p)->next)
			if (J(*p) == r[i]) {
				Request *gone = *p;
				*p = gone->next;
				free(gone);
				break;
			}
	(*env)->ReleaseLongArrayElements(env, refs, r, JNI_ABORT);
}
