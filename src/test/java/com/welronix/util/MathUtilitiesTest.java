package com.welronix.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MathUtilitiesTest {
	@Test
	public void bezierWeightsAndTexturePadding() {
		// BezierAction weighs its control points with binomial coefficients.
		assertEquals(10, MathUtilities.binomial(5, 2));
		assertEquals(1, MathUtilities.binomial(3, 0));
		// Texture2D pads images to powers of two.
		assertEquals(16, MathUtilities.nextPowerOfTwo(16));
		assertEquals(32, MathUtilities.nextPowerOfTwo(17));
		assertEquals(1, MathUtilities.nextPowerOfTwo(-5));
	}
}
