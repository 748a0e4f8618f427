package com.welronix.acestrafficpack_demobuynow.Menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welronix.acestrafficpack_demobuynow.TrafficPackApplication;
import com.welronix.highscores.HighScores;
import com.welronix.highscores.Score;
import com.welronix.highscores.ServerScoreTables;
import com.welronix.host.Launcher;
import com.welronix.system.Preferences;
import com.welronix.ui.Director;
import com.welronix.ui.scene.MenuScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Submitting the score from the main menu and the leaderboards, in the game that the launcher
 * starts, against the scores server that it starts on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class HighScoresTest {
	private Launcher launcher;

	private String waitFor(String text) throws Exception {
		String screen = launcher.describe();
		for (int i = 0; i < 100 && !screen.contains(text); i++) {
			launcher.idle(100);
			screen = launcher.describe();
		}
		assertTrue(screen, screen.contains(text));
		return screen;
	}

	private static HighScoreList shownList() {
		return (HighScoreList) ((MenuScene) Director.getCurrentScene()).getTopMenu();
	}

	@Test
	public void aPostedScoreIsListedInItsPlaceAndANameThatAnotherPlayerHoldsIsRefused() throws Exception {
		// As after a level is completed for the first time.
		TrafficPackApplication.setUserSubmitFlag(true);
		launcher = Launcher.launch();
		Preferences preferences = Preferences.getSharedPreferences();

		// Another player posted as Bob three days ago, with 3 puzzles done in 40 moves.
		preferences.set(ServerScoreTables.PLAYER_KEY, "another player");
		HighScores.getInstance().get(0, 0).putScoreOnlineSync(
				new Score("Bob", 3100000000L - 40, System.currentTimeMillis() / 1000 - 3 * 24 * 3600), 10,
				(listName, place, error) -> {});
		preferences.remove(ServerScoreTables.PLAYER_KEY);

		waitFor("Would you like to submit to the leaderboards?");
		launcher.perform("button Yes");
		waitFor("Enter your name to submit score.");
		launcher.perform("type Bob");
		launcher.perform("button Post Score");
		waitFor("That name is already in use.");
		launcher.perform("button Yes");
		waitFor("Enter your name to submit score.");
		launcher.perform("type Ann");
		launcher.perform("button Post Score");
		waitFor("Your score was successfully posted.");
		launcher.perform("button Dismiss");

		// The all-time list, downloaded, with Ann's row highlighted; none done yet.
		for (int i = 0; i < 50 && shownList().name[1].getText().endsWith("-----"); i++)
			launcher.idle(100);
		HighScoreList list = shownList();
		assertEquals("1. Bob", list.name[0].getText());
		assertEquals("40", list.moves[0].getText());
		assertEquals("2. Ann", list.name[1].getText());
		assertEquals("0", list.completed[1].getText());
		assertEquals(list.name[1].getY(), list.highlighter.getY());

		// Back, then DAILY: only today's scores.
		launcher.perform("back");
		launcher.idle(1000);
		launcher.perform("tap 400 220");
		launcher.idle(1000);
		assertEquals("1. Ann", shownList().name[0].getText());
		assertEquals("2. -----", shownList().name[1].getText());
	}
}
