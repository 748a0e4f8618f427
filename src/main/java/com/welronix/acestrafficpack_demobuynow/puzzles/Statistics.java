/*
 * Tracks puzzle play statistics in static state: running totals for all play and for the current
 * session, per-level records grouped by puzzle pack, and the game in progress. startGame creates
 * the in-progress Game, callers feed it moves and elapsed time, and endGame folds it into both
 * totals, updates the level record when the puzzle was completed, then clears it. Star totals are
 * cached per pack and overall, and a level record that gains stars invalidates both caches. Saver
 * persists everything as one big-endian byte array: a 'T','P','S' header and version byte, the
 * overall totals, an optional in-progress game, then per-pack level records. Loading reads the
 * same layout in the same order.
 */
package com.welronix.acestrafficpack_demobuynow.puzzles;

import android.util.FloatMath;

import com.welronix.acestrafficpack_demobuynow.Board;
import com.welronix.acestrafficpack_demobuynow.TapjoyInterface;
import com.welronix.acestrafficpack_demobuynow.TrafficPackApplication;
import com.welronix.system.PropertyListFetcher;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

import java.util.Map;

public class Statistics {
	/**
	 * Sentinel for "no value": a level never completed has recordMoves of -1, and the star caches
	 * use it to mean the total must be recomputed.
	 */
	public static final byte NOT_SET = -1;
	/**
	 * Version byte written into every save; loading accepts any stored version up to
	 * MAXIMUM_STATS_VERSION.
	 */
	private static final byte CURRENT_STATS_VERSION = 3;
	private static final byte MAXIMUM_STATS_VERSION = 3;
	private static final byte MAXIMUM_STARS_PER_LEVEL = 3;
	/**
	 * In the encoded high score, moves live below this value and the completed level count is
	 * scaled by ENCODED_LEVEL_MULTIPLIER above it; see encodeHighScore.
	 */
	private static final long ENCODED_MOVES_MAXIMUM = 100000000;
	private static final long ENCODED_LEVEL_MULTIPLIER = 1000000000;

	/**
	 * Persistence hook: the statistics go under the key "data" as a byte array, and the board to
	 * restore goes under "game".
	 */
	public static class Saver implements PLSavable {

		public void initWithStateLoader(PLStateLoader loader)
				throws StateSaverException {
			// Resets and reloads all static statistics before the board is restored, so a null or
			// malformed array still leaves fresh totals.
			initializeWithDataFromLoading(loader.getData("data"));
			TrafficPackApplication.getTrafficPackApplication().loadedGame = (Board) loader.getObject("game");
		}

		public void saveState(PLStateSaver saver) {
			saver.set("data", getDataForSaving());
			saver.set("game", TrafficPackApplication.getTrafficPackApplication().getGameToSave());
		}

	}
	
	/**
	 * Best result for one puzzle, serialised as 3 bytes: a 2-byte move record followed by a 1-byte
	 * star record.
	 */
	public static class Level {
		private short recordMoves;
		private byte recordStarCount;

		private Level() {
			recordMoves = NOT_SET;
			recordStarCount = 0;
		}

		public boolean hasBeenCompleted() {
			return recordMoves != NOT_SET;
		}

		public short getRecordMoves() {
			return recordMoves;
		}

		public byte getRecordStars() {
			return recordStarCount;
		}

		/**
		 * Merges one finished attempt into the record and returns true only when the star count
		 * rose, which tells the caller to invalidate cached star totals. The move record keeps the
		 * lower count, e.g. record 12 and moves 10 gives 10. The explicit NOT_SET test is needed
		 * because a positive count is never below -1, and zero or negative counts are never
		 * recorded.
		 */
		public boolean completed(short moves, byte stars) {
			if (moves < recordMoves || recordMoves == NOT_SET) {
				if (moves > 0) {
					recordMoves = moves;
				}
			}
			boolean returnValue = false;
			if (stars > recordStarCount) {
				recordStarCount = stars;
				returnValue = true;
			}
			return returnValue;
		}

		/**
		 * Writes at offset and returns the offset just past the 3 bytes, not a byte count.
		 */
		private int save(byte[] data, int offset) {
			int offset2 = offset;
			offset2 += encode(data, offset, recordMoves);
			offset2 += encode(data, offset2, recordStarCount);
			return offset2;
		}

		/**
		 * Reads the 3 bytes written by save, in the same order, and returns the next offset.
		 */
		private int load(byte[] data, int offset) {
			int offset2 = offset;
			recordMoves = decodeShort(data, offset2);
			offset2 += 2;
			recordStarCount = decodeByte(data, offset2);
			offset2 += 1;
			return offset2;
		}
	}
	
	/**
	 * Per-level records for one puzzle pack. Level entries are created lazily on first request, so
	 * unplayed levels stay null and count as zero stars.
	 */
	public static class Pack  {
		private Level[] levels;
		private short cachedStarCount;

		public Pack(int levelCount) {
			levels = new Level[levelCount];
			cachedStarCount = NOT_SET;
		}

		public Level getStatisticsForLevel(int index) {
			if (levels[index] == null) {
				levels[index] = new Level();
			}
			return levels[index];
		}

		/**
		 * Sums the record stars once and keeps the total until invalidateStarTotal resets it to
		 * NOT_SET.
		 */
		public short getStarCount() {
			if (cachedStarCount == NOT_SET) {
				cachedStarCount = 0;
				for (int i = 0; i < levels.length; i++) {
					if (levels[i] != null) {
						cachedStarCount += levels[i].getRecordStars();
					}
				}
			}
			return cachedStarCount;
		}

		/**
		 * Also clears the overall cache, since that total is built from every pack's total;
		 * Statistics.getOverall must be non-null here.
		 */
		public void invalidateStarTotal() {
			cachedStarCount = NOT_SET;
			Statistics.getOverall().invalidateStarTotal();
		}

		/**
		 * Each level can hold at most 3 stars, e.g. 45 levels give 135.
		 */
		public short getMaximumStarCount() {
			return (short) (levels.length * MAXIMUM_STARS_PER_LEVEL);
		}
	}

	/**
	 * In-progress attempt at one puzzle, serialised as 10 bytes: pack index byte, puzzle index
	 * short, moves short, time float and completed flag.
	 */
	public static class Game {
		private PuzzlePack puzzlePack;
		private int puzzleIndex;
		private short moves;
		private float time;
		private boolean completed;

		private Game(PuzzlePack puzzlePack, int puzzleIndex) {
			this.puzzlePack = puzzlePack;
			this.puzzleIndex = puzzleIndex;
			moves = 0;
			time = 0;
			completed = false;
		}

		public void updateTime(float dt) {
			time += dt;
		}

		public float getTime() {
			return time;
		}

		public void addMove() {
			addMoves(1);
		}

		/**
		 * moves is a short, so the compound addition narrows the sum to 16 bits.
		 */
		public void addMoves(int delta) {
			moves += delta;
		}

		public short getMoves() {
			return moves;
		}

		public boolean isCompleted() {
			return completed;
		}

		public void markCompleted() {
			completed = true;
		}

		/**
		 * Stars the current move count would earn, using the thresholds applied in
		 * calculateEarnedStars.
		 */
		public byte getStarCount() {
			return calculateEarnedStars(puzzlePack, puzzleIndex, moves);
		}

		/**
		 * Perfect means no more moves than the puzzle's stored minimum.
		 */
		public boolean isPerfect() {
			Puzzle puzzle = puzzlePack.getPuzzle(puzzleIndex);

			return moves <= puzzle.getMinimumMoves();
		}

		public Level getLevel() {
			return puzzlePack.getStatisticsForLevelIndex(puzzleIndex);
		}

		public void invalidateStarTotals() {
			Pack stats = puzzlePack.getStatistics();
			stats.invalidateStarTotal();
		}

		private int save(byte[] data, int offset) {
			int offset2 = offset;
			offset2 += encode(data, offset2, (byte) puzzlePack.getPackIndex());
			offset2 += encode(data, offset2, (short) puzzleIndex);
			offset2 += encode(data, offset2, moves);
			offset2 += encode(data, offset2, time);
			offset2 += encode(data, offset2, completed);
			return offset2;
		}

		/**
		 * The pack is restored from its saved index through PuzzlePack, so pack order must match
		 * between save and load.
		 */
		private int load(byte[] data, int offset) {
			int offset2 = offset;
			puzzlePack = PuzzlePack
					.getPuzzlePackAtIndex(decodeByte(data, offset2));
			offset2 += 1;
			puzzleIndex = decodeShort(data, offset2);
			offset2 += 2;
			moves = decodeShort(data, offset2);
			offset2 += 2;
			time = decodeFloat(data, offset2);
			offset2 += 4;
			completed = decodeBoolean(data, offset2);
			offset2 += 1;
			return offset2;
		}
	}

	/**
	 * Running totals across games, serialised as 24 bytes: completed count, total moves as a long,
	 * time in whole seconds, then undo and hint counts.
	 */
	public static class Overall {
		private int puzzlesCompleted;
		private long totalMoves;
		private int totalTime;
		private int undoCount;
		private int hintCount;
		/**
		 * Sum of star records across every pack, or NOT_SET when it must be recomputed; it is not
		 * saved.
		 */
		private int cachedStarCount;
		

		public Overall() {
			puzzlesCompleted = 0;
			totalMoves = 0;
			totalTime = 0;
			undoCount = 0;
			hintCount = 0;
			cachedStarCount = NOT_SET;
		}

		/**
		 * Moves and time are added for every ended game, completed or not. Time is rounded to the
		 * nearest second: 12.6 s adds 13, 12.4 s adds 12.
		 */
		public void addStatisticsFromGame(Game game) {
			if (game.isCompleted()) {
				puzzlesCompleted++;
			}
			totalMoves += game.getMoves();
			int delta = (int) (game.getTime() + 0.5f);
			totalTime += delta;
		}

		public void undo() {
			undoCount++;
		}
		public void hint() {
			hintCount++;
		}
		

		public int getPuzzlesCompleted() {
			return puzzlesCompleted;
		}

		public long getTotalMoves() {
			return totalMoves;
		}

		public int getTotalTime() {
			return totalTime;
		}

		public int getUndoCount() {
			return undoCount;
		}
		public int getHintCount() {
			return hintCount;
		}
		

		/**
		 * Built from each pack's cached total, which is itself rebuilt on demand.
		 */
		public int getStarCount() {
			if (cachedStarCount == NOT_SET) {
				int packCount = PuzzlePack.getPuzzlePackCount();
				cachedStarCount = 0;
				for (int i = 0; i < packCount; i++) {
					PuzzlePack pack = PuzzlePack.getPuzzlePackAtIndex(i);
					Pack pstats = pack.getStatistics();
					cachedStarCount += pstats.getStarCount();
				}
			}
			return cachedStarCount;
		}

		protected void invalidateStarTotal() {
			cachedStarCount = NOT_SET;
		}

		/**
		 * Field order here is the file layout that load and the 28-byte length check rely on; a
		 * negative total time aborts the save with an exception.
		 */
		private int save(byte[] data, int offset) {
			int offset2 = offset;
			offset2 += encode(data, offset2, puzzlesCompleted);
			offset2 += encode(data, offset2, totalMoves);
			offset2 += encode(data, offset2, totalTime);
			if (totalTime < 0) {
				throw new RuntimeException("Why did the time end up less than zero?  (On Save)");
			}
			offset2 += encode(data, offset2, undoCount);
			offset2 += encode(data, offset2, hintCount);
			return offset2;
		}

		/**
		 * Mirrors save field for field and aborts with an exception if the stored total time is
		 * negative.
		 */
		private int load(byte[] data, int offset) {
			int offset2 = offset;
			puzzlesCompleted = decodeInt(data, offset2);
			offset2 += INT_LENGTH;
			totalMoves = decodeLong(data, offset2);
			offset2 += LONG_LENGTH;
			totalTime = decodeInt(data, offset2);
			offset2 += INT_LENGTH;
			if (totalTime < 0) {
				throw new RuntimeException("Why did the time end up less than zero?  (On Load)");
			}
			undoCount = decodeInt(data, offset2);
			offset2 += INT_LENGTH;
			hintCount = decodeInt(data, offset2);
			offset2 += INT_LENGTH;
			return offset2;
		}
		
		//This should only be used to put stuff from a version 1 (or 2) statistics
		//set into the current version.  Don't call it for anything else.  It's meant
		//for data upgrades ONLY.
		public void setUpgradeData(int puzzlesCompleted, long totalMoves, int totalTime, int undoCount, int hintCount) {
			// Overwrites all five saved counters at once; the star cache is left unchanged.
			this.puzzlesCompleted = puzzlesCompleted;
			this.totalMoves = totalMoves;
			this.totalTime = totalTime;
			this.undoCount = undoCount;
			this.hintCount = hintCount;
			
		}
		
	}

	//same implementation as the Overall, but exists as its own class for getters below
	public static class Session extends Overall {}

	/**
	 * Shared static state. initializeStaticVariables must run before endGame, getOverall or a star
	 * invalidation use it. Session totals start empty each time it runs and, unlike the overall
	 * totals, are never written to the saved data.
	 */
	static Session sessionStats;
	static Overall overallStats;
	static Game currentGameStats;
	
	/**
	 * Star thresholds as multiples of a puzzle's minimum moves;
	 * loadStarValuesFromMarketingConfiguration can replace them.
	 */
	private static float threeStarLevel = 1.5f;
	private static float twoStarLevel = 2.0f;

	public static void endGame() {
		if (currentGameStats == null) {
			throw new IllegalStateException();
		}
		if (overallStats == null) {
			throw new IllegalStateException();
		}

		// update overall statistics

		overallStats.addStatisticsFromGame(currentGameStats);
		sessionStats.addStatisticsFromGame(currentGameStats);
		
		// Only a completed puzzle updates the level record and may fire milestones.
		if (currentGameStats.isCompleted()) {
			Level level = currentGameStats.getLevel();
			
			boolean newStarCount = level.completed(currentGameStats.getMoves(), currentGameStats.getStarCount());
			if (newStarCount) {
				currentGameStats.invalidateStarTotals();
			}
			
			// Milestones apply only to the first five levels of pack 0. The loop walks levels 0 to
			// 4 in order and stops at the first uncompleted one. The level-3 callback therefore
			// needs levels 0 to 2 all completed with the current puzzle among them, and the
			// level-5 callback needs all five completed.
			if (currentGameStats.puzzlePack.getPackIndex() == 0 && currentGameStats.puzzleIndex <= 4) {
				PuzzlePack pack = currentGameStats.puzzlePack;
				for (int i = 0; i <= 4; i++) {
					if (pack.getStatisticsForLevelIndex(i).hasBeenCompleted()) {
						if (i == 2 && currentGameStats.puzzleIndex <= 2) {
							//completed through level 3
							TapjoyInterface.getTapjoyInterface().completeThroughLevel3();
						}
						else if (i == 4) {//we finished level 5
							TapjoyInterface.getTapjoyInterface().completeThroughLevel5();
						}						
					}
					else {
						break;//stop at the first uncompleted level
					}
				}
			}			
		}

		// Clearing the game lets the next startGame succeed.
		currentGameStats = null;
	}

	/**
	 * Throws if a game is already running, so every start must be paired with endGame.
	 */
	public static void startGame(PuzzlePack puzzlePack, int puzzleIndex) {
		if (currentGameStats != null) {
			throw new IllegalStateException();
		}

		currentGameStats = new Game(puzzlePack, puzzleIndex);
	}

	public static Game getCurrentGame() {
		return currentGameStats;
	}

	public static Overall getOverall() {
		return overallStats;
	}

	public static Session getSession() {
		return sessionStats;
	}

	public static void initializeStaticVariables() {
		overallStats = new Overall();
		sessionStats = new Session();
	}
	
	public static void resetStatistics() {
		initializeStaticVariables();
		currentGameStats = null;
		int packCount = PuzzlePack.getPuzzlePackCount();
		for (int i = 0; i < packCount; i++) {
			PuzzlePack puzzlePack = PuzzlePack.getPuzzlePackAtIndex(i);
			puzzlePack.setStatistics(null);
		}
	}

	/**
	 * Reads the Stars dictionary's "three" and "two" entries as percentages, e.g. 150 becomes a
	 * 1.5 multiplier. A null config, or a missing or non-map entry, leaves the thresholds
	 * unchanged.
	 */
	public static void loadStarValuesFromMarketingConfiguration(Map<?, ?> marketingConfig) {
		if (marketingConfig == null) {
			return;
		}

		Object starDictionaryObject = marketingConfig.get("Stars");
		if (starDictionaryObject == null || !(starDictionaryObject instanceof Map<?, ?>)) {
			return;
		}

		Map<?, ?> starDictionary = (Map<?, ?>) starDictionaryObject;

		int threeIntValue = PropertyListFetcher.convertToInt(starDictionary.get("three"), 0);
		int twoIntValue = PropertyListFetcher.convertToInt(starDictionary.get("two"), 0);

		float threeFloatValue = threeIntValue / 100.0f;
		float twoFloatValue = twoIntValue / 100.0f;

		setStarLevels(threeFloatValue, twoFloatValue);
	}

	/**
	 * The three-star multiplier is taken only if it is at least 1.0. The two-star one is taken
	 * only if it is not below the three-star one, which may have just been updated. Zero or
	 * inverted values therefore keep the old setting.
	 */
	private static void setStarLevels(float threeStar, float twoStar) {
		if (threeStar >= 1.0f) {
			threeStarLevel = threeStar;
		}
		if (twoStar >= threeStarLevel) {
			twoStarLevel = twoStar;
		}
	}

	/**
	 * With a minimum of 10 and the default 1.5 and 2.0 multipliers, 1 to 15 moves earn 3 stars, 16
	 * to 20 earn 2, and more earn 1. Zero moves earn 0 without looking up the puzzle.
	 */
	public static byte calculateEarnedStars(PuzzlePack puzzlePack, int puzzleIndex, short moves) {
		int ret;
		if (moves == 0) {
			ret = 0;
		} else {
			Puzzle puzzle = puzzlePack.getPuzzle(puzzleIndex);

			int minMoves = puzzle.getMinimumMoves();

			if (moves <= (int) FloatMath.ceil(minMoves * threeStarLevel)) {
				ret = 3;
			} else if (moves <= (int) FloatMath.ceil(minMoves * twoStarLevel)) {
				ret = 2;
			} else {
				ret = 1;
			}

		}
		
		return (byte) ret;
	}
	
	/**
	 * Packs the number of completed levels and their summed record moves into one long: levels
	 * times ENCODED_LEVEL_MULTIPLIER, plus ENCODED_MOVES_MAXIMUM minus moves. More levels rank
	 * higher, and for equal levels fewer moves rank higher. E.g. 20 levels and 300 moves give
	 * 20,099,999,700.
	 */
	public static long encodeHighScore() {
		
		short levelCount = 0;
		int moveCount = 0;
		for (int i = 0; i < PuzzlePack.getPuzzlePackCount(); i++) {
			PuzzlePack pack = PuzzlePack.getPuzzlePackAtIndex(i);
			for (int ii = 0; ii < pack.getPuzzleCount(); ii++) {
				Level info = pack.getStatisticsForLevelIndex(ii);
				if (info.hasBeenCompleted()) {
					levelCount += 1;
					moveCount += info.getRecordMoves();
				}
			}
			
		}
		
		
		long highScore = 0;
		highScore += ENCODED_LEVEL_MULTIPLIER * levelCount;
		highScore += ENCODED_MOVES_MAXIMUM -moveCount;
		
		//subtract the move count, since we want the lower move counts to appear higher than the high ones.
		
		
		return highScore;
		
	}
	
	/**
	 * Inverse of the level part: 20,099,999,700 / 1,000,000,000 gives 20.
	 */
	public static short decodeCompletedPuzzles(long highScore) {
		return (short) (highScore / ENCODED_LEVEL_MULTIPLIER);
	}
	/**
	 * Inverse of the move part: 100,000,000 minus the remainder 99,999,700 gives 300. This
	 * recovers move totals from 1 to 99,999,999.
	 */
	public static int decodeRecordMoves(long highScore) {
		return (int) (ENCODED_MOVES_MAXIMUM - (highScore % ENCODED_MOVES_MAXIMUM));
	}
	

    /**
     * Layout: 'T','P','S', a version byte, then 24 bytes of overall totals (hence the 28-byte
     * minimum). Next come a game flag byte, 10 game bytes if the flag is set, and repeated pack
     * records of one index byte plus 3 bytes per level. Each stage checks the remaining length and
     * stops early, keeping whatever was already loaded.
     */
    private static void initializeWithDataFromLoading(byte[] ba) {	
    	
    	initializeStaticVariables();
    	
	    if (ba != null) {
	    	int offset = 0;
	    	// The short-circuit test consumes the header bytes in order; a version byte above
	    	// MAXIMUM_STATS_VERSION rejects the whole array.
	    	if (4 <= ba.length && ba[offset ++] == 'T' && ba[offset ++] == 'P' && ba[offset ++] == 'S' && ba[offset ++] <= MAXIMUM_STATS_VERSION) {
	    		
	    		if (28 <= ba.length) {//I've got the first 4 bytes under my belt.
	    			offset = overallStats.load(ba, offset);
	    			
	    			if (offset + 1 <= ba.length) {//we've got at least byte to read.
	    				boolean currentGame = decodeBoolean(ba, offset);
	    				offset += 1;
	    				if (currentGame) {
	    					if (offset + 10 > ba.length) {
	    						//we should be expecting a game, but there's not enough data left.
	    						//done loading, since this wasn't as expected
	    						return;
	    					}
	    					// The null pack and NOT_SET index are overwritten by load.
	    					currentGameStats = new Game(null, NOT_SET);
	    					offset = currentGameStats.load(ba, offset);
	    				}
	    				while (offset + 1 <= ba.length) {
	    					int packIndex = decodeByte(ba, offset);
	    					offset += 1;
	    					PuzzlePack puzzlePack = PuzzlePack.getPuzzlePackAtIndex(packIndex);
	    					int packLevelCount = puzzlePack.getPuzzleCount();
	    					// The level count comes from the current pack definition, not the
	    					// file, so a pack's size must not change between save and load.
	    					if (offset + packLevelCount * (2+1) > ba.length) {
	    						//not enough data
	    						//done loading, since this wasn't as expected
	    						return;
	    					}

	    					Pack pack = new Pack(packLevelCount);
	    					for (int i = 0; i < packLevelCount; i++) {
	    						Level levelStats = pack.getStatisticsForLevel(i);
	    						offset = levelStats.load(ba, offset);
	    					}
	    					puzzlePack.setStatistics(pack);
	    				}
	    			}
	    		}
	    	}
	    }
	}
    
    /**
     * Sizes the array exactly before writing. That is 4 header bytes, 25 for totals plus the game
     * flag, 10 more if a game is running, and per saved pack 1 index byte plus 3 bytes per level.
     * The write order below must match initializeWithDataFromLoading.
     */
    private static byte[] getDataForSaving() {
    	
		int packCount = PuzzlePack.getPuzzlePackCount();
		boolean[] packsToSave = new boolean[packCount];
		int fileSize = 4;
		
		fileSize += (4 + 8 + 4 + 4 + 4 + 1);
		if (currentGameStats != null) {
			fileSize += (1 + 2 + 2 + 4 + 1);
		}
		for (int i = 0; i < packCount; i++) {
			PuzzlePack puzzlePack = PuzzlePack.getPuzzlePackAtIndex(i);
			boolean saveStats = puzzlePack.hasStatisticsToSave();
			if (saveStats) {
				packsToSave[i] = true;
				fileSize++;
				fileSize += puzzlePack.getPuzzleCount() * (2+1);
			}
		}
		byte[] ba = new byte[fileSize];
		int writeOffset = 0;

		ba[writeOffset ++] = 'T';
		ba[writeOffset ++] = 'P';
		ba[writeOffset ++] = 'S';
		ba[writeOffset ++] = CURRENT_STATS_VERSION;
		writeOffset = overallStats.save(ba, writeOffset);
		
		//deal with the possibility that the game was already been over
		writeOffset += encode(ba, writeOffset, currentGameStats != null);
		
		if (currentGameStats != null) {
			writeOffset = currentGameStats.save(ba, writeOffset);
		}
		
		for (int i = 0; i < packCount; i++) {
			if (!packsToSave[i]) {
				continue;
			}
			PuzzlePack puzzlePack = PuzzlePack.getPuzzlePackAtIndex(i);
			writeOffset += encode(ba, writeOffset, (byte) puzzlePack.getPackIndex());
			for (int puzzleIndex = 0; puzzleIndex < puzzlePack
					.getPuzzleCount(); puzzleIndex++) {
				Level levelStats = puzzlePack.getStatisticsForLevelIndex(puzzleIndex);
				writeOffset = levelStats.save(ba, writeOffset);
			}
		}
		
		return ba;
    }
    
    // The byte size of various data types.
	private static final int INT_LENGTH = 4;
	/**
	 * Each encode below writes big-endian at offset and returns the number of bytes written, which
	 * callers add to their offset; each decode reads the same layout.
	 */
	private static final byte LONG_LENGTH = 8;

    // Data conversion functions.
	private static int encode(byte[] byteArray, int offset, byte value) {
		byteArray[offset] = value;
		return 1;
	}

	private static byte decodeByte(byte[] byteArray, int offset) {
		return byteArray[offset];
	}

	private static int encode(byte[] byteArray, int offset, short value) {
		byteArray[offset]     = (byte) ((value & 0xFF00) >>> 8);
		byteArray[offset + 1] = (byte) ( value & 0x00FF);
		return 2;
	}
	
	/**
	 * The high byte is sign-extended, so a stored FF FF reads back as -1 and NOT_SET survives a
	 * round trip.
	 */
	private static short decodeShort(byte[] byteArray, int offset) {
		short value = 0;

		value = (short) (value | (byteArray[offset] << 8));
		value = (short) (value | (byteArray[offset+1] & 0xFF));
		
		return value;
	}

    // Conversion functions for data.
	private static int encode(byte[] byteArray, int offset, int value) {
		byteArray[offset]     = (byte) ((value & 0xFF000000) >>> 24);
		byteArray[offset + 1] = (byte) ((value & 0x00FF0000) >>> 16);
		byteArray[offset + 2] = (byte) ((value & 0x0000FF00) >>> 8);
		byteArray[offset + 3] = (byte) ( value & 0x000000FF);
		return INT_LENGTH;
	}
	
	private static int decodeInt(byte[] byteArray, int offset) {
		int value = 0;

		// The top byte needs no mask because its sign-extended bits shift out of the int.
		value |= byteArray[offset]     << 24;
		value |= (byteArray[offset + 1] & 0xFF) << 16;
		value |= (byteArray[offset + 2] & 0xFF) <<  8;
		value |= byteArray[offset + 3]       & 0xFF;
		
		return value;
	}

	/**
	 * Stores the float's raw IEEE 754 bits as an int, so the value round-trips exactly.
	 */
	private static int encode(byte[] byteArray, int offset, float value) {
		return encode(byteArray, offset, Float.floatToIntBits(value));
	}

	private static float decodeFloat(byte[] byteArray, int offset) {
		return Float.intBitsToFloat(decodeInt(byteArray, offset));
	}

	
	private static int encode(byte[] byteArray, int offset, long value) {
		byteArray[offset]     = (byte) ((value & 0xFF00000000000000L) >>> 56);
		byteArray[offset + 1] = (byte) ((value & 0x00FF000000000000L) >>> 48);
		byteArray[offset + 2] = (byte) ((value & 0x0000FF0000000000L) >>> 40);
		byteArray[offset + 3] = (byte) ((value & 0x000000FF00000000L) >>> 32);
		byteArray[offset + 4] = (byte) ((value & 0x00000000FF000000L) >>> 24);
		byteArray[offset + 5] = (byte) ((value & 0x0000000000FF0000L) >>> 16);
		byteArray[offset + 6] = (byte) ((value & 0x000000000000FF00L) >>> 8);
		byteArray[offset + 7] = (byte) ( value & 0x00000000000000FFL);
		return LONG_LENGTH;
	}
	
	private static long decodeLong(byte[] byteArray, int offset) {
		long value = 0;

		// The top byte needs no mask because its sign-extended bits shift out past bit 63.
		value |= ((long)byteArray[offset]) << 56;
		value |= ((long)(byteArray[offset + 1] & 0xFF)) << 48;
		value |= ((long)(byteArray[offset + 2] & 0xFF)) << 40;
		value |= ((long)(byteArray[offset + 3] & 0xFF)) << 32;
		value |= ((long)(byteArray[offset + 4] & 0xFF)) << 24;
		value |= ((long)(byteArray[offset + 5] & 0xFF)) << 16;
		value |= ((long)(byteArray[offset + 6] & 0xFF)) <<  8;
		value |= byteArray[offset + 7]       & 0xFFL;
		
		return value;
	}  

	private static int encode(byte[] byteArray, int offset, boolean value) {
		return encode(byteArray, offset, value ? (byte)1 : (byte)0);
	}

	/**
	 * Any nonzero byte reads as true.
	 */
	private static boolean decodeBoolean(byte[] byteArray, int offset) {
		return decodeByte(byteArray, offset) != 0;
	}
}
