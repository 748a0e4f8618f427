/*
 * The native side of com.welronix.ui.particles.ParticleProducer and ParticleSystem2D. A producer
 * holds key-framed properties over its sequence time and the particles it has emitted; a system
 * advances its producers together and draws their particles in one call.
 */
#ifndef CSUI_PARTICLES_H
#define CSUI_PARTICLES_H

#include <stdint.h>

/** The property indices of ParticleProducer's PROPERTY_ constants (those the natives use). */
enum {
	CS_PROPERTY_POSITION_X = 0, CS_PROPERTY_POSITION_Y, CS_PROPERTY_POSITION_Z,
	CS_PROPERTY_RADIUS_X, CS_PROPERTY_RADIUS_Y, CS_PROPERTY_RADIUS_Z,
	CS_PROPERTY_ROTATION_THETA, CS_PROPERTY_ROTATION_PHI, CS_PROPERTY_SPREAD_ANGLE,
	CS_PROPERTY_DIRECTION_THETA, CS_PROPERTY_DIRECTION_PHI,
	CS_PROPERTY_BIRTH_SIZE, CS_PROPERTY_DEATH_SIZE, CS_PROPERTY_SIZE_VARIATION,
	CS_PROPERTY_GRAVITY, CS_PROPERTY_RESISTANCE, CS_PROPERTY_VELOCITY, CS_PROPERTY_RATE,
	CS_PROPERTY_LIFESPAN, CS_PROPERTY_LIFESPAN_VARIATION, CS_PROPERTY_BIRTH_COLOR, CS_PROPERTY_DEATH_COLOR,
	CS_PROPERTY_INITIAL_ROTATION, CS_PROPERTY_ROTATION_SPEED, CS_PROPERTY_FADE_IN_TIME, CS_PROPERTY_FADE_OUT_TIME,
	CS_NUMBER_OF_PROPERTIES
};

#define CS_ANIMATION_STYLE_DIRECTIONAL 1
#define CS_PARTICLE_TYPE_LINE 0
#define CS_SORT_ORDER_OLDEST_ON_TOP 2
#define CS_SORT_ORDER_LEAST_Z_ON_TOP 3

/** A float property's value is value[0]; a colour's is red, green, blue, alpha in 0..1. */
typedef struct CSKeyFrame {
	float time;
	float value[4];
} CSKeyFrame;

/** Sorted by time; frames added at the same time keep their order, giving a jump there. */
typedef struct CSKeyFrameList {
	CSKeyFrame *frames;
	int count, capacity;
} CSKeyFrameList;

/**
 * What a particle took from its producer's properties at its birth, and where it is. Angles are
 * radians; sizes scale the particle's image (a line particle is that many pixels long); colours
 * are premultiplied by alpha; the fade times are fractions of the lifespan.
 */
typedef struct CSParticle {
	float x, y, z, vx, vy;
	float age, lifespan;
	float birthSize, deathSize;
	float birthColor[4], deathColor[4];
	float fadeIn, fadeOut;
	float rotation, rotationSpeed;
} CSParticle;

typedef struct CSParticleProducer {
	CSKeyFrameList properties[CS_NUMBER_OF_PROPERTIES];
	float x, y, z;
	int animationStyle, blendingMode, particleType, sortOrder;
	/** 0 uses the generator shared by all producers; any other seed gives the producer its own. */
	int randomSeed;
	uint32_t random;
	int randomizesVelocity, rotationFollowsVelocity, loops;
	float sequenceLength, currentTime;
	char *textureName;
	/** The fraction of a particle that the rate has owed since the last one was emitted. */
	float pendingParticles;
	/** Set when its system removes it: it emits no more and leaves once its particles are gone. */
	int stopping;
	/** Oldest first. */
	CSParticle *particles;
	int count, capacity;
} CSParticleProducer;

/** Ages and moves the particles by dt seconds, emits new ones and advances the sequence time. */
void CSParticleProducerUpdate(CSParticleProducer *producer, float dt);

/** True once the producer emits no more (its sequence is over, or it is stopping) and has no particles. */
int CSParticleProducerIsFinished(const CSParticleProducer *producer);

#endif
