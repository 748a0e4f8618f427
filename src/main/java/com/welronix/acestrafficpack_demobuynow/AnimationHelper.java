/*
 * Makes a view pulse by fading it down to a quarter opacity and back to full, repeating forever.
 */
package com.welronix.acestrafficpack_demobuynow;

import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.RepeatForeverAction;
import com.welronix.ui.action.SequenceAction;

public class AnimationHelper {

	private static final float MAXIMUM_OPACITY = 1.0f;
	private static final float MINIMUM_OPACITY = 0.25f;
	private static final float FADE_TIME = 1.0f;
	
	public static void fade(View object) {
		fade(object, FADE_TIME, MINIMUM_OPACITY, MAXIMUM_OPACITY);
	}
	
	private static void fade(View object, float cycleTime, float minOpacity, float maxOpacity){
		// Each fade takes half of cycleTime, so one out-and-in pass lasts one full cycleTime.
		Action fadeOutAction = new FadeToAction(cycleTime * .5f, object, minOpacity);
		Action fadeInAction = new FadeToAction(cycleTime * .5f, object, maxOpacity);
		Action fadeOutInAction = new SequenceAction(fadeOutAction, fadeInAction);
		Action repeatFadeForeverAction = new RepeatForeverAction(fadeOutInAction);
		object.addAction(repeatFadeForeverAction);
	}
}
