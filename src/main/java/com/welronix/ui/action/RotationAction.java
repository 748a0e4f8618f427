package com.welronix.ui.action;

import com.welronix.ui.interfaces.Rotatable;

/**
 * Rotates a target. Unlike the other actions, the duration is the last argument.
 */
public class RotationAction extends BezierAction {
	private final Rotatable target;
	private final boolean fromCurrentRotation;

	/** Turns from the rotation the target has when the action starts to angle. */
	public RotationAction(Rotatable target, float angle, float duration) {
		super(duration, new float[][] { { 0, angle } });
		this.target = target;
		fromCurrentRotation = true;
	}

	/** Follows the given curve, one inner array of angles. */
	public RotationAction(Rotatable target, float[][] controlPoints, float duration) {
		super(duration, controlPoints);
		this.target = target;
		fromCurrentRotation = false;
	}

	private RotationAction(RotationAction action) {
		super(action);
		target = action.target;
		fromCurrentRotation = action.fromCurrentRotation;
	}

	public Action deepCopy() {
		return new RotationAction(this);
	}

	protected void prepareForFirstUpdate() {
		if (fromCurrentRotation)
			controlPoints[0][0] = target.getRotation();
	}

	protected void update(float[] values) {
		target.setRotation(values[0]);
	}
}
