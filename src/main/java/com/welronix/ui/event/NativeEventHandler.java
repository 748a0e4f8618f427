package com.welronix.ui.event;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Receives the Android key, touch and trackball events that reach the GL view, on the UI thread.
 * A handler returns true when it consumed the event; the view then stops offering it to others.
 */
public abstract class NativeEventHandler {
	/** Called when the handler is added to the view. */
	public void init(Context context) {
	}

	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		return false;
	}

	public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
		return false;
	}

	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	public boolean onTrackballEvent(MotionEvent event) {
		return false;
	}
}
