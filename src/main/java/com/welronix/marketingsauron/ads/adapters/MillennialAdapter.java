/*
 * Adapts an MMAdView banner to the BannerAdAdapter contract. The constructor fixes the ad key and
 * the banner size, taking the size from the adSize parameter or else from the largest standard
 * size that fits the ad point. loadAd builds the view once, attaching profile meta values, the
 * size and this listener, then asks for an ad through loadFreshBannerAd. The SDK's returned and
 * failed callbacks map to loadedAd and failedToLoadAd. Overlay callbacks open a modal cycle and
 * hand a runnable to runBeforeFocusGained that closes the cycle. showingModalAd and
 * resumeListenerAdded keep that runnable registered at most once at a time.
 */
package com.welronix.marketingsauron.ads.adapters;

import android.view.View;

import com.welronix.marketingsauron.MarketingService;
import com.welronix.marketingsauron.UserInfoHelper;
import com.welronix.marketingsauron.ads.AdPoint;
import com.welronix.marketingsauron.ads.BannerAdAdapter;
import com.welronix.marketingsauron.ads.BannerAdPoint;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.PropertyListFetcher;
import com.welronix.util.Size;
import com.millennialmedia.android.MMAdView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

public class MillennialAdapter extends BannerAdAdapter implements MMAdView.MMAdListener {
    /**
     * Shared by all instances and incremented for each created view, so every MMAdView receives a
     * distinct view id.
     */
    static int		    MMAdViewID = 1897808289;

    private String	    apid;
    private Size.Int	    adSize;
    private MMAdView	    mmAdView;
    /**
     * True while onResumeListener is registered with the application.
     */
    private boolean	    resumeListenerAdded;
    /**
     * True from an overlay callback until the resume runnable closes the modal cycle.
     */
    private boolean	    showingModalAd;
    private Runnable	    onResumeListener;

    protected MillennialAdapter(Map parameters, AdPoint adPoint) {
	super(parameters, adPoint);
	// In sample-ad mode a fixed key is used instead of the "key" parameter.
	if (MarketingService.shouldLoadSampleAds())
	    apid = "28911";
	else
	    apid = PropertyListFetcher.convertToString(parameters.get("key"));
	// The adSize parameter wins when present; otherwise the size comes from getDefaultAdSize for
	// this banner ad point.
	adSize = new Size.Int(PropertyListFetcher.convertToSize(parameters.get("adSize"), getDefaultAdSize((BannerAdPoint) adPoint)));
    }

    private void beganShowingModalAd() {
	willShowModalView();
	didShowModalView();
	showingModalAd = true;

	// The runnable is registered at most once until it runs. A second overlay callback in the
	// meantime re-sends the show events but adds no listener. The runnable itself is created once
	// and reused.
	if (!resumeListenerAdded) {
	    MarketingService.logV("CS Millennial: Adding resume listener");
	    resumeListenerAdded = true;
	    if (onResumeListener == null) {
		onResumeListener = new Runnable() {
		    @Override
		    public void run() {
			// Acts only while a modal ad is showing. It then closes the cycle and unregisters
			// itself, so the next overlay can register it again.
			if (showingModalAd) {
			    MarketingService.logV("CS Millennial: Resumed from overlay");
			    showingModalAd = false;
			    willHideModalView();
			    didHideModalView();
			    ConcreteApplication.getConcreteApplication().removeRunnableListener(this);
			    resumeListenerAdded = false;
			}
		    }
		};
	    }
	    ConcreteApplication.getConcreteApplication().runBeforeFocusGained(onResumeListener);
	}
    }
    
	private static int getAge(java.util.Date birthday) {
	Calendar cal = Calendar.getInstance();
	cal.setTime(birthday);
	Calendar now = Calendar.getInstance();

	int age = now.get(Calendar.YEAR) - cal.get(Calendar.YEAR);
	// Subtracts one from the year difference when the birthday's month, or its day within the same
	// month, is still ahead of today.
	if (cal.get(Calendar.MONTH) > now.get(Calendar.MONTH) || (cal.get(Calendar.MONTH) == now.get(Calendar.MONTH) && cal.get(Calendar.DATE) > now.get(Calendar.DATE)))
	    age--;
	return age;
    }
	

    /**
     * Returns the largest of four standard sizes that fits within the maximum banner size,
     * checking from widest down. For example, a 500 by 70 maximum gives 480 by 60, and anything
     * under 320 by 50 falls back to 300 by 50.
     */
    private Size.Int getDefaultAdSize(BannerAdPoint adPoint) {
	Size maxSize = adPoint.getMaxBannerSize();
	if (maxSize.getWidth() >= 728 && maxSize.getHeight() >= 90)
	    return new Size.Int(728, 90);
	if (maxSize.getWidth() >= 480 && maxSize.getHeight() >= 60)
	    return new Size.Int(480, 60);
	if (maxSize.getWidth() >= 320 && maxSize.getHeight() >= 50)
	    return new Size.Int(320, 53);
	return new Size.Int(300, 50);
    }

    /**
     * Fills params with string meta values from the profile, adding a key only when its field is
     * non-null. Location is sent straight to adView and is skipped when adView is null.
     */
    public static void setupRequestWithUserInfo(Hashtable<String, String> params, MMAdView adView) {

	if (UserInfoHelper.getGender() != null) {
	    if (UserInfoHelper.getGender().toLowerCase().equals("male"))
		params.put("gender", "male");
	    else
		params.put("gender", "female");
	}

	if (UserInfoHelper.getBirthday() != null) {
	    DateFormat format = new SimpleDateFormat("MM/dd/yyyy");
	    Date date = null;
	    try {
		date = format.parse(UserInfoHelper.getBirthday());
	    } catch (ParseException e) {
		// Do nothing
	    }
	    if (date != null)
		params.put("age", String.valueOf(getAge(date)));
	}
	
	if (UserInfoHelper.getPolitical() != null) {
	    String political = UserInfoHelper.getPolitical().toLowerCase();
	    // The first substring found in this order wins, so "liberal democrat" maps to "democrat";
	    // text matching none of them maps to "other".
	    if (political.contains("republican"))
		params.put("politics", "republican");
	    else if (political.contains("democrat"))
		params.put("politics", "democrat");
	    else if (political.contains("conservative"))
		params.put("politics", "conservative");
	    else if (political.contains("moderate"))
		params.put("politics", "moderate");
	    else if (political.contains("liberal"))
		params.put("politics", "liberal");
	    else if (political.contains("independent"))
		params.put("politics", "independent");
	    else
		params.put("politics", "other");
	}
	
	if (UserInfoHelper.getMaritalStatus() != null) {
	    String maritalStatus = UserInfoHelper.getMaritalStatus().toLowerCase();
	    // Only exact lower-cased matches count, and an unrecognised status adds no marital key.
	    if (maritalStatus.equals("single")) {
		params.put("marital", "single");
	    } else if (maritalStatus.equals("in a relationship") || maritalStatus.equals("married") || maritalStatus.equals("in an open relationship") || maritalStatus.equals("in a civil union")
		    || maritalStatus.equals("in a domestic partnership")) {
		params.put("marital", "relationship");
	    } else if (maritalStatus.equals("engaged")) {
		params.put("marital", "engaged");
	    } else if (maritalStatus.equals("divorced")) {
		params.put("marital", "divorced");
	    }
	}
	
	if (UserInfoHelper.getEducation() != null) {
	    boolean highSchool = false;
	    boolean college = false;

	    // Items are compared whole, without trimming. "college" beats "high school", and when
	    // neither matches, "unknown" is sent.
	    for (String item : UserInfoHelper.getEducation().split(",")) {
		if (item.toLowerCase().equals("college")) {
		    college = true;
		}
		if (item.toLowerCase().equals("high school")) {
		    highSchool = true;
		}
	    }

	    String eduValue = "unknown";
	    if (college)
		eduValue = "somecollege";
	    else if (highSchool)
		eduValue = "highschool";

	    params.put("education", eduValue);
	}

	if (UserInfoHelper.getInterests() != null) {
	    params.put("keywords", UserInfoHelper.getInterests());
	}

	if (adView != null && UserInfoHelper.getLocation() != null) {
	    adView.updateUserLocation(UserInfoHelper.getLocation());
	}
    }

    @Override
    public void MMAdCachingCompleted(MMAdView adview, boolean success) {
	MarketingService.logV("CS Millennial: Caching completed");
    }

    @Override
    public void MMAdClickedToOverlay(MMAdView adview) {
	MarketingService.logV("CS Millennial: Clicked to overlay");
	adClicked();
	beganShowingModalAd();

    }

    @Override
    public void MMAdFailed(MMAdView adview) {
	MarketingService.logV("CS Millennial: Ad failed");
	failedToLoadAd(null);
    }

    @Override
    public void MMAdOverlayLaunched(MMAdView adview) {
	MarketingService.logV("CS Millennial: Overlay launched");
	beganShowingModalAd();
    }

    @Override
    public void MMAdRequestIsCaching(MMAdView adview) {
	MarketingService.logV("CS Millennial: Request is caching");
    }

    @Override
    public void MMAdReturned(MMAdView adview) {
	MarketingService.logV("CS Millennial: Ad returned");
	super.loadedAd();
    }

    @Override
    protected String getType() {
	return "Millennial";
    }

    @Override
    public View getView() {
	return mmAdView;
    }

    @Override
    protected void loadAd() {
	MarketingService.logV("CS Millennial: Loading ad!");
	// Without a key the load fails at once, and no view is created.
	if (apid == null) {
	    super.failedToLoadAd(null);
	    return;
	}
	// When the view already exists, this method does nothing; fresh ads then come through
	// loadFreshBannerAd.
	if (mmAdView == null) {
	    mmAdView = new MMAdView(ConcreteApplication.getConcreteApplication(), apid, "MMBannerAdTop", -1);
	    mmAdView.setId(MMAdViewID++);
	    // lay out at the actual pixel size instead of density-scaled size
	    mmAdView.setIgnoresDensityScaling(true);
	    Hashtable<String, String> params = new Hashtable<String, String>();
	    setupRequestWithUserInfo(params, mmAdView);
	    params.put("width", String.valueOf(adSize.width));
	    params.put("height", String.valueOf(adSize.height));
	    int height = adSize.height == 90 ? 100 : adSize.height; // 90-pixel banners get
								    // a minimum height
								    // of 100
	    mmAdView.setMinimumWidth(adSize.width);
	    mmAdView.setMinimumHeight(height);
	    mmAdView.setMetaValues(params);
	    mmAdView.setListener(this);
	    // mmAdView is set by this point, so this call goes to callForAd rather than back into
	    // loadAd.
	    loadFreshBannerAd();
	}
    }

    @Override
    protected void loadFreshBannerAd() {
	if (mmAdView == null)
	    loadAd();
	else {
	    MarketingService.logV("CS Millennial: Requesting Ad");
	    mmAdView.callForAd();
	}
    }

    @Override
    protected void unloadAd() {
	// The listener is detached before the reference is dropped, and the next load builds a new
	// view.
	mmAdView.setListener(null);
	mmAdView = null;
    }
}
