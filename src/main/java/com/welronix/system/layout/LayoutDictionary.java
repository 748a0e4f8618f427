package com.welronix.system.layout;

import com.welronix.system.ConcreteFont;
import com.welronix.system.Image;
import com.welronix.system.PropertyListFetcher;
import com.welronix.util.Insets;
import com.welronix.util.Point;
import com.welronix.util.PropertyList;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.util.Date;
import java.util.Vector;

/**
 * A LayoutDictionary is a special PropertyList that is always a Hashtable, and
 * helps with accessing Objects when building an Actor tree from a layout
 * PropertyList.
 */
public class LayoutDictionary extends PropertyList.DeferredLoadHashtable
{
    public LayoutDictionary() { super(); }
	public LayoutDictionary(int size){ super(size); }
	
	/**
	 * Get the alignment specified by this key, converting the String value into a number. If there is no alignment specified,
	 * then the default value will be 0.
	 * 
	 * @param key the key for the alignment. The value might be a String or a Number.
	 * @return the alignment specified, or 0 if no alignment is specified.
	 * @see #getAlignment(String, int)
	 * @see #getInt(String, int)
	 */
	public int getAlignment(String key)
	{
		return getAlignment(key, 0);
	}

	/**
	 * Get the alignment specified by this key, converting the String value into a number. If there is no alignment specified,
	 * then the default value will be used.
	 * 
	 * @param key the key for the alignment. The value might be a String or a Number.
	 * @param defaultValue the value to use if no alignment is specified.
	 * @return the alignment specified, using the default value if no alignment is specified.
	 * @see #getInt(String, int)
	 */
	public int getAlignment(String key, int defaultValue)
	{
		// Like every typed getter here, this looks the key up literally with get(). A dotted path
		// such as "footer.align" is not split, so nested values need getValueForKeyPath or
		// getChildDictionary first.
		return PropertyListFetcher.convertToAlignment(get(key), defaultValue);
	}

	/**
	 * Get the boolean specified by this key, using the default value of false if nothing is specified, or if the
	 * value cannot be interpreted as a boolean.
	 * 
	 * @param key the key for the boolean. The value might be a String or a Number.
	 * @return the value of key, using the default value of false if nothing is specified, or if the
	 * value cannot be interpreted as a boolean
	 * @see #getBoolean(String, boolean)
	 * @see #isNumber(String)
	 */
	public boolean getBoolean(String key)
	{
		return getBoolean(key, false);
	}

	/**
	 * Get the boolean specified by this key. If there is no value associated with key, or if the
	 * value cannot be interpreted as a boolean, then defaultValue will be returned.
	 * 
	 * @param key the key for the boolean. The value might be a String or a Number.
	 * @param defaultValue the value to use if the value of key cannot be interpreted as boolean
	 * @return the value of key, using defaultValue if nothing is specified for key, or if the
	 * value cannot be interpreted as a boolean.
	 * @see #getBoolean(String)
	 * @see #isNumber(String)
	 */
	public boolean getBoolean(String key, boolean defaultValue)
	{
		// Conversion and the fallback to defaultValue happen in PropertyListFetcher. A missing key
		// reaches it as null.
		return PropertyListFetcher.convertToBoolean(get(key), defaultValue);
	}
	
	/**
	 * Get a child LayoutDictionary at the specified path.  The keyPath is a String of keys separated
	 * by dots (e.g. "buttons.loginButton").  If there is nothing at the specified path, or if the objects
	 * at the path are not LayoutDictionary's then emptyIfMissing will determine whether to return null or
	 * an empty immutable LayoutDictionary.
	 * 
	 * @param keyPath the path to find the dictionary
	 * @param emptyIfMissing if true, then an empty LayoutDictionary will be returned rather than a null object
	 * @return a child LayoutDictionary.
	 * @see #getDictionary(String)
	 * @see #getValueForKeyPath(String)
	 */
	public LayoutDictionary getChildDictionary(String keyPath, boolean emptyIfMissing)
	{
		Object obj = getValueForKeyPath(keyPath);
		// This follows dots, unlike getDictionary. A value of any type other than LayoutDictionary
		// counts as missing, even another hashtable. The empty result is the one shared instance,
		// so callers must not put() into it; it throws UnsupportedOperationException.
		return (obj instanceof LayoutDictionary) ? (LayoutDictionary) obj : emptyIfMissing ? SHARED_EMPTY_DICTIONARY : null;		
	}

	/** 
	 * Get the color specified by this key, converting String values into a color.
	 * 
	 * @param key the key for the color
	 * @return a color, or null if no color is specified
	 */
	public RGBAColor getColor(String key)
	{
		return getColor(key, null);
	}

	/** 
	 * Get the color specified by this key, converting String values into a color.
	 * 
	 * @param key the key for the color
	 * @param defaultValue the color to use if one is not specified
	 * @return a color, or defaultValue if no color is specified
	 */
	public RGBAColor getColor(String key, RGBAColor defaultValue)
	{
		return PropertyListFetcher.convertToColor(get(key), defaultValue);
	}

	/**
	 * Get a date specified by this key, converting string values into a Date.
	 * 
	 * @param key the key for the date
	 * @return a date, or null if none is specified
	 * @see PropertyListFetcher#convertToDate(Object, Date)
	 */
	public Date getDate(String key)
	{
		return getDate(key, null);
	}

	/**
	 * Get a date specified by this key, converting string values into a Date.
	 *
	 * @param key the key for the date
	 * @param defaultValue the date to use if one is not specified
	 * @return a date, or defaultValue if none is specified
	 * @see PropertyListFetcher#convertToDate(Object, Date)
	 */
	public Date getDate(String key, Date defaultValue)
	{
		return PropertyListFetcher.convertToDate(get(key), defaultValue);
	}
	
	/**
	 * Get a child LayoutDictionary specified by this key. If there is no object for that key, or if the
	 * object is not a LayoutDictionary, then the method will return null.
	 *
	 * @param key the key for the dictionary
	 * @return the LayoutDictionary, or null if there is no child dictionary
	 * @see #getChildDictionary(String, boolean) 
	 */
	public LayoutDictionary getDictionary(String key)
	{
		return getDictionary(key, false);
	}
	
	/**
	 * Get a child LayoutDictionary specified by this key. If there is no object for that key, or if the
	 * object is not a LayoutDictionary, then one of two things will happen:
	 * <ul>
	 *   <li>If emptyIfMissing is false, then the method will return null</li>
	 *   <li>If emptyIfMissing is true, then the method will return an empty immutable LayoutDictionary</li>
	 * </ul>
	 *
	 * @param key the key for the dictionary
	 * @param emptyIfMissing if true, then this method returns an empty immutable LayoutDictionary rather than null when there is no LayoutDictionary associated
	 * @return the LayoutDictionary or an immutable LayoutDictionary
	 * @see #getChildDictionary(String, boolean) 
	 */
	public LayoutDictionary getDictionary(String key, boolean emptyIfMissing)
	{
		Object obj = get(key);
		// A missing key and a value of another type give the same result: null, or the shared
		// empty dictionary. The key is used literally, so dots are not followed.
		return (obj == null) ? (emptyIfMissing ? SHARED_EMPTY_DICTIONARY : null) : (obj instanceof LayoutDictionary) ? (LayoutDictionary) obj : (emptyIfMissing ? SHARED_EMPTY_DICTIONARY : null);
	}
	
	/**
	 * Get the double floating point specified by this key, converting the String into a double. 
	 * 
	 * @param key the key for the double
	 * @return the double, or 0 if nothing is specified or the value cannot be interpreted as a double.
	 */
	public double getDouble(String key)
	{
		return getDouble(key, 0);
	}

	/**
	 * Get the double floating point specified by this key, converting the String into a double. 
	 * 
	 * @param key the key for the double
	 * @param defaultValue the value to use if nothing is specified or the value cannot be interpreted as a double.
	 * @return the double
	 */
	public double getDouble(String key, double defaultValue)
	{
		return PropertyListFetcher.convertToDouble(get(key), defaultValue);
	}
	
	/**
	 * Get the floating point specified by this key, converting the String into a float. 
	 * 
	 * @param key the key for the float
	 * @return the float, or 0 if nothing is specified or the value cannot be interpreted as a float.
	 */
	public float getFloat(String key)
	{
		return getFloat(key, 0);
	}

	/**
	 * Get the floating point specified by this key, converting the String into a float. 
	 * 
	 * @param key the key for the float
	 * @param defaultValue the value to use if nothing is specified or the value cannot be interpreted as a float.
	 * @return the float
	 */
	public float getFloat(String key, float defaultValue)
	{
		return PropertyListFetcher.convertToFloat(get(key), defaultValue);
	}

	/**
	 * Get the font specified by this key. If no font is specified, null will be returned.
	 * 
	 * @param key the key for the font
	 * @return a font, or null if none is specified
	 * @see PropertyListFetcher#convertToFont(Object,ConcreteFont)
	 */
	public ConcreteFont getFont(String key)
	{
		return getFont(key, null);
	}
	
	/**
	 * Get the font specified by this key. If no font is specified, defaultValue will be returned.
	 * 
	 * @param key the key for the font
	 * @param defaultValue the font to use if none is specified
	 * @return a font, or defaultValue if none is specified
	 * @see PropertyListFetcher#convertToFont(Object,ConcreteFont)
	 */
	public ConcreteFont getFont(String key, ConcreteFont defaultValue)
	{
		return PropertyListFetcher.convertToFont(get(key), defaultValue);
	}
	
	/**
	 * Get an image specified by this key. If no image is found, null will be returned. 
	 * 
	 * @param key the key to the image
	 * @return an image, or null if none is found
	 * @see PropertyListFetcher#convertToImage(Object, Image)
	 */
	public Image getImage(String key)
	{
		return getImage(key, null);
	}

	/**
	 * Get an image specified by this key. If no image is found, defaultValue will be returned. 
	 * 
	 * @param key the key to the image
	 * @param defaultValue the image to use if no image is specified
	 * @return an image, or defaultValue if no image is found 
	 * @see PropertyListFetcher#convertToImage(Object, Image)
	 */
	public Image getImage(String key, Image defaultValue)
	{
		return PropertyListFetcher.convertToImage(get(key), defaultValue);
	}
	
	/**
	 * Get the insets specified by this key, converting String values into Insets. If no edge insets are
	 * specified, null will be returned.
	 * 
	 * @param key the key for the insets
	 * @return the insets specified, or null if no edge insets are specified
	 */
	public Insets getInsets(String key)
	{
		return getInsets(key, null);
	}
	
	/**
	 * Get the insets specified by this key, converting String values into Insets. If no edge insets are 
	 * specified, then the value will be created from the defaults passed in.
	 * 
	 * @param key the key for the insets
	 * @param top the relative location of the top inset
	 * @param left the relative location of the left inset
	 * @param bottom the relative location of the bottom inset
	 * @param right the relative location of the right inset
	 * @return the insets specified, or insets created from the parameters passed in
	 */
	public Insets getInsets(String key, float top, float left, float bottom, float right)
	{
		// Overload choice follows the argument types. getInsets(key, 0, 0, 0, 0) binds to the int
		// version below, which is documented as absolute. Float arguments such as 0.5f are needed
		// to reach this relative one.
		return PropertyListFetcher.convertToInsets(get(key), top, left, bottom, right);
	}

	/**
	 * Get the insets specified by this key, converting String values into Insets. If no edge insets are 
	 * specified, then the value will be created from the defaults passed in.
	 * 
	 * @param key the key for the insets
	 * @param top the absolute location of the top inset
	 * @param left the absolute location of the left inset
	 * @param bottom the absolute location of the bottom inset
	 * @param right the absolute location of the right inset
	 * @return the insets specified, or insets created from the parameters passed in
	 */
	public Insets getInsets(String key, int top, int left, int bottom, int right)
	{
		return PropertyListFetcher.convertToInsets(get(key), top, left, bottom, right);
	}	
	
	/**
	 * Get the insets specified by this key, converting String values into Insets. If no edge insets are 
	 * specified, then defaultValue is returned.
	 * 
	 * @param key the key for the insets
	 * @param defaultValue the insets to use if no edge insets are specified
	 * @return the insets specified or defaultValue if no insets are specified
	 */
	public Insets getInsets(String key, Insets defaultValue)
	{
		return PropertyListFetcher.convertToInsets(get(key), defaultValue);
	}
	
	/**
	 * Get the integer specified by this key, converting the String into an integer. 
	 * 
	 * @param key the key for the int
	 * @return the int, or 0 if none is specified, or if a value cannot be interpreted as an int.
	 */
	public int getInt(String key)
	{
		return getInt(key, 0);
	}

	/**
	 * Get the integer specified by this key, converting the String into an integer. 
	 * 
	 * @param key the key for the int
	 * @param defaultValue the value to use if one is not specified, or if a value cannot be inerpreted as an int.
	 * @return the int
	 */
	public int getInt(String key, int defaultValue)
	{
		return PropertyListFetcher.convertToInt(get(key), defaultValue);
	}
	
	/**
	 * Get the long specified by this key, converting the String into an long. 
	 * 
	 * @param key the key for the long
	 * @return the long, or 0 if none is specified, or if a value cannot be interpreted as a long.
	 */
	public long getLong(String key)
	{
		return getLong(key, 0);
	}

	/**
	 * Get the long specified by this key, converting the String into an long. 
	 * 
	 * @param key the key for the long
	 * @param defaultValue the value to use if one is not specified, or if a value cannot be inerpreted as a long.
	 * @return the long
	 */
	public long getLong(String key, long defaultValue)
	{
		return PropertyListFetcher.convertToLong(get(key), defaultValue);
	}
	
	/**
	 * Get a LayoutDictionary that represents taking all items in this dictionary, and then OVERWRITING
	 * it with all items in overridingDictionary.  If overridingDictionary is null
	 * then this method simply returns this.
	 */
	public LayoutDictionary getMergedDictionary(LayoutDictionary overridingDictionary)
	{
		// With no override, the receiver itself is returned, not a copy. Changes made through the
		// result therefore land in this dictionary.
		if (overridingDictionary != null)
		{
			// This dictionary is passed as the base and overridingDictionary as the overrides.
			// Neither is copied by this method.
			return new InheritanceLayoutDictionary(this, overridingDictionary);
		}
		else
		{
			return this;
		}
	}
	
	/**
	 * Get the point specified by this key, converting String values into points. If no point is specified, null is returned.
	 * 
	 * @param key the key for the point. The value may be a String or a Dictionary.
	 * @return the point, or null if no point is specified
	 */
	public Point getPoint(String key)
	{
		return getPoint(key, null);
	}

	/**
	 * Get the point specified by this key, converting String values into points. If no point is 
	 * specified, a new Point is returned with the coordinates specified by the parameters.
	 * 
	 * @param key the key for the point. The value may be a String or a Dictionary.
	 * @param defaultValueX the default x-coordinate
	 * @param defaultValueY the default y-coordinate
	 * @return the point specified or a new Point with the coordinates specified by the parameters.
	 */
	public Point getPoint(String key, float defaultValueX, float defaultValueY)
	{
		// getPoint(key, 0, 0) binds to the int overload documented as absolute. getPoint(key, 0f,
		// 0f) binds to this float one.
		return PropertyListFetcher.convertToPoint(get(key), defaultValueX, defaultValueY);
	}
	
	/**
	 * Get the point specified by this key, converting String values into points. If no point is 
	 * specified, a new Point is returned with the coordinates specified by the parameters.
	 * 
	 * @param key the key for the point. THe value may be a String or a Dictionary
	 * @param defaultValueX the absolute x-coordinate that the point should have in the parent view
	 * @param defaultValueY the absolute y-coordinate that the point should have in the parent view
	 * @return the point specified or a new Point with the coordinates specified by the parameters.
	 */
	public Point getPoint(String key, int defaultValueX, int defaultValueY)
	{
		return PropertyListFetcher.convertToPoint(get(key), defaultValueX, defaultValueY);
	}

	/**
	 * Get the point specified by this key, converting String values into points. If no point is 
	 * specified, defaultValue is returned.
	 * 
	 * @param key the key for the point. Values may be a String or a Dictionary.
	 * @param defaultValue the point to use if no point is specified
	 * @return the point specified or defaultValue
	 */
	public Point getPoint(String key, Point defaultValue)
	{
		return PropertyListFetcher.convertToPoint(get(key), defaultValue);
	}
	
	/**
	 * Get the rectangle specified by this key, converting strings into rectangles. If no rectangle is
	 * specified, then null is returned.
	 * 
	 * @param key the key for the rectangle. Values may be Strings or Dictionarys
	 * @return the rectangle specified, or null if there is no value for key
	 */
	public Rect getRect(String key)
	{
		return getRect(key, null);
	}

	/**
	 * Get the rectangle specified by this key, converting various sub-types into a rectangle. If no rectangle is
	 * specified, then a new rectangle will be created from the defaults passed in.
	 * 
	 * @param key the key for the rectangle. Values may be a String or a Dictionary.
	 * @param defaultValueX the x-coordinate of the rectangle's origin
	 * @param defaultValueY the y-coordinate of the rectangle's origin
	 * @param defaultValueWidth the width of the rectangle
	 * @param defaultValueHeight the height of the rectangle 
	 * @return the rectangle specified, or a new Rect with coordinates derived from the parameters
	 */
	public Rect getRect(String key, float defaultValueX, float defaultValueY, float defaultValueWidth, float defaultValueHeight)
	{
		// Integer literals select the int overload below, so float arguments are needed to reach
		// this one.
		return PropertyListFetcher.convertToRect(get(key), defaultValueX, defaultValueY, defaultValueWidth, defaultValueHeight);
	}

	/**
	 * Get the rectangle specified by this key, converting various sub-types into a rectangle. If no rectangle is
	 * specified, then a new rectangle will be created from the defaults passed in.
	 * 
	 * @param key the key for the rectangle. Values may be a String or a Dictionary.
	 * @param defaultValueX the absolute x-coordinate that the origin should have in the parent view
	 * @param defaultValueY the absolute y-coordinate that the origin should have in the parent view
	 * @param defaultValueWidth the width that the rectangle should have
	 * @param defaultValueHeight the height that the rectangle should have
	 * @return the rectangle specified, or a new Rect with coordinates derived from the parameters
	 */
	public Rect getRect(String key, int defaultValueX, int defaultValueY, int defaultValueWidth, int defaultValueHeight)
	{
		return PropertyListFetcher.convertToRect(get(key), defaultValueX, defaultValueY, defaultValueWidth, defaultValueHeight);
	}
	
	/**
	 * Get the rectangle specified by this key, converting various sub-types into a rectangle. If no rectangle is
	 * specified, then defaultValue will be returned.
	 * 
	 * @param key the key for the rectangle. Values may be a String or a Dictionary
	 * @param defaultValue the rectangle to use if one is not specified
	 * @return the specified rectangle, or defaultValue
	 */
	public Rect getRect(String key, Rect defaultValue)
	{
		return PropertyListFetcher.convertToRect(get(key), defaultValue);
	}
	
	/**
	 * Get the size specified by this key, converting String values into a size. If the size is not specified,
	 * null will be returned.
	 * 
	 * @param key the key for the size
	 * @return the size, or null if none is specified
	 */
	public Size getSize(String key)
	{
		return getSize(key, null);
	}

	/**
	 * Get the size specified by this key, converting different sub-types into a size. If no size is 
	 * specified, a new Size is returned with the size specified by the parameters.
	 * 
	 * @param key the key for the size. Values may be a String or a Dictionary
	 * @param defaultValueWidth the width of the size
	 * @param defaultValueHeight the height of the size
	 * @return the size specified or a new Size with the values from the parameters
	 */
	public Size getSize(String key, float defaultValueWidth, float defaultValueHeight)
	{
		// As with getPoint, getSize(key, 0, 0) binds to the int overload rather than this float
		// one.
		return PropertyListFetcher.convertToSize(get(key), defaultValueWidth, defaultValueHeight);
	}
	
	/**
	 * Get the size specified by this key, converting values into a size. If no size is 
	 * specified, a new Size is returned with the width and height specified by the parameters.
	 * 
	 * @param key the key for the size. Values may be a String or a Dictionary
	 * @param defaultValueWidth the absolute width of the size
	 * @param defaultValueHeight the absolute height of the size
	 * @return the size specified or a new Size with the values from the parameters.
	 */
	public Size getSize(String key, int defaultValueWidth, int defaultValueHeight)
	{
		return PropertyListFetcher.convertToSize(get(key), defaultValueWidth, defaultValueHeight);
	}

	/**
	 * Get the size specified by this key, converting different sub-types into a size. If no size is 
	 * specified, defaultValue is returned.
	 * 
	 * @param key the key for the size. Values may be a String or a Dictionary.
	 * @param defaultValue the size to use if one is not specified
	 * @return the size specified, or defaultValue
	 */
	public Size getSize(String key, Size defaultValue)
	{
		return PropertyListFetcher.convertToSize(get(key), defaultValue);
	}
	
	/**
	 * Get the string specified by this key, converting values into a String. If no String is specified,
	 * then null is returned.
	 * 
	 * @param key the key for the string
	 * @return the String, or null if none is specified
	 */
	public String getString(String key)
	{
		return getString(key, null);
	}

	/**
	 * Get the string specified by this key, converting values into a String. If no String is specified, 
	 * the defaultValue is returned.
	 * 
	 * @param key the key for the string
	 * @param defaultValue the String to use if one is not defined
	 * @return the String, or defaultValue
	 */
	public String getString(String key, String defaultValue)
	{
		return PropertyListFetcher.convertToString(get(key), defaultValue);
	}
	
    /**
     * Get the value for a specific key path. For example,
     *   myLayoutDictionary.getValueForKeyPath("footer.background");
	 * will find the value for "footer", which is assumed to be a LayoutDictionary, then
	 * find the value of "background" within the footer dictionary.
	 * 
	 * @param keyPath a String of keys separated by dots
     * @return the value for the key path
     */
    public Object getValueForKeyPath(String keyPath)
    {
    	// A null path returns null before get() is reached, so callers may pass an unchecked key.
    	if (keyPath == null)
    	{
    		return null;
    	}
    	// The whole path is first tried as one literal key. Suppose both a key "footer.background"
    	// and a "footer" dictionary holding "background" exist. The literal key wins, and the
    	// nested lookup runs only when it is absent.
    	Object value = get(keyPath);
    	if (value != null)
    	{
    		return value;
    	}
    	
    	// Only the first dot splits the path. For "a.b.c", this looks up "a" here and hands "b.c"
    	// to the child. The child again tries "b.c" literally before splitting.
    	int location = keyPath.indexOf('.');
		if (location >= 0)
		{
			// emptyIfMissing is false, so a missing or non-dictionary segment ends the walk with
			// null rather than descending into the shared empty dictionary. Both halves of the
			// path are interned before lookup.
			LayoutDictionary dict = getDictionary(keyPath.substring(0, location).intern(), false);
			if (dict != null)
			{
				// Recursion depth equals the number of dots consumed. Each level repeats the
				// literal-key attempt on its remainder.
				return dict.getValueForKeyPath(keyPath.substring(location + 1).intern());
			}
		}
		
    	return null;
    }
    
	/**
	 * Get the Vector for this key. If none is specified, then return null.
	 * 
	 * @param key the key for the vector
	 * @return the Vector specified, or null is none is present
	 */
	public Vector getVector(String key)
	{
		return getVector(key, null);
	}
	
	/** 
	 * Get the Vector for this key. If none is specified, then return defaultValue.
	 * 
	 * @param key the key for the vector
	 * @param defaultValue the value to use if none is specified
	 * @return the Vector specified or defaultValue
	 */
	public Vector getVector(String key, Vector defaultValue)
	{
		return PropertyListFetcher.convertToVector(get(key), defaultValue);
	}
	
	/**
	 * Determine if the value sumbitted for this key is a number or not. If there is no value for this key, returns false.
	 * 
	 * @param key the key for the number
	 * @return true if the value for key is numerical, false if it is not
	 * @see #getBoolean(String)
	 */
	public boolean isNumber(String key)
	{
		// Two different defaults expose whether conversion succeeded. A convertible value returns
		// the same number both times, while a missing or unconvertible one yields 1 and 0. A value
		// that converts to NaN compares unequal to itself and so reports false.
		return getDouble(key, 1) == getDouble(key, 0);
	}
    
    /**
     * A LayoutDictionary that cannot be changed. Any call to put() on
     * this LayoutDictionary will result in an UnsupportedOperationException.
     */
    static final LayoutDictionary SHARED_EMPTY_DICTIONARY = new LayoutDictionary()
    {
        // One instance is handed to every caller that asks for emptyIfMissing, so it has to stay
        // empty. put() is refused so that entries added by one caller never show up for all the
        // others.
        @Override
        public Object put(Object key, Object value)
        {
            throw new UnsupportedOperationException("This layout dictionary is immutable.");
        }
    };
}
