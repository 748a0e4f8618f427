/*
 * The native side of com.welronix.ui.node.AtlasSprite and AtlasSpriteGroup: a group keeps an
 * ordered list of sprites, all cut from the group's texture atlas, and draws them in one call.
 */
#ifndef CSUI_ATLASSPRITE_H
#define CSUI_ATLASSPRITE_H

#include <GLES/gl.h>

/**
 * One sprite, in the coordinates of its group. (x, y) is where the anchor point sits; the anchor
 * is a fraction of the size, (0, 0) being the top-left corner. The scale is not stored: it is the
 * size over the subtexture's actual size, so a 32x16 subtexture shown 64x32 has scale 2.
 */
typedef struct CSAtlasSprite {
	float x, y, width, height;
	float actualWidth, actualHeight;
	float anchorX, anchorY;
	/** Degrees about the anchor point, clockwise on the screen (y grows downwards). */
	float rotation;
	/** The subtexture's corners in the atlas; minT is its top edge. */
	float minS, maxS, minT, maxT;
	float red, green, blue, opacity;
} CSAtlasSprite;

/** Values of the vertex format fields, as AtlasSpriteGroup's VERTEX_FORMAT_ constants. */
#define CS_VERTEX_FORMAT_POSITION_MASK 0x00f
#define CS_VERTEX_FORMAT_POSITION_SHORT 0x002
#define CS_VERTEX_FORMAT_COLOR_MASK 0xf00
#define CS_VERTEX_FORMAT_TEXTURE_MASK 0xf000
#define CS_VERTEX_FORMAT_TEXTURE_SHORT 0x2000

typedef struct CSAtlasSpriteGroup {
	/** Drawing order: the last sprite is in front. The sprites belong to their Java objects. */
	CSAtlasSprite **sprites;
	int count, capacity;
	int vertexFormat;
	/** The group's effective opacity, which AbstractRenderableNode propagates down. */
	float ancestorOpacity;
	/** Rebuilt on each render, six vertices (two triangles) per sprite. */
	struct CSAtlasSpriteVertex *vertices;
	int vertexCapacity;
} CSAtlasSpriteGroup;

/** One interleaved vertex; the vertex format picks the float or short form of each field. */
typedef struct CSAtlasSpriteVertex {
	union { GLfloat f[2]; GLshort s[2]; } position, texCoord;
	GLubyte color[4];
} CSAtlasSpriteVertex;

#endif
