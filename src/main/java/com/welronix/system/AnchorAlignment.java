package com.welronix.system;

import com.welronix.util.Point;
import com.welronix.util.Size;

/**
 * Places a rectangle inside another by an alignment value: the low two bits
 * give the horizontal alignment (0 left, 1 right, 2 centred), bits 4 and 5 the
 * vertical one (0 top, 16 bottom, 32 centred), as PropertyListFetcher.convertToAlignment
 * reads them.
 */
public class AnchorAlignment {
	/**
	 * @return a new point: the top-left corner of inner aligned within outer
	 */
	public static Point align(Size inner, Size outer, int alignment) {
		return align(inner.getWidth(), inner.getHeight(), outer.getWidth(), outer.getHeight(), alignment, new Point.Int(0, 0));
	}

	/**
	 * Sets result to the top-left corner of an innerWidth by innerHeight
	 * rectangle aligned within an outerWidth by outerHeight one.
	 * 
	 * @return result
	 */
	public static Point align(int innerWidth, int innerHeight, int outerWidth, int outerHeight, int alignment, Point result) {
		result.set(offset(innerWidth, outerWidth, alignment & 3), offset(innerHeight, outerHeight, (alignment & 0x30) >> 4));
		return result;
	}

	/**
	 * @param side 0 for the start, 1 for the end, 2 for the centre
	 */
	private static int offset(int inner, int outer, int side) {
		if (side == 1)
			return outer - inner;
		if (side == 2)
			return (outer - inner) / 2;
		return 0;
	}
}
