package com.welronix.util;

/**
 * A colour with red, green, blue and alpha components in [0, 1]. Native code
 * builds colours through the (float, float, float, float) constructor.
 */
public class RGBAColor {
	/** Colours cannot change, so each named one is shared. */
	private static final RGBAColor BLACK = new RGBAColor(0, 0, 0, 1), WHITE = new RGBAColor(1, 1, 1, 1),
			CLEAR = new RGBAColor(0, 0, 0, 0), BLUE = new RGBAColor(0, 0, 1, 1), RED = new RGBAColor(1, 0, 0, 1);

	private final float red, green, blue, alpha;

	public RGBAColor(float red, float green, float blue, float alpha) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}

	/**
	 * Unpacks a colour given as 0xAARRGGBB, the packing of Android's colour ints.
	 */
	public RGBAColor(int argb) {
		this(((argb >> 16) & 0xff) / 255f, ((argb >> 8) & 0xff) / 255f, (argb & 0xff) / 255f, ((argb >>> 24) & 0xff) / 255f);
	}

	/**
	 * Builds a colour from hue, saturation and value, each in [0, 1] (a hue of 1 is
	 * a full turn, the same red as 0).
	 */
	public static RGBAColor createRGBAColorFromHSV(float h, float s, float v, float a) {
		float sector = (h - (float) Math.floor(h)) * 6;
		if (sector >= 6)
			sector = 0;
		int i = (int) sector;
		float f = sector - i;
		float p = v * (1 - s), q = v * (1 - s * f), t = v * (1 - s * (1 - f));
		switch (i) {
		case 0:
			return new RGBAColor(v, t, p, a);
		case 1:
			return new RGBAColor(q, v, p, a);
		case 2:
			return new RGBAColor(p, v, t, a);
		case 3:
			return new RGBAColor(p, q, v, a);
		case 4:
			return new RGBAColor(t, p, v, a);
		default:
			return new RGBAColor(v, p, q, a);
		}
	}

	public static RGBAColor getBlackColor() {
		return BLACK;
	}

	public static RGBAColor getWhiteColor() {
		return WHITE;
	}

	public static RGBAColor getClearColor() {
		return CLEAR;
	}

	public static RGBAColor getRedColor() {
		return RED;
	}

	public static RGBAColor getBlueColor() {
		return BLUE;
	}

	public float getRed() {
		return red;
	}

	public float getGreen() {
		return green;
	}

	public float getBlue() {
		return blue;
	}

	public float getAlpha() {
		return alpha;
	}

	public String toString() {
		return "RGBA(" + red + ", " + green + ", " + blue + ", " + alpha + ")";
	}
}
