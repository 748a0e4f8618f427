package com.welronix.util;

/**
 * The margins on the four sides of a rectangle, in one of two flavours,
 * <code>Insets.Int</code> for pixels and <code>Insets.Float</code> (which
 * LayoutView reads as fractions of an image's size). The constructors take
 * left, right, top, bottom, in that order.
 */
public abstract class Insets {
	public static final Insets INSETS_ZERO = new Insets.Int(0, 0, 0, 0);

	/**
	 * @return new Insets.Int with i's values, rounded
	 */
	public static Insets.Int toInt(Insets i) {
		return new Insets.Int(i.getLeft(), i.getRight(), i.getTop(), i.getBottom());
	}

	public abstract int getLeft();

	public abstract int getRight();

	public abstract int getTop();

	public abstract int getBottom();

	public String toString() {
		return "[left " + getLeft() + ", right " + getRight() + ", top " + getTop() + ", bottom " + getBottom() + "]";
	}

	public static class Float extends Insets {
		public float left, right, top, bottom;

		public Float(float left, float right, float top, float bottom) {
			this.left = left;
			this.right = right;
			this.top = top;
			this.bottom = bottom;
		}

		public int getLeft() {
			return MathUtilities.round(left);
		}

		public int getRight() {
			return MathUtilities.round(right);
		}

		public int getTop() {
			return MathUtilities.round(top);
		}

		public int getBottom() {
			return MathUtilities.round(bottom);
		}
	}

	public static class Int extends Insets {
		public int left, right, top, bottom;

		public Int() {
		}

		public Int(int left, int right, int top, int bottom) {
			set(left, right, top, bottom);
		}

		public void set(int left, int right, int top, int bottom) {
			this.left = left;
			this.right = right;
			this.top = top;
			this.bottom = bottom;
		}

		public int getLeft() {
			return left;
		}

		public int getRight() {
			return right;
		}

		public int getTop() {
			return top;
		}

		public int getBottom() {
			return bottom;
		}
	}
}
