/*
 * Checks that without a billing service in the Robolectric environment, Purchase reports billing
 * as unsupported, refuses a purchase and never calls the listener's completedPurchase.
 */
package com.welronix.system.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welronix.system.ConcreteApplication;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	@Test
	public void purchaseEndsUnpaidWithoutABillingService() throws Exception {
		// create() alone is enough here; the activity is not started or resumed.
		Robolectric.buildActivity(ConcreteApplication.class).create();
		final Vector<String> paid = new Vector<String>();
		Purchase.initialize(new Purchase.PurchaseListener() {
			public void completedPurchase(String productIdentifier, Consts.PurchaseState state, String data) {
				// The only callback that records anything; it is the one a paid purchase would
				// reach.
				paid.add(productIdentifier);
			}

			public void completedAsCancledOrRefunded(String productIdentifier, Consts.PurchaseState state, String data) {
			}

			public void failedPurchase(String productIdentifier, Object errorReason) {
			}

			public String getSecretSauce() {
				return "";
			}
		});
		// Runs any main-looper work initialize posted, so the checks below see where setup ends.
		shadowOf(Looper.getMainLooper()).idle();

		// MarketingWebView's "purchase" action asks for billing support, then purchases.
		assertFalse(Purchase.sharedInstance().isBillingSupported());
		assertFalse(Purchase.sharedInstance().purchase("coins_pack"));
		// Lets any asynchronous answer to the purchase attempt arrive before paid is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Purchase.sharedInstance().isBillingSupported());
		assertEquals(0, paid.size());
	}
}
