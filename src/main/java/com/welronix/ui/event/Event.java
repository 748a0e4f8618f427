package com.welronix.ui.event;

import com.welronix.ui.View;

/**
 * An input event, queued from the UI thread and dispatched to the current scene on the director
 * thread.
 */
public abstract class Event {
	private final long timestamp;

	public Event(long time) {
		timestamp = time;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Delivers the event to the view, usually a scene.
	 * 
	 * @return whether the view handled it
	 */
	public abstract boolean dispatch(View view);
}
