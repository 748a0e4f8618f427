/*
 * Shows the instructions list: a tutorial button, four buttons that open ATPInstructionsForm pages
 * by index, and an about button that pushes AboutMenu. The tutorial action starts the tutorial
 * scene after a short delay scheduled on the parent menu. The other actions push a new menu onto
 * the parent.
 */
package com.welronix.acestrafficpack_demobuynow.Menus;

import com.welronix.acestrafficpack_demobuynow.R;
import com.welronix.acestrafficpack_demobuynow.Strings;
import com.welronix.acestrafficpack_demobuynow.TrafficPackApplication;
import com.welronix.acestrafficpack_demobuynow.TutorialScene;
import com.welronix.ui.Director;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.MenuView;

public class ATPInstructionsList extends ATPMenu {

	public ATPInstructionsList(MenuView parent) {
		super(parent, TrafficPackApplication.getTextString("Instructions", "INSTRUCTIONS_TITLE_STR")); //$NON-NLS-1$ //$NON-NLS-2$
		setExtraSpace(true);
        addButton(TrafficPackApplication.getTextString("TUTORIAL", "TUTORIAL_LIST_BUTTON_STR")).addListener(new Button.Listener() { //$NON-NLS-1$ //$NON-NLS-2$
			public void buttonClicked(Button button) {
				tutorial(button);
			}
		});
		addButton(TrafficPackApplication.getTextString("OVERVIEW", "OVERVIEW_LIST_BUTTON_STR")).addListener(new Button.Listener() { //$NON-NLS-1$ //$NON-NLS-2$
			public void buttonClicked(Button button) {
				overview();
			}
		});
		addButton(TrafficPackApplication.getTextString("RULES", "RULES_LIST_BUTTON_STR")).addListener(new Button.Listener() { //$NON-NLS-1$ //$NON-NLS-2$
			public void buttonClicked(Button button) {
				rules();
			}
		});
		addButton(TrafficPackApplication.getTextString("CONTROLS", "CONTROLS_LIST_BUTTON_STR")).addListener(new Button.Listener() { //$NON-NLS-1$ //$NON-NLS-2$
			public void buttonClicked(Button button) {
				controls();
			}
		});
		addButton(TrafficPackApplication.getTextString("SETTINGS", "SETTINGS_LIST_BUTTON_STR")).addListener(new Button.Listener() { //$NON-NLS-1$ //$NON-NLS-2$
			public void buttonClicked(Button button) {
				settings();
			}
		});
        // Unlike the other buttons, this label comes from Strings with a resource id rather than
        // from getTextString.
        addButton(Strings.getString(R.string.ABOUT_GAME_STR)).addListener(new Button.Listener() {
			public void buttonClicked(Button button) {
				ATPInstructionsList.this.parent.pushMenu(new AboutMenu(ATPInstructionsList.this.parent), true);
            }
		});
	}

	// Do the ACTIONS
    public void showInstructionsForm(int which) {
        // The index values are 0 for overview, 1 rules, 2 controls and 3 settings. For any other
        // value, ATPInstructionsForm shows only its title.
        ATPInstructionsForm form = new ATPInstructionsForm(parent, which);
		parent.pushMenu(form, true);
    }
    
	public void tutorial(final Button button) {
		
		// The scene is pushed 0.1 seconds after the click, by a wait-then-call sequence run on the
		// parent, not inside the click handler itself.
		WaitAction pause = new WaitAction(0.1f);
        
		CallFunctionAction callAction = new CallFunctionAction(new Runnable(){
			public void run() {
				// Unlike the first-choice tutorial in ATPChoosePuzzleMenu, this one gets no game
				// and repeats. Afterwards the clicked button is cast to ShiftButton and its x is
				// reset to the left margin, so this handler needs addButton to have created a
				// ShiftButton.
				TutorialScene ts = new TutorialScene(null);
				ts.repeats = true;
				Director.pushScene(ts);
				ts.startAnimations();
				((ShiftButton)button).setX(getMargins().getLeft());
			}
			});
	
		SequenceAction sequence = new SequenceAction(pause, callAction);
		parent.addAction(sequence);

	}

	
	/**
	 * Each of these four actions only passes its page's form index to showInstructionsForm.
	 */
	public void overview() {
		showInstructionsForm(0);
	}
	
	public void rules() {
		showInstructionsForm(1);
	}
	
	public void controls() {
		showInstructionsForm(2);
	}
    
	public void settings() {
		showInstructionsForm(3);
	}
	
}
