/*
 * Supplies menu transitions that fade items between screens. An item leaving fades from its
 * current opacity to fully transparent over half a second. An item arriving is first set to
 * transparent and then fades to fully opaque. Menus receive one lazily created shared instance,
 * and opacity is the only state it saves and restores.
 */
package com.welronix.acestrafficpack_demobuynow.Menus;

import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.control.Menu;
import com.welronix.ui.control.MenuView;

// A simple Generator for all menu items to do a fade between menu screens.
public class ATPFadeActionGenerator extends Menu.ActionGeneratorAdapter {
	static ATPFadeActionGenerator sharedGenerator = null;

	public static void initialize() {
		sharedGenerator  = new ATPFadeActionGenerator();
	}

	public static ATPFadeActionGenerator sharedInstance() {
		if (sharedGenerator == null)
			initialize();

		return sharedGenerator;
	}

	@Override
	public Action getOutAction(MenuView menuView, View item, int priorItemCount,
			Menu menu, boolean goingBack) {
		return new FadeToAction(0.5f, item, (float)0.0);
	}

	@Override
	public Action getInAction(MenuView menuView, View item, int priorItemCount,
			Menu menu, boolean goingBack, float outTime) {
		item.setOpacity((float)0.0);
		return new FadeToAction(0.5f, item, (float)1.0);
	}

	@Override
	public void loadState(View item, Object state) {
		// The state must be the Float returned by saveState; any other object type fails the cast
		// with a ClassCastException.
		item.setOpacity(((Float)state).floatValue());
	}

	@Override
	public Object saveState(View item) {
		return Float.valueOf(item.getOpacity());
	}
}
