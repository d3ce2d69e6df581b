/*
 * Part of the stand-in for the SDK's native runtime, not the runtime itself: a placeholder for each
 * implementation of the registry that no file of the stand-in creates yet (a weak symbol, which the
 * file that creates it replaces). Deleted once every implementation is written.
 */
#include "pxc.h"

#define PENDING(create) \
	__attribute__((weak)) Obj *create(Obj *session) { return 0; }

PENDING(camera_create)
PENDING(microphone_create)
PENDING(face_create)
PENDING(hand_create)
PENDING(blob_create)
PENDING(seg_create)
PENDING(scan_create)
PENDING(tracker_create)
PENDING(speech_recognition_create)
PENDING(speech_synthesis_create)
PENDING(data_smoothing_create)
PENDING(smoother_create)
PENDING(blob_extractor_create)
PENDING(contour_extractor_create)
PENDING(sense_manager_create)
PENDING(capture_manager_create)
PENDING(power_state_create)
