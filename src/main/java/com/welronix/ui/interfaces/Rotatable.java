package com.welronix.ui.interfaces;

/**
 * Something that can be rotated, as RotationAction animates it. The unit is the implementer's:
 * View takes radians, AtlasSprite degrees.
 */
public interface Rotatable {
	public float getRotation();

	public void setRotation(float rotation);
}
