/*
 * Stand-in for the Greystripe SDK's GSAd: any Greystripe ad, banner or full screen.
 */
package com.greystripe.sdk;

public interface GSAd {
	void addListener(GSAdListener listener);
}
