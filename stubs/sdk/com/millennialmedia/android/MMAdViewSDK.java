/*
 * Stand-in for the Millennial Media SDK's MMAdViewSDK: resetCache empties the SDK's stored ads. The
 * stand-in's placeholder ads store nothing, so there is nothing to empty.
 */
package com.millennialmedia.android;

import android.content.Context;

public class MMAdViewSDK {
	public static void resetCache(Context context) {
	}
}
