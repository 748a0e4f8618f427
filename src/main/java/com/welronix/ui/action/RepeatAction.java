/*
 * Plays one action a fixed number of times back to back, rewinding it at each pass boundary.
 * loopIdx counts completed passes, and the total duration is the pass duration times the count.
 */
package com.welronix.ui.action;

public class RepeatAction extends Action {
	private Action loop;
	private final int loopCount;

	private int loopIdx;

	public RepeatAction(Action action, int times) {
		super();
		loop = action;
		loopCount = times;

		if (loop.getDuration() == 0)
			throw new IllegalArgumentException(
					"Actions must have non-zero durations to be repeated.");
		if (times < 2)
			throw new IllegalArgumentException(
					"Repeat action created with less than 2 repeats");
	}

	public void cancel() {
		loop.cancel();
		isDone = true;
	}

	public Action deepCopy() {
		return new RepeatAction(loop.deepCopy(), loopCount);
	}

	public void finish() {
		loop.finish();
		loopIdx++;
		// Replays each remaining pass with rewind then finish, so every pass runs its finishing
		// step.
		while (loopIdx < loopCount) {
			loop.rewind();
			loop.finish();
			loopIdx++;
		}
		isDone = true;
	}

	public float getDuration() {
		return loop.getDuration() * loopCount;
	}

	public float getElapsed() {
		if (loopIdx >= loopCount)
			return getDuration();
		return loopIdx * loop.getDuration() + loop.getElapsed();
	}

	public void rewind() {
		loop.rewind();
		loopIdx = 0;
		isDone = false;
	}

	public void update(float deltaTime) {
		if (isDone)
			return;

		float currDuration = loop.getDuration();
		float currTimeRemaining = currDuration - loop.getElapsed();

		loop.update(deltaTime);

		// Time beyond the end of the current pass carries into the next. Example: with a 1s pass
		// at 0.8 elapsed and a step of 0.5, 0.3 spills over after a rewind. A step landing exactly
		// on the end leaves loopIdx unchanged until the next update.
		while (deltaTime > currTimeRemaining) {
			loopIdx++;
			if (loopIdx >= loopCount) {
				isDone = true;
				return;
			}
			deltaTime -= currTimeRemaining;
			currTimeRemaining = currDuration;
			loop.rewind();
			loop.update(deltaTime);
		}
	}
}
