/*
 * Natives of com.welronix.ui.node.AtlasSprite. The static natives and those given a handle use it;
 * the others find it in the sprite's long field "sprite".
 */
#include "csutil/csutil.h"
#include "atlassprite.h"

#define SPRITE_NATIVE(type, name) JNIEXPORT type JNICALL Java_com_welronix_ui_node_AtlasSprite_##name

static CSAtlasSprite *spriteOf(JNIEnv *env, jobject sprite) {
	return CSGetHandleField(env, sprite, "sprite");
}

/** The scale of one side: its size over the actual size, 1 while there is no subtexture yet. */
static float scaleOf(float size, float actualSize) {
	return actualSize != 0 ? size / actualSize : 1;
}

SPRITE_NATIVE(jlong, createNativeObject)(JNIEnv *env, jclass class) {
	CSAtlasSprite *sprite = calloc(1, sizeof(CSAtlasSprite));
	sprite->red = sprite->green = sprite->blue = sprite->opacity = 1;
	return CSHandleFromPointer(sprite);
}

SPRITE_NATIVE(void, destroyNativeObject)(JNIEnv *env, jclass class, jlong sprite) {
	free(CSPointerFromHandle(sprite));
}

/**
 * A new subtexture keeps the sprite's scale: a sprite shown at twice its old image's size shows
 * the new image at twice its size too.
 */
SPRITE_NATIVE(void, setActualSize)(JNIEnv *env, jobject object, jfloat width, jfloat height) {
	CSAtlasSprite *sprite = spriteOf(env, object);
	sprite->width = width * scaleOf(sprite->width, sprite->actualWidth);
	sprite->height = height * scaleOf(sprite->height, sprite->actualHeight);
	sprite->actualWidth = width;
	sprite->actualHeight = height;
}

SPRITE_NATIVE(void, getActualSize)(JNIEnv *env, jobject object, jlong handle, jobject result) {
	CSAtlasSprite *sprite = CSPointerFromHandle(handle);
	CSSetIntField(env, result, "width", (int) sprite->actualWidth);
	CSSetIntField(env, result, "height", (int) sprite->actualHeight);
}

SPRITE_NATIVE(void, setTexture)(JNIEnv *env, jobject object, jfloat minS, jfloat maxS, jfloat minT, jfloat maxT) {
	CSAtlasSprite *sprite = spriteOf(env, object);
	sprite->minS = minS;
	sprite->maxS = maxS;
	sprite->minT = minT;
	sprite->maxT = maxT;
}

SPRITE_NATIVE(void, setRect)(JNIEnv *env, jobject object, jfloat x, jfloat y, jfloat width, jfloat height) {
	CSAtlasSprite *sprite = spriteOf(env, object);
	sprite->x = x;
	sprite->y = y;
	sprite->width = width;
	sprite->height = height;
}

/** Gives back what setRect stored, so the Java setters that change one field keep the others. */
SPRITE_NATIVE(void, getRect)(JNIEnv *env, jobject object, jlong handle, jobject result) {
	CSAtlasSprite *sprite = CSPointerFromHandle(handle);
	CSSetFloatField(env, result, "x", sprite->x);
	CSSetFloatField(env, result, "y", sprite->y);
	CSSetFloatField(env, result, "w", sprite->width);
	CSSetFloatField(env, result, "h", sprite->height);
}

SPRITE_NATIVE(jfloat, getAnchorX)(JNIEnv *env, jobject object) { return spriteOf(env, object)->anchorX; }
SPRITE_NATIVE(jfloat, getAnchorY)(JNIEnv *env, jobject object) { return spriteOf(env, object)->anchorY; }
SPRITE_NATIVE(jfloat, getRed)(JNIEnv *env, jobject object) { return spriteOf(env, object)->red; }
SPRITE_NATIVE(jfloat, getGreen)(JNIEnv *env, jobject object) { return spriteOf(env, object)->green; }
SPRITE_NATIVE(jfloat, getBlue)(JNIEnv *env, jobject object) { return spriteOf(env, object)->blue; }
SPRITE_NATIVE(jfloat, getOpacity)(JNIEnv *env, jobject object) { return spriteOf(env, object)->opacity; }
SPRITE_NATIVE(jfloat, getRotation)(JNIEnv *env, jobject object) { return spriteOf(env, object)->rotation; }
SPRITE_NATIVE(jfloat, getWidth)(JNIEnv *env, jobject object) { return spriteOf(env, object)->width; }
SPRITE_NATIVE(jfloat, getHeight)(JNIEnv *env, jobject object) { return spriteOf(env, object)->height; }

SPRITE_NATIVE(jfloat, getScaleX)(JNIEnv *env, jobject object) {
	CSAtlasSprite *sprite = spriteOf(env, object);
	return scaleOf(sprite->width, sprite->actualWidth);
}

SPRITE_NATIVE(jfloat, getScaleY)(JNIEnv *env, jobject object) {
	CSAtlasSprite *sprite = spriteOf(env, object);
	return scaleOf(sprite->height, sprite->actualHeight);
}

/** The position is the anchor point's, as setRect and setPosition take it. */
SPRITE_NATIVE(jfloat, getXf)(JNIEnv *env, jobject object) { return spriteOf(env, object)->x; }
SPRITE_NATIVE(jfloat, getYf)(JNIEnv *env, jobject object) { return spriteOf(env, object)->y; }
/** The int forms truncate toward zero, as View's do. */
SPRITE_NATIVE(jint, getX)(JNIEnv *env, jobject object) { return (jint) spriteOf(env, object)->x; }
SPRITE_NATIVE(jint, getY)(JNIEnv *env, jobject object) { return (jint) spriteOf(env, object)->y; }

/** The sprite turns and scales about its anchor point, which stays where it is. */
SPRITE_NATIVE(void, setAnchorPoint)(JNIEnv *env, jobject object, jfloat anchorX, jfloat anchorY) {
	CSAtlasSprite *sprite = spriteOf(env, object);
	sprite->anchorX = anchorX;
	sprite->anchorY = anchorY;
}

SPRITE_NATIVE(void, setRed)(JNIEnv *env, jobject object, jfloat red) { spriteOf(env, object)->red = red; }
SPRITE_NATIVE(void, setGreen)(JNIEnv *env, jobject object, jfloat green) { spriteOf(env, object)->green = green; }
SPRITE_NATIVE(void, setBlue)(JNIEnv *env, jobject object, jfloat blue) { spriteOf(env, object)->blue = blue; }
SPRITE_NATIVE(void, setOpacity)(JNIEnv *env, jobject object, jfloat opacity) { spriteOf(env, object)->opacity = opacity; }
SPRITE_NATIVE(void, setRotation)(JNIEnv *env, jobject object, jfloat degrees) { spriteOf(env, object)->rotation = degrees; }

/** The alpha is the opacity, as getColor() reads it back. */
SPRITE_NATIVE(void, setColor)(JNIEnv *env, jobject object, jfloat red, jfloat green, jfloat blue, jfloat alpha) {
	CSAtlasSprite *sprite = spriteOf(env, object);
	sprite->red = red;
	sprite->green = green;
	sprite->blue = blue;
	sprite->opacity = alpha;
}

/** The scale applies to the actual size, as AtlasSprite.setScale does. */
SPRITE_NATIVE(void, setPositionScalingAndRotation)(JNIEnv *env, jobject object, jfloat x, jfloat y, jfloat scaleX, jfloat scaleY, jfloat degrees) {
	CSAtlasSprite *sprite = spriteOf(env, object);
	sprite->x = x;
	sprite->y = y;
	sprite->width = sprite->actualWidth * scaleX;
	sprite->height = sprite->actualHeight * scaleY;
	sprite->rotation = degrees;
}
