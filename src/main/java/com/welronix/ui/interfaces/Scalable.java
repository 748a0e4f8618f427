package com.welronix.ui.interfaces;

/**
 * Something that can be scaled along x and y, as ScaleAction animates it.
 */
public interface Scalable {
	public float getScaleX();

	public float getScaleY();

	public void setScale(float scale);

	public void setScale(float scaleX, float scaleY);
}
