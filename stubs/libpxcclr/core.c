/*
 * Part of the stand-in for the SDK's native runtime (libpxcclr.jni64), not the runtime itself:
 * the object header, PXCMBase and PXCMAddRef, and the helpers that read and build Java values.
 */
#include "pxc.h"

Obj *obj_new(int kind, size_t size, void (*destroy)(Obj *self))
{
	Obj *o = calloc(1, size);
	o->kind = kind;
	o->refs = 1;
	o->destroy = destroy;
	return o;
}

void obj_release(Obj *o)
{
	if (!o || --o->refs > 0)
		return;
	if (o->destroy)
		o->destroy(o);
	while (o->meta) {
		Meta *m = o->meta;
		o->meta = m->next;
		free(m->buf);
		obj_release(m->serializable);
		free(m);
	}
	free(o);
}

JF(jlong, PXCMBase_PXCMBase_1DynamicCast)(JNIEnv *env, jclass c, jlong instance, jint cuid)
{
	Obj *o = PTR(Obj, instance);
	if (!o)
		return 0;
	if (cuid == 0 || cuid == o->kind || cuid == CUID_ADDREF || cuid == CUID_METADATA
			|| (cuid == CUID_VIDEO_MODULE && o->process))
		return instance;
	return o->cast ? J(o->cast(o, cuid)) : 0;
}

JF(void, PXCMBase_PXCMBase_1Release)(JNIEnv *env, jclass c, jlong instance)
{
	obj_release(PTR(Obj, instance));
}

/* 0 for the null instance of an unbound PXCMAddRef */
JF(jint, PXCMAddRef_PXCMAddRef_1AddRef)(JNIEnv *env, jobject self, jlong instance)
{
	Obj *o = PTR(Obj, instance);
	return o ? ++o->refs : 0;
}

static jobjectArray values(JNIEnv *env, jclass cls)
{
	char sig[256];
	jclass cc = (*env)->GetObjectClass(env, cls);
	jmethodID getName = (*env)->GetMethodID(env, cc, "getName", "()Ljava/lang/String;");
	jstring name = (*env)->CallObjectMethod(env, cls, getName);
	const char *n = (*env)->GetStringUTFChars(env, name, 0);
	snprintf(sig, sizeof sig, "()[L%s;", n);
	for (char *p = sig; *p; p++)
		if (*p == '.')
			*p = '/';
	(*env)->ReleaseStringUTFChars(env, name, n);
	return (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "values", sig));
}

/* The value field of an enum constant where its enum has one, else its ordinal */
int c_enum(JNIEnv *env, jobject e)
{
	if (!e)
		return 0;
	jclass cls = (*env)->GetObjectClass(env, e);
	jfieldID value = (*env)->GetFieldID(env, cls, "value", "I");
	if (value)
		return (*env)->GetIntField(env, e, value);
	(*env)->ExceptionClear(env);
	return (*env)->CallIntMethod(env, e, (*env)->GetMethodID(env, cls, "ordinal", "()I"));
}

jobject j_enum(JNIEnv *env, const char *cls, int value)
{
	jobjectArray all = values(env, (*env)->FindClass(env, cls));
	int n = (*env)->GetArrayLength(env, all);
	for (int i = 0; i < n; i++) {
		jobject e = (*env)->GetObjectArrayElement(env, all, i);
		if (c_enum(env, e) == value)
			return e;
	}
	return 0;
}

jobject j_status(JNIEnv *env, int sts)
{
	return j_enum(env, "intel/rssdk/pxcmStatus", sts);
}

/* Bits of an enum: its value where it has one, else 1 << ordinal */
static int enum_bit(JNIEnv *env, jobject e)
{
	jfieldID value = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, e), "value", "I");
	(*env)->ExceptionClear(env);
	return value ? c_enum(env, e) : 1 << c_enum(env, e);
}

jobject j_enumset(JNIEnv *env, const char *cls, int mask)
{
	jclass c = (*env)->FindClass(env, cls);
	jclass es = (*env)->FindClass(env, "java/util/EnumSet");
	jobject set = (*env)->CallStaticObjectMethod(env, es,
			(*env)->GetStaticMethodID(env, es, "noneOf", "(Ljava/lang/Class;)Ljava/util/EnumSet;"), c);
	jmethodID add = (*env)->GetMethodID(env, es, "add", "(Ljava/lang/Object;)Z");
	jobjectArray all = values(env, c);
	int n = (*env)->GetArrayLength(env, all);
	for (int i = 0; i < n; i++) {
		jobject e = (*env)->GetObjectArrayElement(env, all, i);
		int bit = enum_bit(env, e);
		if (bit && (mask & bit) == bit)
			(*env)->CallBooleanMethod(env, set, add, e);
	}
	return set;
}

int c_enumset(JNIEnv *env, jobject set)
{
	int mask = 0;
	if (!set)
		return 0;
	jclass es = (*env)->FindClass(env, "java/util/Set");
	jobjectArray all = (*env)->CallObjectMethod(env, set,
			(*env)->GetMethodID(env, es, "toArray", "()[Ljava/lang/Object;"));
	int n = (*env)->GetArrayLength(env, all);
	for (int i = 0; i < n; i++)
		mask |= enum_bit(env, (*env)->GetObjectArrayElement(env, all, i));
	return mask;
}

jfieldID fid(JNIEnv *env, jobject o, const char *name, const char *sig)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig);
}

char *get_str(JNIEnv *env, jobject o, const char *name)
{
	jstring s = GET_O(o, name, "Ljava/lang/String;");
	if (!s)
		return strdup("");
	const char *c = (*env)->GetStringUTFChars(env, s, 0);
	char *copy = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return copy;
}

void set_str(JNIEnv *env, jobject o, const char *name, const char *value)
{
	SET_O(o, name, "Ljava/lang/String;", (*env)->NewStringUTF(env, value));
}

Obj *instance_of(JNIEnv *env, jobject base)
{
	return base ? PTR(Obj, GET_J(base, "instance")) : 0;
}

/* The stand-in works synchronously: a sync point is complete when it is handed out */
Obj *sync_point_new(void)
{
	return obj_new(CUID_SYNC_POINT, sizeof(Obj), 0);
}

JF(jobject, PXCMSyncPoint_PXCMSyncPoint_1Synchronize)(JNIEnv *env, jclass c, jlong instance, jint timeout)
{
	return j_status(env, instance ? STS_NO_ERROR : STS_HANDLE_INVALID);
}

JF(jobject, PXCMSyncPoint_PXCMSyncPoint_1SynchronizeEx)(JNIEnv *env, jclass c, jlong instance, jint count,
		jlongArray syncs, jobject body, jint timeout)
{
	SET_I(body, "intValue", 0);
	return j_status(env, count > 0 ? STS_NO_ERROR : STS_PARAM_UNSUPPORTED);
}

/* A video module processes a sample that the caller gives, one slot a stream */
JF(jobject, PXCMVideoModule_PXCMVideoModule_1ProcessImageAsync)(JNIEnv *env, jclass c, jlong instance,
		jlongArray slots, jobject data)
{
	Obj *module = PTR(Obj, instance);
	jlong refs[SAMPLE_SLOTS] = { 0 };
	Image *images[SAMPLE_SLOTS];
	if (!module || !module->process)
		return j_status(env, STS_HANDLE_INVALID);
	(*env)->GetLongArrayRegion(env, slots, 0, SAMPLE_SLOTS, refs);
	for (int i = 0; i < SAMPLE_SLOTS; i++)
		images[i] = PTR(Image, refs[i]);
	module->process(env, module, images);
	SET_J(data, "longValue", J(sync_point_new()));
	return j_status(env, STS_NO_ERROR);
}
