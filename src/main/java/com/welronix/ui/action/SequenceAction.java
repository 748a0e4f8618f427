/*
 * Plays a list of actions one after another, keeping currentActionIndex on the running child and
 * elapsed as the total time fed in. Its duration is the sum of the children's durations. update
 * hands leftover time from a finished child to the next, so several children can complete in one
 * step. finish completes the children from the current one onward.
 */
package com.welronix.ui.action;

import java.util.Vector;

public class SequenceAction extends Action {

	protected Vector actions;
	private float duration;
	private float elapsed;
	private int currentActionIndex;

	public SequenceAction(Action action1, Action action2) {
		actions = new Vector();
		actions.addElement(action1);
		actions.addElement(action2);
		setDuration();
	}

	public SequenceAction(Action action1, Action action2, Action action3) {
		actions = new Vector();
		actions.addElement(action1);
		actions.addElement(action2);
		actions.addElement(action3);
		setDuration();
	}
	
	public SequenceAction(Action action1, Action action2, Action action3, Action action4) {
		actions = new Vector();
		actions.addElement(action1);
		actions.addElement(action2);
		actions.addElement(action3);
		actions.addElement(action4);
		setDuration();
	}
	
	public SequenceAction(Action action1, Action action2, Action action3, Action action4, Action action5) {
		actions = new Vector();
		actions.addElement(action1);
		actions.addElement(action2);
		actions.addElement(action3);
		actions.addElement(action4);
		actions.addElement(action5);
		setDuration();
	}

	/**
	 * The vector is stored by reference, not copied.
	 */
	public SequenceAction(Vector actions) {
		this.actions = actions;
		setDuration();
	}

	public SequenceAction(Action[] actions) {
		this.actions = new Vector(actions.length);
		for (int i = 0; i < actions.length; i++)
			this.actions.addElement(actions[i]);
		setDuration();
	}

	/**
	 * Adds onto the current duration rather than replacing it. The constructors rely on the field
	 * starting at zero, and reset clears it first.
	 */
	private void setDuration() {
		int len = actions.size();
		for (int i = 0; i < len; i++) {
			Action action = (Action) actions.elementAt(i);
			duration += action.getDuration();
		}
	}

	public void cancel() {
		for (int i = actions.size() - 1; i >= 0; i--) {
			((Action) actions.elementAt(i)).cancel();
		}
		isDone = true;
	}

	public Action deepCopy() {
		Vector copiedActions = new Vector();
		int len = actions.size();
		for (int i = 0; i < len; i++)
			copiedActions
					.addElement(((Action) actions.elementAt(i)).deepCopy());
		return new SequenceAction(copiedActions);
	}

	public void finish() {
		if (isDone)
			return;

		int size = actions.size();
		for (int i = currentActionIndex; i < size; i++)
			((Action) actions.elementAt(i)).finish();
		isDone = true;
	}

	public float getDuration() {
		return duration;
	}

	public float getElapsed() {
		return elapsed;
	}

	/**
	 * Resets the action to the equivalent of a new sequence of the given
	 * actions. The previous subactions are finalized first.
	 * 
	 * @param actions
	 *            vector of new actions to do
	 */
	public void reset(Vector actions) {
		// First finalize the current ones
		if (this.actions != null) {
			int count = this.actions.size();
			for (int i = 0; i < count; i++) {
				Action action = (Action) this.actions.elementAt(i);
				action.doFinalize();
			}
		}
		this.actions = actions;
		// Needed because setDuration accumulates; without it the old total would carry over.
		duration = 0;
		setDuration();
		currentActionIndex = 0;
		elapsed = 0;
		isDone = false;
	}

	public void rewind() {
		currentActionIndex = 0;
		elapsed = 0;
		for (int i = 0; i < actions.size(); i++)
			((Action) actions.elementAt(i)).rewind();
		isDone = false;
	}

	public void stop() {
		super.stop();
		// Only the running child is stopped; the ones after it have not started.
		if (currentActionIndex < actions.size())
			((Action) actions.elementAt(currentActionIndex)).stop();
	}

	public void update(float deltaTime) {
		if (isDone)
			return;

		elapsed += deltaTime;
		Action action;

		int actionCount = actions.size();
		while (currentActionIndex < actionCount) {
			action = (Action) actions.elementAt(currentActionIndex);
			float actionDuration = action.getDuration();
			// No time left for an action that needs some
			if (deltaTime <= 0 && actionDuration > 0)
				return;

			// Captures how far the child had already run, so the time it consumed can be
			// subtracted once it finishes.
			float actionElapsed = action.getElapsed();
			action.update(deltaTime);
			if (action.isDone() == false) {
				break;
			} else {
				// Example: with children of 1s, 0s and 2s and a step of 1.5, the first consumes 1
				// and finishes, the zero-length one finishes using none, and the third receives
				// the remaining 0.5. Zero-length children still run when no time is left.
				deltaTime -= (actionDuration - actionElapsed);
				currentActionIndex++;
			}
		}
		if (currentActionIndex >= actionCount) {
			// We finished this sequence.
			isDone = true;
			// Clamps the total so overshoot from the last step is not reported.
			elapsed = duration;
		}
	}
}
