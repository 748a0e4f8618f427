/*
 * Asks whether to reset all statistics, with YES and NO buttons. YES clears the statistics through
 * Statistics.resetAll, shows a confirmation dialog with a single Ok option, and then leaves this
 * menu. NO only leaves the menu.
 */
package com.welronix.acestrafficpack_demobuynow.Menus;

import com.welronix.acestrafficpack_demobuynow.Statistics;
import com.welronix.acestrafficpack_demobuynow.TrafficPackApplication;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.DialogView;
import com.welronix.ui.control.MenuView;

public class ATPConfirmResetStats extends ATPMenu {

	public ATPConfirmResetStats(MenuView parent) {
		super(parent, TrafficPackApplication.getTextString("Stats", "STATS_TITLE_STR")); //$NON-NLS-1$ //$NON-NLS-2$
		setExtraSpace(true);
		// The trailing newline puts an empty line after the question, before the buttons.
		addTextArea(TrafficPackApplication.getTextString("Do you want to reset all your stats?", "CONFIRM_STATS_RESET_STR")+"\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		addButton(TrafficPackApplication.getTextString("YES", "YES_LIST_BUTTON_STR")).addListener(new Button.Listener() { //$NON-NLS-1$ //$NON-NLS-2$
			public void buttonClicked(Button button) {
				yes();
			}
		});
		addButton(TrafficPackApplication.getTextString("NO", "NO_LIST_BUTTON_STR")).addListener(new Button.Listener() { //$NON-NLS-1$ //$NON-NLS-2$
			public void buttonClicked(Button button) {
				no();
			}
		});
	}

	// Do the ACTIONS
	public void yes() {
		// The reset runs first, so the dialog reports a reset that has already happened. back then
		// returns to the previous menu.
		Statistics.resetAll();
		DialogView.ask(null, TrafficPackApplication.getTextString("Stats have been reset.", "STATS_HAVE_BEEN_RESET_STR"), new String[] {"Ok"});
		back();
	}
	
	public void no() {
		back();
	}
}
