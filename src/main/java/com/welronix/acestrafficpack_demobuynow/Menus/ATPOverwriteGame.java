/*
 * Confirms starting a new game when one is already saved, showing a warning text with YES and NO
 * buttons. YES queues a delayed action that shows the game scene with atp.loadedGame and false as
 * the first argument, resumes the game, then calls popToMainMenu. NO pops only this menu.
 */
package com.welronix.acestrafficpack_demobuynow.Menus;

import com.welronix.acestrafficpack_demobuynow.GameScene;
import com.welronix.acestrafficpack_demobuynow.TrafficPackApplication;
import com.welronix.ui.Director;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.Button.Listener;
import com.welronix.ui.control.MenuView;

public class ATPOverwriteGame extends ATPMenu {

	public ATPOverwriteGame(MenuView menuView) {
		super(menuView, "Overwrite Game");
		setExtraSpace(true);

		addTextArea(TrafficPackApplication.getTextString("Starting a new game will overwrite your saved game. Continue?", "ARE_YOU_SURE_OVERWRITE_GAME_STR"), 0);

		addButton(TrafficPackApplication.getTextString("YES", "YES_LIST_BUTTON_STR")).addListener(new Listener() {
			@Override
			public void buttonClicked(Button button) {
				yes();
			}
		});

		addButton(TrafficPackApplication.getTextString("NO", "NO_LIST_BUTTON_STR")).addListener(new Listener() {
			@Override
			public void buttonClicked(Button button) {
				no();
			}
		});
	}

	public void yes() {
		// The scene push runs from an action added to parent after a 0.1-second wait, not directly
		// inside the click handler.
		SequenceAction seq = new SequenceAction(
				new WaitAction(0.1f),
				new CallFunctionAction(new Runnable() {	
					@Override
					public void run() {
						TrafficPackApplication atp = TrafficPackApplication.getTrafficPackApplication();
						GameScene gameScene = atp.getGameScene();
						// This passes false, where ATPPlay.resume_game passes true with the same
						// loaded game; that flag is the only difference between the two paths.
						gameScene.prepareToShow(false, atp.loadedGame);
						Director.pushScene(gameScene);
						gameScene.game.resume();
						popToMainMenu();
					}
				}));
		parent.addAction(seq);
	}

	public void no() {
		parent.popMenu(true);
	}

}
