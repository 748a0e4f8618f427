/*
 * Saves and loads one byte array per store name, held as record ID 1 of a RecordStore that is
 * opened, used and closed within each call. writeData deletes the store file for null data and
 * otherwise replaces or adds the record, returning false when any step throws or saving on close
 * fails. When the build name is "corruptdata", readData passes what it loaded through corrupt,
 * which deletes, inserts or overwrites a few random bytes, and then prints the resulting bytes.
 */
package com.welronix.system.saving;

import com.welronix.system.layout.Layout;
import com.welronix.util.Random;

/**
 * Reads and writes byte arrays to disk using
 * <code>com.welronix.system.saving.RecordStore</code>.
 */ 
public class Store {
    static final boolean corruptData = Layout.getBuildName("full").equals("corruptdata");
    
    private static byte[] corrupt(byte[] bytes) {
        if (bytes == null) return bytes;
        if (bytes.length == 0) return bytes;
        
        // Picks one of three edits at random, each touching 1 to 4 bytes, or fewer in short arrays
        // for delete and overwrite.
        int mode = Random.sharedRandom.nextInt(3);
        int size, start;
        byte[] result;
        switch (mode) {
            case 0: // DELETE 1-4 bytes
                size = Random.sharedRandom.nextInt(Math.min(bytes.length - 1, 4)) + 1;
                // For a 10-byte array, size is 1 to 4 and start lies in 0 to 9 - size, so the
                // affected range always ends inside the array.
                start = Random.sharedRandom.nextInt(bytes.length - size);
                
                System.out.println("Deleted " + size + " bytes in range (" + start + "-" + (start + size) + ")");
                result = new byte[bytes.length - size];
                System.arraycopy(bytes, 0, result, 0, start);
                System.arraycopy(bytes, start + size, result, start, result.length - start);
                break;
            case 1: // INSERT 1-4 bytes
                size = Random.sharedRandom.nextInt(4) + 1;
                // start runs from 0 to length - 1, so the new bytes go before an existing byte,
                // never after the last one.
                start = Random.sharedRandom.nextInt(bytes.length);
                result = new byte[bytes.length + size];
                System.arraycopy(bytes, 0, result, 0, start);
                System.out.println("Inserted " + size + " bytes before byte " + start);
                // Set all relevant bytes to random numbers
                for (int x = 0; x < size; x++) {
                    result[start + x] = (byte)Random.sharedRandom.nextInt(0x100);
                }
                System.arraycopy(bytes, start, result, start + size, bytes.length - start);
                break;
            case 2: // CORRUPT 1-4 bytes
                size = Random.sharedRandom.nextInt(Math.min(bytes.length - 1, 4)) + 1;
                start = Random.sharedRandom.nextInt(bytes.length - size);
                
                System.out.println("Corrupted " + size + " bytes in range (" + start + "-" + (start + size) + ")");
                // Unlike the other two cases, this edits the caller's array in place.
                result = bytes;
                
                // Set all relevant bytes to random numbers
                for (int x = 0; x < size; x++) {
                    result[start + x] = (byte)Random.sharedRandom.nextInt(0x100);
                }
                break;
            default:
                result = bytes;
                break;
        }
        
        return result;
    }

	/**
	 * Loads the record with ID 1 from the store with the given name.
	 */
	public static byte[] readData(String storeName) {
	    byte[] data = null;
		RecordStore store = null;

		try {
			// openRecordStore returns null when loading fails; the getRecord call then throws, and
			// data stays null.
			store = RecordStore.openRecordStore(storeName, true);

			data = store.getRecord(1);
		} catch (Exception e) {
			// ignore: will catch below
		} finally {
			if (store != null)
				try { store.closeRecordStore(); } catch (Exception e) { }
		}
		
		if (corruptData && data != null) {
		    System.out.println("Corrupting data for store: " + storeName);
		    data = corrupt(data);
		    StringBuffer buffer = new StringBuffer();
		    buffer.append("Corrupted " + storeName + " = new byte[] {");
		    for (int x = 0; x < data.length; x++) {
		        buffer.append("(byte)");
		        buffer.append(data[x]);
		        if (x + 1 < data.length) {
		            buffer.append(", ");
		        }
		    }
		    buffer.append("};");
		    System.out.println(buffer.toString());
		}
		
		return data;
	}

	public static boolean writeData(String storeName, byte[] data) {
		boolean success = false;
		RecordStore store = null;

		try {
			if (data == null) {
				RecordStore.deleteRecordStore(storeName);
			} else {
				store = RecordStore.openRecordStore(storeName, true);
			    // A store that already has records gets record 1 replaced. An empty one gets the
			    // data through addRecord, which returns ID 1 only when no ID has been used before.
			    if (store.getNumRecords() > 0) {
			    	store.setRecord(1, data, 0, data.length);
			    } else {
			    	store.addRecord(data, 0, data.length);
			    }
			}
			success = true;
		} catch (Exception e) {
			// ignore: will catch below
		} finally {
			if (store != null)
				try { if (!store.closeRecordStore()) success = false; } catch (Exception e) { }
		}

		return success;
	}

}
