/*
 * Stand-in for Google Analytics for Android (v1)'s GoogleAnalyticsTracker: the shared tracker. It
 * accepts the session, page views, events, custom variables and transactions, sends nothing and
 * writes each event to standard error, as the SDK's log does.
 */
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void setAnonymizeIp(boolean anonymizeIp) {
	}

	public void startNewSession(String accountId, int dispatchPeriodSeconds, Context context) {
	}

	public void stopSession() {
	}

	public void setCustomVar(int index, String name, String value, int scope) {
	}

	public void trackPageView(String page) {
	}

	public void trackEvent(String category, String action, String label, int value) {
		System.err.println("Google Analytics: " + category + " / " + action + (label != null ? " / " + label : ""));
	}

	public void addTransaction(Transaction transaction) {
	}

	public void addItem(Item item) {
	}

	public void trackTransactions() {
	}
}
