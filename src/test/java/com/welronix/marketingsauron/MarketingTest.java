/*
 * Runs two parts of the marketing library against a real Robolectric activity: an interstitial ad
 * point driven by a cached server configuration, and the inbox manager's archive. Before each
 * test, reflection clears the static application instance and the service's held configuration, so
 * no test sees another's state. The ad test writes a configuration plist into the activity's cache
 * directory, listens for failure notifications, and records the retry delays its delegate is
 * offered while the main looper runs. The inbox test builds managers through their private
 * constructor and feeds them messages through a private method.
 */
package com.welronix.marketingsauron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welronix.marketingsauron.ads.AdPoint;
import com.welronix.marketingsauron.ads.AdPointDelegate;
import com.welronix.marketingsauron.ads.InterstitialAdPoint;
import com.welronix.marketingsauron.inbox.InboxItem;
import com.welronix.marketingsauron.inbox.InboxManager;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MarketingTest {
	/** The game's activity, in the app's package, where the resources are. */
	public static class App extends ConcreteApplication {
		/**
		 * Answers with the activity's Android package name, so anything keyed on getPackage uses
		 * the test app's package.
		 */
		public String getPackage() {
			return getPackageName();
		}
	}

	/**
	 * Rebuilt before each test; the inbox test pauses it to make the inbox archive itself.
	 */
	private ActivityController<App> app;
	/**
	 * The object carried by each CSAdFailedNotification, in the order they arrive; adapterFailed
	 * fills it.
	 */
	private final List<Object> failedAdapters = new ArrayList<Object>();
	/**
	 * Each delay the ad point offers RetryRecorder before a new round, in order.
	 */
	private final List<Float> retryDelays = new ArrayList<Float>();

	@Before
	public void startApp() throws Exception {
		// One ConcreteApplication may exist in a process, and the marketing library keeps one
		// configuration: each test starts without the one before it.
		setStatic(ConcreteApplication.class, "instance", null);
		// setup() takes the activity through create, start and resume, so it exists before the
		// marketing fields below are cleared.
		app = Robolectric.buildActivity(App.class).setup();
		setStatic(MarketingService.class, "marketingServiceConfig", null);
		setStatic(MarketingService.class, "cachedConfig", null);
	}

	@After
	public void stopListening() {
		// The default center outlives the test, so this observer is removed to keep later
		// notifications out of a finished test's lists.
		NotificationCenter.getDefaultCenter().removeObserver(this);
	}

	/**
	 * getDeclaredField finds only fields declared on owner itself, private ones included; a wrong
	 * name throws NoSuchFieldException and fails the test.
	 */
	private void setStatic(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	@Test
	public void anAdPointTriesEachConfiguredNetworkOnceARoundAndBacksOff() throws Exception {
		// The cached server configuration: the game's rate prompt point with two rate prompts,
		// neither due this early in the session, so each load fails.
		Hashtable prompt = new Hashtable();
		prompt.put("type", "SystemRatePrompt");
		Hashtable configs = new Hashtable();
		// Both ids map to the same prompt dictionary, which gives the point two configurations;
		// each failing load reports once, so a round yields two notifications.
		configs.put("21", prompt);
		configs.put("22", prompt);
		Hashtable point = new Hashtable();
		point.put("id", 2);
		point.put("configs", configs);
		// Written before the ad point is built.
		FileOutputStream out = new FileOutputStream(new File(app.get().getCacheDir(), "CSMarketingConfig"));
		PropertyListWriter.writeObjectToStream(Collections.singletonMap("adPoints",
				Collections.singletonMap("rate_interstitial", point)), out);
		out.close();

		// The observer method is found by its name, so renaming adapterFailed breaks this; a null
		// object accepts the notification from any sender.
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterFailed", "CSAdFailedNotification", null);
		InterstitialAdPoint adPoint = new InterstitialAdPoint("rate_interstitial");
		adPoint.setDelegate(new RetryRecorder());
		adPoint.requestInterstitialAd();
		// idle() runs only the tasks due now, without moving the clock, so this covers the first
		// round alone.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, failedAdapters.size());
		assertNotSame(failedAdapters.get(0), failedAdapters.get(1));
		// One retry request after both configurations failed, with a delay of 10.
		assertEquals(Collections.singletonList(10f), retryDelays);

		// Moving the clock by the offered 10 seconds runs the second round: two more failures make
		// 4, and the delay offered next is 20, twice the first.
		shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
		assertEquals(4, failedAdapters.size());
		assertEquals(20f, retryDelays.get(1), 0f);
	}

	@Test
	public void aReadInboxMessageIsStillReadAfterTheInboxIsArchivedAndLoadedAgain() throws Exception {
		// What MarketingService.initialize hands the inbox.
		if (MarketingService.getParameters() == null) {
			// Set only when nothing is there, so parameters a real initialize stored are kept.
			setStatic(MarketingService.class, "parameters", Collections.singletonMap("appID", "test"));
		}
		InboxManager manager = launchInbox();
		// Code that reaches the inbox through the shared field, such as the archiving on pause
		// that this test relies on, then works with this instance.
		setStatic(InboxManager.class, "sharedManager", manager);

		// The inbox server's answer: one message.
		Hashtable message = new Hashtable();
		message.put("messageID", "m1");
		message.put("subject", "New puzzles");
		message.put("date", new Date(1300000000000L));
		message.put("url", "http://www.inbox-vendor.example/m1.html");
		Method update = InboxManager.class.getDeclaredMethod("updateInboxItems", Map.class);
		update.setAccessible(true);
		// The argument has the shape of a server answer: a "messages" entry holding a Vector of
		// message dictionaries.
		update.invoke(manager, Collections.singletonMap("messages", new Vector(Collections.singleton(message))));
		assertEquals(1, manager.getUnreadCount());

		// Opening the message reads it; pausing the app archives the inbox.
		manager.getInboxItems().get(0).setRead(true);
		assertEquals(0, manager.getUnreadCount());
		// Archiving happens here, after the read flag was set.
		app.pause();

		// The next launch loads the archive.
		InboxManager loaded = launchInbox();
		// A new instance from the constructor, so what it holds came from the archive and not from
		// the first manager's memory.
		assertEquals(1, loaded.getInboxItems().size());
		InboxItem item = loaded.getInboxItems().get(0);
		assertEquals("New puzzles", item.getSubject());
		assertTrue(item.getRead());
		assertEquals(0, loaded.getUnreadCount());
	}

	/**
	 * Calls the private no-argument constructor; each call makes a new manager and leaves
	 * sharedManager untouched.
	 */
	private static InboxManager launchInbox() throws Exception {
		Constructor<InboxManager> constructor = InboxManager.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	/**
	 * Package-private and matched by name; it keeps the notification's object, which for these
	 * notifications is the failing adapter.
	 */
	void adapterFailed(Notification notification) {
		failedAdapters.add(notification.getObject());
	}

	private class RetryRecorder implements AdPointDelegate {
		/**
		 * Returning true keeps the ad point retrying; only the first element of delayHolder is
		 * read.
		 */
		public boolean adShouldKeepTryingToGetAdAfterDelay(AdPoint adPoint, float[] delayHolder) {
			retryDelays.add(delayHolder[0]);
			return true;
		}

		public void adDidReceiveAd(AdPoint adPoint) {
		}

		public void adClicked(AdPoint adPoint) {
		}

		public void adWillShowModalView(AdPoint adPoint) {
		}

		public void adDidShowModalView(AdPoint adPoint) {
		}

		public void adWillHideModalView(AdPoint adPoint) {
		}

		public void adDidHideModalView(AdPoint adPoint) {
		}
	}
}
