package com.welronix.marketingsauron;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.welronix.system.ConcreteApplication;

/**
 * What is known about the user for ad targeting: the profile values that the social code sets
 * (from Facebook) and the device's last location. The ad adapters read them; a null value is
 * unknown.
 */
public class UserInfoHelper {
	private static String gender;
	private static String birthday;
	private static String interests;
	private static String education;
	private static String political;
	private static String maritalStatus;
	private static String languageCode;
	private static Location location;

	private static final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location newLocation) {
			location = newLocation;
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	/** @return "male" or "female" */
	public static String getGender() {
		return gender;
	}

	public static void setGender(String gender) {
		UserInfoHelper.gender = gender;
	}

	/** @return the birthday as MM/dd/yyyy */
	public static String getBirthday() {
		return birthday;
	}

	public static void setBirthday(String birthday) {
		UserInfoHelper.birthday = birthday;
	}

	/** @return the interests joined by commas */
	public static String getInterests() {
		return interests;
	}

	public static void setInterests(String[] interests) {
		UserInfoHelper.interests = interests != null ? TextUtils.join(",", interests) : null;
	}

	/** @return the kinds of school attended ("High School", "College", ...) joined by commas */
	public static String getEducation() {
		return education;
	}

	public static void setEducation(String[] education) {
		UserInfoHelper.education = education != null ? TextUtils.join(",", education) : null;
	}

	public static String getPolitical() {
		return political;
	}

	public static void setPolitical(String political) {
		UserInfoHelper.political = political;
	}

	public static String getMaritalStatus() {
		return maritalStatus;
	}

	public static void setMaritalStatus(String maritalStatus) {
		UserInfoHelper.maritalStatus = maritalStatus;
	}

	/** @return the user's locale, such as "en_US" */
	public static String getLanguageCode() {
		return languageCode;
	}

	public static void setLanguage(String languageCode) {
		UserInfoHelper.languageCode = languageCode;
	}

	/** @return the last known location of the device, or null */
	public static Location getLocation() {
		return location;
	}

	/**
	 * Follow the device's coarse location. Without the location permission or provider nothing is
	 * followed and the location stays unknown.
	 */
	public static void startListeningForLocationChanges() {
		try {
			LocationManager manager = getLocationManager();
			Location lastKnown = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (lastKnown != null) {
				location = lastKnown;
			}
			manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15 * 60 * 1000, 1000, locationListener,
					Looper.getMainLooper());
		} catch (RuntimeException e) {
			MarketingService.logV("Not following the location: " + e);
		}
	}

	public static void stopListeningForLocationChanges() {
		try {
			getLocationManager().removeUpdates(locationListener);
		} catch (RuntimeException e) {
			MarketingService.logV("Could not stop following the location: " + e);
		}
	}

	private static LocationManager getLocationManager() {
		return (LocationManager) ConcreteApplication.getConcreteApplication().getSystemService(
				Context.LOCATION_SERVICE);
	}
}
