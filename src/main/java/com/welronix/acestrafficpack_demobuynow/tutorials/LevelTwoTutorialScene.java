/*
 * Runs the second tutorial puzzle, puzzle 1 of pack 0, with two one-time messages whose state is
 * kept as preference flags. When the scene appears, showTutorialMessages shows the coins dialog if
 * its flag is unset, with only the bank button enabled and a one-time reward animation. Dismissing
 * that dialog sets its flag and calls showTutorialMessages again, which then shows the hints
 * dialog. The hints dialog has no confirm button, so touchEvent closes it, and its handler marks
 * the whole tutorial finished. moveToNextPuzzle and gotoNextLevel load the shared game scene.
 */
package com.welronix.acestrafficpack_demobuynow.tutorials;

import com.welronix.acestrafficpack_demobuynow.Analytics;
import com.welronix.acestrafficpack_demobuynow.GameScene;
import com.welronix.acestrafficpack_demobuynow.LayoutView;
import com.welronix.acestrafficpack_demobuynow.Menus.NewMainMenu;
import com.welronix.acestrafficpack_demobuynow.TapjoyInterface;
import com.welronix.acestrafficpack_demobuynow.TrafficPackApplication;
import com.welronix.acestrafficpack_demobuynow.puzzles.PuzzlePack;
import com.welronix.system.Preferences;
import com.welronix.ui.Director;
import com.welronix.ui.control.Button;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.NotificationCenter;

public class LevelTwoTutorialScene extends TutorialScene {
	/**
	 * markAsFinished sets all four keys at once, while the dialog handlers set them one at a time.
	 */
	private static final String FINISHED_TUTORIAL = "didFinishLevel2Tutorial";
	private static final String DID_SHOW_COIN_MESSAGE = "tutorialLevel2_didShowCoinMessage";
	private static final String DID_SHOW_HINT_MESSAGE = "tutorialLevel2_didShowHintMessage";
	private static final String DID_GIVE_FREE_COINS = "tutorialLevel2_didGiveFreeCoins";

	/**
	 * These record whether super.touchEvent handled the last touch-down and touch-up, and they are
	 * compared only while hintDialog is non-null.
	 */
	private boolean touchDownWasHandled = false;
	private boolean touchUpWasHandled = false;
	private CustomDialog hintDialog;

	public static boolean didFinish() {
		return Preferences.getSharedPreferences().getBoolean(FINISHED_TUTORIAL);
	}

	public static boolean didShowCoinMessage() {
		return Preferences.getSharedPreferences().getBoolean(
				DID_SHOW_COIN_MESSAGE);
	}

	public static boolean didShowHintMessage() {
		return Preferences.getSharedPreferences().getBoolean(
				DID_SHOW_HINT_MESSAGE);
	}

	public static boolean didGiveFreeCoins() {
		return Preferences.getSharedPreferences()
				.getBoolean(DID_GIVE_FREE_COINS);
	}

	/**
	 * All four flags are saved in one go, so later visits skip both messages and the reward.
	 */
	public static void markAsFinished() {
		Preferences.getSharedPreferences().set(FINISHED_TUTORIAL, true);
		Preferences.getSharedPreferences().set(DID_SHOW_COIN_MESSAGE, true);
		Preferences.getSharedPreferences().set(DID_SHOW_HINT_MESSAGE, true);
		Preferences.getSharedPreferences().set(DID_GIVE_FREE_COINS, true);
		Preferences.getSharedPreferences().savePreferences();
	}

	public LevelTwoTutorialScene() {
		prepareToShow(PuzzlePack.getPuzzlePackAtIndex(0), 1);
		game.removeExitSign();
	}

	/**
	 * Tag 1 defers to GameScene; tag 2 opens puzzle 1, tag 3 opens puzzle 2, and any other tag
	 * opens puzzle 0. Unlike level one, this does not set FINISHED_TUTORIAL; only the hint handler
	 * or markAsFinished does that.
	 */
	public void moveToNextPuzzle(int selectedTag) {
		int nextPuzzle = 0;
		if (selectedTag == 1)
			super.moveToNextPuzzle(selectedTag);
		else {

			if (selectedTag == 2)
				nextPuzzle = 1;
			else if (selectedTag == 3)
				nextPuzzle = 2;
			
			// if both tutorials are set as completed, complete the tutorial
			if ((LevelOneTutorialScene.didFinish()) && (this.didFinish()))
				TapjoyInterface.getTapjoyInterface().completeTutorial();
			
			gotoLevel(nextPuzzle);
		}
	}

	private static void gotoLevel(int index) {
		
		TrafficPackApplication atp = TrafficPackApplication
				.getTrafficPackApplication();
		GameScene scene = atp.getGameScene();
		scene.prepareToShow(PuzzlePack.getPuzzlePackAtIndex(0), index);
		Director.replaceScene(scene);
	}

	public static void gotoNextLevel() {
		gotoLevel(2);
	}

	public void sceneDidAppear(boolean animated) {
		super.sceneDidAppear(animated);
		showTutorialMessages();
	}

	/**
	 * The superclass handles each touch first. While the hints dialog is showing, a touch-up whose
	 * handled result matches that of the touch-down closes it and is reported as handled. For
	 * example, if both or neither were handled, the dialog closes; if the down was handled and the
	 * up was not, it stays.
	 */
	public boolean touchEvent(TouchEvent.Touch[] touches, TouchEvent event) {
		boolean returnValue = super.touchEvent(touches, event);

		if (hintDialog != null) {

			// type 0 is touch down, type 1 is touch up
			if (event.getType() == 0) {
				touchDownWasHandled = returnValue;
			}
			if (event.getType() == 1) {
				touchUpWasHandled = returnValue;
				if (touchDownWasHandled == touchUpWasHandled) {
					dismissHintDialog();
					returnValue = true;
				}
			}

		}

		return returnValue;
	}

	/**
	 * Each call shows at most one dialog, chosen by the first unset flag. The coins handler calls
	 * back into this method, so the hints dialog follows in the same visit.
	 */
	private void showTutorialMessages() {
		if (!didShowCoinMessage()) {
			game.setInteractionEnabled(false);
			CustomDialog d = CustomDialog.create("COINS",
					"dialogs.coins", "OK",
					new CustomDialog.Handler() {

						public void dialogCompleted(CustomDialog dialog,
								Button button) {

							Preferences.getSharedPreferences().set(
									DID_SHOW_COIN_MESSAGE, true);
							Preferences.getSharedPreferences().savePreferences();
							
							Analytics.logTutorial_Step(4);


							reenableAllButtons();
							game.setInteractionEnabled(true);
							dialog.removeFromParent();

							showTutorialMessages();
						}
					});
			
			centerDialogInBoardSpace(d);
			addChild(d);
			setOnlyBankButtonEnabled();
			// This block runs once, because its flag is saved right away, before the coins dialog
			// is dismissed; the notification then announces the changed coin count.
			if (!didGiveFreeCoins()) {
				LayoutView rewardView = new LayoutView("tutorial daily award");
				addChild(rewardView);
				// The y position is the layout's fractional value times the scene height, so 0.4
				// on an 800-pixel scene gives 320.
				rewardView.setY(rewardView.getLayoutDictionary().getPoint(
						"position").getYf()
						* getHeight());
				NewMainMenu.animateDailyReward(rewardView, 75);
				Preferences.getSharedPreferences().set(DID_GIVE_FREE_COINS,
						true);
				Preferences.getSharedPreferences().savePreferences();

				NotificationCenter.getDefaultCenter().postNotification(
						"ConcreteCoinCountChangedNotification",
						TapjoyInterface.getTapjoyInterface());
			}

		} else if (!didShowHintMessage()) {
			game.setInteractionEnabled(false);
			hintDialog = CustomDialog.create("HINTS", "dialogs.hints",
					null, new CustomDialog.Handler() {
						public void dialogCompleted(CustomDialog dialog,
								Button button) {

							// This flag is saved later, together with FINISHED_TUTORIAL, by the
							// savePreferences call below.
							Preferences.getSharedPreferences().set(
									DID_SHOW_HINT_MESSAGE, true);
							
							Analytics.logTutorial_Step(5);


							reenableAllButtons();
							game.setInteractionEnabled(true);
							hud.removeHintButtonHighlight();
							dialog.removeFromParent();

							Preferences.getSharedPreferences().set(
									FINISHED_TUTORIAL, true);
							Preferences.getSharedPreferences().savePreferences();
							
							Analytics.logTutorial_Complete();
						}
					});
			centerDialogInBoardSpace(hintDialog);
			addChild(hintDialog);
			hintDialog.setInteractionEnabled(false);
			hud.highlightHintButton();
			setOnlyHintButtonEnabled();
		}

	}

	/**
	 * dismissDialog runs and clears the handlers, with a null button; clearing the field then
	 * stops touchEvent from watching touches.
	 */
	private void dismissHintDialog() {
		hintDialog.dismissDialog(null);
		hintDialog = null;
	}

	private void setOnlyBankButtonEnabled() {
		hud.onlyEnableBankButton();
	}

	private void setOnlyHintButtonEnabled() {
		hud.onlyEnableHintButton();
	}

	private void reenableAllButtons() {
		hud.reenableStandardButtons();
	}

}
