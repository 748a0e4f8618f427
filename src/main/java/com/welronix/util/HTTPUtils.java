package com.welronix.util;

public class HTTPUtils {
	// Parses a Content-Type header. Allows for defaults for mime type and
	// encoding.
	// You can pass in null for any not-required parts. mimeType[] should be an
	// array
	// of two strings, which will be filled in with the mime type (in [0]) and
	// the character encoding (in [1]). It's safe for mimeType to be null or to be
	// shorter than two elements, though charset will not be parsed if mimeType[] is
	// too short.
	public static void parseHTTPContentType(String header, String defaultMimeType, String defaultCharset,
			String[] mimeType) {
		// With a null or empty array there is nowhere to write, so nothing is filled in, not even
		// the defaults.
		if (mimeType == null || mimeType.length == 0)
			return;
		// E.g. "text/html; charset=UTF-8" gives "text/html" and "UTF-8". The type is everything
		// before the first ';', untrimmed.
		int semicolonIndex = header == null ? -1 : header.indexOf(';');
		if (header != null && semicolonIndex != -1)
			mimeType[0] = header.substring(0, semicolonIndex);
		else if (header != null)
			mimeType[0] = header;
		else
			mimeType[0] = defaultMimeType;
		if (mimeType.length > 1) {
			int charsetIndex = (header == null) ? -1 : header.indexOf("charset=");
			if (header != null && charsetIndex != -1) {
				// The charset runs to the end of the header, so any parameter after it stays in
				// the value.
				mimeType[1] = header.substring(charsetIndex + "charset=".length(), header.length());
			} else {
				mimeType[1] = defaultCharset;
			}
		}
	}
}
