/*
 * Lazily created singleton around the Facebook SDK client that runs one queued action once the
 * user is authenticated. Each static entry point stores its work in runAfterAuthenticated and
 * calls doAuthentication. On the UI thread, that either runs the work at once when a saved token
 * is still valid or starts the SDK authorize flow, and onComplete(Bundle) runs the work after
 * saving the new token. The token and expiry persist in shared preferences under "access_token"
 * and "access_expires". initialize must be called first, because the constructor throws without an
 * app id, listener and permissions.
 */
package com.welronix.marketingsauron.social;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.welronix.marketingsauron.social.facebooksource.AsyncFacebookRunner;
import com.welronix.marketingsauron.social.facebooksource.DialogError;
import com.welronix.marketingsauron.social.facebooksource.Facebook;
import com.welronix.marketingsauron.social.facebooksource.FacebookError;
import com.welronix.system.ConcreteApplication;

import org.json.JSONException;
import org.json.JSONStringer;

public class FacebookInterface implements Facebook.DialogListener {

	private SharedPreferences prefs;
	/**
	 * Holds only one pending action: a new request replaces any earlier one not yet run, and the
	 * field is cleared after the action runs.
	 */
	private Runnable runAfterAuthenticated;
	private Facebook facebook;
	private AsyncFacebookRunner facebookAsync;
	private static FacebookInterface instance;
	/**
	 * These three statics are set only by initialize and are checked by the constructor, so they
	 * must be set before the first getInstance call.
	 */
	static private FacebookListener facebookListener;
	static private String appId;
	static private String[] permissions;
	/**
	 * Makes the /me user-info request go out only once per login; resetAuthentication sets it back
	 * to false.
	 */
	private boolean hasListenedToUserInfo;
	
	// Default permission set
	public static final String[] OUR_DEFAULT_PERMISSIONS = {"user_birthday", "user_interests", "user_religion_politics", "user_relationships", "user_education_history"};
	
	private FacebookInterface() {
		if(appId == null || facebookListener == null || permissions == null) {
			throw new RuntimeException("Apps MUST call FacebookInterface.initialize(...) before calling any other facebook methods.");
		}
		
		facebook = new Facebook(appId);
	    facebookAsync = new AsyncFacebookRunner(facebook);
	    // Token state is kept in the application object's private preferences, so it survives
	    // restarts until resetAuthentication clears it.
	    prefs = ConcreteApplication.getConcreteApplication().getPreferences(Activity.MODE_PRIVATE);
	    hasListenedToUserInfo = false;
	}
	
	/**
	 * Called from FacebookBaseAsyncListener when a response reports an invalid token: the stored
	 * token is cleared before the app listener is told.
	 */
	public static void authenticationException() {
		FacebookInterface.getInstance().resetAuthentication();
		facebookListener.authenticationExpired();
	}
	
	/**
	 * Loads the saved token into the SDK client and reports whether the SDK considers the session
	 * valid. It returns false at once when no token is stored. An expiry of 0 means none was
	 * saved, so the client's own expiry is left as is.
	 */
	private boolean checkIfLoggedIn() {
		boolean sessionValid = false;
	    String accessToken = prefs.getString("access_token", null);
	    long expires = prefs.getLong("access_expires", 0);
	    
	    if(accessToken != null) {
	      facebook.setAccessToken(accessToken);
	      
	      if(expires != 0) {
	        facebook.setAccessExpires(expires); 
	      }
	      
		  facebookAsync = new AsyncFacebookRunner(facebook);
		  sessionValid = facebook.isSessionValid();
	    }
	    
	    return sessionValid;
	}
	
	private void doAuthentication() {
		// The check and any authorize call are posted to the UI thread, so the queued action also
		// runs there rather than on the caller's thread.
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			public void run() {
				// Check for a saved, valid access token
				if(!checkIfLoggedIn()) {
					// This instance is the dialog listener, so the authorize result comes back
					// through onComplete(Bundle) once forwardFacebookOnActivityResult passes the
					// activity result on.
					facebook.authorize(ConcreteApplication.getConcreteApplication(), permissions, FacebookInterface.getInstance());
				}
				else {
					if(runAfterAuthenticated != null) {
						runAfterAuthenticated.run();
						runAfterAuthenticated = null;
					}
				}
			}
		});
	}
	
	private void doLogout() {
		// The logout request runs asynchronously, but the local token is cleared straight away
		// without waiting for its response.
		facebookAsync.logout(ConcreteApplication.getConcreteApplication(), new LogoutListener());
		getInstance().resetAuthentication();
	}
	
	/**
	 * A non-null type takes precedence over size; a zero width or height is left out. Example:
	 * type null, width 200, height 0 sends only width=200 plus redirect=false.
	 */
	private void doProfileGet(ProfilePictureListener.RecievedPictureListener listener, String type, int width, int height) {
		Bundle params = new Bundle();
		if(type != null) {
			params.putString("type", type);
		}
		else if(width != 0 || height != 0) {
			if(width != 0) {
				params.putString("width", Integer.toString(width));
			}
			if(height != 0) {
				params.putString("height", Integer.toString(height));
			}
		}
		// With redirect=false the response is JSON carrying data.url, which is the shape
		// ProfilePictureListener reads, rather than the image itself.
		params.putString("redirect", "false");
		
		facebookAsync.request("/me/picture", params, new ProfilePictureListener(listener));
	}
	
	private void doWallPost(String title, String caption, String description, String link, String thumbURL, String actionName, String actionLink) {
		Bundle bundle = new Bundle();
		bundle.putString("name", title);
		bundle.putString("caption", caption);
		bundle.putString("description", description);
		bundle.putString("link", link);
		bundle.putString("picture", thumbURL);
		try {
			// Serialises the action as a JSON object string with name and link keys; if building
			// it fails, the actions key is simply not added.
			bundle.putString("actions", new JSONStringer().object().key("name").value(actionName).key("link").value(actionLink).endObject().toString());
		} catch (JSONException e) {
			// Do nothing
		}
		
		// The feed dialog reports back to this object's onComplete(Bundle), the same handler used
		// for authorization results.
		facebook.dialog(ConcreteApplication.getConcreteApplication(), "feed", bundle, this);
	}
	
	private void facebookAuthorized() {
		if(!hasListenedToUserInfo) {
			Bundle params = new Bundle();
			params.putString("fields", "gender, birthday, locale, interests, political, education, relationship_status");
			facebookAsync.request("/me", params, new ReportInfoListener());
		}
		// The flag is set even when the request was already sent, so later calls in the same login
		// never repeat it.
		hasListenedToUserInfo = true;
	}
	
	public static void forwardFacebookOnActivityResult(int requestCode, int resultCode, Intent data) {
		// Only forwards when the singleton already exists, so an activity result never creates the
		// instance or triggers the initialize check.
		if(instance != null) {
			FacebookInterface.getInstance().facebook.authorizeCallback(requestCode, resultCode, data);
		}
	}

	public static void forwardFacebookResume() {
		if(instance != null) {
			// A null listener is passed, so nothing is told whether the token was extended.
			FacebookInterface.getInstance().facebook.extendAccessTokenIfNeeded(ConcreteApplication.getConcreteApplication(), null);
		}
	}
	
	public static int getCloseResource() {
		return facebookListener.getCloseResource();
	}
	
	/**
	 * Creates the singleton on first use; that first call throws unless initialize has run.
	 */
	private static FacebookInterface getInstance() {
		if(instance == null) {
			instance = new FacebookInterface();
		}
		
		return instance;
	}
	
	public static void getProfilePictureAsync(final ProfilePictureListener.RecievedPictureListener listener, final String type, final int width, final int height) {
		// The action must be stored before doAuthentication, because that call may run it right
		// away when a saved token is valid.
		getInstance().runAfterAuthenticated = new Runnable() {
			public void run() {
				FacebookInterface.getInstance().facebookAuthorized();
				FacebookInterface.getInstance().doProfileGet(listener, type, width, height);
			}
		};
		getInstance().doAuthentication();
	}

	public static void initialize(FacebookListener facebookListener, String appId, String[] permissions) {
		FacebookInterface.facebookListener = facebookListener;
		FacebookInterface.appId = appId;
		FacebookInterface.permissions = permissions;
	}
	
	public static boolean isLoggedIn() {
		// Besides answering, a valid session also triggers the one-time user-info request.
		if(getInstance().checkIfLoggedIn()) {
			getInstance().facebookAuthorized();
			
			return true;
		}
		
		return false;
	}

	public static void loginOnly() {
		getInstance().runAfterAuthenticated = new Runnable() {
			public void run() {
				FacebookInterface.getInstance().facebookAuthorized();
			}
		};
		getInstance().doAuthentication();
	}
	
	public static void logout() {
		// Logout is skipped entirely when there is no valid saved session, so the stored token is
		// then left untouched.
		if(FacebookInterface.getInstance().checkIfLoggedIn()) {
			getInstance().doLogout();
		}
	}
	
	public static void postToWall(final String title, final String caption, final String description, final String link, final String thumbURL, final String actionName, final String actionLink) {
		postToWall(title, caption, description, link, thumbURL, actionName, actionLink, null);
	}
	
	public static void postToWall(final String title, final String caption, final String description, final String link, final String thumbURL, final String actionName, final String actionLink, final Runnable afterWallPostRunnable) {
		getInstance().runAfterAuthenticated = new Runnable() {
			public void run() {
				FacebookInterface.getInstance().facebookAuthorized();
				FacebookInterface.getInstance().doWallPost(title, caption, description, link, thumbURL, actionName, actionLink);
				// This runs right after doWallPost returns, inside the same queued action, not
				// from the dialog's result callback.
				if(afterWallPostRunnable != null) {
					afterWallPostRunnable.run();
				}
			}
		};
		getInstance().doAuthentication();
	}
	
	private void resetAuthentication() {
		SharedPreferences.Editor editor = prefs.edit();
	    editor.putString("access_token", null);
	    editor.putLong("access_expires", 0);
	    // commit writes synchronously, so a checkIfLoggedIn right after this sees no token.
	    editor.commit();
	    hasListenedToUserInfo = false;
	    
	    Log.v("CSFacebook", "Reseting access token.");
	}

	public void onCancel() {
	}

	/**
	 * On a token-validation OAuthException, the stored token is cleared and authorization restarts
	 * with the queued action kept. Any other error is only logged, and the action stays queued
	 * until a later request replaces it. On success, the SDK's current token and expiry are saved,
	 * and the queued action runs once.
	 */
	public void onComplete(Bundle values) {
		// Has the user allowed us?
		if(values.containsKey("error") && values.getBundle("error").getString("type").equals("OAuthException") && values.getBundle("error").getString("message").startsWith("Error validating access token")) {
			resetAuthentication();
			doAuthentication();
		}
		else if(values.containsKey("error")) {
			Log.v("CSFacebook", "Error with authentication: " + values);
		}
		else {
			SharedPreferences.Editor editor = prefs.edit();
	        editor.putString("access_token", facebook.getAccessToken());
	        editor.putLong("access_expires", facebook.getAccessExpires());
	        editor.commit();
	        
		    facebookAsync = new AsyncFacebookRunner(facebook);
			
		    if(runAfterAuthenticated != null) {
		    	runAfterAuthenticated.run();
		    	runAfterAuthenticated = null;
		    }
		}
	}

	public void onError(DialogError e) {
	}

	public void onFacebookError(FacebookError e) {
	}
	
	/**
	 * Callbacks the app supplies through initialize: authenticationExpired fires after the token
	 * has been cleared, and getCloseResource backs the static getCloseResource.
	 */
	public interface FacebookListener {
		public void authenticationExpired();
		public int getCloseResource();
	}
}
