/*
 * Stand-in for the Flurry SDK's FlurryAgent: the analytics session and its events. It accepts the
 * calls, sends nothing and writes each event to standard error, as the SDK's log does.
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
		System.err.println("Flurry: " + eventId + (parameters != null ? " " + parameters : ""));
	}
}
