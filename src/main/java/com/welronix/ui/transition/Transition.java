package com.welronix.ui.transition;

import com.welronix.ui.Scene;

import javax.microedition.khronos.opengles.GL10;

/**
 * An animated change between two scenes. The Director hands it the scenes, updates it each frame
 * (and the scenes when it asks for that), and lets it draw both until it is done.
 */
public abstract class Transition {
	private Scene inScene, outScene;

	public abstract void update(float dt);

	public abstract boolean isDone();

	/** Draws the outgoing and incoming scenes as the transition has got so far. */
	public abstract void render(GL10 gl);

	public boolean shouldUpdateInScene() {
		return true;
	}

	public boolean shouldUpdateOutScene() {
		return true;
	}

	public Scene getInScene() {
		return inScene;
	}

	public void setInScene(Scene scene) {
		inScene = scene;
	}

	public Scene getOutScene() {
		return outScene;
	}

	public void setOutScene(Scene scene) {
		outScene = scene;
	}
}
