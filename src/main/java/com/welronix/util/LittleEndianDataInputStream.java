package com.welronix.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads little-endian binary values. Every read method throws EOFException at
 * the end of the stream.
 */
public class LittleEndianDataInputStream extends FilterInputStream {
	public LittleEndianDataInputStream(InputStream in) {
		super(in);
	}

	public int readUnsignedByte() throws IOException {
		int b = in.read();
		if (b < 0)
			throw new EOFException();
		return b;
	}

	public byte readByte() throws IOException {
		return (byte) readUnsignedByte();
	}

	public int readUnsignedShort() throws IOException {
		int low = readUnsignedByte();
		return low | (readUnsignedByte() << 8);
	}

	public short readShort() throws IOException {
		return (short) readUnsignedShort();
	}

	public int readInt() throws IOException {
		int low = readUnsignedShort();
		return low | (readUnsignedShort() << 16);
	}

	public float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}

	/**
	 * Reads a NUL-terminated UTF-8 string; the NUL is consumed and not returned.
	 */
	public String readUTF8() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;
		while ((b = readUnsignedByte()) != 0)
			bytes.write(b);
		return new String(bytes.toByteArray(), "UTF-8");
	}

	/**
	 * Skips exactly n bytes, unless the stream ends first.
	 * 
	 * @return the number of bytes skipped
	 */
	public long skip(long n) throws IOException {
		long skipped = 0;
		while (skipped < n) {
			long s = in.skip(n - skipped);
			if (s <= 0) {
				// skip may stop short without being at the end; a read tells which it is.
				if (in.read() < 0)
					break;
				s = 1;
			}
			skipped += s;
		}
		return skipped;
	}
}
