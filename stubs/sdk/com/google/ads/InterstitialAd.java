/*
 * Stand-in for the AdMob SDK's InterstitialAd: a full-screen ad whose network always has one. A load
 * makes it ready and reports onReceiveAd; show reports the screen shown and then closed. Every
 * listener call comes on the UI thread.
 */
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
	private final Handler uiThread = new Handler(Looper.getMainLooper());
	private AdListener listener;
	private volatile boolean ready;

	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		uiThread.post(new Runnable() {
			public void run() {
				ready = true;
				if (listener != null)
					listener.onReceiveAd(InterstitialAd.this);
			}
		});
	}

	public boolean isReady() {
		return ready;
	}

	/** Does nothing unless an ad is ready; the ad is used up by showing it. */
	public void show() {
		if (!ready)
			return;
		ready = false;
		uiThread.post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onPresentScreen(InterstitialAd.this);
				if (listener != null)
					listener.onDismissScreen(InterstitialAd.this);
			}
		});
	}
}
