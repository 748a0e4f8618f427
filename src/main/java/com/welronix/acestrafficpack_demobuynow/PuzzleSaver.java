/*
 * Holds the current puzzle and pack numbers in static fields and copies them to and from the
 * shared Preferences under two fixed keys. The setters change only memory, so saveData must run
 * for a change to persist, and loadData overwrites any unsaved values.
 */
package com.welronix.acestrafficpack_demobuynow;

import com.welronix.system.Preferences;

public class PuzzleSaver
{

	static int currentPuzzle;
	static int currentPack;

	public static final String CURRENT_PUZZLE_IDENTIFIER = "CURRENT_PUZZLE";
	public static final String CURRENT_PACK_IDENTIFIER = "CURRENT_PACK";

	public static void loadData()
	{
		currentPuzzle = Preferences.getSharedPreferences().getInt(CURRENT_PUZZLE_IDENTIFIER);
		currentPack = Preferences.getSharedPreferences().getInt(CURRENT_PACK_IDENTIFIER);
	}

	public static void saveData()
	{
		Preferences.getSharedPreferences().set(CURRENT_PUZZLE_IDENTIFIER, currentPuzzle);
		Preferences.getSharedPreferences().set(CURRENT_PACK_IDENTIFIER, currentPack);
	}

	public static void setCurrentPack(int i)
	{
		currentPack = i;
	}

	public static void setCurrentPuzzle(int i)
	{
		currentPuzzle = i;
	}

	public static int currentPuzzle()
	{
		return currentPuzzle;
	}

	public static int currentPack()
	{
		return currentPack;
	}

}
