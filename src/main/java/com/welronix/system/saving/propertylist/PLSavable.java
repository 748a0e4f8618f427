package com.welronix.system.saving.propertylist;

import com.welronix.system.saving.StateSaverException;

/**
 * An object that PLStateSaver can archive and PLStateLoader rebuild. The
 * loader creates it through its public no-argument constructor, then calls
 * initWithStateLoader with the values that saveState set.
 */
public interface PLSavable {
	void initWithStateLoader(PLStateLoader loader) throws StateSaverException;

	void saveState(PLStateSaver saver);
}
