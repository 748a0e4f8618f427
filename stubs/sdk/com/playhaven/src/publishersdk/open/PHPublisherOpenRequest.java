/*
 * Stand-in for the PlayHaven SDK's PHPublisherOpenRequest: tells the server that the app opened;
 * sends nothing (see PHAPIRequest).
 */
package com.playhaven.src.publishersdk.open;

import android.content.Context;

import com.playhaven.src.common.PHAPIRequest;

public class PHPublisherOpenRequest extends PHAPIRequest {
	public PHPublisherOpenRequest(Context context) {
	}
}
