package com.welronix.acestrafficpack_demobuynow;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;

import com.welronix.acestrafficpack_demobuynow.puzzles.Statistics;
import com.welronix.marketingsauron.MarketingService;
import com.welronix.marketingsauron.ads.InterstitialAdPoint;
import com.welronix.marketingsauron.inbox.InboxManager;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.InstallSourceBroadcastReceiver;
import com.welronix.system.Preferences;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Rect;

/**
 * The game's activity. It starts the engine, the game state and the services, shows the splash
 * and then the main menu, and answers the game's questions about ads, ratings and native dialogs.
 */
public class TrafficPackApplication extends ConcreteApplication {
	/** The game's name at the marketing service, the inbox and the analytics services. */
	private static final String APP_ID = "acestrafficpack";
	/** File map name of the bundled marketing configuration, used until the service answers. */
	private static final String DEFAULT_MARKETING_CONFIGURATION = "marketing_default.dat";
	private static final String STATISTICS_STORE = "TrafficPackStatistics";
	private static final String SUBMIT_FLAG_KEY = "UserNeedsToSubmit";
	private static final String MORE_GAMES_URL = "http://www.games.example/redir/acestrafficpack_android_moregames.html";

	public interface InterstitialOverListener {
		/**
		 * Called on the director thread once the interstitial is over. stillShowing is true when
		 * an ad was shown in between.
		 */
		void interstitialOver(boolean stillShowing);
	}

	public interface NativeDialogListener {
		/**
		 * inputText is the text field's contents, or null for a dialog without one.
		 */
		void buttonClicked(DialogInterface dialog, int which, String inputText);
	}

	/** A saved board restored with the statistics, waiting for the game scene to take it. */
	public Board loadedGame;

	/** This build is the demo, the free version with ads; nothing makes it the full one. */
	public static final boolean demoMode = true;

	/** The game's page on Google Play, where the old version's Buy Now leads. */
	public static final String buyNowURL = "market://details?id=com.welronix.acestrafficpack_demobuynow";

	private GameScene gameScene;
	private InterstitialAdPoint betweenLevelsInterstitial;
	private boolean adsRemoved;

	public static TrafficPackApplication getTrafficPackApplication() {
		return (TrafficPackApplication) getConcreteApplication();
	}

	/**
	 * The old version's form of {@link Strings#getString(String)}: the message of the given name,
	 * else the given text.
	 */
	public static String getTextString(String text, String name) {
		String message = Strings.getString(name);
		return message != null ? message : text;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initAllStatics();
		Director.initializeWithApplication(this);

		// Item types of the game's layouts that no layout view creates itself.
		LayoutView.addItemCreator(new LayoutView.LayoutItemCreator() {
			public View createItem(String type, LayoutDictionary itemData, LayoutView layoutView) {
				ScaleButton button = new ScaleButton(layoutView.getExistingStyle(itemData));
				button.setAnchorPoint(0.5f, 0.5f);
				return button;
			}
		}, "ScaleButton");
		LayoutView.addItemCreator(new LayoutView.LayoutItemCreator() {
			public View createItem(String type, LayoutDictionary itemData, LayoutView layoutView) {
				return new MoneyDisplay(layoutView, itemData);
			}
		}, "MoneyDisplay");

		checkRemoveAds();
		Statistics.initializeStaticVariables();
		loadStatistics();
		SubmittedValueSaver.loadFromFile();
		// Saved whenever the game leaves the screen (a pause comes before each stop), as well as
		// when a level ends.
		runBeforePause(new Runnable() {
			public void run() {
				saveEverything();
			}
		});

		MarketingService.initialize(APP_ID, null, null, null, DEFAULT_MARKETING_CONFIGURATION);
		MarketingService.setStringFetcher(Strings.getMessages());
		InboxManager.getSharedManager().registerForPushNotifications();
		NotificationCenter.getDefaultCenter().addObserver(this, "marketingConfigurationLoaded",
				MarketingService.CONFIGURATION_LOADED_NOTIFICATION, null);
		NotificationCenter.getDefaultCenter().addObserver(this, "logReferrer",
				InstallSourceBroadcastReceiver.LOG_REFERRER_NOTIFICATION, null);
		Analytics.startAnalytics(APP_ID, APP_ID);
		InstallSourceBroadcastReceiver.analyticsStarted(this);
		// What the analytics report as the game leaves the screen, and their end with the game.
		runBeforePause(new Runnable() {
			public void run() {
				if (Director.getCurrentScene() instanceof GameSplashScene) {
					Analytics.logExitedBeforeSplashSceneCompleted();
				}
				Analytics.logBackgrounded_CumulativeInfo();
				Analytics.logBackgrounded_SessionInfo();
				Analytics.logBackgrounded_CurrentInfo();
				Analytics.logAdCounts();
				MarketingService.logAdImpressionCountsToFlurry();
			}
		});
		runBeforeShutdown(new Runnable() {
			public void run() {
				Analytics.stopAnalytics();
				InstallSourceBroadcastReceiver.analyticsStopped();
			}
		}, true);

		GameSplashScene splash = new GameSplashScene();
		Director.replaceScene(splash);
		splash.startAnimations();
		Analytics.logConcreteSplashShown();
		Director.start();
	}

	/** A tapped push notification brings the running game back with its data: the inbox opens at its message. */
	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		Director.runOnMainThread(new Runnable() {
			public void run() {
				InboxManager.getSharedManager().showInboxInResponseToPushNotification(intent.getExtras());
			}
		});
	}

	void marketingConfigurationLoaded(Notification notification) {
		Statistics.loadStarValuesFromMarketingConfiguration(MarketingService.getConfig());
	}

	void logReferrer(Notification notification) {
		Analytics.logReferrer((String) notification.getUserInfo().get(InstallSourceBroadcastReceiver.NOTIFICATION_REFERRER_KEY));
	}

	/**
	 * Called by the splash when it is over. The main menu becomes the root scene, so Back there
	 * pops an empty stack and ends the game.
	 */
	public void showMainScene() {
		Director.replaceScene(new NewMainScene());
		// A game started by a tapped push notification opens the inbox at its message.
		InboxManager.getSharedManager().showInboxInResponseToPushNotification(getIntent().getExtras());
	}

	/** The one game scene, made on first use. */
	public GameScene getGameScene() {
		if (gameScene == null) {
			gameScene = new GameScene();
			// The interstitial shown between levels starts loading with the first game.
			if (shouldShowAds()) {
				getBetweenLevelsInterstitial();
			}
		}
		return gameScene;
	}

	/**
	 * The board to save with the statistics: a loaded one that waits to be resumed, else the game
	 * scene's while a game on it is under way.
	 */
	public Board getGameToSave() {
		if (loadedGame != null) {
			return loadedGame;
		}
		return gameScene != null && gameScene.game.isDirty() ? gameScene.game : null;
	}

	/** Statistics.Saver decodes into the statistics (and loadedGame); an old save decodes through StatisticsSaver. */
	private void loadStatistics() {
		byte[] data = Store.readData(STATISTICS_STORE);
		if (data != null) {
			try {
				PLStateLoader.decodeObjectWithData(data);
			} catch (StateSaverException e) {
				System.err.println("Saved statistics could not be read: " + e);
			}
		}
	}

	public void saveEverything() {
		Store.writeData(STATISTICS_STORE, PLStateSaver.encodedDataWithRootObject(new Statistics.Saver()));
		Preferences.getSharedPreferences().savePreferences();
	}

	/** True while a leaderboard submission waits to be offered. */
	public static boolean needsToSubmit() {
		return Preferences.getSharedPreferences().getBoolean(SUBMIT_FLAG_KEY);
	}

	public static void setUserSubmitFlag(boolean needsToSubmit) {
		Preferences preferences = Preferences.getSharedPreferences();
		preferences.set(SUBMIT_FLAG_KEY, needsToSubmit);
		preferences.savePreferences();
	}

	public boolean shouldShowAds() {
		return !adsRemoved;
	}

	/** Reads whether a purchase has removed the ads. */
	public void checkRemoveAds() {
		adsRemoved = Preferences.getSharedPreferences().getBoolean(TapjoyInterface.ADS_REMOVED_KEY);
	}

	/** The ad-supported build is the trial. */
	public boolean isTrialVersion() {
		return shouldShowAds();
	}

	/** Large tablets get the 1280-wide layout, where the board keeps its whole area beside the ads. */
	public static boolean isLargeTablet() {
		return Director.screenSize.width >= 1280;
	}

	/**
	 * The scale of the board's pictures, which are drawn for the whole board area: below 1 when
	 * ads shrink the board to its ad area, rounded to the given number of decimal places.
	 */
	public static float getAdScale(int decimalPlaces) {
		if (!getTrafficPackApplication().shouldShowAds() || isLargeTablet()) {
			return 1;
		}
		LayoutDictionary screen = Layout.getDefaultProperties().getDictionary("gameScreen");
		Rect board = screen.getRect("boardArea", 0, 0, Director.screenSize.width, Director.screenSize.height);
		Rect adBoard = screen.getRect("adBoardArea", board);
		float scale = (float) Math.min(adBoard.getWidth(), adBoard.getHeight())
				/ Math.min(board.getWidth(), board.getHeight());
		float places = (float) Math.pow(10, decimalPlaces);
		return Math.round(scale * places) / places;
	}

	private InterstitialAdPoint getBetweenLevelsInterstitial() {
		if (betweenLevelsInterstitial == null) {
			betweenLevelsInterstitial = new InterstitialAdPoint("betweenlevels_interstitial");
			betweenLevelsInterstitial.requestInterstitialAd();
		}
		return betweenLevelsInterstitial;
	}

	/**
	 * Shows the between-levels ad when one is ready, then tells the listener on the director
	 * thread and asks for the next ad.
	 */
	public void showBetweenLevelsInterstitial(final InterstitialOverListener listener) {
		final InterstitialAdPoint interstitial = getBetweenLevelsInterstitial();
		final boolean shown = interstitial.isInterstitialAdReady();
		if (shown) {
			Analytics.logShowInterstitialAd(interstitial.getCurrentAdType());
		}
		interstitial.showInterstitialAd(new Runnable() {
			public void run() {
				Director.runOnMainThread(new Runnable() {
					public void run() {
						listener.interstitialOver(shown);
					}
				});
				interstitial.requestInterstitialAd();
			}
		});
	}

	public boolean hasInbox() {
		return true;
	}

	public boolean hasMCG() {
		return true;
	}

	public void gotoMCG() {
		gotoURL(MORE_GAMES_URL);
	}

	public void gotoBuyNow() {
		gotoURL(buyNowURL);
	}

	/** Rating is offered until this version is rated. */
	public boolean hasRate() {
		return !MarketingService.hasRatedThisVersion();
	}

	public boolean shouldShowRateButton() {
		return hasRate();
	}

	/** Opens the game's page in the store to rate it. */
	public void gotoRate() {
		MarketingService.setRatedThisVersion(true);
		MarketingService.getStore().openStore();
	}

	public static void showNativeDialogOnMainThread(String title, String message, String leftButton, String rightButton,
			NativeDialogListener leftListener, NativeDialogListener rightListener) {
		showNativeDialogOnMainThread(title, message, leftButton, rightButton, leftListener, rightListener, false, null,
				0, false);
	}

	/**
	 * Shows an Android dialog, made on the UI thread. title, rightButton and the listeners may be
	 * null. With hasTextInput, a text field starts with defaultText and takes at most maxLength
	 * characters, and its text is handed to the listener. A dialog that is not cancelable is closed
	 * by its buttons only. The listeners run on the director thread.
	 */
	public static void showNativeDialogOnMainThread(final String title, final String message, final String leftButton,
			final String rightButton, final NativeDialogListener leftListener, final NativeDialogListener rightListener,
			final boolean hasTextInput, final String defaultText, final int maxLength, final boolean cancelable) {
		final TrafficPackApplication app = getTrafficPackApplication();
		app.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(app);
				builder.setTitle(title).setMessage(message).setCancelable(cancelable);
				final EditText input = hasTextInput ? new EditText(app) : null;
				if (input != null) {
					input.setText(defaultText);
					input.setSingleLine();
					input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
					builder.setView(input);
				}
				builder.setPositiveButton(leftButton, clickListener(leftListener, input));
				if (rightButton != null) {
					builder.setNegativeButton(rightButton, clickListener(rightListener, input));
				}
				builder.show();
			}
		});
	}

	private static DialogInterface.OnClickListener clickListener(final NativeDialogListener listener,
			final EditText input) {
		return new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				if (listener != null) {
					final String inputText = input != null ? input.getText().toString() : null;
					Director.runOnMainThread(new Runnable() {
						public void run() {
							listener.buttonClicked(dialog, which, inputText);
						}
					});
				}
			}
		};
	}
}
