package com.welronix.ui.action;

import com.welronix.ui.interfaces.Fadable;

/**
 * Fades a target from the opacity it has when the action starts to the given one.
 */
public class FadeToAction extends BezierAction {
	private final Fadable target;

	public FadeToAction(float duration, Fadable target, float opacity) {
		super(duration, new float[][] { { 0, opacity } });
		this.target = target;
	}

	private FadeToAction(FadeToAction action) {
		super(action);
		target = action.target;
	}

	public Action deepCopy() {
		return new FadeToAction(this);
	}

	protected void prepareForFirstUpdate() {
		controlPoints[0][0] = target.getOpacity();
	}

	protected void update(float[] values) {
		target.setOpacity(values[0]);
	}
}
