/*
 * Runs the main menu screen. It sets a right-cropped background behind a dividing line and opens
 * on either the sound prompt or the main menu, chosen by a stored preference. A grey background,
 * created on first use, can be faded in over the normal one and back out. greyBackgroundAnimating
 * marks a fade in progress, so a later call cancels and redirects it. Each time the scene appears
 * it may offer high-score submission. The escape key can leave for the demo screen, and the menu
 * key returns to the main menu.
 */
package com.welronix.acestrafficpack_demobuynow;

import com.welronix.acestrafficpack_demobuynow.Menus.ATPMainMenu;
import com.welronix.acestrafficpack_demobuynow.Menus.ATPMenu;
import com.welronix.acestrafficpack_demobuynow.Menus.ATPSoundPrompt;
import com.welronix.acestrafficpack_demobuynow.Menus.DemoScreen;
import com.welronix.acestrafficpack_demobuynow.Menus.HighScoreEntry;
import com.welronix.system.Preferences;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.control.DialogView;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.ui.node.Sprite;
import com.welronix.ui.scene.MenuScene;
import com.welronix.util.Rect;

public class MainScene extends MenuScene {

	/**
	 * The normal backdrop. It is hidden once the grey backdrop fully covers it, and shown again
	 * before the grey one fades out.
	 */
	Sprite background;
	/**
	 * Stays null until makeGreyVisible first runs.
	 */
	Sprite greyBackground;

	/**
	 * True while a fade on greyBackground is running. The fade's end callback or an instant switch
	 * sets it false.
	 */
	boolean greyBackgroundAnimating;

	public MainScene()  {
		background = new Sprite("background.png");
		
		// The image's excess width over the screen. For example, a 960-wide image on an 800-wide
		// screen gives 160, so the image rect starts at x = 160.
		int cropWidth = background.getWidth() - Director.screenSize.width;
		if (cropWidth > 0) {
			background.setImageRect(new Rect.Int(cropWidth, 0, Director.screenSize.width, Director.screenSize.height));
		}
		
		addChild(background);
		// Sent to the back so the dividing line and menus draw over it.
		sendChildToBack(background);

		Sprite dividingLine = new Sprite("menu_border.png");
		dividingLine.setPosition(Layout.getDefaultProperties().getChildDictionary("menus.dividingLine", true).getPoint("position"));
		addChild(dividingLine);

		// When the preference is set, the sound prompt is pushed as the first menu instead of the
		// main menu.
		boolean promptForSoundSettings = Preferences.getSharedPreferences().getBoolean("SETTINGS_SOUND_PROMPT");
		if (promptForSoundSettings) {
			pushMenu(new ATPSoundPrompt(getMenuView()), true);
		} else {
			pushMenu(new ATPMainMenu(getMenuView()), true);
		}
	}

	/** Make the grey background visible */
	public void makeGreyVisible(boolean inAnimation) {
		// Built on first call only. Later calls reuse the same sprite.
		if (greyBackground == null) {
			greyBackground = new Sprite("background_grey.png");
			
			int cropWidth = greyBackground.getWidth() - Director.screenSize.width;
			if (cropWidth > 0) {
				greyBackground.setImageRect(new Rect.Int(cropWidth, 0, Director.screenSize.width, Director.screenSize.height));
			}
			
			addChild(greyBackground);
			// Starts hidden at opacity 0, so a fade-in starts from fully transparent.
			greyBackground.visible = false;
			greyBackground.setOpacity(0);
			this.greyBackgroundAnimating = false;
			// Sending the grey sprite back first and then the background leaves the background
			// behind the grey one.
			sendChildToBack(greyBackground);
			sendChildToBack(background);
		}
		// The branch also runs while a fade is in flight, even if the flags look finished, so an
		// unfinished fade-out gets replaced by a fade-in.
		if (!greyBackground.visible || (greyBackground.getOpacity() != 1.0f) || greyBackgroundAnimating) {
			if (inAnimation) {
				greyBackgroundAnimating = true;
				// Cancels any running fade so two fades never fight over the opacity.
				greyBackground.removeAllActions();
				greyBackground.visible = true;
				FadeToAction fadeOut = new FadeToAction(0.5f, greyBackground,1.0f);
				// Runs only after the 0.5 s fade to 1.0 ends; the normal background is hidden only
				// at that point, when nothing of it shows.
				CallFunctionAction call = new CallFunctionAction(new Runnable() { public void run() {greyBackgroundAnimating=false;
				background.visible=false;
				
				}});
				SequenceAction fade = new SequenceAction(fadeOut,call);
				
				greyBackground.addAction(fade);
			} else {
				greyBackgroundAnimating = false;
				greyBackground.removeAllActions();
				greyBackground.visible = true;
				greyBackground.setOpacity(1.0f);
				background.visible = false;
			}
		}
	}
	
	
	/** make the grey background hidden */
	public void makeGreyHidden(boolean inAnimation) {
		// greyBackground must already exist from a makeGreyVisible call; this method never creates
		// it.
		if (greyBackground.visible || (greyBackground.getOpacity() != 0.0f) || greyBackgroundAnimating) {
			if (inAnimation) {
				// The normal background is shown first, so it sits behind the grey one while the
				// grey one fades out.
				background.visible = true;
				greyBackgroundAnimating = true;
				greyBackground.removeAllActions();
				FadeToAction fadeOut = new FadeToAction(0.5f, greyBackground,0.0f);
				// Hiding the sprite and clearing the flag wait until opacity reaches 0.
				CallFunctionAction call = new CallFunctionAction(new Runnable() { public void run() {greyBackground.visible=false;greyBackgroundAnimating=false;}});
				SequenceAction fade = new SequenceAction(fadeOut,call);
				
				greyBackground.addAction(fade);
			} else {
				background.visible = true;
				greyBackgroundAnimating = false;
				greyBackground.removeAllActions();
				greyBackground.visible = false;
				greyBackground.setOpacity(0.0f);
			}
		}
	}

	public void showSubmitHighScoreMessage() {
		if (TrafficPackApplication.needsToSubmit()) {
			DialogView.DialogListener submitDialogListener = new DialogView.DialogListener() {
				@Override
				public void dialogComplete(DialogView dialog) {
					// Index 0 is "Yes", the first entry in the options array.
					if (dialog.getResponseIndex() == 0) {
						HighScoreEntry highScoreEntry  = new HighScoreEntry(getMenuView());
						pushMenu(highScoreEntry, true);
					}
				}
			};
			DialogView.ask(submitDialogListener, "Would you like to submit to the leaderboards?", new String[] {"Yes", "No"});
			// The flag is cleared in this call whatever the answer, so the question is not
			// repeated when the scene next appears.
			TrafficPackApplication.setUserSubmitFlag(false);
		}
	}

	@Override
	public void sceneDidAppear(boolean wasAnimated) {
		super.sceneDidAppear(wasAnimated);
		// The submission check runs on every appearance, not just the first.
		showSubmitHighScoreMessage();
	}

	public boolean trackballEvent(TrackballEvent trackballEvent) {
		// Every trackball event is reported as handled.
		return true;
	}

	@Override
	public boolean escapePressed(KeyEvent escape) {
		boolean handled = false;
		TrafficPackApplication mainApp = TrafficPackApplication.getTrafficPackApplication();
		// In demo mode, escape on the bottom-most menu replaces the scene with the demo screen.
		// Otherwise the base class handles escape.
		if (mainApp.demoMode && getMenuStack().size() == 1) {
			Director.replaceScene(new DemoScreen(true));
			handled = true;
		}
		if (!handled) {
			handled = super.escapePressed(escape);
		}
		return handled;
	}

	@Override
	public boolean menuPressed(KeyEvent keyEvent) {
		// The menu key always reports handled, even when no main menu is found on the stack.
		popToMainMenu(true);
		return true;
	}
	
	public void popToMainMenu(boolean animated) {
		if (getMenuStackSize() > 0) {
			// Stack entries are cast to ATPMenu. The main menu is searched for at index 0 only,
			// then at index 1.
			ATPMenu bottomMenu = (ATPMenu) getMenuAtIndex(0);
			if (bottomMenu instanceof ATPMainMenu) {
				popToMenu(bottomMenu, animated);
			} else {
				/* The main menu may be the second menu on the stack. */
				if (getMenuStackSize() > 1) {
					ATPMenu secondMenu = (ATPMenu) getMenuAtIndex(1);
					if (secondMenu instanceof ATPMainMenu) {
						popToMenu(secondMenu, animated);
					}
				}
			}
		}
	}
	
}
