/*
 * Wraps a full-screen MMAdView as an interstitial adapter. The constructor builds the view from
 * the configured key, or from a fixed sample id when sample ads are on. loadAd reports an already
 * cached ad at once, or starts a fetch and polls through listenForLoad. The caching callback, the
 * poll methods and loadAd share the notified flag, so the first of them to report a result for a
 * load wins and the rest stay silent. A failure count kept in shared preferences persists between
 * runs and clears the SDK cache after repeated failures.
 */
package com.welronix.marketingsauron.ads.adapters;

import com.welronix.marketingsauron.MarketingService;
import com.welronix.marketingsauron.ads.AdPoint;
import com.welronix.marketingsauron.ads.InterstitialAdAdapter;
import com.welronix.marketingsauron.ads.LoadAdListener;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.PropertyListFetcher;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMAdViewSDK;

import java.util.Hashtable;
import java.util.Map;

public class MillennialInterstitialAdapter extends InterstitialAdAdapter implements MMAdView.MMAdListener, LoadAdListener {
    /**
     * Created on the first show and reused afterwards; it runs before focus is regained, so the
     * hide callbacks fire when the user returns from the ad.
     */
    private Runnable onResumeListener;
    /**
     * Keeps the resume listener from being registered twice; the listener clears it after it ends
     * a show.
     */
    private boolean resumeListenerAdded;
    /**
     * True from a display attempt until the resume listener runs or the display fails; while it is
     * false the listener does nothing.
     */
    private boolean showingAd;
    /**
     * Set once a loaded or failed result has been reported for the current load; loadAd clears it.
     */
    private boolean notified;
    /**
     * Counts poll calls since loadAd; shouldContinueChecking gives up on the 20th.
     */
    private int timeout;
    /**
     * Null when no key is configured, and loadAd then fails at once.
     */
    private final MMAdView mmAdView;
    private final static String MM_FAILURES_KEY = "MillennialMediaFailuresCountKey";
    /**
     * With a limit of 2, every second consecutive failure resets the SDK cache and the stored
     * count goes back to 0.
     */
    private final static int MAX_FAILURES_BEFORE_RESET = 2;
    
    public MillennialInterstitialAdapter(Map<?,?> config, AdPoint adPoint) {
        super(config, adPoint);
        String apid;
        if (MarketingService.shouldLoadSampleAds()) {
            
           apid = "28911";
        } else {
            apid = PropertyListFetcher.convertToString(config.get("key"));
        }
        if(apid != null) {
            mmAdView = new MMAdView(ConcreteApplication.getConcreteApplication(), apid, "MMFullScreenAdTransition", true, null);
            // Takes the next id from the counter shared with MillennialAdapter, so each view
            // created through it gets its own id.
            mmAdView.setId(MillennialAdapter.MMAdViewID++);
            mmAdView.setListener(this);
            Hashtable<String, String> metaValues = new Hashtable<String, String>();
            MillennialAdapter.setupRequestWithUserInfo(metaValues, mmAdView);
            mmAdView.setMetaValues(metaValues);
        } else {
            mmAdView = null;

        }
    }
    
    /**
     * Example: a stored count of 1 becomes 2, which reaches the limit, so the cache is reset and 0
     * is stored; a stored 0 becomes 1 and is stored as is.
     */
    private void markPreferencesForFailedAd() {
        int failuresSoFar = Preferences.getSharedPreferences().getInt(MM_FAILURES_KEY);
        failuresSoFar++;
        if (failuresSoFar >= MAX_FAILURES_BEFORE_RESET ) {
            MMAdViewSDK.resetCache(ConcreteApplication.getConcreteApplication() );
            failuresSoFar = 0;
        }
        Preferences.getSharedPreferences().set(MM_FAILURES_KEY, failuresSoFar  );
    }
    
    private void markPreferencesForLoadedAd() {
        Preferences.getSharedPreferences().set(MM_FAILURES_KEY, 0);
    }
    
    /**
     * Reports the caching result only when nothing else has reported for this load; a success also
     * resets the failure count.
     */
    public void MMAdCachingCompleted(MMAdView adView, boolean success) {
        MarketingService.logV("CS Millennial Interstitial: Caching complete" );
        if (!notified) {
            notified = true;
            if (success) {
               markPreferencesForLoadedAd();
                super.loadedAd();
            }
            else {
                markPreferencesForFailedAd();
                super.failedToLoadAd("Unable to load cached ad." );
            }
        }
    }

    public void MMAdClickedToOverlay(MMAdView adView) {
        super.adClicked();
    }

    public void MMAdFailed(MMAdView adView) {
    }

    public void MMAdOverlayLaunched(MMAdView adView) {
    }

    public void MMAdRequestIsCaching(MMAdView adView) {
        MarketingService.logV("CS Millennial Interstitial: Request is Caching Ad" );
    }

    public void MMAdReturned(MMAdView adView) {
    }

    @Override
    protected String getType() {
        return "MillennialInterstitial";
    }

    @Override
    public boolean isAdLoaded() {
        return mmAdView.check();
    }

    @Override
    protected void loadAd() {
        MarketingService.logV("CS Millennial Interstitial: Load ad" );
        // Clearing notified and timeout starts a new load cycle; the null-view branch sets
        // notified again so that later callbacks stay quiet.
        notified = false;
        timeout = 0;
        if(mmAdView == null) {
            notified = true;
            super.failedToLoadAd(new RuntimeException("Configuration did not include a key."));
            return;
        } else if(mmAdView.check()) {
            notified = true;
            markPreferencesForLoadedAd();
            super.loadedAd();
        } else {
            // Polling bounds the wait through shouldContinueChecking and shouldNotifyAdLoaded even
            // if the caching callback never arrives.
            listenForLoad(this, 1000L);
            mmAdView.fetch();
        }
        
    }
    
    /**
     * Returns true to keep polling. On the 20th call without a report, it reports a failure with
     * no error and returns false. Once a result has been reported, it returns false.
     */
    public boolean shouldContinueChecking() {
        if(!notified) {
            if (++timeout >= 20 ) {
                notified = true;
                timeout = 0;
                super.failedToLoadAd(null);
            } else {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The first call after loadAd claims the loaded report and marks it notified; every later call
     * returns false.
     */
    public boolean shouldNotifyAdLoaded() {
        if(notified) {
            return false;
        } else {
            notified = true;
            return true;
        }
    }

    @Override
    protected void showInterstitial() {
        if(mmAdView != null && mmAdView.check()) {
            showingAd = true;
            // If the listener is still registered from an earlier show, it is not added again.
            if(!resumeListenerAdded) {
                MarketingService.logV("CS Millennial Interstitial: Adding resume listener" );
                resumeListenerAdded = true;
                if(onResumeListener == null) {
                    onResumeListener = new Runnable() {
                        public void run() {
                            if(showingAd) {
                                MarketingService.logV("CS Millennial Interstitial: Resumed from interstitial ad" );
                                showingAd = false;
                                willHideModalView();
                                didHideModalView();
                                // The listener removes itself so that it ends only one show.
                                ConcreteApplication.getConcreteApplication().removeRunnableListener(this);
                                resumeListenerAdded = false;
                            }
                        }
                    };
                }
            
                ConcreteApplication.getConcreteApplication().runBeforeFocusGained(onResumeListener);
            }
            willShowModalView();
            // display runs only while check still passes, and its return value decides whether the
            // ad counts as shown.
            boolean success = mmAdView.check();
            if (success) {
                success = mmAdView.display();
            }
            didShowModalView();
            
            // A failed display closes the modal at once; showingAd is set to false first, so the
            // resume listener will not send the hide calls a second time.
            if(!success) {
                showingAd = false;
                willHideModalView();
                didHideModalView();
            }
            
        } else {
            // With nothing to show, the full show and hide sequence is still sent, so the base
            // class sees a complete modal cycle.
            MarketingService.logV("CS Millennial Interstitial: showInterstitial called when no interstitial ready!" );
            willShowModalView();
            didShowModalView();
            willHideModalView();
            didHideModalView();
        }
    }
}
