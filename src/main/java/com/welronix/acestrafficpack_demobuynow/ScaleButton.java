/*
 * A button that shrinks while pressed and scales back on release, holding back the click until
 * that release animation ends. stateChanged starts the scale animations. click only records a
 * click as pending, and scaleDownFinished replays it through click once the button returns to full
 * size, with doClick letting that replay reach Button. Also provides appear and disappear scale
 * animations with per-button delays from the default layout, a rise-and-drop bounce, and darkening
 * of the image.
 */
package com.welronix.acestrafficpack_demobuynow;

import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.ColorAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.DistortTimeAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.RotationAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;

public class ScaleButton extends Button {

	private static final float PRESS_ANIMATION_TIME = 0.1f;
	private static final float APPEAR_ANIMATE_TIME = 0.267f;
	private static final float APPEAR_SCALE = 1.5f;
	private static final float CLICK_SCALE = 0.95f;
	
	private final float animateInDelay;
	private final float animateOutDelay;
	private boolean clicked;
	private boolean doClick;
	/**
	 * Scale while pressed; 0.95 unless given to the second constructor.
	 */
	private float clickScale;

	public ScaleButton(String name) {
		super(name, false);
		setAlterImageOnDisabled(false);
		// The appear and disappear delays come from the layout dictionary named after the button.
		LayoutDictionary properties = Layout.getDefaultProperties().getChildDictionary(name, true);
		animateInDelay = properties.getFloat("animateInDelay");
		animateOutDelay = properties.getFloat("animateOutDelay");
		this.clickScale = CLICK_SCALE;
	}
	
	public ScaleButton(String name, float clickScale) {
		this(name);
		this.clickScale = clickScale;
	}

	@Override
	protected boolean isTouchInside(TouchEvent.Touch touch) {
		// The hit test runs at scale 1 so a shrunken or animating button keeps its full touch
		// area; the scale is restored afterwards.
		float s = getScaleX();
		setScale(1.0f);
		boolean toReturn = super.isTouchInside(touch);
		setScale(s);
		return toReturn;
	}
	
	@Override
	protected void stateChanged(int state) {
		super.stateChanged(state);
		// ignore the highlight bit (4); state 3 is left alone, state 2 is pressed
		state &= ~4;
		if(state == 3) {
			return;
		}
		boolean isDown = state == 2;
		// A release while the press animation still runs is skipped; scaleDownFinished scales back
		// up when that animation ends.
		if(!isDown && getLongestRemainingActionTime() != 0) {
			return;
		}
		doClick = false;
		clicked = false;
		// Drops any pending click and running scale before starting a new one.
		removeAllActions();
		float start = getScaleX();
		float desiredScale = isDown ? clickScale : 1.0f;
		float maxScaleDiff = 1.0f - clickScale;
		float scaleDiff = Math.min(maxScaleDiff, Math.abs(start - desiredScale));
		// Duration is proportional to the distance left; pressing from 0.975 with clickScale 0.95
		// gives 0.025 / 0.05 · 0.1 = 0.05 s.
		float time = (scaleDiff / maxScaleDiff) * PRESS_ANIMATION_TIME;
		// Already at the target scale, so nothing is queued.
		if(time == 0 && scaleDiff == 0) {
			return;
		}
		
		addAction(new SequenceAction(new ScaleAction(time, ScaleButton.this, start, desiredScale), new CallFunctionAction(new Runnable() {
			@Override
			public void run() {
				scaleDownFinished();
			}
		})));
	}
	
	public void scaleButtonIn(Node node){
		// Starts invisible; the action runs on node, growing 0 → 1.5 → 1 after animateInDelay.
		setScale(0.0f);
		removeAllActions();
		node.addAction(new SequenceAction(new WaitAction(animateInDelay), new ScaleAction(APPEAR_ANIMATE_TIME, this, 0.0f, APPEAR_SCALE,1.0f)));
	}
	
	public void scaleButtonOut(Node node){
		removeAllActions();
		// Shrinks from the current scale through 1.5 down to 0 after animateOutDelay.
		node.addAction(new SequenceAction(new WaitAction(animateOutDelay), new ScaleAction(APPEAR_ANIMATE_TIME, this, this.getScaleX(), APPEAR_SCALE, 0.0f)));
	}

	public void bounceButtonIn(float delay, float totalScreenHeightPercentageEndHigh, float timeFromStartToEnd, float timeFromEndToDestination, boolean resetRot) {
		finishAllActions();
		// Rises by that fraction of the screen height, e.g. 0.25 of an 800-high screen is 200,
		// while rotating during the second half of the rise.
		float startingHeight = Director.screenSize.height * totalScreenHeightPercentageEndHigh;
		Action actionToEnd = new MoveAction(timeFromStartToEnd, this, new Point.Float(0, -startingHeight), true);
		Action rotateToFinish = new SequenceAction(new WaitAction(timeFromStartToEnd/2), new RotationAction(this, this.getRotation(),  timeFromStartToEnd/2));
		actionToEnd = new CompositeAction(actionToEnd,rotateToFinish);
		// getX and getY are read when this is built, before any move, so the eased drop ends at
		// the starting position.
		Action actionToDest = DistortTimeAction.easeIn(new MoveAction(timeFromEndToDestination, this, new float[][]{ {this.getX(), this.getX()}, {getY() - startingHeight, getY()} }, false, false));
		addAction(new SequenceAction(new WaitAction(delay), actionToEnd, actionToDest));
		// Applied after the actions were built, so they hold the rotation from before this reset.
		if(resetRot){
			setRotation(0.0f);
		}
	}

	@Override
	public boolean click() {
		// doClick is only set by scaleDownFinished just before its deferred call, so that call is
		// the one passed to Button.
		if(doClick) {
			clicked = false;
			doClick = false;
			super.click();
			return true;
		}
		// Any other click is recorded and reported as handled, then replayed after the release
		// animation.
		clicked = true;
		return true;
	}

	private void scaleDownFinished() {
		// 2 is the pressed state bit
		if((getState() & 2) == 0) {
			// Only when no longer pressed; a button still held stays shrunk until release reaches
			// stateChanged.
			ScaleAction action = new ScaleAction(PRESS_ANIMATION_TIME, ScaleButton.this, getScaleX(), 1.0f);
			if(clicked) {
				doClick = true;
				addAction(new SequenceAction(action, new CallFunctionAction(new Runnable() {
					@Override
					public void run() {
						click();
					}
				})));
			} else {
				addAction(action);
			}
		}
	}
	
	public void setDarkened(boolean darken, boolean animated){
		// Darkened tints the image to 50% grey; otherwise the tint is full white. The animated
		// change takes 0.25 s.
		float cmp = darken ? 0.5f : 1.0f;
		RGBAColor desiredColor = new RGBAColor(cmp, cmp, cmp, 1.0f);
		if(animated){
			addAction(new ColorAction(0.25f, buttonImage, desiredColor));
		}else{
			buttonImage.setColor(desiredColor);
		}
	}
}
