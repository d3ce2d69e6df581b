/*
 * Part of the stand-in for the SDK's native runtime (libpxcclr.jni64), not the runtime itself:
 * what the stand-in's files share. See ../../README.md.
 */
#ifndef PXC_H
#define PXC_H

#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define JF(ret, name) JNIEXPORT ret JNICALL Java_intel_rssdk_##name
#define PTR(type, p) ((type *)(intptr_t)(p))
#define J(p) ((jlong)(intptr_t)(p))

/* pxcmStatus, by ordinal */
enum {
	STS_FEATURE_UNSUPPORTED, STS_PARAM_UNSUPPORTED, STS_ITEM_UNAVAILABLE, STS_HANDLE_INVALID,
	STS_ALLOC_FAILED, STS_DEVICE_FAILED, STS_DEVICE_LOST, STS_DEVICE_BUSY,
	STS_EXEC_ABORTED, STS_EXEC_INPROGRESS, STS_EXEC_TIMEOUT,
	STS_FILE_WRITE_FAILED, STS_FILE_READ_FAILED, STS_FILE_CLOSE_FAILED,
	STS_DATA_UNAVAILABLE, STS_DATA_NOT_INITIALIZED, STS_INIT_FAILED,
	STS_STREAM_CONFIG_CHANGED, STS_POWER_UID_ALREADY_REGISTERED, STS_POWER_UID_NOT_REGISTERED,
	STS_POWER_ILLEGAL_STATE, STS_POWER_PROVIDER_NOT_EXISTS,
	STS_CAPTURE_CONFIG_ALREADY_SET, STS_COORDINATE_SYSTEM_CONFLICT,
	STS_NO_ERROR, STS_TIME_GAP, STS_PARAM_INPLACE, STS_DATA_NOT_CHANGED,
	STS_PROCESS_FAILED, STS_VALUE_OUT_OF_RANGE
};

/* The CUIDs of the Java classes */
#define CUID_ADDREF 0x53534142
#define CUID_METADATA 1647936547
#define CUID_VIDEO_MODULE 0x69D5B036
#define CUID_SESSION 0x20534553
#define CUID_IMAGE 611585910
#define CUID_AUDIO 0x395A39C8
#define CUID_SYNC_POINT 0x50534853
#define CUID_PROJECTION 1229620535
#define CUID_CAPTURE -2080953776
#define CUID_DEVICE -1820065340
#define CUID_AUDIO_SOURCE ((int)0xD8419523)
#define CUID_SENSE_MANAGER ((int)0xD8954321)
#define CUID_CAPTURE_MANAGER -661576891
#define CUID_POWER_STATE 1196250960
#define CUID_FACE 0x44334146
#define CUID_HAND 1313751368
#define CUID_BLOB 0x444D4D42
#define CUID_3DSEG 0x31494753
#define CUID_3DSCAN 0x31494353
#define CUID_TRACKER 0x524B5254
#define CUID_SPEECH_RECOGNITION ((int)0x8013C527)
#define CUID_SPEECH_SYNTHESIS 0x53544956
#define CUID_DATA_SMOOTHING 1330467652
#define CUID_SMOOTHER 0x4F4D5553
#define CUID_BLOB_EXTRACTOR ((int)0xA52305BC)
#define CUID_CONTOUR_EXTRACTOR -1728306093

/* PXCMImage.PixelFormat values */
#define PF_RGB32 (1 << 16 | 2)
#define PF_RGB24 (1 << 16 | 3)
#define PF_Y8 (1 << 16 | 4)
#define PF_DEPTH (2 << 16)
#define PF_DEPTH_F32 (2 << 16 | 2)

/* PXCMCapture.StreamType values, and the slot of each stream in a sample */
enum { ST_COLOR = 1, ST_DEPTH = 2, ST_IR = 4, ST_LEFT = 8, ST_RIGHT = 16 };
#define SAMPLE_SLOTS 8

/* A metadata entry: a buffer or a serializable object under an id */
typedef struct Meta {
	int id, size;
	unsigned char *buf;
	struct Obj *serializable;
	struct Meta *next;
} Meta;

struct Image;

/* The header of every object handed to Java */
typedef struct Obj {
	int kind; /* the CUID of the Java class */
	int refs;
	Meta *meta;
	void (*destroy)(struct Obj *self);
	/* another interface than the object's own (the device's projection), else 0 */
	struct Obj *(*cast)(struct Obj *self, int cuid);
	/* a video module: processes the images of a sample, one slot a stream */
	void (*process)(JNIEnv *env, struct Obj *self, struct Image **images);
} Obj;

/* A stream of a capture profile: its size and frame rate ranges, all 0 where the profile leaves it out */
typedef struct StreamProfile {
	int minWidth, minHeight, maxWidth, maxHeight;
	float minRate, maxRate;
} StreamProfile;

/*
 * What every video module starts with, in place of a bare Obj (videomodule.c): the streams it works on
 * (ST_* bits, set where it is created) and the capture profile set on it, all 0 until one is set.
 */
typedef struct VideoModule {
	Obj h;
	int streams;
	StreamProfile profile[5]; /* color, depth, ir, left, right */
} VideoModule;

Obj *obj_new(int kind, size_t size, void (*destroy)(Obj *self));
void obj_release(Obj *o);

/* A sync point, complete when it is handed out (the stand-in works synchronously) */
Obj *sync_point_new(void);

/* An image: one plane of pitch bytes a row */
typedef struct Image {
	Obj h;
	int width, height, format, stream, options, rotation, pitch;
	jlong timeStamp;
	unsigned char *data;
} Image;

int bytes_per_pixel(int format);
Image *image_new(int width, int height, int format);
/* copies the pixels that a PXCMImage.ImageData gives access to into the image */
int image_import(JNIEnv *env, Image *image, jobject data);

/* PXCMAudio.AudioFormat values; an audio's samples, all channels interleaved (audio.c) */
#define AF_PCM 0x4D435010
#define AF_FLOAT 0x544C4620

typedef struct AudioInfo {
	int format, channels, channelMask, sampleRate, size; /* size: samples of all channels */
} AudioInfo;

typedef struct Audio {
	Obj h;
	AudioInfo info;
	int options;
	jlong timeStamp;
	unsigned char *data;
} Audio;

Audio *audio_new(const AudioInfo *info);
void get_audio_info(JNIEnv *env, jobject info, AudioInfo *a);
void set_audio_info(JNIEnv *env, jobject info, const AudioInfo *a);

/*
 * The near regions of a depth image (regions.c): the pixels with 0 < depth < maxDistance, 4-connected,
 * regions of fewer than minPixels pixels dropped, nearest first.
 */
typedef struct Region {
	int pixels;
	int left, top, right, bottom; /* the bounding box, inclusive */
	float cx, cy; /* the mass centre */
	float depth; /* the mean depth in mm */
	int closest[2], leftmost[2], rightmost[2], topmost[2], bottommost[2], centre[2];
	unsigned char *mask; /* width x height, 1 inside */
} Region;

int find_regions(const Image *depth, int maxDistance, int minPixels, Region **regions);
void free_regions(Region *regions, int n);

/* The contours of the nonzero pixels of a mask: outer borders and holes, each traced in order */
typedef struct Contour {
	int outer, n;
	int *points; /* x, y pairs */
} Contour;

int find_contours(const unsigned char *mask, int width, int height, Contour **contours);
void free_contours(Contour *contours, int n);

/* The camera model (projection.c): a point of a width x height image at depth z mm to camera space in mm, and back */
void image_to_camera(int width, int height, float u, float v, float z, float camera[3]);
void camera_to_image(int width, int height, const float camera[3], float image[2]);

/* The stand-in camera's device (capture.c): the streams located, and each one's size and rate, by slot; cast to
 * PXCMProjection, its projection */
#define NSTREAMS 5
typedef struct Device {
	Obj h;
	int streams;
	int width[NSTREAMS], height[NSTREAMS];
	float fps[NSTREAMS];
	Obj *projection; /* made when first asked for */
} Device;

/* The device's projection (projection.c), with the device's sizes in force */
Obj *projection_new(Device *device);

/* The capture manager (capture.c), as the sense manager drives it */
Obj *capture_manager_create(Obj *session);
int cm_request(JNIEnv *env, Obj *cm, int label, jobject desc);
void cm_request_module(Obj *cm, int label, const VideoModule *module);
int cm_locate(JNIEnv *env, Obj *cm, jobject handler);
int cm_read(JNIEnv *env, Obj *cm, int label, Image *images[SAMPLE_SLOTS]);
void cm_close(Obj *cm, int forget); /* forget: the requests too */
Device *cm_device(Obj *cm);
/* Calls a Java handler's method that answers a pxcmStatus: an exception answers EXEC_ABORTED, null NO_ERROR */
int call_status(JNIEnv *env, jobject handler, const char *name, const char *sig, ...);

/* The session's registry: creates the implementation of a CUID, 0 when there is none */
Obj *impl_create(Obj *session, int cuid);

/* Java values */
jobject j_status(JNIEnv *env, int sts);
jobject j_enum(JNIEnv *env, const char *cls, int value);
int c_enum(JNIEnv *env, jobject e);
jobject j_enumset(JNIEnv *env, const char *cls, int mask);
int c_enumset(JNIEnv *env, jobject set);
jfieldID fid(JNIEnv *env, jobject o, const char *name, const char *sig);
#define GET_I(o, name) (*env)->GetIntField(env, o, fid(env, o, name, "I"))
#define SET_I(o, name, v) (*env)->SetIntField(env, o, fid(env, o, name, "I"), v)
#define GET_F(o, name) (*env)->GetFloatField(env, o, fid(env, o, name, "F"))
#define SET_F(o, name, v) (*env)->SetFloatField(env, o, fid(env, o, name, "F"), v)
#define GET_J(o, name) (*env)->GetLongField(env, o, fid(env, o, name, "J"))
#define SET_J(o, name, v) (*env)->SetLongField(env, o, fid(env, o, name, "J"), v)
#define GET_Z(o, name) (*env)->GetBooleanField(env, o, fid(env, o, name, "Z"))
#define SET_Z(o, name, v) (*env)->SetBooleanField(env, o, fid(env, o, name, "Z"), v)
#define GET_O(o, name, sig) (*env)->GetObjectField(env, o, fid(env, o, name, sig))
#define SET_O(o, name, sig, v) (*env)->SetObjectField(env, o, fid(env, o, name, sig), v)
char *get_str(JNIEnv *env, jobject o, const char *name); /* malloc'd, "" for null */
void set_str(JNIEnv *env, jobject o, const char *name, const char *value);
/* the native instance behind a PXCMBase object, 0 for null */
Obj *instance_of(JNIEnv *env, jobject base);

#endif
