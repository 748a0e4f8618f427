/*
 * Stand-in for the Facebook SDK's Facebook class (kept in this package beside the project's own
 * FacebookError and DialogError): a sign-in service that never signs in. authorize and dialog answer
 * onCancel on the Android UI thread, and no session is ever valid. The access token and expiry that
 * the app hands in are kept, and handed back.
 */
package com.welronix.marketingsauron.social.facebooksource;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Facebook {
	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	/** Told when extendAccessTokenIfNeeded has extended the token, which never happens here. */
	public interface ServiceListener {
	}

	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public boolean isSessionValid() {
		return false;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		cancel(listener);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public void extendAccessTokenIfNeeded(Context context, ServiceListener listener) {
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		cancel(listener);
	}

	private static void cancel(final DialogListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onCancel();
			}
		});
	}
}
