/*
 * Holds one boolean whose reads and writes both synchronize on the instance, so threads see the
 * latest value.
 */
package com.welronix.acestrafficpack_demobuynow.Menus;

public class SettableBoolean {

	private boolean bool;
	
	public SettableBoolean(boolean value) {
		bool = value;
	}
	
	public void setValue(boolean value) {
		synchronized (this) {
			bool = value;
		}
	}
	
	public boolean getValue() {
		synchronized (this) {
			return bool;
		}
	}
}
