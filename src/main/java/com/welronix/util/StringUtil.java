package com.welronix.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class StringUtil {
	public static String decryptString(String base64String, String key)
	{
		return encryptOrDecryptString(base64String, key, false);
	}
	
	private static String encryptOrDecryptString(String str, String key, boolean encrypt)
	{
		if (key == null || key.length() == 0 || str == null || str.length() == 0) {
			return str;
		}
		
		try {
			byte[] inputBytes;
			if (encrypt) {
				inputBytes = str.getBytes("UTF-8");
			} else {
				inputBytes = Base64.decode(str);
			}
			
			byte[] keyBytes = key.getBytes("UTF-8");
			byte[] longBytes, shortBytes;
			if (inputBytes.length > keyBytes.length) {
				longBytes = inputBytes;
				shortBytes = keyBytes;
			} else {
				longBytes = keyBytes;
				shortBytes = inputBytes;
			}
			
			byte[] resultBytes = new byte[inputBytes.length];
			
			int length = resultBytes.length;
			int shortLength = shortBytes.length;
			int longIndex = 0;
			int shortIndex = 0;
			while (longIndex < length) {
				for (shortIndex = 0; shortIndex < shortLength && longIndex < length; ++ shortIndex, ++ longIndex) {
					resultBytes[longIndex] = (byte) (longBytes[longIndex] ^ shortBytes[shortIndex]);
				}
			}
			
			if (encrypt) {
				return Base64.encodeBytes(resultBytes);
			} else {
				return new String(resultBytes, "UTF-8");
			}
		} catch (IOException e) {
			System.out.println("UTF-8 is unsupported...?");
			return null;
		}
	}

	public static String leftPad(String s, int width, char pad) {
		int padCount = width - s.length();
		if (padCount < 0)
			return s;

		if (padCount == 1) {
			return pad + s;
		} else {
			StringBuffer ret = new StringBuffer();
			for (int i = 0; i < padCount; i++)
				ret.append(pad);

			return ret.append(s).toString();
		}
	}
	
	public static String encryptString(String str, String key)
	{
		return encryptOrDecryptString(str, key, true);
	}
	
	/**
	 * Replaces each "&amp;N" in input, where N is the digit given by value, with str.
	 * Other "&amp;" references are left in place. Nothing is substituted if str is null,
	 * and input is returned unchanged if value is outside 0-9.
	 * @param input The string containing the references.
	 * @param str The substitution value.
	 * @param value The reference digit to replace.
	 * @return The string with the references replaced.
	 */
	public static String replace (String input, String str, int value)
	{
		if (value < 0 || value > 9) {
			return input; // Invalid argument index
		}
		char digit = (char)('0' + value);
		StringBuffer ret = new StringBuffer(input.length() + 30);
		int lastIndex = 0;
		while (lastIndex >= 0 && lastIndex < input.length() - 1) {
			int index = input.indexOf('&', lastIndex);
			if (index < 0 || index >= input.length() - 1) {
				break;
			}
			if (index != lastIndex) { // Preceding text
				ret.append(input.substring(lastIndex, index));
			}
			char referenceIndex = input.charAt(index + 1);
			if (referenceIndex == digit && str != null) {
				// Substitution
				ret.append(str);
			} else {
				// Invalid index ... just leave the text in place
				ret.append(input.substring(index, index + 2));
			}
			lastIndex = index + 2;
		}
		if (lastIndex < input.length()) {
			// Text after last reference
			ret.append(input.substring(lastIndex));
		}
		return ret.toString();
	}

	/**
	 * Replaces every occurrence of target in input with replacement.
	 * @param input The string to search.
	 * @param target The string to replace.
	 * @param replacement The string to put in place of target.
	 * @return The string with all occurrences replaced.
	 */
	public static String replace(String input, String target, String replacement)
	{
		StringBuffer ret = new StringBuffer(Math.max(0, input.length() - target.length() + replacement.length()));
		int start = 0;
		int index;
		while ((index = input.indexOf(target, start)) >= 0) {
			ret.append(input.substring(start, index));
			ret.append(replacement);
			start = index + target.length();
		}
		if (start < input.length()) {
			ret.append(input.substring(start));
		}
		return ret.toString();
	}

	/**
	 * Returns the components of a string separated by a String.
	 * For example, componentsSeparatedByString("Album:My Album", ":")
	 * returns an array of two Strings. The first is "Album" and
	 * the second is "My Album".
	 * @param str The String to be parsed.
	 * @param sep The separator string.
	 */
	public static String[] componentsSeparatedByString(String str, String sep)
	{
		Vector tokens = new Vector();
		
		int sepLen = sep.length();
		int start = 0;
		int end;
		while ((end = str.indexOf(sep, start)) >= 0)
		{
			tokens.addElement(str.substring(start, end));
			start = end + sepLen;
		}
		tokens.addElement(str.substring(start));
		
		String[] results = new String[tokens.size()];
		tokens.copyInto(results);
		return results;
	}

	/**
	 * Replaces any characters in str that need escaping with escaped versions.
	 * 
	 * We will escape:
	 " # % &amp; / : ; &lt; = &gt; ? @ [ \ ] ^ ` and all characters
	 * less than or equal to 32 (so the space is included) and greater than or equal to 123.
	 * 
	 * @param str The string to escape.
	 * @return The escaped version of str.
	 */
	public static String escapeString(String str)
	{
		int length = str.length();
		StringBuffer ret = null;

		int nonEscapedStart = 0;
		for (int i = 0; i < length; i++)
		{
			char c = str.charAt(i);
			if (needsEscape(c))
			{
				if (ret == null)
					ret = new StringBuffer(str.length() + 10);

				// We have an escapable character at index i.
				// First append from the last non-escaped position to i.
				ret.append(str.substring(nonEscapedStart, i));

				// Now we append the escaped character and move the nonEscapedStart past
				// the one we just escaped.
				ret.append(escapeCharacter(str, i));
				if (isSurrogatePair(str, i))
					i++;
				nonEscapedStart = i + 1;
			}
		}

		if (ret != null)
		{
			// Append any remaining unescaped characters
			ret.append(str.substring(nonEscapedStart));
			return ret.toString();
		}
		else
		{
			return str;
		}
	}

	/**
	 * Returns true if c requires escaping.
	 * @param c The character to check
	 * @return true if c requires escaping.
	 */
	private static boolean needsEscape(char c)
	{
		if (c <= (char) 32 || c >= (char) 123)
			return true;

		switch (c)
		{
		case'"':
		case'#':
		case'%':
		case'&':
		case'/':
		case':':
		case';':
		case'<':
		case'=':
		case'>':
		case'?':
		case'@':
		case'[':
		case'\\':
		case']':
		case'^':
		case'`':
			return true;
		}

		return false;
	}

	/**
	 * Escapes the character at index in str, as its UTF-8 bytes if it is not ASCII.
	 * @param str The string holding the character.
	 * @param index The position of the character.
	 * @return the escaped character.
	 */
	private static String escapeCharacter(String str, int index)
	{
		char c = str.charAt(index);
		if (c < 128)
		{
			return escapeByte((byte) c);
		}

		try
		{
			String s = str.substring(index, isSurrogatePair(str, index) ? index + 2 : index + 1);
			byte[] bytes = s.getBytes("UTF-8");
			String ret = "";
			for (int i = 0; i < bytes.length; i++)
			{
				ret += escapeByte(bytes[i]);
			}
			return ret;
		}
		catch (UnsupportedEncodingException e)
		{
			System.out.println("UTF-8 is unsupported...?");
			return "";
		}
	}

	/**
	 * Returns true if the chars at index and index + 1 form a surrogate pair.
	 */
	private static boolean isSurrogatePair(String str, int index)
	{
		return index + 1 < str.length() && Character.isSurrogatePair(str.charAt(index), str.charAt(index + 1));
	}

	/**
	 * Given a byte, escapes it by returning "%" and the hex value of the byte.  (note no "0x" part)
	 * @param b The byte to escape.
	 * @return the escaped string, such as %20 or %7c
	 */
	private static String escapeByte(byte b)
	{
		return "%" + StringUtil.leftPad(Integer.toHexString(b & 255), 2, '0');
	}
}
