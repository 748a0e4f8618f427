package com.welronix.ui.action;

import com.welronix.ui.AbstractRenderableNode;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.Scene;
import com.welronix.ui.control.Menu;
import com.welronix.ui.transition.Transition;

/**
 * The CommonAction class does simple little things as part of a sequence, like
 * show or hide a node, or remove a node from its parent. All subclasses of
 * CommonAction have the same duration (0).
 */
public abstract class CommonAction extends Action {
	/**
	 * actionType is 0 to disable, 1 to enable, or 2 to toggle whatever state the node has when the
	 * action runs.
	 */
	public static class ChangeEnabledAction extends CommonAction {

		private Node node;
		private byte actionType;
		
		/**
		 * Create a CommonAction that changes the interaction enabledness of a
		 * node to whatever it isn't at the time the action is run.
		 * 
		 * @param node
		 *            the node to change interaction enabledness on
		 */
		public ChangeEnabledAction(Node node) {
			this.node = node;
			actionType = 2;
		}

		/**
		 * Create a CommonAction that changes the interaction enabledness of a
		 * node to a specified value when the action is run.
		 * 
		 * @param node
		 *            the node to change interaction enabledness on
		 * @param enabled
		 *            what the node's interaction enabledness should be set to
		 */
		public ChangeEnabledAction(Node node, boolean enabled) {
			this.node = node;
			actionType = (byte) (enabled ? 1 : 0);
		}

		public Action deepCopy() {
			// The copy refers to the same node. The single-argument constructor sets the toggle
			// mode, which is then replaced by this action's mode.
			ChangeEnabledAction result = new ChangeEnabledAction(node);
			result.actionType = actionType;
			return result;
		}

		protected void doAction() {
			switch (actionType) {
			case 0:
				node.setInteractionEnabled(false);
				break;
			case 1:
				node.setInteractionEnabled(true);
				break;
			case 2:
				// The current state is read at run time, so running this action twice restores the
				// original state.
				node.setInteractionEnabled(!node.isInteractionEnabled());
				break;
			}
		}
	}
	
	/**
	 * Pushes a menu onto its parent's menu stack.
	 * 
	 */
	public static class PushMenuAction extends CommonAction {
		private Menu menu;
		private boolean animated;

		/**
		 * Create an action that pushes a menu onto its parent's menu stack when
		 * the action is run.
		 * 
		 * @param menu
		 *            the menu to push
		 * @param animated
		 *            <code>true</code> to animate the push
		 */
		public PushMenuAction(Menu menu, boolean animated) {
			this.menu = menu;
			this.animated = animated;
		}

		public Action deepCopy() {
			// The copy pushes the same menu instance.
			return new PushMenuAction(menu, animated);
		}

		protected void doAction() {
			// menu.parent is looked up when the action runs, not when it is created.
			menu.parent.pushMenu(menu, animated);
		}
	}

	/**
	 * Pushes a scene onto the Director's scene stack, or pops a scene off the
	 * stack.
	 * 
	 */
	public static class PushPopSceneAction extends CommonAction {
		private Scene newScene;
		private Transition t;

		/**
		 * Create a CommonAction that pops a scene off the Director's scene
		 * stack when the action is run. The scene popped is the one that is on
		 * the stack when the action is run, not when the action is created.
		 */
		public PushPopSceneAction() {
		}

		/**
		 * Create a CommonAction that pushes a scene onto the Director's scene stack
		 * when the action is run.
		 * 
		 * @param newScene
		 *            the scene to push
		 */
		public PushPopSceneAction(Scene newScene) {
			this.newScene = newScene;
			this.t = null;
		}

		/**
		 * Create a CommonAction that pushes a scene onto the
		 * Director's scene stack, or pops a scene off that stack, as
		 * specified, when the action is run.
		 * 
		 * @param newScene
		 *            the scene to push, or <code>null</code> to pop a scene
		 *            off the stack
		 * @param t
		 *            the transition to run
		 */
		public PushPopSceneAction(Scene newScene, Transition t) {
			this.newScene = newScene;
			this.t = t;
		}

		/**
		 * Create a CommonAction that pops a scene off the Director's scene
		 * stack when the action is run.
		 * 
		 * @param t
		 *            the transition to run
		 */
		public PushPopSceneAction(Transition t) {
			this.t = t;
		}

		public Action deepCopy() {
			// A null newScene is kept, so the copy also pops. The transition is shared.
			return new PushPopSceneAction(newScene, t);
		}

		protected void doAction() {
			// A null newScene means pop. Whichever scene is on top at run time is removed, and t
			// may be null.
			if (newScene != null)
				Director.pushScene(newScene, t);
			else {
				Director.popScene(t);
			}
		}
	}

	/**
	 * Removes a node from its parent.
	 * 
	 */
	public static class RemoveFromParentAction extends CommonAction {
		private Node node;

		/**
		 * Create an action that removes the specified node from its parent when
		 * the action is run.
		 * 
		 * @param node
		 *            the node to remove from its parent
		 */
		public RemoveFromParentAction(Node node) {
			this.node = node;
		}

		public Action deepCopy() {
			// The copy removes the same node.
			return new RemoveFromParentAction(node);
		}

		protected void doAction() {
			node.removeFromParent();
		}
	}

	/**
	 * Changes the visibility of a RenderableNode.
	 * 
	 */
	public static class ChangeVisibilityAction extends CommonAction {

		private AbstractRenderableNode node;
		private byte actionType;

		/**
		 * Create a CommonAction that changes a node's visibility to whatever it
		 * isn't at the time the action is run.
		 * 
		 * @param node
		 *            the node to change visibility on
		 */
		public ChangeVisibilityAction(AbstractRenderableNode node) {
			this.node = node;
			actionType = 2;
		}

		/**
		 * Create a CommonAction that changes a node's visibility to a specified
		 * value when the action is run.
		 * 
		 * @param node
		 *            the node to change visibility on
		 * @param visible
		 *            what the node's visibility should be set to
		 */
		public ChangeVisibilityAction(AbstractRenderableNode node,
				boolean visible) {
			this.node = node;
			actionType = (byte) (visible ? 1 : 0);
		}

		public Action deepCopy() {
			// As with ChangeEnabledAction, the copy starts in toggle mode and then takes this
			// action's mode.
			ChangeVisibilityAction result = new ChangeVisibilityAction(node);
			result.actionType = actionType;
			return result;
		}

		protected void doAction() {
			switch (actionType) {
			case 0:
				node.setVisible(false);
				break;
			case 1:
				node.setVisible(true);
				break;
			case 2:
				// A toggle reads visibility at run time, so the result depends on the state the
				// node is in when the action runs.
				node.setVisible(!node.isVisible());
				break;
			}
		}
	}

	/**
	 * Cancelling goes through stop(). In this class doAction() is only reached from finish().
	 */
	public void cancel() {
		stop();
	}

	/**
	 * Performs the action; called once by finish().
	 */
	abstract protected void doAction();

	public void finish() {
		// The isDone guard makes doAction() run at most once until rewind() clears it.
		if (!isDone) {
			isDone = true;
			doAction();
		}
	}

	/**
	 * A zero duration lets containers finish this action on the first update that reaches it.
	 */
	public float getDuration() {
		return 0;
	}

	public float getElapsed() {
		return 0;
	}

	public void rewind() {
		isDone = false;
	}

	public void update(float deltaTime) {
		// Any update, even one with a zero deltaTime, performs the action immediately.
		finish();
	}
}
