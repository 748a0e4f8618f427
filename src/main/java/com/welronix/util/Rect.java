package com.welronix.util;

/**
 * A rectangle given by its top-left corner (x, y) and its size (w, h), in one
 * of two flavours, <code>Rect.Int</code> and <code>Rect.Float</code>. Rects
 * are equal when their values are, whatever their flavour; a Float read as an
 * int is rounded to the nearest whole number.
 */
public abstract class Rect {
	public static Rect makeRect(int x, int y, int w, int h) {
		return new Rect.Int(x, y, w, h);
	}

	/**
	 * @return a new rect of the same flavour and values as r
	 */
	public static Rect clone(Rect r) {
		if (r instanceof Rect.Int)
			return new Rect.Int(r);
		return new Rect.Float(r.getXf(), r.getYf(), r.getWidthf(), r.getHeightf());
	}

	public abstract float getXf();

	public abstract float getYf();

	public abstract float getWidthf();

	public abstract float getHeightf();

	public abstract void set(float x, float y, float w, float h);

	public int getX() {
		return MathUtilities.round(getXf());
	}

	public int getY() {
		return MathUtilities.round(getYf());
	}

	public int getWidth() {
		return MathUtilities.round(getWidthf());
	}

	public int getHeight() {
		return MathUtilities.round(getHeightf());
	}

	public int rightEdge() {
		return getX() + getWidth();
	}

	public int bottomEdge() {
		return getY() + getHeight();
	}

	/**
	 * @return a new point, of this rect's flavour, at its top-left corner
	 */
	public Point getPosition() {
		if (this instanceof Rect.Int)
			return new Point.Int(getX(), getY());
		return new Point.Float(getXf(), getYf());
	}

	/**
	 * @return a new size, of this rect's flavour
	 */
	public Size getSize() {
		if (this instanceof Rect.Int)
			return new Size.Int(getWidth(), getHeight());
		return new Size.Float(getWidthf(), getHeightf());
	}

	public void set(int x, int y, int w, int h) {
		set((float) x, (float) y, (float) w, (float) h);
	}

	public void set(Rect r) {
		set(r.getXf(), r.getYf(), r.getWidthf(), r.getHeightf());
	}

	public void setPosition(Point p) {
		set(p.getXf(), p.getYf(), getWidthf(), getHeightf());
	}

	public void setPosition(int x, int y) {
		set(x, y, getWidthf(), getHeightf());
	}

	public void setSize(Size s) {
		set(getXf(), getYf(), s.getWidthf(), s.getHeightf());
	}

	public void setX(int x) {
		set(x, getYf(), getWidthf(), getHeightf());
	}

	public void setY(int y) {
		set(getXf(), y, getWidthf(), getHeightf());
	}

	public void setWidth(int w) {
		set(getXf(), getYf(), w, getHeightf());
	}

	public void setHeight(int h) {
		set(getXf(), getYf(), getWidthf(), h);
	}

	/**
	 * True when (x, y) lies in this rect; the right and bottom edges lie outside it.
	 */
	public boolean contains(float x, float y) {
		return x >= getXf() && y >= getYf() && x < getXf() + getWidthf() && y < getYf() + getHeightf();
	}

	/**
	 * True when all of r lies in this rect; shared edges count as inside.
	 */
	public boolean contains(Rect r) {
		return r.getXf() >= getXf() && r.getYf() >= getYf()
				&& r.getXf() + r.getWidthf() <= getXf() + getWidthf()
				&& r.getYf() + r.getHeightf() <= getYf() + getHeightf();
	}

	/**
	 * True when the two rects overlap; rects that only touch do not.
	 */
	public boolean doesIntersect(Rect r) {
		return doesIntersect(r.getXf(), r.getYf(), r.getWidthf(), r.getHeightf());
	}

	public boolean doesIntersect(int x, int y, int w, int h) {
		return doesIntersect((float) x, (float) y, (float) w, (float) h);
	}

	private boolean doesIntersect(float x, float y, float w, float h) {
		return x < getXf() + getWidthf() && getXf() < x + w && y < getYf() + getHeightf() && getYf() < y + h;
	}

	/**
	 * Shrinks this rect in place by the insets on each side.
	 */
	public void inset(Insets i) {
		set(getXf() + i.getLeft(), getYf() + i.getTop(), getWidthf() - i.getLeft() - i.getRight(),
				getHeightf() - i.getTop() - i.getBottom());
	}

	/**
	 * Grows this rect in place to the smallest rect holding both it and r.
	 */
	public void union(Rect r) {
		float left = Math.min(getXf(), r.getXf()), top = Math.min(getYf(), r.getYf());
		float right = Math.max(getXf() + getWidthf(), r.getXf() + r.getWidthf());
		float bottom = Math.max(getYf() + getHeightf(), r.getYf() + r.getHeightf());
		set(left, top, right - left, bottom - top);
	}

	public boolean equals(Object o) {
		if (!(o instanceof Rect))
			return false;
		Rect r = (Rect) o;
		return getXf() == r.getXf() && getYf() == r.getYf() && getWidthf() == r.getWidthf()
				&& getHeightf() == r.getHeightf();
	}

	public int hashCode() {
		// Adding 0 makes -0 and 0 hash alike, as they compare equal.
		int h = java.lang.Float.hashCode(getXf() + 0f);
		h = 31 * h + java.lang.Float.hashCode(getYf() + 0f);
		h = 31 * h + java.lang.Float.hashCode(getWidthf() + 0f);
		return 31 * h + java.lang.Float.hashCode(getHeightf() + 0f);
	}

	public String toString() {
		return "[" + getXf() + ", " + getYf() + ", " + getWidthf() + ", " + getHeightf() + "]";
	}

	public static class Float extends Rect {
		public float x, y, w, h;

		public Float() {
		}

		public Float(float x, float y, float w, float h) {
			set(x, y, w, h);
		}

		public float getXf() {
			return x;
		}

		public float getYf() {
			return y;
		}

		public float getWidthf() {
			return w;
		}

		public float getHeightf() {
			return h;
		}

		public void set(float x, float y, float w, float h) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}
	}

	public static class Int extends Rect {
		public int x, y, w, h;

		public Int() {
		}

		public Int(int x, int y, int w, int h) {
			set(x, y, w, h);
		}

		/**
		 * Copies r, rounding a Float's values.
		 */
		public Int(Rect r) {
			set(r.getX(), r.getY(), r.getWidth(), r.getHeight());
		}

		public Int(Point origin, Size size) {
			set(origin.getX(), origin.getY(), size.getWidth(), size.getHeight());
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		public int getWidth() {
			return w;
		}

		public int getHeight() {
			return h;
		}

		public float getXf() {
			return x;
		}

		public float getYf() {
			return y;
		}

		public float getWidthf() {
			return w;
		}

		public float getHeightf() {
			return h;
		}

		public void set(int x, int y, int w, int h) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}

		public void set(float x, float y, float w, float h) {
			set(MathUtilities.round(x), MathUtilities.round(y), MathUtilities.round(w), MathUtilities.round(h));
		}

		public void setX(int x) {
			this.x = x;
		}

		public void setY(int y) {
			this.y = y;
		}

		public void setWidth(int w) {
			this.w = w;
		}

		public void setHeight(int h) {
			this.h = h;
		}
	}
}
