/*
 * Stand-in for the Jumptap SDK's JtAdWidgetSettings: the settings of a banner. The stand-in keeps the
 * size, in pixels; the publisher ids and the targeting data are accepted and dropped, since it serves
 * the same placeholder to everyone.
 */
package com.jumptap.adtag;

public class JtAdWidgetSettings {
	private int width;
	private int height;

	JtAdWidgetSettings() {
	}

	public void setPublisherId(String publisherId) {
	}

	public void setSpotId(String spotId) {
	}

	public void setSiteId(String siteId) {
	}

	public void setRefreshPeriod(int seconds) {
	}

	public void setApplicationId(String applicationId) {
	}

	public void setApplicationVersion(String applicationVersion) {
	}

	public void setLanguage(String language) {
	}

	public void setGender(String gender) {
	}

	public void setAge(String age) {
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
