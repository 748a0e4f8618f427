/*
 * Stand-in for the Jumptap SDK's JtAdWidgetSettingsFactory: makes empty banner settings.
 */
package com.jumptap.adtag;

public class JtAdWidgetSettingsFactory {
	public static JtAdWidgetSettings createWidgetSettings() {
		return new JtAdWidgetSettings();
	}
}
