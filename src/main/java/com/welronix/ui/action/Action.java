package com.welronix.ui.action;

/**
 * An animation or deferred step run by a Node: the node calls update(dt) once per frame and drops
 * the action, after doFinalize(), once isDone() is true.
 */
public abstract class Action {
	protected boolean isDone;

	public boolean isDone() {
		return isDone;
	}

	/**
	 * Advances the action by dt seconds, and sets isDone when its time is used up.
	 */
	public abstract void update(float dt);

	public abstract float getDuration();

	/**
	 * The time used so far; containers read it before update to carry the unused time on.
	 */
	public abstract float getElapsed();

	/** Makes the action ready to run again from the start. */
	public abstract void rewind();

	/** Stops the action where it is, for good. */
	public abstract void cancel();

	public abstract Action deepCopy();

	/**
	 * Jumps to the end state by running the time that is left. Calling it again does nothing.
	 */
	public void finish() {
		if (!isDone()) {
			update(getDuration() - getElapsed());
		}
	}

	/** Ends the action without applying its end state; the node drops it on its next pass. */
	public void stop() {
		isDone = true;
	}

	/** Called when the node drops the action. */
	public void doFinalize() {
	}
}
