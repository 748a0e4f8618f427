/*
 * Steps views through composed actions with explicit time deltas, checking how a sequence hands
 * leftover time to its next action and how a repeated relative move behaves when finished early.
 */
package com.welronix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.RepeatAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.util.Point;
import com.welronix.util.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NodeActionsTest {
	@Test
	public void sequenceMovesThenFadesThenCallsItsFunction() {
		View view = new View(new Rect.Int(0, 0, 10, 10));
		final int[] calls = { 0 };
		view.addAction(new SequenceAction(new MoveAction(1, view, new Point.Int(100, 40)),
				new FadeToAction(0.5f, view, 0), new CallFunctionAction(new Runnable() {
					public void run() {
						calls[0]++;
					}
				})));

		// Halfway through the 1-second move: (100, 40) × 0.5 = (50, 20); the fade has not begun,
		// so opacity is still 1.
		view.update(0.5f);
		assertEquals(50, view.getX());
		assertEquals(20, view.getY());
		assertEquals(1, view.getOpacity(), 1e-5f);

		// The move ends after 0.25 of this step; the rest goes to the fade.
		view.update(0.75f);
		assertEquals(100, view.getX());
		assertEquals(40, view.getY());
		assertEquals(0.5f, view.getOpacity(), 1e-5f);
		assertEquals(0, calls[0]);

		// The fade's last 0.25 seconds end it, and the call action runs in the same update.
		view.update(0.25f);
		assertEquals(0, view.getOpacity(), 1e-5f);
		assertEquals(1, calls[0]);
		// The finished sequence is removed, so the further update below cannot call the function
		// again.
		assertFalse(view.needsUpdates());
		view.update(1);
		assertEquals(1, calls[0]);
	}

	@Test
	public void offsetMoveStartsEachPassWhereTheViewIsAndFinishJumpsToTheEnd() {
		View view = new View(new Rect.Int(10, 10, 5, 5));
		// Each pass moves by (20, 0) from wherever the view is, and the move runs twice.
		view.addAction(new RepeatAction(new MoveAction(1, view, new Point.Int(20, 0), true), 2));

		view.update(0.5f);
		// Half of the first pass: 10 + 20 × 0.5 = 20.
		assertEquals(20, view.getX());

		view.finishAllActions();
		// Finishing ends the first pass at 30, and the second pass then starts there and ends at
		// 30 + 20 = 50.
		assertEquals(50, view.getX());
		assertEquals(10, view.getY());
		assertFalse(view.needsUpdates());
	}
}
