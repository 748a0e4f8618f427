/*
 * Turns Vserv image ads into a framework View that holds one Sprite scaled to a banner size.
 * loadAd resets the state, starts polling through listenForLoad, and requests an ad. The Vserv
 * callbacks and the polling callbacks share the notified flag, so only the first outcome is
 * reported for each load: loaded, failed, or timed out. The view's touch handlers tint the sprite
 * while it is pressed and treat a release inside the bounds as a click.
 */
package com.welronix.marketingsauron.ads.adapters;

import android.graphics.Bitmap;

import com.welronix.marketingsauron.MarketingService;
import com.welronix.marketingsauron.ads.AdPoint;
import com.welronix.marketingsauron.ads.BannerAdAdapter;
import com.welronix.marketingsauron.ads.BannerAdPoint;
import com.welronix.marketingsauron.ads.LoadAdListener;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Image;
import com.welronix.system.PropertyListFetcher;
import com.welronix.ui.View;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Point;
import com.welronix.util.Size;

import java.util.Hashtable;
import java.util.Map;

import mobi.vserv.android.inappadengine.VservAd;
import mobi.vserv.android.inappadengine.VservAdListener;
import mobi.vserv.android.inappadengine.VservAdManager;

/**
 * Generates an ad view within a View, with up to a 20 second wait.
 * <p>
 * This adapter does not support text ads, and will fail if a text ad is
 * provided.
 */
public class VservAdapter extends BannerAdAdapter implements VservAdListener,
		LoadAdListener {
	private boolean loaded;
	private boolean notified;
	private int timeout;
	private VservAd ad;
	private View adView;
	private int desiredWidth;
	private int desiredHeight;

	/**
	 * A scratch point shared by all three touch handlers; each event overwrites it with the touch
	 * location in view coordinates.
	 */
	private Point CONVERSION_POINT = new Point.Int(0, 0);

	private String key;

	protected VservAdapter(Map<?, ?> properties, AdPoint adPoint) {
		super(properties, adPoint);

		if (MarketingService.shouldLoadSampleAds())
			key = "6792";
		else
			key = PropertyListFetcher
					.convertToString(properties.get("key"));

		Hashtable<String, String> ht = new Hashtable<String, String>();
		ht.put("appId", key);
		// The key goes into a Hashtable under "appId" and is handed to a new VservAdManager for
		// the application.
		new VservAdManager(ConcreteApplication.getConcreteApplication(), ht);

		Size maxSize = ((BannerAdPoint) adPoint).getMaxBannerSize();
		// The middle tier uses 480x75, not the 640x100 it tests for. For example, a max of 700x120
		// yields 480x75, and 400x60 yields 320x50.
		if (maxSize.getWidth() >= 768 && maxSize.getHeight() >= 90) {
			desiredWidth = 768;
			desiredHeight = 90;
		} else if (maxSize.getWidth() >= 640 && maxSize.getHeight() >= 100) {
			desiredWidth = 480;
			desiredHeight = 75;
		} else {
			desiredWidth = 320;
			desiredHeight = 50;
		}
	}

	@Override
	protected View getConcreteView() {
		return adView;
	}

	@Override
	protected String getType() {
		return "Vserv";
	}

	@Override
	public boolean isAdLoaded() {
		return loaded;
	}

	@Override
	protected void loadAd() {
		notified = false;
		loaded = false;
		timeout = 0;

		// The VservAd is created once and reused for later loads.
		if (ad == null)
			ad = new VservAd(this);
		// Polling is set up before the request, so shouldContinueChecking runs from the start.
		listenForLoad(this, 1000);

		ad.requestAd();
	}

	@Override
	protected void loadFreshBannerAd() {
		loadAd();
	}

	/**
	 * Each poll adds one to timeout. The 20th poll without an outcome marks the load as notified
	 * and reports failure, and later polls stop.
	 */
	public boolean shouldContinueChecking() {
		if (!notified) {
			timeout++;

			if (timeout >= 20) {
				notified = true;
				timeout = 0;
				super.failedToLoadAd("Failed to load ad in 20 seconds");
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns true only for the first caller after a load starts; after that, notified stays set
	 * until the next loadAd.
	 */
	public boolean shouldNotifyAdLoaded() {
		if (notified)
			return false;
		notified = true;
		return true;

	}

	@Override
	protected void unloadAd() {
		adView = null;
	}

	public void vservAdFailed(Object error) {
		MarketingService.logV("CS Vserv: Failed to load: " + error.toString());
		// A failure that arrives after a success or a timeout is logged but not reported again.
		if (notified)
			return;
		notified = true;
		loaded = false;
		failedToLoadAd(error);
	}

	public void vservAdReceived(Object received) {
		if (!notified) {
			// Only ads whose type is "image" are used; any other type fails the load.
			if (((VservAd) received).getAdType().equals("image")) {
				Bitmap bp = (Bitmap) (((VservAd) received).getAd());
				final Sprite sprite = new Sprite(Image.createImage(bp));

				adView = new View() {
					@Override
					public boolean touchDown(TouchEvent.Touch touch, TouchEvent event) {
						touch.getLocationInView(this, CONVERSION_POINT);
						int x = CONVERSION_POINT.getX();
						int y = CONVERSION_POINT.getY();
						// The bounds checks include the edges, so a touch exactly at the width or
						// height still counts as inside.
						if (x >= 0 && x <= getWidth() && y >= 0
								&& y <= getHeight())
							sprite.setColor(.5f, .5f, .5f, 1);
						return true;
					}

					@Override
					public boolean touchMove(TouchEvent.Touch touch, TouchEvent event) {
						touch.getLocationInView(this, CONVERSION_POINT);
						int x = CONVERSION_POINT.getX();
						int y = CONVERSION_POINT.getY();
						if (x < 0 || x > getWidth() || y < 0
								|| y > getHeight())
							sprite.setColor(1, 1, 1, 1);
						else
							sprite.setColor(.5f, .5f, .5f, 1);
						return true;
					}

					@Override
					public boolean touchUp(TouchEvent.Touch touch, TouchEvent event) {
						touch.getLocationInView(this, CONVERSION_POINT);
						int x = CONVERSION_POINT.getX();
						int y = CONVERSION_POINT.getY();
						if (x >= 0 && x <= getWidth() && y >= 0
								&& y <= getHeight())
							clickedAd();
						sprite.setColor(1, 1, 1, 1);
						return true;
					}
				};

				// Scales each axis separately to fill the desired size, so the aspect ratio is not
				// kept; a 640x100 bitmap with a 320x50 target gets a scale of 0.5 on both axes.
				sprite.setScale(desiredWidth / sprite.getWidthf(), desiredHeight
						/ sprite.getHeightf());
				adView.addChild(sprite);
				adView.setSize(desiredWidth, desiredHeight);

				notified = true;
				loaded = true;
				loadedAd();
			} else {
				MarketingService.logV("CS Vserv: Skipping ad because it is a text ad");
				// failedToLoadAd runs before notified is set, so notified is still false while it
				// runs.
				this.failedToLoadAd("Adapter does not support text ads");
				notified = true;
				loaded = false;
			}
		}
	}

	private void clickedAd() {
		// A click is reported to the base class only when the ad has an action to handle.
		if ((ad).hasAction) {
			ad.handleAdAction();
			adClicked();
		}
	}

}
