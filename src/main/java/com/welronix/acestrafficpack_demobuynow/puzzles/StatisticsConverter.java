/*
 * Reads one record of the older statistics format and replays it into Statistics. Per-puzzle move
 * records become level records with stars recomputed under the current thresholds, global totals
 * are copied into the overall statistics, and a saved game in progress is restarted. Each record
 * is a 4-byte group type, a group-specific header and a 64-byte body. upgradeData returns the
 * offset just past the record, so a caller can step through records in sequence. Integers are
 * big-endian, the same order the write helpers produce.
 */
package com.welronix.acestrafficpack_demobuynow.puzzles;

public class StatisticsConverter {
	
    public static final byte CURRENT_GAME = 1;
    public static final byte SESSION = 2;
    public static final byte GLOBAL = 3;
    public static final byte PUZZLE_PACK = 4;
    public static final byte PUZZLE = 5;
    
    public static final int INT_LENGTH = 4;
    public static final byte LONG_LENGTH = 8;
    
    public static final int NA_VALUE = -9999;
    
    /**
     * versionFromData selects body offsets: the time in milliseconds sits at body byte 40 in
     * version 1 and 36 otherwise, and a hint count is read only in version 2. Puzzle indexes in
     * the old data are 1-based and flat across packs of 45, e.g. stored 47 becomes 46, which is
     * pack 1, level 1.
     */
    public static int upgradeData(byte[] userStatsData, int offset, int versionFromData) {
    
    	
    	short groupType = (short) readInt(userStatsData, offset);
    	offset += INT_LENGTH;
    	
    	
    	int index = NA_VALUE;

    	switch (groupType) {
			case CURRENT_GAME:
				index = readInt(userStatsData, offset) - 1;
				offset += INT_LENGTH;
				offset += INT_LENGTH;
				break;
			case SESSION:
				break;
			case GLOBAL:
				break;
			case PUZZLE_PACK:
				offset += INT_LENGTH;
				break;
			case PUZZLE:
				index = readInt(userStatsData, offset) - 1;
				offset += INT_LENGTH;
				break;
		}
    	
    	if (groupType == PUZZLE) {
    		// The move count is at body byte 16; NA_VALUE marks a puzzle never solved, and such
    		// records are skipped.
    		int moves = readInt(userStatsData, offset + 4 * 4);
    		if (moves != NA_VALUE) {
    			PuzzlePack pack = PuzzlePack.getPuzzlePackAtIndex(index / 45);
    			index = index % 45;
    			
    			short moves16 = (short)moves;
    			byte starCount = Statistics.calculateEarnedStars(pack, index, moves16);
    			pack.getStatisticsForLevelIndex(index).completed(moves16, starCount);
    		}
    	}
    	else if (groupType == GLOBAL) {
    		
    		
    		// Dumps the 64 body bytes as hex to standard output.
    		for (int i = 0; i < 64; i++) {
    			System.out.print(String.format("%02x", userStatsData[offset+i]));
    		}
    		System.out.println();
    		
    		int puzzlesCompleted = readInt(userStatsData, offset);
    		int totalMoves = readInt(userStatsData, offset + 2 * 4);
    		int undoCount = readInt(userStatsData, offset + 5 * 4);
    		
    		long totalTimeMS = readLong(userStatsData, (versionFromData == 1 ? 40 : 36) + offset);
    		// Milliseconds truncate to whole seconds, e.g. 125,400 ms becomes 125.
    		int totalTime = (int) (totalTimeMS / 1000); //convert to base seconds

    		int hintCount = 0;
    		if (versionFromData == 2) {
    			hintCount = readInt(userStatsData, offset + 15 * 4);
    		}
    		
    		Statistics.getOverall().setUpgradeData(puzzlesCompleted, totalMoves, totalTime, undoCount, hintCount);
    		
    	}
    	else if (groupType ==  CURRENT_GAME) {

    		for (int i = 0; i < 64; i++) {
    			System.out.print(String.format("%02x", userStatsData[offset+i]));
    		}
    		System.out.println();
    		
    		int moves = readInt(userStatsData, offset + 2 * 4);
    		float totalTimeMS = readLong(userStatsData, (versionFromData == 1 ? 40 : 36) + offset);
    		float totalTime = totalTimeMS / 1000; //convert to base seconds

    		PuzzlePack pack = PuzzlePack.getPuzzlePackAtIndex(index / 45);
    		index = index % 45;
    		

    		// startGame throws if a game is already running, so at most one CURRENT_GAME record
    		// can be replayed before endGame.
    		Statistics.startGame(pack, index);
    		Statistics.getCurrentGame().updateTime(totalTime);
    		Statistics.getCurrentGame().addMoves(moves);
    		
    	}
    	
    	
    	
    	
    	return offset + (versionFromData == 1 ? 64 : 64);
    	
    }

	/**
	 * Returns the byte count written, not the new offset.
	 */
	public static int writeInt(final int i, final byte[] ba, int offset) {
		ba[offset++] = (byte) ( (i >>> 24) & 0xFF );
		ba[offset++] = (byte) ( (i >>> 16) & 0xFF );
		ba[offset++] = (byte) ( (i >>> 8) & 0xFF );
		ba[offset++] = (byte) ( (i >>> 0) & 0xFF );
		return INT_LENGTH;
	}
    
	public static int writeLong(final long j, final byte[] ba, int offset) {
		ba[offset++] = (byte) ((j >>> 56) & 0xFF );
		ba[offset++] = (byte) ((j >>> 48) & 0xFF );
		ba[offset++] = (byte) ((j >>> 40) & 0xFF );
		ba[offset++] = (byte) ((j >>> 32) & 0xFF );
		ba[offset++] = (byte) ((j >>> 24) & 0xFF );
		ba[offset++] = (byte) ((j >>> 16) & 0xFF );
		ba[offset++] = (byte) ((j >>> 8) & 0xFF );
		ba[offset++] = (byte) ((j >>> 0) & 0xFF );
		return LONG_LENGTH;
	}

	/**
	 * Each byte is masked to 0 to 255 before shifting, so sign extension cannot set bits from
	 * neighbouring bytes.
	 */
	public static int readInt(final byte[] ba, int offset){
		int i=0;
		int ch1 = ba[offset++] & 0xFF;
		int ch2 = ba[offset++] & 0xFF;
		int ch3 = ba[offset++] & 0xFF;
		int ch4 = ba[offset++] & 0xFF;
		i = ((ch1 << 24) | (ch2 << 16) | (ch3 << 8) | (ch4 << 0));           
		return (i);
	}
	public static long readLong(final byte[] ba, int offset){
		long l=0;
		long ch1 = ba[offset++] & 0xFF;
		long ch2 = ba[offset++] & 0xFF;
		long ch3 = ba[offset++] & 0xFF;
		long ch4 = ba[offset++] & 0xFF;
		long ch5 = ba[offset++] & 0xFF;
		long ch6 = ba[offset++] & 0xFF;
		long ch7 = ba[offset++] & 0xFF;
		long ch8 = ba[offset++] & 0xFF;
		l = ((ch1 << 56) | (ch2 << 48) | (ch3 << 40) | (ch4<<32) | (ch5 << 24) | (ch6 << 16) | (ch7 << 8) | (ch8 << 0));
		
		return (l);
	}
	
}
