package com.welronix.marketingsauron.concreteads;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.welronix.marketingsauron.MarketingService;
import com.welronix.marketingsauron.URLCache;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.FlurryInterface;
import com.welronix.system.PropertyListFetcher;
import com.welronix.system.Reachability;
import com.welronix.system.purchasing.Purchase;
import com.welronix.util.StringUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * A WebView that handles custom marketing action URLs and plays the videos
 * described by the loaded page.
 * <p>
 * You can add the webview into another layout, make it fill the screen, or use
 * it in a Dialog, Activity or whatever else you like, just remember that it
 * must be embedded in a FrameLayout for video playing to work.
 * <p>
 * Implement a {@link Delegate} to receive view events.
 */
public class MarketingWebView extends WebView implements
        AdVideoPlayer.Delegate {

    /**
     * Special URLs with this URL scheme, like "csmarketing:?type=close" will be handled internally.
     */
    private static final String MARKETING_ACTION_SCHEME = "csmarketing";

	private boolean loading;

	private Delegate delegate;

	private MarketingJavaBridge bridge;

	private Activity myActivity;

	private boolean playsVideosFullScreen = true;
	private AdVideoPlayer currentPlayer;

	private String onVideoClick;

    private String autoplayVideo;
    private Map<String, String> properties;

    private boolean audioInterrupted;

    private String currentURL;

	private interface VideoPreparationListener {
		void onReady();

		void onFail();
	}

	private enum QueryTokenType {
    	VARIABLE, VALUE;
    }

	/**
	 * Implementers of the delegate will receive a message when the webview is
	 * doing the given action.
	 */
	public interface Delegate {
		/**
		 * Called when the user does something to cause the webview to ask to
		 * load an "internal URL". If this returns true, the URL is shown with
		 * {@link InternalWebViewActivity#showInternalWebView(String)}.
		 * 
		 * @param webView
		 *            the webview in question
		 * @param url
		 *            the URL to load
		 * @return True if the URL should be opened, false if it should not.
		 */
		boolean webViewShouldOpenInternalURL(MarketingWebView webView, String url);

		/**
		 * Called when the user does something to cause the webview to ask to
		 * load an "external URL". If this returns true, the URL is opened with
		 * {@link ConcreteApplication#gotoURL(String)}.
		 * 
		 * @param webView
		 *            the webview in question
		 * @param url
		 *            the URL to load
		 * @return True if the URL should be opened, false if it should not.
		 */
		boolean webViewShouldOpenExternalURL(MarketingWebView webView, String url);

		/**
		 * Called when the WebView receives a "close" action or the user
		 * releases the back button. It is up to you to close the containing
		 * activity or otherwise dismiss the WebView.
		 * 
		 * @param webView
		 *            the webview in question
		 */
		void webViewDidReceiveCloseAction(MarketingWebView webView);

		/**
		 * Called when the webview begins loading a page. This is a good place
		 * to show a spinner or similar.
		 */
		void webViewDidStartLoad(MarketingWebView webView);

		/**
		 * Called when the webview succesfully finishes loading data. This is a
		 * good place to dismiss that spinner.
		 */
		void webViewDidFinishLoad(MarketingWebView webView);

		/**
		 * Called when the webview fails to load a page or its autoplay video.
		 * 
		 * @param errorCode
		 *            the {@link WebViewClient#onReceivedError(WebView, int, String, String)}
		 *            error code
		 * @param description
		 *            the description of the error, as with the
		 *            {@link WebViewClient#onReceivedError(WebView, int, String, String)}
		 *            description
		 * @param failingUrl
		 *            failingUrl the URL the WebView was trying to load when it
		 *            failed, as with the
		 *            {@link WebViewClient#onReceivedError(WebView, int, String, String)}
		 *            failingUrl
		 */
		void webViewDidFailLoadWithError(MarketingWebView webView, int errorCode,
				String description, String failingUrl);

		/**
		 * Called just before the WebView asks to laod, and at that time you can
		 * choose whether or not to load the data. Return <code>true</code> to
		 * load, <code>false</code> to not.
		 * 
		 * @param webView
		 *            the webview in question
		 * @param url
		 *            the URL the WebView wants to load.
		 */
		boolean webViewShouldStartLoadOfURL(MarketingWebView webView, String url);
	}

	/**
	 * A delegate to handle "appaction" marketing URLs.
	 */
	public static interface AppActionDelegate {
		/**
		 * Called when a Marketing webview handles a marketing URL of type
		 * "appaction", so the application can perform its custom action.
		 * 
		 * @param params
		 *            Map of query parameters of the marketing URL.
		 */
		public void userClickedOnCustomAction(
				MarketingWebView view,
				Map<String, String> params);
	}

    private static AppActionDelegate appActionDelegate;

    /**
     * Set a delegate to handle "appaction" marketing URLs.
     *
     * @param delegate
     *            an {@link AppActionDelegate}
     */
    public static void setAppActionDelegate(AppActionDelegate delegate) {
        appActionDelegate = delegate;
    }

    /**
     * Constructs a new marketing webview.
     */
	public MarketingWebView() {
		super(ConcreteApplication.getConcreteApplication().getApplicationContext());

		// We must enable javascript, or the WebView will be useless.
		this.getSettings().setJavaScriptEnabled(true);

		// Enable the Java bridge that returns javascript results to us
		bridge = new MarketingJavaBridge();
		this.addJavascriptInterface(bridge, "CSBridge");

		// Give ourselves the WebViewClient to control info about loading and
		// whatnot.
		this.setWebViewClient(myWebViewClient);
	}

	/**
	 * Set the delegate to receive response events. The delegate is mostly
	 * there to notify about certain actions and lets the activity or application
	 * decide what to do about them. Note that you can always just leave the
	 * delegate set to null and let the WebView take care of itself.
	 * 
	 * @param delegate
	 *            the new delegate for the WebView
	 * @see Delegate
	 */
	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Sets the Activity hosting this view.
	 *
	 * @param myActivity
	 *            the activity
	 */
	void setActivity(Activity myActivity){
		this.myActivity = myActivity;
	}

	/**
	 * Returns the currently set delegate.
	 * 
	 * @return the {@link Delegate} for the web view.
	 */
	public Delegate getDelegate() {
		return delegate;
	}

	/**
	 * Asks for a javascript string to be executed in the view's context, and
	 * waits for the string to finish executing. Immediately dumps the result
	 * into a string. If there is an error in the executed string, this will
	 * return an empty string to hide the error.
	 * 
	 * @param string
	 *            the string to evaluate
	 * @return the resulting string, if any
	 */
	public String stringByEvaluatingJavaScriptFromString(final String string) {

		// the only thing that can bring down the main thread here is running a
		// bunch of
		// javascript and waiting on the result. This should be done in the pool.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException(
					"stringByEvaluatingJavaScriptFromString called on main thread. Throwing exception to avoid deadlock.");
		}

		// Push the execution of the runnable onto the main thread, we don't
		// generally control that.
		final String[] myKey = new String[1];
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			public void run() {
				// uniquely identify the request so we can pick up the response.
				myKey[0] = String.valueOf(bridge.responseIndex);
				bridge.responseIndex += 1;

				// execute the function and pass it's result into the Java
				MarketingWebView.this.loadUrl("javascript:try{CSBridge.returnResult(\""
						+ myKey[0]
						+ "\",eval(\""
						+ escapeScript(string)
						+ "\"),false)}catch(e){CSBridge.returnResult(\""
						+ myKey[0] + "\",e.message,true)}");
			}
		});

		String result = null;
		// wait for my response to become available, then continue.
		synchronized (bridge) {
			while (true) {
				if (myKey[0] != null) {
					result = bridge.resultTable.get(myKey[0]);
					if (result != null) {
						break;
					}
				}
				try {
					bridge.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		// clean up the responses we got
		bridge.resultTable.remove(myKey[0]);
		return result;
	}

    /**
     * @return True if there is a load in progress, false otherwise.
     */
	public boolean isLoading() {
		return loading;
	}

	/**
	 * Sets whether or not the WebView will play videos that it finds, full
	 * screen or in place. The default is that videos will be full screen, to
	 * avoid any sizing issues.
	 * 
	 * @param playsVideosFullScreen
	 *            true to play movies full Canvas screen
	 * @see AdVideoPlayer
	 */
	public void setPlaysVideosFullScreen(boolean playsVideosFullScreen) {
		this.playsVideosFullScreen = playsVideosFullScreen;
	}

	/**
	 * Gets whether or not the WebView is set to play videos that it finds, full
	 * screen or in place. See
	 * {@link #setPlaysVideosFullScreen(boolean)} for a description.
     *
     * @return true if videos are set to play full screen, false othrewise
	 */
	public boolean getPlaysVideosFullScreen() {
		return playsVideosFullScreen;
	}

    /**
     * Loads an HTML string with the given base URL. When the page finishes
     * loading, the MarketingWebView will play its autoplay movie if it has one.
     *
     * @param baseURL the base URL of the data
     * @param data the HTML data to load
     * @param mimeType the optional mime type for the data
     * @param encoding the optional character set encoding of the data
     * @param historyUrl the optional history URL
     */
	public void loadData(String baseURL, String data, String mimeType, String encoding, String historyUrl) {
		// Remember http and https base URLs for resolving relative URLs.
		if (isValidURL(baseURL)) {
			currentURL = baseURL;
		}
		super.loadDataWithBaseURL(baseURL, data, mimeType, encoding, historyUrl);
	}

    /**
     * Loads the given URL, remembering it for resolving relative URLs if it
     * is an http or https URL.
     *
     * @param url the URL to load in the marketing view
     */
    @Override
    public void loadUrl(String url) {
		// If the URL is invalid, it's internal, i.e. just data or javascript.
		if (isValidURL(url)) {
			currentURL = url;
		}
        super.loadUrl(url);
    }

	private static class MarketingJavaBridge {
		public int responseIndex = 0;
		public Hashtable<String, String> resultTable = new Hashtable<String, String>();

		/**
		 * Listens for the return result of a java script string passed back
		 * using {@link MarketingWebView#stringByEvaluatingJavaScriptFromString(String)}
		 * .
		 * 
		 * @param key
		 *            the matching key for the result
		 * @param result
		 *            the result
		 * @param isError
		 *            whether or not result is an error message
		 */
		@JavascriptInterface
		public synchronized void returnResult(String key, String result,
				boolean isError) {
			if (isError) {
				MarketingService.logV("Error evaluating javascript: " + result);
				resultTable.put(key, "");
			} else {
				resultTable.put(key, result);
			}
			notifyAll();
		}
	}

	/**
	 * Looks for URL scheme callbacks from the browser in the form
     * {@link #MARKETING_ACTION_SCHEME}:...?type=[typename]&amp;[arguments...], and performs the action. Note
	 * that this supports only URLs, nothing else, just pure URL actions to the
	 * library. Returns true if a URL was found and handled, false if it wasn't
	 * recognized as a URL. If the delegate is set for the WebView and canceld
	 * the action, this does not account for that and will return true.
	 * <p>
	 * Depending on the returned URL, this may trigger a call to
	 * {@link Delegate#webViewDidReceiveCloseAction(MarketingWebView)}, so be ready for
	 * that.
     *
     * @param url the URL to load
     * @return True if the WebView handled the URL, false otherwise
	 */
	public boolean handleCustomURL(String url) {
		if (url.length() > MARKETING_ACTION_SCHEME.length() && url.startsWith(MARKETING_ACTION_SCHEME)
				&& url.charAt(MARKETING_ACTION_SCHEME.length()) == ':') {
			final Map<String, String> params = parseParameters(url);
			String type = params.get("type");
			if (type.equals("appaction")) {
				// allow the application delegate to take over if it wants
				if (appActionDelegate != null) {
					appActionDelegate.userClickedOnCustomAction(
							this,
							params);
				}
				// if we got a secondary type, we will also deal with it
				if (params.get("secondarytype") != null) {
					type = params.get("secondarytype");
				}
			}
			if (type.equals("internalURL")) {
				String theURL = getURLForAction(params);
				// unless overridden, any well-formed URLs are loaded
				// internally, right now.
				boolean shouldLoadInternal = theURL != null
						&& (delegate == null || delegate.webViewShouldOpenInternalURL(this, theURL));
				if (shouldLoadInternal) {
					InternalWebViewActivity.showInternalWebView(theURL);
				}
			} else if (type.equals("externalURL")) {
				String theURL = getURLForAction(params);
				boolean shouldLoadExternal = theURL != null
						&& (delegate == null || delegate.webViewShouldOpenExternalURL(this, theURL));
				if (shouldLoadExternal) {
					ConcreteApplication.getConcreteApplication().gotoURL(theURL);
				}
			} else if (type.equals("close")) {
				if (delegate != null) {
					delegate.webViewDidReceiveCloseAction(this);
				}
			} else if (type.equals("playMovie")) {
				final String videoName = params.get("name");
				prepareToPlayVideo(videoName, new VideoPreparationListener() {
					@Override
					public void onFail() {
						System.err.println("Manual video play fail (name=" + videoName + ", params=" + params + ")");
					}

					@Override
					public void onReady() {
						onVideoClick = params.get("onClick");
						currentPlayer.setLoop("true".equals(params.get("loop")));
						if (!playsVideosFullScreen) {
							currentPlayer.setSize(PropertyListFetcher
									.convertToSize(params.get("size"), currentPlayer
                                            .getNaturalSize()));
						}
						doPlay();
					}
				});

			} else if (type.equals("setAudioInterrupted")) {
				boolean interrupted = PropertyListFetcher.convertToBoolean(
						params.get("value"), true); // a missing value defaults
													// to true
				if (interrupted != audioInterrupted) {
					audioInterrupted = interrupted;
				}
			}else if (type.equals("openStore")){
				MarketingService.StoreType store =
						MarketingService.getStore();
				String storeName = PropertyListFetcher.convertToString(params.get("store"));
				if("google".equals(storeName)) {
                    store = MarketingService.StoreType.GOOGLE;
                } else if("bn".equals(storeName)) {
                    store = MarketingService.StoreType.BARNES_AND_NOBLE;
                } else if("amazon".equals(storeName)) {
                    store = MarketingService.StoreType.AMAZON;
                }

				String productId = null;
				switch (store){
				case AMAZON:{
					String defaultProductId = PropertyListFetcher.convertToString(params.get("package"));
					productId = PropertyListFetcher.convertToString(params.get("amazonPackage"), defaultProductId);
				} break;
				case GOOGLE:{
					String defaultProductId = PropertyListFetcher.convertToString(params.get("package"));
					productId = PropertyListFetcher.convertToString(params.get("googlePackage"), defaultProductId);
				}break;
				case BARNES_AND_NOBLE:{
					productId = PropertyListFetcher.convertToString(params.get("ean"));
				}break;
				default:{
					productId = null;
				}break;
				}
                if (productId != null) {
                    store.openStore(productId);
                } else {
                    store.openStore();
                }
			}else if (type.equals("rate")) {
				MarketingService.gotoRateApp(null);
			}else if (type.equals("purchase") && Purchase.sharedInstance().isBillingSupported()) {
				String id = PropertyListFetcher.convertToString(params.get("id"));
				if (id != null) {

					if(Purchase.sharedInstance() != null) {
						if(!Purchase.sharedInstance().purchase(id)) {
							//There's an error, handle it locally
							ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(ConcreteApplication.getConcreteApplication());
									builder.setTitle("Purchase Failed");
									builder.setMessage("Sorry, the billing service isn't available.  Please try again later.");
									builder.setPositiveButton("Ok", null);

									builder.show();
								}
							});
						}else{
							FlurryInterface.logFlurryEvent("Marketing Service: Inbox/Ad starting IAP", null);
						}
					}else{
						MarketingService.logV("Tried to use the IAB manager, but application did not call Purchase.initialize() yet.");
					}
				}else{
					MarketingService.logV("Identifier not set for purchase.");
				}
			} else {
                System.err.println("Unknown action type: " + type);
            }
			return true;
		} else {
			return false;
		}
	}

    /**
     * Android callback when the WebView is set to be attached to a Window.
     * Since this is a special instance of a WebView, we don't actually care.
     * Prevents the default behavior of WebView.
     */
    @Override
    protected void onAttachedToWindow() {
        // Intentionally skips WebView's default handling.
    }

    /**
     * Prevents the default behavior of WebView when Android tells the object
     * that it's being detached from its parent Window.
     */
    @Override
    protected void onDetachedFromWindow() {
		//If we're in the non-full-screen mode, make sure we that stop playing if we leave the activity window
		if(currentPlayer != null && !playsVideosFullScreen){
			currentPlayer.stop();
		}
    }

    /**
     * Handles key press events. The 'back' button is consumed here so that
     * its release can trigger
     * {@link Delegate#webViewDidReceiveCloseAction(MarketingWebView)} on
     * the delegate.
     *
     * @param keyCode the key that was pressed. We respond to the 'back'
     * button only
     * @param event the event arguments. We ignore this
     * @return True if we handled the event, false otherwise.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

    /**
     * Handles key release events. We handle only the 'back' button, to trigger
     * the call to {@link Delegate#webViewDidReceiveCloseAction(MarketingWebView)} on
     * the delegate.
     *
     * @param keyCode the key that was released. We respond to the 'back'
     * button only
     * @param event the event arguments. We ignore this
     * @return True if we handled the event, false otherwise.
     */
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (delegate != null) {
				delegate.webViewDidReceiveCloseAction(this);
			}
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

    /**
     * Plays the current video again when the view gets a new size.
     *
     * @param width the new width of the view
     * @param height the new height of the view
     * @param oldw the previous width of the view
     * @param oldh the previous height of the view
     */
    @Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh) {
		super.onSizeChanged(width, height, oldw, oldh);
		if(width != 0 && height != 0 && width != oldw && height != oldh && currentPlayer != null){
			doPlay();
		}
	}

	private boolean loadVideo(){
        //Do a final check to see if there's a video to play.
        autoplayVideo = stringByEvaluatingJavaScriptFromString("csmarketingdata.autoplay");
        if(isValidJSResult(autoplayVideo)) {
			prepareToPlayVideo(autoplayVideo, new VideoPreparationListener(){
				@Override
				public void onFail() {
					String description="Load video fail ("+autoplayVideo+")";
					System.out.println(description);
					if(delegate != null){
                        ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								delegate.webViewDidFailLoadWithError(MarketingWebView.this, 0, "Load video failed ("+autoplayVideo+")", currentURL);

							}
						});
					}
				}

				@Override
				public void onReady() {
					if(delegate != null){
                        ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// since we're handling this ourselves, we
								// have to dispatch the messages.
								loading = false;
								delegate.webViewDidFinishLoad(MarketingWebView.this);
							}
						});
					}
					//if we're already attached to a window, play the movie.
					if(getWindowToken() != null){
						doPlay();
					}

				}});
			return true;
		} else{
			autoplayVideo = null;
			return false;
		}
	}

	private final WebViewClient myWebViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (handleCustomURL(url)) {
				return true;
			}

			boolean shouldLoad = false;
			if (delegate != null) {
				shouldLoad = delegate.webViewShouldStartLoadOfURL(MarketingWebView.this,
						url);
			} else {
				shouldLoad = true;
			}
			if (shouldLoad) {
				currentURL = url;
			}
			return !shouldLoad;
		}

        @Override
        public void onPageFinished(WebView view, String url) {
            MarketingService.pool.execute(new Runnable() {
                @Override
                public void run() {
                    if (!loadVideo()) {
                        if (delegate != null) {
                            delegate.webViewDidFinishLoad(MarketingWebView.this);
                        }

                        loading = false;
                    }
                }
            });
        }

		@Override
		public void onPageStarted(WebView view, String url,
				Bitmap favicon) {
			loading = true;
			if (delegate != null) {
				delegate.webViewDidStartLoad(MarketingWebView.this);
			}

		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			if (delegate != null) {
				delegate.webViewDidFailLoadWithError(MarketingWebView.this,
						errorCode, description, failingUrl);
			}

		}
	};

	private void doPlay(){
		ViewParent parent = getParent();
		if(parent instanceof FrameLayout){
			currentPlayer.play((FrameLayout) parent);
		}else{
			System.err.println("MarketingWebViews must be embedded in a FrameLayout for videos to play correctly.");
		}
	}

	private void prepareToPlayVideo(final String videoName, final VideoPreparationListener listener){

		Runnable runnable = new Runnable(){
			public void run() {
				//Get the best source for the video, preferring cached ones.
				String source = getBestSourceForVideo(videoName);
				final String quotedName = escapeScript(videoName);
				final URLCache cache = URLCache.getSharedCache();
				try{
					final URL url = new URL(new URL(currentURL), source);
					cache.addURLToCache(url, new Runnable(){

						@Override
						public void run() {
							if(MarketingService.isMainThread()){
								//the javascript calls below must not run on the main thread.
								MarketingService.pool.execute(this);
							}else{
								URL[] tempArray = new URL[1];
								tempArray[0] = url;
								if(cache.cachedDataExistsForURL(tempArray)){
									onVideoClick = stringByEvaluatingJavaScriptFromString("csmarketingdata.videos[\""+quotedName+"\"].onClick");
									final String size = stringByEvaluatingJavaScriptFromString("csmarketingdata.videos[\""+quotedName+"\"].size");
									final boolean loop = stringByEvaluatingJavaScriptFromString("csmarketingdata.videos[\""+quotedName+"\"].loop").equals("true");
									tempArray[0] = url;
									final URL cacheFile = cache.getFileURLForCachedDataForURL(tempArray, false, null);
									if(cacheFile == null){
										System.err.println("video play fail: expected cache file missing for URL " + source);
										listener.onFail();
									}else{
										ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable(){
											public void run(){
												if(currentPlayer != null){
													currentPlayer.setDelegate(null);
													currentPlayer.stop();
												}

												currentPlayer = new AdVideoPlayer(cacheFile);
												currentPlayer.setPlaysVideosFullScreen(playsVideosFullScreen);
												if(!playsVideosFullScreen){
													currentPlayer.setSize(PropertyListFetcher.convertToSize(size, currentPlayer.getNaturalSize()));
												}
												currentPlayer.setDelegate(MarketingWebView.this);
												currentPlayer.setLoop(loop);
												listener.onReady();
											}
										});
									}
								}else{
									listener.onFail();
								}
							}
						}});
				}catch(MalformedURLException e){
					System.err.println("Couldn't make URL: \"" + source + "\" from \"" + currentURL + "\"");
					listener.onFail();
				}
			}
		};

		if(MarketingService.isMainThread()){
			MarketingService.pool.execute(runnable);
		}else{
			runnable.run();
		}

	}

	private String getBestSourceForVideo(String videoName){
		String quotedName = escapeScript(videoName);
		String allSources = stringByEvaluatingJavaScriptFromString("allSourceURLs = \"\";"+
				"for(index in csmarketingdata.videos[\""+quotedName+"\"].sources){"+
				"source = csmarketingdata.videos[\""+quotedName+"\"].sources[index];"+
				"allSourceURLs = allSourceURLs + source.url + \"\\n\";}"+
				"allSourceURLs;");
		String[] urls = StringUtil.componentsSeparatedByString(allSources, "\n");
		URL[] tempArray = new URL[1];
		URLCache cache = URLCache.getSharedCache();
		StringBuffer buffer = new StringBuffer("{ ");
		for(String url : urls){
			try{
				tempArray[0] = new URL(new URL(currentURL), url);
				if(cache.cachedDataExistsForURL(tempArray)){
					buffer.append("\"");
					buffer.append(escapeScript(url));
					buffer.append("\" : true,");
				}
			}catch(MalformedURLException e){
				continue;
			}
		}
		buffer.setCharAt(buffer.length()-1, '}');
		// higher target speed on WiFi
		int targetSpeed = (Reachability.getCurrentConnectionType() == Reachability.TYPE_WIFI) ? 1024 : 384;
		String result = stringByEvaluatingJavaScriptFromString("cachedFiles = "+buffer+";"+
				"targetSpeed = "+targetSpeed+";"+
				"bestSpeed = 2000000000;"+
				"actualBestSpeed = 0;"+
				"bestURL = \"\";"+
				"for(index in csmarketingdata.videos[\""+quotedName+"\"].sources){"+
				"source = csmarketingdata.videos[\""+quotedName+"\"].sources[index];"+
				"actualSpeed = thisSpeed = 0;"+
				"if (!(typeof source.speed === \"undefined\"))"+
				"actualSpeed = thisSpeed = source.speed;"+
				"if (cachedFiles[source.url])"+
				"thisSpeed = 0;"+
				"if ((bestSpeed > targetSpeed && thisSpeed < bestSpeed) || (bestSpeed <= targetSpeed && thisSpeed <= targetSpeed && actualSpeed > actualBestSpeed)){"+
				"bestSpeed = thisSpeed;"+
				"actualBestSpeed = actualSpeed;"+
				"bestURL = source.url;}}"+
				"bestURL;");
		return result;
	}

	@Override
	public void videoDidFinish(AdVideoPlayer player) {
		player.stop();
		currentPlayer.setDelegate(null);
		currentPlayer = null;
		loadUrl("javascript:csmarketingdata.onVideoFinish()");
	}

	@Override
	public void videoWasCanceled(AdVideoPlayer player) {
		player.stop();
		currentPlayer.setDelegate(null);
		currentPlayer = null;
		loadUrl("javascript:csmarketingdata.onVideoFinish()");
	}

	@Override
	public void videoWasClicked(AdVideoPlayer player) {
		player.stop();
		currentPlayer.setDelegate(null);
		currentPlayer = null;
		// load the video's click action if it has one, otherwise finish the video
		if (onVideoClick != null && onVideoClick.length() > 0) {
			loadUrl(onVideoClick);
		} else {
			loadUrl("javascript:csmarketingdata.onVideoFinish()");
		}
	}

	// ///////////////////////////////////HELPER
	// METHODS///////////////////////////////////////////////

	/**
	 * For use in converting java strings to javascript strings
     *
     * @param theInput String to be escaped (backslash and " will be escaped)
     * @return the escaped string
	 */
	private String escapeScript(String theInput) {
		String result = StringUtil.replace(theInput, "\\", "\\\\");
		return StringUtil.replace(result, "\"", "\\\"");
	}

    /**
     * Parses a query string from a custom webview action. Collects all of the
     * key-value pairs and stores them in a map. Once a "url" or "onClick"
     * variable is found, the rest of the string is its value.
     *
     * @param action the URL action to parse, i.e. "csmarketing:doAction?url=blah&blah"
     * @return The arguments parsed from the query string, i.e. "url" = "blah&blah",
     * or null if there is no query string
     */
    private static Map<String, String> parseParameters(String action) {
        Map<String, String> params = null;
        String lastVariableName = null;
        int lastStart;
        QueryTokenType variableOrValue = QueryTokenType.VARIABLE;
        lastStart = action.indexOf('?') + 1;
        if (lastStart != 0) {
            int l = action.length();
            params = new HashMap<String, String>();
            boolean guard = false;
            for (int i = lastStart; i < l && guard == false; i++) {
                char theChar = action.charAt(i);
                // if we were expecting a var and we found the delimiter
                if (variableOrValue == QueryTokenType.VARIABLE && theChar == '=') {
                    lastVariableName = action.substring(lastStart, i);
                    lastStart = i + 1;
                    variableOrValue = QueryTokenType.VALUE;
                    guard = isVariableFinal(lastVariableName);
                    // or if we were expecting a value and we found the end
                    // of it, save it.
                } else if (variableOrValue == QueryTokenType.VALUE && theChar == '&') {
                    params.put(lastVariableName,
                            action.substring(lastStart, i));
                    lastStart = i + 1;
                    variableOrValue = QueryTokenType.VARIABLE;
                }
            }
            if (lastStart < l && variableOrValue == QueryTokenType.VALUE) {
                params.put(lastVariableName,
                        action.substring(lastStart, l));
            }
        }
        return params;
    }

    /**
     * Indicates whether the name given to a parameter in a custom protocol URL
     * indicates if it is the last parameter. No params come after these.
     *
     * @param param the parameter name, like "url"
     * @return True if the variable name is the final parameter
     * in the URL, false if there could be more.
     */
    private static boolean isVariableFinal(String param) {
        return param.equals("url") || param.equals("onClick");
    }

    /**
     * Determines if a result for a javascript call is a valid result worth
     * doing something off of.
     *
     * @param result Result to check
     * @return True if the javascript result is valid, false otherwise
     */
    private static boolean isValidJSResult(String result) {
        return result != null && result.length() > 0;
    }

    /**
     * Checks if a URL is valid. Valid here is defined as any URL that has
     * an 'http' or 'https' scheme.
     *
     * @param url the URL to check
     * @return True if the url is valid, false otherwise
     */
    private boolean isValidURL(String url) {
        return url.startsWith("http:") || url.startsWith("https:");
    }

	/**
     * Creates a URL out of the "url" object of the given action parameter
     * map, resolved against the current URL, with the marketing parameters
     * appended if "appendVariables" is set.
     *
     * @param params the parameters for a given URL
     * @return the formed URL, or null if there is no "url" parameter
	 */
	private String getURLForAction(Map<String, String> params) {
		String url = params.get("url");
		if (url == null) {
			return null;
		}
		// resolve relative URLs; keep the URL as is if it can't be resolved
		try {
			url = new URL(new URL(currentURL), url).toString();
		} catch (MalformedURLException e) {
		}
		// if the user is trying to append variables, append variables.
		if (PropertyListFetcher.convertToBoolean(params.get("appendVariables"))){
            Map<String, String> properties = this.properties;
            properties = properties == null ? MarketingService.getParameters() : properties;
			url = MarketingService.getURLByAppendingParameters(properties, url).toString();
		}
		return url;
	}

}
