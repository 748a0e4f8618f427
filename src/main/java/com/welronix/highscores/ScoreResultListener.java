package com.welronix.highscores;

/**
 * Hears where a score placed when it was posted or checked.
 */
public interface ScoreResultListener {
	/**
	 * @param listName the most important list that the score placed on, or null when it placed on none
	 * @param place the score's place on that list, 0 for the best
	 * @param error 0 when the answer came, 1 when the name is already used by another player, -1 when no answer came
	 */
	void resultsReturned(String listName, int place, int error);
}
