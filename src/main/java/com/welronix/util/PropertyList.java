package com.welronix.util;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Reads a property list, binary or XML, into Java objects: dictionaries become
 * Hashtables made by makeHashtableOfCapacity, arrays Vectors, strings Strings,
 * integers Integers (Longs when they don't fit), reals Doubles, booleans
 * Booleans, dates Dates, data byte arrays, and null Null.NULL. The parsing is
 * done by the dd-plist library.
 */
public class PropertyList {
	/**
	 * The dictionary type of a parsed property list.
	 */
	public static class DeferredLoadHashtable extends Hashtable {
		public DeferredLoadHashtable() {
		}

		public DeferredLoadHashtable(int capacity) {
			super(capacity);
		}
	}

	private final Object rootObject;

	public PropertyList(InputStream in) throws IOException {
		this(in, true);
	}

	/**
	 * @param unflatten whether to convert the values at once. All values are
	 *            always converted while the list is read, so either gives the same result.
	 */
	public PropertyList(InputStream in, boolean unflatten) throws IOException {
		if (in == null)
			throw new IOException("No property list to read");
		rootObject = parse(in);
	}

	public PropertyList(byte[] data) throws IOException {
		this(data, data.length, true);
	}

	/**
	 * @param length the number of bytes of data that hold the list
	 */
	public PropertyList(byte[] data, int length, boolean unflatten) throws IOException {
		rootObject = parse(length == data.length ? data : Arrays.copyOf(data, length));
	}

	public Object getRootObject() {
		return rootObject;
	}

	/**
	 * Makes the Hashtable for one dictionary of the list; subclasses return their
	 * own dictionary type.
	 */
	protected Hashtable makeHashtableOfCapacity(int count) {
		return new DeferredLoadHashtable(count);
	}

	/**
	 * @param source an InputStream or a byte array
	 */
	private Object parse(Object source) throws IOException {
		try {
			return convert(source instanceof InputStream ? PropertyListParser.parse((InputStream) source)
					: PropertyListParser.parse((byte[]) source));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Illegal property list: " + e, e);
		}
	}

	@SuppressWarnings("unchecked")
	private Object convert(NSObject o) throws IOException {
		if (o instanceof NSDictionary) {
			NSDictionary dict = (NSDictionary) o;
			Hashtable table = makeHashtableOfCapacity(dict.count());
			for (Map.Entry<String, NSObject> e : dict.entrySet())
				table.put(e.getKey(), convert(e.getValue()));
			return table;
		} else if (o instanceof NSArray) {
			NSObject[] array = ((NSArray) o).getArray();
			Vector vector = new Vector(array.length);
			for (NSObject element : array)
				vector.addElement(convert(element));
			return vector;
		} else if (o instanceof NSString) {
			return ((NSString) o).getContent();
		} else if (o instanceof NSNumber) {
			NSNumber n = (NSNumber) o;
			if (n.isBoolean())
				return Boolean.valueOf(n.boolValue());
			if (n.isReal())
				return Double.valueOf(n.doubleValue());
			long l = n.longValue();
			return l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
		} else if (o instanceof NSDate) {
			return ((NSDate) o).getDate();
		} else if (o instanceof NSData) {
			return ((NSData) o).bytes();
		} else if (o == null || o.toJavaObject() == null) {
			return Null.NULL;
		}
		throw new IOException("Unsupported property list object: " + o.getClass().getName());
	}
}
