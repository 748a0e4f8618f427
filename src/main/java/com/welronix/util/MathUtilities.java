package com.welronix.util;

public class MathUtilities {

	/**
	 * Factorials 0! through 12!, the largest that fit in an int.
	 * Use a lookup table instead of recomputing.
	 */
	private static final int[] factorials;
	
	static {
		factorials = new int[] {
			1, 1, 2, 6, 24, 120, 720, 5040,
			40320, 362880, 3628800, 39916800, 479001600
		};
	}
	
	/**
	 * Computes a binomial coefficient. 
	 * 
	 * Uses the definition   ((k\n)) == n! / k! * (n - k)!
	 * 
	 * @param n an integer parameter of the binomial coefficient
	 * @param k an integer paramater of the binomial coefficient
	 * @return the value of ((k\n)), which is the number of ways to choose k objects from a set of n.
	 */
	public static int binomial(int n, int k) {
		// Multiplies only the factors above the larger of k and n - k, then divides by the smaller
		// factorial. The smaller one must be 0..12 and the product must fit an int. E.g.
		// binomial(5, 2): n - k = 3, product 4 * 5 = 20, divided by 2! gives 10.
		int start = 1, divisor = 1;
		
		int nmk = n - k;
		if (k > nmk) {
			start = k + 1;
			divisor = factorial(nmk);
		} else {
			start = nmk + 1;
			divisor = factorial(k);
		}
		
		int product = 1;
		for (int i = start; i <= n; i++)
			product *= i;
		
		return product / divisor;
	}
	
	public static int factorial(int n) {
		// Only 0 through 12 are in the table. Any other n throws ArrayIndexOutOfBoundsException.
		return factorials[n];
	}
	
	/**
	 * Returns true if the input is zero or a power of two.
	 */
	public static boolean isPowerOfTwo(int i) {
		// Negative values never count as powers of two, since nextPowerOfTwo returns 1 for them.
		return i == 0 || i == nextPowerOfTwo(i);
	}
	
	/**
	 * Computes floor(log_2(i)) by binary search over the bit positions.
	 * log2(0) currently returns 0.
	 */
	public static int log2(int i) {
		int lower = 0, upper = 31;
		
		while (upper > lower) {
			// Rounding mid up keeps the loop moving when upper is lower + 1. E.g. log2(10) narrows
			// to 3. Negative inputs give 31, since the shift is unsigned.
			int mid = (upper + lower + 1) / 2;
			if ((i >>> mid) == 0)
				upper = mid - 1;
			else {
				lower = mid;
			}
		}
		return upper;
	}
	
	/**
	 * Returns the smallest power of two that is at least {@code i}.
	 * Returns 1 for any value below 2, including negative values.
	 * 
	 * @param i	the value to round up
	 * @return the smallest power of 2 that is greater than or equal to i
	 */
	static public int nextPowerOfTwo(int i) {
		int result;
		if (i < 2) {
			result = 1;
		} else {
			// Decrementing first keeps exact powers unchanged: 16 becomes 15, smears to 15, gives
			// 16, while 17 becomes 16, smears to 31, gives 32. Inputs above 2^30 wrap to
			// Integer.MIN_VALUE.
			i--;
			i |= i >> 1;
			i |= i >> 2;
			i |= i >> 4;
			i |= i >> 8;
			i |= i >> 16;
			result = i + 1;
		}
		return result;
	}

	static public double pow(double base, double power) {
		return Math.pow(base, power);
	}
	
	static public double pow(double base, int power) {
		return Math.pow(base, power);
	}
	
	/**
	 * Returns <code>a</code> rounded to the nearest integer value, with halves rounded away from zero. If the
	 * argument is <code>NaN</code>, the result is <code>0</code>. Values at or beyond the int range are clamped to
	 * <code>Integer.MIN_VALUE</code> or <code>Integer.MAX_VALUE</code> as appropriate. Otherwise the result
	 * is <code>(int) (a + 0.5)</code> for positive values and <code>(int) (a - 0.5)</code> for the rest.
	 */
	static public int round(float a) {
		if (Float.isNaN(a)) {
			return 0;
		} else if (a <= (float)Integer.MIN_VALUE) {
			return Integer.MIN_VALUE;
		} else if (a >= (float)Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		} else if (a > 0) {
			return (int) (a + 0.5f);
		} else {
			return (int) (a - 0.5f);
		}
	}
}
