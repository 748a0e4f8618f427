/*
 * Stand-in for the Flurry SDK's FlurryAgent: the analytics session and its events. It accepts the
 * calls and sends nothing.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {
	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
	}
}
