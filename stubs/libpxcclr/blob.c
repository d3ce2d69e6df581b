/*
 * Part of the stand-in for the SDK's native runtime (libpxcclr.jni64), not the runtime itself:
 * PXCMBlobExtractor, PXCMContourExtractor and the blob module (PXCMBlobModule, PXCMBlobConfiguration,
 * PXCMBlobData): the near regions of a depth image as blobs, the contours of a mask.
 */
#include <math.h>
#include "pxc.h"

#define CUID_BLOB_CONFIGURATION 0x47434D42
#define CUID_BLOB_DATA 0x54444D42
#define MAX_BLOBS 4

/* What picks the blobs out of a depth image */
typedef struct BlobParams {
	int maxBlobs, minPixels, maxPixels;
	float maxDistance, maxObjectDepth, smoothing, minArea, maxArea; /* mm, mm, 0..1, square metres */
} BlobParams;

static int near(const uint16_t *d, int p, int maxDistance)
{
	return d[p] && d[p] < maxDistance;
}

/* Smoothing drops the near pixels that have no more near pixels than far ones around them (none at 0) */
static void smooth_mask(uint16_t *to, const uint16_t *d, int w, int h, int maxDistance, float smoothing)
{
	int r = (int)ceilf(smoothing * 2);
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			int in = 0, all = 0;
			for (int v = y - r; v <= y + r; v++)
				for (int u = x - r; u <= x + r; u++)
					if (u >= 0 && v >= 0 && u < w && v < h)
						all++, in += near(d, v * w + u, maxDistance);
			if (near(d, y * w + x, maxDistance) && 2 * in <= all)
				to[y * w + x] = 0;
		}
}

/* The area of a region in square metres: each pixel is z / fx wide and high, at the region's mean depth z */
static float area(const Image *depth, const Region *r)
{
	float a[3], b[3];
	image_to_camera(depth->width, depth->height, 0, 0, r->depth, a);
	image_to_camera(depth->width, depth->height, 1, 0, r->depth, b);
	return r->pixels * (b[0] - a[0]) * (b[0] - a[0]) / 1e6f;
}

/* The near regions that the parameters keep: smoothed, cut at maxObjectDepth behind their closest point */
static int find_blobs(const Image *depth, const BlobParams *p, Region **blobs)
{
	int w = depth->width, h = depth->height, maxDistance = (int)ceilf(p->maxDistance), n, kept = 0;
	Image copy = *depth;
	const uint16_t *d = (const uint16_t *)depth->data;
	uint16_t *c = malloc(w * h * 2);
	memcpy(c, d, w * h * 2);
	copy.data = (unsigned char *)c;
	smooth_mask(c, d, w, h, maxDistance, p->smoothing);
	n = find_regions(&copy, maxDistance, p->minPixels, blobs);
	for (int i = 0; i < n; i++) {
		Region *r = &(*blobs)[i];
		float limit = c[r->closest[1] * w + r->closest[0]] + p->maxObjectDepth;
		for (int q = 0; q < w * h; q++)
			if (r->mask[q] && c[q] > limit)
				c[q] = 0;
	}
	free_regions(*blobs, n);
	n = find_regions(&copy, maxDistance, p->minPixels, blobs);
	for (int i = 0; i < n; i++) {
		Region *r = &(*blobs)[i];
		float a = area(&copy, r);
		if (kept < p->maxBlobs && r->pixels <= p->maxPixels && a >= p->minArea && a <= p->maxArea)
			(*blobs)[kept++] = *r;
		else
			free(r->mask);
	}
	free(c);
	return kept;
}

/* Smoothing moves each point of a closed contour to the mean of its neighbours, up to 3 on each side */
static void smooth_contour(Contour *c, float smoothing)
{
	int k = (int)ceilf(smoothing * 3), *p = malloc(c->n * 2 * sizeof(int));
	for (int i = 0; i < c->n; i++)
		for (int a = 0; a < 2; a++) {
			float sum = 0;
			for (int j = -k; j <= k; j++)
				sum += c->points[2 * (((i + j) % c->n + c->n) % c->n) + a];
			p[2 * i + a] = (int)lroundf(sum / (2 * k + 1));
		}
	free(c->points);
	c->points = p;
}

static int contours_of(const unsigned char *mask, int w, int h, float smoothing, int minSize, Contour **contours)
{
	int n = find_contours(mask, w, h, contours), kept = 0;
	for (int i = 0; i < n; i++) {
		Contour *c = &(*contours)[i];
		if (c->n < minSize) {
			free(c->points);
			continue;
		}
		smooth_contour(c, smoothing);
		(*contours)[kept++] = *c;
	}
	return kept;
}

static void set_point(JNIEnv *env, jobject point, int x, int y)
{
	SET_I(point, "x", x);
	SET_I(point, "y", y);
}

/* Fills as many points of the array as it holds, making those that are null */
static jobject copy_points(JNIEnv *env, const Contour *c, jobjectArray points)
{
	int n = points ? (*env)->GetArrayLength(env, points) : 0;
	jclass cls = (*env)->FindClass(env, "intel/rssdk/PXCMPointI32");
	for (int i = 0; i < n && i < c->n; i++) {
		jobject p = (*env)->GetObjectArrayElement(env, points, i);
		if (!p) {
			p = (*env)->AllocObject(env, cls);
			(*env)->SetObjectArrayElement(env, points, i, p);
		}
		set_point(env, p, c->points[2 * i], c->points[2 * i + 1]);
	}
	return j_status(env, STS_NO_ERROR);
}

/* Writes a width x height mask into a Y8 image of any size, 255 inside */
static int write_mask(const unsigned char *mask, int w, int h, Image *image)
{
	if (!image || image->format != PF_Y8)
		return STS_PARAM_UNSUPPORTED;
	for (int y = 0; y < image->height; y++)
		for (int x = 0; x < image->width; x++)
			image->data[y * image->pitch + x] = mask[y * h / image->height * w + x * w / image->width] ? 255 : 0;
	return STS_NO_ERROR;
}

/* A Set/Query pair of a parameter of the object behind an instance; Set takes values that pass the check */
#define PAIR(Cls, Type, field, jt, Set, Query, check) \
	JF(jobject, Cls##_##Cls##_1##Set)(JNIEnv *env, jclass c, jlong instance, jt value) \
	{ \
		if (!(check)) \
			return j_status(env, STS_PARAM_UNSUPPORTED); \
		PTR(Type, instance)->field = value; \
		return j_status(env, STS_NO_ERROR); \
	} \
	JF(jt, Cls##_##Cls##_1##Query)(JNIEnv *env, jclass c, jlong instance) \
	{ \
		return PTR(Type, instance)->field; \
	}
#define UNIT (value >= 0 && value <= 1)

static Contour *nth(Contour *contours, int n, int index)
{
	return index >= 0 && index < n ? &contours[index] : 0;
}

/* The queries of the contours of an object of Type, by index */
#define CONTOUR_QUERIES(Type, prefix, Points) \
	JF(jint, prefix##_1QueryContourSize)(JNIEnv *env, jclass c, jlong instance, jint index) \
	{ \
		Type *o = PTR(Type, instance); \
		Contour *k = nth(o->contours, o->n, index); \
		return k ? k->n : 0; \
	} \
	JF(jboolean, prefix##_1IsContourOuter)(JNIEnv *env, jclass c, jlong instance, jint index) \
	{ \
		Type *o = PTR(Type, instance); \
		Contour *k = nth(o->contours, o->n, index); \
		return k && k->outer; \
	} \
	JF(jobject, prefix##_1##Points)(JNIEnv *env, jclass c, jlong instance, jint index, jobjectArray points) \
	{ \
		Type *o = PTR(Type, instance); \
		Contour *k = nth(o->contours, o->n, index); \
		return k ? copy_points(env, k, points) : j_status(env, STS_ITEM_UNAVAILABLE); \
	}

/* The two extractors: Init gives the size of the images they take; a contour extractor uses p.smoothing only */

typedef struct Extractor {
	Obj h;
	int width, height, n;
	BlobParams p;
	Region *blobs;
	Contour *contours;
} Extractor;

static void extractor_destroy(Obj *o)
{
	Extractor *e = (Extractor *)o;
	if (o->kind == CUID_BLOB_EXTRACTOR)
		free_regions(e->blobs, e->n);
	else
		free_contours(e->contours, e->n);
}

static void init(JNIEnv *env, jlong instance, jobject info)
{
	Extractor *e = PTR(Extractor, instance);
	e->width = GET_I(info, "width");
	e->height = GET_I(info, "height");
}

/* An image of the size given to Init: a depth image gives blobs, a Y8 mask contours */
static jobject process(JNIEnv *env, jlong instance, jobject image)
{
	Extractor *e = PTR(Extractor, instance);
	Image *in = (Image *)instance_of(env, image);
	int blobs = e->h.kind == CUID_BLOB_EXTRACTOR;
	if (!in || in->width != e->width || in->height != e->height || in->format != (blobs ? PF_DEPTH : PF_Y8))
		return j_status(env, STS_PARAM_UNSUPPORTED);
	extractor_destroy(&e->h); /* the last image's */
	if (blobs)
		e->n = find_blobs(in, &e->p, &e->blobs);
	else
		e->n = contours_of(in->data, in->width, in->height, e->p.smoothing, 0, &e->contours);
	return j_status(env, STS_NO_ERROR);
}

/* PXCMBlobExtractor */

Obj *blob_extractor_create(Obj *session)
{
	Extractor *e = (Extractor *)obj_new(CUID_BLOB_EXTRACTOR, sizeof(Extractor), extractor_destroy);
	e->p = (BlobParams){ MAX_BLOBS, 10, INT32_MAX, 1000, 1000, 0, 0, INFINITY };
	return &e->h;
}

JF(void, PXCMBlobExtractor_PXCMBlobExtractor_1Init)(JNIEnv *env, jclass c, jlong instance, jobject info)
{
	init(env, instance, info);
}

JF(jobject, PXCMBlobExtractor_PXCMBlobExtractor_1ProcessImage)(JNIEnv *env, jclass c, jlong instance, jobject image)
{
	return process(env, instance, image);
}

JF(jint, PXCMBlobExtractor_PXCMBlobExtractor_1QueryNumberOfBlobs)(JNIEnv *env, jclass c, jlong instance)
{
	return PTR(Extractor, instance)->n;
}

JF(jobject, PXCMBlobExtractor_PXCMBlobExtractor_1QueryBlobData)(JNIEnv *env, jclass c, jlong instance, jint index,
		jlong image, jobject data)
{
	Extractor *e = PTR(Extractor, instance);
	if (index < 0 || index >= e->n)
		return j_status(env, STS_ITEM_UNAVAILABLE);
	Region *r = &e->blobs[index];
	const char *names[5] = { "closestPoint", "leftPoint", "rightPoint", "topPoint", "bottomPoint" };
	int *points[5] = { r->closest, r->leftmost, r->rightmost, r->topmost, r->bottommost };
	for (int i = 0; i < 5; i++)
		set_point(env, GET_O(data, names[i], "Lintel/rssdk/PXCMPointI32;"), points[i][0], points[i][1]);
	jobject centre = GET_O(data, "centerPoint", "Lintel/rssdk/PXCMPointF32;");
	SET_F(centre, "x", r->cx);
	SET_F(centre, "y", r->cy);
	SET_I(data, "pixelCount", r->pixels);
	return j_status(env, write_mask(r->mask, e->width, e->height, PTR(Image, image)));
}

#define EXTRACTOR(Cls, field, jt, Name, check) PAIR(Cls, Extractor, p.field, jt, Set##Name, Query##Name, check)
EXTRACTOR(PXCMBlobExtractor, maxBlobs, jint, MaxBlobs, value >= 1 && value <= MAX_BLOBS)
EXTRACTOR(PXCMBlobExtractor, maxDistance, jfloat, MaxDistance, value > 0)
EXTRACTOR(PXCMBlobExtractor, maxObjectDepth, jfloat, MaxObjectDepth, value > 0)
EXTRACTOR(PXCMBlobExtractor, smoothing, jfloat, Smoothing, UNIT)
EXTRACTOR(PXCMBlobExtractor, minPixels, jint, ClearMinBlobSize, value >= 0)

/* PXCMContourExtractor */

Obj *contour_extractor_create(Obj *session)
{
	return obj_new(CUID_CONTOUR_EXTRACTOR, sizeof(Extractor), extractor_destroy);
}

JF(void, PXCMContourExtractor_PXCMContourExtractor_1Init)(JNIEnv *env, jclass c, jlong instance, jobject info)
{
	init(env, instance, info);
}

JF(jobject, PXCMContourExtractor_PXCMContourExtractor_1ProcessImage)(JNIEnv *env, jclass c, jlong instance,
		jobject image)
{
	return process(env, instance, image);
}

JF(jint, PXCMContourExtractor_PXCMContourExtractor_1QueryNumberOfContours)(JNIEnv *env, jclass c, jlong instance)
{
	return PTR(Extractor, instance)->n;
}

CONTOUR_QUERIES(Extractor, PXCMContourExtractor_PXCMContourExtractor, QueryContourData)
EXTRACTOR(PXCMContourExtractor, smoothing, jfloat, Smoothing, UNIT)

/* The blob module: its configuration, and what it found in the last sample it processed */

typedef struct BlobConfig {
	BlobParams p;
	float contourSmoothing, blobSmoothing;
	int minContourSize, segmentation, contours, stabilizer, colorMapping;
} BlobConfig;

static const BlobConfig CONFIG_DEFAULTS = { { MAX_BLOBS, 10, 640 * 480, 1000, 1000, 0, 0, 1 }, 0, 0, 0, 1, 1, 1, 0 };

/* A blob as PXCMBlobData.IBlob sees it, in depth or color image coordinates */
typedef struct Blob {
	int pixels, n, box[4]; /* box: x, y, w, h */
	float points[6][2]; /* PXCMBlobData.ExtremityType order */
	float world[6]; /* the centre and the size of the box in camera space */
	int width, height; /* of the mask: the depth image */
	unsigned char *mask; /* 0 when the segmentation image is off */
	Contour *contours;
} Blob;

/* What one sample gave: the blobs in depth coordinates, and in color coordinates where mapped */
typedef struct Result {
	Obj h;
	int n, mapped;
	Blob blobs[2][MAX_BLOBS];
} Result;

typedef struct BlobModule {
	VideoModule v;
	BlobConfig config;
	Result *result;
} BlobModule;

typedef struct BlobConfiguration {
	Obj h;
	BlobModule *module;
	BlobConfig config;
} BlobConfiguration;

typedef struct BlobOutput {
	Obj h;
	BlobModule *module;
	Result *result;
} BlobOutput;

static void result_destroy(Obj *o)
{
	Result *r = (Result *)o;
	for (int i = 0; i < r->n; i++) {
		free(r->blobs[0][i].mask);
		for (int t = 0; t < 2; t++)
			free_contours(r->blobs[t][i].contours, r->blobs[t][i].n);
	}
}

static void blob_of(Blob *b, const Image *depth, const Region *r, const BlobConfig *config)
{
	int w = depth->width, h = depth->height;
	const int *points[5] = { r->closest, r->leftmost, r->rightmost, r->topmost, r->bottommost };
	float lo[3] = { INFINITY, INFINITY, INFINITY }, hi[3] = { -INFINITY, -INFINITY, -INFINITY }, p[3];
	const uint16_t *d = (const uint16_t *)depth->data;
	b->pixels = r->pixels;
	b->width = w;
	b->height = h;
	for (int i = 0; i < 5; i++)
		b->points[i][0] = points[i][0], b->points[i][1] = points[i][1];
	b->points[5][0] = r->cx;
	b->points[5][1] = r->cy;
	b->box[0] = r->left;
	b->box[1] = r->top;
	b->box[2] = r->right - r->left + 1;
	b->box[3] = r->bottom - r->top + 1;
	for (int q = 0; q < w * h; q++)
		if (r->mask[q]) {
			image_to_camera(w, h, q % w, q / w, d[q], p);
			for (int a = 0; a < 3; a++)
				lo[a] = fminf(lo[a], p[a]), hi[a] = fmaxf(hi[a], p[a]);
		}
	for (int a = 0; a < 3; a++)
		b->world[a] = (lo[a] + hi[a]) / 2, b->world[3 + a] = hi[a] - lo[a];
	if (config->contours)
		b->n = contours_of(r->mask, w, h, config->contourSmoothing, config->minContourSize, &b->contours);
	b->mask = config->segmentation ? r->mask : 0;
	if (!b->mask)
		free(r->mask);
}

/* The same blob in an image sx times as wide and sy times as high */
static void scale_blob(Blob *to, const Blob *b, float sx, float sy)
{
	*to = *b;
	for (int i = 0; i < 6; i++)
		to->points[i][0] *= sx, to->points[i][1] *= sy;
	for (int a = 0; a < 4; a++)
		to->box[a] = (int)lroundf(b->box[a] * (a % 2 ? sy : sx));
	to->contours = malloc(b->n * sizeof(Contour) + 1);
	for (int i = 0; i < b->n; i++) {
		Contour *c = &to->contours[i];
		*c = b->contours[i];
		c->points = malloc(c->n * 2 * sizeof(int));
		for (int k = 0; k < 2 * c->n; k++)
			c->points[k] = (int)lroundf(b->contours[i].points[k] * (k % 2 ? sy : sx));
	}
}

/* Ids stay by order: the stabilizer moves a blob's points from where the last sample had them */
static void blob_process(JNIEnv *env, Obj *self, Image **images)
{
	BlobModule *m = (BlobModule *)self;
	Image *depth = images[1], *color = images[0];
	Result *r = (Result *)obj_new(0, sizeof(Result), result_destroy), *last = m->result;
	Region *regions;
	if (depth && depth->format == PF_DEPTH) {
		r->n = find_blobs(depth, &m->config.p, &regions);
		for (int i = 0; i < r->n; i++) {
			Blob *b = &r->blobs[0][i];
			blob_of(b, depth, &regions[i], &m->config);
			if (m->config.stabilizer && last && i < last->n)
				for (int k = 0; k < 6; k++)
					for (int a = 0; a < 2; a++)
						b->points[k][a] += m->config.blobSmoothing * (last->blobs[0][i].points[k][a] - b->points[k][a]);
			if ((r->mapped = m->config.colorMapping && color))
				scale_blob(&r->blobs[1][i], b, (float)color->width / depth->width, (float)color->height / depth->height);
		}
		free(regions);
	}
	obj_release((Obj *)last);
	m->result = r;
}

static void blob_destroy(Obj *o)
{
	obj_release((Obj *)((BlobModule *)o)->result);
}

Obj *blob_create(Obj *session)
{
	BlobModule *m = (BlobModule *)obj_new(CUID_BLOB, sizeof(BlobModule), blob_destroy);
	m->v.h.process = blob_process;
	m->v.streams = ST_DEPTH;
	m->config = CONFIG_DEFAULTS;
	return &m->v.h;
}

JF(void, PXCMBlobModule_PXCMBlobModule_1CreateActiveConfiguration)(JNIEnv *env, jclass c, jlong instance,
		jobject data)
{
	BlobConfiguration *b = (BlobConfiguration *)obj_new(CUID_BLOB_CONFIGURATION, sizeof(BlobConfiguration), 0);
	b->module = PTR(BlobModule, instance);
	b->config = b->module->config;
	SET_J(data, "longValue", J(b));
}

static void output_destroy(Obj *o)
{
	obj_release((Obj *)((BlobOutput *)o)->result);
}

JF(void, PXCMBlobModule_PXCMBlobModule_1CreateOutput)(JNIEnv *env, jclass c, jlong instance, jobject data)
{
	BlobOutput *b = (BlobOutput *)obj_new(CUID_BLOB_DATA, sizeof(BlobOutput), output_destroy);
	b->module = PTR(BlobModule, instance);
	SET_J(data, "longValue", J(b));
}

/* PXCMBlobConfiguration: changes take effect on ApplyChanges */

JF(jobject, PXCMBlobConfiguration_PXCMBlobConfiguration_1ApplyChanges)(JNIEnv *env, jclass c, jlong instance)
{
	BlobConfiguration *b = PTR(BlobConfiguration, instance);
	b->module->config = b->config;
	return j_status(env, STS_NO_ERROR);
}

JF(jobject, PXCMBlobConfiguration_PXCMBlobConfiguration_1RestoreDefaults)(JNIEnv *env, jclass c, jlong instance)
{
	PTR(BlobConfiguration, instance)->config = CONFIG_DEFAULTS;
	return j_status(env, STS_NO_ERROR);
}

JF(jobject, PXCMBlobConfiguration_PXCMBlobConfiguration_1Update)(JNIEnv *env, jclass c, jlong instance)
{
	BlobConfiguration *b = PTR(BlobConfiguration, instance);
	b->config = b->module->config;
	return j_status(env, STS_NO_ERROR);
}

#define CONFIG(field, jt, Set, Query, check) PAIR(PXCMBlobConfiguration, BlobConfiguration, config.field, jt, Set, Query, check)
#define VALUE(field, jt, Name, check) CONFIG(field, jt, Set##Name, Query##Name, check)
#define FLAG(field, Name) CONFIG(field, jboolean, Enable##Name, Is##Name##Enabled, 1)
VALUE(p.smoothing, jfloat, SegmentationSmoothing, UNIT)
VALUE(contourSmoothing, jfloat, ContourSmoothing, UNIT)
VALUE(p.maxBlobs, jint, MaxBlobs, value >= 1 && value <= MAX_BLOBS)
VALUE(p.maxDistance, jfloat, MaxDistance, value > 0)
VALUE(p.maxObjectDepth, jfloat, MaxObjectDepth, value > 0)
VALUE(p.minPixels, jint, MinPixelCount, value >= 0)
VALUE(p.maxPixels, jint, MaxPixelCount, value > 0)
VALUE(p.minArea, jfloat, MinBlobArea, value >= 0)
VALUE(p.maxArea, jfloat, MaxBlobArea, value > 0)
VALUE(minContourSize, jint, MinContourSize, value >= 0)
VALUE(blobSmoothing, jfloat, BlobSmoothing, UNIT)
FLAG(segmentation, SegmentationImage)
FLAG(contours, ContourExtraction)
FLAG(stabilizer, Stabilizer)
FLAG(colorMapping, ColorMapping)

/* PXCMBlobData: Update takes what the module found in the last sample */

JF(jobject, PXCMBlobData_PXCMBlobData_1Update)(JNIEnv *env, jclass c, jlong instance)
{
	BlobOutput *b = PTR(BlobOutput, instance);
	if (!b->module->result)
		return j_status(env, STS_DATA_UNAVAILABLE);
	obj_release((Obj *)b->result);
	b->result = b->module->result;
	b->result->h.refs++;
	return j_status(env, STS_NO_ERROR);
}

JF(jint, PXCMBlobData_PXCMBlobData_1QueryNumberOfBlobs)(JNIEnv *env, jclass c, jlong instance)
{
	Result *r = PTR(BlobOutput, instance)->result;
	return r ? r->n : 0;
}

/* Whether blob a comes before blob b in an access order: large to small, right to left, else near to far (as found) */
static int before(const Blob *a, const Blob *b, int order)
{
	return order == 1 ? a->pixels > b->pixels : order == 2 ? a->points[5][0] > b->points[5][0] : a < b;
}

static jobject query_blob(JNIEnv *env, jlong instance, int index, int type, jobject order, jobject data)
{
	Result *r = PTR(BlobOutput, instance)->result;
	int o = c_enum(env, order);
	if (!r || index < 0 || index >= r->n)
		return j_status(env, STS_ITEM_UNAVAILABLE);
	if (type && !r->mapped)
		return j_status(env, STS_DATA_UNAVAILABLE);
	/* the blob that exactly index others come before */
	for (int i = 0; i < r->n; i++) {
		int rank = 0;
		for (int k = 0; k < r->n; k++)
			rank += before(&r->blobs[0][k], &r->blobs[0][i], o) || (k < i && !before(&r->blobs[0][i], &r->blobs[0][k], o));
		if (rank == index) {
			SET_J(data, "longValue", J(&r->blobs[type][i]));
			break;
		}
	}
	return j_status(env, STS_NO_ERROR);
}

JF(jobject, PXCMBlobData_PXCMBlobData_1QueryBlobByAccessOrder)(JNIEnv *env, jclass c, jlong instance, jint index,
		jobject order, jobject data)
{
	return query_blob(env, instance, index, 0, order, data);
}

JF(jobject, PXCMBlobData_PXCMBlobData_1QueryBlob)(JNIEnv *env, jclass c, jlong instance, jint index, jobject type,
		jobject order, jobject data)
{
	return query_blob(env, instance, index, c_enum(env, type), order, data);
}

/* PXCMBlobData.IBlob and IContour */

JF(jobject, PXCMBlobData_PXCMBlobData_1IBlob_1QuerySegmentationImage)(JNIEnv *env, jclass c, jlong instance,
		jlong image)
{
	Blob *b = PTR(Blob, instance);
	if (!b->mask)
		return j_status(env, STS_DATA_UNAVAILABLE);
	return j_status(env, write_mask(b->mask, b->width, b->height, PTR(Image, image)));
}

JF(void, PXCMBlobData_PXCMBlobData_1IBlob_1QueryExtremityPoint)(JNIEnv *env, jclass c, jlong instance, jobject type,
		jobject point)
{
	int t = c_enum(env, type);
	SET_F(point, "x", PTR(Blob, instance)->points[t][0]);
	SET_F(point, "y", PTR(Blob, instance)->points[t][1]);
}

JF(jint, PXCMBlobData_PXCMBlobData_1IBlob_1QueryPixelCount)(JNIEnv *env, jclass c, jlong instance)
{
	return PTR(Blob, instance)->pixels;
}

JF(jint, PXCMBlobData_PXCMBlobData_1IBlob_1QueryNumberOfContours)(JNIEnv *env, jclass c, jlong instance)
{
	return PTR(Blob, instance)->n;
}

CONTOUR_QUERIES(Blob, PXCMBlobData_PXCMBlobData_1IBlob, QueryContourPoints)

JF(jobject, PXCMBlobData_PXCMBlobData_1IBlob_1QueryContour)(JNIEnv *env, jclass c, jlong instance, jint index,
		jobject data)
{
	Blob *b = PTR(Blob, instance);
	Contour *k = nth(b->contours, b->n, index);
	if (!k)
		return j_status(env, STS_ITEM_UNAVAILABLE);
	SET_J(data, "longValue", J(k));
	return j_status(env, STS_NO_ERROR);
}

JF(void, PXCMBlobData_PXCMBlobData_1IBlob_1QueryBoundingBoxImage)(JNIEnv *env, jclass c, jlong instance, jobject rect)
{
	int *box = PTR(Blob, instance)->box;
	SET_I(rect, "x", box[0]);
	SET_I(rect, "y", box[1]);
	SET_I(rect, "w", box[2]);
	SET_I(rect, "h", box[3]);
}

static void set_point3(JNIEnv *env, jobject point, const float *p)
{
	SET_F(point, "x", p[0]);
	SET_F(point, "y", p[1]);
	SET_F(point, "z", p[2]);
}

JF(void, PXCMBlobData_PXCMBlobData_1IBlob_1QueryBoundingBoxWorld)(JNIEnv *env, jclass c, jlong instance, jobject box)
{
	float *world = PTR(Blob, instance)->world;
	set_point3(env, GET_O(box, "centerOffset", "Lintel/rssdk/PXCMPoint3DF32;"), world);
	set_point3(env, GET_O(box, "dimension", "Lintel/rssdk/PXCMPoint3DF32;"), world + 3);
}

JF(jobject, PXCMBlobData_PXCMBlobData_1IContour_1QueryPoints)(JNIEnv *env, jclass c, jlong instance,
		jobjectArray points)
{
	return copy_points(env, PTR(Contour, instance), points);
}

JF(jboolean, PXCMBlobData_PXCMBlobData_1IContour_1IsOuter)(JNIEnv *env, jclass c, jlong instance)
{
	return PTR(Contour, instance)->outer;
}

JF(jint, PXCMBlobData_PXCMBlobData_1IContour_1QuerySize)(JNIEnv *env, jclass c, jlong instance)
{
	return PTR(Contour, instance)->n;
}
