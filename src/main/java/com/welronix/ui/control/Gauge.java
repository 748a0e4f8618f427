package com.welronix.ui.control;

import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Insets;
import com.welronix.util.Point;
import com.welronix.util.Rect;

import java.util.Vector;

/**
 * A Gauge is a control that has a slider that can be moved to set a value. You
 * must specify a <i>minimum</i> value and a <i>maximum</i> value (defaulting
 * to 0 and 1, respectively), as well as the current value. A gauge shows its
 * normal background to the right of the slider and its active background to
 * the left of the slider.
 */
public class Gauge extends Control {

    /**
     * Listener for a change to the value of a Gauge. The value only changes
     * after the user stops moving the slider unless {@link Gauge#isContinuous()}
     * returns true. Then, the value changes as the user moves the slider.
     */
    public interface Listener {
        public void gaugeChanged(Gauge gauge);
    }

    /**
     * How many trackball steps span the full range of the gauge. Each step
     * moves the value by 1/20 of the range.
     */
    public static final double SEGMENTS_FOR_TRACKBALL = 20;

    /**
     * Per-state images and insets. A null field means the value is inherited from the super state.
     */
    protected class StateInfo {
        public Image backgroundImage;
        public Image activeBackgroundImage;
        public Image thumb;
        public Insets.Int thumbInsets;
    }

    protected StateInfo createStateInfo() {
        return new StateInfo();
    }

    protected StateInfo[] states = new StateInfo[STATE_COUNT];

    /**
     * The layout style for this Gauge.
     */
    protected final String style;

    /**
     * The minimum value of this Gauge.
     */
    protected double min;

    /**
     * The maximum value of this Gauge.
     */
    protected double max;

    /**
     * The current value of this Gauge. It is stored as a <tt>double</tt> from
     * 0 to 1, but that is translated to the actual range based on {@link #min}
     * and {@link #max}.
     */
    protected double value;

    /**
     * The sprite that draws the normal portion of the background.
     */
    protected Sprite backgroundImage;

    /**
     * The sprite that draws the active portion of the background.
     */
    protected Sprite activeBackgroundImage;

    /**
     * The sprite that contains the thumb.
     */
    protected Sprite thumbImage;

    /**
     * The width of the background image
     */
    protected int sliderWidth;

    /**
     * How far to inset the thumb image, taken from the layout.
     */
    protected int thumbInsetLeft, thumbInsetRight, thumbInsetTop, thumbInsetBottom;

    /**
     * True if the Gauge is continuous. If so, the gaugeChanged() method will be
     * sent to the listeners while the slider is moving. Otherwise, the
     * gaugeChanged() method will be sent only after the slider has stopped.
     */
    private boolean continuous;

    /**
     * A <tt>Vector</tt> containing the current listeners of this Gauge.
     */
    protected Vector listeners;

    /**
     * The background image last gotten from the layout
     */
    protected Image currentBackground;

    /**
     * The active background image last gotten from the layout
     */
    protected Image currentActiveBackground;

    /**
     * Creates a new Gauge at the given position with a default range of <tt>0</tt>
     * to <tt>1</tt> and the default layout. The given value will be clamped
     * between 0 and 1.
     *
     * @param position The position.
     * @param val      The value.
     */
    public Gauge(Point position, double val) {
        this(position, val, null);
    }

    /**
     * Creates a new Gauge at the given position with a given range and the
     * default layout. The given value will be clamped between <tt>min</tt>
     * and <tt>max</tt>.
     *
     * @param position The position.
     * @param val      The value.
     * @param min      The minimum.
     * @param max      The maximum.
     */
    public Gauge(Point position, double val, double min, double max) {
        this(position, val, min, max, null);
    }

    /**
     * Creates a new Gauge at the given position with a given range and the given
     * layout style. The given value will be clamped between <tt>min</tt> and
     * <tt>max</tt>.
     *
     * @param position   The position.
     * @param val        The value.
     * @param min        The minimum.
     * @param max        The maximum.
     * @param layoutName The name of the layout.
     */
    public Gauge(Point position, double val, double min, double max, String layoutName) {
        style = layoutName;
        setFocusable(true);

        // min must be below max. Otherwise the normalisation below divides by zero or flips sign.
        if (min >= max) {
            throw new IllegalArgumentException("Gauge minimum must be less than maximum");
        }
        this.min = min;
        this.max = max;

        if (val < min) {
            val = min;
        } else if (val > max) {
            val = max;
        }
        if (position != null) {
            setPosition(position);
        }

        // Only the 0..1 fraction is stored. For example, val 25 in 0..100 is stored as 0.25.
        value = (val - min) / (max - min);
        backgroundImage = new Sprite();
        activeBackgroundImage = new Sprite();
        thumbImage = new Sprite();

        addChild(backgroundImage);
        addChild(activeBackgroundImage);
        addChild(thumbImage);

        setupNode();
    }

    /**
     * Creates a new Gauge at the given position with a default range from <tt>0</tt>
     * to <tt>1</tt> and the given layout style. The given value will be clamped
     * between 0 and 1.
     *
     * @param position   The position.
     * @param val        The value.
     * @param layoutName The name of the layout.
     */
    public Gauge(Point position, double val, String layoutName) {
        this(position, val, 0, 1, layoutName);
    }

    /**
     * Sets up the images, insets and bounds of the {@link Gauge} from the
     * layout of its normal state.
     */
    private void setupNode() {
        // Entries of the named style are merged over the shared "ui.Gauge" defaults. After that,
        // only the "states" subdictionary is used.
        LayoutDictionary myDict = Layout.getDefaultProperties().getChildDictionary(style, false);
        myDict = Layout.getDefaultProperties().getChildDictionary("ui.Gauge", true).getMergedDictionary(myDict);
        myDict = myDict.getDictionary("states");

        // States must be loaded before the state 0 lookups below.
        setupStateFromLayout(myDict);
        currentBackground = getBackgroundForState(STATE_NORMAL);
        if (currentBackground == null) {
            throw new RuntimeException("Invalid Guage layout: you MUST define a background for the normal state. Layout dictionary dump: " + myDict);
        }
        backgroundImage.setImage(currentBackground);

        // The track width is taken from the normal background image.
        sliderWidth = backgroundImage.getWidth();

        currentActiveBackground = getActiveBackgroundForState(STATE_NORMAL);
        activeBackgroundImage.setImage(currentActiveBackground);

        Image thumb = getThumbForState(STATE_NORMAL);
        if (thumb == null) {
            throw new RuntimeException("Invalid Guage layout: you MUST define a background for the thumb. Layout dictionary dump: " + myDict);
        }
        thumbImage.setImage(thumb);

        // A state chain with no thumbInsets means zero insets.
        Insets.Int insets = getThumbInsetForState(STATE_NORMAL);
        if (insets == null) {
            thumbInsetLeft = thumbInsetRight = thumbInsetTop = thumbInsetBottom = 0;
        } else {
            thumbInsetLeft = insets.left;
            thumbInsetRight = insets.right;
            thumbInsetTop = insets.top;
            thumbInsetBottom = insets.bottom;
        }

        // Extra room on each side lets the thumb, centred on either end of the track, stay inside
        // the rect. For example, a 20 wide thumb with zero insets adds 10 on each side.
        int extraLeftWidth = thumbImage.getWidth() / 2 - thumbInsetRight;
        int extraRightWidth = thumbImage.getWidth() / 2 - thumbInsetLeft;

        // The vertical margin is half the height difference plus the inset. For example, a 30 tall
        // thumb over a 10 tall background adds 10 above and below.
        int extraBottomHeight = (thumbImage.getHeight() - backgroundImage.getHeight()) / 2 + thumbInsetBottom;
        int extraTopHeight = (thumbImage.getHeight() - backgroundImage.getHeight()) / 2 + thumbInsetTop;

        // A thumb smaller than the track gives negative margins. Clamping them keeps the rect at
        // least as large as the background.
        if (extraLeftWidth < 0) {
            extraLeftWidth = 0;
        }
        if (extraRightWidth < 0) {
            extraRightWidth = 0;
        }
        if (extraBottomHeight < 0) {
            extraBottomHeight = 0;
        }
        if (extraTopHeight < 0) {
            extraTopHeight = 0;
        }

        Rect.Float rect = new Rect.Float(getX(), getY(), extraLeftWidth + backgroundImage.getWidth() + extraRightWidth, extraTopHeight + backgroundImage.getHeight() + extraBottomHeight);
        backgroundImage.setPosition(extraRightWidth, extraBottomHeight);
        activeBackgroundImage.setPosition(extraRightWidth, extraBottomHeight);
        thumbImage.setY(thumbInsetTop);

        setRect(rect);

        // This must come after the sprites are positioned, because setThumb reads the x of
        // activeBackgroundImage.
        setThumb();
    }

    /**
     * Adds the given Gauge.Listener as a listener of this Gauge.
     *
     * @param listener The listener to be added.
     */
    public void addListener(Gauge.Listener listener) {
        if (listeners == null) {
            listeners = new Vector();
        }
        listeners.addElement(listener);
    }

    /**
     * Toggles the selection of this Gauge. A selected gauge is moved with the
     * trackball and draws its thumb at half opacity. Deselecting it notifies
     * the listeners.
     */
    @Override
    public boolean click() {
        // Selection toggles on each click. Deselecting reports the value once, because trackball
        // moves only notify in continuous mode.
        setSelected(!isSelected());
        thumbImage.setOpacity(isSelected() ? .5f : 1);

        if (!isSelected()) {
            notifyChanged();
        }

        return true;
    }

    /**
     * Walks up the super states until one defines a background. This returns null only when
     * neither the state nor any ancestor defines one.
     */
    protected Image getBackgroundForState(int state) {
        StateInfo stateInfo = states[normalizeState(state)];
        if (stateInfo != null && stateInfo.backgroundImage != null) {
            return stateInfo.backgroundImage;
        } else if (state != STATE_NORMAL) {
            return getBackgroundForState(getSuperState(state));
        } else {
            return null;
        }
    }

    protected Image getActiveBackgroundForStateOrNull(int state) {
        StateInfo stateInfo = states[normalizeState(state)];
        if (stateInfo != null && stateInfo.activeBackgroundImage != null) {
            return stateInfo.activeBackgroundImage;
        } else if (state != STATE_NORMAL) {
            return getActiveBackgroundForStateOrNull(getSuperState(state));
        } else {
            return null;
        }
    }

    /**
     * Falls back to the normal background of the same state. The result is therefore non-null
     * whenever a background exists.
     */
    protected Image getActiveBackgroundForState(int state) {
        Image image = getActiveBackgroundForStateOrNull(state);
        if (image == null) {
            image = getBackgroundForState(state);
        }
        return image;
    }

    protected Image getThumbForState(int state) {
        StateInfo stateInfo = states[normalizeState(state)];
        if (stateInfo != null && stateInfo.thumb != null) {
            return stateInfo.thumb;
        } else if (state != STATE_NORMAL) {
            return getThumbForState(getSuperState(state));
        } else {
            return null;
        }
    }

    protected Insets.Int getThumbInsetForState(int state) {
        StateInfo stateInfo = states[normalizeState(state)];
        if (stateInfo != null && stateInfo.thumbInsets != null) {
            return stateInfo.thumbInsets;
        } else if (state != STATE_NORMAL) {
            return getThumbInsetForState(getSuperState(state));
        } else {
            return null;
        }
    }

    /**
     * Returns the maximum value of this Gauge. By default, it is <tt>1.0</tt>.
     *
     * @return The maximum value.
     */
    public double getMax() {
        return max;
    }

    /**
     * Returns the minimum value of this Gauge. By default, it is <tt>0.0</tt>.
     *
     * @return The minimum value.
     */
    public double getMin() {
        return min;
    }

    /**
     * Returns the current value of this Gauge. It is constrained to be within
     * the range [{@link #getMin}, {@link #getMax}].
     *
     * @return The current value.
     */
    public double getValue() {
        // Maps the stored fraction back to the range. For example, 0.25 in 0..100 gives 25.
        return (value * (max - min) + min);
    }

    /**
     * Whether this Gauge is continuous or not. By default, it is not.
     *
     * @return <tt>true</tt> if this Gauge is continuous, <tt>false</tt>
     * otherwise.
     */
    public boolean isContinuous() {
        return continuous;
    }

    @Override
    protected void layout() {
        super.layout();
        // Rebuilding from the layout refreshes the images, the insets and the rect size.
        setupNode();
    }

    @Override
    protected boolean loadStateDictionary(LayoutDictionary dict, LayoutDictionary stateDict, int state) {
        // StateInfo is created through createStateInfo so subclasses can supply their own. All
        // four fields are overwritten on each load, so a key absent from stateDict becomes null
        // and lookups fall back to the super state. The state must be below 8, the size of states.
        if (states[state] == null) {
            states[state] = createStateInfo();
        }

        states[state].backgroundImage = stateDict.getImage("background");
        states[state].activeBackgroundImage = stateDict.getImage("activeBackground");
        states[state].thumb = stateDict.getImage("thumb");
        states[state].thumbInsets = Insets.toInt(stateDict.getInsets("thumbInsets"));

        return true;
    }

    /**
     * Notifies all listeners that the value of this Gauge has changed.
     */
    protected void notifyChanged() {
        if (listeners != null) {
            // Listeners are null until the first addListener call. The size is read once, so a
            // listener added during this loop is not called in this round.
            int size = listeners.size();
            for (int i = 0; i < size; i++) {
                Gauge.Listener listener = (Gauge.Listener) listeners.elementAt(i);
                listener.gaugeChanged(this);
            }
        }
    }

    /**
     * Sets whether this Gauge is continuous or not. By default, a Gauge is not
     * continuous.
     *
     * @param cont <tt>true</tt> to enable continuous mode, <tt>false</tt> otherwise.
     * @see #isContinuous
     */
    public void setContinuous(boolean cont) {
        continuous = cont;
    }

    /**
     * Sets the new maximum value of this Gauge.
     *
     * @param max The new maximum value of this Gauge.
     * @see #getMax
     */
    public void setMax(double max) {
        double val = getValue();
        this.max = max;
        if (min > max) {
            min = max;
        }
        setValue(val);
    }

    /**
     * Sets the new minimum value of this Gauge.
     *
     * @param min The new minimum value of this Gauge.
     * @see #getMin
     */
    public void setMin(double min) {
        double val = getValue();
        this.min = min;
        if (max < min) {
            max = min;
        }
        setValue(val);
    }

    /**
     * Sets the position of the thumb and the crop of the backgrounds based on
     * the current value of the Gauge.
     */
    protected void setThumb() {
        int xBase = activeBackgroundImage.getX();
        // Thumb centre in view space: the usable track is the normal background width minus both
        // thumb insets. For example, sliderWidth 100, insets 10 and 10, xBase 5 and value 0.5 give
        // 5 + 10 + 80 * 0.5 = 55.
        int xPos = (int) (thumbInsetLeft + xBase + (float) (sliderWidth - thumbInsetLeft - thumbInsetRight) * (float) value);
        thumbImage.setPosition(xPos - thumbImage.getWidth() / 2, thumbInsetTop);
        // The active image is cropped on the right so it ends at the thumb centre. For example,
        // width 100, xPos 55 and xBase 5 give a crop of 50. Math.max keeps the crop from going
        // negative. This reads currentActiveBackground, which setupNode and stateChanged assign, so
        // setThumb must not run before setupNode.
        activeBackgroundImage.setCrop(0, Math.max(currentActiveBackground.getWidth() - xPos + xBase, 0), 0, 0);
        // The normal background is cropped on the left by the same distance and moved to xPos, so
        // it starts exactly where the active part ends.
        backgroundImage.setCrop(Math.max(xPos - xBase, 0), 0, 0, 0);
        backgroundImage.setX(xPos);
    }

    /**
     * Sets the new value of this Gauge. Note that this will have to be
     * transformed from its current range (e.g. a Gauge from 0 to 100 with a
     * value of 25 implies a slider that is 1/4 of the way along the Gauge).
     *
     * @param val The new value for this Gauge.
     * @see #getValue
     */
    public void setValue(double val) {
        if (val < min) {
            val = min;
        } else if (val > max) {
            val = max;
        }
        value = (max > min) ? (val - min) / (max - min) : 0;
        setThumb();
    }

    /**
     * Sets the value of this Gauge to the given point in the Gauge.
     */
    protected void setValue(Point point) {
        double oldVal = value;

        // Converts a touch x into a fraction of the track width minus the thumb insets. The clamp
        // below keeps it within 0..1.
        value = (point.getXf() - thumbInsetLeft - activeBackgroundImage.getX()) / (sliderWidth - thumbInsetLeft - thumbInsetRight);

        if (value < 0) {
            value = 0;
        }
        if (value > 1.0f) {
            value = 1.0f;
        }

        // Nothing is redrawn or reported when the fraction is unchanged, so repeated touches at
        // the same spot are silent.
        if (oldVal != value) {
            setThumb();

            if (continuous) {
                notifyChanged();
            }
        }
    }

    @Override
    protected void stateChanged(int newState) {
        // Images, insets and track width follow the new state, with missing entries inherited from
        // ancestors. The rect is not recomputed here.
        backgroundImage.setImage(getBackgroundForState(newState));
        currentActiveBackground = getActiveBackgroundForState(newState);
        activeBackgroundImage.setImage(currentActiveBackground);
        thumbImage.setImage(getThumbForState(newState));
        Insets.Int insets = getThumbInsetForState(newState);
        if (insets == null) {
            thumbInsetLeft = thumbInsetRight = thumbInsetTop = thumbInsetBottom = 0;
        } else {
            thumbInsetLeft = insets.left;
            thumbInsetRight = insets.right;
            thumbInsetTop = insets.top;
            thumbInsetBottom = insets.bottom;
        }
        sliderWidth = backgroundImage.getWidth();
        setThumb();
    }

    /**
     * This one buffer is reused for every touch on every Gauge. setValue must consume it before
     * another touch is handled.
     */
    private final static Point.Int tmpPoint = new Point.Int(0, 0);

    @Override
    public boolean touchDown(TouchEvent.Touch touch, TouchEvent event) {
        setValue(touch.getLocationInView(this, tmpPoint));
        return true;
    }

    @Override
    public boolean touchMove(TouchEvent.Touch touch, TouchEvent event) {
        setValue(touch.getLocationInView(this, tmpPoint));
        return true;
    }

    @Override
    public boolean touchUp(TouchEvent.Touch touch, TouchEvent event) {
        // Listeners are always told on release, even in continuous mode and even if the value did
        // not change.
        notifyChanged();
        return true;
    }

    @Override
    public boolean trackballMove(TrackballEvent event) {
        boolean eventHandled = false;
        // When selected, move the thumb along the slider according to dX
        if (isSelected()) {
            float dx = event.getDX();
            // Mostly vertical motion deselects the gauge through click, which also notifies
            // listeners. The method then returns false so others can take the event.
            boolean verticalDominant = Math.abs(event.getDY()) > Math.abs(dx);

            if (verticalDominant) {
                // In vertical motion, don't eat the event.
                // This will deselect us and let others get the event too.
                click();
            } else {
                // Each trackball unit moves 1/20 of the range. For example, dx 2 adds 0.1.
                value += (dx / SEGMENTS_FOR_TRACKBALL);

                if (value < 0) {
                    value = 0;
                } else if (value > 1) {
                    value = 1;
                }
                setThumb();

                if (continuous) {
                    notifyChanged();
                }
                eventHandled = true;
            }
        } else {
            eventHandled = super.trackballMove(event);
        }

        return eventHandled;
    }
}
