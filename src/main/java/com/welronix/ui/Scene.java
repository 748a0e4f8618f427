package com.welronix.ui;

import com.welronix.system.AnchorAlignment;
import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.ui.node.Sprite;
import com.welronix.ui.scene.SceneDelegate;
import com.welronix.util.IterableVector;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/** A view that represents the root of a hierarchy of views shown by a {@link Director}. The root view is not as simple as
 * you probably would expect: any event that is unhandled is passed to scene delegates and then passed to the focused view
 * (if there is one) and then, if it is still unhandled, it is passed to the delegates a second time with a different
 * selector. Additionally, touch events are sent to the appropriate view based on hit testing the coordinates of the touch.
 * 
 */
public class Scene extends View {
	private static final int MAX_TOUCHES = 20;
	private final static Vector vectorPool[] = new Vector[MAX_TOUCHES / 2];
	private static int vectorPoolCount = 0;

	private IterableVector delegates = new IterableVector();
	private View focusedView;

	private Point.Int tempPoint = new Point.Int(0, 0);
	protected int clearBits = GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT;

	protected int backgroundImageAnchor;
	protected String backgroundImageName;
	protected final String style;
	protected Point backgroundImageOffset;
	private Sprite bgSprite;

	protected void becomeKey() {

	}

	/** Adds a scene delegate. The scene will ask delegates for certain actions, like scene deactivation and forwarding
	 * events.
	 * 
	 * @param delegate the delegate to add. It will be called in the reverse of the order that it was added (that is, the
	 *            last delegate to be added will be called first for events) */
	public void addDelegate(SceneDelegate delegate) {
		delegates.addElement(delegate);
	}

	/** Removes a scene delegate. If this delegate is added multiple times, it will only be removed once.
	 * 
	 * @param delegate the delegate to remove
	 * @return true if a delegate was actually removed, false otherwise */
	public boolean removeDelegate(SceneDelegate delegate) {
		return delegates.removeElement(delegate);
	}

	/** Swaps one delegate for another delegate. This can be used to swap one delegate for two others such as by adding a
	 * second delegate after the first, and then immediately calling this method.
	 * 
	 * @param oldDelegate the delegate to replace
	 * @param newDelegate the delegate to put in oldDelegate's place
	 * @return true if oldDelegate was removed, false if it was not found in the scene */
	public boolean swapDelegate(SceneDelegate oldDelegate, SceneDelegate newDelegate) {
		int index = delegates.indexOf(oldDelegate);
		if (index == -1) // oldDelegate was not found in the array
			return false;
		else {
			delegates.setElementAt(newDelegate, index);
			return true;
		}
	}

	/** @return the delegates of this scene. Modifying this vector is not recommended */
	public Vector getDelegates() {
		return delegates;
	}

	/** Brings the specified delegate to the end of the delegate list, so that it will be called first for events. */
	public void bringDelegateToTop(SceneDelegate delegate) {
		if (delegates.removeElement(delegate)) {
			delegates.addElement(delegate);
		}
	}

	/** Puts the specified delegate at the beginning of the delegate list, so that it will be called last for events. */
	public void sendDelegateToBottom(SceneDelegate delegate) {
		if (delegates.removeElement(delegate)) {
			delegates.insertElementAt(delegate, 0);
		}
	}

	/** @return the current focused view in this scene. Will return null if no view is currently focused. */
	public View getFocusedView() {
		return focusedView;
	}

	/** Marks the view as focused or not */
	public boolean setFocusedView(View view) {
		if (view != focusedView // the view is not already the focused view
				&& (view == null || view.isFocusable()) // the view can be focusable (if it's not null)
				&& (view == null || view.canAcceptFocus()) // The view can accept focus (or it is null)
				&& (focusedView == null || focusedView.canResignFocus())) // The view currently in focus can release focus
		{
			View previouslyFocused = focusedView;
			focusedView = view;

			if (previouslyFocused != null) previouslyFocused.setFocusedInternal(false);
			if (focusedView != null) focusedView.setFocusedInternal(true);

			return true;
		}

		return false;
	}

	/** Moves the specified view to the back (first rendered) of this view. For this to work, the view must be an immediate
	 * child of this view
	 * 
	 * @param view the view to be sent to be back
	 * @return true if the view was actually sent to the back */
	public boolean sendChildToBack(View view) {
		int index;
		if (children != null && (index = children.indexOf(view)) > 0) {
			children.removeElementAt(index);
			if (bgSprite != null) {
				children.insertElementAt(view, 1);
			} else {
				children.insertElementAt(view, 0);
			}
			return true;
		}

		return false;
	}

	private static Vector getNewVector() {
		if (vectorPoolCount > 0) {
			vectorPoolCount--;
			Vector returnValue = vectorPool[vectorPoolCount];
			vectorPool[vectorPoolCount] = null;
			return returnValue;
		}

		return new Vector();
	}

	private static void recycleVector(Vector v) {
		if (vectorPool.length > vectorPoolCount) {
			v.removeAllElements();
			vectorPool[vectorPoolCount] = v;
			vectorPoolCount++;
		}
	}

	private static final Hashtable touchesToSend = new Hashtable();

	private void queueTouch(Hashtable h, TouchEvent.Touch touch, View view) {
		Vector v = (Vector) h.get(view);
		if (v == null) {
			v = getNewVector();
			h.put(view, v);
		}
		v.addElement(touch);
	}

	private Vector sendTouches(Hashtable h, TouchEvent event) {
		Enumeration e = h.keys();
		Vector unhandledTouches = null;

		while (e.hasMoreElements()) {
			View view = (View) e.nextElement();
			Vector v = (Vector) h.get(view);
			TouchEvent.Touch[] touches = new TouchEvent.Touch[v.size()];
			v.copyInto(touches);
			recycleVector(v);

			if (!view.touchEvent(touches, event)) {
				if (unhandledTouches == null) unhandledTouches = new Vector();

				for (int i = 0; i < touches.length; i++)
					unhandledTouches.addElement(touches[i]);
			}
		}

		return unhandledTouches;
	}

	protected boolean shouldProcessTouchEvent(TouchEvent.Touch touches[], TouchEvent event) {
		if (event.getType() == 1) {
			for (int i = 0; i < touches.length; i++) {
				if (touches[i].getTouchedNode() != null) return true;
			}
		}
		return isInteractionEnabled();
	}

	protected void processRemovedTouchedNodes(TouchEvent.Touch[] touches, TouchEvent event) {
		for (int i = 0; i < touches.length; i++) {
			Node touchedNode = touches[i].getTouchedNode();
			if (touchedNode != null && !touchedNode.isDescendentOf(this)) {
				View touchedView = (View) touchedNode;
				if (touchedView == focusedView || touchedView.isFocused()) {
					touchedView.setFocusedInternal(false);
					focusedView = null;
				}
				touches[i].setTouchedNode(null);
			}
		}
	}

	public boolean touchEvent(TouchEvent.Touch[] touches, TouchEvent event) {
		if (!shouldProcessTouchEvent(touches, event)) return false;

		if (super.touchEvent(touches, event)) return true;

		if (delegateTouchEvent(touches, event)) return true;

		processRemovedTouchedNodes(touches, event);

		int type = event.getType();
		int offsetX = getX() - (int) (getAnchorPoint().getXf() * getWidth());
		int offsetY = getY() - (int) (getAnchorPoint().getYf() * getHeight());
		Vector unhandledTouches = null;

		// Do an initial pass over the event's touches: the first one already tracked by a view decides whether that view
		// holds it exclusively or not.
		TouchEvent.Touch exclusiveSessionTouch = null;
		boolean receivedNonExclusiveTouch = false;
		{
			TouchEvent.Touch[] ets = event.getTouches();
			for (int i = 0; i < ets.length; i++) {
				View touchedNode = (View) ets[i].getTouchedNode();
				if (touchedNode != null) {
					if (touchedNode.isExclusiveForTouch(ets[i]))
						exclusiveSessionTouch = ets[i];
					else
						receivedNonExclusiveTouch = true;
					break;
				}
			}
		}

		for (int i = 0; i < touches.length; i++) {
			View touchedView = (View) touches[i].getTouchedNode();

			if (type != 0 && touchedView != null) {
				// This touch is already tracked by a view, so just queue it up
				queueTouch(touchesToSend, touches[i], touchedView);
				continue;
			}

			if (type != 1 && type != 3) {
				Point p = touches[i].getLocation();
				View view = hitTest(p.getX() - offsetX, p.getY() - offsetY);
				if (view != null && view != this && (exclusiveSessionTouch == null || exclusiveSessionTouch.getTouchedNode() == view)) {
					boolean isExclusive = view.isExclusiveForTouch(touches[i]);
					if (!isExclusive || !receivedNonExclusiveTouch) {
						touches[i].setTouchedNode(view);
						queueTouch(touchesToSend, touches[i], view);
						if (isExclusive && exclusiveSessionTouch == null)
							exclusiveSessionTouch = touches[i];
						else if (!isExclusive) receivedNonExclusiveTouch = true;
						continue;
					}
				}
			}

			if (unhandledTouches == null) unhandledTouches = new Vector();

			unhandledTouches.addElement(touches[i]);
		}

		// Ok, send off ALL the queued touches and see which ones come back as unhandled
		Vector queuedUnhandledTouches = sendTouches(touchesToSend, event);
		touchesToSend.clear();

		if (unhandledTouches == null)
			unhandledTouches = queuedUnhandledTouches;
		else if (queuedUnhandledTouches != null) {
			for (int i = 0, count = queuedUnhandledTouches.size(); i < count; i++)
				unhandledTouches.addElement(queuedUnhandledTouches.elementAt(i));
		}

		if (unhandledTouches == null) return true;

		TouchEvent.Touch[] unhandledTouchesArray = new TouchEvent.Touch[unhandledTouches.size()];
		unhandledTouches.copyInto(unhandledTouchesArray);

		if (delegateUnhandledTouchEvent(unhandledTouchesArray, event)) return true;

		return unhandledTouchesArray.length < touches.length;
	}

	private boolean delegateTouchEvent(TouchEvent.Touch[] touches, TouchEvent event) {
		IterableVector.Enumerator sceneDelegates = delegates.reverseObjectEnumerator();

		while (sceneDelegates.hasMoreElements()) {
			SceneDelegate sceneDelegate = (SceneDelegate) sceneDelegates.nextElement();

			if (sceneDelegate.touchEvent(this, touches, event)) {
				sceneDelegates.finishEnumeration();
				return true;
			}
		}

		sceneDelegates.finishEnumeration();
		return false;
	}

	private boolean delegateUnhandledTouchEvent(TouchEvent.Touch[] touches, TouchEvent event) {
		IterableVector.Enumerator sceneDelegates = delegates.reverseObjectEnumerator();

		while (sceneDelegates.hasMoreElements()) {
			SceneDelegate sceneDelegate = (SceneDelegate) sceneDelegates.nextElement();

			if (sceneDelegate.unhandledTouchEvent(this, touches, event)) {
				sceneDelegates.finishEnumeration();
				return true;
			}
		}

		sceneDelegates.finishEnumeration();
		return false;
	}

	private boolean sendUnhandledTrackballEvent(TrackballEvent event) {
		IterableVector.Enumerator sceneDelegates = delegates.reverseObjectEnumerator();

		while (sceneDelegates.hasMoreElements()) {
			SceneDelegate sceneDelegate = (SceneDelegate) sceneDelegates.nextElement();

			if (sceneDelegate.unhandledTrackballEvent(this, event)) {
				sceneDelegates.finishEnumeration();
				return true;
			}
		}

		sceneDelegates.finishEnumeration();
		return false;
	}

	public boolean trackballEvent(TrackballEvent event) {
		if (!isInteractionEnabled() && !(event.getType() == 2 && focusedView != null)) return false;

		if (super.trackballEvent(event)) return true;

		// Look for a delegate that wants to handle this event
		IterableVector.Enumerator sceneDelegates = delegates.reverseObjectEnumerator();

		while (sceneDelegates.hasMoreElements()) {
			SceneDelegate sceneDelegate = (SceneDelegate) sceneDelegates.nextElement();

			if (sceneDelegate.trackballEvent(this, event)) {
				sceneDelegates.finishEnumeration();
				return true;
			}
		}

		sceneDelegates.finishEnumeration();

		if (focusedView != null && !focusedView.isDescendentOf(this)) setFocusedView(null);

		View view = focusedView;

		while (view != null && view != this) {
			if (view.isInteractionEnabled() && view.trackballEvent(event)) return true;

			view = view.getSuperView();
		}

		boolean handled = false;
		if (focusedView == null) {
			view = findFocusableChild();
			if (view != null) {
				Point p = View.convertPoint(view, Scene.this, Point.POINT_ZERO, tempPoint);
				Rect r = Rect.clone(view.getRect());
				r.setPosition(p);

				if (getRect().doesIntersect(r)) {
					setFocusedView(view);
					handled = true;
				}
			}
		} else {
			if (event.getType() == 3) {
				view = focusedView.nextFocus(event);
				if (view != null && view.isInteractionEnabled() && view.isDescendentOf(this)) {
					setFocusedView(view);
					handled = true;
				}
			}
		}

		return handled || sendUnhandledTrackballEvent(event);
	}

	public boolean keyEvent(KeyEvent event) {
		if (!isInteractionEnabled()) return false;

		if (super.keyEvent(event)) return true;

		// Look for a delegate that wants to handle this event
		IterableVector.Enumerator sceneDelegates = delegates.reverseObjectEnumerator();

		while (sceneDelegates.hasMoreElements()) {
			SceneDelegate sceneDelegate = (SceneDelegate) sceneDelegates.nextElement();

			if (sceneDelegate.keyEvent(this, event)) {
				sceneDelegates.finishEnumeration();
				return true;
			}
		}

		sceneDelegates.finishEnumeration();

		View view = focusedView;

		while (view != null && view != this) {
			if (view.isInteractionEnabled() && view.keyEvent(event)) return true;

			view = view.getSuperView();
		}

		sceneDelegates = delegates.reverseObjectEnumerator();

		while (sceneDelegates.hasMoreElements()) {
			SceneDelegate sceneDelegate = (SceneDelegate) sceneDelegates.nextElement();

			if (sceneDelegate.unhandledKeyEvent(this, event)) {
				sceneDelegates.finishEnumeration();
				return true;
			}
		}

		sceneDelegates.finishEnumeration();

		if (event.getCharacter() == '\u0004')
			return popScene();
		else if (event.getCharacter() == '\n') {
			// Treat enter as a trackball click (press followed by release)
			boolean handled = trackballEvent(new TrackballEvent(1, event.getTimestamp(), 16384, 0, 0));
			handled |= trackballEvent(new TrackballEvent(2, event.getTimestamp(), 16384, 0, 0));
			return handled;
		}

		return false;
	}

	protected boolean popScene() {
		Director.popScene();
		return true;
	}

	protected void update(float dt) {
		IterableVector.Enumerator enumerator = delegates.objectEnumerator();

		while (enumerator.hasMoreElements())
			((SceneDelegate) enumerator.nextElement()).update(this, dt);

		enumerator.finishEnumeration();

		updateChildren(dt);
		updateActions(dt);
	}

	public void setRect(Rect r) {
		setClippingEnabled(r.getX() != 0 || r.getY() != 0); // clipping is only enabled when the view is moved from the origin
		super.setRect(r);
	}

	public void setRect(int x, int y, int width, int height) {
		setClippingEnabled(x != 0 || y != 0); // clipping is only enabled when the view is moved from the origin
		super.setRect(x, y, width, height);
	}

	public void setRect(float x, float y, float width, float height) {
		setClippingEnabled(x != 0 || y != 0); // clipping is only enabled when the view is moved from the origin
		super.setRect(x, y, width, height);
	}

	public void render(GL10 gl) {
		nextUID = -1;
		super.render(gl);
	}

	public void doRender(GL10 gl) {
		// background clearing
		if ((clearBits & GL10.GL_COLOR_BUFFER_BIT) != 0) {
			RGBAColor clearColor = getBackgroundColor();

			gl.glClearColor(clearColor.getRed(), clearColor.getGreen(), clearColor.getBlue(), 0);
		}

		if (clearBits != 0) gl.glClear(clearBits);

		super.doRender(gl);

	}

	public RGBAColor getBackgroundColor() {
		RGBAColor color = super.getBackgroundColor();
		return (color == null ? RGBAColor.getBlackColor() : color);
	}

	public void relayout() {

		super.relayout();
	}

	protected void resignKey() {
		setFocusedView(null);
	}

	protected void layout() {
		super.layout();
		setupNode();
	}

	public Scene(String style) {
		this.style = style;
		setRect(0, 0, Director.screenSize.width, Director.screenSize.height);
		setupNode();
	}

	public Scene() {
		this(null);
	}

	private void setupNode() {
		LayoutDictionary selfStyle = Layout.getDefaultProperties().getChildDictionary(style, false);

		LayoutDictionary classStyleProperties = Layout.getDefaultProperties().getChildDictionary("ui.Scene", true);

		classStyleProperties = classStyleProperties.getMergedDictionary(selfStyle);

		backgroundImageName = classStyleProperties.getString("backgroundImageName");
		backgroundImageOffset = classStyleProperties.getPoint("backgroundImageOffset", 0, 0);
		backgroundImageAnchor = classStyleProperties.getAlignment("backgroundImageAnchor");

		if (backgroundImageName != null) {
			TextureImage image = (TextureImage) Image.getImage(backgroundImageName);
			Point p = AnchorAlignment.align(new Size.Int(image.getWidth(), image.getHeight()), getSize(), backgroundImageAnchor);
			p.offset(backgroundImageOffset);

			Texture2D texture = image.getTexture();

			if (image.getWidth() == getWidth() && image.getHeight() == getHeight() && p.getX() == 0 && p.getY() == 0
					&& image.getX() == 0 && image.getY() == 0 && texture.getWidth() == getWidth()
					&& texture.getHeight() == getHeight()) {
				this.texture = texture;
				if (bgSprite != null) {
					removeChild(bgSprite);
					bgSprite = null;
				}
			} else {
				if (bgSprite == null) {
					bgSprite = new Sprite();
					insertChild(bgSprite, 0);
				}
				bgSprite.setPosition(p);
				bgSprite.setImage(image);
			}

		} else {
			if (bgSprite != null) {
				removeChild(bgSprite);
				bgSprite = null;
			}
		}
	}

	/** Called when this scene is about to be shown by the Director. */
	public void sceneWillAppear(boolean forPush) {
	}

	/** Called when the transition into this scene completes. */
	public void sceneDidAppear(boolean forPush) {
	}

	/** Called when this scene is about to be hidden by the Director. */
	public void sceneWillDisappear(boolean forPop) {
	}

	/** Called when the transition out of this scene completes. */
	public void sceneDidDisappear(boolean forPop) {
	}

	public void resume() {
	}

	public void pause() {
	}
}
