/*
 * Forwards each received broadcast first to the base install-source receiver and then, with the
 * same context and intent, to a newly created AnalyticsReceiver.
 */
package com.welronix.acestrafficpack_demobuynow;

import android.content.Context;
import android.content.Intent;

import com.welronix.system.InstallSourceBroadcastReceiver;
import com.google.android.apps.analytics.AnalyticsReceiver;

public class CustomInstallSource extends InstallSourceBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent receivedIntent) {
		super.onReceive(context, receivedIntent);
		AnalyticsReceiver analyticsReceiver = new AnalyticsReceiver();
		analyticsReceiver.onReceive(context, receivedIntent);
	}
}
