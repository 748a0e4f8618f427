package com.welronix.system;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the application's analytics session and events on to Flurry.
 */
public class FlurryInterface {
	public static void startFlurry(String apiKey) {
		FlurryAgent.onStartSession(ConcreteApplication.getConcreteApplication(), apiKey);
	}

	public static void destroyFlurry() {
		FlurryAgent.onEndSession(ConcreteApplication.getConcreteApplication());
	}

	/**
	 * @param parameters the event's parameters, or null; Flurry takes their keys
	 *            and values as strings
	 */
	public static void logFlurryEvent(String event, Map parameters) {
		Map<String, String> strings = null;
		if (parameters != null) {
			strings = new HashMap<String, String>();
			for (Object o : parameters.entrySet()) {
				Map.Entry entry = (Map.Entry) o;
				strings.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
			}
		}
		FlurryAgent.logEvent(event, strings);
	}
}
