package com.welronix.acestrafficpack_demobuynow.puzzles;

import com.welronix.acestrafficpack_demobuynow.Board;
import com.welronix.acestrafficpack_demobuynow.GridNodeFactory;
import com.welronix.util.Point;
import com.welronix.util.Rect;

/**
 * Reads the puzzle string format. Character 0 is the width digit and character 2 the height digit;
 * characters 1 and 3 are never read. From character 4 on, cells are listed row by row: 'n' ends a
 * row, 'z' pads around a top or bottom exit, and 'E' marks the exit.
 */
public class PuzzleParser {
    private static final char START_CAR_H = '<';
    private static final char CAR_FILLER_H = '-';
    private static final char END_CAR_H = '>';
    private static final char START_PLAYER_CAR_H = '(';
    private static final char START_CAR_V = '^';
    private static final char CAR_FILLER_V = '|';
    private static final char END_CAR_V = 'u';
    private static final char START_PLAYER_CAR_V = 'A';
    private static final char IMM_FILLER_H = 'x';
    private static final char IMM_FILLER_V = 'i';
    private static final char START_IMM_H = 'X';
    private static final char START_IMM_V = 'I';
    private static final char NEWLINE_CHAR = 'n';
    private static final char EXIT_PADDING_CHAR = 'z'; // This char is for the padding
                                                       // around the exit
    private static final char EXIT_CHAR = 'E';
    private static final char EXIT_LEFT_CHAR = 'L';
    private static final char EXIT_RIGHT_CHAR = 'R';
    private static final char EXIT_UP_CHAR = 'U';
    private static final char EXIT_DOWN_CHAR = 'D';

    /**
     * Row 0 of the array is a header. Columns 0, 1 and 2 hold the width, height and exit side, so
     * board row y is stored at array row y + 1.
     */
    private static final int WIDTH_OF_ARRAY_X = 0;
    private static final int WIDTH_OF_ARRAY_Y = 0;
    private static final int HEIGHT_OF_ARRAY_X = 1;
    private static final int HEIGHT_OF_ARRAY_Y = 0;
    private static final int EXIT_OF_ARRAY_X = 2;
    private static final int EXIT_OF_ARRAY_Y = 0;

    /**
     * Converts string format to puzzle 2d char array minus the first 4
     * characters.
     *
     * @param puzzleString
     *            in the form of Puzzle
     * @return an array of columns and rows with each element representing the
     *         symbol for each grid. The width and height is stowed away in
     *         position 0,0 and 1,0 of the array respectively, the exit side in
     *         position 2,0.
     */
    @SuppressWarnings("null")
    public static char[][] parsePuzzleString(String puzzleString) {

        int widthAsInt = 0;
        int heightAsInt = 0;
        // Each dimension is a single digit, so a board is at most 9 by 9.
        char width = puzzleString.charAt(0);
        char height = puzzleString.charAt(2);

        // A parse failure leaves the value at 0, which the size check below rejects.
        try {
            widthAsInt = getIntFromChar(width);
            heightAsInt = getIntFromChar(height);
        } catch (Exception e) {
            // Bad puzzle!
        }

        // A width of at least 3 also guarantees that column 2 exists for the exit marker.
        if (widthAsInt < 3 || heightAsInt < 3) {
            throw new RuntimeException(
                    "Bad puzzle format.  The puzzle is too small.");
        }

        // One extra row holds the header; a 6 by 6 board gives char[6][7].
        char[][] dataPuzzle = new char[widthAsInt][heightAsInt + 1];

        // This allows us to put the values of width and height in with the rest
        // of the puzzle to make life easier.
        // But we have to move over 1 in height to offset it
        dataPuzzle[WIDTH_OF_ARRAY_X][WIDTH_OF_ARRAY_Y] = width;
        dataPuzzle[HEIGHT_OF_ARRAY_X][HEIGHT_OF_ARRAY_Y] = height;

        int gridx = 0;
        int gridy = 0;
        boolean isUpDown = false;
        // Go through the puzzlestring and parse it
        for (int i = 4; i < puzzleString.length(); i++) {
            char currentToken = puzzleString.charAt(i);

            if (currentToken == EXIT_PADDING_CHAR) {
                // Once any padding has been seen, this stays true for the rest of the string, and
                // every later exit is recorded as up or down.
                isUpDown = true;
            } else if (currentToken == EXIT_CHAR) {
                // An exit also counts as up or down when it begins a row and is followed by
                // padding. It is up on row 0 and down on any other row. The exit takes no cell,
                // since gridx does not advance.
                if (isUpDown || (gridx == 0
                        && puzzleString.charAt(i + 1) == EXIT_PADDING_CHAR)) {
                    if (gridy == 0) {
                        dataPuzzle[EXIT_OF_ARRAY_X][EXIT_OF_ARRAY_Y] = EXIT_UP_CHAR;

                    } else {
                        dataPuzzle[EXIT_OF_ARRAY_X][EXIT_OF_ARRAY_Y] = EXIT_DOWN_CHAR;
                    }
                } else {

                    // An exit at the start of a row is on the left. Anywhere later in the row it
                    // is on the right.
                    if (gridx == 0) {
                        dataPuzzle[EXIT_OF_ARRAY_X][EXIT_OF_ARRAY_Y] = EXIT_LEFT_CHAR;

                    } else {
                        dataPuzzle[EXIT_OF_ARRAY_X][EXIT_OF_ARRAY_Y] = EXIT_RIGHT_CHAR;

                    }
                }
            } else if (currentToken == NEWLINE_CHAR) {
                // A line ending in padding, or in an exit right after padding, returns to row 0,
                // column 0 instead of advancing a row, so a padding line does not use up a board
                // row.
                if (puzzleString.charAt(i - 1) != EXIT_PADDING_CHAR
                        && !(puzzleString.charAt(i - 1) == EXIT_CHAR && i > 5
                                && puzzleString.charAt(i - 2) == EXIT_PADDING_CHAR)) {
                    gridx = 0;
                    gridy++;
                } else {
                    gridx = 0;
                    gridy = 0;
                }
            } else {
                // Every other character, including empty cells, is stored. More cells than the
                // width or height allow throws.
                if (gridx < widthAsInt && gridy < heightAsInt) {
                    dataPuzzle[gridx][gridy + 1] = currentToken; // Move in one
                                                                 // to save
                                                                 // space for
                                                                 // length
                                                                 // width
                    gridx++;
                } else {
                    throw new RuntimeException(
                            "Bad puzzle format.  There are too many objects in this row/column.");
                }
            }
        }
        return dataPuzzle;
    }

    /**
     * Turn array representation of a puzzle to unique GridNodes on the board.
     *
     * @param puzzleArray
     *            the array representation of a puzzle.
     * @param board
     *            the game board to place the nodes on.
     * @param currentFactory
     *            the object type for creating the unique GridNode.
     */
    public static void createGridNodesFromArray(char[][] puzzleArray,
            Board board, GridNodeFactory currentFactory) {
        // Expects the header written by parsePuzzleString.
        int width = getIntFromChar(puzzleArray[WIDTH_OF_ARRAY_X][WIDTH_OF_ARRAY_Y]);
        int height = getIntFromChar(puzzleArray[HEIGHT_OF_ARRAY_X][HEIGHT_OF_ARRAY_Y]);

        int startx;
        int starty;

        boolean exitUp = false;
        boolean exitDown = false;
        boolean exitLeft = false;
        boolean exitRight = false;

        // Now create the exit to see which side to create the player object.
        if (puzzleArray[EXIT_OF_ARRAY_X][EXIT_OF_ARRAY_Y] == EXIT_UP_CHAR) {
            exitUp = true;
        }
        if (puzzleArray[EXIT_OF_ARRAY_X][EXIT_OF_ARRAY_Y] == EXIT_DOWN_CHAR) {
            exitDown = true;
        }
        if (puzzleArray[EXIT_OF_ARRAY_X][EXIT_OF_ARRAY_Y] == EXIT_LEFT_CHAR) {
            exitLeft = true;
        }
        if (puzzleArray[EXIT_OF_ARRAY_X][EXIT_OF_ARRAY_Y] == EXIT_RIGHT_CHAR) {
            exitRight = true;
        }

        // Node indices are handed out in reading order, top row first. For a player car, the exit
        // node gets its index just before the car does.
        int count = 0;
        // Loop through array and create a GridNode for each different type of
        // character representation.
        for (starty = 0; starty < height; starty++) {
            for (startx = 0; startx < width; startx++) {
                // Only start symbols create nodes. Fillers and end symbols are consumed by the
                // helpers measuring each piece.
                char current = puzzleArray[startx][starty + 1]; // Move in one to
                                                            // offset length
                                                            // and width

                if (current == START_PLAYER_CAR_H) {
                    if (exitLeft) {
                        // The exit is 2 by 1 on the player car's row, against the left edge. For
                        // the right edge it starts at width - 2, so width 6 covers columns 4 and
                        // 5.
                        Rect.Float newLevelRect = new Rect.Float(0, starty, 2, 1);
                        board.addGridNode(currentFactory.createExitNode(
                                newLevelRect, count++, board));
                    } else if (exitRight) {
                        Rect.Float newLevelRect = new Rect.Float(width - 2,
                                starty, 2, 1);
                        board.addGridNode(currentFactory.createExitNode(
                                newLevelRect, count++, board));
                    } else {
                        throw new RuntimeException("Exit cannot be reached.");
                    }
                    // The horizontal player car is always two grids long.
                    Rect.Float playerRect = new Rect.Float(startx, starty, 2, 1);
                    board.addGridNode(currentFactory.createPlayerCarNode(
                            playerRect, count++, board));
                } else if (current == START_PLAYER_CAR_V) {
                    if (exitUp) {
                        // A vertical exit is 1 by 2, at the top or starting at height - 2.
                        Rect.Float newLevelRect = new Rect.Float(startx, 0, 1, 2);
                        board.addGridNode(currentFactory.createExitNode(
                                newLevelRect, count++, board));
                    } else if (exitDown) {
                        Rect.Float newLevelRect = new Rect.Float(startx,
                                height - 2, 1, 2);
                        board.addGridNode(currentFactory.createExitNode(
                                newLevelRect, count++, board));
                    } else {
                        throw new RuntimeException("Exit cannot be reached.");
                    }
                    // The vertical player car is always two grids long.
                    Rect.Float playerRect = new Rect.Float(startx, starty, 1, 2);
                    board.addGridNode(currentFactory.createPlayerCarNode(
                            playerRect, count++, board));
                } else if (current == START_CAR_H) {
                    // The point is in board coordinates. The helpers add 1 to the row themselves
                    // when reading the array.
                    createHorizontalCar(
                            Point.makePoint(startx, starty), count++,
                            puzzleArray, width, currentFactory, board);
                } else if (current == START_CAR_V) {
                    createVerticalCar(
                            Point.makePoint(startx, starty), count++,
                            puzzleArray, height, currentFactory, board);
                } else if (current == START_IMM_H) {
                    createHorizontalImmovable(
                            Point.makePoint(startx, starty), count++,
                            puzzleArray, width, currentFactory, board);
                } else if (current == START_IMM_V) {
                    createVerticalImmovable(
                            Point.makePoint(startx, starty), count++,
                            puzzleArray, height, currentFactory, board);
                }
            }
        }
    }

    /**
     * Creates the horizontal car at the designated position.
     *
     * @param point
     *            where the car starts
     * @param gridIndex
     *            the index of the GridNode in board
     * @param puzzleArray
     *            the array representation of a puzzle.
     * @param totalWidth
     *            width of board
     * @param currentFactory
     *            the factory creating the GridNode
     * @param board
     *            the game board to place the node on
     */
    private static void createHorizontalCar(Point point,
            int gridIndex, char[][] puzzleArray, int totalWidth,
            GridNodeFactory currentFactory, Board board) {
        int width = 1;
        int height = 1;
        Rect.Float rect;

        /*
         * Look ahead to find the length of the car. The length is made up of
         * the START_CAR_H and END_CAR_H symbols next to each other or
         * separated by CAR_FILLER_H blocks.
         */
        for (int x = point.getX() + 1; x < totalWidth; x++) {
            // Characters that are neither filler nor end are passed over without stopping the
            // scan. "<>" gives width 2 and "<->" gives width 3.
            char currentGrid = puzzleArray[x][point.getY() + 1];
            if (currentGrid == CAR_FILLER_H) {
                width++;
            } else if (currentGrid == END_CAR_H) {
                width++;
                break;
            }
        }

        rect = new Rect.Float(point.getX(), point.getY(), width,
                height);
        board.addGridNode(currentFactory.createCarNode(rect, gridIndex, board));
    }

    /**
     * Creates the vertical car at the designated position.
     *
     * @param point
     *            where the car starts
     * @param gridNum
     *            the index of the GridNode in board
     * @param puzzleArray
     *            the array representation of a puzzle.
     * @param totalHeight
     *            height of board
     * @param currentFactory
     *            the factory creating the GridNode
     * @param board
     *            the game board to place the node on
     */
    private static void createVerticalCar(Point point,
            int gridNum, char[][] puzzleArray, int totalHeight,
            GridNodeFactory currentFactory, Board board) {
        // Minimum width and height of the car is 1 until we look for
        // its length.
        int width = 1;
        int height = 1;
        Rect.Float rect;

        /*
         * Look ahead to find the length of the car. The length is made up of
         * the START_CAR_V and END_CAR_V symbols next to each other or separated
         * by CAR_FILLER_V blocks.
         */
        for (int y = point.getY() + 1; y < totalHeight; y++) {
            // Same measurement as the horizontal car, reading down the column with the header
            // offset.
            char currentGrid = puzzleArray[point.getX()][y + 1];
            if (currentGrid == CAR_FILLER_V) {
                height++;
            } else if (currentGrid == END_CAR_V) {
                height++;
                break;
            }
        }

        rect = new Rect.Float(point.getX(), point.getY(), width,
                height);
        board.addGridNode(currentFactory.createCarNode(rect, gridNum, board));
    }

    /**
     * Creates symbol START_IMM_H at the designated position.
     *
     * @param point
     *            where the immovable starts
     * @param gridNum
     *            the index of the GridNode in board
     * @param puzzleArray
     *            the array representation of a puzzle.
     * @param totalWidth
     *            width of board
     * @param currentFactory
     *            the factory creating the GridNode
     * @param board
     *            the game board to place the node on
     */
    private static void createHorizontalImmovable(
            Point point, int gridNum, char[][] puzzleArray,
            int totalWidth, GridNodeFactory currentFactory,
            Board board) {
        int width = 1;
        int height = 1;
        Rect.Float rect;

        /*
         * Look ahead to see if there is another horizontal immovable next to
         * this current one. If there is add it to this current one to make the
         * width of the immovable longer.
         */
        for (int x = point.getX() + 1; x < totalWidth; x++) {
            // Only consecutive fillers extend the piece, and the first other character stops it.
            // "Xxx" gives width 3.
            if (puzzleArray[x][point.getY() + 1] == IMM_FILLER_H) {
                width++;
            } else {
                break;
            }
        }
        rect = new Rect.Float(point.getX(), point.getY(), width,
                height);
        board.addGridNode(currentFactory.createImmovableNode(rect, gridNum,
                board));
    }

    /**
     * Creates symbol START_IMM_V at the designated position.
     *
     * @param point
     *            where the immovable starts
     * @param gridNum
     *            the index of the GridNode in board
     * @param puzzleArray
     *            the array representation of a puzzle.
     * @param totalHeight
     *            height of board
     * @param currentFactory
     *            the factory creating the GridNode
     * @param board
     *            the game board to place the node on
     */
    private static void createVerticalImmovable(
            Point point, int gridNum, char[][] puzzleArray,
            int totalHeight, GridNodeFactory currentFactory,
            Board board) {
        int width = 1;
        int height = 1;
        Rect.Float rect;

        /*
         * Look ahead to see if there is another vertical immovable next to this
         * current one. If there is add it to this current one to make the
         * height of the immovable longer.
         */
        for (int y = point.getY() + 1; y < totalHeight; y++) {
            // Only consecutive fillers below the start extend the height. The first other
            // character stops it.
            if (puzzleArray[point.getX()][y + 1] == IMM_FILLER_V) {
                height++;
            } else {
                break;
            }
        }
        rect = new Rect.Float(point.getX(), point.getY(), width,
                height);
        board.addGridNode(currentFactory.createImmovableNode(rect, gridNum,
                board));
    }

    /**
     * Parses one character, so results are 0 to 9. A non-digit throws NumberFormatException.
     */
    private static int getIntFromChar(char character) {
        String charAsString = new String();
        charAsString += character;
        return Integer.parseInt(charAsString);
    }
}
