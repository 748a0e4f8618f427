package com.welronix.highscores;

import com.welronix.system.saving.Store;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

import java.util.Hashtable;

/**
 * The score tables of the game, one for each category and subcategory, each with its personal
 * list kept on the device between launches.
 */
public class HighScores {
	private static final String SAVE_PATH = "HighScoreTables";
	private static HighScores instance;

	private final Hashtable<String, ScoreTables> tables = new Hashtable<String, ScoreTables>();

	public static synchronized HighScores getInstance() {
		if (instance == null)
			instance = new HighScores();
		return instance;
	}

	private static String getStoreName(int category, int subcategory) {
		return SAVE_PATH + category + "_" + subcategory;
	}

	/**
	 * @return the table of the category and subcategory, as it was saved when it was last used
	 */
	public synchronized ScoreTables get(int category, int subcategory) {
		String storeName = getStoreName(category, subcategory);
		ScoreTables table = tables.get(storeName);
		if (table == null) {
			byte[] data = Store.readData(storeName);
			try {
				if (data != null)
					table = (ScoreTables) PLStateLoader.decodeObjectWithData(data);
			} catch (Exception e) {
				System.out.println("High scores: the saved table " + storeName + " cannot be read: " + e);
			}
			if (table == null)
				table = new ServerScoreTables(category, subcategory);
			tables.put(storeName, table);
		}
		return table;
	}

	/**
	 * Saves the table's personal list.
	 */
	void save(ScoreTables table) {
		Store.writeData(getStoreName(table.getCategory(), table.getSubcategory()),
				PLStateSaver.encodedDataWithRootObject(table));
	}
}
