package com.welronix.ui;

import com.welronix.system.Image;

/**
 * The engine's Image: a rectangle of a Texture2D, in the texture's image pixels.
 */
public class TextureImage extends Image {
	private final Texture2D texture;
	private final int x, y, width, height;

	/** The whole texture. */
	public TextureImage(Texture2D texture) {
		this(texture, 0, 0, texture.getWidth(), texture.getHeight());
	}

	private TextureImage(Texture2D texture, int x, int y, int width, int height) {
		this.texture = texture;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public Texture2D getTexture() {
		return texture;
	}

	/** The left edge of this image in its texture. */
	public int getX() {
		return x;
	}

	/** The top edge of this image in its texture. */
	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** Returns the given rectangle of this image, which shares its texture. */
	public Image getSubimage(int x, int y, int width, int height) {
		return new TextureImage(texture, this.x + x, this.y + y, width, height);
	}

	/** Returns the Texture2D. */
	public Object getNativeObject() {
		return texture;
	}
}
