/*
 * Reads low byte first: 34 12 gives 0x1234 and fe ff gives 0xfffe.
 */
package com.welronix.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.EOFException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LittleEndianDataInputStreamTest {
	@Test(expected = EOFException.class)
	public void readsLittleEndianUntilEndOfStream() throws Exception {
		// ConcreteFont reads font blocks until the EOFException.
		LittleEndianDataInputStream in = new LittleEndianDataInputStream(new ByteArrayInputStream(
				new byte[] { 0x34, 0x12, (byte) 0xfe, (byte) 0xff, 'a', 'b', 0, 1, 2, 3 }));
		assertEquals(0x1234, in.readShort());
		assertEquals(0xfffe, in.readUnsignedShort());
		// The zero byte ends the string and is consumed; skip(2) then leaves only the 3, so
		// readShort hits the end of the stream.
		assertEquals("ab", in.readUTF8());
		assertEquals(2, in.skip(2));
		in.readShort();
	}
}
