package com.welronix.marketingsauron.ads;

/**
 * The protocol needed to implement a delegate of the CSMarketingService. 
 *
 */
public interface AdPointDelegate {
	/**
	 * Notify the delegate that it should keep trying to get a new ad. The first
	 * parameter is the adPoint object, and the second is a one-element array.
	 * The single element of the second array should be set with the number of
	 * seconds that should be delayed between attempts, or less than zero if the
	 * default delay should be used.
	 * 
	 * @param adPoint
	 *            the ad point requesting a new ad
	 * @param delayHolder
	 *            a one-element array holding the delay in seconds
	 */
	public boolean adShouldKeepTryingToGetAdAfterDelay(AdPoint adPoint, float[] delayHolder);

	/**
	 * This method is invoked when a new ad fill has been received by the
	 * delegate. The specified parameter is the CSAdPoint that received a new
	 * ad.
	 * 
	 * @param adPoint
	 *            the ad point detected a new ad
	 */
	public void adDidReceiveAd(AdPoint adPoint);

	/**
	 * This method is invoked when the user clicks on an ad. For most ads, the
	 * ad network handles the display of the requested content and notifies the
	 * delegate that the user has clicked on the advertisement. Note that the
	 * timing of this callback varies by website; some wait until the user
	 * returns while others fire it as soon as the user has started tapping the
	 * ad.
	 * 
	 * @param adPoint
	 *            the ad point that detected the click
	 */
	public void adClicked(AdPoint adPoint);

	/**
	 * This method is invoked when the ad point is about to display a modal
	 * view, and it should pause the application. This is invoked before the ad
	 * is actually displayed.
	 * 
	 * @param adPoint
	 *            the ad point detected a new ad
	 */
	public void adWillShowModalView(AdPoint adPoint);

	/**
	 * This method is invoked when the user has tapped an ad and cached content
	 * is about to be displayed. This gives the application a chance to pause
	 * any state-changing processes.
	 * 
	 * @param adPoint
	 *            the ad point detected a new ad
	 */
	public void adDidShowModalView(AdPoint adPoint);

	/**
	 * This method is called when the user is about to return back to the
	 * application from an advertisement. This is invoked before the modal view
	 * is dismissed so the application can do some preparation work.
	 * 
	 * @param adPoint
	 *            the ad point detected a new ad
	 */
	public void adWillHideModalView(AdPoint adPoint);

	/**
	 * This method is called when the user has returned back to the application
	 * from an advertisement. The application may update itself now as necessary
	 * and unpause the state of the application if it is paused.
	 * 
	 * @param adPoint
	 *            the ad point detected a new ad
	 */
	public void adDidHideModalView(AdPoint adPoint);
}
