/*
 * Stand-in for the Tapjoy SDK's TapjoyDisplayAdNotifier: how getDisplayAd answers, on the Android UI
 * thread.
 */
package com.tapjoy;

import android.view.View;

public interface TapjoyDisplayAdNotifier {
	void getDisplayAdResponse(View view);

	void getDisplayAdResponseFailed(String error);
}
