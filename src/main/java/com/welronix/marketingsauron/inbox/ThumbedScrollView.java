/*
 * Wraps a ScrollView with a scroll thumb that is sized and placed from the vertical scroll offset
 * and fades out when idle. A listener on the ScrollView calls updateScrollThumb on each scroll,
 * while touches hit this view as a whole and are passed on to the ScrollView. Owners call
 * resetScrollSize after the content height changes, so the page count matches the new range, and
 * call flashScrollIndicators to show the thumb briefly. The thumb is shown or hidden by adding or
 * removing it as a child, and two rewindable fade actions handle the timing.
 */
package com.welronix.marketingsauron.inbox;

import android.util.DisplayMetrics;
import android.view.Display;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.ScrollController;
import com.welronix.ui.control.ScrollView;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.node.ExpandingImageView;
import com.welronix.util.Insets;
import com.welronix.util.Point;

class ThumbedScrollView extends View
{
	
	/**
	 * Smallest normal thumb height, 24 scaled by display density; at density 2 that is 48 pixels.
	 */
	private static final int MIN_HEIGHT;
	static
	{
		DisplayMetrics dm = new DisplayMetrics();
		Display display = ConcreteApplication.getConcreteApplication().getWindowManager().getDefaultDisplay();
		display.getMetrics(dm);
		MIN_HEIGHT = (int)(24*dm.density);
	}
	
	private ExpandingImageViewWithNeedsUpdatesAccessible thumbImage;
	private Insets.Int thumbInsets;
	/**
	 * Smallest height allowed while the thumb is squeezed by overscroll, so both static caps stay
	 * visible.
	 */
	private int minHeight;
	/**
	 * True from a touch until an UP or CANCEL event; while true, the thumb stays shown.
	 */
	private boolean touched;
	private Action fadeInOutThumbAction;
	private Action fadeOutThumbAction;
	private ScrollView contentView;
	
	private String style;

	public ThumbedScrollView(String style)
	{
		this.style = style;
		thumbImage = new ExpandingImageViewWithNeedsUpdatesAccessible();
		addChild(thumbImage);
		setupThumbedScrollView();
		// Each sequence ends by removing the thumb, which hides it; the in-out variant fades the
		// thumb in first.
		fadeOutThumbAction = new SequenceAction(new WaitAction(1.0f), new FadeToAction(0.5f, thumbImage, 0.0f),
				new CommonAction.RemoveFromParentAction(thumbImage));
		fadeInOutThumbAction = new SequenceAction(new FadeToAction(0.5f, thumbImage, 1.0f), new WaitAction(1.0f), 
				new FadeToAction(0.5f, thumbImage, 0.0f), new CommonAction.RemoveFromParentAction(thumbImage));
		
		contentView = new ScrollView();
		contentView.addListener(new ScrollView.Listener()
		{
			@Override
			public void setScrollLocation(ScrollController controller, float x, float y)
			{
				updateScrollThumb(y);
			}
		});
		addChild(contentView);
	}

	private void setupThumbedScrollView()
	{
		LayoutDictionary d = Layout.getDefaultLayout().getMergedChildDictionary(style, null);
		Image thumbImage = d.getImage("thumb");
		this.thumbImage.setImage(thumbImage);
		this.thumbImage.setWidth(thumbImage.getWidth());
		
		Insets expandableInsets = d.getInsets("thumbExpandableInsets");
		this.thumbImage.setStaticEdgeInsets(expandableInsets);
		
		// Smallest height that still shows both static caps plus one stretchable pixel
		minHeight = expandableInsets.getTop() + expandableInsets.getBottom() + 1;
		
		thumbInsets = Insets.toInt(d.getInsets("thumbInsets"));
	}
	
	/**
	 * Sizes the thumb in proportion to the visible share. For a 200 view over 600 of content the
	 * range is 400. Insets of 10 and 10 leave a 180 track, so the thumb is 200/600 of 180, which
	 * is 60. At y 200 it sits at 10 + (180 - 60) * 200 / 400 = 70.
	 */
	private void updateScrollThumb(float yScroll)
	{
		// With more than 1 pixel of range the thumb is laid out; otherwise it is removed.
		int scrollRange = contentView.getHeight() - getHeight();
		if(scrollRange > 1)
		{
			if (touched)
			{
				// While touched, the thumb is forced visible and any running fade is cancelled.
				addChild(thumbImage);
				thumbImage.setOpacity(1);
				thumbImage.removeAllActions();
			}
			
			int height = getHeight();
			height -= (thumbInsets.top + thumbInsets.bottom); // only want to scroll within the bounds of the scrollbar
			int scrollThumbHeight = (int) (((float) getHeight()/((float)getHeight() + scrollRange)) * height);
			if (scrollThumbHeight > height)
			{
				scrollThumbHeight = height;
			}
			
			// Raised to MIN_HEIGHT so a long list still shows a usable thumb.
			if(scrollThumbHeight < MIN_HEIGHT)
				scrollThumbHeight = MIN_HEIGHT;
			
			
			int width = thumbImage.getWidth();
			int x = getWidth() - width - thumbInsets.right;
			
			// Overscroll past the top pins the thumb to the top and shrinks it by the overscroll;
			// a 60 thumb at y -20 is 40 high, and never less than minHeight.
			if (yScroll < 0)
			{
				int adjustedHeight = (int) (scrollThumbHeight + yScroll);
				if (adjustedHeight < minHeight)
					adjustedHeight = minHeight;
				thumbImage.setRect(x, thumbInsets.top,
						width, adjustedHeight);
			}
			else if (yScroll > scrollRange)
			{
				int adjustedHeight = (int) (scrollThumbHeight - (yScroll - scrollRange));
				if (adjustedHeight < minHeight)
					adjustedHeight = minHeight;
				thumbImage.setRect(x, getHeight() - thumbInsets.bottom - adjustedHeight,
						width, adjustedHeight);
			}
			else
			{
				thumbImage.setRect(x, thumbInsets.top + (int)(((float) (height - scrollThumbHeight) * yScroll / scrollRange) + 0.5f),
						width, scrollThumbHeight);
			}
		}
		else
			thumbImage.removeFromParent();
	}

	public void flashScrollIndicators()
	{
		// The thumb is attached so updateScrollThumb can decide, since it removes the thumb again
		// when there is nothing to scroll; only a thumb still attached gets the fade in and out.
		if (thumbImage.getParentNode() != this)
			addChild(thumbImage);
		updateScrollThumb(contentView.getCurrentPageY());
		if (thumbImage.getParentNode() == this)
		{
			// Rewinding restarts the shared action from its first step.
			fadeInOutThumbAction.rewind();
			thumbImage.addAction(fadeInOutThumbAction);
		}
	}
	
	public View getContentView()
	{
		return contentView;
	}
	/**
	 * Shared scratch point that avoids an allocation on each hit test.
	 */
	private static final Point.Float tempPoint = new Point.Float();
	
	@Override
	public View hitTest(float x, float y)
	{
		// The point arrives in the superview's coordinates and is converted in place into this
		// view's; any point inside the bounds returns this view rather than a child, so touches
		// come to touchEvent.
		if (!isInteractionEnabled()) return null;
		tempPoint.set(x, y);
		View.convertPoint(getSuperView(), this, tempPoint, tempPoint);
		x = tempPoint.x;
		y = tempPoint.y;
		if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) return null;
		return this;
	}
	
	public void resetScrollSize()
	{
		int scrollRange = contentView.getHeight() - getHeight();
		// Each page is one pixel high, giving one page per scroll offset; 600 of content in a 200
		// view gives 401 pages for offsets 0 to 400.
		if(scrollRange > 0)
		{
			contentView.setPageCountY(scrollRange+1);
			contentView.setPageHeight(1);
			contentView.setPageCountX(1);
			// If the content shrank below the current offset, it is moved up to the last valid
			// offset.
			if(contentView.getCurrentPageY() > scrollRange)
				contentView.setY(-scrollRange);
		}
		else
		{
			contentView.setPageCountX(1);
			contentView.setPageCountY(1);
		}
	}
	
	@Override
	public boolean touchEvent(TouchEvent.Touch[] touches, TouchEvent event)
	{
		int eventType = event.getType();
		// a cancel or a lift ends the touch
		touched = !(eventType == TouchEvent.CANCEL || eventType == TouchEvent.UP);  
			
		if(!touched)
		{
			// On release, an attached thumb starts fading out unless it reports needsUpdates.
			if(thumbImage.getParentNode() == this && !thumbImage.needsUpdates())
			{
				fadeOutThumbAction.rewind();
				thumbImage.addAction(fadeOutThumbAction);
			}
		}
		
		contentView.touchEvent(touches, event);
		
		// Touches are marked as handled by this view after the ScrollView has seen them.
		for(TouchEvent.Touch touch : touches)
		{
			touch.setTouchedNode(this);
		}
		return true;
	}
	
	/**
	 * Overrides needsUpdates as public, only delegating to the superclass, so touchEvent can call
	 * it.
	 */
	private static class ExpandingImageViewWithNeedsUpdatesAccessible extends ExpandingImageView
	{
		@Override
		public boolean needsUpdates()
		{
			return super.needsUpdates();
		}
	}
}
