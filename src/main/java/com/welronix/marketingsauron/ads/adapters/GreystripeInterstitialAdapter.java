/*
 * Interstitial adapter over one Greystripe full-screen ad created in the constructor. loadAd
 * reports success at once when an ad is ready and fetches otherwise. While an ad is on screen the
 * fetch is deferred: showing and fetchLater carry it until a dismissal or the return from a
 * click-through replays loadAd.
 */
package com.welronix.marketingsauron.ads.adapters;

import com.welronix.marketingsauron.MarketingService;
import com.welronix.marketingsauron.ads.AdPoint;
import com.welronix.marketingsauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.PropertyListFetcher;
import com.greystripe.sdk.GSAd;
import com.greystripe.sdk.GSAdErrorCode;
import com.greystripe.sdk.GSAdListener;
import com.greystripe.sdk.GSFullscreenAd;

import java.util.Map;

public class GreystripeInterstitialAdapter extends InterstitialAdAdapter implements GSAdListener {
	private GSFullscreenAd ad;
	private boolean showing;
	/**
	 * Set when loadAd runs while showing; each loadAd clears it first.
	 */
	private boolean fetchLater;
	protected GreystripeInterstitialAdapter(Map<?, ?> configuration,
			AdPoint adPoint) {
		super(configuration, adPoint, false);
		String key = null;
		if(MarketingService.shouldLoadSampleAds())
			key = "00000000-0000-0000-0000-000000000000";
		else
			key = PropertyListFetcher.convertToString(configuration.get("key"));
		if(key != null){
			ad = new GSFullscreenAd(ConcreteApplication.getConcreteApplication(), key);
			ad.addListener(this);
		}
	}

	@Override
	protected String getType() {
		return "GreystripeInterstitial";
	}

	@Override
	protected void loadAd() {
		// Without a key no ad object exists, so every load fails.
		if(ad == null){
			failedToLoadAd(null);
		}else{
			fetchLater = false;
			if(ad.isAdReady()){
				loadedAd();
			}else{
				if(showing){
					fetchLater = true;
				}else
					ad.fetch();
			}
			
		}
	}

	@Override
	public void onAdClickthrough(GSAd ad) {
		adClicked();
		willHideModalView();
		// The hide is completed only before the next resume, and the runnable removes itself as a
		// listener. The showing check means that if a dismissal already ended the cycle, no second
		// hide is reported.
		ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {
			@Override
			public void run() {
				if(showing){
					showing = false;
					ConcreteApplication.getConcreteApplication().removeListener(this);
					didHideModalView();
					if(fetchLater)
						loadAd();
				}
			}
		});
	}

	@Override
	public void onAdDismissal(GSAd ad) {
		// Ignored unless showing, so it reports nothing once the click path has finished the
		// cycle.
		if(showing){
			willHideModalView();
			showing = false;
			didHideModalView();
			if(fetchLater)
				loadAd();
		}
	}

	@Override
	public void onFailedToFetchAd(GSAd ad, GSAdErrorCode errorCode) {
		failedToLoadAd(errorCode);
	}

	@Override
	public void onFetchedAd(GSAd ad) {
		loadedAd();
	}

	/**
	 * showing is set before display, so a loadAd during the display defers its fetch.
	 */
	@Override
	protected void showInterstitial() {
		willShowModalView();
		showing = true;
		ad.display();
		didShowModalView();
	}

}
