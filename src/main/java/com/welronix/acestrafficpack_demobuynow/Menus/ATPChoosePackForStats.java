/*
 * Reuses the level list to browse statistics instead of starting a puzzle. Depending on the flag
 * set at construction, choose_puzzle either shows statistics for the whole chosen pack or opens a
 * puzzle list whose clicks show statistics for each puzzle.
 */
package com.welronix.acestrafficpack_demobuynow.Menus;

import com.welronix.acestrafficpack_demobuynow.Statistics;
import com.welronix.ui.control.MenuView;

public class ATPChoosePackForStats extends ATPChoosePack {
    boolean forPackDetail;
    
	public ATPChoosePackForStats(MenuView parent, boolean forPackDetail) {
		super(parent);
        this.forPackDetail = forPackDetail;
	}
	
    public void choose_puzzle(int which) {
        // Example: ROOKIE passes which=2, so the statistics for pack 3 are shown.
        if (forPackDetail) {
            Statistics packStats = Statistics.statisticsForPuzzlePack((short)(which + 1)); // pack numbers start at 1
			ATPStatsDetails detail = new ATPStatsDetails(parent, packStats);
    		parent.pushMenu(detail, true);
        } else {
            ATPChoosePuzzleForStatsMenu puzzleMenu = new ATPChoosePuzzleForStatsMenu(parent, which);
            parent.pushMenu(puzzleMenu, true);
        }
    }
}
