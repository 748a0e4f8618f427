/*
 * Shows one inbox item's content in an embedded web view, with a large spinner centred over it
 * while loading. The constructor subscribes to the item's content-loaded and load-failed
 * notifications, asks the item for its content, and schedules the native web view and spinner to
 * be created on the main thread. The content can arrive before or after the native web view
 * exists, so setContent runs from both places and only the later call passes its guard. Web view
 * delegate callbacks then show and hide the spinner, offer retry dialogs, and route the page's
 * close action back to the enclosing InboxView.
 */
package com.welronix.marketingsauron.inbox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ProgressBar;

import com.welronix.marketingsauron.MarketingService;
import com.welronix.marketingsauron.concreteads.MarketingWebView;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.StringFetcher;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.node.NativeViewWrapper;
import com.welronix.util.HTTPUtils;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.net.URL;
import java.util.Map;

class InboxMessageView extends View implements MarketingWebView.Delegate {
	private NativeViewWrapper webView;
	private MarketingWebView nativeWebView;
	private NativeViewWrapper spinnerView;
	private ProgressBar nativeSpinner;
	private InboxItem item;
	/**
	 * Spinner visibility most recently requested; the main-thread runnable reads it when it runs,
	 * so only the latest request takes effect.
	 */
	boolean loading;
	/**
	 * Set once by setContent so the item's content is loaded into the web view at most once.
	 */
	boolean contentDisplayed;
	byte[] content;
	String contentType;
	String charset;
	URL contentURL;
	
	/**
	 * Handler registered by name in the constructor; stores the payload, then switches to the UI
	 * thread because setContent touches the native web view.
	 */
	private void contentDidLoad(Notification notification){
		content = (byte[]) notification.getUserInfo().get("CSInboxItemContentKey");
        Map<String, String> headers = (Map<String, String>) notification.getUserInfo().get("CSInboxItemContentHeadersKey");
        String contentType = null;
        // Without headers the content type stays null and is passed to the parser along with the
        // text/html default.
        if (headers != null)
            contentType = headers.get( "content-type" );
        // Output array filled by the parser: index 0 receives the media type and index 1 the
        // charset.
        String[] typeAndCharset = new String[2];
        String defaultType = "text/html";
        String defaultCharSet = "";
        HTTPUtils.parseHTTPContentType(contentType, defaultType, defaultCharSet, typeAndCharset);
        this.contentType = typeAndCharset[0];
        this.charset = typeAndCharset[1];
        this.contentURL = (URL) notification.getUserInfo().get("CSInboxItemURLKey");
        ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable(){
			public void run() {
				setContent();
			}
        });
	}
	
	/**
	 * Stops the spinner and offers Cancel, which does nothing, or Retry, which requests the item's
	 * content again.
	 */
	private void contentDidFailToLoad(Notification notification) {
		// The spinner is hidden before the dialog so it does not keep spinning behind it.
		setSpinnerAnimating(false);
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable(){
			public void run() {
		        StringFetcher stringFetcher = MarketingService.getStringFetcher();
		        String title = getString(stringFetcher, "CSMarketingMessageLoadFailTitle");
		        String message = getString(stringFetcher, "CSMarketingMessageLoadFailDescription");
		        String neutralButton = getString(stringFetcher, "CSMarketingCancel");
		        String positiveButton = getString(stringFetcher, "CSMarketingRetry");
				new AlertDialog.Builder(ConcreteApplication.getConcreteApplication())
			    .setTitle(title)
			    .setMessage(message)
		    	.setNeutralButton(neutralButton, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {}
		    	})
			    .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			            // Retry shows the spinner again and re-requests the content; the result
			            // comes back through the same two notifications.
			            setSpinnerAnimating(true);
			            item.loadContent();
			        }
			    })
			    .create().show();
			}
		});
	}
	
	/**
	 * Without a string fetcher the key itself is returned, so the dialog shows the raw key text.
	 */
	private static String getString(StringFetcher stringFetcher, String key) {
		return (stringFetcher != null ? stringFetcher.getString(key) : key);
	}
	
	private void setContent(){
		// All four must be present: content and URL come from contentDidLoad, and nativeWebView
		// comes from the creator, which can run in either order.
		if (content != null && !contentDisplayed && nativeWebView != null && contentURL != null){
			contentDisplayed = true;
			setSpinnerAnimating(true);
			
	    	String string = null;
	
	    	try{
	    		// A null charset falls back to utf-8; an unsupported charset throws, which leaves
	    		// string null for the fallback below.
	    		string = new String(content, charset != null ? charset : "utf-8");
	    	}catch (Exception ignore){}
	
	    	// fall back to the platform charset if the declared one could not be used
	    	if (string == null) {
		    	try{
		    		string = new String(content);
		    	}catch (Exception ignore){}
	    	}
	    	
			Size contentSize = InboxView.getContentSize();
			// The inbox content size is appended as query parameters, e.g. an external form X with
			// a 300x400 size becomes X&contentWidth=300&contentHeight=400.
			String urlString = contentURL.toExternalForm() + "&contentWidth=" + contentSize.getWidth() + "&contentHeight=" + contentSize.getHeight();
	        this.nativeWebView.loadData(urlString, string, contentType, null, null);
		}
	}

	/**
	 * Flag is set immediately, but the visibility change is posted to the main thread.
	 */
	private void setSpinnerAnimating(boolean animating){
		loading = animating;
		Director.runOnMainThread(new Runnable(){
			public void run() {
				spinnerView.setVisible(loading);
			}
		});
	}
	
	public InboxMessageView(InboxItem item, Rect rect) {
		super();
		this.item = item;
		// Observers are added before loadContent so that a notification posted during that call
		// still reaches this view.
		NotificationCenter.getDefaultCenter().addObserver(this, "contentDidLoad", "CSInboxItemContentDidLoadNotification", this.item);
		NotificationCenter.getDefaultCenter().addObserver(this, "contentDidFailToLoad", "CSInboxItemContentDidFailToLoadNotification", this.item);
		this.item.loadContent();
		loading = true;
		
		// Runs when installView is called below; it loads a grey placeholder page, then calls
		// setContent in case the content has already arrived.
		webView = new NativeViewWrapper(new NativeViewWrapper.NativeViewCreator(){
			public android.view.View createView() {
				nativeWebView = new MarketingWebView();
				nativeWebView.loadData("<HTML><BODY style=\"background-color:#999\"></BODY></HTML>", "text/html", "utf-8");
				nativeWebView.setDelegate(InboxMessageView.this);
				setContent();
				return nativeWebView;
			}
		});

		spinnerView = new NativeViewWrapper(new NativeViewWrapper.NativeViewCreator() {

			@Override
			public android.view.View createView() {
				nativeSpinner = new ProgressBar(ConcreteApplication.getConcreteApplication());
				nativeSpinner.setIndeterminate(true);
				return nativeSpinner;
			}
			
		});
		
		addChild(webView);
		addChild(spinnerView);

		setRect(rect);
		
		webView.setRect(0, 0, rect.getWidth(), rect.getHeight());
		
		// The 120-pixel spinner is centred in the web view, e.g. a 480x320 rect gives dx = 180 and
		// dy = 100.
		int spinnerSize = 120; // BIG spinner
		int dx = (int)((webView.getWidth() - spinnerSize) * 0.5f);
		int dy = (int)((webView.getHeight() - spinnerSize) * 0.5f);
		spinnerView.setRect(webView.getX() + dx, webView.getY() + dy, spinnerSize, spinnerSize);
		
		// Native views are installed on the main thread, which is also where the creators above
		// run.
		Director.runOnMainThread(new Runnable() {
			public void run() {
				webView.installView();
				spinnerView.installView();
			}
		});
	}
	
	/**
	 * Removes both native views before detaching this view from its parent; the argument is
	 * ignored.
	 */
	public void close(Object unused){
		spinnerView.removeNativeView();
		webView.removeNativeView();
		removeFromParent();
	}

	@Override
	public void webViewDidFailLoadWithError(MarketingWebView webView, int errorCode, String message, String failingURLString) {
		StringFetcher stringFetcher = MarketingService.getStringFetcher();
		String title = getString(stringFetcher, "CSMarketingMessageLoadFailTitle");
		String neutralButton = getString(stringFetcher, "CSMarketingCancel");
		String positiveButton = getString(stringFetcher, "CSMarketingRetry");
		
		new AlertDialog.Builder(ConcreteApplication.getConcreteApplication())
	    .setTitle(title)
	    .setMessage(message)
	    .setNeutralButton(neutralButton, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {}
	    })
	    .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            nativeWebView.reload();
	        }
	    })
	    .create().show();
	}

	@Override
	public void webViewDidStartLoad(MarketingWebView webView) {
		setSpinnerAnimating(true);
	}

	@Override
	public void webViewDidFinishLoad(final MarketingWebView webView) {
		// Focus is requested on the UI thread once the page finishes, so the page can receive key
		// input.
		setSpinnerAnimating(false);
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable(){
			public void run() {
				webView.requestFocus(android.view.View.FOCUS_DOWN);
			}
		});
	}

	/**
	 * All three URL policy callbacks return true, so every load and open request is allowed.
	 */
	@Override
	public boolean webViewShouldStartLoadOfURL(MarketingWebView webView,
			String url) {
		return true;
	}

	@Override
	public boolean webViewShouldOpenInternalURL(MarketingWebView webView,
			String url) {
		return true;
	}

	@Override
	public boolean webViewShouldOpenExternalURL(MarketingWebView webView,
			String url) {
		return true;
	}

	@Override
	public void webViewDidReceiveCloseAction(MarketingWebView webView) {
		// Goes back only when this view sits directly inside an InboxView; otherwise the close
		// action is ignored.
		Director.runOnMainThread(new Runnable(){
			public void run() {
				View superView = getSuperView();
				if (superView instanceof InboxView)
					((InboxView)superView).back(null);
			}
		});
	}

}
