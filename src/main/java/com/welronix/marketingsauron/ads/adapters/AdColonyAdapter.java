/*
 * Wraps the AdColony video SDK as an interstitial adapter. A static check decides once per process
 * whether AdColony may be used, and the first constructor to run configures the SDK with every
 * AdColony zone in the cached marketing config. loadAd either reports a ready video at once or
 * forces an SDK refresh and polls through listenForLoad, where shouldContinueChecking counts polls
 * up to timeout. On timeout the load is reported as failed, but a Handler keeps running
 * pollingRunnable every second and forces a refresh each time extendedTimeout is reached, so a
 * late video can still reach loadedAd. The shared ad field is cleared when a video finishes, so
 * the next load starts with a new video ad object.
 */
package com.welronix.marketingsauron.ads.adapters;

import android.os.Build;
import android.os.Handler;

import com.welronix.marketingsauron.MarketingService;
import com.welronix.marketingsauron.ads.AdPoint;
import com.welronix.marketingsauron.ads.InterstitialAdAdapter;
import com.welronix.marketingsauron.ads.LoadAdListener;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.FlurryInterface;
import com.welronix.system.PropertyListFetcher;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.jirbo.adcolony.AdColonyVideoListener;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class AdColonyAdapter extends InterstitialAdAdapter implements LoadAdListener, AdColonyVideoListener {
	/**
	 * Set once in the static block; when false, the constructor skips configuration and loadAd
	 * fails every request at once.
	 */
	private static final boolean adColonySupported;
	/**
	 * Manual refreshes closer than 60 seconds to the SDK's last refresh are skipped.
	 */
	private static final long MINIMUM_AD_REFRESH_INTERVAL_MS = 60 * 1000;
	
	/**
	 * Number of polls shouldContinueChecking allows before the load is reported as failed; the
	 * "timeout" property defaults to 10.
	 */
	private int timeout;
	private AdColonyVideoAd ad;
	private String zoneID;
	/**
	 * Polls spent on the current attempt; shouldNotifyAdLoaded reports it as the download time.
	 */
	private int timeoutCounter;
	
	static {
		boolean supported = true;
		// Any version mismatch, or any failure to read the version, disables AdColony for the
		// process.
		if (!checkAdColonyJarVersion()) {
			supported = false;
			System.err.println("*** Incorrect version of AdColony jar included. ***");
		}
		
		// One specific device and model pair is also excluded.
		if ("grouper".equals(Build.DEVICE) && "Nexus 7".equals(Build.MODEL))
			supported = false;
		
		adColonySupported = supported;
		if (!adColonySupported)
			MarketingService.logV("Disabling AdColony.");
	}

	protected AdColonyAdapter(Map<?, ?> properties, AdPoint point) {
		super(properties, point, true);
		if (adColonySupported) {
			// Configuration is process-wide in the SDK, so only the first adapter configures it;
			// later adapters just read their own zone.
			if (!AdColony.isConfigured())
				configureAdColony(properties);
			// zoneID stays null when configuration did not happen, for example without an appID,
			// and loadAd then fails with the "not supplied" error.
			if (AdColony.isConfigured()) {
				zoneID = PropertyListFetcher.convertToString(properties.get("zoneID"));
			}
			timeout = PropertyListFetcher.convertToInt(properties.get("timeout"), 10);
			// Number of post-failure polls between forced refreshes; defaults to 90.
			extendedTimeout = PropertyListFetcher.convertToInt(properties.get("extendedTimeout"), 90);
		}
	}
	
	/**
	 * Returns true only when the SDK's private adc_version string matches exactly; a missing field
	 * or a failed cast is caught and gives false.
	 */
	private static boolean checkAdColonyJarVersion() {
		try {
			Field version = AdColony.class.getDeclaredField("adc_version");
			version.setAccessible(true);
			return ((String)version.get(null)).equals("1.9.7");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Builds the ID list for AdColony.configure: the appID first, then the zoneID of every
	 * "configs" entry, under any ad point, whose "type" equals getType(). Example: appID "A" and
	 * two matching entries with zones "z1" and "z2" give [A, z1, z2]. Nothing is configured when
	 * the appID, the cached config or its "adPoints" map is missing.
	 */
	private void configureAdColony(Map<?, ?> adColonyProperties) {
		if (AdColony.isConfigured())
			return;
		String appID = PropertyListFetcher.convertToString(adColonyProperties.get("appID"));
		if (appID != null) {
			Map<?, ?> config = MarketingService.getCachedConfig();
			if (config != null) {
				Object adPoints = config.get("adPoints");
				if (adPoints instanceof Map<?, ?>) {
					Map<?, ?> adPointsMap = (Map<?, ?>)adPoints;
					List<String> zoneIDs = new ArrayList<String>();
					zoneIDs.add(appID);
					for (Object key : adPointsMap.keySet()) {
						Object point = adPointsMap.get(key);
						if (point instanceof Map<?, ?>) {
							Map<?, ?> pointDefinition = (Map<?, ?>)point;
							Map<?, ?> configs = (Map<?, ?>)pointDefinition.get("configs");
							if (configs != null) {
								for (Object configKey : configs.keySet()) {
									Object possibleAdColonyAdPoint = configs.get(configKey);
									if (possibleAdColonyAdPoint instanceof Map<?, ?>) {
										Map<?, ?> adColonyAdPoint = (Map<?, ?>)possibleAdColonyAdPoint;
										// An entry without "type" defaults to "" and so never
										// matches.
										if (PropertyListFetcher.convertToString(adColonyAdPoint.get("type"), "").equals(getType())) {
											String adColonyZoneID = PropertyListFetcher.convertToString(adColonyAdPoint.get("zoneID"), null);
											if (adColonyZoneID != null)
												zoneIDs.add(adColonyZoneID);
										}
									}
								}
							}
						}
					}
					AdColony.configure(ConcreteApplication.getConcreteApplication(), ConcreteApplication.getConcreteApplication().getVersionName(), zoneIDs.toArray(new String[zoneIDs.size()]));
				}
			}
		}
	}

	@Override
	public boolean isAdLoaded() {
		return ad != null && ad.isReady();
	}
	
	/**
	 * Reads the SDK manager's private last_refresh_time_ms by reflection; it returns 0 when the
	 * manager is null or reflection fails, so refreshAdColonyAd then treats the interval as
	 * elapsed.
	 */
	private long getLastRefreshTime() {
		long refreshTime = 0;
		try {
			Field admanager = AdColony.class.getDeclaredField("ad_manager");
			admanager.setAccessible(true);
			Object manager = admanager.get(null);
			if (manager != null) {
				Field last_refresh_time_ms = manager.getClass().getDeclaredField("last_refresh_time_ms");
				last_refresh_time_ms.setAccessible(true);
				refreshTime = (Long)last_refresh_time_ms.get(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return refreshTime;
	}

	/**
	 * Example: a last refresh 30 s ago gives 30000 < 60000, so the method returns without forcing
	 * the SDK's private startRefresh.
	 */
	private void refreshAdColonyAd() {
		if (System.currentTimeMillis() - getLastRefreshTime() < MINIMUM_AD_REFRESH_INTERVAL_MS) {
			MarketingService.logV("Skipping manual AdColony refresh since it hasn't been very long since the last refresh.");
			return;
		}
		try {
			Field admanager = AdColony.class.getDeclaredField("ad_manager");
			admanager.setAccessible(true);
			Object manager = admanager.get(null);
			if (manager != null) {
				Method startRefresh = manager.getClass().getDeclaredMethod("startRefresh");
				startRefresh.setAccessible(true);
				startRefresh.invoke(manager);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void loadAd() {
		if (!adColonySupported) {
			failedToLoadAd(new RuntimeException("AdColony unsupported on Nexus 7."));
			return;
		}
		
		if (zoneID == null) {
			Hashtable<String, String> parameters = new Hashtable<String, String>();
			parameters.put("seconds waited", "0");
			FlurryInterface.logFlurryEvent("AdColony - Ad Not Filled - Zone ID or App ID not supplied.", parameters);
			failedToLoadAd(new RuntimeException("Zone ID or App ID not supplied."));
			return;
		}
		// The same video ad object is reused across loads until onAdColonyVideoFinished clears it.
		if (ad == null) {
			FlurryInterface.logFlurryEvent("AdColony - Ad Requested", null);
			ad = new AdColonyVideoAd(zoneID);
		}
		// Already ready: success is reported synchronously with zero download time.
		if (ad.isReady()) {
			Hashtable<String, String> parameters = new Hashtable<String, String>();
			parameters.put("download seconds", "0");
			FlurryInterface.logFlurryEvent("AdColony - Ad Filled", parameters);
			loadedAd();
		} else {
			refreshAdColonyAd();
			// The counter is reset so that shouldContinueChecking counts this attempt from zero.
			timeoutCounter = 0;
			listenForLoad(this, 1000);
		}
	}

	@Override
	public void onAdColonyVideoFinished() {
		willHideModalView();
		didHideModalView();
		// Cleared after the hide notifications, so the next loadAd creates a fresh
		// AdColonyVideoAd.
		ad = null;
	}

	@Override
	public void onAdColonyVideoStarted() {
		didShowModalView();
	}

	@Override
	public boolean shouldContinueChecking() {
		// Pre-increment: with timeout 10 this returns true for counts 1 through 9, and the tenth
		// check gives up; a null ad gives up at once.
		if (ad != null && ++timeoutCounter < timeout) {
			return true;
		}
		
		// At this point in the logic, we know we didn't get the ad loaded in the timeframe desired.
		timeoutCounter = 0;
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("seconds waited", Integer.toString(timeout));		
		FlurryInterface.logFlurryEvent("AdColony - Ad Not Filled - timed out", parameters);

		// Failure time. Start the extended logic.
		startExtraRequests();

		super.failedToLoadAd(new RuntimeException("The ad failed to load in a timely manner."));
		return false;
	}

	private int extendedTimeout;
	/**
	 * Created on the first timeout with the no-argument constructor, so runs are posted to the
	 * looper of the thread that timed out.
	 */
	private Handler pollingHandler;
	private int extendedTimeoutCounter;
	/**
	 * Number of forced post-failure refreshes, sent with the "Filled After Failure" event.
	 */
	private int extendedLogicRefreshes;
	
	// Keeps polling after the load has been reported as failed, in case AdColony finishes loading later.
	private Runnable pollingRunnable = new Runnable() {
		@Override
		public void run() {
			// On a late fill, loadedAd is reported and no further run is posted.
			if (ad != null && ad.isReady()) {
				Hashtable<String, String> parameters = new Hashtable<String, String>();
				parameters.put("extraAdsRequested", Integer.toString(extendedLogicRefreshes));
				FlurryInterface.logFlurryEvent("AdColony - Ad Filled After Failure", parameters);

				loadedAd(); 
				pollingHandler.removeCallbacks(this);
			} else {
				// We've failed.
				if (++extendedTimeoutCounter >= extendedTimeout) {
					extendedTimeoutCounter = 0;
					extendedLogicRefreshes++;
					
					FlurryInterface.logFlurryEvent("AdColony - Ad Requested After Failure", null);
										
					// We've been waiting this long. Just try again.
					refreshAdColonyAd();
					pollingHandler.postDelayed(this, 1 * 1000);
				} else {
					pollingHandler.postDelayed(this, 1 * 1000);
				}
			}
		}
	};
	
	private void startExtraRequests() {
		// Starting at timeout counts the polls already spent before the failure.
		extendedTimeoutCounter = timeout;
		if (pollingHandler == null) {
			pollingHandler = new Handler();
		} else {
			// Removing any pending run keeps a repeated failure from starting a second polling
			// chain.
			pollingHandler.removeCallbacks(pollingRunnable);
		}
		pollingHandler.post(pollingRunnable);
	}
	
	private void stopExtraRequests(boolean byVisit) {
		if (pollingHandler != null) {
			pollingHandler.removeCallbacks(pollingRunnable);
		}
	}
	
	@Override
	public boolean shouldNotifyAdLoaded() {
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		// timeoutCounter is the number of polls made before the load succeeded; it is reset for
		// the next attempt.
		parameters.put("download seconds", Integer.toString(timeoutCounter));
		FlurryInterface.logFlurryEvent("AdColony - Ad Filled", parameters);

		timeoutCounter = 0;
		return true;
	}

	@Override
	protected void showInterstitial() {
		willShowModalView();
		// With no ad, or when show refuses, the full show and hide sequence is sent at once so the
		// modal lifecycle still completes.
		if (ad == null || ad != null && !ad.show(this)) {
			didShowModalView();
			willHideModalView();
			didHideModalView();
		}
	}

	@Override
	protected String getType() {
		return "adcolony";
	}

	public boolean adIsReadyAfterExtraTime() {
		return (ad != null && ad.isReady());
	}

	/**
	 * Showing a video loaded after the failure ends the background polling.
	 */
	public void hasStartedToShowFromExtra() {
		stopExtraRequests(true);
		FlurryInterface.logFlurryEvent("AdColony - Show Ad After Failure", null);
	}
}
