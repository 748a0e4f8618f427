package com.welronix.marketingsauron.ads;

import android.os.Handler;
import android.os.Looper;

import com.welronix.marketingsauron.MarketingService;
import com.welronix.util.NotificationCenter;

import java.util.Map;

/**
 * The base of every ad adapter. An adapter loads ads from one network and reports what happens
 * through notifications whose object is the adapter itself; the AdPoint that uses it observes
 * them with the adapter as sender.
 */
public abstract class AdAdapter {
	/** True between a successful load and the show or unload of that ad. */
	boolean adReady;

	/** True while a load started by ensureAdLoading has not reported back. */
	private boolean loading;

	/**
	 * Create an adapter for the specified configuration and ad point. The subclasses read what
	 * they need from both.
	 * 
	 * @param configuration the configuration data of this ad network
	 * @param adPoint the ad point the adapter loads ads for
	 */
	protected AdAdapter(Map<?, ?> configuration, AdPoint adPoint) {
	}

	/**
	 * Allocate an adapter of the specified class, banner or interstitial, for the configuration
	 * and ad point. The configuration is typed Object only so that this method's erasure differs
	 * from the getAdapter methods of the subclasses, which would otherwise clash with it.
	 * 
	 * @param configuration the configuration map of the adapter
	 * @return the adapter, or null if it could not be created
	 */
	static AdAdapter getAdapter(Class<? extends AdAdapter> adapterClass, Object configuration, AdPoint adPoint) {
		Map<?, ?> config = (Map<?, ?>) configuration;
		if (BannerAdAdapter.class.isAssignableFrom(adapterClass)) {
			return BannerAdAdapter.getAdapter(adapterClass.asSubclass(BannerAdAdapter.class), config, adPoint);
		}
		if (InterstitialAdAdapter.class.isAssignableFrom(adapterClass)) {
			return InterstitialAdAdapter.getAdapter(adapterClass.asSubclass(InterstitialAdAdapter.class), config, adPoint);
		}
		return null;
	}

	/** @return whether an ad is loaded and not yet shown */
	public boolean getAdReady() {
		return adReady;
	}

	/** @return the network code of this adapter, such as "AdMob" */
	protected abstract String getType();

	/** Start loading an ad; the adapter reports the outcome with loadedAd or failedToLoadAd. */
	protected abstract void loadAd();

	/** Start a load unless one is already under way. */
	void ensureAdLoading() {
		if (!loading) {
			loading = true;
			loadAd();
		}
	}

	/** @return true if the adapter wishes to be passed over this time */
	boolean skip() {
		return false;
	}

	/** An ad has loaded and is ready to be shown. */
	protected void loadedAd() {
		adReady = true;
		loading = false;
		post("CSAdLoadedNotification");
	}

	/**
	 * The ad failed to load.
	 * 
	 * @param reason the network's error, or null
	 */
	protected void failedToLoadAd(Object reason) {
		adReady = false;
		loading = false;
		MarketingService.logV(this + " failed to load an ad: " + reason);
		post("CSAdFailedNotification");
	}

	protected void willShowModalView() {
		post("CSAdWillShowModalViewNotification");
	}

	protected void didShowModalView() {
		post("CSAdDidShowModalViewNotification");
	}

	protected void willHideModalView() {
		post("CSAdWillHideModalViewNotification");
	}

	protected void didHideModalView() {
		post("CSAdDidHideModalViewNotification");
	}

	/** The user clicked on the ad. */
	protected void adClicked() {
		post("CSAdClickedNotification");
	}

	/**
	 * Poll the listener on the UI thread every interval until the ad has loaded, or until the
	 * listener stops the checks. A loaded ad is reported if the listener agrees.
	 * 
	 * @param listener what tells whether the ad has loaded
	 * @param intervalMillis the time between checks, in milliseconds
	 */
	protected void listenForLoad(final LoadAdListener listener, final long intervalMillis) {
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			public void run() {
				if (listener.isAdLoaded()) {
					if (listener.shouldNotifyAdLoaded()) {
						loadedAd();
					}
				} else if (listener.shouldContinueChecking()) {
					handler.postDelayed(this, intervalMillis);
				}
			}
		}, intervalMillis);
	}

	private void post(String name) {
		NotificationCenter.getDefaultCenter().postNotification(name, this);
	}
}
