package com.welronix.system.saving;

/**
 * Saved state could not be read back.
 */
public class StateSaverException extends Exception {
	public StateSaverException() {
	}

	public StateSaverException(String message) {
		super(message);
	}
}
