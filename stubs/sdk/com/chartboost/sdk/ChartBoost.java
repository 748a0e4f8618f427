/*
 * Stand-in for the Chartboost SDK's ChartBoost: the shared instance, whose network always has an
 * interstitial. cacheInterstitial caches one for the location (if the delegate wants it), and
 * showInterstitial shows the cached one, an empty view, if the delegate agrees, and reports it
 * closed. Delegate calls come on the Android UI thread. The app id, signature and install report go
 * nowhere.
 */
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ChartBoost {
	private static ChartBoost shared;

	private final Handler uiThread = new Handler(Looper.getMainLooper());
	private final Set<String> cachedLocations = Collections.synchronizedSet(new HashSet<String>());
	private Context context;
	private ChartBoostDelegate delegate;

	public static synchronized ChartBoost getSharedChartBoost(Context context) {
		if (shared == null)
			shared = new ChartBoost();
		shared.context = context;
		return shared;
	}

	public void setAppId(String appId) {
	}

	public void setAppSignature(String appSignature) {
	}

	public void install() {
	}

	public void setDelegate(ChartBoostDelegate delegate) {
		this.delegate = delegate;
	}

	public boolean hasCachedInterstitial(String location) {
		return cachedLocations.contains(location);
	}

	public void cacheInterstitial(final String location) {
		uiThread.post(new Runnable() {
			public void run() {
				if (delegate == null || delegate.shouldRequestInterstitial())
					cachedLocations.add(location);
			}
		});
	}

	public void showInterstitial(final String location) {
		uiThread.post(new Runnable() {
			public void run() {
				View view = new View(context);
				if (!cachedLocations.contains(location) || delegate != null && !delegate.shouldDisplayInterstitial(view))
					return;
				cachedLocations.remove(location);
				if (delegate != null)
					delegate.didCloseInterstitial(view);
			}
		});
	}
}
