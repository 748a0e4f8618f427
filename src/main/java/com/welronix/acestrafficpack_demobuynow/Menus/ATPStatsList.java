/*
 * Stats menu with six buttons, each pushing a further menu onto parent. OVERALL, CURRENT GAME and
 * SESSION fetch a Statistics object from a static accessor and pass it to ATPStatsDetails, so one
 * detail view serves all three scopes. LEVEL and PUZZLE share ATPChoosePackForStats and differ
 * only by a boolean flag. RESET goes through a confirmation menu rather than clearing anything
 * here.
 */
package com.welronix.acestrafficpack_demobuynow.Menus;

import com.welronix.acestrafficpack_demobuynow.Statistics;
import com.welronix.acestrafficpack_demobuynow.TrafficPackApplication;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.Button.Listener;
import com.welronix.ui.control.MenuView;

public class ATPStatsList extends ATPMenu {

    public ATPStatsList(MenuView menuView) {
        super(menuView, TrafficPackApplication.getTextString("Stats", "STATS_TITLE_STR"));
        setExtraSpace(true);

        addButton(TrafficPackApplication.getTextString("OVERALL", "OVERALL_LIST_BUTTON_STR")).addListener(new Listener() {
            @Override
            public void buttonClicked(Button button) {
                overall();
            }
        });

        addButton(TrafficPackApplication.getTextString("CURRENT GAME", "CURRENT_GAME_LIST_BUTTON_STR")).addListener(new Listener() {
            @Override
            public void buttonClicked(Button button) {
                current_game();
            }
        });

        addButton(TrafficPackApplication.getTextString("SESSION", "SESSION_LIST_BUTTON_STR")).addListener(new Listener() {
            @Override
            public void buttonClicked(Button button) {
                session();
            }
        });

        addButton(TrafficPackApplication.getTextString("LEVEL", "LEVEL_LIST_BUTTON_STR")).addListener(new Listener() {
            @Override
            public void buttonClicked(Button button) {
                level();
            }
        });

        addButton(TrafficPackApplication.getTextString("PUZZLE", "PUZZLE_LIST_BUTTON_STR")).addListener(new Listener() {
            @Override
            public void buttonClicked(Button button) {
                puzzle();
            }
        });

        addButton(TrafficPackApplication.getTextString("RESET", "RESET_LIST_BUTTON_STR")).addListener(new Listener() {
            @Override
            public void buttonClicked(Button button) {
                reset();
            }
        });
    }

    public void overall() {
        // The Statistics object is fetched when the button is clicked, not when the list is built.
        Statistics stats = Statistics.global();
        ATPStatsDetails stats_ = new ATPStatsDetails(parent, stats);
        parent.pushMenu(stats_, true);
    }

    public void current_game() {
        // This follows the same flow as overall, with the current game's statistics in place of
        // the global ones.
        Statistics stats = Statistics.currentGame();
        ATPStatsDetails stats_ = new ATPStatsDetails(parent, stats);
        parent.pushMenu(stats_, true);
    }

    public void session() {
        // This is the session scope; only the Statistics source differs from overall.
        Statistics stats = Statistics.session();
        ATPStatsDetails stats_ = new ATPStatsDetails(parent, stats);
        parent.pushMenu(stats_, true);
    }

    public void level() {
        // true selects the level variant of the pack chooser; puzzle passes false to the same
        // class.
        ATPChoosePackForStats stats = new ATPChoosePackForStats(parent, true);
        parent.pushMenu(stats, true);
    }

    public void puzzle() {
        ATPChoosePackForStats stats = new ATPChoosePackForStats(parent, false);
        parent.pushMenu(stats, true);
    }

    public void reset() {
        // Nothing is cleared here; this only pushes ATPConfirmResetStats.
        parent.pushMenu(new ATPConfirmResetStats(parent), true);
    }

}
