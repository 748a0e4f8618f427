package com.welronix.ui.action;

import com.welronix.ui.interfaces.Colorable;
import com.welronix.util.RGBAColor;

/**
 * Changes a target's colour, alpha included, from the one it has when the action starts to the
 * given one.
 */
public class ColorAction extends BezierAction {
	private final Colorable target;

	public ColorAction(float duration, Colorable target, RGBAColor to) {
		super(duration, new float[][] { { 0, to.getRed() }, { 0, to.getGreen() }, { 0, to.getBlue() },
				{ 0, to.getAlpha() } });
		this.target = target;
	}

	private ColorAction(ColorAction action) {
		super(action);
		target = action.target;
	}

	public Action deepCopy() {
		return new ColorAction(this);
	}

	protected void prepareForFirstUpdate() {
		RGBAColor from = target.getColor();
		controlPoints[0][0] = from.getRed();
		controlPoints[1][0] = from.getGreen();
		controlPoints[2][0] = from.getBlue();
		controlPoints[3][0] = from.getAlpha();
	}

	protected void update(float[] values) {
		target.setColor(values[0], values[1], values[2], values[3]);
	}
}
