/*
 * Round-trips a small object graph through PLStateSaver and PLStateLoader and checks that
 * truncated data is refused. Table is both a Vector of Scores and PLSavable: saveState writes its
 * elements, its nested Table and its flag under keys, and initWithStateLoader reads them back by
 * the same keys.
 */
package com.welronix.system.saving.propertylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welronix.highscores.Score;
import com.welronix.system.saving.StateSaverException;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PLStateTest {
	/** A score table like ScoreTables': a Vector of Scores, itself savable, nested in another. */
	public static class Table extends Vector<Score> implements PLSavable {
		/**
		 * Null at the innermost level; the restored graph must keep that null.
		 */
		public Table inner;
		public boolean flag;

		public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
			// Appends to the instance the loader made, so its elements are the saved scores.
			addAll(loader.getVector("scores"));
			inner = (Table) loader.getObject("inner");
			flag = loader.getBoolean("flag");
		}

		public void saveState(PLStateSaver saver) {
			// The cast to Vector picks the set overload for lists, so the elements are stored as a
			// list; the cast below picks the PLSavable overload even when inner is null.
			saver.set("scores", (Vector) this);
			saver.set("inner", (PLSavable) inner);
			saver.set("flag", flag);
		}
	}

	@Test
	public void objectGraphIsRestored() throws Exception {
		Table root = new Table();
		root.add(new Score("Ann", 2000000123L, 1300000000L));
		root.add(new Score("Bob", 1000000456L, 1300000001L));
		root.inner = new Table();
		root.inner.add(new Score("Cy", 99L, 1300000002L));
		root.inner.flag = true;

		Table restored = (Table) PLStateLoader.decodeObjectWithData(PLStateSaver.encodedDataWithRootObject(root));
		// Vector's equals compares elements in order, so this checks the restored Scores; inner
		// and flag are not part of that equality and are checked separately.
		assertEquals(root, restored);
		assertEquals(root.inner, restored.inner);
		assertTrue(restored.inner.flag);
		assertNull(restored.inner.inner);
	}

	@Test(expected = StateSaverException.class)
	public void damagedDataIsRefused() throws Exception {
		// SubmittedValueSaver starts over when its saved values cannot be read.
		byte[] data = PLStateSaver.encodedDataWithRootObject(new Table());
		// Decoding from offset 0 only half of the bytes must throw StateSaverException.
		PLStateLoader.decodeObjectWithData(data, 0, data.length / 2, null);
	}
}
