/*
 * Turns a named model back into plain arrays for an AtlasObject. getModelInfo returns a ModelInfo
 * cached by model name. On a miss it chooses the byte layout from the model's type, runs the
 * extract helpers over the model's vertex buffer and then its index buffer, rewinding the buffer
 * between steps, and caches the result. The public constructor feeds that info to the private one,
 * which passes the arrays to AtlasObject.
 */
package com.welronix.ui.objects;

import com.welronix.ui.VertexBufferObject;
import com.welronix.util.WeakHashtable;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class AtlasModel extends AtlasObject {
	
	// When we ask a Model to extract the vertex, normal, and tex coordinate data,
	// we have to disassemble it back to the original form.
	// Store it here for any other instances using the same model.
	private static class ModelInfo {
		public float[] vertices;
		public float[] normals;
		public float[] texCoords;
		public short[] indices;
	}

	// Keyed by model name.
	private static WeakHashtable modelInfo = new WeakHashtable();
		
	private AtlasModel(ModelInfo info, AtlasObjectGroup group, String atlasIdentifier) {
		super(group, atlasIdentifier, info.vertices, info.normals, null, info.texCoords, info.indices); 
	}
	
	
	public AtlasModel(String modelName, AtlasObjectGroup group, String atlasIdentifier) {
			this(getModelInfo(modelName), group, atlasIdentifier);						
	}

	/**
	 * Separate divisors per sign let both extremes reach exactly ±1: -128 gives -1.0 and 127 gives
	 * 1.0.
	 */
	private static final float byteToFloatNormal(byte n) {
		if (n < 0)
			return (n/128f);
		else
			return (n/127f);
	}
	
	private static final float shortToFloatNormal(short n) {
		if (n < 0)
			return (n/32768f);
		else
			return (n/32767f);
	}
	
		
	/**
	 * Returns three coordinates per vertex. Float records are copied as they are, and short
	 * records are multiplied by scaleFactor. Record starts are found from vertexSize, so float
	 * records need a vertexSize divisible by 4.
	 */
	private static float[] extractVertices(ByteBuffer buffer, int nVertices, int vertexSize, float scaleFactor, boolean isVertexFloat) {
		float[] result = new float[nVertices*3];		
		ShortBuffer vertexBuffer;
		if (Model.USE_FLOAT_VERTICES_AND_BYTE_NORMALS && isVertexFloat) {
			FloatBuffer floatBuffer = buffer.asFloatBuffer();
			for (int i = 0; i < nVertices; ++i) {
				floatBuffer.position((i*vertexSize)/4);
				floatBuffer.get(result, i*3, 3);				
			}
		} else {
			
			vertexBuffer = buffer.asShortBuffer();
		
			for (int i = 0; i < nVertices; ++i) {
				vertexBuffer.position((i*vertexSize)/2);			
				result[i*3] = vertexBuffer.get()*scaleFactor;
				result[i*3+1] = vertexBuffer.get()*scaleFactor;
				result[i*3+2] = vertexBuffer.get()*scaleFactor;			
			}
		}
		return result;			
	}
	
	/**
	 * Normals sit offset bytes into each record. They are either single bytes read from the byte
	 * buffer itself, which moves its position, or shorts read through a view.
	 */
	private static float[] extractNormals(ByteBuffer buffer, int nVertices, int vertexSize, int offset) {
		float[] result = new float[nVertices*3];		
		if (Model.USE_FLOAT_VERTICES_AND_BYTE_NORMALS) {			
			for (int i = 0; i < nVertices; ++i) {
				buffer.position(offset + (i*vertexSize));
				result[i*3] = byteToFloatNormal(buffer.get());
				result[i*3+1] = byteToFloatNormal(buffer.get());
				result[i*3+2] = byteToFloatNormal(buffer.get());				
			}
		} else {
			ShortBuffer normalBuffer = buffer.asShortBuffer();
		
			for (int i = 0; i < nVertices; ++i) {
				normalBuffer.position((offset + (i*vertexSize))/2);			
				result[i*3] = shortToFloatNormal(normalBuffer.get());
				result[i*3+1] = shortToFloatNormal(normalBuffer.get());
				result[i*3+2] = shortToFloatNormal(normalBuffer.get());
			}
		}		
		return result;			
	}
	
	/**
	 * Each of the two short coordinates per vertex is multiplied by texScaleFactor.
	 */
	private static float[] extractTexCoords(ByteBuffer buffer, int nVertices, int vertexSize, int offset, float texScaleFactor) {
		float [] result = new float[nVertices*2];		
		ShortBuffer shortBuffer = buffer.asShortBuffer();
		
		for (int i = 0; i < nVertices; ++i) {
			shortBuffer.position((offset + (i*vertexSize))/2);			
			result[i*2] = shortBuffer.get()*texScaleFactor;
			result[i*2+1] = shortBuffer.get()*texScaleFactor;
		}		
		return result;
	}
	
	private static short[] extractIndices(ByteBuffer buffer, int nIndices, int indexSize) {
		short[] result = new short[nIndices];
		
		// One-byte indices are unsigned and are read from the start after the rewind. Two-byte
		// ones come through a short view that starts at the buffer's current position.
		if (indexSize == 1) {
			buffer.rewind();
			// single-byte indices are unsigned
			for (int i = 0; i < nIndices; ++i)
				result[i] = (short)(buffer.get() & 0xff);
		} else {
			ShortBuffer shortBuffer = buffer.asShortBuffer();	
			shortBuffer.get(result);
		}

		return result;
	}
		
	private static ModelInfo getModelInfo(String modelName) {
		ModelInfo result = (ModelInfo)modelInfo.get(modelName);
		
		if (result == null) {
			Model model = Model.getModelNamed(modelName);
			if (model == null) {
				System.err.println("Couldn't find model: " + modelName + ". Trouble ahead!");
				return null;
			}
			else {
				// The defaults fit types 3 and 7 with the flag on: float positions in bytes 0-11,
				// byte normals from byte 12, and 16-byte records. Each case overrides only what
				// differs; e.g. type 5 is three short positions plus two short texture coordinates
				// at byte 6, 10 bytes in all.
				int vertexSize = 16;
				int normalOffset = 12, textureOffset = -1;
				int indexSize = 1;
				
				// 1: positions only; 3: with normals; 5: with texture coordinates; 7: with both
				int vertexFormat = model.getType();
				switch (vertexFormat) {
				case 1:
					normalOffset = -1;
					vertexSize = 6;
					break;
					
				case 3:
					if (!Model.USE_FLOAT_VERTICES_AND_BYTE_NORMALS) {
						vertexSize = 12;
						normalOffset = 6;
					}
					break;
					
				case 5:
					vertexSize = 10;
					normalOffset = -1;
					textureOffset = 6;
					break;
				
				case 7:
					if (Model.USE_FLOAT_VERTICES_AND_BYTE_NORMALS) {
						textureOffset = 16;
						vertexSize = 20;
					} else {
						// Keeps 16-byte records: short positions, short normals at byte 6 and
						// texture coordinates at byte 12.
						textureOffset = 12;
						normalOffset = 6;
					}
					break;

				default:
					throw new IllegalArgumentException("Unsupported model format");
					
					
				}
				
				VertexBufferObject vbo = model.getVertexBuffer();
				VertexBufferObject.DataProvider provider = vbo.getDataProvider();
				ByteBuffer buffer = (ByteBuffer)provider.getBuffer();
				
				result = new ModelInfo();
				
				// E.g. 960 bytes of 16-byte records give 60 vertices.
				int nVertices = provider.getBufferSize()/vertexSize;
				// Of the handled types, bit 2 is set only for 3 and 7, the types laid out with
				// float positions.
				result.vertices = extractVertices(buffer, nVertices, vertexSize, model.getVertexScaleFactor(), (vertexFormat & 2) != 0);				
				if (normalOffset >= 0)
					result.normals = extractNormals(buffer, nVertices, vertexSize, normalOffset);
				// extractTexCoords takes a short view from the current position, so this undoes
				// the moves made while reading byte normals.
				buffer.rewind();
				if (textureOffset >= 0)
					result.texCoords = extractTexCoords(buffer, nVertices, vertexSize, textureOffset, model.getTextureScaleFactor());
				buffer.rewind();
				
				// A byte index reaches only 255, so above 256 vertices the indices are shorts;
				// e.g. a 1200-byte index buffer then gives 600 indices.
				if (nVertices > 256)
					indexSize=2;

				vbo = model.getIndexBuffer();
				provider = vbo.getDataProvider();
				int nIndices = provider.getBufferSize()/indexSize;
				buffer = (ByteBuffer)provider.getBuffer();
				result.indices = extractIndices(buffer, nIndices, indexSize);
				buffer.rewind();
				
				modelInfo.put(modelName, result);
			}
		}
		
		return result;	
	}
	
}
