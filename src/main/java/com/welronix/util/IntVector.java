package com.welronix.util;

/**
 * A growable list of ints, with Vector's method names.
 */
public class IntVector {
	private int[] elements = new int[10];
	private int count;

	public int size() {
		return count;
	}

	/** Boxed, because Label and DialogView call intValue() on it; the other callers unbox. */
	public Integer elementAt(int index) {
		if (index >= count)
			throw new ArrayIndexOutOfBoundsException(index + " >= " + count);
		return elements[index];
	}

	public void addElement(int value) {
		insertElementAt(value, count);
	}

	/**
	 * Inserts value before the element at index; later elements move up by one.
	 */
	public void insertElementAt(int value, int index) {
		if (index > count)
			throw new ArrayIndexOutOfBoundsException(index + " > " + count);
		if (count == elements.length) {
			int[] grown = new int[count * 2];
			System.arraycopy(elements, 0, grown, 0, count);
			elements = grown;
		}
		System.arraycopy(elements, index, elements, index + 1, count - index);
		elements[index] = value;
		count++;
	}

	public void removeAllElements() {
		count = 0;
	}
}
