/*
 * Loops one action with no end, rewinding it each time a time step runs past the end of a pass. It
 * stops only through finish or cancel, and reports an infinite duration.
 */
package com.welronix.ui.action;

public class RepeatForeverAction extends Action {
	private Action loop;

	public RepeatForeverAction(Action action) {
		super();
		loop = action;

		// A zero duration would make the wrap loop in update subtract nothing and never exit.
		if (loop.getDuration() == 0)
			throw new IllegalArgumentException(
					"Actions must have non-zero durations to be repeated forever.");
	}

	public void cancel() {
		loop.cancel();
		isDone = true;
	}

	public Action deepCopy() {
		return new RepeatForeverAction(loop.deepCopy());
	}

	public void finish() {
		loop.finish();
		isDone = true;
	}

	public float getDuration() {
		return Float.POSITIVE_INFINITY;
	}

	public float getElapsed() {
		return 0;
	}

	public void rewind() {
		loop.rewind();
		isDone = false;
	}

	public void update(float deltaTime) {
		if (isDone)
			return;

		float currDuration = loop.getDuration();
		float currTimeRemaining = currDuration - loop.getElapsed();

		loop.update(deltaTime);

		while (deltaTime > currTimeRemaining) {
			deltaTime -= currTimeRemaining;
			currTimeRemaining = currDuration;
			loop.rewind();
			loop.update(deltaTime);
		}
	}
}
