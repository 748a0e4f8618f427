/*
 * Converts a tree of Java maps, lists, strings, numbers, booleans, dates and byte arrays into
 * dd-plist objects and writes them as a binary property list. writeObjectToStream converts the
 * whole tree through toPropertyListObject, which recurses into map values and list elements,
 * before writing anything. Any other value, null included, raises an IOException during that
 * conversion, so nothing reaches the stream.
 */
package com.welronix.util;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Writes Java objects as a binary property list that PropertyList reads back:
 * Maps, Lists (such as Vector), Strings, Numbers, Booleans, Dates and byte
 * arrays. The writing is done by the dd-plist library.
 */
public class PropertyListWriter {
	public static void writeObjectToStream(Object root, OutputStream out) throws IOException {
		BinaryPropertyListWriter.write(toPropertyListObject(root), out);
		// The stream is flushed but left open for the caller to close.
		out.flush();
	}

	private static NSObject toPropertyListObject(Object o) throws IOException {
		// Keys become strings through toString, so the keys 1 and "1" land on one dictionary key.
		if (o instanceof Map) {
			NSDictionary dict = new NSDictionary();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				dict.put(e.getKey().toString(), toPropertyListObject(e.getValue()));
			return dict;
		} else if (o instanceof List) {
			List<?> list = (List<?>) o;
			NSArray array = new NSArray(list.size());
			for (int i = 0; i < list.size(); i++)
				array.setValue(i, toPropertyListObject(list.get(i)));
			return array;
		} else if (o instanceof String) {
			return new NSString((String) o);
		} else if (o instanceof Boolean) {
			return new NSNumber(((Boolean) o).booleanValue());
		} else if (o instanceof Float || o instanceof Double) {
			return new NSNumber(((Number) o).doubleValue());
		} else if (o instanceof Number) {
			return new NSNumber(((Number) o).longValue());
		} else if (o instanceof Date) {
			return new NSDate((Date) o);
		} else if (o instanceof byte[]) {
			return new NSData((byte[]) o);
		}
		throw new IOException("Cannot write " + (o == null ? "null" : o.getClass().getName()) + " to a property list");
	}
}
