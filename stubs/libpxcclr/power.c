/*
 * Part of the stand-in for the SDK's native runtime (libpxcclr.jni64), not the runtime itself:
 * PXCMPowerState, the power state of the stand-in camera.
 */
#include "pxc.h"

typedef struct Power {
	Obj h;
	int state; /* PXCMPowerState.State ordinal */
	int interval; /* ms */
} Power;

Obj *power_state_create(Obj *session)
{
	return obj_new(CUID_POWER_STATE, sizeof(Power), 0);
}

JF(jobject, PXCMPowerState_PXCMPowerState_1QueryState)(JNIEnv *env, jclass c, jlong instance)
{
	return j_enum(env, "intel/rssdk/PXCMPowerState$State", PTR(Power, instance)->state);
}

JF(jobject, PXCMPowerState_PXCMPowerState_1SetState)(JNIEnv *env, jclass c, jlong instance, jobject state)
{
	if (!state)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	PTR(Power, instance)->state = c_enum(env, state);
	return j_status(env, STS_NO_ERROR);
}

JF(jint, PXCMPowerState_PXCMPowerState_1QueryInactivityInterval)(JNIEnv *env, jclass c, jlong instance)
{
	return PTR(Power, instance)->interval;
}

JF(jobject, PXCMPowerState_PXCMPowerState_1SetInactivityInterval)(JNIEnv *env, jclass c, jlong instance, jint interval)
{
	if (interval < 0)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	PTR(Power, instance)->interval = interval;
	return j_status(env, STS_NO_ERROR);
}
