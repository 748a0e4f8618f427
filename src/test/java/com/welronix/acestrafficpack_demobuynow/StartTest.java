package com.welronix.acestrafficpack_demobuynow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welronix.host.DecodingSoundPool;
import com.welronix.host.Launcher;
import com.welronix.marketingsauron.MarketingService;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Sound;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The program as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DecodingSoundPool.class)
public class StartTest {
	private Field instance;
	private Object previousApp;
	private Launcher launcher;

	/**
	 * The tests share a process, and other tests make an application and start the marketing
	 * service in it: both are put aside, as a new process has neither.
	 */
	@Before
	public void startAsANewProcess() throws Exception {
		instance = ConcreteApplication.class.getDeclaredField("instance");
		instance.setAccessible(true);
		previousApp = instance.get(null);
		instance.set(null, null);
		Field marketingApp = MarketingService.class.getDeclaredField("appID");
		marketingApp.setAccessible(true);
		marketingApp.set(null, null);
	}

	/** The device pauses and stops the game, whose threads then wait, and its application is put aside. */
	@After
	public void putTheGameAside() throws Exception {
		if (launcher != null) {
			launcher.getController().pause().stop();
		}
		instance.set(null, previousApp);
	}

	@Test
	public void theSplashMovesOnToTheMainMenuWhoseMusicPlaysAndBackThereEndsTheGame() throws Exception {
		launcher = Launcher.launch();
		assertEquals("scene GameSplashScene", launcher.describe());

		// The splash lasts 2.5 seconds of frames.
		for (int i = 0; i < 100 && launcher.describe().equals("scene GameSplashScene"); i++) {
			launcher.idle(100);
		}
		assertEquals("scene NewMainScene", launcher.describe());

		// Once the menu has flown in, with its music playing, Back runs the menu's exit animation
		// and then finishes the activity.
		launcher.idle(2000);
		assertTrue(Sound.getSoundNamed("golly_gee2-02.ogg").isPlaying());
		launcher.perform("back");
		for (int i = 0; i < 50 && !launcher.getController().get().isFinishing(); i++) {
			launcher.idle(100);
		}
		assertTrue(launcher.getController().get().isFinishing());
	}
}
