/*
 * Provides a MoveAction that can be frozen. While paused, update drops each elapsed interval
 * instead of passing it to MoveAction, so the moved object stays where it is. The constructors
 * forward unchanged to MoveAction. finish and reset clear the pause first, so a finished or reused
 * action never starts out frozen.
 */
package com.welronix.acestrafficpack_demobuynow;

import com.welronix.ui.action.MoveAction;
import com.welronix.ui.interfaces.Movable;
import com.welronix.util.Point;

public class PauseableMoveAction extends MoveAction {
	/**
	 * Starts unpaused. Only setPaused, finish and reset change it.
	 */
	private boolean paused = false;
	
	public PauseableMoveAction(float duration, Movable m, Point point2) {
		super(duration, m, point2);
	}

	public PauseableMoveAction(float duration, Movable m, Point point1, Point point2) {
		super(duration, m, point1, point2);
	}

	public PauseableMoveAction(float duration, Movable m, Point point1, Point point2, Point point3) {
		super(duration, m, point1, point2, point3);
	}

	public PauseableMoveAction(float duration, Movable m, Point controlPoint2, Point controlPoint3, boolean isOffset) {
		super(duration, m, controlPoint2, controlPoint3, isOffset);
	}

	public PauseableMoveAction(float duration, Movable m, Point controlPoint3, boolean isOffset) {
		super(duration, m, controlPoint3, isOffset);
	}

	public PauseableMoveAction(float duration, Movable m, float[][] controlPoints, boolean isOffset, boolean firstPointSet) {
		super(duration, m, controlPoints, isOffset, firstPointSet);
	}
	
	public void setPaused(boolean paused) {
		this.paused = paused;
	}
	
	public boolean isPaused() {
		return paused;
	}
	
	public void update(float elapsedTimeInterval) {
		// Elapsed time reaches MoveAction only while unpaused. Intervals that arrive during a
		// pause are discarded, not saved for later.
		if (!isPaused()) {
			super.update(elapsedTimeInterval);
		}
	}
	
	public void finish() {
		// The pause is cleared before MoveAction's own finish runs.
		setPaused(false);
		super.finish();
	}
	
	public void reset(float duration) {
		// A reset action always restarts unpaused, whatever its state was before.
		setPaused(false);
		super.reset(duration);
	}
}
