/*
 * ScrollView is a View that holds scrollable content and moves itself to negative offsets while
 * its ScrollController calls back setScrollLocation with a position measured in pages, and
 * listeners are told of scroll and page changes. Touch input is either claimed by the controller
 * or routed to subviews, and the touchToSubview table binds each routed touch to one subview until
 * that touch reaches state 1 or 3. Trackball input either moves the focus to the next view or
 * scrolls first and moves the focus once that view is inside the scrolling area. sizeToFit and
 * setContentSize derive page counts from how far the children overflow the superview, and
 * renderChildren skips children outside getVisibleRect. The static scratch objects are shared by
 * every instance, so their contents only hold until the next method that writes them.
 */
package com.welronix.ui.control;

import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.Scene;
import com.welronix.ui.View;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TouchEvent.Touch;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.util.IterableVector;
import com.welronix.util.MathUtilities;
import com.welronix.util.Point;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * The class is its own NodeIterator: handleTrackballEvent passes this to iterateNodes, so
 * iterateNode decides which descendant gets the focus after a scroll.
 */
public class ScrollView extends View implements ScrollController.Scrollable, Node.NodeIterator {
	/**
	 * Shared scratch rect; trackballEvent fills it with the focused view's rect and later unions
	 * it into tempRect2, so no call in between may overwrite it.
	 */
	private static Rect tempRect = new Rect.Int();
	private static Point.Int tempPoint = new Point.Int(0, 0);
	private static Rect tempRect2 = new Rect.Int();

	/**
	 * Created with this view as its Scrollable, so the controller drives setScrollLocation.
	 */
	private ScrollController scrollController;
	
	/**
	 * Set in setFocusedNode: true only when the focus flag is on and the focused node is not this
	 * view.
	 */
	private boolean childHasFocus;
	
	/**
	 * Defaults to true in the constructor, so children outside the visible rect are not rendered
	 * unless this is turned off.
	 */
	private boolean cullRenderingOfOffScreenViews;
	
	/**
	 * Holds Listener and PageListener objects alike; pageChanged filters for PageListener with
	 * instanceof.
	 */
	private IterableVector listeners;
	
	/**
	 * The one rect returned by every getVisibleRect call, so a caller that keeps it sees it change
	 * on the next call.
	 */
	private Rect tmpVisibleRect;
	/**
	 * Created lazily by the first getScrollingRect call and reused afterwards.
	 */
	private Rect scrollRect;
	
	/**
	 * Maps each Touch to the subview it was bound to by touchEvent; entries go when the touch is
	 * in state 1 or 3 at the end of touchEvent, or when the subview is no longer a descendant.
	 */
	private Hashtable touchToSubview;
	
	public ScrollView() {
                scrollController = new ScrollController(this);
                childHasFocus = false;
                cullRenderingOfOffScreenViews = true;
                listeners = new IterableVector();
                tmpVisibleRect = new Rect.Int(0,0,0,0);
                // Being focusable lets findClosest and findFocusableChild fall back to the scroll
                // view itself when no child view qualifies.
                setFocusable(true);
                touchToSubview = new Hashtable();
        }

        /**
         * With clicks the plain View handling applies. Otherwise the touches go first to the
         * scroll controller; if it claims them, the focus moves here and every subview holding a
         * bound touch gets a fake state-3 event. If it does not claim them, they are bound to
         * subviews by hit test and sent on. In the touch branch the result is always true.
         */
        @Override
        public boolean touchEvent(Touch[] touches, TouchEvent event) {
                boolean rv = true;
                if (Director.usingClicks()) {
                        rv = super.touchEvent(touches, event);
                } else {
                        if (scrollController.touchEvent(touches, event)) {
                                // Scrolling takes the focus away from any child so trackball and
                                // focus logic work on the scroll view itself.
                                getScene().setFocusedView(this);
                                // The fake dispatch is only needed when some subview still holds a
                                // touch that the controller has now taken.
                                if (touchToSubview.size() > 0) {
                                        // Touches already sent to a subview are put into state 3 while the scroll
                                        // controller owns them. Their previous states are kept in a Hashtable so
                                        // they can be restored afterwards.
                                        Hashtable prevStates = new Hashtable();
                                        Enumeration touchEnum = touchToSubview.keys();
                                        while (touchEnum.hasMoreElements()) {
                                                Touch t = (Touch) touchEnum.nextElement();
                                                prevStates.put(t, new Integer(t.getState()));
                                                t.setStateForScrolling(3);
                                        }

                                        // One fake event with the original timestamp and type 3 is
                                        // shared by every subview dispatch in this branch.
                                        TouchEvent e = TouchEvent.createFakeEvent(event.getTimestamp(), touches, 3);

                                        // Touches are grouped by their bound view so each subview
                                        // gets one touchEvent call with all of its touches.
                                        Hashtable viewToTouches = new Hashtable();
                                        for (int i = 0; i < touches.length; i++) {
                                                Touch t = touches[i];
                                                // Only touches that already have a binding are
                                                // forwarded; touches no subview holds are left to
                                                // the controller.
                                                View hv = viewForTouch(t);
                                                if (hv != null) {
                                                        Vector touchesOnView = (Vector) viewToTouches.get(hv);
                                                        if (touchesOnView == null) {
                                                                touchesOnView = new Vector();
                                                                viewToTouches.put(hv, touchesOnView);
                                                        }
                                                        touchesOnView.addElement(t);
                                                        // The binding is dropped at once, so later events
                                                        // from these touches no longer reach the subview;
                                                        // the touched node is set to that subview only for
                                                        // the dispatch that follows.
                                                        setViewForTouch(null, t);
                                                        t.setTouchedNode(hv);
                                                }
                                        }

                                        Enumeration viewToTouchesEnum = viewToTouches.keys();
                                        while (viewToTouchesEnum.hasMoreElements()) {
                                                View hv = (View) viewToTouchesEnum.nextElement();
                                                Vector touchesOnView = (Vector) viewToTouches.get(hv);
                                                Touch[] viewTouches = new Touch[touchesOnView.size()];
                                                for (int i = 0; i < viewTouches.length; i++) {
                                                        viewTouches[i] = (Touch) touchesOnView.elementAt(i);
                                                }
                                                hv.touchEvent(viewTouches, e);
                                        }

                                        // Restore all of the states, and the touched nodes.
                                        Enumeration prevStateEnum = prevStates.keys();
                                        while (prevStateEnum.hasMoreElements()) {
                                                Touch t = (Touch) prevStateEnum.nextElement();
                                                t.setStateForScrolling(((Integer) prevStates.get(t)).intValue());
                                                // The touched node goes back to this view, which is
                                                // the node the outer dispatcher handed the touches
                                                // to.
                                                t.setTouchedNode(this);
                                        }
                                }
                        } else {
                                // The scroll controller did not take the touches, so dispatch them to the subviews.

                                // Look through all touches of the event for one already bound to a subview. If that subview
                                // claims it exclusively, remember it as the stopping touch; otherwise remember that
                                // non-exclusive touches are present ("otherTouches").
                                boolean otherTouches = false;
                                Touch stoppingTouch = null;
                                Touch[] eventTouches = event.getTouches();
                                // Both branches break, so only the first touch that has a binding
                                // decides between stoppingTouch and otherTouches.
                                loop: for (int i = 0; i < eventTouches.length; i++) {
                                        View hv = viewForTouch(eventTouches[i]);
                                        if (hv != null) {
                                                if (hv.isExclusiveForTouch(eventTouches[i])) {
                                                        stoppingTouch = eventTouches[i];
                                                        break loop;
                                                } else {
                                                        otherTouches = true;
                                                        break loop;
                                                }
                                        }
                                }

                                // Maps each receiving subview to a Vector of its touches for this
                                // event.
                                Hashtable viewToTouches=new Hashtable();
                                Touch[] viewTouches;

                                for (int i = 0; i < touches.length; i++) {
                                        Touch t = touches[i];
                                        View hv = viewForTouch(t);

                                        // If the view is not null, but not a descendent, we need to clear that and force it to get recreated. This can happen
                                        // when a subview is reparented, among other things.
                                        if (hv != null && !hv.isDescendentOf(this)) {
                                                setViewForTouch(null, t);
                                                hv = null;
                                        }

                                        // A new binding is only made for a touch in state 0; an
                                        // unbound touch in any other state reaches no subview.
                                        if (hv == null && t.getState() == 0) {
                                                // The location is taken in the superview's
                                                // coordinates before the hit test, and tempPoint is
                                                // overwritten on each touch.
                                                Point location = touches[i].getLocationInView(getSuperView(), tempPoint);
                                                hv = super.hitTest(location.getXf(), location.getYf());
                                                // A miss, or a hit on the scroll view itself, leaves
                                                // the touch unbound.
                                                if (hv == null || hv == this) {
                                                        hv = null;
                                                } else if (stoppingTouch == null || stoppingTouch.getTouchedNode() == hv) {
                                                        // We don't want to accept this touch if we already see another one in another view that is going to stop it.
                                                        // But if another one is in the same view and not going to stop it, we do want to accept it.
                                                        boolean exclusive = hv.isExclusiveForTouch(touches[i]);
                                                        // An exclusive touch is only accepted when no non-exclusive touches are present.
                                                        if (exclusive && otherTouches) {
                                                                hv = null;
                                                        } else {
                                                                setViewForTouch(hv, t);
                                                                // Only the first exclusive touch accepted becomes
                                                                // stoppingTouch, so later touches are judged against
                                                                // its view.
                                                                if (exclusive && stoppingTouch == null) {
                                                                        stoppingTouch = touches[i];
                                                                } else if (!exclusive) {
                                                                        otherTouches = true;
                                                                }
                                                        }
                                                } else {
                                                        hv = null;
                                                }
                                        }

                                        // Both touches bound earlier and ones bound just above are
                                        // grouped here.
                                        if (hv != null) {
                                                Vector touchesOnView = (Vector) viewToTouches.get(hv);
                                                if (touchesOnView == null) {
                                                        touchesOnView = new Vector();
                                                        viewToTouches.put(hv, touchesOnView);
                                                }
                                                // Each subview sees itself as the touched node while
                                                // it handles its touches.
                                                t.setTouchedNode(hv);
                                                touchesOnView.addElement(t);
                                        }
                                }

                                // Send it along to each subview
                                Enumeration viewEnum = viewToTouches.keys();
                                while (viewEnum.hasMoreElements()) {
                                        View view = (View) viewEnum.nextElement();
                                        Vector touchesOnView = (Vector) viewToTouches.get(view);
                                        viewTouches = new Touch[touchesOnView.size()];
                                        for (int i = 0; i < viewTouches.length; i++) {
                                                viewTouches[i] = (Touch) touchesOnView.elementAt(i);
                                        }
                                        // Unlike the claimed branch, subviews get the original
                                        // event, with its own state and timestamp.
                                        view.touchEvent(viewTouches, event);
                                }
                                // Every touch points back to this view after dispatch, whether or
                                // not a subview received it.
                                for (int i = 0; i < touches.length; i++) {
                                        touches[i].setTouchedNode(this);
                                }
                        }

                        // We need to clean up the touchToSubview hashtable here, by removing touches in state 1 or 3.
                        Enumeration e = touchToSubview.keys();
                        // Ended touches are gathered first and removed after the enumeration, so
                        // the table is not changed while its keys are being enumerated.
                        Vector endedTouches = null;
                        while (e.hasMoreElements()) {
                                Touch t = (Touch) e.nextElement();
                                int state = t.getState();
                                if (state == 3 || state == 1) {
                                        if (endedTouches == null) {
                                                endedTouches = new Vector();
                                        }
                                        endedTouches.addElement(t);
                                }
                        }
                        if (endedTouches != null) {
                                for (int j = 0; j < endedTouches.size(); j++) {
                                        setViewForTouch(null, (Touch) endedTouches.elementAt(j));
                                }
                        }
                }
                // False can only come from super.touchEvent in click mode.
                return rv;
        }

        /**
         * Reports whether the target page can still move in the trackball's dominant direction; a
         * positive delta means a higher page index. If |dx| equals |dy| the vertical axis decides.
         * Example: dx = 3, dy = -1, target page X 2 of 3 pages: 2 < 2 is false, so it can't
         * scroll.
         */
        private boolean canScrollFromEvent(TrackballEvent event) {
                boolean rv;
                int dx  = event.getDX();
                int dy = event.getDY();
                if (Math.abs(dx) > Math.abs(dy)) {
                        if (dx > 0) {
                                rv = scrollController.getTargetPageX() < scrollController.getPageCountX()-1;
                        } else {
                                rv = scrollController.getTargetPageX() > 0;
                        }
                } else {
                        if (dy > 0) {
                                rv = scrollController.getTargetPageY() < scrollController.getPageCountY()-1;
                        } else {
                                rv = scrollController.getTargetPageY() > 0;
                        }
                }
                return rv;
        }
        
        /**
         * Only events of type 3 run the focus logic, and only while a view other than this one has
         * the focus; every other case falls through to handleTrackballEvent.
         */
        @Override
        public boolean trackballEvent(TrackballEvent event) {
                if (event.getType() == 3) {
                        Scene scene = this.getScene();
                        View views[] = { scene.getFocusedView() };
                        if (views[0] != this) {
                                Rect scrollingRect = getScrollingRect();
                                // The focused view's rect is converted into this view's
                                // coordinates, the same space getScrollingRect uses.
                                View.convertRect(views[0].getSuperView(), this, views[0].getRect(), tempRect);
                                // Make us focused if the current focused node isn't in our current scrolling area.
                                if (!(scrollingRect.doesIntersect(tempRect) || isFocused())) {
                                        scene.setFocusedView(this);
                                }
                                
                                // The next focus is asked of the view that held the focus when the
                                // event arrived, even if the focus was just moved to this view.
                                views[0] = views[0].nextFocus(event);
                                // The next view is handled here when it lies inside this scroll
                                // view, or when no further page exists in that direction;
                                // otherwise the event only scrolls.
                                if (views[0] != null && (views[0].isDescendentOf(this)|| !canScrollFromEvent(event))) {
                                        View.convertRect(views[0].getSuperView(), this, views[0].getRect(), tempRect2);
                                        // tempRect2 becomes the union of the current and next
                                        // focus rects; tempRect2 itself still holds the union at
                                        // 275.
                                        tempRect2.union(tempRect);
                                        Size unionSize = tempRect2.getSize();
                                        // The viewport is the superview, so the union is compared
                                        // against its size, not the content size.
                                        Size mySize = getSuperView().getSize();
                                        
                                        // If both views fit in the viewport together, just move the focus.
                                        if (unionSize.getWidth() <= mySize.getWidth() && unionSize.getHeight() <= mySize.getHeight()) {
                                                scene.setFocusedView(views[0]);
                                                return true;
                                        // Otherwise scroll first, and move the focus once the next view is within the scrolling area.
                                        } else {
                                                boolean rv = handleTrackballEvent(event);
                                                
                                                // If we have really scrolled far enough to view this item then we can move the focus.
                                                if (rv) {
                                                        // Focus only moves when the page size on the
                                                        // trackball's dominant axis is above 1 and the union
                                                        // lies inside the scrolling rect after the scroll.
                                                        boolean inCorrectSV;
                                                        if (Math.abs(event.getDY()) > Math.abs(event.getDX())) {
                                                                inCorrectSV = (scrollController.getPageHeight() > 1);
                                                        } else {
                                                                inCorrectSV = (scrollController.getPageWidth() > 1);
                                                        }
                                                        if (inCorrectSV) {
                                                                if (getScrollingRect().contains(tempRect2)) {
                                                                        scene.setFocusedView(views[0]);
                                                                }
                                                        }
                                                }
                                                return rv;
                                        }
                                } else {
                                        return handleTrackballEvent(event);
                                }
                        }
                }
                return handleTrackballEvent(event);
        }

        /**
         * Scroll the scrollviews content based on the trackball event.
         * @param event the trackball event
         * @return true if event was handled.
         */
        public boolean handleTrackballEvent(TrackballEvent event) {
                // When the event is handled and this view has the focus, the view is moved to the
                // target page's offset just long enough for iterateNodes to judge visibility
                // there. The old position is restored right after, so the controller's scrolling
                // is left as it was. iterateNode focuses the first fully visible focusable
                // descendant it finds.
                boolean rv = scrollController.trackballEvent(event);
                if (rv) {
                        Scene scene = getScene();
                        if (scene.getFocusedView() == this) {
                                int oldX = getX();
                                int oldY = getY();
                                setPosition(-scrollController.getTargetPageX()*scrollController.getPageWidth(), -scrollController.getTargetPageY()*scrollController.getPageHeight());
                                iterateNodes(this);
                                setPosition(oldX, oldY);
                        }
                }
                return rv;
        }

        /**
         * Returns the area covering both the current content position and the position of the target page.
         * @return The scroll rect.
         */
        public Rect getScrollingRect() {
                // The rect spans from the current content position to the target page's position,
                // in this view's coordinates. Example: superview 320 wide, x = -100, target page X
                // 1 of width 320, so desiredX = -320. x - desiredX = 220 gives width 540 starting
                // at 100, covering 100 to 640: the current window 100 to 420 and the target 320 to
                // 640.
                Rect rect = getSuperView().getRect();
                Rect myRect = getRect();
                int x = myRect.getX();
                int y = myRect.getY();
                int xOffset = rect.getWidth();
                int yOffset = rect.getHeight();
                int desiredX = -scrollController.getTargetPageX()*scrollController.getPageWidth();
                if (x - desiredX > 0) {
                        xOffset += x - desiredX;
                } else if (x - desiredX < 0) {
                        // When the target lies to the other side, the rect starts from the
                        // target's offset instead and widens by the same gap.
                        xOffset -= x - desiredX;
                        x = desiredX;
                }
                int desiredY = -scrollController.getTargetPageY()*scrollController.getPageHeight();
                if (y - desiredY > 0) {
                        yOffset += y - desiredY;
                } else if (y - desiredY < 0) {
                        yOffset -= y - desiredY;
                        y = desiredY;
                }
                // The same scrollRect object is returned each time, so it changes on the next
                // call.
                if (scrollRect == null) {
                        scrollRect = new Rect.Int(-x, -y, xOffset, yOffset);
                } else {
                        scrollRect.set(-x, -y, xOffset, yOffset);
                }
                return scrollRect;
        }
        
	@Override
	public void relayout() {
		super.relayout();
		// Sizing after layout keeps the size and page counts in step with the children as they
		// were just laid out.
		sizeToFit();
	}

	/** Plain hit test of the view hierarchy, without the ScrollView's own touch handling. */
	@Override
	public View getTouchDebugView(float x, float y) {
		// Uses View's hit test, not the override below that can return this scroll view for a hit
		// on a child.
		return super.hitTest(x, y);
	}
	
	/** Returns the rectangle, in this view's coordinate system, of the content which is supposed to be visible. */
	public Rect getVisibleRect() {
	    // The rect is the superview's size placed at the negated position. Example: at (0, -480)
	    // in a 320 by 480 superview it is (0, 480, 320, 480).
	    Rect parentRect = getSuperView().getRect();
	    Rect myRect = getRect();
	    
	    tmpVisibleRect.set(-myRect.getX(), -myRect.getY(), parentRect.getWidth(), parentRect.getHeight());
	    
	    return tmpVisibleRect;
	}

	/** With clicks the normal hit test applies; otherwise the ScrollView itself takes any hit inside it. */
	@Override
	public View hitTest(float x, float y) {
                // Without clicks, any hit inside the hierarchy returns the scroll view itself, so
                // touches reach its touchEvent, which routes them to subviews.
                View rv = this;
                if (Director.usingClicks()) {
                        rv = super.hitTest(x, y);
                } else {
                        if (super.hitTest(x, y) == null) {
                                rv = null;
                        }
                }
                return rv;
        }

        /**
         * Determines if the touch is handled exclusively, either by the scroll view itself
         * or by the subview the touch belongs to.
         */
        @Override
        public boolean isExclusiveForTouch(Touch t) {
                if (isExclusiveTouch()) {
                        return true;
                }
                View mine;
                // A touch with no touched node yet is judged by the subview under its location; a
                // touch that already has one is judged by its bound subview, and an unbound touch
                // gives false.
                if (t.getTouchedNode() == null) {
                        t.getLocationInView(getSuperView(), tempPoint);
                        mine = super.hitTest(tempPoint.x, tempPoint.y);
                        // However, if we're hitting self, then we want to assume that we're not exclusive on the touch.
                        if (mine == this) {
                                mine = null;
                        }
                } else {
                        mine = (View) touchToSubview.get(t);
                }
                return mine == null ? false : mine.isExclusiveForTouch(t);
        }

        /**
         * Removes a listener from the ScrollView.
         *
         * @param l Listener to remove.
         */
        public void removeListener(Listener l) {
                // Removes the given object from the listener list.
                listeners.removeElement(l);
        }
        
        /**
         * Adds a listener to the ScrollView.  The object can either be a Listener or a PageListner.
         *
         * @param l Listener to add.
         */
        public void addListener(Listener l) {
                // PageListener extends Listener, so both kinds go through this method.
                listeners.addElement(l);
        }

        /**
         * Find a view closest to the center of the view passed in among the views in this scroll view.
         * <p>
         * Only views entirely within the visible rect are considered. If none is found, the scroll view
         * itself is returned when it can take the focus.
         */
        @Override
        public View findClosest(View v, int dx, int dy, boolean anyDirection) {
                // vCenter is v's center in v's own coordinates; each candidate's center is
                // converted into v's coordinates and measured against it. Since smallest starts at
                // Float.MAX_VALUE and the test is strict, the first qualifying child wins ties.
                View rv = null;
                Point.Float vCenter = new Point.Float(v.getWidth()/2, v.getHeight()/2);
                Vector children = getChildrenNodes();
                int n = children.size();
                float smallest = Float.MAX_VALUE, test;
                Rect bounds = getVisibleRect();
                View tmp;
                for (int i = 0; i < n; i++) {
                        View c = (View)children.elementAt(i);
                        tmp = c.findClosest(v, dx, dy, anyDirection);
                        // First we look to see if the closest view is entirely within our bounds, second we verify that
                        // it's in the right direction. Then we try to find the closest and if it's smaller then the last
                        // we set it to our return value
                        if (tmp != null && bounds.contains(tmp.getRect()) && (anyDirection || isNodeInDirectionOfTestNode(tmp, v, dx, dy))) {
                                tempPoint.set(tmp.getWidth()/2, tmp.getHeight()/2);
                                // tempPoint is both the input and the output of the conversion,
                                // then measured against vCenter.
                                test = View.convertPoint(tmp, v, tempPoint, tempPoint).distance(vCenter);
                                if (test < smallest) {
                                        smallest = test;
                                        rv = tmp;
                                }
                        }
                }
                
                // Check to see if we are a possible view to get the focus.
                if (rv == null && isFocusable() && isInteractionEnabled()) {
                        rv = this;
                }
                return rv;
        }

        @Override
        public View findFocusableChild() {
                // Returns the first child result, in child order, that lies wholly inside the
                // visible rect, else this view if focusable, else null; disabled interaction gives
                // null at once.
                View rv = this;
                if (!isInteractionEnabled()) {
                        return null;
                }
                Vector children = getChildrenNodes();
                int n = children.size();
                View tmp;
                Rect bounds = getVisibleRect();
                for (int i = 0; i < n; i++) {
                        View c = (View)children.elementAt(i);
                        tmp = c.findFocusableChild();
                        if (tmp != null && bounds.contains(tmp.getRect())) {
                                rv = tmp;
                                break;
                        }
                }
                
                if (rv == this && !isFocusable()) {
                        rv = null;
                }
                return rv;
        }

        /** Iterate over the nodes below the scroll view to find one that the Scene should focus.
         * Returns SKIP_CHILDREN to skip a node's children, STOP once a view was focused, and CONTINUE to go on.
         */
        @Override
        public int iterateNode(Node n) {
                // Views that don't touch the visible rect are skipped with their subtrees, and
                // non-View nodes skip their children. Views that are partly visible or not
                // focusable let the walk go into their children.
                int rv = CONTINUE;
                if (n != this) {
                        if (!(n instanceof View)) {
                                rv = SKIP_CHILDREN;
                        } else {
                                View v = (View)n;
                                // The child's rect is built from its superview-relative origin and
                                // size, then converted into this view's coordinates to compare
                                // with getVisibleRect.
                                tempRect.set(v.getRectX(), v.getRectY(), v.getWidth(), v.getHeight());
                                Rect childRect = View.convertRect(v.getSuperView(), this, tempRect, tempRect);
                                Rect bounds = getVisibleRect();
                                if (!bounds.doesIntersect(childRect)) {
                                        rv = SKIP_CHILDREN;
                                } else if (!v.isFocusable() || !bounds.contains(childRect)) {
                                        // If the view isn't focusable or isn't entirely visable, we need to keep looking.
                                } else {
                                        getScene().setFocusedView(v);
                                        rv = STOP;
                                }
                        }
                }
                return rv;
        }

        /**
         * Scroll to the rect specified.
         */
        public void scrollToRect(Rect rect) {
                // Animates by default.
                scrollToRect(rect, true);
        }

        /**
         * getVisibleRect is derived from this view's position, so it is re-read after each page
         * change. Bottom is handled before top and right before left, so when the rect is larger
         * than the view its top or left edge decides.
         */
        public void scrollToRect(Rect rect, boolean animate) {
                Rect visibleRect = getVisibleRect();
                
                if (visibleRect.bottomEdge() < rect.bottomEdge()) {
                        // Rounds to the nearest page. Example: page and visible height 480, rect
                        // bottom 1200: (1200 - 480 + 240 + 1) / 480 = 2, which shows 960 to 1440.
                        int newPageY = (rect.bottomEdge() - visibleRect.getHeight() + scrollController.getPageHeight()/2 + 1) / scrollController.getPageHeight();
                        scrollController.setTargetPageY(newPageY, animate);
                        visibleRect = getVisibleRect();
                }
                
                // If our current rect's top is located behind the point we would like the top of the rect to be, then set the page to the closest page towards the
                // top.
                if (visibleRect.getY() > rect.getY()) {
                        // Example: page height 480, rect top 700: (700 + 240) / 480 = 1, so the
                        // view shows 480 to 960.
                        int newPageY = (rect.getY()+scrollController.getPageHeight()/2)/scrollController.getPageHeight();
                        scrollController.setTargetPageY(newPageY, animate);
                        visibleRect = getVisibleRect();
                }
                
                if (visibleRect.rightEdge() < rect.rightEdge()) {
                        int newPageX = (rect.rightEdge() - visibleRect.getWidth() + scrollController.getPageWidth()/2 + 1) / scrollController.getPageWidth();
                        scrollController.setTargetPageX(newPageX, animate);
                        visibleRect = getVisibleRect();
                }

                if (visibleRect.getX() > rect.getX()) {
                        int newPageX = (rect.getX()+scrollController.getPageWidth()/2)/scrollController.getPageWidth();
                        scrollController.setTargetPageX(newPageX, animate);
                }
        }
        
        @Override
        protected boolean needsUpdates() {
                // Always true, so update runs every frame and keeps the controller animating.
                return true;
        }

        @Override
        public void update(float dt) {
                // The controller advances first, so startedScrolling reflects this frame.
                scrollController.update(dt);
                if (scrollController.startedScrolling()) {
                        Scene currentScene = getScene();
                        // The scene can be null while the view isn't attached to one.
                        if (currentScene != null) {
                                currentScene.setFocusedView(this);
                        }
                }
                super.update(dt);
        }

        public void scrollToPage(int x, int y, boolean animate) {
                // Both targets are set with the same animate flag.
                scrollController.setTargetPageX(x, animate);
                scrollController.setTargetPageY(y, animate);
        }

        public int getCurrentPageX() {
                return scrollController.getCurrentPageIndexX();
        }

        public int getCurrentPageY() {
                return scrollController.getCurrentPageIndexY();
        }

        public int getPageCountX() {
                return scrollController.getPageCountX();
        }

        public int getPageCountY() {
                return scrollController.getPageCountY();
        }

        public int getPageHeight() {
                return scrollController.getPageHeight();
        }

        public int getPageWidth() {
                return scrollController.getPageWidth();
        }

        public ScrollController getScrollController() {
                return scrollController;
        }

        public void setPageCountX(int xPages) {
                // Scrolling on an axis is allowed only with more than one page.
                scrollController.setAllowsHorizontalScrolling(xPages > 1);
                scrollController.setPageCountX(xPages);
        }

        public void setPageCountY(int yPages) {
                scrollController.setAllowsVerticalScrolling(yPages > 1);
                scrollController.setPageCountY(yPages);
        }

        public void setPageHeight(int height) {
                scrollController.setPageHeight(height);
        }

        public void setPageWidth(int width) {
                scrollController.setPageWidth(width);
        }

        @Override
        public void setScrollLocation(float x, float y) {
                // x and y arrive in page units; multiplying by the page size and negating gives
                // the pixel position. Example: page width 320, x = 1.5 gives newX = -480.
                int pageWidth = scrollController.getPageWidth();
                int pageHeight = scrollController.getPageHeight();
                int newX = -MathUtilities.round(pageWidth * x);
                int newY = -MathUtilities.round(pageHeight * y);
                if (getX() != newX || getY() != newY) {
                        // An axis whose page size is 1 never reports page changes; if both are 1
                        // no page events are sent.
                        if (pageWidth != 1 || pageHeight != 1) {
                                int halfWidth = pageWidth / 2;
                                int halfHeight = pageHeight / 2;
                                // Report a page change when the position crosses a half-page boundary.
                                if (pageWidth != 1 && (getX() - halfWidth) / pageWidth != (newX - halfWidth) / pageWidth
                                                || pageHeight != 1 && (getY() - halfHeight) / pageHeight != (newY - halfHeight) / pageHeight) {
                                        pageChanged(-(newX - halfWidth) / pageWidth, -(newY - halfHeight) / pageHeight);
                                }
                        }
                        // The position is applied before listeners are told, so they read the new
                        // position.
                        setPosition(newX, newY);
                        scrolled(x, y);
                }
        }

        /**
         * Listeners receive the location in page units, the same values passed to
         * setScrollLocation.
         */
        protected void scrolled(float x, float y) {
                Listener l;
                IterableVector.Enumerator listenerEnum = listeners.objectEnumerator();
                while (listenerEnum.hasMoreElements()) {
                        l = (Listener)listenerEnum.nextElement();
                        l.setScrollLocation(scrollController, x, y);
                }
                // Closes the enumeration begun by objectEnumerator, after every listener has been
                // called.
                listenerEnum.finishEnumeration();
        }

        /**
         * Only listeners that are PageListener objects receive page indices; plain Listener
         * objects are passed over.
         */
        protected void pageChanged(int page_x, int page_y) {
                PageListener pl;
                IterableVector.Enumerator listenerEnum = listeners.objectEnumerator();
                while (listenerEnum.hasMoreElements()) {
                        Object o = listenerEnum.nextElement();
                        if (o instanceof PageListener) {
                                pl = (PageListener)o;
                                pl.setPage(scrollController, page_x, page_y);
                        }
                }
                listenerEnum.finishEnumeration();
        }
        
        @Override
        public void sizeToFit() {
                // Only visible children count toward the union, and the result becomes both the
                // view size and the content size.
                Rect outerBounds = new Rect.Int(0,0,0,0);
                Vector children = getChildrenNodes();
                View child;
                for (int i = 0, n = children.size(); i < n; i++) {
                        child = (View)children.elementAt(i);
                        if (child.isVisible()) {
                                outerBounds.union(child.getRect());
                        }
                }
                Size size = outerBounds.getSize();
                setSize(size);
                setContentSize(size);
        }

        public void setContentSize(Size size) {
                // dx and dy are how far the content overflows the superview; zero or less turns
                // scrolling off on that axis and resets it to page 0.
                Rect scrollBounds = getSuperView().getRect();
                
                int dx = size.getWidth() - scrollBounds.getWidth();
                int dy = size.getHeight() - scrollBounds.getHeight();
                
                if (dy <= 0) {
                        scrollController.setAllowsVerticalScrolling(false);
                        scrollController.setTargetPageY(0, false);
                } else {
                        // With a page height of 1, dy = 920 gives 921 pages, indices 0 to 920
                        // matching each pixel offset.
                        scrollController.setPageCountY((dy+1)/scrollController.getPageHeight());
                        scrollController.setAllowsVerticalScrolling(true);
                        // If the content shrank below the current target page, the target is
                        // clamped to the last page without animation.
                        if (scrollController.getTargetPageY() >= scrollController.getPageCountY()) {
                                scrollController.setTargetPageY(scrollController.getPageCountY()-1, false);
                        }
                }
                
                if (dx <= 0) {
                        scrollController.setAllowsHorizontalScrolling(false);
                        scrollController.setTargetPageX(0, false);
                } else {
                        scrollController.setPageCountX((dx+1)/scrollController.getPageWidth());
                        scrollController.setAllowsHorizontalScrolling(true);
                        if (scrollController.getTargetPageX() >= scrollController.getPageCountX()) {
                                scrollController.setTargetPageX(scrollController.getPageCountX()-1, false);
                        }
                }
        }
        
        @Override
        protected void renderChildren(GL10 gl) {
                // Only direct children are tested against the visible rect, using their own x, y
                // and size; descendants inside a drawn child are left to that child's render.
                if (cullRenderingOfOffScreenViews) {
                        Rect visibleRect = getVisibleRect();
                        
                        Vector children = getChildrenNodes();
                        for (int i = 0, n = children.size(); i < n; i++) {
                                View child = (View) children.elementAt(i);
                                if (visibleRect.doesIntersect(child.getX(), child.getY(), child.getWidth(), child.getHeight())) {
                                        child.render(gl);
                                }
                        }
                } else {
                        super.renderChildren(gl);
                }
        }
        
        /**
         * @return the cullRenderingOfOffScreenViews
         */
        public boolean getCullsRenderingOfOffScreenViews() {
                // Returns the flag that renderChildren checks.
                return cullRenderingOfOffScreenViews;
        }
        
        /**
         * @param cullRenderingOfOffScreenViews the cullRenderingOfOffScreenViews to set
         */
        public void setCullsRenderingOfOffScreenViews(
                        boolean cullRenderingOfOffScreenViews) {
                // Takes effect on the next renderChildren call.
                this.cullRenderingOfOffScreenViews = cullRenderingOfOffScreenViews;
        }
        
        @Override
        protected void setFocusedNode(Node node, boolean focusFlag) {
                // Computed before the superclass call, so the flag reflects this call's node.
                childHasFocus = focusFlag && node != this;
                
                super.setFocusedNode(node, focusFlag);
                
                // A child view that gets the focus is converted into this view's coordinates and
                // scrolled into view with animation; focusing the scroll view itself doesn't
                // scroll.
                if (childHasFocus && node instanceof View) {
                        View child = (View)node;
                        tempRect.set(child.getRectX(), child.getRectY(), child.getWidth(), child.getHeight());
                        View.convertRect(child.getSuperView(), this, tempRect, tempRect);
                        scrollToRect(tempRect);
                }
        }
        
        /**
         * Called from pageChanged with the page indices, in addition to the scroll location it
         * gets as a Listener.
         */
        public interface PageListener extends Listener {
                void setPage(ScrollController scroller, int page_x, int page_y);
        }
        
        /**
         * Called from scrolled with the scroll position in page units.
         */
        public interface Listener  {
                void setScrollLocation(ScrollController scroller, float x, float y);
        }
        
        /**
         * A null view removes the touch's binding instead of storing null.
         */
        private void setViewForTouch(View view, Touch t) {
                if (view != null) {
                        touchToSubview.put(t, view);
                } else {
                        touchToSubview.remove(t);
                }
        }
        
        /**
         * Returns null for a touch with no binding.
         */
        private View viewForTouch(Touch t) {
                return (View) touchToSubview.get(t);
        }
}
