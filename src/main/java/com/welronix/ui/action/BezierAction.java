package com.welronix.ui.action;

import com.welronix.util.MathUtilities;

/**
 * BezierAction animates a set of property values from the last position to the
 * end position along a Bezier curve.
 */
public abstract class BezierAction extends Action {
	/**
	 * An array of float arrays. Each of the inner arrays represents one
	 * animated property value. The length of the inner array indicates the
	 * order of the Bezier curve in which the property will change. For example,
	 * an inner array with three elements would follow the quadratic Bezier curve
	 * formula.
	 */
	protected float[][] controlPoints;

	/**
	 * The current, output values. After the action is updated, this field can
	 * be used directly by subclasses (or clients of the action) for the
	 * animated values.
	 */
	protected float[] outputValues;
	
	/**
	 * True until the action is first updated, so that it can call
	 * {@link #prepareForFirstUpdate()} once.
	 */
	private boolean firstUpdate = true;

	private float duration;
	private float elapsed;

	/**
	 * outputValues gets one slot per animated property, the number of inner arrays. The
	 * controlPoints array is stored as given, not copied.
	 */
	public BezierAction(float duration, float[][] controlPoints) {
		this.duration = duration;
		this.controlPoints = controlPoints;
		this.outputValues = new float[controlPoints.length];
	}

	/**
	 * Creates a copy of action.
	 * 
	 * @param action
	 *            the Action from which to copy.
	 */
	public BezierAction(BezierAction action) {
		duration = action.duration;
		elapsed = action.elapsed;
		// Each inner array is copied, so changing the copy's control points leaves the source
		// action unchanged.
		controlPoints = new float[action.controlPoints.length][];
		for (int i = 0; i < action.controlPoints.length; i++) {
			controlPoints[i] = new float[action.controlPoints[i].length];
			System.arraycopy(action.controlPoints[i], 0, controlPoints[i], 0,
					action.controlPoints[i].length);
		}
		// Output values are not carried over. They stay zero until the copy is first updated.
		outputValues = new float[action.outputValues.length];
		firstUpdate = action.firstUpdate;
	}

	/**
	 * Cancels the action. If it has not been updated yet,
	 * {@link #prepareForFirstUpdate()} is still called.
	 */
	public void cancel() {
		if (firstUpdate) {
			firstUpdate = false;
			prepareForFirstUpdate();
		}
		isDone = true;
	}

	public void copyInto(BezierAction action) {
		action.duration = duration;
		action.elapsed = elapsed;
		action.controlPoints = new float[controlPoints.length][];
		for (int i = 0; i < controlPoints.length; i++) {
			action.controlPoints[i] = new float[controlPoints[i].length];
			System.arraycopy(controlPoints[i], 0, action.controlPoints[i], 0,
					controlPoints[i].length);
		}
		action.outputValues = new float[outputValues.length];
		action.firstUpdate = firstUpdate;
	}

	public float getDuration() {
		return duration;
	}

	public float getElapsed() {
		return elapsed;
	}
	
	/**
	 * Called only once, just before the first time the action is updated. This
	 * call does nothing, but it can be used by subclasses that need a hook to
	 * initialize a value just before the animation takes place.
	 */
	protected void prepareForFirstUpdate() {
	}

	/**
	 * This method can be used to reset the action to the equivalent of an
	 * unupdated action with the specified duration and the current control
	 * points.
	 * 
	 * @param duration
	 *            the new duration of the action
	 */
	public void reset(float duration) {
		this.duration = duration;
		rewind();
		// The output array is reallocated to match the current control points, so it reads as
		// zeros until the next update.
		outputValues = new float[controlPoints.length];
	}

	/**
	 * Resets the action so that it can be updated again as if it had just
	 * been created.
	 */
	public void rewind() {
		elapsed = 0;
		firstUpdate = true;
		isDone = false;
	}

	/**
	 * Updates the action based on the time passed.
	 * 
	 * @param deltaTime
	 *            the time passed since the last update
	 */
	public void update(float deltaTime) {
		if (isDone)
			return;

		if (firstUpdate) {
			// The flag is cleared before the hook runs, so a cancel() from inside
			// prepareForFirstUpdate() does not call the hook a second time.
			firstUpdate = false;
			prepareForFirstUpdate();
		}
		
		elapsed += deltaTime;
		// Elapsed time is clamped so t never exceeds 1. Any overshoot from a large deltaTime is
		// dropped.
		if (elapsed >= duration) {
			elapsed = duration;
			isDone = true;
		}
		
		// With a zero duration, t is 1, so the end values are applied on the first update. For
		// example, duration 2 and elapsed 0.5 give t = 0.25.
		float t = duration != 0 ? (elapsed / duration) : 1;
		updateValues(t, controlPoints, outputValues);
		update(outputValues);
	}

	/**
	 * This method is called to update values animated by this action. The
	 * outputValues parameter is a direct reference to the outputValues field of
	 * this object, so that implementors can save time by not looking up a
	 * reference to their local fields.
	 * 
	 * @param outputValues
	 *            a convenience reference to the outputValues field of this
	 *            object
	 */
	protected abstract void update(float outputValues[]);

	/**
	 * this method simply runs through the float[][] controlPoints and creates
	 * values based on them
	 */
	protected void updateValues(float t, float[][] controlPoints, float[] values) {
		// The curve order comes from the first property only. Every inner array must have at least
		// that many points.
		switch (controlPoints[0].length) {
		case 1:
			for (int i = 0; i < controlPoints.length; i++)
				values[i] = controlPoints[i][0];
			break;
		// Linear case. Points {10, 20} at t = 0.25 give 12.5.
		case 2: {
			for (int i = 0; i < controlPoints.length; i++)
				values[i] = controlPoints[i][0] + t
						* (controlPoints[i][1] - controlPoints[i][0]);
		}
			break;
		// Quadratic case. Points {0, 10, 0} at t = 0.5 give 0.25*0 + 0.5*10 + 0.25*0 = 5.
		case 3: {
			float tMinus = (1f - t);
			float tMinusSquared = tMinus * tMinus;
			for (int i = 0; i < controlPoints.length; i++)
				values[i] = tMinusSquared * controlPoints[i][0] + 2f * tMinus * t
						* controlPoints[i][1] + t * t * controlPoints[i][2];
		}
			break;
		// General Bernstein form: the sum over k of C(n,k) (1-t)^(n-k) t^k P[k]. For a cubic at t
		// = 0.5 the weights are 1/8, 3/8, 3/8 and 1/8.
		default: {
			int n = controlPoints[0].length - 1;
			for (int i = 0; i < controlPoints.length; i++)
				values[i] = 0;
			float f = 1f - t;
			for (int k = 0; k <= n; k++) {
				float c = (float) MathUtilities.pow(f, n - k)
						* (float) MathUtilities.pow(t, k);
				float cb = MathUtilities.binomial(n, k) * c;
				for (int i = 0; i < controlPoints.length; i++)
					values[i] += controlPoints[i][k] * cb;
			}
		}
		}
	}
}
