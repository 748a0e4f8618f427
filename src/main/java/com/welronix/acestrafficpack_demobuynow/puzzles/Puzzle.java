package com.welronix.acestrafficpack_demobuynow.puzzles;

import com.welronix.acestrafficpack_demobuynow.GridNodeFactory;

/**
 * Puzzle wrapper. Each puzzle is defined by a comma separated line in the
 * format:
 * <ul>
 * <li>PuzzleString,Difficulty,MinimumMoves,EnvironmentType</li>
 * </ul>
 * <p>
 * This class takes valid puzzles, and wraps them in a class that encapsulates
 * all properties of the puzzle.
 */
public class Puzzle {
    /**
     * The puzzle in the format read by PuzzleParser.
     */
    private String puzzleString;

    /**
     * How difficult this puzzle is.
     */
    private int difficulty;

    /**
     * The minimum number of valid moves on the game board that are needed to
     * complete this puzzle.
     */
    private int minimumMoves;

    /**
     * The minimum difficulty for a puzzle
     */
    private static final byte MINIMUM_DIFFICULTY = 1;

    /**
     * The maximum difficulty for a puzzle
     */
    private static final byte MAXIMUM_DIFFICULTY = 45;

    /**
     * Instructs the BoardFactory that creates this board which type of
     * environment to display.
     */
    private GridNodeFactory.Type environmentType;

    /**
     * Create a puzzle from its comma separated definition.
     *
     * @param puzzleDefinition
     *            The puzzle string, difficulty, minimum moves and environment
     *            type, separated by commas.
     */
    public Puzzle(String puzzleDefinition) {
        // String.split drops trailing empty fields, so a line like "a,1,2," gives three parts and
        // is rejected. Extra commas are rejected too.
        String[] components = puzzleDefinition.split(",");
        if (components.length != 4) {
            // Bad puzzle format.
            throw new IllegalArgumentException("Tried to load string: "
                    + puzzleDefinition);
        }

        puzzleString = components[0];

        // A non-numeric value throws NumberFormatException. Out-of-range values are clamped into
        // 1..45, so 0 becomes 1 and 60 becomes 45.
        int difficultyValue = Integer.parseInt(components[1]);
        if (difficultyValue < MINIMUM_DIFFICULTY) {
            difficulty = MINIMUM_DIFFICULTY;
        } else if (difficultyValue > MAXIMUM_DIFFICULTY) {
            difficulty = MAXIMUM_DIFFICULTY;
        } else {
            difficulty = difficultyValue;
        }

        // No range check is applied to the minimum move count.
        minimumMoves = Integer.parseInt(components[2]);

        // Only the first character of the fourth field is read, and an empty field throws
        // StringIndexOutOfBoundsException. Any letter other than g, d or p leaves environmentType
        // null.
        char level = components[3].charAt(0);
        switch (level) {
        case 'g':
            environmentType = GridNodeFactory.Type.GRID;
            break;
        case 'd':
            environmentType = GridNodeFactory.Type.GRAVEL;
            break;
        case 'p':
            environmentType = GridNodeFactory.Type.PARKING_LOT;
            break;
        // Add more features for later
        }
    }

    /**
     * Returns the complete string representation of this puzzle.
     *
     * @return The complete string representation of this puzzle.
     */
    public String getPuzzleString() {
        return puzzleString;
    }

    /**
     * Returns the difficulty of this puzzle.
     *
     * @return the difficulty of this puzzle.
     */
    public int getDifficulty() {
        return difficulty;
    }

    /**
     * Maps difficulty 1..45 onto 0.0..1.0. For example, 1 gives 0, 23 gives 22/44 = 0.5, and 45
     * gives 1.
     */
    public float getDifficultyPercentage() {
        return (getDifficulty() - 1.0f)
                / ((float) (MAXIMUM_DIFFICULTY - MINIMUM_DIFFICULTY));
    }

    /**
     * Returns the minimum number of valid moves on the game board needed to
     * complete this puzzle.
     *
     * @return the minimum number of valid moves on the game board needed to
     *         complete this puzzle.
     */
    public int getMinimumMoves() {
        return minimumMoves;
    }

    /**
     * Returns the environment type that determines which factory builds the
     * board for this puzzle.
     *
     * @return the environment type for this puzzle.
     */
    public GridNodeFactory.Type getFactoryType() {
        return environmentType;
    }

}
