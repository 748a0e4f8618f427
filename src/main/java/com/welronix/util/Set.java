/*
 * Wraps a HashSet, so membership follows equals and hashCode; adding a duplicate or removing an
 * absent object leaves the set unchanged.
 */
package com.welronix.util;

import java.util.HashSet;

/**
 * A set of objects, compared with equals.
 */
public class Set {
	private final HashSet<Object> elements = new HashSet<Object>();

	public void add(Object o) {
		elements.add(o);
	}

	public boolean contains(Object o) {
		return elements.contains(o);
	}

	public void remove(Object o) {
		elements.remove(o);
	}

	public int size() {
		return elements.size();
	}
}
