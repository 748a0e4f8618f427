/*
 * Stand-in for the Chartboost SDK's ChartBoostDelegate: what ChartBoost asks and tells the app about
 * its interstitials, on the Android UI thread.
 */
package com.chartboost.sdk;

import android.view.View;

public interface ChartBoostDelegate {
	boolean shouldRequestInterstitial();

	boolean shouldDisplayInterstitial(View view);

	void didFailToLoadInterstitial();

	void didDismissInterstitial(View view);

	void didCloseInterstitial(View view);

	void didClickInterstitial(View view);
}
