/*
 * Keeps play statistics at five levels (current game, session, global, each puzzle pack, each
 * puzzle), and formats and serializes them. Static fields hold one object each for the running
 * game, the session and the global totals, plus vectors of per-pack and per-puzzle objects indexed
 * by 1-based number minus one. initAllStatic, or the setters, must fill the global, pack and
 * puzzle state before lookups, and newGameWithPack must run before addMove, addUndo, addRedo or
 * endGame. During play the static counters update the current game, and endGame folds it into the
 * session, global, pack and puzzle objects through addGame. A puzzle counts as solved when its
 * minimum moves are positive, which also drives the packed high-score values; writeData and
 * initWithData store each object as big-endian ints and longs in one fixed order.
 */
package com.welronix.acestrafficpack_demobuynow;

import com.welronix.system.saving.StateSaverException;

import java.util.Vector;

public class Statistics {
// MARK: - Static Variables

	static Vector<Statistics> puzzlePacks = null;
	/**
	 * Per-puzzle aggregates: element pn-1 holds 1-based puzzle pn. puzzleIsCompleted indexes this
	 * vector directly by a 0-based index instead.
	 */
	static Vector<Statistics> puzzles = null;
	/**
	 * Replaced by each newGameWithPack call. The static addMove, addUndo, addRedo and endGame all
	 * dereference it, so a game must have been started first.
	 */
	static Statistics currentGame = null;
	/**
	 * Rebuilt by setUpStaticVariables, so it only covers play since the last initNonSaved or
	 * initAllStatic call.
	 */
	static Statistics session = null;
	/**
	 * Created by initAllStatic or supplied through setGlobal. endGame adds every counted game to
	 * it.
	 */
	static Statistics global = null;

	static TrafficPackApplication appDelegate = null;

	// Constants to indicate level of statistic
	public static final byte CURRENT_GAME = 1;
	public static final byte SESSION = 2;
	public static final byte GLOBAL = 3;
	public static final byte PUZZLE_PACK = 4;
	public static final byte PUZZLE = 5;

	/**
	 * Holds one of the level constants. Saved as a full four-byte int and narrowed back to short
	 * on load. It stays 0 after the no-argument constructor, which titleString handles through its
	 * default case.
	 */
	private short levelOfStatistic;
	private short puzzlePack; 			// 1-based
	private int puzzleNumber; 			// 1-based
	private int puzzlesCompleted; 		// 1 if the current game was completed, otherwise the number of completed games
	private int gamesPlayed; 			// Equals 1 for current game, gameCount for everything else
	/**
	 * For the current game, addMove increments it. For an aggregate, it is the sum over every
	 * added game.
	 */
	private int totalMoves;
	private int lastMoves;
	/**
	 * Fewest moves over completed games only, NA_VALUE until one arrives. A positive value is
	 * exactly what puzzleIsCompleted treats as solved.
	 */
	private int minimumMoves;
	/**
	 * Times are in milliseconds, as timeToString's division by 1000 expects.
	 */
	private long totalTime;
	private long lastTime;
	private long minimumTime;
	private int undos;
	private int redos;
	private int currentStreak; 			// Consecutive completed games, or consecutive unfinished games (negative number)
	private int lossStreak; 			// Longest run of unfinished games within this level of statistic
	private int winStreak; 				// Longest run of completed games within this level of statistic
	
	public int getTotalMoves() {
		return totalMoves;
	}

	public int getMinimumMoves() {
		return minimumMoves;
	}
	
	/**
	 * Only cheat calls this. Any positive value makes puzzleIsCompleted report the puzzle as
	 * solved.
	 */
	private void setMinimumMoves(int minimumMoves) {
		this.minimumMoves = minimumMoves;
	}

	/**
	 * Sentinel for "no value yet". add, min and max treat it as empty, and the string helpers
	 * render it as the NA text. It fits in an int, so it also compares equal when stored in long
	 * fields.
	 */
	public static final int NA_VALUE = -9999;
	/**
	 * Byte widths of what writeInt and writeLong emit; initWithData advances its offset by these.
	 */
	public static final int INT_LENGTH = 4;
	public static final byte LONG_LENGTH = 8;

// MARK: - Class Methods
	/**
	 * Sets the minimum moves of puzzles to 200, which marks them as completed.
	 * Puzzles whose index modulo 80 equals levelInPack are skipped.
	 * @param levelInPack The puzzle position (index modulo 80) that is left untouched
	 * @param packNumber The pack to change, or a negative value for all puzzles
	 */
	public static void cheat(int levelInPack, int packNumber) {
		int startIndex = 0, numberOfPuzzles = 0;
		if (packNumber < 0)
		{
			//Cheat all puzzles
			startIndex = 0;
			numberOfPuzzles = PuzzlePack.totalNumberOfPuzzles();
		}
		else {
			//Cheat only specified pack
			startIndex = PuzzlePack.puzzleStartForPack(packNumber);
			numberOfPuzzles = PuzzlePack.numberOfPuzzlesForPack(packNumber);
		}
		
		// Example: levelInPack 5 over a pack starting at index 80 with 80 puzzles visits indices
		// 80 to 159 and leaves only index 85 (85 % 80 == 5) unchanged.
		for (int i = startIndex; i < startIndex + numberOfPuzzles; i++) {
			if((i % 80) != levelInPack)
			{
				// i is a 0-based index, so i+1 is the 1-based number statisticsForPuzzleNumber
				// expects; both reach element i of puzzles.
				statisticsForPuzzleNumber(i+1).setMinimumMoves(200);
			}
		}
	}
	
	/**
	 * Packs the completion count and the move total into one long: completed*1,000,000,000 plus
	 * 100,000,000 minus the summed minimum moves of solved puzzles. While moves stay below
	 * 100,000,000, more completions outrank fewer moves. Example: 3 solved with 250 moves gives
	 * 3,099,999,750.
	 */
	public static long overallHighScore() {
		int completedCount = 0;
		int numberOfPuzzles = PuzzlePack.totalNumberOfPuzzles();
		// Get the number of completed puzzles
		for (int i = 0; i < numberOfPuzzles; i++) {
			// puzzleIsCompleted takes the 0-based i, while statisticsForPuzzleNumber below takes
			// i+1; both read the same element of puzzles.
			if (puzzleIsCompleted(i)) {
				completedCount++;
			}
		}
		// The L suffix forces long arithmetic. An int product would overflow from three completed
		// puzzles on, since 3*1,000,000,000 exceeds 2,147,483,647.
		long high = completedCount * 1000000000L;
		
		// Get the total number of moves to subtract
		long totalNumberOfMoves = 0;
		for (int i = 0; i < numberOfPuzzles; i++) {
			if (puzzleIsCompleted(i)) {
				Statistics stats = statisticsForPuzzleNumber(i+1);
				totalNumberOfMoves += stats.minimumMoves;
			}
		}
		
		return high + 100000000 - totalNumberOfMoves;
	}
	
	/**
	 * Same encoding as overallHighScore, limited to one pack's index range and computed in a
	 * single pass. A pack with nothing solved yields 100,000,000.
	 */
	public static long highScoreForPack(int packIndex) {
		long high = 0;
		int completedCount = 0;
		int firstPuzID = PuzzlePack.puzzleStartForPack(packIndex);
		int numberOfPuzzlesInPack = PuzzlePack.numberOfPuzzlesForPack(packIndex);
		
		long totalNumberOfMoves = 0;
		for (int i = firstPuzID; i < firstPuzID + numberOfPuzzlesInPack; i++) {
			if (puzzleIsCompleted(i)) {
				Statistics stats = statisticsForPuzzleNumber(i + 1);
				totalNumberOfMoves += stats.minimumMoves;
				completedCount++;
			}
		}
		
		high = (completedCount * 1000000000L) + 100000000 - totalNumberOfMoves;
		
		return high;
	}
	
	/**
	 * Counts solved puzzles in the pack's 0-based index range using the same positive-minimum
	 * rule.
	 */
	public static int numberOfCompletedPuzzlesForPackIndex(int packIndex) {
		int completedCount = 0;
		int firstPuzID = PuzzlePack.puzzleStartForPack(packIndex);
		int numberOfPuzzlesInPack = PuzzlePack.numberOfPuzzlesForPack(packIndex);
		for (int i = firstPuzID; i < firstPuzID + numberOfPuzzlesInPack; i++) {
			if (puzzleIsCompleted(i)) {
				completedCount++;
			}
		}
		
		return completedCount;
	}
	
	public static int decodeCompletedFromScore(long score) {
		// Integer division recovers the completion part: 3,099,999,750 / 1,000,000,000 = 3.
		return (int)(score / 1000000000);
	}
	
	public static int decodeMovesFromScore(long score) {
		// Example: 3,099,999,750 % 100,000,000 = 99,999,750, and 100,000,000 minus that is 250
		// moves.
		long modScore = score % 100000000;
		// A zero remainder, as for 1,100,000,000 (one completion, zero moves), returns 0 instead
		// of 100,000,000.
		if (modScore == 0)
			return 0;
		return (int)(100000000 - modScore);
	}

	public static void setStaticAppDelegate(TrafficPackApplication delegate) {
		appDelegate = delegate;
	}

	public static void setUpStaticVariables() {
		// Only the session object is rebuilt here. Game, global, pack and puzzle data are left as
		// they are.
		session = new Statistics(SESSION);
	}

	public static void initNonSaved () {
		setUpStaticVariables();
	}

	/**
	 * Builds empty aggregates sized from the PuzzlePack counts and discards any previous data in
	 * the static fields.
	 */
	public static void initAllStatic () {
		setUpStaticVariables();
		puzzlePacks = new Vector<Statistics>();
		puzzles = new Vector<Statistics>();

		int i;
		Statistics temp;
		for(i = 0; i < PuzzlePack.numberOfPuzzlePacks(); i++) {
			temp = new Statistics(PUZZLE_PACK, (short)(i + 1));
			puzzlePacks.add(temp);
		}

		for(i = 0; i < PuzzlePack.totalNumberOfPuzzles(); i++) {
			temp = new Statistics(PUZZLE, i+1);
			puzzles.add(temp);
		}

		global = new Statistics(GLOBAL);
	}

	// MARK: - Constructors

	public Statistics() {

	}
	
	/**
	 * Each identity-setting constructor starts the last and minimum fields at NA_VALUE, so the
	 * first added game replaces them instead of being compared with 0.
	 */
	public Statistics(short los) {
		levelOfStatistic = los;
		lastMoves = NA_VALUE;
		minimumMoves = NA_VALUE;
		lastTime = NA_VALUE;
		minimumTime = NA_VALUE;
	}

	public Statistics(short los, short pp) {
		levelOfStatistic = los;
		puzzlePack = pp;
		lastMoves = NA_VALUE;
		minimumMoves = NA_VALUE;
		lastTime = NA_VALUE;
		minimumTime = NA_VALUE;
	}

	public Statistics(short los, int pn) {
		levelOfStatistic = los;
		puzzleNumber = pn;
		lastMoves = NA_VALUE;
		minimumMoves = NA_VALUE;
		lastTime = NA_VALUE;
		minimumTime = NA_VALUE;
	}

	/**
	 * Used for the current game, which records both its pack and its puzzle.
	 */
	public Statistics(short los, short pp, int pn) {
		levelOfStatistic = los;
		puzzlePack = pp;
		puzzleNumber = pn;
		lastMoves = NA_VALUE;
		minimumMoves = NA_VALUE;
		lastTime = NA_VALUE;
		minimumTime = NA_VALUE;
	}

	/**
	 * In demo mode only puzzles that canPlayPuzzleInDemoMode allows are considered: it returns the
	 * first unsolved one, else the first playable one, else -1. Outside demo mode it returns the
	 * first unsolved puzzle, else the pack's first puzzle. Puzzle values from firstPuzzleNumber go
	 * straight into puzzleIsCompleted, which indexes the vector directly.
	 */
	public static int firstUnfinishedPuzzleForPack(int puzzlePackNumber) {
		PuzzlePack pack = PuzzlePack.packAtIndex(puzzlePackNumber);
		int demoFirstPuzzle = -1;
		
		for(int puzzle = pack.firstPuzzleNumber(); puzzle < pack.firstPuzzleNumber() + pack.numberOfPuzzles(); puzzle++) {
			if(TrafficPackApplication.getTrafficPackApplication().demoMode) {
				if(TrafficPackApplication.canPlayPuzzleInDemoMode(puzzle)) {
					if(demoFirstPuzzle == -1) {
						demoFirstPuzzle = puzzle;
					}
					if(!puzzleIsCompleted(puzzle))
						return puzzle;
				}
			} else {
				if(!puzzleIsCompleted(puzzle))
					return puzzle;
			}
		}

		if(TrafficPackApplication.getTrafficPackApplication().demoMode) {
			return demoFirstPuzzle;
		} else {
			return pack.firstPuzzleNumber();
		}
	}

	/**
	 * Takes a raw 0-based vector index, unlike the 1-based lookups below. Because solved means
	 * minimumMoves > 0, both NA_VALUE (-9999) and 0 count as unsolved.
	 */
	public static boolean puzzleIsCompleted(int puzzleIndex) {
		Statistics puzzleStats = puzzles.elementAt(puzzleIndex);
		return (puzzleStats.minimumMoves > 0);
	}

	/**
	 * Returns null for pp of 0 or less. A pp above the vector size makes elementAt throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Statistics statisticsForPuzzlePack(short pp) {
		Statistics result = null;
		if(pp > 0)
			result = puzzlePacks.elementAt(pp - 1);
		return result;
	}

	public static Statistics statisticsForPuzzleNumber(int pn) {
		Statistics result = null;
		if(pn > 0)
			result = puzzles.elementAt(pn - 1);
		return result;
	}

	/**
	 * Starts a fresh CURRENT_GAME object with zero counters. A zero pack or puzzle is only logged,
	 * not rejected.
	 */
	public static void newGameWithPack(short pp, int pn) {
		// Zero values are not expected here
		if(pp == 0 || pn == 0) {
			System.err.println("ERROR - Should not have been zero.");
		}
		
		currentGame = null;
		currentGame = new Statistics(CURRENT_GAME, pp, pn);
	}

	/**
	 * Games with no moves are dropped without touching any aggregate. Otherwise the method copies
	 * the board time, marks completion from game.gameOver, then adds the same game once each to
	 * the session, global, pack and puzzle objects.
	 */
	public static void endGame(Board game) {
		if(currentGame.totalMoves <= 0)
			return;
		updateStatsForBoard(game);
		if(game.gameOver) {
			currentGame.puzzlesCompleted = 1;
		}
		// Marks the record as a single game. addGame increments the aggregate's own count by one
		// regardless of this value.
		currentGame.gamesPlayed = 1;
		session.addGame(currentGame);
		global.addGame(currentGame);
		statisticsForPuzzlePack(currentGame.puzzlePack).addGame(currentGame);
		statisticsForPuzzleNumber(currentGame.puzzleNumber).addGame(currentGame);
	}

	/**
	 * Folds one finished game into this aggregate. Totals are summed NA-aware through add, the
	 * last fields are overwritten, minimums change only for completed games, and the streaks are
	 * updated.
	 */
	public void addGame(Statistics gameStats) {
		gamesPlayed++;
		puzzlesCompleted = add(puzzlesCompleted, gameStats.puzzlesCompleted);
		totalMoves = add(totalMoves, gameStats.totalMoves);
		lastMoves = gameStats.totalMoves;
		// An unfinished game never lowers the minimums.
		if(gameStats.puzzlesCompleted > 0) {
			if(minimumMoves != NA_VALUE)
				minimumMoves = min(minimumMoves,gameStats.totalMoves);
			else
				minimumMoves = gameStats.totalMoves;
		}
		totalTime = addTimeInterval(totalTime, gameStats.totalTime);
		lastTime = gameStats.totalTime;
		if(gameStats.puzzlesCompleted > 0)
			minimumTime = minTimeInterval(minimumTime, gameStats.totalTime);

		undos = add(undos, gameStats.undos);
		redos = add(redos, gameStats.redos);

		// Example: a streak of -2 plus an unfinished game gives -3. A streak of -2 plus a
		// completed game restarts at 1, as does a streak of 0.
		if((currentStreak < 0) && (gameStats.puzzlesCompleted == 0)) {
			currentStreak--;
		} else if((currentStreak > 0) && (gameStats.puzzlesCompleted > 0)) {
			currentStreak++;
		} else {
			currentStreak = (gameStats.puzzlesCompleted > 0)? 1 : -1;
		}

		// The best runs only grow. lossStreak stores the length of the unfinished run as a
		// positive number.
		if(currentStreak > 0) {
			winStreak = max(winStreak, currentStreak);
		} else {
			lossStreak = max(lossStreak, -currentStreak);
		}

	}

	/**
	 * currentGame is not reset here; SubmittedValueSaver.resetStats runs after every in-memory
	 * aggregate has been cleared.
	 */
	public static void resetAll() {
		session.reset();
		global.reset();
		for(Statistics obj : puzzlePacks) {
			obj.reset();
		}
		for(Statistics obj : puzzles) {
			obj.reset();
		}
		
		SubmittedValueSaver.resetStats();
	}

	/**
	 * Identity fields (level, pack, puzzle number) are kept, so the object stays valid in its
	 * vector slot. Counters return to 0 and last/minimum fields to NA_VALUE, as after
	 * construction.
	 */
	public void reset() {
		puzzlesCompleted = 0;
		gamesPlayed = 0;
		totalMoves = 0;
		lastMoves = NA_VALUE;
		minimumMoves = NA_VALUE;
		totalTime = 0;
		lastTime = NA_VALUE;
		minimumTime = NA_VALUE;
		undos = 0;
		redos = 0;
		currentStreak = 0;
		lossStreak = 0;
		winStreak = 0;

	}

	/**
	 * Only the time is copied. Moves, undos and redos arrive incrementally through the static
	 * counters.
	 */
	public static void updateStatsForBoard(Board game) {
		currentGame.totalTime = game.getTime();
	}

	public static void addMove() {
		currentGame.totalMoves++;
	}

	public static void addUndo() {
		currentGame.undos++;
	}

	public static void addRedo() {
		currentGame.redos++;
	}

	// MARK: - White box Methods

	public boolean timeIntervalIsNAValue(long timeInterval) {
		// A long lies strictly between -9999.5 and -9998.5 only when it equals -9999, so this is
		// an exact NA test done in double arithmetic.
		return (timeInterval > (NA_VALUE-0.5) && timeInterval < (NA_VALUE+0.5));
	}

	public long minTimeInterval(long current, long newValue) {
		// An NA current value means no best yet, so newValue wins outright.
		return ((timeIntervalIsNAValue(current))? newValue : ((current < newValue)? current : newValue));
	}

	public long addTimeInterval(long current, long newValue) {
		return timeIntervalIsNAValue(current)? newValue : current + newValue;
	}

	public int add(int current, int newValue) {
		return (current == NA_VALUE)? newValue : current + newValue;
	}
	
	public long addLong(long current, long newValue) {
		return (current == NA_VALUE)? newValue : current + newValue;
	}
	
	public long minLong(long currentMin, long newMin) {
		return (currentMin == NA_VALUE)? newMin : ((currentMin < newMin)? currentMin : newMin);
	}

	public int min(int currentMin, int newMin) {
		return (currentMin == NA_VALUE)? newMin : ((currentMin < newMin)? currentMin : newMin);
	}

	/**
	 * Example: max(NA_VALUE, 3) is 3, and max(4, 3) is 4.
	 */
	public int max(int currentMax, int newMax) {
		return (currentMax == NA_VALUE)? newMax : ((currentMax > newMax)? currentMax: newMax);
	}

	/**
	 * Picks the first pack for which absolutePuzzleNumber-1 is below
	 * firstPuzzleNumber()+numberOfPuzzles(), and returns the offset from that pack's first number,
	 * or -1 past every pack. Example: with packs starting at 0 and 80, each holding 80 puzzles, 81
	 * fails the first test (80 < 80 is false) and the second pack gives 81-80 = 1.
	 */
	public int readablePuzzleNumber(int absolutePuzzleNumber) {

		for(int packIndex = 0; packIndex < PuzzlePack.numberOfPuzzlePacks(); packIndex++) {
			PuzzlePack pack = PuzzlePack.packAtIndex(packIndex);
			if(absolutePuzzleNumber-1 < pack.firstPuzzleNumber() + pack.numberOfPuzzles()) {
				return absolutePuzzleNumber - pack.firstPuzzleNumber();
			}		
		}
		return -1;
	}

	/**
	 * Same range test as readablePuzzleNumber, but returns the 0-based pack index, which
	 * titleString and formString pass to PuzzlePack.puzzleName.
	 */
	public int puzzlePackForPuzzle(int absolutePuzzleNumber) {

		for(int packIndex = 0; packIndex < PuzzlePack.numberOfPuzzlePacks(); packIndex++) {
			PuzzlePack pack = PuzzlePack.packAtIndex(packIndex);
			if(absolutePuzzleNumber-1 < pack.firstPuzzleNumber() + pack.numberOfPuzzles()) {
				return packIndex;
			}		
		}
		return -1;
	}

	// MARK: - Trackable Methods

	// Handy little debugging functions

	public static void printGlobalStats() {
		System.err.println("*****GLOBAL STATS*****");
		System.err.println("Total Playing Time: " + global.totalTime / 1000);
		System.err.println("Total Moves: " + global.totalMoves);	
		System.err.println("Puzzles Completed: " + global.puzzlesCompleted);
		System.err.println("Games played: " + global.gamesPlayed);
		System.err.println("**********************");
	}

	public static void printCurrentGameStats() {
		if(currentGame != null) {
			System.err.println("*****CURRENT STATS*****");
			System.err.println("Total Playing Time: " + currentGame.totalTime / 1000);
			System.err.println("Total Moves: " + currentGame.totalMoves);	
			System.err.println("Puzzles Completed: " + currentGame.puzzlesCompleted);
			System.err.println("Games played: " + currentGame.gamesPlayed);
			System.err.println("***********************");
		}
	}

	public static void printPuzzleStats() {
		Statistics s;

		System.err.println("**************PUZZLE STATS*****************");
		for(int i = 0; i < puzzles.size(); i++) {
			s = puzzles.elementAt(i);
			System.err.println("PUZZLE " + s.puzzleNumber + ": " + s.gamesPlayed + " games played; " + s.minimumMoves + " minimum moves");
		}
		System.err.println("*******************************************");
	}

	public String titleString() {
		String textString;
		switch(levelOfStatistic) {
		
		case CURRENT_GAME:
			textString = TrafficPackApplication.getTextString("Game Stats", "GAME_STATS_STR");
			break;
		case SESSION:
			textString = TrafficPackApplication.getTextString("Session Stats", "SESSION_STATS_STR");
			break;
		case GLOBAL:
			textString = TrafficPackApplication.getTextString("Global Stats", "GLOBAL_STATS_STR");
			break;
		case PUZZLE_PACK:
			// puzzlePack is 1-based, so 1 is subtracted for PuzzlePack's 0-based lookup.
			textString = TrafficPackApplication.getTextString(PuzzlePack.puzzleName(puzzlePack-1) + " Level", "PUZZLE_PACK_STATS_STR");
			break;
		case PUZZLE:
			textString = TrafficPackApplication.getTextString(PuzzlePack.puzzleName(puzzlePackForPuzzle(puzzleNumber)) + " Level, Puzzle " +
					intToString(readablePuzzleNumber(puzzleNumber)), "PUZZLE_STATS_STR");
			break;
		default:
			textString = TrafficPackApplication.getTextString("Game Stats", "GAME_STATS_STR");
			break;
		}
		
		return textString;
	}

	/**
	 * Scratch state shared by formString, newline, indent and key. The helpers append to the
	 * buffer set by the latest formString call, so they only make sense during one.
	 */
	private StringBuffer result;
	private boolean includeTitle;

	/**
	 * For CURRENT_GAME it reports the pack and puzzle aggregates plus this game's moves, time and
	 * undos/redos. Other levels report their own solved ratio, streaks, move and time totals, last
	 * and best values. GLOBAL and PUZZLE_PACK add sums of per-puzzle bests.
	 */
	public String formString(boolean includeT) {

		includeTitle = includeT;
		result = new StringBuffer();
		// With a title, every newline also indents by two spaces, so the body sits under the
		// heading.
		if(includeTitle) {
			result.append(titleString());
			newline();
			newline();
		}

		if(levelOfStatistic == CURRENT_GAME) {

			// A puzzlePack of 0 means no game was started. That case returns a fixed message,
			// discarding any title already appended.
			if(puzzlePack != 0) {
				Statistics packTypeStats = statisticsForPuzzlePack(puzzlePack);
				String packName = PuzzlePack.packAtIndex(puzzlePack -1).name;
				Statistics puzzleStats = statisticsForPuzzleNumber(puzzleNumber);
				String puzzleName = TrafficPackApplication.getTextString(PuzzlePack.puzzleName(puzzlePackForPuzzle(puzzleNumber)) + " Level, Puzzle " +
						intToString(readablePuzzleNumber(puzzleNumber)), "PUZZLE_STATS_STR");
				result.append(TrafficPackApplication.getTextString(packName + " Level Stats", "STATS_FOR_PACK_STR"));
				newline();
				result.append(TrafficPackApplication.getTextString("Longest Completion Streak", "LONGEST_WIN_STREAK_STR"));
				result.append(": ");
				result.append(intToString(packTypeStats.winStreak));
				newline();
				result.append(TrafficPackApplication.getTextString("Puzzles solved: " + intToString(packTypeStats.puzzlesCompleted) + "/" + 
						intToString(packTypeStats.gamesPlayed) + " ", "PUZZLES_COMPLETED_OUTOF_STR"));
				result.append("  ");
				result.append(percentToString(packTypeStats.puzzlesCompleted, packTypeStats.gamesPlayed));
				newline();
				newline();
				result.append(TrafficPackApplication.getTextString(puzzleName + " Stats", "STATS_FOR_PUZZLE_STR"));
				newline();
				result.append(TrafficPackApplication.getTextString("Puzzles solved: " + intToString(puzzleStats.puzzlesCompleted) + "/" + 
						intToString(puzzleStats.gamesPlayed) + " ", "PUZZLES_COMPLETED_OUTOF_STR"));
				result.append("  ");
				result.append(percentToString(puzzleStats.puzzlesCompleted, puzzleStats.gamesPlayed));
				newline();
				newline();
				result.append(TrafficPackApplication.getTextString("Moves", "MOVES_STR"));
				result.append(":");
				newline();
				result.append("  ");
				key(TrafficPackApplication.getTextString("This Game", "THIS_GAME_STR"), intToString(totalMoves));
				newline();
				newline();
				result.append(TrafficPackApplication.getTextString("Time", "TIME_STR"));
				result.append(":");
				newline();
				result.append("  ");
				key(TrafficPackApplication.getTextString("This Game", "THIS_GAME_STR"), timeToString(totalTime));
				newline();
				newline();
				result.append(TrafficPackApplication.getTextString("Undos/Redos", "UNDOS_REDOS_STR"));
				result.append(":");
				newline();
				result.append("  ");
				key(TrafficPackApplication.getTextString("Undos", "UNDOS_STR"), intToString(undos));
				newline();
				result.append("  ");
				key(TrafficPackApplication.getTextString("Redos", "REDOS_STR"), intToString(redos));
				newline();
				return result.toString();
			}
			return TrafficPackApplication.getTextString("You have not started a game yet.", "NO_GAME_STARTED_STR");
		}

		result.append(TrafficPackApplication.getTextString("Puzzles solved: " + intToString(puzzlesCompleted) + "/" + intToString(gamesPlayed)  + " ",
				"PUZZLES_COMPLETED_OUTOF_STR"));
		result.append("  ");
		result.append(percentToString(puzzlesCompleted, gamesPlayed));
		newline();
		newline();
		result.append(TrafficPackApplication.getTextString("Streaks", "STREAKS_STR"));
		result.append(":");
		newline();
		result.append("  ");
		key(TrafficPackApplication.getTextString("Puzzles Completed", "WINS_STR"), intToString(winStreak));
		newline();
		result.append("  ");
		key(TrafficPackApplication.getTextString("Puzzles Unfinished", "LOSSES_STR"), intToString(lossStreak));
		newline();
		result.append("  ");
		key(TrafficPackApplication.getTextString("Current", "CURRENT_STR"), streakToString(currentStreak));
		newline();
		newline();
		result.append(TrafficPackApplication.getTextString("Moves", "MOVES_STR"));
		result.append(":");
		newline();
		result.append("  ");
		key(TrafficPackApplication.getTextString("Total", "TOTAL_MOVES_STR"), intToString(totalMoves));
		newline();
		result.append("  ");
		key(TrafficPackApplication.getTextString("Last", "LAST_MOVES_STR"), intToString(lastMoves));
		newline();
		result.append("  ");
		key(TrafficPackApplication.getTextString("Least", "BEST_MOVES_STR"), intToString(minimumMoves));
		newline();
		// NA minimums count as 0, so the sum only covers solved puzzles.
		if(levelOfStatistic == GLOBAL) {
			long totalOfAllBests = 0;
			int val;
			for(int i = 1; i <= PuzzlePack.totalNumberOfPuzzles(); i++) {
				val = statisticsForPuzzleNumber(i).minimumMoves;
				if(val == NA_VALUE)
					val = 0;
				totalOfAllBests += val;
			}
			result.append("  ");
			key(TrafficPackApplication.getTextString("Total of minimum", "TOTAL_OF_BEST_MOVES_STR"), longToString(totalOfAllBests));
			newline();
		} else if(levelOfStatistic == PUZZLE_PACK) {
			long totalOfAllBests = 0;
			int val;
			// puzzlePack-1 is the 0-based pack index, and the loop runs over 1-based numbers
			// start+1 through start+count. Example: start 80, count 80 gives numbers 81 to 160.
			int maxPack = PuzzlePack.puzzleStartForPack(puzzlePack-1) + PuzzlePack.numberOfPuzzlesForPack(puzzlePack-1);
			for(int i = 1 + PuzzlePack.puzzleStartForPack(puzzlePack-1); i <= maxPack; i++) {
				val = statisticsForPuzzleNumber(i).minimumMoves;
				if(val == NA_VALUE)
					val = 0;
				totalOfAllBests += val;
			}
			result.append("  ");
			key(TrafficPackApplication.getTextString("Total of minimum", "TOTAL_OF_BEST_MOVES_STR"), longToString(totalOfAllBests));
			newline();
		}
		newline();
		result.append(TrafficPackApplication.getTextString("Time", "TIME_STR"));
		result.append(":");
		newline();
		result.append("  ");
		key(TrafficPackApplication.getTextString("Total", "TOTAL_TIME_STR"), timeToString(totalTime));
		newline();
		result.append("  ");
		key(TrafficPackApplication.getTextString("Last", "LAST_TIME_STR"), timeToString(lastTime));
		newline();
		result.append("  ");
		key(TrafficPackApplication.getTextString("Best", "BEST_TIME_STR"), timeToString(minimumTime));
		newline();
		// Best times are summed the same way, with NA entries counted as 0.
		if(levelOfStatistic == GLOBAL) {
			long totalOfAllBests = 0;
			long val;
			for(int i = 1; i <= PuzzlePack.totalNumberOfPuzzles(); i++) {
				val = statisticsForPuzzleNumber(i).minimumTime;
				if(timeIntervalIsNAValue(val))
					val = 0;
				totalOfAllBests += val;
			}
			result.append("  ");
			key(TrafficPackApplication.getTextString("Total of best", "TOTAL_OF_BEST_TIME_STR"), timeToString(totalOfAllBests));
			newline();
		} else if(levelOfStatistic == PUZZLE_PACK) {
			long totalOfAllBests = 0;
			long val;
			int maxPack = PuzzlePack.puzzleStartForPack(puzzlePack-1) + PuzzlePack.numberOfPuzzlesForPack(puzzlePack-1);
			for(int i = 1 + PuzzlePack.puzzleStartForPack(puzzlePack-1); i <= maxPack; i++) {
				val = statisticsForPuzzleNumber(i).minimumTime;
				if(timeIntervalIsNAValue(val))
					val = 0;
				totalOfAllBests += val;
			}
			result.append("  ");
			key(TrafficPackApplication.getTextString("Total of best", "TOTAL_OF_BEST_TIME_STR"), timeToString(totalOfAllBests));
			newline();
		}
		newline();
		result.append(TrafficPackApplication.getTextString("Undos/Redos", "UNDOS_REDOS_STR"));
		result.append(":");
		newline();
		result.append("  ");
		key(TrafficPackApplication.getTextString("Undos", "UNDOS_STR"), intToString(undos));
		newline();
		result.append("  ");
		key(TrafficPackApplication.getTextString("Redos", "REDOS_STR"), intToString(redos));
		newline();
		return result.toString();
	}

	public void newline() {
		result.append("\n");
		indent();
	}

	public void indent() {
		if(includeTitle)
			result.append("  ");
	}

	public void key(String key, String value) {
		result.append(key);
		result.append(": ");
		result.append(value);
	}

	/**
	 * NA_VALUE becomes the NA text. Any other value is appended to an empty string to produce its
	 * decimal digits.
	 */
	public String intToString(int value) {
		String theValue = "";
		if(value == NA_VALUE)
			theValue = TrafficPackApplication.getTextString("NA", "NA_STR");
		else
			theValue += value; 
		return theValue;
	}

	public String longToString(long value) {
		String theValue = "";
		if(value == NA_VALUE)
			theValue = TrafficPackApplication.getTextString("NA", "NA_STR");
		else
			theValue += value; 
		return theValue;
	}

	/**
	 * Example: 3,725,000 ms is 3725 s, which splits into 5 s, 2 min and 1 h and gives "1:02:05".
	 * 125,000 ms gives "02:05".
	 */
	public String timeToString(long timer) {
		String result="";
		if(timeIntervalIsNAValue(timer)) {
			result = TrafficPackApplication.getTextString("NA", "NA_STR");
		} else {
			timer/=1000;  // Milliseconds to seconds
			// Arguments are passed as seconds, minutes and hours, in that order.
			result = timeToString((int)(timer%60),(int)(timer/60%60),(int)(timer/60/60));
		}
		return result;
	}

	public String timeToString(int smallest, int medium, int big) {
		String first = String.format("%02d", smallest);
		String second = String.format("%02d", medium);
		// Hours appear only when positive and are not padded. Minutes and seconds are always
		// padded to two digits.
		String result = ((big>0)?String.format("%d:", big):"")+(second+":"+first);
		return result;
	}

	/**
	 * A zero or NA denominator, or an NA numerator, gives the NA text instead of dividing.
	 */
	public String percentToString(int value, int outof) {
		if((value == NA_VALUE) || (outof == NA_VALUE) || (outof == 0))
			return TrafficPackApplication.getTextString("NA", "NA_STR");
		// Adds 1 only when the remainder is strictly above half of outof. Example: 2 of 3 gives
		// 200/3 = 66 with remainder 2 > 1, so 67%. Example: 1 of 8 gives 12 with remainder 4,
		// which is not above 4, so 12%.
		int ratio=value*100/outof+(((value*100)%outof>outof/2)?1:0);  // Round correctly
		return (ratio+"%");
	}

	/**
	 * Example: -3 gives "3 unfinished", 4 gives "4 wins", and 0 gives the NA text.
	 */
	public String streakToString(int value) {
		if((value == NA_VALUE) || (value == 0))
			return TrafficPackApplication.getTextString("NA", "NA_STR");
		String result = "";
		result = Math.abs(value)+" "+(value>0 ? TrafficPackApplication.getTextString("wins", "WINS_LOWER_STR") : TrafficPackApplication.getTextString("unfinished", "LOSSES_LOWER_STR"));
		return result;
	}

	public static int naValue() {
		return NA_VALUE;
	}

	// MARK: - accessor methods

	public static Statistics currentGame() {
		return currentGame;
	}

	public static Statistics global() {
		return global;
	}

	public static Statistics session() {
		return session;
	}

	public static Vector<Statistics> puzzlePacks() {
		return puzzlePacks;
	}

	public static Vector<Statistics> puzzles() {
		return puzzles;
	}

	/**
	 * The setters replace the shared references directly. Later lookups and endGame use whatever
	 * is set, and nothing checks the vectors' sizes against the PuzzlePack counts.
	 */
	public static void setCurrentGame(Statistics aGame) {
		currentGame = aGame;
	}

	public static void setGlobal(Statistics aGlobal) {
		global = aGlobal;
	}

	public static void setPuzzles(Vector<Statistics> p) {
		puzzles = p;
	}
	
	public static void setPuzzlePacks(Vector<Statistics> pp) {
		puzzlePacks = pp;
	}

// MARK: - Saving

	public int writeData(byte[] data, int offset) 
	{
		// Layout: a 4-byte level, then identity ints (puzzle number then pack for CURRENT_GAME,
		// pack for PUZZLE_PACK, number for PUZZLE, none otherwise), ten counter ints and three
		// time longs, all big-endian. That is 68 bytes, plus 4 or 8. The method returns the offset
		// past the record, so the next object can be written there.
		int offsetChange = 0;

		offsetChange += writeInt(levelOfStatistic, data, offset+offsetChange);

		switch(levelOfStatistic)
		{
		case CURRENT_GAME:
			offsetChange+=writeInt(puzzleNumber, data, offset + offsetChange);
			offsetChange+=writeInt(puzzlePack, data, offset + offsetChange);
			break;
		case PUZZLE_PACK:
			offsetChange+=writeInt(puzzlePack, data, offset + offsetChange);
			break;
		case PUZZLE:
			offsetChange+=writeInt(puzzleNumber, data, offset + offsetChange);
			break;
		default:
			break;
		}

		// This order must match the reads in initWithData exactly, including winStreak before
		// lossStreak before currentStreak.
		offsetChange+=writeInt(puzzlesCompleted, data, offset + offsetChange);
		offsetChange+=writeInt(gamesPlayed, data, offset + offsetChange);
		offsetChange+=writeInt(totalMoves, data, offset + offsetChange);
		offsetChange+=writeInt(lastMoves, data, offset + offsetChange);
		offsetChange+=writeInt(minimumMoves, data, offset + offsetChange);
		offsetChange+=writeInt(undos, data, offset + offsetChange);
		offsetChange+=writeInt(redos, data, offset + offsetChange);
		offsetChange+=writeInt(winStreak, data, offset + offsetChange);
		offsetChange+=writeInt(lossStreak, data, offset + offsetChange);
		offsetChange+=writeInt(currentStreak, data, offset + offsetChange);
		offsetChange+=writeLong(totalTime, data, offset + offsetChange);
		offsetChange+=writeLong(lastTime, data, offset + offsetChange);
		offsetChange+=writeLong(minimumTime, data, offset + offsetChange);

		return offset + offsetChange;
	}

	/**
	 * Mirrors writeData. The level is read first because it decides which identity fields follow.
	 * Returns the offset just past the record, so consecutive records can be read in sequence.
	 */
	public int initWithData(byte[] data, int offset) throws StateSaverException 
	{	
		int offsetChange = 0;

		levelOfStatistic = (short)readInt(data, offset + offsetChange);
		offsetChange += INT_LENGTH;


		switch(levelOfStatistic) {
		case CURRENT_GAME:
			puzzleNumber = readInt(data, offset + offsetChange);
			offsetChange += INT_LENGTH;
			// The pack was saved as a full int and is narrowed back to the short field.
			puzzlePack = (short)readInt(data, offset + offsetChange);
			offsetChange += INT_LENGTH;
			break;
		case PUZZLE_PACK:
			puzzlePack = (short)readInt(data, offset + offsetChange);
			offsetChange += INT_LENGTH;
			break;
		case PUZZLE:
			puzzleNumber = readInt(data, offset + offsetChange);
			offsetChange += INT_LENGTH;
			break;
		default:
			break;
		}

		puzzlesCompleted = readInt(data, offset + offsetChange);
		offsetChange += INT_LENGTH;
		gamesPlayed = readInt(data, offset + offsetChange);
		offsetChange += INT_LENGTH;
		totalMoves = readInt(data, offset + offsetChange);
		offsetChange += INT_LENGTH;
		lastMoves = readInt(data, offset + offsetChange);
		offsetChange += INT_LENGTH;
		minimumMoves = readInt(data, offset + offsetChange);
		offsetChange += INT_LENGTH;

		undos = readInt(data, offset + offsetChange);
		offsetChange += INT_LENGTH;
		redos = readInt(data, offset + offsetChange);
		offsetChange += INT_LENGTH;

		winStreak = readInt(data, offset + offsetChange);
		offsetChange += INT_LENGTH;
		lossStreak = readInt(data, offset + offsetChange);
		offsetChange += INT_LENGTH;
		currentStreak = readInt(data, offset + offsetChange);
		offsetChange += INT_LENGTH;

		totalTime = readLong(data, offset + offsetChange);
		offsetChange += LONG_LENGTH;
		lastTime = readLong(data, offset + offsetChange);
		offsetChange += LONG_LENGTH;
		minimumTime = readLong(data, offset + offsetChange);
		offsetChange += LONG_LENGTH;

		return offset + offsetChange;
	}

	/**
	 * Big-endian: 0x01020304 becomes bytes 01 02 03 04 at offset through offset+3. Returns 4, the
	 * number of bytes written, not the new offset.
	 */
	public static int writeInt(int value, byte[] data, int offset)
	{
		int offsetChange = 0;
		data[offset + offsetChange++] = (byte) ((value >>> 24) & 0xFF);
		data[offset + offsetChange++] = (byte) ((value >>> 16) & 0xFF);
		data[offset + offsetChange++] = (byte) ((value >>>  8) & 0xFF);
		data[offset + offsetChange++] = (byte) ((value >>>  0) & 0xFF);
		return offsetChange;
	}

	/**
	 * Same scheme over eight bytes, most significant first. Returns 8.
	 */
	public static int writeLong(long value, byte[] data, int offset)
	{
		int offsetChange = 0;
		data[offset + offsetChange++] = (byte) ((value >>> 56 ) & 0xFF);
		data[offset + offsetChange++] = (byte) ((value >>> 48 ) & 0xFF);
		data[offset + offsetChange++] = (byte) ((value >>> 40 ) & 0xFF);
		data[offset + offsetChange++] = (byte) ((value >>> 32 ) & 0xFF);
		data[offset + offsetChange++] = (byte) ((value >>> 24 ) & 0xFF);
		data[offset + offsetChange++] = (byte) ((value >>> 16 ) & 0xFF);
		data[offset + offsetChange++] = (byte) ((value >>> 8  ) & 0xFF);
		data[offset + offsetChange++] = (byte) ((value >>> 0  ) & 0xFF);
		return offsetChange;
	}

	public static int readInt(byte[] data, int offset) 
	{
		int offsetChange = 0;
		// The & 0xFF mask undoes Java's signed byte widening. Without it, a byte such as 0x80
		// would become -128 and set every higher bit of the result.
		int ch1 = data[offset + offsetChange++] & 0xFF;
		int ch2 = data[offset + offsetChange++] & 0xFF;
		int ch3 = data[offset + offsetChange++] & 0xFF;
		int ch4 = data[offset + offsetChange++] & 0xFF;

		return (ch1 << 24) | (ch2 << 16) | (ch3 << 8) | (ch4 << 0);
	}

	public static long readLong(byte[] data, int offset)
	{
		int offsetChange = 0;

		// The bytes are held as long so that shifts of 32 or more work. An int shifted by 56 uses
		// only the low five bits of the count, so it would shift by 24.
		long ch1 = data[offset + offsetChange++] & 0xFF;
		long ch2 = data[offset + offsetChange++] & 0xFF;
		long ch3 = data[offset + offsetChange++] & 0xFF;
		long ch4 = data[offset + offsetChange++] & 0xFF;
		long ch5 = data[offset + offsetChange++] & 0xFF;
		long ch6 = data[offset + offsetChange++] & 0xFF;
		long ch7 = data[offset + offsetChange++] & 0xFF;
		long ch8 = data[offset + offsetChange++] & 0xFF;

		return ((ch1 << 56) | (ch2 << 48) | (ch3 << 40) | (ch4 << 32) | (ch5 << 24)
				| (ch6 << 16) | (ch7 << 8) | (ch8 << 0));
	}
}
