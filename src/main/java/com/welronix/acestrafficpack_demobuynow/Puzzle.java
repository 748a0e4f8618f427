package com.welronix.acestrafficpack_demobuynow;

public class Puzzle {
    String puzzleString;
    
    /** difficulty rating of the puzzle 
     * minimum value allowed is 1, maximum value is 45
     */
    int difficulty;
    
    /**
     * Both bounds are inclusive and kept as bytes. maximumDifficulty widens the maximum to int.
     */
    public final static byte MINIMUM_DIFFICULTY = 1;
    public final static byte MAXIMUM_DIFFICULTY = 45;
    
    /** Puzzle constructor
     * difficulty is clamped to between 1 and 45, inclusive
     */
    public Puzzle(String puzzleString, int difficulty)
    {
        this.puzzleString = puzzleString;
        // Out-of-range ratings are clamped rather than rejected, so 0 becomes 1 and 48 becomes 45.
        if (difficulty < MINIMUM_DIFFICULTY)
            this.difficulty = MINIMUM_DIFFICULTY;
        
        else if (difficulty > MAXIMUM_DIFFICULTY)
            this.difficulty = MAXIMUM_DIFFICULTY;
        
        else
            this.difficulty = difficulty;
    }
    
    /** the max value allowed for the difficulty rating associated with each puzzle
     */
    public static int maximumDifficulty()
    {
        return MAXIMUM_DIFFICULTY;
    }
}
