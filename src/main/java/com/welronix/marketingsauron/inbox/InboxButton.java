package com.welronix.marketingsauron.inbox;

import com.welronix.ui.control.Button;

/**
 * A button of the inbox view, styled by its layout dictionary.
 */
class InboxButton extends Button {
	InboxButton(String style, boolean extendsDefaultStyle) {
		super(style, extendsDefaultStyle);
	}
}
