package com.welronix.marketingsauron.inbox;

import com.welronix.ui.View;
import com.welronix.ui.node.Label;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.RGBAColor;

/**
 * The badge with the number of unread inbox messages, shown on the inbox button. It is hidden
 * while every message is read.
 */
public class AlertNumber extends View {
	private static final RGBAColor BADGE_COLOR = new RGBAColor(0.8f, 0f, 0f, 1f);

	private final Label number;

	public AlertNumber() {
		setBackgroundColor(BADGE_COLOR);
		number = new Label("", "marketing.AlertNumber");
		number.setColor(RGBAColor.getWhiteColor());
		addChild(number);
		InboxManager manager = InboxManager.getSharedManager();
		NotificationCenter.getDefaultCenter().addObserver(this, "unreadCountChanged",
				InboxManager.UNREAD_COUNT_CHANGED_NOTIFICATION, manager);
		unreadCountChanged(null);
	}

	/** Show the current unread count, in a badge at least as wide as it is high. */
	private void unreadCountChanged(Notification notification) {
		int count = InboxManager.getSharedManager().getUnreadCount();
		number.setText(Integer.toString(count));
		number.sizeToFit();
		setSize(Math.max(number.getHeight(), number.getWidth() + number.getHeight() / 2), number.getHeight());
		number.setPosition((getWidth() - number.getWidth()) / 2, 0);
		setVisible(count > 0);
	}
}
