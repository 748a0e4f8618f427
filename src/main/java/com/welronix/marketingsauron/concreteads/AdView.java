package com.welronix.marketingsauron.concreteads;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.welronix.marketingsauron.MarketingService;
import com.welronix.marketingsauron.URLCache;
import com.welronix.system.ActivityResultListener;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.PropertyListFetcher;
import com.welronix.util.HTTPUtils;
import com.welronix.util.Size;

import java.net.URL;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * View which displays an advertisement. This view
 * takes care of fetching an advertisement from the ad server. When you create
 * this view you will be required to specify the "adPoint" which is a unique ID for this place 
 * within your application. You will use the adPoint ID to control the adds shown for specific
 * points within your app. I.e. when on the MainScreen if you would like to show an ad with theme
 * "kittens" but when on the paused screen you would like to show an ad with theme "cats".
 */
public class AdView extends FrameLayout implements MarketingWebView.Delegate
{
	/**
	 * Differentiate chars used between parts of the Preferences keys
	 * to ensure no accidental collisions between the "adPoint" and Standard
	 * Key strings that can be stored within the preferences.
	 */
	private static final String AD_POINT_ID_KEY = "adPointID";
	/**
	 * The stored last-ad name lives under PREFERENCES_PREFIX + adPoint, for example
	 * "CSMarketing:pauseScreen".
	 */
	private static final String LAST_AD_KEY = "lastAd";
	private static final String PREFERENCES_PREFIX = "CSMarketing:";
	
	
	/** 
	 * URL from which we request data from. 
	 */
	private static final String URL_BASE = "https://ads.vendor.example/";
	/** The setting that names the house ads server's address in place of URL_BASE. */
	public static final String SERVER_URL_KEY = "HouseAdsServerURL";
	
	/**
	 * Represents the standard keys
	 */
	private enum StandardKeyID
	{
		/**
		 * Declaration order must match STANDARD_KEYS, since getKeyString indexes that array by
		 * ordinal.
		 */
		AdPointKey,
		LastAdKey;
		
		public String getKeyString()
		{
			return STANDARD_KEYS[ordinal()];
		}
	}
	
	
	/**
	 * List of the standard keys 
	 */
	private static String[] STANDARD_KEYS = 
	{
		AD_POINT_ID_KEY,
		LAST_AD_KEY,
	};
	
	/**
	 * Used to allow the class to retrieve screen dimensions safety
	 * without actually attaching to a window.
	 */
	private static final DisplayMetrics displayMetrics = new DisplayMetrics();
	
	/**
	 * Screen metrics are read once, at class load, so the application's window manager must
	 * already be available by then.
	 */
	static
	{
		ConcreteApplication.getConcreteApplication().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	}
		
	/** 
	 * Target URL for the resource from which to request an advertisement.
	 * The URL is encapsulated inside an array so that the URLCache can modify
	 * and retrieve the final URL location. 
	 */
	private URL[] adURL = new URL[1];
	
	/**
	 * The raw data (i.e. the response body) from the last request to the web service 
	 */
	private byte[] adData;
	
	/**
	 * The content type of the web service response. 
	 */
	private String adContentType;
	
	/**
	 * The character set of the web service response body. 
	 */
	private String adCharset;
	
	/**
	 * The width with which the ad should be displayed.
	 */
	private int adWidth;
	
	/**
	 * The height with which the ad should be displayed.
	 */
	private int adHeight;
	
	/** 
	 * Delegate to which we send notifications about status of the requested ad. 
	 * If null, all delegate calls will simply be ignored. 
	 */
	private Delegate delegate;
	
	/**
	 * Indicates whether ad is currently being fetched. Set to true when requestAd is called
	 * but no delegate callback (receiveAd, didNotReceiveAd) has returned a response yet.
	 */
	private boolean requesting;
	
	/** 
	 * Web view used to render the ad. A value of null indicates that no
	 * ad has been loaded yet.
	 */
	private MarketingWebView adContentView;
	
	/** 
	 * Standard advertising point that is used as the basis for ad targeting.
	 * An adPoint might be, for example "mainMenu1" or "pauseScreen".
	 */
	private String adPoint;

	/**	
	 * Extra properties that will be sent to the server when initiating an ad request.
	 * Normally, the application uses this to send in user properties -- various state attributes 
	 * (characteristics of the user, current view state, various tracking info, etc.). 
	 */
	private Map<String,String> customProperties;
	
	/** 
	 * Creates an ad view for the given ad point. 
	 */
	public AdView(String adPoint)
	{
		super(ConcreteApplication.getConcreteApplication().getApplicationContext());
		this.adPoint = adPoint;
	}
	
	/**
	 * Runs on the pool thread. Any exception in the fetch is swallowed, and the outcome depends
	 * only on whether adData is non-null.
	 */
	private void doRequestAd()
	{
		Map<String,String> properties = getAllProperties();
		URL url = MarketingService.getURLByAppendingParameters(properties,
				Preferences.getSharedPreferences().getString(SERVER_URL_KEY, URL_BASE) + "requestAd.php?");
		
		// loadAd later uses adURL[0] as the base URL for the content.
		adURL[0] = url;
		adData = null;
		
		if (adContentView != null)
		{
			adContentView.setDelegate(this);
		}
		
		try
		{
			MarketingService.logV("Fetching concrete ad from URL: " + url);
			
			URLCache cache = URLCache.getSharedCache();
			@SuppressWarnings("unchecked")
			Map headers[] = new Map[1];
			
			adData = cache.getCachedDataForURL(adURL, true, headers);
			
			// get the name for this ad and keep the last ad name for this ad point
			String adName = (String) cache.getCachedHeadersForURL(url).get("csadname");
			
			// store the last/current ad for this adPoint
			String key = PREFERENCES_PREFIX + adPoint;
			Preferences pref = Preferences.getSharedPreferences();
			// Without a csadname header the stored name is removed, so the next request sends no
			// lastAd value.
			if (adName != null)
			{
				pref.set(key, adName);
			}
			else
			{
				pref.remove(key);
			}
			
			// Evicted so that the next requestAd fetches a fresh ad instead of the cached copy.
			cache.removeURLFromCache(url);
			// The content type comes from the headers fetched above, before
			// the URL was removed from the cache.
			final String defaultContentType = "text/html";
			final String defaultCharSet = "";
			// With no Content-Type header, the content type defaults to "text/html".
			String contentTypeString = headers[0] != null ? (String) headers[0].get("Content-Type") : null;
			String[] strings = new String[2];
			HTTPUtils.parseHTTPContentType(contentTypeString, defaultContentType, defaultCharSet, strings);
			adContentType = strings[0];
			adCharset = strings[1];
		}
		catch (Exception e)
		{
			// ignore
		}
		
		// requesting stays true while the web view loads, and is cleared by its finish or fail
		// callback; with no data it is cleared here.
		if (adData != null)
		{
			// Pass control to the UI thread to process fetched data
			// and handle the response.		
			ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable()
			{
				public void run()
				{
					loadAd();
				}
			});
		}
		else
		{
			requesting = false;
			notifyFail();
		}
	}
	
	/**
	 * Creates a map which contains entries for both all of the
	 * known standard properties and for all custom properties assigned to this view.
	 * Note: in the event that the same property exists inside the set of standard keys
	 * and custom keys, the custom key value has precedence over the standard key value.
	 */
	private Map<String,String> getAllProperties()
	{
		// Later puts win: MarketingService parameters first, then standard keys, then custom
		// properties. Null standard values are skipped, so an earlier value with the same key
		// remains.
		EnumSet<StandardKeyID> standardKeys = EnumSet.allOf(StandardKeyID.class);
		Map<String,String> properties = new HashMap<String,String>(MarketingService.getParameters());
		
		// Grab the value for all of the standard keys			
		for (StandardKeyID keyID : standardKeys)
		{
			String keyString = keyID.getKeyString();
			String keyValue = getValueForStandardKey(keyID);
			if (keyValue != null)
			{
				properties.put(keyString, keyValue);
			}
		}
		
		if (customProperties != null)
			properties.putAll(customProperties);
		
		return properties;
	}
	
	private String getValueForStandardKey(StandardKeyID keyID)
	{
		String value = null;
		
		switch(keyID)
		{
			case AdPointKey :
				value = adPoint;
				break;
			
			case LastAdKey:
				// Reads the name that doRequestAd stored under the same key, which is the previous
				// ad shown at this point.
				String key = PREFERENCES_PREFIX + adPoint;
				Preferences pref = Preferences.getSharedPreferences();
				value = pref.getString(key);
				break;
		}
		
		return value;
	}
	
	/**
	 * Runs on the UI thread. The web view is created and added once, filling this view; later ads
	 * reload into it.
	 */
	private void loadAd()
	{
		String htmlResponse = null;
		try
		{
			String encoding = adCharset != null ? adCharset : "utf-8";
			htmlResponse = new String(adData, encoding);
		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (htmlResponse == null) htmlResponse = new String(adData);
		}
		catch (Exception e)
		{
		}
		
		if (htmlResponse == null)
		{			
			notifyFail();
		}
		else
		{
			if (adContentView == null)
			{
				adContentView = new MarketingWebView();
				adContentView.setDelegate(this);
				LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.TOP | Gravity.LEFT);
				this.addView(adContentView, lp);
			}
			
			// Success is not reported here; it waits for webViewDidFinishLoad to measure the
			// rendered content.
			adContentView.loadData(adURL[0].toString(), htmlResponse, adContentType, null, null);
		}
	}
	
	/**
	 * Notifications synchronize with setDelegate because they are called from both the pool and UI
	 * threads.
	 */
	private synchronized void notifyClosedInterstitial()
	{
		if (delegate != null)
		{
			delegate.didFinishShowingInterstitial(this);
		}
	}
	
	private synchronized void notifyFail()
	{
		if (delegate != null)
		{
			delegate.didNotReceiveAd(this);
		}
	}
	
	private synchronized void notifySuccess()
	{
		if (delegate != null)
		{
			delegate.didReceiveAd(this);
		}
	}
	
	private synchronized boolean shouldOpenAd()
	{
		return (delegate != null) ? delegate.shouldOpenAd(this) : true;
	}
	
	public void displayAdAsInterstitial()
	{
		// remove from the tree before displaying interstitial otherewise we cannot add to the interstitial
		// its possible for instance that we are in a frame layout
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() 
		{
			public void run()
			{
				AdView.this.removeView(adContentView);
				// The listener unregisters on its first matching result, so each interstitial
				// reports closing once.
				ConcreteApplication.getConcreteApplication().runOnActivityResult(new ActivityResultListener() {
					public void receivedActivityResult(int requestCode, int resultCode, Intent data)
					{
						if (requestCode == InternalWebViewActivity.ACTIVITY_REQUEST_CODE_FINISHED)
						{
							ConcreteApplication.getConcreteApplication().removeListener(this);
							AdView.this.notifyClosedInterstitial();
						}
					}
				});
				InternalWebViewActivity.showInternalWebView(AdView.this.adContentView);
			}
		});
	}
	
	public Delegate getDelegate()
	{
		return delegate;
	}
	
	public Map<String, String> getProperties()
	{
		return customProperties;
	}
	
	public boolean hasAd()
	{
		return adContentView != null;
	}
	
	public boolean isRequestingAd()
	{
		return requesting;
	}
	
	/**
	 * Only one request runs at a time; calls made while a request is in progress are ignored.
	 */
	public void requestAd()
	{
		if (!requesting)
		{
			requesting = true;
			MarketingService.pool.execute(new Runnable() 
			{
				public void run()
				{
					doRequestAd();
				}
			});
		}
	}
	
	public synchronized void setDelegate(Delegate delegate)
	{
		this.delegate = delegate;
	}
	
	public void setProperties(Map<String, String> properties)
	{
		customProperties = properties;
	}
	
	
	/** ---- < MarketingWebView.Delegate > ---- */
	public void webViewDidFailLoadWithError(MarketingWebView mawv, int errorCode, String description, String url)
	{
		// Only the first load result after a request counts; later loads, such as navigation
		// inside the ad, are ignored.
		if (requesting)
		{
			requesting = false;
			notifyFail();
		}
	}

	public void webViewDidFinishLoad(MarketingWebView mawv)
	{
		if (requesting)
		{
			requesting = false;
			MarketingService.pool.execute(new Runnable()
			{
				public void run()
				{
					// Measures the rendered body off the UI thread. "0x0" means empty content and
					// counts as a failure; a size that cannot be parsed falls back to 320x50.
					String size = adContentView.stringByEvaluatingJavaScriptFromString("document.body.clientWidth+\"x\"+document.body.clientHeight");
					
					if ("0x0".equals(size))
					{
						MarketingService.logV("Concrete Ad content view had size 0x0. Fail.");
						notifyFail();
						return;
					}
					
					Size s = PropertyListFetcher.convertToSize(size);
					adWidth = s != null ? s.getWidth() : 320;
					adHeight = s != null ? s.getHeight() : 50;
					
					ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable()
					{
						public void run()
						{
							FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(adWidth, adHeight, Gravity.TOP | Gravity.LEFT);
							AdView.this.setMinimumHeight(adHeight);
							AdView.this.setMinimumWidth(adWidth);
							AdView.this.updateViewLayout(adContentView, layoutParams);
							AdView.this.requestLayout();
						}
					});
					
					// Reported without waiting for the layout update posted to the UI thread
					// above.
					notifySuccess();
				}
			});
		}
	}

	public void webViewDidReceiveCloseAction(MarketingWebView mawv)
	{
		// do nothing
	}
	
	public void webViewDidStartLoad(MarketingWebView mawv)
	{
		// do nothing
	}

	public boolean webViewShouldOpenExternalURL(MarketingWebView mawv, String url)
	{
		return true;
	}

	public boolean webViewShouldOpenInternalURL(MarketingWebView mawv, String url)
	{
		return true;
	}

	public boolean webViewShouldStartLoadOfURL(MarketingWebView mawv, String url)
	{
		return true;
	}
	/** ---- < /MarketingWebView.Delegate > ---- */
	
	/**
	 * Indicates the communication protocol that should be implemented
	 * by an external AdView delegate.
	 */
	public interface Delegate
	{
		/**
		 * Called when the Concrete ad service fails to return a ad after requestAd.
		 * @param adView
		 */
		public void didNotReceiveAd(AdView adView);
		public boolean shouldOpenAd(AdView adView);
		public void didFinishShowingInterstitial(AdView adView);
		public void didReceiveAd(AdView adView);
	}
}
