/*
 * Stand-in for Google Analytics for Android (v1)'s Item: one line of an order, made by its Builder
 * from the order id, the SKU, the price and the count. The stand-in's tracker sends nothing, so the
 * item keeps nothing.
 */
package com.google.android.apps.analytics;

public class Item {
	private Item() {
	}

	public static class Builder {
		public Builder(String orderId, String itemSKU, double itemPrice, long itemCount) {
		}

		public Item build() {
			return new Item();
		}
	}
}
