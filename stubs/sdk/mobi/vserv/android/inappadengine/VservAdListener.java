/*
 * Stand-in for the Vserv SDK's VservAdListener: how a VservAd answers a request, on the Android UI
 * thread.
 */
package mobi.vserv.android.inappadengine;

public interface VservAdListener {
	void vservAdReceived(Object ad);

	void vservAdFailed(Object error);
}
