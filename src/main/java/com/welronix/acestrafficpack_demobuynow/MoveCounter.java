package com.welronix.acestrafficpack_demobuynow;

import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Point;
import com.welronix.util.Rect;

import java.util.Vector;

/**
 * Three-digit roller counter. Children are background (0), clip view (1) and overlay (2). The clip
 * view holds hundreds, tens and ones in that order. jumpTo and scrollTo find them by these
 * indexes, so the add order in setupChildren must not change. Counts above 999 show only their
 * last three digits.
 */
public class MoveCounter extends View {
	//These are constants based on the image provided
	private static final float NUMBERS_IN_IMAGE = 11.f;
	// the starting y offset of each place is a quarter of one scroll step
	private static final float NUMBERS_HEIGHT_DIVISOR = 4.f;
	private static final float MOVE_DURATION = 0.5f;
	
	int tensStartX;
	int hundredsStartX;
	int onesStartX;
	int numbersStartYOffset;
	
	int overlayStartY;
	
	double yMovePerScroll;
	
	int moves;

	/**
	 * Constructor taking an initial count as argument
	 */
	public MoveCounter (int moveCount) {
		moves = moveCount;
		setupChildren();
	}
	
	/**
	 * Do any setup needed so we can move and change the counter quickly as requested
	 */
	public void setupChildren() {
		LayoutDictionary hudDefaults = Layout.getDefaultProperties().getChildDictionary("hud.MoveCounter", true);
		Sprite background = new Sprite("moves_background.ctx");
		this.addChild(background);
		this.sizeToFit();
		
		Image numbers = Image.getImage("moves_numbers.ctx");
		double movesNumbersExtra = hudDefaults.getDouble("movesNumbersExtra");
		
		
		//some number tweaking based on the provided image and the resulting calculations relative to each other
		//[the numbers in the image aren't perfect so we need to move it a bit]
		yMovePerScroll = (numbers.getHeight() + movesNumbersExtra)/NUMBERS_IN_IMAGE;
		// One scroll step is the strip height (plus the layout extra) over 11. For example, 440 +
		// 0 gives 40 per step and a start offset of 40 / 4 = 10. Adding 0.5 before the int cast
		// rounds positive values.
		numbersStartYOffset = (int) (yMovePerScroll/NUMBERS_HEIGHT_DIVISOR + 0.5);
		
		Sprite overlay = new Sprite("moves_overlay.ctx");
		
		// The rollers start at startPercentRollers of the height of the background
		overlayStartY = (int) ((hudDefaults.getFloat("startPercentRollers")/100.0) * background.getHeight());
		
		//center the overlay horizontally on the background
		int overlayStartX = (background.getWidth() - overlay.getWidth())/2;
		overlay.setPosition(overlayStartX, overlayStartY);
		
		//center the tens place horizontally on the overlay
		tensStartX = (overlay.getWidth()/2) - (numbers.getWidth()/2);
		//the hundreds place is one third width to the left of the tens place
		hundredsStartX = tensStartX - (overlay.getWidth()/3);
		//the ones place is one third width to the right of the tens place
		onesStartX = tensStartX + (overlay.getWidth()/3);
		
		//a clipping view at the location of the overlay so the places are clipped to the overlay
		View clipView = new View();
		//make the clipView at the same place as the overlay
		clipView.setRect(overlay.getRect());
		//set the clipping rect to the width and height of the overlay - so we exclude any outside area
		clipView.setClipRect(new Rect.Float(0, 0, overlay.getWidth(), overlay.getHeight()));
		clipView.setClippingEnabled(true);
		
		//add all 3 places to the clip view
		Sprite placeSprite = new Sprite("moves_numbers.ctx");		
		placeSprite.setPosition(hundredsStartX, numbersStartYOffset);
		clipView.addChild(placeSprite);
		
		placeSprite = new Sprite("moves_numbers.ctx");		
		placeSprite.setPosition(tensStartX, numbersStartYOffset);
		clipView.addChild(placeSprite);
		
		placeSprite = new Sprite("moves_numbers.ctx");		
		placeSprite.setPosition(onesStartX, numbersStartYOffset);
		clipView.addChild(placeSprite);
		
		this.addChild(clipView);
		this.addChild(overlay);
		
		// This must run after all children are added, since jumpTo reads them by index.
		this.jumpTo(moves);
	}

	/**
	 * Jump the counter to the new count - set up to get the proper sprite for each place
	 * and call jumpNode to place each one at its new count immediately, without animation.
	 */
	public void jumpTo(int moveCount) {
		// Java's % keeps the dividend's sign, so a negative count gives negative digits.
		int hundredsPlace = ((moveCount / 100) % 10);
		int tensPlace = ((moveCount / 10) % 10);
		int onesPlace = ((moveCount / 1) % 10);
		
		//0 is background
		//1 is the clip view which contains the 3 places
		//2 is the overlay
		View clipView = (View) this.getChildrenNodes().elementAt(1);
		
		Sprite hundreds = (Sprite) clipView.getChildrenNodes().elementAt(0);
		Sprite tens = (Sprite) clipView.getChildrenNodes().elementAt(1);
		Sprite ones = (Sprite) clipView.getChildrenNodes().elementAt(2);
		
		jumpNode(ones, onesPlace, onesStartX, numbersStartYOffset);
		jumpNode(tens, tensPlace, tensStartX, numbersStartYOffset);
		jumpNode(hundreds, hundredsPlace, hundredsStartX, numbersStartYOffset);
		
		moves = moveCount;
	}
	
	/**
	 * Stop any animation on the node and place it at the given value immediately
	 */
	public void jumpNode(Sprite node, int value, int originalX, double originalY) {
		node.removeAllActions();
		
		// The strip moves up one step per digit. For example, 3 with a 40 step places it at startY
		// - 120.
		node.setPosition(originalX, (float) (originalY - (int)((value * yMovePerScroll) + 0.5) ));
	}
	
	/**
	 * Animate the move counter to the new count
	 */
	public void scrollTo(int moveCount) {
		int hundredsPlace = ((moveCount / 100) % 10);
		int tensPlace = ((moveCount / 10) % 10);
		int onesPlace = ((moveCount / 1) % 10);

		int oldHundredsPlace = ((moves / 100) % 10);
		int oldTensPlace = ((moves / 10) % 10);
		int oldOnesPlace = ((moves / 1) % 10);
		
		//0 is background
		//1 is the clip view which contains the 3 places
		//2 is the overlay
		View clipView = (View) this.getChildrenNodes().elementAt(1);
		
		Sprite hundreds = (Sprite) clipView.getChildrenNodes().elementAt(0);
		Sprite tens = (Sprite) clipView.getChildrenNodes().elementAt(1);
		Sprite ones = (Sprite) clipView.getChildrenNodes().elementAt(2);
		
		//special case where the ones place wraps around to 0; the higher places wait for it first
		boolean wrappedAroundToZero = false;
		// An 8 to 0 roll on the ones place takes 2 * MOVE_DURATION, so higher places that change
		// wait one MOVE_DURATION first.
		if (onesPlace == 0 && oldOnesPlace == 8) {
			wrappedAroundToZero = true;
		}
		scrollNode(ones, onesPlace, oldOnesPlace, onesStartX, numbersStartYOffset, false);
		scrollNode(tens, tensPlace, oldTensPlace, tensStartX, numbersStartYOffset, wrappedAroundToZero);
		scrollNode(hundreds, hundredsPlace, oldHundredsPlace, hundredsStartX, numbersStartYOffset, wrappedAroundToZero);
		
		// Updated only after the old digits above were read from it.
		moves = moveCount;
	}
	
	/**
	 * Do the move in the animation for a given place 
	 */
	public void scrollNode(Sprite node, int value, int oldValue, int originalX, double originalY, boolean shouldWait) {
		// An unchanged place keeps any animation it is already running.
		if (value == oldValue) {
			//no scrolling needs to be done
			return;
		}
		//this is needed in case we jump from one count to another counter extremely quickly
		//we don't want the place in between trying to roll
		node.finishAllActions();
		
		Vector<Action> actions = new Vector<Action>();
				
		if (oldValue == 9 && value == 1) {
			//special case; we need to roll from the a higher number to a lower one (from 9 to 1)
			
			//roll from 9 to 10, then instantly to 0, then to 1
			MoveAction ma = new MoveAction(MOVE_DURATION, node, 
					Point.makePoint(originalX, (float) (originalY - (int)(10 * yMovePerScroll + 0.5))));
			// The zero-length move snaps back to originalY (digit 0), so the jump from 10 to 0 is
			// not animated.
			MoveAction hop = new MoveAction(0.f, node, Point.makePoint(originalX, (float) originalY));
			MoveAction ma2 = new MoveAction(MOVE_DURATION, node, 
					Point.makePoint(originalX, (float) (originalY - (int)(1 * yMovePerScroll + 0.5))));
			
			actions.add(ma);
			actions.add(hop);
			actions.add(ma2);
		} else if (oldValue == 8 && value == 0) {
			//special case: roll from 8 to 10, and then hop to 0 instantly
			MoveAction ma = new MoveAction(2*MOVE_DURATION, node, 
					Point.makePoint(originalX, (float) (originalY - (int)(10 * yMovePerScroll + 0.5))));
			MoveAction hop = new MoveAction(0.f, node, Point.makePoint(originalX, (float) originalY));
			actions.add(ma);
			actions.add(hop);

		} else if (value != 0) {
			//not one of the special cases and not trying to roll to 0; so just roll to the new number
			MoveAction ma = new MoveAction(MOVE_DURATION * Math.abs(value - oldValue), node, 
					Point.makePoint(originalX, (float) (originalY - (int)(value * yMovePerScroll + 0.5))));
			// The duration scales with distance. For example, 2 to 5 takes 3 * 0.5 = 1.5 s.
			actions.add(ma);

		} else {
			//We are rolling to 0 and not one of the special cases;
			//roll to the next number, then hop instantly back to 0 - a trick to show the rollers resetting
			MoveAction moveToNext = new MoveAction(MOVE_DURATION, node, 
					Point.makePoint(originalX, (float) (originalY - (int)((oldValue + 1) * yMovePerScroll + 0.5))));
			// This rolls only one step, to oldValue + 1, then snaps to 0. So 3 to 0 shows a roll
			// to 4 before the snap.
			MoveAction hop = new MoveAction(0.f, node, Point.makePoint(originalX, (float) originalY));
			
			actions.add(moveToNext);
			actions.add(hop);
		}
		
		if (shouldWait) {
			// Put first so this place starts moving only after the ones place has rolled one step.
			actions.insertElementAt(new WaitAction(MOVE_DURATION), 0);
		}
		
		SequenceAction sequence = new SequenceAction(actions);
		node.addAction(sequence);

	}
}
