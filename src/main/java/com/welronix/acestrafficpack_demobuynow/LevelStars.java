/*
 * A row of three small stars from one atlas, placed left to right, with the group sized to fit
 * them; setEarnedStarCount colours the first stars gold, or blue when perfect, and leaves the rest
 * empty.
 */
package com.welronix.acestrafficpack_demobuynow;

import com.welronix.ui.Node;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.View;
import com.welronix.ui.node.AtlasSprite;
import com.welronix.ui.node.AtlasSpriteGroup;
import com.welronix.util.Point;

public class LevelStars extends AtlasSpriteGroup {
	private static final String EMPTY_NAME = "star_empty_small.png";
	private static final String FULL_NAME = "star_gold_small.png";
	private static final String PERFECT_NAME = "star_blue_small.png";
	private static final int MAX_STAR_COUNT = 3;
	
	/**
	 * Created once in the constructor; the array order is the left-to-right order.
	 */
	AtlasSprite [] stars = new AtlasSprite[MAX_STAR_COUNT];
	public LevelStars () {
		super(TextureAtlas.getAtlasNamed("stars.atlas"));
		addEmptyStars ();
		layoutStars ();
		resizeView ();
	}
	public void addEmptyStars () {
		int i;
		for (i = 0; i < stars.length; i++) {
			if (stars[i]  == null) {
				stars[i] = new AtlasSprite(EMPTY_NAME, this);
			}
		}
	}
	/**
	 * relPos holds fractions of the parent's size, so the group must already be added to a View;
	 * otherwise resizePoint yields null.
	 */
	public void setRelativePosition(Point relPos) {
		setAnchorPoint(0.5f, 0.5f);
		setPosition (resizePoint(relPos));
		lockToPixel();
	}
	private Point resizePoint(Point point) {
		Point.Float p;

		Node parent = getParentNode ();
		if (parent instanceof View) {
			View parentView = (View)parent;
			p = new Point.Float (
		    point.getXf () * parentView.getWidthf(),
		    point.getYf () * parentView.getHeightf ()
		);
		} else {
			p = null;
		}

		return p;
	}
	/**
	 * Re-sets the position through getX/getY under a top-left anchor, then restores centre
	 * anchoring.
	 */
	private void lockToPixel() {
		setAnchorPoint(0.0f, 0.0f);
		setPosition(getX(), getY());
		setAnchorPoint(0.5f, 0.5f);
	}
	/**
	 * Each star starts at the previous one's right edge, e.g. widths of 20 give x = 0, 20, 40.
	 */
	private void layoutStars () {
		int position = 0;
		int i;

		for (i = 0; i < stars.length; i++) {
			stars[i].setPosition(position, 0);
			position += stars[i].getWidth();
		}
	}
	private void resizeView () {

		final int lastStar = stars.length - 1;
		if (stars.length > 0) {
			setSize (
			    stars[lastStar].getX() + stars[lastStar].getWidth(),
			    stars[lastStar].getHeight()
			);
		} else {
			setSize (0, 0);
		}
	}
	/**
	 * E.g. count 2 fills stars 0 and 1 and empties star 2; counts above 3 are clamped to all full,
	 * and 0 or below leaves all empty.
	 */
	public void setEarnedStarCount(int count, boolean perfect) {
		setFullStarCount(count, perfect);
		setEmptyStarCount(MAX_STAR_COUNT - count);
	}
	private void setFullStarCount(int count, boolean perfect) {
		if (count > MAX_STAR_COUNT) {
			count = MAX_STAR_COUNT;
		}
		int i;
		for (i = 0; i < count; i++) {
			stars[i].setImage(perfect ? PERFECT_NAME : FULL_NAME);
		}
	}
	private void setEmptyStarCount(int count) {
		if (count > MAX_STAR_COUNT) {
			count = MAX_STAR_COUNT;
		}
		int i;
		for (i = stars.length - count; i < stars.length; i++) {
			stars[i].setImage(EMPTY_NAME);
		}
	}
}
