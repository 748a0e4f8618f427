/*
 * Runs a group of actions side by side, passing each the same time step, and ends once its elapsed
 * time passes every child's duration. Its duration is the longest child duration, computed only in
 * the constructors. update, finish, cancel, rewind and stop all walk the children in vector order.
 */
package com.welronix.ui.action;

import java.util.Vector;

public class CompositeAction extends Action {

	public Vector actions;
	private float elapsed;
	private float duration;

	public CompositeAction(Action action1, Action action2) {
		actions = new Vector();
		actions.addElement(action1);
		actions.addElement(action2);
		setDuration();
	}

	public CompositeAction(Action action1, Action action2, Action action3) {
		actions = new Vector();
		actions.addElement(action1);
		actions.addElement(action2);
		actions.addElement(action3);
		setDuration();
	}

	/**
	 * The vector is stored by reference, so the caller and this action share it.
	 */
	public CompositeAction(Vector actions) {
		this.actions = actions;
		this.duration = 0;
		setDuration();
	}
	
	public CompositeAction(Action ... actions) {
		int len = actions.length;
		this.actions = new Vector(len);
		for (int i=0; i<len; i++)
			this.actions.addElement(actions[i]);
		setDuration();
	}

	private void setDuration() {
		duration = 0;
		for (int i = 0; i < actions.size(); i++) {
			Action action = (Action) actions.elementAt(i);
			if (duration < action.getDuration())
				duration = action.getDuration();
		}
	}

	public void cancel() {
		for (int i = 0; i < actions.size(); i++)
			((Action) actions.elementAt(i)).cancel();
		isDone = true;
	}

	public Action deepCopy() {
		Vector copiedActions = new Vector();
		int len = actions.size();
		for (int i = 0; i < len; i++)
			copiedActions
					.addElement(((Action) actions.elementAt(i)).deepCopy());
		return new CompositeAction(copiedActions);
	}

	public void finish() {
		if (!isDone) {
			for (int i = 0; i < actions.size(); i++)
				((Action) actions.elementAt(i)).finish();
			isDone = true;
		}
	}

	public float getDuration() {
		return duration;
	}

	public float getElapsed() {
		return elapsed;
	}

	public void rewind() {
		for (int i = 0; i < actions.size(); i++)
			((Action) actions.elementAt(i)).rewind();
		elapsed = 0;
		isDone = false;
	}

	public void stop() {
		super.stop();
		for (int i = 0; i < actions.size(); i++)
			((Action) actions.elementAt(i)).stop();
	}

	public void update(float deltaTime) {
		if (isDone)
			return;

		elapsed += deltaTime;
		// Assumes completion; any child still within its duration clears the flag. Example: with
		// children of 1 and 2 seconds and steps of 1.5 then 1, the first step finishes the short
		// child and updates the other, and the second reaches 2.5 and finishes both. A step
		// landing exactly on a duration updates that child once more.
		isDone = true;
		for (int i = 0; i < actions.size(); i++) {
			Action action = (Action) actions.elementAt(i);
			if (elapsed > action.getDuration()) {
				action.finish();
			} else {
				action.update(deltaTime);
				isDone = false;
			}
		}
		if (elapsed > duration)
			elapsed = duration;
	}
}
