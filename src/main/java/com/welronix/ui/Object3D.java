package com.welronix.ui;

import javax.microedition.khronos.opengles.GL10;

/**
 * A node placed in 3D inside a View3D: a position, a scale and an anchor point (the point of the
 * object that sits at its position, in its own units) make its transform. Rotation is not kept
 * here; subclasses that turn write it into t after recomputeTransformation.
 */
public abstract class Object3D extends AbstractRenderableNode {
	/** False when t no longer matches the position, scale and anchor. */
	protected boolean transformationValid;

	private float x, y, z;
	private float scaleX = 1, scaleY = 1, scaleZ = 1;
	private float anchorX, anchorY, anchorZ;

	public void render(GL10 gl) {
		if (!transformationValid)
			recomputeTransformation();
		super.render(gl);
	}

	/** Sets t to translate(position) scale(scale) translate(-anchor). */
	protected void recomputeTransformation() {
		for (int i = 0; i < 16; i++)
			t[i] = 0;
		t[0] = scaleX;
		t[5] = scaleY;
		t[10] = scaleZ;
		t[12] = x - scaleX * anchorX;
		t[13] = y - scaleY * anchorY;
		t[14] = z - scaleZ * anchorZ;
		t[15] = 1;
		transformationValid = true;
	}

	/** Called when the position, scale or anchor changes. */
	protected void invalidateTransformation() {
		transformationValid = false;
	}

	/** The View3D this object is drawn in, or null. */
	public View3D getView() {
		Node node = getParentNode();
		while (node != null && !(node instanceof View3D))
			node = node.getParentNode();
		return (View3D) node;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getZ() {
		return z;
	}

	public void setPosition(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
		invalidateTransformation();
	}

	public float getScaleX() {
		return scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public float getScaleZ() {
		return scaleZ;
	}

	public void setScale(float x, float y, float z) {
		scaleX = x;
		scaleY = y;
		scaleZ = z;
		invalidateTransformation();
	}

	/** Multiplies the scale. */
	public void scale(float x, float y, float z) {
		setScale(scaleX * x, scaleY * y, scaleZ * z);
	}

	public void setAnchorPoint(float x, float y, float z) {
		anchorX = x;
		anchorY = y;
		anchorZ = z;
		invalidateTransformation();
	}

	/** Back to the origin, unscaled, anchored at its own origin, and unrotated. */
	public void resetTransformations() {
		setPosition(0, 0, 0);
		setAnchorPoint(0, 0, 0);
		resetRotationAndScaling();
	}

	/** Unscaled and unrotated. */
	public void resetRotationAndScaling() {
		setScale(1, 1, 1);
	}
}
