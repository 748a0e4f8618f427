/*
 * Stand-in for the device that runs the game (the host's part, see README "Stand-ins"). It runs
 * the package's launcher activity under Robolectric and does what the device does for it, and no
 * more: it starts the activity, gives the GL view its window focus and a landscape surface of the
 * size that layout.plist's first group names, keeps Android's main looper running, answers media
 * players with the length of their sound (the device's decoder), starts the scores and marketing
 * servers on this machine, has an e-mail app and turns typed lines into what a person does on the
 * device. After each line it prints the current scene's class, an open native dialog and a page
 * or an e-mail that the game opens.
 */
package com.welronix.host;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.welronix.acestrafficpack_demobuynow.Analytics;
import com.welronix.acestrafficpack_demobuynow.BankScreen;
import com.welronix.acestrafficpack_demobuynow.LevelSelectScreen;
import com.welronix.acestrafficpack_demobuynow.PackSelectScreen;
import com.welronix.acestrafficpack_demobuynow.TapjoyInterface;
import com.welronix.acestrafficpack_demobuynow.puzzles.Statistics;
import com.welronix.highscores.ServerScoreTables;
import com.welronix.marketingsauron.concreteads.AdView;
import com.welronix.marketingsauron.inbox.InboxManager;
import com.welronix.marketingsauron.MarketingService;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.Sound;
import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.util.PropertyList;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.Runner;
import org.junit.runner.notification.Failure;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.TestClass;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.SandboxTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

public class Launcher {
	private static final String USAGE = "tap X Y | drag X1 Y1 X2 Y2 | back | button TEXT | type TEXT | wait SECONDS | restart | push TEXT | referrer TEXT | quit";
	/** How long the program runs after an action before the state is printed. */
	private static final long REACTION_MILLIS = 500;
	private static final String END_OF_INPUT = new String("quit");

	private static ScoreServer scoreServer;

	private static MarketingServer marketingServer;

	private final ActivityController<? extends Activity> controller;
	private long looperTime = System.nanoTime();

	/**
	 * Runs the session in Robolectric's sandbox, as its test runner runs a test. Session carries no
	 * test annotation, so that no test run takes it for a test.
	 */
	public static void main(String[] args) throws Exception {
		Runner runner = new RobolectricTestRunner(Session.class) {
			protected List<FrameworkMethod> computeTestMethods() {
				return sessionMethod(getTestClass());
			}

			protected SandboxTestRunner.HelperTestRunner getHelperTestRunner(Class<?> sandboxed) throws InitializationError {
				return new HelperTestRunner(sandboxed) {
					protected List<FrameworkMethod> computeTestMethods() {
						return sessionMethod(getTestClass());
					}
				};
			}
		};
		Result result = new JUnitCore().run(Request.runner(runner));
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private static List<FrameworkMethod> sessionMethod(TestClass session) {
		try {
			return Collections.singletonList(new FrameworkMethod(session.getJavaClass().getMethod("run")));
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
	}

	public static class Session {
		public void run() throws Exception {
			// Standard output carries the session; what the program prints goes with its log.
			PrintStream out = System.out;
			System.setOut(System.err);
			launch().run(new BufferedReader(new InputStreamReader(System.in)), out);
		}
	}

	private Launcher(ActivityController<? extends Activity> controller) {
		this.controller = controller;
	}

	/** Starts the package's launcher activity and gives it a window and a surface. */
	public static Launcher launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Map<?, ?> groupInfo = (Map<?, ?>) firstLayoutGroup(context).get("groupinfo");
		int width = ((Number) groupInfo.get("w")).intValue();
		int height = ((Number) groupInfo.get("h")).intValue();
		RuntimeEnvironment.setQualifiers("w" + width + "dp-h" + height + "dp-land-mdpi");
		answerMediaPlayers(context);
		// The game's scores server, on this machine; it outlives the game's restarts.
		if (scoreServer == null) {
			scoreServer = new ScoreServer(0);
		}
		Preferences.getSharedPreferences().set(ServerScoreTables.SERVER_URL_KEY, scoreServer.getURL());
		// The marketing service's, the inbox's and the house ads' servers, on this machine.
		if (marketingServer == null) {
			marketingServer = new MarketingServer(0);
		}
		for (String key : new String[] { MarketingService.SERVER_URL_KEY, InboxManager.SERVER_URL_KEY, AdView.SERVER_URL_KEY }) {
			Preferences.getSharedPreferences().set(key, marketingServer.getURL());
		}

		// The device's e-mail app, which takes a message to send.
		ComponentName mail = new ComponentName("com.welronix.host.mail", "com.welronix.host.mail.Compose");
		IntentFilter sendsMail = new IntentFilter(Intent.ACTION_SEND);
		sendsMail.addCategory(Intent.CATEGORY_DEFAULT);
		sendsMail.addDataType("message/rfc822");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(mail);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(mail, sendsMail);

		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(
				Activity.class);
		Launcher launcher = new Launcher(Robolectric.buildActivity(activityClass, intent).setup());

		// onCreate has made the Director's renderer, on which the view's surface callbacks lock;
		// the render thread waits for focus, then a surface, then one of the proper orientation.
		launcher.controller.windowFocusChanged(true);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) Director.getView()).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGB_565, width, height);
		launcher.idle(REACTION_MILLIS);
		return launcher;
	}

	private static Map<?, ?> firstLayoutGroup(Context context) throws Exception {
		Resources resources = context.getResources();
		InputStream in = resources.openRawResource(resources.getIdentifier("layout", "raw", context.getPackageName()));
		Vector<?> groups = (Vector<?>) new PropertyList(in).getRootObject();
		in.close();
		return (Map<?, ?>) groups.elementAt(0);
	}

	/** The device's decoder: a media player made from a raw sound file learns the sound's length. */
	private static void answerMediaPlayers(Context context) throws Exception {
		Resources resources = context.getResources();
		for (Field field : Class.forName(context.getPackageName() + ".R$raw").getFields()) {
			int id = field.getInt(null);
			InputStream in = new BufferedInputStream(resources.openRawResource(id));
			try {
				AudioInputStream sound = AudioSystem.getAudioInputStream(in);
				int millis = (int) (1000 * sound.getFrameLength() / sound.getFormat().getFrameRate());
				// The data source that MediaPlayer.create(context, id) gives the player.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName()
						+ "/" + id), new ShadowMediaPlayer.MediaInfo(millis, 0));
			} catch (UnsupportedAudioFileException notASound) {
			} finally {
				in.close();
			}
		}
	}

	/**
	 * Ends the game as the device ends its process, then starts it again as a new process does.
	 * The activity is paused and stopped, so the game saves; then the process is gone: its
	 * director and render threads stay parked for good and onDestroy does not run (here it would
	 * end the JVM). A new process has the classes' static state fresh; of it, this resets what a
	 * second start in this JVM trips over, and launches again:
	 * <ul>
	 * <li>ConcreteApplication's instance: a second activity takes itself for a duplicate and ends
	 * the process;</li>
	 * <li>the Director's threads, renderer and run flag: start() does nothing while the old loop
	 * counts as running, and the old renderer belongs to the parked render thread; its scene
	 * stack, overlay, transition, queued events and runnables and modal input loops: the old
	 * scenes would stay under the new ones and old runnables run in the new game;</li>
	 * <li>MarketingService's app id: the service refuses to be initialised twice; Analytics'
	 * started flag, the coins' and the inbox's instances: each would keep its session, billing
	 * listener or lifecycle hooks with the old activity; the pack select, level select and bank
	 * screens, which stay on the old main menu and so take themselves for shown;</li>
	 * <li>what the game holds in memory of its saved data, which a new process reads back: the
	 * statistics (the game in progress, the packs' records), and the sound settings that Sound's
	 * static initialiser, run once in a JVM, reads from the preferences.</li>
	 * </ul>
	 */
	public Launcher restart() throws Exception {
		Object director = Director.getDirector();
		Object renderer = getStatic(Director.class, "renderer");
		controller.pause().stop();
		// The director loop parks on its instance once it sees the pause, the render thread on
		// its renderer.
		while (!waitsOn((Thread) getStatic(Director.class, "directorThread"), director)
				|| !waitsOn((Thread) getStatic(Director.class, "rendererThread"), renderer)) {
			idle(10);
		}
		setStatic(ConcreteApplication.class, "instance", null);
		for (String field : new String[] { "directorThread", "rendererThread", "renderer", "scene", "overlayScene",
				"currentTransition", "tempEventQueues" }) {
			setStatic(Director.class, field, null);
		}
		setStatic(Director.class, "running", false);
		setStatic(Director.class, "runInputHandlerThreadCount", 0);
		setStatic(Director.class, "sceneStack", new Stack());
		for (String field : new String[] { "scheduledRunnables", "newScheduledRunnables", "eventQueue", "eventQueueSwap" }) {
			setStatic(Director.class, field, new Vector());
		}
		setStatic(MarketingService.class, "appID", null);
		setStatic(Analytics.class, "started", false);
		setStatic(TapjoyInterface.class, "instance", null);
		setStatic(InboxManager.class, "sharedManager", null);
		for (Class<?> screen : new Class<?>[] { PackSelectScreen.class, LevelSelectScreen.class }) {
			setStatic(screen, "screen", null);
		}
		setStatic(BankScreen.class, "bankScreen", null);
		Statistics.resetStatistics();
		Preferences settings = Preferences.getSharedPreferences();
		setStatic(Sound.class, "masterSoundsEnabled", !settings.getBoolean("soundDisabled"));
		setStatic(Sound.class, "vibrateEnabled", !settings.getBoolean("vibrateDisabled"));
		setStatic(Sound.class, "musicEnabled", !settings.getBoolean("musicDisabled"));
		return launch();
	}

	private static boolean waitsOn(Thread thread, Object lock) {
		ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId());
		return info.getThreadState() == Thread.State.WAITING && info.getLockInfo() != null
				&& info.getLockInfo().getIdentityHashCode() == System.identityHashCode(lock);
	}

	private static Object getStatic(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Keeps Android's main looper running for a while, its clock in step with the real one. */
	public void idle(long millis) throws InterruptedException {
		long end = System.nanoTime() + millis * 1000000;
		do {
			long now = System.nanoTime();
			shadowMainLooper().idleFor(Duration.ofNanos(now - looperTime));
			looperTime = now;
			Thread.sleep(5);
		} while (System.nanoTime() < end);
	}

	/** Reads typed lines and does them until the program ends or the input does. */
	public void run(final BufferedReader in, PrintStream out) throws Exception {
		final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread("Typed lines") {
			public void run() {
				try {
					for (String line = in.readLine(); line != null; line = in.readLine()) {
						lines.add(line);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				lines.add(END_OF_INPUT);
			}
		};
		reader.setDaemon(true);
		reader.start();

		Launcher current = this;
		out.println(describe());
		while (!current.controller.get().isFinishing()) {
			String line = lines.poll(10, TimeUnit.MILLISECONDS);
			if (line == END_OF_INPUT) {
				break;
			} else if (line != null && line.trim().equalsIgnoreCase("restart")) {
				// The device ends the game's process and the person starts the game again.
				current = current.restart();
				out.println(current.describe());
			} else if (line != null) {
				out.println(current.perform(line));
			}
			current.idle(0);
		}
		out.println("the program ends");
		out.flush();
		// The device closes the activity; ConcreteApplication.onDestroy then ends the process.
		current.controller.pause().stop().destroy();
	}

	/** Does one typed line and returns what is then on the screen. */
	public String perform(String line) throws Exception {
		String[] words = line.trim().split("\\s+", 2);
		String command = words[0].toLowerCase();
		String argument = words.length > 1 ? words[1] : "";
		AlertDialog dialog = openDialog();
		try {
			if (command.equals("tap") || command.equals("drag")) {
				if (dialog != null) {
					return "the dialog is in front\n" + describe();
				}
				String[] numbers = argument.split("\\s+");
				float x = Float.parseFloat(numbers[0]), y = Float.parseFloat(numbers[1]);
				float toX = command.equals("drag") ? Float.parseFloat(numbers[2]) : x;
				float toY = command.equals("drag") ? Float.parseFloat(numbers[3]) : y;
				touch(x, y, toX, toY);
			} else if (command.equals("back")) {
				pressBack(dialog);
			} else if (command.equals("button") && dialog != null) {
				Button button = dialogButton(dialog, argument);
				int item = dialogItem(dialog, argument);
				if (button != null) {
					button.performClick();
				} else if (item >= 0) {
					dialog.getListView().performItemClick(null, item, item);
				} else {
					return "no button \"" + argument + "\"\n" + describe();
				}
			} else if (command.equals("type") && dialog != null && find(dialog.getWindow().getDecorView(), EditText.class) != null) {
				find(dialog.getWindow().getDecorView(), EditText.class).setText(argument);
			} else if (command.equals("wait")) {
				idle((long) (Float.parseFloat(argument) * 1000));
				return describe();
			} else if (command.equals("push") && argument.length() > 0) {
				// A push notification with this data, tapped: it brings the game's activity back with it.
				controller.newIntent(new Intent(controller.get(), controller.get().getClass()).putExtra("com.parse.Data", argument));
			} else if (command.equals("referrer") && argument.length() > 0) {
				// The store's broadcast to the package after an install.
				controller.get().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(
						controller.get().getPackageName()).putExtra("referrer", argument));
			} else if (command.equals("quit")) {
				controller.get().finish();
				return "quitting";
			} else if (command.length() > 0) {
				return "usage: " + USAGE + "\n" + describe();
			}
		} catch (RuntimeException badLine) {
			return "usage: " + USAGE + "\n" + describe();
		}
		idle(REACTION_MILLIS);
		// A page the game opens goes to another app on the device.
		Intent opened = shadowOf(controller.get()).getNextStartedActivity();
		if (opened != null && Intent.ACTION_CHOOSER.equals(opened.getAction())) {
			// The e-mail app comes in front with the message; the person sends it and goes back.
			Intent message = opened.getParcelableExtra(Intent.EXTRA_INTENT);
			controller.pause().stop().restart().resume();
			idle(REACTION_MILLIS);
			return describe() + "\nopens mailto:" + TextUtils.join(",", message.getStringArrayExtra(Intent.EXTRA_EMAIL))
					+ "?subject=" + message.getStringExtra(Intent.EXTRA_SUBJECT);
		}
		return describe() + (opened != null ? "\nopens " + opened.toUri(0) : "");
	}

	/** A finger down at one point, moving in even steps to another and lifted there. */
	private void touch(float x, float y, float toX, float toY) throws InterruptedException {
		View view = Director.getView();
		long downTime = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
		int steps = x == toX && y == toY ? 0 : 10;
		for (int i = 1; i <= steps; i++) {
			idle(16);
			view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					x + (toX - x) * i / steps, y + (toY - y) * i / steps, 0));
		}
		idle(50);
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
	}

	/** The Back key goes to the window in front: an open dialog's, or the activity's. */
	private void pressBack(AlertDialog dialog) {
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			KeyEvent event = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
					KeyEvent.KEYCODE_BACK, 0);
			if (dialog != null) {
				dialog.dispatchKeyEvent(event);
			} else {
				controller.get().dispatchKeyEvent(event);
			}
		}
	}

	private static AlertDialog openDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	private static Button dialogButton(AlertDialog dialog, String text) {
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
			Button button = dialog.getButton(which);
			if (button != null && button.getVisibility() == View.VISIBLE
					&& button.getText().toString().equalsIgnoreCase(text)) {
				return button;
			}
		}
		return null;
	}

	/** The index of the open dialog's list item labelled text, or -1. */
	private static int dialogItem(AlertDialog dialog, String text) {
		ListView items = dialog.getListView();
		for (int i = 0; items != null && i < items.getCount(); i++) {
			if (items.getItemAtPosition(i).toString().equalsIgnoreCase(text)) {
				return i;
			}
		}
		return -1;
	}

	/** The first view of the given type in the tree under view, or null. */
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The current scene's class, and an open native dialog's title, message, field and buttons. */
	public String describe() {
		Scene scene = Director.getCurrentScene();
		StringBuilder text = new StringBuilder("scene " + (scene != null ? scene.getClass().getSimpleName() : "none"));
		AlertDialog dialog = openDialog();
		if (dialog != null) {
			text.append("\ndialog");
			CharSequence title = shadowOf(dialog).getTitle();
			if (title != null && title.length() > 0) {
				text.append(" title \"").append(title).append('"');
			}
			if (!TextUtils.isEmpty(shadowOf(dialog).getMessage())) {
				text.append(" message \"").append(shadowOf(dialog).getMessage()).append('"');
			}
			ListView items = dialog.getListView();
			for (int i = 0; items != null && i < items.getCount(); i++) {
				text.append(" [").append(items.getItemAtPosition(i)).append(']');
			}
			EditText field = find(dialog.getWindow().getDecorView(), EditText.class);
			if (field != null) {
				text.append(" field \"").append(field.getText()).append('"');
			}
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
				Button button = dialog.getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE) {
					text.append(" [").append(button.getText()).append(']');
				}
			}
		}
		return text.toString();
	}

	public ActivityController<? extends Activity> getController() {
		return controller;
	}
}
