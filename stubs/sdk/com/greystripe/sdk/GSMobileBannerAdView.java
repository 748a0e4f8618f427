/*
 * Stand-in for the Greystripe SDK's GSMobileBannerAdView: a 320x50 placeholder banner (see
 * GSBannerAdView).
 */
package com.greystripe.sdk;

import android.content.Context;

public class GSMobileBannerAdView extends GSBannerAdView {
	public GSMobileBannerAdView(Context context, String appId) {
		super(context, 320, 50);
	}
}
