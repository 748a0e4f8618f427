package com.welronix.acestrafficpack_demobuynow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welronix.host.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bank, opened from the main menu's coin box in the game that the launcher starts. */
@RunWith(RobolectricTestRunner.class)
public class BankTest {
	@Test
	public void aCoinPackEndsUnpaidAndLeavesTheCoinsAndAdsAsTheyWere() throws Exception {
		Launcher launcher = Launcher.launch();
		launcher.idle(5000);
		int coins = TapjoyInterface.getTapjoyInterface().getConcreteCoinCount();
		launcher.perform("tap 730 42");
		// The medium pack, which also removes the ads.
		String screen = launcher.perform("tap 250 315");
		assertTrue(screen, screen.contains("dialog title \"Error\" message \"Sorry, your device doesn't support purchases."));
		launcher.perform("button OK");
		assertEquals(coins, TapjoyInterface.getTapjoyInterface().getConcreteCoinCount());
		assertTrue(BankScreen.getBankScreen().isInteractionEnabled());
		assertTrue(TrafficPackApplication.getTrafficPackApplication().shouldShowAds());
	}
}
