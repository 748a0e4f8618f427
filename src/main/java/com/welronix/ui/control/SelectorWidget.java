/*
 * A button that cycles through a fixed list of string items and shows the selected item as its
 * title. Every constructor ends in the array constructor, which starts from the item at the given
 * index and then sizes the widget. Each click moves to the next item, wrapping at the end, calls
 * the button's own click and then tells every registered listener the new index. Sizing measures
 * every item so the widget keeps one size as the title changes.
 */
package com.welronix.ui.control;

import java.util.Vector;

public class SelectorWidget extends Button {
	
	public static interface Listener {
		public void valueChanged(SelectorWidget widget, int newValue);
	}
	
	private String[] items;
	private int selectedItem;
	
	private Vector listeners;
	
	public SelectorWidget(Vector items) {
		this(items, null);
	}
	
	public SelectorWidget(Vector items, String id) {
		this(items, id, 0);
	}
	
	public SelectorWidget(Vector items, String id, int selectedIndex) {
		this(convertToArray(items), id, selectedIndex);
	}
	
	public SelectorWidget(String[] items, String id, int selectedIndex) {
		// The initial title is read straight from the array, so an index outside the array or an
		// empty array throws here.
		super(items[selectedIndex], id);
		listeners = new Vector();
		this.items = items;
		this.selectedItem = selectedIndex;
		sizeToFit();
	}
	
	private static String[] convertToArray(Vector vector) {
		String[] array = new String[vector.size()];
		vector.copyInto(array);
		return array;
	}
	
	public void addChangeListener(Listener listener) {
		if (listener != null)
			listeners.addElement(listener);
	}
	
	public boolean click() {
		// The index wraps to zero after the last item, e.g. with 3 items index 2 becomes (2+1)%3 =
		// 0.
		setSelectedItemIndex((selectedItem + 1) % getItemCount());
		super.click();
		
		int count = listeners.size();
		for (int i = 0; i < count; i++) {
			Listener listener = (Listener)listeners.elementAt(i);
			// Listeners run in the order they were added, after the title has already changed.
			listener.valueChanged(this, selectedItem);
		}
		
		return true;
	}
	
	public String getItem(int index) {
		return items[index];
	}
	
	public int getItemCount() {
		return items.length;
	}
	
	public String getSelectedItem() {
		return getItem(selectedItem);
	}
	
	public int getSelectedItemIndex() {
		return selectedItem;
	}
	
	public void removeChangeListener(Listener listener) {
		listeners.removeElement(listener);
	}
	
	public void setSelectedItemIndex(int selectedIndex) {
		selectedItem = selectedIndex;
		// We need to set the title
		setTitle(getItem(selectedItem));
	}
	
	protected void sizeToFitText() {
		// Returns without sizing while the items field is still unassigned, which is the case
		// until the constructor's field assignments have run.
		if (items == null)
			return;
		float width = Float.NEGATIVE_INFINITY;
		float height = Float.NEGATIVE_INFINITY;

		for (int i = 0, length = getItemCount(); i < length; i++) {
			// Each item is set as the title in turn so that the button's own text sizing can
			// measure it.
			setTitle(getItem(i));
			super.sizeToFitText();
			float itemWidth = getWidthf(), itemHeight = getHeightf();
			width = (itemWidth > width) ? itemWidth : width;
			height = (itemHeight > height) ? itemHeight : height;
		}

		// Set title back to what it should be
		setTitle(getItem(selectedItem));
		// With no items, or with no measured size above zero, the widget falls back to sizing the
		// restored title alone.
		if (width > 0 && height > 0) {
			setSize(width, height);
		} else {
			super.sizeToFitText();
		}
	}
}
