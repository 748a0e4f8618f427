/*
 * Records today as the day of the last reward and launches the game, which then gives no coins.
 * With the activity stopped, it moves the stored day back one and resumes, and the menu grants 25
 * coins. A second claim returns 0 and leaves the count as it was.
 */
package com.welronix.acestrafficpack_demobuynow;

import static org.junit.Assert.assertEquals;

import com.welronix.host.Launcher;
import com.welronix.system.Preferences;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The daily reward of Concrete Coins, in the game that the launcher starts. */
@RunWith(RobolectricTestRunner.class)
public class DailyRewardTest {
	@Test
	public void theMainMenuGivesTheRewardWhenTheGameIsBackOnANewDayAndOnlyOnce() throws Exception {
		long now = System.currentTimeMillis();
		// Whole days since the epoch in local time: the zone's offset is added before dividing by
		// the milliseconds in a day, so the day changes at local midnight.
		long today = (now + TimeZone.getDefault().getOffset(now)) / (24 * 60 * 60 * 1000L);
		Preferences.getSharedPreferences().set("DailyRewardDay", today);
		Launcher launcher = Launcher.launch();
		launcher.idle(5000);
		assertEquals("scene NewMainScene", launcher.describe());
		TapjoyInterface coins = TapjoyInterface.getTapjoyInterface();
		assertEquals(0, coins.getConcreteCoinCount());

		// The next day, after a night in the background.
		launcher.getController().pause().stop();
		System.gc();
		Preferences.getSharedPreferences().set("DailyRewardDay", today - 1);
		launcher.getController().start().resume();
		launcher.idle(1000);
		assertEquals(25, coins.getConcreteCoinCount());

		assertEquals(0, coins.receiveDailyReward());
		assertEquals(25, coins.getConcreteCoinCount());
	}
}
