/*
 * Runs the first tutorial puzzle, puzzle 0 of pack 0, as a game scene that keeps pointing a hand
 * at the next good move. When the scene appears it can show two intro dialogs, then attaches one
 * listener to every car so each finished move schedules a new hint shortly after.
 * displayMoveAction is the pending hint action shared by that listener, displayNextMove and
 * hideHand, and each of them cancels the old one before replacing or clearing it. Leaving through
 * moveToNextPuzzle saves the finished flag that didFinish reads.
 */
package com.welronix.acestrafficpack_demobuynow.tutorials;

import com.welronix.acestrafficpack_demobuynow.Analytics;
import com.welronix.acestrafficpack_demobuynow.CarNode;
import com.welronix.acestrafficpack_demobuynow.GridNode;
import com.welronix.acestrafficpack_demobuynow.TapjoyInterface;
import com.welronix.acestrafficpack_demobuynow.TrafficPackApplication;
import com.welronix.acestrafficpack_demobuynow.puzzles.PuzzlePack;
import com.welronix.system.Preferences;
import com.welronix.ui.Director;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.util.Point;
import com.welronix.util.Rect;

public class LevelOneTutorialScene extends TutorialScene {
	/**
	 * This key is separate from the level-two key, so each tutorial's completion is stored on its
	 * own.
	 */
	private static final String FINISHED_TUTORIAL = "didFinishLevel1Tutorial";

	private boolean displayTutorials;

	public static boolean didFinish() {
		return Preferences.getSharedPreferences().getBoolean(FINISHED_TUTORIAL);
	}

	public LevelOneTutorialScene() {
		this(true);
	}

	private LevelOneTutorialScene(boolean showDialogs) {
		displayTutorials = showDialogs;

		prepareToShow(PuzzlePack.getPuzzlePackAtIndex(0), 0);
		game.removeExitSign();

		if (!didFinish())
			hud.disableButtonsForFirstTutorial();
	}

	public void sceneDidAppear(boolean animated) {
		super.sceneDidAppear(animated);

		// call the analytic event for the start of tutorial
		Analytics.logTutorial_Start();

		if (displayTutorials)
			displayTutorialMessages();

		registerForMoveCompletions();
		displayNextMove();
	}

	/**
	 * The flag is saved first, so the didFinish check below already counts this level. Tag 1
	 * defers to GameScene, tag 2 replays this puzzle without dialogs, tag 3 advances, and any
	 * other tag only saves.
	 */
	public void moveToNextPuzzle(int selectedTag) {
		// we have completed the first tutorial
		Preferences.getSharedPreferences().set(FINISHED_TUTORIAL, true);
		Preferences.getSharedPreferences().savePreferences();

		if ((LevelOneTutorialScene.didFinish()) && (LevelTwoTutorialScene.didFinish()))
			TapjoyInterface.getTapjoyInterface().completeTutorial();

		if (selectedTag == 1)
			super.moveToNextPuzzle(selectedTag);
		else if (selectedTag == 2) {
			Director
					.replaceScene(new LevelOneTutorialScene(false));
		} else if (selectedTag == 3) {
			gotoNextLevel();
		}
	}

	/**
	 * If level two is already finished, this reloads the shared game scene with puzzle 1 of pack
	 * 0; otherwise it starts the level-two tutorial.
	 */
	public static void gotoNextLevel() {
		// log the third tutorial step
		Analytics.logTutorial_Step(3);

		if (LevelTwoTutorialScene.didFinish()) {
			// log the fact that we complete the tutorial, if we have, in
			// fact completed the level
			Analytics.logTutorial_Complete();

			TrafficPackApplication atp = TrafficPackApplication
					.getTrafficPackApplication();
			atp.getGameScene().prepareToShow(
					PuzzlePack.getPuzzlePackAtIndex(0), 1);
			Director.replaceScene(atp
					.getGameScene());
		} else {
			Director.replaceScene(new LevelTwoTutorialScene());
		}

	}

	/**
	 * Steps 1 and 2 are logged after each show call returns; neither dialog is given a completion
	 * handler.
	 */
	private void displayTutorialMessages() {
		CustomDialog dialog = CustomDialog.create("HOW TO PLAY",
				"dialogs.objective", "NEXT", null);
		centerDialogInBoardSpace(dialog);
		CustomDialog.show(dialog);
		
		// log the fact we have seen the first dialog
		Analytics.logTutorial_Step(1);

		dialog = CustomDialog.create("HOW TO PLAY",
				"dialogs.how to play", "OK",
				null);
		centerDialogInBoardSpace(dialog);
		CustomDialog.show(dialog);

		// log the fact we have seen the second dialog
		Analytics.logTutorial_Step(2);
	}

	/**
	 * One listener instance serves every CarNode, and other grid nodes get none, so only car moves
	 * hide the hand and reschedule.
	 */
	private void registerForMoveCompletions() {
		GridNode.Listener listener = new GridNode.Listener() {
			public void gridNodeWillMove(GridNode node) {
				hideHand();
			}

			public void gridNodeDidMove(GridNode node) {

				// The earlier pending hint is cancelled so the old and new ones don't both fire;
				// displayNextMove then runs 0.25 s after the move.
				if (displayMoveAction != null) {
					displayMoveAction.cancel();
				}
				displayMoveAction = new SequenceAction(new WaitAction(.25f),
						new CallFunctionAction(new Runnable() {
							public void run() {
								displayNextMove();
							}
						}));
				addAction(displayMoveAction);
			}
		};

		for (GridNode node : game.gridNodes()) {
			if (node instanceof CarNode) {
				node.addListener(listener);
			}
		}
	}

	/**
	 * Returns while a node is moving, because gridNodeDidMove reschedules once the move ends.
	 * Otherwise it shows the best move, or the main car heading to the exit when checkForWin
	 * holds, then polls again after 2.5 s, or after 1 s if nothing was shown.
	 */
	private void displayNextMove() {
		if (game.isMovingNode()) {
			return;
		}

		float waitTime = 1;

		Object[] bestMove = game.findNextBestMove();
		if (bestMove != null) {
			GridNode node = (GridNode) bestMove[0];

			Rect endCoverage = new Rect.Int();
			endCoverage.setSize(node.getCoverage().getSize());
			endCoverage.setPosition((Point) bestMove[1]);
			Rect startCoverage = new Rect.Int();
			startCoverage.set(node.getCoverage());
			displayHand(startCoverage, endCoverage);
			waitTime = 2.5f;
		} else {
			if (game.checkForWin()) {
				GridNode node = game.getMainCar();
				displayHand(node.getCoverage(), game.getExitNode().getCoverage());
				waitTime = 2.5f;
			}
		}
		CallFunctionAction action = new CallFunctionAction(new Runnable() {
			public void run() {
				// The field is cleared before the recursive call, so that call finds nothing to
				// cancel and only installs the next action.
				displayMoveAction = null;
				displayNextMove();
			}
		});
		if (displayMoveAction != null) {
			displayMoveAction.cancel();
		}
		displayMoveAction = new SequenceAction(new WaitAction(waitTime), action);
		addAction(displayMoveAction);
	}

	/**
	 * Also drops the pending hint, so no hand reappears until a completed move schedules one.
	 */
	public void hideHand() {
		super.hideHand();
		if (displayMoveAction != null) {
			displayMoveAction.cancel();
			displayMoveAction = null;
		}
	}

	public void displayHandForWin() {
	}

	private Action displayMoveAction;
}
