/*
 * Part of the stand-in for the SDK's native runtime (libpxcclr.jni64), not the runtime itself:
 * the stand-in camera (PXCMCapture and its device), the scene it films, and PXCMCaptureManager.
 */
#include <math.h>
#include <stdarg.h>
#include <time.h>
#include "pxc.h"

JF(jobject, PXCMSession_PXCMSession_1QueryModuleDesc)(JNIEnv *env, jclass c, jlong session, jlong module, jobject desc);

static const char *stream_names[NSTREAMS] = { "color", "depth", "ir", "left", "right" };
static const int stream_formats[NSTREAMS] = { PF_RGB32, PF_DEPTH, PF_Y8, PF_Y8, PF_Y8 };

/* Frame n of the scene of the README, in an image's own size and format */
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

/* The streams asked for under a label (label 0: the stream profile filter); 0 where a value is left open */
typedef struct Request {
	int label, streams, width[NSTREAMS], height[NSTREAMS];
	float fps[NSTREAMS];
	struct Request *next;
} Request;

typedef struct CaptureManager {
	Obj h;
	Obj *session;
	int elsewhere; /* FilterByDeviceInfo names another device */
	Request *requests;
	Capture *capture; /* after LocateStreams */
	int frame, current, mask, rotation; /* frame: the next one to read; current: the last one read or set */
	Image *images[NSTREAMS]; /* the last frame read */
	char *file; /* SetFileName */
	int record, pause, realtime, paced;
	FILE *fp;
	int played, frames; /* the streams of the file played (0: the camera); its frames, or those recorded */
	long size; /* of a frame of the file played */
	jlong origin; /* realtime: the clock less the time stamp */
} CaptureManager;

#define CM(inst) PTR(CaptureManager, inst)

static void release_images(CaptureManager *cm)
{
	for (int i = 0; i < NSTREAMS; i++) {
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
	if (cm->fp)
		fclose(cm->fp);
	cm->fp = 0;
	cm->frames = cm->frame = cm->current = cm->paced = cm->played = 0;
	cm->size = 0;
	while (forget && cm->requests) {
		Request *r = cm->requests;
		cm->requests = r->next;
		free(r);
	}
}

static void cm_destroy(Obj *o)
{
	cm_close(o, 1);
	free(((CaptureManager *)o)->file);
	obj_release(((CaptureManager *)o)->session);
}

Obj *capture_manager_create(Obj *session)
{
	CaptureManager *cm = (CaptureManager *)obj_new(CUID_CAPTURE_MANAGER, sizeof(CaptureManager), cm_destroy);
	cm->session = session;
	session->refs++;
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
		r->width[s] = m->profile[s].maxWidth;
		r->height[s] = m->profile[s].maxHeight;
		r->fps[s] = m->profile[s].maxRate;
	}
}

/* Adds the streams that a DataDesc names (in deviceInfo.streams or with a size) to the request of its label */
int cm_request(JNIEnv *env, Obj *o, int label, jobject desc)
{
	Request *r = request_of((CaptureManager *)o, label);
	jobject info = GET_O(desc, "deviceInfo", "Lintel/rssdk/PXCMCapture$DeviceInfo;");
	jobject set = GET_O(desc, "streams", "Lintel/rssdk/PXCMVideoModule$StreamDescSet;");
	int named = c_enumset(env, GET_O(info, "streams", "Ljava/util/EnumSet;"));
	for (int s = 0; s < NSTREAMS; s++) {
		jobject sd = GET_O(set, stream_names[s], "Lintel/rssdk/PXCMVideoModule$StreamDesc;");
		jobject max = GET_O(sd, "sizeMax", "Lintel/rssdk/PXCMSizeI32;");
		int w = GET_I(max, "width"), h = GET_I(max, "height");
		float fps = GET_F(GET_O(sd, "frameRate", "Lintel/rssdk/PXCMRangeF32;"), "max");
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

/* Each stream's size and rate: the one asked for first, else 640x480 at 30 fps */
static void grant(CaptureManager *cm, Device *d)
{
	for (int s = 0; s < NSTREAMS; s++) {
		d->width[s] = 640;
		d->height[s] = 480;
		d->fps[s] = 30;
		for (Request *r = cm->requests; r; r = r->next) {
			if (r->width[s] > 0 && r->height[s] > 0) {
				d->width[s] = r->width[s];
				d->height[s] = r->height[s];
			}
			if (r->fps[s] > 0)
				d->fps[s] = r->fps[s];
		}
	}
}

/* A recording: "PXCMREC1", the streams, their widths, their heights (int32); each frame: each stream's time stamp (int64), pixels */
#define HEAD (8 + 4 * (1 + 2 * NSTREAMS))

/* Opens the file played: its streams, their sizes (into the device), its frames */
static int open_file(CaptureManager *cm, Device *d)
{
	char magic[8];
	if (!(cm->fp = fopen(cm->file, "rb")) || fread(magic, 8, 1, cm->fp) != 1 || memcmp(magic, "PXCMREC1", 8)
			|| fread(&cm->played, 4, 1, cm->fp) != 1 || fread(d->width, 4, NSTREAMS, cm->fp) != NSTREAMS
			|| fread(d->height, 4, NSTREAMS, cm->fp) != NSTREAMS)
		return STS_FILE_READ_FAILED;
	for (int s = 0; s < NSTREAMS; s++)
		if (cm->played & 1 << s)
			cm->size += 8 + (long)d->width[s] * d->height[s] * bytes_per_pixel(stream_formats[s]);
	fseek(cm->fp, 0, SEEK_END);
	cm->frames = cm->size > 0 ? (ftell(cm->fp) - HEAD) / cm->size : 0;
	return cm->frames > 0 ? STS_NO_ERROR : STS_FILE_READ_FAILED;
}

int cm_locate(JNIEnv *env, Obj *o, jobject handler)
{
	CaptureManager *cm = (CaptureManager *)o;
	int sts = STS_NO_ERROR, streams = 0;
	if (cm->elsewhere)
		return STS_ITEM_UNAVAILABLE;
	for (Request *r = cm->requests; r; r = r->next)
		streams |= r->streams;
	cm_close(o, 0);
	cm->capture = (Capture *)impl_create(cm->session, CUID_CAPTURE);
	Device *d = cm->capture->device;
	grant(cm, d);
	if (cm->file && !cm->record) {
		sts = open_file(cm, d);
		streams = streams ? streams & cm->played : cm->played;
	}
	if (!streams && sts >= STS_NO_ERROR)
		sts = STS_ITEM_UNAVAILABLE;
	d->streams = streams;
	if (handler && sts >= STS_NO_ERROR) {
		jclass c = (*env)->FindClass(env, "intel/rssdk/PXCMSession$ImplDesc");
		jobject desc = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
		Java_intel_rssdk_PXCMSession_PXCMSession_1QueryModuleDesc(env, 0, J(cm->session), J(cm->capture), desc);
		if (call_status(env, handler, "OnCreateDevice", "(Lintel/rssdk/PXCMSession$ImplDesc;J)Lintel/rssdk/pxcmStatus;",
				desc, J(d)) < STS_NO_ERROR) {
			/* the one device declined: there is no next one */
			call_status(env, handler, "OnNextDevice", "(J)Lintel/rssdk/pxcmStatus;", J(d));
			sts = STS_ITEM_UNAVAILABLE;
		}
		for (int s = 0; s < NSTREAMS && sts >= STS_NO_ERROR; s++)
			if (streams & 1 << s)
				sts = call_status(env, handler, "OnSetupStreams", "(JLintel/rssdk/PXCMCapture$StreamType;)Lintel/rssdk/pxcmStatus;",
						J(d), j_enum(env, "intel/rssdk/PXCMCapture$StreamType", 1 << s));
	}
	if (sts >= STS_NO_ERROR && cm->file && cm->record) {
		if ((cm->fp = fopen(cm->file, "wb"))) {
			fwrite("PXCMREC1", 8, 1, cm->fp);
			fwrite(&d->streams, 4, 1, cm->fp);
			fwrite(d->width, 4, NSTREAMS, cm->fp);
			fwrite(d->height, 4, NSTREAMS, cm->fp);
		} else
			sts = STS_FILE_WRITE_FAILED;
	}
	if (sts < STS_NO_ERROR)
		cm_close(o, 0);
	return sts;
}

/* The time stamp of frame idx of the file played, else 0 */
static jlong stamp_of(CaptureManager *cm, int idx)
{
	jlong stamp = 0;
	if (cm->played && idx >= 0 && idx < cm->frames) {
		fseek(cm->fp, HEAD + idx * cm->size, SEEK_SET);
		fread(&stamp, 8, 1, cm->fp);
	}
	return stamp;
}

/* Realtime: the frame that the clock has reached since playing started, waiting for it */
static int pace(CaptureManager *cm, int idx)
{
	struct timespec now;
	clock_gettime(CLOCK_MONOTONIC, &now);
	jlong t = now.tv_sec * 10000000LL + now.tv_nsec / 100;
	if (!cm->paced)
		cm->origin = t - stamp_of(cm, idx);
	cm->paced = 1;
	while (idx + 1 < cm->frames && stamp_of(cm, idx + 1) <= t - cm->origin)
		idx++;
	jlong wait = stamp_of(cm, idx) - (t - cm->origin);
	if (wait > 0)
		nanosleep(&(struct timespec){ wait / 10000000, wait % 10000000 * 100 }, 0);
	return idx;
}

/* Reads the next frame (paused: the current one), records it, hands out the streams of the label (0: all) and mask */
int cm_read(JNIEnv *env, Obj *o, int label, Image *images[SAMPLE_SLOTS])
{
	CaptureManager *cm = (CaptureManager *)o;
	Request *r = cm->requests;
	int idx = cm->pause ? cm->current : cm->frame;
	if (!cm->capture)
		return STS_DATA_NOT_INITIALIZED;
	while (label && r && r->label != label)
		r = r->next;
	if ((label && !r) || (cm->played && (idx < 0 || idx >= cm->frames)))
		return STS_ITEM_UNAVAILABLE;
	Device *d = cm->capture->device;
	release_images(cm);
	if (cm->played) {
		if (cm->realtime)
			idx = pace(cm, idx);
		fseek(cm->fp, HEAD + idx * cm->size, SEEK_SET);
	}
	for (int s = 0; s < NSTREAMS; s++)
		if ((cm->played | d->streams) & 1 << s) {
			Image *im = image_new(d->width[s], d->height[s], stream_formats[s]);
			im->stream = 1 << s;
			if (cm->played) {
				fread(&im->timeStamp, 8, 1, cm->fp);
				fread(im->data, im->pitch, im->height, cm->fp);
			} else {
				im->timeStamp = (jlong)(idx * 10000000.0 / d->fps[s]);
				render(im, idx);
				if (cm->fp) {
					fwrite(&im->timeStamp, 8, 1, cm->fp);
					fwrite(im->data, im->pitch, im->height, cm->fp);
				}
			}
			cm->images[s] = im;
		}
	cm->frames += cm->fp && !cm->played;
	cm->current = idx;
	cm->frame = idx + 1;
	int streams = d->streams & (label ? r->streams : -1) & (cm->mask ? cm->mask : -1);
	for (int s = 0; s < SAMPLE_SLOTS; s++)
		images[s] = s < NSTREAMS && streams & 1 << s ? cm->images[s] : 0;
	return STS_NO_ERROR;
}

/* Another device's name or did, or a device index past 0, leaves none to locate */
JF(void, PXCMCaptureManager_PXCMCaptureManager_1FilterByDeviceInfo)(JNIEnv *env, jclass c, jlong inst, jobject info)
{
	char *name = get_str(env, info, "name"), *did = get_str(env, info, "did");
	CM(inst)->elsewhere = (*name && strcmp(name, "Stand-in Camera")) || (*did && strcmp(did, "0")) || GET_I(info, "didx") > 0;
	free(name);
	free(did);
}

JF(void, PXCMCaptureManager_PXCMCaptureManager_1FilterByStreamProfiles)(JNIEnv *env, jclass c, jlong inst,
		jobject profiles)
{
	Request *p = request_of(CM(inst), 0);
	for (int s = 0; s < NSTREAMS; s++) {
		jobject sp = GET_O(profiles, stream_names[s], "Lintel/rssdk/PXCMCapture$Device$StreamProfile;");
		jobject info = GET_O(sp, "imageInfo", "Lintel/rssdk/PXCMImage$ImageInfo;");
		p->width[s] = GET_I(info, "width");
		p->height[s] = GET_I(info, "height");
		p->fps[s] = GET_F(GET_O(sp, "frameRate", "Lintel/rssdk/PXCMRangeF32;"), "max");
	}
}

JF(jobject, PXCMCaptureManager_PXCMCaptureManager_1RequestStreams)(JNIEnv *env, jclass c, jlong inst, jint label,
		jobject desc)
{
	return j_status(env, cm_request(env, &CM(inst)->h, label, desc));
}

JF(jobject, PXCMCaptureManager_PXCMCaptureManager_1LocateStreams)(JNIEnv *env, jclass c, jlong inst, jobject handler,
		jobject list, jobject info)
{
	return j_status(env, cm_locate(env, &CM(inst)->h, handler));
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
	for (int s = 0; s < NSTREAMS; s++)
		if (d && d->streams & c_enum(env, type) & 1 << s) {
			SET_I(size, "width", d->width[s]);
			SET_I(size, "height", d->height[s]);
		}
}

/* The caller holds a reference to each image */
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

JF(void, PXCMCaptureManager_PXCMCaptureManager_1FreeNativeReferences)(JNIEnv *env, jclass c, jlong inst,
		jlongArray refs)
{
	int n = (*env)->GetArrayLength(env, refs);
	jlong r[n];
	(*env)->GetLongArrayRegion(env, refs, 0, n, r);
	for (int i = 0; i < n; i++)
		for (Request **p = &CM(inst)->requests; *p; p = &(*p)->next)
			if (J(*p) == r[i]) {
				Request *gone = *p;
				*p = gone->next;
				free(gone);
				break;
			}
}

JF(jobject, PXCMCaptureManager_PXCMCaptureManager_1SetFileName)(JNIEnv *env, jclass c, jlong inst, jstring name,
		jboolean record)
{
	const char *n = name ? (*env)->GetStringUTFChars(env, name, 0) : 0;
	free(CM(inst)->file);
	CM(inst)->file = n ? strdup(n) : 0;
	CM(inst)->record = record;
	if (n)
		(*env)->ReleaseStringUTFChars(env, name, n);
	return j_status(env, STS_NO_ERROR);
}

JF(void, PXCMCaptureManager_PXCMCaptureManager_1SetPause)(JNIEnv *env, jclass c, jlong inst, jboolean pause)
{
	CM(inst)->pause = pause;
	CM(inst)->paced = 0;
}

JF(void, PXCMCaptureManager_PXCMCaptureManager_1SetRealtime)(JNIEnv *env, jclass c, jlong inst, jboolean realtime)
{
	CM(inst)->realtime = realtime;
	CM(inst)->paced = 0;
}

JF(void, PXCMCaptureManager_PXCMCaptureManager_1SetFrameByIndex)(JNIEnv *env, jclass c, jlong inst, jint idx)
{
	CaptureManager *cm = CM(inst);
	cm->frame = cm->current = idx;
	cm->paced = 0;
}

JF(jint, PXCMCaptureManager_PXCMCaptureManager_1QueryFrameIndex)(JNIEnv *env, jclass c, jlong inst)
{
	return CM(inst)->current;
}

/* The last frame stamped no later than ts */
JF(void, PXCMCaptureManager_PXCMCaptureManager_1SetFrameByTimeStamp)(JNIEnv *env, jclass c, jlong inst, jlong ts)
{
	int idx = 0;
	while (idx + 1 < CM(inst)->frames && stamp_of(CM(inst), idx + 1) <= ts)
		idx++;
	Java_intel_rssdk_PXCMCaptureManager_PXCMCaptureManager_1SetFrameByIndex(env, c, inst, idx);
}

JF(jlong, PXCMCaptureManager_PXCMCaptureManager_1QueryFrameTimeStamp)(JNIEnv *env, jclass c, jlong inst)
{
	return stamp_of(CM(inst), CM(inst)->current);
}

JF(jint, PXCMCaptureManager_PXCMCaptureManager_1QueryNumberOfFrames)(JNIEnv *env, jclass c, jlong inst)
{
	return CM(inst)->frames;
}
