/*
 * Stand-in for the Greystripe SDK's GSFullscreenAd: a full-screen ad whose network always has one. A
 * fetch makes it ready and reports onFetchedAd; display shows it and reports its dismissal. Every
 * listener call comes on the UI thread.
 */
package com.greystripe.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GSFullscreenAd implements GSAd {
	private final Handler uiThread = new Handler(Looper.getMainLooper());
	private final List<GSAdListener> listeners = new CopyOnWriteArrayList<GSAdListener>();
	private volatile boolean ready;

	public GSFullscreenAd(Context context, String appId) {
	}

	public void addListener(GSAdListener listener) {
		listeners.add(listener);
	}

	public void fetch() {
		uiThread.post(new Runnable() {
			public void run() {
				ready = true;
				for (GSAdListener listener : listeners)
					listener.onFetchedAd(GSFullscreenAd.this);
			}
		});
	}

	public boolean isAdReady() {
		return ready;
	}

	/** Does nothing unless an ad is ready; the ad is used up by showing it. */
	public void display() {
		if (!ready)
			return;
		ready = false;
		uiThread.post(new Runnable() {
			public void run() {
				for (GSAdListener listener : listeners)
					listener.onAdDismissal(GSFullscreenAd.this);
			}
		});
	}
}
