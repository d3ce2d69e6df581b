/*
 * Part of the stand-in for the SDK's native runtime (libpxcclr.jni64), not the runtime itself:
 * the camera model that color and depth share (one optical centre, a 60 degree horizontal field of view).
 */
#include <math.h>
#include "pxc.h"

static float focal(int width)
{
	return width / (2 * tanf(30 * (float)M_PI / 180));
}

void image_to_camera(int width, int height, float u, float v, float z, float camera[3])
{
	camera[0] = (u - width / 2.0f) * z / focal(width);
	camera[1] = (v - height / 2.0f) * z / focal(width);
	camera[2] = z;
}

void camera_to_image(int width, int height, const float camera[3], float image[2])
{
	image[0] = camera[0] * focal(width) / camera[2] + width / 2.0f;
	image[1] = camera[1] * focal(width) / camera[2] + height / 2.0f;
}
