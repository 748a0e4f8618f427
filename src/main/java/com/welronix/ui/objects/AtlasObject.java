package com.welronix.ui.objects;

import com.welronix.ui.Object3D;
import com.welronix.ui.TextureAtlas;

import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Geometry textured from one image of its group's atlas. The group draws all its objects in one
 * call, so an object writes its vertices, moved by its own transform, into the group's buffer, at
 * vertexStart, and its indices at indexStart. Texture coordinates are in pixels of the image.
 */
public class AtlasObject extends Object3D {
	AtlasObjectGroup group;
	int indexStart, vertexStart;

	private final float[] vertices, normals, colors, texCoords;
	private final short[] indices;
	private final TextureAtlas.SubtextureInfo image;
	private boolean indicesDirty = true;
	private float ancestorOpacity = 1;

	/**
	 * Adds the object to the group.
	 * 
	 * @param normals and colors (4 per vertex) may be null
	 */
	public AtlasObject(AtlasObjectGroup group, String atlasName, float[] vertices, float[] normals, float[] colors,
			float[] texCoords, short[] indices) {
		this.vertices = vertices;
		this.normals = normals;
		this.colors = colors;
		this.texCoords = texCoords;
		this.indices = indices;
		image = group.getAtlas().getInfoForSprite(atlasName);
		group.addChild(this);
	}

	protected void doRender(GL10 gl) {
		// The group draws this object's vertices.
	}

	protected void invalidateTransformation() {
		super.invalidateTransformation();
		if (group != null)
			group.markDirty(this);
	}

	public void setAncestorOpacity(float opacity) {
		ancestorOpacity = opacity;
		if (group != null)
			group.markDirty(this);
	}

	public void setOpacity(float opacity) {
		super.setOpacity(opacity);
		if (group != null)
			group.markDirty(this);
	}

	void markIndicesDirty() {
		indicesDirty = true;
	}

	int getIndexCount() {
		return indices.length;
	}

	int getVertexCount() {
		return vertices.length / 3;
	}

	/**
	 * Writes the vertices at the position of the group's int buffer, which it moves past them, and
	 * the indices when they have moved.
	 */
	void update(AtlasObjectGroup group) {
		if (!transformationValid)
			recomputeTransformation();
		ByteBuffer out = group.buffer;
		int format = group.vertexFormat;
		float opacity = ancestorOpacity * getOpacity();
		float textureWidth = group.texture.getWidth(), textureHeight = group.texture.getHeight();
		for (int v = 0, count = getVertexCount(); v < count; v++) {
			int at = group.intBuffer.position() * 4;
			float x = vertices[v * 3], y = vertices[v * 3 + 1], z = vertices[v * 3 + 2];
			put(out, at, format & AtlasObjectGroup.VERTEX_FORMAT_POSITION_MASK, 1,
					t[0] * x + t[4] * y + t[8] * z + t[12], t[1] * x + t[5] * y + t[9] * z + t[13],
					t[2] * x + t[6] * y + t[10] * z + t[14]);
			int normalType = (format & AtlasObjectGroup.VERTEX_FORMAT_NORMAL_MASK) >> 4;
			if (normals != null)
				put(out, at + group.normalOffset, normalType, normalType == 2 ? 32767 : 127, normals[v * 3],
						normals[v * 3 + 1], normals[v * 3 + 2]);
			if ((format & AtlasObjectGroup.VERTEX_FORMAT_COLOR_MASK) != 0) {
				float[] c = colors != null ? new float[] { colors[v * 4], colors[v * 4 + 1], colors[v * 4 + 2],
						colors[v * 4 + 3] } : new float[] { 1, 1, 1, 1 };
				float a = c[3] * opacity;
				boolean bytes = (format & AtlasObjectGroup.VERTEX_FORMAT_COLOR_MASK) == AtlasObjectGroup.VERTEX_FORMAT_COLOR_BYTE;
				for (int i = 0; i < 4; i++) {
					// Premultiplied, like everything the engine draws.
					float value = i < 3 ? c[i] * a : a;
					if (bytes)
						out.put(at + group.colorOffset + i, (byte) Math.round(value * 255));
					else
						out.putFloat(at + group.colorOffset + i * 4, value);
				}
			}
			if (texCoords != null && image != null) {
				float s = image.texMinX + texCoords[v * 2] / textureWidth;
				float u = image.texMinY + texCoords[v * 2 + 1] / textureHeight;
				int type = (format & AtlasObjectGroup.VERTEX_FORMAT_TEXTURE_MASK) >> 12;
				float scale = type == 1 ? 1 : group.getTextureScaleFactor();
				put(out, at + group.textureOffset, type, scale, s, u);
			}
			group.intBuffer.position(group.intBuffer.position() + group.vertexIntSize);
		}
		if (indicesDirty) {
			for (int i = 0; i < indices.length; i++)
				group.indexBuffer.put(indexStart + i, (short) (vertexStart + indices[i]));
			indicesDirty = false;
		}
	}

	/**
	 * Writes values as floats (type 1), shorts (2) or bytes (3), each multiplied by scale unless
	 * they are floats.
	 */
	private static void put(ByteBuffer out, int at, int type, float scale, float... values) {
		for (int i = 0; i < values.length; i++) {
			switch (type) {
			case 1:
				out.putFloat(at + i * 4, values[i]);
				break;
			case 2:
				out.putShort(at + i * 2, (short) Math.round(values[i] * scale));
				break;
			case 3:
				out.put(at + i, (byte) Math.round(values[i] * scale));
				break;
			}
		}
	}
}
