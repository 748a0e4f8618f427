/*
 * Plays a scripted demonstration of three moves on a tutorial board, with message panels and
 * blinking arrows, before the real game starts. The constructor builds the hud, sprites and grid
 * but starts no animation; startAnimations schedules every move, fade and blink as actions. The
 * scene's own sequence calls updateNumberOfMoves four times per cycle, which counts 0 to 3 and
 * then calls resetAnimations. With repeats true the demo restores the board and loops, and touches
 * or keys can leave through backToMenu. With repeats false it plays once at half speed, a touch
 * fast-forwards, and the scene then hands over to the game scene with gameToLoad.
 */
package com.welronix.acestrafficpack_demobuynow;

import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Point;

import java.util.Vector;

public class TutorialScene extends GameScene {

	/**
	 * Equal to the move duration, so the message fades, the vehicle moves and the counter updates
	 * stay in step with each other.
	 */
	public static final float TUTORIAL_FADE_DURATION = 1.5f;
	public static final float TUTORIAL_MOVE_DURATION = 1.5f;
	
	/**
	 * Board passed to the game scene when a non-repeating tutorial finishes.
	 */
	private Board gameToLoad;
	/**
	 * True (the default set by the constructor) loops the demo and allows backing out; false plays
	 * it once, then moves on to the game.
	 */
	public boolean repeats;
	/**
	 * Set by a touch and consumed and cleared by the next update.
	 */
	private boolean skipAhead;
	Sprite tutorialTopLeft;
	Sprite tutorialTopRight;
	Sprite tutorialBottomLeft;
	Sprite tutorialBottomRight;
	Sprite downArrow;
	Sprite rightArrow;
	/**
	 * Moves shown so far, from 0 to 3; mirrored on the hud move counter.
	 */
	int currentMoves;
	
	public TutorialScene(Board gameToLoad) {
		super(false);
		
		// The hud is set up for the first puzzle; the real puzzle is restored at the end
		int tmpCurrentPuzzle = PuzzlePack.currentPuzzle();
		PuzzlePack.setCurrentPuzzle(0);
		setupHud();
				
		this.gameToLoad = gameToLoad;
		repeats = true;
		skipAhead = false;
		
		tutorialTopLeft = new Sprite("tutorial_top_left.png");
		tutorialTopRight = new Sprite("tutorial_top_right.png");
		tutorialBottomLeft = new Sprite("tutorial_bottom_left.png");
		tutorialBottomRight = new Sprite("tutorial_bottom_right.png");
		downArrow = new Sprite("tutorial_down_arrow.png");
		rightArrow = new Sprite("tutorial_right_arrow.png");
		
		// Top-left sits at the board's origin; the right column and bottom row are inset by the
		// sprite size so the panels stay inside the board, e.g. board x 20, width 400, sprite
		// width 150 gives rightX 270.
		int leftX = game.boardArea().getX();
		int topY = game.boardArea().getY();
		tutorialTopLeft.setPosition(leftX, topY);
		
		int rightX = game.boardArea().getX() + game.boardArea().getWidth() - tutorialTopRight.getWidth();
		tutorialTopRight.setPosition(rightX, topY);
		int bottomY = game.boardArea().getY() + game.boardArea().getHeight() - tutorialBottomLeft.getHeight();
		tutorialBottomLeft.setPosition(leftX, bottomY);
		tutorialBottomRight.setPosition(rightX, bottomY);

		// Only the top-left message is visible at first; the others fade in during startAnimations
		// and are hidden again on each restart.
		tutorialTopRight.setOpacity(0.0f);
		tutorialBottomLeft.setOpacity(0.0f);
		tutorialBottomRight.setOpacity(0.0f);
		downArrow.setOpacity(0.0f);
		rightArrow.setOpacity(0.0f);
		
		// Loads and places the grid nodes
		game.loadGridNodesForTutorial();
		// Paused so the board does nothing on its own; the demo moves nodes only through the
		// actions scheduled in startAnimations.
		game.pause();
		currentMoves = 0;
		
		addChild(tutorialTopLeft);
		addChild(tutorialTopRight);
		addChild(tutorialBottomLeft);
		addChild(tutorialBottomRight);
		addChild(downArrow);
		addChild(rightArrow);
		
		// Restored only after the grid nodes are loaded, so both the hud and the tutorial grid are
		// built while puzzle 0 is selected.
		PuzzlePack.setCurrentPuzzle(tmpCurrentPuzzle);
	}
	
	/**
	 * A touch backs out of a repeating tutorial; otherwise it skips ahead
	 */
	public boolean touchEvent(TouchEvent.Touch[] touches, TouchEvent event) 
	{
		// Only the first touch is examined. State 1 leaves a repeating tutorial; state 0 asks a
		// one-shot tutorial to skip. The event is always consumed.
		TouchEvent.Touch touch = touches[0];
		
		if(touch.getState() == 1 && repeats == true)
			backToMenu();
		
		else if(touch.getState() == 0 && repeats == false)
			skipAhead = true;
		
		return true;
	}
	
	/**
	 * Runs at half speed when not repeating; a skip runs updates until the next message is shown.
	 */
	protected void update(float dt) {
		// Halving dt makes every action take twice as long, e.g. a 1.5 move plays over 3.0 of real
		// time.
		if(repeats == false) {
			dt = dt / 2;
		}
		
		// A skip runs whole updates inside this one frame until the next hidden message is fully
		// opaque, in the order top-right, bottom-left, bottom-right. Once all three are shown, it
		// runs until resetAnimations has popped this scene.
		if(skipAhead) {
			
			if(tutorialTopRight.getOpacity() < 1) {
				while(tutorialTopRight.getOpacity() < 1)
					super.update(dt);
			}
			else if(tutorialBottomLeft.getOpacity() < 1) {
				while(tutorialBottomLeft.getOpacity() < 1)
					super.update(dt);
			}
			else if(tutorialBottomRight.getOpacity() < 1) {
				while(tutorialBottomRight.getOpacity() < 1)
					super.update(dt);
			}
			else {
				while(Director.getTopScene() == this)
					super.update(dt);
			}
			
			// Cleared so the following frames run at normal pace again.
			skipAhead = false;
		}
		else
			super.update(dt);
	}
	
	/**
	 * If the back button is hit, backs out of the tutorial
	 */
	public boolean escapePressed(KeyEvent event) {
		// Returns false when not repeating, so the key is left unconsumed.
		return backToMenu();
	}
	
	/**
	 * If the menu button is hit, backs out of the tutorial
	 */
	public boolean menuPressed(KeyEvent event) {
		// Once the tutorial is popped, a MainScene underneath is sent back to its main menu.
		if(backToMenu()) {
			Scene scene = Director.getTopScene();

			if (scene instanceof MainScene) {
				((MainScene) scene).popToMainMenu(false);
			}

			return true;
		}

		return false;
	}
	
	public boolean backToMenu() {
		// Actions are cancelled before popping, so the queued callbacks cannot later call
		// updateNumberOfMoves or resetAnimations on a scene that is gone.
		if(repeats) {
			cancelAnimations();
			Director.popScene();
			return true;
		}
		else 
			return false;
	}
	
	public void cancelAnimations() {
		Vector<Vector<GridNode>> gridNodes = game.gridNodeArray();
		// The same three grid cells that startAnimations animates; the indices must match there
		// and in resetAnimations.
		GridNode fireTruck = gridNodes.elementAt(1).elementAt(3);
		GridNode ambulance = gridNodes.elementAt(3).elementAt(0);
		GridNode horizontalLogs = gridNodes.elementAt(0).elementAt(2);
		fireTruck.removeAllActions();
		ambulance.removeAllActions();
		horizontalLogs.removeAllActions();
		// Removes the scene's own counter sequence, which is what would otherwise restart or end
		// the tutorial.
		removeAllActions();
		tutorialTopRight.removeAllActions();
		tutorialBottomLeft.removeAllActions();
		tutorialBottomRight.removeAllActions();
		downArrow.removeAllActions();
		rightArrow.removeAllActions();
	}
	
	/**
	 * Does all of the necessary animations for the tutorial
	 */
	public void startAnimations() {		
		
		// Reset the move counter to the current number of moves
		if(hud.moveCounter != null) {
			// jumpTo sets the counter without scrolling, unlike the scrollTo used as each move is
			// counted.
			hud.moveCounter.jumpTo(currentMoves);
		}
		
		// Grab the three nodes that we're using for the animations
		Vector<Vector<GridNode>> gridNodes = game.gridNodeArray();
		GridNode fireTruck = gridNodes.elementAt(1).elementAt(3);
		GridNode ambulance = gridNodes.elementAt(3).elementAt(0);
		GridNode horizontalLogs = gridNodes.elementAt(0).elementAt(2);
		
		// The move actions
		MoveAction fireTruckMove = new MoveAction(TUTORIAL_MOVE_DURATION, fireTruck, Point.makePoint(game.gridSize() * 0, game.gridSize() * 3));
		MoveAction ambulanceMove = new MoveAction(TUTORIAL_MOVE_DURATION, ambulance, Point.makePoint(game.gridSize() * 3, game.gridSize() * 3));
		MoveAction horizontalLogsMove = new MoveAction(TUTORIAL_MOVE_DURATION, horizontalLogs, Point.makePoint(game.gridSize() * 4, game.gridSize() * 2));
		
		// Waiting actions for the move sequences
		WaitAction message1Wait = new WaitAction(TUTORIAL_MOVE_DURATION);
		WaitAction truckWait = new WaitAction(TUTORIAL_MOVE_DURATION);
		WaitAction message2Wait = new WaitAction(TUTORIAL_MOVE_DURATION);
		WaitAction message3Wait = new WaitAction(TUTORIAL_MOVE_DURATION * 3.0f);
		
		// Call function actions to increase the number of moves
		CallFunctionAction increaseTruckMoveCounter = new CallFunctionAction(new Runnable() {
			public void run() {
				updateNumberOfMoves();
			}
		});
		CallFunctionAction increaseAmbulanceMoveCounter = new CallFunctionAction(new Runnable() {
			public void run() {
				updateNumberOfMoves();
			}
		});
		CallFunctionAction increaseHorizontalLogsMoveCounter = new CallFunctionAction(new Runnable() {
			public void run() {
				updateNumberOfMoves();
			}
		});
		CallFunctionAction updateNumberOfMoves = new CallFunctionAction(new Runnable() {
			public void run() {
				updateNumberOfMoves();
			}
		});
		
		// Action sequences for the second and third moves and for the move counter
		Vector<Action> ambulanceMoveSequence = new Vector<Action>();
		Vector<Action> horizontalLogsMoveSequence = new Vector<Action>();
		Vector<Action> sharedSequence = new Vector<Action>();
		
		// The ambulance waits for the truck and moves from 1.5 to 3.0; the logs wait 3.0 and move
		// from 3.0 to 4.5.
		ambulanceMoveSequence.add(truckWait);	// Order for second move: Wait for fire truck
		ambulanceMoveSequence.add(ambulanceMove); // Move
		
		WaitAction ambulanceWait = new WaitAction(TUTORIAL_MOVE_DURATION);
		horizontalLogsMoveSequence.add(ambulanceWait);	// Order for third move: wait for fire truck
		horizontalLogsMoveSequence.add(message2Wait);	// Wait for ambulance
		horizontalLogsMoveSequence.add(horizontalLogsMove);	// Move
		
		WaitAction waitThenMove1 = new WaitAction(TUTORIAL_MOVE_DURATION);
		WaitAction waitThenMove2 = new WaitAction(TUTORIAL_MOVE_DURATION);
		// Counts land as each move ends: 1 at 1.5, 2 at 3.0, 3 at 4.5. After a further 4.5, the
		// fourth call at 9.0 restarts or ends the tutorial.
		sharedSequence.add(waitThenMove1);			// Wait, then...
		sharedSequence.add(increaseTruckMoveCounter);		// Count the fire truck move
		sharedSequence.add(waitThenMove2);					// Wait, then...
		sharedSequence.add(increaseAmbulanceMoveCounter);	// Count the ambulance move
		sharedSequence.add(message1Wait);					// Wait, then...
		sharedSequence.add(increaseHorizontalLogsMoveCounter);		// Count the horizontal logs move
		sharedSequence.add(message3Wait);					// Wait for the messages
		sharedSequence.add(updateNumberOfMoves);			// Restart or end the tutorial
		
		// Start the moves
		fireTruck.addAction(fireTruckMove);
		ambulance.addAction(new SequenceAction(ambulanceMoveSequence));
		horizontalLogs.addAction(new SequenceAction(horizontalLogsMoveSequence));
		addAction(new SequenceAction(sharedSequence));
		
		// Create all the waiting actions for the messages
		WaitAction message1Wait2 = new WaitAction(TUTORIAL_FADE_DURATION);
		WaitAction message2Wait2 = new WaitAction(TUTORIAL_FADE_DURATION);
		WaitAction message3Wait2 = new WaitAction(TUTORIAL_FADE_DURATION);
		
		// Creates the opacity actions for the messages
		FadeToAction messageBox2Fade = new FadeToAction(TUTORIAL_FADE_DURATION, tutorialTopRight, 1.0f);
		FadeToAction messageBox3Fade = new FadeToAction(TUTORIAL_FADE_DURATION, tutorialBottomLeft, 1.0f);
		FadeToAction messageBox4Fade = new FadeToAction(TUTORIAL_FADE_DURATION, tutorialBottomRight, 1.0f);
		
		// Create the action sequences for the messages
		Vector<Action> messageBox2Sequence = new Vector<Action>();
		Vector<Action> messageBox3Sequence = new Vector<Action>();
		Vector<Action> messageBox4Sequence = new Vector<Action>();
		// Top-right waits 1.5 and is fully shown at 3.0, bottom-left waits 3.0 and is shown at
		// 4.5, bottom-right waits 4.5 and is shown at 6.0.
		messageBox2Sequence.add(message1Wait2);
		messageBox2Sequence.add(messageBox2Fade);
		WaitAction message2waitFire = new WaitAction(TUTORIAL_FADE_DURATION);
		messageBox3Sequence.add(message2waitFire);
		messageBox3Sequence.add(message2Wait2);
		messageBox3Sequence.add(messageBox3Fade);
		WaitAction message3waitAmbulance = new WaitAction(TUTORIAL_FADE_DURATION);
		WaitAction message3waitMove = new WaitAction(TUTORIAL_FADE_DURATION);
		messageBox4Sequence.add(message3waitAmbulance);
		messageBox4Sequence.add(message3waitMove);
		messageBox4Sequence.add(message3Wait2);
		messageBox4Sequence.add(messageBox4Fade);
		
		// Start the message animations
		tutorialTopRight.addAction(new SequenceAction(messageBox2Sequence));
		tutorialBottomLeft.addAction(new SequenceAction(messageBox3Sequence));
		tutorialBottomRight.addAction(new SequenceAction(messageBox4Sequence));
		
		// Get the arrows ready for action
		downArrow.setPosition(horizontalLogs.getX() + horizontalLogs.getWidth() / 2 - downArrow.getWidth() / 2, horizontalLogs.getY() - downArrow.getHeight());
		Vector<Action> downArrowSequence = new Vector<Action>();
		downArrowSequence.add(new WaitAction(0.7f));
	    downArrowSequence.add(new FadeToAction(0.01f, downArrow, 1.0f));
	    downArrowSequence.add(new WaitAction(TUTORIAL_MOVE_DURATION / 15));
	    downArrowSequence.add(new FadeToAction(TUTORIAL_FADE_DURATION / 15, downArrow, 0.0f));
	    downArrowSequence.add(new WaitAction(TUTORIAL_MOVE_DURATION / 15));
	    downArrowSequence.add(new FadeToAction(0.01f, downArrow, 1.0f));
	    downArrowSequence.add(new WaitAction(TUTORIAL_MOVE_DURATION / 15));
	    downArrowSequence.add(new FadeToAction(TUTORIAL_FADE_DURATION / 15, downArrow, 0.0f));
	    downArrowSequence.add(new WaitAction(TUTORIAL_MOVE_DURATION / 15));
	    downArrowSequence.add(new FadeToAction(0.01f, downArrow, 1.0f));
	    downArrowSequence.add(new WaitAction(TUTORIAL_MOVE_DURATION / 15));
	    downArrowSequence.add(new FadeToAction(TUTORIAL_FADE_DURATION / 15, downArrow, 0.0f));
		downArrowSequence.add(new WaitAction(0.8f));
		downArrowSequence.add(new MoveAction(TUTORIAL_MOVE_DURATION / 15, downArrow, Point.makePoint(tutorialTopRight.getX() + tutorialTopRight.getWidth() / 2 - downArrow.getWidth() / 2, downArrow.getY())));
	    downArrowSequence.add(new FadeToAction(0.01f, downArrow, 1.0f));
	    downArrowSequence.add(new WaitAction(TUTORIAL_MOVE_DURATION / 15));
	    downArrowSequence.add(new FadeToAction(TUTORIAL_FADE_DURATION / 15, downArrow, 0.0f));
	    downArrowSequence.add(new WaitAction(TUTORIAL_MOVE_DURATION / 15));
	    downArrowSequence.add(new FadeToAction(0.01f, downArrow, 1.0f));
	    downArrowSequence.add(new WaitAction(TUTORIAL_MOVE_DURATION / 15));
	    downArrowSequence.add(new FadeToAction(TUTORIAL_FADE_DURATION / 15, downArrow, 0.0f));
	    downArrowSequence.add(new WaitAction(TUTORIAL_MOVE_DURATION / 15));
	    downArrowSequence.add(new FadeToAction(0.01f, downArrow, 1.0f));
	    downArrowSequence.add(new WaitAction(TUTORIAL_MOVE_DURATION / 15));
	    downArrowSequence.add(new FadeToAction(TUTORIAL_FADE_DURATION / 15, downArrow, 0.0f));
	    
		SequenceAction downArrowActions = new SequenceAction(downArrowSequence);
		
		downArrow.addAction(downArrowActions);
		
		if(hud.moveCounter != null) {
			// The counter's position is in hud coordinates, so it is converted into this scene
			// before the arrow is placed. The arrow sits just left of the counter and is centred
			// vertically, e.g. counter height 40 and arrow height 20 give an offset of 10.
			Point moveCounterPosition = View.convertPoint(hud, this, hud.moveCounter.getPosition());
			rightArrow.setPosition(moveCounterPosition.getX() - rightArrow.getWidth(), moveCounterPosition.getY() + (hud.moveCounter.getHeight() - rightArrow.getHeight()) / 2);

			Vector<Action> rightArrowSequence = new Vector<Action>();
			// Waits 4.5, when the third move is counted, then blinks three times beside the
			// counter.
			rightArrowSequence.add(new WaitAction(TUTORIAL_MOVE_DURATION * 3.0f));
		    rightArrowSequence.add(new FadeToAction(0.01f, rightArrow, 1.0f));
		    rightArrowSequence.add(new WaitAction(TUTORIAL_MOVE_DURATION / 15));
		    rightArrowSequence.add(new FadeToAction(0.01f, rightArrow, 0.0f));
		    rightArrowSequence.add(new WaitAction(TUTORIAL_MOVE_DURATION / 15));
		    rightArrowSequence.add(new FadeToAction(0.01f, rightArrow, 1.0f));
		    rightArrowSequence.add(new WaitAction(TUTORIAL_MOVE_DURATION / 15));
		    rightArrowSequence.add(new FadeToAction(0.01f, rightArrow, 0.0f));
		    rightArrowSequence.add(new WaitAction(TUTORIAL_MOVE_DURATION / 15));
		    rightArrowSequence.add(new FadeToAction(0.01f, rightArrow, 1.0f));
		    rightArrowSequence.add(new WaitAction(TUTORIAL_MOVE_DURATION / 15));
		    rightArrowSequence.add(new FadeToAction(0.01f, rightArrow, 0.0f));
		    
			SequenceAction rightArrowActions = new SequenceAction(rightArrowSequence);
			
			rightArrow.addAction(rightArrowActions);
		}
	}
	
	public void resetAnimations() {
		// If the scene isn't repeating, it is done so move on to the game scene
		if(repeats == false) {
			// This scene is popped before the game scene is pushed. The game scene, shared by the
			// application, is prepared with gameToLoad and then resumed, because the tutorial
			// board was paused.
			Director.popScene();
			
			TrafficPackApplication atp = TrafficPackApplication.getTrafficPackApplication();
			GameScene gameScene = atp.getGameScene();
			gameScene.prepareToShow(false, gameToLoad);
	
			Director.pushScene(gameScene);
			gameScene.game.resume();	
		}
		else { // repeats == true, so set up for next animation
			
			// Grab the three objects from the array
			Vector<Vector<GridNode>> gridNodes = game.gridNodeArray();
			// Puts the nodes back on the start cells that startAnimations moves them from, so each
			// loop replays the same three moves.
			GridNode fireTruck = gridNodes.elementAt(1).elementAt(3);
			GridNode ambulance = gridNodes.elementAt(3).elementAt(0);
			GridNode horizontalLogs = gridNodes.elementAt(0).elementAt(2);
			
			fireTruck.setPosition(game.gridSize() * 1, game.gridSize() * 3);
			ambulance.setPosition(game.gridSize() * 3, game.gridSize() * 0);
			horizontalLogs.setPosition(game.gridSize() * 0, game.gridSize() * 2);
			
			currentMoves = 0;

			tutorialTopRight.setOpacity(0.0f);
			tutorialBottomLeft.setOpacity(0.0f);
			tutorialBottomRight.setOpacity(0.0f);
			downArrow.setOpacity(0.0f);
			rightArrow.setOpacity(0.0f);
			
			startAnimations();
		}	
	}
	
	public void updateNumberOfMoves() {
		// Called four times per cycle by the shared sequence. Values 0 to 2 advance by one. Any
		// other value falls through unchanged and is only scrolled to.
		switch(currentMoves) {
		case 0:
			currentMoves = 1;
			break;
		case 1:
			currentMoves = 2;
			break;
		case 2:
			currentMoves = 3;
			break;
		case 3:
			// Moves on to the game scene (if not repeating) or restarts the animation sequence
			resetAnimations();
			// Leaves the counter showing 3, since resetAnimations either leaves this scene or
			// restarts with jumpTo(0).
			return; // we don't want to scroll the move counter
		}
		// Scroll the move counter to show that we've made a move
		if(hud.moveCounter != null)
			hud.moveCounter.scrollTo(currentMoves);
	}

}
