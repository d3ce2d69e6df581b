/*
 * Part of the stand-in for the SDK's native runtime (libpxcclr.jni64), not the runtime itself:
 * PXCMMetadata, the store of buffers and serializable objects that every object's header holds.
 */
#include "pxc.h"

JF(jlong, PXCMBase_PXCMBase_1DynamicCast)(JNIEnv *env, jclass c, jlong instance, jint cuid);

static Meta *find(Obj *o, int id)
{
	Meta *m = o->meta;
	while (m && m->id != id)
		m = m->next;
	return m;
}

/* A new entry at the end of the store, in place of an entry of the same id */
static Meta *attach(Obj *o, int id)
{
	Meta **p = &o->meta;
	while (*p && (*p)->id != id)
		p = &(*p)->next;
	if (!*p)
		*p = calloc(1, sizeof(Meta));
	Meta *m = *p;
	free(m->buf);
	obj_release(m->serializable);
	m->id = id;
	m->size = 0;
	m->buf = 0;
	m->serializable = 0;
	return m;
}

/* Objects are 16-byte aligned: the address without its low bits tells them apart */
JF(jint, PXCMMetadata_PXCMMetadata_1QueryUID)(JNIEnv *env, jclass c, jlong instance)
{
	return (jint)(instance >> 4);
}

/* The id of the index-th entry, 0 past the last */
JF(jint, PXCMMetadata_PXCMMetadata_1QueryMetadata)(JNIEnv *env, jclass c, jlong instance, jint index)
{
	Meta *m = PTR(Obj, instance)->meta;
	while (m && index-- > 0)
		m = m->next;
	return m && index < 0 ? m->id : 0;
}

JF(jobject, PXCMMetadata_PXCMMetadata_1DetachMetadata)(JNIEnv *env, jclass c, jlong instance, jint id)
{
	Meta **p = &PTR(Obj, instance)->meta;
	while (*p && (*p)->id != id)
		p = &(*p)->next;
	Meta *m = *p;
	if (!m)
		return j_status(env, STS_ITEM_UNAVAILABLE);
	*p = m->next;
	free(m->buf);
	obj_release(m->serializable);
	free(m);
	return j_status(env, STS_NO_ERROR);
}

JF(jobject, PXCMMetadata_PXCMMetadata_1AttachBuffer)(JNIEnv *env, jclass c, jlong instance, jint id, jbyteArray data)
{
	if (!data)
		return j_status(env, STS_HANDLE_INVALID);
	Meta *m = attach(PTR(Obj, instance), id);
	m->size = (*env)->GetArrayLength(env, data);
	m->buf = malloc(m->size ? m->size : 1);
	(*env)->GetByteArrayRegion(env, data, 0, m->size, (jbyte *)m->buf);
	return j_status(env, STS_NO_ERROR);
}

JF(jint, PXCMMetadata_PXCMMetadata_1QueryBufferSize)(JNIEnv *env, jclass c, jlong instance, jint id)
{
	Meta *m = find(PTR(Obj, instance), id);
	return m ? m->size : 0;
}

/* Copies as much of the buffer as the array holds */
JF(jobject, PXCMMetadata_PXCMMetadata_1QueryBuffer)(JNIEnv *env, jclass c, jlong instance, jint id, jbyteArray data)
{
	Meta *m = find(PTR(Obj, instance), id);
	if (!m || !m->buf)
		return j_status(env, STS_ITEM_UNAVAILABLE);
	int len = (*env)->GetArrayLength(env, data);
	(*env)->SetByteArrayRegion(env, data, 0, len < m->size ? len : m->size, (const jbyte *)m->buf);
	return j_status(env, STS_NO_ERROR);
}

/* The store holds a reference to the object until it is detached */
JF(jobject, PXCMMetadata_PXCMMetadata_1AttachSerializable)(JNIEnv *env, jclass c, jlong instance, jint id,
		jlong serializable)
{
	Obj *o = PTR(Obj, serializable);
	if (!o)
		return j_status(env, STS_HANDLE_INVALID);
	o->refs++;
	attach(PTR(Obj, instance), id)->serializable = o;
	return j_status(env, STS_NO_ERROR);
}

/* Hands out the attached object, with a reference of its own, where it answers the CUID */
JF(jobject, PXCMMetadata_PXCMMetadata_1CreateSerializable)(JNIEnv *env, jclass c, jlong instance, jint id, jint cuid,
		jobject data)
{
	Meta *m = find(PTR(Obj, instance), id);
	if (!m || !m->serializable)
		return j_status(env, STS_ITEM_UNAVAILABLE);
	jlong o = Java_intel_rssdk_PXCMBase_PXCMBase_1DynamicCast(env, c, J(m->serializable), cuid);
	if (!o)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	PTR(Obj, o)->refs++;
	SET_J(data, "longValue", o);
	return j_status(env, STS_NO_ERROR);
}
