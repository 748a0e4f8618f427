/*
 * Stand-in for the Greystripe SDK's banner views: an empty view of the banner's size, in
 * density-independent pixels. The network always has an ad, so each refresh is answered with
 * onFetchedAd on the UI thread.
 */
package com.greystripe.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

abstract class GSBannerAdView extends View implements GSAd {
	private final List<GSAdListener> listeners = new CopyOnWriteArrayList<GSAdListener>();

	GSBannerAdView(Context context, int width, int height) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		setMinimumWidth((int)(width * density + 0.5f));
		setMinimumHeight((int)(height * density + 0.5f));
	}

	public void addListener(GSAdListener listener) {
		listeners.add(listener);
	}

	public void refresh() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (GSAdListener listener : listeners)
					listener.onFetchedAd(GSBannerAdView.this);
			}
		});
	}
}
