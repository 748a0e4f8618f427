/*
 * Ad point for full-screen interstitials. It relays each modal-view event from its adapter as an
 * app-wide notification; BannerAdPoint listens for will-show and did-hide to hide its banner. It
 * also tracks whether an interstitial is on screen and defers load requests made during that time
 * until the ad hides. It remembers the first AdColony adapter that failed to load. If that adapter
 * later becomes ready after extra time, the point reports itself ready and shows that ad in place
 * of the current adapter.
 */
package com.welronix.marketingsauron.ads;

import com.welronix.marketingsauron.MarketingService;
import com.welronix.marketingsauron.ads.adapters.AdColonyAdapter;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.Map;

public class InterstitialAdPoint extends AdPoint {
	/**
	 * Each of these is posted with this ad point as the notification object.
	 */
	public static final String AD_WILL_SHOW_NOTIFICATION = "CSInterstitialAdWillShow";
	public static final String AD_DID_SHOW_NOTIFICATION = "CSInterstitialAdDidShow";
	public static final String AD_WILL_HIDE_NOTIFICATION = "CSInterstitialAdWillHide";
	public static final String AD_DID_HIDE_NOTIFICATION = "CSInterstitialAdDidHide";
	
	private boolean loadNewInterstitialWhenDone;
	private boolean isShowingInterstitial;
	//For AdColony, there is a situation where ad point fails to receive ad while still have tried it for extra time, which is not good because for this case we want to show that ad rather than fall back to other adnetworks.
	private AdColonyAdapter previouslyTriedAdColonyAdapter;
	
	public InterstitialAdPoint(String name) {
		super(name);
	}
	
	void adapterDidHideModalView(Notification notification) {
		// The did-hide notification goes out before the superclass handles the event and before
		// isShowingInterstitial is cleared.
		NotificationCenter.getDefaultCenter().postNotification(AD_DID_HIDE_NOTIFICATION, this);
		
		super.adapterDidHideModalView(notification);
		
		isShowingInterstitial = false;
		
		// A request deferred while the ad was showing is replayed here, after
		// isShowingInterstitial is false, so it loads instead of deferring again.
		if (loadNewInterstitialWhenDone) {
			requestInterstitialAd();
			loadNewInterstitialWhenDone = false;
		}
	}
	
	void adapterDidShowModalView(Notification notification){
		NotificationCenter.getDefaultCenter().postNotification(AD_DID_SHOW_NOTIFICATION, this);
		super.adapterDidShowModalView(notification);
	}
	
	void adapterFailedToLoadAd(Notification notification) {
		super.adapterFailedToLoadAd(notification);
		// Only the first failing AdColony adapter is kept; later failures leave it unchanged until
		// showInterstitialAd resets the field to null.
		if(previouslyTriedAdColonyAdapter==null&& notification.getObject() != null && notification.getObject() instanceof AdColonyAdapter) {
			previouslyTriedAdColonyAdapter = (AdColonyAdapter) notification.getObject();
		}
	}
	
	void adapterWillHideModalView(Notification notification){
		NotificationCenter.getDefaultCenter().postNotification(AD_WILL_HIDE_NOTIFICATION, this);
		super.adapterWillHideModalView(notification);
	}
	
	void adapterWillShowModalView(Notification notification) {
		NotificationCenter.getDefaultCenter().postNotification(AD_WILL_SHOW_NOTIFICATION, this);
		super.adapterWillShowModalView(notification);
	}
	
	public boolean isInterstitialAdReady() {
		// An AdColony adapter that failed earlier but finished within its extra time counts as
		// ready even when the current adapter is not.
		if(previouslyTriedAdColonyAdapter!=null&&previouslyTriedAdColonyAdapter.adIsReadyAfterExtraTime())
			 return true;
		else if (currentAdAdapter != null) {
			InterstitialAdAdapter interstitialAdapter = (InterstitialAdAdapter) currentAdAdapter;
			return interstitialAdapter.getAdReady();
		} else {
			return false;
		}
	}
	
	public void requestInterstitialAd() {
		if (!isShowingInterstitial) {
			loadNewInterstitialWhenDone = false;			
			// The load is skipped when the current adapter already holds a ready ad, so repeated
			// requests do not replace it.
			if (currentAdAdapter == null || !currentAdAdapter.getAdReady()) {
				requestFreshAd();
			}
		} else {
			loadNewInterstitialWhenDone = true;
		}
	}
	
	public void showInterstitialAd(Runnable runWhenDone) {
		if (isInterstitialAdReady()) {
			InterstitialAdAdapter readyAdapter=(InterstitialAdAdapter)currentAdAdapter;
			// The late AdColony ad takes priority over currentAdAdapter, and its type is the one
			// reported to loadedAd.
			if(previouslyTriedAdColonyAdapter!=null&&previouslyTriedAdColonyAdapter.adIsReadyAfterExtraTime())
				readyAdapter=previouslyTriedAdColonyAdapter;
			for(Object configIdObject: configurations.keySet()){
				Map configuration=(Map) configurations.get(configIdObject);
				// The first configuration whose type matches is reported; its key must parse as an
				// integer, and nothing is reported when no type matches.
				if(configuration.get("type").equals(readyAdapter.getType())){
					int configID=Integer.parseInt((String) configIdObject);
					MarketingService.loadedAd(databaseID,configID);
					break;
				}
			}	
			
			isShowingInterstitial = true;
			if(previouslyTriedAdColonyAdapter!=null&&previouslyTriedAdColonyAdapter.adIsReadyAfterExtraTime())
			{
				// Before the late AdColony ad is shown, chooser state is cleared and the
				// superclass AdColony teardown runs on that adapter.
				AdNetworkChooser.clearState();
				super.doSpecialAdColonyTearDown(previouslyTriedAdColonyAdapter);
			}
			readyAdapter.doShowInterstitial(runWhenDone);
			if(previouslyTriedAdColonyAdapter!=null&&previouslyTriedAdColonyAdapter.adIsReadyAfterExtraTime())
			{
				previouslyTriedAdColonyAdapter.hasStartedToShowFromExtra();
			}
			// The field is cleared on every show, so an AdColony adapter is tracked again only
			// after a new failure.
			previouslyTriedAdColonyAdapter=null;
		} else {
			// When no ad is ready, the callback runs at once on the calling thread.
			if (runWhenDone != null) {
				runWhenDone.run();
			}
		}
	}
}
