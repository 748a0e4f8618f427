package com.welronix.ui.node;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.welronix.ui.Texture2D;
import com.welronix.ui.View;

import javax.microedition.khronos.opengles.GL10;

public abstract class DrawableView extends View {

	private Bitmap backingBitmap;
	private boolean contentValid = false;
	private int contentWidth = 1;
	private int contentHeight = 1;
	private boolean blendingEnabled = false;
	
	/**
	 * The flag is set before painting, so a setNeedsDisplay(true) inside paint() causes another
	 * refresh on the next render. The bitmap is recreated only after a size or blending change;
	 * otherwise it is repainted in place. ARGB_8888 keeps color and alpha, and RGB_565 has no alpha.
	 */
	private void refreshContent() {
		contentValid = true;
		if (backingBitmap == null) {
			if (isBlendingEnabled()) {
				backingBitmap = Bitmap.createBitmap(contentWidth, contentHeight, Bitmap.Config.ARGB_8888);
			} else {
				backingBitmap = Bitmap.createBitmap(contentWidth, contentHeight, Bitmap.Config.RGB_565);
			}
		}
		
		Canvas canvas = new Canvas(backingBitmap);
		paint(canvas);
		
		// The old texture is unloaded before it is replaced.
		if (texture != null) {
			texture.unloadTexture();
		}
		texture = Texture2D.createThrowawayTextureFromBitmap(backingBitmap);
		texture.setTextureWrap(false);
	}
	
	/**
	 * @return the contentHeight
	 */
	public int getContentHeight() {
		return contentHeight;
	}

	/**
	 * @return the contentWidth
	 */
	public int getContentWidth() {
		return contentWidth;
	}

	public boolean isBlendingEnabled() {
		return blendingEnabled;
	}

	protected void paint(Canvas canvas) {
		// Color 0 is fully transparent black.
		canvas.drawColor(0);
	}
	
	/**
	 * Content is painted lazily, just before the first render after it becomes invalid.
	 */
	public void render(GL10 gl) {
		if (!contentValid) {
			refreshContent();
		}
		super.render(gl);
	}
	
	/**
	 * If blending is enabled, there will be an alpha channel in the texture.
	 */
	public void setBlendingEnabled(boolean blendingEnabled) {
		if (this.blendingEnabled != blendingEnabled) {
			this.blendingEnabled = blendingEnabled;
			backingBitmap = null;
			contentValid = false;
		}
	}
	
	/**
	 * Changes the size of the content (the Bitmap and corresponding Texture2D).
	 * Sizes below 1 are raised to 1. The content is not resized to match the
	 * View; callers must keep it in sync.
	 */
	public void setContentSize(int newWidth, int newHeight) {
		if (newWidth < 1) newWidth = 1;
		if (newHeight < 1) newHeight = 1;
		
		if (contentWidth != newWidth || contentHeight != newHeight) {
			contentWidth = newWidth;
			contentHeight = newHeight;

			backingBitmap = null;
			contentValid = false;
		}
	}
	
	/**
	 * When subclasses need to update their view, call this with true, and the
	 * view contents will be refreshed before the next time it is rendered.
	 */
	public void setNeedsDisplay(boolean need) {
		// Passing false marks the content valid without repainting it.
		contentValid = !need;
	}
	
}
