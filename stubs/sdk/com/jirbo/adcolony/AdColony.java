/*
 * Stand-in for the AdColony SDK (version 1.9.7, whose configure takes the app version and then the app
 * id followed by the zone ids): configure marks the SDK configured; the ids go nowhere.
 */
package com.jirbo.adcolony;

import android.app.Activity;

public class AdColony {
	/** The SDK version, which the project's adapter reads to check that it knows this API. */
	private static final String adc_version = "1.9.7";

	private static volatile boolean configured;

	public static void configure(Activity activity, String appVersion, String... ids) {
		configured = true;
	}

	public static boolean isConfigured() {
		return configured;
	}
}
