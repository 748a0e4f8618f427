/*
 * Stand-in for the AdMob SDK's AdRequest: the targeting data of one request. The stand-in serves the
 * same placeholder to everyone, so the data is accepted and dropped.
 */
package com.google.ads;

import android.location.Location;

import java.util.Date;
import java.util.Set;

public class AdRequest {
	public enum Gender {
		MALE, FEMALE
	}

	/** Why a request failed. The stand-in always has an ad, so it names no failure. */
	public enum ErrorCode {
	}

	public void setGender(Gender gender) {
	}

	public void setBirthday(Date birthday) {
	}

	public void setKeywords(Set<String> keywords) {
	}

	public void setLocation(Location location) {
	}
}
