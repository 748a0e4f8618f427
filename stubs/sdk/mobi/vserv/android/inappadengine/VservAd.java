/*
 * Stand-in for the Vserv SDK's VservAd: an ad whose network always has one. Each request is answered
 * with vservAdReceived on the Android UI thread; the ad is an "image" ad whose image is an empty
 * 320x50 bitmap, with no action behind it.
 */
package mobi.vserv.android.inappadengine;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

public class VservAd {
	/** Whether tapping the ad leads somewhere; the placeholder leads nowhere. */
	public boolean hasAction;

	private final VservAdListener listener;
	private Bitmap image;

	public VservAd(VservAdListener listener) {
		this.listener = listener;
	}

	public void requestAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				image = Bitmap.createBitmap(320, 50, Bitmap.Config.ARGB_8888);
				listener.vservAdReceived(VservAd.this);
			}
		});
	}

	public String getAdType() {
		return "image";
	}

	public Object getAd() {
		return image;
	}

	public void handleAdAction() {
	}
}
