package com.welronix.acestrafficpack_demobuynow.Menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welronix.acestrafficpack_demobuynow.puzzles.PuzzlePack;
import com.welronix.host.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The INFO page, opened from the main menu of the game that the launcher starts. */
@RunWith(RobolectricTestRunner.class)
public class AboutMenuTest {
	@Test
	public void theCodeAskedForAfterFiveTapsOnTheLogoCompletesItsPack() throws Exception {
		Launcher launcher = Launcher.launch();
		launcher.idle(5000);
		// INFO; the menus take no taps while they change.
		launcher.perform("tap 736 444");
		launcher.idle(3000);
		String screen = "";
		for (int i = 0; i < 5; i++) {
			screen = launcher.perform("tap 64 330");
		}
		assertTrue(screen, screen.contains("message \"Why did the chicken cross the road?\" field \"\" [Answer] [Cancel]"));
		launcher.perform("type 2628802");
		launcher.perform("button Answer");

		// Every level of the third pack is done in 100 moves.
		PuzzlePack pack = PuzzlePack.getPuzzlePackAtIndex(2);
		for (int i = 0; i < pack.getPuzzleCount(); i++) {
			assertTrue(pack.getStatisticsForLevelIndex(i).hasBeenCompleted());
			assertEquals(100, pack.getStatisticsForLevelIndex(i).getRecordMoves());
		}
	}
}
