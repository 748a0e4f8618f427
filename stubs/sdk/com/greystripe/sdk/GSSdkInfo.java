/*
 * Stand-in for the Greystripe SDK's GSSdkInfo: the device's hashed id, which a publisher registers
 * to get test ads.
 */
package com.greystripe.sdk;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class GSSdkInfo {
	/** A name-based (MD5) UUID of the device's Android id. */
	public static String getHashedDeviceId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes()).toString();
	}
}
