/*
 * Base menu that reads its padding and scrollable insets from the "menus" layout dictionary and
 * flies its items in by default, while the title sprite and back button fade. Each button is
 * wrapped in a plain view of the same size before it is added. The back button pops this menu off
 * the scene's menu stack. The constructors set alignment, insets and padding first and the default
 * generator last, so a subclass that sets its own generator after super() replaces the fly-in
 * default.
 */
package com.welronix.acestrafficpack_demobuynow.Menus;

import com.welronix.acestrafficpack_demobuynow.ScaleButton;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.Menu;
import com.welronix.ui.control.MenuView;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;
import com.welronix.ui.scene.MenuScene;
import com.welronix.util.Insets;
import com.welronix.util.Point;

// Base class for most menus in the game.
public class ATPMenu extends Menu {

	/**
	 * Records whether the last call to setExtraSpace turned padding on.
	 */
	private boolean extraSpace;
	/**
	 * These durations are in seconds and are used by ATPFlyInActionGenerator for both movement and
	 * stagger.
	 */
	public final static float FLY_IN_TIME = 0.4f;
	public final static float FLY_IN_DELAY = 0.03f;
	public final static float FLY_OUT_TIME = 0.2f;

	// This holds the last touched button.
	public Button lastSelected;

	// Setup shared by all constructors.
	public void sharedSetup() {
		// The shared generator is created on first use.
		setDefaultActionGenerator(ATPFlyInActionGenerator.sharedInstance());
	}

	public ATPMenu(MenuView delegate) {
		super(delegate);
		setDefaultAlignment(2);
		LayoutDictionary menuDict = Layout.getDefaultProperties().getChildDictionary("menus", true);
		// Zero insets are used when the layout has no scrollableInsets entry.
		setScrollableInsets(menuDict.getInsets("scrollableInsets", new Insets.Int(0, 0, 0, 0)));
		setExtraSpace(true);
		sharedSetup();
	}

	public ATPMenu(MenuView delegate, String titleNodeOrTitle) {
		super(delegate, titleNodeOrTitle);
		setDefaultAlignment(2);
		LayoutDictionary menuDict = Layout.getDefaultProperties().getChildDictionary("menus", true);
		setScrollableInsets(menuDict.getInsets("scrollableInsets", new Insets.Int(0, 0, 0, 0)));
		setExtraSpace(true);
		sharedSetup();
	}

	public void setExtraSpace(boolean newExtraSpace) {
		extraSpace = newExtraSpace;
		if (extraSpace)
			setPadding((int)Layout.getDefaultProperties().getChildDictionary("menus", true).getFloat("extraPaddingY"));
		else
			setPadding(0);
	}

	public void addTitleNode(String title, Menu.ActionGenerator actionGen) {
		// The title text is not read; the node added is always the title.ctx sprite.
		Sprite sprite = new Sprite("title.ctx");
		addMenuItem(sprite, actionGen, true, false, 34);
	}

	@Override
	public Label addTitleNode(String title, boolean gen) {
		addTitleNode(title, ATPFadeActionGenerator.sharedInstance());
		// No Label is created, so callers get null back.
		return null;
	}

	@Override
	public Button addButton(String titleOrLabel, int identifier, int gravity) {
		ScaleButton button = new ScaleButton("ui.Button");
		button.setTitle(titleOrLabel);
		button.tag = identifier;
		// sizeToFit has to run before encloseView, because the wrapper copies the button's size at
		// that moment.
		button.sizeToFit();
		button.setAnchorPoint(0.5f, 0.5f);
		addMenuItem(encloseView(button), gravity);
		return button;
	}

	private View encloseView(View view) {
		View surroundingView = new View();
		surroundingView.setSize(view.getSize());
		surroundingView.addChild(view);
		return surroundingView;
	}

	public void back() {
		// The parent's scene must be a MenuScene, or the cast throws.
		MenuScene mainScene = (MenuScene)parent.getScene();
		mainScene.popMenu(true);
	}

	// Consistent way to add back button to ALL menus for this App.
	protected void addBackButton() {
		ScaleButton backButt = new ScaleButton("ui.Button.backbutton");
		backButt.addListener(new Button.Listener() {

			@Override
			public void buttonClicked(Button button) {
				back();
			}

		});

		// Padding is 21% of the button width, so a 100 px button gets 21 px.
		int paddingX = (int)(backButt.getWidthf() * .2100f);
		LayoutDictionary bbDict = Layout.getDefaultProperties().getChildDictionary("ui.Button.backbutton", true);
		// By default the button sits at bottom-left (x = padding, y = parent height - button
		// height - padding), and a "position" layout entry overrides this. parent must already be
		// set when this runs.
		Point backButtonPosition = bbDict.getPoint("position", paddingX, parent.getHeight() - backButt.getHeight() - paddingX);
		backButt.setPosition(backButtonPosition);
		backButt.setAlterImageOnDisabled(false);
		backButt.setAnchorPoint(0.5f, 0.5f);
		addMenuItem(backButt, ATPFadeActionGenerator.sharedInstance(), false, true, 0);
	}
}
