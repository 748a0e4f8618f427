/*
 * Play submenu with RESUME GAME and NEW GAME buttons. Resume shows the game scene itself after a
 * short delay. New game starts nothing here; it pushes ATPOverwriteGame, so the player must
 * confirm before the saved game is replaced.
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

public class ATPPlay extends ATPMenu {

	public ATPPlay(MenuView menuView) {
		super(menuView, "Play");
		setExtraSpace(true);
		
		addButton(TrafficPackApplication.getTextString("RESUME GAME", "RESUME_GAME_LIST_BUTTON_STR")).addListener(new Listener() {
			@Override
			public void buttonClicked(Button button) {
				resume_game();
			}
		});

		addButton(TrafficPackApplication.getTextString("NEW GAME", "NEW_GAME_LIST_BUTTON_STR")).addListener(new Listener() {
			@Override
			public void buttonClicked(Button button) {
				new_game();
			}
		});
	}

	public void new_game() {
		// This only pushes the confirmation menu; the game scene is shown later from
		// ATPOverwriteGame.yes.
		parent.pushMenu(new ATPOverwriteGame(parent), true);
	}

	public void resume_game() {
		// This uses the same 0.1-second wait-then-run sequence as ATPOverwriteGame.yes but passes
		// true to prepareToShow; popToMainMenu runs only after the scene is pushed and resumed.
		SequenceAction seq = new SequenceAction(
				new WaitAction(0.1f),
				new CallFunctionAction(new Runnable() {	
					@Override
					public void run() {
						TrafficPackApplication atp = TrafficPackApplication.getTrafficPackApplication();
						GameScene gameScene = atp.getGameScene();
						gameScene.prepareToShow(true, atp.loadedGame);
						Director.pushScene(gameScene);
						gameScene.game.resume();
						popToMainMenu();
					}
				}));
		parent.addAction(seq);
	}

}
