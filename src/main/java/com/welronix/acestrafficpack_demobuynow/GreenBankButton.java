/*
 * Bank button that passes the "bank.green button" style name and false to BankButton.
 */
package com.welronix.acestrafficpack_demobuynow;

import com.welronix.system.Image;

class GreenBankButton extends BankButton {
	
	public GreenBankButton(String title, Image titleImage, String description) {
		super("bank.green button", title, titleImage, description, false);
	}	
}
