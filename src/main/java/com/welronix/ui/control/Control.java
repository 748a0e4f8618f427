package com.welronix.ui.control;

import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.util.Insets;
import com.welronix.util.Point;

/**
 * Control is a subclass of View that can take touch input, and has various visual states that can be set based on its state
 * (e.g., highlight when clicked). These states are as follows:
 * <br/>STATE_NORMAL: simply the View with no special state in effect
 * <br/>STATE_SELECTED: set using setSelected(boolean)
 * <br/>STATE_FOCUSED: the control has focus
 * <br/>STATE_CLICKED: the control is currently being clicked
 * <br/>STATE_DISABLED: interaction with the control is disabled
 * <br/>The state of the control is generally set automatically based on user interaction.
 * <br/>STATE_SELECTED can be combined with each of the other states.
 * <p>Sub-classes implement {@link #stateChanged(int)} to update their appearance and can override {@link #click()} to
 * respond to clicks.
 *
 * @see View
 */
public abstract class Control extends View {
	/**
	 * States pack into three bits: the low two bits (mask 0x3) hold exactly one of normal,
	 * focused, clicked or disabled, and STATE_SELECTED is bit 4 on top. This gives values 0 to 7,
	 * hence a count of 8.
	 */
	public static final int STATE_COUNT = 8,
	/**
	 * Constant value indicating the normal state of the control. <em>value is 0</em>
	 */
	STATE_NORMAL = 0,
	/**
	 * Constant value indicating that the control is currently being pressed (or selected when in trackball mode).
	 */
	STATE_CLICKED = 2,
	/**
	 * Constant value indicating that the control is disabled, i.e., interaction with it is not enabled.
	 */
	STATE_DISABLED = 3,
	/**
	 * Constant value indicating that the control is selected.  It can be combined with the other states.<br/>
	 * <br/>
	 * <em>value is 4</em>
	 */
	STATE_SELECTED = 4,
	/**
	 * Constant value indicating that the control has focus.  STATE_CLICKED has precedence over STATE_FOCUSED.
	 */
	STATE_FOCUSED = 1;

	/**
	 * Parallel to STANDARD_STATES: the name at index i is the layout key for the state at the same
	 * index, so both arrays must keep the same order and length.
	 */
	private static final String[] STANDARD_STATE_NAMES = { "normal", "selected", "focused", "focusedSelected",
		"clicked", "clickedSelected", "disabled", "disabledSelected" };
	private static final int[] STANDARD_STATES = { STATE_NORMAL, STATE_SELECTED, STATE_FOCUSED, STATE_FOCUSED
		| STATE_SELECTED, STATE_CLICKED, STATE_CLICKED | STATE_SELECTED, STATE_DISABLED, STATE_DISABLED
		| STATE_SELECTED, };

	private boolean selected = false, clicked;
	private boolean alterImageOnDisabled = false;
	private float requestedOpacity = 1; // Opacity set by the user; the displayed opacity can be reduced while disabled
	/**
	 * Static, so every control shares this point; a location written here holds only until the
	 * next hit test.
	 */
	private static final Point.Int tempPoint = new Point.Int(0, 0);

	/**
	 * In click mode the clicked look is shown without setting the clicked flag, so getState never
	 * reports it. touchUnclick or trackballUnclick later restores the real state.
	 */
	private boolean clickInternal() {
		if (Director.usingClicks()) {
			stateChanged((selected ? STATE_SELECTED : STATE_NORMAL) | STATE_CLICKED);
		}
		return click();
	}

	/**
	 * This method is called when the control has been clicked in the touch paradigm (in trackball paradigm this is when
	 * the control is <em>pushed</em>).  Sub-classes can implement this method and it will be called appropriately.
	 * @return <strong>true</strong> if the click has been consumed.
	 */
	public boolean click() {
		// subclasses are expected to implement this method
		return false;
	}

	protected void focusChanged(boolean gotFocus) {
		super.focusChanged(gotFocus);
		refreshState();
	}

	/**
	 * Returns whether the image of the control is to be altered when disabled, by reducing its opacity.
	 * @return whether to alter the control's image(s) when disabled
	 * @see #setAlterImageOnDisabled(boolean)
	 */
	public boolean getAlterImageOnDisabled() {
		return alterImageOnDisabled;
	}

	/**
	 * Returns the opacity the caller asked for, not the halved value displayed while disabled.
	 */
	public float getOpacity() { //Ignore the effect enabled/disabled has on opacity
		return requestedOpacity;
	}

	/**
	 * Returns the current state of the control; state is a combination of the STATE_* constants
	 * @return state of the control
	 * @see #STATE_NORMAL
	 * @see #STATE_FOCUSED
	 * @see #STATE_CLICKED
	 * @see #STATE_DISABLED
	 * @see #STATE_SELECTED
	 */
	public int getState() {
		int state;

		// Disabled overrides clicked and focused, and clicked overrides focused; selected is kept
		// in every case.
		if (isInteractionEnabled()) {
			if (clicked)
				state = STATE_CLICKED;
			else if (isFocused())
				state = STATE_FOCUSED;
			else
				state = STATE_NORMAL;
		} else {
			state = STATE_DISABLED;
		}

		if (selected)
			state |= STATE_SELECTED;

		return state;
	}

	/**
	 * Returns the parent of the given state.
	 *
	 * @return the parent state of the given state
	 */
	protected int getSuperState(int state) {
		// The fallback chain ends at normal. For example, clicked|selected (6) goes to
		// focused|selected (5), then selected (4), then normal (0). Disabled|selected (7) goes
		// straight to selected (4).
		state = normalizeState(state);
		if ((state & 0x3) == STATE_CLICKED)
			return state & ~STATE_CLICKED | STATE_FOCUSED; // Keeps selected
		else if ((state & 0x3) == STATE_FOCUSED)
			return state & ~STATE_FOCUSED; // Keeps selected
		else if ((state & 0x3) == STATE_DISABLED)
			return state & ~0x3; // Gets rid of focused, clicked, and disabled (but not selected!)
		else if ((state & STATE_SELECTED) != 0)
			return state & ~STATE_SELECTED; // Just gets rid of the selected flag, but won't set some other flag
		else
			return 0; // Otherwise the parent is the normal state
	}

	/**
	 * Returns whether the control is currently in the selected state.
	 * @return whether the control is currently in the selected state
	 * @see #setSelected(boolean)
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Returns whether the given TouchEvent.Touch would be considered inside the Control.
	 *
	 * @param touch Touch event to test
	 * @return whether the Touch is inside this Control's bounds.
	 */
	protected boolean isTouchInside(TouchEvent.Touch touch) {
		Point touchLocation = touch.getLocationInView(this, tempPoint);

		boolean inside;
		// Padding widens the hit area. With width 100 and left and right padding of 10, x from -10
		// to 110 counts as inside. Edges are inclusive; with no padding the bare bounds apply.
		Insets.Int touchInsets = getClickAreaPadding();
		if (touchLocation != null) {
			if (touchInsets != null && touchLocation.getX() >= -touchInsets.left
					&& touchLocation.getY() >= -touchInsets.top
					&& touchLocation.getX() <= getWidth() + touchInsets.right
					&& touchLocation.getY() <= getHeight() + touchInsets.bottom) {
				inside = true;
			} else
				inside = touchLocation.getX() >= 0 && touchLocation.getY() >= 0 && touchLocation.getX() <= getWidth()
						&& touchLocation.getY() <= getHeight();
		} else {
			// A touch with no location in this view is never inside.
			inside = false;
		}
		return inside;
	}

	/**
	 * This method is used when loading a state's layout properties.
	 *
	 * @param stateDictionary the dictionary holding the properties for the given state
	 * @param state The state for which we want to use changing properties.
	 * @return true if layout properties were loaded, false if not.
	 */
	protected boolean loadStateDictionary(LayoutDictionary stateDictionary, int state) {
		return false;
	}

	protected boolean loadStateDictionary(LayoutDictionary allStateDictionary, LayoutDictionary perStateDictionary,
			int state) {
		// By default only the per-state dictionary is used; the shared one is ignored.
		return loadStateDictionary(perStateDictionary, state);
	}

	/**
	 * Method for normalizing the state. By default it returns STATE_NORMAL for any state outside the range of valid
	 * states, and the state itself otherwise.
	 *
	 * @param state the state to be translated
	 * @return the translated state
	 */
	protected int normalizeState(int state) {
		// Anything outside 0..7 falls back to normal.
		return ((state < STATE_NORMAL) || (state > 7)) ? STATE_NORMAL : state;
	}

	/**
	 * Refreshes the state of the control by calling the {@link #stateChanged(int)} method with the current state as the parameter.
	 */
	protected void refreshState() {
		stateChanged(getState());
	}

	/**
	 * If set to <strong>true</strong> then when the control is disabled, the opacity will be 50% of what it was before.  See {@link #setOpacity(float)}
	 * for best information on setting the opacity manually.
	 *
	 * @param alterImage whether to alter the control's image when disabled
	 * @see #getAlterImageOnDisabled()
	 */
	public void setAlterImageOnDisabled(boolean alterImage) {
		this.alterImageOnDisabled = alterImage;
		if (!isInteractionEnabled()) {
			if (alterImageOnDisabled) {
				super.setOpacity(requestedOpacity * 0.5f);
			} else {
				super.setOpacity(requestedOpacity);
			}
		}
	}

	public void setInteractionEnabled(boolean enabled) {
		// Update the superclass first so that getState inside refreshState sees the new enabled
		// value.
		super.setInteractionEnabled(enabled);
		if (alterImageOnDisabled)
			super.setOpacity(requestedOpacity * (enabled ? 1f : .5f));
		refreshState();
	}

	public void setOpacity(float opacity) {
		// Keep the requested value so that re-enabling can restore it.
		requestedOpacity = opacity;
		super.setOpacity(alterImageOnDisabled && !isInteractionEnabled() ? requestedOpacity / 2 : requestedOpacity);
	}

	/**
	 * Sets whether the control should be selected; this will cause the control to change its appearance and to alter its state
	 * so it returns <strong>true</strong> from {@link #isSelected()}.
	 *
	 * @param selected whether the control is selected
	 * @see #isSelected()
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
		refreshState();
	}

	/**
	 * Loads the state layouts using the standard state names and states.
	 *
	 * @param dictionary This stateDictionary parameter is the dictionary of dictionaries where the properties for a given state
	 *            are stored
	 */
	protected void setupStateFromLayout(LayoutDictionary dictionary) {
		setupStateFromLayout(dictionary, STANDARD_STATE_NAMES, STANDARD_STATES);
	}

	/**
	 * This helper method loads layout dictionaries for you based on your state name. Via an index that's common to a
	 * state array, and states array.
	 *
	 * @param stateDictionary This stateDictionary parameter is the dictionary of dictionaries where the properties for a
	 *            given state are stored
	 * @param stateNames This stateNames array is an array of Strings to be used with the dictionary for loading specific
	 *            dictionaries.
	 * @param apiStates This apiStates array is an array of ints, with the states matching the state names.
	 */
	protected void setupStateFromLayout(LayoutDictionary stateDictionary, String[] stateNames, int[] apiStates) {
		// Only an entry whose state is exactly STATE_DISABLED (3) counts here; disabledSelected
		// does not.
		boolean stateDisabledLoaded = false;
		// If the lengths differ, nothing is loaded and alterImageOnDisabled is left unchanged.
		if (stateNames.length != apiStates.length) {
			System.out.println("State names and states must be the same length");
		} else {
			if (stateDictionary != null) {
				for (int i = 0; i < apiStates.length; i++) {
					LayoutDictionary highlight = stateDictionary.getDictionary(stateNames[i]);
					boolean stateLoaded = (highlight != null)
							&& loadStateDictionary(stateDictionary, highlight, normalizeState(apiStates[i]));
					if (apiStates[i] == Control.STATE_DISABLED) {
						stateDisabledLoaded = stateLoaded;
					}
				}
			}
			// Dimming is turned on unless a disabled layout was actually loaded. This includes a
			// null dictionary.
			alterImageOnDisabled = !stateDisabledLoaded;
		}
	}

	protected abstract void stateChanged(int newState);

	public boolean touchCancel(TouchEvent.Touch[] touches, TouchEvent event) {
		clicked = false;
		refreshState();
		return true;
	}

	public boolean touchClick(TouchEvent event) {
		return Director.usingClicks() ? clickInternal() : false;
	}

	public boolean touchDown(TouchEvent.Touch touch, TouchEvent event) {
		if (!Director.usingClicks()) {
			clicked = true;
			refreshState();
		}
		return true;
	}

	public boolean touchMove(TouchEvent.Touch touch, TouchEvent event) {
		boolean active = isTouchInside(touch);
		// Refresh only when the touch crosses the bounds, so moves that stay inside or outside
		// cost nothing.
		if (clicked != active) {
			clicked = active;
			refreshState();
		}
		return true;
	}

	public boolean touchUnclick(TouchEvent event) {
		if (Director.usingClicks()) {
			refreshState();
		}
		return true;
	}

	public boolean touchUp(TouchEvent.Touch touch, TouchEvent event) {
		if (!Director.usingClicks()) {
			// Clear the clicked look before click() runs. The click fires only if the touch is
			// released inside the hit area.
			clicked = false;
			refreshState();
			if (isTouchInside(touch)) {
				return clickInternal();
			}
		}
		return super.touchUp(touch, event);
	}

	public boolean trackballClick(TrackballEvent event) {
		return clickInternal();
	}

	public boolean trackballUnclick(TrackballEvent event) {
		refreshState();
		return true;
	}
}
