package com.welronix.marketingsauron;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the Nook shop's page of the product EAN (a Barnes &amp; Noble product number), then
 * finishes. MarketingService starts it for the Barnes &amp; Noble store.
 */
public class BNStoreHelperActivity extends Activity {
	/** The product whose shop page is opened. */
	public static String EAN;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent shop = new Intent("com.bn.sdk.shop.details");
		shop.putExtra("product_details_ean", EAN);
		try {
			startActivity(shop);
		} catch (ActivityNotFoundException e) {
			MarketingService.logV("No Nook shop on this device: " + e);
		}
		finish();
	}
}
