package com.welronix.marketingsauron.ads;

import android.os.Handler;

import com.welronix.marketingsauron.MarketingService;
import com.welronix.marketingsauron.ads.adapters.AdColonyAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.PropertyListFetcher;
import com.welronix.system.Reachability;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * An ad point in the CSMarketingService. The marketing service will roll over
 * ads regularly and update its delegate when a new ad is offering to be
 * displayed.
 * 
 */
public abstract class AdPoint {
	/**
	 * The current type of ad available.
	 * 
	 */
	public static enum AdDisplayType {
		/** A banner ad that appears unobtrusively at the top or bottom of the screen */
		Banner,

		/** A full screen transitional ad (also known as MMInterstitial, FullScreen, etc). */
		Interstitial,

		/** A full-screen, user-interactive transitional ad that is handled by a third party or special case. */
		Custom
	}

	/** The delegate for this AdPoint. */
	AdPointDelegate delegate;

	/** The current adapter for this AdPoint. */
	AdAdapter currentAdAdapter;

	/** The adapter that is currently loading. */
	AdAdapter loadingAdAdapter;

	/** The name of the ad point for HTTP requests. */
	String adPointName;

	/** The ID of this ad point in the database. */
	int databaseID;

	/** A map of adapters that have already been instantiated/loaded internally. */
	Map<String, AdAdapter> loadedAdapters;

	/** Set while a delayed rollover is scheduled (or paused). */
	boolean waitingForRollover;

	/** The configuration data for this ad point from the server. */
	Map configurations;

	/** The configuration data for the application. */
	Map appConfig;

	/** The adapters registered with this class, indexed by network code. */
	static final Map<String, Class<? extends AdAdapter>> adapters = new HashMap<String, Class<? extends AdAdapter>>();
	static {
		// Register the default set of adapters, when the class is initialized.
		registerAdapter(AdDisplayType.Banner, "com.google.ads.AdView", "AdMob",
				"com.welronix.marketingsauron.ads.adapters.AdMobAdapter");
		// The same check class may back several network codes; each code gets its own
		// registration.
		registerAdapter(AdDisplayType.Banner, "com.millennialmedia.android.MMAdView", "Millennial",
				"com.welronix.marketingsauron.ads.adapters.MillennialAdapter");
		registerAdapter(AdDisplayType.Banner, "com.jumptap.adtag.JtAdView", "JumpTap",
				"com.welronix.marketingsauron.ads.adapters.JumptapAdapter");
		registerAdapter(AdDisplayType.Banner, "com.tapjoy.TapjoyConnect", "Tapjoy",
				"com.welronix.marketingsauron.ads.adapters.TapjoyAdapter");
		registerAdapter(AdDisplayType.Banner, "com.welronix.marketingsauron.concreteads.AdView",
				"ConcreteAd", "com.welronix.marketingsauron.ads.adapters.ConcreteAdAdapter");
		registerAdapter(AdDisplayType.Banner, "com.greystripe.sdk.GSMobileBannerAdView", "Greystripe",
				"com.welronix.marketingsauron.ads.adapters.GreystripeAdapter");
		registerAdapter(AdDisplayType.Banner, "mobi.vserv.android.inappadengine.VservAd", "Vserv",
				"com.welronix.marketingsauron.ads.adapters.VservAdapter");
		registerAdapter(AdDisplayType.Banner, "com.inmobi.androidsdk.IMAdView", "InMobiBanner",
				"com.welronix.marketingsauron.ads.adapters.InMobiBannerAdapter");

		registerAdapter(AdDisplayType.Interstitial, "com.millennialmedia.android.MMAdView", "MillennialInterstitial",
				"com.welronix.marketingsauron.ads.adapters.MillennialInterstitialAdapter");
		registerAdapter(AdDisplayType.Interstitial, "com.millennialmedia.android.MMAdView",
				"MillennialSquareInterstitial",
				"com.welronix.marketingsauron.ads.adapters.MillennialSquareInterstitialAdapter");
		registerAdapter(AdDisplayType.Interstitial, "com.google.ads.InterstitialAd", "AdMobInterstitial",
				"com.welronix.marketingsauron.ads.adapters.AdMobInterstitialAdapter");
		registerAdapter(AdDisplayType.Interstitial, "com.google.ads.AdView", "AdMobSquareInterstitial",
				"com.welronix.marketingsauron.ads.adapters.AdMobSquareInterstitialAdapter");
		registerAdapter(AdDisplayType.Interstitial, "com.greystripe.sdk.GSFullscreenAd", "GreystripeInterstitial",
				"com.welronix.marketingsauron.ads.adapters.GreystripeInterstitialAdapter");
		registerAdapter(AdDisplayType.Interstitial, "com.jirbo.adcolony.AdColony", "adcolony",
				"com.welronix.marketingsauron.ads.adapters.AdColonyAdapter");
		registerAdapter(AdDisplayType.Interstitial, "com.welronix.marketingsauron.concreteads.AdView",
				"ConcreteAdInterstitial",
				"com.welronix.marketingsauron.ads.adapters.ConcreteInterstitialAdAdapter");
		registerAdapter(AdDisplayType.Interstitial, "com.welronix.marketingsauron.ads.adapters.RateMePromptAdapter",
				"SystemRatePrompt", "com.welronix.marketingsauron.ads.adapters.RateMePromptAdapter");
		registerAdapter(AdDisplayType.Interstitial, "com.chartboost.sdk.ChartBoost", "Chartboost",
				"com.welronix.marketingsauron.ads.adapters.ChartboostAdapter");
		registerAdapter(AdDisplayType.Interstitial, "com.inmobi.androidsdk.IMAdInterstitial", "InMobiInterstitial",
				"com.welronix.marketingsauron.ads.adapters.InMobiInterstitialAdapter");
		registerAdapter(AdDisplayType.Interstitial, "com.playhaven.src.publishersdk.content.PHPublisherContentRequest",
				"PlayHaven", "com.welronix.marketingsauron.ads.adapters.PlayHavenAdapter");

		// Make sure the Reachability class has started monitoring network
		// changes
		Reachability.startNotifier();

		// This runs once, when the class loads. Every AdPoint observes these notifications through
		// cancelTimers and restartTimers.
		final ConcreteApplication app = ConcreteApplication.getConcreteApplication();
		app.runBeforePause(new Runnable() {
			public void run() {
				NotificationCenter.getDefaultCenter().postNotification(APPLICATION_PAUSED_NOTIFICATION, null);
			}

		});
		app.runBeforeResume(new Runnable() {
			public void run() {
				NotificationCenter.getDefaultCenter().postNotification(APPLICATION_RESUMED_NOTIFICATION, null);
			}

		});
	}

	/** A handler that is used to allow delayed requesting of ads. */
	Handler timerScheduler;

	/** Used to keep track of delays on ad retrys. */
	float lastRolloverDelay;

	static final String APPLICATION_PAUSED_NOTIFICATION = "CSMarketingAppPaused";
	static final String APPLICATION_RESUMED_NOTIFICATION = "CSMarketingAppResumed";

	/**
	 * Start this ad point with the specified name. This is only used by
	 * subclasses.
	 * 
	 * @param adPointName
	 *            the name of this ad point
	 */
	protected AdPoint(String adPointName) {
		// Store off the name of this ad point
		this.adPointName = adPointName;

		// Subscribe to configuration loading notifications
		NotificationCenter.getDefaultCenter().addObserver(this, "finishLoading",
				MarketingService.CONFIGURATION_LOADED_NOTIFICATION, null);

		// If the configuration has already loaded, fake a configuration loaded
		// notification
		if (MarketingService.getConfig() != null) {

			// Ask the application to do this later, after the subclass finishes initializing.
			ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
				// Posted so the subclass constructor finishes before doInitWithConfigurationData
				// runs on this object.
				public void run() {
					AdPoint.this.finishLoading(null);
				}

			});
		}

		// Pause and resume suspend and rearm any pending rollover retry.
		NotificationCenter.getDefaultCenter().addObserver(this, "cancelTimers", APPLICATION_PAUSED_NOTIFICATION, null);
		NotificationCenter.getDefaultCenter().addObserver(this, "restartTimers", APPLICATION_RESUMED_NOTIFICATION, null);
	}

	/**
	 * The application has loaded a new configuration. Finish loading and pass
	 * on the configuration to the derived class.
	 * 
	 * @param notification
	 *            the notification that indicated that the configuration had
	 *            loaded
	 */
	private void finishLoading(Notification notification) {

		// Read in the configuration for the subclass
		Object adPoints = MarketingService.getConfig().get("adPoints");
		// A value that is not a map is treated as missing, the same as an absent key.
		Map adPointsConfig = (adPoints instanceof Map) ? (Map) adPoints : null;
		Map currentConfig = null;
		if (adPointsConfig != null) {
			Object tmp = adPointsConfig.get(adPointName);
			currentConfig = (tmp instanceof Map) ? (Map) tmp : null;
		}

		// A null configuration is still passed on. doInitWithConfigurationData then leaves
		// configurations empty, and rollovers keep rescheduling retries.
		if (currentConfig == null) {
			// Didn't find a configuration, but let the subclass know anyway
			MarketingService.logV("No configuration found for " + adPointName);
		}

		// Pass on the configuration data to the subclass
		doInitWithConfigurationData(currentConfig);

		// Cancel the observation, we have our configuration, thanks!
		NotificationCenter.getDefaultCenter().removeObserver(this,
				MarketingService.CONFIGURATION_LOADED_NOTIFICATION, null);
	}

	/**
	 * Finish loading using a cached configuration, if one for this ad point
	 * is available. Any error is ignored.
	 */
	private void finishLoadingFromCachedConfiguration() {
		// If nothing is cached, or reading it throws, nothing happens and no retry is scheduled.
		// The point stays idle until a configuration-loaded notification arrives.
		try {
			Map cachedConfig = MarketingService.getCachedConfig();
			Object adPoints = cachedConfig != null ? cachedConfig.get("adPoints") : null;
			Map adPointsConfig = (adPoints instanceof Map) ? (Map) adPoints : null;
			Map currentConfig = null;
			if (adPointsConfig != null) {
				Object tmp = adPointsConfig.get(adPointName);
				currentConfig = (tmp instanceof Map) ? (Map) tmp : null;
			}

			if (currentConfig != null) {
				MarketingService.logV("Loading cached configuration for " + adPointName);
				doInitWithConfigurationData(currentConfig);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * The Reachability class has notified us that the connection has changed in
	 * some way. If we're waiting to refresh an ad, refresh it now.
	 * 
	 * @param notification
	 *            the message from the reachability class
	 */
	private void reachabilityChanged(Notification notification) {

		// We don't need to know what needs to be reachable or whathaveyou, any
		// connectivity at all is good
		// enough for us.
		if (Reachability.getCurrentConnectionType() != Reachability.TYPE_NONE) {
			// The check and restart run on the UI thread, where the retry callback also runs.
			ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
				public void run() {

					// If we're waiting for the timer to try an ad request, do
					// so now.
					if (waitingForRollover) {
						MarketingService.logV("Cancelling roll over waiting timer for " + adPointName
								+ " and refreshing immediately because network is now reachable.");

						// Cancel first so the pending delayed callback cannot start a second
						// rollover.
						cancelWaitingForRollover();

						rolloverAds();
					}
				}

			});
		}

	}

	/**
	 * Attempt to register the adapter specified so that it can receive ad
	 * requests in the future.
	 * 
	 * @param type
	 *            the display type the adapter shows
	 * @param checkClassName
	 *            a class that must exist for the adapter to be enabled
	 * @param networkCode
	 *            the network code for this adapter
	 * @param className
	 *            the classname of the adapter
	 */
	private static void registerAdapter(AdDisplayType type, String checkClassName, String networkCode,
			String className) {

		// The network code is registered with MarketingService even when the check class is
		// missing. Only the adapters map decides whether the code can be used. A missing adapter
		// class makes Class.forName throw, and the catch below skips the entry.
		try {
			// Register that this adapter can show ad types of this kind
			MarketingService.registerAdType(type, networkCode);

			// Make sure that the adapter class is on this platform
			if (classExists(checkClassName)) {
				adapters.put(networkCode, (Class<? extends AdAdapter>) Class.forName(className));
			} else {

				// The class that this adapter requires isn't found on this
				// platform,
				// mark it as disabled by intentionally not provided the adapter
				// now.
				MarketingService.logV(networkCode + " disabled because " + checkClassName + " is missing");
			}
		} catch (Exception e) {
			System.err.println("Built-in adapter not found or error initializing built in adapter: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Return a boolean indicating if a class exists on this platform.
	 * 
	 * @param className
	 *            the class name
	 * @return true if this class exists
	 */
	private static boolean classExists(String className) {
		// Class.forName also initializes the class, so its static initializer runs here. Only
		// Exception subclasses map to false.
		try {
			return Class.forName(className) != null;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Cancel the rollover timer and clear the flag indicating that it is
	 * waiting.
	 */
	private void cancelWaitingForRollover() {
		// timerScheduler stays null until the first retry is scheduled.
		if (timerScheduler != null) {
			timerScheduler.removeCallbacks(doRolloverAdsDelayTimerFire);
		}
		waitingForRollover = false;
	}

	/** The code to execute when the re-request delay timer fires. */
	Runnable doRolloverAdsDelayTimerFire = new Runnable() {
		public void run() {
			rolloverAdsDelayTimer();
		}
	};

	/**
	 * The timer for rollover has fired. Update the state and try to request an
	 * ad.
	 */
	private void rolloverAdsDelayTimer() {
		MarketingService.logV("Rollover delay timer fired for " + adPointName);
		// The flag is cleared before rolling over, because rolloverAds may schedule a new retry
		// and set it again.
		waitingForRollover = false;
		rolloverAds();
	}

	/**
	 * Get the name of this ad point, as specified by the constructor.
	 * 
	 * @return the name of this ad point
	 */
	public String getAdPointName() {
		return adPointName;
	}

	/**
	 * Get the delegate for this AdPoint.
	 * 
	 * @return the delegate for this ad point
	 */
	public AdPointDelegate getDelegate() {
		return delegate;
	}

	/**
	 * Set the delegate for this AdPoint.
	 * 
	 * @param delegate
	 *            the new delegate for this ad point
	 */
	public void setDelegate(AdPointDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * This method indicates that there is, for example, a new configuration
	 * loaded. The specified map should be the configuration for this ad
	 * point, or null if configuration failed to load.
	 * 
	 * @param configData
	 *            the configuration for this ad point, or null
	 */
	void doInitWithConfigurationData(Map configData) {

		// If this is a configuration reload, call this out, we may wish to
		// accommodate the
		// possibility of swapping out the adapters currently in use...
		boolean updatingExisting = (loadedAdapters != null);
		// loadedAdapters is null only before the first configuration, so the reachability observer
		// is added once.
		if (updatingExisting) {
			MarketingService.logV("Reinitializing ad point " + adPointName + " with freshly-loaded configuration.");
		} else {
			// Subscribe to reachability notifications (so we can auto-refresh
			// when
			// the user connects)
			NotificationCenter.getDefaultCenter().addObserver(this, "reachabilityChanged",
					Reachability.REACHABILITY_CHANGED_NOTIFICATION, null);
		}

		if (configData != null) {
			// "id" must hold an Integer. When configData is null, databaseID keeps its previous
			// value, which is 0 on the first load.
			this.databaseID = (Integer) configData.get("id");
		}

		Hashtable configs = configData != null ? (Hashtable) configData.get("configs") : null;
		// A reload discards every cached adapter, so each code gets a new adapter on its next
		// rollover. currentAdAdapter is kept.
		loadedAdapters = new HashMap<String, AdAdapter>();
		Object app = configData != null ? configData.get("app") : null;
		appConfig = (app instanceof Map) ? (Map) app : null;

		// After this line configurations is never null, so rolloverAds stops falling back to the
		// cached configuration.
		configurations = configs != null ? new HashMap(configs) : new HashMap();

		// If we aren't already mid-rollover, start a rollover now
		if (currentAdAdapter != null || loadingAdAdapter != null) {
			// While an adapter is loading, no rollover is started. The new configuration takes
			// effect on the next rollover.
			if (loadingAdAdapter != null) {
				MarketingService.logV("Not rolling over ads for " + adPointName
						+ " because unsafe to do so while an adapter is still loading an ad");
			} else {
				// We're just updating a configuration. Don't roll over because
				// that's confusing.
			}
		} else {
			// Any pending retry is cancelled so that it does not add a second rollover on top of
			// this one.
			cancelWaitingForRollover();
			MarketingService.logV("Rolling over ads for " + adPointName + " because a new configuration was loaded.");
			AdNetworkChooser.clearState();
			rolloverAds();
		}
	}

	/**
	 * Roll over to the next ad configuration. This will attempt
	 * to fetch a new ad if one is needed.
	 * 
	 * This should only be called by the subclass or the MarketingService as
	 * appropriate to the implementation.
	 */
	void rolloverAds() {
		// Without any configuration, try the cached one
		if (configurations == null) {
			// configurations is null only before the first configuration. A cached one goes
			// through doInitWithConfigurationData, which starts its own rollover.
			finishLoadingFromCachedConfiguration();
			return;
		}

		// Reschedule an ad refresh if one is needed
		if (configurations.size() == 0) {
			MarketingService.logV("Not refreshing ad because no configuration is loaded for " + adPointName);
			retryRolloverAdsAfterDelay();
			return;
		}

		// Unsubscribe from the current loading ad if there is one
		if (loadingAdAdapter != null) {
			// Detaching the abandoned adapter means its late loaded or failed notifications are no
			// longer handled.
			unsubscribeFromLoadingNotifications(loadingAdAdapter);
			loadingAdAdapter = null;
		}

		// Ask the marketing service for the next ad configuration to try.
		String code = MarketingService.nextAdConfigIDForAdPointID(databaseID);
		// A null code, "None" or "none" means there is nothing left to try; that case goes to the
		// retry branch below.
		if (code != null && !code.equals("None") && !code.equals("none")) {

			// Make sure that we will be able to load this ad. If not, wait
			// for reachability changes to try again later.
			if (Reachability.getCurrentConnectionType() == Reachability.TYPE_NONE) {
				MarketingService.logV("Not refreshing ad because there is no network connection");
				retryRolloverAdsAfterDelay();
				return;
			}

			// Look up the chosen configuration.
			Map currentConfig = (Map) configurations.get(code);

			// Make sure this config loaded properly
			if (currentConfig == null) {
				// A chosen ID missing from configurations waits for a retry instead of asking for
				// another code.
				MarketingService.logV("Config couldn't be found for ID: " + code + " in " + configurations);
				retryRolloverAdsAfterDelay();
				return;
			}

			// Read in the config file as necessary
			String adType = PropertyListFetcher.convertToString(currentConfig.get("type"));

			// Create the appropriate adapter for this ad type as necessary
			if (loadedAdapters.get(code) != null) {
				// Adapters are reused per configuration code until the next configuration reload.
				loadingAdAdapter = loadedAdapters.get(code);
			} else {
				Class<? extends AdAdapter> adapterClass = adapters.get(adType);
				if (adapterClass == null) {
					MarketingService.logV("No adapter registered to handle " + adType + ". Skipping.");
					// The recursion stops only when a code starts a load, schedules a retry, or
					// comes back as null or "None".
					rolloverAds();// go again, someone else had a bad day today
					return;
				}

				loadingAdAdapter = AdAdapter.getAdapter(adapterClass, currentConfig, this);

				// The adapter may have failed to instantiate; skip it and
				// roll over again.
				if (loadingAdAdapter == null) {
					MarketingService.logV("Registered adapter class for type " + adType
							+ " failed to create adapter. Skipping.");
					rolloverAds();
					return;
				}
				// Only adapters that were created are cached, so a failed creation is attempted
				// again on a later rollover.
				loadedAdapters.put(code, loadingAdAdapter);
			}

			// Ask the adapter specified if it wishes to skip the ad
			if (loadingAdAdapter.skip()) {
				rolloverAds();
			} else {
				// The listener is subscribed before the load starts, so a notification posted
				// during ensureAdLoading is still received.
				if (!loadingAdAdapter.adReady) {
					subscribeToLoadingNotifications(loadingAdAdapter);
					loadingAdAdapter.ensureAdLoading();
				} else {
					// A banner that is already ready is still asked for a fresh ad. Other adapters
					// that are ready are reported at once.
					if (loadingAdAdapter instanceof BannerAdAdapter) {
						subscribeToLoadingNotifications(loadingAdAdapter);
						((BannerAdAdapter) loadingAdAdapter).doLoadFreshBannerAd();
					} else {
						adReady(loadingAdAdapter);
					}
				}
			}

		} else {

			// No more networks to try; retry after a delay.
			MarketingService.logV("Exhausted all available ad networks for " + adPointName);
			retryRolloverAdsAfterDelay();
		}
	}

	/**
	 * The doRolloverAdsDelayTimer should fire some time in the future so we
	 * will call rolloverAds() again.
	 */
	void retryRolloverAdsAfterDelay() {

		// Double the delay, between 10 seconds and 15 minutes; the delegate may override it
		float[] delay = new float[1];
		// The delay doubles from the last default and is clamped to the range 10 to 900 seconds.
		// From 0 it runs 10, 20, 40, 80, 160, 320, 640, then 900 for every later retry.
		float delaySeconds = Math.min(Math.max(10, lastRolloverDelay * 2), 60 * 15);
		// The default is stored before the delegate can change it, so an override does not affect
		// the next doubling.
		lastRolloverDelay = delaySeconds;
		delay[0] = delaySeconds;
		if (delegate != null) {
			// The delegate writes into delay[0]. A negative value keeps the default, and a
			// false result stops retrying.
			if (!delegate.adShouldKeepTryingToGetAdAfterDelay(this, delay)) {
				cancelWaitingForRollover();
				return;
			}
		}
		if (delay[0] >= 0) {
			delaySeconds = delay[0];
		}

		// If we're already waiting for the timer, cancel it
		if (waitingForRollover) {
			// At most one retry callback is pending at a time.
			cancelWaitingForRollover();
		}

		if (timerScheduler == null) {
			// A new Handler binds to the Looper of the calling thread, so the first retry must be
			// scheduled on a thread that has one.
			timerScheduler = new Handler();
		}

		// Schedule the timer
		timerScheduler.postDelayed(doRolloverAdsDelayTimerFire, (long) (1000 * delaySeconds));
		waitingForRollover = true;
		MarketingService.logV("Waiting " + delaySeconds + " seconds before retrying ads for " + adPointName);
	}

	/** Pause the rollover timers if they're running. */
	void cancelTimers(Notification n) {
		if (waitingForRollover) {
			MarketingService.logV("Cancelling roll over waiting timer for " + adPointName);
			cancelWaitingForRollover();
			// The flag is restored after cancelling so restartTimers knows a retry was pending
			// when the app paused.
			waitingForRollover = true;
		}
	}

	/** Restart the retry timers if they're paused. */
	void restartTimers(Notification n) {
		if (waitingForRollover) {
			// Setting 5 makes the next delay max(10, 5 * 2) = 10 seconds after resume.
			lastRolloverDelay = 5;
			retryRolloverAdsAfterDelay();
		}
	}

	/** Subscribe to the loading notifications of an adapter. */
	private void subscribeToLoadingNotifications(AdAdapter adapter) {

		// Wait for the load ad to obtain an ad so we can display it if
		// necessary
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterLoadedAd",
				"CSAdLoadedNotification", adapter);

		// Wait for the load ad notification in the off chance it fails
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterFailedToLoadAd",
				"CSAdFailedNotification", adapter);
	}

	/** Subscribe to all notifications that pertain to an adapter in use. */
	private void subscribeToUseNotifications(AdAdapter adapter) {
		// Set up all notifications
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterWillShowModalView",
				"CSAdWillShowModalViewNotification", adapter);
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterDidShowModalView",
				"CSAdDidShowModalViewNotification", adapter);
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterWillHideModalView",
				"CSAdWillHideModalViewNotification", adapter);
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterDidHideModalView",
				"CSAdDidHideModalViewNotification", adapter);
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterAdClicked",
				"CSAdClickedNotification", adapter);
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterAdExpired",
				"CSAdExpiredNotification", adapter);
	}

	/** Get rid of all notifications that pertain to an adapter. */
	private void unsubscribeFromAllNotifications(AdAdapter adapter) {
		// Remove all the adapter's notifications
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdLoadedNotification", adapter);
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdFailedNotification", adapter);
		NotificationCenter.getDefaultCenter().removeObserver(this,
				"CSAdWillShowModalViewNotification", adapter);
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdDidShowModalViewNotification",
				adapter);
		NotificationCenter.getDefaultCenter().removeObserver(this,
				"CSAdWillHideModalViewNotification", adapter);
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdDidHideModalViewNotification",
				adapter);
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdClickedNotification", adapter);
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdExpiredNotification", adapter);
	}

	/** Get rid of notifications pertaining to loading. */
	private void unsubscribeFromLoadingNotifications(AdAdapter adapter) {

		// Remove the adapter's loading notifications
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdLoadedNotification", adapter);
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdFailedNotification", adapter);
	}

	/**
	 * The ad adapter has an ad loaded and ready to be displayed. Try to inform
	 * the delegate if there is one.
	 * 
	 * @param adapter
	 *            the adapter that has loaded an ad
	 */
	void adReady(AdAdapter adapter) {

		MarketingService.logV("Adapter reports ad ready for " + adPointName + ": " + adapter);

		// It's possible that the adapter was pulled out from under us while
		// it was loading... if this happens, we don't care that a former
		// adapter finished loading an ad.
		if (adapter == loadingAdAdapter) {
			// A successful ad resets the backoff, so the next retry starts again at 10 seconds.
			lastRolloverDelay = 0;

			// Remove notifications for a loading adapter and current adapter
			unsubscribeFromAllNotifications(currentAdAdapter);
			unsubscribeFromLoadingNotifications(loadingAdAdapter);
			currentAdAdapter = adapter;

			// Subscribe to use notifications
			subscribeToUseNotifications(currentAdAdapter);

			// loadingAdAdapter is cleared before the delegate is told, so a requestFreshAd call
			// from the callback can schedule a rollover.
			loadingAdAdapter = null;
			if (delegate != null) {
				delegate.adDidReceiveAd(this);
			}
		}
	}

	/**
	 * Return the type of the current ad.
	 * 
	 * @return the type reported by the current adapter, or null if there is none
	 */
	public String getCurrentAdType() {
		return currentAdAdapter == null ? null : currentAdAdapter.getType();
	}

	/**
	 * Request a fresh ad, unless an adapter is already loading one.
	 */
	public void requestFreshAd() {
		// The check is repeated on the UI thread, because a rollover may start between scheduling
		// and running.
		if (loadingAdAdapter == null) {

			MarketingService.logV("Scheduling rollover for " + adPointName + " because fresh ad was requested");

			// Rollover ads for this point on the UI thread
			ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
				public void run() {
					if (loadingAdAdapter == null) {
						rolloverAds();
					} else {
						MarketingService.logV("Cancelling previously scheduled rollover for " + adPointName
								+ " because somebody beat us to it. Currently loading adapter = " + loadingAdAdapter);
					}
				}

			});
		} else {
			MarketingService.logV("Already refreshing ad for " + adPointName + "! Currently loading adapter = "
					+ loadingAdAdapter);
		}
	}

	// Notification Handlers
	/**
	 * The ad adapter has an ad loaded and ready to be displayed. Try to inform
	 * the delegate if there is one.
	 * 
	 * @param notification
	 *            the notification from the adapter
	 */
	void adapterLoadedAd(Notification notification) {
		// The notification object is the adapter. adReady ignores adapters that are no longer the
		// loading one.
		adReady((AdAdapter) notification.getObject());
	}

	/**
	 * The ad adapter is about to display a modal view.
	 * 
	 * @param notification
	 *            the notification from the adapter
	 */
	void adapterWillShowModalView(Notification notification) {
		if (delegate != null) {
			delegate.adWillShowModalView(this);
		}
	}

	/**
	 * The ad adapter has finished displaying a modal view.
	 * 
	 * @param notification
	 *            the notification from the adapter
	 */
	void adapterDidShowModalView(Notification notification) {
		if (delegate != null) {
			delegate.adDidShowModalView(this);
		}
	}

	/**
	 * The ad adapter is about to hide a modal view.
	 * 
	 * @param notification
	 *            the notification from the adapter
	 */
	void adapterWillHideModalView(Notification notification) {
		if (delegate != null) {
			delegate.adWillHideModalView(this);
		}
	}

	/**
	 * The ad adapter has finished hiding a modal view.
	 * 
	 * @param notification
	 *            the notification from the adapter
	 */
	void adapterDidHideModalView(Notification notification) {
		if (delegate != null) {
			delegate.adDidHideModalView(this);
		}
	}

	/**
	 * The ad adapter has detected that the user clicked on part of the ad.
	 * 
	 * @param notification
	 *            the notification from the adapter
	 */
	void adapterAdClicked(Notification notification) {
		if (delegate != null) {
			delegate.adClicked(this);
		}
	}

	/**
	 * The adapter's ad has expired; request a fresh interstitial ad.
	 * 
	 * @param notification
	 *            the notification from the adapter
	 */
	void adapterAdExpired(Notification notification) {
		MarketingService.logV("Requesting a fresh ad for " + adPointName + " because " + notification.getObject()
				+ " expired.");

		// Switch to the UI thread, do a fresh ad request!
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			// This handler requires the point to be an InterstitialAdPoint; the cast fails for any
			// other subclass.
			public void run() {
				((InterstitialAdPoint) AdPoint.this).requestInterstitialAd();
			}

		});
	}

	/**
	 * The adapter has failed to load an ad. Roll over ads once more for a
	 * different adapter.
	 */
	void adapterFailedToLoadAd(Notification notification) {
		MarketingService.logV("Scheduling rollover for " + adPointName + " because " + notification.getObject()
				+ " failed to load an ad.");

		// Switch to the UI thread, do a fresh ad request!
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			public void run() {
				// The rollover detaches the failed adapter's loading listeners before it picks
				// another.
				rolloverAds();
			}

		});
	}

	/**
	 * Installs the given adapter as current directly. The delegate is not told, the backoff is not
	 * reset, and the loading adapter loses all of its listeners.
	 */
	public void doSpecialAdColonyTearDown(AdColonyAdapter acAdapter) {
		// Remove notifications for a loading adapter and current adapter
		if (currentAdAdapter != null) {
			unsubscribeFromAllNotifications(currentAdAdapter);
		}
		if (loadingAdAdapter != null) {
			unsubscribeFromAllNotifications(loadingAdAdapter);
		}
		currentAdAdapter = acAdapter;

		// Subscribe to use notifications
		subscribeToUseNotifications(currentAdAdapter);

		loadingAdAdapter = null;
	}

	/**
	 * Returns the field itself. It is null until a configuration containing an "app" map has
	 * loaded.
	 */
	public Map getAppConfig() {
		return appConfig;
	}

}
