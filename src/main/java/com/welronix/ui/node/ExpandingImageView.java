package com.welronix.ui.node;

import com.welronix.system.Image;
import com.welronix.ui.TextureImage;
import com.welronix.ui.View;
import com.welronix.util.Insets;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * An image that fills the view at any size. The static edge insets mark the image's border: the
 * corners keep their size, the edges grow along the border and the centre grows both ways. Each
 * part that grows is stretched or repeated as the fill mode says:
 * <br/>0: stretch everything
 * <br/>1: repeat everything
 * <br/>2: stretch the edges, repeat the centre
 * <br/>3: repeat the edges, stretch the centre
 * <p>
 * It takes no touches.
 */
public class ExpandingImageView extends View {
	private Image image;
	private Insets insets = Insets.INSETS_ZERO;
	private int fillMode;

	private float[] vertices, textureCoordinates;
	private FloatBuffer vertexBuffer, textureBuffer;
	private int vertexCount;

	public ExpandingImageView() {
		setInteractionEnabled(false);
	}

	public void setImage(Image image) {
		this.image = image;
		texture = image == null ? null : ((TextureImage) image).getTexture();
	}

	public void setStaticEdgeInsets(Insets insets) {
		this.insets = insets == null ? Insets.INSETS_ZERO : insets;
	}

	public void setFillMode(int fillMode) {
		this.fillMode = fillMode;
	}

	@Override
	protected void doRender(GL10 gl) {
		if (image == null) {
			super.doRender(gl);
			return;
		}
		TextureImage textureImage = (TextureImage) image;
		int imageWidth = image.getWidth(), imageHeight = image.getHeight();
		// Each axis is cut into three parts: {view start, view end, image start, image end}.
		float[][] columns = split(getWidthf(), imageWidth, insets.getLeft(), insets.getRight());
		float[][] rows = split(getHeightf(), imageHeight, insets.getTop(), insets.getBottom());
		boolean repeatEdges = fillMode == 1 || fillMode == 3, repeatCentre = fillMode == 1 || fillMode == 2;

		vertexCount = 0;
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				boolean repeat = row == 1 && column == 1 ? repeatCentre : repeatEdges;
				addTiles(columns[column], rows[row], repeat && column == 1, repeat && row == 1);
			}
		}

		if (vertexCount == 0) {
			return;
		}
		// Image pixels become texture coordinates of the texture the image lies in.
		float textureWidth = texture.getWidth(), textureHeight = texture.getHeight();
		for (int i = 0; i < vertexCount * 2; i += 2) {
			textureCoordinates[i] = (textureImage.getX() + textureCoordinates[i]) / textureWidth;
			textureCoordinates[i + 1] = (textureImage.getY() + textureCoordinates[i + 1]) / textureHeight;
		}
		vertexBuffer.put(vertices, 0, vertexCount * 2);
		vertexBuffer.rewind();
		textureBuffer.put(textureCoordinates, 0, vertexCount * 2);
		textureBuffer.rewind();
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, vertexCount);
	}

	/**
	 * Cuts a length into border, middle and border. A view smaller than both borders shares its
	 * length between them in their proportion.
	 */
	private static float[][] split(float viewLength, int imageLength, int start, int end) {
		float viewStart = start, viewEnd = viewLength - end;
		if (viewEnd < viewStart) {
			viewStart = start + end == 0 ? 0 : viewLength * start / (start + end);
			viewEnd = viewStart;
		}
		return new float[][] { { 0, viewStart, 0, start }, { viewStart, viewEnd, start, imageLength - end },
				{ viewEnd, viewLength, imageLength - end, imageLength } };
	}

	/** Adds one part as a single stretched quad, or as copies of the image part along an axis. */
	private void addTiles(float[] column, float[] row, boolean repeatX, boolean repeatY) {
		float tileWidth = repeatX ? column[3] - column[2] : column[1] - column[0];
		float tileHeight = repeatY ? row[3] - row[2] : row[1] - row[0];
		if (column[1] <= column[0] || row[1] <= row[0] || tileWidth <= 0 || tileHeight <= 0) {
			return;
		}
		for (float y = row[0]; y < row[1]; y += tileHeight) {
			float bottom = Math.min(y + tileHeight, row[1]);
			// The last copy is cut short, and so is its part of the image.
			float imageBottom = repeatY ? row[2] + bottom - y : row[3];
			for (float x = column[0]; x < column[1]; x += tileWidth) {
				float right = Math.min(x + tileWidth, column[1]);
				float imageRight = repeatX ? column[2] + right - x : column[3];
				addQuad(x, y, right, bottom, column[2], row[2], imageRight, imageBottom);
			}
		}
	}

	private void addQuad(float left, float top, float right, float bottom, float imageLeft, float imageTop,
			float imageRight, float imageBottom) {
		if (vertices == null || vertices.length < (vertexCount + 6) * 2) {
			int size = vertices == null ? 9 * 6 * 2 : vertices.length * 2;
			float[] newVertices = new float[size], newCoordinates = new float[size];
			if (vertices != null) {
				System.arraycopy(vertices, 0, newVertices, 0, vertices.length);
				System.arraycopy(textureCoordinates, 0, newCoordinates, 0, vertices.length);
			}
			vertices = newVertices;
			textureCoordinates = newCoordinates;
			vertexBuffer = ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			textureBuffer = ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		}
		// Two triangles: top left, bottom left, top right, then top right, bottom left, bottom right.
		float[] xs = { left, left, right, right, left, right }, ys = { top, bottom, top, top, bottom, bottom };
		float[] us = { imageLeft, imageLeft, imageRight, imageRight, imageLeft, imageRight };
		float[] vs = { imageTop, imageBottom, imageTop, imageTop, imageBottom, imageBottom };
		for (int i = 0; i < 6; i++, vertexCount++) {
			vertices[vertexCount * 2] = xs[i];
			vertices[vertexCount * 2 + 1] = ys[i];
			textureCoordinates[vertexCount * 2] = us[i];
			textureCoordinates[vertexCount * 2 + 1] = vs[i];
		}
	}
}
