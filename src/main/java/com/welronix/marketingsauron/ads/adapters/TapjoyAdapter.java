/*
 * Serves banner ads through the Tapjoy SDK. Tapjoy must first be set up once through the static
 * initializeTapjoy. The constructor picks a banner size from the ad point's maximum size. loadAd
 * asks Tapjoy for a display ad with this adapter as the notifier, and the two response callbacks
 * store the view and report success, or report failure.
 */
package com.welronix.marketingsauron.ads.adapters;

import android.util.DisplayMetrics;
import android.view.View;

import com.welronix.marketingsauron.ads.AdPoint;
import com.welronix.marketingsauron.ads.BannerAdAdapter;
import com.welronix.marketingsauron.ads.BannerAdPoint;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Size;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyDisplayAdSize;

import java.util.Map;

public class TapjoyAdapter extends BannerAdAdapter implements
		TapjoyDisplayAdNotifier {
	private View adView;

	/**
	 * Initializes Tapjoy with the given keys May only be called once. Calling
	 * this more than once results in an IllegalStateException being thrown
	 * 
	 * @param appID
	 *            App ID from Tapjoy. If null, nothing is initialized.
	 * @param secretKey
	 *            Secret key from Tapjoy. If null, nothing is initialized.
	 * @throws IllegalStateException
	 *             if called more than once
	 */
	private static boolean initialized = false;

	public static void initializeTapjoy(String appID, String secretKey) {
		if (initialized)
			throw new IllegalStateException(
					"Tapjoy is already initialized.  It cannot be reinitialized.");

		// A null key returns before initialized is set, so a later call with real keys will not
		// throw.
		if (appID == null || secretKey == null)
			return;

		initialized = true;
		TapjoyConnect.requestTapjoyConnect(
				ConcreteApplication.getConcreteApplication(), appID, secretKey);
	}

	protected TapjoyAdapter(Map<?, ?> properties, AdPoint adPoint) {
		super(properties, adPoint);

		Size maxSize = ((BannerAdPoint) adPoint).getMaxBannerSize();
		// The first tier that fits wins. For example, a max of 800x100 gets 768x90, 700x120 gets
		// 640x100, and 700x95 falls through to 320x50.
		if (maxSize.getWidth() >= 768 && maxSize.getHeight() >= 90) {
			TapjoyConnect.getTapjoyConnectInstance().setBannerAdSize(
					TapjoyDisplayAdSize.TJC_AD_BANNERSIZE_768X90);
			DisplayMetrics metrics = new DisplayMetrics();
			ConcreteApplication.getConcreteApplication().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			if (metrics.density >= 2) {
				// This is a static SDK flag, so it stays set for all later banners, including
				// smaller ones.
				TapjoyConnect.shouldDoubleBannerAds = true;
			}
		} else if (maxSize.getWidth() >= 640 && maxSize.getHeight() >= 100) {
			TapjoyConnect.getTapjoyConnectInstance().setBannerAdSize(
					TapjoyDisplayAdSize.TJC_AD_BANNERSIZE_640X100);
		} else {
			TapjoyConnect.getTapjoyConnectInstance().setBannerAdSize(
					TapjoyDisplayAdSize.TJC_AD_BANNERSIZE_320X50);
		}
	}

	@Override
	protected String getType() {
		return "Tapjoy";
	}

	@Override
	protected void loadAd() {
		// Without initialization the load fails at once through failedToLoadAd and no request is
		// sent.
		if (!initialized) {
			failedToLoadAd("Tapjoy must be initialized within the app.  Make sure to call TapjoyAdapter.initializeTapjoy ");
		} else {
			TapjoyConnect.getTapjoyConnectInstance().getDisplayAd(this);
		}
	}

	@Override
	protected void loadFreshBannerAd() {
		loadAd();
	}

	@Override
	protected void unloadAd() {
		// Drops the reference, so getView returns null until the next successful response.
		adView = null;
	}

	protected View getView() {
		return adView;
	}

	/**
	 * Tapjoy success callback: keeps the returned view before calling loadedAd.
	 */
	public void getDisplayAdResponse(View view) {
		adView = view;
		loadedAd();
	}

	public void getDisplayAdResponseFailed(String error) {
		failedToLoadAd(error);
	}

}
