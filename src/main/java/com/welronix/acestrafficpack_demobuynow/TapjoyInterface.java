package com.welronix.acestrafficpack_demobuynow;

import com.tapjoy.TapjoyConnect;
import com.welronix.acestrafficpack_demobuynow.tutorials.LevelTwoTutorialScene;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.system.purchasing.Consts;
import com.welronix.system.purchasing.Purchase;
import com.welronix.ui.Director;
import com.welronix.util.NotificationCenter;

import java.util.HashMap;
import java.util.TimeZone;

/**
 * The player's Concrete Coins, kept in the preferences across launches: hints are bought with them,
 * and they are earned from the daily reward, the tutorials, the first levels, Tapjoy's free offers
 * and the bank's coin packs, which are bought through in-app billing. Every change of the count is
 * posted as "ConcreteCoinCountChangedNotification" with this instance as the sender.
 */
public class TapjoyInterface implements Purchase.PurchaseListener {
	/**
	 * One of the bank's coin packs.
	 */
	public static class CoinPurchaseInfo {
		public final int amount;
		public final int costInCents;
		public final String display;
		public final String logSize;
		public final String productId;

		CoinPurchaseInfo(int amount, int costInCents, String logSize) {
			this.amount = amount;
			this.costInCents = costInCents;
			this.display = amount + " Coins";
			this.logSize = logSize;
			this.productId = "com.welronix.acestrafficpack_demobuynow.coins." + logSize.toLowerCase();
		}
	}

	// The amounts are not given anywhere else; these are plain choices. Only the tutorial's free
	// coins come from their caller (LevelTwoTutorialScene shows 75).
	private static final int HINT_COST = 25;
	private static final int DAILY_REWARD = 25;
	private static final int TUTORIAL_FREE_COINS = 75;
	private static final int TUTORIAL_REWARD = 25;
	private static final int LEVEL3_REWARD = 25;
	private static final int LEVEL5_REWARD = 50;
	private static final int MAX_COINS = 99999;
	/** The bank's small, medium and large packs, in the order of getInfoForCoinPurchases. */
	private static final CoinPurchaseInfo[] COIN_PURCHASES = {
		new CoinPurchaseInfo(100, 99, "Small"),
		new CoinPurchaseInfo(250, 199, "Medium"),
		new CoinPurchaseInfo(600, 399, "Large") };

	private static final String COINS_KEY = "ConcreteCoins";
	private static final String TUTORIAL_COINS_KEY = "ConcreteCoinsTutorialGiven";
	private static final String DAILY_REWARD_DAY_KEY = "DailyRewardDay";
	private static final String TUTORIAL_REWARD_KEY = "ConcreteCoinsTutorialRewarded";
	private static final String LEVEL3_REWARD_KEY = "ConcreteCoinsLevel3Rewarded";
	private static final String LEVEL5_REWARD_KEY = "ConcreteCoinsLevel5Rewarded";
	/** Set once a pack marked "removesads" in the bank's layout has been paid for. */
	public static final String ADS_REMOVED_KEY = "ConcreteCoinsAdsRemoved";

	private static TapjoyInterface instance;

	private final Preferences preferences = Preferences.getSharedPreferences();
	/** The pack being bought; null when no purchase is under way. */
	private CoinPurchaseInfo pendingPurchase;

	public static synchronized TapjoyInterface getTapjoyInterface() {
		if (instance == null) {
			instance = new TapjoyInterface();
		}
		return instance;
	}

	/**
	 * Starts in-app billing with this as its listener, and looks for a new day's reward whenever
	 * the application comes back.
	 */
	private TapjoyInterface() {
		Purchase.initialize(this);
		ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {
			public void run() {
				Director.runOnMainThread(new Runnable() {
					public void run() {
						if (isDailyRewardAvailable()) {
							NotificationCenter.getDefaultCenter().postNotification("DailyRewardAvailableNotification", TapjoyInterface.this);
						}
					}
				});
			}
		});
	}

	/**
	 * The tutorial's free coins are counted from the moment the second tutorial records giving
	 * them.
	 */
	public synchronized int getConcreteCoinCount() {
		if (LevelTwoTutorialScene.didGiveFreeCoins() && !preferences.getBoolean(TUTORIAL_COINS_KEY)) {
			preferences.set(TUTORIAL_COINS_KEY, true);
			preferences.set(COINS_KEY, preferences.getInt(COINS_KEY) + TUTORIAL_FREE_COINS);
		}
		return preferences.getInt(COINS_KEY);
	}

	private void addCoins(int amount) {
		synchronized (this) {
			preferences.set(COINS_KEY, Math.min(MAX_COINS, getConcreteCoinCount() + amount));
		}
		NotificationCenter.getDefaultCenter().postNotification("ConcreteCoinCountChangedNotification", this);
	}

	public int getHintCost() {
		return HINT_COST;
	}

	public boolean canPurchaseHint() {
		return getConcreteCoinCount() >= HINT_COST;
	}

	public void purchaseHint() {
		addCoins(-HINT_COST);
	}

	private static long today() {
		long now = System.currentTimeMillis();
		return (now + TimeZone.getDefault().getOffset(now)) / (24 * 60 * 60 * 1000L);
	}

	public boolean isDailyRewardAvailable() {
		return preferences.getLong(DAILY_REWARD_DAY_KEY) != today();
	}

	/**
	 * @return the coins given, or 0 when today's reward was already received
	 */
	public int receiveDailyReward() {
		if (!isDailyRewardAvailable()) {
			return 0;
		}
		preferences.set(DAILY_REWARD_DAY_KEY, today());
		addCoins(DAILY_REWARD);
		Analytics.logGotDailyCoins(DAILY_REWARD);
		return DAILY_REWARD;
	}

	/**
	 * Each reward is given once, however often its milestone is reached again.
	 */
	private void rewardOnce(String key, int amount) {
		if (!preferences.getBoolean(key)) {
			preferences.set(key, true);
			addCoins(amount);
		}
	}

	public void completeTutorial() {
		rewardOnce(TUTORIAL_REWARD_KEY, TUTORIAL_REWARD);
	}

	public void completeThroughLevel3() {
		rewardOnce(LEVEL3_REWARD_KEY, LEVEL3_REWARD);
	}

	public void completeThroughLevel5() {
		rewardOnce(LEVEL5_REWARD_KEY, LEVEL5_REWARD);
	}

	public void showFreeOffers() {
		TapjoyConnect.getTapjoyConnectInstance().showOffers();
	}

	/**
	 * @param index 0 small, 1 medium, 2 large
	 * @return the pack, or null for any other index
	 */
	public CoinPurchaseInfo getInfoForCoinPurchases(int index) {
		return index >= 0 && index < COIN_PURCHASES.length ? COIN_PURCHASES[index] : null;
	}

	/**
	 * A purchase must add coins, and may not take the count past its ceiling.
	 */
	public boolean canPurchaseConcreteCoins(int amount) {
		return amount > 0 && getConcreteCoinCount() + amount <= MAX_COINS;
	}

	/**
	 * Asks the store for the pack. The outcome is posted as "ConcreteCoinPurchaseSuccessNotification",
	 * "ConcreteCoinPurchaseFailureNotification" (userInfo "reason" and "supported") or
	 * "ConcreteCoinPurchaseCanceledNotification".
	 */
	public void purchaseConcreteCoins(CoinPurchaseInfo info) {
		pendingPurchase = info;
		Purchase purchase = Purchase.sharedInstance();
		if (!purchase.purchase(info.productId) && pendingPurchase != null) {
			failedPurchase(info.productId, Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE);
		}
	}

	/**
	 * Billing answers on the Android thread; the outcome is posted on the director's.
	 */
	private void endPurchase(final String name, final HashMap<String, Object> userInfo) {
		pendingPurchase = null;
		Director.runOnMainThread(new Runnable() {
			public void run() {
				NotificationCenter.getDefaultCenter().postNotification(name, TapjoyInterface.this, userInfo);
			}
		});
	}

	public void completedPurchase(String productIdentifier, Consts.PurchaseState state, String data) {
		final CoinPurchaseInfo info = pendingPurchase;
		if (info == null || !info.productId.equals(productIdentifier)) {
			return;
		}
		LayoutDictionary bank = Layout.getDefaultProperties().getChildDictionary("bank." + info.logSize.toLowerCase(), true);
		if (bank.getBoolean("removesads")) {
			preferences.set(ADS_REMOVED_KEY, true);
		}
		Director.runOnMainThread(new Runnable() {
			public void run() {
				Analytics.logBigMoney(info.costInCents, getConcreteCoinCount());
				addCoins(info.amount);
				Analytics.logBoughtCoins(info, info.productId);
			}
		});
		endPurchase("ConcreteCoinPurchaseSuccessNotification", null);
	}

	public void completedAsCancledOrRefunded(String productIdentifier, Consts.PurchaseState state, String data) {
		if (pendingPurchase != null) {
			endPurchase("ConcreteCoinPurchaseCanceledNotification", null);
		}
	}

	public void failedPurchase(String productIdentifier, Object errorReason) {
		if (pendingPurchase != null) {
			HashMap<String, Object> userInfo = new HashMap<String, Object>();
			userInfo.put("reason", errorReason);
			userInfo.put("supported", Purchase.sharedInstance().isBillingSupported());
			endPurchase(errorReason == Consts.ResponseCode.RESULT_USER_CANCELED
					? "ConcreteCoinPurchaseCanceledNotification" : "ConcreteCoinPurchaseFailureNotification", userInfo);
		}
	}

	/**
	 * No key is built in, so no order passes the signature check.
	 */
	public String getSecretSauce() {
		return null;
	}
}
