package com.welronix.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.welronix.util.NotificationCenter;

import java.util.HashMap;

/**
 * Receives the install referrer broadcast and reports where the user came from when installing the game.
 * The referrer's source and medium are formatted as "source / medium" and posted as the
 * {@value InstallSourceBroadcastReceiver#LOG_REFERRER_NOTIFICATION} notification, with the string stored under
 * {@value InstallSourceBroadcastReceiver#NOTIFICATION_REFERRER_KEY}. If analytics is not running when the
 * broadcast arrives, the referrer is stored in the preferences and posted once
 * {@link #analyticsStarted(Context)} is called.
 */
public class InstallSourceBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Key of the intent extra that holds the referrer string.
	 */
	private static final String REFERRER_KEY = "referrer";
	/**
	 * Name of the notification posted with the referrer.
	 */
	public static final String LOG_REFERRER_NOTIFICATION = "com.welronix.LogReferrerNotification";
	/**
	 * Key of the referrer string in the notification's dictionary.
	 */
	public static final String NOTIFICATION_REFERRER_KEY = "referrerString";
    /**
     * Name of the preferences file.
     */
    private static final String MY_PREFS = "InstallSource_prefs";
	/**
	 * Preferences key under which an unsent referrer is stored.
	 */
    private static final String INSTALL_SOURCE_REFERRER = "InstallSourceReferrer";
    /**
     * Keys of the referrer clauses.
     */
	private static final  String SOURCE_KEY = "utm_source";
    private static final  String MEDIUM_KEY = "utm_medium";
    private static final  String CAMPAIGN_KEY = "utm_campaign";
    
    /**
     * Decides whether a referrer is posted now or stored in the preferences until
     * analyticsStarted().
     */
    private static boolean analyticsRunning = false;

	/**
	 * Marks analytics as running and posts a referrer that was stored while it was not,
	 * clearing it from the preferences once posted.
	 * 
	 * @param context Context through which the preferences are read.
	 */
	public static void analyticsStarted(Context context) {
		// Set before submitting, because submitReferrerEventIfNecessary only posts while this flag
		// is true.
		analyticsRunning = true;
		
        String storedReferrer = getInstallSourceReferrer(context);
        if(storedReferrer != null) {
        	// The stored referrer is removed only after it was posted, so it is never lost.
        	if(submitReferrerEventIfNecessary(storedReferrer))
        		clearInstallSourceReferrer(context);
        }
        
	}
	
	/**
	 * Marks analytics as no longer running.
	 */
	public static void analyticsStopped() {
		analyticsRunning = false;
	}
    
	/**
	 * Removes the stored referrer from the preferences.
	 * 
	 * @param context Context through which the preferences are read.
	 */
    private static void clearInstallSourceReferrer(Context context) {
        SharedPreferences reloadPrefs = context.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
        if(reloadPrefs != null) {
        	SharedPreferences.Editor ed = reloadPrefs.edit(); 
        	// A null value removes the key, so getInstallSourceReferrer returns null afterwards.
        	ed.putString(INSTALL_SOURCE_REFERRER, null);  
        	ed.commit();
        }
	}
    
    /**
     * Joins the source and medium of the referrer into "source / medium".
     * 
     * @param map The parsed referrer properties
     * @return the formatted referrer string
     */
    private static String formatPropertiesForEvent(HashMap<String, String> map) {
    	//missing clauses are reported as "(no source)" or "(no medium)"
    	String noData = "(no ";
    	
    	// Example: "utm_source=google&utm_medium=cpc" gives "google / cpc"; with only
    	// utm_source=google it gives "google / (no medium)".
    	String source = map.get(InstallSourceBroadcastReceiver.SOURCE_KEY);
    	if(source == null)
    		source = noData + "source)";
    	String medium = map.get(InstallSourceBroadcastReceiver.MEDIUM_KEY);
    	if(medium == null)
    		medium = noData + "medium)";
    	
    	return source + " / " + medium;
    }
    
	/**
	 * Gets the stored referrer from the preferences.
	 * 
	 * @param context Context through which the preferences are read.
	 * @return the stored referrer, or <b>null</b> if there is none.
	 */
	private static String getInstallSourceReferrer(Context context) {
        SharedPreferences reloadPrefs = context.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
        if(reloadPrefs != null) {
        	String storedReferrer = reloadPrefs.getString(INSTALL_SOURCE_REFERRER, null);
        	if(storedReferrer != null)
        		return storedReferrer;
        }
        
        return null;
	}

    /**
     * Splits the referrer into its key/value clauses.
     * 
     * @param referrer The referrer string from the intent
     * @return a map of the clauses, or <b>null</b> if the referrer is null or a clause has no value
     */
    private static HashMap<String, String> parseReferrerArguments(String referrer) {
    	// A null referrer makes onReceive report a direct install.
    	if (referrer == null) {
    		return null;
    	}

        // Clauses look like key=value and are separated by '&'
        String[] arguments = referrer.split("&");
        HashMap<String, String> properties = new HashMap<String, String>();
        String[] argument;
        for (int i = 0; i < arguments.length; i++) {
			// "a=b=c" splits into three parts and only "b" is kept. "a" or "a=" gives fewer than
			// two parts, and the whole referrer is then left unparsed. A repeated key keeps its
			// last value.
			argument = arguments[i].split("=");
			if(argument.length < 2)
				return null;
			properties.put(argument[0], argument[1]);
        }
        
        return properties;
    }
	
	/**
	 * Posts the referrer notification if analytics is running.
	 * 
	 * @param referrer The referrer string to post
	 * @return <b>true</b> if the notification was posted, <b>false</b> otherwise.
	 */
	private static boolean submitReferrerEventIfNecessary(String referrer) {
		// Returns false while analytics is stopped, which tells the caller to store the referrer
		// instead.
		if(analyticsRunning && referrer != null) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(NOTIFICATION_REFERRER_KEY, referrer);
			NotificationCenter.getDefaultCenter().postNotification(LOG_REFERRER_NOTIFICATION, null, params);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Handles the install referrer broadcast.
	 */
    @Override
    public void onReceive(Context context, Intent intent) {
    	//capture the referrer data
    	String rawReferrer = intent.getStringExtra(REFERRER_KEY);
    	
    	// Stays the raw string when it cannot be parsed into key/value clauses.
    	String referrer = rawReferrer;
    	
    	//format the referrer if it could be parsed, otherwise keep the raw string
        HashMap<String, String> properties = parseReferrerArguments(rawReferrer);
        if(properties != null)
        	referrer = formatPropertiesForEvent(properties);
        else if(rawReferrer == null) {
        	//no referrer at all means a direct install
        	referrer = "(direct) / (none)";
        }
            
        
        //post the referrer, or store it until analytics is running
        if(!submitReferrerEventIfNecessary(referrer)) {
            // Overwrites any referrer stored earlier. commit() writes synchronously, so the value
            // is saved before onReceive returns.
            SharedPreferences storePrefs = context.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = storePrefs.edit(); 
            ed.putString(INSTALL_SOURCE_REFERRER, referrer);  
            ed.commit();	
        }
    }
}
