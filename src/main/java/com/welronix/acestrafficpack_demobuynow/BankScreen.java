/*
 * Runs the coin store popup as a single shared screen whose buttons are tied to one listener by
 * integer tag: -1 opens free offers, and 0, 1 and 2 buy the small, medium and large packs. Buying
 * first checks the pack against TapjoyInterface. A refused purchase gets an explanatory dialog. An
 * allowed one disables the screen, subscribes finishPurchase to the success, failure and cancel
 * notifications, and only then starts the purchase. finishPurchase undoes that subscription and
 * re-enables the screen, so every started purchase must end in one of those three notifications.
 */
package com.welronix.acestrafficpack_demobuynow;

import com.welronix.system.PropertyListFetcher;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.system.purchasing.Consts;
import com.welronix.ui.View;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class BankScreen extends PopupScreen {
	private Button.Listener buttonListener = new Button.Listener() {
		public void buttonClicked(Button button) {
			if (button.tag == -1) {
				Analytics.logBank_FreeCoins();
				TapjoyInterface.getTapjoyInterface().showFreeOffers();
			} else {
				TapjoyInterface.CoinPurchaseInfo info = TapjoyInterface.getTapjoyInterface().getInfoForCoinPurchases(
						button.tag);
				if (info != null) {
					if (!TapjoyInterface.getTapjoyInterface().canPurchaseConcreteCoins(info.amount)) {
						// Refused purchases still schedule the screen to be enabled again one
						// second later.
						addAction(new SequenceAction(new WaitAction(1), new CommonAction.ChangeEnabledAction(BankScreen.this, true)));
						String message;
						// The message is chosen by the pack amount: positive means the coin limit
						// is reached, zero means an empty pack, negative means a pack that removes
						// coins.
						if (info.amount > 0) {
							message = "You've simply got too many Concrete Coins!";
						} else if (info.amount == 0) {
							message = "Besides, who wants to spend money on nothing?";
						} else {
							message = "Would you really pay to lose Concrete Coins?";
						}

						final String body = "Sorry, but you can't make this purchase.  " + message;
						TrafficPackApplication.showNativeDialogOnMainThread("Uhoh", body, "OK", null, null, null);
					} else {
						// Observers are added before purchaseConcreteCoins runs, so a result
						// posted during that call still reaches finishPurchase.
						setInteractionEnabled(false);
						NotificationCenter.getDefaultCenter().addObserver(BankScreen.this, "finishPurchase",
								"ConcreteCoinPurchaseSuccessNotification",
								TapjoyInterface.getTapjoyInterface());
						NotificationCenter.getDefaultCenter().addObserver(BankScreen.this, "finishPurchase",
								"ConcreteCoinPurchaseFailureNotification",
								TapjoyInterface.getTapjoyInterface());
						NotificationCenter.getDefaultCenter().addObserver(BankScreen.this, "finishPurchase",
								"ConcreteCoinPurchaseCanceledNotification",
								TapjoyInterface.getTapjoyInterface());

						TapjoyInterface.getTapjoyInterface().purchaseConcreteCoins(info);
					}
				}
			}
		}
	};

	private BankScreen() {
		super("bank");

		addButtonListener("free", buttonListener, -1);

		setupPurchaseInfo("small", 0);
		setupPurchaseInfo("medium", 1);
		setupPurchaseInfo("large", 2);
	}

	/**
	 * Created on the first getBankScreen call and reused by every later one.
	 */
	private static BankScreen		bankScreen;

	public static BankScreen getBankScreen() {
		if (bankScreen == null) {
			bankScreen = new BankScreen();
		}
		return bankScreen;
	}

	@Override
	protected View createItem(String itemName, LayoutDictionary dict) {
		View theView = null;
		if (itemName.equals("freebankbutton")) {
			GreenBankButton theButton = new GreenBankButton(dict.getString("label"), dict.getImage("image"),
					dict.getString("cost"));
			theView = theButton;
		} else if (itemName.equals("bankbutton")) {
			String tapPoint = dict.getString("purchase");
			// The same key-to-tag registration as the constructor, which also supplies the pack
			// info; a key with no info yields a null view.
			TapjoyInterface.CoinPurchaseInfo buttonInfo = setupPurchaseInfo(tapPoint, getIndexForPurchaseKey(tapPoint));
			if (buttonInfo != null) {
				// Cents become the formatted price, so 199 cents becomes 1.99f before COST_FORMAT
				// is applied.
				String costText = String.format(Strings.getString("COST_FORMAT"), buttonInfo.costInCents / 100f);
				theView = new BankButton(buttonInfo.display, dict.getImage("image"), costText, dict
						.getBoolean("removesads"));
			}

		} else {
			theView = super.createItem(itemName, dict);
		}

		return theView;
	}

	/**
	 * Maps pack keys to the tags used by the listener; null or any other key gives -1, the tag the
	 * listener treats as free offers.
	 */
	private int getIndexForPurchaseKey(String purchaseKey) {
		int i = -1;
		if (purchaseKey != null) {
			if (purchaseKey.equals("small")) {
				i = 0;
			} else if (purchaseKey.equals("medium")) {
				i = 1;
			} else if (purchaseKey.equals("large")) {
				i = 2;
			}
		}

		return i;
	}

	/**
	 * Registered by name for all three purchase notifications; it drops all three subscriptions
	 * whichever one fires, so one purchase never triggers it twice.
	 */
	void finishPurchase(Notification purchaseNote) {
		setInteractionEnabled(true);
		NotificationCenter.getDefaultCenter().removeObserver(this, "ConcreteCoinPurchaseSuccessNotification",
				TapjoyInterface.getTapjoyInterface());
		NotificationCenter.getDefaultCenter().removeObserver(this, "ConcreteCoinPurchaseFailureNotification",
				TapjoyInterface.getTapjoyInterface());
		NotificationCenter.getDefaultCenter().removeObserver(this, "ConcreteCoinPurchaseCanceledNotification",
				TapjoyInterface.getTapjoyInterface());

		// Only failure notifications go on to a dialog; success and cancel just end here.
		if (!purchaseNote.getName().equals("ConcreteCoinPurchaseCanceledNotification")
				&& purchaseNote.getName().equals("ConcreteCoinPurchaseFailureNotification")) {
			Object reason = purchaseNote.getUserInfo().get("reason");
			String body;

			// A missing "supported" value counts as true, so the unsupported-device message needs
			// an explicit false.
			boolean supported = PropertyListFetcher.convertToBoolean(purchaseNote.getUserInfo().get("supported"), true);
			if (!supported) {
				body = "Sorry, your device doesn't support purchases.  You can still get free coins though!";
			} else  {
				if (reason == null) {
					reason = "";
				} else if (reason instanceof Consts.ResponseCode) {
					switch ((Consts.ResponseCode) reason) {
					case RESULT_BILLING_UNAVAILABLE:
						reason = "In-app billing in unavailable.";
						break;

					case RESULT_DEVELOPER_ERROR:
						reason = "The application cannot communicate with the server.";
						break;

					case RESULT_SERVICE_UNAVAILABLE:
						reason = "The in-app billing service is temporarily down.";
						break;
					// These two codes return without any dialog, after the screen has already been
					// re-enabled.
					case RESULT_ERROR:
					case RESULT_ITEM_UNAVAILABLE:
						return;
					default:
						break;
					}
				}

				body = "Your purchase could not be completed. " + reason;
			}
			
			TrafficPackApplication.showNativeDialogOnMainThread("Error", body.toString(), "OK", null, null, null);
			
		}
	}

	/**
	 * Ties the named button to the listener with the sector as its tag and returns that sector's
	 * pack info.
	 */
	private TapjoyInterface.CoinPurchaseInfo setupPurchaseInfo(String key, int sector) {
		addButtonListener(key, buttonListener, sector);
		return TapjoyInterface.getTapjoyInterface().getInfoForCoinPurchases(sector);
	}
}
