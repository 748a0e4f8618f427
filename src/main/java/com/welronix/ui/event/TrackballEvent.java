package com.welronix.ui.event;

import android.os.SystemClock;

import com.welronix.ui.View;

/**
 * A trackball or D-pad event: type 1 is a click, 2 its release and 3 a move by dx, dy (each -1, 0
 * or 1).
 */
public class TrackballEvent extends Event {
	private static final Object appendLock = new Object();
	private static int appendedDX, appendedDY;

	private final int type, dx, dy;

	/**
	 * @param flags 16384 marks a click made from the Enter key; it is not read back
	 */
	public TrackballEvent(int type, long time, int flags, int dx, int dy) {
		super(time);
		this.type = type;
		this.dx = dx;
		this.dy = dy;
	}

	/**
	 * Adds a move from the UI thread; the moves added until the next dispatchAppendedMove make one
	 * event.
	 */
	public static void appendTrackballEvent(int dx, int dy) {
		synchronized (appendLock) {
			appendedDX += dx;
			appendedDY += dy;
		}
	}

	/**
	 * Returns a move event for the moves appended since the last call, each axis reduced to its
	 * sign, or null when they add up to nothing.
	 */
	public static TrackballEvent dispatchAppendedMove() {
		synchronized (appendLock) {
			int dx = Integer.signum(appendedDX), dy = Integer.signum(appendedDY);
			appendedDX = appendedDY = 0;
			return dx == 0 && dy == 0 ? null : new TrackballEvent(3, SystemClock.uptimeMillis(), 0, dx, dy);
		}
	}

	public int getType() {
		return type;
	}

	public int getDX() {
		return dx;
	}

	public int getDY() {
		return dy;
	}

	public boolean dispatch(View view) {
		return view.trackballEvent(this);
	}
}
