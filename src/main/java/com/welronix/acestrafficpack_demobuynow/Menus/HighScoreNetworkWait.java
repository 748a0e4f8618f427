/*
 * Waiting menu shown while HighScoreEntry posts scores, centring the given message. When it
 * disappears it sets the shared SettableBoolean to false, which tells pending score callbacks to
 * drop their results.
 */
package com.welronix.acestrafficpack_demobuynow.Menus;

import com.welronix.ui.control.MenuView;
import com.welronix.ui.node.Label;

public class HighScoreNetworkWait extends ATPMenu
{
    public Label loadingText = null;
    private SettableBoolean waiting;
    
	public HighScoreNetworkWait(final MenuView parent, String waitingMessage, SettableBoolean waiting)
	{
	    super(parent);
	    addTitleNode("Waiting...",ATPFadeActionGenerator.sharedInstance());
		this.waiting = waiting;
		
		loadingText = new Label(waitingMessage);
		loadingText.sizeToFit();
		// Centred: x = (parent width - label width) / 2, with y likewise, less the top scroll
		// inset.
		loadingText.setPosition((parent.getWidth() - loadingText.getWidth())/2, (parent.getHeight() - loadingText.getHeight()) / 2 - getScrollableInsets().getTop());
		this.setExtraSpace(true);

		addMenuItem(loadingText, getDefaultActionGenerator(), false);
	}

	@Override
	public void menuWillDisappear(boolean animated)
	{
	    waiting.setValue(false);
	    super.menuWillDisappear(animated);
	}
}
