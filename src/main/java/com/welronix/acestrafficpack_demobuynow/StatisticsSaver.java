/*
 * Restores persisted state through the property-list loader: it steps through a legacy byte block
 * record by record with StatisticsConverter, then passes a saved Board that has undo moves to the
 * application as its loaded game. Saving writes no keys.
 */
package com.welronix.acestrafficpack_demobuynow;

import com.welronix.acestrafficpack_demobuynow.puzzles.StatisticsConverter;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

public class StatisticsSaver implements PLSavable {

	@Override
	public void saveState(PLStateSaver saver) {}

	@Override
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		// Legacy data
		byte[] data = loader.getData("data");
		
	    if (data != null) {
	        int offset = 0;
	        
			// The layout is a 4-byte version, then records that upgradeData walks, each call
			// returning the offset just past its record; each count and flag is also a 4-byte int.
			int dataVersion = StatisticsConverter.readInt(data, offset);
			offset += 4;
			
			offset = StatisticsConverter.upgradeData(data, offset, dataVersion);
			
	    	// Load in this data for conversion
	        int puzzlePacksCount = StatisticsConverter.readInt(data, offset);
			offset += 4;

			int i;
			for (i = 0; i < puzzlePacksCount; i++) {
				offset = StatisticsConverter.upgradeData(data, offset, dataVersion);
			}
			
	        int puzzlesCount = StatisticsConverter.readInt(data, offset);
			offset += 4;
			
			for (i = 0; i < puzzlesCount; i++) {
				offset = StatisticsConverter.upgradeData(data, offset, dataVersion);
			}
			
			// A nonzero int marks one more record after the puzzle records.
			boolean hasExtra = StatisticsConverter.readInt(data, offset) != 0;
			offset += 4;	        
	        if (hasExtra) {
	        	offset = StatisticsConverter.upgradeData(data, offset, dataVersion);
	        }
	        
	    }
		
		TrafficPackApplication atp = TrafficPackApplication.getTrafficPackApplication();
		if (loader.containsKey("game")) {
			Board game = (Board) loader.getObject("game");
			// A game with an empty undo list is not handed over, so loadedGame keeps its previous
			// value.
			if(game.undoGridMoves.size() > 0){
				atp.loadedGame = game;
			}
		}
	}
}
