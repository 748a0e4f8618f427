/*
 * Wraps an IMAdInterstitial behind the InterstitialAdAdapter contract. The constructor builds one
 * IMAdRequest from the stored user profile. Each loadAd call creates a fresh interstitial that
 * reuses that request and has this object as its listener. A load outcome reaches the base class
 * through failedToLoadAd or loadedAd, either from the SDK callbacks or, after repeated
 * shouldContinueChecking calls with no callback, as a timeout failure. The notified flag and the
 * timeout counter are shared by these paths so that a load is reported once, and loadAd resets
 * both. Screen show, dismiss and leave callbacks are forwarded as paired will/did modal view
 * events.
 */
package com.welronix.marketingsauron.ads.adapters;

import com.welronix.marketingsauron.MarketingService;
import com.welronix.marketingsauron.UserInfoHelper;
import com.welronix.marketingsauron.ads.AdPoint;
import com.welronix.marketingsauron.ads.InterstitialAdAdapter;
import com.welronix.marketingsauron.ads.LoadAdListener;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.PropertyListFetcher;
import com.inmobi.androidsdk.IMAdInterstitial;
import com.inmobi.androidsdk.IMAdInterstitialListener;
import com.inmobi.androidsdk.IMAdRequest;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class InMobiInterstitialAdapter extends InterstitialAdAdapter implements IMAdInterstitialListener, LoadAdListener{

    private IMAdInterstitial interstitial;
    private String appID;
    /**
     * Set once a load outcome has been reported or claimed by shouldNotifyAdLoaded; cleared again
     * by loadAd.
     */
    private boolean notified;
    /**
     * Counts shouldContinueChecking calls made since the last loadAd while no outcome has arrived.
     */
    private int timeout;
    private IMAdRequest request;
    
    protected InMobiInterstitialAdapter(Map<?, ?> parameters, AdPoint adPoint) {
        super(parameters, adPoint, false);
        appID = PropertyListFetcher.convertToString(parameters.get("appID"));
        request = new IMAdRequest();
        setupRequestWithUserInfo();
    }
    
    /**
     * Copies only the non-null profile fields into request and leaves absent fields unset. Any
     * gender other than "male", compared case-insensitively, becomes FEMALE.
     */
    private void setupRequestWithUserInfo() {
        if (UserInfoHelper.getGender() != null) {
            if (UserInfoHelper.getGender().toLowerCase().equals("male"))
                request.setGender(IMAdRequest.GenderType.MALE);
            else
                request.setGender(IMAdRequest.GenderType.FEMALE);
        }

        if (UserInfoHelper.getBirthday() != null) {
            DateFormat format = new SimpleDateFormat("MM/dd/yyyy");
            Date date = null;
            try {
                // A birthday that is not in MM/dd/yyyy form is dropped silently, leaving the date
                // of birth unset.
                date = format.parse(UserInfoHelper.getBirthday());
            } catch (ParseException e) {
                // Do nothing
            }
            if (date != null)
                request.setDateOfBirth(date);
        }

        if (UserInfoHelper.getEducation() != null) {
            boolean highSchool = false;
            boolean college = false;

            // Items are compared whole and case-insensitively, without trimming. College outranks
            // high school, so "high school,college" yields Edu_SomeCollege, and a list matching
            // neither yields Edu_None.
            for (String item : UserInfoHelper.getEducation().split(",")) {
                if (item.toLowerCase().equals("college")) {
                    college = true;
                }
                if (item.toLowerCase().equals("high school")) {
                    highSchool = true;
                }
            }

            if (college)
                request.setEducation(IMAdRequest.EducationType.Edu_SomeCollege);
            else if (highSchool)
                request.setEducation(IMAdRequest.EducationType.Edu_HighSchool);
            else
                request.setEducation(IMAdRequest.EducationType.Edu_None);
        }

        if (UserInfoHelper.getInterests() != null) {
            request.setInterests(UserInfoHelper.getInterests());
        }

        if (UserInfoHelper.getLocation() != null) {
            request.setCurrentLocation(UserInfoHelper.getLocation());
        }
    }

    @Override
    protected String getType() {
        return "InMobiInterstitial";
    }

    @Override
    public boolean isAdLoaded() {
        return interstitial.getState() == IMAdInterstitial.State.READY;
    }

    @Override
    protected void loadAd() {
        // A new interstitial is created for each load, but the request built in the constructor is
        // reused, so profile changes made after construction are not sent.
        interstitial = new IMAdInterstitial(ConcreteApplication.getConcreteApplication(), appID);
        interstitial.setImAdInterstitialListener(this);
        notified = false;
        timeout = 0;
        interstitial.loadNewAd(request);
    }

    @Override
    public void onAdRequestFailed(IMAdInterstitial ad, IMAdRequest.ErrorCode errorCode) {
        MarketingService.logV("CS InMobi Interstitial: request failed error code = " + errorCode);
        notified = true;
        timeout = 0;
        super.failedToLoadAd(errorCode);
    }

    @Override
    public void onAdRequestLoaded(IMAdInterstitial ad) {
        notified = true;
        timeout = 0;
        super.loadedAd();        
    }

    @Override
    public void onDismissAdScreen(IMAdInterstitial ad) {
        willHideModalView();
        didHideModalView();        
    }

    @Override
    public void onLeaveApplication(IMAdInterstitial ad) {
        // Leaving the application is handled the same way as a dismissal.
        willHideModalView();
        didHideModalView();
    }

    @Override
    public void onShowAdScreen(IMAdInterstitial ad) {
        willShowModalView();
        didShowModalView();
    }

    @Override
    public boolean shouldContinueChecking() {
        boolean cont = false;
        // Each call without an outcome increments timeout. Calls 1 to 19 return true, and the 20th
        // reports a failure with a null error and returns false. Once notified is set, the method
        // returns false immediately without counting.
        if (!notified) {
            timeout++;
            if (timeout >= 20) {
                notified = true;
                timeout = 0;
                super.failedToLoadAd(null);
            } else
                cont = true;
        }
        return cont;
    }

    @Override
    public boolean shouldNotifyAdLoaded() {
        // Returns true only for the first caller after loadAd when no outcome has arrived yet. It
        // then marks the load as notified, so later calls and the timeout path stay quiet.
        boolean shouldNotify = true;
        if (notified)
            shouldNotify = false;
        else
            notified = true;
        return shouldNotify;
    }

    @Override
    protected void showInterstitial() {
        // With nothing ready, the full show-then-hide event sequence is still emitted, so
        // listeners see a complete modal cycle.
        if (interstitial.getState() != IMAdInterstitial.State.READY) {
            MarketingService.logV("CS InMobiInterstitial: showInterstitial called when no interstitial ready!");
            willShowModalView();
            didShowModalView();
            willHideModalView();
            didHideModalView();
        } else {
            interstitial.show();
        }
    }
}
