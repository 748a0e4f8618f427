/*
 * Stand-in for the InMobi SDK's IMAdInterstitialListener: the calls that an IMAdInterstitial makes on
 * the Android UI thread.
 */
package com.inmobi.androidsdk;

public interface IMAdInterstitialListener {
	void onAdRequestFailed(IMAdInterstitial ad, IMAdRequest.ErrorCode errorCode);

	void onAdRequestLoaded(IMAdInterstitial ad);

	void onDismissAdScreen(IMAdInterstitial ad);

	void onLeaveApplication(IMAdInterstitial ad);

	void onShowAdScreen(IMAdInterstitial ad);
}
