package com.welronix.highscores;

import java.util.Vector;

/**
 * One list of a score table, best score first: the personal list kept on the device, or a list
 * that the table downloads (daily, weekly, overall). A higher importance is a more prestigious
 * list. Listeners hear whether a download of the list succeeded.
 */
public abstract class ScoreList {
	private final String listName;
	private final int importance;
	private final Vector<ScoreListListener> listeners = new Vector<ScoreListListener>();

	protected ScoreList(String listName, int importance) {
		this.listName = listName;
		this.importance = importance;
	}

	public void addListener(ScoreListListener listener) {
		listeners.addElement(listener);
	}

	protected void fireDataRefreshed() {
		for (ScoreListListener listener : new Vector<ScoreListListener>(listeners))
			listener.dataRefreshed(this);
	}

	protected void fireRefreshFailed() {
		for (ScoreListListener listener : new Vector<ScoreListListener>(listeners))
			listener.refreshFailed(this);
	}

	public int getImportance() {
		return importance;
	}

	public String getListName() {
		return listName;
	}

	public int getMaxScoreCount() {
		return 10;
	}

	/**
	 * A score goes ahead of the first one that is not higher, so a score equal to one on the list
	 * gets that one's place.
	 * 
	 * @return the place that the score would take, 0 for the best, or -1 when it would not make the list
	 */
	public int getPlaceForScore(Score score) {
		int count = getScoreCount();
		int place = 0;
		while (place < count && getScoreAt(place).getScore() > score.getScore())
			place++;
		return place < getMaxScoreCount() ? place : -1;
	}

	public abstract Score getScoreAt(int i);

	public abstract int getScoreCount();

	/**
	 * @return whether the list needs downloading again before it is shown
	 */
	public abstract boolean isStale();

	/**
	 * Puts the score in its place on the list.
	 * 
	 * @return the place that it took, or -1 when it did not make the list
	 */
	protected abstract int putScore(Score score);
}
