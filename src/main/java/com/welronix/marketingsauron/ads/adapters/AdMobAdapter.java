/*
 * Wraps the AdMob AdView as a banner adapter. The constructor picks a banner size from a
 * configured "adSize", or else from the ad point's maximum banner size converted to
 * density-independent units. loadAd creates the view once and hands off to loadFreshBannerAd,
 * which builds an AdRequest with user targeting and starts it. The AdListener callbacks then map
 * to the base class's loaded, failed, click and modal-view notifications. setupRequestWithUserInfo
 * is static and is also used by the interstitial adapters.
 */
package com.welronix.marketingsauron.ads.adapters;

import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.welronix.marketingsauron.MarketingService;
import com.welronix.marketingsauron.UserInfoHelper;
import com.welronix.marketingsauron.ads.AdPoint;
import com.welronix.marketingsauron.ads.BannerAdAdapter;
import com.welronix.marketingsauron.ads.BannerAdPoint;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.PropertyListFetcher;
import com.welronix.util.Size;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

public class AdMobAdapter extends BannerAdAdapter implements AdListener {
	private String publisherID;
	private AdSize adSize;
	private AdView adMobAd;
	private long lastClick;

	protected AdMobAdapter(Map<?, ?> properties, AdPoint point) {
		super(properties, point);
		publisherID = PropertyListFetcher.convertToString(properties.get("key"));
		Size adSizeFromDictionary = PropertyListFetcher.convertToSize(properties.get("adSize"), null);
		int sizeWidth, sizeHeight;
		if (adSizeFromDictionary != null) {
			sizeWidth = adSizeFromDictionary.getWidth();
			sizeHeight = adSizeFromDictionary.getHeight();
		} else {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			ConcreteApplication.getConcreteApplication().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			// Multiplying by the reciprocal of the density turns pixels into dp; for example, a
			// 720x180 px maximum at density 2.0 becomes 360x90.
			float density = 1 / displayMetrics.density;
			Size maxSize = ((BannerAdPoint)point).getMaxBannerSize();
			sizeWidth = (int)(maxSize.getWidth() * density);
			sizeHeight = (int)(maxSize.getHeight() * density);
		}
		// The first rule that fits wins, and 300x250 is checked first, so a 728x250 slot gets
		// IAB_MRECT rather than the leaderboard. For example, 360x90 fails all three checks and
		// falls through to BANNER.
		if (sizeWidth >= 300 && sizeHeight >= 250) {
			adSize = AdSize.IAB_MRECT;
		} else if (sizeWidth >= 728 && sizeHeight >= 90) {
			adSize = AdSize.IAB_LEADERBOARD;
		} else if (sizeWidth >= 468 && sizeHeight >= 60) {
			adSize = AdSize.IAB_BANNER;
		} else {
			adSize = AdSize.BANNER;
		}
	}
	
	/**
	 * lastClick starts at 0, so the first click always counts; both onPresentScreen and
	 * onLeaveApplication come through here.
	 */
	private void doAdClick() {
		long time = System.currentTimeMillis();
		if (time - lastClick > 1000) { // tapping the ad, clicking inside it and coming back
										// should not count as two clicks
			adClicked();
			lastClick = time;
		}
	}

	/**
	 * Upper-case hex MD5 of ANDROID_ID, computed on the first call and cached for the process.
	 */
	private static String deviceHash = null;

	static String getAdMobDeviceID() {
		if (deviceHash == null) {
			String androidID = Settings.Secure.getString(ConcreteApplication.getConcreteApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
			// A null ID falls back to the fixed string "emulator".
			if (androidID == null) {
				androidID = "emulator";
			}
			String hash = md5Hash(androidID);
			if (hash == null)
				return null;

			deviceHash = hash.toUpperCase(Locale.US);
		}
		return deviceHash;

	}
	
	/**
	 * Gives 32 upper-case hex digits, since %032X zero-pads the leading zeros that BigInteger
	 * drops; null or empty input gives null.
	 */
	private static String md5Hash(String str) {
	    MessageDigest digest = null;

	    String hashString = null;
	    if(str != null && str.length() > 0) {
	        try {
	        	digest = MessageDigest.getInstance("MD5");
	            digest.update(str.getBytes(), 0, str.length());
	            byte[] hash = digest.digest();
	            hashString = 
	                //converting magnitude to hex representation
	                String.format("%032X", new BigInteger(1, hash));

	        } catch (NoSuchAlgorithmException ex) { 
          	    //just use the first 32 characters of the string (no error out)
	        	hashString = str.substring(0, 32);
	        } 
	    }
	    return hashString;
	}
	
	/**
	 * Copies each user attribute into the request only when it is set. Any gender other than
	 * "male" (case-insensitive) becomes FEMALE, a birthday that does not parse as MM/dd/yyyy is
	 * dropped, interests are split on commas into a set so duplicates collapse, and the location
	 * is passed through.
	 */
	public static void setupRequestWithUserInfo(AdRequest adRequest) {
		if (UserInfoHelper.getGender() != null) {
			if (UserInfoHelper.getGender().toLowerCase().equals("male")) {
				adRequest.setGender(AdRequest.Gender.MALE);
			} else {
				adRequest.setGender(AdRequest.Gender.FEMALE);
			}
		}
		if (UserInfoHelper.getBirthday() != null) {
			DateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
			Date d = null;
			try {
				d = sdf.parse(UserInfoHelper.getBirthday());
			} catch (ParseException e) {
				// oh well, no birthday
			}
			if (d != null) {
				adRequest.setBirthday(d);
			}
		}
		if (UserInfoHelper.getInterests() != null) {
			String[] interests = UserInfoHelper.getInterests().split(",");
			HashSet<String> keywords = new HashSet<String>();
			for (String keyword : interests) {
				keywords.add(keyword);
			}
			adRequest.setKeywords(keywords);
		}

		if (UserInfoHelper.getLocation() != null) {
			adRequest.setLocation(UserInfoHelper.getLocation());
		}
	}

	@Override
	protected String getType() {
		return "AdMob";
	}

	@Override
	public View getView() {
		return adMobAd;
	}

	@Override
	protected void loadAd() {
		if (adMobAd == null) {
			adMobAd = new AdView(ConcreteApplication.getConcreteApplication(), adSize, publisherID);
			adMobAd.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
			adMobAd.setAdListener(this);

			// Only the first loadAd sends a request; later calls do nothing while the view exists.
			loadFreshBannerAd();
		}
	}

	@Override
	protected void loadFreshBannerAd() {
		if(adMobAd == null) {
			// Without a view, this falls back to loadAd, which creates the view and calls back
			// here to send the request.
			loadAd();
		} else {
			MarketingService.logV("CS AdMob: Sending a request");
			AdRequest request = new AdRequest();
			setupRequestWithUserInfo(request);
			adMobAd.loadAd(request);
		}

	}

	@Override
	public void onDismissScreen(Ad ad) {
		MarketingService.logV("CS AdMob: adViewWillDismissScreen");
		willHideModalView();
		didHideModalView();
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		MarketingService.logV("CS AdMob: Did fail to receive ad");
		failedToLoadAd(errorCode);
	}

	@Override
	public void onLeaveApplication(Ad ad) {
		doAdClick();
	}

	@Override
	public void onPresentScreen(Ad ad) {
		MarketingService.logV("CS AdMob: adViewWillPresentScreen");
		// Presenting a screen counts as a click as well as a modal show.
		doAdClick();
		willShowModalView();
		didShowModalView();
	}

	@Override
	public void onReceiveAd(Ad ad) {
		MarketingService.logV("CS AdMob: Did receive ad");
		loadedAd();
	}

	@Override
	protected void unloadAd() {
		// Dropping the view makes the next loadAd build a new one and request again.
		adMobAd = null;
	}

}
