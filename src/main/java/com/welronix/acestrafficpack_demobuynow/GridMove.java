/*
 * Records one move as a start cell, an end cell and a grid id, and writes them to or reads them
 * from a property-list state under the matching keys.
 */
package com.welronix.acestrafficpack_demobuynow;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Point;

public class GridMove implements PLSavable {
    Point start;
    Point end;
    int gridId;

	/**
	 * start and end must be set before saving; the coordinates are stored as separate x and y
	 * entries.
	 */
	public void saveState(PLStateSaver saver) {
		saver.set("startx", start.getX());
		saver.set("starty", start.getY());
		saver.set("endx", end.getX());
		saver.set("endy", end.getY());
		saver.set("gridid", gridId);
	}

	/**
	 * Reads the same five keys that saveState writes and rebuilds the points as integer Points.
	 */
	public void initWithStateLoader(PLStateLoader loader)
			throws StateSaverException {
		start = Point.makePoint(loader.getInt("startx"), loader.getInt("starty"));
		end = Point.makePoint(loader.getInt("endx"), loader.getInt("endy"));
		gridId = loader.getInt("gridid");
	}
}
