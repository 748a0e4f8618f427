package com.welronix.ui.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welronix.ui.View;
import com.welronix.util.Rect;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventTest {
	@Test
	public void backKeyReachesEscapeAndTrackballMovesMakeOneEvent() {
		final List<String> seen = new ArrayList<String>();
		View view = new View(new Rect.Int(0, 0, 10, 10)) {
			public boolean escapePressed(KeyEvent event) {
				seen.add("escape");
				return true;
			}

			public boolean trackballMove(TrackballEvent event) {
				seen.add("move " + event.getDX() + "," + event.getDY());
				return true;
			}
		};

		// The menus send Back as this key event.
		assertTrue(new KeyEvent('\u0004', '\0', 0L).dispatch(view));

		TrackballEvent.appendTrackballEvent(1, 0);
		TrackballEvent.appendTrackballEvent(1, -1);
		assertTrue(TrackballEvent.dispatchAppendedMove().dispatch(view));
		assertNull(TrackballEvent.dispatchAppendedMove());

		assertEquals(2, seen.size());
		assertEquals("escape", seen.get(0));
		assertEquals("move 1,-1", seen.get(1));
	}
}
