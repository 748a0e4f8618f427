/*
 * Natives of com.welronix.ui.particles.ParticleProducer (all static, given the producer's handle),
 * and the producer's simulation, which ParticleSystem2D's update runs.
 *
 * Each animatable property is a list of key frames over the sequence time: between two frames
 * the value is interpolated linearly, before the first and after the last it stays at theirs, and
 * a property with no frames has its default. Emission (2D): each particle starts at a random
 * point of the ellipse of radii (radius x, radius y) turned by rotation theta about the
 * producer's position plus the position property. An explosive producer sends it outward from
 * the centre, a directional one along direction theta; either way turned by up to the spread
 * angle to each side. The 3D styles emit the same way, in the x-y plane at the producer's z.
 */
#include <math.h>
#include "csutil/csutil.h"
#include "particles.h"

#define PRODUCER_NATIVE(type, name) JNIEXPORT type JNICALL Java_com_welronix_ui_particles_ParticleProducer_##name

/** The value of a property without key frames; each colour component is 1, opaque white. */
static const float DEFAULT_VALUES[CS_NUMBER_OF_PROPERTIES] = {
	[CS_PROPERTY_BIRTH_SIZE] = 1, [CS_PROPERTY_DEATH_SIZE] = 1, [CS_PROPERTY_LIFESPAN] = 1,
	[CS_PROPERTY_BIRTH_COLOR] = 1, [CS_PROPERTY_DEATH_COLOR] = 1,
};

/** The generator of the producers whose seed is RANDOM_SEED_USE_SHARED_GENERATOR. */
static uint32_t sharedRandom = 2463534242u;

/** A number in [0, 1) from the producer's generator (xorshift32). */
static float randomFraction(CSParticleProducer *producer) {
	uint32_t *state = producer->randomSeed != 0 ? &producer->random : &sharedRandom;
	uint32_t x = *state;
	x ^= x << 13;
	x ^= x >> 17;
	x ^= x << 5;
	*state = x;
	return (x >> 8) / 16777216.0f;
}

/** A number in [-1, 1). */
static float randomSpread(CSParticleProducer *producer) {
	return 2 * randomFraction(producer) - 1;
}

/** The property's key frames, or NULL for an index that is no property. */
static CSKeyFrameList *keyFrames(CSParticleProducer *producer, int property) {
	return property >= 0 && property < CS_NUMBER_OF_PROPERTIES ? &producer->properties[property] : NULL;
}

static void valueAt(CSParticleProducer *producer, int property, float time, float *value) {
	const CSKeyFrameList *list = &producer->properties[property];
	if (list->count == 0) {
		for (int k = 0; k < 4; k++) value[k] = DEFAULT_VALUES[property];
		return;
	}
	int next = 0;
	while (next < list->count && list->frames[next].time <= time) next++;
	const CSKeyFrame *before = &list->frames[next > 0 ? next - 1 : 0];
	const CSKeyFrame *after = &list->frames[next < list->count ? next : list->count - 1];
	// Only strictly between two frames is there anything to interpolate.
	float f = after->time > before->time ? (time - before->time) / (after->time - before->time) : 0;
	for (int k = 0; k < 4; k++) value[k] = before->value[k] + (after->value[k] - before->value[k]) * f;
}

static float floatValue(CSParticleProducer *producer, int property, float time) {
	float value[4];
	valueAt(producer, property, time, value);
	return value[0];
}

static void addKeyFrame(CSKeyFrameList *list, float time, const float *value) {
	if (!CSReserve((void **) &list->frames, &list->capacity, list->count + 1, sizeof(CSKeyFrame))) return;
	int i = list->count++;
	for (; i > 0 && list->frames[i - 1].time > time; i--) list->frames[i] = list->frames[i - 1];
	list->frames[i].time = time;
	memcpy(list->frames[i].value, value, sizeof(list->frames[i].value));
}

/** Removes the first frame at exactly `time`; false when there is none. */
static int removeKeyFrame(CSKeyFrameList *list, float time) {
	for (int i = 0; i < list->count; i++) {
		if (list->frames[i].time == time) {
			memmove(list->frames + i, list->frames + i + 1, (list->count - i - 1) * sizeof(CSKeyFrame));
			list->count--;
			return 1;
		}
	}
	return 0;
}

/** Replaces the frames at `time` with one of the given value. */
static void setProperty(CSParticleProducer *producer, int property, float time, const float *value) {
	CSKeyFrameList *list = keyFrames(producer, property);
	if (list == NULL) return;
	while (removeKeyFrame(list, time)) {
	}
	addKeyFrame(list, time, value);
}

/** Java bytes hold the colour components 0..255 in their bit pattern. */
static void colorValue(float *value, jbyte red, jbyte green, jbyte blue, jbyte alpha) {
	value[0] = (uint8_t) red / 255.0f;
	value[1] = (uint8_t) green / 255.0f;
	value[2] = (uint8_t) blue / 255.0f;
	value[3] = (uint8_t) alpha / 255.0f;
}

static void emit(CSParticleProducer *producer) {
	if (!CSReserve((void **) &producer->particles, &producer->capacity, producer->count + 1, sizeof(CSParticle))) return;
	CSParticle *particle = &producer->particles[producer->count++];
	float time = producer->currentTime;
	float angle = 2 * CS_PI * randomFraction(producer), distance = sqrtf(randomFraction(producer));
	float ox = floatValue(producer, CS_PROPERTY_RADIUS_X, time) * distance * cosf(angle);
	float oy = floatValue(producer, CS_PROPERTY_RADIUS_Y, time) * distance * sinf(angle);
	float turn = floatValue(producer, CS_PROPERTY_ROTATION_THETA, time);
	particle->x = producer->x + floatValue(producer, CS_PROPERTY_POSITION_X, time) + ox * cosf(turn) - oy * sinf(turn);
	particle->y = producer->y + floatValue(producer, CS_PROPERTY_POSITION_Y, time) + ox * sinf(turn) + oy * cosf(turn);
	particle->z = producer->z + floatValue(producer, CS_PROPERTY_POSITION_Z, time);

	float direction = (producer->animationStyle & CS_ANIMATION_STYLE_DIRECTIONAL)
			? floatValue(producer, CS_PROPERTY_DIRECTION_THETA, time) : angle + turn;
	direction += floatValue(producer, CS_PROPERTY_SPREAD_ANGLE, time) * randomSpread(producer);
	float speed = floatValue(producer, CS_PROPERTY_VELOCITY, time);
	if (producer->randomizesVelocity) speed *= randomFraction(producer);
	particle->vx = speed * cosf(direction);
	particle->vy = speed * sinf(direction);

	float sizeFactor = 1 + floatValue(producer, CS_PROPERTY_SIZE_VARIATION, time) * randomSpread(producer);
	particle->birthSize = floatValue(producer, CS_PROPERTY_BIRTH_SIZE, time) * sizeFactor;
	particle->deathSize = floatValue(producer, CS_PROPERTY_DEATH_SIZE, time) * sizeFactor;
	particle->lifespan = floatValue(producer, CS_PROPERTY_LIFESPAN, time)
			* (1 + floatValue(producer, CS_PROPERTY_LIFESPAN_VARIATION, time) * randomSpread(producer));
	particle->age = 0;
	valueAt(producer, CS_PROPERTY_BIRTH_COLOR, time, particle->birthColor);
	valueAt(producer, CS_PROPERTY_DEATH_COLOR, time, particle->deathColor);
	particle->fadeIn = floatValue(producer, CS_PROPERTY_FADE_IN_TIME, time);
	particle->fadeOut = floatValue(producer, CS_PROPERTY_FADE_OUT_TIME, time);
	particle->rotation = floatValue(producer, CS_PROPERTY_INITIAL_ROTATION, time);
	particle->rotationSpeed = floatValue(producer, CS_PROPERTY_ROTATION_SPEED, time);
}

static int isEmitting(const CSParticleProducer *producer) {
	return !producer->stopping && (producer->loops || producer->currentTime < producer->sequenceLength);
}

int CSParticleProducerIsFinished(const CSParticleProducer *producer) {
	return producer->count == 0 && !isEmitting(producer);
}

/**
 * Gravity pulls down the screen (y grows downwards) in pixels per second squared; resistance takes
 * that fraction of the velocity away each second. A looping producer's time starts over at the
 * end of its sequence.
 */
void CSParticleProducerUpdate(CSParticleProducer *producer, float dt) {
	float time = producer->currentTime;
	float gravity = floatValue(producer, CS_PROPERTY_GRAVITY, time);
	float keep = 1 - floatValue(producer, CS_PROPERTY_RESISTANCE, time) * dt;
	if (keep < 0) keep = 0;
	int alive = 0;
	for (int i = 0; i < producer->count; i++) {
		CSParticle particle = producer->particles[i];
		particle.age += dt;
		if (particle.age >= particle.lifespan) continue;
		particle.vy += gravity * dt;
		particle.vx *= keep;
		particle.vy *= keep;
		particle.x += particle.vx * dt;
		particle.y += particle.vy * dt;
		particle.rotation += particle.rotationSpeed * dt;
		producer->particles[alive++] = particle;
	}
	producer->count = alive;

	if (isEmitting(producer)) {
		producer->pendingParticles += floatValue(producer, CS_PROPERTY_RATE, time) * dt;
		for (; producer->pendingParticles >= 1; producer->pendingParticles -= 1) emit(producer);
	}
	producer->currentTime += dt;
	if (producer->loops && producer->sequenceLength > 0) {
		producer->currentTime = fmodf(producer->currentTime, producer->sequenceLength);
	}
}

PRODUCER_NATIVE(jlong, createNativeObject)(JNIEnv *env, jclass class) {
	return CSHandleFromPointer(calloc(1, sizeof(CSParticleProducer)));
}

PRODUCER_NATIVE(void, destroyNativeObject)(JNIEnv *env, jclass class, jlong handle) {
	CSParticleProducer *producer = CSPointerFromHandle(handle);
	for (int i = 0; i < CS_NUMBER_OF_PROPERTIES; i++) free(producer->properties[i].frames);
	free(producer->particles);
	free(producer->textureName);
	free(producer);
}

/* The overloaded natives carry their argument signatures in their names. */
PRODUCER_NATIVE(void, addKeyFrame__JIFF)(JNIEnv *env, jclass class, jlong handle, jint property, jfloat time, jfloat value) {
	CSKeyFrameList *list = keyFrames(CSPointerFromHandle(handle), property);
	float values[4] = { value, value, value, value };
	if (list != NULL) addKeyFrame(list, time, values);
}

PRODUCER_NATIVE(void, addKeyFrame__JIFBBBB)(JNIEnv *env, jclass class, jlong handle, jint property, jfloat time,
		jbyte red, jbyte green, jbyte blue, jbyte alpha) {
	CSKeyFrameList *list = keyFrames(CSPointerFromHandle(handle), property);
	float values[4];
	colorValue(values, red, green, blue, alpha);
	if (list != NULL) addKeyFrame(list, time, values);
}

PRODUCER_NATIVE(void, setProperty__JIFF)(JNIEnv *env, jclass class, jlong handle, jint property, jfloat time, jfloat value) {
	float values[4] = { value, value, value, value };
	setProperty(CSPointerFromHandle(handle), property, time, values);
}

PRODUCER_NATIVE(void, setProperty__JIFBBBB)(JNIEnv *env, jclass class, jlong handle, jint property, jfloat time,
		jbyte red, jbyte green, jbyte blue, jbyte alpha) {
	float values[4];
	colorValue(values, red, green, blue, alpha);
	setProperty(CSPointerFromHandle(handle), property, time, values);
}

PRODUCER_NATIVE(jboolean, removeKeyFrame)(JNIEnv *env, jclass class, jlong handle, jint property, jfloat time) {
	CSKeyFrameList *list = keyFrames(CSPointerFromHandle(handle), property);
	return list != NULL && removeKeyFrame(list, time);
}

PRODUCER_NATIVE(jfloat, getFloatProperty)(JNIEnv *env, jclass class, jlong handle, jint property, jfloat time) {
	CSParticleProducer *producer = CSPointerFromHandle(handle);
	return keyFrames(producer, property) != NULL ? floatValue(producer, property, time) : 0;
}

PRODUCER_NATIVE(jobject, getColorProperty)(JNIEnv *env, jclass class, jlong handle, jint property, jfloat time) {
	CSParticleProducer *producer = CSPointerFromHandle(handle);
	float value[4] = { 0, 0, 0, 0 };
	if (keyFrames(producer, property) != NULL) valueAt(producer, property, time, value);
	jclass colorClass = (*env)->FindClass(env, "com/welronix/util/RGBAColor");
	if (colorClass == NULL) return NULL;
	jmethodID constructor = (*env)->GetMethodID(env, colorClass, "<init>", "(FFFF)V");
	if (constructor == NULL) return NULL;
	return (*env)->NewObject(env, colorClass, constructor, value[0], value[1], value[2], value[3]);
}

/** The time of the first key frame after `time`, or -1 when there is none. */
PRODUCER_NATIVE(jfloat, getNextKeyFrame)(JNIEnv *env, jclass class, jlong handle, jint property, jfloat time) {
	CSKeyFrameList *list = keyFrames(CSPointerFromHandle(handle), property);
	for (int i = 0; list != NULL && i < list->count; i++) {
		if (list->frames[i].time > time) return list->frames[i].time;
	}
	return -1;
}

PRODUCER_NATIVE(void, getPosition)(JNIEnv *env, jclass class, jlong handle, jobject result) {
	CSParticleProducer *producer = CSPointerFromHandle(handle);
	CSSetFloatField(env, result, "x", producer->x);
	CSSetFloatField(env, result, "y", producer->y);
	CSSetFloatField(env, result, "z", producer->z);
}

PRODUCER_NATIVE(void, setPosition)(JNIEnv *env, jclass class, jlong handle, jfloat x, jfloat y, jfloat z) {
	CSParticleProducer *producer = CSPointerFromHandle(handle);
	producer->x = x;
	producer->y = y;
	producer->z = z;
}

/** The same seed gives the same particles: the producer's own generator starts from it. */
PRODUCER_NATIVE(void, setRandomSeed)(JNIEnv *env, jclass class, jlong handle, jint seed) {
	CSParticleProducer *producer = CSPointerFromHandle(handle);
	producer->randomSeed = seed;
	producer->random = (uint32_t) seed;
}

PRODUCER_NATIVE(jstring, getTextureName)(JNIEnv *env, jclass class, jlong handle) {
	CSParticleProducer *producer = CSPointerFromHandle(handle);
	return producer->textureName != NULL ? (*env)->NewStringUTF(env, producer->textureName) : NULL;
}

PRODUCER_NATIVE(void, setTextureName)(JNIEnv *env, jclass class, jlong handle, jstring name) {
	CSParticleProducer *producer = CSPointerFromHandle(handle);
	free(producer->textureName);
	producer->textureName = NULL;
	if (name == NULL) return;
	const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
	if (chars == NULL) return;
	producer->textureName = CSCopyString(chars);
	(*env)->ReleaseStringUTFChars(env, name, chars);
}

/* The plain fields. */
#define PRODUCER_FIELD(type, getter, setter, field) \
	PRODUCER_NATIVE(type, getter)(JNIEnv *env, jclass class, jlong handle) { \
		return ((CSParticleProducer *) CSPointerFromHandle(handle))->field; \
	} \
	PRODUCER_NATIVE(void, setter)(JNIEnv *env, jclass class, jlong handle, type value) { \
		((CSParticleProducer *) CSPointerFromHandle(handle))->field = value; \
	}

PRODUCER_FIELD(jint, getAnimationStyle, setAnimationStyle, animationStyle)
PRODUCER_FIELD(jint, getBlendingMode, setBlendingMode, blendingMode)
PRODUCER_FIELD(jint, getParticleType, setParticleType, particleType)
PRODUCER_FIELD(jint, getSortOrder, setSortOrder, sortOrder)
PRODUCER_FIELD(jboolean, getLoops, setLoops, loops)
PRODUCER_FIELD(jboolean, getRandomizesVelocity, setRandomizesVelocity, randomizesVelocity)
PRODUCER_FIELD(jboolean, getRotationFollowsVelocity, setRotationFollowsVelocity, rotationFollowsVelocity)
PRODUCER_FIELD(jfloat, getSequenceLength, setSequenceLength, sequenceLength)
PRODUCER_FIELD(jfloat, getCurrentTime, setCurrentTime, currentTime)

PRODUCER_NATIVE(jint, getRandomSeed)(JNIEnv *env, jclass class, jlong handle) {
	return ((CSParticleProducer *) CSPointerFromHandle(handle))->randomSeed;
}
