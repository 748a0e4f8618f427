package com.welronix.marketingsauron.ads;

/**
 * Used to determine how long to wait for an ad to load
 */
public interface LoadAdListener {

	/**
	 * @return if the ad is loaded at the point of time that this method was called
	 */
	public boolean isAdLoaded();
	
	/**
	 * @return whether we should continue waiting for the ad to load
	 */
	public boolean shouldContinueChecking();
	
	/**
	 * @return whether the AdPoint should be notified that the ad was loaded
	 */
	public boolean shouldNotifyAdLoaded();
	
}
