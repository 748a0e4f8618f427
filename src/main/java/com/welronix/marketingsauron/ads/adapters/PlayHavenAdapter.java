/*
 * Presents PHPublisherContentRequest placements as interstitials. The constructor reads the token,
 * secret and placement from the config, writes the token and secret into the static PHConfig
 * fields and sends an open request. loadAd creates a new content request, preloads it and polls
 * through listenForLoad; the ad counts as ready once the request reaches the Preloaded state.
 * Showing sends the preloaded request, and the content callbacks map onto the base class's modal
 * events. requestFailed and the poll limit share the notified flag, so only the first of them
 * reports a result.
 */
package com.welronix.marketingsauron.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.welronix.marketingsauron.MarketingService;
import com.welronix.marketingsauron.ads.AdPoint;
import com.welronix.marketingsauron.ads.InterstitialAdAdapter;
import com.welronix.marketingsauron.ads.LoadAdListener;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.PropertyListFetcher;
import com.playhaven.src.common.PHAPIRequest;
import com.playhaven.src.common.PHConfig;
import com.playhaven.src.publishersdk.content.PHContent;
import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;
import com.playhaven.src.publishersdk.open.PHPublisherOpenRequest;

import java.util.Map;

import org.json.JSONObject;

public class PlayHavenAdapter extends InterstitialAdAdapter implements PHPublisherContentRequest.FailureDelegate,PHPublisherContentRequest.ContentDelegate,LoadAdListener {
    
    /**
     * Replaced on every loadAd and null until the first load.
     */
    private PHPublisherContentRequest contentRequest;
    private String token;
    private String secret;
    private String placement;
    /**
     * Set once a result has been reported for the current load; loadAd clears it.
     */
    private boolean notified;
    /**
     * Counts poll calls since loadAd; shouldContinueChecking gives up on the 20th.
     */
    private int timeout;
    
    protected PlayHavenAdapter(Map<?,?> config, AdPoint adPoint) {
        super(config, adPoint);
        token = PropertyListFetcher.convertToString(config.get("token"));
        secret = PropertyListFetcher.convertToString(config.get("secret"));
        placement = PropertyListFetcher.convertToString(config.get("placement"));
        
        // These PHConfig fields are static, so the most recently constructed adapter sets the
        // token and secret used by every request.
        PHConfig.token=token;
        PHConfig.secret=secret;
        // Each construction sends its own open request.
        new PHPublisherOpenRequest(getContext()).send();
    }
    
    private Activity getActivity() {
        return ConcreteApplication.getConcreteApplication();
    }
    
    private Context getContext() {
        return ConcreteApplication.getConcreteApplication().getApplicationContext();
    }
    
    
    @Override
    protected String getType() {
        return "PlayHaven";
    }
    

    /**
     * Only logs; load failures reach the base class through requestFailed or the poll limit.
     */
    public void contentDidFail(PHPublisherContentRequest request, Exception error) {
        MarketingService.logV("CS PlayHaven: content has failed error = "+error);
        
    }
    
    /**
     * A dismissal of any type ends the modal.
     */
    public void didDismissContent(PHPublisherContentRequest request,PHPublisherContentRequest.PHDismissType type) {
        
        didHideModalView();
    }
    
    public void didDisplayContent(PHPublisherContentRequest request, PHContent content) {
        
        didShowModalView();
    }
    
    public void didFail(PHPublisherContentRequest request, String error){
        MarketingService.logV("CS PlayHaven: did fail error string is = "+error );
    }
    
    @Override
    public boolean isAdLoaded() {
        // The ad is loaded only while the current request is in the Preloaded state.
        return (contentRequest.getState() == PHPublisherContentRequest.PHRequestState.Preloaded);
    }
    
    @Override
    protected void loadAd() {
        notified = false;
        timeout = 0;
        // A fresh request on each load drops any earlier one, together with its state.
        contentRequest = new PHPublisherContentRequest(getActivity(), placement);
        contentRequest.setOnFailureListener(this);
        contentRequest.setOnContentListener(this);
        contentRequest.preload();
        listenForLoad(this, 1000);
    }
    
    
    @Override
    protected void showInterstitial() {
        // Only a request in the Preloaded state is sent; willDisplayContent, didDisplayContent and
        // didDismissContent then drive the modal events.
        if(contentRequest != null && contentRequest.getState() == PHPublisherContentRequest.PHRequestState.Preloaded) {
            contentRequest.send();
                    
        } else {
            MarketingService.logV("CS PlayHaven: showInterstitial called when no interstitial ready!" );
            // With nothing ready, a complete show and hide cycle is still sent to the base class.
            willShowModalView();
            didShowModalView();
            willHideModalView();
            didHideModalView();
        }
    }
    
    public void requestFailed(PHAPIRequest request, Exception error) {
        MarketingService.logV("CS PlayHaven: request failed error = "+error);
        // Marking the load as notified stops the poller from later reporting a timeout or a load.
        notified = true;
        timeout = 0;
        super.failedToLoadAd(error);
        
    }
    
    
    public void requestSucceeded(PHAPIRequest request, JSONObject responseData){
    }
    
    public void willDisplayContent(PHPublisherContentRequest request, PHContent content) {
        willShowModalView();
    }
    public void willGetContent(PHPublisherContentRequest request) {
    }
    
    /**
     * Returns true to keep polling. On the 20th call without a report, it reports a failure with
     * no error and returns false. Once notified, it returns false.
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
     * The first call after loadAd claims the loaded report; every later call returns false.
     */
    public boolean shouldNotifyAdLoaded() {
        if(notified) {
            return false;
        } else {
            notified = true;
            return true;
        }
    }
    
}
