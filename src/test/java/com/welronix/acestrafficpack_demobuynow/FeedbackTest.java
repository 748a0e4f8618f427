package com.welronix.acestrafficpack_demobuynow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welronix.host.Launcher;
import com.welronix.system.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rate prompt's feedback, written in the device's e-mail app. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
	@Test
	public void hatingTheGameOpensAnEmailToSupportAndTheMenuTakesTapsAfterIt() throws Exception {
		// The prompt was last shown long enough ago (in session time) for it to be due again.
		Preferences.getSharedPreferences().set("CSMarketing:CSRatemePopup:lastPromptedTime", -2000000L);
		Launcher launcher = Launcher.launch();
		// The main menu, once it has flown in, shows the prompt.
		String screen = launcher.perform("wait 5");
		assertTrue(screen, screen.contains("title \"What do you think of our app?\""));
		assertEquals("scene NewMainScene\nopens mailto:support@vendor.example?subject=Needs improvement! [acestrafficpack_demobuynow]",
				launcher.perform("button Hate it"));

		// Back in the game: BANK opens the bank.
		launcher.perform("wait 2");
		launcher.perform("tap 730 42");
		assertTrue(BankScreen.getBankScreen().isShowing());
	}
}
