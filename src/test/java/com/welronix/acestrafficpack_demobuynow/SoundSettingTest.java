package com.welronix.acestrafficpack_demobuynow;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welronix.host.Launcher;
import com.welronix.system.Preferences;
import com.welronix.system.Sound;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main menu's SOUND toggle, in the game that the launcher starts and starts again. */
@RunWith(RobolectricTestRunner.class)
public class SoundSettingTest {
	@Test
	public void soundTurnedOffOnTheMainMenuStaysOffWhenTheGameStartsAgain() throws Exception {
		// The menu shows SOUND once the ads are removed, which is bought; only a test has it paid.
		Preferences.getSharedPreferences().set(TapjoyInterface.ADS_REMOVED_KEY, true);
		Launcher launcher = Launcher.launch();
		launcher.idle(5000);
		assertTrue(Sound.getSoundNamed("golly_gee2-02.ogg").isPlaying());
		// A sound asked for with its length is kept with the others, so SOUND off stops it too.
		Sound longSound = Sound.getSoundNamed("finish_drive_away.ogg", 6);
		assertSame(longSound, Sound.getSoundNamed("finish_drive_away.ogg", 6));
		longSound.play();
		assertTrue(longSound.isPlaying());
		launcher.perform("tap 632 444");
		assertFalse(Sound.getSoundsEnabled());
		assertFalse(Sound.getSoundNamed("golly_gee2-02.ogg").isPlaying());
		assertFalse(longSound.isPlaying());

		launcher = launcher.restart();
		launcher.idle(5000);
		assertFalse(Sound.getSoundsEnabled());
		assertFalse(Sound.getSoundNamed("golly_gee2-02.ogg").isPlaying());
		// The toggle shows sound off, so a tap turns it on, with the menu's music.
		launcher.perform("tap 632 444");
		assertTrue(Sound.getSoundsEnabled());
		assertTrue(Sound.getSoundNamed("golly_gee2-02.ogg").isPlaying());
	}
}
