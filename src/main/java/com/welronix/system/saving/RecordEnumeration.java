package com.welronix.system.saving;

/**
 * The records of a RecordStore, as RecordStore.enumerateRecords hands them out.
 */
public class RecordEnumeration {
	private final RecordStore store;

	public RecordEnumeration(RecordStore store) {
		this.store = store;
	}
}
