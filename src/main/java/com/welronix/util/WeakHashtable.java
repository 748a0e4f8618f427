package com.welronix.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A table whose values, not keys, are held weakly: an entry goes away once
 * nothing else refers to its value.
 */
public class WeakHashtable<K, V> {
	private final Hashtable<K, Entry<K, V>> table = new Hashtable<K, Entry<K, V>>();
	private final ReferenceQueue<V> cleared = new ReferenceQueue<V>();

	private static class Entry<K, V> extends WeakReference<V> {
		final K key;

		Entry(K key, V value, ReferenceQueue<V> queue) {
			super(value, queue);
			this.key = key;
		}
	}

	public synchronized V get(Object key) {
		Entry<K, V> e = table.get(key);
		return e == null ? null : e.get();
	}

	/**
	 * @return the value key had before, or null
	 */
	public synchronized V put(K key, V value) {
		removeCleared();
		Entry<K, V> old = table.put(key, new Entry<K, V>(key, value, cleared));
		return old == null ? null : old.get();
	}

	/**
	 * @return the values still held, as they are now
	 */
	public synchronized Enumeration<V> elements() {
		removeCleared();
		Vector<V> values = new Vector<V>(table.size());
		for (Entry<K, V> e : table.values()) {
			V v = e.get();
			if (v != null)
				values.addElement(v);
		}
		return values.elements();
	}

	@SuppressWarnings("unchecked")
	private void removeCleared() {
		Entry<K, V> e;
		while ((e = (Entry<K, V>) cleared.poll()) != null) {
			// The key may have been given a new value since.
			if (table.get(e.key) == e)
				table.remove(e.key);
		}
	}
}
