/*
 * Handles the /me/picture response by running the base token check and then reading data.url from
 * the JSON. It downloads the image at that URL and hands the decoded Bitmap to the
 * RecievedPictureListener given at construction. An error object, a parse failure or a download
 * failure is only logged, and the listener is not called in those cases.
 */
package com.welronix.marketingsauron.social;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePictureListener extends FacebookBaseAsyncListener {
	
	private RecievedPictureListener listener;

	public ProfilePictureListener(RecievedPictureListener listener) {
		super();
		this.listener = listener;
	}
	
	/**
	 * Downloads and decodes the image; the stream is closed and the connection disconnected in
	 * finally blocks even when reading fails. BitmapFactory returns null for undecodable data, and
	 * that null is passed on as is.
	 */
	private Bitmap getBitmapFromURL(String urlString) throws MalformedURLException, IOException {
	    URL url = new URL(urlString);
	    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	    try {
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input = connection.getInputStream();
	        try {
	            return BitmapFactory.decodeStream(input);
	        } finally {
	            input.close();
	        }
	    } finally {
	        connection.disconnect();
	    }
	}

	public void onComplete(String response, Object state) {
		// The base check runs first, so an invalid-token response clears authentication before the
		// error branch below logs it.
		super.onComplete(response, state);
		
		try {
			JSONObject json = new JSONObject(response);
			
			if(json.has("error")) {
				Log.v("CSFacebook", "Got an error when getting profile picture: " + json.get("error"));
			}
			else if(json.has("data")) {
				String imageURLString = json.getJSONObject("data").getString("url");
				if(imageURLString != null) {
					// The download runs synchronously on whichever thread delivered this callback.
					listener.setFacebookProfilePicture(getBitmapFromURL(imageURLString));
				}
			}
		}
		catch(JSONException e) {
			Log.v("CSFacebook", "JSON Exception while getting profile picture: " + e);
		}
		catch(MalformedURLException e) {
			Log.v("CSFacebook", "MalformedURL Exception while getting profile picture: " + e);
		}
		catch(IOException e) {
			Log.v("CSFacebook", "IO Exception while getting profile picture: " + e);
		}
	}
	
	public interface RecievedPictureListener {
		public void setFacebookProfilePicture(Bitmap facebookProfilePick);
	}

}
