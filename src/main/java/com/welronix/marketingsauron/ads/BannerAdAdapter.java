package com.welronix.marketingsauron.ads;

import com.welronix.marketingsauron.MarketingService;
import com.welronix.ui.View;

import java.lang.reflect.Constructor;
import java.util.Map;

/**
 * The internal interface that must be extended by all ad adapters for banner ads so that the marketing service can
 * communicate with them.
 */
public abstract class BannerAdAdapter extends AdAdapter {
	/** The number of times the ad has been refreshed already. */
	private int adRefreshes;

	/**
	 * Create a new BannerAdAdapter for the specified adPoint with the specified configuration.
	 * 
	 * @param configData the configuration data
	 * @param adPoint the adPoint
	 */
	protected BannerAdAdapter(Map<?, ?> configData, AdPoint adPoint) {
		super(configData, adPoint);
	}

	/**
	 * Allocate an adapter of the specified class for the specified config and ad point. The class will be instantiated
	 * with the (Map, AdPoint) signature
	 * 
	 * @param cls the adapter class
	 * @param config the configuration data
	 * @param adPoint the ad point
	 * @return the new adapter, or null if it could not be created
	 */
	static BannerAdAdapter getAdapter(Class<? extends BannerAdAdapter> cls, Map<?, ?> config, AdPoint adPoint) {

		// Try to allocate this ad adapter using its classname
		BannerAdAdapter result = null;
		try {
			// The class must declare a (Map, AdPoint) constructor. setAccessible lets a protected
			// or private constructor be used.
			Constructor<? extends BannerAdAdapter> ctor = cls.getDeclaredConstructor(Map.class, AdPoint.class);
			ctor.setAccessible(true);
			result = ctor.newInstance(config, adPoint);
		} catch (Exception e) {
			// Any failure yields null; callers skip that adapter and roll over again.
			System.err.println("Failed to instantiate class of type " + cls.getCanonicalName() + ": " + e);
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Return the width that this ad should ask for, or 0 if no particular width is needed.
	 * 
	 * @return the width this ad should ask for, or 0 if any width will work
	 */
	public int getDesiredAdWidth() {

		// Do not know what to ask for, let the derived class make that decision
		return 0;
	}

	/**
	 * Return the height that this ad should ask for, or 0 if no particular height is needed.
	 * 
	 * @return the height this ad should ask for, or 0 if any height will work
	 */
	public int getDesiredAdHeight() {

		// Do not know what to ask for, let the derived class make that decision
		return 0;
	}

	/**
	 * Load a fresh banner ad. If the ad has already refreshed itself more than once since the last request, the
	 * reload is skipped and the current ad is reported as loaded.
	 */
	void doLoadFreshBannerAd() {
		// adRefreshes counts loadedAd calls since the last request. For example, a requested load
		// (1) plus one self refresh (2) means the next request reuses the ad.
		if (adRefreshes > 1) {
			MarketingService.logV("Skipping reload of ad (" + this + ") because it has already refreshed itself since"
					+ " the last refresh request");
			// It is reset before loadedAd, which raises it back to 1.
			adRefreshes = 0;
			loadedAd();
		} else {
			adRefreshes = 0;
			loadFreshBannerAd();
		}
	}

	/**
	 * Load a fresh in-app ad, replacing the current one.
	 */
	protected abstract void loadFreshBannerAd();

	/** Mark the ad as not ready, reset the refresh count and unload the ad. */
	void doUnloadAd() {
		// With adReady false, the next rollover goes through ensureAdLoading instead of a fresh
		// banner load.
		adReady = false;
		adRefreshes = 0;
		unloadAd();
	}

	/** Count the refresh, then report the loaded ad. */
	@Override
	protected void loadedAd() {
		// Every loaded report is counted, including the ones from the skip path in
		// doLoadFreshBannerAd.
		adRefreshes++;
		super.loadedAd();
	}

	/** Unload the current ad. */
	protected abstract void unloadAd();

	/**
	 * Get the view that should be added to the screen so that it can actually receive user interaction.
	 * 
	 * @return the view for this ad
	 */
	protected View getConcreteView() {
		return null;
	}

	protected android.view.View getView() {
		return null;
	}

}
