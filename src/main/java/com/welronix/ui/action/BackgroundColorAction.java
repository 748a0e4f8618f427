/*
 * Animates a view's background colour from one fixed colour to another, with four curves whose
 * values come back as a new RGBAColor on each update.
 */
package com.welronix.ui.action;

import com.welronix.ui.View;
import com.welronix.util.RGBAColor;

/**
 * Changes a view's background colour from one colour to another.
 */
public class BackgroundColorAction extends BezierAction {
	private final View target;

	public BackgroundColorAction(float duration, View target, RGBAColor from, RGBAColor to) {
		super(duration, new float[][] { { from.getRed(), to.getRed() }, { from.getGreen(), to.getGreen() },
				{ from.getBlue(), to.getBlue() }, { from.getAlpha(), to.getAlpha() } });
		this.target = target;
	}

	private BackgroundColorAction(BackgroundColorAction action) {
		super(action);
		target = action.target;
	}

	public Action deepCopy() {
		return new BackgroundColorAction(this);
	}

	protected void update(float[] values) {
		// The indices follow the curve order given to the constructor: red, green, blue, alpha.
		target.setBackgroundColor(new RGBAColor(values[0], values[1], values[2], values[3]));
	}
}
