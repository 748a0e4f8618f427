package com.welronix.acestrafficpack_demobuynow;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.host.Launcher;
import com.welronix.ui.Director;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main menu's RATE button, in the game that the launcher starts. */
@RunWith(RobolectricTestRunner.class)
public class RateTest {
	@Test
	public void rateComesInWithTheMenuOpensTheStorePageAndIsGoneAfterTheNextFlyIn() throws Exception {
		Launcher launcher = Launcher.launch();
		launcher.idle(5000);
		assertTrue(launcher.perform("tap 736 392").endsWith("\nopens market://details?id=com.welronix.acestrafficpack_demobuynow"));
		// INFO and Back: the menu flies out and in again, without RATE.
		launcher.perform("tap 736 444");
		launcher.idle(3000);
		launcher.perform("back");
		launcher.idle(3000);
		assertFalse(Director.getCurrentScene().hitTest(736, 392) instanceof ScaleButton);
	}
}
