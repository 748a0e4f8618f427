package com.welronix.util;

import java.io.IOException;

/**
 * Base64 encoding and decoding (RFC 2045 alphabet) over android.util.Base64.
 */
public class Base64 {
	/**
	 * @throws IOException if s is not valid Base64
	 */
	public static byte[] decode(String s) throws IOException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException("Bad Base64 input: " + e.getMessage());
		}
	}

	/**
	 * @return the bytes in Base64, on one line
	 */
	public static String encodeBytes(byte[] bytes) {
		return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
	}
}
