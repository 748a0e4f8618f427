/*
 * Shows version, credits, logo and URL, plus a demo line when ads are enabled, and ends with the
 * back button. The version line joins a localized prefix, the app's version name, the layout's
 * buildversion (or "(Dev Build)") and a letter code for the build name. The logo counts taps, and
 * every fifth tap opens a native text-input dialog. Two numeric answers trigger actions posted to
 * the main thread: one records every level of a chosen pack as completed, the other shows a daily
 * reward.
 */
package com.welronix.acestrafficpack_demobuynow.Menus;

import android.content.DialogInterface;

import com.welronix.acestrafficpack_demobuynow.NewMainScene;
import com.welronix.acestrafficpack_demobuynow.PackSelectScreen;
import com.welronix.acestrafficpack_demobuynow.Strings;
import com.welronix.acestrafficpack_demobuynow.TrafficPackApplication;
import com.welronix.acestrafficpack_demobuynow.puzzles.PuzzlePack;
import com.welronix.acestrafficpack_demobuynow.puzzles.Statistics;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.ui.View;
import com.welronix.ui.control.MenuView;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.node.Sprite;

class AboutMenu extends ATPMenuGrey {
	private ClickableImageView concreteLogo;

	AboutMenu(MenuView delegate) {
		super(delegate);

		// The title text is empty; ATPMenu.addTitleNode ignores it and adds the title sprite.
		addTitleNode("", ATPFadeActionGenerator.sharedInstance());

		String buildVersion = Layout.getBuild().getString("buildversion", "(Dev Build)") + getBuildLetter();

		String versionString = Strings.getString("VERSION_STR") + " " + TrafficPackApplication.getTrafficPackApplication().getVersionName() + " " + buildVersion;
		addLabel(versionString, 0, "ui.Label.Instructions");
		if (TrafficPackApplication.getTrafficPackApplication().shouldShowAds())
			addLabel(Strings.getString("DEMO_STR"), 0, "ui.Label.Instructions");
		addLabel(Strings.getString("CREATED_BY_STR"), 0, "ui.Label.Instructions");

		concreteLogo = new ClickableImageView("logo.ctx");
		addMenuItem(concreteLogo, 0);
		String URL = Strings.getString("URL_STR");
		addLabel(URL, 0, "ui.Label.Instructions");
		Strings.getString("URL_STR");
		addBackButton();
	}

	private String getBuildLetter() {
		String buildName = Layout.getBuildName("androidmarket");

		// Each known build name maps to a short letter code ("amazon" gives "A"), and any other
		// name gives "X".
		return buildName.equals("androidmarket")?"GP":buildName.equals("amazon")?"A":buildName.equals("amazonfree")?"AF":buildName.equals("nook")?"N":buildName.equals("clean")?"C":buildName.equals("mobiroo")?"M":"X";
	}

	// Logo image that opens a cheat-code dialog after being tapped five times.
	private class ClickableImageView extends Sprite {
		/**
		 * The count carries over between taps and resets each time the dialog opens.
		 */
		public int clickCount = 0;

		public ClickableImageView(String filename) {
			super(filename);
			setInteractionEnabled(true);
		}

		@Override
		public boolean touchDown(TouchEvent.Touch t, TouchEvent e) {
			return true; // This makes sure it receives touchUp events also
		}

		@Override
		public boolean touchUp(TouchEvent.Touch t, TouchEvent e) {
			clickCount++;
	
			// After 5 clicks on the logo, display a dialog which will allow the user
			// to input a cheat code.
			if (clickCount >= 5) {
				clickCount = 0;
				displayCheatWindow();
			}
			return true;
		}

		private void displayCheatWindow() {
			TrafficPackApplication
			.showNativeDialogOnMainThread(
					null, 
					"Why did the chicken cross the road?", 
					"Answer", 
					"Cancel",
					new TrafficPackApplication.NativeDialogListener() {

						@Override
						public void buttonClicked(DialogInterface dialog, int which,
								String inputText) {
							// Empty or non-numeric input leaves 0, which matches neither code.
							int cheatCode = 0;
							try {
								cheatCode = Integer.parseInt(inputText);
							} catch (NumberFormatException e) {

							}

							// Integer division drops the last two digits, so 2628807 / 100 = 26288
							// and 2628807 % 100 selects pack 7.
							if (cheatCode / 100 == 26288) {
								// Codes of the form 26288XX complete every level
								// of pack XX with 100 moves.
								final int packToBeat = cheatCode % 100;
								// The statistics and screen updates are posted with
								// Director.runOnMainThread instead of running inside the dialog
								// listener.
								Director.runOnMainThread(
										new Runnable() {
											@Override
											public void run() {
												setMovesForPack(packToBeat,(short)100);
											}
										}
								);
							} else if (cheatCode == 59931) {
								Director.runOnMainThread(
										new Runnable() {
											@Override
											public void run() {
												showDailyReward();
											}
										}
								);
							}
						}
					}
					, null, true, "", 50, false);
		}
		
		private void setMovesForPack(int packIdx, short givenMoves) {
			// A pack index outside the loaded packs is ignored without any effect.
			if (packIdx >= 0 && packIdx < PuzzlePack.getPuzzlePackCount()) {
				PuzzlePack puzzlePack = PuzzlePack.getPuzzlePackAtIndex(packIdx);
				int puzzleCount = puzzlePack.getPuzzleCount();
				for (int i=0;i < puzzleCount;i++) {
					Statistics.Level statisticsLevel = puzzlePack.getStatisticsForLevelIndex(i);
					// Stars for each level are computed for 100 moves using
					// Statistics.calculateEarnedStars with that pack and level.
					statisticsLevel.completed(givenMoves, Statistics.calculateEarnedStars(puzzlePack, i, givenMoves));
				}
				// The cached star total is invalidated so it gets recounted before the pack select
				// screen refreshes its counts.
				puzzlePack.getStatistics().invalidateStarTotal();
				PackSelectScreen packMenuView = PackSelectScreen.getPackSelectScreen();
				// Just update the star counts.
				packMenuView.updateStarCounts();
			}
		}

		private void showDailyReward() {
			// Nothing happens unless the current scene is a NewMainScene. Every NewMainMenu child
			// found there receives a reward of 250.
			Scene currentScene = Director.getCurrentScene();
			if (currentScene instanceof NewMainScene) {
				NewMainScene newMainScene = (NewMainScene) currentScene;
				int sceneChildren = newMainScene.getNumberOfChildren();
				for (int i=0;i < sceneChildren;i++) {
					View childScene = newMainScene.getChildAt(i);
					if (childScene instanceof NewMainMenu) {
						NewMainMenu mainMenu = (NewMainMenu)childScene;
						mainMenu.showDailyReward(250);
					}
				}
			}
		}
	}

}
