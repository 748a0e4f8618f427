/*
 * Gives static access to localized message strings and string arrays, all looked up by key through
 * one StringFetcher bound to "messages" when the class loads.
 */
package com.welronix.acestrafficpack_demobuynow;

import com.welronix.system.StringFetcher;

public class Strings {

	private static final boolean ASSERT_MESSAGE_EXISTS = false;

	private static final boolean RETURN_STRING_KEY = true;

	
	private static final StringFetcher messages = StringFetcher.getStringFetcher("messages");

	public static String getString(String key) {
		return messages.getString(key);
	}

	public static String[] getStringArray(String key) {
		return messages.getStringArray(key);
	}

	public static StringFetcher getMessages() {
		return messages;
	}

}
