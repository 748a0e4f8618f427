package com.welronix.util;

/**
 * A width and height in one of two flavours, <code>Size.Int</code> and
 * <code>Size.Float</code>. Sizes are equal when their dimensions are, whatever
 * their flavour; a Float read as an int is rounded to the nearest whole number.
 */
public abstract class Size {
	public static final Size SIZE_ZERO = new Size.Int(0, 0);

	public int getWidth() {
		return MathUtilities.round(getWidthf());
	}

	public int getHeight() {
		return MathUtilities.round(getHeightf());
	}

	public abstract float getWidthf();

	public abstract float getHeightf();

	protected abstract void setf(float width, float height);

	/**
	 * Grows this size by dw and dh (shrinks it for negative values).
	 */
	public void resizeBy(int dw, int dh) {
		setf(getWidthf() + dw, getHeightf() + dh);
	}

	public boolean equals(Object o) {
		if (!(o instanceof Size))
			return false;
		Size s = (Size) o;
		return getWidthf() == s.getWidthf() && getHeightf() == s.getHeightf();
	}

	public int hashCode() {
		// Adding 0 makes -0 and 0 hash alike, as they compare equal.
		return 31 * java.lang.Float.hashCode(getWidthf() + 0f) + java.lang.Float.hashCode(getHeightf() + 0f);
	}

	public String toString() {
		return getWidthf() + "x" + getHeightf();
	}

	public static class Float extends Size {
		public float width, height;

		public Float(float width, float height) {
			this.width = width;
			this.height = height;
		}

		public float getWidthf() {
			return width;
		}

		public float getHeightf() {
			return height;
		}

		public void set(float width, float height) {
			this.width = width;
			this.height = height;
		}

		protected void setf(float width, float height) {
			set(width, height);
		}
	}

	public static class Int extends Size {
		public int width, height;

		public Int(int width, int height) {
			this.width = width;
			this.height = height;
		}

		/**
		 * Copies s, rounding a Float's dimensions.
		 */
		public Int(Size s) {
			set(s);
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public float getWidthf() {
			return width;
		}

		public float getHeightf() {
			return height;
		}

		public void set(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public void set(Size s) {
			set(s.getWidth(), s.getHeight());
		}

		protected void setf(float width, float height) {
			set(MathUtilities.round(width), MathUtilities.round(height));
		}
	}
}
