package com.welronix.marketing;

/**
 * Told by an {@link AdView} how its ad request ended, and asked before a click on the ad opens
 * its link.
 */
public interface AdDelegate {
	public void receivedAd(AdView adView);

	public void failedToReceiveAd(AdView adView);

	/**
	 * @return whether the clicked ad may open its link
	 */
	public boolean shouldOpenAd(AdView adView);
}
