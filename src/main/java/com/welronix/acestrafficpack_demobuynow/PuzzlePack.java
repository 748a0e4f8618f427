/*
 * Turns compact puzzle strings into board grid nodes and keeps a static list of difficulty packs.
 * parsePuzzleString reads the width and height digits and the token stream into a char grid. Row 0
 * of that grid holds the width, height and exit direction, and rows 1 and up hold the cells.
 * createGridNodesFromArray then walks that grid and asks the GridNodeFactory for exit, player car,
 * car and immovable nodes, adding each to the Board with a node number. createPuzzle runs both
 * steps after clearing the board. The static methods need initPuzzlePacks to run first, and they
 * map the current puzzle and pack numbers kept by PuzzleSaver onto these packs.
 */
package com.welronix.acestrafficpack_demobuynow;

import com.welronix.util.Point;
import com.welronix.util.Rect;

import java.lang.reflect.Array;
import java.util.Vector;

public class PuzzlePack
{
	/**
	 * Token alphabet of a puzzle string: start and end markers for cars, filler characters for
	 * their middle cells, exit and padding markers, and the newline marker.
	 */
	public static final char	START_PLAYER_CAR_H	= '(';
	public static final char	END_PLAYER_CAR_H	= ')';
	public static final char	START_CAR_H			= '<';
	public static final char	END_CAR_H			= '>';
	public static final char	START_CAR_V			= '^';
	public static final char	END_CAR_V			= 'u';
	public static final char	EXIT_PADDING_CHAR	= 'z';
	public static final char	CAR_FILLER_H		= '-';
	public static final char	CAR_FILLER_V		= '|';
	public static final char	EXIT_CHAR			= 'E';
	public static final char	EXIT_UP_CHAR		= 'U';
	public static final char	EXIT_DOWN_CHAR		= 'D';
	public static final char	EXIT_LEFT_CHAR		= 'L';
	public static final char	EXIT_RIGHT_CHAR		= 'R';
	public static final char	NEWLINE_CHAR		= 'n';
	public static final char	START_PLAYER_CAR_V	= 'A';
	public static final char	END_PLAYER_CAR_V	= 'V';
	public static final char	START_IMM_H			= 'X';
	public static final char	IMM_FILLER_H		= 'x';
	public static final char	START_IMM_V			= 'I';
	public static final char	IMM_FILLER_V		= 'i';

	/**
	 * Indices into the header row (column index 0) of the parsed grid: width at [0][0], height at
	 * [1][0] and exit direction at [2][0].
	 */
	public static final int		WIDTH_OF_ARRAY_X	= 0x0000;
	public static final int		WIDTH_OF_ARRAY_Y	= 0x0000;
	public static final int		HEIGHT_OF_ARRAY_Y	= 0x0000;
	public static final int		HEIGHT_OF_ARRAY_X	= 0x0001;
	public static final int		EXIT_OF_ARRAY_Y		= 0x0000;
	public static final int		EXIT_OF_ARRAY_X		= 0x0002;

	/**
	 * Indexed by puzzle number minus firstPuzzleNumber().
	 */
	Vector<Puzzle> puzzles = new Vector<Puzzle>();

	String name;

	public int numberOfPuzzles()
	{
		return puzzles.size();
	}

	public int firstPuzzleNumber()
	{
		return 0;
	}

	// Call this to change the appearance of the grid nodes.
	// Note this can return null, in which case use the factory passed in.
	public GridNodeFactory updateGridNodeFactory(GridNodeFactory gnf, int puzzleNumber)
	{
		return null;
	}

	/**
	 * Stays null until initPuzzlePacks runs, so every static accessor below depends on that call.
	 */
	static Vector<PuzzlePack> puzzlePacks = null;

	public PuzzlePack()
	{}

	public void createPuzzle(int puzzleNumber, Board game, GridNodeFactory gnf)
	{
		// The board is cleared even when parsing fails, which leaves it empty.
		game.removeAllGridNodes();
		char puzzleTokens[][] = parsePuzzleString(puzzleNumber);
		if (puzzleTokens != null)
		{
			createGridNodesFromArray(puzzleTokens, game, gnf);
		}
	}

	// given the char '3', getIntFromChar('3') returns 3
	public int getIntFromChar(char c)
	{
		// Integer.parseInt throws NumberFormatException for a non-digit, and one char allows only
		// the values 0 to 9.
		String numString = new String();
		numString = numString + c;
		return (Integer.parseInt(numString));
	}

	public char[][] parsePuzzleString(int puzzleNumber)
	{

		Puzzle p = puzzles.elementAt(puzzleNumber - firstPuzzleNumber());
		String pString = p.puzzleString;
		// Header layout: width digit at index 0 and height digit at index 2; the cell tokens start
		// at index 4.
		char FIRST_X = pString.charAt(0);
		char FIRST_Y = pString.charAt(2);
		int x = 0; // calculated location in grid
		int y = 0; // location in grid
		char c;
		int iFirst_X = 0;
		int iFirst_Y = 0;
		try
		{
			// If either char is not a digit, the exception is swallowed and the dimension stays 0,
			// so the check below rejects it.
			iFirst_X = getIntFromChar(FIRST_X);
			iFirst_Y = getIntFromChar(FIRST_Y);
		}
		catch (Exception e)
		{}
		// At least 3 columns are needed so the header row has slot [2][0] for the exit direction.
		if (iFirst_X < 3 || iFirst_Y < 3)
		{
			System.err.println("ERROR: Bad puzzle format.");
			return null;
		}
		// One extra row holds the header; for example "6 6 ..." gives a 6 by 7 array.
		int gridDimensions[] = { iFirst_X, iFirst_Y + 1 };
		char tokens[][] = (char[][]) Array.newInstance(char.class, gridDimensions);
		// Once a padding char is seen this stays true for the rest of the string, so any later E
		// counts as an up or down exit.
		boolean neededZ = false;
		tokens[WIDTH_OF_ARRAY_X][WIDTH_OF_ARRAY_Y] = FIRST_X;
		tokens[HEIGHT_OF_ARRAY_X][WIDTH_OF_ARRAY_Y] = FIRST_Y;
		for (int i = 4; i < pString.length(); i++)
		{
			c = pString.charAt(i);
			if (c == EXIT_PADDING_CHAR)
			{
				neededZ = true;
			}
			else if (c == EXIT_CHAR)
			{
				// An E never advances x, so it takes no grid cell.
				if (neededZ || (x == 0 && pString.charAt(i + 1) == EXIT_PADDING_CHAR))
				// it was an up or down exit
				{
					// An E seen before any grid row ends has y 0 and marks the top.
					if (y == 0)
					{
						tokens[EXIT_OF_ARRAY_X][EXIT_OF_ARRAY_Y] = EXIT_UP_CHAR;
					}
					else
					{
						tokens[EXIT_OF_ARRAY_X][EXIT_OF_ARRAY_Y] = EXIT_DOWN_CHAR;
					}
				}
				else
				{
					// A left exit is an E read at x 0, before any cell of its row; an E read after
					// cells marks the right side.
					if (x == 0)
					{
						tokens[EXIT_OF_ARRAY_X][EXIT_OF_ARRAY_Y] = EXIT_LEFT_CHAR;
					}
					else
					{
						tokens[EXIT_OF_ARRAY_X][EXIT_OF_ARRAY_Y] = EXIT_RIGHT_CHAR;
					}
				}
			}
			else if (c == NEWLINE_CHAR)
			{
				// A line ending in padding, or in an exit right after padding, is not counted as a
				// grid row, and y goes back to 0.
				if (pString.charAt(i - 1) == EXIT_PADDING_CHAR
						|| (pString.charAt(i - 1) == EXIT_CHAR && pString.charAt(i - 2) == EXIT_PADDING_CHAR))
				{
					x = 0;
					y = 0;
				}
				else
				{
					x = 0;
					y++;
				}
			}
			else
			{
				// A row longer than the width, or more rows than the height, discards the whole
				// grid.
				if (x >= iFirst_X || y >= iFirst_Y)
				{
					// if it gets here, then there was an error reading in the data.
					System.err.println("ERROR: Bad puzzle format.");
					tokens = null;
					break;
				}
				// Cells sit one row down, below the header row.
				tokens[x][y + 1] = c;
				x++;
			}
		}
		// Without an E, slot [2][0] keeps char 0, so no exit direction matches later.
		return tokens;
	}

	public void createGridNodesFromArray(char[][] puzzleTokens, Board game, GridNodeFactory gnf)
	{
		int width = getIntFromChar(puzzleTokens[WIDTH_OF_ARRAY_X][WIDTH_OF_ARRAY_Y]);
		int height = getIntFromChar(puzzleTokens[HEIGHT_OF_ARRAY_X][WIDTH_OF_ARRAY_Y]);
		char exitDir = puzzleTokens[EXIT_OF_ARRAY_X][EXIT_OF_ARRAY_Y];
		boolean exitUp = exitDir == EXIT_UP_CHAR;
		boolean exitDown = exitDir == EXIT_DOWN_CHAR;
		boolean exitLeft = exitDir == EXIT_LEFT_CHAR;
		boolean exitRight = exitDir == EXIT_RIGHT_CHAR;
		char c;
		int gridNodeNum = 0;

		// Rows are scanned top to bottom and then left to right, and that order sets the node
		// numbers.
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				c = puzzleTokens[x][y + 1];
				if (c == START_PLAYER_CAR_H)
				{
					if (exitLeft)
					{
						// The exit node is 2 by 1 on the player's own row, at the left edge or at
						// column width-2.
						Rect.Float whereToPut = new Rect.Float(0, y, 2, 1);
						// The exit takes the number before the player car's number.
						int currentNode = gridNodeNum++;
						game.addGridNode(gnf.createExitNode(whereToPut, currentNode, game));
					}
					else if (exitRight)
					{
						Rect.Float whereToPut = new Rect.Float(width - 2, y, 2, 1);
						int currentNode = gridNodeNum++;
						game.addGridNode(gnf.createExitNode(whereToPut, currentNode, game));
					}
					else
					{
						System.err.println("ERROR: Exit cannot be reached.");
					}
					Rect.Float whereToPut = new Rect.Float(x, y, 2, 1);
					int currentNode = gridNodeNum++;
					game.addGridNode(gnf.createPlayerCarNode(whereToPut, currentNode, game));
				}
				else if (c == START_PLAYER_CAR_V)
				{
					if (exitUp)
					{
						// For a vertical player car the exit node is 1 by 2 in its column, at the
						// top or at row height-2.
						Rect.Float whereToPut = new Rect.Float(x, 0, 1, 2);
						int currentNode = gridNodeNum++;
						game.addGridNode(gnf.createExitNode(whereToPut, currentNode, game));
					}
					else if (exitDown)
					{
						Rect.Float whereToPut = new Rect.Float(x, height - 2, 1, 2);
						int currentNode = gridNodeNum++;
						game.addGridNode(gnf.createExitNode(whereToPut, currentNode, game));
					}
					else
					{
						System.err.println("ERROR: Exit cannot be reached.");
					}
					Rect.Float whereToPut = new Rect.Float(x, y, 1, 2);
					int currentNode = gridNodeNum++;
					game.addGridNode(gnf.createPlayerCarNode(whereToPut, currentNode, game));
				}
				else if (c == START_CAR_H)
				{
					// we have found the leftmost x-coordinate of a car that is
					// oriented horizontally, so create it.
					Point whereToPut = Point.makePoint(x, y);
					int currentNode = gridNodeNum++;
					createHorizontalCar(whereToPut, currentNode, puzzleTokens, width, gnf, game);
				}
				else if (c == START_CAR_V)
				{
					Point whereToPut = Point.makePoint(x, y);
					int currentNode = gridNodeNum++;
					createVerticalCar(whereToPut, currentNode, puzzleTokens, height, gnf, game);
				}
				else if (c == START_IMM_H)
				{
					Point whereToPut = Point.makePoint(x, y);
					int currentNode = gridNodeNum++;
					createHorizontalImmovable(whereToPut, currentNode, puzzleTokens, width, gnf, game);
				}
				else if (c == START_IMM_V)
				{
					Point whereToPut = Point.makePoint(x, y);
					int currentNode = gridNodeNum++;
					createVerticalImmovable(whereToPut, currentNode, puzzleTokens, height, gnf, game);
				}
			}
		}
	}

	public void createHorizontalCar(Point whereAt, int currentNode, char[][] x, int width, GridNodeFactory gnf,
			Board game)
	{
		int carWidth = 1;
		int carHeight = 1;
		char c;
		// Scans right along the row: each filler and the closing marker add one to the width, and
		// the scan stops at the closing marker. For example "<->" at x 1 yields width 3, placed at
		// x 1.
		for (int i = whereAt.getX() + 1; i < width; i++)
		{
			c = x[i][whereAt.getY() + 1];
			if (c == CAR_FILLER_H)
			{
				carWidth++;
			}
			else if (c == END_CAR_H)
			{
				carWidth++;
				break;
			}
		}
		game.addGridNode(gnf.createCarNode(new Rect.Float(whereAt.getX(), whereAt.getY(), carWidth, carHeight),
				currentNode, game));
	}

	public void createVerticalCar(Point whereAt, int currentNode, char[][] x, int height, GridNodeFactory gnf,
			Board game)
	{
		int carWidth = 1;
		int carHeight = 1;
		char c;
		for (int i = whereAt.getY() + 1; i < height; i++)
		{
			// The y+1 offset skips the header row, the same as in the parse.
			c = x[whereAt.getX()][i + 1];
			if (c == CAR_FILLER_V)
			{
				carHeight++;
			}
			else if (c == END_CAR_V)
			{
				carHeight++;
				break;
			}
		}
		game.addGridNode(gnf.createCarNode(new Rect.Float(whereAt.getX(), whereAt.getY(), carWidth, carHeight),
				currentNode, game));
	}

	public void createHorizontalImmovable(Point whereAt, int currentNode, char[][] x, int width, GridNodeFactory gnf,
			Board game)
	{
		int immWidth = 1;
		int immHeight = 1;
		char c;
		// Counts only consecutive fillers and stops at the first other char, so "Xxx" gives width
		// 3 and a lone X gives width 1.
		for (int i = whereAt.getX() + 1; i < width; i++)
		{
			c = x[i][whereAt.getY() + 1];
			if (c == IMM_FILLER_H)
			{
				immWidth++;
			}
			else
			{
				break;
			}
		}
		game.addGridNode(gnf.createImmovableNode(new Rect.Float(whereAt.getX(), whereAt.getY(), immWidth, immHeight),
				currentNode, game));
	}

	public void createVerticalImmovable(Point whereAt, int currentNode, char[][] x, int height, GridNodeFactory gnf,
			Board game)
	{
		int immWidth = 1;
		int immHeight = 1;
		char c;
		for (int i = whereAt.getY() + 1; i < height; i++)
		{
			// Counts consecutive vertical fillers below the start cell, one row lower in the array
			// because of the header.
			c = x[whereAt.getX()][i + 1];
			if (c == IMM_FILLER_V)
			{
				immHeight++;
			}
			else
			{
				break;
			}
		}
		game.addGridNode(gnf.createImmovableNode(new Rect.Float(whereAt.getX(), whereAt.getY(), immWidth, immHeight),
				currentNode, game));
	}

	public static void initPuzzlePacks()
	{
		// Any earlier list is replaced; the add order fixes the pack indices 0 to 5.
		puzzlePacks = new Vector<PuzzlePack>();
		PuzzlePack pack;
		pack = new EasiestPuzzlePack();
		puzzlePacks.add(pack);
		pack = new EasierPuzzlePack();
		puzzlePacks.add(pack);
		pack = new EasyPuzzlePack();
		puzzlePacks.add(pack);
		pack = new HardPuzzlePack();
		puzzlePacks.add(pack);
		pack = new HarderPuzzlePack();
		puzzlePacks.add(pack);
		pack = new HardestPuzzlePack();
		puzzlePacks.add(pack);
	}

	public static PuzzlePack currentPack()
	{
		return packAtIndex(currentPackNumber());
	}

	public static PuzzlePack packAtIndex(int i)
	{
		return puzzlePacks.elementAt(i);
	}

	public static int puzzleStartForPack(int p)
	{
		return packAtIndex(p).firstPuzzleNumber();
	}

	public static int numberOfPuzzlesForPack(int p)
	{
		return packAtIndex(p).numberOfPuzzles();
	}

	public static int totalNumberOfPuzzles()
	{
		int sum = 0;
		// Adds up the puzzle counts of every registered pack.
		int l = puzzlePacks.size();
		for (int i = 0; i < l; i++)
		{
			sum += numberOfPuzzlesForPack(i);
		}
		return sum;
	}

	public static int numberOfPuzzlePacks()
	{
		return puzzlePacks.size();
	}

	public static int currentPuzzle()
	{
		return PuzzleSaver.currentPuzzle();
	}

	public static int currentPackNumber()
	{
		return PuzzleSaver.currentPack();
	}

	public static int currentLevelDifficulty()
	{
		// Turns the global puzzle number into an index inside the current pack by subtracting that
		// pack's first puzzle number.
		int toCurrentPuzzle = currentPuzzle() - puzzleStartForPack(currentPackNumber());
		PuzzlePack currentPack = currentPack();
		Puzzle p = currentPack.puzzles.elementAt(toCurrentPuzzle);
		return p.difficulty;
	}

	public static void setCurrentPuzzle(int i)
	{
		int last = numberOfPuzzlePacks();
		// Picks the first pack whose range ends after i. For example, with pack 0 covering 0 to 9
		// and pack 1 covering 10 to 19, i 12 selects pack 1. If no pack matches, the stored pack
		// is left unchanged.
		for (int j = 0; j < last; j++)
		{
			PuzzlePack p = packAtIndex(j);
			if (i < p.firstPuzzleNumber() + p.numberOfPuzzles())
			{
				PuzzleSaver.setCurrentPack(j);
				break;
			}
		}
		// The puzzle number is stored whether or not a pack matched.
		PuzzleSaver.setCurrentPuzzle(i);
	}

	public static String puzzleName(int packNumber)
	{
		return packAtIndex(packNumber).name;
	}

}
