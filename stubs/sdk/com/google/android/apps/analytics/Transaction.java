/*
 * Stand-in for Google Analytics for Android (v1)'s Transaction: an order, made by its Builder from the
 * order id and the total. The stand-in's tracker sends nothing, so the order keeps nothing.
 */
package com.google.android.apps.analytics;

public class Transaction {
	private Transaction() {
	}

	public static class Builder {
		public Builder(String orderId, double totalCost) {
		}

		public Transaction build() {
			return new Transaction();
		}
	}
}
