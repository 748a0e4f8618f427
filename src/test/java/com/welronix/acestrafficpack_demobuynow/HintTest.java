/*
 * Marks both tutorials as done, launches the game, and opens level 1-2 with the day's reward of 25
 * coins. Once the board has a hint, it reads the solver's next move and taps the hint button. The
 * car then sits at the move's target and the count is 0, so one hint costs all 25 coins. A second
 * tap, with no coins, offers the bank and leaves the car where it was.
 */
package com.welronix.acestrafficpack_demobuynow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welronix.host.Launcher;
import com.welronix.system.Preferences;
import com.welronix.ui.Director;
import com.welronix.util.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The HUD's hint button on level 1-2, in the game that the launcher starts, after the tutorials. */
@RunWith(RobolectricTestRunner.class)
public class HintTest {
	@Test
	public void aHintMakesTheSolversNextMoveForItsCoinsAndWithoutThemLeadsToTheBank() throws Exception {
		Preferences.getSharedPreferences().set("didFinishLevel1Tutorial", true);
		Preferences.getSharedPreferences().set("didFinishLevel2Tutorial", true);
		Launcher launcher = Launcher.launch();
		// The day's reward pays for one hint.
		launcher.idle(5000);
		assertEquals(25, TapjoyInterface.getTapjoyInterface().getConcreteCoinCount());
		launcher.perform("tap 180 140");
		launcher.idle(1000);
		launcher.perform("tap 400 200");
		launcher.idle(1000);
		assertEquals("scene GameScene", launcher.perform("tap 280 150"));
		Board board = ((GameScene) Director.getCurrentScene()).game;
		// Polls at most 50 times, 100 ms each (5 s in all), so that the hint is ready before the
		// move is read.
		for (int i = 0; i < 50 && !board.hasHint(); i++) {
			launcher.idle(100);
		}
		// The first element is the car to move, and the second is the position it should reach.
		Object[] move = board.findNextBestMove();
		GridNode car = (GridNode) move[0];

		launcher.perform("tap 617 378");
		launcher.idle(1000);
		assertEquals(move[1], car.getCoverage().getPosition());
		assertEquals(0, TapjoyInterface.getTapjoyInterface().getConcreteCoinCount());

		String screen = launcher.perform("tap 617 378");
		assertTrue(screen, screen.contains("dialog title \"You can't afford it!\""));
		launcher.perform("button Go the the Bank");
		assertTrue(BankScreen.getBankScreen().isShowing());
		assertEquals(move[1], car.getCoverage().getPosition());
	}
}
