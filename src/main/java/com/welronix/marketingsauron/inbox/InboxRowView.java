/*
 * Builds one inbox list row: icon, date, subject, wrapped summary and an arrow, positioned from
 * the "marketing.InboxView.InboxRowView" layout properties. The constructor creates the children,
 * and update fills in the text, chooses the date format, lays out, recolours and sets the opacity.
 * The touch handlers keep a pressed flag that darkens the background while the finger stays inside
 * the row; releasing inside asks InboxManager to show the item. The icon texture is reloaded
 * whenever this item posts an icon-changed notification.
 */
package com.welronix.marketingsauron.inbox;

import android.text.format.DateFormat;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Texture2D;
import com.welronix.ui.View;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Insets;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;

import java.util.Calendar;
import java.util.Date;

/*
 * The view associated with an InboxItem in an InboxView.  It shows a small view with an icon, subject, and summary.
 * If the item has been read, the row is drawn semi-transparent.
 */
class InboxRowView extends View {
	private static final RGBAColor READ_BACKGROUND_COLOR = new RGBAColor(0.827451f, 0.827451f, 0.827451f, 1.0f);
	private static final RGBAColor UNREAD_BACKGROUND_COLOR = new RGBAColor(0.827451f, 0.827451f, 0.827451f, 1.0f);
	/**
	 * Pressed colour is the same grey scaled by 0.7, about 0.579 per channel.
	 */
	private static final RGBAColor CLICKED_BACKGROUND_COLOR = new RGBAColor(0.827451f * 0.7f, 0.827451f * 0.7f, 0.827451f * 0.7f, 1.0f);
	private Label subject;
	private Label summary;
	private Label date;
	private View icon;
	private Sprite arrow;
	private InboxItem item;
	private boolean clicked;
	/**
	 * Scratch point shared by all rows and reused by touchMove to avoid allocating on each move.
	 */
	private static final Point.Int tempPoint = new Point.Int(0, 0);
	private int width;
	
	
	private void click(){
		InboxManager.getSharedManager().showInbox(item);
	}
	/**
	 * Computed once at class load as row height minus top and bottom padding, e.g. height 80 with
	 * padding 10 and 10 gives 60, so the icon fills the padded row height.
	 */
	private static final int inboxIconSize;
    
    static {
    	LayoutDictionary properties = Layout.getDefaultProperties().getChildDictionary("marketing.InboxView.InboxRowView", true);
    	int height = properties.getInt("height");
        Insets paddingInsets = properties.getInsets("padding");
        inboxIconSize = height - (paddingInsets.getTop() + paddingInsets.getBottom());
    }
    public static int getInboxIconSize(){
    	return inboxIconSize;
    }
    
    /**
     * Asks the item for an icon at the row's icon size and uses its native object as the texture;
     * the argument is ignored, so the constructor passes null.
     */
    private void refreshIcon(Notification ignore){
		icon.texture = (Texture2D) item.loadIcon(inboxIconSize).getNativeObject();
    }

	
	public InboxRowView(InboxItem item, int width) {
		this.width = width;
		
		this.item = item;
		// Observes icon changes posted by this item only.
		NotificationCenter.getDefaultCenter().addObserver(this, "refreshIcon", "CSInboxItemIconDidChangeNotification", this.item);
		
		
		icon = new View();
		icon.setSize(inboxIconSize, inboxIconSize);
		refreshIcon(null);
		
		subject = new Label(this.item.getSubject(), "marketing.InboxView.InboxRowView.subject");
		LayoutDictionary properties = Layout.getDefaultProperties().getChildDictionary("marketing.InboxView.InboxRowView.subject", true);
		subject.setColor(properties.getColor("color"));
		subject.setAlignment(0);
		
		summary = new Label(this.item.getSummary(), "marketing.InboxView.InboxRowView.summary");
		properties = Layout.getDefaultProperties().getChildDictionary("marketing.InboxView.InboxRowView.subject", true);
		summary.setColor(properties.getColor("color"));
		summary.setWraps(true);
		summary.setAlignment(0);
		arrow = new Sprite("csmarketing_arrow.ctx");
		
		// The date set here is replaced by update, which may show a time instead.
		java.text.DateFormat dateFormat = DateFormat.getDateFormat(ConcreteApplication.getConcreteApplication().getApplicationContext());
		String dateAsString = dateFormat.format(item.getDate());
		date = new Label(dateAsString, "marketing.InboxView.InboxRowView.date");
		properties = Layout.getDefaultProperties().getChildDictionary("marketing.InboxView.InboxRowView.date", true);
		date.setColor(properties.getColor("color"));
		
		
		
		addChild(icon);
		addChild(date);
		addChild(summary);
		addChild(subject);
		addChild(arrow);

		// Lays out the children and sets colour and opacity; until then the row has no size.
		update();
	}
	
	/**
	 * Stacks the date at the top, the subject below it and the summary in the remaining height,
	 * all starting at textLeft; e.g. top padding 10, date height 20 and spacing 4 put the subject
	 * at y = 34, and a 20-high subject puts the summary at y = 58, leaving 12 pixels in an 80-high
	 * row with bottom padding 10.
	 */
	private void setupInboxRow(){
        LayoutDictionary properties = Layout.getDefaultProperties().getChildDictionary("marketing.InboxView.InboxRowView", true);
        Insets paddingInsets = properties.getInsets("padding");
        int height = properties.getInt("height");
        setSize(width, height);
        
        // icon pin top-left
        icon.setPosition(paddingInsets.getLeft(), paddingInsets.getTop());
        // Text starts to the right of the icon plus the configured gap between icon and text.
        int textLeft = paddingInsets.getLeft() + icon.getWidth() + properties.getInt("iconContentPadding");
        int paragraphSpacing = properties.getInt("paragraphSpacing");
        
        // set date first to get its height.
        date.setPosition(textLeft, paddingInsets.getTop());
        date.sizeToFit();
        subject.setPosition(textLeft, paddingInsets.getTop() + date.getHeight() + paragraphSpacing);
        subject.sizeToFit();
        summary.setRect(
        		textLeft,
        		subject.getY() + subject.getHeight() + paragraphSpacing,
        		width - textLeft - paddingInsets.getRight(),
        		height - paddingInsets.getBottom() - subject.getY() - subject.getHeight() - paragraphSpacing);

        // arrowOffset is measured from the right edge; the arrow is centred vertically.
        arrow.setPosition(width - properties.getInt("arrowOffset"), (height - arrow.getHeight()) / 2);
	}
	
	/**
	 * Pressed state takes priority over the read state.
	 */
	private void updateBackgroundColor(){
		// compute the background color
		if (clicked)
			setBackgroundColor(CLICKED_BACKGROUND_COLOR);
		else if (item.getRead())
			setBackgroundColor(READ_BACKGROUND_COLOR);
		else
			setBackgroundColor(UNREAD_BACKGROUND_COLOR);
	}
	
	public InboxItem getItem() {
		return item;
	}
	
	/**
	 * Each touch handler returns true to claim the event.
	 */
	public boolean touchCancel(TouchEvent.Touch touch, TouchEvent event) {
		clicked = false;
		updateBackgroundColor();
		return true;
	}

	public boolean touchDown(TouchEvent.Touch touch, TouchEvent event) {
		clicked = true;
		updateBackgroundColor();
		return true;
	}

	public boolean touchMove(TouchEvent.Touch touch, TouchEvent event) {
		// Location is converted into this row's coordinates; the bounds test includes the edges.
		Point.Int location = (Point.Int) touch.getLocationInView(this, tempPoint);
		boolean newClicked = location.x >= 0
				&& location.y >= 0
				&& location.x <= getWidth()
				&& location.y <= getHeight();
		// Recolours only when the pressed state flips, not on every move.
		if (clicked != newClicked){
			clicked = newClicked;
			updateBackgroundColor();
		}
		return true;
	}

	public boolean touchUp(TouchEvent.Touch touch, TouchEvent event) {
		// Opens the item only if the finger was still inside the row when released.
		if (clicked){
			click();
		}
		clicked = false;
		updateBackgroundColor();
		return true;
	}

	/**
	 * A time is shown only for items from the last 24 hours that also fall on today's day of year;
	 * e.g. 09:00 viewed at 15:00 shows the time, but 23:00 viewed at 01:00 the next day shows the
	 * date.
	 */
	public void update() {

		subject.setText(item.getSubject());
		summary.setText(item.getSummary());
		
		Date itemDate = item.getDate();
		String dateAsString = null;
		Date now = new Date();
		if(itemDate.getTime() > (now.getTime() - (24 * 60 * 60 * 1000))){
			Calendar nowCal = Calendar.getInstance();
			nowCal.setTime(itemDate);
			int itemDay = nowCal.get(Calendar.DAY_OF_YEAR);
			nowCal.setTime(now);
			int today = nowCal.get(Calendar.DAY_OF_YEAR);
			if(itemDay == today){
				java.text.DateFormat dateFormat = DateFormat.getTimeFormat(ConcreteApplication.getConcreteApplication().getApplicationContext());
				dateAsString = dateFormat.format(itemDate);
			}
		}

		if(dateAsString == null){
			java.text.DateFormat dateFormat = DateFormat.getDateFormat(ConcreteApplication.getConcreteApplication().getApplicationContext());
			dateAsString = dateFormat.format(itemDate);
		}

		date.setText(dateAsString);
		
		setupInboxRow();
		updateBackgroundColor();
		
		// Read rows are drawn at half opacity.
		setOpacity(item.getRead() ? 0.5f : 1f);
	}
}
