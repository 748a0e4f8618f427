package com.welronix.acestrafficpack_demobuynow;

import static org.junit.Assert.assertEquals;

import com.welronix.acestrafficpack_demobuynow.puzzles.Statistics;
import com.welronix.host.Launcher;
import com.welronix.system.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Saving the game as the program is ended, and resuming it when the program is started again. */
@RunWith(RobolectricTestRunner.class)
public class ResumeTest {
	@Test
	public void aHalfPlayedLevelComesBackWithItsCarsAndMovesAfterTheGameIsEndedAndStartedAgain() throws Exception {
		// With both tutorials done, level 1-3 opens in the game scene.
		Preferences.getSharedPreferences().set("didFinishLevel1Tutorial", true);
		Preferences.getSharedPreferences().set("didFinishLevel2Tutorial", true);
		Launcher launcher = Launcher.launch();
		launcher.perform("wait 5");
		openLevel3(launcher);
		// The right car of the second row slides one cell right.
		launcher.perform("drag 250 165 400 165");
		String cars = cars();
		assertEquals(1, Statistics.getCurrentGame().getMoves());

		// Ended in the level, then again on the main menu before the level is resumed.
		launcher = launcher.restart();
		launcher.perform("wait 5");
		launcher = launcher.restart();
		launcher.perform("wait 5");
		openLevel3(launcher);
		assertEquals(cars, cars());
		assertEquals(1, TrafficPackApplication.getTrafficPackApplication().getGameScene().hud.moveCounter.moves);

		// Played on: the car slides back, the second move.
		launcher.perform("drag 320 165 170 165");
		assertEquals(2, Statistics.getCurrentGame().getMoves());
	}

	/** PLAY, the first pack, its third level. */
	private static void openLevel3(Launcher launcher) throws Exception {
		launcher.perform("tap 180 140");
		launcher.perform("wait 2");
		launcher.perform("tap 400 200");
		launcher.perform("wait 2");
		launcher.perform("tap 400 149");
		launcher.perform("wait 2");
		assertEquals("scene GameScene", launcher.describe());
	}

	private static String cars() {
		StringBuilder cars = new StringBuilder();
		for (GridNode node : TrafficPackApplication.getTrafficPackApplication().getGameScene().game.allGridNodes) {
			cars.append(node.getCoverage());
		}
		return cars.toString();
	}
}
