/*
 * Banner adapter for InMobi's IMAdView. The constructor takes a configured size, or the ad point's
 * max banner size converted to density-independent units, and maps it to one of five slot ids with
 * a matching desired width and height. loadAd builds the view once, setting its refresh interval
 * and animation, and both loading and refreshing end in loadNewAd with the same request object.
 * SDK callbacks become loaded, failed, clicked and modal show and hide events.
 */
package com.welronix.marketingsauron.ads.adapters;

import android.util.DisplayMetrics;
import android.view.View;

import com.welronix.marketingsauron.MarketingService;
import com.welronix.marketingsauron.ads.AdPoint;
import com.welronix.marketingsauron.ads.BannerAdAdapter;
import com.welronix.marketingsauron.ads.BannerAdPoint;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.PropertyListFetcher;
import com.welronix.util.Size;
import com.inmobi.androidsdk.IMAdListener;
import com.inmobi.androidsdk.IMAdRequest;
import com.inmobi.androidsdk.IMAdView;

import java.util.Map;

public class InMobiBannerAdapter extends BannerAdAdapter implements IMAdListener {
    private IMAdView adView;
    private String appID;
	private int adSize;
	private IMAdRequest request;
	protected InMobiBannerAdapter(Map<?, ?> configuration, AdPoint adPoint){
		super(configuration, adPoint);
		appID = PropertyListFetcher.convertToString(configuration.get("appID"));
		request = new IMAdRequest();
		Size size = PropertyListFetcher.convertToSize(configuration.get("adSize"), null);
		int w, h;
		if(size != null) {
			w = size.getWidth();
			h = size.getHeight();
		} else {
			DisplayMetrics metrics = new DisplayMetrics();
			ConcreteApplication.getConcreteApplication().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Converts pixels to density-independent units; for example, a max of 960x150 px at
			// density 2.0 gives 480x75.
			float scale = 1f / metrics.density;
			Size maxSize = ((BannerAdPoint) adPoint).getMaxBannerSize();
			w = (int)(maxSize.getWidth() * scale);
			h = (int)(scale * maxSize.getHeight());
		}
		
		// InMobi ad unit ids for the chosen banner size
		if(w >= 300 && h >= 250){
			adSize = 10;
			desiredWidth = 300;
			desiredHeight = 250;
		}else if(w >= 728 && h >= 90){
			adSize = 11;
			desiredWidth = 728;
			desiredHeight = 90;
		}else if(w >= 120 && h >= 600){
			adSize = 13;
			desiredWidth = 120;
			desiredHeight = 600;
		}else if(w >= 468 && h >= 60){
			adSize = 12;
			desiredWidth = 468;
			desiredHeight = 60;
		}else{
			adSize = 15;
			desiredWidth = 320;
			desiredHeight = 50;
		}
	}

	/**
	 * Set once in the constructor and returned by getDesiredAdWidth and getDesiredAdHeight.
	 */
	private int desiredWidth;
	private int desiredHeight;
	
	@Override
	public int getDesiredAdHeight() {
		return desiredHeight;
	}

	@Override
	public int getDesiredAdWidth() {
		return desiredWidth;
	}

	@Override
	protected String getType() {
		return "InMobiBanner";
	}

	@Override
	public View getView() {
		return adView;
	}

	@Override
	protected void loadAd() {
		MarketingService.logV("CS InMobi Banner: loadAd");
		// The view is built on the first load, or again after unloadAd has cleared it.
		if(adView == null){
			adView = new IMAdView(ConcreteApplication.getConcreteApplication(), adSize, appID);
			adView.setIMAdListener(this);
			adView.setRefreshInterval(-1);
			adView.setAnimationType(IMAdView.AnimationType.ANIMATION_OFF);
		}
		loadFreshBannerAd();
	}

	@Override
	protected void loadFreshBannerAd() {
		// After an unload this rebuilds through loadAd, which calls back here with a non-null
		// view, so the recursion stops after one round.
		if(adView == null){
			loadAd();
		}else{
			adView.loadNewAd(request);
		}
	}

	@Override
	public void onAdRequestCompleted(IMAdView adView) {
		// A completion arriving after unloadAd is dropped instead of reported.
		if(this.adView == null){
			return;
		}
		MarketingService.logV("CS InMobi Banner: onadRequestCompleted ad size id = "+ this.adView.getAdSlot());
		loadedAd();
	}

	@Override
	public void onAdRequestFailed(IMAdView adView, IMAdRequest.ErrorCode errorCode) {
		MarketingService.logV("CS InMobi Banner: Did fail to receive ad error = " + errorCode);
		failedToLoadAd(errorCode);
	}

	@Override
	public void onDismissAdScreen(IMAdView view) {
		MarketingService.logV("CS InMobi Banner: on dismiss ad screen");
		willHideModalView();
		didHideModalView();
	}

	@Override
	public void onLeaveApplication(IMAdView view) {
		MarketingService.logV("CS InMobi Banner: on leave app");
		adClicked();
	}

	@Override
	public void onShowAdScreen(IMAdView view) {
		MarketingService.logV("CS InMobi Banner: on show ad screen");
		// Opening the ad screen counts as a click and starts the modal cycle that
		// onDismissAdScreen ends.
		adClicked();
		willShowModalView();
		didShowModalView();
	}

	@Override
	protected void unloadAd() {
		// Only drops the reference; the next load builds a new view.
		adView = null;
	}

}
