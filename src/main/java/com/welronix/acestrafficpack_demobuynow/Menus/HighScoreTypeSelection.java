/*
 * Turns a button tag into a list name and pushes a HighScoreList of the table given at
 * construction, or pushes the statistics screen. The one-argument constructor uses table 0;
 * HighScoreEntry places that menu under a newly shown list after a successful post.
 */
package com.welronix.acestrafficpack_demobuynow.Menus;

import com.welronix.acestrafficpack_demobuynow.Analytics;
import com.welronix.acestrafficpack_demobuynow.puzzles.Statistics;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.MenuView;
import com.welronix.util.Insets;

/**
 * Leaderboard menu: tags 0 to 3 open a list of its score table, and tag 4 opens the statistics.
 */
public class HighScoreTypeSelection extends ATPMenu implements Button.Listener {
    /** 0 for the overall score table, 1 to 6 for a pack's. */
    private final int table;
    
    public HighScoreTypeSelection(MenuView parent) {
        this(parent, 0);
    }

    public HighScoreTypeSelection(MenuView parent, int table) {
        super(parent);
        this.table = table;
        
        this.addTitleNode("",ATPFadeActionGenerator.sharedInstance());
        this.setExtraSpace(true);
        
        addButton("ALL-TIME", 0).addListener(this);
        addButton("WEEKLY", 1).addListener(this);
        addButton("DAILY", 2).addListener(this);
        addButton("PERSONAL", 3).addListener(this);
        addButton("STATISTICS", 4).addListener(this);
        setMargins(new Insets.Int(0, 0, -100, 0));
        addBackButton();
    }
    
    /**
     * Tags 0 to 3 set the list name and fall through to the push at the end; tag 4 pushes the
     * overall statistics and returns early.
     */
    public void buttonClicked(Button button) {
        String type = null;
        switch(button.tag) {
            case 0:
                Analytics.logLeaderboard_All_Time();
                type = "overall";
                break;
            case 1:
                Analytics.logLeaderboard_Weekly();
                type = "weekly";
                break;
            case 2:
                Analytics.logLeaderboard_Daily();
                type = "daily";
                break;
            case 3:
                Analytics.logLeaderboard_Personal();
                type = "personal";
                break;
            case 4:
                Analytics.logLeaderboard_Statistics();
                ATPStatsDetails statsDetails = new ATPStatsDetails(parent, Statistics.getOverall());
                parent.pushMenu(statsDetails, true);
                return;
        }
        // -1 means no fixed row, so the list highlights rows matching the saved username.
        HighScoreList highScoreList = new HighScoreList(this.parent, type, -1, table);
        parent.pushMenu(highScoreList, true);
    }
}
