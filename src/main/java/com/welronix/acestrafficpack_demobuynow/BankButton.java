/*
 * Builds a store button for one coin pack: a centered coin image, the title, a cost label inset
 * inside the button, and an extra corner sprite for packs flagged as doublers. The constructor
 * reads one merged layout dictionary for the style and passes it to the image and cost helpers.
 * Both helpers size or place their children from the button's own width and height, so those must
 * already be set once super(style) returns.
 */
package com.welronix.acestrafficpack_demobuynow;

import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Insets;
import com.welronix.util.Point;

class BankButton extends ScaleButton {
	public BankButton(String text, Image image, String cost, boolean isDoubler) {
		this("bank.button", text, image, cost, isDoubler);
	}
	
	/**
	 * Lets a subclass supply its own style key; the public constructor always uses "bank.button".
	 */
	protected BankButton(String style, String text, Image image, String cost, boolean isDoubler) {
		super(style);
		Layout layout = Layout.getDefaultLayout();
		LayoutDictionary layoutDictionary = layout.getMergedChildDictionary(style, "parent", null, true);

		addImage(layoutDictionary, image);
		setTitle(text);
		addCostButton(layoutDictionary, cost, isDoubler);
        if (isDoubler) {
        	addRemoveAdsSprite();
        }
	}
    
    private void addImage(LayoutDictionary layoutDictionary, Image image) {

    		Sprite theCoin = new Sprite(image);
    		theCoin.setAnchorPoint(0.5f, 0.5f);
		float anchorX = 0.5f;
		float anchorY = 0.5f;
		// the layout gives the image position as a fraction of the button size
		Point imagePosition = layoutDictionary.getPoint("imagePosition", anchorX, anchorY);
		// The layout point is a fraction of the button, so scaling by the size gives pixels:
		// (0.25, 0.5) on a 200 by 100 button becomes (50, 50), where the coin's center lands.
		imagePosition.setX(imagePosition.getXf() * getWidthf());
		imagePosition.setY(imagePosition.getYf() * getHeightf());
		theCoin.setPosition(imagePosition);
		addChild(theCoin);
    }
    
    private void addCostButton(LayoutDictionary layoutDictionary, String cost, boolean isDoubler) {
    	// Doubler buttons read a separate inset key, so their cost text can be framed differently
    	// to make room for the corner sprite.
    	Insets.Int insets = Insets.toInt(layoutDictionary.getInsets(isDoubler? "costInsetsAds" : "costInsets", 0, 0, 0, 0));
    	
    	Label costText = new Label(layoutDictionary.getString("costStyle", null));
    	costText.setColor(layoutDictionary.getColor("costColor"));
    	costText.setPosition(insets.left, insets.top);
    	// The label fills the button minus the insets: a 200 by 100 button with 10 on every side
    	// gives a 180 by 80 label at (10, 10).
    	costText.setSize(getWidth() - insets.left - insets.right, getHeight() - insets.top - insets.bottom);
    	costText.setAlignment(2);
    	costText.setText(cost);
    	addChild(costText);
    }
    
    private void addRemoveAdsSprite() {
    		Sprite theSprite = new Sprite("removeads.ctx");
    		theSprite.setAnchorPoint(0.7f, 0.85f);
    		// Placed at (width, height) with anchor (0.7, 0.85), so 30% of the sprite's width and
    		// 15% of its height reach past the button's edges.
    		theSprite.setPosition(getWidth(), getHeight());
    		addChild(theSprite);
    }



}
