package com.welronix.system;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Hashtable;

/**
 * The application's persistent settings: keys with boolean, int, long or
 * String values, kept in Android's SharedPreferences. Every change is written
 * when it is made, so settings outlive the process without savePreferences().
 * A key that is not set reads as the value given to setDefault, else as false,
 * 0 or null; a value read as another type than it was set with is converted.
 */
public class Preferences {
	private static final String SHARED_STORE = "preferences";
	private static final Hashtable<String, Preferences> stores = new Hashtable<String, Preferences>();

	private final String storeName;
	private final Hashtable<String, Object> defaults = new Hashtable<String, Object>();

	private Preferences(String storeName) {
		this.storeName = storeName;
	}

	/**
	 * @return the application's settings
	 */
	public static Preferences getSharedPreferences() {
		return getPreferences(SHARED_STORE);
	}

	/**
	 * @return the settings kept under storeName, apart from all others
	 */
	public static synchronized Preferences getPreferences(String storeName) {
		Preferences store = stores.get(storeName);
		if (store == null) {
			store = new Preferences(storeName);
			stores.put(storeName, store);
		}
		return store;
	}

	/**
	 * The settings belong to the application, which exists before any activity
	 * (static initialisers may read settings before the ConcreteApplication is set).
	 */
	private static Context getContext() {
		ConcreteApplication app = ConcreteApplication.getConcreteApplication();
		if (app != null)
			return app.getApplicationContext();
		try {
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			throw new IllegalStateException("No application to keep preferences for", e);
		}
	}

	/**
	 * Android keeps one SharedPreferences per name for the application, so this
	 * finds the same one each time.
	 */
	private SharedPreferences preferences() {
		return getContext().getSharedPreferences(storeName, Context.MODE_PRIVATE);
	}

	private Object get(String key) {
		Object value = preferences().getAll().get(key);
		return value != null ? value : defaults.get(key);
	}

	public boolean getBoolean(String key) {
		return PropertyListFetcher.convertToBoolean(get(key));
	}

	public int getInt(String key) {
		return PropertyListFetcher.convertToInt(get(key));
	}

	public long getLong(String key) {
		return PropertyListFetcher.convertToLong(get(key));
	}

	/**
	 * @return the value, or null if the key is not set
	 */
	public String getString(String key) {
		return getString(key, null);
	}

	/**
	 * @return the value, or defaultValue if the key is not set
	 */
	public String getString(String key, String defaultValue) {
		Object value = get(key);
		return value == null ? defaultValue : value.toString();
	}

	public void set(String key, boolean value) {
		preferences().edit().putBoolean(key, value).commit();
	}

	public void set(String key, int value) {
		preferences().edit().putInt(key, value).commit();
	}

	public void set(String key, long value) {
		preferences().edit().putLong(key, value).commit();
	}

	/**
	 * A null value removes the key.
	 */
	public void set(String key, String value) {
		preferences().edit().putString(key, value).commit();
	}

	/**
	 * Gives the value that key reads as while it is not set. The default itself is
	 * not stored.
	 */
	public void setDefault(String key, long value) {
		defaults.put(key, Long.valueOf(value));
	}

	public void remove(String key) {
		preferences().edit().remove(key).commit();
	}

	/**
	 * Every change is committed when it is made, so nothing is left to write here.
	 */
	public void savePreferences() {
	}
}
