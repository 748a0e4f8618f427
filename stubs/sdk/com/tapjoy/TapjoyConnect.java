/*
 * Stand-in for the Tapjoy SDK's TapjoyConnect: the connection to Tapjoy, whose network always has a
 * display ad. getDisplayAd answers on the Android UI thread with an empty view of the banner size
 * (twice as large when shouldDoubleBannerAds is set). requestTapjoyConnect keeps the context for the
 * views; the app id and secret key go nowhere. The offer wall has no offers here: showOffers shows
 * nothing, so no coins are ever earned from it.
 */
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class TapjoyConnect {
	public static boolean shouldDoubleBannerAds;

	private static TapjoyConnect instance;

	private Context context;
	private String bannerAdSize = TapjoyDisplayAdSize.TJC_AD_BANNERSIZE_320X50;

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		getTapjoyConnectInstance().context = context;
	}

	public static synchronized TapjoyConnect getTapjoyConnectInstance() {
		if (instance == null)
			instance = new TapjoyConnect();
		return instance;
	}

	public void setBannerAdSize(String size) {
		bannerAdSize = size;
	}

	public void showOffers() {
	}

	public void getDisplayAd(final TapjoyDisplayAdNotifier notifier) {
		String[] size = bannerAdSize.split("x");
		final int scale = shouldDoubleBannerAds ? 2 : 1;
		final int width = Integer.parseInt(size[0]) * scale;
		final int height = Integer.parseInt(size[1]) * scale;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				View view = new View(context);
				view.setMinimumWidth(width);
				view.setMinimumHeight(height);
				notifier.getDisplayAdResponse(view);
			}
		});
	}
}
