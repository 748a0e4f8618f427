/*
 * Stand-in for the Facebook SDK's AsyncFacebookRunner (kept in this package beside the project's own
 * FacebookError and DialogError): runs Graph requests for a Facebook session. The stand-in's Facebook
 * never signs in, so every request and logout answers onFacebookError on the Android UI thread.
 */
package com.welronix.marketingsauron.social.facebooksource;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook facebook) {
	}

	public void request(String graphPath, Bundle parameters, RequestListener listener) {
		notSignedIn(listener);
	}

	public void logout(Context context, RequestListener listener) {
		notSignedIn(listener);
	}

	private static void notSignedIn(final RequestListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onFacebookError(new FacebookError("Not signed in to Facebook"), null);
			}
		});
	}
}
