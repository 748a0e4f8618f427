/*
 * Stand-in for the Greystripe SDK's GSLeaderboardAdView: a 728x90 placeholder banner (see
 * GSBannerAdView).
 */
package com.greystripe.sdk;

import android.content.Context;

public class GSLeaderboardAdView extends GSBannerAdView {
	public GSLeaderboardAdView(Context context, String appId) {
		super(context, 728, 90);
	}
}
