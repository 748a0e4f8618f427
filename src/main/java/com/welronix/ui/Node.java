package com.welronix.ui;

import com.welronix.ui.action.Action;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TouchEvent.Touch;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.util.IterableVector;

import java.util.Vector;

public abstract class Node {
	
	private static IterableVector ZERO_VECTOR = new IterableVector() {
		public void addElement(Object obj) {
			throw new UnsupportedOperationException("This vector must NOT be modified.");
		}
	
		public void insertElementAt(Object obj, int index) {
			throw new UnsupportedOperationException("This vector must NOT be modified.");
		}
	};
	
	private static boolean contains(Object[] array, Object val) {
		int i, len = array.length;
	
		for (i = 0; i < len; i++) {
			if (array[i] == val) {
				return true;
			}
		}
	
		return false;
	}

	protected Node parent;

	protected IterableVector children;

	private IterableVector updatableChildren = ZERO_VECTOR;
	
	private Vector animations = ZERO_VECTOR;

	private boolean animating;
	
	private Vector addedAnimations = null;
	private Vector removedAnimations = null;
	
	private Touch singleTouch;
	
	protected boolean interactionEnabled = true;
	
	public Node() {
	}
	
	private void setupChild(Node child) {
		if (child == null) {
			throw new IllegalArgumentException("Child must NOT be null.");
		} else if (child.parent != null) {
			// Detach the child from its parent.
			child.removeFromParent();
		}
		
		if (children == null) {
			children = new IterableVector();
		}
		
		child.parent = this;
	}
	
	public int getNumberOfChildren() {
		return children == null ? 0 : children.size();
	}

	protected int indexOfChild(Object child) {
		return children == null ? -1 : children.indexOf(child);
	}

	public int iterateNodes(NodeIterator iterator) {
		int result = iterator.iterateNode(this);

		if (result != NodeIterator.CONTINUE) {
			// Positive results count down one level per node they pass.
			if (result >= NodeIterator.SKIP_CHILDREN) {
				result--;
			}
			return result;
		}

		if (getChildrenNodes().size() > 0) {
			IterableVector.Enumerator enumerator = children.objectEnumerator();
			while (enumerator.hasMoreElements()) {
				result = ((Node) enumerator.nextElement()).iterateNodes(iterator);

				if (result != NodeIterator.CONTINUE) {
					enumerator.finishEnumeration();
					if (result >= NodeIterator.SKIP_CHILDREN) {
						result--;
					}
					return result;
				}
			}
			enumerator.finishEnumeration();
		}

		return NodeIterator.CONTINUE;
	}

	public boolean isDescendentOf(Node node) {
		if (this.parent == node) {
			return true;
		}
		if (this.parent != null) {
			return this.parent.isDescendentOf(node);
		}
		return false;
	}
	
	public void removeFromParent() {
		if (parent != null) {
			parent.removeChild(this);
		}
	}
	
	public boolean removeChild(Node node) {
		if (children != null && children.removeElement(node)) {
			node.parent = null;
			setChildNeedsUpdates(node, false);
			return true;
		}
		return false;
	}
	
	public void removeChildAt(int index) {
		if (children == null) {
			throw new IndexOutOfBoundsException("Index (" + index + ") exceeds bounds (0)");
		}
		Node oldNode = (Node) children.elementAt(index);
		children.removeElementAt(index);
		oldNode.parent = null;
		setChildNeedsUpdates(oldNode, false);
	}

	public void removeAllChildren() {
		if (children != null) {
			for (int i = 0, childrenSize = children.size(); i < childrenSize; i++) {
				((Node) children.elementAt(i)).parent = null;
			}
			children.removeAllElements();
			if (updatableChildren != null && updatableChildren.size() != 0) {
				updatableChildren = ZERO_VECTOR;
				
				if (!needsUpdates()) {
					setNeedsUpdates(false);
				}
			}
		}
	}
	
	protected Node getNodeAt(int index) {
		if (index >= 0 && children != null && children.size() > index) {
			return (Node) children.elementAt(index);
		}
		return null;
	}

	public IterableVector getChildrenNodes() {
		return children != null ? children : ZERO_VECTOR;
	}

	protected void addChildNode(Node node) {
		setupChild(node);
		children.addElement(node);

		if (node.needsUpdates()) {
			setChildNeedsUpdates(node, true);
		}
	}

	protected void insertChildNode(Node node, int index) {
		setupChild(node);
		children.insertElementAt(node, index);

		if (node.needsUpdates()) {
			setChildNeedsUpdates(node, true);
		}
	}

	@SuppressWarnings("unchecked")
	public boolean bringChildToFront(Object object) {
		boolean result = false;
		if (children != null) {
			int index = children.indexOf(object);
			if (index >= 0) {
				children.removeElementAt(index);
				children.addElement(object);
				result = true;
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public boolean sendChildToBack(Object object) {
		boolean result = false;
		if (children != null) {
			int index = children.indexOf(object);
			if (index > 0) {
				children.removeElementAt(index);
				children.insertElementAt(object, 0);
				result = true;
			}
		}
		return result;
	}
	
	protected boolean needsUpdates() {
		return updatableChildren != ZERO_VECTOR || animations != ZERO_VECTOR;
	}

	protected void setChildNeedsUpdates(Node node, boolean childNeedsUpdates) {
		if (childNeedsUpdates) {
			if (updatableChildren == ZERO_VECTOR) {
				boolean oldNeedsUpdates = needsUpdates();
				updatableChildren = new IterableVector();
				if (!oldNeedsUpdates) {
					setNeedsUpdates(true);
				}
			}
			updatableChildren.addElement(node);
		} else {
			updatableChildren.removeElement(node);

			if (updatableChildren.size() == 0) {
				updatableChildren = ZERO_VECTOR;
				
				if (!needsUpdates()) {
					setNeedsUpdates(false);
				}
			}
		}
	}

	protected void setNeedsUpdates(boolean needsUpdates) {
		Node parent = getParentNode();
		if (parent != null) {
			parent.setChildNeedsUpdates(this, needsUpdates);
		}
	}

	protected void update(float seconds) {
		updateActions(seconds);
		updateChildren(seconds);
	}

	protected void updateActions(float seconds) {
		if (animations != ZERO_VECTOR) {
			int size = animations.size();
			
			// While animating is true, addAction and removeAction queue their
			//  actions in addedAnimations and removedAnimations instead of
			//  changing the vector being iterated here.  The queues are applied
			//  once the pass over the actions is done.
			animating = true;
			int newSize = 0;
			for (int i = 0; i < size; i++) {
				Action action = (Action) animations.elementAt(i);
				action.update(seconds);
				if (!action.isDone()) {
					animations.setElementAt(action, newSize++);
				} else {
					action.doFinalize();
				}
			}
			animations.setSize(newSize);
			
			if (removedAnimations != null) {
				size = removedAnimations.size();
				for (int i = 0; i < size; i++) {
					animations.removeElement(removedAnimations.elementAt(i));
				}
				
				removedAnimations = null;
			}
			
			if (addedAnimations != null) {
				if (animations == ZERO_VECTOR) {
					if (!needsUpdates()) {
						setNeedsUpdates(true);
					}
					animations = new Vector();
				}
				size = addedAnimations.size();
				for (int i = 0; i < size; i++) {
					animations.addElement(addedAnimations.elementAt(i));
				}
				
				addedAnimations = null;
			}
			
			animating = false;

			if (animations.size() == 0) {
				animations = ZERO_VECTOR;
				
				if (!needsUpdates()) {
					setNeedsUpdates(false);
				}
			}
		}
	}

	protected void updateChildren(float seconds) {
		IterableVector.Enumerator enumerator = updatableChildren.objectEnumerator();
		while (enumerator.hasMoreElements()) {
			((Node) enumerator.nextElement()).update(seconds);
		}
		enumerator.finishEnumeration();
	}

	protected void setFocusedNode(Node view, boolean isFocused) {
		if (parent != null) {
			parent.setFocusedNode(view, isFocused);
		}
	}

	public void addAction(Action action) {
		if (!animating) {
			if (animations == ZERO_VECTOR) {
				if (!needsUpdates()) {
					setNeedsUpdates(true);
				}
				animations = new Vector();
			}
			animations.addElement(action);
		} else {
			if (addedAnimations == null) {
				addedAnimations = new Vector();
			}
			addedAnimations.addElement(action);
		}
	}

	public void removeAction(Action action) {
		action.doFinalize();
		if (!animating) {
			if (animations.removeElement(action) && animations.size() == 0) {
				animations = ZERO_VECTOR;
				if (!needsUpdates()) {
					setNeedsUpdates(false);
				}
			}
		} else {
			// updateActions removes the queued action once its current pass is done.
			if (removedAnimations == null) {
				removedAnimations = new Vector();
			}
			removedAnimations.addElement(action);
		}
	}

	public void removeAllActions() {
		if (!animating) {
			for (int i = 0; i < animations.size(); i++) {
				((Action) animations.elementAt(i)).doFinalize();
			}
			animations = ZERO_VECTOR;

			if (!needsUpdates()) {
				setNeedsUpdates(false);
			}
		} else {
			int size = animations.size();
			if (removedAnimations == null && size > 0) {
				removedAnimations = new Vector(size);
			}
			for (int i = 0; i < size; i++) {
				removedAnimations.addElement(animations.elementAt(i));
				((Action) animations.elementAt(i)).doFinalize();
			}
		}
	}
	
	public void cancelAllActions() {
		for (int i = 0; i < animations.size(); i++) {
			((Action) animations.elementAt(i)).cancel();
		}
		animations.removeAllElements();
		
		int size = getChildrenNodes().size();
		for (int i = 0; i < size; i++) {
			((Node) children.elementAt(i)).cancelAllActions();
		}
		
		if (!needsUpdates()) {
			setNeedsUpdates(false);
		}
	}
	
	public float getLongestRemainingActionTime() {
		float longest = 0;
		for (int i = 0; i < animations.size(); i++) {
			Action anim = (Action) animations.elementAt(i);
			if (anim.getDuration() - anim.getElapsed() > longest) {
				longest = anim.getDuration() - anim.getElapsed();
			}
		}
		return longest;
	}
	
	public void finishActions() {
		while (animations != ZERO_VECTOR) {
			Vector oldAnimations = animations;
			animations = ZERO_VECTOR;
			if (!needsUpdates()) {
				setNeedsUpdates(false);
			}
			int size = oldAnimations.size();
			for (int i = 0; i < size; i++) {
				((Action) oldAnimations.elementAt(i)).finish();
			}
		}
	}
	
	public void finishAllActions() {
		finishActions();
		
		IterableVector.Enumerator e = getChildrenNodes().objectEnumerator();
		while (e.hasMoreElements()) {
			((Node) e.nextElement()).finishAllActions();
		}
		e.finishEnumeration();
		
		if (!needsUpdates()) {
			setNeedsUpdates(false);
		}
	}

	protected void layout() {
	}

	public void relayout() {
		layout();
		relayoutChildren();
	}
	
	protected void relayoutChildren() {
		if (children != null) {
			int childCount = children.size();

			for (int i = 0; i < childCount; i++) {
				((Node) children.elementAt(i)).relayout();
			}
		}
	}
	
	public boolean isInteractionEnabled() {
		if (parent != null) {
			return parent.isInteractionEnabled() && interactionEnabled;
		}
		return interactionEnabled;
	}
	
	public void setInteractionEnabled(boolean interactionEnabled) {
		this.interactionEnabled = interactionEnabled;
		if (!interactionEnabled && this instanceof View && ((View) this).isFocused() && ((View) this).getScene() != null) {
			((View) this).getScene().setFocusedView(null);
		}
	}
	
	/**
	 * An interface for iterating over nodes.
	 */
	public interface NodeIterator {
		public static final int STOP = -1;
		public static final int CONTINUE = 0;
		public static final int SKIP_CHILDREN = 1;

		/**
		 * This method operates on the passed-in node.  A return value of STOP
		 * indicates that no further processing should be done, {@link #CONTINUE}
		 * indicates that iterateNodes() should continue recursively, and {@link #SKIP_CHILDREN}
		 * indicates that iteration should continue at the level of this node,
		 * but that none of the children should be iterated on.
		 * 
		 * @param node The node being iterated on
		 * @return {@link #STOP}, {@link #CONTINUE}, or {@link #SKIP_CHILDREN}
		 */
		public int iterateNode(Node node);
	}

	public Node getParentNode() {
		return parent;
	}

	private boolean tryMultiTouchEvent(Touch[] touches, TouchEvent e) {
		switch (e.getType()) {
		case 0:
			return touchDown(touches, e);
		case 1:
			return touchUp(touches, e);
		case 2:
			return touchMove(touches, e);
		case 3:
			return touchCancel(touches, e);
		}
		return false;
	}
	
	public boolean touchEvent(Touch[] touches, TouchEvent e) {
		boolean result = tryMultiTouchEvent(touches, e);
		if (!result) {
			Touch[] nodeTouches = e.getTouchesForNode(this);
			if ((nodeTouches.length > 0 && contains(nodeTouches, singleTouch)) || ((nodeTouches.length == 1) && (e.getType() == 0))) {
				switch (e.getType()) {
				case 0:
					if (singleTouch != null && contains(nodeTouches, singleTouch)) {
						return result;
					}
					singleTouch = nodeTouches[0];
					result = touchDown(singleTouch, e);
					break;
				case 1:
					result = touchUp(singleTouch, e);
					singleTouch = null;
					break;
				case 2:
					result = touchMove(singleTouch, e);
					break;
				case 3:
					result = touchCancel(singleTouch, e);
					singleTouch = null;
					break;
				}
			}
		}
		return result;
	}
	
	public boolean touchDown(Touch[] touches, TouchEvent e) {
		return false;
	}
	
	public boolean touchUp(Touch[] touches, TouchEvent e) {
		return false;
	}
	
	public boolean touchMove(Touch[] touches, TouchEvent e) {
		return false;
	}
	
	public boolean touchCancel(Touch[] touches, TouchEvent e) {
		return false;
	}
	
	public boolean touchDown(Touch touch, TouchEvent e) {
		return false;
	}
	
	public boolean touchUp(Touch touch, TouchEvent e) {
		return false;
	}
	
	public boolean touchMove(Touch touch, TouchEvent e) {
		return false;
	}
	
	public boolean touchCancel(Touch touch, TouchEvent e) {
		return false;
	}
	
	public boolean touchClick(TouchEvent e) {
		return false;
	}
	
	public boolean touchUnclick(TouchEvent e) {
		return false;
	}
	
	public boolean enterPressed(KeyEvent event) {
		return false;
	}
	
	public boolean escapePressed(KeyEvent event) {
		return false;
	}
	
	public boolean menuPressed(KeyEvent event) {
		return false;
	}
	
	public boolean keyEvent(KeyEvent event) {
		switch(event.getCharacter()) {
			case '\n':
				return enterPressed(event);
			case '\u0004':
				return escapePressed(event);
			case '\u0095':
				return menuPressed(event);
			default:
				return false;
		}
	}
	
	public boolean trackballClick(TrackballEvent e) {
		return false;
	}
	
	public boolean trackballUnclick(TrackballEvent e) {
		return false;
	}
	
	public boolean trackballMove(TrackballEvent e) {
		return false;
	}
	
	public boolean trackballEvent(TrackballEvent e) {
		switch (e.getType()) {
			case 1:
				return trackballClick(e);
			case 2:
				return trackballUnclick(e);
			case 3:
				return trackballMove(e);
		}
		return false;
	}

}
