/*
 * Shows a 300×250 MMAdView rectangle as an interstitial by pushing a SquareInterstitialScene that
 * holds the view. loadAd only sends a request; the SDK listener callbacks then report returned
 * ads, failures and clicks straight to the base class. The scene's delegate callbacks are
 * forwarded as the base class's modal show and hide events. Display metrics are read once and
 * shared by all instances to size the view in pixels.
 */
package com.welronix.marketingsauron.ads.adapters;

import android.util.DisplayMetrics;

import com.welronix.marketingsauron.MarketingService;
import com.welronix.marketingsauron.ads.AdPoint;
import com.welronix.marketingsauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.PropertyListFetcher;
import com.welronix.ui.Director;
import com.millennialmedia.android.MMAdView;

import java.util.Hashtable;
import java.util.Map;

public class MillennialSquareInterstitialAdapter extends InterstitialAdAdapter implements SquareInterstitialScene.Delegate, MMAdView.MMAdListener {
    private final MMAdView mmAdView;
    private String apid;
    /**
     * Built on the first show and reused for every later show of this adapter's view.
     */
    private SquareInterstitialScene scene;
    /**
     * Together with displayMetrics this is static, so the metrics are filled once per process for
     * all instances.
     */
    private static boolean initializedDisplayMetrics = false;
    private static final DisplayMetrics displayMetrics = new DisplayMetrics();
    
    protected MillennialSquareInterstitialAdapter(Map configuration, AdPoint adPoint) {
        super(configuration, adPoint);
        
        if (MarketingService.shouldLoadSampleAds()) {
            apid = "28911";
        } else {
            apid = PropertyListFetcher.convertToString(configuration.get("key"));
        }
        if(apid != null) {
            mmAdView = new MMAdView(ConcreteApplication.getConcreteApplication(), apid, "MMBannerAdRectangle" , -1);
            mmAdView.setId(MillennialAdapter.MMAdViewID++);
            initDisplayMetrics();
            // Converts 300×250 dp to pixels, rounded to the nearest pixel. At density 1.5,
            // 300*1.5+0.5 = 450.5 gives 450, and 250*1.5+0.5 = 375.5 gives 375.
            mmAdView.setMinimumWidth( (int) (300.0f * displayMetrics.density + 0.5f) );
            mmAdView.setMinimumHeight( (int) (250.0f * displayMetrics.density + 0.5f) );
            mmAdView.setListener( this);
            Hashtable<String, String> metaValues = new Hashtable<String, String>();
            MillennialAdapter.setupRequestWithUserInfo(metaValues, mmAdView);
            mmAdView.setMetaValues(metaValues);
        } else {
            mmAdView = null;
        }

    }
    
    /**
     * Only the first call asks the default display for its metrics; later calls keep the stored
     * values.
     */
    private static void initDisplayMetrics() {
        if (!initializedDisplayMetrics) {
            ConcreteApplication.getConcreteApplication().getWindowManager().
                getDefaultDisplay().getMetrics( displayMetrics );
            initializedDisplayMetrics = true;
        }
    }

    /**
     * Caching completion only logs; in this adapter MMAdReturned is the callback that counts as
     * loaded.
     */
    public void MMAdCachingCompleted(MMAdView adView, boolean success) {
        MarketingService.logV("CS Millennial Square: Caching completed");
    }

    public void MMAdClickedToOverlay(MMAdView adView) {
        MarketingService.logV("CS Millennial Square: Clicked to overlay");
        adClicked();
    }

    public void MMAdFailed(MMAdView adView) {
        MarketingService.logV("CS Millennial Square: Ad failed");
        // The failure is reported without an error.
        failedToLoadAd(null);
    }

    public void MMAdOverlayLaunched(MMAdView adView) {
        MarketingService.logV("CS Millennial Square: Overlay launched");
    }

    public void MMAdRequestIsCaching(MMAdView adView) {
        MarketingService.logV("CS Millennial Square: Request is caching");
    }

    public void MMAdReturned(MMAdView adView) {
        MarketingService.logV("CS Millennial Square: Ad returned");
        super.loadedAd();
    }

    @Override
    protected String getType() {
        return "MillennialSquareInterstitial";
    }

    @Override
    protected void loadAd() {
        MarketingService.logV("CS MM Square: Load ad");
        // Without a key the load fails at once, without an error.
        if (this.mmAdView == null) {
            super.failedToLoadAd(null);
        } else {
            MarketingService.logV("CS MM: Sending a request");
            mmAdView.callForAd();
        }        
    }

    @Override
    protected void showInterstitial() {
        if(scene == null) {
            scene = new SquareInterstitialScene(this.mmAdView, this);
        }
        // The scene's appear and disappear callbacks below turn into the base class's will/did
        // show and hide events.
        Director.pushScene(scene);
    }

    public void squareInterstitialSceneDidAppear() {
        super.didShowModalView();
    }
    
    public void squareInterstitialSceneDidDisappear() {
        super.didHideModalView();
        
    }
    
    public void squareInterstitialSceneWillAppear() {
        super.willShowModalView();

    }
    
    public void squareInterstitialSceneWillDisappear() {
        super.willHideModalView();
    }

}
