/*
 * Shows the marketing inbox as a panel centered on screen. A header of blurb text, a contact
 * button and a push-notification switch sits above one row per item from InboxManager's shared
 * manager, all inside a ThumbedScrollView. The constructor builds the controls, lays them out in
 * setupInboxView, then calls recreateRows, which needs the padding, spacing and first-row offset
 * that setupInboxView stores. Notifications about changed items or unread counts rebuild the rows,
 * and the switch notification writes the push setting back to the manager. openMessage swaps the
 * list for an InboxMessageView and shows the back button, back and close undo this, and escape
 * picks between them.
 */
package com.welronix.marketingsauron.inbox;

import com.welronix.marketingsauron.MarketingService;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.FlurryInterface;
import com.welronix.system.Image;
import com.welronix.system.StringFetcher;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.node.ExpandingImageView;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Insets;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class InboxView extends View
{	
	/**
	 * Inner area of the panel inside contentMargin, computed once from layout; a 400x300 size with
	 * margins of 10 on every side gives 380x280.
	 */
	private static final Size.Int contentSize;
	static
	{
		contentSize = new Size.Int(0, 0);
		LayoutDictionary d = Layout.getDefaultProperties().getChildDictionary("marketing.InboxView", true);
		Size size = d.getSize("size");
		Insets margin = d.getInsets("contentMargin");
		contentSize.width = size.getWidth() - margin.getLeft() - margin.getRight();
		contentSize.height = size.getHeight() - margin.getTop() - margin.getBottom();
	}
	
	private ExpandingImageView frame;
	private Button closeButton;
	private Button backButton;
	private Button contactButton;
	private Label titleLabel;
	private Label inboxBlurbText;
	private Sprite pushNotificationSettingLabel;
	private InboxSwitch pushNotificationSwitch;
	private ThumbedScrollView listView;
	private List<InboxRowView> listViewRows;
	private Insets.Int contentPadding;
	private Label noMessagesLabel;
	private int rowSpacing;
	private InboxMessageView currentMessageView;
	private int firstRowY;
	private View listContentView;
	
	InboxView()
	{
		setFocusable(true);
		
		listViewRows = new ArrayList<InboxRowView>();
		
		frame = new ExpandingImageView();
		frame.setFillMode(0);
		frame.setImage(Image.getImage("csmarketing_background.ctx"));
		
		closeButton = new Button("marketing.InboxView.closeButton", false);
		closeButton.addListener(new Button.Listener()
		{
			@Override
			public void buttonClicked(Button button)
			{
				close(button);
			}
		});
		
		backButton = new InboxButton("marketing.InboxView.backButton", false);
		backButton.addListener(new Button.Listener()
		{
			@Override
			public void buttonClicked(Button button)
			{
				back(button);
			}
		});
		
		contactButton = new InboxButton("marketing.InboxView.contactButton", false);
		contactButton.addListener(new Button.Listener()
		{
			@Override
			public void buttonClicked(Button button)
			{
				contact(button);
			}
		});
		
		StringFetcher stringFetcher = MarketingService.getStringFetcher();
		
		titleLabel = new Label(getString(stringFetcher, "CSMarketingInboxTitle"), "marketing.InboxView.title");
		titleLabel.setColor(Layout.getDefaultProperties().getChildDictionary("marketing.InboxView.title", true).getColor("color"));
		titleLabel.setAlignment(34);
		
		inboxBlurbText = new Label(getString(stringFetcher, "CSMarketingInboxBlurb"), "marketing.InboxView.blurb");
		inboxBlurbText.setWraps(true);
		inboxBlurbText.setColor(Layout.getDefaultProperties().getChildDictionary("marketing.InboxView.blurb", true).getColor("color"));
		
		pushNotificationSettingLabel = new Sprite("csmarketing_text_push.ctx");
		pushNotificationSwitch = new InboxSwitch();
		pushNotificationSwitch.setSelected(InboxManager.getSharedManager().getPushNotificationsEnabled(), false);
		// Registered after the initial setSelected, so the view reacts to later switch changes and
		// writes each to the manager.
		NotificationCenter.getDefaultCenter().addObserver(this, "pushNotificationSwitched", InboxSwitch.SELECTED_CHANGED_NOTIFICATION, pushNotificationSwitch);
		
		
		listView = new ThumbedScrollView("marketing.InboxView.scrollView");
		listContentView = listView.getContentView();
		addChild(frame);
		addChild(titleLabel);
		addChild(closeButton);
		addChild(listView);
		listContentView.addChild(inboxBlurbText);
		listContentView.addChild(contactButton);
		listContentView.addChild(pushNotificationSettingLabel);
		listContentView.addChild(pushNotificationSwitch);
		
		// Must run before recreateRows, because it sets contentPadding, rowSpacing and firstRowY,
		// which row layout reads.
		setupInboxView();
		
		
		InboxManager sharedManager = InboxManager.getSharedManager();
		NotificationCenter.getDefaultCenter().addObserver(this, "inboxItemsChanged", InboxManager.INBOX_ITEMS_CHANGED_NOTIFICATION, sharedManager);
		NotificationCenter.getDefaultCenter().addObserver(this, "unreadCountChanged", InboxManager.UNREAD_COUNT_CHANGED_NOTIFICATION, sharedManager);
		
		recreateRows();
		listView.setClippingEnabled(true);
		listView.flashScrollIndicators();
	}
	
	private void close(Button button)
	{
		// An open message view is closed before the panel itself leaves.
		if(currentMessageView != null)
		{
			currentMessageView.close(null);
			currentMessageView = null;
		}
		// The scene is read before removal, and focus is cleared only afterwards, because
		// canResignFocus allows focus to go only once getScene is null.
		Scene scene = getScene();
		this.removeFromParent();
		if(scene != null)
			scene.setFocusedView(null);
		NotificationCenter.getDefaultCenter().postNotification(InboxManager.INBOX_VIEW_DID_DISAPPEAR_NOTIFICATION, this);
	}
	
	private void contact(Button button)
	{
		ConcreteApplication.getConcreteApplication().gotoURL(InboxManager.getSharedManager().getFAMURL());
	}
	
	public static Size getContentSize()
	{
		return contentSize;
	}

	/**
	 * Falls back to the key itself when no fetcher is available.
	 */
	private static String getString(StringFetcher fetcher, String key)
	{
		return fetcher != null ? fetcher.getString(key) : key;
	}
	
	private void inboxItemsChanged(Notification n)
	{
		recreateRows();
	}
	
	private void pushNotificationSwitched(Notification n)
	{
		InboxManager.getSharedManager().setPushNotificationsEnabled(pushNotificationSwitch.isSelected());
	}
	
	
	/**
	 * Matches listViewRows to the manager's items by identity and reuses rows where it can. At
	 * index i a matching row is updated. If the next row holds the item instead, the row at i is
	 * dropped and the next one takes its place; otherwise a new row is inserted at i. For rows
	 * [A,B,C] and items [A,C], index 1 drops B and reuses C; for items [A,X,B], a row for X is
	 * inserted and C is left over for the trailing loop.
	 */
	private void recreateRows()
	{
		List<InboxItem> items = InboxManager.getSharedManager().getInboxItems();
		int itemCount = items.size();
		
		// Rows span the list width less the left and right padding.
		int contentWidth = listView.getWidth() - contentPadding.left - contentPadding.right;
		
		for(int i = 0; i < itemCount; i++)
		{
			InboxItem item = items.get(i);
			InboxRowView row = i < listViewRows.size() ? listViewRows.get(i) : null;
			boolean createdNewRow = false;
			if(row == null || row.getItem() != item)
			{
				InboxRowView nextRow = i + 1 < listViewRows.size() ? listViewRows.get(i + 1) : null;
				if(nextRow == null || nextRow.getItem() != item)
				{
					row = new InboxRowView(item, contentWidth);
					listView.getContentView().addChild(row);
					listViewRows.add(i, row);
					createdNewRow = true;
				}
				else if(row != null)
				{
					row.removeFromParent();
					listViewRows.remove(i);
					row = nextRow;
				}
			}
			// New rows are built from their item, so only reused rows need update.
			if(!createdNewRow)
				row.update();
			// Rows stack down from firstRowY; with firstRowY 120, row height 50 and spacing 8, row
			// 2 sits at 120 + 2 * 58 = 236.
			row.setPosition(contentPadding.left, firstRowY + i * (row.getHeight() + rowSpacing));
			
		}
		
		// Drops rows beyond the item count, walking backwards so each removal leaves the indexes
		// still to visit unchanged.
		for(int i = listViewRows.size() - 1; i >= itemCount; i--)
		{
			InboxRowView row = listViewRows.get(i);
			row.removeFromParent();
			listViewRows.remove(i);
		}
		
		if(itemCount == 0)
		{
			// The empty-state label is built once and kept for later empty states.
			if(noMessagesLabel == null)
			{
				StringFetcher stringFetcher = MarketingService.getStringFetcher();
				noMessagesLabel = new Label(getString(stringFetcher, "CSMarketingInboxEmpty"), "marketing.InboxView.noMessages");
				noMessagesLabel.setColor(Layout.getDefaultProperties().getChildDictionary("marketing.InboxView.noMessages", true).getColor("color"));
				noMessagesLabel.setWraps(true);
				noMessagesLabel.setAlignment(34);
				
				// Starting from the list rect, the label is moved to the first row position and
				// shrunk by the padding and header height, so it fills the area rows would use.
				Rect rect = listView.getRect();
				rect.setPosition(contentPadding.left, firstRowY);
				rect.setWidth(rect.getWidth() - (contentPadding.left + contentPadding.right));
				rect.setHeight(rect.getHeight() - (firstRowY + contentPadding.bottom));
				noMessagesLabel.setRect(rect);
			}
			
			listContentView.addChild(noMessagesLabel);
		}
		else
		{
			if(noMessagesLabel != null)
				noMessagesLabel.removeFromParent();
		}
		// Content height is refit to the children plus bottom padding, then the scroll range is
		// recomputed from that height.
		listContentView.sizeToFit();
		listContentView.setHeight(listContentView.getHeight() + contentPadding.bottom);
		listView.resetScrollSize();
	}
	
	
	/**
	 * Reads the InboxView layout dictionary and places every control. The panel is centered on
	 * screen, and later positions build on earlier ones: blurb width on the contact button, switch
	 * on the blurb, first row on the switch.
	 */
	private void setupInboxView()
	{
		LayoutDictionary d = Layout.getDefaultProperties().getChildDictionary("marketing.InboxView", true);
		Size size = d.getSize("size");
		Insets staticFrameInsets = d.getInsets("frameStaticEdgeInsets");
		frame.setStaticEdgeInsets(staticFrameInsets);
		
		// Half of each leftover screen border goes on each side; a 1280 wide screen with an 800
		// wide panel puts it at x 240.
		int borderWidth = Director.screenSize.width - size.getWidth();
		int borderHeight = Director.screenSize.height - size.getHeight();
		Rect.Int rect = new Rect.Int(borderWidth/2, borderHeight/2, size.getWidth(), size.getHeight());
		setRect(rect);
		setClickAreaPadding(borderHeight, borderHeight, borderWidth, borderWidth);
		
		Point closeButtonOffset = d.getPoint("closeButtonOffset");
		// The close button is right aligned and vertically centered in the frame's top static
		// band; with a band of 60 and a button height of 40 it sits 10 below the offset.
		closeButton.setPosition(closeButtonOffset.getX() + rect.w - closeButton.getWidth(), closeButtonOffset.getY() + (staticFrameInsets.getTop() - closeButton.getHeight())/2);

		
		Point backButtonOffset = d.getPoint("backButtonOffset");
		backButton.setPosition(backButtonOffset.getX(), backButtonOffset.getY() + (staticFrameInsets.getTop() - backButton.getHeight())/2);
		
		
		Insets listMargin = d.getInsets("contentMargin");
		Rect.Int listRect = new Rect.Int(0, 0, rect.w, rect.h);
		listRect.inset(listMargin);
		listView.setRect(listRect);
		
		contentPadding = Insets.toInt(d.getInsets("contentPadding"));
		rowSpacing = d.getInt("rowSpacing");
		
		frame.setSize(rect.getWidth(), rect.getHeight());
		
		
		Insets titleInsets = d.getInsets("titleInsets");
		// rect is reused for the title: it is moved to the origin, cut to the top band, then inset
		// by titleInsets.
		rect.setPosition(0, 0);
		rect.h = staticFrameInsets.getTop();
		rect.inset(titleInsets);
		titleLabel.setRect(rect);
		
		
		Point contactOffset = d.getPoint("contactOffset");
		// The contact button is right aligned within the list width less the right padding.
		contactButton.setPosition(listRect.w + contactOffset.getX() - contentPadding.right - contactButton.getWidth(), 
				contactOffset.getY() + contentPadding.top);
		
		int blurbButtonPadding = d.getInt("blurbButtonPadding");
		// The blurb fills from the left padding up to the contact button less blurbButtonPadding,
		// and its height comes from sizeToFit at that width.
		inboxBlurbText.setWidth(contactButton.getX() - blurbButtonPadding - contentPadding.left);
		inboxBlurbText.sizeToFit();
		inboxBlurbText.setPosition(contentPadding.left, contentPadding.top);
		
		
		// The switch is centered on the contact button's column just below the blurb; its label
		// ends at the contact button's left edge and is vertically centered on the switch.
		pushNotificationSwitch.setPosition(contactButton.getX() + (contactButton.getWidth() - pushNotificationSwitch.getWidth()) / 2,
				inboxBlurbText.getY() + inboxBlurbText.getHeight());
		pushNotificationSettingLabel.setPosition(contactButton.getX() - pushNotificationSettingLabel.getWidth(),
				pushNotificationSwitch.getY() + (int)(0.5f*(pushNotificationSwitch.getHeight() - pushNotificationSettingLabel.getHeight())));
		
		// Rows start below the switch, after the top padding and headerRowPadding.
		int headerRowBottom = pushNotificationSwitch.getY() + pushNotificationSwitch.getHeight() + contentPadding.top;
		firstRowY = headerRowBottom + d.getInt("headerRowPadding");
	}
	
	private void unreadCountChanged(Notification n)
	{
		recreateRows();
	}

	/**
	 * Expects an open message view; it is reached from the back button, which is shown only while
	 * a message is open, or from escapePressed, which checks first.
	 */
	void back(Button button)
	{
		currentMessageView.close(null);
		currentMessageView = null;
		addChild(listView);
		listView.flashScrollIndicators();
		backButton.removeFromParent();
	}
	
	@Override
	protected boolean canResignFocus()
	{
		// Focus is kept for as long as the panel is in a scene.
		return getScene() == null;
	}
	
	@Override
	public boolean escapePressed(KeyEvent e)
	{
		if(currentMessageView != null)
			back(null);
		else
			close(null);
		// Escape is always consumed, either stepping back from a message or closing the inbox.
		return true;
	}

	public void openMessage(InboxItem item)
	{
		FlurryInterface.logFlurryEvent("Marketing: View Message", null);
		
		// Tell observers which message was opened
		NotificationCenter.getDefaultCenter().postNotification(InboxManager.INBOX_MESSAGE_OPENED,
				this,
				Collections.singletonMap(InboxManager.MESSAGE_ID, item.getMessageID()));
		
		// Only one message view is kept open at a time.
		if(currentMessageView != null)
			currentMessageView.close(null);

		item.setRead(true);
		// The message view takes the list's rect and replaces the list until back is called.
		currentMessageView = new InboxMessageView(item, listView.getRect());
		listView.removeFromParent();
		addChild(currentMessageView);
		addChild(backButton);
	}
}
