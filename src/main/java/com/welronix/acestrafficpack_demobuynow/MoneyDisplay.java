package com.welronix.acestrafficpack_demobuynow;

import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Scene;
import com.welronix.ui.control.Button;
import com.welronix.ui.node.Label;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

/**
 * The player's Concrete Coins in the "coins" label, kept up to date, and the "add coins" button,
 * which opens the bank. Built for layout items of type "MoneyDisplay" (the main menu's money box
 * and the HUD's) by the creator that the application registers.
 */
public class MoneyDisplay extends LayoutView {
	private final Label coinsLabel;

	public MoneyDisplay(LayoutView parent, LayoutDictionary itemData) {
		super(parent, null, parent.getStyle(itemData), parent.getSize(), itemData);
		coinsLabel = (Label) getView("coins");
		addButtonListener("add coins", new Button.Listener() {
			public void buttonClicked(Button button) {
				Scene scene = getScene();
				if (scene instanceof GameScene) {
					Analytics.logGameScreen_Bank();
				} else {
					Analytics.logMainMenu_Bank();
				}
				BankScreen.getBankScreen().showView(scene);
			}
		}, 0);
		NotificationCenter.getDefaultCenter().addObserver(this, "coinCountChanged", "ConcreteCoinCountChangedNotification",
				TapjoyInterface.getTapjoyInterface());
		coinCountChanged(null);
	}

	// notification method
	void coinCountChanged(Notification notification) {
		coinsLabel.setText(String.valueOf(TapjoyInterface.getTapjoyInterface().getConcreteCoinCount()));
	}
}
