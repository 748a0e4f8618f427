/*
 * Holds one high-score entry: the player's name, the points and the time it was made. Equality and
 * hashing use all three fields. It saves and restores itself through the property-list saver under
 * the keys name, score and date.
 */
package com.welronix.highscores;

import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

import java.util.Date;

public class Score implements PLSavable {

	private long score;
	private String name;
	private Date date;
	
	public Score() {
		
	}
	
	public Score(String name, long score) {
		this.name = name;
		this.score = score;
		date = new Date();
		// Drops the milliseconds so that the date matches one rebuilt from whole seconds by the
		// three-argument constructor; for example, 1234567 ms becomes 1234000 ms.
		date.setTime((date.getTime()/1000) * 1000);
	}
	
	public Score(String name, long score, long date) {
		this.name = name;
		this.score = score;
		// The date argument is in seconds since the epoch, so it is scaled to the milliseconds
		// that Date expects.
		this.date = new Date(date*1000);
	}
	
	public boolean equals(Object o) {
		if (o == null || !(o instanceof Score))
			return false;
		Score s = (Score)o;
		return score == s.score && 
			date.equals(s.date) &&
			name.equals(s.name);
	}
	
	public Date getDate() {
		return date;
	}
	
	public String getName() {
		return name;
	}
	
	public long getScore() {
		return score;
	}
	
	public int hashCode() {
		// Folds the high and low 32 bits of the score together with XOR. It uses the same three
		// fields as equals, so equal scores hash alike.
		return (int)(score >>> 32) ^ (int)score ^ name.hashCode() ^ date.hashCode();
	}
	
	public void initWithStateLoader(PLStateLoader loader) {
		name = loader.getString("name");
		score = loader.getLong("score");
		date = loader.getDate("date");
	}

	public void saveState(PLStateSaver saver) {
		saver.set("name", name);
		saver.set("score", score);
		saver.set("date", date);
	}

	public void setName(String name) {
		this.name = name;
	}
}
