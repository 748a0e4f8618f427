/*
 * Stand-in for the Parse SDK's Parse: initialize sets the SDK up with the app's keys. The stand-in
 * has no Parse server, so the keys go nowhere.
 */
package com.parse;

import android.content.Context;

public class Parse {
	public static void initialize(Context context, String applicationId, String clientKey) {
	}
}
