package com.welronix.system;

import android.content.Intent;

/**
 * Hears the results of activities started for a result; see
 * ConcreteApplication.runOnActivityResult.
 */
public interface ActivityResultListener {
	void receivedActivityResult(int requestCode, int resultCode, Intent data);
}
