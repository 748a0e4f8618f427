/*
 * Checks that geometry values compare by value across their Int and Float forms, and that
 * conversions and rect arithmetic give the expected numbers.
 */
package com.welronix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeometryTest {
	@Test
	public void valuesAreEqualAcrossFlavours() {
		// Board's win test compares the car's Rect.Int with the exit's coverage.
		Rect car = new Rect.Int(4, 2, 2, 1);
		assertEquals(car, new Rect.Float(4, 2, 2, 1));
		// Equal hashes as well, so Int and Float rects behave as one key in hash collections.
		assertEquals(car.hashCode(), new Rect.Float(4, 2, 2, 1).hashCode());
		assertFalse(car.equals(new Rect.Int(3, 2, 2, 1)));
		assertEquals(Point.POINT_ZERO, new Point.Float(-0f, 0f));
		// −0f has to equal and hash like 0, although Float.equals tells the two apart.
		assertEquals(Point.POINT_ZERO.hashCode(), new Point.Float(-0f, 0f).hashCode());
		assertEquals(Size.SIZE_ZERO, new Size.Float(0, 0));
	}

	@Test
	public void conversionsRoundAndCopy() {
		Point.Float p = new Point.Float(2.5f, -1.5f);
		// Halves round away from zero: 2.5 becomes 3 and −1.5 becomes −2, where Math.round would
		// give −1.
		Point.Int i = Point.toInt(p);
		assertEquals(3, i.x);
		assertEquals(-2, i.y);
		// LayoutView scales the converted copy in place; the constant must stay zero.
		Point.Float f = Point.toFloat(Point.POINT_ZERO);
		f.x = 5;
		assertEquals(0, Point.POINT_ZERO.getX());

		Rect r = new Rect.Int(0, 0, 10, 10);
		r.inset(new Insets.Int(1, 2, 3, 4));
		// The four values act as left 1, right 2, top 3, bottom 4: width 10 − 1 − 2 = 7, height 10
		// − 3 − 4 = 3.
		assertEquals(new Rect.Int(1, 3, 7, 3), r);
		r.union(new Rect.Int(-5, 0, 2, 2));
		// The union spans x −5 to 8 and y 0 to 6, hence width 13 and height 6.
		assertEquals(new Rect.Int(-5, 0, 13, 6), r);
		assertTrue(r.contains(new Rect.Float(-5, 0, 13, 6)));
		// This rect starts at x 8, where r ends, so edges that only touch do not count as
		// intersecting.
		assertFalse(r.doesIntersect(new Rect.Int(8, 0, 4, 4)));
	}
}
