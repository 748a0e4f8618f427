/*
 * Shows the level-selection menu with six buttons, one per difficulty, in order from novice to
 * ace. Each button calls a named action, and each action passes a zero-based pack index, from 0
 * for novice to 5 for ace, to choose_puzzle. choose_puzzle builds an ATPChoosePuzzleMenu for that
 * index and pushes it onto the parent MenuView. The listeners all go through choose_puzzle, so a
 * subclass that overrides it keeps this button list but changes where a choice leads.
 */
package com.welronix.acestrafficpack_demobuynow.Menus;

import com.welronix.acestrafficpack_demobuynow.TrafficPackApplication;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.MenuView;

public class ATPChoosePack extends ATPMenu {

	public ATPChoosePack(MenuView parent) {
		super(parent, TrafficPackApplication.getTextString("Choose Level", "CHOOSE_LEVEL_TITLE_STR")); //$NON-NLS-1$ //$NON-NLS-2$
		setExtraSpace(true);
		// The order of these buttons is the on-screen order. The index each action passes must
		// match the icon order ATPChoosePuzzleMenu uses for that same index.
		addButton(TrafficPackApplication.getTextString("NOVICE", "NOVICE_LIST_BUTTON_STR")).addListener(new Button.Listener() { //$NON-NLS-1$ //$NON-NLS-2$
			public void buttonClicked(Button button) {
				novice();
			}
		});
		addButton(TrafficPackApplication.getTextString("AMATEUR", "AMATEUR_LIST_BUTTON_STR")).addListener(new Button.Listener() { //$NON-NLS-1$ //$NON-NLS-2$
			public void buttonClicked(Button button) {
				amateur();
			}
		});
		addButton(TrafficPackApplication.getTextString("ROOKIE", "ROOKIE_LIST_BUTTON_STR")).addListener(new Button.Listener() { //$NON-NLS-1$ //$NON-NLS-2$
			public void buttonClicked(Button button) {
				rookie();
			}
		});
		addButton(TrafficPackApplication.getTextString("PRO", "PRO_LIST_BUTTON_STR")).addListener(new Button.Listener() { //$NON-NLS-1$ //$NON-NLS-2$
			public void buttonClicked(Button button) {
				pro();
			}
		});
		addButton(TrafficPackApplication.getTextString("ALLSTAR", "ALLSTAR_LIST_BUTTON_STR")).addListener(new Button.Listener() { //$NON-NLS-1$ //$NON-NLS-2$
			public void buttonClicked(Button button) {
				allstar();
			}
		});
		addButton(TrafficPackApplication.getTextString("ACE", "ACE_LIST_BUTTON_STR")).addListener(new Button.Listener() { //$NON-NLS-1$ //$NON-NLS-2$
			public void buttonClicked(Button button) {
				ace();
			}
		});
	}

	// Do the ACTIONS
	public void choose_puzzle(int which) {
		// which is the pack index. ATPChoosePuzzleMenu uses it to pick the header icon and to skip
		// past the puzzles of earlier packs.
		ATPChoosePuzzleMenu puzzleMenu = new ATPChoosePuzzleMenu(parent, which);
		parent.pushMenu(puzzleMenu, true);
	}

	public void novice() {
		choose_puzzle(0);
	}

	public void amateur() {
		choose_puzzle(1);
	}

	public void rookie() {
		choose_puzzle(2);
	}

	public void pro() {
		choose_puzzle(3);
	}

	public void allstar() {
		choose_puzzle(4);
	}

	public void ace() {
		// Index 5 is the last pack. ATPChoosePuzzleMenu shows the ace icon for any index above 4.
		choose_puzzle(5);
	}
}
