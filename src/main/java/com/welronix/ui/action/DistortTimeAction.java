/*
 * Plays a wrapped action along a reshaped timeline. A one-row Bezier curve maps this action's
 * progress to a target elapsed time in the wrapped action, and each update advances the wrapped
 * action by the gap between that target and its current elapsed time. Completion is read from the
 * wrapped action.
 */
package com.welronix.ui.action;

public class DistortTimeAction extends BezierAction {
	public Action action;

	public DistortTimeAction(float duration, Action action) {
		this(duration, action, new float[] { 0, action.getDuration() });
	}

	public DistortTimeAction(float duration, Action action, float[] controlPoints) {
		super(duration, new float[][] { controlPoints });
		this.action = action;
	}
	
	public static DistortTimeAction easeIn(Action a) {
		float duration = a.getDuration();
		// Example at half time: the cubic weights 0.125, 0.375, 0.375, 0.125 give 0.0375d +
		// 0.05625d + 0.125d, about 0.22 of the wrapped duration, so the wrapped action starts
		// slowly.
		return new DistortTimeAction(duration, a, new float[] {
				0, 0.1f * duration, 0.15f * duration, duration
			});
	}

	public static DistortTimeAction easeInEaseOut(Action a) {
		float duration = a.getDuration();
		return new DistortTimeAction(duration, a, new float[] {
				0, 0.1f * duration, 0.9f * duration, duration
			});
	}

	public static DistortTimeAction easeOut(Action a) {
		float duration = a.getDuration();
		return new DistortTimeAction(duration, a, new float[] {
			0, 0.85f * duration, 0.9f * duration, duration
		});
	}

	public Action deepCopy() {
		return new DistortTimeAction(getDuration(), action.deepCopy(), controlPoints[0]);
	}
	
	@Override
	public void finish() {
		action.finish();
	}

	@Override
	public void cancel() {
		super.cancel();
		action.cancel();
	}

	@Override
	public boolean isDone() {
		return action.isDone();
	}

	@Override
	public void rewind() {
		super.rewind();
		action.rewind();
	}

	@Override
	protected void update(float[] outputValues) {
		// The inherited flag is set by the BezierAction update that reaches the full duration, so
		// that last step calls finish instead of passing a final partial time step.
		if (isDone)
			action.finish();
		else
			action.update(outputValues[0] - action.getElapsed());
	}

}
