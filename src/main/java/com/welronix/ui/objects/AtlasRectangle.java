/*
 * Builds a two-triangle quad as an AtlasObject. The corners of a unit square centred on the origin
 * are scaled to width and height, and its texture coordinates are scaled by the same sizes. E.g.
 * width 64 and height 32 give x of ±32 and y of ±16, with texture coordinates running 0-64 and
 * 0-32.
 */
package com.welronix.ui.objects;

public class AtlasRectangle extends AtlasObject {
	
	private static final int VERTEX_COUNT = 4;
	
	private static final float[] UNIT_VERTICES = {
		-0.5f, -0.5f, 0,
		0.5f, -0.5f, 0,
		-0.5f, 0.5f, 0,
		0.5f, 0.5f, 0
	}; 
	
	private static final float[] UNIT_TEXTURE_COORDINATES = {
		0, 1,
		1, 1,
		0, 0,
		1, 0
	};
	
	private static final short[] INDICES = {
		0, 1, 2, 2, 1, 3
	};
	/**
	 * The flipped list splits the quad along the other diagonal and gives each triangle the
	 * opposite winding.
	 */
	private static final short[] INDICES_FLIPPED = {
		1, 0, 3, 3, 0, 2
	};
	
	public AtlasRectangle(AtlasObjectGroup group, String name, float width, float height) {
		this(group, name, width, height, false);
	}

	public AtlasRectangle(AtlasObjectGroup group, String name, float width, float height, boolean flipH) {
		super(group, name, makeVertices(width, height), null, null, makeTexCoords(width, height, flipH), flipH ? INDICES_FLIPPED : INDICES);
	}
	
	private static float[] makeVertices(float width, float height) {
		float[] vertices = new float[UNIT_VERTICES.length];
		System.arraycopy(UNIT_VERTICES, 0, vertices, 0, UNIT_VERTICES.length);
		for (int i = 0; i < VERTEX_COUNT; ++i) {
			vertices[i*3] *= width;
			vertices[i*3+1] *= height;
		}
		return vertices;
	}
	
	private static float[] makeTexCoords(float width, float height, boolean flipH) {
		float[] texCoords = new float[UNIT_TEXTURE_COORDINATES.length];
		System.arraycopy(UNIT_TEXTURE_COORDINATES, 0, texCoords, 0, UNIT_TEXTURE_COORDINATES.length);
		for (int i = 0; i < VERTEX_COUNT; ++i) {
			// flipH mirrors u before scaling, so the left corners take u = width.
			texCoords[i*2] = (flipH ? 1 - texCoords[i*2] : texCoords[i*2]) * width;
			texCoords[i*2+1] *= height;
		}
		return texCoords;
	}
}
