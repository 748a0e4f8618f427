package com.welronix.highscores;

/**
 * Hears how the download of a score list went. It may be called off the main thread.
 */
public interface ScoreListListener {
	void refreshFailed(ScoreList list);

	void dataRefreshed(ScoreList list);
}
