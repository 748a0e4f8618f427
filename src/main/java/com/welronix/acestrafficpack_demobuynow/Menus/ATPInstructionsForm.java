/*
 * Shows one instructions page chosen by an index: 0 for overview, 1 for rules, 2 for controls and
 * 3 for settings, matching the indices ATPInstructionsList passes. The constructor picks the
 * localized title and body text and adds the title. For the rules page it changes one margin. It
 * then adds the body as a text area in the instructions label style.
 */
package com.welronix.acestrafficpack_demobuynow.Menus;

import com.welronix.acestrafficpack_demobuynow.TrafficPackApplication;
import com.welronix.ui.control.MenuView;
import com.welronix.util.Insets;

public class ATPInstructionsForm extends ATPMenuGrey {

	public ATPInstructionsForm(MenuView parent, int choice) {
		super(parent);
		String title = null;
        String instructions = null;
		// Any choice outside 0 to 3 leaves both title and instructions null.
		if (choice == 0) {
            // Demo mode changes only the overview text. The other pages read the same in both
            // modes.
            if (TrafficPackApplication.getTrafficPackApplication().demoMode) {
                instructions = TrafficPackApplication.getTextString("Aces Traffic Pack Lite is a puzzle game with 40 puzzles that vary in difficulty to continually challenge your brain.\n\nTo access all 480 levels, please purchase Aces Traffic Pack.", "lite game overview message string");
            } else {
                instructions = TrafficPackApplication.getTextString("Aces Traffic Pack is a puzzle game with 480 puzzles that vary in difficulty to continually challenge your brain.", "INSTRUCTIONS_TEXT_OVERVIEW_STR");
            }
			title = TrafficPackApplication.getTextString("Overview", "title of overview instructions page"); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (choice == 1) {
            instructions = TrafficPackApplication.getTextString("Move cars out of your way in an effort to get the red car to the exit to finish each puzzle.\n\nEach car can only be moved forward and backward.\n\nTry to get the least amount of moves on each level. Your high scores can be seen in the Stats option from the Main Menu, or on the Game Screen next to the text 'Record'\n\nOnline leaderboard scores are determined by the number of levels you have completed combined with the number of moves it took to complete those levels.  You are prompted to submit a new leaderboard score when you finish a puzzle pack, beat a new level, or beat your old record on an existing level.", "INSTRUCTIONS_TEXT_RULES_STR");
			title = TrafficPackApplication.getTextString("Rules", "title of rules instructions page"); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (choice == 2) {
            instructions = TrafficPackApplication.getTextString("Drag the cars back and forth or side to side to move them.\n\nUse the heads-up-display to undo or redo moves, go to the next or previous level or puzzle, and also reset the puzzle or go to the main menu.", "INSTRUCTIONS_TEXT_TOUCH_CONTROLS_STR");
    
			title = TrafficPackApplication.getTextString("Controls", "title of controls instructions page"); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (choice == 3) {
            instructions = TrafficPackApplication.getTextString("Grid Lines - Whether to show the separation of each grid square.\n\nSound - whether sound effects are played.\n\nSound Prompt - whether you are prompted on application launch to enable sound.", "INSTRUCTIONS_TEXT_GAME_SETTINGS_STR");
    
			title = TrafficPackApplication.getTextString("Settings", "title of settings instructions page"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// addTitleNode runs for every choice, including one that left the title null.
		addTitleNode(title);
		setExtraSpace(true);
        if (choice == 1) {
            // Only the rules page changes its margins. The second value becomes 50, while left,
            // top and bottom are copied from the current margins.
            setMargins(new Insets.Int(getMargins().getLeft(), 50, getMargins().getTop(), getMargins().getBottom()));
        }
        // The body is skipped when no choice matched, so an unknown index gives a page with only
        // the title node.
        if (instructions != null) {
            addTextArea(instructions, 0, "ui.Label.Instructions");
        }
	}
}
