package com.welronix.ui;

/**
 * Makes the GLConfiguration for the device: the defaults, which suit any GLES 1 renderer.
 */
class ConfigChooser {
	static GLConfiguration create() {
		return new GLConfiguration();
	}
}
