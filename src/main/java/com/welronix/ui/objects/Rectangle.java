/*
 * Builds a width-by-height quad centred on the origin in the z = 0 plane and draws it as a
 * four-vertex triangle strip. The corner positions and texture coordinates are scaled once in the
 * constructor and kept in direct float buffers. doRender uses the shared uid, lastUID and nextUID
 * fields to skip pointer setup and client-state restore between consecutive draws with the same
 * uid.
 */
package com.welronix.ui.objects;

import com.welronix.ui.Object3D;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Rectangle extends Object3D {
    private static final int VERTEX_COUNT = 4;

    /**
     * Corner order is bottom-left, bottom-right, top-left, top-right, the order a triangle strip
     * needs to form two triangles. The flipped set mirrors x.
     */
    private static final float UNIT_VERTICES[] = new float[] { -.5f, -.5f, 0, .5f, -.5f, 0, -.5f,
            .5f, 0, .5f, .5f, 0 };

    private static final float UNIT_VERTICES_FLIPPED[] = new float[] { .5f, -.5f, 0, -.5f, -.5f,
            0, .5f, .5f, 0, -.5f, .5f, 0 };

    /**
     * Bottom corners get t = 1 and top corners t = 0.
     */
    private static final float UNIT_TEXTURE_COORDINATES[] = new float[] { 0, 1, 1, 1, 0,
            0, 1, 0 };
    private static final float UNIT_TEXTURE_COORDINATES_FLIPPED[] = new float[] { 0, 1, 1, 1, 0, 0, 1, 0 };
    
    private final FloatBuffer VERTEX_BUFFER;
    private final FloatBuffer TEXTURE_BUFFER;

    public Rectangle(float width, float height, boolean flippedTextureOrientation) {
        float vertices[] = new float[UNIT_VERTICES.length];
        float textureCoordinates[] = new float[UNIT_TEXTURE_COORDINATES.length];
        if (flippedTextureOrientation) {
            System.arraycopy(UNIT_VERTICES_FLIPPED, 0, vertices, 0, UNIT_VERTICES_FLIPPED.length);
            System.arraycopy(UNIT_TEXTURE_COORDINATES_FLIPPED, 0, textureCoordinates, 0,
                    UNIT_TEXTURE_COORDINATES_FLIPPED.length);
        } else {
            // Both unit arrays have 12 entries.
            System.arraycopy(UNIT_VERTICES, 0, vertices, 0, UNIT_VERTICES_FLIPPED.length);
            System.arraycopy(UNIT_TEXTURE_COORDINATES, 0, textureCoordinates, 0,
                    UNIT_TEXTURE_COORDINATES.length);
        }
        for (int i = 0; i < VERTEX_COUNT; ++i) {
            // For example, width 2 and height 3 give x from -1 to 1 and y from -1.5 to 1.5, with
            // texture coordinates running 0..2 and 0..3.
            vertices[i * 3] *= width;
            vertices[i * 3 + 1] *= height;
            textureCoordinates[i * 2] *= width;
            textureCoordinates[i * 2 + 1] *= height;
        }

        // The buffers are direct and in native order so GL can read them in place; each float
        // takes 4 bytes.
        ByteBuffer vertexBaseBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
        vertexBaseBuffer.order(ByteOrder.nativeOrder());
        VERTEX_BUFFER = vertexBaseBuffer.asFloatBuffer();
        VERTEX_BUFFER.put(vertices);
        // Rewinding puts the position back at 0, where GL starts reading.
        VERTEX_BUFFER.rewind();

        ByteBuffer textureBaseBuffer = ByteBuffer.allocateDirect(textureCoordinates.length * 4);
        textureBaseBuffer.order(ByteOrder.nativeOrder());
        TEXTURE_BUFFER = textureBaseBuffer.asFloatBuffer();
        TEXTURE_BUFFER.put(textureCoordinates);
        TEXTURE_BUFFER.rewind();
    }

    public Rectangle(float width, float height) {
        this(width, height, false);
    }

    protected void doRender(GL10 gl) {
        // With the same uid as the last draw, the pointers and texture-array state set earlier
        // still apply, so the strip is drawn directly.
        if (uid == lastUID)
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, VERTEX_COUNT);
        else {
            if (texture != null) {
                gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, TEXTURE_BUFFER);
            } else {
                // Untextured rectangles switch off the texture-coordinate array instead of
                // supplying coordinates.
                gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            }
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, VERTEX_BUFFER);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, VERTEX_COUNT);
        }
        // Re-enables the texture-coordinate array unless the next object shares this uid and can
        // reuse the disabled state.
        if (uid != nextUID && texture == null)
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }
}
