/*
 * Reuses the puzzle grid for statistics. The grid's button listeners call button_clicked, and this
 * override shows the clicked puzzle's statistics in ATPStatsDetails instead of starting the
 * puzzle.
 */
package com.welronix.acestrafficpack_demobuynow.Menus;

import com.welronix.acestrafficpack_demobuynow.Statistics;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.MenuView;

public class ATPChoosePuzzleForStatsMenu extends ATPChoosePuzzleMenu {
	public ATPChoosePuzzleForStatsMenu(MenuView parent, int whichPuzzlePack) {
        super(parent, whichPuzzlePack);
    }

    public void button_clicked(Button button) {
		Statistics puzzleStats = Statistics.statisticsForPuzzleNumber(button.tag + 1); // if 0 use puzzle 1, if 2 use puzzle 3, etc.
		ATPStatsDetails detail = new ATPStatsDetails(parent, puzzleStats);
		parent.pushMenu(detail, true);
	}
}
