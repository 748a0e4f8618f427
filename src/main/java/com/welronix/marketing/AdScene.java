/*
 * Full-screen scene that shows one AdView. It asks for an ad if none is loaded or loading. As the
 * ad's delegate, it pushes itself when the ad arrives, and it pops itself when the ad fails, when
 * it is tapped, or when the ad is about to open.
 */
package com.welronix.marketing;

import com.welronix.system.AnchorAlignment;
import com.welronix.system.FlurryInterface;
import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.ui.control.Button;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;

import java.util.Hashtable;

public class AdScene extends Scene implements Button.Listener, AdDelegate {
	private AdView adView;
	private boolean setup;
	
	public AdScene(AdView adView) {
		super("marketing.AdScene");
		this.adView = adView;
		this.adView.setDelegate(this);
		// Avoids a second request while one is in flight or an ad is already loaded.
		if (!adView.isRequestingAd() && !adView.hasAd())
			adView.requestAd();
	}

	public void buttonClicked(Button b) {
		popScene();
	}
	
	public void failedToReceiveAd(AdView adView) {
		if (Director.getCurrentScene() == this)
			popScene();
	}
	
	public void receivedAd(AdView adView) {
		// Stops the scene from being pushed twice if more than one ad arrives.
		if (!Director.containsScene(this))
			Director.pushScene(this);
	}
	
	public void sceneWillAppear(boolean animated) {
		super.sceneWillAppear(animated);
		// The setup guard keeps repeated appearances from adding children and logging the event
		// again.
		if (!setup) {
			setup = true;
			adView.sizeToFit();
			Button clicker = new Button(null, false);
			int width = adView.getWidth();
			int height = adView.getHeight();
			clicker.setSize(width, height);
			// An invisible button the size of the ad is inserted at index 1 of the ad content's
			// children, so a tap on it dismisses the scene.
			adView.adContentView.insertChild(clicker, 1);
			clicker.addListener(this);
			
			int myWidth = getWidth();
			int myHeight = getHeight();
			
			// When the ad does not fill the scene, a full-size button and a black background are
			// added before the ad view, so a tap outside the ad also dismisses it.
			if (width < myWidth || height < myHeight) {
				clicker = new Button(null, false);
				clicker.setSize(getWidth(), getHeight());
				clicker.addListener(this);
				addChild(clicker);
				setBackgroundColor(RGBAColor.getBlackColor());
			}
			
			adView.setPosition(AnchorAlignment.align(width, height, myWidth, myHeight, 34, new Point.Int(0, 0)));
			addChild(adView);
			
			Hashtable<String,Object> params = new Hashtable<String,Object>();
			params.put("Ad Name", adView.getAdName());
			params.put("Ad Point", adView.getAdPoint());
			FlurryInterface.logFlurryEvent("Marketing: Show Full Screen Popup", params);
		}
	}
	
	public boolean shouldOpenAd(AdView adView) {
		if (Director.getCurrentScene() == this)
			popScene();
		return true;
	}

}
