package com.welronix.util;

/**
 * A point in one of two flavours: <code>Point.Int</code> for whole pixels and
 * <code>Point.Float</code> for fractional or relative positions. Points are
 * equal when their coordinates are, whatever their flavour; a Float read as an
 * int is rounded to the nearest whole number.
 */
public abstract class Point {
	public static final Point POINT_ZERO = new Point.Int(0, 0);

	public static Point makePoint(int x, int y) {
		return new Point.Int(x, y);
	}

	public static Point makePoint(float x, float y) {
		return new Point.Float(x, y);
	}

	/**
	 * @return a new point of the same flavour and coordinates as p
	 */
	public static Point clone(Point p) {
		return p instanceof Point.Int ? toInt(p) : toFloat(p);
	}

	/**
	 * @return a new Point.Int with p's coordinates, rounded
	 */
	public static Point.Int toInt(Point p) {
		return new Point.Int(p.getX(), p.getY());
	}

	/**
	 * @return a new Point.Float with p's coordinates
	 */
	public static Point.Float toFloat(Point p) {
		return new Point.Float(p.getXf(), p.getYf());
	}

	public int getX() {
		return MathUtilities.round(getXf());
	}

	public int getY() {
		return MathUtilities.round(getYf());
	}

	public abstract float getXf();

	public abstract float getYf();

	public abstract void set(float x, float y);

	public void set(int x, int y) {
		set((float) x, (float) y);
	}

	public void set(Point p) {
		set(p.getXf(), p.getYf());
	}

	public void setX(float x) {
		set(x, getYf());
	}

	public void setY(float y) {
		set(getXf(), y);
	}

	/**
	 * Moves this point by the coordinates of d.
	 */
	public void offset(Point d) {
		offset(d.getXf(), d.getYf());
	}

	public void offset(float dx, float dy) {
		set(getXf() + dx, getYf() + dy);
	}

	public float distance(Point p) {
		float dx = p.getXf() - getXf(), dy = p.getYf() - getYf();
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	public boolean equals(Object o) {
		if (!(o instanceof Point))
			return false;
		Point p = (Point) o;
		return getXf() == p.getXf() && getYf() == p.getYf();
	}

	public int hashCode() {
		// Adding 0 makes -0 and 0 hash alike, as they compare equal.
		return 31 * java.lang.Float.hashCode(getXf() + 0f) + java.lang.Float.hashCode(getYf() + 0f);
	}

	public String toString() {
		return "(" + getXf() + ", " + getYf() + ")";
	}

	public static class Float extends Point {
		public float x, y;

		public Float() {
		}

		public Float(float x, float y) {
			this.x = x;
			this.y = y;
		}

		public float getXf() {
			return x;
		}

		public float getYf() {
			return y;
		}

		public void set(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}

	public static class Int extends Point {
		public int x, y;

		public Int(int x, int y) {
			this.x = x;
			this.y = y;
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		public float getXf() {
			return x;
		}

		public float getYf() {
			return y;
		}

		public void set(float x, float y) {
			this.x = MathUtilities.round(x);
			this.y = MathUtilities.round(y);
		}

		public void set(int x, int y) {
			this.x = x;
			this.y = y;
		}

		public void setX(int x) {
			this.x = x;
		}

		public void setY(int y) {
			this.y = y;
		}
	}
}
