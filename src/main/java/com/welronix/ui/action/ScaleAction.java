/*
 * Animates the scale of a Scalable along a Bezier curve. One control-point row sets a uniform
 * scale, and two rows set two separate scale values.
 */
package com.welronix.ui.action;

import com.welronix.ui.interfaces.Scalable;

public class ScaleAction extends BezierAction {

	private Scalable object;

	public ScaleAction(float duration, Scalable object, float fromScale, float toScale) {
		this(duration, object, new float[][] { { fromScale, toScale } });
	}

	public ScaleAction(float duration, Scalable object, float fromScale, float controlScale, float toScale) {
		this(duration, object, new float[][] { { fromScale, controlScale, toScale } });
	}

	public ScaleAction(float duration, Scalable object, float fromScale, float controlScale1, 
			float controlScale2, float toScale) {
		this(duration, object, new float[][] { { fromScale, controlScale1, 
			controlScale2, toScale } });
	}

	/**
	 * With two rows, both need the same number of points, since BezierAction picks the curve order
	 * from the first row alone.
	 */
	public ScaleAction(float duration, Scalable object, float[][] controlPoints) {
		super(duration, controlPoints);
		this.object = object;
	}

	/**
	 * The control points are copied, but both actions drive the same Scalable.
	 */
	public ScaleAction(ScaleAction action) {
		super(action);
		object = action.object;
	}

	public Action deepCopy() {
		return new ScaleAction(this);
	}

	protected void update(float[] scales) {
		// Any other row count leaves the object untouched.
		if (scales.length == 1)
			object.setScale(scales[0]);
		else if (scales.length == 2)
			object.setScale(scales[0], scales[1]);
	}
}
