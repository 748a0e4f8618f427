package com.welronix.ui.control;

import com.welronix.ui.Director;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.util.MathUtilities;
import com.welronix.util.Point;

import java.util.Vector;

/**
 * Drives its Scrollables from drags, trackball clicks and per-frame updates. Positions are in
 * pages; with both spans 1 there is no paging, a page is one pixel, and a release coasts instead
 * of snapping.
 */
public class ScrollController
{
    public interface Scrollable
    {
        public void setScrollLocation(float x, float y);
    }
    
    /**
     * Starting at -1 means a first move to page 0 is not skipped by the no-change check in
     * setScrollLocation.
     */
    private float currentPageX = -1;
    private float currentPageY = -1;
    private int targetPageX;
    private int targetPageY;
    private int pageCountX;
    private int pageCountY;
    
    private int pageWidth = 1;
    private int pageHeight = 1;
    
    /**
     * <code>boolean</code> to keep track of whether or not the
     * scroller is in the process of "snapping back" to a page.
     */
    private boolean onSnapBackX;
    private boolean onSnapBackY;
    
    private boolean verticalScrolling;
    
    // If forceEventCapture is true and getDelaysScrolling() returns true, ScrollController will
    // return true from touchEvent even if deltaExceeded is false.
    // This is set if the velocity is greater than 1.0 when the touch goes down, or if
    // paging is in use and the scroller is far from its target page.
    boolean forceEventCapture; 

    private Vector scrollables = new Vector();

    
    /**
     * With clicks preferred, scrolling is not delayed, so drags move from the first pixel.
     */
    public ScrollController(Scrollable scrollable)
    {
        addScrollable(scrollable);
        
        // If the user interface prefers clicks over touches, then don't
        // delay scrolling
        delayScrolling = !Director.usingClicks();
    }
    
    public ScrollController()
    {
        
    }
    
    // velocities below this, in pixels per second, are treated as noise
    private final static float NOISE_SCROLL_SPEED = 100f / 3;
    
    // max speed, in pages per second, when heading towards a page
    private final static float MAX_PAGE_SPEED = 3;
    
    private float minScrollSpeedX = pageWidth / 2.0f;
    private float normalScrollSpeedX = pageWidth;
    
    private float minScrollSpeedY = pageHeight / 2.0f;
    private float normalScrollSpeedY = pageHeight;
    
    // pages to move for a trackball click
    private float trackballSpeedX = 4;
    private float trackballSpeedY = 4;
    
    private final static int LINEAR_DECAY_FACTOR = 50;
    private final static float EXTRA_LINEAR_DECAY_PER_PIXEL_OUT_OF_RANGE = 50;

    // how far back in time, in seconds, to look when computing the scroll velocity
    private final static float VELOCITY_TIME_FILTER = 0.3f;
    
    private float startPageX;
    private float startPageY;
    private int startPageIndexX;
    private int startPageIndexY;
    
    // dragging://////////////////////////////////////
    
    private int downX;
    private int downY;
    private float dragTime;

    // history of x and y values, in pixels, as well as times in seconds
    private int[] xHistory = new int[45];
    private int[] yHistory = new int[45];
    private float[] timeHistory = new float[45];
    private int historyIndex;
    private boolean historyWraps;
    
    private float scrollVelocityX;
    private float scrollVelocityY;
    
    private boolean delayScrolling;
    
    private boolean deltaExceeded;
    
    private TouchEvent.Touch trackedTouch;
    
    /**
     * Snapshots the position and page indexes the drag is measured from. updatePagingVelocities
     * compares its target with startPageIndex.
     */
    private void beginDrag(int touchX, int touchY)
    {
        startPageIndexX = getCurrentPageIndexX();
        startPageIndexY = getCurrentPageIndexY();
        
        startPageX = currentPageX;
        startPageY = currentPageY;
        
        dragging = true;
        
        downX = touchX;
        downY = touchY;
        
        dragTime = 0;
        historyIndex = 0;
        historyWraps = false;
        deltaExceeded = false;
    
        // too fast, or too far from where we want to be
        boolean hasPages = pageWidth != 1 || pageHeight != 1;
        // Paging means any span other than 1, the same rule update and endDrag use.
        forceEventCapture = Math.abs(scrollVelocityX) + Math.abs(scrollVelocityY) > 1
                || hasPages
                && (horizontalScrolling && !pageCloseToEqual(currentPageX, targetPageX, pageWidth)
                 || verticalScrolling && !pageCloseToEqual(currentPageY, targetPageY, pageHeight));

        // rather than re-write the code to make a zero-dragging
        // case, just drag zero pixels.
        drag(touchX, touchY, 0);
    }
    
    private boolean pageCloseToEqual(float a, int b, int span)
    {
        // Within 2 pixels: with a span of 320, 2/320 = 0.00625 pages.
        return Math.abs(a - b) < 2.0f / span;
    }
    
    /**
     * The position is startPage minus the finger offset in pages, so dragging left raises the page
     * number.
     */
    private void drag(int touchX, int touchY, float dt)
    {
        // if the user has started scrolling, how far have they gotten?
        float dx = touchX - downX;
        float dy = touchY - downY;
        
        // A drag counts as a scroll once it passes 10 pixels along an enabled axis that dominates.
        // The vertical test compares with the raw horizontal offset, so on a vertical-only
        // scroller a diagonal drag must still be mostly vertical.
        if(horizontalScrolling)
        {
            if(Math.abs(dx) > 10 && Math.abs(dx) > Math.abs(dy))
            {
                deltaExceeded = true;
            }
        }
        else
        {
            dx = 0;
        }
        
        if(verticalScrolling)
        {
            if (Math.abs(dy) > 10 && Math.abs(dy) > Math.abs(touchX - downX))
            {
                deltaExceeded = true;
            }
        }
        else
        {
            dy = 0;
            touchY = 0;
        }
        
        // Disabled axes store 0 in the history, so their release velocity comes out 0.
        if(!horizontalScrolling)
        {
            touchX = 0;
        }
        
        if(!delayScrolling || deltaExceeded)
        {
            // only move once past the delta, unless scrolling isn't delayed
            
            setScrollLocation(startPageX - (dx/(float) pageWidth),
                              startPageY - (dy/(float) pageHeight));
        }
        
        // dragTime counts from beginDrag, whose zero-length drag records the first sample at 0.
        dragTime += dt;
        
        // add into history
        xHistory[historyIndex] = touchX;
        yHistory[historyIndex] = touchY;
        timeHistory[historyIndex] = dragTime;
        
        // and advance...
        historyIndex++;
        // Wraps at 45 samples, overwriting the oldest; historyWraps tells computeScrollVelocity
        // that every slot is valid.
        if(historyIndex >= xHistory.length)
        {
            historyIndex = 0;
            historyWraps = true;
        }
    }
    
    private void endDrag(int touchX, int touchY, float dt)
    {
        drag(touchX, touchY, dt);
        
        dragging = false;
        
        boolean snapToPage = !(pageWidth == 1 && pageHeight == 1);
        
        // A tap that never passed the 10 pixel threshold leaves no velocity; in paged mode it
        // eases back to the target.
        if(delayScrolling && !deltaExceeded)
        {
            scrollVelocityX = 0;
            scrollVelocityY = 0;
            
            if (snapToPage)
            {
                // if they haven't dragged far enough, snap back
                onSnapBackX = true;
                onSnapBackY = true;
            }
        }
        else
        {
            computeScrollVelocity();
            
            if (snapToPage)
            {
                // Can we set the velocities to select an appropriate target
                // page?
                if(horizontalScrolling)
                {
                    updatePagingVelocities(true);
                }
    
                if(verticalScrolling)
                {
                    updatePagingVelocities(false);
                }
            }
            else
            {
                // coast immediately
                
                this.onSnapBackX = false;
                this.onSnapBackY = false;
                
                // Without paging, speeds under 100/3 px/s count as noise and the release stops
                // dead.
                if(!horizontalScrolling || Math.abs(scrollVelocityX) < NOISE_SCROLL_SPEED)
                {
                    scrollVelocityX = 0;
                }
    
                if(!verticalScrolling || Math.abs(scrollVelocityY) < NOISE_SCROLL_SPEED)
                {
                    scrollVelocityY = 0;
                }
            }
        }
        
    }

    // used when we let go -- compute new velocities automatically
    private void computeScrollVelocity()
    {
        // compute velocity with a basic 2-filter;
        // look back in time to the mark we've reached,
        // "timeFilter" seconds ago (or as close as we've come)
        int startIndex = 0;
        
        // The history is a ring. Once it has wrapped, the oldest sample sits at historyIndex, the
        // next slot to write; before that it is slot 0.
        if(historyWraps)
        {
            startIndex = historyIndex;
        }
        
        int endIndex = historyIndex-1;
        if(endIndex < 0)
        {
            endIndex = xHistory.length-1;
        }
        
        int indexBack = endIndex;
        
        // Walk back from the newest sample, whose time equals dragTime, until one is at least 0.3
        // s older or the oldest sample is reached.
        while(dragTime - timeHistory[indexBack] < VELOCITY_TIME_FILTER && indexBack != startIndex)
        {
            indexBack--;
            if(indexBack < 0)
            {
                indexBack = xHistory.length-1;
            }
        }
        
        float dt = dragTime - timeHistory[indexBack];
        
        // Older minus newer, so the sign is opposite the finger. A finger moving from x 200 to x
        // 140 over 0.3 s gives +200 px/s, toward higher page numbers, which matches drag's
        // startPageX - dx.
        float dx = xHistory[indexBack] - xHistory[endIndex];
        float dy = yHistory[indexBack] - yHistory[endIndex];

        // A single sample, or samples with no elapsed time, give zero velocity instead of dividing
        // by zero.
        if(dt == 0)
        {
            scrollVelocityX = scrollVelocityY = 0;
        }
        else
        {
            // convert displacement to velocity
            scrollVelocityX = dx/dt;
            scrollVelocityY = dy/dt;
        }
    }
    
    /**
     * Rounds to the nearest page and clamps into [0, pageCount - 1]; 2.5 gives 3.
     */
    private int getCurrentPageIndex(float pageX, int pageCount)
    {
        int ret = (int) (pageX + 0.5f);
        
        if (ret < 0)
            ret = 0;
        else if (ret >= pageCount)
            ret = pageCount - 1;
        
        return ret;
    }
    
    public int getCurrentPageIndexX()
    {
        return getCurrentPageIndex(currentPageX, pageCountX);
    }
    
    public int getCurrentPageIndexY()
    {
        return getCurrentPageIndex(currentPageY, pageCountY);
    }
    
    /**
     * Stops motion and forgets the tracked touch. Snap flags are kept, so update may still ease to
     * a page.
     */
    public void abortDrag()
    {
        // Someone else has taken control, so make sure we aren't doing anything
        
        dragging = false;
        down =false;
        
        scrollVelocityX = 0;
        scrollVelocityY = 0;
        
        trackedTouch = null;
    }
    
    /**
     * Advances one axis by one frame in paged mode and returns the new position. It writes back
     * that axis's snap flag and velocity.
     */
    private float snapToPage(float dt, boolean horizontal)
    {
        boolean onSnapBack;
        int targetPage;
        float currentPage;
        float scrollVelocity;
        int pageSize;
        
        if(horizontal)
        {
            onSnapBack = this.onSnapBackX;
            targetPage = targetPageX;
            currentPage = this.currentPageX;
            scrollVelocity = this.scrollVelocityX;
            pageSize = pageWidth;
        }
        else
        {
            onSnapBack = this.onSnapBackY;
            targetPage = targetPageY;
            currentPage = this.currentPageY;
            scrollVelocity = this.scrollVelocityY;
            pageSize = pageHeight;
        }
        
        float pageStep;
        
        if(onSnapBack)
        {
            // the "quick exponential" method

            float pagesToTarget = (targetPage - 
                    currentPage);
            
            // Covers the fraction 1 - 0.01^dt of the remaining distance, so 99% of it is gone
            // after one second whatever the frame lengths. Two 0.5 s frames leave 0.1 × 0.1 = 0.01
            // of it.
            pageStep = pagesToTarget * (float) (1 - MathUtilities.pow(0.01, dt));
        }
        else
        {
            // coast in some direction, then do the snap-to-page
            pageStep = scrollVelocity / pageSize * dt;
            
            // The step is this frame's move in pages, capped at 3 pages per
            // second times dt. With pageSize 320, 640 px/s and dt 1/60, the step is 0.033 pages,
            // under the 0.05 cap. Velocity is not decayed here, so the approach runs at constant
            // speed until it passes the target.
            if(pageStep > MAX_PAGE_SPEED * dt)
            {
                pageStep = MAX_PAGE_SPEED * dt;
            }
            else if(pageStep < -MAX_PAGE_SPEED * dt)
            {
                pageStep = -MAX_PAGE_SPEED * dt;
            }
        }
        
        float newPosition = currentPage + pageStep;
        
        // once we pass the target heading in the current direction,
        // switch to snapping back
        if(!onSnapBack)
        {
            // delta is tiny (step × dt × 0.05), so the switch to easing happens on the first frame
            // that lands past the target.
            float delta = pageStep * dt * 0.05f;
            if(newPosition < targetPage + delta
                    && pageStep < 0
                    || newPosition > targetPage+delta
                        && pageStep > 0)
            {
                onSnapBack = true;
                scrollVelocity = 0;
            }
        }
        
        if(horizontal)
        {
            this.onSnapBackX = onSnapBack;
            this.scrollVelocityX = scrollVelocity;
        }
        else
        {
            this.onSnapBackY = onSnapBack;
            this.scrollVelocityY = scrollVelocity;
        }
        
        return newPosition;
    }
    
    /**
     * Stores the raw position but gives the Scrollables a rubber-banded one, with overshoot past
     * either end halved. With pageCountX 5, a raw x of 6 is shown at 5 (4 plus half of 2), and -2
     * is shown at -1. A count of 0 pins the axis to 0.
     */
    private void setScrollLocation(float x, float y)
    {
        // The no-change test and the stored fields use raw values, so coast and snapToPage
        // continue from the unhalved overshoot.
        if(x != currentPageX || y != currentPageY)
        {
            currentPageX = x;
            currentPageY = y;
            
            if (pageCountX == 0)
            {
                x = 0;
            }
            else if (x < 0)
            {
                x = 0.5f * x;
            }
            else if (x > pageCountX - 1)
            {
                x = 0.5f * (pageCountX + x - 1);
            }
            if (pageCountY == 0)
                y=0;
            else if (y < 0)
                y = 0.5f * y;
            else if (y > pageCountY - 1)
                y = 0.5f * (pageCountY + y - 1);
            int scrollablesSize = scrollables.size();
            for(int i = 0; i < scrollablesSize; i++)
            {
                ((Scrollable) scrollables.elementAt(i)).setScrollLocation(x, y);
            }
        }
    }
    
    private void snapToPage(float dt)
    {
        float newPageX = currentPageX;
        float newPageY = currentPageY;

        if(horizontalScrolling)
        {
            newPageX = snapToPage(dt, true);
        }
        
        if(verticalScrolling)
        {
            newPageY = snapToPage(dt, false);
        }
        
        setScrollLocation(newPageX, newPageY);
    }
    
    /**
     * Alters speed based on linear vs exponential
     * 
     * @param speed normal speed
     * @param trackballClicks number of trackball clicks (including sign)
     * @param currentVelocity distance, in pages, from the current position to the target page
     * @return the change to apply to the target page
     */
    private float changeForTrackballChange(float speed, int trackballClicks, float currentVelocity)
    {
        // The step doubles with each extra click in one event: 1 click moves speed, 2 move 2×
        // speed, 3 move 4× speed. When the clicks point the way the target already lies, the
        // remaining distance is added too, so repeated clicks accelerate. With target 3, current
        // 2.5, speed 1 and one click to the right, the change is 0.5 + 1 = 1.5.
        float delta = 0;
        
        if(trackballClicks != 0)
        {
            float scale = (float) MathUtilities.pow(2, Math.abs(trackballClicks)-1);
            
            if(trackballClicks < 0)
            {
                if(currentVelocity < 0)
                {
                    // exponential to the left
                    delta = currentVelocity - scale * speed;
                }
                else
                {
                    //linear to the left
                    delta = -scale * speed;
                }
            }
            else
            {
                if(currentVelocity > 0)
                {
                    // exponential to the right
                    delta = currentVelocity + scale * speed;
                }
                else
                {
                    //linear to the right
                    delta = scale * speed;
                }
            }
        }
        
        return delta;
    }
    
    /**
     * Only event type 3 moves the target; other types return false.
     */
    public boolean trackballEvent(TrackballEvent event)
    {
        boolean handled = false;
        
        if(event.getType() == 3)
        {
            // The trackball contributes "extra" deltas based on velocity
            float dx;
            float dy;
            
            // This is our current target
            float targetX = targetPageX;
            float maxTargetX = pageCountX - 1;
            float targetY = targetPageY;
            float maxTargetY = pageCountY - 1;
            
            float currentVelocityX = targetPageX - currentPageX;
            float currentVelocityY = targetPageY - currentPageY;
            
            dx = changeForTrackballChange(trackballSpeedX, event.getDX(), currentVelocityX);
            dy = changeForTrackballChange(trackballSpeedY, event.getDY(), currentVelocityY);
            
            if(!horizontalScrolling)
            {
                dx = 0;
            }
            
            if(!verticalScrolling)
            {
                dy = 0;
            }

            // True when the vertical change is the larger one. It picks which axis's change counts
            // toward handling the event.
            boolean wantsVertical = Math.abs(dy) > Math.abs(dx);
            
            float newTargetX;
            float newTargetY;

            // keep the target between the first and the last page
            if (targetX + dx > maxTargetX)
            {
                dx = maxTargetX - targetX;
                newTargetX = maxTargetX;
            }
            else if (targetX + dx < 0)
            {
                dx = -targetX;
                newTargetX = 0;
            }
            else
            {
                newTargetX = targetX + dx;
            }
            
            // keep the target between the first and the last page
            if (targetY + dy > maxTargetY)
            {
                dy = maxTargetY - targetY;
                newTargetY = maxTargetY;
            }
            else if (targetY + dy < 0)
            {
                dy = -targetY;
                newTargetY = 0;
            } 
            else
            {
                newTargetY = targetY + dy;
            }
            
            targetX = newTargetX;
            targetY = newTargetY;
             
            // Targets are set with transition, so the position eases to them rather than jumping.
            setTargetPageX(MathUtilities.round(targetX), true);
            setTargetPageY(MathUtilities.round(targetY), true);
            
            // if we scrolled in the direction we said we were going to, then we handled it
            if(wantsVertical && verticalScrolling)
            {
                // Handled only when the target actually moved after clamping, so a click at the
                // first or last page is left for others.
                handled = dy != 0;
            }
            else if(!wantsVertical && horizontalScrolling)
            {
                handled = dx != 0;
            }
        }
        
        return handled;
    }
    
    /**
     * Click mode: events only record down and the latest location, and update performs the drag on
     * later frames. Always returns true.
     */
    private boolean touchEvent(TouchEvent.Touch touch, TouchEvent event)
    {
        Point location = touch.getLocation();

        switch(event.getType())
        {
            // A first type 0 only marks down, and update then begins the drag. A second type 0
            // while down begins it directly.
            case 0:
                // we care about the *second* touch down event.
                if(down)
                {
                    beginDrag(location.getX(), location.getY());
                }
                else
                {
                    down = true;
                }
                
                break;
            // Records the release point, then falls into case 3 to clear down; update ends the
            // drag at these coordinates.
            case 1:
                touchX = location.getX();
                touchY = location.getY();
                // fall through
            case 3:
                down = false;
                return true;

            case 2:
                break;
                
            default:
                return true;
        }

        touchX = location.getX();
        touchY = location.getY();
        
        return true;
    }
    
    private boolean down;
    private boolean dragging;
    
    /**
     * Follows one touch at a time, compared by identity. Returns true only while scrolling is
     * delayed and either started or forced, which keeps the touch from content underneath.
     */
    public boolean touchEvent(TouchEvent.Touch[] touches, TouchEvent event)
    {
        boolean wasTouched = true;
        
        if(!Director.usingClicks())
        {
            TouchEvent.Touch[] newTouches = event.getTouches();

            boolean ourTouchInNewList = false;
            for(int i = 0; i < newTouches.length; i++)
            {
                if(trackedTouch == newTouches[i])
                {
                    ourTouchInNewList = true;
                    break;
                }
            }
            
            boolean ourTouchInList = false;
            for(int i = 0; i < touches.length; i++)
            {
                if(trackedTouch == touches[i])
                {
                    ourTouchInList = true;
                    break;
                }
            }

            // We only care about touches that started in this control
            if(trackedTouch != null && ourTouchInNewList)
            {
                // Our touch is still in the event but no longer among the touches routed here, so
                // nothing is updated. The touch stays claimed only if scrolling already started.
                if(!ourTouchInList)
                {
                    return delayScrolling && deltaExceeded;
                }
            }
            else
            {
                // With no tracked touch, or one that left the event, adopt the event's first
                // touch.
                trackedTouch = newTouches != null ? newTouches[0] : null;
            }
            
            Point location = trackedTouch.getLocation();
            touchX = location.getX();
            touchY = location.getY();
            
            // ignore... if it's a down, begin dragging.
            switch(event.getType())
            {
                // Type 0 begins the drag at once, and later frames see down and dragging set, so
                // update feeds drag. Types 1 and 3 clear down, so update ends the drag on the next
                // frame.
                case 0:
                    down = true;
                    beginDrag(location.getX(), location.getY());
                    break;
                    
                case 1:
                case 3:
                    down = false;
                    trackedTouch = null;
                    break;
                    
                default:
                    break;
            }
            
            // if in a delayScrolling mode, keep the touch for ourselves; "handling" the scrolls
            if(delayScrolling && (deltaExceeded || forceEventCapture))
            {
                return true;
            }
            else
            {
                return false;     
            }
        }
        else
        {
            wasTouched = touchEvent(touches[0], event);
        }
        
        return wasTouched;
    }
    
    private boolean horizontalScrolling;
    
    
    /**
     * @return the currentPageX
     */
    public float getCurrentPageX()
    {
        return currentPageX;
    }

    /**
     * @return the currentPageY
     */
    public float getCurrentPageY()
    {
        return currentPageY;
    }

    /**
     * @return the targetPageX
     */
    public int getTargetPageX()
    {
        return targetPageX;
    }

    /**
     * @return the targetPageY
     */
    public int getTargetPageY()
    {
        return targetPageY;
    }
    

    public void addScrollable(Scrollable scrollable)
    {
        scrollables.addElement(scrollable);
    }

    public boolean allowsHorizontalScrolling()
    {
        return horizontalScrolling;
    }
    
    public void removeScrollable(Scrollable scrollable)
    {
        scrollables.removeElement(scrollable);
    }

    /**
     * Sets whether the controller will allow the user to scroll horizontally.
     * 
     * @param horizontalScrolling
     *            <code>true</code> if horizontal scrolling is enabled, <code>false</code> otherwise.
     */
    public void setAllowsHorizontalScrolling(boolean horizontalScrolling)
    {
        this.horizontalScrolling = horizontalScrolling;
    }
    
    public boolean allowsVerticalScrolling()
    {
        return verticalScrolling;
    }

    /**
     * @param newX the new horizontal page position
     */
    public void setCurrentPageX(float newX)
    {
        // Shifts startPageX with the position, so a drag in progress continues from the new place
        // instead of jumping back.
        startPageX = newX - currentPageX + startPageX;
        setScrollLocation(newX, currentPageY);
    }

    /**
     * @param newY the new vertical page position
     */
    public void setCurrentPageY(float newY)
    {
        startPageY = newY - currentPageY + startPageY;
        setScrollLocation(currentPageX, newY);
    }
    
    /**
     * Sets whether the controller will allow the user to scroll vertically.
     * 
     * @param verticalScrolling
     *            <code>true</code> if vertical scrolling is enabled, <code>false</code> otherwise.
     */
    public void setAllowsVerticalScrolling(boolean verticalScrolling)
    {
        this.verticalScrolling = verticalScrolling;
    }
    
    public float getTrackballSpeedX()
    {
        return trackballSpeedX;
    }

    public void setTrackballSpeedX(float trackballSpeedX)
    {
        this.trackballSpeedX = trackballSpeedX;
    }

    public float getTrackballSpeedY()
    {
        return trackballSpeedY;
    }

    public void setTrackballSpeedY(float trackballSpeedY)
    {
        this.trackballSpeedY = trackballSpeedY;
    }

    // pageWidth should normally be set to divide the width evenly
    public void setPageWidth(int pageWidth)
    {
        // Minimum and normal paging speeds become half a page and one page per second, in pixels.
        // With real pages, one trackball click moves one page.
        this.pageWidth = pageWidth;
        minScrollSpeedX = pageWidth / 2.0f;
        normalScrollSpeedX = pageWidth;
        if (pageWidth > 1)
            trackballSpeedX = 1;
    }

    public int getPageWidth()
    {
        return pageWidth;
    }
    
    public int getPageCountX()
    {
        return pageCountX;
    }

    public void setPageCountX(int newPageCountX)
    {
        pageCountX = newPageCountX;
    }

    // pageHeight should normally be set to divide the height evenly
    public void setPageHeight(int pageHeight)
    {
        this.pageHeight = pageHeight;
        minScrollSpeedY = pageHeight / 2.0f;
        normalScrollSpeedY = pageHeight;
        if (pageHeight > 1)
            trackballSpeedY = 1;
    }

    public int getPageHeight()
    {
        return pageHeight;
    }
    
    public int getPageCountY()
    {
        return pageCountY;
    }

    public void setPageCountY(int newPageCountY)
    {
        pageCountY = newPageCountY;
    }

    public boolean startedScrolling()
    {
        return delayScrolling && deltaExceeded;
    }

    public boolean getDelaysScrolling()
    {
        return delayScrolling;
    }

    public void setDelaysScrolling(boolean delayScrolling)
    {
        this.delayScrolling = delayScrolling;
    }
    
    /**
     * Per-frame motion without paging. Index 0 is x and 1 is y; this frame's step uses the
     * velocity from before this frame's decay.
     */
    private void coast(float dt)
    {
        // don't use snapping
        float deltaX = 0;
        float deltaY = 0;

        for(int i = 0; i < 2; i++)
        {
            float pageVelocity;
            int pageSize;
            float currentPage;
            int pageCount;
            boolean onSnapBack;
            int targetPage;
            
            if(i==0)
            {
                pageVelocity = scrollVelocityX;
                pageSize = pageWidth;
                currentPage = currentPageX;
                pageCount = pageCountX;
                onSnapBack = onSnapBackX;
                targetPage = targetPageX;
            }
            else
            {
                pageVelocity = scrollVelocityY;
                pageSize = pageHeight;
                currentPage = currentPageY;
                pageCount = pageCountY;
                onSnapBack = onSnapBackY;
                targetPage = targetPageY;
            }
            
            // When snapping back, ease toward targetPage with the same 1 - 0.01^dt fraction as
            // snapToPage.
            float delta;
            
            if(onSnapBack)
            {
                // ease towards the target page
                delta = (targetPage - currentPage) * (float) (1 - MathUtilities.pow(0.01, dt));
            }
            else
            {
                delta = pageVelocity / pageSize * dt;
                
                float amountOutsideRange;
                
                // Outside the content the overshoot is measured in pixels, and the nearest end
                // becomes the target for the later snap-back.
                if (currentPage > pageCount - 1)
                {
                    amountOutsideRange = (currentPage - (pageCount - 1)) * pageSize;
                    targetPage = pageCount - 1;
                }
                else if (currentPage < 0)
                {
                    amountOutsideRange = -currentPage * pageSize;
                    targetPage = 0;
                }
                else
                {
                    amountOutsideRange = 0;
                }
                
                // multiply velocity so that it decays exponentially.
                float decay;
                
                // Velocity halves per second inside the range. Outside, the base shrinks with the
                // overshoot: 10 pixels out gives 0.5 / 41 per second.
                if(amountOutsideRange > 0)
                {
                    // when far out of range, apply much more decay.
                    decay = (float) MathUtilities.pow(0.5 / (1 + 4 * amountOutsideRange), dt);
                }
                else
                {
                    decay = (float) MathUtilities.pow(0.5, dt);
                }

                pageVelocity *= decay;

                // then apply linear decay on top of it
                if(pageVelocity > 0)
                {
                    // Linear decay is 50 px/s per second, plus 50 more per pixel out of range.
                    // Crossing zero stops the motion rather than reversing it; if that happens
                    // outside the range, easing back to the edge begins.
                    pageVelocity -= (LINEAR_DECAY_FACTOR + EXTRA_LINEAR_DECAY_PER_PIXEL_OUT_OF_RANGE * amountOutsideRange) * dt;

                    // if we hit a wall, snap back!
                    if (pageVelocity < 0)
                    {
                        pageVelocity = 0;
                        if (amountOutsideRange > 0)
                        {
                            onSnapBack = true;
                        }
                    }
                }
                else
                {
                    // A velocity of exactly zero takes this branch, so a resting position outside
                    // the range also starts snapping back on the next update.
                    pageVelocity += (LINEAR_DECAY_FACTOR + EXTRA_LINEAR_DECAY_PER_PIXEL_OUT_OF_RANGE * amountOutsideRange) * dt;

                    // if we hit a wall, snap back!
                    if (pageVelocity > 0)
                    {
                        pageVelocity = 0;
                        if (amountOutsideRange > 0)
                        {
                            onSnapBack = true;
                        }
                    }
                }
            }

            if(i == 0)
            {
                scrollVelocityX = pageVelocity;
                onSnapBackX = onSnapBack;
                targetPageX = targetPage;
                deltaX = delta;
            }
            else
            {
                scrollVelocityY = pageVelocity;
                onSnapBackY = onSnapBack;
                targetPageY = targetPage;
                deltaY = delta;
            }
        }
        
        setScrollLocation(currentPageX + deltaX, currentPageY + deltaY);
    }

    private void updatePagingVelocities(boolean horizontal)
    {
        // see if there's a specific place we want to go. Pages are
        // only computed to be on the same, next or previous one.

        // number of fractional pages. i.e. +.5 would be the next page to the right
        float scrollVelocity;
        float pageSize;
        float minScrollSpeed;
        float normalScrollSpeed;
        float currentPage;
        int pageCount;
        int startPageIndex;
        
        if(horizontal)
        {
            scrollVelocity = scrollVelocityX;
            pageSize = pageWidth;
            minScrollSpeed = minScrollSpeedX;
            normalScrollSpeed = normalScrollSpeedX;
            currentPage = this.currentPageX;
            pageCount = pageCountX;
            startPageIndex = startPageIndexX;
        }
        else
        {
            scrollVelocity = scrollVelocityY;
            pageSize = pageHeight;
            minScrollSpeed = minScrollSpeedY;
            normalScrollSpeed = normalScrollSpeedY;
            currentPage = this.currentPageY;
            pageCount = pageCountY;
            startPageIndex = startPageIndexY;
        }
        
        // Velocity in pages per second, capped at half a page either way, so a flick biases the
        // rounding by at most half a page. With pageSize 320 and current 2.2: 0 px/s gives page 2,
        // 100 px/s gives 2.2 + 0.5 + 0.31, which truncates to 3, and 1000 px/s is capped to 0.5
        // and also gives 3.
        float nearestPage = scrollVelocity / pageSize;

        // if they threw the touch, then use that velocity for paging;
        // if they didn't (slow swipe), then use a minimum speed towards the new page
        
        int targetPage;
        
        if(nearestPage > 0.5f)
        {
            nearestPage = 0.5f;
        }
        else if(nearestPage < -0.5f)
        {
            nearestPage = -0.5f;
        }
        
        targetPage = (int) (currentPage + 0.5f + nearestPage);
        
        if (targetPage < 0)
            targetPage = 0;
        else if (targetPage >= pageCount)
            targetPage = pageCount - 1;

        // When the target differs from the page the drag started on, force a velocity toward it. A
        // noise-level release gets one page per second; otherwise it gets at least half a page per
        // second, even if the finger was moving the other way.
        if(targetPage < startPageIndex)
        {
            if(Math.abs(scrollVelocity) < NOISE_SCROLL_SPEED)
            {
                // default to simply moving a page
                scrollVelocity = -normalScrollSpeed;
            }
            else if(scrollVelocity > -minScrollSpeed)
            {
                scrollVelocity = -minScrollSpeed;
            }
        }
        else if(targetPage > startPageIndex)
        {
            if(Math.abs(scrollVelocity) < NOISE_SCROLL_SPEED)
            {
                scrollVelocity = normalScrollSpeed;
            }
            else if(scrollVelocity < minScrollSpeed)
            {
                scrollVelocity = minScrollSpeed;
            }
        }

        // Landing back on the start page eases there instead of coasting.
        boolean onSnapBack = targetPage == startPageIndex;

        if(onSnapBack)
        {
            scrollVelocity = 0;
        }
        
        if(horizontal)
        {
            targetPageX = targetPage;
            this.onSnapBackX = onSnapBack;
            this.scrollVelocityX = scrollVelocity;
        }
        else
        {
            targetPageY = targetPage;
            this.onSnapBackY = onSnapBack;
            this.scrollVelocityY = scrollVelocity;
        }
        
    }

    /**
     * False while the finger is down, even if a snap-back is pending.
     */
    public boolean getSnapToPageX()
    {
        return !dragging && onSnapBackX;
    }
    
    public boolean getSnapToPageY()
    {
        return !dragging && onSnapBackY;
    }
    
    private int touchX, touchY;
    
    /**
     * Drag steps run here once per frame, from the last location the event handlers recorded, so
     * the history gains one sample per frame with dt as its time step.
     */
    public void update(float dt)
    {
        // If the event is still down, go to beginDrag on the first update after the touch goes down
        if(down && !dragging)
        {
            beginDrag(touchX, touchY);
        }
        else if(down && dragging)
        {
            drag(touchX, touchY, dt);
        }
        else if(!down && dragging)
        {
            // we're happy; let go and move on.
            endDrag(touchX, touchY, dt);
        }
        else if(!dragging)
        {
            // scroll to the next snap-point, or coast
            if(pageWidth == 1 && pageHeight == 1)
            {
                // Both spans equal to 1 means no paging, so coast freely; any other span snaps to
                // pages.
                coast(dt);
            }
            else
            {
                snapToPage(dt);
            }
        }
    }

    /**
     * @param x the new horizontal target page
     */
    public void setTargetPageX(int x, boolean transition)
    {
        // Moves startPageIndexX by the same amount as the target, so during a drag the target
        // keeps its offset from the start index.
        int delta = targetPageX - x;
        startPageIndexX -= delta;
        targetPageX = x;
        
        // Without transition the position jumps at once; with it, later updates ease there.
        if(!transition)
        {
            setCurrentPageX(x);
        }
        else
        {
            onSnapBackX = true;
        }
    }
    
    /**
     * @param y the new vertical target page
     */
    public void setTargetPageY(int y, boolean transition)
    {
        int delta = targetPageY - y;
        startPageIndexY -= delta;
        targetPageY = y;
        
        if(!transition)
        {
            setCurrentPageY(y);
        }
        else
        {
            onSnapBackY = true;
        }
    }

}
