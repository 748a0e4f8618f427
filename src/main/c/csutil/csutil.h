/*
 * Helpers shared by the engine's native libraries. They are inline, so each library that includes
 * this header (as "csutil/csutil.h") carries its own copy and needs no link to libcsutil.
 *
 * A native object's handle is its address: Java keeps it in a long field (AtlasSprite.sprite,
 * AtlasSpriteGroup.group, ParticleProducer.context, ParticleSystem2D.system), passes it back to the
 * natives and hands it to NativeObjectDestructionReference, which calls destroyNativeObject once
 * the Java object is gone.
 */
#ifndef CSUTIL_H
#define CSUTIL_H

#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define CS_PI 3.14159265358979f

static inline jlong CSHandleFromPointer(void *object) {
	return (jlong) (intptr_t) object;
}

static inline void *CSPointerFromHandle(jlong handle) {
	return (void *) (intptr_t) handle;
}

/**
 * Fields of the small value objects that Java passes to be filled (Rect.Float, Size.Int,
 * Point3D) or that Java methods return to the natives.
 */
static inline jfieldID CSGetFieldID(JNIEnv *env, jobject object, const char *name, const char *type) {
	jclass class = (*env)->GetObjectClass(env, object);
	jfieldID field = (*env)->GetFieldID(env, class, name, type);
	(*env)->DeleteLocalRef(env, class);
	return field;
}

/**
 * The handle kept in the long field `name` of `object`, for the instance natives that are not
 * given it as an argument.
 */
static inline void *CSGetHandleField(JNIEnv *env, jobject object, const char *name) {
	return CSPointerFromHandle((*env)->GetLongField(env, object, CSGetFieldID(env, object, name, "J")));
}

static inline void CSSetFloatField(JNIEnv *env, jobject object, const char *name, float value) {
	(*env)->SetFloatField(env, object, CSGetFieldID(env, object, name, "F"), value);
}

static inline void CSSetIntField(JNIEnv *env, jobject object, const char *name, int value) {
	(*env)->SetIntField(env, object, CSGetFieldID(env, object, name, "I"), value);
}

static inline float CSGetFloatField(JNIEnv *env, jobject object, const char *name) {
	return (*env)->GetFloatField(env, object, CSGetFieldID(env, object, name, "F"));
}

static inline int CSGetIntField(JNIEnv *env, jobject object, const char *name) {
	return (*env)->GetIntField(env, object, CSGetFieldID(env, object, name, "I"));
}

/**
 * Makes room for `needed` elements of `size` bytes in *array, which holds *capacity of them,
 * doubling the capacity as it grows. Returns 0 when memory runs out, leaving the array as it was.
 */
static inline int CSReserve(void **array, int *capacity, int needed, size_t size) {
	if (needed <= *capacity) return 1;
	int newCapacity = *capacity > 0 ? *capacity : 8;
	while (newCapacity < needed) newCapacity *= 2;
	void *grown = realloc(*array, newCapacity * size);
	if (grown == NULL) return 0;
	*array = grown;
	*capacity = newCapacity;
	return 1;
}

/** A colour component 0..1 as a byte 0..255, for colour arrays. */
static inline unsigned char CSColorByte(float value) {
	return value <= 0 ? 0 : value >= 1 ? 255 : (unsigned char) (value * 255 + 0.5f);
}

/** A malloc'd copy of a string, or NULL for NULL. */
static inline char *CSCopyString(const char *string) {
	if (string == NULL) return NULL;
	size_t length = strlen(string) + 1;
	char *copy = malloc(length);
	if (copy != NULL) memcpy(copy, string, length);
	return copy;
}

/**
 * The six corners of a quad's two triangles, each as x, y, s, t: the rectangle from (left, top)
 * to (right, bottom) about (x, y), turned by angle (radians) about that point, with the texture
 * coordinates from (minS, minT) to (maxS, maxT).
 */
static inline void CSQuadCorners(float corners[6][4], float x, float y, float left, float top, float right, float bottom,
		float angle, float minS, float minT, float maxS, float maxT) {
	float c = cosf(angle), s = sinf(angle);
	// The corners top-left, top-right, bottom-left and bottom-right, with their texture coordinates.
	float u[4] = { left, right, left, right }, v[4] = { top, top, bottom, bottom };
	float ss[4] = { minS, maxS, minS, maxS }, tt[4] = { minT, minT, maxT, maxT };
	static const int triangles[6] = { 0, 1, 2, 1, 3, 2 };
	for (int k = 0; k < 6; k++) {
		int corner = triangles[k];
		corners[k][0] = x + u[corner] * c - v[corner] * s;
		corners[k][1] = y + u[corner] * s + v[corner] * c;
		corners[k][2] = ss[corner];
		corners[k][3] = tt[corner];
	}
}

#endif
