package com.welronix.marketingsauron.concreteads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.welronix.marketingsauron.MarketingService;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.StringFetcher;
import com.welronix.ui.Director;

/**
 * Full-screen activity hosting a MarketingWebView, either one handed in or a new one loading the
 * intent's URL. Callers match its result by ACTIVITY_REQUEST_CODE_FINISHED.
 */
public class InternalWebViewActivity extends Activity
{
	/**
	 * Request code used when starting this activity; it is reported back
	 * once the activity has finished.
	 */
	public static final int ACTIVITY_REQUEST_CODE_FINISHED = 211586686;
	
	/**
	 * Static hand-off: set just before the activity starts and cleared in onCreate, so each
	 * handed-in view is used by one creation only.
	 */
	private static MarketingWebView viewToUseOnCreation;
	
	private FrameLayout layout;
	private MarketingWebView webView;
	private ProgressBar loadingIndicator;
	
	
	private MarketingWebView.Delegate webViewDelegate = new MarketingWebView.Delegate() 
	{

		// Offers retry, which reloads, or close, which only dismisses the dialog and leaves the
		// activity open. Without a StringFetcher the key names themselves are shown.
		public void webViewDidFailLoadWithError(MarketingWebView mawv, int errorCode, String description,
				String url)
		{
			setLoadIndicatorVisible(false);
			
			StringFetcher strings = MarketingService.getStringFetcher();
			String title = strings != null ? strings.getString("CSMarketingInteralWebViewFailTitle") : "CSMarketingInteralWebViewFailTitle";
			String closeString = strings != null ? strings.getString("CSMarketingCancel") : "CSMarketingCancel";
			String retryString = strings != null ? strings.getString("CSMarketingRetry") : "CSMarketingRetry";
			
			new AlertDialog.Builder(InternalWebViewActivity.this)
				.setTitle(title)
				.setMessage(description)
				.setPositiveButton(retryString, new DialogInterface.OnClickListener() 
				{
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                        webView.reload();
                    }
                })
                .setNeutralButton(closeString, new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                        // dismiss 
                    }
                })
                .setCancelable(true)
                .create()
                .show();
		}

		public void webViewDidFinishLoad(MarketingWebView mawv)
		{
			setLoadIndicatorVisible(false);
		}

		// Finishing returns to the caller's activity-result listener, which AdView uses to report
		// the interstitial closed.
		public void webViewDidReceiveCloseAction(MarketingWebView mawv)
		{
			// close the activity
			finish();
		}
		
		public void webViewDidStartLoad(MarketingWebView mawv)
		{
			setLoadIndicatorVisible(true);
		}

		public boolean webViewShouldOpenExternalURL(MarketingWebView mawv, String url)
		{
			return true;
		}

		public boolean webViewShouldOpenInternalURL(MarketingWebView mawv, String url)
		{
			mawv.loadUrl(url);
			
			// the above will have caused the content to be updated
			return false; // and now we don't need to handle it
		}

		public boolean webViewShouldStartLoadOfURL(MarketingWebView mawv, String url)
		{
			return true;
		}

	};
	
	
	/**
	 * Callable from any thread. The indicator counts as visible exactly when it is attached to
	 * layout, so repeating the same value does nothing.
	 */
	private void setLoadIndicatorVisible(final boolean visible)
	{
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() 
			{
				public void run()
				{
					boolean isVisible = loadingIndicator.getParent() != null;
					if (isVisible != visible)
					{
						if (visible)
						{
							FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(120, 120, Gravity.CENTER);
							layout.addView(loadingIndicator, lp);
						}
						else
						{
							layout.removeView(loadingIndicator);
						}
					}
				}
			});
	}
	
	
	/** 
	 * Requests that the Marketing service present an internal web view showing the given web view. 
	 * Equivalent to calling starActivityForResult() with the appropriate creation parameters
	 * initialized.
	 * 
	 * @param webViewToUseInInternalWebViewActivity
	 */
	public static void showInternalWebView(MarketingWebView webViewToUseInInternalWebViewActivity)
	{
		viewToUseOnCreation = webViewToUseInInternalWebViewActivity;
		
		ConcreteApplication app = ConcreteApplication.getConcreteApplication();
		app.startActivityForResult(new Intent(app.getApplicationContext(), InternalWebViewActivity.class), 
				ACTIVITY_REQUEST_CODE_FINISHED);
	}
	
	
	/** 
	 * Requests that the Marketing service present an internal web view for the given url. 
	 * Equivalent to calling starActivityForResult() with the appropriate creation parameters
	 * initialized.
	 * 
	 * @param url
	 */
	public static void showInternalWebView(String url)
	{
		// in case there was a previously set web view lets null it out here since it wont be used in the intent
		viewToUseOnCreation = null;
		
		ConcreteApplication app = ConcreteApplication.getConcreteApplication();
		app.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url), app.getApplicationContext(), InternalWebViewActivity.class),
				ACTIVITY_REQUEST_CODE_FINISHED);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme is set before super.onCreate so that it applies to the window being created.
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);
		
		// Locks orientation to the app's screen shape; a square screen counts as landscape.
		boolean isLandscape = Director.screenSize.width >= Director.screenSize.height;
		if (isLandscape)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		layout = new FrameLayout(this);
		
		if (viewToUseOnCreation != null)
		{
			webView = viewToUseOnCreation;
			webView.setDelegate(webViewDelegate);
			// Cleared so that a later URL-based start cannot reuse this view.
			viewToUseOnCreation = null;
		}
		else
		{
			webView = new MarketingWebView();
			webView.setDelegate(webViewDelegate);
			String url = getIntent().getDataString();
			webView.loadUrl(url);
		}
		
		setContentView(layout);
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		loadingIndicator = new ProgressBar(this);
		loadingIndicator.setIndeterminate(true);
		
		layout.addView(webView, layoutParams);
		
		// A handed-in view may already be loading, with its start event fired before this delegate
		// was set, so the indicator is shown here.
		if (webView.isLoading())
			setLoadIndicatorVisible(true);
	}
}
