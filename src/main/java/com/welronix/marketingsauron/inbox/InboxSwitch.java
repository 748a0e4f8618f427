/*
 * Implements a sliding on/off switch from three sprites, a background, an overlay and a thumb,
 * whose images, thumb insets and background offset are read per control state from a layout style.
 * The field percent, clamped from 0 to 1, places the thumb between the insets, and the background
 * follows the thumb. A tap toggles the selection, while a horizontal drag moves the thumb directly
 * and snaps to the nearer side on release. Selection changes animate percent toward 0 or 1 through
 * update ticks, which are enabled only while animating, and each change posts
 * SELECTED_CHANGED_NOTIFICATION.
 */
package com.welronix.marketingsauron.inbox;

import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.control.Control;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Insets;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;

class InboxSwitch extends Control{
	/**
	 * Percent per second, so a full 0-to-1 slide takes 0.2 seconds.
	 */
	private static final float ANIMATE_SPEED = 5.0f;
	public static final String SELECTED_CHANGED_NOTIFICATION = "controlSelectedChanged";
	/**
	 * Static scratch points shared by all instances; downPoint holds the press location from
	 * touchDown for touchMove.
	 */
	private static final Point.Int downPoint = new Point.Int(0, 0);
	private static final Point.Int TEMP_POINT = new Point.Int(0, 0);
	private static final Insets.Int INSETS_INT_ZERO = new Insets.Int();
	private static final Point.Int POINT_INT_ZERO = new Point.Int(0, 0);

	private Sprite sliderBackground;
	private Sprite overlay;
	private Sprite thumb;
	/**
	 * Thumb position: 0 at the left inset, 1 at the right; setPercent keeps it in range.
	 */
	private float percent;
	/**
	 * Indexed by the state number given to loadStateDictionary; empty slots fall back through the
	 * getters below.
	 */
	private State[] states = new State[8];
	private boolean sliding;
	/**
	 * Selection at touch down; drags are measured from this side.
	 */
	private boolean downState;
	/**
	 * Set once the finger moves more than a quarter of the width; if it never is, the release
	 * counts as a tap.
	 */
	private boolean clickRangeExceeded;
	private String style;
	private boolean animating;
	
	/**
	 * Per-state overrides; a null field means the value is inherited from the super state.
	 */
	private static class State{
		Image sliderBackgroundImage;
		Image overlayImage;
		Image thumbImage;
		Insets.Int thumbInsets;
		Point.Int backgroundOffset;
	}
	
	public InboxSwitch(){
		this("marketing.InboxView.switch");
	}
	
	public InboxSwitch(String style){
		this.style = style;
		sliderBackground = new Sprite();
		overlay = new Sprite();
		thumb = new Sprite();
		addChild(sliderBackground);
		sliderBackground.setSize(0, 0);
		addChild(overlay);
		addChild(thumb);
		thumb.setSize(0, 0);
		
		setupNode();
		setClippingEnabled(true);
		setExclusiveTouch(true);
	}
	
	/**
	 * Each getter checks the normalized state's entry, recurses through getSuperState until state
	 * 0, and then returns a default (zero offset, zero insets or no image).
	 */
	private Point.Int getBackgroundOffsetForState(int state){
		State stateEntry = states[normalizeState(state)];
		if (stateEntry != null && stateEntry.backgroundOffset != null)
			return stateEntry.backgroundOffset;
		if (state != 0)
			return getBackgroundOffsetForState(getSuperState(state));
		return POINT_INT_ZERO;
	}
	
	private Image getOverlayForState(int state){
		State stateEntry = states[normalizeState(state)];
		if (stateEntry != null && stateEntry.overlayImage != null)
			return stateEntry.overlayImage;
		if (state != 0)
			return getOverlayForState(getSuperState(state));
		return null;
	}
	
	private Image getSliderBackgroundForState(int state){
		State stateEntry = states[normalizeState(state)];
		if (stateEntry != null && stateEntry.sliderBackgroundImage != null)
			return stateEntry.sliderBackgroundImage;
		if (state != 0)
			return getSliderBackgroundForState(getSuperState(state));
		return null;
		
	}
	
	private Image getThumbForState(int state){
		State stateEntry = states[normalizeState(state)];
		if (stateEntry != null && stateEntry.thumbImage != null)
			return stateEntry.thumbImage;
		if (state != 0)
			return getThumbForState(getSuperState(state));
		return null;
		
	}
	
	private Insets.Int getThumbInsetsForState(int state){
		State stateEntry = states[normalizeState(state)];
		if (stateEntry != null && stateEntry.thumbInsets != null)
			return stateEntry.thumbInsets;
		if (state != 0)
			return getThumbInsetsForState(getSuperState(state));
		return INSETS_INT_ZERO;
	}
	
	@Override
	protected boolean loadStateDictionary(LayoutDictionary dictionary, int state) {
		// Replaces any earlier entry for this state with values read from the dictionary.
		states[state] = new State();
		states[state].sliderBackgroundImage = dictionary.getImage("sliderBackground");
		states[state].overlayImage = dictionary.getImage("overlay");
		states[state].thumbImage = dictionary.getImage("thumb");
		states[state].thumbInsets = Insets.toInt(dictionary.getInsets("thumbInsets"));
		states[state].backgroundOffset = Point.toInt(dictionary.getPoint("backgroundOffset"));
		return true;
	}
	
	@Override
	protected boolean needsUpdates() {
		// Keeps update ticks coming while the thumb animates.
		return super.needsUpdates() || animating;
	}
	
	@Override
	public void setSelected(boolean inSelected) {
		setSelected(inSelected, true);
	}
	
	/**
	 * Does nothing, not even the notification, if the value is unchanged; without animation the
	 * thumb jumps straight to the end.
	 */
	public void setSelected(boolean selected, boolean animate){
		if (selected != isSelected()) {
			super.setSelected(selected);
			if (animate){
				setAnimating(true);
			} else {
				if (selected){
					setPercent(1.0f);
				} else {
					setPercent(0.0f);
				}
			}
			NotificationCenter.getDefaultCenter().postNotification(SELECTED_CHANGED_NOTIFICATION, this);
		}
	}
	
	@Override
	protected void stateChanged(int newState) {
		updateControlForState(newState);
	}
	
	@Override
	public boolean touchCancel(TouchEvent.Touch touch, TouchEvent event) {
		if (downState) {
			setPercent(1.0f);
		} else {
			setPercent(0.0f);
		}
		setAnimating(false);
		super.touchCancel(touch, event);
		return true;
	}
	
	@Override
	public boolean touchDown(TouchEvent.Touch touch, TouchEvent event) {
		touch.getLocationInView(this, downPoint);
		downState = isSelected();
		clickRangeExceeded = false;
		sliding = false;
		super.touchDown(touch, event);
		return true;
	}
	
	@Override
	public boolean touchMove(TouchEvent.Touch touch, TouchEvent event) {
		touch.getLocationInView(this, TEMP_POINT);
		int dx = TEMP_POINT.x - downPoint.x;
		int dy = TEMP_POINT.y - downPoint.y;
		int width = getWidth();
		int dxThreshold = width / 7;
		int clickRange = width / 4;
		if (Math.abs(dx) > clickRange || Math.abs(dy) > clickRange)
			clickRangeExceeded = true;
		if (Math.abs(dx) > dxThreshold)
			sliding = true;
		if (sliding) {
			Insets.Int thumbInsets = getThumbInsetsForState(getState());
			// Uses the overlay width minus the insets and thumb width as the thumb's travel.
			int maxX = overlay.getWidth() - thumbInsets.left - thumbInsets.right - thumb.getWidth();
			// The threshold is subtracted (or added when starting selected) so the thumb does not
			// jump when sliding begins; e.g. maxX 80 and dx 60 from off give (60 - 20) / 80 = 0.5.
			if (downState) {
				setPercent((float) (dx + dxThreshold)/(float) maxX + 1.0f);
			} else {
				setPercent((float) (dx - dxThreshold)/(float) maxX);
			}
		}
		return true;
	}
	
	@Override
	public boolean touchUp(TouchEvent.Touch touch, TouchEvent event) {
		super.touchUp(touch, event);
		// A tap toggles with animation; a drag beyond the click range without enough horizontal
		// motion changes nothing.
		if (!clickRangeExceeded) {
			setSelected(!isSelected(), true);
		} else {
			if (sliding) {
				// Animates toward whichever side percent is nearer, calling super.setSelected
				// directly so the current position is kept instead of restarting the animation.
				setAnimating(true);
				boolean newValue = percent >= 0.5f;
				if (newValue != isSelected()){
					super.setSelected(newValue);
					NotificationCenter.getDefaultCenter().postNotification(SELECTED_CHANGED_NOTIFICATION, this);
				}
			}
		}
		return true;
	}
	
	@Override
	protected void update(float secondsSinceLastUpdate) {
		super.update(secondsSinceLastUpdate);
		if (animating) {
			if (isSelected()) {
				setPercent(percent + ANIMATE_SPEED * secondsSinceLastUpdate);
				if (percent == 1) {
					setAnimating(false);
				}
			} else {
				setPercent(percent - ANIMATE_SPEED * secondsSinceLastUpdate);
				if (percent == 0) {
					setAnimating(false);
				}
			}
		}
	}
	
	/**
	 * Calls setNeedsUpdates only when toggling this flag changes the overall need for updates.
	 */
	private void setAnimating(boolean inAnimating) {
		if (animating != inAnimating){
			boolean needsUpdates = needsUpdates();
			animating = inAnimating;
			boolean newNeedsUpdates = needsUpdates();
			if (needsUpdates != newNeedsUpdates){
				setNeedsUpdates(newNeedsUpdates);
			}
		}
	}
	
	/**
	 * Clamps to 0..1, then repositions the thumb and background for the current state.
	 */
	private void setPercent(float inPercent) {
		if (inPercent < 0) {
			inPercent = 0;
		} else if (inPercent > 1) {
			inPercent = 1;
		}
		percent = inPercent;
		updateSubviewPositionsForState(getState());
	}
	
	/**
	 * Only the overlay has an image when sizeToFit runs; the background and thumb were sized 0x0
	 * in the constructor and get their images afterwards.
	 */
	private void setupNode() {
		LayoutDictionary dictionary = Layout.getDefaultProperties().getChildDictionary(style, false).getDictionary("states");
		setupStateFromLayout(dictionary);
		
		overlay.setImage(getOverlayForState(0));
		
		sizeToFit();
		updateControlForState(0);
	}
	
	private void updateControlForState(int state) {
		sliderBackground.setImage(getSliderBackgroundForState(state));
		overlay.setImage(getOverlayForState(state));
		thumb.setImage(getThumbForState(state));
		updateSubviewPositionsForState(state);
	}
	
	/**
	 * Thumb x is percent of the free width plus the left inset and y is centred; e.g. width 100,
	 * insets 4 and 4 and thumb width 30 leave 62 of travel, so percent 0.5 gives x = 35.
	 */
	private void updateSubviewPositionsForState(int state){
		int thumbWidth = thumb.getWidth();
		int thumbHeight = thumb.getHeight();
		Insets.Int thumbInsets = getThumbInsetsForState(state);
		int thumbAreaInternalWidth = getWidth() - thumbInsets.left - thumbInsets.right;
		int thumbAreaInternalHeight = getHeight() - thumbInsets.top - thumbInsets.bottom;
		int x = (int)(percent * (thumbAreaInternalWidth - thumbWidth)) + thumbInsets.left;
		int y = (int)((thumbAreaInternalHeight - thumbHeight) * 0.5f) + thumbInsets.top;
		thumb.setPosition(x, y);
		
		Point.Int backgroundOffset = getBackgroundOffsetForState(state);
		int sliderWidth = sliderBackground.getWidth();
		int sliderHeight = sliderBackground.getHeight();
		// The background is centred on the thumb and then shifted by the state's offset, so it
		// moves with the thumb.
		float normalizedWidthOffset = (thumbWidth - sliderWidth) * 0.5f;
		float normalizedHeightOffset = (thumbHeight - sliderHeight) * 0.5f;
		sliderBackground.setPosition(x + (int)normalizedWidthOffset + backgroundOffset.x, y + (int)normalizedHeightOffset + backgroundOffset.y);
		
	}
}
