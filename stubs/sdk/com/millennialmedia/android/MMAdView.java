/*
 * Stand-in for the Millennial Media SDK's MMAdView: an ad whose network always has one. As a banner it
 * is an empty view (the caller gives its size through setMinimumWidth/Height), and callForAd is
 * answered with MMAdReturned. As a full-screen ad, fetch reports MMAdRequestIsCaching and then
 * MMAdCachingCompleted with success, check tells whether an ad is cached, and display shows it: it
 * reports MMAdOverlayLaunched, and the overlay takes the activity's window focus and gives it back
 * when it closes. Every listener call comes on the Android UI thread; the targeting data is accepted
 * and dropped, since the stand-in serves the same placeholder to everyone.
 */
package com.millennialmedia.android;

import android.app.Activity;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Hashtable;

public class MMAdView extends View {
	public interface MMAdListener {
		void MMAdReturned(MMAdView adView);

		void MMAdFailed(MMAdView adView);

		void MMAdClickedToOverlay(MMAdView adView);

		void MMAdOverlayLaunched(MMAdView adView);

		void MMAdRequestIsCaching(MMAdView adView);

		void MMAdCachingCompleted(MMAdView adView, boolean success);
	}

	private final Handler uiThread = new Handler(Looper.getMainLooper());
	private final Activity activity;
	private MMAdListener listener;
	private volatile boolean cached;

	public MMAdView(Activity activity, String apid, String adType, int refreshDelay) {
		super(activity);
		this.activity = activity;
	}

	public MMAdView(Activity activity, String apid, String adType, boolean testMode, Hashtable<String, String> metaValues) {
		this(activity, apid, adType, -1);
	}

	public void setIgnoresDensityScaling(boolean ignores) {
	}

	public void setMetaValues(Hashtable<String, String> metaValues) {
	}

	public void updateUserLocation(Location location) {
	}

	public void setListener(MMAdListener listener) {
		this.listener = listener;
	}

	public void callForAd() {
		uiThread.post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.MMAdReturned(MMAdView.this);
			}
		});
	}

	public void fetch() {
		uiThread.post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.MMAdRequestIsCaching(MMAdView.this);
				cached = true;
				if (listener != null)
					listener.MMAdCachingCompleted(MMAdView.this, true);
			}
		});
	}

	public boolean check() {
		return cached;
	}

	/** Returns false when no ad is cached; the ad is used up by showing it. */
	public boolean display() {
		if (!cached)
			return false;
		cached = false;
		uiThread.post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.MMAdOverlayLaunched(MMAdView.this);
				activity.onWindowFocusChanged(false);
				activity.onWindowFocusChanged(true);
			}
		});
		return true;
	}
}
