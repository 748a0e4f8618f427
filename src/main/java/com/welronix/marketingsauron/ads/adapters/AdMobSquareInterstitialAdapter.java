/*
 * Shows an AdMob medium-rectangle AdView as an interstitial by placing it in a
 * SquareInterstitialScene pushed through Director. The AdView is built once in the constructor
 * when a "key" is configured, and each loadAd sends a new request into that same view. The modal
 * will and did show and hide notifications come from the scene's delegate callbacks, not from
 * AdMob, whose present and leave callbacks only count clicks.
 */
package com.welronix.marketingsauron.ads.adapters;

import android.widget.RelativeLayout;

import com.welronix.marketingsauron.MarketingService;
import com.welronix.marketingsauron.ads.AdPoint;
import com.welronix.marketingsauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.PropertyListFetcher;
import com.welronix.ui.Director;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.Map;

public class AdMobSquareInterstitialAdapter extends InterstitialAdAdapter implements AdListener, SquareInterstitialScene.Delegate
{
	/**
	 * Null when no "key" is configured, in which case every loadAd fails at once.
	 */
	private final AdView adMobAd;
	private SquareInterstitialScene scene;
	private long lastClick;

	protected AdMobSquareInterstitialAdapter(Map properties, AdPoint point) {
		super(properties, point);
		String publisherID = PropertyListFetcher.convertToString(properties.get("key"));
		if (publisherID != null) {
			AdSize adSize = AdSize.IAB_MRECT;
			adMobAd = new AdView(ConcreteApplication.getConcreteApplication(), adSize, publisherID);
			adMobAd.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
			adMobAd.setAdListener(this);
		}
		else
			adMobAd = null;
	}
	
	/**
	 * Clicks less than 1000 ms apart count once, and the first click always counts since lastClick
	 * starts at 0.
	 */
	private void doAdClick() {
		long time = System.currentTimeMillis();
		if (time - lastClick > 1000) { // tapping the ad, clicking inside it and coming back
										// should not count as two clicks
			adClicked();
			lastClick = time;
		}
	}

	@Override
	protected String getType() {
		return "AdMobSquareInterstitial";
	}

	@Override
	protected void loadAd() {
		MarketingService.logV("CS AdMob Square: Load ad");
		if(adMobAd == null) {
			super.failedToLoadAd(null);
			return;
		}
		MarketingService.logV("CS AdMob: Sending a request");
		AdRequest request = new AdRequest();
		AdMobAdapter.setupRequestWithUserInfo(request);
		adMobAd.loadAd(request);
	}

	@Override
	public void onDismissScreen(Ad ad) {
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		super.failedToLoadAd(errorCode);
	}

	@Override
	public void onLeaveApplication(Ad ad) {
		doAdClick();
	}

	@Override
	public void onPresentScreen(Ad ad) {
		doAdClick();
	}

	@Override
	public void onReceiveAd(Ad ad) {
		super.loadedAd();
	}

	@Override
	protected void showInterstitial() {
		// The scene is created on the first show and reused, so the same AdView is shown in the
		// same scene each time.
		if (scene == null)
			scene = new SquareInterstitialScene(adMobAd, this);
		Director.pushScene(scene);
	}

	@Override
	public void squareInterstitialSceneDidAppear() {
		super.didShowModalView();
	}

	@Override
	public void squareInterstitialSceneDidDisappear() {
		super.didHideModalView();
	}

	@Override
	public void squareInterstitialSceneWillAppear() {
		super.willShowModalView();
	}

	@Override
	public void squareInterstitialSceneWillDisappear() {
		super.willHideModalView();
	}

}
