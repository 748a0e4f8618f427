package com.welronix.ui.control;

import com.welronix.ui.Scene;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.scene.MenuScene;

import java.util.Stack;

/**
 * Shows the top menu of a stack of menus. When the top menu changes, the old one calls
 * menuWillDisappear and the new one menuWillAppear; a {@link MenuScene} is told the new menu's
 * name. Animated changes then run the items' out and in actions together and take no touches
 * until the longest has ended. Then the old menu leaves, its items get back what their actions
 * changed, and the new one calls menuDidAppear.
 */
public class MenuView extends View {
	private Stack menuStack = new Stack();

	/** Ends the running change; null when none runs. */
	private Runnable changeEnd;
	private Action changeAction;

	public Menu getTopMenu() {
		return menuStack.isEmpty() ? null : (Menu) menuStack.peek();
	}

	/** Returns the menu at the given depth; 0 is the root. */
	public Menu getMenuAtIndex(int index) {
		return (Menu) menuStack.elementAt(index);
	}

	public int getMenuStackSize() {
		return menuStack.size();
	}

	/** Returns a copy of the stack, root first, to change and hand back to setMenuStack. */
	public Stack getMenuStack() {
		return (Stack) menuStack.clone();
	}

	/** Shows the top of the given stack; it is a pop if that menu is already on the stack. */
	public void setMenuStack(Stack stack, boolean animated) {
		Menu from = getTopMenu();
		Menu to = stack.isEmpty() ? null : (Menu) stack.peek();
		boolean goingBack = menuStack.contains(to);
		menuStack = (Stack) stack.clone();
		changeMenu(from, to, animated, goingBack);
	}

	public void pushMenu(Menu menu, boolean animated) {
		Menu from = getTopMenu();
		menuStack.push(menu);
		changeMenu(from, menu, animated, false);
	}

	public void popMenu(boolean animated) {
		if (!menuStack.isEmpty()) {
			Menu from = (Menu) menuStack.pop();
			changeMenu(from, getTopMenu(), animated, true);
		}
	}

	public void replaceMenu(Menu menu, boolean animated) {
		Menu from = menuStack.isEmpty() ? null : (Menu) menuStack.pop();
		menuStack.push(menu);
		changeMenu(from, menu, animated, false);
	}

	/** Pops the menus above the given one; nothing happens if it is not on the stack. */
	public void popToMenu(Menu menu, boolean animated) {
		int index = menuStack.indexOf(menu);
		if (index >= 0) {
			Menu from = getTopMenu();
			menuStack.setSize(index + 1);
			changeMenu(from, menu, animated, true);
		}
	}

	public void popToRootMenu(boolean animated) {
		if (!menuStack.isEmpty()) {
			popToMenu(getMenuAtIndex(0), animated);
		}
	}

	private void changeMenu(final Menu from, final Menu to, final boolean animated, boolean goingBack) {
		endChange();
		if (from == to) {
			return;
		}
		if (from != null) {
			from.menuWillDisappear(animated);
		}
		if (to != null) {
			addChild(to);
			Scene scene = getScene();
			if (scene instanceof MenuScene) {
				((MenuScene) scene).menuAppearingWithName(to.name);
			}
			to.menuWillAppear(animated);
		}
		float time = 0;
		if (animated) {
			float outTime = from == null ? 0 : from.animateItems(false, goingBack, 0);
			float inTime = to == null ? 0 : to.animateItems(true, goingBack, outTime);
			time = Math.max(outTime, inTime);
		}
		changeEnd = new Runnable() {
			public void run() {
				changeEnd = null;
				changeAction = null;
				setInteractionEnabled(true);
				if (from != null) {
					from.removeFromParent();
					from.restoreItems();
				}
				if (to != null) {
					to.menuDidAppear(animated);
				}
			}
		};
		if (time > 0) {
			setInteractionEnabled(false);
			changeAction = new SequenceAction(new WaitAction(time), new CallFunctionAction(changeEnd));
			addAction(changeAction);
		} else {
			changeEnd.run();
		}
	}

	/** Ends a running change at once, with its items' actions finished. */
	private void endChange() {
		if (changeEnd != null) {
			Runnable end = changeEnd;
			removeAction(changeAction);
			finishAllActions();
			end.run();
		}
	}
}
