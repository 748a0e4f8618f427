/*
 * Builds the leaderboard menu with seven buttons, OVERALL through ACE, passing each its list
 * position, 0 to 6, through addButton. Clicking any of them builds a HighScoreTypeSelection from
 * that button's tag and pushes it onto the parent menu view.
 */
package com.welronix.acestrafficpack_demobuynow.Menus;

import com.welronix.ui.control.Button;
import com.welronix.ui.control.MenuView;

import java.util.Vector;

public class HighScoreTableSelection extends ATPMenu {

	// Creates the menu screen for leaderboard selects
	public HighScoreTableSelection(MenuView parent) {
		super(parent, "Leaderboards");

		Vector<String> items = new Vector<String>();
		items.addElement("OVERALL");
		items.addElement("NOVICE");
		items.addElement("AMATEUR");
		items.addElement("ROOKIE");
		items.addElement("PRO");
		items.addElement("ALL-STAR");
		items.addElement("ACE");
		// index counts up once per label, so it follows the order of items.
		int index = 0;
		for (String label : items) {
			addButton(label, index++).addListener(new Button.Listener() {
				public void buttonClicked(Button button)
				{
					button_clicked(button);
				}
			});
		}
	}

	public void button_clicked(Button button)
	{
		// Pushes the leaderboards type selection menu
		HighScoreTypeSelection onlineSelect = new HighScoreTypeSelection(parent, button.tag);
		parent.pushMenu(onlineSelect,true);
	}
}
