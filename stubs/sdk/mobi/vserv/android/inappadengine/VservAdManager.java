/*
 * Stand-in for the Vserv SDK's VservAdManager: sets the SDK up with the app's settings ("appId"). The
 * stand-in needs no setup, so the settings go nowhere.
 */
package mobi.vserv.android.inappadengine;

import android.content.Context;

import java.util.Hashtable;

public class VservAdManager {
	public VservAdManager(Context context, Hashtable<String, String> settings) {
	}
}
