package com.welronix.ui.node;

import com.welronix.system.Image;
import com.welronix.ui.TextureImage;
import com.welronix.ui.View;
import com.welronix.util.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A view that shows an {@link Image}, sized to it. The image is given, or looked up by name
 * through the layout's file maps with {@link Image#getImage(String)}. Crops cut rows and columns
 * off the image's edges, and the sprite shrinks with them.
 * <p>
 * Sprites do not take touches unless a subclass enables interaction.
 */
public class Sprite extends View {
	/**
	 * When false, the sprite is never larger than its (cropped) image; without an image that is
	 * 0 by 0. A sprite that only shows its background colour sets it first.
	 */
	public boolean allowsLargerRect;

	private Image image;
	private int cropLeft, cropRight, cropTop, cropBottom;

	private float[] coordinates;
	private FloatBuffer vertexBuffer, textureBuffer;

	public Sprite() {
		setInteractionEnabled(false);
	}

	public Sprite(Image image) {
		this();
		setImage(image);
	}

	public Sprite(String imageName) {
		this(Image.getImage(imageName));
	}

	public Image getImage() {
		return image;
	}

	/**
	 * Shows the image and sizes the sprite to it, less the crops. A null image leaves the size and
	 * shows the background colour only.
	 */
	public void setImage(Image image) {
		this.image = image;
		texture = image == null ? null : ((TextureImage) image).getTexture();
		if (image != null) {
			setSize(getImageWidth(), getImageHeight());
		}
	}

	public void setImageName(String imageName) {
		setImage(Image.getImage(imageName));
	}

	/**
	 * Hides the given number of image pixels at each edge; the sprite shrinks by as much, and the
	 * part left shows from its top left corner.
	 */
	public void setCrop(int left, int right, int top, int bottom) {
		cropLeft = left;
		cropRight = right;
		cropTop = top;
		cropBottom = bottom;
		if (image != null) {
			setSize(getImageWidth(), getImageHeight());
		}
	}

	/**
	 * Shows only the part of the image inside rect, in image pixels, by cropping the rest; the
	 * part of rect outside the image is left out.
	 */
	public void setImageRect(Rect.Int rect) {
		setCrop(Math.max(rect.x, 0), Math.max(image.getWidth() - rect.x - rect.w, 0), Math.max(rect.y, 0),
				Math.max(image.getHeight() - rect.y - rect.h, 0));
	}

	private int getImageWidth() {
		return image == null ? 0 : image.getWidth() - cropLeft - cropRight;
	}

	private int getImageHeight() {
		return image == null ? 0 : image.getHeight() - cropTop - cropBottom;
	}

	@Override
	public void setRect(float x, float y, float width, float height) {
		if (!allowsLargerRect) {
			width = Math.min(width, getImageWidth());
			height = Math.min(height, getImageHeight());
		}
		super.setRect(x, y, width, height);
	}

	@Override
	public void setRect(int x, int y, int width, int height) {
		setRect((float) x, (float) y, (float) width, (float) height);
	}

	@Override
	public void setRect(Rect rect) {
		setRect(rect.getXf(), rect.getYf(), rect.getWidthf(), rect.getHeightf());
	}

	@Override
	protected void doRender(GL10 gl) {
		if (image == null) {
			super.doRender(gl);
			return;
		}
		if (coordinates == null) {
			coordinates = new float[8];
			vertexBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			textureBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		}
		// The corners (0,0), (0,h), (w,0), (w,h) as a strip, like View's quad.
		float w = getWidthf(), h = getHeightf();
		putQuad(vertexBuffer, 0, 0, w, h);
		// The texture is normalised to the texture's size; the image is a rectangle inside it.
		TextureImage textureImage = (TextureImage) image;
		float textureWidth = texture.getWidth(), textureHeight = texture.getHeight();
		float left = textureImage.getX() + cropLeft, top = textureImage.getY() + cropTop;
		putQuad(textureBuffer, left / textureWidth, top / textureHeight,
				(left + getImageWidth()) / textureWidth, (top + getImageHeight()) / textureHeight);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	private void putQuad(FloatBuffer buffer, float left, float top, float right, float bottom) {
		coordinates[0] = left;
		coordinates[1] = top;
		coordinates[2] = left;
		coordinates[3] = bottom;
		coordinates[4] = right;
		coordinates[5] = top;
		coordinates[6] = right;
		coordinates[7] = bottom;
		buffer.put(coordinates);
		buffer.rewind();
	}
}
