/*
 * Base listener for asynchronous Graph requests that ignores transport and SDK errors and inspects
 * each completed response for an expired or invalid access token. When the response JSON has an
 * error object of type OAuthException whose message starts with the token-validation text, it
 * hands control to FacebookInterface.authenticationException. That call clears the saved token and
 * tells the app listener. Subclasses call super.onComplete first and then parse the same response
 * for their own data.
 */
package com.welronix.marketingsauron.social;

import android.util.Log;

import com.welronix.marketingsauron.social.facebooksource.AsyncFacebookRunner;
import com.welronix.marketingsauron.social.facebooksource.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FacebookBaseAsyncListener implements AsyncFacebookRunner.RequestListener {
	public void onFacebookError(FacebookError e, Object state) {
	}
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
	}
	public void onIOException(IOException e, Object state) {
	}
	public void onMalformedURLException(MalformedURLException e, Object state) {
	}
	public void onComplete(String response, Object state) {
		try {
			// A response that is not a JSON object throws here; the catch below only logs it, so
			// no token check happens for that response.
			JSONObject json = new JSONObject(response);
			
			// We got a response with an error.  We should check to see if it's an auth problem and act accordingly.
			if(json.has("error")) {
				if(json.getJSONObject("error").has("type") && json.getJSONObject("error").getString("type").equals("OAuthException") && json.getJSONObject("error").getString("message").startsWith("Error validating access token")) {
					Log.v("CSFacebook", "Our authentication token is not valid any more!");
					// This creates the FacebookInterface singleton if none exists yet, so
					// initialize must already have run.
					FacebookInterface.authenticationException();
				}
			}
		}
		catch(JSONException e) {
			Log.v("CSFacebook", "JSON Exception while checking for error JSON: " + e);
		}
	}
}
