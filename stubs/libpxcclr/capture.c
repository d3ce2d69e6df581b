/*
 * Part of the stand-in for the SDK's native runtime (libpxcclr.jni64), not the runtime itself:
 * the stand-in camera (PXCMCapture and its device), the scene it films, and PXCMCaptureManager.
 */
#include <math.h>
#include <stdarg.h>
#include <time.h>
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
	int frame, current, mask, rotation; /* frame: the next one to read; current: the last one read or set */
	jlong stamp; /* the time stamp of the current frame */
	Image *images[SAMPLE_SLOTS]; /* the last frame read */
	char *file; /* SetFileName: recorded into, or played in place of the camera */
	int record, pause, realtime, paced;
	FILE *fp;
	int frames; /* recorded, or in the file played */
	long *offsets; /* where each frame of the file played starts */
	jlong *stamps, origin; /* each frame's time stamp; realtime: the clock less the time stamp */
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
	if (cm->fp)
		fclose(cm->fp);
	cm->fp = 0;
	free(cm->offsets);
	free(cm->stamps);
	cm->offsets = 0;
	cm->stamps = 0;
	cm->frames = cm->frame = cm->current = cm->paced = 0;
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
	free(cm->file);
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

/*
 * The recording file: "PXCMREC1", then each frame: its image count (int32), then each image's stream, width,
 * height and format (int32), time stamp (int64) and rows of pixels.
 */
static const char MAGIC[8] = "PXCMREC1";

static void write_frame(CaptureManager *cm)
{
	int32_t n = 0;
	for (int s = 0; s < NSTREAMS; s++)
		n += cm->images[s] != 0;
	fwrite(&n, 4, 1, cm->fp);
	for (int s = 0; s < NSTREAMS; s++) {
		Image *im = cm->images[s];
		if (!im)
			continue;
		fwrite((int32_t[4]){ im->stream, im->width, im->height, im->format }, 4, 4, cm->fp);
		fwrite(&im->timeStamp, 8, 1, cm->fp);
		fwrite(im->data, im->pitch, im->height, cm->fp);
	}
	cm->frames++;
}

/* Reads an image's header; 0 at the end of the file or past what a recording holds */
static int read_head(FILE *fp, int32_t head[4], jlong *stamp)
{
	return fread(head, 4, 4, fp) == 4 && fread(stamp, 8, 1, fp) == 1 && head[0] > 0 && head[0] < 1 << NSTREAMS
		&& !(head[0] & (head[0] - 1)) && head[1] > 0 && head[2] > 0 && bytes_per_pixel(head[3]);
}

/* Indexes the complete frames of the file played; the streams and sizes of its first frame go into file */
static int open_file(CaptureManager *cm, Device *file)
{
	char magic[8];
	int32_t n, head[4];
	jlong stamp;
	if (!(cm->fp = fopen(cm->file, "rb")) || fread(magic, 8, 1, cm->fp) != 1 || memcmp(magic, MAGIC, 8))
		return STS_FILE_READ_FAILED;
	fseek(cm->fp, 0, SEEK_END);
	long end = ftell(cm->fp), at = 8;
	for (fseek(cm->fp, at, SEEK_SET); fread(&n, 4, 1, cm->fp) == 1 && n > 0; at = ftell(cm->fp)) {
		int i = 0;
		for (; i < n && read_head(cm->fp, head, &stamp); i++) {
			int s = __builtin_ctz(head[0]);
			fseek(cm->fp, (long)head[1] * head[2] * bytes_per_pixel(head[3]), SEEK_CUR);
			if (!cm->frames) {
				file->streams |= head[0];
				file->width[s] = head[1];
				file->height[s] = head[2];
			}
		}
		if (i < n || ftell(cm->fp) > end)
			break;
		cm->offsets = realloc(cm->offsets, (cm->frames + 1) * sizeof(long));
		cm->stamps = realloc(cm->stamps, (cm->frames + 1) * sizeof(jlong));
		cm->offsets[cm->frames] = at;
		cm->stamps[cm->frames++] = stamp;
	}
	return cm->frames ? STS_NO_ERROR : STS_FILE_READ_FAILED;
}

int cm_locate(JNIEnv *env, Obj *o, jobject handler)
{
	CaptureManager *cm = (CaptureManager *)o;
	Device file = { .streams = 0 };
	int sts = STS_NO_ERROR, streams = 0;
	if ((*cm->name && strcmp(cm->name, CAMERA_NAME)) || (*cm->did && strcmp(cm->did, "0")) || cm->didx > 0)
		return STS_ITEM_UNAVAILABLE;
	for (Request *r = cm->requests; r; r = r->next)
		streams |= r->streams;
	cm_close(o, 0);
	if (cm->file && !cm->record) {
		if ((sts = open_file(cm, &file)) < STS_NO_ERROR) {
			cm_close(o, 0);
			return sts;
		}
		streams = streams ? streams & file.streams : file.streams;
	}
	if (!streams) {
		cm_close(o, 0);
		return STS_ITEM_UNAVAILABLE;
	}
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
			if (file.streams) {
				d->width[s] = file.width[s];
				d->height[s] = file.height[s];
			}
			if (handler)
				sts = call_status(env, handler, "OnSetupStreams", "(JLintel/rssdk/PXCMCapture$StreamType;)Lintel/rssdk/pxcmStatus;",
						J(d), j_enum(env, "intel/rssdk/PXCMCapture$StreamType", 1 << s));
		}
	if (sts >= STS_NO_ERROR && cm->file && cm->record && (!(cm->fp = fopen(cm->file, "wb")) || fwrite(MAGIC, 8, 1, cm->fp) != 1))
		sts = STS_FILE_WRITE_FAILED;
	if (sts < STS_NO_ERROR) {
		cm_close(o, 0);
		return sts;
	}
	d->streams = streams;
	return STS_NO_ERROR;
}

/* Realtime playback: the frame that the clock has reached since playing started, waiting for it, skipping those missed */
static int pace(CaptureManager *cm, int idx)
{
	struct timespec now;
	clock_gettime(CLOCK_MONOTONIC, &now);
	jlong t = now.tv_sec * 10000000LL + now.tv_nsec / 100;
	if (!cm->paced)
		cm->origin = t - cm->stamps[idx];
	cm->paced = 1;
	while (idx + 1 < cm->frames && cm->stamps[idx + 1] <= t - cm->origin)
		idx++;
	jlong wait = cm->stamps[idx] - (t - cm->origin);
	if (wait > 0)
		nanosleep(&(struct timespec){ wait / 10000000, wait % 10000000 * 100 }, 0);
	return idx;
}

/* Frame idx of the file played, the images of the streams asked for */
static int read_file(CaptureManager *cm, int idx, int streams)
{
	int32_t n, head[4];
	jlong stamp;
	if (idx < 0 || idx >= cm->frames)
		return STS_ITEM_UNAVAILABLE;
	fseek(cm->fp, cm->offsets[idx], SEEK_SET);
	fread(&n, 4, 1, cm->fp);
	for (int i = 0; i < n && read_head(cm->fp, head, &stamp); i++) {
		Image *im = image_new(head[1], head[2], head[3]);
		fread(im->data, im->pitch, im->height, cm->fp);
		im->stream = head[0];
		im->timeStamp = stamp;
		if (streams & head[0])
			cm->images[__builtin_ctz(head[0])] = im;
		else
			obj_release(&im->h);
	}
	return STS_NO_ERROR;
}

/* Reads the next frame (paused: the current one again) of the streams located, of the label's request (0: all),
 * of the mask (0: all), from the camera or the file played; records it */
int cm_read(JNIEnv *env, Obj *o, int label, Image *images[SAMPLE_SLOTS])
{
	CaptureManager *cm = (CaptureManager *)o;
	Request *r = cm->requests;
	int idx = cm->pause ? cm->current : cm->frame, sts = STS_NO_ERROR;
	if (!cm->capture)
		return STS_DATA_NOT_INITIALIZED;
	while (label && r && r->label != label)
		r = r->next;
	if (label && !r)
		return STS_ITEM_UNAVAILABLE;
	Device *d = cm->capture->device;
	int streams = d->streams & (label ? r->streams : -1) & (cm->mask ? cm->mask : -1);
	release_images(cm);
	if (cm->file && !cm->record) {
		if (cm->realtime && idx >= 0 && idx < cm->frames)
			idx = pace(cm, idx);
		if ((sts = read_file(cm, idx, streams)) < STS_NO_ERROR)
			return sts;
	} else
		for (int s = 0; s < NSTREAMS; s++)
			if (streams & 1 << s) {
				Image *im = image_new(d->width[s], d->height[s], stream_formats[s]);
				im->stream = 1 << s;
				im->timeStamp = (jlong)(idx * 10000000.0 / d->fps[s]);
				render(im, idx);
				cm->images[s] = im;
			}
	if (cm->fp && cm->record)
		write_frame(cm);
	cm->current = idx;
	cm->frame = idx + 1;
	for (int s = NSTREAMS - 1; s >= 0; s--)
		if (cm->images[s])
			cm->stamp = cm->images[s]->timeStamp;
	memcpy(images, cm->images, sizeof cm->images);
	return sts;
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

/* The next frame read is frame idx (and the current one until then) */
JF(void, PXCMCaptureManager_PXCMCaptureManager_1SetFrameByIndex)(JNIEnv *env, jclass c, jlong inst, jint idx)
{
	CaptureManager *cm = CM(inst);
	cm->frame = cm->current = idx;
	cm->paced = 0;
	if (idx >= 0 && idx < cm->frames)
		cm->stamp = cm->stamps[idx];
}

JF(jint, PXCMCaptureManager_PXCMCaptureManager_1QueryFrameIndex)(JNIEnv *env, jclass c, jlong inst)
{
	return CM(inst)->current;
}

/* The last frame of the file played stamped no later than ts (the first one before them all) */
JF(void, PXCMCaptureManager_PXCMCaptureManager_1SetFrameByTimeStamp)(JNIEnv *env, jclass c, jlong inst, jlong ts)
{
	CaptureManager *cm = CM(inst);
	int idx = 0;
	while (idx + 1 < cm->frames && cm->stamps[idx + 1] <= ts)
		idx++;
	Java_intel_rssdk_PXCMCaptureManager_PXCMCaptureManager_1SetFrameByIndex(env, c, inst, idx);
}

JF(jlong, PXCMCaptureManager_PXCMCaptureManager_1QueryFrameTimeStamp)(JNIEnv *env, jclass c, jlong inst)
{
	return CM(inst)->stamp;
}

JF(jint, PXCMCaptureManager_PXCMCaptureManager_1QueryNumberOfFrames)(JNIEnv *env, jclass c, jlong inst)
{
	return CM(inst)->frames;
}
