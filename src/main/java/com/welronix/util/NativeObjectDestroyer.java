package com.welronix.util;

/**
 * Frees a native object once the Java object that owned it is gone; see
 * NativeObjectDestructionReference.
 */
public interface NativeObjectDestroyer {
	void destroy(long nativeObject);
}
