/*
 * Builds the main-menu scene from a cropped background, the main menu, music and a delayed
 * daily-reward check, and coordinates back navigation with the bank, level select and pack select
 * overlays. Back presses go through popScene, which closes one open overlay per press and only
 * then animates the menu out before the real pop. A grey background is created on first use and
 * cross-faded against the normal one, with greyBackgroundAnimating letting a later call reverse a
 * fade in progress. Music follows the scene's appear, disappear, pause and resume calls, all gated
 * by playMusic.
 */
package com.welronix.acestrafficpack_demobuynow;

import android.content.DialogInterface;

import com.welronix.acestrafficpack_demobuynow.Menus.HighScoreEntry;
import com.welronix.acestrafficpack_demobuynow.Menus.NewMainMenu;
import com.welronix.system.Image;
import com.welronix.system.Sound;
import com.welronix.ui.Director;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Menu;
import com.welronix.ui.node.Sprite;
import com.welronix.ui.scene.MenuScene;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.RGBAColor;

public class NewMainScene extends MenuScene {
	private Sprite background;
	private NewMainMenu mainMenu;
	private Sprite greyBackground;
	private boolean greyBackgroundAnimating;
	private boolean scenePopped;
	private boolean startup;
	
	private Sound music;
	/** The daily award's observer; the notification center holds it only weakly. */
	private Runnable dailyAwardListener;
	
	public NewMainScene() {
		Image i = Image.getImage("background.jpg");
        // If the screen is narrower than the image, only its rightmost screen-width strip is kept:
        // a 1024-wide image on an 800-wide screen gives offset 224, so columns 224 to 1023 remain.
        if (Director.screenSize.width < i.getWidth()) {
            int offset = i.getWidth() - Director.screenSize.width;

            i = i.getSubimage(offset, 0, Director.screenSize.width, Director.screenSize.height);
        }
		
		background = new Sprite(i);
		// Index 0 keeps the background behind the menu and the menu view.
		insertChild(background, 0);
		
		music = Sound.getSoundNamed("golly_gee2-02.ogg");

		mainMenu = new NewMainMenu(this);
		addChild(mainMenu);

		// startup is read only in menuAppearingWithName, so if the ROOT menu's appearance is
		// reported during this push, the menu is not animated in there; the animateInAfter call
		// below does it instead.
		startup = true;
		pushMenu(new Menu(getMenuView(), "ROOT", false), false);
		startup = false;
		
		listenForDailyAward();
		
		mainMenu.animateInAfter(0.25f);
	}
	
	private void listenForDailyAward() {
		// Registration happens only after the one-second wait, and assigning the runnable to
		// dailyAwardListener keeps it alive while it is registered.
		addAction(new SequenceAction(new WaitAction(1), new CallFunctionAction(dailyAwardListener = new Runnable() {
			@Override
			public void run() {
				NotificationCenter.getDefaultCenter().addObserver(this, "dailyRewardAvailable", "DailyRewardAvailableNotification", TapjoyInterface.getTapjoyInterface());
				// The immediate check covers a reward that became available before the observer
				// was added.
				if (TapjoyInterface.getTapjoyInterface().isDailyRewardAvailable()) {
					dailyRewardAvailable(null);
				}
			}
			
			// notification method
			void dailyRewardAvailable(Notification notification) {
				// Unregistering before receiving means each registration collects at most one
				// reward, even if more notifications arrive.
				NotificationCenter.getDefaultCenter().removeObserver(this, "DailyRewardAvailableNotification", null);
				int reward = TapjoyInterface.getTapjoyInterface().receiveDailyReward();
				if (reward > 0) {
					mainMenu.showDailyReward(reward);
				}
			}
		})));
	}
	
	@Override
	public void sceneWillAppear(boolean wasPushed) {
		super.sceneWillAppear(wasPushed);
		if (PackSelectScreen.isPackSelectScreenVisible()) {
			PackSelectScreen.getPackSelectScreen().updateStarCounts();
		}
		if (LevelSelectScreen.isLevelSelectScreenShowing()) {
			LevelSelectScreen.getCurrentLevelSelectScreen().updateStarCounts();
		}
	}
	
	@Override
	public void sceneDidAppear(boolean wasPushed) {
		Analytics.logMainMenuShown();
		super.sceneDidAppear(wasPushed);
		// The leaderboard prompt is shown only when the main menu itself is uncovered;
		// PackSelectScreen's hideView also calls it when that screen closes.
		if (!PackSelectScreen.isPackSelectScreenVisible() && !LevelSelectScreen.isLevelSelectScreenShowing()) {
			showSubmitHighScoreMessage();
		}
		playMusic();
	}
	
	@Override
	public void sceneWillDisappear(boolean wasPopped) {
		super.sceneWillDisappear(wasPopped);
		music.stop();
	}
	
	@Override
	public void pause() {
		music.pause();
	}
	@Override
	public void resume() {
		playMusic();
	}
	

	
	@Override
	protected boolean popScene() {
		// While the exit animation runs, further back presses are ignored.
		if (scenePopped) {
			return false;
		}

		// Each press closes at most one overlay, checked in the order bank, level select, pack
		// select, and the scene stays.
		if (BankScreen.getBankScreen().isShowing()) {
			BankScreen.getBankScreen().hideView(true);

			return false;
		}
		if (LevelSelectScreen.isLevelSelectScreenShowing()) {
			LevelSelectScreen.getCurrentLevelSelectScreen().hideView(true);
			return false;
		}
		if (PackSelectScreen.isPackSelectScreenVisible()) {
			PackSelectScreen.getPackSelectScreen().hideView(true);
			return false;
		}
		
		scenePopped = true;

		mainMenu.animateOut(new Runnable() {
			@Override
			public void run() {
				// The real pop happens only after the menu has animated out, and clearing
				// scenePopped afterwards lets a later back press work again.
				NewMainScene.super.popScene();
				scenePopped = false;
			}
		});
		// The fade lasts as long as the menu's remaining actions, so the screen turns black by the
		// time the pop runs.
		Director.fadeOut(mainMenu.getLongestRemainingActionTime(), RGBAColor.getBlackColor(), null);

		return true;
	}

	@Override
	public void menuAppearingWithName(String name) {
		if ("ROOT".equals(name)) {
			bringChildToFront(mainMenu);

			if (!startup)
				mainMenu.animateInAfter(0.25f);
		} else {
			bringChildToFront(getMenuView());
		}
	}

	public void makeGreyVisible(boolean animate) {
		if(greyBackground == null){
			//If the background doesn't exist yet, create it and know that we
			//aren't animating it quite yet.
			Image i = Image.getImage("background_grey.jpg");
	        if (Director.screenSize.width < i.getWidth()) {
	            int offset = i.getWidth() - Director.screenSize.width;
	            i = i.getSubimage(offset, 0, Director.screenSize.width, Director.screenSize.height);
	        }

			greyBackground = new Sprite(i);
			addChild(greyBackground);
			greyBackground.visible = false;
			greyBackground.setOpacity(0);
			greyBackgroundAnimating = false;
			// Sending grey to the back first and then the background leaves the normal background
			// at the very back, with grey just in front of it.
			sendChildToBack(greyBackground);
			sendChildToBack(background);
		}
		//Only act if the grey background isn't already fully visible (and settled)
		if(!greyBackground.visible || greyBackground.getOpacity() != 1 || greyBackgroundAnimating){	
			if(animate){
				greyBackgroundAnimating = true;
				// Removing actions also cancels the pending completion callback of an opposite
				// fade, which would otherwise flip visibility afterwards.
				greyBackground.removeAllActions();
				greyBackground.visible = true;
				FadeToAction a = new FadeToAction(0.5f, greyBackground, 1);
				CallFunctionAction af = new CallFunctionAction(new Runnable() {
					
					@Override
					public void run() {
						greyBackgroundAnimating = false;
						// The normal background is hidden only once grey fully covers it.
						background.visible = false;
					}
				});
				SequenceAction s = new SequenceAction(a, af);
				greyBackground.addAction(s);
			}
			//Without animation, make it fully visible right away.
			else{
				greyBackgroundAnimating = false;
				greyBackground.removeAllActions();
				greyBackground.visible = true;
				greyBackground.setOpacity(1);
				background.visible = false;
			}
			
			
		}

	}
	
	public void makeGreyHidden(boolean animate) {
		//If the grey background is visible
		if(greyBackground.visible || greyBackground.getOpacity() != 0 || greyBackgroundAnimating){
			if(animate){
				// The normal background is shown before the fade starts, so it shows through the
				// fading grey.
				background.visible = true;
				greyBackgroundAnimating = true;
				greyBackground.removeAllActions();
				FadeToAction a = new FadeToAction(0.5f, greyBackground, 0);
				CallFunctionAction af = new CallFunctionAction(new Runnable() {
					
					@Override
					public void run() {
						greyBackground.visible = false;
						greyBackgroundAnimating = false;
					}
				});
				SequenceAction s = new SequenceAction(a, af);
				greyBackground.addAction(s);
			}
			else{
				background.visible = true;
				greyBackgroundAnimating = false;
				greyBackground.removeAllActions();
				greyBackground.visible = false;
				greyBackground.setOpacity(0);
			}
			

		}
	}

	public void showSubmitHighScoreMessage() {
		if (TrafficPackApplication.needsToSubmit()) {
			Analytics.logShownSubmitToLeaderboardDialog();
			TrafficPackApplication.showNativeDialogOnMainThread(
				null, 
				"Would you like to submit to the leaderboards?",
				"Yes", "No", 
				new TrafficPackApplication.NativeDialogListener() {
					@Override
					public void buttonClicked(DialogInterface dialog,
							int which, String text) {
						Analytics.logSubmitToLeaderboard_Yes();
						// The high score entry menu is pushed only after the main menu has
						// animated out.
						mainMenu.animateOut(new Runnable() {
							@Override
							public void run() {
								HighScoreEntry hs = new HighScoreEntry(getMenuView());
								pushMenu(hs, true);
							}
						});
					}
				}, 
				new TrafficPackApplication.NativeDialogListener() {
					@Override
					public void buttonClicked(DialogInterface dialog,
							int which, String text) {
						Analytics.logSubmitToLeaderboard_No();
					}
				});
			// The flag is cleared as soon as the dialog is requested, whatever the answer, so the
			// prompt appears once each time a submit is needed.
			TrafficPackApplication.setUserSubmitFlag(false);
		}
	}

	public void playMusic() {
		// Checking the current scene keeps resume and sceneDidAppear from starting music while
		// another scene is on top.
		if (Director.getCurrentScene() == this && Sound.getSoundsEnabled()){
			music.play();
		}
	}
}
