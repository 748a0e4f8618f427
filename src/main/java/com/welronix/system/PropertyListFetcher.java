package com.welronix.system;

import com.welronix.util.Insets;
import com.welronix.util.Null;
import com.welronix.util.Point;
import com.welronix.util.PropertyList;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Methods to extract data from a PropertyList. These methods do type conversion
 * if necessary, and take a defaultValue to return in case the value is missing.
 */
public class PropertyListFetcher extends PropertyList.DeferredLoadHashtable {
	/**
	 * Array used by parseNumbersFromString. Allocated here to reduce the
	 * amount of garbage.
	 */
	private static final float[] PARSE_RESULTS = new float[4];

	private PropertyListFetcher() {
		// this class cannot be instantiated
	}

	/**
	 * Converts an object, and possibly its constituent elements (for
	 * multi-alignment vectors) into an alignment value.
	 */
	public static int convertToAlignment(Object object) {
		// A default of 0 is LEFT and TOP, so an axis the object doesn't set comes out left or top.
		return convertToAlignment(object, 0);
	}

	/**
	 * Converts an object, and possibly its constituent elements (for
	 * multi-alignment vectors) into an alignment value.
	 * 
	 * @param defaultValue
	 *            the value whose bits are kept where the object doesn't set them
	 */
	public static int convertToAlignment(Object object, int defaultValue) {
		int result = defaultValue;
		// A String is matched as a single name; combined alignments come as a Vector.
		if (object instanceof String) {
			String alignmentString = ((String) object);
			int alignmentValue = convertToAlignment(alignmentString);
			// These checks ignore case, as the call above does, so "left" and "LEFT" both change
			// result.
			if (isHorizontalAlignment(alignmentString)) {
				// clear the horizontal alignment bits
				result &= ~3;
				result |= alignmentValue;
			} else if (isVerticalAlignment(alignmentString)) {
				// clear the vertical alignment bits
				result &= ~0x30;
				result |= alignmentValue;
			}
		} else if (object instanceof Vector) {
			Vector objects = (Vector) object;
			int count = objects.size();
			// Entries are applied in order, so a later entry for the same axis replaces an earlier
			// one. Entries that are not Strings, or not known names, are skipped.
			for (int i = 0; i < count; i++) {
				Object currentObject = objects.elementAt(i);
				if (currentObject instanceof String) {
					String alignmentString = (String) currentObject;
					int alignmentValue = convertToAlignment(alignmentString);
					if (isHorizontalAlignment(alignmentString)) {
						result &= ~3;
						result |= alignmentValue;
					} else if (isVerticalAlignment(alignmentString)) {
						result &= ~0x30;
						result |= alignmentValue;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Converts a String constant to a single alignment value. This method does
	 * not handle combined alignments; it has to be called on each component
	 * individually. Horizontal values use the low bits (LEFT 0, RIGHT 1,
	 * HCENTER 2), vertical values bits 4-5 (TOP 0, BOTTOM 16, VCENTER 32).
	 */
	private static int convertToAlignment(String string) {
		int result = 0;
		// intern() yields the canonical instance of the upper-cased name, which makes the ==
		// comparisons against the literals below valid.
		string = string.toUpperCase().intern();
		if (string == "LEFT") {
			result = 0;
		} else if (string == "RIGHT") {
			result = 1;
		} else if (string == "HCENTER") {
			result = 2;
		} else if (string == "TOP") {
			result = 0;
		} else if (string == "BOTTOM") {
			result = 16;
		} else if (string == "VCENTER") {
			result = 32;
		}
		return result;
	}

	/**
	 * Converts objects to booleans. If the object can be represented by a
	 * number, then the number is compared to zero; otherwise, the result is
	 * <code>false</code>.
	 */
	public static boolean convertToBoolean(Object object) {
		return convertToBoolean(object, false);
	}

	/**
	 * Converts objects to booleans. If the object can be represented by a
	 * number, then the number is compared to zero; otherwise, the result is
	 * <code>defaultValue</code>.
	 * 
	 * @param defaultValue
	 *            if the property is <code>null</code>, this value is
	 *            returned.
	 */
	public static boolean convertToBoolean(Object object, boolean defaultValue) {
		if (object == null || object == Null.NULL)
			return defaultValue;
		// The default is passed on as 1 or 0, so it is kept when the object can't be read as an
		// int. Fractions truncate first: Double 0.5 becomes 0 and gives false. The string "0.5"
		// fails Integer.parseInt and gives defaultValue.
		int value = convertToInt(object, defaultValue ? 1 : 0);
		return (value != 0);
	}

	/**
	 * Reads in an RGBAColor represented either by a number,
	 * <code>java.lang.String</code>, or a Hashtable. The String representation
	 * may be either (<var>red</var>, <var>green</var>, <var>blue</var>) or
	 * (<var>red</var>, <var>green</var>, <var>blue</var>, <var>alpha</var>).
	 * Color values can be specified as floating point values in the range
	 * [0, 1], or as integral values in [0, 255]. If any component is greater
	 * than 1, all components are divided by 255.
	 * 
	 * @return <code>null</code>, if the object doesn't have a valid
	 *         representation of a color. Otherwise, returns a new RGBAColor.
	 */
	public static RGBAColor convertToColor(Object object) {
		return convertToColor(object, null);
	}

	/**
	 * Converts <code>object</code> to a color, with <code>defaultColor</code>
	 * used if the object has no representation in a color. Valid
	 * representations are the same as convertToColor().
	 */
	public static RGBAColor convertToColor(Object object, RGBAColor defaultColor) {
		if (object == null || object == Null.NULL)
			return defaultColor;
		else if (object instanceof Hashtable) {
			Hashtable table = (Hashtable) object;
			if (table.containsKey("h")) {
				// The presence of "h" alone selects HSV; a missing "s", "v" or "a" reads as 0.
				// Only alpha is rescaled from 0-255; h, s and v pass through unchanged.
				float h = convertToFloat(table.get("h"));
				float s = convertToFloat(table.get("s"));
				float v = convertToFloat(table.get("v"));
				float a = convertToFloat(table.get("a"));
				if (a > 1) // if alpha is between 1 and 255, divide by 255
					a /= 255;
				defaultColor = RGBAColor.createRGBAColorFromHSV(h, s, v, a);
			} else {
				float r = convertToFloat(table.get("r"));
				float g = convertToFloat(table.get("g"));
				float b = convertToFloat(table.get("b"));
				// Missing keys read as 0, so a table without "a" yields alpha 0. One value above 1
				// rescales all four, including components already in [0, 1].
				float a = convertToFloat(table.get("a"));
				// if r, g, b or a is not in [0, 1], then we need to divide it all by 255.
				if(r > 1 || g > 1 || b > 1 || a > 1)
					defaultColor = new RGBAColor(r / 255, g / 255, b / 255, a / 255);
				else
					defaultColor = new RGBAColor(r, g, b, a);
			}
		} else if (object instanceof String) {
			// convert the string to an array of floats
			String colorString = (String) object;
			int count = parseNumbersFromString(colorString);

			// This branch means exactly three numbers. Alpha is not parsed, so slot 3 is set here
			// rather than read as a stale value from an earlier parse.
			if (count >= 3 && count < 4) {
				// Only the three colour components decide the 0-255 scale here. Example: "255,
				// 128, 0" gives (1.0, about 0.502, 0.0), with alpha 1 when no default is given.
				if (PARSE_RESULTS[0] > 1 || PARSE_RESULTS[1] > 1 || PARSE_RESULTS[2] > 1) {
					PARSE_RESULTS[0] /= 255;
					PARSE_RESULTS[1] /= 255;
					PARSE_RESULTS[2] /= 255;
				}
				// without a default color, the color is opaque
				PARSE_RESULTS[3] = defaultColor != null ? defaultColor.getAlpha() : 1.0F;
			} else if (count == 4) {
				// One component above 1 rescales all four. So "255, 0.5, 0, 1" gives green of
				// about 0.002 and alpha of about 0.004.
				if (PARSE_RESULTS[0] > 1 || PARSE_RESULTS[1] > 1
						|| PARSE_RESULTS[2] > 1 || PARSE_RESULTS[3] > 1) {
					PARSE_RESULTS[0] /= 255;
					PARSE_RESULTS[1] /= 255;
					PARSE_RESULTS[2] /= 255;
					PARSE_RESULTS[3] /= 255;
				}
			} else
				return defaultColor;

			defaultColor = new RGBAColor(PARSE_RESULTS[0], PARSE_RESULTS[1],
					PARSE_RESULTS[2], PARSE_RESULTS[3]);
		} else {
			// Any other object, such as a Vector, goes through the int conversion. If that fails,
			// the colour is built from 0 rather than returning defaultColor.
			int intColor = convertToInt(object, 0);
			defaultColor = new RGBAColor(intColor);
		}
		return defaultColor;
	}

	/**
	 * Converts the object to a Date object
	 */
	public static Date convertToDate(Object object) {
		return convertToDate(object, null);
	}

	/**
	 * Converts the object to a date object
	 * 
	 * @return defaultValue if the object has no representation as a Date
	 */
	public static Date convertToDate(Object object, Date defaultValue) {
		if (object == null || object == Null.NULL) {
			// keep the default value
		} else if (object instanceof Date) {
			defaultValue = (Date) object;
		} else {
			// Long.MIN_VALUE marks a failed conversion, so an input equal to Long.MIN_VALUE is
			// treated as missing. Strings must hold whole milliseconds; "1.5" keeps the default.
			long value = convertToLong(object, Long.MIN_VALUE);
			if (value != Long.MIN_VALUE) {
				defaultValue = new Date(value);		
			}
		}
		return defaultValue;
	}

	/**
	 * Converts the object to a double. Use <code>convertToFloat</code> for
	 * single precision. If the value is a number, this number
	 * is unconditionally cast to a double. If the value is a boolean, true is
	 * 1, false is 0. For other objects with valid String representations, the
	 * String value is used. If the value has no valid representation as a
	 * double, 0 is returned.
	 */
	public static double convertToDouble(Object object) {
		return convertToDouble(object, 0);
	}

	/**
	 * Converts the object to a double. Use <code>convertToFloat</code> for
	 * single precision. If the value is a number, this number
	 * is unconditionally cast to a double. If the value is a boolean, true is
	 * 1, false is 0. For other objects with valid String representations, the
	 * String value is used. If the value has no valid representation as a
	 * double, returns defaultValue
	 */
	public static double convertToDouble(Object object, double defaultValue) {
		if (object instanceof Long) {
			defaultValue = ((Long) object).longValue();
		} else if (object instanceof Integer) {
			defaultValue = ((Integer) object).intValue();
		} else if (object instanceof Short) {
			defaultValue = ((Short) object).shortValue();
		} else if (object instanceof Byte) {
			defaultValue = ((Byte) object).byteValue();
		} else if (object instanceof Float) {
			defaultValue = ((Float) object).floatValue();
		} else if (object instanceof java.lang.Double) {
			defaultValue = ((java.lang.Double) object).doubleValue();
		} else if (object instanceof Boolean) {
			defaultValue = ((Boolean) object).booleanValue() ? 1 : 0;
		} else if (object instanceof Date) {
			// A Date converts to its time in milliseconds.
			defaultValue = ((Date) object).getTime();
		} else if (object != null && object != Null.NULL) {
			String string = object.toString();
			try {
				// Double.parseDouble also accepts forms such as "NaN", "Infinity" and "1e5";
				// surrounding whitespace is removed first.
				defaultValue = Double.parseDouble(string.trim());
			} catch (NumberFormatException nfe) {
				// we'll leave defaultValue as is
			}
		}
		return defaultValue;
	}

	/**
	 * Converts the object to a float. If the value is a
	 * number, this number is unconditionally cast to a float. If the value is a
	 * boolean, true is 1, false is 0. For other objects with valid String
	 * representations, the String value is used. If the value has no valid
	 * representation as a float, 0 is returned.
	 */
	public static float convertToFloat(Object object) {
		return convertToFloat(object, 0f);
	}

	/**
	 * Converts the object to a float. If the value is a
	 * number, this number is unconditionally cast to a float. If the value is a
	 * boolean, true is 1, false is 0. For other objects with valid String
	 * representations, the String value is used. If the value has no valid
	 * representation as a float, <code>defaultValue</code> is returned.
	 */
	public static float convertToFloat(Object object, float defaultValue) {
		if (object instanceof Long) {
			// Longs above 2^24 lose precision as floats: 16777217 becomes 16777216. Date
			// milliseconds below are rounded the same way.
			defaultValue = ((Long) object).longValue();
		} else if (object instanceof Integer) {
			defaultValue = ((Integer) object).intValue();
		} else if (object instanceof Short) {
			defaultValue = ((Short) object).shortValue();
		} else if (object instanceof Byte) {
			defaultValue = ((Byte) object).byteValue();
		} else if (object instanceof Float) {
			defaultValue = ((Float) object).floatValue();
		} else if (object instanceof java.lang.Double) {
			defaultValue = (float) ((java.lang.Double) object).doubleValue();
		} else if (object instanceof Boolean) {
			defaultValue = ((Boolean) object).booleanValue() ? 1 : 0;
		} else if (object instanceof Date) {
			defaultValue = ((Date) object).getTime();
		} else if (object != null && object != Null.NULL) {
			String string = object.toString();
			try {
				defaultValue = Float.parseFloat(string.trim());
			} catch (NumberFormatException nfe) {
				// we'll leave defaultValue as is
			}
		}
		return defaultValue;
	}

	/**
	 * @return an instance of font that has the specified attributes. This
	 *         method is more flexible than
	 *         <code>ConcreteFont.getFont(String descriptor)</code> because
	 *         the font can also be given as a Hashtable with "face" and
	 *         "size" keys.
	 * @see ConcreteFont
	 */
	public static ConcreteFont convertToFont(Object object) {
		return convertToFont(object, null);
	}

	/**
	 * @return an instance of font that has the specified attributes. This
	 *         method is more flexible than
	 *         <code>ConcreteFont.getFont(String descriptor)</code> because
	 *         the font can also be given as a Hashtable with "face" and
	 *         "size" keys.
	 * @see ConcreteFont
	 */
	public static ConcreteFont convertToFont(Object object, ConcreteFont defaultValue) {
		if (object != null && object != Null.NULL) {
			if (object instanceof String) {
				defaultValue = ConcreteFont.getFont((String) object);
			} else if (object instanceof Hashtable) {
				Hashtable<?, ?> table = (Hashtable<?, ?>) object;
				String fontFace = convertToString(table.get("face"));
				int size = convertToInt(table.get("size"));
				// A missing "size" reads as 0 and a missing "face" as null. defaultValue is kept
				// only when no font comes back.
				ConcreteFont result = ConcreteFont.getFont(fontFace, size);
				if (result != null) {
					defaultValue = result;
				}
			}
		}
		return defaultValue;
	}

	/**
	 * Converts the specified object to an Image. If the object is a String,
	 * this String is used as the name for the returned image. If the object is
	 * any other object with a valid String representation, this String is used
	 * as the name for the returned image.
	 * 
	 * @return <code>null</code> if the data doesn't represent an image
	 */
	public static Image convertToImage(Object object) {
		return convertToImage(object, null);
	}

	/**
	 * Converts the specified object to an Image. If the object is a String,
	 * this String is used as the name for the returned image. If the object is
	 * any other object with a valid String representation, this String is used
	 * as the name for the returned image.
	 * 
	 * @return <code>defaultValue</code> if the data doesn't represent an
	 *         image
	 */
	public static Image convertToImage(Object object, Image defaultValue) {
		// Empty strings, null and Null.NULL keep defaultValue. Any other object is looked up by
		// its toString() value.
		String imageName = convertToString(object);
		if (imageName != null) {
			defaultValue = Image.getImage(imageName);
		}
		return defaultValue;
	}

	/**
	 * Converts <code>object</code> into an Insets object. Valid
	 * representations are:
	 * <ul>
	 * <li><code>java.util.Hashtable</code> - If the hashtable contains at
	 * least one float or double, an Insets.Float instance is created. Otherwise,
	 * an Insets.Int instance is created. Keys used for the hash are "left",
	 * "right", "top", "bottom"; these are fetched using the standard
	 * int/float converter methods.</li>
	 * <li><code>java.lang.Number</code> - If the number is a float or
	 * double, an Insets.Float instance is created. Otherwise, an Insets.Int
	 * instance is created. In either case, all fields of the insets are set to
	 * the value of the number.</li>
	 * <li><code>java.lang.String</code> - The String value is parsed for up
	 * to four numbers, separated by any non-numeric characters, in the order
	 * top, right, bottom, left. A single value is used for all four insets;
	 * with two values, the first is used for top and bottom and the second for
	 * left and right; with three values, the second is used for both left and
	 * right. If all values are integral, an Insets.Int instance is created;
	 * otherwise, an Insets.Float instance.</li>
	 * </ul>
	 * 
	 * @return <code>null</code> if <code>object</code> doesn't have one of
	 *         the valid representations, otherwise, an Insets instance whose
	 *         values are set to that indicated by <code>object</code>.
	 */
	public static Insets convertToInsets(Object object) {
		return convertToInsets(object, null);
	}

	/**
	 * Converts <code>object</code> into an Insets object. Valid
	 * representations are the same as for
	 * <code>convertToInsets(Object)</code>. If the object has no valid
	 * representation as an Insets object, a new Insets.Float with the default
	 * values specified in the call to this method is returned.
	 */
	public static Insets convertToInsets(Object object, float defaultLeft,
			float defaultRight, float defaultTop, float defaultBottom) {
		Insets result = convertToInsets(object, null);
		if (result == null) {
			result = new Insets.Float(defaultLeft, defaultRight, defaultTop, defaultBottom);
		}
		return result;
	}

	/**
	 * Converts <code>object</code> into an Insets object. Valid
	 * representations are the same as for
	 * <code>convertToInsets(Object)</code>. If the object has no valid
	 * representation as an Insets object, a new Insets.Int with the default
	 * values specified in the call to this method is returned.
	 */
	public static Insets convertToInsets(Object object, int defaultLeft,
			int defaultRight, int defaultTop, int defaultBottom) {
		Insets result = convertToInsets(object, null);
		if (result == null) {
			result = new Insets.Int(defaultLeft, defaultRight, defaultTop, defaultBottom);
		}
		return result;
	}

	/**
	 * Converts <code>object</code> into an Insets object. Valid
	 * representations are the same as for
	 * <code>convertToInsets(Object)</code>.
	 * 
	 * @param defaultValue
	 *            The value to return if <code>object</code> has no valid
	 *            representation as an Insets
	 * @return <code>defaultValue</code> if <code>object</code> doesn't
	 *         have one of the valid representations, otherwise, an Insets
	 *         instance whose values are set to that indicated by
	 *         <code>object</code>.
	 */
	public static Insets convertToInsets(Object object, Insets defaultValue) {
		if (object instanceof Hashtable) {
			Hashtable<?, ?> table = (Hashtable<?, ?>) object;
			Object leftValue = table.get("left");
			Object rightValue = table.get("right");
			Object topValue = table.get("top");
			Object bottomValue = table.get("bottom");
			// Only Float and Double values select the float variant. A String such as "1.5" takes
			// the int path, where Integer.parseInt rejects it and that inset becomes 0.
			boolean anyAreFloat = isFloat(leftValue) || isFloat(rightValue) || isFloat(topValue) || isFloat(bottomValue)
					|| isDouble(leftValue) || isDouble(rightValue) || isDouble(topValue) || isDouble(bottomValue);

			if (anyAreFloat) {
				float left = convertToFloat(leftValue, 0f);
				float right = convertToFloat(rightValue, 0f);
				float top = convertToFloat(topValue, 0f);
				float bottom = convertToFloat(bottomValue, 0f);
				defaultValue = new Insets.Float(left, right, top, bottom);
			} else {
				int left = convertToInt(leftValue, 0);
				int right = convertToInt(rightValue, 0);
				int top = convertToInt(topValue, 0);
				int bottom = convertToInt(bottomValue, 0);
				defaultValue = new Insets.Int(left, right, top, bottom);
			}
		} else if (object instanceof String) {
			int count = parseNumbersFromString((String) object);
			
			if(count < 1)
				return defaultValue;
			
			float top = PARSE_RESULTS[0];
			float right = PARSE_RESULTS[1];
			float bottom = PARSE_RESULTS[2];
			float left = PARSE_RESULTS[3];

			// The string order is top, right, bottom, left. The fills run in this order so that
			// left copies an already filled right. "4 8" gives top 4, right 8, bottom 4, left 8;
			// "1 2 3" gives top 1, right 2, bottom 3, left 2.
			if(count == 1)
				right = top;
			if(count < 3)
				bottom = top;
			if(count < 4)
				left = right;

			// All four must be integral for Insets.Int. NaN, or a value outside the int range,
			// fails the comparison after the cast saturates, and yields Insets.Float.
			if (top == (int) top 
					&& right == (int) right
					&& bottom == (int) bottom
					&& left == (int) left) {
				// The Insets constructors take left, right, top, bottom, unlike the top, right,
				// bottom, left order of the string.
				defaultValue = new Insets.Int((int) left, (int) right, (int) top, (int) bottom);
			} else {
				defaultValue = new Insets.Float(left, right, top, bottom);
			}
		} else if (object instanceof java.lang.Number) {
			// Other Number types, such as Long, go through convertToInt and may be narrowed.
			if (isFloat(object) || isDouble(object)) {
				float insetsSize = convertToFloat(object, 0f);
				defaultValue = new Insets.Float(insetsSize, insetsSize, insetsSize, insetsSize);
			} else {
				int insetsSize = convertToInt(object, 0);
				defaultValue = new Insets.Int(insetsSize, insetsSize, insetsSize, insetsSize);
			}
		}
		return defaultValue;
	}

	/**
	 * Converts an arbitrary object to an int
	 * 
	 * @return 0 if the object has no representation as an int
	 */
	public static int convertToInt(Object object) {
		return convertToInt(object, 0);
	}

	/**
	 * Converts an arbitrary object to an int
	 * 
	 * @return defaultValue if the object has no representation as an int
	 */
	public static int convertToInt(Object object, int defaultValue) {
		if (object instanceof Integer) {
			defaultValue = ((Integer) object).intValue();
		} else if (object instanceof Long) {
			// Narrowing keeps the low 32 bits: 4294967297L becomes 1. Float and Double casts
			// truncate toward zero (-2.7 becomes -2) and saturate at the int range.
			defaultValue = (int) ((Long) object).longValue();
		} else if (object instanceof Short) {
			defaultValue = ((Short) object).shortValue();
		} else if (object instanceof Byte) {
			defaultValue = ((Byte) object).byteValue();
		} else if (object instanceof Float) {
			defaultValue = (int) ((Float) object).floatValue();
		} else if (object instanceof java.lang.Double) {
			defaultValue = (int) ((java.lang.Double) object).doubleValue();
		} else if (object instanceof Boolean) {
			defaultValue = ((Boolean) object).booleanValue() ? 1 : 0;
		} else if (object instanceof Date) {
			defaultValue = (int) ((Date) object).getTime();
		} else if (object != null && object != Null.NULL) {
			String string = object.toString();
			try {
				// Integer.parseInt accepts only whole numbers, so "2.5" keeps defaultValue rather
				// than becoming 2.
				defaultValue = Integer.parseInt(string.trim());
			} catch (NumberFormatException nfe) {
				// we'll leave defaultValue as is
			}
		}
		return defaultValue;
	}

	/**
	 * Converts <code>object</code> (which is assumed to be a Map with entries
	 * for each language string, representing the localizations of a single
	 * value) to a String. The string used depends on the current language; it
	 * tries to use the current language, and then if that fails, it tries to
	 * use English. If <code>object</code> is a String, it is returned directly.
	 * 
	 * @return <code>null</code> if <code>object</code> is neither a String
	 *         nor a Map, or if the Map has no usable entry.
	 */
	public static String convertToLocalizedString(Object object) {
		return convertToLocalizedString(object, null);
	}

	/**
	 * Converts <code>object</code> (which is assumed to be a Map with entries
	 * for each language string, representing the localizations of a single
	 * value) to a String. The string used depends on the current language; it
	 * tries to use the current language, and then if that fails, it tries to
	 * use English. If <code>object</code> is a String, it is returned directly.
	 * If that fails, or if object is neither a String nor a Map, then
	 * <code>defaultValue</code> is returned.
	 */
	public static String convertToLocalizedString(Object object, String defaultValue) {
		if (object instanceof String) {
			return (String) object;
		}
		if (object instanceof Map) {
			String lang = StringFetcher.getLanguage();
			Object localized = ((Map) object).get(lang);
			// A language entry that is present but yields no string, such as "", returns
			// defaultValue at once. English is not tried in that case.
			if (localized != null && localized != Null.NULL) {
				return convertToString(localized, defaultValue);
			}
			Object english = ((Map) object).get("en");
			if (english != null && english != Null.NULL) {
				return convertToString(english, defaultValue);
			}
		}
		return defaultValue;
	}

	/**
	 * Converts the object to a long. If the value is a number, then it is cast
	 * to a long. If the value is a boolean, true is 1, false is 0. For other
	 * objects with valid String representations, the String value is used. If
	 * the value has no valid representation as a long, 0 is returned.
	 */
	public static long convertToLong(Object object) {
		return convertToLong(object, 0);
	}

	/**
	 * Converts the object to a long. If the value is a number, then it is cast
	 * to a long. If the value is a boolean, true is 1, false is 0. For other
	 * objects with valid String representations, the String value is used. If
	 * the value has no valid representation as a long, defaultValue is returned.
	 */
	public static long convertToLong(Object object, long defaultValue) {
		if (object instanceof Long) {
			defaultValue = ((Long) object).longValue();
		} else if (object instanceof Integer) {
			defaultValue = ((Integer) object).intValue();
		} else if (object instanceof Short) {
			defaultValue = ((Short) object).shortValue();
		} else if (object instanceof Byte) {
			defaultValue = ((Byte) object).byteValue();
		} else if (object instanceof Float) {
			defaultValue = (long) ((Float) object).floatValue();
		} else if (object instanceof java.lang.Double) {
			defaultValue = (long) ((java.lang.Double) object).doubleValue();
		} else if (object instanceof Boolean) {
			defaultValue = ((Boolean) object).booleanValue() ? 1 : 0;
		} else if (object instanceof Date) {
			defaultValue = ((Date) object).getTime();
		} else if (object != null && object != Null.NULL) {
			String string = object.toString();
			try {
				// Long.parseLong takes whole numbers only, so "1.5" keeps defaultValue.
				defaultValue = Long.parseLong(string.trim());
			} catch (NumberFormatException nfe) {
				// we'll leave defaultValue as is
			}
		}
		return defaultValue;
	}

	/**
	 * Converts <code>object</code> into a Point. Valid representations are:
	 * <ul>
	 * <li><code>java.util.Hashtable</code> - The keys "x" and "y" are used
	 * to describe the (x, y) location of the point. If either of these keys is
	 * missing or has no numeric value, 0 is assumed for this dimension. If
	 * either the "x" or "y" values are a float or double, a Point.Float is
	 * returned. Otherwise, a Point.Int is returned.</li>
	 * <li><code>java.lang.String</code> - The String value is parsed for at
	 * least two numbers, separated by any non-numeric characters; the first two
	 * are used as x and y. If both are integral, a Point.Int is returned;
	 * otherwise, a Point.Float.</li>
	 * </ul>
	 * 
	 * @return <code>null</code> if <code>object</code> doesn't have one of
	 *         the valid representations, otherwise, a Point instance whose x
	 *         and y values are set to that indicated by <code>object</code>
	 *         .
	 */
	public static Point convertToPoint(Object object) {
		return convertToPoint(object, null);
	}

	/**
	 * Converts <code>object</code> into a Point. Valid representations are
	 * the same as for <code>convertToPoint(Object)</code>. If the object has
	 * no valid representation as a Point object, a new Point.Float with the
	 * default values specified in the call to this method is returned.
	 */
	public static Point convertToPoint(Object object, float defaultX,
			float defaultY) {
		Point result = convertToPoint(object, null);
		if (result == null) {
			result = new Point.Float(defaultX, defaultY);
		}
		return result;
	}

	/**
	 * Converts <code>object</code> into a Point. Valid representations are
	 * the same as for <code>convertToPoint(Object)</code>. If the object has
	 * no valid representation as a Point object, a new Point.Int with the
	 * default values specified in the call to this method is returned.
	 */
	public static Point convertToPoint(Object object, int defaultX,
			int defaultY) {
		Point result = convertToPoint(object, null);
		if (result == null) {
			result = new Point.Int(defaultX, defaultY);
		}
		return result;
	}

	/**
	 * Converts <code>object</code> into a Point. Valid representations are
	 * the same as for <code>convertToPoint(Object)</code>.
	 * 
	 * @param defaultValue
	 *            The value to return if <code>object</code> has no valid
	 *            representation as a Point
	 * @return <code>defaultValue</code> if <code>object</code> doesn't
	 *         have one of the valid representations, otherwise, a Point
	 *         instance whose x and y values are set to that indicated by
	 *         <code>object</code>.
	 */
	public static Point convertToPoint(Object object, Point defaultValue) {
		if (object instanceof Hashtable) {
			Hashtable<?, ?> table = (Hashtable<?, ?>) object;
			Object xValue = table.get("x");
			Object yValue = table.get("y");
			// A missing "x" or "y" reads as 0. A Float or Double in either one selects
			// Point.Float; numeric strings take the int path.
			boolean anyAreFloat = isFloat(xValue) || isFloat(yValue) || isDouble(xValue) || isDouble(yValue);

			if (anyAreFloat) {
				float x = convertToFloat(xValue, 0f);
				float y = convertToFloat(yValue, 0f);
				defaultValue = new Point.Float(x, y);
			} else {
				int x = convertToInt(xValue, 0);
				int y = convertToInt(yValue, 0);
				defaultValue = new Point.Int(x, y);
			}
		} else if (object instanceof String) {
			int count = parseNumbersFromString((String) object);
			
			// Numbers after the second are ignored.
			if(count < 2)
				return defaultValue;
			
			float x = PARSE_RESULTS[0];
			float y = PARSE_RESULTS[1];

			// Values outside the int range fail this check and give Point.Float.
			if (x == (int) x && y == (int) y) {
				defaultValue = new Point.Int((int) x, (int) y);
			} else {
				defaultValue = new Point.Float(x, y);
			}
		} 
		return defaultValue;
	}

	/**
	 * Converts <code>object</code> into a Rect. Valid representations are:
	 * <ul>
	 * <li><code>java.util.Hashtable</code> - The keys "x", "y", "w", and "h"
	 * are used to describe the rectangle from the (x, y) location of the upper
	 * left corner to lower right corner at (x + w, y + h). If any of these
	 * keys is missing or has no numeric value, 0 is assumed for this value. If
	 * any of "x", "y", "w", or "h" are a float or double, a Rect.Float is
	 * returned. Otherwise, a Rect.Int is returned.</li>
	 * <li><code>java.lang.String</code> - The String value is parsed for four
	 * numbers, separated by any non-numeric characters, in the order x, y, w,
	 * h. If all are integral, a Rect.Int is returned; otherwise, a
	 * Rect.Float.</li>
	 * </ul>
	 * 
	 * @return <code>null</code> if <code>object</code> doesn't have one of
	 *         the valid representations, otherwise, a Rect instance whose x and
	 *         y values describe the upper left corner of the rectangle, and
	 *         whose w and h values describe the size of the rectangle.
	 */
	public static Rect convertToRect(Object object) {
		return convertToRect(object, null);
	}

	/**
	 * Converts <code>object</code> into a Rect. Valid representations are
	 * the same as for <code>convertToRect(Object)</code>. If the object has no
	 * valid representation as a Rect object, a new Rect.Float with the default
	 * values specified in the call to this method is returned.
	 */
	public static Rect convertToRect(Object object, float defaultX,
			float defaultY, float defaultW, float defaultH) {
		Rect result = convertToRect(object, null);
		if (result == null) {
			result = new Rect.Float(defaultX, defaultY, defaultW, defaultH);
		}
		return result;
	}

	/**
	 * Converts <code>object</code> into a Rect. Valid representations are
	 * the same as for <code>convertToRect(Object)</code>. If the object has no
	 * valid representation as a Rect object, a new Rect.Int with the default
	 * values specified in the call to this method is returned.
	 */
	public static Rect convertToRect(Object object, int defaultX, int defaultY,
			int defaultW, int defaultH) {
		Rect result = convertToRect(object, null);
		if (result == null) {
			result = new Rect.Int(defaultX, defaultY, defaultW, defaultH);
		}
		return result;
	}

	/**
	 * Converts <code>object</code> into a Rect. Valid representations are
	 * the same as for <code>convertToRect(Object)</code>.
	 * 
	 * @param defaultValue
	 *            The value to return if <code>object</code> has no valid
	 *            representation as a Rect
	 * @return <code>defaultValue</code> if <code>object</code> doesn't
	 *         have one of the valid representations, otherwise, a Rect instance
	 *         whose x and y values describe the upper left corner of the
	 *         rectangle, and whose w and h values describe the size of the
	 *         rectangle.
	 */
	public static Rect convertToRect(Object object, Rect defaultValue) {
		if (object instanceof Hashtable) {
			Hashtable<?, ?> table = (Hashtable<?, ?>) object;
			Object xValue = table.get("x");
			Object yValue = table.get("y");
			Object widthValue = table.get("w");
			Object heightValue = table.get("h");
			boolean anyAreFloat = isFloat(xValue) || isFloat(yValue)
					|| isFloat(widthValue) || isFloat(heightValue)
					|| isDouble(xValue) || isDouble(yValue)
					|| isDouble(widthValue) || isDouble(heightValue);

			if (anyAreFloat) {
				float x = convertToFloat(xValue, 0f);
				float y = convertToFloat(yValue, 0f);
				float width = convertToFloat(widthValue, 0f);
				float height = convertToFloat(heightValue, 0f);
				defaultValue = new Rect.Float(x, y, width, height);
			} else {
				int x = convertToInt(xValue, 0);
				int y = convertToInt(yValue, 0);
				int width = convertToInt(widthValue, 0);
				int height = convertToInt(heightValue, 0);
				defaultValue = new Rect.Int(x, y, width, height);
			}
		} else if (object instanceof String) {
			int count = parseNumbersFromString((String) object);
			
			// Unlike insets, a rect needs all four numbers; no slot is filled from another.
			if(count < 4)
				return defaultValue;
			
			float x = PARSE_RESULTS[0];
			float y = PARSE_RESULTS[1];
			float w = PARSE_RESULTS[2];
			float h = PARSE_RESULTS[3];

			if (x == (int) x && y == (int) y && w == (int) w && h == (int) h) {
				defaultValue = new Rect.Int((int) x, (int) y,
						(int) w, (int) h);
			} else {
				defaultValue = new Rect.Float(x, y, w, h);
			}

		}
		return defaultValue;
	}

	/**
	 * Converts <code>object</code> into a Size object. Valid
	 * representations are:
	 * <ul>
	 * <li><code>java.util.Hashtable</code> - If the hashtable contains at
	 * least one float or double, a Size.Float instance is created. Otherwise, a
	 * Size.Int instance is created. The keys used for the hash are "w" and "h";
	 * these are fetched using the standard int/float converter methods.</li>
	 * <li><code>java.lang.String</code> - The String value is parsed for at
	 * least two numbers, separated by any non-numeric characters; the first two
	 * are used as w and h, other values are ignored. If both are integral, a
	 * Size.Int instance is created; otherwise, a Size.Float instance.</li>
	 * </ul>
	 * 
	 * @return <code>null</code> if <code>object</code> doesn't have one of
	 *         the valid representations, otherwise, a Size instance whose w and
	 *         h values describe the size of a rectangle.
	 */
	public static Size convertToSize(Object object) {
		return convertToSize(object, null);
	}

	/**
	 * Converts <code>object</code> into a Size object. Valid representations
	 * are the same as for <code>convertToSize(Object)</code>. If the object
	 * has no valid representation as a Size object, a new Size.Float with the
	 * default values specified in the call to this method is returned.
	 */
	public static Size convertToSize(Object object, float defaultW,
			float defaultH) {
		Size result = convertToSize(object, null);
		if (result == null) {
			result = new Size.Float(defaultW, defaultH);
		}
		return result;
	}

	/**
	 * Converts <code>object</code> into a Size object. Valid representations
	 * are the same as for <code>convertToSize(Object)</code>. If the object
	 * has no valid representation as a Size object, a new Size.Int with the
	 * default values specified in the call to this method is returned.
	 */
	public static Size convertToSize(Object object, int defaultW, int defaultH) {
		Size result = convertToSize(object, null);
		if (result == null) {
			result = new Size.Int(defaultW, defaultH);
		}
		return result;
	}

	/**
	 * Converts <code>object</code> into a Size object. Valid representations
	 * are the same as for <code>convertToSize(Object)</code>.
	 * 
	 * @param defaultValue
	 *            The value to return if <code>object</code> has no valid
	 *            representation as a Size
	 * @return <code>defaultValue</code> if <code>object</code> doesn't
	 *         have one of the valid representations, otherwise, a Size instance
	 *         whose w and h values describe the size of a rectangle.
	 */
	public static Size convertToSize(Object object, Size defaultValue) {
		if (object instanceof Hashtable) {
			Hashtable<?, ?> table = (Hashtable<?, ?>) object;
			Object widthValue = table.get("w");
			Object heightValue = table.get("h");
			boolean anyAreFloat = isFloat(widthValue) || isFloat(heightValue)
					|| isDouble(widthValue) || isDouble(heightValue);

			if (anyAreFloat) {
				float width = convertToFloat(widthValue, 0f);
				float height = convertToFloat(heightValue, 0f);
				defaultValue = new Size.Float(width, height);
			} else {
				int width = convertToInt(widthValue, 0);
				int height = convertToInt(heightValue, 0);
				defaultValue = new Size.Int(width, height);
			}
		} else if (object instanceof String) {
			int count = parseNumbersFromString((String) object);

			if(count < 2)
				return defaultValue;
			
			float w = PARSE_RESULTS[0];
			float h = PARSE_RESULTS[1];

			if (w == (int) w && h == (int) h) {
				defaultValue = new Size.Int((int) w, (int) h);
			} else {
				defaultValue = new Size.Float(w, h);
			}
		}
		return defaultValue;
	}

	/**
	 * Returns <code>object</code> converted to a String. If <code>object</code>
	 * is neither <code>null</code> nor Null.NULL, its <code>toString()</code>
	 * value is returned; otherwise, <code>null</code> is returned.
	 */
	public static String convertToString(Object object) {
		return convertToString(object, null);
	}

	/**
	 * Returns <code>object</code> converted to a String. If <code>object</code>
	 * is neither <code>null</code> nor Null.NULL, its <code>toString()</code>
	 * value is returned; otherwise, <code>defaultValue</code> is returned.
	 * <p>
	 * If the object is set to the empty String, <code>defaultValue</code> will
	 * be returned.
	 */
	public static String convertToString(Object object, String defaultValue) {
		// An empty String counts as missing, so callers get defaultValue, never "".
		if (object instanceof String && ((String) object).length() == 0)
			object = null;
		return (object != null && object != Null.NULL) ? object.toString()
				: defaultValue;
	}

	/**
	 * Converts <code>object</code> to a Vector. If <code>object</code> is
	 * an instance of Vector, <code>object</code> is typecast and returned;
	 * otherwise, a new Vector instance is created, and the object is added as
	 * the sole element.
	 */
	public static Vector convertToVector(Object object) {
		return convertToVector(object, null);
	}

	/**
	 * Converts <code>object</code> to a Vector. If <code>object</code> is
	 * an instance of Vector, <code>object</code> is typecast and returned;
	 * otherwise, a new Vector instance is created, and the object is added as
	 * the sole element. If the indicated object is a Vector, but the vector is
	 * empty, returns the default.
	 */
	@SuppressWarnings("unchecked")
	public static Vector convertToVector(Object object, Vector defaultValue) {
		if (object == null || object == Null.NULL) {
			return defaultValue;
		}
		if (object instanceof Vector) {
			Vector vector = (Vector) object;
			// An empty Vector counts as missing. Any other non-null object, including a Hashtable,
			// is wrapped as a one-element Vector.
			if (vector.size() == 0) {
				return defaultValue;
			}
			return vector;
		}
		Vector result = new Vector();
		result.addElement(object);
		return result;
	}

	/**
	 * Helper function for methods that need to determine if a float is needed
	 * to represent the <code>object</code>
	 */
	private static boolean isDouble(Object object) {
		return (object instanceof java.lang.Double);
	}

	/**
	 * Helper function for methods that need to determine if a float is needed
	 * to represent the <code>object</code>
	 */
	private static boolean isFloat(Object object) {
		return (object instanceof Float);
	}

	/**
	 * Determines if the object indicates a horizontal alignment (left, right or
	 * hcenter).
	 */
	private static boolean isHorizontalAlignment(String alignment) {
		return (alignment != null && alignment.equalsIgnoreCase("LEFT"))
				|| (alignment != null && alignment.equalsIgnoreCase("RIGHT"))
				|| (alignment != null && alignment.equalsIgnoreCase("HCENTER"));
	}

	/**
	 * Tests whether or not the object is a number or can be represented by one,
	 * in which case, isNumber returns true. If <code>object</code> has no
	 * numeric value (for example, "foo" or <code>new Object()</code>),
	 * returns false.
	 */
	public static boolean isNumber(Object object) {
		// A successful conversion yields the same number under both defaults; a failed one returns
		// the two different defaults. "NaN" parses, but NaN != NaN, so it counts as not a number.
		return convertToDouble(object, 1) == convertToDouble(object, 0);
	}

	private static final boolean isNumeric(char c) {
		// '.' and '-' count as number characters anywhere in a token. So "10-20" and "1.2.3" are
		// each read as one token. 'e' and '+' are separators, so "1e5" yields 1 and 5.
		return (c >= '0' && c <= '9' || c == '.' || c == '-');
	}

	/**
	 * Determines if the object indicates a vertical alignment (top, bottom, or
	 * vcenter).
	 */
	private static boolean isVerticalAlignment(String alignment) {
		return (alignment != null && alignment.equalsIgnoreCase("TOP"))
				|| (alignment != null && alignment.equalsIgnoreCase("BOTTOM"))
				|| (alignment != null && alignment.equalsIgnoreCase("VCENTER"));
	}

	/**
	 * A quick method to parse up to four numbers out of a string for the
	 * conversion methods such as insets, point, etc. The results are stored in
	 * PARSE_RESULTS; the conversion method must then itself decide how to
	 * treat them.
	 *
	 * @param value The string to parse for numbers.
	 * @return the number of values parsed, at most 4
	 */
	private static int parseNumbersFromString(String value) {
		int index = 0;
		int length = value.length();
		int start, end;
		int ch;
		int count = 0;
		// At most four tokens are stored; anything after the fourth number is ignored and 4 is
		// returned. Each pass either advances index or returns, so the loop always ends.
		while (count < 4) {
			start = -1;
			while (index < length) {
				ch = value.charAt(index);
				// Separators are skipped until the first digit, '.' or '-', which starts the
				// token.
				if (isNumeric((char)ch)) {
					start = index;
					index++;
					break;
				}
				index++;
			}
			// Nothing numeric is left in the string; count is the number of values stored.
			if (start == -1)
				return count;

			while (index < length) {
				ch = value.charAt(index);
				if (!isNumeric((char)ch)) {
					break;
				}
				index++;
			}
			// The token ends at the first character isNumeric rejects, or at the end of the
			// string.
			end = index;
			try {
				PARSE_RESULTS[count] = Float.parseFloat(value.substring(start, end));
			} catch (NumberFormatException nfe) {
				// A token that Float.parseFloat rejects, such as "-" or "10-20", is dropped. The
				// decrement cancels the increment below, so the next token reuses the slot.
				count--; // We'll just skip this number
			}
			index = end;
			count++;
		}
		
		return 4;
	}
}
