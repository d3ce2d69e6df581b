/*
 * Part of the stand-in for the SDK's native runtime (libpxcclr.jni64), not the runtime itself:
 * PXCMImage and the access to its pixels through PXCMImage.ImageData.
 */
#include "pxc.h"

/* What PXCMImage.ImageData.nativeRef points at: the pixels of an image, in its format or converted */
typedef struct Access {
	Image *image;
	int format, pitch, write;
	unsigned char *buf; /* the image's own data, or a copy */
} Access;

int bytes_per_pixel(int format)
{
	switch (format) {
	case PF_RGB32: case PF_DEPTH_F32: return 4;
	case PF_RGB24: return 3;
	case PF_DEPTH: case PF_DEPTH + 1: case 1 << 16: case 4 << 16: return 2;
	case PF_Y8: case 0x4000 << 16 | 4: case 8 << 16: return 1;
	}
	return 0;
}

static void image_destroy(Obj *o)
{
	free(((Image *)o)->data);
}

Image *image_new(int width, int height, int format)
{
	int bpp = bytes_per_pixel(format);
	if (!bpp || width <= 0 || height <= 0)
		return 0;
	Image *image = (Image *)obj_new(CUID_IMAGE, sizeof(Image), image_destroy);
	image->width = width;
	image->height = height;
	image->format = format;
	image->pitch = width * bpp;
	image->data = calloc(height, image->pitch);
	return image;
}

/* Converts n pixels between RGB32 and RGB24 or DEPTH and DEPTH_F32 (metres); 0 for any other pair */
static int convert(const unsigned char *from, int ffmt, unsigned char *to, int tfmt, int n)
{
	for (int i = 0; i < n; i++) {
		if (ffmt == PF_RGB32 && tfmt == PF_RGB24)
			memcpy(to + 3 * i, from + 4 * i, 3);
		else if (ffmt == PF_RGB24 && tfmt == PF_RGB32) {
			memcpy(to + 4 * i, from + 3 * i, 3);
			to[4 * i + 3] = 0xFF;
		} else if (ffmt == PF_DEPTH && tfmt == PF_DEPTH_F32)
			((float *)to)[i] = ((const uint16_t *)from)[i] / 1000.0f;
		else if (ffmt == PF_DEPTH_F32 && tfmt == PF_DEPTH)
			((uint16_t *)to)[i] = (uint16_t)(((const float *)from)[i] * 1000.0f + 0.5f);
		else
			return 0;
	}
	return 1;
}

static Access *access_of(JNIEnv *env, jobject data)
{
	return PTR(Access, GET_J(data, "nativeRef"));
}

static void set_access(JNIEnv *env, jobject data, Access *a)
{
	jint pitches[1] = { a->pitch };
	SET_O(data, "format", "Lintel/rssdk/PXCMImage$PixelFormat;", j_enum(env, "intel/rssdk/PXCMImage$PixelFormat", a->format));
	(*env)->SetIntArrayRegion(env, GET_O(data, "pitches", "[I"), 0, 1, pitches);
	SET_J(data, "nativeRef", J(a));
}

JF(jobject, PXCMImage_PXCMImage_1AcquireAccess)(JNIEnv *env, jclass c, jlong instance, jobject access, jint format,
		jint options, jobject data)
{
	Image *image = PTR(Image, instance);
	Access *a = calloc(1, sizeof(Access));
	a->image = image;
	a->write = c_enum(env, access) != 0;
	a->format = format ? format : image->format;
	a->pitch = image->width * bytes_per_pixel(a->format);
	if (a->format == image->format)
		a->buf = image->data;
	else {
		a->buf = calloc(image->height, a->pitch);
		if (!a->pitch || !convert(image->data, image->format, a->buf, a->format, image->width * image->height)) {
			free(a->buf);
			free(a);
			return j_status(env, STS_PARAM_UNSUPPORTED);
		}
	}
	set_access(env, data, a);
	return j_status(env, STS_NO_ERROR);
}

JF(jobject, PXCMImage_PXCMImage_1ReleaseAccess)(JNIEnv *env, jclass c, jlong instance, jobject data)
{
	Access *a = access_of(env, data);
	if (!a)
		return j_status(env, STS_HANDLE_INVALID);
	if (a->buf != a->image->data) {
		if (a->write)
			convert(a->buf, a->format, a->image->data, a->image->format, a->image->width * a->image->height);
		free(a->buf);
	}
	free(a);
	SET_J(data, "nativeRef", 0);
	return j_status(env, STS_NO_ERROR);
}

/* ExportData gives a copy of the pixels in the image's format; ReleaseAccess frees it */
JF(jobject, PXCMImage_PXCMImage_1ExportData)(JNIEnv *env, jclass c, jlong instance, jobject data, jint flags)
{
	Image *image = PTR(Image, instance);
	Access *a = calloc(1, sizeof(Access));
	a->image = image;
	a->format = image->format;
	a->pitch = image->pitch;
	a->buf = malloc(image->height * image->pitch);
	memcpy(a->buf, image->data, image->height * image->pitch);
	set_access(env, data, a);
	return j_status(env, STS_NO_ERROR);
}

int image_import(JNIEnv *env, Image *image, jobject data)
{
	Access *a = access_of(env, data);
	if (!a)
		return STS_HANDLE_INVALID;
	if (a->format == image->format && a->pitch == image->pitch && a->image->height == image->height)
		memcpy(image->data, a->buf, image->height * image->pitch);
	else if (a->image->width != image->width || a->image->height != image->height
			|| !convert(a->buf, a->format, image->data, image->format, image->width * image->height))
		return STS_PARAM_UNSUPPORTED;
	return STS_NO_ERROR;
}

JF(jobject, PXCMImage_PXCMImage_1ImportData)(JNIEnv *env, jclass c, jlong instance, jobject data, jint flags)
{
	return j_status(env, image_import(env, PTR(Image, instance), data));
}

JF(jobject, PXCMImage_PXCMImage_1CopyImage)(JNIEnv *env, jclass c, jlong instance, jobject other)
{
	Image *to = PTR(Image, instance), *from = (Image *)instance_of(env, other);
	if (!from)
		return j_status(env, STS_HANDLE_INVALID);
	if (from->width != to->width || from->height != to->height || from->format != to->format)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	memcpy(to->data, from->data, to->height * to->pitch);
	return j_status(env, STS_NO_ERROR);
}

JF(jobject, PXCMImage_PXCMImage_1QueryInfo)(JNIEnv *env, jclass c, jlong instance, jobject info)
{
	Image *image = PTR(Image, instance);
	SET_I(info, "width", image->width);
	SET_I(info, "height", image->height);
	SET_O(info, "format", "Lintel/rssdk/PXCMImage$PixelFormat;", j_enum(env, "intel/rssdk/PXCMImage$PixelFormat", image->format));
	return j_status(env, STS_NO_ERROR);
}

JF(jlong, PXCMImage_PXCMImage_1QueryTimeStamp)(JNIEnv *env, jclass c, jlong instance)
{
	return PTR(Image, instance)->timeStamp;
}

JF(void, PXCMImage_PXCMImage_1SetTimeStamp)(JNIEnv *env, jclass c, jlong instance, jlong timeStamp)
{
	PTR(Image, instance)->timeStamp = timeStamp;
}

JF(jobject, PXCMImage_PXCMImage_1QueryStreamType)(JNIEnv *env, jclass c, jlong instance)
{
	return j_enum(env, "intel/rssdk/PXCMCapture$StreamType", PTR(Image, instance)->stream);
}

JF(void, PXCMImage_PXCMImage_1SetStreamType)(JNIEnv *env, jclass c, jlong instance, jobject stream)
{
	PTR(Image, instance)->stream = c_enum(env, stream);
}

JF(jobject, PXCMImage_PXCMImage_1QueryOptions)(JNIEnv *env, jclass c, jlong instance)
{
	return j_enumset(env, "intel/rssdk/PXCMImage$Option", PTR(Image, instance)->options);
}

JF(void, PXCMImage_PXCMImage_1SetOptions)(JNIEnv *env, jclass c, jlong instance, jobject options)
{
	PTR(Image, instance)->options = c_enumset(env, options);
}

JF(jobject, PXCMImage_PXCMImage_1QueryRotation)(JNIEnv *env, jclass c, jlong instance)
{
	return j_enum(env, "intel/rssdk/PXCMImage$Rotation", PTR(Image, instance)->rotation);
}

/* The arrays copy plane 0 of an access, as much of it as the array holds */
#define ARRAY_ACCESS(Type, jtype, size)                                                                            \
	JF(jtype##Array, PXCMImage_00024ImageData_PXCMImage_1ImageData_1To##Type##Array)(JNIEnv *env, jclass c,        \
			jlong ref, jint plane, jtype##Array array)                                                             \
	{                                                                                                              \
		Access *a = PTR(Access, ref);                                                                              \
		int n = a->pitch * a->image->height / size;                                                                \
		if (!array)                                                                                                \
			array = (*env)->New##Type##Array(env, n);                                                              \
		if (plane == 0) {                                                                                          \
			int len = (*env)->GetArrayLength(env, array);                                                          \
			(*env)->Set##Type##ArrayRegion(env, array, 0, len < n ? len : n, (const jtype *)a->buf);              \
		}                                                                                                          \
		return array;                                                                                              \
	}                                                                                                              \
	JF(void, PXCMImage_00024ImageData_PXCMImage_1ImageData_1From##Type##Array)(JNIEnv *env, jclass c, jlong ref,   \
			jint plane, jtype##Array array)                                                                        \
	{                                                                                                              \
		Access *a = PTR(Access, ref);                                                                              \
		int n = a->pitch * a->image->height / size, len = (*env)->GetArrayLength(env, array);                      \
		if (plane == 0)                                                                                            \
			(*env)->Get##Type##ArrayRegion(env, array, 0, len < n ? len : n, (jtype *)a->buf);                    \
	}
ARRAY_ACCESS(Byte, jbyte, 1)
ARRAY_ACCESS(Short, jshort, 2)
ARRAY_ACCESS(Int, jint, 4)
ARRAY_ACCESS(Float, jfloat, 4)
