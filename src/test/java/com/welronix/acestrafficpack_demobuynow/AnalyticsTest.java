/*
 * Launches the game with standard error captured, sends an install referrer and pauses the
 * activity, then checks the captured log for the analytics events of the splash, the install with
 * its referrer, the exit before the splash ended and the backgrounding.
 */
package com.welronix.acestrafficpack_demobuynow;

import static org.junit.Assert.assertTrue;

import com.welronix.host.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the game reports to the analytics services, whose stand-ins write each event to standard error. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	@Test
	public void theAnalyticsHearOfTheSplashAnInstallsReferrerAndTheGameLeftDuringTheSplash() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Autoflush puts each event in the buffer as it is written, and the finally block restores
		// the real stream even if a step throws.
		System.setErr(new PrintStream(log, true));
		try {
			Launcher launcher = Launcher.launch();
			launcher.perform("referrer utm_source=news&utm_medium=email");
			launcher.getController().pause();
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString().contains("Flurry: Concrete Splash"));
		assertTrue(log.toString().contains("Flurry: Installed {Referrer=news / email}"));
		assertTrue(log.toString().contains("Flurry: Exit Before Splash Screen Completed"));
		assertTrue(log.toString().contains("Flurry: Backgrounded - Current Info"));
	}
}
