package com.welronix.ui.action;

/**
 * Does nothing for a while; used to delay the next action of a sequence.
 */
public class WaitAction extends Action {
	private final float duration;
	private float elapsed;

	public WaitAction(float duration) {
		this.duration = duration;
	}

	public void cancel() {
		stop();
	}

	public Action deepCopy() {
		return new WaitAction(duration);
	}

	public float getDuration() {
		return duration;
	}

	public float getElapsed() {
		return elapsed;
	}

	public void rewind() {
		elapsed = 0;
		isDone = false;
	}

	public void update(float dt) {
		if (isDone)
			return;
		elapsed += dt;
		if (elapsed >= duration) {
			elapsed = duration;
			isDone = true;
		}
	}
}
