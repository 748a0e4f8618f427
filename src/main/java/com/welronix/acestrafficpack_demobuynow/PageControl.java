/*
 * Shows one dot per horizontal page of a scroll view, and the current page's dot uses a different
 * image. setAssociatedScrollView builds the dots once, lays them out left to right, sizes the
 * group to span them, highlights page 0 and then registers as a listener. Later setPage callbacks
 * clamp the page and move the highlight. previousSelectedPage remembers which dot must be reset on
 * the next change.
 */
package com.welronix.acestrafficpack_demobuynow;

import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.control.ScrollController;
import com.welronix.ui.control.ScrollView;
import com.welronix.ui.node.AtlasSprite;
import com.welronix.ui.node.AtlasSpriteGroup;

/**
 * Displays a visual representation of a ScrollView's current page.
 */
public class PageControl extends AtlasSpriteGroup implements ScrollView.PageListener {
	private int previousSelectedPage;
	private int dotSpacing;
	private static final String OTHER_PAGE_IMAGE_NAME = "page_indicator_black.png";
	private static final String CURRENT_PAGE_IMAGE_NAME = "page_indicator_white.png";
	
	private AtlasSprite[] dots;
	
	/**
	 * @param properties The layout properties; "padding" gives the number of
	 *           pixels between each dot
	 */
	public PageControl(LayoutDictionary properties) {
		super("dots.atlas");
		setInteractionEnabled(false);
		dotSpacing = properties.getInt("padding", 0);
		// -1 means no dot is highlighted yet, so the first setVisiblePage has no dot to reset.
		previousSelectedPage = -1;
	}

	public void setAssociatedScrollView(ScrollView scrollView)
	{
		// dots is only non-null after a first call, so it also serves as the already-attached
		// flag.
		if(dots != null)
			throw new IllegalStateException("The associated scroll view cannot be changed.");
		addDots(scrollView.getPageCountX());
		positionDots();
		sizeView();
		setVisiblePage(0);
		// Registering last means no page callback arrives before the dots exist and one is
		// highlighted.
		scrollView.addListener(this);
	}

	private void addDots(int numDots){
		dots = new AtlasSprite[numDots];
		for(int i = 0; i < numDots; i++)
			dots[i] = new AtlasSprite(OTHER_PAGE_IMAGE_NAME, this);
	}
	
	private void positionDots(){
		int dotLocation = 0;
		for(int i = 0; i < dots.length; i++){
			dots[i].setX(dotLocation);
			// Example: 10-wide dots with padding 4 land at x = 0, 14 and 28.
			dotLocation += dots[i].getWidth() + dotSpacing;
		}
	}
	
	private void sizeView(){
		int lastDot = dots.length - 1;
		// Requires at least one page, since lastDot is dots.length - 1; with three 10-wide dots
		// and padding 4 the width is 28 + 10 = 38.
		int totalDotsWidth = (int) (dots[lastDot].getX() + dots[lastDot].getWidth());
		setSize(totalDotsWidth, dots[lastDot].getHeight());
	}
	
	private void setVisiblePage(int newPage){
		if(previousSelectedPage != -1)
			dots[previousSelectedPage].setImage(OTHER_PAGE_IMAGE_NAME);
		dots[newPage].setImage(CURRENT_PAGE_IMAGE_NAME);
		previousSelectedPage = newPage;
	}

	/**
	 * Continuous scroll positions are ignored; only page changes move the highlight.
	 */
	public void setScrollLocation(ScrollController parent, float x, float y) {
	}

	public void setPage(ScrollController controller, int pageX, int pageY) {
		// Out-of-range pages are clamped, e.g. page 7 with 5 dots highlights dot 4 and page -1
		// highlights dot 0; pageY is ignored.
		if(pageX >= dots.length)
			pageX = dots.length - 1;
		else if(pageX < 0)
			pageX = 0;
		setVisiblePage(pageX);
	}
}
