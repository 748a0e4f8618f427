/*
 * Keeps a list of byte-array records, each with an integer ID, in memory and persists them to one
 * private app file named after the store. openRecordStore builds a store and fills it through
 * loadData. addRecord, setRecord and deleteRecord change the two vectors and mark unsaved changes,
 * and closeRecordStore writes them back through saveData only when something changed. The file
 * holds the record count and the highest ID, then each record's ID, length and bytes, with every
 * integer stored as four big-endian bytes.
 */
package com.welronix.system.saving;

import android.content.Context;
import android.util.Log;

import com.welronix.system.ConcreteApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class RecordStore {
	public static final int AUTHMODE_ANY = 0;
	public static final int AUTHMODE_PRIVATE = 1;

	/**
	 * _recordIds and _records are parallel: the ID at index i belongs to the data at index i, so
	 * every insert or removal must touch both at the same index.
	 */
	public Vector<Integer> _recordIds = new Vector<Integer>();
	public Vector<byte[]> _records = new Vector<byte[]>();

	private String _name;
	/**
	 * Highest ID handed out so far; it is loaded from and saved to the file and never decreases,
	 * so the IDs of deleted records are not handed out again.
	 */
	private int _maxRecordId;
	private boolean _unsavedChanges;
	
	public RecordStore(String name) {
		_name = name;
	}
	
	public static void deleteRecordStore(String recordStoreName) {
  	    String name = getStoreFilename(recordStoreName);
  	    ConcreteApplication.getConcreteApplication().getApplicationContext().deleteFile(name);
  	}

    private static String getStoreFilename(String name) {
        return new String(name + "_DATA.dat");
    }
    
    private boolean loadData(boolean create) {
        byte[] bytes = new byte[4];
        
        try {
            int count, recordId, length;

        	FileInputStream in = ConcreteApplication.getConcreteApplication().getApplicationContext()
        	        .openFileInput(getStoreFilename(_name));
        	try {
        	// An empty file, such as the one created below when create is true, yields no records
        	// and leaves _maxRecordId at 0, so the first addRecord returns ID 1.
        	if (in.available() > 0) {
				// the first sizeof(int) bytes give the number of records
				in.read(bytes);
				count = readInt(bytes);
				if(count==-1) return false;
				// the second sizeof(int) bytes give the max record ID
				in.read(bytes);
				_maxRecordId = readInt(bytes);
				if(_maxRecordId==-1) return false;
				for (int i=0; i<count; ++i) {
					in.read(bytes);
					recordId = readInt(bytes);
					if(recordId==-1) return false;
					in.read(bytes);
					length = readInt(bytes);
					if(length==-1) return false;
					_recordIds.add(Integer.valueOf(recordId));

					byte[] data = new byte[length];
					if(in.read(data)==-1)
						return false;
					_records.add(data);
				}
			}

        	} finally {
        		in.close();
        	}

			_unsavedChanges = false;
			Log.i("Record Store Load Data", "Returning true");
            return true;
		} catch (java.io.IOException ioe) {
			Log.e("RecordStore", "error loading data");
			ioe.printStackTrace();
			
			// if the file couldn't be read, attempt to create it
			if(create) {
                FileOutputStream out;
				try {
					out = ConcreteApplication.getConcreteApplication().getApplicationContext()
					        .openFileOutput(getStoreFilename(_name), android.content.Context.MODE_PRIVATE);
					out.close();
					_unsavedChanges = false;
		            return true;
				} catch (IOException ioe2) {
					Log.e("RecordStore", "error creating file");
					ioe2.printStackTrace();
				}
			}
			
			Log.i("Record Store Load Data", "Returning false");
			return false;
		}
    }
    
	/**
	 * Opens a record store with the specified name.
	 */
	public static RecordStore openRecordStore(String recordStoreName, boolean create) {
		RecordStore store = new RecordStore(recordStoreName);
		
		if(!store.loadData(create)) return null;
		return store;
    }

	/**
	 * Decodes four big-endian bytes; for example {0, 0, 1, 2} gives 1 * 256 + 2 = 258, and the
	 * 0xFF masks stop negative bytes from sign-extending.
	 */
	public static int readInt(byte[] bytes) {
	    return 
	        ((0xFF & bytes[0]) << 24) |
	        ((0xFF & bytes[1]) << 16) |
	        ((0xFF & bytes[2]) << 8) |
	        ((0xFF & bytes[3]) << 0);
	}

	private boolean saveData() {
    	try {
    		String storeFilename = getStoreFilename(_name);
    		FileOutputStream out = ConcreteApplication.getConcreteApplication().getApplicationContext()
    		        .openFileOutput(storeFilename + "_temp", android.content.Context.MODE_PRIVATE);
    		try {
    		int length = _records.size();
    		
    		out.write(writeInt(length));
    		out.write(writeInt(_maxRecordId));
    		
    		if (length > 0) {
    			for (int i=0; i<length; ++i) {
    				int recordId = _recordIds.elementAt(i).intValue();
    				int size = _records.elementAt(i).length;
    				out.write(writeInt(recordId));
    				out.write(writeInt(size));
    				out.write(_records.elementAt(i));
    			}
    		}
    		
    		} finally {
    			out.close();
    		}
    		
    		// Rename the temporary file to the permanent one,
    		// so that if writing fails the old data is kept.
    	Context context = ConcreteApplication.getConcreteApplication().getApplicationContext();
    	File regularFile = context.getFileStreamPath(storeFilename);
    	File tempFile = context.getFileStreamPath(storeFilename + "_temp");
    	// On a failed rename _unsavedChanges stays true, so a later closeRecordStore tries to save
    	// again.
    	if ( tempFile.renameTo(regularFile) == false ) {
    	    System.err.println("Couldn't rename temp file!");
    	    return false;
    	}
		_unsavedChanges = false;
    		return true;
    	} catch (java.io.IOException ioe) {
			Log.e("RecordStore", "error saving data");
			ioe.printStackTrace();
			return false;
    	}
	}
	
	/**
	 * Inverse of readInt: 258 gives {0, 0, 1, 2}.
	 */
	public static byte[] writeInt(int v) {
		return new byte[] {
		        (byte) ((v >>> 24) & 0xFF),
		        (byte) ((v >>> 16) & 0xFF),
		        (byte) ((v >>> 8) & 0xFF),
		        (byte) ((v >>> 0) & 0xFF)
		    };
	}

	public int addRecord(byte[] data, int offset, int numBytes) {
		// With IDs 1 and 2 used and 2 deleted, the next ID is still 3.
		int id = _maxRecordId+1;
		_maxRecordId++;
		_recordIds.addElement(id);
		byte[] recordData = new byte[numBytes];
		for(int i=0; i<numBytes; i++)
			recordData[i] = data[offset+i];
		_records.addElement(recordData);
		_unsavedChanges = true;
		return id;
	}

	/**
	 * Closes the record store, saving it if there are unsaved changes.
	 */
	public boolean closeRecordStore() {
		if(_unsavedChanges)
			return saveData();
		return true;
	}

	public void deleteRecord(int recordId) {
		int index = 0;
		int size = _recordIds.size();

        // The Integer element is unboxed for !=, so IDs are compared by value.
        while(index<size && _recordIds.elementAt(index)!=recordId) {
        	index++;
        }
        
        if (index<size) {
        	_recordIds.removeElementAt(index);
        	_records.removeElementAt(index);
        	_unsavedChanges = true;
        } else {
        	Log.e("RecordStore", "Can't find record with ID = " + recordId + "\n");
        }
	}

	public RecordEnumeration enumerateRecords(RecordFilter filter, RecordComparator comp, boolean keepUpdated) {
		return new RecordEnumeration(this);
	}

	public String getName() {
		return _name;
	}

	public int getNumRecords() {
		return _records.size();
	}
	
	public int getRecord(int recordId, byte[] data, int offset) {
		int numRead = -1;
		int index = 0;
		int size = _recordIds.size();

        while(index<size && _recordIds.elementAt(index)!=recordId) {
        	index++;
        }
        
        if (index<size) {
        	// Copies at most the room left after offset: a 10-byte record into a 6-byte array at
        	// offset 2 copies 4 bytes and returns 4. An unknown ID returns -1.
        	numRead = Math.min(_records.elementAt(index).length, data.length-offset);
    		for(int i=0; i<numRead; i++) {
    			data[offset+i] = _records.elementAt(index)[i];
    		}
        }
        
		return numRead;
	}
	
	public byte[] getRecord(int recordId) {
		int index = 0;
		int size = _recordIds.size();

        while(index<size && _recordIds.elementAt(index)!=recordId) {
        	index++;
        }
        
        byte[] result = null;
        if (index<size) {
        	// Returns the stored array itself, so writing into it changes the in-memory record
        	// without marking unsaved changes.
        	result = _records.elementAt(index);
        }
        
		return result;
	}
	
	public boolean setRecord(int recordId, byte[] newRecord, int offset, int numBytes) {
		boolean success = false;
		int index = 0;
		int size = _recordIds.size();

        while(index<size && _recordIds.elementAt(index)!=recordId) {
        	index++;
        }
        
        if (index<size) {
    		// The new record is a copy of numBytes bytes and may differ in length from the old
    		// one. An unknown ID leaves the store unchanged and returns false.
    		byte[] data = new byte[numBytes];
    		for(int i=0; i<numBytes; i++) {
    			data[i] = newRecord[offset+i];
    		}
    		_records.set(index, data);
    		_unsavedChanges = true;
    		success = true;
        }
        
		return success;
	}
	
	class RecordComparator { }
	class RecordFilter { }
}
