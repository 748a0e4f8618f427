/*
 * Builds the main menu from the "main menu" layout, routes every button to one click listener
 * keyed by enum ordinal, and animates the menu in and out. Clicks are dropped while the inbox,
 * bank, pack-select or level-select screen is showing. PLAY opens pack selection, then level
 * selection, and finally doPlay pushes a tutorial or the game scene through the shared packToPlay
 * and puzzleToPlay fields. LEADERBOARDS and INFO first run animateOut and then push a submenu
 * through ActionRunnable. animateIn and animateOut both disable interaction on the owning scene
 * and enable it again only after waiting for the longest remaining action anywhere in the menu's
 * node tree.
 */
package com.welronix.acestrafficpack_demobuynow.Menus;

import android.util.FloatMath;

import com.welronix.acestrafficpack_demobuynow.Analytics;
import com.welronix.acestrafficpack_demobuynow.BankScreen;
import com.welronix.acestrafficpack_demobuynow.GameScene;
import com.welronix.acestrafficpack_demobuynow.LayoutView;
import com.welronix.acestrafficpack_demobuynow.LevelSelectScreen;
import com.welronix.acestrafficpack_demobuynow.NewMainScene;
import com.welronix.acestrafficpack_demobuynow.PackSelectScreen;
import com.welronix.acestrafficpack_demobuynow.ScaleButton;
import com.welronix.acestrafficpack_demobuynow.TrafficPackApplication;
import com.welronix.acestrafficpack_demobuynow.puzzles.PuzzlePack;
import com.welronix.acestrafficpack_demobuynow.tutorials.LevelOneTutorialScene;
import com.welronix.acestrafficpack_demobuynow.tutorials.LevelTwoTutorialScene;
import com.welronix.marketingsauron.ads.InterstitialAdPoint;
import com.welronix.marketingsauron.inbox.AlertNumber;
import com.welronix.marketingsauron.inbox.InboxManager;
import com.welronix.system.Sound;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.BezierAction;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.DistortTimeAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.RepeatForeverAction;
import com.welronix.ui.action.RotationAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.node.Label;
import com.welronix.util.Point;

import java.util.Vector;

public class NewMainMenu extends LayoutView {

	/**
	 * Hosting scene: its interaction is switched off and on around animations, it replays music on
	 * sound toggles, and doPlay acts only while it is the current scene.
	 */
	private NewMainScene owner;
	
	/**
	 * Layout position of the rate view, captured in the constructor; animateRateIn moves back to
	 * it and animateRateOut resets to it after hiding.
	 */
	private int defaultRateX, defaultRateY;
	
	/**
	 * Each constant's ordinal becomes its button's tag, and the listener maps a tag back with
	 * values()[tag], so the constant order is the lookup key. name is the layout view name. The
	 * one-argument constructor sets animateBouncing to true, which gives those buttons
	 * scaleButtonIn/Out; the others get their own animations (post bounces or the rate view).
	 */
	private enum MainMenuButton {
		PLAY("play", false), LEADERBOARDS("leaderboards", false), MORE_GAMES("more games", false), TWITTER("twitter"), FACEBOOK("facebook"), INBOX("inbox"), SOUND("sound"), RATE("rate", false), INFO("info");
		
		private final String name;
		private boolean animateBouncing;
		
		private MainMenuButton(String name) {
			this(name,true);
		}
		
		private MainMenuButton(String name, boolean animateBouncing) {
			this.name = name;
			this.animateBouncing = animateBouncing;
		}
	}
	
	/**
	 * One shared instance: setAction overwrites the pending button, and animateOut's
	 * removeAllActions drops any earlier pending run, so only the latest LEADERBOARDS/INFO click
	 * is acted on.
	 */
	private ActionRunnable runAfterAnimation = new ActionRunnable();
	/**
	 * Created only when the app has rating enabled; it stays null otherwise, and animateIn checks
	 * for that.
	 */
	private InterstitialAdPoint rateMePopup;
	
	private Button.Listener listener = new Button.Listener() {
		@Override
		public void buttonClicked(Button button) {
			// While any overlay screen is up, clicks are ignored entirely.
			if (!InboxManager.getSharedManager().isInboxShowing() && !BankScreen.getBankScreen().isShowing() && !PackSelectScreen.isPackSelectScreenVisible() && !LevelSelectScreen.isLevelSelectScreenShowing()) {
				// The tag was set to the enum ordinal when listeners were attached in the
				// constructor.
				MainMenuButton enumButton = MainMenuButton.values()[button.tag];
				switch (enumButton) {
				case MORE_GAMES :
					Analytics.logMainMenu_MoreGames();
					TrafficPackApplication.getTrafficPackApplication().gotoMCG();
					break;
				case TWITTER :
					Analytics.logMainMenu_Twitter();
					TrafficPackApplication.getTrafficPackApplication().gotoURL("http://www.games.example/redir/acestrafficpack_android_twitter.html");
					break;
				case FACEBOOK : 
					Analytics.logMainMenu_Facebook();
					TrafficPackApplication.getTrafficPackApplication().gotoURL("http://www.games.example/redir/acestrafficpack_android_facebook.html");
					break;
				case INBOX :
					Analytics.logMainMenu_Inbox();
					InboxManager.getSharedManager().showInbox();
					break;
				case SOUND :
					// The sound button toggles, so its selected state becomes the new sound
					// setting; playMusic runs afterwards so the music follows the change.
					Sound.setSoundsEnabled(button.isSelected());
					if (Sound.getSoundsEnabled()) {
						Analytics.logMainMenu_SoundOn();
					} else {
						Analytics.logMainMenu_SoundOff();
					}
					owner.playMusic();
					break;
				case RATE :
					Analytics.logMainMenu_Rate();
					if (TrafficPackApplication.getTrafficPackApplication().hasRate()) {
						TrafficPackApplication.getTrafficPackApplication().gotoRate();
						// The button is hidden only after the rate page was actually opened.
						button.setVisible(false);
					}
					break;
				case PLAY :
					Analytics.logMainMenu_Play();
					play();
					break;
				// Reached by LEADERBOARDS and INFO: the menu animates out first, and the submenu
				// is pushed when the exit sequence calls the runnable.
				default :
					animateOut(runAfterAnimation.setAction(enumButton));
					break;
				}
			}
		}
	};
	
	/**
	 * Slides the panel in from the right, holds it for 1.67 s, eases it back offscreen, hides it,
	 * and restores its layout position. Meanwhile the flash fades in and out, and the number
	 * counts up from "+0" to "+amount" over 1.25 s on a distorted time curve.
	 */
	public static void animateDailyReward(final LayoutView dailyAward, int amount) {
		// Completes any earlier run first so that repeated rewards don't stack their movements.
		dailyAward.finishAllActions();
		dailyAward.setVisible(true);
		int parentWidth = 0;
		Node parentView = dailyAward.getParentNode();
		if (parentView instanceof View) {
			parentWidth = ((View)parentView).getWidth();
		}
		// Offscreen x is the panel width plus the parent width, or just the panel width if the
		// parent isn't a View; y is kept.
		Point.Int offscreen = new Point.Int(dailyAward.getWidth()+parentWidth, dailyAward.getY());
		dailyAward.addAction(new SequenceAction(new MoveAction(0.367f, dailyAward, new Point.Int(-dailyAward.getWidth(), 0), new Point.Int((int)(-dailyAward.getWidth()*0.92f),0), true), new WaitAction(1.67f), DistortTimeAction.easeIn(new MoveAction(0.4f, dailyAward, offscreen)), new CommonAction.ChangeVisibilityAction(dailyAward, false), new MoveAction(0f, dailyAward, dailyAward.getPosition())));
		
		dailyAward.setPosition(offscreen);
		
		// Flash
		View flash = dailyAward.getView("flash");
		flash.setOpacity(0f);
		flash.addAction(new SequenceAction(new FadeToAction(0.3f, flash, 1f), new FadeToAction(0.567f, flash, 0f)));
		
		// Number text
		final Label number = (Label)dailyAward.getView("number");
		
		number.setText("+0");
		number.addAction(new DistortTimeAction(1.25f, new BezierAction(1.25f, new float[][]{{0f, amount}}) {
			
			@Override
			protected void update(float[] values) {
				// Values are truncated to int, so for amount 50 the text steps through whole
				// numbers up to "+50".
				number.setText("+"+((int)values[0]));
			}
			
			@Override
			public Action deepCopy() {
				return null;
			}
		}, new float[]{0f, 1.21875f, 1.2375f, 1.25f}));
	}
	
	public void showDailyReward(int amount) {
		LayoutView dailyAward = getLayoutView("daily award");
		animateDailyReward(dailyAward, amount);
	}
	
	/**
	 * Each button is looked up on the menu first and, if the menu doesn't hold it, on the "post"
	 * sub-layout, always with its ordinal as tag.
	 */
	public NewMainMenu(NewMainScene owner) {
		super("main menu");
		
		this.owner = owner;
		
		LayoutView post = getLayoutView("post");
		post.sizeToFit();
		
		for (MainMenuButton b : MainMenuButton.values()) {
			if (!addButtonListener(b.name, listener, b.ordinal())) {
				post.addButtonListener(b.name, listener, b.ordinal());
			}
		}
		
		Button soundButton = getButton("sound");
		if (soundButton != null) {
			// Toggle behaviour
			soundButton.setBehavior(1);
			soundButton.setSelected(Sound.getSoundsEnabled());
		}
		
		TrafficPackApplication app = TrafficPackApplication.getTrafficPackApplication();
		if (!app.hasInbox()) {
			getView("inbox").removeFromParent();
		} else {
			View inbox = getView("inbox");
			AlertNumber inboxCount = new AlertNumber();
			// Places the badge by its (0.85, 0.15) anchor at the inbox's top-right corner, then
			// switches to a zero anchor and re-applies the resulting coordinates.
			inboxCount.setAnchorPoint(0.85f, 0.15f);
			inboxCount.setPosition(inbox.getWidth(), 0);
			inboxCount.setAnchorPoint(0f, 0f);
			inboxCount.setPosition(inboxCount.getX(), inboxCount.getY());
			inbox.addChild(inboxCount);
		}
		
		if (!app.hasMCG()) {
			getView("more games").removeFromParent();
		}
		
		View rate = getView("rate");
		// The rate view stays hidden until animateRateIn shows it; its layout position is stored
		// first.
		rate.setVisible(false);
		defaultRateX = rate.getX();
		defaultRateY = rate.getY();
		
		getLayoutView("daily award").setVisible(false);
		
		if (app.shouldShowAds()) {
			soundButton.setVisible(false);
		}
		
		// Requesting the interstitial early lets it be ready by the time animateIn finishes.
		if (TrafficPackApplication.getTrafficPackApplication().hasRate()) {
			rateMePopup = new InterstitialAdPoint("rate_interstitial");
			rateMePopup.requestInterstitialAd();
		}
	}
	
	@Override
	protected View createItem(String type, LayoutDictionary item) {
		View view = null;
		if (type.equals("ScaleButton")) {
			view = new ScaleButton(getExistingStyle(item));
			view.setAnchorPoint(0.5f, 0.5f);
		}
		return view;
	}
	
	/**
	 * Set by the pack and level callbacks in play() and read by doPlay, so doPlay needs both to be
	 * set first.
	 */
	private PuzzlePack packToPlay = null;
	private int puzzleToPlay = 0;
	
	/**
	 * Starts an exit via animateOut(null) and finishes the menu's own pending actions. It then
	 * queues animateIn after the given delay in seconds.
	 */
	public void animateInAfter(final float delay) {
		animateOut(null);
		
		owner.setInteractionEnabled(false);
		finishAllActions();
		addAction(new SequenceAction(new WaitAction(delay), new CallFunctionAction(new Runnable() {
			
			@Override
			public void run() {
				animateIn();
			}
		})));
	}
	
	/**
	 * Recursive maximum over the subtree; for example, a root at 0.2 s with a child at 0.5 s and a
	 * grandchild at 0.9 s gives 0.9 s.
	 */
	private static float getLongestRemainingActionTime(Node root) {
		float longest = root.getLongestRemainingActionTime();
		for (Object child : root.getChildrenNodes()) {
			float childTime = getLongestRemainingActionTime(((Node)child));
			if (childTime>longest) {
				longest = childTime;
			}
		}
		return longest;
	}
	
	public void animateIn() {
		// Clears a pending exit sequence so it cannot hide the menu after it has been shown again.
		removeAllActions();
		// Stop interaction until animation completes
		owner.setInteractionEnabled(false);
		
		setVisible(true);
		
		LayoutView post = getLayoutView("post");
		post.finishActions();
		post.setVisible(true);
		// The target position is read before setY moves the post, so the eased move ends at its
		// layout position.
		post.addAction(DistortTimeAction.easeOut(new MoveAction(0.43f, post, new Point.Float(post.getX(), -getHeight()*0.125f), post.getPosition(), false)));
		post.setY(getHeight());
		
		// Start waits are staggered at 0.1, 0.15 and 0.2 s so the three buttons bounce in one
		// after another.
		animateBounceButton(post, MainMenuButton.PLAY, 0.2f, 0.1f, 0.33333334f, 0.23333333f, true);
		animateBounceButton(post, MainMenuButton.LEADERBOARDS, 0.2f, 0.15f, 0.26666668f, 0.23333333f, true);
		animateBounceButton(post, MainMenuButton.MORE_GAMES, 0.2f, 0.2f, 0.2f, 0.23333333f, true);
		animateRateIn();

		View moneyBox = getView("money box");
		moneyBox.finishActions();
		moneyBox.setVisible(true);
		// Same capture-before-move pattern: the money box starts just past the right edge and
		// eases back to its layout spot.
		moneyBox.addAction(new SequenceAction(new WaitAction(0.167f), DistortTimeAction.easeOut(new MoveAction(0.3f, moneyBox, moneyBox.getPosition()))));
		moneyBox.setX(getWidth()+moneyBox.getWidth()*moneyBox.getAnchorX());
		
		for (MainMenuButton b : MainMenuButton.values()) {
			if (b.animateBouncing) {
				ScaleButton button = getScaleButton(b.name);
				if (button!=null) {
					button.scaleButtonIn(this);
				}
			}
		}
		
		// The longest remaining time is computed when this runnable runs, after all the entrance
		// actions above were added. Then interaction is enabled again and the rate interstitial is
		// shown if ready, otherwise requested again.
		Director.runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				NewMainMenu.this.addAction(new SequenceAction(new WaitAction(getLongestRemainingActionTime(NewMainMenu.this)), new CommonAction.ChangeEnabledAction(owner, true), new CallFunctionAction(new Runnable() {
					
					@Override
					public void run() {
						if (rateMePopup != null) {
							if (rateMePopup.isInterstitialAdReady()) {
								rateMePopup.showInterstitialAd(null);
							} else {
								rateMePopup.requestInterstitialAd();
							}
						}
					}
				})));
			}
		});
	}
	
	/**
	 * Only when the app wants the rate button shown: after 0.733 s the rate view moves in for
	 * 0.133 s, wobbles around its resting angle, and then starts a repeating eased wiggle.
	 */
	private void animateRateIn() {
		if(TrafficPackApplication.getTrafficPackApplication().shouldShowRateButton()) {
			final View rate = getView("rate");
			rate.finishAllActions();
			rate.setVisible(true);
			
			// Starting position
			final float angle = rate.getRotation();

			final float angleWobble = 0.1f;
			final int wobbleCount = 3;
			final float wobbleTime = 0.167f;
			// 0.167 s spread over 3 wobbles gives about 0.0557 s per wobble, with each half-swing
			// taking half of that.
			final float timePerWobble = wobbleTime/wobbleCount;
			
			Vector<RotationAction> wobbles = new Vector<RotationAction>();
			
			float currentAngle = angle-angleWobble;
			for (int i=0; i<wobbleCount; i++) {
				// The squared depth shrinks each swing. Amplitudes are 0.1, about 0.044 and about
				// 0.011 radians. From angle-0.1 the swings reach angle+0.1, angle-0.011 and
				// angle-0.078, each returning to angle-0.1.
				float waveDepth = (wobbleCount-i)/((float)wobbleCount);
				waveDepth = waveDepth*waveDepth;
				float tempAngleWobble = angleWobble*waveDepth;
				// Array elements evaluate left to right, so the first value is the old angle and
				// the second is the angle after the compound assignment.
				wobbles.add(new RotationAction(rate, new float[][]{{currentAngle, (currentAngle+=tempAngleWobble*2)}}, timePerWobble/2));
				wobbles.add(new RotationAction(rate, new float[][]{{currentAngle, (currentAngle-=tempAngleWobble*2)}}, timePerWobble/2));
			}
			// The last segment turns from angle-0.1 back to the resting angle in a third of a
			// wobble.
			wobbles.add(new RotationAction(rate, new float[][]{{currentAngle, angle}}, timePerWobble/3));
			
			WaitAction wait = new WaitAction(0.733f);
			
			Point.Int endPos = new Point.Int(defaultRateX, defaultRateY);
			MoveAction move = new MoveAction(0.133f, rate, endPos);
			final SequenceAction wobble = new SequenceAction(wobbles);
			final CallFunctionAction pointyWings = new CallFunctionAction(new Runnable() {
				
				@Override
				public void run() {
					float wiggleSpeed = 1.267f;
					// Wiggle amplitude is 9.75% of the view width, split along the view's tilt by
					// cos and sin of the resting angle.
					float wiggleMax = 0.0975f*rate.getWidth();
					final float TX = 0.0f, offset = 0.0f, TY = 0.0f;
					
					float sin = FloatMath.sin(angle);
					float cos = FloatMath.cos(angle);
					
					MoveAction wiggleAction = new MoveAction(wiggleSpeed, rate, new float[][]{{TX, cos*wiggleMax, offset},{TY, sin*wiggleMax, offset}}, true, true) {
						
						@Override
						public void update(float[] values) {
							((View)node).setPosition(values[0], values[1]);
						}
					};
					
					// The repeating wiggle is added to the menu node itself.
					addAction(new RepeatForeverAction(DistortTimeAction.easeInEaseOut(wiggleAction)));
				}
			});
			
			rate.addAction(new SequenceAction(wait, move, wobble, pointyWings));
			// Shifts left by rectX plus width and moves vertically along the tilt line. With rectX
			// 100, width 50 and angle 0.1, the offset is x -150, y ≈ -15.05.
			float x = -(rate.getRectX()+rate.getWidth());
			float y = (float)(Math.tan(angle)*x);
			rate.setPosition(rate.getX()+x, rate.getY()+y);
		}
	}
	
	/**
	 * Does nothing unless the post holds a ScaleButton with that name.
	 */
	private void animateBounceButton(LayoutView post, MainMenuButton buttonType, float waitTime, float distanceFactor, float bounceUpTime, float bounceDownTime, boolean doRotation) {
		Button normalButton = post.getButton(buttonType.name);
		if (normalButton instanceof ScaleButton) {
			ScaleButton button = (ScaleButton) normalButton;
			button.bounceButtonIn(waitTime, distanceFactor, bounceUpTime, bounceDownTime, doRotation);
		}
	}
	
	/**
	 * Runs the exit: post, buttons, rate view and money box leave. After the longest remaining
	 * action plus 0.067 s, the runnable runs, interaction is enabled again and the menu is hidden.
	 */
	public void animateOut(final Runnable runnable) {
		removeAllActions();
		
		owner.setInteractionEnabled(false);
		
		LayoutView post = getLayoutView("post");
		post.finishActions();
		// Waits 0.5 s, then drops the post by the remaining screen height while rotating it to
		// -0.2. It then hides it and restores the captured position and zero rotation for the next
		// entrance.
		post.addAction(new SequenceAction(
				new WaitAction(0.5f), 
				new CompositeAction(
						new MoveAction(0.33f, post, new Point.Int(-60, getHeight()-post.getY()), true),
						new RotationAction(post, -0.2f, 0.3f)), 
				new CommonAction.ChangeVisibilityAction(post, false),
				new MoveAction(0f, post, post.getPosition()),
				new RotationAction(post, 0f, 0f)));
		float speed = 0.25f;
		// The reverse stagger (0, 0.17, 0.37 s) makes the buttons leave in the opposite order from
		// how they entered.
		animateBounceButton(post, MainMenuButton.MORE_GAMES, 0, 0.15f, speed, speed, false);
		animateBounceButton(post, MainMenuButton.LEADERBOARDS, 0.17f, 0.1f, speed, speed, false);
		animateBounceButton(post, MainMenuButton.PLAY, 0.37f, 0.15f, speed, speed, false);
		animateRateOut();

		View moneyBox = getView("money box");
		moneyBox.finishActions();
		moneyBox.addAction(new SequenceAction(new WaitAction(0.367f), DistortTimeAction.easeIn(new MoveAction(0.3f, moneyBox, new Point.Int((int)(getWidth()+moneyBox.getWidth()*moneyBox.getAnchorX()), moneyBox.getY()))), new CommonAction.ChangeVisibilityAction(moneyBox, false), new MoveAction(0f, moneyBox, moneyBox.getPosition())));
	
		for (MainMenuButton b : MainMenuButton.values()) {
			if (b.animateBouncing) {
				ScaleButton button = getScaleButton(b.name);
				if (button!=null) {
					button.scaleButtonOut(this);
				}
			}
		}
		
		// A null runnable becomes a no-op so the closing sequence has a fixed shape.
		Runnable runnable1 = runnable;
		if (runnable1 == null) {
			runnable1 = new Runnable() {
				
				@Override
				public void run() {}
			};
		}
		
		addAction(new SequenceAction(new WaitAction(getLongestRemainingActionTime(this)+0.067f), new CallFunctionAction(runnable1), new CommonAction.ChangeEnabledAction(owner, true), new CommonAction.ChangeVisibilityAction(NewMainMenu.this, false)));
	}
	
	private void animateRateOut() {
		final View rate = getView("rate");
		// An already hidden rate view gets no exit animation.
		if (rate.isVisible()) {
			rate.addAction(new SequenceAction(new WaitAction(0.567f), new CallFunctionAction(new Runnable() {
				
				private boolean inAnimation = true;
				
				@Override
				public void run() {
					// The first call re-posts this same runnable to the main thread once; the
					// second call finishes the rate's actions and starts the drop-and-hide
					// sequence.
					if (inAnimation) {
						inAnimation = false;
						Director.runOnMainThread(this);
					} else {
						rate.finishAllActions();
						rate.addAction(new SequenceAction(
								DistortTimeAction.easeIn(new MoveAction(0.333f, rate, new Point.Int(0, getHeight()-rate.getY()), true)), 
								new CommonAction.ChangeVisibilityAction(rate, false),
								new MoveAction(0f, rate, new Point.Int(defaultRateX, defaultRateY))));
					}
				}
			})));
		}
	}
	
	/**
	 * Returns null when the named button is missing or isn't a ScaleButton.
	 */
	public ScaleButton getScaleButton(String name) {
		Button b = getButton(name);
		if (b instanceof ScaleButton) {
			b = (ScaleButton)b;
		} else {
			b = null;
		}
		return (ScaleButton)b;
	}
	
	private void doPlay() {
		// Acts only while the menu's scene is on top, so a level chosen after another scene was
		// pushed is ignored.
		if (Director.getCurrentScene() == owner) {
			// Pack 0, puzzle 0 always opens the first tutorial. Pack 0, puzzle 1 opens the second
			// tutorial until it has been finished. Anything else prepares the shared game scene,
			// pushes it and resumes its game.
			if (packToPlay.getPackIndex() == 0 && puzzleToPlay == 0) {
				Director.pushScene(new LevelOneTutorialScene());
			} else if (packToPlay.getPackIndex() == 0 && puzzleToPlay == 1 && !LevelTwoTutorialScene.didFinish()) {
				Director.pushScene(new LevelTwoTutorialScene());
			} else {
				TrafficPackApplication atp = TrafficPackApplication.getTrafficPackApplication();
				GameScene gameScene = atp.getGameScene();
				gameScene.prepareToShow(packToPlay, puzzleToPlay);
				Analytics.logGameScreenShown();
				Director.pushScene(gameScene);
				gameScene.game.resume();
			}
		}
	}
	
	private void play() {
		final PackSelectScreen screen = PackSelectScreen.getPackSelectScreen();
		// Chains pack selection into level selection; the chosen pack and level are stored in the
		// fields before doPlay reads them.
		screen.setRunOnPackSelectedListener(new PackSelectScreen.Listener() {
			
			@Override
			public void packSelected(PuzzlePack pack) {
				packToPlay = pack;
				Analytics.logSelectPack_Chosen(packToPlay);
				final LevelSelectScreen levelScreen = new LevelSelectScreen(screen, pack);
				levelScreen.setRunOnSelectedAction(new LevelSelectScreen.LevelSelectAction() {
					
					@Override
					public void levelSelected(int level) {
						puzzleToPlay = level;
						Analytics.logSelectLevel_Chosen(packToPlay, puzzleToPlay);
						doPlay();
					}
				});
				levelScreen.showView(owner);
			}
		});
		screen.showView(owner);
	}
	
   /**
    * Runs after the exit animation and checks the overlay screens again, since one may have opened
    * during the animation; only LEADERBOARDS and INFO push a menu.
    */
   private class ActionRunnable implements Runnable {
      private MainMenuButton action;

      public Runnable setAction(MainMenuButton action) {
         this.action = action;
         return this;
      }

      @Override
      public void run() {
    	  if (!InboxManager.getSharedManager().isInboxShowing() && !BankScreen.getBankScreen().isShowing() && !PackSelectScreen.isPackSelectScreenVisible() && !LevelSelectScreen.isLevelSelectScreenShowing()) {
	         switch (action) {
	         case LEADERBOARDS:
	            Analytics.logMainMenu_Leaderboards();
	            owner.pushMenu(new HighScoreTypeSelection(owner.getMenuView()), true);
	            break;
	         case INFO:
                Analytics.logMainMenu_Info();
                owner.pushMenu(new AboutMenu(owner.getMenuView()), true);
                break;
	         default:
	            break;
	         }
    	  }
      }
   }

}
