/*
 * Taps a Button placed in a Scene with fake down and up touch events, checking that a tap outside
 * its rect does nothing and that a toggling button has changed its selection before its listeners
 * are called.
 */
package com.welronix.ui.control;

import static org.junit.Assert.assertEquals;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ButtonTest {
	/** The game's activity, in the app's package, where the layout is. */
	public static class App extends ConcreteApplication {
		public String getPackage() {
			return getPackageName();
		}
	}

	/**
	 * Sends DOWN then UP at the same point through the scene, which routes them to the view under
	 * it.
	 */
	private static void tap(Scene scene, int x, int y) {
		TouchEvent.Touch[] touches = { new TouchEvent.Touch(x, y) };
		scene.touchEvent(touches, TouchEvent.createFakeEvent(0, touches, TouchEvent.DOWN));
		scene.touchEvent(touches, TouchEvent.createFakeEvent(0, touches, TouchEvent.UP));
	}

	@Test
	public void tapInsideClicksAndTogglesBeforeTheListenersHear() throws Exception {
		// Builds the activity so that a ConcreteApplication exists before the button is made.
		Robolectric.buildActivity(App.class).create();
		Director.screenSize = new Size.Int(480, 320);
		Scene scene = new Scene();
		Button button = new Button(null, false);
		button.setRect(100, 100, 80, 40);
		scene.addChild(button);
		final List<Boolean> heard = new ArrayList<Boolean>();
		button.addListener(new Button.Listener() {
			public void buttonClicked(Button clicked) {
				heard.add(clicked.isSelected());
			}
		});

		// Inside the rect x 100–179, y 100–139: a click, heard with selection still false.
		tap(scene, 120, 110);
		// x 300 is outside, so no click and nothing is added.
		tap(scene, 300, 110);
		button.setBehavior(1);
		// The rect's last pixel, 100 + 80 − 1 = 179 and 100 + 40 − 1 = 139, still counts; with
		// behavior 1 the selection flips to true before the listener runs.
		tap(scene, 179, 139);
		assertEquals(Arrays.asList(false, true), heard);
	}
}
