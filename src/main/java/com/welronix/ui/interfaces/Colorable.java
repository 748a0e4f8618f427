package com.welronix.ui.interfaces;

import com.welronix.util.RGBAColor;

/**
 * Something tinted by a colour, as ColorAction animates it. The colour's alpha is the opacity.
 */
public interface Colorable {
	public RGBAColor getColor();

	public void setColor(RGBAColor color);

	public void setColor(float red, float green, float blue, float alpha);
}
