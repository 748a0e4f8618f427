package com.welronix.ui.scene;

import com.welronix.ui.Scene;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;

/**
 * Added to a Scene to see its events and updates. The event methods return true to consume the
 * event: touchEvent, trackballEvent and keyEvent are asked before the scene's views, the unhandled
 * forms after no view took it.
 */
public interface SceneDelegate {
	public boolean touchEvent(Scene scene, TouchEvent.Touch[] touches, TouchEvent event);

	public boolean unhandledTouchEvent(Scene scene, TouchEvent.Touch[] touches, TouchEvent event);

	public boolean trackballEvent(Scene scene, TrackballEvent event);

	public boolean unhandledTrackballEvent(Scene scene, TrackballEvent event);

	public boolean keyEvent(Scene scene, KeyEvent event);

	public boolean unhandledKeyEvent(Scene scene, KeyEvent event);

	public void update(Scene scene, float dt);
}
