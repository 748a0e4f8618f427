/*
 * Checks that a value held only by the table leaves it after garbage collection, while a value
 * still referenced elsewhere stays, through both get and elements.
 */
package com.welronix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeakHashtableTest {
	@Test
	public void valuesNoLongerUsedDropOut() throws Exception {
		WeakHashtable<String, Object> cache = new WeakHashtable<String, Object>();
		Object kept = new Object();
		// Keys are built afresh, as Image builds its cache names.
		cache.put(new String("kept"), kept);
		cache.put(new String("dropped"), new Object());
		// One System.gc() is not guaranteed to collect, so this tries up to 20 times, 10 ms apart,
		// and stops as soon as the entry is gone.
		for (int i = 0; i < 20 && cache.get("dropped") != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		assertNull(cache.get("dropped"));
		assertEquals(kept, cache.get("kept"));
		java.util.Enumeration<Object> e = cache.elements();
		assertEquals(kept, e.nextElement());
		// The collected entry must not show up in the enumeration either.
		assertFalse(e.hasMoreElements());
	}
}
