package com.welronix.ui;

/**
 * The view that Object3Ds are drawn in; it holds the camera that billboards turn towards.
 */
public class View3D extends View {
	/** Where the camera is, in the coordinates of the objects. */
	protected float cameraX, cameraY, cameraZ;

	public float getCameraLocationX() {
		return cameraX;
	}

	public float getCameraLocationY() {
		return cameraY;
	}

	public float getCameraLocationZ() {
		return cameraZ;
	}
}
