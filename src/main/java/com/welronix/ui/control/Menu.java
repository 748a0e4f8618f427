package com.welronix.ui.control;

import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.node.Label;
import com.welronix.util.Insets;

import java.util.Vector;

/**
 * A page of items that a {@link MenuView} shows, one menu at a time.
 * <p>
 * Items added with automatic layout stack downwards in the order they are added: the first at the
 * top margin, each next one the padding below the one before, placed across the width inside the
 * left and right margins by its alignment (the horizontal bits of a Label alignment: 0 left,
 * 1 right, 2 centred). Other items keep the position their caller gave. Items scroll inside the
 * area that the scrollable insets leave, except fixed ones, which lie on the menu itself. The
 * menu covers its MenuView, so both share one coordinate system.
 * <p>
 * When menus change, the MenuView runs each item's in or out action from its action generator
 * (the menu's default one for items that have none).
 */
public class Menu extends View {
	/** Makes the actions that bring a menu's items in and take them out. */
	public static interface ActionGenerator {
		/**
		 * @param priorItemCount the number of items before this one in its menu
		 * @param goingBack whether the menu change is a pop
		 * @return the action that takes the item out, or null for none
		 */
		public Action getOutAction(MenuView menuView, View item, int priorItemCount, Menu menu, boolean goingBack);

		/**
		 * @param outTime how long the outgoing menu's items take to leave
		 * @return the action that brings the item in, or null for none
		 */
		public Action getInAction(MenuView menuView, View item, int priorItemCount, Menu menu, boolean goingBack,
				float outTime);

		/** Returns what the out action changes on the item, before it runs. */
		public Object saveState(View item);

		/** Puts back what saveState returned, once the item is out of sight. */
		public void loadState(View item, Object state);
	}

	/** An ActionGenerator whose items come and go without actions. */
	public static class ActionGeneratorAdapter implements ActionGenerator {
		public Action getOutAction(MenuView menuView, View item, int priorItemCount, Menu menu, boolean goingBack) {
			return null;
		}

		public Action getInAction(MenuView menuView, View item, int priorItemCount, Menu menu, boolean goingBack,
				float outTime) {
			return null;
		}

		public Object saveState(View item) {
			return null;
		}

		public void loadState(View item, Object state) {
		}
	}

	private static class Item {
		View view;
		ActionGenerator generator;
		boolean autoLayout, fixed;
		int alignment;
		Object savedState;
	}

	/** The MenuView that shows this menu. */
	public MenuView parent;

	/** The name the MenuView gives its scene when the menu appears. */
	final String name;

	private Vector items = new Vector();
	private ActionGenerator defaultGenerator;
	private int defaultAlignment;
	private int padding;
	private Insets margins = new Insets.Int();
	private Insets scrollableInsets = new Insets.Int();

	private View scrollArea;
	private ScrollView scrollView;

	public Menu(MenuView parent) {
		this(parent, null, false);
	}

	/** A menu with a title node showing its name. */
	public Menu(MenuView parent, String title) {
		this(parent, title, true);
	}

	/**
	 * @param name the menu's name, and its title
	 * @param addTitle whether to add a title node
	 */
	public Menu(MenuView parent, String name, boolean addTitle) {
		this.parent = parent;
		this.name = name;
		setRect(0, 0, parent.getWidthf(), parent.getHeightf());
		scrollArea = new View();
		addChild(scrollArea);
		scrollView = new ScrollView();
		scrollArea.addChild(scrollView);
		setScrollableInsets(scrollableInsets);
		if (addTitle) {
			addTitleNode(name, true);
		}
	}

	/** Adds a centred title; an animated one comes and goes with the default action generator. */
	public Label addTitleNode(String title, boolean animated) {
		Label label = new Label(title);
		label.sizeToFit();
		addMenuItem(label, animated ? null : new ActionGeneratorAdapter(), true, false, 2);
		return label;
	}

	public Button addButton(String title) {
		return addButton(title, 0);
	}

	public Button addButton(String title, int identifier) {
		return addButton(title, identifier, defaultAlignment);
	}

	public Button addButton(String title, int identifier, int alignment) {
		Button button = new Button(title, null);
		button.tag = identifier;
		addMenuItem(button, alignment);
		return button;
	}

	/** Adds a one-line label with the given alignment and layout style. */
	public Label addLabel(String text, int alignment, String style) {
		Label label = new Label(text, style);
		label.sizeToFit();
		addMenuItem(label, alignment);
		return label;
	}

	/** Adds text that wraps inside the margins, aligned like the menu's items. */
	public Label addTextArea(String text) {
		return addTextArea(text, defaultAlignment);
	}

	public Label addTextArea(String text, int alignment) {
		return addTextArea(text, alignment, null);
	}

	/** Adds text that wraps inside the margins, with the given alignment and layout style. */
	public Label addTextArea(String text, int alignment, String style) {
		Label label = new Label(text, style);
		label.setWraps(true);
		label.setWidth(scrollArea.getWidthf() - margins.getLeft() - margins.getRight());
		label.sizeToFit();
		label.setHorizontalAlignment(alignment);
		addMenuItem(label, alignment);
		return label;
	}

	/** Adds an item with the menu's default alignment. */
	public void addMenuItem(View item) {
		addMenuItem(item, defaultAlignment);
	}

	public void addMenuItem(View item, int alignment) {
		addMenuItem(item, null, true, false, alignment);
	}

	public void addMenuItem(View item, ActionGenerator generator, boolean autoLayout) {
		addMenuItem(item, generator, autoLayout, false, defaultAlignment);
	}

	/**
	 * @param generator the item's action generator, or null for the menu's default one
	 * @param autoLayout whether the item is stacked below the ones before it
	 * @param fixed whether the item stays put on the menu rather than scrolling
	 * @param alignment where an automatically laid out item lies across the menu
	 */
	public void addMenuItem(View item, ActionGenerator generator, boolean autoLayout, boolean fixed, int alignment) {
		Item entry = new Item();
		entry.view = item;
		entry.generator = generator;
		entry.autoLayout = autoLayout;
		entry.fixed = fixed;
		entry.alignment = alignment;
		items.addElement(entry);
		if (fixed) {
			addChild(item);
		} else {
			scrollView.addChild(item);
		}
		layoutItems();
	}

	private void layoutItems() {
		float y = margins.getTop();
		float width = scrollArea.getWidthf() - margins.getLeft() - margins.getRight();
		for (int i = 0; i < items.size(); i++) {
			Item item = (Item) items.elementAt(i);
			if (item.autoLayout) {
				View view = item.view;
				float x = margins.getLeft();
				if ((item.alignment & 3) == 1) {
					x += width - view.getWidthf();
				} else if ((item.alignment & 3) == 2) {
					x += (width - view.getWidthf()) / 2;
				}
				// A fixed item lines up with the scrolling ones.
				if (item.fixed) {
					view.setRect(x + scrollArea.getXf(), y + scrollArea.getYf(), view.getWidthf(), view.getHeightf());
				} else {
					view.setRect(x, y, view.getWidthf(), view.getHeightf());
				}
				y += view.getHeightf() + padding;
			}
		}
		scrollView.sizeToFit();
	}

	public ActionGenerator getDefaultActionGenerator() {
		return defaultGenerator;
	}

	public void setDefaultActionGenerator(ActionGenerator generator) {
		defaultGenerator = generator;
	}

	/** Sets the alignment of items added without one. */
	public void setDefaultAlignment(int alignment) {
		defaultAlignment = alignment;
	}

	public int getPadding() {
		return padding;
	}

	/** Sets the vertical gap between automatically laid out items. */
	public void setPadding(int padding) {
		this.padding = padding;
		layoutItems();
	}

	public Insets getMargins() {
		return margins;
	}

	public void setMargins(Insets margins) {
		this.margins = margins;
		layoutItems();
	}

	public Insets getScrollableInsets() {
		return scrollableInsets;
	}

	public void setScrollableInsets(Insets insets) {
		scrollableInsets = insets;
		scrollArea.setRect(insets.getLeft(), insets.getTop(), getWidth() - insets.getLeft() - insets.getRight(),
				getHeight() - insets.getTop() - insets.getBottom());
		layoutItems();
	}

	/** Goes back to the menu at the bottom of the stack, the main menu's, at once. */
	public void popToMainMenu() {
		parent.popToRootMenu(false);
	}

	/** Called before the menu starts to appear. */
	public void menuWillAppear(boolean animated) {
	}

	/** Called once the menu has appeared. */
	public void menuDidAppear(boolean animated) {
	}

	/** Called before the menu starts to disappear. */
	public void menuWillDisappear(boolean animated) {
	}

	/**
	 * Starts each item's in or out action and returns how long the longest takes. Items going out
	 * first save what their generator will put back in {@link #restoreItems()}.
	 */
	float animateItems(boolean in, boolean goingBack, float outTime) {
		float time = 0;
		for (int i = 0; i < items.size(); i++) {
			Item item = (Item) items.elementAt(i);
			ActionGenerator generator = item.generator != null ? item.generator : defaultGenerator;
			if (generator != null) {
				Action action;
				if (in) {
					action = generator.getInAction(parent, item.view, i, this, goingBack, outTime);
				} else {
					item.savedState = generator.saveState(item.view);
					action = generator.getOutAction(parent, item.view, i, this, goingBack);
				}
				if (action != null) {
					item.view.addAction(action);
					time = Math.max(time, action.getDuration());
				}
			}
		}
		return time;
	}

	/** Ends the items' actions and puts back what they changed while going out. */
	void restoreItems() {
		for (int i = 0; i < items.size(); i++) {
			Item item = (Item) items.elementAt(i);
			ActionGenerator generator = item.generator != null ? item.generator : defaultGenerator;
			item.view.finishActions();
			if (generator != null && item.savedState != null) {
				generator.loadState(item.view, item.savedState);
				item.savedState = null;
			}
		}
	}
}
