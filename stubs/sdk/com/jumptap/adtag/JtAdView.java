/*
 * Stand-in for the Jumptap SDK's JtAdView: a banner whose network always has an ad. The ad is an empty
 * view group of the settings' size, in pixels, and each refresh is answered with onNewAd on the UI
 * thread (the listener set at that time gets it). The widget id is the view's id.
 */
package com.jumptap.adtag;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.jumptap.adtag.utils.JtException;

public class JtAdView extends FrameLayout {
	private JtAdViewListener listener;

	public JtAdView(Context context, JtAdWidgetSettings settings) throws JtException {
		super(context);
		setMinimumWidth(settings.getWidth());
		setMinimumHeight(settings.getHeight());
	}

	public void setAdViewListener(JtAdViewListener listener) {
		this.listener = listener;
	}

	public void refreshAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onNewAd(JtAdView.this, getId(), "placeholder");
			}
		});
	}
}
