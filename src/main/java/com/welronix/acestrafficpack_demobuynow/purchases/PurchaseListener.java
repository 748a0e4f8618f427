package com.welronix.acestrafficpack_demobuynow.purchases;

/**
 * Interface for the class that manages the purchase screen to know that a purchase has completed.
 *
 */
public interface PurchaseListener {
	/**
	 * Called after a purchase completes, with the transaction identifier first and the product
	 * identifier second.
	 */
	void purchaseSucceeded(String transactionIdentifier, String productIdentifier);
	void purchaseCanceled(String productIdentifier);
	/**
	 * Only a failure carries extra data. Its type is left to the caller.
	 */
	void purchaseFailed(String productIdentifier, Object userData);
}
