/*
 * Stand-in for the AdColony SDK's AdColonyVideoAd: a video ad of a zone, which the network always has
 * once AdColony is configured. show plays the placeholder video: it reports it started and then
 * finished, on the Android UI thread.
 */
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

public class AdColonyVideoAd {
	public AdColonyVideoAd(String zoneId) {
	}

	public boolean isReady() {
		return AdColony.isConfigured();
	}

	/** Returns false, and shows nothing, when no video is ready. */
	public boolean show(final AdColonyVideoListener listener) {
		if (!isReady())
			return false;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onAdColonyVideoStarted();
				listener.onAdColonyVideoFinished();
			}
		});
		return true;
	}
}
