/*
 * Turns Android key, touch and trackball callbacks into the toolkit's own events and queues them
 * on the Director. Shift and Alt are tracked both as held keys and as sticky one-shot modifiers. A
 * press turns sticky on, releasing a still-sticky key arms cancelling, and a second press while
 * armed turns it off. The next printable key uses whichever modifiers are active and clears all
 * sticky state. Touch handling sleeps after queueing, which slows how fast touch callbacks are
 * accepted.
 */
package com.welronix.ui.event;

import android.media.AudioManager;
import android.view.KeyCharacterMap;
import android.view.MotionEvent;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;

public class DirectorEventHandler extends NativeEventHandler {
	private Director director;
	private boolean canCancelStickyShift, canCancelStickyAlt, stickyShift, stickyAlt, leftShiftDown, rightShiftDown, leftAltDown, rightAltDown;

	public DirectorEventHandler(Director director) {
		this.director = director;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		boolean handled = true;

		KeyCharacterMap.KeyData data = new KeyCharacterMap.KeyData();
		char metaChar = 0;
		// KeyData.meta holds the key's characters for no modifier, Shift, Alt and Shift+Alt; index
		// 2 is the Alt character, and metaChar stays 0 if the key data can't be read.
		if(event.getKeyData(data)) metaChar = data.meta[2];

		if (keyCode == android.view.KeyEvent.KEYCODE_SHIFT_RIGHT || keyCode == android.view.KeyEvent.KEYCODE_SHIFT_LEFT) {
			rightShiftDown |= keyCode == android.view.KeyEvent.KEYCODE_SHIFT_RIGHT;
			leftShiftDown |= keyCode == android.view.KeyEvent.KEYCODE_SHIFT_LEFT;
			// A press after a release that armed cancelling turns sticky Shift off; any other
			// press turns it on.
			if(canCancelStickyShift) {
				stickyShift = false;
			} else {
				stickyShift = true;
			}
		} else if (keyCode == android.view.KeyEvent.KEYCODE_ALT_RIGHT || keyCode == android.view.KeyEvent.KEYCODE_ALT_LEFT) {
			rightAltDown |= keyCode == android.view.KeyEvent.KEYCODE_ALT_RIGHT;
			leftAltDown |= keyCode == android.view.KeyEvent.KEYCODE_ALT_LEFT;
			if(canCancelStickyAlt) {
				stickyAlt = false;
			} else {
				stickyAlt = true;
			}
		} else if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			// Back is passed on with its key code cast to a character.
			director.queueEvent(new KeyEvent((char)keyCode, metaChar, event.getEventTime()));
		} else if(keyCode == android.view.KeyEvent.KEYCODE_ENTER) {
			director.queueEvent(new KeyEvent('\n', metaChar, event.getEventTime()));
		} else if(keyCode == android.view.KeyEvent.KEYCODE_MENU) {
			director.queueEvent(new KeyEvent('\u0095', metaChar, event.getEventTime()));
		} else if(keyCode == android.view.KeyEvent.KEYCODE_DEL) {
			director.queueEvent(new KeyEvent('\u007F', metaChar, event.getEventTime()));
		} else if(keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER) {
			// click
			director.queueEvent(new TrackballEvent(1, event.getEventTime(), 0, 0, 0));
		} else if(keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP || keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN || keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT || keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
			// drag
			TrackballEvent evt = new TrackballEvent(3, event.getEventTime(), 0, keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT ? -1 : keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : 0, keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP ? -1 : keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN ? 1 : 0);
			// The drag carries a unit step on one axis: left gives x -1, right x 1, up y -1, down
			// y 1.
			director.queueEvent(evt);
		} else if(keyCode == android.view.KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == android.view.KeyEvent.KEYCODE_VOLUME_UP) {
			// Volume keys point volume control at the music stream and then return unhandled so
			// Android changes the volume.
			ConcreteApplication.getConcreteApplication().setVolumeControlStream(AudioManager.STREAM_MUSIC);
			// Let the system handle the volume keys
			handled = false;
		} else {
			if(event.getUnicodeChar() != 0) {
				// Shift adds 1 and Alt adds 2 to the index, matching the KeyData.meta layout, e.g.
				// sticky Shift with Alt held picks meta[3].
				char chr = data.meta[(stickyShift || leftShiftDown || rightShiftDown ? 1 : 0) + (stickyAlt || leftAltDown || rightAltDown ? 2 : 0)];
				canCancelStickyAlt = false;
				canCancelStickyShift = false;
				stickyAlt = stickyShift = false;
				director.queueEvent(new KeyEvent(chr, metaChar, event.getEventTime()));
			} else {
				// Keys with no Unicode character are left for the system.
				handled = false;
			}
		}
		
		return handled;
	}
	@Override
	public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
		// Only Shift and Alt releases report handled; the center-key release is queued but still
		// returns false.
		boolean handled = false;
		
		if(keyCode == android.view.KeyEvent.KEYCODE_SHIFT_RIGHT || keyCode == android.view.KeyEvent.KEYCODE_SHIFT_LEFT) {
			leftShiftDown = keyCode == android.view.KeyEvent.KEYCODE_SHIFT_LEFT ? false : leftShiftDown;
			rightShiftDown = keyCode == android.view.KeyEvent.KEYCODE_SHIFT_RIGHT ? false : rightShiftDown;
			// Cancelling is armed only if sticky is still on at release; a printable key typed
			// while the modifier was held has already cleared it.
			if(stickyShift) {
				canCancelStickyShift = true;
			} else {
				canCancelStickyShift = false;				
			}
			handled = true;
		} else if(keyCode == android.view.KeyEvent.KEYCODE_ALT_LEFT || keyCode == android.view.KeyEvent.KEYCODE_ALT_RIGHT) {
			rightAltDown = keyCode == android.view.KeyEvent.KEYCODE_ALT_RIGHT ? false : rightAltDown;
			leftAltDown = keyCode == android.view.KeyEvent.KEYCODE_ALT_LEFT ? false : leftAltDown;
			if(stickyAlt) {
				canCancelStickyAlt = true;
			} else {
				canCancelStickyAlt = false;
			}
			handled = true;
		} else if(keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER) {
			// release
			director.queueEvent(new TrackballEvent(2, event.getEventTime(), 0, 0, 0));		
		}
		
		return handled;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		TouchEvent theEvent = new TouchEvent(event);
		// Events with no active touches are not queued.
		if(theEvent.getTouches().length > 0)
			director.queueEvent(theEvent);
		
		try {
			// Sleeps 750 ms divided by the frame rate, capped at 100 ms, e.g. 25 ms at 30 fps; a
			// rate of zero gives infinity, which the int cast and the cap turn into 100.
			Thread.sleep(Math.min((int)(750f/Director.getActualFramerate()), 100));
		} catch (InterruptedException ignore) {}
		
		return true;
	}
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// Motion is reduced to its sign on each axis, and only a nonzero step is appended.
		int x = event.getX() < 0 ? -1 : event.getX() > 0 ? 1 : 0;
		int y = event.getY() < 0 ? -1 : event.getY() > 0 ? 1 : 0;
     	if(!(x == 0 && y == 0)) TrackballEvent.appendTrackballEvent(x, y);
		// Press and release are queued with the same values the center key uses.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			director.queueEvent(new TrackballEvent(1, event.getEventTime(), 0, 0, 0));
		} else if(event.getAction() == MotionEvent.ACTION_UP) {
			director.queueEvent(new TrackballEvent(2, event.getEventTime(), 0, 0, 0));
		}
		return true;
	}
}
