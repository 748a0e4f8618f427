/*
 * Adapts a JtAdView banner to the BannerAdAdapter contract. The constructor reads the publisher,
 * site and spot aliases from the parameters. Only when all three are present does it build widget
 * settings with a fixed banner size, a zero refresh period, the app's identity and optional
 * profile fields; otherwise settings stays null and loadAd reports a failure. loadAd creates a
 * JtAdView subclass that can draw and measure at half scale, requests an ad, and registers this
 * object as listener, whose callbacks map to loadedAd, failedToLoadAd, adClicked and modal view
 * events. loadFreshBannerAd reuses the view once it exists, and unloadAd drops it.
 */
package com.welronix.marketingsauron.ads.adapters;

import android.graphics.Canvas;
import android.view.View;
import android.widget.RelativeLayout;

import com.welronix.marketingsauron.MarketingService;
import com.welronix.marketingsauron.UserInfoHelper;
import com.welronix.marketingsauron.ads.AdPoint;
import com.welronix.marketingsauron.ads.BannerAdAdapter;
import com.welronix.marketingsauron.ads.BannerAdPoint;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.PropertyListFetcher;
import com.welronix.ui.Director;
import com.welronix.util.Size;
import com.jumptap.adtag.JtAdView;
import com.jumptap.adtag.JtAdViewListener;
import com.jumptap.adtag.JtAdWidgetSettings;
import com.jumptap.adtag.JtAdWidgetSettingsFactory;
import com.jumptap.adtag.utils.JtException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class JumptapAdapter extends BannerAdAdapter implements JtAdViewListener {
    /**
     * Null until loadAd manages to create the view, and null again after unloadAd; getView returns
     * it as is.
     */
    JtAdView adView;
    private JtAdWidgetSettings settings;
    /**
     * Read by the draw and measure overrides of the anonymous view created in loadAd.
     */
    boolean scaleDown;

    protected JumptapAdapter(Map<?, ?> parameters, AdPoint adPoint) {
        super(parameters, adPoint);
        String publisherAlias = PropertyListFetcher.convertToString(parameters
                .get("publisherAlias"));
        String siteAlias = PropertyListFetcher.convertToString(parameters.get("siteAlias"));
        String spotAlias = PropertyListFetcher.convertToString(parameters.get("spotAlias"));
        if (publisherAlias == null || siteAlias == null || spotAlias == null) {
            return;
        }

        settings = JtAdWidgetSettingsFactory.createWidgetSettings();
        settings.setPublisherId(publisherAlias);
        settings.setSpotId(spotAlias);
        settings.setSiteId(siteAlias);
        // With a zero period, ads here are requested through explicit refreshAd calls in loadAd
        // and loadFreshBannerAd.
        settings.setRefreshPeriod(0);
        settings.setApplicationId(ConcreteApplication.getConcreteApplication().getClass()
                .getPackage().getName());
        settings.setApplicationVersion(ConcreteApplication.getConcreteApplication()
                .getVersionName());

        Size size = PropertyListFetcher.convertToSize(parameters.get("adSize"), null);
        // An adSize parameter, when present, takes priority over the ad point's maximum banner
        // width in the scaleDown test.
        int desiredWidth = size != null ? size.getWidth() : ((BannerAdPoint) adPoint)
                .getMaxBannerSize().getWidth();
        // On 2.0-density screens narrower than 960 pixels the banner is drawn at half size
        float density = ConcreteApplication.getConcreteApplication().getResources()
                .getDisplayMetrics().density;
        // For example, density 2.0 with desiredWidth 640 sets scaleDown and picks 480 by 75, so
        // the view is measured at 480 by 75 while its content is drawn at half scale. Density 1.5
        // on a 1280-wide screen also gets 480 by 75, but without scaling.
        scaleDown = (density == 2.0f && desiredWidth < 960);
        if (density == 2.0f || Director.screenSize.width == 1280) {
            settings.setWidth(480);
            settings.setHeight(75);
        } else {
            settings.setWidth(320);
            settings.setHeight(50);
        }

        // Only the first two letters of the language code are sent
        if (UserInfoHelper.getLanguageCode() != null) {
            String languageCode = UserInfoHelper.getLanguageCode();
            settings.setLanguage(languageCode.length() > 2 ? languageCode.substring(0, 2)
                    : languageCode);
        }

        if (UserInfoHelper.getGender() != null) {
            // Any gender other than "male", compared case-insensitively, is sent as "f".
            if (UserInfoHelper.getGender().toLowerCase().equals("male"))
                settings.setGender("m");
            else
                settings.setGender("f");
        }

        if (UserInfoHelper.getBirthday() != null) {
            DateFormat format = new SimpleDateFormat("MM/dd/yyyy");
            Date date = null;
            try {
                // An unparseable birthday is ignored, and no age is sent.
                date = format.parse(UserInfoHelper.getBirthday());
            } catch (ParseException e) {
                // Do nothing
            }
            if (date != null)
                settings.setAge(String.valueOf(getAge(date)));
        }
    }

    /**
     * Returns whole years from the birthday to now. It takes the year difference and subtracts one
     * if this year's birthday is still ahead, comparing the month and then the day of the month.
     * For example, a birthday in month 9, a current month of 4 and a year difference of 30 give
     * 29.
     */
    private static int getAge(Date birthday) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(birthday);
        Calendar now = Calendar.getInstance();

        int age = now.get(Calendar.YEAR) - cal.get(Calendar.YEAR);
        if (cal.get(Calendar.MONTH) > now.get(Calendar.MONTH)
                || (cal.get(Calendar.MONTH) == now.get(Calendar.MONTH) && cal.get(Calendar.DATE) > now
                        .get(Calendar.DATE)))
            age--;
        return age;
    }

    @Override
    protected String getType() {
        return "JumpTap";
    }

    @Override
    protected View getView() {
        return adView;
    }

    @Override
    protected void loadAd() {
        // settings is null when any alias parameter was missing in the constructor.
        if (settings == null)
            failedToLoadAd(new RuntimeException("Publisher, site, or spot not defined"));
        else {
            try {
                adView = new JtAdView(ConcreteApplication.getConcreteApplication(), settings) {
                    boolean measured = false;

                    @Override
                    public void dispatchDraw(Canvas canvas) {
                        canvas.save();
                        if (scaleDown)
                            canvas.scale(.5f, .5f);
                        super.dispatchDraw(canvas);
                        canvas.restore();
                    }

                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        if (scaleDown) {
                            // The SDK's own measurement runs only on the first pass. Every pass
                            // then reports the configured settings size.
                            if (!measured)
                                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                            measured = true;
                            setMeasuredDimension(settings.getWidth(), settings.getHeight());
                        } else
                            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                };
                // Start with zero-sized layout params
                adView.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
                // The listener is attached only after refreshAd returns without a JtException. On
                // that exception the failure is reported and no listener is set.
                adView.refreshAd();
            } catch (JtException e) {
                failedToLoadAd(e);
                return;
            }
            adView.setAdViewListener(this);
        }
    }

    @Override
    protected void loadFreshBannerAd() {
        // Builds the view on first use; otherwise it asks the existing view for a new ad.
        if (adView == null)
            loadAd();
        else
            adView.refreshAd();
    }

    @Override
    public void onAdError(JtAdView view, int widgetId, int errorCode) {
        // widgetId and errorCode are not passed on; the failure carries only a fixed message.
        failedToLoadAd("Network error while trying to load ad");
    }

    @Override
    public void onBannerClicked(JtAdView view, int widgetId) {
        adClicked();
    }

    @Override
    public void onBeginAdInteraction(JtAdView view, int widgetId) {
        // The start of an interaction counts as a click and opens a modal cycle, which
        // onEndAdInteraction closes.
        adClicked();
        willShowModalView();
        didShowModalView();
    }

    @Override
    public void onContract(JtAdView view, int widgetId) {
        // The expand, contract, focus, hide, dismissal and activity callbacks only write to the
        // log.
        MarketingService.logV("Jumptap contracted");
    }

    @Override
    public void onEndAdInteraction(JtAdView view, int widgetId) {
        willHideModalView();
        didHideModalView();
    }

    @Override
    public void onExpand(JtAdView view, int widgetId) {
        MarketingService.logV("Jumptap expanded");
    }

    @Override
    public void onFocusChange(JtAdView view, int widgetId, boolean hasFocus) {
        MarketingService.logV("Jumptap focus changed");
    }

    @Override
    public void onHide(JtAdView view, int widgetId) {
        MarketingService.logV("Jumptap hidden");
    }

    @Override
    public void onInterstitialDismissed(JtAdView view, int widgetId) {
        MarketingService.logV("Jumptap interstitial dismissed");
    }

    @Override
    public void onLaunchActivity(JtAdView view, int widgetId) {
        MarketingService.logV("Jumptap launched activity");
    }

    @Override
    public void onNewAd(JtAdView view, int widgetId, String adInfo) {
        loadedAd();
    }

    @Override
    public void onNoAdFound(JtAdView view, int widgetId) {
        failedToLoadAd("No ads are available");
    }

    @Override
    public void onReturnFromActivity(JtAdView view, int widgetId) {
        MarketingService.logV("Jumptap returned from activity");
    }

    @Override
    protected void unloadAd() {
        // Only the reference is dropped. The next loadFreshBannerAd then builds a new view through
        // loadAd.
        adView = null;
    }

}
