/*
 * Natives of com.welronix.ui.particles.ParticleSystem2D: the system's producers, their update, and
 * the drawing of all their particles in one call. The producers belong to their Java objects;
 * a producer that has finished (or that removeProducer stopped) leaves the system in update, which
 * then tells the Java side through producerRemoved(long).
 *
 * Sprite particles are quads of their image's size times their size, turned by their rotation
 * (or along their velocity) about their centre; line particles are streaks of their size in
 * pixels, trailing behind them along their velocity.
 */
#include <math.h>
#include <GLES/gl.h>
#include "csutil/csutil.h"
#include "particles.h"

#define SYSTEM_NATIVE(type, name) JNIEXPORT type JNICALL Java_com_welronix_ui_particles_ParticleSystem2D_##name

/** A texture name's place in the atlas and its image size, asked once from the Java side. */
typedef struct CSParticleTexture {
	char *name;
	float s, t, width, height;
	int imageWidth, imageHeight;
} CSParticleTexture;

typedef struct CSParticleVertex {
	GLfloat position[2];
	GLfloat texCoord[2];
	GLubyte color[4];
} CSParticleVertex;

typedef struct CSParticleSystem {
	CSParticleProducer **producers;
	int count, capacity;
	CSParticleTexture *textures;
	int textureCount, textureCapacity;
	CSParticleVertex *vertices;
	int vertexCapacity;
	/** One producer's particles in drawing order. */
	CSParticle **order;
	int orderCapacity;
} CSParticleSystem;

SYSTEM_NATIVE(jlong, createNativeObject)(JNIEnv *env, jclass class) {
	return CSHandleFromPointer(calloc(1, sizeof(CSParticleSystem)));
}

static void clearTextures(CSParticleSystem *system) {
	for (int i = 0; i < system->textureCount; i++) free(system->textures[i].name);
	system->textureCount = 0;
}

SYSTEM_NATIVE(void, destroyNativeObject)(JNIEnv *env, jclass class, jlong handle) {
	CSParticleSystem *system = CSPointerFromHandle(handle);
	clearTextures(system);
	free(system->textures);
	free(system->producers);
	free(system->vertices);
	free(system->order);
	free(system);
}

SYSTEM_NATIVE(void, addProducer)(JNIEnv *env, jclass class, jlong handle, jlong producerHandle) {
	CSParticleSystem *system = CSPointerFromHandle(handle);
	CSParticleProducer *producer = CSPointerFromHandle(producerHandle);
	if (!CSReserve((void **) &system->producers, &system->capacity, system->count + 1, sizeof(CSParticleProducer *))) return;
	producer->stopping = 0;
	system->producers[system->count++] = producer;
}

/** The producer stops emitting; its particles live on, and update removes it once they are gone. */
SYSTEM_NATIVE(void, removeProducer)(JNIEnv *env, jobject object, jlong handle, jlong producerHandle) {
	CSParticleSystem *system = CSPointerFromHandle(handle);
	for (int i = 0; i < system->count; i++) {
		if (system->producers[i] == CSPointerFromHandle(producerHandle)) system->producers[i]->stopping = 1;
	}
}

SYSTEM_NATIVE(void, update)(JNIEnv *env, jobject object, jlong handle, jfloat dt) {
	CSParticleSystem *system = CSPointerFromHandle(handle);
	for (int i = 0; i < system->count;) {
		CSParticleProducer *producer = system->producers[i];
		CSParticleProducerUpdate(producer, dt);
		if (!CSParticleProducerIsFinished(producer)) {
			i++;
			continue;
		}
		system->count--;
		memmove(system->producers + i, system->producers + i + 1, (system->count - i) * sizeof(CSParticleProducer *));
		jclass class = (*env)->GetObjectClass(env, object);
		jmethodID producerRemoved = (*env)->GetMethodID(env, class, "producerRemoved", "(J)V");
		(*env)->DeleteLocalRef(env, class);
		if (producerRemoved == NULL) return;
		(*env)->CallVoidMethod(env, object, producerRemoved, CSHandleFromPointer(producer));
		if ((*env)->ExceptionCheck(env)) return;
	}
}

/** A new atlas moves the images, so they are asked for again. */
SYSTEM_NATIVE(void, invalidateTextureAtlasCache)(JNIEnv *env, jclass class, jlong handle) {
	clearTextures(CSPointerFromHandle(handle));
}

/** Calls the system's method `name`(String) returning an object, or NULL with an exception pending. */
static jobject callWithName(JNIEnv *env, jobject object, const char *name, const char *signature, jstring textureName) {
	jclass class = (*env)->GetObjectClass(env, object);
	jmethodID method = (*env)->GetMethodID(env, class, name, signature);
	(*env)->DeleteLocalRef(env, class);
	return method != NULL ? (*env)->CallObjectMethod(env, object, method, textureName) : NULL;
}

/**
 * The texture of a sprite particle, from the cache or else from the Java side's
 * getTextureRect(String) and getImageSize(String). NULL when those threw.
 */
static const CSParticleTexture *textureNamed(JNIEnv *env, jobject object, CSParticleSystem *system, const char *name) {
	for (int i = 0; i < system->textureCount; i++) {
		const char *cached = system->textures[i].name;
		if (cached == name || (cached != NULL && name != NULL && strcmp(cached, name) == 0)) return &system->textures[i];
	}
	jstring textureName = name != NULL ? (*env)->NewStringUTF(env, name) : NULL;
	jobject rect = callWithName(env, object, "getTextureRect", "(Ljava/lang/String;)Lcom/welronix/util/Rect$Float;", textureName);
	if ((*env)->ExceptionCheck(env)) return NULL;
	jobject size = callWithName(env, object, "getImageSize", "(Ljava/lang/String;)Lcom/welronix/util/Size$Int;", textureName);
	if ((*env)->ExceptionCheck(env)) return NULL;
	if (!CSReserve((void **) &system->textures, &system->textureCapacity, system->textureCount + 1, sizeof(CSParticleTexture))) return NULL;
	CSParticleTexture *texture = &system->textures[system->textureCount++];
	texture->name = CSCopyString(name);
	texture->s = CSGetFloatField(env, rect, "x");
	texture->t = CSGetFloatField(env, rect, "y");
	texture->width = CSGetFloatField(env, rect, "w");
	texture->height = CSGetFloatField(env, rect, "h");
	texture->imageWidth = CSGetIntField(env, size, "width");
	texture->imageHeight = CSGetIntField(env, size, "height");
	(*env)->DeleteLocalRef(env, rect);
	(*env)->DeleteLocalRef(env, size);
	(*env)->DeleteLocalRef(env, textureName);
	return texture;
}

/** Greater z first, so that the least z is drawn last, on top. */
static int compareDepth(const void *a, const void *b) {
	float za = (*(CSParticle *const *) a)->z, zb = (*(CSParticle *const *) b)->z;
	return za > zb ? -1 : za < zb ? 1 : 0;
}

/**
 * Puts the producer's particles in drawing order (the last on top) and returns how many there are.
 * They are kept oldest first, which puts the youngest on top, as SORT_ORDER_NONE leaves them.
 */
static int sortParticles(CSParticleSystem *system, CSParticleProducer *producer) {
	int n = producer->count;
	if (!CSReserve((void **) &system->order, &system->orderCapacity, n, sizeof(CSParticle *))) return 0;
	for (int i = 0; i < n; i++) {
		system->order[i] = &producer->particles[producer->sortOrder == CS_SORT_ORDER_OLDEST_ON_TOP ? n - 1 - i : i];
	}
	if (producer->sortOrder == CS_SORT_ORDER_LEAST_Z_ON_TOP) qsort(system->order, n, sizeof(CSParticle *), compareDepth);
	return n;
}

/** The particle's size and colour at its age: from birth to death values, faded in and out. */
static float appearance(const CSParticle *particle, GLubyte *color) {
	float f = particle->lifespan > 0 ? particle->age / particle->lifespan : 1;
	float fade = 1;
	if (particle->fadeIn > 0 && f < particle->fadeIn) fade = f / particle->fadeIn;
	if (particle->fadeOut > 0 && 1 - f < particle->fadeOut) fade *= (1 - f) / particle->fadeOut;
	for (int k = 0; k < 4; k++) {
		color[k] = CSColorByte((particle->birthColor[k] + (particle->deathColor[k] - particle->birthColor[k]) * f) * fade);
	}
	return particle->birthSize + (particle->deathSize - particle->birthSize) * f;
}

static void putVertex(CSParticleVertex *vertex, float x, float y, float s, float t, const GLubyte *color) {
	vertex->position[0] = x;
	vertex->position[1] = y;
	vertex->texCoord[0] = s;
	vertex->texCoord[1] = t;
	memcpy(vertex->color, color, 4);
}

/** Two triangles of six vertices for a sprite particle. */
static void putSprite(CSParticleVertex *vertex, const CSParticle *particle, int followsVelocity, const CSParticleTexture *texture) {
	GLubyte color[4];
	float size = appearance(particle, color);
	float halfWidth = texture->imageWidth * size / 2, halfHeight = texture->imageHeight * size / 2;
	float angle = followsVelocity ? atan2f(particle->vy, particle->vx) : particle->rotation;
	float corners[6][4];
	CSQuadCorners(corners, particle->x, particle->y, -halfWidth, -halfHeight, halfWidth, halfHeight, angle,
			texture->s, texture->t, texture->s + texture->width, texture->t + texture->height);
	for (int k = 0; k < 6; k++) {
		putVertex(vertex + k, corners[k][0], corners[k][1], corners[k][2], corners[k][3], color);
	}
}

/** Two vertices for a line particle: its head, and its tail behind it along its velocity. */
static void putLine(CSParticleVertex *vertex, const CSParticle *particle) {
	GLubyte color[4];
	float length = appearance(particle, color);
	float speed = hypotf(particle->vx, particle->vy);
	float back = speed > 0 ? length / speed : 0;
	putVertex(vertex, particle->x, particle->y, 0, 0, color);
	putVertex(vertex + 1, particle->x - particle->vx * back, particle->y - particle->vy * back, 0, 0, color);
}

/**
 * Draws every producer's particles, in the producers' order, with the OpenGL ES 1 C API on the
 * render thread's current context. ParticleSystem2D.doRender has bound the atlas texture of a
 * sprite system, and the producers of one system are all sprites or all lines.
 */
SYSTEM_NATIVE(void, render)(JNIEnv *env, jobject object, jlong handle) {
	CSParticleSystem *system = CSPointerFromHandle(handle);
	int vertexCount = 0, lines = 0;
	for (int i = 0; i < system->count; i++) {
		CSParticleProducer *producer = system->producers[i];
		if (producer->count == 0) continue;
		lines = producer->particleType == CS_PARTICLE_TYPE_LINE;
		const CSParticleTexture *texture = NULL;
		if (!lines && (texture = textureNamed(env, object, system, producer->textureName)) == NULL) return;
		int n = sortParticles(system, producer);
		int perParticle = lines ? 2 : 6;
		if (!CSReserve((void **) &system->vertices, &system->vertexCapacity, vertexCount + n * perParticle, sizeof(CSParticleVertex))) return;
		for (int j = 0; j < n; j++, vertexCount += perParticle) {
			if (lines) putLine(system->vertices + vertexCount, system->order[j]);
			else putSprite(system->vertices + vertexCount, system->order[j], producer->rotationFollowsVelocity, texture);
		}
	}
	if (vertexCount == 0) return;

	CSParticleVertex *vertices = system->vertices;
	GLsizei stride = sizeof(CSParticleVertex);
	GLfloat currentColor[4] = { 1, 1, 1, 1 };
	// Drawing with a colour array leaves the current colour undefined, so it is put back.
	glGetFloatv(GL_CURRENT_COLOR, currentColor);
	glEnableClientState(GL_COLOR_ARRAY);
	glVertexPointer(2, GL_FLOAT, stride, vertices->position);
	glColorPointer(4, GL_UNSIGNED_BYTE, stride, vertices->color);
	if (lines) {
		glDisableClientState(GL_TEXTURE_COORD_ARRAY);
		glDrawArrays(GL_LINES, 0, vertexCount);
		glEnableClientState(GL_TEXTURE_COORD_ARRAY);
	} else {
		// The render node switches texturing on only for nodes with a texture of their own, and
		// a particle system binds its atlas itself.
		glEnable(GL_TEXTURE_2D);
		glTexCoordPointer(2, GL_FLOAT, stride, vertices->texCoord);
		glDrawArrays(GL_TRIANGLES, 0, vertexCount);
		glDisable(GL_TEXTURE_2D);
	}
	glDisableClientState(GL_COLOR_ARRAY);
	glColor4f(currentColor[0], currentColor[1], currentColor[2], currentColor[3]);
}
