/*
 * Hosts one puzzle board with an optional HUD and banner ad, and loops an ambience sound while the
 * scene is on screen. prepareToShow decides whether to merge a saved game, keep the puzzle in
 * progress, or end the statistics game and load the puzzle fresh. Back and menu keys go to the
 * bank popup or the HUD menu. Between puzzles, input is blocked and an optional interstitial runs
 * before the next puzzle loads. A tutorial hand sprite animates from a car's cells to a target;
 * for the winning move it repeats on a timer until cancelled, tracked through the single
 * winMoveHelperAction field.
 */
package com.welronix.acestrafficpack_demobuynow;

import com.welronix.acestrafficpack_demobuynow.puzzles.PuzzlePack;
import com.welronix.acestrafficpack_demobuynow.puzzles.Statistics;
import com.welronix.marketingsauron.ads.AdPoint;
import com.welronix.marketingsauron.ads.AdPointDelegate;
import com.welronix.marketingsauron.ads.BannerAdPoint;
import com.welronix.system.Sound;
import com.welronix.ui.Scene;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Point;
import com.welronix.util.Rect;

public class GameScene extends Scene {

	public Board				game;

	/**
	 * Only created by setupHud when ads are shown, so it may be null.
	 */
	BannerAdPoint bannerAd;

	/**
	 * Stays null when the scene is built with doSetupHud false.
	 */
	protected HUDController	hud;

	private Sprite				hand;

	private Sound ambience;
	
    private static final float TIME_TO_DISPLAY_HINT = 3;
	private static final float RECURRING_TIME_TO_DISPLAY_HINT = 2f;
	
    /**
     * The one pending wait-then-show-hand action, or null; cancelHandForWin relies on it to stop
     * the repeating hint.
     */
    private Action winMoveHelperAction;
    
    public GameScene() {
    		this(true);
	}
    
    public GameScene(boolean doSetupHud) {
		TrafficPackApplication.getTrafficPackApplication().checkRemoveAds();
		game = new Board();
		addChild(game);
		if (doSetupHud) {
			setupHud();
		}
		ambience = Sound.getSoundNamed("ATP_ambience.ogg");
		ambience.setLoops(true);
	}
    
    protected void setupHud() {
		hud = new HUDController(game);
		hud.setPosition(getWidth() - hud.getWidth(), 0);
		addChild(hud);
		if (TrafficPackApplication.getTrafficPackApplication().shouldShowAds()) {
			bannerAd = new BannerAdPoint("gamescreen_banner", hud.getX(), 100);
			bannerAd.setDelegate(adClickListener);
			addChild(bannerAd.getView());
		}
    }

	public void prepareToShow(PuzzlePack pack, int puzzleIndex) {
		TrafficPackApplication app = TrafficPackApplication.getTrafficPackApplication();
		// A saved game is merged only when it matches the requested pack and index; on a mismatch
		// it is discarded and the puzzle starts fresh.
		if (app.loadedGame != null) {
			if (app.loadedGame.getCurrentPack() == pack && app.loadedGame.getCurrentPuzzleIndex() == puzzleIndex) {
				game.setPuzzle(pack, puzzleIndex);
				game.merge(app.loadedGame);
				app.loadedGame = null;
				hud.reloadInformation();
				// The counter jumps to the saved move count instead of animating to it.
				hud.moveCounter.jumpTo(Statistics.getCurrentGame().getMoves());
				return;
			} else {
				app.loadedGame = null;
			}
		} else if (game.getCurrentPack() == pack && game.getCurrentPuzzleIndex() == puzzleIndex && !game.isOver()
				&& Statistics.getCurrentGame() != null) {
			game.setupExitSign();
			return;
		}
		
		// Any running statistics game is closed before a new puzzle is loaded.
		if (Statistics.getCurrentGame() != null) {
			Statistics.endGame();
		}
		game.setPuzzle(pack, puzzleIndex);
		game.loadGridNodesForPuzzle();

	}

	/**
	 * Shows the puzzle of the given board, the saved game: resumed where resume is set, else
	 * started again without it.
	 */
	public void prepareToShow(boolean resume, Board savedGame) {
		// Clearing the application's loaded game keeps the first overload from merging the saved
		// state.
		if (!resume) {
			TrafficPackApplication.getTrafficPackApplication().loadedGame = null;
		}
		prepareToShow(savedGame.getCurrentPack(), savedGame.getCurrentPuzzleIndex());
	}

	@Override
	public boolean popScene() {
		// Back navigation runs the escape handling and returns false.
		escapePressed(null);
		return false;
	}
	
	@Override
	public boolean escapePressed(KeyEvent event) {
		if (BankScreen.getBankScreen().isShowing()) {
			BankScreen.getBankScreen().hideView(true);
		} else {
			hud.menuButtonTapped();
		}
		return true;
	}

	@Override
	public boolean menuPressed(KeyEvent event) {
		hud.menuButtonTapped();
		return true;
	}

	@Override
	public boolean trackballEvent(TrackballEvent message) {
		// Every trackball event is consumed and ignored.
		return true;
	}

	@Override
	public void sceneDidAppear(boolean animated) {
		super.sceneDidAppear(animated);
		if (bannerAd != null && TrafficPackApplication.getTrafficPackApplication().shouldShowAds()) {
			bannerAd.setViewOnScreen(true);
		}
		ambience.play();
	}

	@Override
	public void sceneWillDisappear(boolean animated) {
		super.sceneWillDisappear(animated);
		if (bannerAd != null) {
			bannerAd.setViewOnScreen(false);
		}
		ambience.stop();
	}

	public void moveToNextPuzzle(int nextAction) {
		switch (nextAction) {
			case 1:
				hud.menuButtonTapped();
				break;
			case 3:
				// If there is no next puzzle, nothing else happens; otherwise case 3 continues
				// into the default loading path.
				if (!game.gotoNextPuzzle()) {
					break;
				}
				// falls through to load the next puzzle
			default:
	            final Runnable moveOnAction = new Runnable() {
	                public void run() {
	                    // Only a run that finds input still disabled reloads the board, so a
	                    // second call after the first has re-enabled it does nothing.
	                    if (!game.isInteractionEnabled()) {
	                        game.setInteractionEnabled(true);
	                        game.loadGridNodesForPuzzle();
	                    }
	                }
	            };
				
	            // Input stays blocked until moveOnAction runs, whether straight away or after the
	            // interstitial ends.
	            game.setInteractionEnabled(false);
	            if (TrafficPackApplication.getTrafficPackApplication().shouldShowAds()) {
	            		TrafficPackApplication.getTrafficPackApplication().showBetweenLevelsInterstitial(new TrafficPackApplication.InterstitialOverListener() {
						public void interstitialOver(boolean stillShowing) {
							if (stillShowing) {
								Analytics.logGameScreenShown();
							}
							moveOnAction.run();
						}
					});
	            } else {
	            	moveOnAction.run();
	            }
	            break;
		}
	}

	@Override
	public void pause() {
		// Pausing and resuming the board only applies to the scene the application currently
		// treats as its game scene.
		if (this == TrafficPackApplication.getTrafficPackApplication().getGameScene()) {
			game.pause();
		}
	}

	@Override
	public void resume() {
		if (this == TrafficPackApplication.getTrafficPackApplication().getGameScene()) {
			game.resume();
			
			if (game.isExitAnimating()) {
				game.setupExitSign();
			}
		}
	}
	
	@Override
	public void update(float updateTick) {
		super.update(updateTick);
		
		// Play time accumulates only while the board is not paused.
		if (!game.isPaused()) {
			Statistics.Game gameStats = Statistics.getCurrentGame();
			if (gameStats != null) {
				gameStats.updateTime(updateTick);
			}
		}
	}
	
	private Sprite getHand() {
		if (hand == null) {
			hand = new Sprite("tutorial_hand.ctx");
			// The sprite is positioned by a point 8.5% up its height rather than by its center.
			hand.setAnchorPoint(0.5f, 0.085f);
		}
		return hand;
	}
	
	/**
	 * For a rect at (2, 3) of size 2 by 1 this gives (3, 3.5).
	 */
	private static Point getCenter(Rect rect) {
		Point toReturn = new Point.Float();
		toReturn.setX(rect.getXf() + (rect.getWidthf() * 0.5f));
		toReturn.setY(rect.getYf() + (rect.getHeightf() * 0.5f));
		return toReturn;
	}
	
	public void displayHand(Rect startLocationInCarSpace, Rect endLocationInCarSpace) {
		// Cell-space centers become board coordinates, then points in this scene.
		Point fingerStartingPointInCarView = View.convertPoint(game.getGridNodeView(), this, game.convertGridPointToCoordinates(getCenter(startLocationInCarSpace)),
				new Point.Int(0, 0));
		Point fingerEndingPointInCarView = View.convertPoint(game.getGridNodeView(), this, game.convertGridPointToCoordinates(getCenter(endLocationInCarSpace)),
				new Point.Int(0, 0));
		
		Sprite handObject = getHand();
		// Clearing old actions and resetting opacity to 1 undoes any earlier animation that was
		// halted partway or had faded the hand out.
		handObject.removeAllActions();
		addChild(handObject);
		handObject.setOpacity(1.0f);
		handObject.setPosition(fingerStartingPointInCarView);
		// The hand moves for 0.67 s, fades for 0.17 s, then removes itself from the scene.
		handObject.addAction(new SequenceAction(new MoveAction(0.67f, handObject, fingerStartingPointInCarView,
				fingerEndingPointInCarView), new FadeToAction(0.17f, handObject, 0.0f), new CommonAction.RemoveFromParentAction(
				handObject)));
	}
	
	public void hideHand() {
		if (hand != null) {
			hand.cancelAllActions();
			hand.removeFromParent();
		}
	}
	
	public void displayHandForWin() {
		displayHandForWin(TIME_TO_DISPLAY_HINT);
	}
	
	/**
	 * Shows the hand from the main car to the exit after the delay, then reschedules itself every
	 * 2 s. Cancelling first keeps at most one pending hint.
	 */
	private void displayHandForWin(float delay) {
		Runnable displayHand = new Runnable() {
			public void run() {
				// Cleared before rescheduling so the cancel inside the recursive call has nothing
				// stale to cancel.
				winMoveHelperAction = null;
				displayHand(game.getMainCar().getCoverage(), game.getExitNode().getCoverage());
				displayHandForWin(RECURRING_TIME_TO_DISPLAY_HINT);
			}
		};
		
		cancelHandForWin();									
		winMoveHelperAction = new SequenceAction(new WaitAction(delay), new CallFunctionAction(displayHand));
		addAction(winMoveHelperAction);
	}
	
	public void cancelHandForWin() {
		if (winMoveHelperAction != null) {
			winMoveHelperAction.cancel();
			winMoveHelperAction = null;
		}
	}
	
	public void centerDialogInBoardSpace(View view) {
		View centerView = game.getGridNodeView();
		Rect bounds = new Rect.Int(new Point.Int(0, 0), centerView.getSize());
		Rect centerSpace = View.convertRect(centerView, this, bounds, new Rect.Int());
		
		positionViewInFrame(view, centerSpace);
	}
	
	private void positionViewInFrame(View view, Rect frame) {
		// Only x is clamped at 0: a 400 wide view in a 300 wide frame at x 10 would get -40, so it
		// is placed at 0.
		view.setX(Math.max(0, ((frame.getWidth() - view.getWidth()) / 2) + frame.getX()));
		view.setY(((frame.getHeight() - view.getHeight()) / 2) + frame.getY());
	}
	
	private AdPointDelegate adClickListener = new AdPointDelegate() {
		public void adDidReceiveAd(AdPoint point) {
			Analytics.logShowBannerAd(point.getCurrentAdType());
		}

		public boolean adShouldKeepTryingToGetAdAfterDelay(AdPoint point, float[] timeToDelayInSecondsInArray) {
			// Always asks the ad point to keep retrying after a failure.
			return true;
		}

		public void adClicked(AdPoint point) {
			Analytics.logAdClicked();
		}

		public void adWillShowModalView(AdPoint point) {
		}
		public void adDidShowModalView(AdPoint point) {
		}
		public void adWillHideModalView(AdPoint point) {
		}
		public void adDidHideModalView(AdPoint point) {
			Analytics.logReturnFromAd();
		}
	};
}
