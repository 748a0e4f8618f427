package com.welronix.util;

/**
 * Stands for a null value inside a property list, where Hashtables and
 * Vectors cannot hold null. Compared by identity with NULL.
 */
public final class Null {
	public static final Null NULL = new Null();

	private Null() {
	}

	public String toString() {
		return "null";
	}
}
