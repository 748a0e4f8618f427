/*
 * Wraps the AdMob InterstitialAd as an interstitial adapter. Each loadAd builds a new
 * InterstitialAd for the configured "key" ad unit and requests it with the shared user targeting
 * from AdMobAdapter. The AdListener callbacks forward to the base class's load, failure, click and
 * modal-view notifications, and showInterstitial either shows the ready ad or completes the modal
 * sequence at once.
 */
package com.welronix.marketingsauron.ads.adapters;

import com.welronix.marketingsauron.MarketingService;
import com.welronix.marketingsauron.ads.AdPoint;
import com.welronix.marketingsauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.PropertyListFetcher;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

import java.util.Map;

public class AdMobInterstitialAdapter extends InterstitialAdAdapter implements AdListener {
	private final String adUnitID;
	private InterstitialAd adMobAd;

	protected AdMobInterstitialAdapter(Map properties, AdPoint point) {
		super(properties, point);
		adUnitID = PropertyListFetcher.convertToString(properties.get("key"));
	}

	@Override
	protected String getType() {
		return "AdMobInterstitial";
	}

	@Override
	protected void loadAd() {
		MarketingService.logV("CS AdMob Interstitial: Load Ad");
		// Without a "key", every load fails immediately with a null error.
		if(adUnitID == null) {
			super.failedToLoadAd(null);
			return;
		}
		if(adMobAd != null) {
			// Detaching the old instance keeps its late callbacks from reporting against the new
			// load.
			adMobAd.setAdListener(null);
		}
		adMobAd = new InterstitialAd(ConcreteApplication.getConcreteApplication(), adUnitID);
		adMobAd.setAdListener(this);
		AdRequest request = new AdRequest();
		AdMobAdapter.setupRequestWithUserInfo(request);
		adMobAd.loadAd(request);
	}

	@Override
	public void onDismissScreen(Ad ad) {
		MarketingService.logV("CS AdMob Interstitial: Dismiss screen");
		super.willHideModalView();
		super.didHideModalView();
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		MarketingService.logV("CS AdMob Interstitial: Failed to recieve ad");
		super.failedToLoadAd(errorCode);

	}

	@Override
	public void onLeaveApplication(Ad ad) {
		MarketingService.logV("CS AdMob Interstitial: Leave application");
		super.adClicked();
	}

	@Override
	public void onPresentScreen(Ad ad) {
		MarketingService.logV("CS AdMob Interstitial: Present screen");
		super.willShowModalView();
		super.didShowModalView();
	}

	@Override
	public void onReceiveAd(Ad ad) {
		MarketingService.logV("CS AdMob Interstitial: Receive ad");
		super.loadedAd();
	}

	@Override
	protected void showInterstitial() {
		if(adMobAd != null && adMobAd.isReady()) {
			adMobAd.show();
		} else {
			MarketingService.logV("CS AdMob Interstitial: showInterstitial called when no interstitial ready!");
			// Nothing is shown, but the whole show-then-hide sequence is sent so callers waiting
			// on the modal lifecycle still see it finish.
			willShowModalView();
			didShowModalView();
			willHideModalView();
			didHideModalView();
		}
	}
}
