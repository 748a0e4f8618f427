package com.welronix.acestrafficpack_demobuynow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.acestrafficpack_demobuynow.tutorials.LevelOneTutorialScene;
import com.welronix.acestrafficpack_demobuynow.tutorials.LevelTwoTutorialScene;
import com.welronix.host.Launcher;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.util.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The two tutorials of pack 1's first levels, in the game that the launcher starts. */
@RunWith(RobolectricTestRunner.class)
public class TutorialsTest {
	private Launcher launcher;

	/** The screen point at the middle of a view, moved by dx, dy. */
	private static Point.Float onScreen(View view, float dx, float dy) {
		return (Point.Float) View.convertPoint(view, Director.getCurrentScene(),
				new Point.Float(view.getWidth() / 2f + dx, view.getHeight() / 2f + dy), new Point.Float());
	}

	private void drag(View view, float dx, float dy) throws Exception {
		Point.Float from = onScreen(view, 0, 0), to = onScreen(view, dx, dy);
		launcher.perform("drag " + from.x + " " + from.y + " " + to.x + " " + to.y);
	}

	/** Drags the cars as the solver's hand shows, then the red car out through the exit. */
	private void solve() throws Exception {
		Board board = ((GameScene) Director.getCurrentScene()).game;
		for (Object[] move = board.findNextBestMove(); move != null; move = board.findNextBestMove()) {
			GridNode car = (GridNode) move[0];
			float cell = car.getWidthf() / car.getCoverage().getWidthf();
			Point to = (Point) move[1];
			drag(car, (to.getXf() - car.getCoverage().getXf()) * cell, (to.getYf() - car.getCoverage().getYf()) * cell);
			launcher.idle(500);
		}
		View exit = board.getExitNode();
		drag(board.getMainCar(), onScreen(exit, exit.getWidth() / 2f, 0).x - onScreen(board.getMainCar(), 0, 0).x, 0);
		launcher.idle(5000);
	}

	@Test
	public void levelOneTeachesTheMovesAndLevelTwoGivesCoinsAndAHint() throws Exception {
		launcher = Launcher.launch();
		launcher.idle(5000);
		int coins = TapjoyInterface.getTapjoyInterface().getConcreteCoinCount();
		launcher.perform("tap 180 140");
		launcher.idle(1000);
		launcher.perform("tap 400 200");
		launcher.idle(1000);
		assertEquals("scene LevelOneTutorialScene", launcher.perform("tap 160 150"));
		// The dialogs' NEXT and OK.
		launcher.perform("tap 250 371");
		launcher.idle(500);
		launcher.perform("tap 250 371");
		launcher.idle(500);
		solve();
		// The level end dialog's NEXT.
		assertEquals("scene LevelTwoTutorialScene", launcher.perform("tap 380 370"));
		assertTrue(LevelOneTutorialScene.didFinish());
		assertEquals(coins + 75, TapjoyInterface.getTapjoyInterface().getConcreteCoinCount());

		// The coin dialog's OK, then a tap anywhere closes the hint dialog, and the hint is taken.
		launcher.perform("tap 250 371");
		assertFalse(LevelTwoTutorialScene.didFinish());
		launcher.perform("tap 250 150");
		assertTrue(LevelTwoTutorialScene.didFinish());
		launcher.perform("tap 617 378");
		launcher.idle(1000);
		assertEquals(coins + 75 - 25, TapjoyInterface.getTapjoyInterface().getConcreteCoinCount());
	}
}
