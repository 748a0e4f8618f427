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
		// PLAY and Back: the pack select has counted the stars, none yet.
		launcher.perform("tap 180 140");
		launcher.idle(1000);
		launcher.perform("back");
		launcher.idle(1000);
		// INFO; the menus take no taps while they change.
		launcher.perform("tap 736 444");
		launcher.idle(3000);
		String screen = "";
		for (int i = 0; i < 5; i++) {
			screen = launcher.perform("tap 64 330");
		}
		assertTrue(screen, screen.contains("message \"Why did the chicken cross the road?\" field \"\" [Answer] [Cancel]"));
		launcher.perform("type 2628801");
		launcher.perform("button Answer");

		// Every level of the second pack is done in 100 moves.
		PuzzlePack pack = PuzzlePack.getPuzzlePackAtIndex(1);
		for (int i = 0; i < pack.getPuzzleCount(); i++) {
			assertTrue(pack.getStatisticsForLevelIndex(i).hasBeenCompleted());
			assertEquals(100, pack.getStatisticsForLevelIndex(i).getRecordMoves());
		}

		// Its stars open it: PLAY, a swipe to the second pack, the pack and its level 1.
		launcher.perform("back");
		launcher.idle(3000);
		launcher.perform("tap 180 140");
		launcher.idle(1000);
		launcher.perform("drag 400 230 250 230");
		launcher.idle(1000);
		launcher.perform("tap 400 200");
		launcher.idle(1000);
		assertEquals("scene GameScene", launcher.perform("tap 160 150"));
	}
}
