package com.welronix.ui.event;

import android.view.MotionEvent;

import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.View;
import com.welronix.util.Point;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A TouchEvent represents a user interacting with the touch screen on the device.
 * 
 * The user can interact with the screen by touching it, moving their finger 
 * around, or lifting their finger. The TouchEvent method getTouches() returns 
 * an array of the active touches on the screen (more than one touch is possible
 * when multitouch is enabled - see TouchEvent.setMultitouchEnabled().) Each 
 * {@link Touch} object in the returned array of touches has a 
 * {@link Touch#getState()} method which returns the current state of the screen
 * touch. See {@link TouchEvent#getType()} for an explanation of these states.
 */
public class TouchEvent extends Event {
	// These match the MotionEvent action constants.
	/**
	 * The user touched the screen.
	 */
	public static final int DOWN = 0;
	/**
	 * The user is no longer touching the screen.
	 */
	public static final int UP = 1;
	/**
	 * The user is still touching the screen, but the location of the touch has changed.
	 */
	public static final int MOVE = 2;
	/**
	 * The device has canceled the screen touches.
	 */
	public static final int CANCEL = 3;
	
	/**
	 * Looked up by reflection so the class still loads when MotionEvent lacks the multi-pointer
	 * methods. They stay null if the lookup fails.
	 */
	private static Method getX, getY, getPointerId, getPointerCount;
	
	/**
	 * These match MotionEvent's pointer action constants. The pointer index occupies bits 8 to 15
	 * of the action.
	 */
	private static final int ACTION_POINTER_DOWN = 5;
	private static final int ACTION_POINTER_UP = 6;
	private static final int ACTION_POINTER_INDEX_SHIFT = 8;
	private static final int ACTION_POINTER_INDEX_MASK  = 0xff00;
	
	private static boolean multitouchEnabled = false;
	/**
	 * A boolean value indicating if the multitouch methods of MotionEvent 
	 * are available on this device. Calling setMultitouchEnabled() has no 
	 * effect if this is false.
	 */
	public static final boolean MULTITOUCH_SUPPORTED;
	
	/**
	 * Pointers beyond this count are dropped with a message.
	 */
	private static final int MAX_MULTI_TOUCHES = 8;
	/**
	 * Shared by all events. A slot counts as free when it is null or its pointerID is negative.
	 */
	private static Touch[] activeTouches;
	
	static {
		try {
			getX = MotionEvent.class.getMethod("getX", Integer.TYPE);
			getY = MotionEvent.class.getMethod("getY", Integer.TYPE);
			getPointerId = MotionEvent.class.getMethod("getPointerId", Integer.TYPE);
			getPointerCount = MotionEvent.class.getMethod("getPointerCount");
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {}
		
		MULTITOUCH_SUPPORTED = (getX != null && getY != null && getPointerId != null && getPointerCount != null);
		if(MULTITOUCH_SUPPORTED) {
			activeTouches = new Touch[MAX_MULTI_TOUCHES];
		} else {
			activeTouches = new Touch[1];
		}
	}

	int type;

	Touch[] touches, changedTouches;

	/**
	 * Gets the list of all touches that are touching the screen at this moment.
	 * 
	 * @return an array of all touches that are still touching the screen.
	 */
	public Touch[] getTouches() {
		return touches;
	}
	
	/**
	 * Gets the list of all touches that are touching the screen and that 
	 * started on the node that was passed in, regardless of where they are 
	 * currently located in the node.
	 * 
	 * NOTE: The node returned may, but is not necessarily, the same node 
	 * that the touch is currently touching. 
	 * 
	 * <i>EXAMPLE 1</i> - A user places their finger on the 
	 * 'Browse' button and then drags their touch from 
	 * the 'Browse' button to the 'Champion' button. The view knows that the 
	 * first touch began (i.e., started) on the 'Browse' button and so it
	 * performs as though the 'Browse' button is still touched. 
	 * 
	 * <i>EXAMPLE 2</i> - A user places their finger on the 'Item 1' 
	 * label in the standard List view and then drags their touch across the 
	 * list items to the 'Item 4' label. Here, just like in <i>EXAMPLE 1</i>, 
	 * the view see that the touch started on 'Item 1' and so it will scroll 
	 * the list as though there is still an active touch on 'Item 1'. 
	 */
	public Touch[] getTouchesForNode(Node node) {
		int touchCount = 0;
		for(int i=0; i<touches.length; i++) {
			if(touches[i].getTouchedNode() == node) touchCount++;
		}
		Touch[] touchesForNode = new Touch[touchCount];
		for(int i=0, z=0; i<touches.length; i++) {
			if(touches[i].getTouchedNode() == node) {
				touchesForNode[z] = touches[i];
				z++;
			}
		}
		return touchesForNode;
	}
	
	/**
	 * Returns an integer representing the types of user interaction that 
	 * occurred. 
	 * 
	 * Will be one of:
	 * <ul><li>DOWN</li><li>UP</li><li>MOVE</li><li>CANCEL</li></ul>
	 */
	public int getType() {
		return type;
	}
	
	private static int getActionIndex(MotionEvent event) {
		// Example: action 0x0106 gives index 1, and the masked action is 6, which is a pointer
		// going up.
		return (event.getAction() & ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT;
	}
	
	private static int getActionMasked(MotionEvent event) {
		return event.getAction() & ~ACTION_POINTER_INDEX_MASK;
	}
	
	private TouchEvent(int type) {
		super(System.currentTimeMillis());
		this.type = type;

		Vector touchVector = new Vector();
		for (int i=0; i<activeTouches.length; i++) {
			// Queues the given state on every live touch, so each one receives exactly one more
			// state to dequeue.
			if (activeTouches[i] != null && !activeTouches[i].finalized) {
				activeTouches[i].queueState(type);
				touchVector.addElement(activeTouches[i]);
			}				
		}
		touches = new Touch[touchVector.size()];
		changedTouches = new Touch[touchVector.size()];
		touchVector.copyInto(touches);
		touchVector.copyInto(changedTouches);
	}

	/**
	 * Creates an event that cancels all active touches, or returns null if
	 * there are none.
	 */
	public static TouchEvent cancelAllTouches() {
		boolean hasTouches = false;
		for(int i=0; i<activeTouches.length; i++) {
			if(activeTouches[i] != null && !activeTouches[i].finalized) {
				hasTouches = true;
				break;
			}
		}
		// Returns null when every slot is empty or finalized.
		return hasTouches ? new TouchEvent(CANCEL) : null;
	}
	
	private TouchEvent(boolean fakeEvent, long time) {
		super(time);
	}
	
	/**
	 * Creates an event with the given time, touches and type which was not
	 * produced by the touch screen.
	 */
	public static TouchEvent createFakeEvent(long time, Touch[] touches, int type) {
		// touches and changedTouches are copies of the given array. No state is queued on these
		// touches.
		TouchEvent event = new TouchEvent(true, time);
		event.type = type;
		Vector touchVector = new Vector();
		for(int i=0; i<touches.length; i++) {
			touchVector.addElement(touches[i]);
		}
		event.touches = new Touch[touchVector.size()];
		event.changedTouches = new Touch[touchVector.size()];
		touchVector.copyInto(event.touches);
		touchVector.copyInto(event.changedTouches);
		return event;
	}
	
	public TouchEvent(MotionEvent evt) {
		super(evt.getEventTime());
		
		int off_x = Director.touchOffsetX(), off_y = Director.touchOffsetY();
		if (MULTITOUCH_SUPPORTED && multitouchEnabled) {
			// Secondary pointer down and up are folded into DOWN and UP.
			type = getActionMasked(evt);
			if (type == ACTION_POINTER_DOWN)
				type = DOWN;
			else if (type == ACTION_POINTER_UP)
				type = UP;
			
			try {
				int touchCount = (Integer) getPointerCount.invoke(evt);
				int i = 0;
				boolean nullTouchFound = false;
				if ( type == UP || type == DOWN ){
					// For DOWN and UP, only the pointer at the action index is processed. For
					// example, index 2 runs the loop once with i = 2, and changedTouches has a
					// single element.
					i = getActionIndex(evt);
					touchCount=i+1;
					changedTouches = new Touch[1];
				} else {
					changedTouches = new Touch[touchCount];
				}
				for (; i < touchCount; i++) {
					Touch touch = null;
					int x = ((Float) getX.invoke(evt, i)).intValue() + off_x;
					int y = ((Float) getY.invoke(evt, i)).intValue() + off_y;
					int pointerID = ((Integer) getPointerId.invoke(evt,i)).intValue();
					// A DOWN for an id already in the table replaces that entry with a new Touch.
					for (int j=0; j<activeTouches.length; j++) {						
						if (activeTouches[j] != null && activeTouches[j].pointerID == pointerID) {
							if (type == DOWN) {
								System.out.println("warning: found stale touch in activeTouches.");
								touch = new Touch(x, y, pointerID);
								activeTouches[j] = touch;
							}
							else
								touch = activeTouches[j];
							break;
						}
					}
					
					// A non-DOWN for an unknown id is skipped and marked for the compaction below.
					if (touch == null) {
						if (type != DOWN) {
							nullTouchFound = true;
							continue;
						}
						touch = new Touch(x, y, pointerID);
						int emptyIndex = -1;
						for (int k = 0; k < activeTouches.length; k++) {
							// queueState sets pointerID to -1 for UP and CANCEL, so a lifting
							// finger's slot can be reused before its UP is dispatched.
							if(activeTouches[k] == null || activeTouches[k].pointerID < 0) {
								emptyIndex = k;
								break;
							}
						}
						
						if (emptyIndex == -1) {
							System.err.println("Too many touches. Either there is a bug in TouchEvent, or you need to increase the value of MAX_MULTI_TOUCHES");
							continue;
						}
						activeTouches[emptyIndex] = touch;
					}
					
					switch (type) {
					case DOWN:
						// already queued..
						break;
					case MOVE:
						touch.queueLocation(x, y);
						break;
					default:
						touch.queueState(type);
					}
					// For MOVE the loop starts at 0, so i is also the slot index in
					// changedTouches.
					if ( type == UP || type == DOWN ) {
						changedTouches[0] = touch;
					} else {
						changedTouches[i] = touch;
					}
				}
				// Removes the null slots left by the skipped pointers.
				if ( nullTouchFound ) {
					int numberOfNonNull = 0;
					for ( int j = 0; j < changedTouches.length; j++ ) {
						if ( changedTouches[j] != null ) {
							numberOfNonNull++;
						}
					}
					Touch[] tempTouches = new Touch[numberOfNonNull];
					int counter = 0;
					for ( int j = 0; j < changedTouches.length; j++ ) {
						if ( changedTouches[j] != null ) {
							tempTouches[counter] = changedTouches[j];
							counter++;
						}
					}
					changedTouches = tempTouches;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Lists every occupied slot, including touches whose UP is queued but not yet
			// dispatched.
			int touchCount = 0;
			for (int j=0; j<activeTouches.length; j++) {
				if (activeTouches[j] != null)
					touchCount++;
			}
			touches = new Touch[touchCount];
			int touchIndex = 0;
			for (int j=0; j<activeTouches.length; j++) {
				if (activeTouches[j] != null) {
					touches[touchIndex] = activeTouches[j];
					touchIndex++;
				}
			}
		} else {
			// Single touch: a DOWN always replaces slot 0 with a new Touch. Other actions with no
			// active touch produce empty arrays.
			type = evt.getAction();
	
			int x = (int)evt.getX() + off_x;
			int y = (int)evt.getY() + off_y;
			
			Touch touch = activeTouches[0];
			
			switch (type) {
			case DOWN:
				touch = new Touch(x, y);
				activeTouches[0] = touch;
				break;
			case MOVE:
				if (touch != null) {
					touch.queueLocation(x, y);
				}
				break;
			default:
				if (touch != null) {
					touch.queueState(type);
				}
				break;
			}
			if (touch != null) { // there may be no active touch
				touches = new Touch[1];
				// touches and changedTouches share one array here.
				changedTouches = touches;
				touches[0] = touch;
			} else {
				touches = new Touch[0];
				changedTouches = touches;
			}
		}
	}
	
	/**
	 * Checks if multitouch is currently enabled for use.
	 */
	public static boolean isMultitouchEnabled() {
		return multitouchEnabled;
	}
	
	public static void setMultitouchEnabled(boolean multitouchEnabled_) {
		multitouchEnabled = multitouchEnabled_;
	}
	
	public boolean dispatch(View view) {
		boolean result = false;
		
		Hashtable finalizingTouches = null;
		// The finalized flag is checked before dequeue. A touch whose UP is dequeued now is still
		// delivered, while touches finalized by an earlier dispatch are left out.
		for(int i=0; i<changedTouches.length; i++) {
			if(changedTouches[i].finalized) {
				if (finalizingTouches == null)
					finalizingTouches = new Hashtable();
				// Used as a set. Touch does not override equals, so entries compare by identity.
				finalizingTouches.put(changedTouches[i], changedTouches[i]);
			}
			// Each dispatch dequeues exactly one state per changed touch, keeping the queues in
			// step with the events.
			changedTouches[i].dequeue();
		}

		Touch[] realTouches = changedTouches;
		if(finalizingTouches != null) {
			int newLength = changedTouches.length - finalizingTouches.size();
			// An event whose changed touches are all finalized is not delivered, and the method
			// returns false.
			if(newLength == 0) {
				// this touch event has finalizing touches only, and is not delivered to the view
				return result;
			}
			
			realTouches = new Touch[newLength];
			for(int i=0, index=0; i<changedTouches.length; i++) {
				if(!finalizingTouches.contains(changedTouches[i])) {
					realTouches[index] = changedTouches[i];
					index++;
				}
			}
		}

		result = view.touchEvent(realTouches, this);
		
		return result;
	}
	
	/**
	 * state, location and previousLocation change only in dequeue. The queue methods fill the
	 * pending states in order.
	 */
	public static class Touch {
		private int state, pointerID;
		private Node touchedNode;
		private Point.Int location, previousLocation;
		private Vector<Point> queuedLocations;
		private Vector<Integer> queuedStates;
		private boolean finalized;
		
		/**
		 * Returns the current screen location of the Touch.
		 */
		public Point getLocation() {
			return location;
		}
		
		/**
		 * Returns the current location of the Touch translated into the
		 * specified view's coordinate system.
		 * @param view the view to use for coordinate system translation
		 * @return the translated location
		 */
		public Point getLocationInView(View view, Point target) {
			return View.convertPoint(view.getScene(), view, location, target);
		}
		
		
		/**
		 * Creates a new Point and returns the current location of the Touch 
		 * translated into the specified view's coordinate system.
		 * 
		 * Note: Calling this creates a new object, and thus may increase time 
		 * spent in garbage collection. If you already have a Point object 
		 * which you do not need beyond your current usage, consider using 
		 * {@link Touch#getLocationInView(View,Point)} instead. 
		 * @param view the view to use for coordinate system translation
		 * @return the translated location
		 */
		public Point getLocationInViewCopy(View view) {
			return getLocationInView(view, new Point.Int(0,0));
		}
		
		/**
		 * Returns the previous screen location of the Touch.
		 */
		public Point getPreviousLocation() {
			return previousLocation;
		}
		
		/**
		 * Returns the previous location of the Touch translated into the
		 * specified view's coordinate system.
		 * @param view the view to use for coordinate system translation
		 * @return the new location
		 */
		public Point getPreviousLocationInView(View view, Point target) {
			// A null target is replaced by a clone of previousLocation, which receives the result.
			if(target == null) target = Point.clone(previousLocation);
			return View.convertPoint(view.getScene(), view, previousLocation, target);
		}
		
		/**
		 * Creates a new Point and returns the previous location of the Touch 
		 * translated into the specified view's coordinate system.
		 * 
		 * Note: Calling this creates a new object, and thus may increase time 
		 * spent in garbage collection. If you already have a Point object 
		 * which you do not need beyond your current usage, consider using 
		 * {@link Touch#getPreviousLocationInView(View,Point)} instead. 
		 * @param view the view to use for coordinate system translation
		 * @return the new location
		 */
		public Point getPreviousLocationInViewCopy(View view) {
			return getPreviousLocationInView(view, new Point.Int(0,0));
		}

		/**
		 * Returns an integer representing the types of user interaction that 
		 * occurred. 
		 * 
		 * Will be one of:
		 * <ul><li>TouchEvent.DOWN</li>
		 * <li>TouchEvent.UP</li>
		 * <li>TouchEvent.MOVE</li>
		 * <li>TouchEvent.CANCEL</li></ul>
		 */
		public int getState() {
			return state;
		}

		/**
		 * Gets the {@link Node} which was touched when this touch was 
		 * first touched.
		 * 
		 * Example: A user places their finger on the 'Browse' button and
		 * then drags their touch from the 'Browse' button to the 'Champion' 
		 * button. The game knows that the button this first touch began 
		 * on was the 'Browse' button.
		 */
		public Node getTouchedNode() {
			return touchedNode;
		}

		/**
		 * Stores the Node which was pressed by this touch.
		 */
		public void setTouchedNode(Node touchedNode) {
			this.touchedNode = touchedNode;
		}

		/**
		 * Overrides the current state of this touch.
		 */
		public void setStateForScrolling(int state) {
			this.state = state;
		}

		/**
		 * Constructs a new Touch at the specified location.
		 */
		public Touch(int x, int y) {
			this.location = new Point.Int(x, y);
			// Remains (0,0) until the first MOVE is dequeued.
			this.previousLocation = new Point.Int(0,0);
			this.queuedLocations = new Vector<Point>();
			this.queuedStates = new Vector<Integer>();
			// DOWN is queued here, so the code that creates a touch does not queue it again.
			queueState(DOWN);
			this.finalized = false;
		}

		/**
		 * Internal use only - Constructs new touch at the specified location with the specified pointer id
		 */
		private Touch(int x, int y, int pId) {
			this(x,y);
			// Touches built with the two-argument constructor keep pointerID 0.
			pointerID = pId;
		}

		/**
		 * Internal use only
		 * 
		 * Removes an event from the queue of events to process 
		 */
		synchronized private void dequeue() {
			// The queue must not be empty, or firstElement throws NoSuchElementException.
			state = queuedStates.firstElement();
			queuedStates.removeElementAt( 0 );

			if (state == MOVE) {
				previousLocation = location;
				
				// A location is queued only together with MOVE, so both queues advance in step.
				location = (Point.Int) queuedLocations.firstElement();
				queuedLocations.removeElementAt( 0 );
			}
			
			else if ( state == CANCEL || state == UP ){
				// Once an UP or CANCEL is dispatched, the touch is finalized and cleared from the
				// shared table.
				finalized = true;
				for ( int i = 0; i < activeTouches.length; i++ ) {
					if ( activeTouches[i] == this ) {
						activeTouches[i] = null;
					}
				}
			}
		}

		/**
		 * Internal use only
		 * 
		 * Queues a new MOVE event together with its location
		 */
		synchronized private void queueLocation(int x, int y) {
			queueState(MOVE);
			queuedLocations.addElement( new Point.Int(x,y) );
		}

		/**
		 * Internal use only
		 * 
		 * Queues up the given event type 
		 */
		synchronized private void queueState(int state) {
			// Clearing the id at queue time frees the slot for a new pointer before dispatch.
			if ( state == UP || state == CANCEL )
				pointerID = -1;
			queuedStates.addElement( state );
		}
	}
}
