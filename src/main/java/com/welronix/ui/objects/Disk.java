package com.welronix.ui.objects;

import com.welronix.ui.Object3D;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Disk extends Object3D
{
	private final int VERTEX_COUNT;
	private final FloatBuffer VERTEX_BUFFER;
	private final FloatBuffer NORMAL_BUFFER;
	private final FloatBuffer TEXTURE_BUFFER;

	public Disk()
	{
		this(12);
	}
	
	/**
	 * A filled disk of diameter 1 centred at the origin.
	 * @param pointCount The number of points to approximate the circle.
	 */
	public Disk(int pointCount)
	{
		// A centre vertex plus pointCount+1 rim vertices, with the last repeating the first to
		// close the fan. 12 points gives 14 vertices.
		VERTEX_COUNT = pointCount + 2;
		
		float[] vertices = new float[VERTEX_COUNT * 3]; // each point has x, y, z
		float[] normals = new float[VERTEX_COUNT * 3];
		float[] textureCoords = new float[VERTEX_COUNT * 2];

		// all normals point along the z-axis.
		normals[2] = 1.0f;

		// set the first texture and vertex to the center, as it is used in the fan implementation.
		textureCoords[0] = 0.5f;
		textureCoords[1] = 0.5f;
		
		// compute the vertices
		for(int i=0; i<pointCount + 1; i++)
		{
			// get the position on the unit circle
			float angle = (float)i / pointCount * 2.0f * (float)Math.PI;
			float x = (float)Math.cos(angle);
			float y = (float)Math.sin(angle);
			
			// the radius 0.5f results in a 1.0f diameter.
			vertices[(i + 1) * 3 + 0] = 0.5f * x;
			vertices[(i + 1) * 3 + 1] = 0.5f * y;
			normals[(i + 1) * 3 + 2] = 1.0f;
			
			// texture coordinates map the disk into the unit square
			textureCoords[(i + 1) * 2 + 0] = vertices[(i + 1) * 3 + 0] + 0.5f;
			textureCoords[(i + 1) * 2 + 1] = vertices[(i + 1) * 3 + 1] + 0.5f;
		}
		
		// initialize the vertices
		ByteBuffer bytes = ByteBuffer.allocateDirect(vertices.length * 4);
		bytes.order(ByteOrder.nativeOrder());
		this.VERTEX_BUFFER = bytes.asFloatBuffer();
		this.VERTEX_BUFFER.put(vertices);
		this.VERTEX_BUFFER.rewind();
		
		// initialize the normals
		bytes = ByteBuffer.allocateDirect(normals.length * 4);
		bytes.order(ByteOrder.nativeOrder());
		this.NORMAL_BUFFER = bytes.asFloatBuffer();
		this.NORMAL_BUFFER.put(normals);
		this.NORMAL_BUFFER.rewind();
		
		// initialize the texture coordinates.
		bytes = ByteBuffer.allocateDirect(textureCoords.length * 4);
		bytes.order(ByteOrder.nativeOrder());
		this.TEXTURE_BUFFER = bytes.asFloatBuffer();
		this.TEXTURE_BUFFER.put(textureCoords);
		this.TEXTURE_BUFFER.rewind();
	}
	
	@Override
	protected void doRender(GL10 gl) {
		if(this.texture != null)
		{
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.TEXTURE_BUFFER);
		}
		else
		{
			// The texture array is disabled only for this draw and re-enabled afterwards.
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);		
		}
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, this.VERTEX_BUFFER);
		gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, this.VERTEX_COUNT);
		if(this.texture == null)
		{
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);		
		}
	}
}
