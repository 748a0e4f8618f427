/*
 * A Vector whose enumerators keep working while the vector changes. Each enumerator reads the
 * vector directly until the first mutating call. That call gives every live enumerator a copy
 * taken before the change and clears the active list. Enumerators come from a static pool shared
 * by all instances. objectEnumerator and reverseObjectEnumerator take one from the pool and
 * register it as active. finishEnumeration unregisters it and returns it to the pool, and until it
 * is called, each mutation keeps copying the vector.
 */
package com.welronix.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public class IterableVector extends Vector {
	public static interface Enumerator extends Enumeration {
		/**
		 * If this Enumerator is still live (i.e. hasn't become stale due to a modification of
		 * the array), finishes the iteration so that the array can no longer be modified. This
		 * method should always be called once enumeration is complete.
		 */
		void finishEnumeration();
		
		void remove();
	}
	
	/**
	 * Pool of finished enumerators that can be reused. More are
	 * allocated when the pool is empty.
	 */
	private static final Vector availableEnumerators=new Vector();
	
	/**
	 * Enumerators still reading this vector directly. While this list is nonempty, every mutator
	 * first hands them a snapshot.
	 */
	private Vector activeEnumerators;
	
	private static class EnumeratorImplementation implements Enumerator {
		Vector arrayToEnumerate;
		int increment; // -1 for reverse, +1 for forward
		int nextIndex;
		Object lastObject;
		IterableVector originalArray;
		/**
		 * Offset into originalArray for forward removals. Each forward remove() deletes an element
		 * before the cursor, so later original positions sit one lower than in the snapshot.
		 */
		int indexAdjust;
		
		/**
		 * Drops the vector and element references so a pooled enumerator keeps nothing alive. The
		 * enumerator must not be used after this.
		 */
		private void recycle() {
			originalArray=null;
			arrayToEnumerate=null;
			lastObject=null;
			
			// Add this enumerator back to the list of recyclable ones.
			synchronized (availableEnumerators) {
				availableEnumerators.addElement(this);
			}
		}
		
		private void setEnumeratedArray(Vector newArray) {
			arrayToEnumerate=newArray;
		}
		
		public void finishEnumeration() {
			// If arrayToEnumerate == originalArray then this iteration has not been invalidated,
			// so we need to remove it from the active enumerators list.
			if (arrayToEnumerate == originalArray)
				originalArray.removeEnumerator(this);
			recycle();
		}

		public boolean hasMoreElements() {
			return nextIndex >= 0 && nextIndex < arrayToEnumerate.size();
		}

		public Object nextElement() {
			if (nextIndex < 0 || nextIndex >= arrayToEnumerate.size()) {
				throw new NoSuchElementException("You iterated off the end of an array.");
			}
			// Kept so remove() can delete the element just returned.
			lastObject = arrayToEnumerate.elementAt(nextIndex);
			nextIndex += increment;
			return lastObject;
		}

		/**
		 * In reverse, the cursor starts at the last index. On an empty vector that is -1, so
		 * hasMoreElements is false at once.
		 */
		public void reinit(IterableVector vector, boolean reverse) {
			originalArray=vector;
			arrayToEnumerate=vector;
			
			if (reverse) {
				nextIndex = arrayToEnumerate.size() - 1;
				increment = -1;
			} else {
				nextIndex=0;
				increment=1;
			}
		}

		public void remove() {
			// Example: forward over [a,b,c]. After a is returned, nextIndex is 1, so index 1-1+0=0
			// is removed and the enumerator switches to the snapshot. After b is returned,
			// nextIndex is 2 and indexAdjust is -1, so index 0 is removed again, which is where b
			// now is. In reverse, removals fall after the cursor and need no adjustment.
			originalArray.removeElementAt(lastObject, nextIndex - increment + indexAdjust);
			if (increment > 0)
				indexAdjust--;
		}
	}

	public IterableVector() {
		super();
		activeEnumerators=new Vector();
	}
	
	public IterableVector(int size) {
		super(size);
		activeEnumerators=new Vector();
	}

	public IterableVector(Vector vector) {
		this(vector.size());
		int size=vector.size();
		for (int i=0; i < size; i++) {
			addElement(vector.elementAt(i));
		}
	}
	
	private EnumeratorImplementation getOrMakeEnumerator() {
		EnumeratorImplementation result=null;

		synchronized (availableEnumerators) {
			int size=availableEnumerators.size();
			if (size > 0) {
				result=(EnumeratorImplementation)availableEnumerators
						.elementAt(size - 1);
				availableEnumerators.removeElementAt(size - 1);
			}
		}
		if (result==null) {
			result=new EnumeratorImplementation();
		}
		activeEnumerators.addElement(result);
		return result;
	}
	
	private void invalidateEnumerators() {
		// The clone copies the contents before the mutation happens, so existing enumerators keep
		// seeing the old elements.
		Vector copy=(Vector)clone();
		int size=activeEnumerators.size();
		for (int i=0; i < size; ++i) {
			((EnumeratorImplementation)activeEnumerators.elementAt(i))
					.setEnumeratedArray(copy);
		}
		// Cleared so that later mutations skip copying until a new enumerator is made.
		activeEnumerators.removeAllElements();
	}

	private void removeEnumerator(EnumeratorImplementation enumerator) {
		activeEnumerators.removeElement(enumerator);
	}

	public void addElement(Object obj) {
		if (activeEnumerators.size() != 0)
			invalidateEnumerators();
		super.addElement(obj);
	}

	public Enumeration elements() {
		return objectEnumerator();
	}

	public void insertElementAt(Object element, int index) {
		if (activeEnumerators.size() != 0)
			invalidateEnumerators();
		super.insertElementAt(element, index);
	}

	public Enumerator objectEnumerator() {
		EnumeratorImplementation result=getOrMakeEnumerator();
		result.reinit(this, false);
		return result;
	}

	/**
	 * Goes through setSize so live enumerators get a snapshot before the vector is emptied.
	 */
	public void removeAllElements() {
		setSize(0);
	}

	public boolean removeElement(Object obj) {
		if (activeEnumerators.size() != 0)
			invalidateEnumerators();
		return super.removeElement(obj);
	}

	public void removeElementAt(int index) {
		if (activeEnumerators.size() != 0)
			invalidateEnumerators();
		super.removeElementAt(index);
	}

	/**
	 * Removes obj at index if that slot still holds it, comparing null by identity and others with
	 * equals. Otherwise it removes the first equal element, since an enumerator's index may no
	 * longer match the vector.
	 */
	public void removeElementAt(Object obj, int index) {
		if (activeEnumerators.size() != 0)
			invalidateEnumerators();
		if (index >= 0 && index < size()
				&& (obj == null ? elementAt(index) == null : obj.equals(elementAt(index))))
			super.removeElementAt(index);
		else
			removeElement(obj);
	}

	public Enumerator reverseObjectEnumerator() {
		EnumeratorImplementation result=getOrMakeEnumerator();
		result.reinit(this, true);
		return result;
	}

	public void setElementAt(Object obj, int index) {
		if (activeEnumerators.size() != 0)
			invalidateEnumerators();
		super.setElementAt(obj, index);
	}

	public void setSize(int newSize) {
		if (activeEnumerators.size() != 0)
			invalidateEnumerators();
		super.setSize(newSize);
	}
}
