package com.welronix.ui.interfaces;

/**
 * Something with an opacity from 0 (invisible) to 1 (opaque), as FadeToAction animates it.
 */
public interface Fadable {
	public float getOpacity();

	public void setOpacity(float opacity);
}
