package com.welronix.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welronix.util.NotificationCenter;

/**
 * Provides information about the network connection that can be used to decide
 * what data should be acquired from the network. For instance, if this returns
 * {@link #TYPE_WIFI} then your application can safely acquire high-resolution
 * graphics, whereas if this returns one of the EDGE/GPRS options, then you
 * probably want to avoid downloading high-res sprites.
 */
public class Reachability {
	/**
	 * The notification posted by {@link NotificationCenter} when the network
	 * connection status has changed.
	 */
	public final static String REACHABILITY_CHANGED_NOTIFICATION = "kNetworkReachabilityChangedNotification";

	/**
	 * Indicates the absence of a network connection.
	 */
	public static final int TYPE_NONE = -2;

	/**
	 * Indicates that no active network was found, or that its type could not
	 * be determined. This may indicate no data connection is available.
	 */
	public static final int TYPE_UNKNOWN = 0;

	/**
	 * Indicates a TCP/IP connection over WiFi. Generally you can load
	 * high-resolution images when this type is reported.
	 */
	public static final int TYPE_WIFI = -1;

	/**
	 * Indicates an EDGE (Enhanced Data for GSM Environment) connection.
	 */
	public static final int TYPE_EDGE = 2;

	/**
	 * Indicates a GPRS (General Packet Radio Service) connection.
	 */
	public static final int TYPE_GPRS = 1;

	public static final int TYPE_CDMA = 4;

	public static final int TYPE_IDEN = 11;

	public static final int TYPE_1xRTT = 7;

	public static final int TYPE_HSDPA = 8;

	public static final int TYPE_HSPAP = 15;
	public static final int TYPE_HSPA = 10;

	public static final int TYPE_HSUPA = 9;
	public static final int TYPE_UMTS = 3;

	public static final int TYPE_EVDO_0 = 5;
	public static final int TYPE_EVDO_A = 6;
	public static final int TYPE_EVDO_B = 12;
	public static final int TYPE_EHRPD = 14;

	public static final int TYPE_LTE = 13;

	/**
	 * The count changes only under the Reachability class lock.
	 */
	private static int notifierRunningCount = 0;

	private static BroadcastReceiver receiver;

	/**
	 * The last-known connection type. Its uses are both to prevent unnecessary
	 * notifications when you register for them, as well as in reporting a
	 * current network state before any notifications occur.
	 */
	private static int currentConnectionType = TYPE_UNKNOWN;

	private static boolean pauseResumeListenersInstalled;

	private static boolean receiverRegistered;

	/**
	 * Figures out whether or not the network type has changed. If so, then it
	 * posts the {@value #REACHABILITY_CHANGED_NOTIFICATION} notification using
	 * the {@link NotificationCenter}. This is called when the notifier starts,
	 * on each connectivity change broadcast while the notifier is registered,
	 * and on lookups while the notifier is not running.
	 */
	private static void determineCurrentConnectionType() {
		ConnectivityManager connectivityManager = (ConnectivityManager) ConcreteApplication
				.getConcreteApplication().getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		int newConnectionType = TYPE_UNKNOWN;
		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo == null) {
				newConnectionType = TYPE_UNKNOWN;
			} else if (!networkInfo.isConnected()) {
				newConnectionType = TYPE_NONE;
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				newConnectionType = TYPE_WIFI;
			} else {
				// Any mobile subtype, listed here or not, becomes the connection type as is.
				newConnectionType = networkInfo.getSubtype();
			}
			// The cache is updated before posting, so observers that call getCurrentConnectionType
			// see the new value. The first lookup posts only if the state differs from
			// TYPE_UNKNOWN.
			if (newConnectionType != currentConnectionType) {
				currentConnectionType = newConnectionType;
				NotificationCenter.getDefaultCenter().postNotification(
						REACHABILITY_CHANGED_NOTIFICATION, null);
			}
		}
		// Without a ConnectivityManager, the type falls back to TYPE_UNKNOWN and no notification
		// is posted.
		currentConnectionType = newConnectionType;
	}

	/**
	 * Installs the pause/resume listeners once, and registers the receiver for
	 * connectivity changes. This is called each time the counter goes from 0
	 * to 1, and on resume while the notifier is running.
	 */
	private static void doStartNotifier() {
		// The pause and resume hooks are installed once and stay for the life of the application.
		// Each one checks the count, so they act only while the notifier is running.
		if (!pauseResumeListenersInstalled) {
			pauseResumeListenersInstalled = true;
			ConcreteApplication.getConcreteApplication().runBeforePause(
					new Runnable() {
						@Override
						public void run() {
							synchronized (Reachability.class) {
								if (notifierRunningCount > 0) {
									// Pausing unregisters the receiver but leaves the count alone,
									// so resume registers it again.
									Reachability.doStopNotifier();
								}
							}
						}
					});
			ConcreteApplication.getConcreteApplication().runBeforeResume(
					new Runnable() {
						@Override
						public void run() {
							synchronized (Reachability.class) {
								if (notifierRunningCount > 0) {
									Reachability.doStartNotifier();
								}
							}
						}
					});
		}
		// One receiver instance is reused so unregisterReceiver always gets the object that was
		// registered.
		if (receiver == null) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					determineCurrentConnectionType();
				}
			};
		}
		ConcreteApplication.getConcreteApplication().registerReceiver(
				receiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		receiverRegistered = true;
	}

	/**
	 * Unregisters the connectivity change receiver. This will be called when
	 * the counter goes from 1 to 0, and on pause while the notifier is running.
	 */
	private static void doStopNotifier() {
		if (receiverRegistered) {
			ConcreteApplication.getConcreteApplication().unregisterReceiver(
					receiver);
			receiverRegistered = false;
		}
	}

	/**
	 * Tries to determine the approximate speed of the current connection.
	 * Different providers can vary this, so it's only a guess. In kbps (typical
	 * modem speed).
	 */
	public static int getApproximateSpeedOfCurrentConnection() {
		// Speeds are rough kbps figures. TYPE_UNKNOWN gives 1 rather than 0 so it stays distinct
		// from TYPE_NONE, and unlisted subtypes get 1000.
		switch (getCurrentConnectionType()) {
		case TYPE_NONE:
			return 0;
		case TYPE_UNKNOWN:
			return 1;
		case TYPE_EDGE:
		case TYPE_GPRS:
			return 56;
		case TYPE_WIFI:
			return 1024;
		case TYPE_EVDO_0:
			return 20;
		case TYPE_EVDO_A:
			return 500;
		case TYPE_1xRTT:
			return 60;
		case TYPE_CDMA:
			return 14; //Unsure about most of these
		case TYPE_EHRPD:
			return 1000;
		case TYPE_EVDO_B:
			return 5000;
		case TYPE_HSDPA:
			return 700;
		case TYPE_HSPA:
			return 700;//This is as good as the full HSPA can get.
		case TYPE_HSPAP:
			return 3000;
		case TYPE_HSUPA:
			return 384; //This is a pain, as this number assumes no other data connections are being made
		case TYPE_IDEN:
			return 25;
		case TYPE_LTE:
			return 2000;
		case TYPE_UMTS:
			return 384; //This is a pain, as this number assumes no other data connections are being made
		default:return 1000;
		}
	}

	/**
	 * Looks up our existence of a network connection, and if one is present,
	 * what type it is. One of the TYPE_ constants is returned; for mobile
	 * connections this is the network subtype.
	 * 
	 * @return the type of connection we have, {@link #TYPE_NONE} if the active
	 *         network is not connected, or {@link #TYPE_UNKNOWN} if there is no
	 *         active network.
	 */
	public static int getCurrentConnectionType() {
		// While the notifier runs, the receiver keeps the cache current. Otherwise every call
		// queries the system, and that query can post the change notification itself.
		if (notifierRunningCount <= 0) {
			determineCurrentConnectionType();
		}
		return currentConnectionType;
	}

	/**
	 * Indicates that {@value #REACHABILITY_CHANGED_NOTIFICATION} notifications
	 * should start being sent out. This notifier will only be turned off again
	 * when {@link #stopNotifier()} is called as many times as this has been
	 * called. This is done in order to prevent applications from having to use
	 * caching in order to ensure that notifications are only registered by one
	 * object.
	 */
	public static void startNotifier() {
		synchronized (Reachability.class) {
			notifierRunningCount++;
			// Only the 0 to 1 step registers the receiver. The lookup runs after registration so
			// the state at start is captured and, if it changed, posted.
			if (notifierRunningCount == 1) {
				doStartNotifier();
				determineCurrentConnectionType();
			}
		}
	}

	/**
	 * Incrementally closes the notifier opened using {@link #startNotifier()}.
	 * If {@link #startNotifier()} was called more than once before finally
	 * calling this method, then the notifier will not be stopped.
	 */
	public static void stopNotifier() {
		synchronized (Reachability.class) {
			notifierRunningCount--;
			// Only the call that brings the count back to exactly zero unregisters the receiver.
			if (notifierRunningCount == 0) {
				doStopNotifier();
			}
		}
	}
}
