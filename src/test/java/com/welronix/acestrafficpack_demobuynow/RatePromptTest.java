package com.welronix.acestrafficpack_demobuynow;

import static org.junit.Assert.assertTrue;

import com.welronix.host.Launcher;
import com.welronix.system.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rate prompt's second question, to rate the game in the store. */
@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {
	@Test
	public void backOnTheStoreQuestionClosesItAndTheMenuTakesTapsAfterIt() throws Exception {
		// The prompt was last shown long enough ago (in session time) for it to be due again.
		Preferences.getSharedPreferences().set("CSMarketing:CSRatemePopup:lastPromptedTime", -2000000L);
		Launcher launcher = Launcher.launch();
		launcher.perform("wait 5");
		String screen = launcher.perform("button Love it!");
		assertTrue(screen, screen.contains("title \"Would you be so kind as to rate our app in the store?\""));
		launcher.perform("back");

		// Back in the game: BANK opens the bank.
		launcher.perform("wait 2");
		launcher.perform("tap 730 42");
		assertTrue(BankScreen.getBankScreen().isShowing());
	}
}
