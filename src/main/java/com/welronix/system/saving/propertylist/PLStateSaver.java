package com.welronix.system.saving.propertylist;

import com.welronix.util.PropertyListWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Archives a graph of PLSavable objects as a property list. Each object
 * becomes a dictionary holding its class name under "class" and the values
 * its saveState set under "values"; a PLSavable value is archived the same
 * way, a Vector as an array of its archived elements. A null value is left out.
 */
public class PLStateSaver {
	static final String CLASS_KEY = "class", VALUES_KEY = "values";

	private final Hashtable<String, Object> values = new Hashtable<String, Object>();

	private PLStateSaver() {
	}

	/**
	 * @return the property-list bytes of root and all it saves, for
	 *         PLStateLoader.decodeObjectWithData
	 */
	public static byte[] encodedDataWithRootObject(PLSavable root) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			PropertyListWriter.writeObjectToStream(encode(root), out);
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot archive " + root + ": " + e.getMessage(), e);
		}
		return out.toByteArray();
	}

	private static Hashtable<String, Object> encode(PLSavable object) {
		PLStateSaver saver = new PLStateSaver();
		object.saveState(saver);
		Hashtable<String, Object> record = new Hashtable<String, Object>();
		record.put(CLASS_KEY, object.getClass().getName());
		record.put(VALUES_KEY, saver.values);
		return record;
	}

	private static Vector<Object> encode(List<?> list) {
		Vector<Object> array = new Vector<Object>(list.size());
		for (Object element : list) {
			if (element instanceof PLSavable)
				array.addElement(encode((PLSavable) element));
			else if (element instanceof List)
				array.addElement(encode((List<?>) element));
			else
				array.addElement(element);
		}
		return array;
	}

	private void put(String key, Object value) {
		if (value == null)
			values.remove(key);
		else
			values.put(key, value);
	}

	public void set(String key, boolean value) {
		put(key, Boolean.valueOf(value));
	}

	public void set(String key, int value) {
		put(key, Integer.valueOf(value));
	}

	public void set(String key, long value) {
		put(key, Long.valueOf(value));
	}

	public void set(String key, String value) {
		put(key, value);
	}

	public void set(String key, byte[] value) {
		put(key, value);
	}

	public void set(String key, Date value) {
		put(key, value);
	}

	public void set(String key, PLSavable value) {
		put(key, value == null ? null : encode(value));
	}

	/**
	 * Saves the elements of vector, even when the vector is itself a PLSavable.
	 */
	public void set(String key, Vector value) {
		put(key, value == null ? null : encode(value));
	}
}
