package com.welronix.acestrafficpack_demobuynow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.ads.AdView;
import com.welronix.host.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game screen's banner, from the ad network that the marketing server's configuration names. */
@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {
	@Test
	public void theGameScreenShowsABannerWhileAdsAreOn() throws Exception {
		Launcher launcher = Launcher.launch();
		launcher.perform("wait 5");
		assertTrue(TrafficPackApplication.getTrafficPackApplication().shouldShowAds());
		// PLAY, the first pack, its first level, each once the popup before it has come in.
		launcher.perform("tap 180 140");
		launcher.perform("wait 2");
		launcher.perform("tap 400 230");
		launcher.perform("wait 2");
		launcher.perform("tap 135 130");
		launcher.perform("wait 2");
		assertEquals("scene LevelOneTutorialScene", launcher.describe());

		AdView banner = Launcher.find(launcher.getController().get().getWindow().getDecorView(), AdView.class);
		assertNotNull(banner);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertTrue(banner.getWidth() > 0 && banner.getHeight() > 0);
	}
}
