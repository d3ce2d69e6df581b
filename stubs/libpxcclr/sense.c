/*
 * Part of the stand-in for the SDK's native runtime (libpxcclr.jni64), not the runtime itself:
 * PXCMSenseManager, which streams the stand-in camera through its capture manager into the enabled modules
 * and calls the application's handler.
 */
#include <pthread.h>
#include "pxc.h"

#define MODULES 6 /* the registry's video modules */

JF(jlong, PXCMSession_PXCMSession_1Create)(JNIEnv *env, jclass c);

typedef struct Module {
	int mid, paused;
	Obj *module;
} Module;

typedef struct SenseManager {
	Obj h;
	Obj *session, *cm;
	Module modules[MODULES];
	int nmodules;
	Image *sample[SAMPLE_SLOTS]; /* the frame held */
	JavaVM *vm;
	jobject handler; /* a global reference to the SMHandler */
	pthread_t thread; /* StreamFrames(false), else 0 */
	volatile int stop;
} SenseManager;

#define SM(inst) PTR(SenseManager, inst)

static Module *module_of(SenseManager *sm, int mid)
{
	for (int i = 0; i < sm->nmodules; i++)
		if (sm->modules[i].mid == mid)
			return &sm->modules[i];
	return 0;
}

/* The images of a sample into a Java long[8] */
static jlongArray slots(JNIEnv *env, jlongArray a, Image **images)
{
	jlong refs[SAMPLE_SLOTS];
	for (int i = 0; i < SAMPLE_SLOTS; i++)
		refs[i] = J(images ? images[i] : 0);
	(*env)->SetLongArrayRegion(env, a, 0, SAMPLE_SLOTS, refs);
	return a;
}

/* Reads a frame, runs each unpaused module on it, tells the handler; stops at the first error, which OnStatus hears */
static int acquire(JNIEnv *env, SenseManager *sm)
{
	int mid = CUID_CAPTURE;
	(*env)->PushLocalFrame(env, 32);
	int sts = cm_read(env, sm->cm, 0, sm->sample);
	jlongArray sample = slots(env, (*env)->NewLongArray(env, SAMPLE_SLOTS), sm->sample);
	if (sts >= STS_NO_ERROR && sm->handler)
		sts = call_status(env, sm->handler, "OnNewSample", "(I[J)Lintel/rssdk/pxcmStatus;", mid, sample);
	for (int i = 0; i < sm->nmodules; i++) {
		Module *m = &sm->modules[i];
		if (sts < STS_NO_ERROR || m->paused)
			continue;
		m->module->process(env, m->module, sm->sample);
		if (sm->handler)
			sts = call_status(env, sm->handler, "OnModuleProcessedFrame", "(IJ[J)Lintel/rssdk/pxcmStatus;", m->mid,
					J(m->module), sample);
		mid = m->mid;
	}
	if (sts < STS_NO_ERROR && sm->handler && !(*env)->ExceptionCheck(env))
		(*env)->CallVoidMethod(env, sm->handler, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, sm->handler), "OnStatus",
				"(ILintel/rssdk/pxcmStatus;)V"), mid, j_status(env, sts));
	(*env)->PopLocalFrame(env, 0);
	return sts;
}

static void release_frame(SenseManager *sm)
{
	memset(sm->sample, 0, sizeof sm->sample);
}

static int stream(JNIEnv *env, SenseManager *sm)
{
	int sts;
	do {
		sts = acquire(env, sm);
		release_frame(sm);
	} while (sts >= STS_NO_ERROR && !sm->stop);
	return sts;
}

static void *stream_thread(void *arg)
{
	SenseManager *sm = arg;
	JNIEnv *env;
	(*sm->vm)->AttachCurrentThread(sm->vm, (void **)&env, 0);
	stream(env, sm);
	(*sm->vm)->DetachCurrentThread(sm->vm);
	return 0;
}

/* Stops the streaming, forgets the handler, the streams requested and the modules */
static void sm_close(JNIEnv *env, SenseManager *sm)
{
	if (sm->thread) {
		sm->stop = 1;
		pthread_join(sm->thread, 0);
		sm->thread = sm->stop = 0;
	}
	if (sm->handler)
		(*env)->DeleteGlobalRef(env, sm->handler);
	sm->handler = 0;
	release_frame(sm);
	cm_close(sm->cm, 1);
	for (int i = 0; i < sm->nmodules; i++)
		obj_release(sm->modules[i].module);
	sm->nmodules = 0;
}

static void sm_destroy(Obj *o)
{
	SenseManager *sm = (SenseManager *)o;
	JNIEnv *env = 0;
	if (sm->vm)
		(*sm->vm)->GetEnv(sm->vm, (void **)&env, JNI_VERSION_1_6);
	sm_close(env, sm);
	obj_release(sm->cm);
	obj_release(sm->session);
}

Obj *sense_manager_create(Obj *session)
{
	SenseManager *sm = (SenseManager *)obj_new(CUID_SENSE_MANAGER, sizeof(SenseManager), sm_destroy);
	sm->session = session;
	session->refs++;
	sm->cm = capture_manager_create(session);
	return &sm->h;
}

/* A sense manager with a session of its own */
JF(jlong, PXCMSenseManager_PXCMSenseManager_1CreateInstance)(JNIEnv *env, jclass c)
{
	Obj *session = PTR(Obj, Java_intel_rssdk_PXCMSession_PXCMSession_1Create(env, 0));
	Obj *sm = sense_manager_create(session);
	obj_release(session);
	return J(sm);
}

JF(jlong, PXCMSenseManager_PXCMSenseManager_1QuerySession)(JNIEnv *env, jclass c, jlong inst)
{
	return J(SM(inst)->session);
}

JF(jlong, PXCMSenseManager_PXCMSenseManager_1QueryCaptureManager)(JNIEnv *env, jclass c, jlong inst)
{
	return J(SM(inst)->cm);
}

JF(jobject, PXCMSenseManager_PXCMSenseManager_1EnableStreams)(JNIEnv *env, jclass c, jlong inst, jobject desc)
{
	return j_status(env, cm_request(env, SM(inst)->cm, CUID_SENSE_MANAGER, desc));
}

/* The module of a video module CUID, created through the session's registry */
JF(jobject, PXCMSenseManager_PXCMSenseManager_1EnableModule)(JNIEnv *env, jclass c, jlong inst, jint mid, jobject desc)
{
	SenseManager *sm = SM(inst);
	if (module_of(sm, mid))
		return j_status(env, STS_NO_ERROR);
	Obj *module = impl_create(sm->session, mid);
	if (!module || !module->process) {
		obj_release(module);
		return j_status(env, STS_ITEM_UNAVAILABLE);
	}
	sm->modules[sm->nmodules++] = (Module){ mid, 0, module };
	return j_status(env, STS_NO_ERROR);
}

JF(jlong, PXCMSenseManager_PXCMSenseManager_1QueryModule)(JNIEnv *env, jclass c, jlong inst, jint mid)
{
	Module *m = module_of(SM(inst), mid);
	return J(m ? m->module : 0);
}

JF(void, PXCMSenseManager_PXCMSenseManager_1PauseModule)(JNIEnv *env, jclass c, jlong inst, jint mid, jboolean pause)
{
	Module *m = module_of(SM(inst), mid);
	if (m)
		m->paused = pause;
}

/* Locates the streams, then tells the handler of the device and of each module */
JF(jobject, PXCMSenseManager_PXCMSenseManager_1Init)(JNIEnv *env, jclass c, jlong inst, jobject handler)
{
	SenseManager *sm = SM(inst);
	for (int i = 0; i < sm->nmodules; i++)
		cm_request_module(sm->cm, sm->modules[i].mid, (VideoModule *)sm->modules[i].module);
	int sts = cm_locate(env, sm->cm, 0);
	if (sts >= STS_NO_ERROR && handler) {
		(*env)->GetJavaVM(env, &sm->vm);
		sm->handler = (*env)->NewGlobalRef(env, handler);
		call_status(env, handler, "OnConnect", "(JZ)Lintel/rssdk/pxcmStatus;", J(cm_device(sm->cm)), JNI_TRUE);
		for (int i = 0; i < sm->nmodules; i++)
			call_status(env, handler, "OnModuleSetProfile", "(IJ)Lintel/rssdk/pxcmStatus;", sm->modules[i].mid,
					J(sm->modules[i].module));
	}
	return j_status(env, sts);
}

JF(jobject, PXCMSenseManager_PXCMSenseManager_1AcquireFrame)(JNIEnv *env, jclass c, jlong inst, jboolean sync,
		jint wait)
{
	return j_status(env, acquire(env, SM(inst)));
}

JF(void, PXCMSenseManager_PXCMSenseManager_1ReleaseFrame)(JNIEnv *env, jclass c, jlong inst)
{
	release_frame(SM(inst));
}

/* The stand-in holds no frame beyond the one acquired */
JF(void, PXCMSenseManager_PXCMSenseManager_1FlushFrame)(JNIEnv *env, jclass c, jlong inst)
{
	release_frame(SM(inst));
}

/* The frame held: all of it (mid 0), or what an unpaused module runs on */
JF(void, PXCMSenseManager_PXCMSenseManager_1QuerySample)(JNIEnv *env, jclass c, jlong inst, jint mid, jlongArray images)
{
	Module *m = module_of(SM(inst), mid);
	slots(env, images, mid == 0 || (m && !m->paused) ? SM(inst)->sample : 0);
}

JF(jboolean, PXCMSenseManager_PXCMSenseManager_1IsConnected)(JNIEnv *env, jclass c, jlong inst)
{
	return cm_device(SM(inst)->cm) != 0;
}

/* Frame after frame until an error: here, or in a thread of its own until Close */
JF(jobject, PXCMSenseManager_PXCMSenseManager_1StreamFrames)(JNIEnv *env, jclass c, jlong inst, jboolean sync)
{
	SenseManager *sm = SM(inst);
	if (sync || !cm_device(sm->cm))
		return j_status(env, stream(env, sm));
	(*env)->GetJavaVM(env, &sm->vm);
	pthread_create(&sm->thread, 0, stream_thread, sm);
	return j_status(env, STS_NO_ERROR);
}

JF(void, PXCMSenseManager_PXCMSenseManager_1Close)(JNIEnv *env, jclass c, jlong inst)
{
	sm_close(env, SM(inst));
}
