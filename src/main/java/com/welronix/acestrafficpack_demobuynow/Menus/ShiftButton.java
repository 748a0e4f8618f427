/*
 * A button that slides SHIFT_AMOUNT pixels right over MOVE_DURATION seconds when its state changes
 * to 1 or 4, and slides back when the state returns to 0. The first shift records the resting
 * position in startPoint, and every later move targets that point or 50 pixels right of it.
 * isMoved tracks which side the button is on, so repeated state changes do not restart the slide.
 */
package com.welronix.acestrafficpack_demobuynow.Menus;

import com.welronix.ui.action.MoveAction;
import com.welronix.ui.control.Button;
import com.welronix.util.Point;

public class ShiftButton extends Button{
	public static final float MOVE_DURATION = .1f;
	public static final int SHIFT_AMOUNT = 50;
	
	boolean isMoved = false;

	/**
	 * (-1, -1) means no resting position has been recorded yet.
	 */
	Point startPoint = Point.makePoint(-1, -1);
	
	public ShiftButton(String customStyle) {
		super(customStyle, true);
		setClickAreaPadding(2,2, SHIFT_AMOUNT, SHIFT_AMOUNT);
		setAlterImageOnDisabled(false);
		
	}
	@Override
	public void stateChanged(int newState) {
		// Shift or unshift based on state and the status of isMoved
		super.stateChanged(newState);
		if(!isMoved && (newState == 4 || newState == 1) ){
			shiftRight();
		}else if( isMoved && newState == 0)
			shiftLeft();
	}
	public ShiftButton() {
		super(null, true);
		setClickAreaPadding(2,2,SHIFT_AMOUNT, SHIFT_AMOUNT);
		setAlterImageOnDisabled(false);
	}
	
	
	public Point startPoint(){
		// Record first point
		if(startPoint.equals(Point.makePoint(-1,-1)))
			startPoint = getPosition();
		return startPoint;
	}
	
	public void shiftRight(){
		if(startPoint.equals(Point.makePoint(-1,-1)))
			startPoint = getPosition();
		
		removeAllActions();
		// From a start of (100, 40) the target is (150, 40); removeAllActions first stops any move
		// still running.
		MoveAction moveAction = new MoveAction( MOVE_DURATION, ShiftButton.this, Point.makePoint(startPoint.getX() + SHIFT_AMOUNT,  startPoint.getY())	);
		addAction( moveAction );
		isMoved = true;
		
	}
	
	/**
	 * Expects startPoint to be recorded already; otherwise it moves toward the sentinel (-1, -1).
	 */
	public void shiftLeft(){
		removeAllActions();
		addAction( new MoveAction(MOVE_DURATION, ShiftButton.this, startPoint));
		setClickAreaPadding(2,2,SHIFT_AMOUNT, SHIFT_AMOUNT);
		isMoved = false;
	}
	
	public void setToStartPosition(){
		removeAllActions();
		setPosition(startPoint);
		isMoved = false;
	}
	
	public void shiftLeftIfNecessary(){
		if(isMoved)
			shiftLeft();
	}

}
