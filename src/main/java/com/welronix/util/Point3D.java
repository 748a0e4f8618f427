package com.welronix.util;

/**
 * A point in space. Native code fills its fields x, y and z.
 */
public class Point3D {
	public float x, y, z;

	public Point3D() {
	}

	public Point3D(Point3D p) {
		x = p.x;
		y = p.y;
		z = p.z;
	}
}
