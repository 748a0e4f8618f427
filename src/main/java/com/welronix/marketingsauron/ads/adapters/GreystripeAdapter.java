/*
 * Banner adapter for the Greystripe SDK. The constructor picks a key (sample or configured) and a
 * pixel size; the first loadAd builds a mobile banner or a leaderboard view of that size,
 * registers as listener and refreshes it. Later loads and refreshes reuse that view and only
 * refresh it. Fetch, failure and click callbacks go to the base class, and unloadAd keeps the
 * view.
 */
package com.welronix.marketingsauron.ads.adapters;

import android.view.View;
import android.widget.FrameLayout;

import com.welronix.marketingsauron.MarketingService;
import com.welronix.marketingsauron.ads.AdPoint;
import com.welronix.marketingsauron.ads.BannerAdAdapter;
import com.welronix.marketingsauron.ads.BannerAdPoint;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.PropertyListFetcher;
import com.welronix.ui.Director;
import com.welronix.util.Size;
import com.greystripe.sdk.GSAd;
import com.greystripe.sdk.GSAdErrorCode;
import com.greystripe.sdk.GSAdListener;
import com.greystripe.sdk.GSLeaderboardAdView;
import com.greystripe.sdk.GSMobileBannerAdView;
import com.greystripe.sdk.GSSdkInfo;

import java.util.Map;

public class GreystripeAdapter extends BannerAdAdapter implements GSAdListener {
	String key;

	int w;
	int h;
	View adView;
	GSAd ad;
	
	protected GreystripeAdapter(Map<?, ?> configuration, AdPoint adPoint) {
		super(configuration, adPoint);
		// In sample mode the configured key is ignored and the hashed device ID is logged.
		if(MarketingService.shouldLoadSampleAds()){
			key = "00000000-0000-0000-0000-000000000000";
			MarketingService.logV("Greystripe test ID for this device is: " + GSSdkInfo.getHashedDeviceId(ConcreteApplication.getConcreteApplication()));
		}else
			key = PropertyListFetcher.convertToString(configuration.get("key"));
		// A configured "adSize" wins, otherwise the default from the ad point's max banner size;
		// adPoint is cast to BannerAdPoint, so it must be one.
		Size size = new Size.Int(PropertyListFetcher.convertToSize(configuration.get("adSize"), getDefaultAdSize((BannerAdPoint)adPoint)));
		w = size.getWidth();
		h = size.getHeight();
	}

	/**
	 * Picks the largest listed size that fits the max banner; 728x90 also needs a screen at least
	 * 1024 wide. For example, a max of 800x120 on a 960-wide screen skips 728x90 and returns
	 * 640x100. Anything smaller than 480x75 falls through to 320x50.
	 */
	private Size.Int getDefaultAdSize(BannerAdPoint adPoint) {
		Size maxBanner= adPoint.getMaxBannerSize();
		if(maxBanner.getWidth() >= 728 && maxBanner.getHeight() >= 90 && Director.screenSize.width >= 1024){
			return new Size.Int(728, 90);
		}
		if(maxBanner.getWidth() >= 640 && maxBanner.getHeight() >= 100){
			return new Size.Int(640, 100);
		}
		if(maxBanner.getWidth() >= 480 && maxBanner.getHeight() >= 75){
			return new Size.Int(480, 75);
		}
		return new Size.Int(320, 50);
	}

	@Override
	protected String getType() {
		return "Greystripe";
	}

	@Override
	public View getView() {
		return adView;
	}

	@Override
	protected void loadAd() {
		// The view is built only once; later loads skip straight to the refresh.
		if(ad == null){
			// A missing key fails the load without creating a view, so the next load tries again.
			if(key == null){
				failedToLoadAd(null);
				return;
			}
			// A mobile banner is used only when both sides are below leaderboard size: 480x75 gets
			// a banner, but 640x100 has a height of at least 90 and gets a leaderboard.
			if(w < 728 && h < 90){
				GSMobileBannerAdView banner = new GSMobileBannerAdView(ConcreteApplication.getConcreteApplication(), key);
				ad = banner;
				adView = banner;
			}else{
				GSLeaderboardAdView leader = new GSLeaderboardAdView(ConcreteApplication.getConcreteApplication(), key);
				ad = leader;
				adView = leader;
			}
			// Layout params fix the view at w by h pixels.
			adView.setLayoutParams(new FrameLayout.LayoutParams(w, h));
			ad.addListener(this);
			
		}
		if(ad instanceof GSLeaderboardAdView)
			((GSLeaderboardAdView)ad).refresh();
		else{
			((GSMobileBannerAdView)ad).refresh();
		}
	}

	@Override
	protected void loadFreshBannerAd() {
		loadAd();
	}

	@Override
	public void onAdClickthrough(GSAd ad) {
		adClicked();
	}

	@Override
	public void onAdDismissal(GSAd ad) {
		//We can ignore ad dismissal in our context.
	}

	@Override
	public void onFailedToFetchAd(GSAd ad, GSAdErrorCode errorCode) {
		MarketingService.logV("CSGreystripeAdapter: Failed to load: " + errorCode.toString());
		failedToLoadAd(errorCode);
	}

	@Override
	public void onFetchedAd(GSAd ad) {
		loadedAd();
	}

	@Override
	protected void unloadAd() {
		return;
	}

}
