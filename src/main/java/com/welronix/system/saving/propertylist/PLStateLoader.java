package com.welronix.system.saving.propertylist;

import com.welronix.system.PropertyListFetcher;
import com.welronix.system.saving.StateSaverException;
import com.welronix.util.PropertyList;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Rebuilds the objects that PLStateSaver archived. Each object is created
 * through its class's public no-argument constructor and handed a loader for
 * its own values in initWithStateLoader.
 */
public class PLStateLoader {
	/**
	 * Lets the caller step in while an archive is decoded.
	 */
	public interface Delegate {
		/**
		 * Called when the class of an archived object is not found.
		 * 
		 * @return the class to create instead, or null to fail
		 */
		Class cannotDecodeObject(PLStateLoader loader, String className) throws StateSaverException;

		/**
		 * Called when the class has no public no-argument constructor, or it fails.
		 * 
		 * @return the object to load the values into, or null to fail
		 */
		PLSavable cannotInstantiateObject(PLStateLoader loader, String className) throws StateSaverException;

		/**
		 * Called for each object once its values are loaded.
		 * 
		 * @return the object to use in its place, or null to keep it
		 */
		PLSavable didDecodeObject(PLStateLoader loader, PLSavable object) throws StateSaverException;

		/**
		 * Called before didDecodeObject's replacement takes the object's place.
		 */
		void willReplaceObject(PLStateLoader loader, PLSavable oldObject, PLSavable newObject) throws StateSaverException;

		void willFinishDecoding(PLStateLoader loader) throws StateSaverException;

		void didFinishDecoding(PLStateLoader loader) throws StateSaverException;
	}

	private final Hashtable values;
	private final Delegate delegate;

	private PLStateLoader(Hashtable values, Delegate delegate) {
		this.values = values;
		this.delegate = delegate;
	}

	public static PLSavable decodeObjectWithData(byte[] data) throws StateSaverException {
		return decodeObjectWithData(data, 0, data.length, null);
	}

	/**
	 * @return the root object of the archive in data[offset .. offset + length)
	 */
	public static PLSavable decodeObjectWithData(byte[] data, int offset, int length, Delegate delegate)
			throws StateSaverException {
		Object root;
		try {
			root = new PropertyList(Arrays.copyOfRange(data, offset, offset + length)).getRootObject();
		} catch (IOException e) {
			throw new StateSaverException("Unreadable saved state: " + e.getMessage());
		}
		PLStateLoader rootLoader = new PLStateLoader(new Hashtable(), delegate);
		PLSavable result = rootLoader.decode(root);
		if (delegate != null) {
			delegate.willFinishDecoding(rootLoader);
			delegate.didFinishDecoding(rootLoader);
		}
		return result;
	}

	/**
	 * Turns an archived value back into what was saved: an object record into its
	 * object, an array into a Vector of decoded elements.
	 */
	private Object decodeValue(Object value) throws StateSaverException {
		if (value instanceof Hashtable)
			return decode(value);
		if (value instanceof Vector) {
			Vector array = (Vector) value;
			Vector result = new Vector(array.size());
			for (Object element : array)
				result.addElement(decodeValue(element));
			return result;
		}
		return value;
	}

	private PLSavable decode(Object archived) throws StateSaverException {
		if (!(archived instanceof Hashtable) || !(((Hashtable) archived).get(PLStateSaver.VALUES_KEY) instanceof Hashtable))
			throw new StateSaverException("Not an archived object: " + archived);
		Hashtable record = (Hashtable) archived;
		String className = String.valueOf(record.get(PLStateSaver.CLASS_KEY));
		PLStateLoader loader = new PLStateLoader((Hashtable) record.get(PLStateSaver.VALUES_KEY), delegate);

		Class type = null;
		try {
			type = Class.forName(className);
		} catch (ClassNotFoundException e) {
			if (delegate != null)
				type = delegate.cannotDecodeObject(loader, className);
			if (type == null)
				throw new StateSaverException("No class " + className);
		}
		PLSavable object = null;
		try {
			Constructor constructor = type.getConstructor();
			// A public constructor of a nested class that is not public still needs this.
			constructor.setAccessible(true);
			object = (PLSavable) constructor.newInstance();
		} catch (Exception e) {
			if (delegate != null)
				object = delegate.cannotInstantiateObject(loader, className);
			if (object == null)
				throw new StateSaverException("Cannot create " + className + ": " + e);
		}

		object.initWithStateLoader(loader);
		if (delegate != null) {
			PLSavable replacement = delegate.didDecodeObject(loader, object);
			if (replacement != null && replacement != object) {
				delegate.willReplaceObject(loader, object, replacement);
				object = replacement;
			}
		}
		return object;
	}

	public boolean containsKey(String key) {
		return values.containsKey(key);
	}

	/**
	 * @return the keys of the values saved for this object
	 */
	public Vector<String> getAllKeys() {
		return new Vector<String>(values.keySet());
	}

	public boolean getBoolean(String key) {
		return PropertyListFetcher.convertToBoolean(values.get(key));
	}

	public int getInt(String key) {
		return PropertyListFetcher.convertToInt(values.get(key));
	}

	public long getLong(String key) {
		return PropertyListFetcher.convertToLong(values.get(key));
	}

	/**
	 * @return the string, or null if none was saved
	 */
	public String getString(String key) {
		return getString(key, true);
	}

	/**
	 * @param nullIfMissing kept for callers; a missing string is always null
	 */
	public String getString(String key, boolean nullIfMissing) {
		Object value = values.get(key);
		return value == null ? null : value.toString();
	}

	/**
	 * @return the date, or null if none was saved
	 */
	public Date getDate(String key) {
		return PropertyListFetcher.convertToDate(values.get(key));
	}

	/**
	 * @return the bytes, or null if none were saved
	 */
	public byte[] getData(String key) {
		return getData(key, true);
	}

	/**
	 * @param nullIfMissing kept for callers; missing data is always null
	 */
	public byte[] getData(String key, boolean nullIfMissing) {
		Object value = values.get(key);
		return value instanceof byte[] ? (byte[]) value : null;
	}

	/**
	 * @return the object, or null if none was saved
	 */
	public PLSavable getObject(String key) throws StateSaverException {
		Object value = values.get(key);
		return value == null ? null : decode(value);
	}

	/**
	 * @return the vector, or an empty one if none was saved
	 */
	public Vector getVector(String key) throws StateSaverException {
		return getVector(key, false);
	}

	/**
	 * @param nullIfMissing whether a missing vector gives null rather than an empty one
	 */
	public Vector getVector(String key, boolean nullIfMissing) throws StateSaverException {
		Object value = values.get(key);
		if (value == null)
			return nullIfMissing ? null : new Vector();
		if (!(value instanceof Vector))
			throw new StateSaverException("Not a vector: " + key);
		return (Vector) decodeValue(value);
	}
}
