/*
 * Base for interstitial ad adapters. getAdapter either builds a new adapter on each call or reuses
 * one shared instance per configured "type", depending on whether the subclass turned off
 * single-instance mode through its constructor. Instances are created reflectively through a (Map,
 * AdPoint) constructor. doShowInterstitial checks readiness twice, first on the caller's thread
 * and again on the UI thread, then stores the completion callback so didHideModalView can run it
 * on the main thread after the ad closes.
 */
package com.welronix.marketingsauron.ads;

import com.welronix.marketingsauron.MarketingService;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.PropertyListFetcher;
import com.welronix.ui.Director;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class InterstitialAdAdapter extends AdAdapter {
	private static final Set<Class> multipleInstanceAllowedClasses = new HashSet<Class>();
	private static final Map<String, InterstitialAdAdapter> interstitialAdapterInstances = new HashMap<String, InterstitialAdAdapter>();
	
	private Runnable runOnClose;
	
	protected InterstitialAdAdapter(Map configuration, AdPoint adPoint) {
		this(configuration, adPoint, true);
	}
	
	protected InterstitialAdAdapter(Map configuration, AdPoint adPoint, boolean singleton) {
		super(configuration, adPoint);
		if (!singleton) {
			// A class is registered only once an instance has been constructed with singleton
			// false, so until then getAdapter treats that class as single-instance.
			multipleInstanceAllowedClasses.add(getClass());
		}
	}
	
	static InterstitialAdAdapter getAdapter(Class<? extends InterstitialAdAdapter> adapterClass, Map<?, ?> configuration, AdPoint adPoint) {
		
		InterstitialAdAdapter adapter;
		
		if (multipleInstanceAllowedClasses.contains(adapterClass)) {
			adapter = makeNewAdapter(adapterClass, configuration, adPoint);
		} else {
			// Single-instance adapters are shared per ad type
			String type = PropertyListFetcher.convertToString(configuration.get("type"));
			// The cache is keyed by type string, not by class, so a later ad point with the same
			// type receives the adapter built with the first ad point's configuration.
			adapter = interstitialAdapterInstances.get(type);
			if (adapter == null) {
				adapter = makeNewAdapter(adapterClass, configuration, adPoint);
				if (adapter != null) {
					interstitialAdapterInstances.put(type, adapter);
				}
			}
		}
		
		return adapter;
	}
	
	private static InterstitialAdAdapter makeNewAdapter(Class<? extends InterstitialAdAdapter> adapterClass, Map configuration, AdPoint adPoint) {
		InterstitialAdAdapter adapter;
		try {
			// The subclass must declare a (Map, AdPoint) constructor; setAccessible lets it have
			// any visibility.
			Constructor<? extends InterstitialAdAdapter> constructor = adapterClass.getDeclaredConstructor(Map.class, AdPoint.class);
			constructor.setAccessible(true);
			adapter = constructor.newInstance(configuration, adPoint);
		} catch (Exception e) {
			System.err.println("Failed to instantiate class of type " + adapterClass.getCanonicalName() + ": " + e);
			e.printStackTrace();
			// On failure null is returned and getAdapter caches nothing, so the next request tries
			// construction again.
			adapter = null;
		}
		return adapter;
	}
	
	protected abstract void showInterstitial();
	
	protected void didHideModalView() {
		// The callback is cleared after posting so a second hide event cannot run it twice.
		if (runOnClose != null) {
			Director.runOnMainThread(runOnClose);
			runOnClose = null;
		}
		super.didHideModalView();
	}
	
	void doShowInterstitial(final Runnable runWhenDone) {
		if (adReady) {
			ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
				public void run() {
					// Readiness may have changed before this task runs on the UI thread; if the ad
					// is gone, the callback still runs so the caller is not left waiting.
					if (!adReady) {
						if (runWhenDone != null) {
							Director.runOnMainThread(runWhenDone);
						}
					} else {
						MarketingService.countAdImpression(InterstitialAdAdapter.this.getType());
						// adReady is cleared before showing so the same loaded ad cannot be shown
						// twice.
						adReady = false;
						runOnClose = runWhenDone;
						showInterstitial();
					}
				}
			});
		} else {
			if (runWhenDone != null) {
				// When not ready, the callback runs at once on the calling thread, whereas the
				// other paths post it to the main thread.
				runWhenDone.run();
			}
		}
	}
	
	
}
