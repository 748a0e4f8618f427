/*
 * Stand-in for the InMobi SDK's IMAdRequest: the targeting data of a request. The stand-in serves the
 * same placeholder to everyone, so the data is accepted and dropped.
 */
package com.inmobi.androidsdk;

import android.location.Location;

import java.util.Date;

public class IMAdRequest {
	public enum GenderType {
		MALE, FEMALE
	}

	public enum EducationType {
		Edu_None, Edu_HighSchool, Edu_SomeCollege
	}

	/** Why a request failed. The stand-in always has an ad, so it names no failure. */
	public enum ErrorCode {
	}

	public void setGender(GenderType gender) {
	}

	public void setDateOfBirth(Date dateOfBirth) {
	}

	public void setEducation(EducationType education) {
	}

	public void setInterests(String interests) {
	}

	public void setCurrentLocation(Location location) {
	}
}
