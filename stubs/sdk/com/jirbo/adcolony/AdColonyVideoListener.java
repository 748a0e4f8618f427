/*
 * Stand-in for the AdColony SDK's AdColonyVideoListener: the calls that a video ad makes on the
 * Android UI thread while it plays.
 */
package com.jirbo.adcolony;

public interface AdColonyVideoListener {
	void onAdColonyVideoStarted();

	void onAdColonyVideoFinished();
}
