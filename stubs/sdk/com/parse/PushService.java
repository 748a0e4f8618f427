/*
 * Stand-in for the Parse SDK's PushService: the push channels that this device is subscribed to, kept
 * in memory and written to standard error as they change. No push server is told, so no push
 * notification ever comes.
 */
package com.parse;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class PushService {
	private static final Set<String> subscriptions = new HashSet<String>();

	public static synchronized Set<String> getSubscriptions(Context context) {
		return new HashSet<String>(subscriptions);
	}

	public static synchronized void subscribe(Context context, String channel, Class<? extends Activity> activityClass) {
		if (subscriptions.add(channel))
			System.err.println("Parse: subscribed to channel \"" + channel + "\"");
	}

	public static synchronized void unsubscribe(Context context, String channel) {
		if (subscriptions.remove(channel))
			System.err.println("Parse: unsubscribed from channel \"" + channel + "\"");
	}
}
