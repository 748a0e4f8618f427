package com.welronix.acestrafficpack_demobuynow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.host.Launcher;
import com.welronix.marketingsauron.inbox.InboxItem;
import com.welronix.marketingsauron.inbox.InboxManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main menu's inbox, with the messages of the inbox server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
	@Test
	public void theInboxShowsTheServersMessagesAndReadingOneLowersTheUnreadCountAndAPushOpensItsMessage() throws Exception {
		Launcher launcher = Launcher.launch();
		launcher.perform("wait 5");
		InboxManager inbox = InboxManager.getSharedManager();
		List<InboxItem> messages = inbox.getInboxItems();
		assertEquals(2, messages.size());
		assertEquals("New puzzle packs", messages.get(0).getSubject());
		assertEquals(2, inbox.getUnreadCount());

		// INBOX opens the inbox at its newest unread message.
		launcher.perform("tap 528 444");
		assertTrue(inbox.isInboxShowing());
		assertTrue(messages.get(0).getRead());
		assertFalse(messages.get(1).getRead());
		assertEquals(1, inbox.getUnreadCount());

		// A tapped push notification brings the game back with the inbox at its message.
		launcher.perform("push {\"msgID\":\"tips\"}");
		assertTrue(messages.get(1).getRead());
		assertEquals(0, inbox.getUnreadCount());
	}
}
