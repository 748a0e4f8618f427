/*
 * Moves menu items sideways off and onto the screen, delaying each item in proportion to the
 * number of items before it. Going forward, items leave to the left and arrive from the right;
 * going back, they leave to the right and arrive from the left. Every action is a wait followed by
 * a move, and only the item's x position is saved and restored.
 */
package com.welronix.acestrafficpack_demobuynow.Menus;

import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Menu;
import com.welronix.ui.control.MenuView;
import com.welronix.util.Point;

// This class is used to generate the fly-in/fly-out moving actions.  For the menu items that pertain,
// it will fly them in from the left/right of the screen in a staggered fashion.
class ATPFlyInActionGenerator extends Menu.ActionGeneratorAdapter {
	static ATPFlyInActionGenerator sharedGenerator = null;

	public static void initialize() {
		sharedGenerator  = new ATPFlyInActionGenerator();
	}

	public static ATPFlyInActionGenerator sharedInstance() {
		if (sharedGenerator == null)
			initialize();

		return sharedGenerator;
	}

	@Override
	public Action getOutAction(MenuView menuView, View item, int priorItemCount,
                               Menu menu, boolean goingBack) {
		// The stagger grows with position: the third item (priorItemCount 2) waits 2 * 0.03 = 0.06
		// s before moving.
		WaitAction wAc = new WaitAction(priorItemCount * ATPMenu.FLY_IN_DELAY);
		MoveAction mAc = null;
		if (goingBack)
			mAc = new MoveAction(ATPMenu.FLY_IN_TIME, item, Point.makePoint(Director.screenSize.width, item.getY()));
		else
			mAc = new MoveAction(ATPMenu.FLY_IN_TIME/2.0f, item, Point.makePoint(-item.getWidth(), item.getY()));
		return new SequenceAction(wAc, mAc);
	}

	@Override
	public Action getInAction(MenuView menuView, View item, int priorItemCount,
                              Menu menu, boolean goingBack, float outTime) {
		// The layout position is read before the item is pushed off screen, so the move brings it
		// back to exactly where the menu placed it.
		Point savedPoint = item.getPosition();
		if (goingBack)
			item.setPosition(-item.getWidth(), item.getY());
		else
			item.setPosition(Director.screenSize.width, item.getY());
		// Going back adds a 0.25 s head start: priorItemCount 2 waits 0.25 + 0.06 = 0.31 s, then
		// moves for FLY_OUT_TIME (0.2 s).
		WaitAction wAc = new WaitAction((float)((goingBack?0.25:0.0) + priorItemCount * ATPMenu.FLY_IN_DELAY));
		MoveAction mAc = new MoveAction(goingBack?ATPMenu.FLY_OUT_TIME:ATPMenu.FLY_IN_TIME, item, savedPoint);
		return new SequenceAction(wAc, mAc);
	}



	// Restores the saved x position.
	@Override
	public void loadState(View item, Object state) {
		// The state must be the Integer from saveState; y keeps whatever value the item has now.
		item.setPosition(((Integer)state).intValue(), item.getY());
	}

	@Override
	public Object saveState(View item) {
		return Integer.valueOf(item.getX());
	}
}
