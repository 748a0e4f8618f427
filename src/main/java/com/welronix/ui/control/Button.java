package com.welronix.ui.control;

import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.View;
import com.welronix.ui.node.ExpandingImageView;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Insets;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;

import java.util.Vector;

/**
 * A Control with an optional title that tells its listeners when it is clicked.
 * <p>
 * Its look comes from its layout style (following "parent" links, over "ui.Button" when the style
 * extends the default one):
 * <br/>"font", "textColor", "alignment": the title's font, colour and alignment (centred by default)
 * <br/>"titleInsets": room between the edges and the title
 * <br/>"imageInsets", "tile": the static edge insets and fill of the background image
 * <br/>"image", "imagePosition": a graphic shown over the title, its top left corner at the position
 * <br/>"clickAreaPadding": room around the button that still counts as a touch on it
 * <br/>"states": one dictionary per state ("normal", "selected", "clicked", "disabled", ... see
 * {@link Control}) with its "background" image and "textColor"; a state without them uses the
 * state it falls back to.
 * <p>
 * A button is at least as large as its normal image, and as its title with the title insets.
 */
public class Button extends Control {
	public static interface Listener {
		public void buttonClicked(Button button);
	}

	/** Behaviour in which each click toggles the selected state. The default, 0, just clicks. */
	public static final int BEHAVIOR_TOGGLE = 1;

	/** Shows the image of the current state, stretched over the whole button. */
	protected ExpandingImageView buttonImage;

	private Label titleLabel;
	/** The style's graphic, always the last child: HUDController spins the hint button's. */
	private Sprite graphic;
	private Vector listeners = new Vector();
	private int behavior;

	private LayoutDictionary style;
	private Insets titleInsets;
	private Image[] stateImages = new Image[STATE_COUNT];
	private RGBAColor[] stateTextColors = new RGBAColor[STATE_COUNT];

	/**
	 * @param style the layout style; null for a button that shows nothing
	 * @param extendsDefaultStyle whether the style is laid over "ui.Button"
	 */
	public Button(String style, boolean extendsDefaultStyle) {
		this(null, style, extendsDefaultStyle);
	}

	/** A button with a title whose style is laid over "ui.Button". */
	public Button(String title, String style) {
		this(title, style, true);
	}

	public Button(String title, String style, boolean extendsDefaultStyle) {
		this.style = Layout.getDefaultLayout().getMergedChildDictionary(style,
				extendsDefaultStyle ? "ui.Button" : null);
		titleInsets = this.style.getInsets("titleInsets", Insets.INSETS_ZERO);
		Insets padding = this.style.getInsets("clickAreaPadding", Insets.INSETS_ZERO);
		// View takes the padding as (top, bottom, left, right).
		setClickAreaPadding(padding.getTop(), padding.getBottom(), padding.getLeft(), padding.getRight());

		buttonImage = new ExpandingImageView();
		buttonImage.setStaticEdgeInsets(this.style.getInsets("imageInsets"));
		buttonImage.setFillMode(this.style.getBoolean("tile") ? 1 : 0);
		addChild(buttonImage);
		setupStateFromLayout(this.style.getDictionary("states"));
		Image graphicImage = this.style.getImage("image");
		if (graphicImage != null) {
			graphic = new Sprite(graphicImage);
			graphic.setPosition(this.style.getPoint("imagePosition", Point.POINT_ZERO));
			addChild(graphic);
		}
		setTitle(title);
		refreshState();
		sizeToFitText();
	}

	public void addListener(Listener listener) {
		listeners.addElement(listener);
	}

	/**
	 * Toggles the selected state first when the behaviour is {@link #BEHAVIOR_TOGGLE}, so that
	 * listeners see the new state.
	 */
	public boolean click() {
		if (behavior == BEHAVIOR_TOGGLE) {
			setSelected(!isSelected());
		}
		for (int i = 0; i < listeners.size(); i++) {
			((Listener) listeners.elementAt(i)).buttonClicked(this);
		}
		return true;
	}

	/** A touch anywhere on the button, its children included, is a touch on the button. */
	public View hitTest(float x, float y) {
		return super.hitTest(x, y) != null ? this : null;
	}

	public void setBehavior(int behavior) {
		this.behavior = behavior;
	}

	/** Shows the given title, or none for null, without resizing the button. */
	public void setTitle(String title) {
		if (titleLabel == null && title != null) {
			titleLabel = new Label(title);
			titleLabel.setFont(style.getFont("font", titleLabel.getFont()));
			titleLabel.setAlignment(style.getAlignment("alignment", 34));
			// Over the background and under the graphic.
			insertChild(titleLabel, 1);
			refreshState();
		} else if (titleLabel != null) {
			titleLabel.setText(title == null ? "" : title);
		}
		layoutContents();
	}

	public void sizeToFit() {
		sizeToFitText();
	}

	/** Sizes the button to its normal image, or to its title if that is larger. */
	protected void sizeToFitText() {
		Image image = getImageForState(STATE_NORMAL);
		float width = image == null ? 0 : image.getWidth(), height = image == null ? 0 : image.getHeight();
		if (titleLabel != null) {
			titleLabel.sizeToFit();
			width = Math.max(width, titleLabel.getWidthf() + titleInsets.getLeft() + titleInsets.getRight());
			height = Math.max(height, titleLabel.getHeightf() + titleInsets.getTop() + titleInsets.getBottom());
		}
		setSize(width, height);
	}

	protected void stateChanged(int state) {
		buttonImage.setImage(getImageForState(state));
		if (titleLabel != null) {
			RGBAColor color = getTextColorForState(state);
			if (color != null) {
				titleLabel.setColor(color);
			}
		}
	}

	protected boolean loadStateDictionary(LayoutDictionary stateDictionary, int state) {
		stateImages[state] = stateDictionary.getImage("background");
		stateTextColors[state] = stateDictionary.getColor("textColor");
		return true;
	}

	private Image getImageForState(int state) {
		Image image = stateImages[normalizeState(state)];
		return image != null || state == STATE_NORMAL ? image : getImageForState(getSuperState(state));
	}

	private RGBAColor getTextColorForState(int state) {
		RGBAColor color = stateTextColors[normalizeState(state)];
		if (color == null) {
			return state == STATE_NORMAL ? style.getColor("textColor") : getTextColorForState(getSuperState(state));
		}
		return color;
	}

	/** Only a size change lays the contents out again; moving the button does not. */
	public void setRect(float x, float y, float width, float height) {
		boolean resized = width != getWidthf() || height != getHeightf();
		super.setRect(x, y, width, height);
		if (resized) {
			layoutContents();
		}
	}

	public void setRect(int x, int y, int width, int height) {
		setRect((float) x, (float) y, (float) width, (float) height);
	}

	public void setRect(Rect rect) {
		setRect(rect.getXf(), rect.getYf(), rect.getWidthf(), rect.getHeightf());
	}

	/** The image covers the button and the title fills it inside the title insets. */
	private void layoutContents() {
		// View's constructor sets the first rect before the children exist.
		if (buttonImage != null) {
			buttonImage.setRect(0, 0, getWidthf(), getHeightf());
		}
		if (titleLabel != null) {
			titleLabel.setRect(titleInsets.getLeft(), titleInsets.getTop(),
					getWidthf() - titleInsets.getLeft() - titleInsets.getRight(),
					getHeightf() - titleInsets.getTop() - titleInsets.getBottom());
		}
	}
}
