/*
 * Stand-in for Google Analytics for Android (v1)'s AnalyticsReceiver: receives the install referrer
 * broadcast, which the tracker would report. The stand-in reports nothing, so it drops it.
 */
package com.google.android.apps.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AnalyticsReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
