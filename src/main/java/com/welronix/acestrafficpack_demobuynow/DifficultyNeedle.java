/*
 * Shows a needle sprite that turns about a pivot read from the layout properties, and sets its
 * rotation from a level value.
 */
package com.welronix.acestrafficpack_demobuynow;

import com.welronix.system.layout.Layout;
import com.welronix.ui.View;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Point;

public class DifficultyNeedle extends View {
	public static final float MIN_ANGLE = -85;
	public static final float MAX_ANGLE = 85.0f;
	
	Sprite needle = new Sprite("difficulty_needle.png"); 
	Point rotationPoint;

	public DifficultyNeedle() {
		addChild(needle);
		sizeToFit();

		rotationPoint = Layout.getDefaultProperties().getChildDictionary("hud.difficultyNeedle", true)
				.getPoint("rotationPoint");
		
		Point rotationAnchor = new Point.Float();
		// The anchor is the pivot expressed as a fraction of the sprite's size, so a pivot at half
		// the width gives an x anchor of 0.5.
		rotationAnchor.setX(rotationPoint.getXf()/needle.getWidthf());
		rotationAnchor.setY(rotationPoint.getYf()/needle.getHeightf());
		needle.setAnchorPoint(rotationAnchor);

	}
	
	public void setLevel(float l){
		// Level 1 gives about -1.484 radians, level 23 gives 0, and level 45 gives about +1.484.
		float percent = (l-1)/44.0f;
		percent = percent-0.5f;
		float percentOfCircle = 0.4722222f;
		float angleOfRotation = (float) ((2*Math.PI)*percent*percentOfCircle);
		needle.setRotation(angleOfRotation);
	}

}
