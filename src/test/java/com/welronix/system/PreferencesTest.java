/*
 * Checks that Preferences writes reach Android's shared preferences file named "preferences"
 * without an explicit save, and that its typed getters read defaults, widen ints and fall back
 * when a key is missing.
 */
package com.welronix.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	@Test
	public void settingsSurviveARestartWithoutSaving() {
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
		// Sound stores its switch like this and never calls savePreferences().
		Preferences.getSharedPreferences().set("soundDisabled", true);
		Preferences.getSharedPreferences().set("CURRENT_PACK", 3);
		// The first activity is fully torn down before a second is built, so the values have to
		// come from storage and not from a live activity.
		first.pause().stop().destroy();

		Activity second = Robolectric.buildActivity(Activity.class).setup().get();
		// Read through the platform API rather than Preferences, proving the value reached the
		// file itself.
		assertTrue(second.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("soundDisabled", false));
		assertEquals(3, Preferences.getSharedPreferences().getInt("CURRENT_PACK"));
	}

	@Test
	public void defaultsAndTypeChangesRead() {
		// Analytics registers an int default for a key it later sets and reads as a long.
		Preferences prefs = Preferences.getSharedPreferences();
		prefs.setDefault("adTime", 0);
		// An int default read with getLong comes back as 0L.
		assertEquals(0L, prefs.getLong("adTime"));
		prefs.set("adTime", 1234567890123L);
		assertEquals(1234567890123L, prefs.getLong("adTime"));
		prefs.set("adTime", 5);
		// A stored int also reads as a long.
		assertEquals(5L, prefs.getLong("adTime"));
		prefs.remove("adTime");
		// After remove, the registered default 0 shows through again.
		assertEquals(0L, prefs.getLong("adTime"));
		assertEquals(null, prefs.getString("never set"));
	}
}
