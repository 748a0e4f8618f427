/*
 * Fetches an ad over HTTP with a query built from optional custom properties plus standard app and
 * device parameters. It parses the response as a property list and builds a ConcreteAdView for ads
 * of type "concrete". It tells its delegate whether this worked. Requests from all views go into
 * one static queue, served by a single background thread. InitializeMarketingService must run
 * before requestAd; it also counts app launches in preferences.
 */
package com.welronix.marketing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.welronix.net.HttpRunner;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Image;
import com.welronix.system.Preferences;
import com.welronix.system.layout.Layout;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.util.BlockingQueue;
import com.welronix.util.PropertyList;
import com.welronix.util.StringUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class AdView extends View implements PLSavable {
	private static final String PREFERENCES_STORE = "marketing";
	
	private static final String URL_BASE = "https://ads.example/marketing/handler.php?";
	
	private static String appName;
	private static String version;
	private static int appLaunchCount;
	private static String userId;
	/**
	 * This queue and the flag are shared by all views. The flag is set under the AdView.class lock
	 * so that only one worker thread is started.
	 */
	private static BlockingQueue requestQueue;
	private static boolean runningQueue;

	/**
	 * The order matches the index constants below, which valueForStandardKey uses to pick each
	 * value.
	 */
	private static final String[] STANDARD_KEYS = {
		"app",
		"version",
		"buildname",
		"platform",
		"devicetype",
		"screensize",
		"deviceid",
		"userid",
		"adpoint",
		"lastad",
		"applaunches",
	};
	
	private static final int APP_KEY = 0;
	private static final int VERSION_KEY = 1;
	private static final int BUILD_KEY = 2;
	private static final int PLATFORM_KEY = 3;
	private static final int DEVICE_TYPE_KEY = 4;
	private static final int SCREEN_SIZE_KEY = 5;
	private static final int DEVICE_ID_KEY = 6;
	private static final int USER_ID_KEY = 7;
	private static final int AD_POINT_KEY = 8;
	private static final int LAST_AD_KEY = 9;
	private static final int APP_LAUNCHES_KEY = 10;
	
	/**
	 * Package-visible so that AdScene can insert its tap button into it.
	 */
	View adContentView;
	private Hashtable properties;
	private boolean requesting;
	/**
	 * Holds the response bytes from loadAd until doRequestAd finishes, or the bytes restored by
	 * initWithStateLoader.
	 */
	private byte[] loadedData;
	String urlQuery;
	private String adName;
	private String adPoint;
	
	private AdDelegate delegate;
	
	public AdView() {
		
	}
	
	public AdView(AdDelegate delegate, String adPoint) {
		this.delegate = delegate;
		this.adPoint = adPoint;
	}
	
	/**
	 * Adds one to the stored launch count on each call; for example, a stored 4 becomes 5 and is
	 * sent as applaunches. It also replaces the request queue.
	 */
	public static void InitializeMarketingService(String appName, String version) {
		AdView.appName = appName;
		AdView.version = version;
		
        Preferences prefs = Preferences.getPreferences(PREFERENCES_STORE);
        appLaunchCount = prefs.getInt(STANDARD_KEYS[APP_LAUNCHES_KEY]);
        ++appLaunchCount;
        prefs.set(STANDARD_KEYS[APP_LAUNCHES_KEY], appLaunchCount);
        
        requestQueue = new BlockingQueue();
        runningQueue = false;
	}
	
	/**
	 * A pair is skipped if its key or value is null. Each pair ends with "&", so the query has a
	 * trailing "&".
	 */
	private void appendParameter(StringBuffer query, String key, String value) {
		if (key != null && value != null) {
			query.append(StringUtil.escapeString(key));
			query.append("=");
			query.append(StringUtil.escapeString(value));
			query.append("&");
		}
	}
	
	/**
	 * A standard key that the custom properties already set is skipped, so each key appears only
	 * once.
	 */
	private void appendStandardParams(StringBuffer query) {
		for (int i = 0; i < STANDARD_KEYS.length; ++i) {
			if (properties == null || !properties.containsKey(STANDARD_KEYS[i]))
				appendParameter(query, STANDARD_KEYS[i], valueForStandardKey(i));
		}
	}
	
	private static final Bitmap createBitmapFromData(byte[] data) {
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
	
	/**
	 * Runs on the queue worker thread. The HTTP call is made in place, and the delegate is
	 * notified on this same thread. Clearing requesting at the end lets a later requestAd queue
	 * this view again.
	 */
	private void doRequestAd() {
		StringBuffer queryAppender = new StringBuffer();
		
		if (properties != null) {
			Enumeration propEnum = properties.keys();
			while (propEnum.hasMoreElements()) {
				Object key = propEnum.nextElement();
				Object value = properties.get(key);
				appendParameter(queryAppender, key.toString(), value.toString() );
			}
		}
		
		appendStandardParams(queryAppender);
		urlQuery = queryAppender.toString();
		
		HttpRunner request = new HttpRunner(URL_BASE + urlQuery, 0);
		request.run();
		
		if (loadAd(request))
			notifySuccess();
		else
			notifyFail();
		
		loadedData = null;
		requesting = false;
	}
	
	private static final String getDeviceId() {
		return ConcreteApplication.getConcreteApplication().getDeviceID();
	}
	
	private static final String getDeviceType() {
		return Build.DEVICE;
	}
	
	private static final String getPlatform() {
		return "android";
	}
	
	private String getString(Hashtable info, String key) {
		Object o = info.get(key);
		return o == null ? null : o.toString();
	}
	
	/**
	 * A read or parse IOException counts as failure; otherwise the result is whatever parseAd
	 * decides.
	 */
	private boolean loadAd(HttpRunner request) {
		PropertyList adContent = null;
		
		try {
			loadedData = request.getResponseAsByteArray();
			adContent = new PropertyList(loadedData, loadedData.length, false);
		} catch (IOException io) {
			return false;
		}
		
		return parseAd(adContent);
	}
	
	private void notifyFail() {
		if (delegate != null)
			delegate.failedToReceiveAd(this);
	}
	
	private void notifySuccess() {
		if (delegate != null)
			delegate.receivedAd(this);
	}
	
	/**
	 * Needs a dictionary root with a name, a type and an "ad" dictionary. On success, it stores
	 * the ad name under this ad point, and that name is sent later as lastad.
	 */
	private boolean parseAd(PropertyList adContent) {
		Object rootObject = adContent.getRootObject();
		
		if (!(rootObject instanceof Hashtable))
			return false;
		Hashtable dict = (Hashtable)rootObject;
		
		adName = getString(dict, "name");
		String type = getString(dict, "type");
		Object details = dict.get("ad");
		
		if (adName == null || type == null || !(details instanceof Hashtable))
			return false;
		if (!setupAdWithType(type, (Hashtable)details))
			return false;
		
		Preferences.getPreferences(PREFERENCES_STORE).set(adPoint, adName);
		
		return true;
	}
	
	public static void setUserId(String userId) {
		AdView.userId = userId;
	}
	
	/**
	 * Only the "concrete" type is built. It needs image bytes that decode to a bitmap and a vector
	 * of buttons. The new content view replaces any earlier one.
	 */
	private boolean setupAdWithType(String type, Hashtable details) {
		if (type.equals("concrete")) {
			Object imageData = details.get("image");
			
			if (!(imageData instanceof byte[]))
				return false;
			
			Bitmap bitmap = createBitmapFromData((byte[])imageData);
			if (bitmap == null)
				return false;
			
			Image adImage = Image.createImage(bitmap);
			
			Object buttonDicts = details.get("buttons");
			if (!(buttonDicts instanceof Vector))
				return false;
			
			ConcreteAdView adView = ConcreteAdView.createAdView(this, adImage, (Vector)buttonDicts);
			if (adView == null)
				return false;
			
			if (adContentView != null)
				removeChild(adContentView);
			adContentView = adView;
			addChild(adContentView);
		}
		else
			return false;
		
		return true;
	}
	
	private String valueForStandardKey(int key) {
		switch (key) {
		case APP_KEY:
			return appName;
		case LAST_AD_KEY:
			return Preferences.getPreferences(PREFERENCES_STORE).getString(adPoint);
		case VERSION_KEY:
			return version;
		case BUILD_KEY:
			return Layout.getBuildName("full");
		case APP_LAUNCHES_KEY:
			return String.valueOf(appLaunchCount);
		case DEVICE_ID_KEY:
			return getDeviceId();
		case PLATFORM_KEY:
			return getPlatform();
		case DEVICE_TYPE_KEY:
			return getDeviceType();
		case SCREEN_SIZE_KEY:
			// Formatted as width, "x", height; for example, 640x960.
			return Director.screenSize.width  + "x" + Director.screenSize.height;
		case USER_ID_KEY:
			return userId;
		case AD_POINT_KEY:
			return adPoint;
		default:
			return null;
		}
	}
	
	/**
	 * With no delegate, the ad may always open.
	 */
	boolean askDelegateShouldOpenAd() {
		return delegate != null ? delegate.shouldOpenAd(this) : true;
	}
	
	public String getAdName() {
		return adName != null ? adName : "";
	}
	
	public String getAdPoint() {
		return adPoint != null ? adPoint : "";
	}
	
	public boolean hasAd() {
		return adContentView != null;
	}
	
	/**
	 * Rebuilds the ad from the saved response bytes. If there are no bytes, or they cannot be read
	 * as a property list, it throws StateSaverException.
	 */
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		loadedData = loader.getData("loadedData", true);
		urlQuery = loader.getString("urlQuery");
		adPoint = loader.getString("adPoint", true);
	
		
		if (loadedData != null && loadedData.length > 0) {
			try {
				parseAd(new PropertyList(loadedData, loadedData.length, false));
				return;
			} catch (IOException ex) {}
		}
		
		throw new StateSaverException("Could not reinstantiate view");
	}
	
	public boolean isRequestingAd() {
		return requesting;
	}
	
	/**
	 * Throws if the service is not initialized, and ignores the call while a request is pending.
	 * When no worker is running, it starts one. The worker handles queued views until get(10)
	 * returns null, and then clears runningQueue so that a later call starts a new worker.
	 */
	public void requestAd() {
		if (appName == null)
			throw new IllegalStateException("Must call InitializeMarketingService before calling requestAd");
		if (requesting)
			return;
		
		requesting = true;
		
		requestQueue.put(this);
		synchronized (AdView.class) {
			if (!runningQueue) {
				runningQueue = true;
				
				(new Thread("Ad Request Thread") {
					public void run() {
						try {
							AdView adView;
							while ((adView = (AdView) requestQueue.get(10)) != null) {
								adView.doRequestAd();
							}
						} catch (Exception ex) {
	
						} finally {
							runningQueue = false;
						}
					}
				}).start();
			}
		}
	}
	
	/**
	 * Writes nothing unless response bytes are held at that moment.
	 */
	public void saveState(PLStateSaver saver) {
		if (loadedData != null) {
			saver.set("loadedData", loadedData);
			saver.set("urlQuery", urlQuery);
			saver.set("adPoint", adPoint);
		}
	}
	
	public void setDelegate(AdDelegate delegate) {
		this.delegate = delegate;
	}
	
	public void setProperties(Hashtable properties) {
		this.properties = properties;
	}
}
