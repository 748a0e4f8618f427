/*
 * Interstitial adapter over the in-app AdView. Loading creates an AdView on the UI thread and
 * requests an ad, and showing displays that view as an interstitial. The showing flag gives
 * didNotReceiveAd two meanings: during a display it closes the modal view, otherwise it fails the
 * load.
 */
package com.welronix.marketingsauron.ads.adapters;

import com.welronix.marketingsauron.MarketingService;
import com.welronix.marketingsauron.ads.AdPoint;
import com.welronix.marketingsauron.ads.InterstitialAdAdapter;
import com.welronix.marketingsauron.concreteads.AdView;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.PropertyListFetcher;

import java.util.Map;

public class ConcreteInterstitialAdAdapter extends InterstitialAdAdapter implements AdView.Delegate {
	private AdView adView;
	private String adPointName;
	/**
	 * Set by showInterstitial; cleared when the display finishes or when a not-received callback
	 * arrives during it.
	 */
	private boolean showing;

	protected ConcreteInterstitialAdAdapter(Map configuration, AdPoint adPoint) {
		super(configuration, adPoint, false);
		adPointName = PropertyListFetcher.convertToString(configuration != null ? configuration.get("adPoint") : null);
		// Fall back to the ad point's own name when the configuration gives none.
		if (adPointName == null && adPoint != null) {
			adPointName = adPoint.getAdPointName();
		}
	}

	@Override
	public void didFinishShowingInterstitial(AdView adView) {
		showing = false;
		willHideModalView();
		didHideModalView();
	}

	@Override
	public void didNotReceiveAd(AdView adView) {
		// A failure while displayed ends the modal cycle instead of being reported as a load
		// failure.
		if (showing) {
			willHideModalView();
			didHideModalView();
			showing = false;
		} else {
			MarketingService.logV("ConcreteAdInterstitial: didNotReceiveAd");
			failedToLoadAd(null);
		}
	}

	@Override
	public void didReceiveAd(AdView adView) {
		MarketingService.logV("ConcreteAdInterstitial: didReceiveAd");
		loadedAd();
	}

	@Override
	protected String getType() {
		return "ConcreteAdInterstitial";
	}

	@Override
	protected void loadAd() {
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView = new com.welronix.marketingsauron.concreteads.AdView(adPointName);
				adView.setDelegate(ConcreteInterstitialAdAdapter.this);
				adView.requestAd();
			}
		});
	}

	@Override
	public boolean shouldOpenAd(AdView adView) {
		adClicked();
		return true;
	}

	/**
	 * Needs adView from loadAd's runnable; showing is set before the display so any callback fired
	 * during displayAdAsInterstitial already sees it.
	 */
	@Override
	protected void showInterstitial() {
		willShowModalView();
		showing = true;
		adView.displayAdAsInterstitial();
		didShowModalView();
	}
}
