package com.welronix.acestrafficpack_demobuynow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welronix.acestrafficpack_demobuynow.puzzles.PuzzlePack;
import com.welronix.acestrafficpack_demobuynow.puzzles.Statistics;
import com.welronix.host.Launcher;
import com.welronix.system.Preferences;
import com.welronix.ui.Director;
import com.welronix.util.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pack 1's level 3 (6 moves at best), played by dragging its cars in the game that the launcher starts. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	private Launcher launcher;
	private Board board;

	@Test
	public void carsStopAtCarsAndWallsAndSolvingEndsTheLevelWithStarsForItsMoves() throws Exception {
		launcher = Launcher.launch();
		launcher.idle(5000);
		// A player who has done both tutorials: every level of pack 1 is open.
		Preferences.getSharedPreferences().set("didFinishLevel1Tutorial", true);
		Preferences.getSharedPreferences().set("didFinishLevel2Tutorial", true);
		// PLAY, pack 1, level 3, each once the popup before it has come in.
		launcher.perform("tap 180 140");
		launcher.idle(1000);
		launcher.perform("tap 400 200");
		launcher.idle(1000);
		assertEquals("scene GameScene", launcher.perform("tap 400 150"));
		board = ((GameScene) Director.getCurrentScene()).game;
		PuzzlePack pack = board.getCurrentPack();
		assertEquals(2, board.getCurrentPuzzleIndex());

		// The car at (0,1) is blocked by the one at (2,1), which stops before the car in column 5;
		// the car at (1,5) is blocked by the immovable at (0,5). Only the move that happened counts.
		GridNode blocked = car(0, 1), stopped = car(2, 1), walled = car(1, 5);
		drag(0, 1, 4, 1);
		drag(2, 1, 5, 1);
		drag(1, 5, 0, 5);
		assertEquals(0, blocked.getCoverage().getX());
		assertEquals(3, stopped.getCoverage().getX());
		assertEquals(1, walled.getCoverage().getX());
		assertEquals(1, Statistics.getCurrentGame().getMoves());
		launcher.perform("tap 732 278");
		launcher.perform("button Yes");
		assertEquals(0, Statistics.getCurrentGame().getMoves());

		// 10 moves (twice to and fro on the bottom row, then the solution) earn two stars.
		drag(1, 5, 2, 5);
		drag(2, 5, 1, 5);
		drag(1, 5, 2, 5);
		drag(2, 5, 1, 5);
		solve();
		Statistics.Level record = pack.getStatisticsForLevelIndex(2);
		assertNull(Statistics.getCurrentGame());
		assertEquals(10, record.getRecordMoves());
		assertEquals(2, record.getRecordStars());
		assertFalse(pack.isLevelPerfect(2));

		// Replay from the level's end dialog, once its stars have shown: the 6 moves are perfect.
		launcher.idle(2000);
		launcher.perform("tap 250 370");
		assertEquals(0, Statistics.getCurrentGame().getMoves());
		solve();
		assertEquals(6, record.getRecordMoves());
		assertEquals(3, record.getRecordStars());
		assertTrue(pack.isLevelPerfect(2));
		assertEquals(3, Statistics.getOverall().getStarCount());

		// A tap on the dialog while its stars still come in shows them all, and NEXT starts level 4 at once.
		launcher.perform("tap 250 150");
		launcher.perform("tap 380 370");
		assertEquals(3, board.getCurrentPuzzleIndex());
	}

	private void solve() throws Exception {
		drag(3, 3, 3, 2);
		drag(4, 4, 3, 4);
		drag(5, 1, 5, 2);
		drag(2, 1, 4, 1);
		drag(0, 1, 2, 1);
		// The red car, up to the exit at the top of column 1.
		drag(1, 2, 1, 0);
	}

	/** Drags a finger from one grid cell's centre to another's. */
	private void drag(int x1, int y1, int x2, int y2) throws Exception {
		Rect area = board.getGridNodeView().getRect();
		int size = board.getGridSize();
		launcher.perform(String.format("drag %d %d %d %d", area.getX() + x1 * size + size / 2, area.getY() + y1 * size
				+ size / 2, area.getX() + x2 * size + size / 2, area.getY() + y2 * size + size / 2));
	}

	private GridNode car(int x, int y) {
		for (GridNode node : board.gridNodes()) {
			if (!node.isExit() && node.getCoverage().contains(x + 0.5f, y + 0.5f)) {
				return node;
			}
		}
		return null;
	}
}
