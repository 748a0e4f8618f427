package com.welronix.marketingsauron;

import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;


/**
 * FileUtils is a utility class for reading/writing files and objects to and
 * from PropertyLists.
 */
public class FileUtils {

	/**
	 * Create a Map by reading and initializing from the dictionary contained in the specified
	 * property list file.
	 * 
	 * @param file the File to read the dictionary from.    
	 * @return a Map filled with the dictionary contents.  
	 */
    public static Map createDictionaryWithContentsOfFile(File file) {
        // Stays null when the file cannot be read or parsed, or when its root is not a dictionary.
        Map dict = null;
        
        PropertyList pList = createPlistWithContentsOfFile(file);
        if (pList != null) {
	        Object obj = pList.getRootObject();
	        
	        if (obj instanceof Map) {
	            dict = (Map) obj;
	        }
        }

        return dict;
    }

    /**
     * Create a Map by reading and initializing from the dictionary contained in a remote property list file.
     * 
     * @param url the URL of the remote file to read the dictionary from.    
     * @return a Map filled with the dictionary contents.  
     */
    public static Map createDictionaryWithContentsOfURL(URL url) {
        Map dict = null;
        byte[] bytes;
        int[] length = new int[1];

        try {
            InputStream stream = url.openStream();
            // available() is only a starting buffer size. When it is zero, readAllFromStream falls
            // back to 16384 and grows as needed.
            bytes = FileUtils.readAllFromStream(stream, length, stream.available());
            
            if (bytes != null) {
            	// length[0] is passed because the returned array can be longer than the data
            	// actually read.
            	PropertyList pList = new PropertyList(bytes, length[0], false);

	            	Object obj = pList.getRootObject();
	
	            if (obj instanceof Map) {
	                dict = (Map) obj;
	            }
            }
        } catch (IOException e) {
        }

        return dict;
    }    
    
    
    public static PropertyList createPlistWithContentsOfFile(File file) {
        // Read the file into an array of bytes
        int[] length = new int[1];
        byte[] bytes = FileUtils.read(file, length);
        if (bytes != null) {
	        	
				try {
					// Create a PropertyList from the array of bytes, but don't automatically unflatten
					return new PropertyList(bytes, length[0], false);
				} catch (IOException e) {
				}
        }
        return null;
    }

    static byte[] read(File file, int[] length) {
        byte[] bytes = null;
        try {
            FileInputStream stream = new FileInputStream(file);
            // The file length is only a size hint for the first buffer. readAllFromStream still
            // reads until the end of the stream.
            bytes = FileUtils.readAllFromStream(stream, length, (int) file.length());
        } catch (FileNotFoundException e1) {
        }
        return bytes;
    }

    public static byte[] read(URL url, int[] length) {
        byte[] bytes = null;
        try {
            InputStream stream = url.openStream();

            bytes = FileUtils.readAllFromStream(stream, length, stream.available());
        } catch (IOException e) {
        	e.printStackTrace();
        }
        return bytes;
    }

    /*
     * Reads all bytes from a giving stream and returns an array containing
     * the bytes that were read.
     */
    static byte[] readAllFromStream(InputStream stream, int[] length, int available) {
        // Ensures the buffer is never empty, so every bulk read asks for at least one byte.
        if (available <= 0) {
            available = 16384;
        }
        byte[] bytes = new byte[available];
        try {
            int read = 0;
            int nextByte, extraRead;

            while (true) {
                // -2 marks that no probe byte was read on this pass.
                nextByte = -2;
                // When the buffer is full, one byte is read first so it only grows if more data
                // exists. With a hint of 4 and exactly 4 bytes, the probe returns -1 and no copy
                // happens. With 5 bytes, the buffer doubles to 8 and holds the fifth byte.
                if (bytes.length == read) {
                    nextByte = stream.read();

                    if (nextByte != -1) {
                        byte[] newBytes = new byte[bytes.length * 2];

                        System.arraycopy(bytes, 0, newBytes, 0, read);
                        bytes = newBytes;
                    }
                }
                if (nextByte >= 0) {
                    bytes[read++] = (byte) nextByte;
                }
                extraRead = -1;
                if (nextByte != -1) {
                    extraRead = stream.read(bytes, read, bytes.length - read);
                    if (extraRead >= 0) {
                        read += extraRead;
                    }
                }
                // A negative result from either read means the end of the stream.
                if (extraRead < 0) {
                    // When the caller passes a length holder, the oversized buffer is returned as
                    // is. Otherwise it is trimmed to exactly the bytes read.
                    if (length != null) {
                        length[0] = read;
                    } else if (bytes.length != read) {
                        byte[] newBytes = new byte[read];

                        System.arraycopy(bytes, 0, newBytes, 0, read);
                        bytes = newBytes;
                    }
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Any read error discards partial data. The stream is still closed below in every
            // case.
            bytes = null;
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bytes;
    }

    /**
     * Writes the given byte array to the file provided, creating a new file if
     * it does not currently exist. This will not append the value to a current file.
     * Note that this writes it out to a temp file first, then it
     * moves it over the top of the older file so that if the write fails, it
     * will not corrupt the original file.
     * 
     * @param file the file that should have the array of bytes written to it.
     * @param data the array of bytes to write to the file.
     * @param offset the offset into the array to the first byte that should be written.
     * @param len the number of bytes to write to the file.
     * 
     * @return true if the write was successful, false otherwise.
     */
    static boolean write(File file, byte[] data, int offset, int len) {
        boolean bRet = false;
        File tempFile = null;
        FileOutputStream out = null;
        
        try {
            // The temp file sits in the target's directory, so the rename stays within one file
            // system.
            tempFile = File.createTempFile("temp", ".tmp", file.getParentFile());
            out = new FileOutputStream(tempFile);
            out.write(data, offset, len);
            out.close();
            out = null;
            // On a failed rename the temp file is removed and the original file is left untouched.
            if (!tempFile.renameTo(file)) {
                System.err.println("Error renaming file");
                tempFile.delete();
            } else {
                bRet = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e1) {}
            }
            if (tempFile != null) {
                tempFile.delete();
            }
        }
        
        return bRet;
    }
    
    public static boolean write(Hashtable obj, File file, boolean makeTempFile) {
        OutputStream outputStream = null;
        File tempFile = null;
        try {
            // Without a temp file, a failed write can leave the target partially written.
            if (makeTempFile) {
                tempFile = File.createTempFile("temp", ".tmp", file.getParentFile());
                outputStream = new FileOutputStream(tempFile);
            } else {
                outputStream = new FileOutputStream(file);
            }
            outputStream = new BufferedOutputStream(outputStream);
            
            PropertyListWriter.writeObjectToStream(obj, outputStream);
            outputStream.close();
            // Cleared so the error path does not close the stream a second time.
            outputStream = null;
            if (tempFile != null && !tempFile.renameTo(file)) {
                tempFile.delete();
                return false;
            }
            return true;
        } catch (IOException e) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e1) {}
            }
            if (tempFile != null) {
                tempFile.delete();
            }
            e.printStackTrace();
            return false;
        }
    }
}
