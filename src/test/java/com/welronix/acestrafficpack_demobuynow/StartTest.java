package com.welronix.acestrafficpack_demobuynow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welronix.host.Launcher;
import com.welronix.system.Sound;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The program as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void theSplashMovesOnToTheMainMenuWhoseMusicPlaysAndBackThereEndsTheGame() throws Exception {
		Launcher launcher = Launcher.launch();
		assertEquals("scene GameSplashScene", launcher.describe());

		// The splash lasts 2.5 seconds of frames.
		for (int i = 0; i < 100 && launcher.describe().equals("scene GameSplashScene"); i++) {
			launcher.idle(100);
		}
		assertEquals("scene NewMainScene", launcher.describe());

		// Once the menu has flown in, with its music playing, Back runs the menu's exit animation
		// and then finishes the activity.
		launcher.idle(2000);
		assertTrue(Sound.getSoundNamed("golly_gee2-02.ogg").isPlaying());
		launcher.perform("back");
		for (int i = 0; i < 50 && !launcher.getController().get().isFinishing(); i++) {
			launcher.idle(100);
		}
		assertTrue(launcher.getController().get().isFinishing());
	}
}
