package com.welronix.marketingsauron.ads;

import android.os.Handler;

import com.welronix.marketingsauron.MarketingService;
import com.welronix.system.AnchorAlignment;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.PropertyListFetcher;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.node.NativeViewWrapper;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Size;

import java.util.List;
import java.util.Map;

/**
 * Holds at most one banner ad inside adContainer, at child index 0. The refresh timer runs only
 * while the banner is visible and no interstitial is showing.
 */
public class BannerAdPoint extends AdPoint {
	float refreshInterval;
	int adAlignment;
	private boolean refreshScheduled;
	private Runnable refreshRunnable = new Runnable(){ public void run() {refreshTimerFired();}};
	Size maxBannerSize;
	View adContainer;
	boolean viewOnScreen;
	boolean visible;
	boolean allowViewOnScreen = true;
	
	public BannerAdPoint(String name){
		this(name, 100000, 100000);
	}
	
	/**
	 * Construct a new BannerAdPoint
	 * @param name The name of the ad point
	 * @param maxAdWidth The maximum ad width
	 * @param maxAdHeight The maximum ad height
	 */
	public BannerAdPoint(String name, int maxAdWidth, int maxAdHeight){
		super(name);
		adContainer = new View();
		adContainer.setSize(0, 0);
		// maxBannerSize is set under the lock, and notify() wakes a thread blocked in
		// getMaxBannerSize. notify() wakes one waiter, not all.
		synchronized (this) {
			maxBannerSize = new Size.Int(maxAdWidth, maxAdHeight);
			notify();
		}
		// While an interstitial shows, the banner is kept off screen. These names match
		// InterstitialAdPoint's will-show and did-hide constants.
		NotificationCenter.getDefaultCenter().addObserver(this, "interstitialAdWillShowNotification", InterstitialAdPoint.AD_WILL_SHOW_NOTIFICATION, null);
		NotificationCenter.getDefaultCenter().addObserver(this, "interstitialAdDidHideNotification", InterstitialAdPoint.AD_DID_HIDE_NOTIFICATION, null);
	}
	
	/**
	 * The alignment of the ad within the view hierarchy that contains this BannerAdPoint
	 * @see AnchorAlignment
	 * @return The current ad alignment
	 */
	public int getAdAlignment() {
		return adAlignment;
	}

	/**
	 * Get the view that is created by the BannerAdPoint.
	 * @return The banner ad view 
	 */
	public View getView(){
		return adContainer;
	}
	
	/**
	 * Get the maximum size of the view that will be shown for this ad. Waits until the size has been initialized.
	 * @return The maximum banner size, or null if interrupted while waiting
	 */
	public Size getMaxBannerSize() {
		
		// Checked again inside the lock so that a notify() arriving between the check and wait()
		// is not missed.
		while (maxBannerSize == null) {
			synchronized (this) {
				if (maxBannerSize == null) {
					try {
						System.out.println("Waiting for banner size to be initialized");
						wait();
					} catch (InterruptedException e) {
						return null;
					}
				}
			}
		}
		
		return maxBannerSize;
	}
	
	/**
	 * The interval at which you would like to refresh this banner ad. This can be overriden on the server for
	 * a more flexible configuration
	 * @return The refresh interval in seconds
	 */
	public float getRefreshInterval() {
		return refreshInterval;
	}
	
	/**
	 * Set the alignment of the ad within the view hierarchy that contains the BannerAdPoint 
	 * @see AnchorAlignment
	 * @param alignment The new ad alignment
	 */
	public void setAdAlignment(int alignment){
		adAlignment = alignment;
	}
	
	/**
	 * Set the interval at which the ad will automatically refresh
	 * @param interval The new refresh interval in seconds
	 */
	public void setRefreshInterval(float interval) {
		refreshInterval = interval;
		// Timer work is done on the UI thread, the thread whose looper the lazily created Handler
		// uses.
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			public void run() {
				rescheduleRefreshTimer();
			}
		});
	}
	
	void adReady(AdAdapter adAdapter) {
		// Ready reports from any adapter other than the one being loaded are ignored.
		if ((adAdapter != loadingAdAdapter)) {
			MarketingService.logV("Current ad refreshed itself while trying to load a different ad. Refreshed ad = " + adAdapter);
			return;
		}
		final BannerAdAdapter adapterToUse = (BannerAdAdapter) adAdapter;
		final android.view.View nativeView = adapterToUse.getView();
		
		final View csView;
		
		// A native view takes precedence. The concrete view is asked for only when there is no
		// native view.
		if (nativeView == null) {
			csView = adapterToUse.getConcreteView();
		} else {
			csView = null;
		}
		
		if (nativeView == null && csView == null) {
			System.err.println("Error: adapter (" + adapterToUse + ") reported that an ad was loaded, but didn't actually provide an ad. Moving on to next adapter...");
			ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable(){
				public void run() {
					rolloverAds();
				}
			});
		} else {
			MarketingService.countAdImpression(adapterToUse.getType());
			
			// Reports the first configuration whose type matches. Keys must be numeric strings, or
			// parseInt throws.
			for (Object configIdObject: configurations.keySet()) {
				Map configuration = (Map) configurations.get(configIdObject);
				if (configuration.get("type").equals(adapterToUse.getType())) {
					int configID = Integer.parseInt((String) configIdObject);
					MarketingService.loadedAd(databaseID, configID);
					break;
				}
			}
			
			int desiredWidth = 0;
			int desiredHeight = 0;
			
			if (nativeView != null) {
				try {
					// If measuring fails, it is only logged. The measured size is still read below
					// and may be 0.
					nativeView.measure(Director.screenSize.width, Director.screenSize.height);
				} catch (Exception e) {
					MarketingService.logV("Exception while trying to measure native ui view. Exception is:\n" + e);
				}
				
				// InMobi banners may report no measured size, so fall back to the adapter's desired size
				if (nativeView.getMeasuredWidth() == 0 && adapterToUse.getType().equals("InMobiBanner")) {
					desiredWidth = adapterToUse.getDesiredAdWidth();
					desiredHeight = adapterToUse.getDesiredAdHeight();
				} else {
					desiredWidth = nativeView.getMeasuredWidth();
					desiredHeight = nativeView.getMeasuredHeight();
				}
			}
			
			final int finalDesiredWidth = desiredWidth;
			final int finalDesiredHeight = desiredHeight;
			
			// View tree changes run on the main thread. The sizes are copied into finals for the
			// closure.
			Director.runOnMainThread(new Runnable() {
				public void run() {
					boolean foundInView = false;
					List childViews = adContainer.getChildrenNodes();
					// If child 0 is already this ad, it is kept. Otherwise it is removed, with a
					// native view detached first.
					if (childViews.size() > 0) {
						View firstChild = (View) childViews.get(0);
						if (firstChild == csView || (firstChild instanceof NativeViewWrapper && ((NativeViewWrapper)firstChild).getNativeView() == nativeView)) {
							foundInView = true;
						} else {
							if (firstChild instanceof NativeViewWrapper) {
								((NativeViewWrapper)firstChild).removeNativeView();
							}
							firstChild.removeFromParent();
						}
					}
					
					if (!foundInView) {
						if (csView != null) {
							adContainer.addChild(csView);
							adContainer.sizeToFit();
							foundInView = true;
						} else {
							adContainer.setSize(finalDesiredWidth, finalDesiredHeight);
						}
						
						View parent = adContainer.getSuperView();
						// Aligns within the parent, or within the screen when the container is
						// detached.
						Size parentSize = parent != null ? parent.getSize() : Director.screenSize;
						adContainer.setPosition(AnchorAlignment.align(adContainer.getSize(), parentSize, adAlignment));
						if (parent != null) {
							parent.bringChildToFront(adContainer);
						}
					}
					
					// The old adapter is unloaded before super.adReady makes this adapter current.
					if (adapterToUse != currentAdAdapter && currentAdAdapter != null) {
						((BannerAdAdapter)currentAdAdapter).doUnloadAd();
					}
					BannerAdPoint.super.adReady(adapterToUse);
					
					// The native view is wrapped at the container's size. It is installed now only
					// if on screen; otherwise updateViewOnScreen installs it later.
					if (!foundInView && nativeView != null) {
						NativeViewWrapper nativeViewWrapper = new NativeViewWrapper(nativeView);
						nativeViewWrapper.setSize(adContainer.getWidth(), adContainer.getHeight());
						adContainer.addChild(nativeViewWrapper);
						
						if (viewOnScreen) {
							nativeViewWrapper.installView();
						}
					}			
				}
			});
			
			ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable(){
				public void run() {
					rescheduleRefreshTimer();
				}
			});
		}
	}
	
	void cancelTimers(Notification notification) {
		if (refreshScheduled) {
			MarketingService.logV("Canceling refresh timer.");
			
			refreshScheduled = false;
			timerScheduler.removeCallbacks(refreshRunnable);
		}
		super.cancelTimers(notification);
	}
	
	void doInitWithConfigurationData(Map configurationData) {
		Object settingsObject = configurationData != null ? configurationData.get("settings") : null;
		Map settings = (settingsObject instanceof Map ? (Map) settingsObject : null);
		// Defaults to 60 seconds when the settings or the key are missing.
		refreshInterval = PropertyListFetcher.convertToFloat(settings != null ? settings.get("refreshInterval") : null, 60.f);
		
		super.doInitWithConfigurationData(configurationData);
	}
	
	void interstitialAdDidHideNotification(Notification notification) {
		setViewAllowedOnScreen(true);
	}
	
	void interstitialAdWillShowNotification(Notification notification) {
		setViewAllowedOnScreen(false);
	}
	
	void refreshTimerFired() {
		MarketingService.logV("Refresh timer fired");
		
		requestFreshAd();
	}
	
	/**
	 * Any pending refresh is removed first, so at most one is ever queued.
	 */
	void rescheduleRefreshTimer() {
		if (refreshScheduled && timerScheduler != null) {
			timerScheduler.removeCallbacks(refreshRunnable);
		}
		
		// Schedules only when the interval is positive, the view is visible and no interstitial is
		// showing. For example, 30.5 s becomes 30500 ms.
		if (refreshInterval > 0 && viewOnScreen && allowViewOnScreen) {
			MarketingService.logV("Scheduling autorefresh in " + refreshInterval + " seconds");
			
			refreshScheduled = true;
			
			if (timerScheduler == null) {
				timerScheduler = new Handler();
			}
			
			timerScheduler.postDelayed(refreshRunnable, (long)(refreshInterval * 1000));
		}
	}
	
	void restartTimers(Notification notification) {
		rescheduleRefreshTimer();
		super.restartTimers(notification);
	}
	
	/**
	 * The flag is stored at once; the on-screen state is recomputed on the main thread.
	 */
	void setViewAllowedOnScreen(boolean allowed) {
		allowViewOnScreen = allowed;
		Director.runOnMainThread(new Runnable(){
			public void run() {
				updateViewOnScreen();
			}
		});
	}
	
	/**
	 * Set whether the banner view is visible. When it comes on screen and no ad
	 * has been loaded yet, an ad request begins; otherwise a native ad view is
	 * installed, or removed when it goes off screen. The refresh timer is
	 * rescheduled accordingly.
	 */
	public void setViewOnScreen(boolean visible) {
		this.visible = visible;
		updateViewOnScreen();
	}
	
	void updateViewOnScreen() {
		// Work happens only when the combined state actually changes.
		boolean newViewOnScreen = visible && allowViewOnScreen;
		if (viewOnScreen != newViewOnScreen) {
			viewOnScreen = newViewOnScreen;
			
			List childNodes = adContainer.getChildrenNodes();
			
			if (viewOnScreen) {				
				// With no ad yet, coming on screen requests one; otherwise the existing native
				// view is reinstalled.
				if (currentAdAdapter != null) {
					if (childNodes.size() > 0) {
						Object firstChild = childNodes.get(0);
						if (firstChild instanceof NativeViewWrapper) {
							((NativeViewWrapper)firstChild).installView();
						}
					}
				} else {
					requestFreshAd();
				}
			} else {
				if (childNodes.size() > 0) {
					Object firstChild = childNodes.get(0);
					if (firstChild instanceof NativeViewWrapper) {
						((NativeViewWrapper)firstChild).removeNativeView();
					}
				}
			}
			ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable(){
				public void run() {
					rescheduleRefreshTimer();
				}
			});
		}
	}

}
