/*
 * Drives MenuView through an animated push and pop with a fading action generator, stepping time
 * by hand through update. It checks when interaction is locked, when menus leave and rejoin the
 * view tree, and that an item's saved state is put back when its menu returns.
 */
package com.welronix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welronix.ui.action.Action;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.control.Menu;
import com.welronix.ui.control.MenuView;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuViewTest {
	@Test
	public void pushedMenuFadesInAndPoppedMenuLeavesWithItsItemPutBack() {
		// Menu layout depends on this screen size: the 100-wide item is centred at (480 − 100) / 2
		// = 190.
		Director.screenSize = new Size.Int(480, 320);
		MenuView menuView = new MenuView();
		Menu root = new Menu(menuView);
		menuView.pushMenu(root, false);

		Menu menu = new Menu(menuView);
		// Out fades to 0 and in fades from 0 to 1, each over 0.5 seconds; saveState and loadState
		// keep the item's opacity across the transitions.
		menu.setDefaultActionGenerator(new Menu.ActionGeneratorAdapter() {
			public Action getOutAction(MenuView view, View item, int priorItems, Menu m, boolean goingBack) {
				return new FadeToAction(0.5f, item, 0);
			}

			public Action getInAction(MenuView view, View item, int priorItems, Menu m, boolean goingBack,
					float outTime) {
				item.setOpacity(0);
				return new FadeToAction(0.5f, item, 1);
			}

			public Object saveState(View item) {
				return Float.valueOf(item.getOpacity());
			}

			public void loadState(View item, Object state) {
				item.setOpacity((Float) state);
			}
		});
		View item = new View(new Rect.Int(0, 0, 100, 20));
		menu.addMenuItem(item, 2);
		assertEquals(190, item.getX());

		menuView.pushMenu(menu, true);
		assertSame(menu, menuView.getTopMenu());
		// Interaction stays off while the animated push runs.
		assertFalse(menuView.isInteractionEnabled());
		menuView.update(0.25f);
		// 0.25 of the 0.5-second fade brings opacity from 0 to 0.5.
		assertEquals(0.5f, item.getOpacity(), 1e-5f);
		menuView.update(0.25f);
		assertTrue(menuView.isInteractionEnabled());
		// Once the push finishes, the covered root menu is taken out of the tree.
		assertNull(root.getParentNode());

		menuView.popMenu(true);
		menuView.update(0.5f);
		assertSame(root, menuView.getTopMenu());
		assertSame(menuView, root.getParentNode());
		assertNull(menu.getParentNode());
		// The out fade ended at 0, yet loadState restored the saved opacity of 1.
		assertEquals(1, item.getOpacity(), 1e-5f);
	}
}
