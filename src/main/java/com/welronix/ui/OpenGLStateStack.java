package com.welronix.ui;

import java.util.Stack;

import javax.microedition.khronos.opengles.GL10;

/**
 * Applies OpenGLStates on top of each other and takes them back in reverse order: popping a state
 * puts back, for each of its names, the setting that was in effect before it. Used on the render
 * thread only.
 */
public class OpenGLStateStack {
	private final Stack<OpenGLState.Changer> changersByName[];
	private final Stack<OpenGLState.Changer[]> pushed = new Stack<OpenGLState.Changer[]>();

	@SuppressWarnings("unchecked")
	public OpenGLStateStack() {
		changersByName = new Stack[OpenGLState.NAME_COUNT];
		for (int i = 0; i < changersByName.length; i++)
			changersByName[i] = new Stack<OpenGLState.Changer>();
	}

	public void push(GL10 gl, OpenGLState state) {
		OpenGLState.Changer[] changes = state.getStateChanges();
		pushed.push(changes);
		for (int i = 0; i < changes.length; i++) {
			Stack<OpenGLState.Changer> changers = changersByName[changes[i].name];
			OpenGLState.Changer previous = changers.isEmpty() ? null : changers.peek();
			changers.push(changes[i]);
			changes[i].apply(gl, previous);
		}
	}

	public void popState(GL10 gl) {
		OpenGLState.Changer[] changes = pushed.pop();
		for (int i = changes.length - 1; i >= 0; i--) {
			Stack<OpenGLState.Changer> changers = changersByName[changes[i].name];
			changers.pop();
			int size = changers.size();
			if (size > 0)
				changers.peek().apply(gl, size > 1 ? changers.elementAt(size - 2) : null);
		}
	}

	public void removeAllStates() {
		pushed.clear();
		for (int i = 0; i < changersByName.length; i++)
			changersByName[i].clear();
	}
}
