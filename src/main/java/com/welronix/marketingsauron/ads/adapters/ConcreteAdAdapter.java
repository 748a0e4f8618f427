/*
 * Banner adapter over the in-app AdView. Loading builds a new AdView on the UI thread for the
 * resolved ad point name and requests an ad; the view's delegate callbacks then report success,
 * failure or a click to the base class. A refresh re-requests on the existing view, and unloading
 * detaches the delegate and drops the view, also on the UI thread.
 */
package com.welronix.marketingsauron.ads.adapters;

import android.view.View;

import com.welronix.marketingsauron.MarketingService;
import com.welronix.marketingsauron.ads.AdPoint;
import com.welronix.marketingsauron.ads.BannerAdAdapter;
import com.welronix.marketingsauron.concreteads.AdView;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.PropertyListFetcher;

import java.util.Map;

public class ConcreteAdAdapter extends BannerAdAdapter implements com.welronix.marketingsauron.concreteads.AdView.Delegate {
	private com.welronix.marketingsauron.concreteads.AdView adView;
	/**
	 * Taken from the configuration's "adPoint" entry, else from the AdPoint; it stays null if both
	 * are absent.
	 */
	private String adPointName;

	public ConcreteAdAdapter(Map configuration, AdPoint adPoint) {
		super(configuration, adPoint);
		adPointName = PropertyListFetcher.convertToString(configuration != null ? configuration.get("adPoint") : null);
		// Fall back to the ad point's own name when the configuration gives none.
		if (adPointName == null && adPoint != null) {
			adPointName = adPoint.getAdPointName();
		}
	}

	@Override
	public void didFinishShowingInterstitial(AdView adView) {
	}

	@Override
	public void didNotReceiveAd(AdView adView) {
		MarketingService.logV("ConcreteAd: didNotReceiveAd");
		if (adView.getParent() == null) {
			unloadAd(); // Clean up unless we're shown in the UI.
		}
		failedToLoadAd(null);
	}

	@Override
	public void didReceiveAd(AdView adView) {
		MarketingService.logV("ConcreteAd: didReceiveAd");
		loadedAd();
	}

	@Override
	protected String getType() {
		return "ConcreteAd";
	}

	@Override
	public View getView() {
		return adView;
	}

	@Override
	protected void loadAd() {
		// Each call replaces adView with a new instance, and getView returns null until this
		// runnable has run.
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView = new AdView(adPointName);
				adView.setDelegate(ConcreteAdAdapter.this);
				adView.requestAd();
			}
		});
	}

	@Override
	protected void loadFreshBannerAd() {
		MarketingService.logV("CS ConcreteAd: refreshing ad");
		// Runs on the caller's thread and needs adView to exist already from loadAd.
		adView.requestAd();
	}

	@Override
	public boolean shouldOpenAd(AdView adView) {
		MarketingService.logV("ConcreteAd: shouldOpenAd");
		// Records the click and returns true so the AdView goes on to open the ad.
		adClicked();
		return true;
	}

	@Override
	protected void unloadAd() {
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setDelegate(null);
				adView = null;
			}
		});
	}
}
