/*
 * Adapts the Chartboost SDK's shared instance to the interstitial adapter base class. Loading
 * caches an interstitial for the configured location, and showing displays it while reporting the
 * modal show and hide callbacks. A static block watches for the marketing configuration and scans
 * it for a Chartboost provider entry, so the SDK can be configured and installed before any
 * adapter exists; the constructor also configures it with its own ID and signature. A load ends
 * either through the polling hooks (shouldNotifyAdLoaded, shouldContinueChecking) or through the
 * delegate's failure callback. The notified flag lets only one outcome be reported per load.
 */
package com.welronix.marketingsauron.ads.adapters;

import android.content.Context;
import android.view.View;

import com.chartboost.sdk.ChartBoost;
import com.chartboost.sdk.ChartBoostDelegate;
import com.welronix.marketingsauron.MarketingService;
import com.welronix.marketingsauron.ads.AdPoint;
import com.welronix.marketingsauron.ads.InterstitialAdAdapter;
import com.welronix.marketingsauron.ads.LoadAdListener;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.PropertyListFetcher;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.Map;

public class ChartboostAdapter extends InterstitialAdAdapter implements LoadAdListener{

	/**
	 * Shared by all instances so that install() runs at most once per process, whichever path
	 * reaches initialize first; it is only read and set inside the UI-thread runnable.
	 */
	private static boolean calledInstall = false;
	/**
	 * Held statically so the notification center keeps a live observer until tryToCallInstall
	 * removes it.
	 */
	private static NotificationListener listener = new NotificationListener();

	static{
		//Once the config has been loaded, set the app ID and signature from it and call install only once.
		NotificationCenter.getDefaultCenter().addObserver(listener, "configLoaded", MarketingService.CONFIGURATION_LOADED_NOTIFICATION, null);
		// Covers the case where the configuration is already available when the class is first
		// loaded; otherwise the configLoaded observer triggers the install later.
		if(MarketingService.getConfig() != null){
			tryToCallInstall();
		}
	}
	private String appID;
	private String appSignature;
	private String adLocation;
	/**
	 * True once a success or failure has been reported for the current load; every loadAd resets
	 * it.
	 */
	private boolean notified;
	/**
	 * Counts polling checks since loadAd; reaching 20 fails the load.
	 */
	private int timeout;
	protected ChartboostAdapter(Map<?, ?> configuration,
			AdPoint adPoint) {
		super(configuration, adPoint, false);
		appID = PropertyListFetcher.convertToString(configuration.get("appID"));
		appSignature = PropertyListFetcher.convertToString(configuration.get("appSignature"));
		adLocation = PropertyListFetcher.convertToString(configuration.get("adLocation"));
		// Re-applies the ID and signature on the UI thread, but install still runs only if no
		// earlier call ran it.
		initialize(appID, appSignature);
		ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {
			@Override
			public void run() {
				ChartBoost.getSharedChartBoost(getActivity());
			}
		});
	}

	private static Context getActivity(){
		return ConcreteApplication.getConcreteApplication();
	}
	
	/**
	 * Every SDK call is posted to the UI thread, so the calledInstall check-and-set also happens
	 * only there.
	 */
	private static void initialize(final String id, final String signature){
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				ChartBoost cb = ChartBoost.getSharedChartBoost(getActivity());
				cb.setAppId(id);
				cb.setAppSignature(signature);
				if(!calledInstall){
					ChartboostAdapter.calledInstall = true;
					cb.install();
				}
			}
		};
		ConcreteApplication.getConcreteApplication().runOnUiThread(runnable);
	}

	/**
	 * A fresh delegate is set on each load and it reads and writes this instance's notified and
	 * timeout, so the adapter that loaded last receives the shared SDK's callbacks.
	 */
	private void setDelegate(ChartBoost cb) {
		cb.setDelegate(new ChartBoostDelegate() {
			@Override
			public boolean shouldRequestInterstitial() {
				return true;
			}
			@Override
			public boolean shouldDisplayInterstitial(View view) {
				return true;
			}
			@Override
			public void didFailToLoadInterstitial() {
				// A failure that arrives after the poll has already reported success or timed out
				// is ignored.
				if(notified)
					return;
				notified = true;
				timeout = 0;
				failedToLoadAd(null);
			}
			@Override
			public void didDismissInterstitial(View view) {
				willHideModalView();
				didHideModalView();
			}
			@Override
			public void didCloseInterstitial(View view) {
				willHideModalView();
				didHideModalView();
			}
			@Override
			public void didClickInterstitial(View view) {
				willHideModalView();
				didHideModalView();
			}
		});
	}

	/**
	 * Walks config, then adPoints, then each ad point's configs map, then each provider, and
	 * initializes from the first provider, in map iteration order, whose type is "Chartboost" and
	 * which has both appID and appSignature; a provider missing either is skipped and the search
	 * goes on. The observer is removed first, so a later configuration notification does not run
	 * this again, even if no entry matched.
	 */
	public static void tryToCallInstall() {
		NotificationCenter.getDefaultCenter().removeObserver(listener, MarketingService.CONFIGURATION_LOADED_NOTIFICATION, null);
		Map<?, ?> config = MarketingService.getCachedConfig();
		String appID;
		String signature;
		if(config != null){
			Object adPointsObject = config.get("adPoints");
			if(adPointsObject!= null && adPointsObject instanceof Map){
				Map<?, ?> adPointsMap = (Map<?, ?>) adPointsObject;
				for(Object key : adPointsMap.keySet()){
					Object adPointMap = adPointsMap.get(key);
					if(adPointMap instanceof Map){
						Object adProvidersObject = ((Map<?, ?>)adPointMap).get("configs");
						if(adProvidersObject != null){
							Map<?, ?> adProvidersMap = (Map<?, ?>) adProvidersObject;
							for(Object adProviderKey : adProvidersMap.keySet()){
								Object adProviderObject = adProvidersMap.get(adProviderKey);
								if(adProviderObject instanceof Map){
									Map<?, ?> adProvider = (Map<?, ?>) adProviderObject;
									String type = PropertyListFetcher.convertToString(adProvider.get("type"), "");
									if(type.equals("Chartboost")){
										appID = PropertyListFetcher.convertToString(adProvider.get("appID"), null);
										signature = PropertyListFetcher.convertToString(adProvider.get("appSignature"), null);
										if(appID != null && signature != null){
											initialize(appID, signature);
	
											return;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	
	}
	
	@Override
	protected String getType() {
		return "Chartboost";
	}

	@Override
	public boolean isAdLoaded() {
		// Asks the SDK whether an interstitial is cached for adLocation instead of tracking load
		// state locally.
		return ChartBoost.getSharedChartBoost(getActivity()).hasCachedInterstitial(adLocation);
	}

	@Override
	protected void loadAd() {
		
		ChartBoost cb = ChartBoost.getSharedChartBoost(getActivity());
		setDelegate(cb);
		notified = false;
		timeout = 0;
		// Already cached: success is reported at once and notified is set, so later polls report
		// nothing more.
		if(cb.hasCachedInterstitial(adLocation)){
			notified = true;
			loadedAd();
		}else{
			// Hands this adapter, as the LoadAdListener, to the base class's polling before the
			// cache request is issued.
			listenForLoad(this, 1000);
			cb.cacheInterstitial(adLocation);
		}
	}

	@Override
	public boolean shouldContinueChecking() {
		// Each call made before an outcome counts one. Calls 1 to 19 return true; call 20 sets
		// notified, fails the load and returns false. Once notified is set by success or by the
		// delegate failure, it returns false at once.
		if(!notified){
			if(++timeout >= 20){
				notified = true;
				timeout = 0;
				super.failedToLoadAd(null);
			}else
				return true;
		}
		
		return false;
	}

	@Override
	public boolean shouldNotifyAdLoaded() {
		if(notified)
			return false;
		else
			notified = true;
		return true;
	}

	@Override
	protected void showInterstitial() {
		final ChartBoost cb = ChartBoost.getSharedChartBoost(getActivity());
		// With nothing cached, the full show and hide sequence is still emitted so listeners see a
		// complete modal cycle.
		if (!cb.hasCachedInterstitial(adLocation)){
			MarketingService.logV("CS ChartboostAdapter: showInterstitial called when no interstitial ready!");
			willShowModalView();
			didShowModalView();
			willHideModalView();
			didHideModalView();
		}else{
			willShowModalView();
			cb.showInterstitial(adLocation);
			didShowModalView();

		}
	}

	/**
	 * Its configLoaded method is registered by name with the notification center in the static
	 * block.
	 */
	private static class NotificationListener{
		public void configLoaded(Notification n){
			tryToCallInstall();
		}
	}
}
