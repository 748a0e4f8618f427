/*
 * Stand-in for the InMobi SDK's IMAdInterstitial: a full-screen ad whose network always has one. A
 * load makes it READY and reports onAdRequestLoaded; show reports the ad screen shown and then
 * dismissed. Every listener call comes on the UI thread.
 */
package com.inmobi.androidsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class IMAdInterstitial {
	public enum State {
		INIT, READY
	}

	private final Handler uiThread = new Handler(Looper.getMainLooper());
	private IMAdInterstitialListener listener;
	private volatile State state = State.INIT;

	public IMAdInterstitial(Activity activity, String appId) {
	}

	public void setImAdInterstitialListener(IMAdInterstitialListener listener) {
		this.listener = listener;
	}

	public void loadNewAd(IMAdRequest request) {
		uiThread.post(new Runnable() {
			public void run() {
				state = State.READY;
				if (listener != null)
					listener.onAdRequestLoaded(IMAdInterstitial.this);
			}
		});
	}

	public State getState() {
		return state;
	}

	/** Does nothing unless the ad is READY; the ad is used up by showing it. */
	public void show() {
		if (state != State.READY)
			return;
		state = State.INIT;
		uiThread.post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onShowAdScreen(IMAdInterstitial.this);
				if (listener != null)
					listener.onDismissAdScreen(IMAdInterstitial.this);
			}
		});
	}
}
