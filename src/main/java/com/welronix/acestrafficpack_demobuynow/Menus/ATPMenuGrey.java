/*
 * Menu variant that fades its items instead of flying them in, and asks the owning scene to change
 * the grey layer's visibility as the menu comes and goes. The scene must be a NewMainScene.
 */
package com.welronix.acestrafficpack_demobuynow.Menus;

import com.welronix.acestrafficpack_demobuynow.NewMainScene;
import com.welronix.ui.control.MenuView;

// An ATPMenu that makes the grey map visible while it is shown and hides it again when it goes away.
public class ATPMenuGrey extends ATPMenu {

	public ATPMenuGrey(MenuView delegate) {
		super(delegate);
		// This replaces the fly-in generator that the ATPMenu constructor set.
		setDefaultActionGenerator(ATPFadeActionGenerator.sharedInstance());
	}

	public ATPMenuGrey(MenuView delegate, String titleorTitleNode) {
		super(delegate, titleorTitleNode);
		setDefaultActionGenerator(ATPFadeActionGenerator.sharedInstance());
	}

	public void addTitleNode(String title) {
		addTitleNode(title, ATPFadeActionGenerator.sharedInstance());
	}

	@Override
	public void menuWillAppear(boolean animated) {
			super.menuWillAppear(animated);
			// super runs first. The cast throws if the parent's scene is not a NewMainScene.
			NewMainScene mainScene = (NewMainScene)parent.getScene();
			mainScene.makeGreyVisible(animated);
	}

	@Override
	public void menuWillDisappear(boolean animated) {
			super.menuWillDisappear(animated);
			NewMainScene mainScene = (NewMainScene)parent.getScene();
			mainScene.makeGreyHidden(animated);
	}
}
