/*
 * Writes a dictionary with PropertyListWriter and reads it back through a PropertyList subclass,
 * and parses an XML list. It checks that the makeHashtableOfCapacity hook builds every dictionary,
 * nested ones included, and that value types survive the trip, with integers and reals kept apart.
 */
package com.welronix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PropertyListTest {
	/**
	 * A type of its own, so a test can tell which dictionaries the hook made.
	 */
	static class Dictionary extends PropertyList.DeferredLoadHashtable {
		Dictionary(int capacity) {
			super(capacity);
		}
	}

	/** Like Layout's list, which needs every dictionary to be its own type. */
	static class OwnDictionaries extends PropertyList {
		OwnDictionaries(byte[] data) throws java.io.IOException {
			// The whole array is given as the data length.
			super(data, data.length, true);
		}

		/**
		 * The hook is used for each dictionary in the list, the root as well as nested ones.
		 */
		protected Hashtable makeHashtableOfCapacity(int count) {
			return new Dictionary(count);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void writtenListReadsBack() throws Exception {
		Hashtable inner = new Hashtable();
		inner.put("read", Boolean.TRUE);
		Vector list = new Vector();
		list.add(inner);
		// 2^40 is too large for an int and must come back as a Long.
		list.add(Long.valueOf(1L << 40));
		Hashtable root = new Hashtable();
		root.put("items", list);
		root.put("count", Integer.valueOf(3));
		root.put("scale", Double.valueOf(3));
		root.put("date", new Date(1234567000L));
		root.put("data", new byte[] { 1, 2, 3 });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PropertyListWriter.writeObjectToStream(root, out);

		Hashtable read = (Hashtable) new OwnDictionaries(out.toByteArray()).getRootObject();
		// The root dictionary also comes from the hook.
		assertTrue(read instanceof Dictionary);
		Vector items = (Vector) read.get("items");
		assertTrue(items.get(0) instanceof Dictionary);
		assertEquals(Boolean.TRUE, ((Hashtable) items.get(0)).get("read"));
		assertEquals(Long.valueOf(1L << 40), items.get(1));
		// Integers and reals stay apart: the fetcher builds Int or Float geometry from them.
		assertEquals(Integer.valueOf(3), read.get("count"));
		// Written from a Double, it stays a Double even though its value 3 is whole.
		assertEquals(Double.valueOf(3), read.get("scale"));
		assertEquals(new Date(1234567000L), read.get("date"));
		// Dates and byte arrays keep their value through the round trip.
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) read.get("data"));
	}

	@Test
	public void xmlListsKeepIntegersAndRealsApart() throws Exception {
		// The engine's data files are XML; PropertyListFetcher makes Float geometry of reals only.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
				+ "<key>position</key><dict><key>x</key><real>0.5</real><key>y</key><integer>1</integer></dict>"
				+ "<key>wraps</key><true/></dict></plist>";
		// The stream constructor reads the XML form.
		Hashtable root = (Hashtable) new PropertyList(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getRootObject();
		Hashtable position = (Hashtable) root.get("position");
		assertEquals(Double.valueOf(0.5), position.get("x"));
		assertEquals(Integer.valueOf(1), position.get("y"));
		assertEquals(Boolean.TRUE, root.get("wraps"));
	}
}
