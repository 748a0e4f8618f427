/*
 * Natives of com.welronix.ui.node.AtlasSpriteGroup: the group's ordered sprite list, which the
 * Java side keeps in the same order as its child list, and the drawing of all its sprites from
 * the group's atlas. AbstractRenderableNode.render has bound the atlas texture and set the
 * group's transform and colour before doRender.
 */
#include <math.h>
#include <string.h>
#include "csutil/csutil.h"
#include "atlassprite.h"

#define GROUP_NATIVE(type, name) JNIEXPORT type JNICALL Java_com_welronix_ui_node_AtlasSpriteGroup_##name

/**
 * Texture coordinates sent as shorts count in 1/16384ths of the texture. A power of two, so the
 * texture matrix scale that turns them back is undone exactly afterwards.
 */
#define TEXTURE_SHORT_ONE 16384.0f

static CSAtlasSpriteGroup *groupOf(JNIEnv *env, jobject group) {
	return CSGetHandleField(env, group, "group");
}

static int indexOfSprite(CSAtlasSpriteGroup *group, CSAtlasSprite *sprite) {
	for (int i = 0; i < group->count; i++) {
		if (group->sprites[i] == sprite) return i;
	}
	return -1;
}

/** Moves the sprite at index `from` to index `to`, shifting those between by one. */
static void moveSprite(CSAtlasSpriteGroup *group, int from, int to) {
	CSAtlasSprite *sprite = group->sprites[from];
	if (from < to) {
		memmove(group->sprites + from, group->sprites + from + 1, (to - from) * sizeof(CSAtlasSprite *));
	} else {
		memmove(group->sprites + to + 1, group->sprites + to, (from - to) * sizeof(CSAtlasSprite *));
	}
	group->sprites[to] = sprite;
}

GROUP_NATIVE(jlong, createNativeObject)(JNIEnv *env, jclass class) {
	CSAtlasSpriteGroup *group = calloc(1, sizeof(CSAtlasSpriteGroup));
	// Float positions and texture coordinates, one colour for the whole group.
	group->vertexFormat = 0x1001;
	group->ancestorOpacity = 1;
	return CSHandleFromPointer(group);
}

/** Frees the group only: its sprites are freed by their own Java objects. */
GROUP_NATIVE(void, destroyNativeObject)(JNIEnv *env, jclass class, jlong handle) {
	CSAtlasSpriteGroup *group = CSPointerFromHandle(handle);
	free(group->sprites);
	free(group->vertices);
	free(group);
}

GROUP_NATIVE(void, addNativeSprite)(JNIEnv *env, jobject object, jlong handle, jlong sprite) {
	CSAtlasSpriteGroup *group = CSPointerFromHandle(handle);
	if (!CSReserve((void **) &group->sprites, &group->capacity, group->count + 1, sizeof(CSAtlasSprite *))) return;
	group->sprites[group->count++] = CSPointerFromHandle(sprite);
}

GROUP_NATIVE(void, bringNativeChildToFront)(JNIEnv *env, jobject object, jlong handle, jlong sprite) {
	CSAtlasSpriteGroup *group = CSPointerFromHandle(handle);
	int index = indexOfSprite(group, CSPointerFromHandle(sprite));
	if (index >= 0) moveSprite(group, index, group->count - 1);
}

GROUP_NATIVE(void, sendNativeChildToBack)(JNIEnv *env, jobject object, jlong handle, jlong sprite) {
	CSAtlasSpriteGroup *group = CSPointerFromHandle(handle);
	int index = indexOfSprite(group, CSPointerFromHandle(sprite));
	if (index >= 0) moveSprite(group, index, 0);
}

/** The index is the sprite's place in the Java child list, which is the same as in this one. */
GROUP_NATIVE(void, removeNativeSprite)(JNIEnv *env, jobject object, jlong handle, jlong sprite, jint index) {
	CSAtlasSpriteGroup *group = CSPointerFromHandle(handle);
	if (index < 0 || index >= group->count) return;
	moveSprite(group, index, group->count - 1);
	group->count--;
}

GROUP_NATIVE(void, removeAllNativeChildren)(JNIEnv *env, jobject object, jlong handle) {
	((CSAtlasSpriteGroup *) CSPointerFromHandle(handle))->count = 0;
}

GROUP_NATIVE(void, propagateAncestorOpacity)(JNIEnv *env, jobject object, jfloat opacity) {
	groupOf(env, object)->ancestorOpacity = opacity;
}

GROUP_NATIVE(jint, getVertexFormat)(JNIEnv *env, jobject object) {
	return groupOf(env, object)->vertexFormat;
}

GROUP_NATIVE(void, setVertexFormat)(JNIEnv *env, jobject object, jint vertexFormat) {
	groupOf(env, object)->vertexFormat = vertexFormat;
}

/** Writes one vertex in the group's vertex format. */
static void putVertex(CSAtlasSpriteGroup *group, CSAtlasSpriteVertex *vertex, float x, float y, float s, float t, const GLubyte *color) {
	if ((group->vertexFormat & CS_VERTEX_FORMAT_POSITION_MASK) == CS_VERTEX_FORMAT_POSITION_SHORT) {
		vertex->position.s[0] = (GLshort) lroundf(x);
		vertex->position.s[1] = (GLshort) lroundf(y);
	} else {
		vertex->position.f[0] = x;
		vertex->position.f[1] = y;
	}
	if ((group->vertexFormat & CS_VERTEX_FORMAT_TEXTURE_MASK) == CS_VERTEX_FORMAT_TEXTURE_SHORT) {
		vertex->texCoord.s[0] = (GLshort) lroundf(s * TEXTURE_SHORT_ONE);
		vertex->texCoord.s[1] = (GLshort) lroundf(t * TEXTURE_SHORT_ONE);
	} else {
		vertex->texCoord.f[0] = s;
		vertex->texCoord.f[1] = t;
	}
	memcpy(vertex->color, color, 4);
}

/**
 * Fills the vertex arrays with two triangles per sprite, in drawing order, and returns the number
 * of vertices. A sprite with no opacity is invisible and left out. Each corner is turned about
 * the anchor point by the sprite's rotation. The colours are premultiplied by the opacity of the
 * sprite and of the group, as the blending (GL_ONE, GL_ONE_MINUS_SRC_ALPHA) expects.
 */
static int buildVertices(CSAtlasSpriteGroup *group) {
	if (!CSReserve((void **) &group->vertices, &group->vertexCapacity, 6 * group->count, sizeof(CSAtlasSpriteVertex))) return 0;
	int vertex = 0;
	for (int i = 0; i < group->count; i++) {
		CSAtlasSprite *sprite = group->sprites[i];
		if (sprite->opacity <= 0) continue;
		float alpha = sprite->opacity * group->ancestorOpacity;
		GLubyte color[4] = { CSColorByte(sprite->red * alpha), CSColorByte(sprite->green * alpha), CSColorByte(sprite->blue * alpha), CSColorByte(alpha) };
		float left = -sprite->anchorX * sprite->width, top = -sprite->anchorY * sprite->height;
		float corners[6][4];
		CSQuadCorners(corners, sprite->x, sprite->y, left, top, left + sprite->width, top + sprite->height, sprite->rotation * CS_PI / 180,
				sprite->minS, sprite->minT, sprite->maxS, sprite->maxT);
		for (int k = 0; k < 6; k++) {
			putVertex(group, group->vertices + vertex++, corners[k][0], corners[k][1], corners[k][2], corners[k][3], color);
		}
	}
	return vertex;
}

/**
 * Draws the sprites with the OpenGL ES 1 C API on the render thread's current context (the GL10
 * object is not needed). Without a colour array the group's own colour, set by
 * AbstractRenderableNode.render, tints every sprite.
 */
GROUP_NATIVE(void, doRender)(JNIEnv *env, jobject object, jobject gl) {
	CSAtlasSpriteGroup *group = groupOf(env, object);
	int vertexCount = buildVertices(group);
	if (vertexCount == 0) return;
	int textureShort = (group->vertexFormat & CS_VERTEX_FORMAT_TEXTURE_MASK) == CS_VERTEX_FORMAT_TEXTURE_SHORT;
	int colored = (group->vertexFormat & CS_VERTEX_FORMAT_COLOR_MASK) != 0;
	CSAtlasSpriteVertex *vertices = group->vertices;
	GLsizei stride = sizeof(CSAtlasSpriteVertex);
	glVertexPointer(2, (group->vertexFormat & CS_VERTEX_FORMAT_POSITION_MASK) == CS_VERTEX_FORMAT_POSITION_SHORT ? GL_SHORT : GL_FLOAT,
			stride, &vertices->position);
	glTexCoordPointer(2, textureShort ? GL_SHORT : GL_FLOAT, stride, &vertices->texCoord);
	GLfloat currentColor[4] = { 1, 1, 1, 1 };
	if (colored) {
		// Drawing with a colour array leaves the current colour undefined, so it is put back.
		glGetFloatv(GL_CURRENT_COLOR, currentColor);
		glEnableClientState(GL_COLOR_ARRAY);
		glColorPointer(4, GL_UNSIGNED_BYTE, stride, vertices->color);
	}
	GLint matrixMode = GL_MODELVIEW;
	if (textureShort) {
		glGetIntegerv(GL_MATRIX_MODE, &matrixMode);
		glMatrixMode(GL_TEXTURE);
		glScalef(1 / TEXTURE_SHORT_ONE, 1 / TEXTURE_SHORT_ONE, 1);
		glMatrixMode(matrixMode);
	}
	glDrawArrays(GL_TRIANGLES, 0, vertexCount);
	if (textureShort) {
		glMatrixMode(GL_TEXTURE);
		glScalef(TEXTURE_SHORT_ONE, TEXTURE_SHORT_ONE, 1);
		glMatrixMode(matrixMode);
	}
	if (colored) {
		glDisableClientState(GL_COLOR_ARRAY);
		glColor4f(currentColor[0], currentColor[1], currentColor[2], currentColor[3]);
	}
}
