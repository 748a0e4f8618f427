/*
 * Keeps one submitted value per level in a static vector, indexed by the TPLevel constants from 0
 * to 5, and persists it as a property list through Store. loadFromFile must run before
 * objectForLevel or resetStats, since both read the static vector. It decodes the stored vector
 * or, when nothing is stored or decoding fails on a first load, builds six entries at 1000000000.
 * Each entry saves and restores only its submittedValue.
 */
package com.welronix.acestrafficpack_demobuynow;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

import java.util.Iterator;
import java.util.Vector;

public class SubmittedValueSaver implements PLSavable {

	public static final String SUBMITTED_SAVE_PATH = "TrafficPackHighScoresSubmittedValues";
	private static SubmittedValuesVector levels = null;

	public static int TPLevelNovice=0;
	public static int TPLevelAmateur=1;
	public static int TPLevelRookie=2;
	public static int TPLevelPro=3;
	public static int TPLevelAllstar=4;
	public static int TPLevelAce=5;

	
	public long submittedValue;
	
	public static void saveToFile() {
		byte[] data = PLStateSaver.encodedDataWithRootObject(levels);

		Store.writeData(SUBMITTED_SAVE_PATH, data);
	}
	
	public static void loadFromFile(){
		// load the submitted values for each level
		byte[] data = Store.readData(SUBMITTED_SAVE_PATH);
		if (data != null) {
			try {
				levels = (SubmittedValuesVector)PLStateLoader.decodeObjectWithData(data);
			} catch(StateSaverException e) {
				// we couldn't load our saved values; if the file is corrupted somehow, we'll just start over
			}
		}
		// Still null here when no data was read or when decoding threw on a first load, so a
		// corrupt store falls back to defaults instead of propagating the exception.
		if (levels == null) {
			levels = new SubmittedValuesVector();
			int i;
			for(i=0; i<6; i++){ // one entry per level, TPLevelNovice to TPLevelAce
				levels.add(new SubmittedValueSaver());
			}
		}
	}
	
	public static void resetStats(){
		Iterator<SubmittedValueSaver> levelScoresIterator = levels.iterator();
		while (levelScoresIterator.hasNext()) {
			levelScoresIterator.next().submittedValue=1000000000l;
		}
		// The reset is written to storage at once, so a later load sees the reset values.
		saveToFile();
	}
	


	public SubmittedValueSaver() {
		super();
		submittedValue = 1000000000l; // start with a crazy value
	}

	public static class SubmittedValuesVector extends Vector<SubmittedValueSaver> implements PLSavable {
		private static final long serialVersionUID = -4643282487750017875L;

		/**
		 * Appends the stored elements in their saved order, so each level keeps its index after a
		 * save and load.
		 */
		public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
			Vector loadedData = loader.getVector("vectorContents");
			int size = loadedData.size();
			for (int i = 0; i < size; i++) {
				add((SubmittedValueSaver)loadedData.elementAt(i));
			}
		}

		public void saveState(PLStateSaver saver) {
			saver.set("vectorContents", (Vector) this);
		}
	}
	
	public static SubmittedValueSaver objectForLevel (int aLevel){
		if (levels != null) {
			// With six entries, aLevel 6 returns null; a negative aLevel passes this check and
			// reaches elementAt.
			if (aLevel < levels.size()) {
				return levels.elementAt(aLevel);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public void initWithStateLoader(PLStateLoader loader)
			throws StateSaverException {
		// The key must match the one written by saveState.
		submittedValue = loader.getLong("submittedValue");		
	}

	public void saveState(PLStateSaver saver) {
		saver.set("submittedValue", submittedValue);
	}

}
