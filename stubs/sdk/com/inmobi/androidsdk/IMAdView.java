/*
 * Stand-in for the InMobi SDK's IMAdView: a banner whose network always has an ad. The ad is an empty
 * view of the slot's size, in density-independent pixels (slots 10: 300x250, 11: 728x90, 12: 468x60,
 * 13: 120x600, 15: 320x50), and each request is answered with onAdRequestCompleted on the UI thread.
 * It never refreshes itself and has no animations.
 */
package com.inmobi.androidsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class IMAdView extends View {
	public enum AnimationType {
		ANIMATION_OFF
	}

	private final int adSlot;
	private IMAdListener listener;

	public IMAdView(Activity activity, int adSlot, String appId) {
		super(activity);
		this.adSlot = adSlot;
		int width, height;
		switch (adSlot) {
			case 10: width = 300; height = 250; break;
			case 11: width = 728; height = 90; break;
			case 12: width = 468; height = 60; break;
			case 13: width = 120; height = 600; break;
			default: width = 320; height = 50; break;
		}
		float density = activity.getResources().getDisplayMetrics().density;
		setMinimumWidth((int)(width * density + 0.5f));
		setMinimumHeight((int)(height * density + 0.5f));
	}

	public void setIMAdListener(IMAdListener listener) {
		this.listener = listener;
	}

	public void setRefreshInterval(int seconds) {
	}

	public void setAnimationType(AnimationType type) {
	}

	public int getAdSlot() {
		return adSlot;
	}

	public void loadNewAd(IMAdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onAdRequestCompleted(IMAdView.this);
			}
		});
	}
}
