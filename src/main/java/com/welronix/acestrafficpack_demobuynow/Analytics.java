/*
 * Sends gameplay, menu, ad and purchase events to Flurry and Google Analytics through static log
 * methods that other code calls as screens open and actions happen. startAnalytics must run first:
 * it starts each tracker that has an ID, subscribes to inbox and coin notifications, and records a
 * baseline of completed levels, and stopAnalytics undoes this. Most log methods go through
 * doTrack, which sends a named event with key/value pairs to Flurry and splits the name into a
 * Google category and action. Coin counts and times are bucketed by roundDynamic and quantizedTime
 * before sending, and the ad click time persists in Preferences across runs.
 */
package com.welronix.acestrafficpack_demobuynow;

import com.welronix.acestrafficpack_demobuynow.puzzles.PuzzlePack;
import com.welronix.acestrafficpack_demobuynow.puzzles.Statistics;
import com.welronix.marketingsauron.MarketingService;
import com.welronix.system.FlurryInterface;
import com.welronix.system.Preferences;
import com.welronix.system.PropertyListFetcher;
import com.welronix.util.MathUtilities;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.apps.analytics.Item;
import com.google.android.apps.analytics.Transaction;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class Analytics {
	private static GoogleAnalyticsTracker googleTracker = GoogleAnalyticsTracker.getInstance();
	private static boolean started = false, flurryStarted = false, googleStarted = false;
	/**
	 * Levels completed when analytics started; logBackgrounded_SessionInfo subtracts it to get the
	 * levels finished this session.
	 */
	private static int startupLevelsCompleted;
	/**
	 * Tags returned by addObserver, kept so stopAnalytics can remove the same observers.
	 */
	private static Object inboxObserverTag;
	private static Object coinsObserverTag;

	private static NotificationCenter.NotificationRunnable inboxOpenedMessageObserver = new NotificationCenter.NotificationRunnable() {
		public void run(Notification note) {
			// Forwards the opened message's ID as the only event parameter.
			Analytics.doTrack("Inbox - Message Opened", "Message ID", note.getUserInfo().get("Message ID"));
		}
	};
	
	private static NotificationCenter.NotificationRunnable coinsChangedMessageObserver = new NotificationCenter.NotificationRunnable() {
		public void run(Notification note) {
			// Ignores its notification argument, so startAnalytics can call it with null to seed
			// the value; custom variable slot 1 holds the current coin count as text.
			googleTracker.setCustomVar(1, "Concrete Coins", String.valueOf(TapjoyInterface.getTapjoyInterface().getConcreteCoinCount()), 1);
		}
	};

	/**
	 * Blocks the calling thread until startAnalytics has finished; the loop rechecks started after
	 * every wakeup, and an interrupt does not end the wait.
	 */
	public static void waitForAnalyticsToStart() {
		synchronized (Analytics.class) {
			while (!started) {
				try {
					Analytics.class.wait();
				} catch (InterruptedException e) {
					// do nothing
				}
			}
		}
	}

	/**
	 * Returns false and does nothing if analytics is already running or neither ID is given;
	 * otherwise it starts each tracker whose ID is non-null and returns true. All of it runs under
	 * the class lock, so waiters wake only once the observers, the baseline and the ad-return
	 * check are in place.
	 */
	public static boolean startAnalytics(String flurryID, String googleAnalyticsID) {
		synchronized (Analytics.class) {
			if (started || (flurryID == null && googleAnalyticsID == null)) {
				return false;
			}

			started = true;
			if (flurryID != null) {
				FlurryInterface.startFlurry(flurryID);
				flurryStarted = true;
			}
			if (googleAnalyticsID != null){
				googleTracker.setAnonymizeIp(true);
				googleTracker.startNewSession(googleAnalyticsID, 30, TrafficPackApplication.getTrafficPackApplication());
				// Sets the coins custom variable right after the session starts, before any
				// coin-change notification arrives.
				coinsChangedMessageObserver.run(null);
				googleStarted = true;
			}

			inboxObserverTag = NotificationCenter.getDefaultCenter().addObserver("CSInboxManagerMessageOpenedNotification", null, inboxOpenedMessageObserver);
			coinsObserverTag = NotificationCenter.getDefaultCenter().addObserver("ConcreteCoinCountChangedNotification", null, coinsChangedMessageObserver);

			startupLevelsCompleted = getLevelsCompleted();
			// Gives the ad-click time key a default of 0, the value logReturnFromAd treats as no
			// pending click.
			Preferences.getSharedPreferences().setDefault(AD_TIME_KEY, 0);
			// An ad click stored before the app last stopped is reported here as a return from the
			// ad.
			logReturnFromAd();
			// Wakes every thread blocked in waitForAnalyticsToStart.
			Analytics.class.notifyAll();
		}
		return true;
	}

	/**
	 * Tears down only what startAnalytics started, using the flags, then clears them so analytics
	 * can be started again.
	 */
	public static void stopAnalytics() {
		if (started) {
			if (flurryStarted)
				FlurryInterface.destroyFlurry();

			if (googleStarted)
				googleTracker.stopSession();
			
			NotificationCenter.getDefaultCenter().removeObserver(inboxObserverTag);
			NotificationCenter.getDefaultCenter().removeObserver(coinsObserverTag);

			started = false;
			googleStarted = false;
			flurryStarted = false;
		}
	}

	/**
	 * Counts completed levels across every pack by checking each level's statistics, so the cost
	 * grows with the total number of levels.
	 */
	private static int getLevelsCompleted() {
		int levels = 0;
		for (int puzzlePack = 0; puzzlePack < PuzzlePack.getPuzzlePackCount(); puzzlePack++) {
			PuzzlePack pack = PuzzlePack.getPuzzlePackAtIndex(puzzlePack);
			for (int levelIndex = 0; levelIndex < pack.getPuzzleCount(); levelIndex++) {
				if (pack.getStatisticsForLevelIndex(levelIndex).hasBeenCompleted())
					levels++;
			}
		}

		return levels;
	}


	/**
	 * Rounds a number dynamically:
	 * If 0...10 ==> No rounding
	 * If 11...50 ==> round to multiple of 5
	 * If 51...100 ==> round to multiple of 10
	 * For more than 100, descend logarithmically
	 */
	private static int roundDynamic(int val) {
		if (val < 0) {
			// Round the magnitude if negative
			return -roundDynamic(-val);
		}

		if (val <= 10) {
			return val;
		}

		int roundTo;
		if (val <= 50)
			roundTo = 5;
		else if (val <= 100)
			roundTo = 10;
		else {
			// Above 100 the step is one power of ten below the value's magnitude: for 1234, log10
			// gives 3, so roundTo is 100 and the result is roundDynamic(12) times 100, keeping the
			// 11-100 pattern on the leading digits.
			int log = (int)Math.log10(val) - 1;
			roundTo = (int)Math.round(Math.pow(10, log));
			return roundTo * roundDynamic(val / roundTo);
		}

		// Divides by roundTo, rounds with MathUtilities.round, and scales back, giving a multiple
		// of 5 or 10.
		return MathUtilities.round(val * (1 / (float)roundTo)) * roundTo;
	}

	/**
	 * Builds a string table from alternating key and value arguments; a trailing unpaired argument
	 * is skipped. Each key and value must be non-null because toString is called on it, and a
	 * repeated key keeps only its last value.
	 */
	private static Hashtable<String, String> makeArgs(Object... args) {
		Hashtable<String, String> ret = new Hashtable<String, String>();
		int pairCount = args.length / 2;
		for (int i = 0; i < pairCount; i++)
			ret.put(args[i * 2].toString(), args[i * 2 + 1].toString());

		return ret;
	}

	/**
	 * Preference key for the running total of ad clicks, kept across app runs.
	 */
	private static final String AD_CLICK_KEY = "AnalyticsAdClickedCount";
	/**
	 * Preference key for the millisecond time of the last ad click; 0 means no return is pending.
	 */
	private static final String AD_TIME_KEY = "AnalyticsAdClickedTime";


	/**
	 * Level most recently set by setCurrentLevel; getCurrentLevel and getCurrentLevelRange
	 * describe it in events.
	 */
	private static PuzzlePack mostRecentPack = null;
	private static int mostRecentPuzzleIndex= 0;

	public static void setCurrentLevel(PuzzlePack pack, int puzzleIndex) {
		mostRecentPack = pack;
		mostRecentPuzzleIndex = puzzleIndex;
	}

	private static String getCurrentLevel() {
		if (mostRecentPack != null) {
			return mostRecentPack.getReadableLevelDescription(mostRecentPuzzleIndex);
		} else
			return "(none)";
	}
	
	/**
	 * Groups levels for event names: the first ten levels of the first pack each get their own
	 * name, so pack index 0 with puzzle index 3 gives "Pack 1-4"; later levels there share "Pack
	 * 1-(more than 10)", and any level in pack index 2 gives "Level in Pack 3". Returns null when
	 * no level has been set.
	 */
	private static String getCurrentLevelRange() {
		if (mostRecentPack != null) {
			if (mostRecentPack.getPackIndex() == 0) {
				if (mostRecentPuzzleIndex < 10)
					return "Pack 1-" + (mostRecentPuzzleIndex + 1);
				return "Pack 1-(more than 10)";
			}
			return "Level in Pack " + (mostRecentPack.getPackIndex() + 1);
		}
			
		return null;

	}

	/**
	 * Flurry gets the name and the parameter table, or null when fewer than two args are passed.
	 * For Google the name is split at the first " - ": "Game Screen - Use Hint" becomes category
	 * "Game Screen" and action "Use Hint", and a name with no separator goes under
	 * "Uncategorized".
	 */
	private static void doTrack(String name, Object... args) {
		Hashtable<String, String> logArgs = null;
		if (args != null && args.length > 1)
			logArgs = makeArgs(args);

		FlurryInterface.logFlurryEvent(name, logArgs);

		
		String[] bothStrings = name.split(" - ", 2);
		String category, action;
		if (bothStrings.length == 1) {
			category = "Uncategorized";
			action = name;
		}
		else {
			category = bothStrings[0];
			action = bothStrings[1];
		}
		if (logArgs == null || logArgs.size() == 0)
			googleTracker.trackEvent(category, action, null, 0);
		else {
			// Sends one Google event per pair, with the key as label and the value converted to an
			// int. It reads args directly, so a repeated key sends two Google events while
			// Flurry's table keeps one.
			int pairCount = args.length / 2;
			for (int i = 0; i < pairCount; i++) {
				String key = args[i*2].toString();
				int value = PropertyListFetcher.convertToInt(args[i*2 + 1]);
				googleTracker.trackEvent(category, action, key, value);
			}
		}
	}

	public static void logConcreteSplashShown() {
		googleTracker.trackPageView("/ConcreteSplash");
		doTrack("Concrete Splash");
	}

	public static void logMainMenuShown () {
		googleTracker.trackPageView("/MainMenu");
		doTrack("Main Menu");
	}

	public static void logMainMenu_Play () {
		googleTracker.trackPageView("/MainMenu/Play");
		doTrack("Main Menu - Play");
	}

	public static void logMainMenu_Leaderboards () {
		googleTracker.trackPageView("/MainMenu/Leaderboards");
		doTrack("Main Menu - Leaderboards");
	}

	public static void logMainMenu_MoreGames () {
		googleTracker.trackPageView("/MainMenu/MoreGames");
		doTrack("Main Menu - More Games");
	}
	
	public static void logMainMenu_Rate () {
		googleTracker.trackPageView("/MainMenu/Rate");
		doTrack("Main Menu - Rate");
	}

	public static void logMainMenu_SoundOn () {
		googleTracker.trackPageView("/MainMenu/SoundOn");
		doTrack("Main Menu - Sound On");
	}

	public static void logMainMenu_SoundOff () {
		googleTracker.trackPageView("/MainMenu/SoundOff");
		doTrack("Main Menu - Sound Off");
	}

	public static void logMainMenu_Info () {
		googleTracker.trackPageView("/MainMenu/Info");
		doTrack("Main Menu - Info");
	}

	public static void logMainMenu_Twitter () {
		googleTracker.trackPageView("/MainMenu/Twitter");
		doTrack("Main Menu - Twitter");
	}

	public static void logMainMenu_Facebook () {
		googleTracker.trackPageView("/MainMenu/Facebook");
		doTrack("Main Menu - Facebook");
	}

	public static void logMainMenu_Inbox () {
		googleTracker.trackPageView("/MainMenu/Inbox");
		doTrack("Main Menu - Inbox");
	}

	public static void logMainMenu_Bank () {
		googleTracker.trackPageView("/MainMenu/Bank");
		doTrack("Main Menu - Bank");
	}
	
	public static void logGameScreenShown () {
		googleTracker.trackPageView("/GameScreen");
		doTrack("Game Screen");
	}

	public static void logGameScreen_NextLevel () {
		doTrack("Game Screen - Next Level", "Level", getCurrentLevel());
	}

	public static void logGameScreen_PreviousLevel () {
		doTrack("Game Screen - Previous Level", "Level", getCurrentLevel());
	}

	public static void logGameScreen_UseHint () {
		int coins = TapjoyInterface.getTapjoyInterface().getConcreteCoinCount();
		doTrack("Game Screen - Use Hint", "Level", getCurrentLevel(), "Coins", coins);
	}

	public static void logGameScreen_TryUseHintInsufficentFunds() {
		int coins = Analytics.roundDynamic(TapjoyInterface.getTapjoyInterface().getConcreteCoinCount());
		doTrack("Game Screen - Try Use Hint Insufficient Funds", "Level", getCurrentLevel(), "Coins", coins);
	}

	public static void logGameScreen_InsufficientFunds_Bank() {
		int coins = Analytics.roundDynamic(TapjoyInterface.getTapjoyInterface().getConcreteCoinCount());
		doTrack("Game Screen - Insufficient Funds - Bank", "Level", getCurrentLevel(), "Coins", coins);
	}

	public static void logGameScreen_Bank() {
		doTrack("Game Screen - Bank", "Level", getCurrentLevel());
	}

	/**
	 * Logs only milestone move counts: move 1 gives "1st move" and move 5 gives "5th move", while
	 * a count such as 3 returns without sending anything.
	 */
	public static void logGameScreen_XthMove () {
		int moveNumber = Statistics.getCurrentGame().getMoves();
		String label;
		switch (moveNumber) {
			case 1: label = "1st"; break;
			case 2: label = "2nd"; break;
			case 5:
			case 10:
			case 15:
			case 20:
			case 30:
			case 50:
			case 75:
			case 100:
			case 200:
			case 300:
			case 400:
			case 500:
				label = String.valueOf(moveNumber) + "th";
				break;
			default:
				return;
		}

		doTrack("Game Screen - " + label + " move");
	}


	/**
	 * Sends nothing when no current level has been set, since the range is then null.
	 */
	public static void logGameScreen_StartLevelX() {
		String logRange = getCurrentLevelRange();
		if (logRange != null) {
			doTrack("Game Screen - Start " + logRange, "Level", getCurrentLevel());
		}
	}

	public static void logGameScreen_CompletedLevelX() {
		String logRange = getCurrentLevelRange();
		if (logRange != null) {
			doTrack("Game Screen - Completed " + logRange, "Level", getCurrentLevel());
		}
	}

	public static void logGameScreen_Reset () {		
		doTrack("Game Screen - Reset", "Level", getCurrentLevel());
	}

	/**
	 * Intelligently turns time values into buckets to avoid having nearly infinite values
	 */
	private static int quantizedTime(float time) {
		// Rounds to the nearest whole number before bucketing, so 4.6 becomes 5.
		return quantizedTime((int)(0.5f + time));
	}

	/**
	 * Intelligently turns time values into buckets to avoid having nearly infinite values
	 */
	private static int quantizedTime(int time) {
		// Buckets: up to 5 gives 5, 6 to 15 gives 15, and larger values round up to a multiple of
		// 30, so 31 becomes 60 and 30 stays 30.
		if (time <= 5)
			return 5;
		if (time <= 15)
			return 15;
		
		// Otherwise, round up to multiple of 30
		return ((time + 29) / 30)*30;
	}

	public static void logBackgrounded_CumulativeInfo() {
		String maxLevelCompleted = "(none)";
		// Scans packs and levels from last to first, so the first completed level found is the
		// highest one; the labelled break leaves both loops.
		packLoop:
		for (int puzzlePack = PuzzlePack.getPuzzlePackCount() - 1; puzzlePack >= 0; puzzlePack--) {
			PuzzlePack pack = PuzzlePack.getPuzzlePackAtIndex(puzzlePack);
			for (int levelIndex = pack.getPuzzleCount() - 1; levelIndex >= 0; levelIndex--) {
				if (pack.getStatisticsForLevelIndex(levelIndex).hasBeenCompleted()) {
					maxLevelCompleted = pack.getReadableLevelDescription(levelIndex);
					break packLoop;
				}
			}
		}
		
		
		int coins = roundDynamic(TapjoyInterface.getTapjoyInterface().getConcreteCoinCount());
		int hints = roundDynamic(Statistics.getOverall().getHintCount());

		doTrack("Backgrounded - Cumulative Info", "Levels Completed", roundDynamic(getLevelsCompleted()), "Coins", coins, "Hints Used",hints , "Max Level Completed", maxLevelCompleted);
	}


	public static void logBackgrounded_SessionInfo() {
		// Levels finished since startAnalytics. The clamp covers a count that fell below the
		// baseline, because roundDynamic keeps the sign of a negative value.
		int levels = roundDynamic(getLevelsCompleted() - startupLevelsCompleted);
		if (levels < 0)
			levels = 0;

		int hints = roundDynamic(Statistics.getSession().getHintCount());
		
		doTrack("Backgrounded - Session Info", "Levels Completed", levels, "Hints Used",hints);
	}

	public static void logBackgrounded_CurrentInfo() {
		// Stays -1 when there is no current game.
		int time = -1;
		Statistics.Game currentGameStats = Statistics.getCurrentGame();
		if (currentGameStats != null) {
			time = quantizedTime(currentGameStats.getTime());
		}

		doTrack("Backgrounded - Current Info", "Level", getCurrentLevel(), "Time Played", time);
	}

	/**
	 * Increments the stored click count and stores the click time, which logReturnFromAd later
	 * turns into a duration.
	 */
	public static void logAdClicked() {
		int adClickCount = Preferences.getSharedPreferences().getInt(AD_CLICK_KEY) + 1;
		Preferences.getSharedPreferences().set(AD_CLICK_KEY, adClickCount);
		Preferences.getSharedPreferences().set(AD_TIME_KEY, System.currentTimeMillis());
		doTrack("Ads - Ad Clicked", "Time Played", quantizedTime(Statistics.getSession().getTotalTime()), "Click Count", roundDynamic(adClickCount));
	}

	public static void logReturnFromAd() {
		long adStartTime = Preferences.getSharedPreferences().getLong(AD_TIME_KEY);
		// The stored time is removed before it is checked, so each click yields at most one return
		// event.
		Preferences.getSharedPreferences().remove(AD_TIME_KEY);
		if (adStartTime != 0) {
			long now = System.currentTimeMillis();
			long duration = now - adStartTime;
			// A negative difference, from a clock set back, counts as 0; otherwise milliseconds
			// become whole seconds.
			if (duration < 0)
				duration = 0;
			else
				duration /= 1000;
			
			// duration is a long, so this call resolves to the float overload of quantizedTime.
			doTrack("Ads - Returned From Ad", "Duration", quantizedTime(duration));
		}
	}

	/**
	 * Sends one Google event per ad impression entry, with the count as the value; Flurry gets
	 * nothing here.
	 */
	public static void logAdCounts() {
		Map<String, Integer> adCounts = MarketingService.getAdImpressionCounts();
		Iterator<String> i = adCounts.keySet().iterator();
		String currentKey;
		while (i.hasNext()) {
			currentKey = i.next();
			googleTracker.trackEvent("Ads", currentKey, "viewed", adCounts.get(currentKey));
		}
	}

	public static void logBank_FreeCoins() {
		googleTracker.trackPageView("/Bank/FreeCoins");
		doTrack("Bank - Free Coins");
	}

	public static void logCompletedOffer(int coinsEarned, int revenueInCents) {
		doTrack("Bank - Completed Offer", "Coins Earned", roundDynamic(coinsEarned));

		// An offer has no order ID of its own, so a random UUID serves as the transaction and item
		// ID; revenue turns cents into currency units, so 250 cents gives 2.5.
		String orderId = UUID.randomUUID().toString();
		float revenue = revenueInCents / 100.0f;
		googleTracker.addTransaction(new Transaction.Builder(orderId, revenue).build());
		googleTracker.addItem(new Item.Builder(orderId, "completed offer", revenue, 1).build());
		googleTracker.trackTransactions();
	}

	public static void logBoughtCoins(TapjoyInterface.CoinPurchaseInfo info, String transactionId) {
		// The name includes logSize, so each package size is a separate event; transactionId ties
		// the Google transaction and its item together.
		doTrack("Bank - Bought " + info.logSize + " coins", "Coins Earned", info.amount, "Cost (Cents)", info.costInCents);
		float cost = info.costInCents / 100.0f;
		googleTracker.addTransaction(new Transaction.Builder(transactionId, cost).build());
		googleTracker.addItem(new Item.Builder(transactionId, info.productId, cost, 1).build());
		googleTracker.trackTransactions();
	}

	public static void logBigMoney(int cents, int oldCoins) {
		// Formats cents as dollars inside the name: 1999 gives "Big Money - $19.99", so the Google
		// action is "$19.99".
		doTrack(String.format("Big Money - $%.2f", cents / 100.0f), "Coins", roundDynamic(oldCoins));
	}

	public static void logGotDailyCoins(int count) {
		doTrack("Bank - Got Daily Coins", "Coins Earned", count);
	}

	public static void logShownSubmitToLeaderboardDialog(){
		googleTracker.trackPageView("/ShownSubmitToLeaderboardDialog");
		doTrack("Shown Submit to Leaderboard Dialog");
	}

	public static void logSubmitToLeaderboard_Yes() {
		googleTracker.trackPageView("/SubmitToLeaderboard/Yes");
		doTrack("Submit to Leaderboard - Yes");
	}

	public static void logSubmitToLeaderboard_No() {
		googleTracker.trackPageView("/SubmitToLeaderboard/No");
		doTrack("Submit to Leaderboard - No");
	}

	public static void logEnterNameToSubmit_PostScore() {
		googleTracker.trackPageView("/EnterNameToSubmit/PostScore");
		doTrack("Enter name to submit - Post Score");
	}

	public static void logEnterNameToSubmit_Cancel() {
		googleTracker.trackPageView("/EnterNameToSubmit/Cancel");
		doTrack("Enter name to submit - Cancel");
	}

	public static void logPostedLeaderboardScore(int ranking, int weeklyRanking, int dailyRanking,int personalRanking){
		doTrack("Posted Leaderboard Score", "Rank in all-time list", ranking, "Rank in weekly list", weeklyRanking, "Rank in daily list", dailyRanking, "Rank in personal list", personalRanking);
	}

	public static void logShownErrorSubmittingToLeaderboardDialog(){
		googleTracker.trackPageView("/ShownErrorSubmittingToLeaderboardDialog");
		doTrack("Shown Error Submitting To Leaderboard Dialog");
	}

	public static void logErrorSubmittingToLeaderboard_Yes(){
		googleTracker.trackPageView("/ErrorSubmittingToLeaderboard/Yes");
		doTrack("Error Submitting To Leaderboard - Yes");
	}
	
	public static void logErrorSubmittingToLeaderboard_No(){
		googleTracker.trackPageView("/ErrorSubmittingToLeaderboard/No");
		doTrack("Error Submitting To Leaderboard - No");
	}

	public static void logSelectPack_Chosen(PuzzlePack chosen){
		googleTracker.trackPageView("/SelectPack/Chosen");
		doTrack("Select Pack - Chosen");
	}
	
	public static void logSelectPack_Back(){
		googleTracker.trackPageView("/SelectPack/Back");
		doTrack("Select Pack - Back");
	}

	public static void logSelectLevel_Chosen(PuzzlePack pack, int levelIndex){
		// The first-unbeaten test runs before the completed test, so that level is always reported
		// as "First Not Beaten".
		if (pack.getFirstUnbeatenLevelIndex() == levelIndex){
			googleTracker.trackPageView("/SelectLevel/FirstNotBeaten");
			doTrack("Select Level - First Not Beaten");
		}
		else if (pack.getStatisticsForLevelIndex(levelIndex).hasBeenCompleted()){
			googleTracker.trackPageView("/SelectLevel/Beaten");
			doTrack("Select Level - Beaten");
		}
		else{
			googleTracker.trackPageView("/SelectLevel/OtherNotBeaten");
			doTrack("Select Level - Other Not Beaten");
		}
	}
	
	public static void logSelectLevel_Back(){
		googleTracker.trackPageView("/SelectLevel/Back");
		doTrack("Select Level - Back");
	}
	
	public static void logTutorial_Start () {
		googleTracker.trackPageView("/Tutorial/Shown");
		doTrack("Tutorial - Shown");
	}
	
	/**
	 * Tutorial step names, indexed by step number minus one.
	 */
	private static final String[] eventNames = {"Objective", "How to Play", "Level Complete", "Coins", "Hints"};
	
	public static void logTutorial_Step(int stepNumber) {
		// stepNumber is 1-based: 1 maps to "Objective" and 5 to "Hints".
		String name = eventNames[stepNumber-1];

		googleTracker.trackPageView("/Tutorial/" + name);
		doTrack("Tutorial - " + name);
	}
	
	public static void logTutorial_Complete() {
		googleTracker.trackPageView("/Tutorial/Complete");
		doTrack("Tutorial - Complete");
	}
	
	public static void logLeaderboard_All_Time(){
		googleTracker.trackPageView("/Leaderboard/AllTime");
		doTrack("Leaderboard - All Time");
	}
	
	public static void logLeaderboard_Weekly(){
		googleTracker.trackPageView("/Leaderboard/Weekly");
		doTrack("Leaderboard - Weekly");
	}
	
	public static void logLeaderboard_Daily(){
		googleTracker.trackPageView("/Leaderboard/Daily");
		doTrack("Leaderboard - Daily");
	}
	
	public static void logLeaderboard_Personal(){
		googleTracker.trackPageView("/Leaderboard/Personal");
		doTrack("Leaderboard - Personal");
	}
	
	public static void logLeaderboard_Statistics(){
		googleTracker.trackPageView("/Leaderboard/Statistics");
		doTrack("Leaderboard - Statistics");
	}

	public static void logShowBannerAd(String adType){
		googleTracker.trackPageView("Ads/BannerAdShown/" + adType);
		// The split at the first separator keeps the ad type in the action: category "Ads", action
		// "Banner Ad Shown - " plus the type.
		doTrack("Ads - Banner Ad Shown - " + adType);
	}
	
	public static void logShowInterstitialAd(String adType){
		googleTracker.trackPageView("Ads/InterstitialAdShown/" + adType);
		doTrack("Ads - Interstitial Ad Shown - " + adType);
	}

	public static void logReferrer(String referrer) {
		// "Installed" has no separator, so Google files it under "Uncategorized".
		doTrack("Installed", "Referrer", referrer);
	}

	public static void logExitedBeforeSplashSceneCompleted() {
		doTrack("Exit Before Splash Screen Completed");
	}
	
	public static void logPurchasedProduct(String productId) {
		doTrack("Completed purchase: " + productId);
	}
}
