package com.welronix.system;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.welronix.system.layout.Layout;
import com.welronix.util.IterableVector;
import com.welronix.util.Size;
import com.welronix.util.StringUtil;

/**
 * The base Android Activity class for Concrete Game Engine applications. This must be derived by all Activities that
 * use the engine.
 */

public class ConcreteApplication extends android.app.Activity {
	private boolean exception;

	private IterableVector normalShutdownListeners;
	private IterableVector errorShutdownListeners;
	private IterableVector resumeListeners;
	private IterableVector pauseListeners;
	private IterableVector stopListeners;
	private IterableVector startListeners;
	private IterableVector focusGainedListeners;
	private IterableVector focusLostListeners;
	private IterableVector activityResultListeners;

	private static com.welronix.system.ConcreteApplication instance = null;

	/**
	 * The lists are created before the duplicate check because the duplicate path runs the
	 * shutdown listeners, which iterates them.
	 */
	protected ConcreteApplication() {
		normalShutdownListeners = new IterableVector();
		errorShutdownListeners = new IterableVector();
		resumeListeners = new IterableVector();
		pauseListeners = new IterableVector();
		stopListeners = new IterableVector();
		startListeners = new IterableVector();
		focusGainedListeners = new IterableVector();
		focusLostListeners = new IterableVector();
		activityResultListeners = new IterableVector();

		// Only the first instance in a process registers itself. Any later one finishes and kills
		// the process instead of replacing it.
		if (instance != null) {
			exitBecauseOfDuplicateApplication();
		} else {
			// This runs while the constructor is still executing, so a subclass override sees its
			// own fields before their initializers have run.
			initStatics();
			instance = this;
		}
	}

	private void exitBecauseOfDuplicateApplication() {
		// Another instance of the application already exists: shut this one
		// down and terminate the process.
		finish();
		onShutdown();

		try {
			// This calls the platform onDestroy directly, skipping this class's onDestroy so the
			// shutdown listeners are not run a second time.
			super.onDestroy();
		} catch (Exception e) {
			// Ignored; the process is terminated below anyway.
		}
		System.exit(0);
	}

	public static com.welronix.system.ConcreteApplication getConcreteApplication() {
		return instance;
	}

	private void onShutdown() {
		// The error list holds only listeners registered with runOnException set to true.
		if (exception) {
			runListeners(errorShutdownListeners);
		} else {
			runListeners(normalShutdownListeners);
		}
	}

	private void runListeners(IterableVector runnables) {
		IterableVector.Enumerator runnablesEnum = runnables.objectEnumerator();
		while (runnablesEnum.hasMoreElements()) {
			((Runnable) runnablesEnum.nextElement()).run();
		}
		// Every objectEnumerator call here is paired with finishEnumeration once the loop
		// completes.
		runnablesEnum.finishEnumeration();
	}

	public void exitNoCleanup() {
		// Setting this flag skips the pause listeners and makes the shutdown listeners come from
		// the error list.
		exception = true;
		finish();
	}

	/**
	 * This function is just a convenient interface to call the overload of getDeviceID with no argument.
	 * 
	 * @return the same value of getDeviceID(null)
	 */
	public String getDeviceID() {
		return getDeviceID(null);
	}

	/**
	 * Return a device identifier that can be used to identify the device. The return value contains "android:",
	 * "androidwifi:" or "androidID:" as a prefix, depending on its source.
	 * 
	 * @param encryptionSalt
	 *            an arbitrary string used as a salt for the encryption.
	 * 
	 * @return an identifier string for the device.
	 */
	public String getDeviceID(String encryptionSalt) {
		// First try with the device ID from the telephony manager
		if (getPackageManager().checkPermission("android.permission.READ_PHONE_STATE", getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(
					Context.TELEPHONY_SERVICE);
			if (telephonyManager != null && telephonyManager.getDeviceId() != null) {
				String headerStr = "android:";
				String theID = telephonyManager.getDeviceId();
				theID = StringUtil.encryptString(theID, encryptionSalt);
				return headerStr + theID;
			}

		}
		// try with the wifi MAC address, if available
		if (getPackageManager().checkPermission("android.permission.ACCESS_WIFI_STATE", getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

			if (manager != null) {
				WifiInfo info = manager.getConnectionInfo();
				String mac = info.getMacAddress();
				if (mac != null) {
					String headerStr = "androidwifi:";
					mac = StringUtil.encryptString(mac, encryptionSalt);
					return headerStr + mac;
				}
			}
		}
		// fall back to the ANDROID_ID setting
		String androidId = Settings.Secure.getString(getConcreteApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		androidId = StringUtil.encryptString(androidId, encryptionSalt);

		return "androidID:" + androidId;
	}

	public Size.Int getLayoutSize(Size.Int screenSize) {
		return (Size.Int) Layout.getDefaultLayout().nearestLayoutForScreenSize(screenSize);
	}

	/**
	 * @return the java package name for the current application
	 */
	public String getPackage() {
		return getClass().getPackage().getName();
	}

	/**
	 * @return the version name from the application's package info, or null if it cannot be found.
	 */
	public String getVersionName() {
		String versionName = null;
		try {
			ComponentName comp = new ComponentName(getApplicationContext(), getClass());
			PackageInfo pinfo = getApplicationContext().getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			versionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// This is null when the package info lookup fails.
		return versionName;
	}

	/**
	 * Send the device to the URL specified by gotoURL.
	 * 
	 * @param gotoURL
	 *            the URL to which the device is sent.
	 */
	public void gotoURL(String gotoURL) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(gotoURL));
		startActivity(intent);
	}

	protected void initAllStatics() {
		ImageManager.initStatics();
		ConcreteFont.initStatics();
		StringFetcher.initStatics();
	}

	protected void initStatics() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		IterableVector.Enumerator e = activityResultListeners.objectEnumerator();
		while (e.hasMoreElements()) {
			((ActivityResultListener) e.nextElement()).receivedActivityResult(requestCode, resultCode, data);
		}
		e.finishEnumeration();
	}

	@Override
	final protected void onDestroy() {
		// The static instance is never cleared. Exiting the process here keeps a relaunch from
		// finding a stale instance and taking the duplicate path.
		onShutdown();
		super.onDestroy();
		// Kill the process once the activity is destroyed
		System.exit(0);
	}

	@Override
	protected void onPause() {
		// After exitNoCleanup, pause listeners are not run.
		if (!exception) {
			runListeners(pauseListeners);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Each lifecycle hook runs its listeners before the platform method, in the order they
		// were registered.
		runListeners(resumeListeners);
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Instance state is not saved.
	}

	@Override
	protected void onStart() {
		runListeners(startListeners);
		super.onStart();
	}

	@Override
	protected void onStop() {
		runListeners(stopListeners);
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		runListeners(hasFocus ? focusGainedListeners : focusLostListeners);
	}

	public void removeListener(Object l) {
		// The two checks are independent, so an object that implements both interfaces is removed
		// from every list.
		if (l instanceof Runnable) {
			removeRunnableListener((Runnable) l);
		}
		if (l instanceof ActivityResultListener) {
			activityResultListeners.remove(l);
		}
	}

	/**
	 * This removes the listener from both shutdown lists, whatever runOnException was set to when
	 * it was registered.
	 */
	public void removeRunnableListener(Runnable l) {
		normalShutdownListeners.removeElement(l);
		errorShutdownListeners.removeElement(l);
		startListeners.removeElement(l);
		stopListeners.removeElement(l);
		pauseListeners.removeElement(l);
		resumeListeners.removeElement(l);
		focusGainedListeners.removeElement(l);
		focusLostListeners.removeElement(l);
	}

	public void runBeforeFocusGained(Runnable toRun) {
		focusGainedListeners.addElement(toRun);
	}

	public void runBeforeFocusLost(Runnable toRun) {
		focusLostListeners.addElement(toRun);
	}

	public void runBeforePause(Runnable toRun) {
		pauseListeners.addElement(toRun);
	}

	public void runBeforeResume(Runnable toRun) {
		resumeListeners.addElement(toRun);
	}

	public void runBeforeShutdown(Runnable toRun, boolean runOnException) {
		// Shutdown listeners always go on the normal list. runOnException only adds them to the
		// error list as well.
		normalShutdownListeners.addElement(toRun);
		if (runOnException) {
			errorShutdownListeners.addElement(toRun);
		}
	}

	public void runBeforeStart(Runnable toRun) {
		startListeners.addElement(toRun);
	}

	public void runBeforeStop(Runnable toRun) {
		stopListeners.addElement(toRun);
	}

	public void runOnActivityResult(ActivityResultListener l) {
		activityResultListeners.addElement(l);
	}

	public boolean shouldContinueAfterUnhandledException(Throwable throwable) {
		System.err.println("Application terminating due to unhandled throwable: " + throwable);
		throwable.printStackTrace();
		// This always returns false, so any unhandled throwable ends the application unless a
		// subclass overrides this method.
		return false;
	}

	public void terminate() {
		finish();
	}
}
