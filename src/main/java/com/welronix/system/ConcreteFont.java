package com.welronix.system;

import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.util.IntVector;
import com.welronix.util.LittleEndianDataInputStream;
import com.welronix.util.RGBAColor;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <p>
 * Font facilitates in drawing of text on a component.
 * </p>
 * <p>
 * A Font is specified by its name and size. The names and sizes specified in
 * the font description file will be the only ones available.
 */
public class ConcreteFont
{
    private static class KerningInfo
    {
        public int amount;

        public char first;
        public char second;
    }

    private Hashtable<Character, CharacterInfo> charToCharacterInfoMap = new Hashtable<Character, CharacterInfo>();

    private Hashtable<Character, Hashtable<Character, KerningInfo>> charToKerningTable = new Hashtable<Character, Hashtable<Character, KerningInfo>>();

    private boolean kerningEnabled = true;

    // PRIVATE CONSTANTS
    private static final int INFO_CODE = 1;

    private static final int COMMON_CODE = 2;

    private static final int PAGES_CODE = 3;

    private static final int CHARS_CODE = 4;

    private static final int KERNINGS_CODE = 5;

    // PROTECTED VARIABLES

    protected static Hashtable fontFamilies;

    protected static Hashtable fonts;

    protected Image image;

    // PRIVATE VARIABLES
    private int lineHeight;

    private int baseline;

    private String name;

    private int size;

    private int capHeight;

    private CharacterInfo nonDisplayableCharacterInfo;

    // Layout dictionary mapping font names to font files.

    private static LayoutDictionary filemap;

    // Asian characters can always be broken between, since there are no
    // spaces in between them.
    private static boolean canSplitCharacters(char currentChar, char nextChar)
    {
        // A break may follow an Asian character or a space, come before '(', or fall between '('
        // and a following space. It is never placed directly before punctuation, so a comma or
        // full stop never starts a line.
        return ((isAsianCharacter(currentChar) || 
                 (currentChar == ' ') ||
                 (nextChar == '('))
                ||
                (currentChar == '(' && nextChar == ' ')) 
               &&
               !isCharPunctuation(nextChar)
                ;
    }

    protected ConcreteFont(ConcreteFont font)
    {
        // The glyph and kerning tables are shared with the source font, not copied, so changing
        // either map affects both fonts. kerningEnabled is copied by value.
        this.charToCharacterInfoMap = font.charToCharacterInfoMap;
        this.charToKerningTable = font.charToKerningTable;
        this.kerningEnabled = font.kerningEnabled;
        this.image = font.image;
        this.lineHeight = font.lineHeight;
        this.baseline = font.baseline;
        this.name = font.name;
        this.size = font.size;
        this.capHeight = font.capHeight;
        this.nonDisplayableCharacterInfo = font.nonDisplayableCharacterInfo;
    }
    
    /**
     * <p>Constructs a Font based on the name and the size, using the default location.
     * By default, the font file is located at /fonts/&lt;name&gt;_&lt;size&gt;.bfnt.
     * For example, Arial size 16 would be found at /fonts/Arial_16.bfnt.
     *
     * @param name the name of the font
     * @param size  the size of the font
     */
    public ConcreteFont(String name, int size)
        throws IOException
    {
        this(name, size, "/fonts/" + name + "_" + size + ".bfnt");
    }

    /**
     * <p>Constructs a Font based on the name and the size, using the given location.
     *
     * @param name the name of the font
     * @param size  the size of the font
     * @param path  the location of the font to load
     */
    public ConcreteFont(String name, int size, String path) throws IOException
    {
        this.name = name;
        this.size = size;

        InputStream input = ResourceLoader.getInstance().loadResource(path);
        if (input == null)
        {
            throw new IllegalArgumentException("Specified file name doesn't exist: " + path);
        }
        try
        {
            if (!readBinaryFile(input))
            {
                throw new IOException("Unable to read font file: " + path);
            }
        }
        finally
        {
            input.close();
        }
        // '?' is the glyph drawn for characters the font lacks, with ' ' as the second choice. If
        // the file has neither, getCharacterInfo returns null for unknown characters.
        nonDisplayableCharacterInfo = charToCharacterInfoMap.get(Character.valueOf('?'));
        if (nonDisplayableCharacterInfo == null)
        {
            nonDisplayableCharacterInfo = charToCharacterInfoMap.get(Character.valueOf(' '));
        }
    }

    private static int fontHeight(ConcreteFont font)
    {
        return font.getHeight();
    }

    /**
     * Returns the maximum font size from the given family that fits into the
     * number of pixels specified by availableWidth.
     * 
     * @param familyName
     *            the name of the family.
     * @param availableWidth
     *            the maximum number of width allowed
     * @param text
     *            the string used to verify size
     * @return size the maximum size of the font
     */
    public static int fontSize(String familyName, int availableWidth, String text)
    {
        IntVector possibleFontSizes = (IntVector) fontFamilies.get(familyName);

        // Sizes are kept in ascending order by relayout, so this tries the largest size first.
        // Index 0 is never measured: the smallest size is returned even when the text is still
        // wider than availableWidth. The family must exist in fontFamilies.
        for (int i = possibleFontSizes.size() - 1; i > 0; i--)
        {
            int stringWidth = getFont(familyName, possibleFontSizes.elementAt(i)).stringWidth(text);
            if (stringWidth <= availableWidth)
            {
                return (possibleFontSizes.elementAt(i));
            }
        }
        return (possibleFontSizes.elementAt(0));
    }

    /**
     * <p>
     * Creates line breaks based on the specified line width and input string.  The breaks
     * are added to the breakList vector.
     * </p>
     * 
     * <p>
     * Also, this will put an entry in breakList at the end of the string so that
     * the indexes in breakList can be used to do {@link String#substring(int,int)}
     * to return the actual lines.
     * </p>
     */
    public static void formatString(String inputString, int lineWidth, ConcreteFont font, IntVector breakList)
    {

        // The list is cleared even when nothing is added, so null text, empty text or a zero
        // lineWidth leave breakList empty.
        breakList.removeAllElements();
        if (inputString == null || inputString.length() == 0 || lineWidth == 0)
        {
            return;
        }
        int inputStringLength = inputString.length();
        int stringIndex = 0;

        while (stringIndex < inputStringLength)
        {
            int lastSafePosition = 0;
            int lastSafeWidth = 0;
            int currentX = 0;
            // currentIndex is one past the character being measured, so it is also the exclusive
            // end index of the line if the break falls after currentc.
            int currentIndex = stringIndex + 1;
            char lastc = 0;
            char currentc = 0;
            char nextc = 0;
            currentc = currentIndex <= inputStringLength ? inputString.charAt(currentIndex - 1) : 0;
            boolean foundReturn = false;

            // pick the max of charWidth and xadvance, but watch out for the last char.
            while (currentIndex <= inputStringLength)
            {
                // nextc is 0 past the end of the string, which canSplitCharacters treats as an
                // ordinary character.
                nextc = (currentIndex < inputStringLength) ? inputString.charAt(currentIndex) : 0;

                // The break is recorded after the '\n', so each line's substring keeps its
                // newline. foundReturn stops a second entry being added for the same break.
                if (currentc == '\n')
                {
                    foundReturn = true;
                    breakList.addElement(currentIndex);
                    break;
                }

                // the char width
                CharacterInfo charInfo = font.getCharacterInfo(currentc);
                int xOffset;
                int charWidth = charInfo.xadvance;
                // The first character of a line adds its left bearing (xoffset). Every later
                // character adds the kerning against the previous one instead.
                if (currentIndex - 1 > stringIndex)
                {
                    xOffset = font.getKerning(lastc, currentc);
                    charWidth += xOffset;// need to find the kerning
                }
                else
                {
                    xOffset = charInfo.xoffset; // initial char. need to watch out for
                    charWidth += xOffset; // the left side bearing
                }
                //If this is a space, we can always put it onto this line (even if it
                //goes over the width), since otherwise it will just be the beginning
                //of the next line.
                if (currentX + Math.max(charWidth, charInfo.width) > lineWidth && currentc != ' ')
                {
                    // A non-zero lastSafeWidth means a split point was passed on this line. The
                    // line then ends right after the character that made it safe.
                    if (lastSafeWidth != 0)
                    {
                        currentIndex = lastSafePosition;
                    }
                    else
                    {
                        // No safe break point on this line, so break it in the
                        // middle of the word
                        if (isCharPunctuation(currentc))
                        {
                            // Stepping back two characters carries the character before the
                            // punctuation onto the next line with it. For "abc." where '.'
                            // overflows, currentIndex goes from 4 to 2, giving "ab" and then "c.".
                            // A preceding space moves back one more.
                            currentIndex -= 2;
                            if (lastc == ' ')
                            {
                                currentIndex--;
                            }
                        }
                        else
                        {
                            currentIndex -= 1;
                        }
                        // always put at least one character on a line
                        if (currentIndex <= stringIndex)
                        {
                            currentIndex = stringIndex + 1;
                        }
                    }
                    break;
                }

                currentX += charWidth;
                // '/' is also a split point. The break falls after the slash.
                if (canSplitCharacters(currentc, nextc) || (currentc == '/'))
                {
                    lastSafeWidth = currentX;
                    lastSafePosition = currentIndex;
                }
                currentIndex++;
                lastc = currentc;
                currentc = nextc;
            }
            // A line that runs to the end leaves currentIndex at length + 1. Clamping makes the
            // last entry equal the string length, so substring works.
            if (currentIndex > inputStringLength)
                currentIndex = inputStringLength;
            if (!foundReturn)
                breakList.addElement(currentIndex);
            stringIndex = currentIndex;
        }
    }

    public static String fullFontName(String name, int size)
    {
        return (name + '_' + size);
    }

    /**
     * <p>
     * Returns the largest font of the family given by the specified name.
     * </p>
     *
     * @param name  the name of the font
     * @return the requested font
     */
    public static ConcreteFont getFont(String name)
    {
        IntVector possibleFontSizes = (IntVector) fontFamilies.get(name);
        return getFont(name, possibleFontSizes.elementAt(possibleFontSizes.size() - 1));
    }

    /**
     * <p>
     * Returns the font given by the specified name and size, or null if there is none.
     * </p>
     *
     * @param name  the name of the font
     * @param size  the size of the font
     * @return the requested font
     */
    public static ConcreteFont getFont(String name, int size)
    {
        // Fonts are keyed by fullFontName, the same "face_size" key that relayout builds. Each
        // font file is loaded only on first request.
        Hashtable fontInfo = (Hashtable) fonts.get(fullFontName(name, size));
        if (fontInfo == null)
        {
            return null;
        }
        else
        {
            // Locking the per-font info table means concurrent callers load a given font once,
            // while different fonts can load in parallel.
            synchronized (fontInfo)
            {
                ConcreteFont font = (ConcreteFont) fontInfo.get("loadedFont");
                if (font == null)
                {
                    try
                    {
                        // The file name from the layout file map is made absolute before loading.
                        font = new ConcreteFont((String) fontInfo.get("face"), ((Integer) fontInfo.get("size")).intValue(),
                                "/" + fontInfo.get("file"));
                    }
                    catch (IOException ioe)
                    {
                        System.err.println("Error loading font (" + fontInfo.get("file") + "): " + ioe);
                    }
                    if (font != null)
                    {
                        fontInfo.put("loadedFont", font);
                    }
                }
                return font;
            }
        }
    }

    /**
     * Returns the font from a given family with the biggest size that can fit
     * the width given the string.
     * 
     * @param familyName
     *            the name of the family.
     * @param maxWidth
     *            the maximum number of width allowed
     * @param text
     *            the string used to verify size
     * @return font of the given size
     */
    public static ConcreteFont getFont(String familyName, int maxWidth, String text)
    {
        IntVector possibleFontSizes = (IntVector) fontFamilies.get(familyName);

        // The same search as fontSize: the smallest size is returned without checking whether it
        // fits.
        for (int i = possibleFontSizes.size() - 1; i > 0; i--)
        {
            ConcreteFont returnFont = getFont(familyName, possibleFontSizes.elementAt(i));
            int stringWidth = returnFont.stringWidth(text);
            if (stringWidth <= maxWidth)
            {
                return returnFont;
            }
        }
        return (getFont(familyName, possibleFontSizes.elementAt(0)));
    }

    /**
     * Returns the font of the family whose size lies between the given height
     * and the next larger size of the family. If there is none, the largest
     * font of the family is returned.
     * 
     * @param familyName
     *            the family of fonts to return a size from.
     * @param height
     *            the desired height.
     * @return the font.
     */
    public static ConcreteFont getFontForHeight(String familyName, int height)
    {
        IntVector possibleFontSizes = (IntVector) fontFamilies.get(familyName);
        int n = possibleFontSizes.size();
        // This picks the largest size not above height, but only when a larger size exists. With
        // sizes {12, 16, 20}, height 14 gives 12 and height 25 gives 20. Height 10 also gives 20,
        // because no pair brackets it.
        for (int i = 0; i < n - 1; i++)
        {
            int lower = possibleFontSizes.elementAt(i);
            int upper = possibleFontSizes.elementAt(i + 1);
            if (lower <= height && upper > height)
            {
                return getFont(familyName, lower);
            }
        }
        return getFont(familyName, possibleFontSizes.elementAt(n - 1));
    }

    public static int getFontHeight(String familyName, int fontSize)
    {
        return fontHeight(getFont(familyName, fontSize));
    }

    /**
     * This must run before any font lookup, since relayout clears these tables and every static
     * getFont reads them. Each call registers another layout listener.
     */
    public static void initStatics()
    {
        fontFamilies = new Hashtable();
        fonts = new Hashtable();
        filemap = null;
        relayout();
        Layout.getDefaultLayout().addLayoutListener(new Layout.LayoutListener() {
            @Override
            public void layoutChanged(LayoutDictionary newLayout)
            {
                ConcreteFont.relayout();
            }
        });
    }

    private static boolean isAsianCharacter(char c)
    {
        // 0x2E80 to 0x9FFF covers the CJK radical, kana and unified ideograph blocks. The second
        // range starts at the Hangul syllables.
        return ((c >= 0x2e80 && c < 0xa000) || (c >= 0xac00 && c < 0xfb00));
    }

    
    private static boolean isCharPunctuation(char c)
    {
        // Line breaks are never placed before these characters. Fullwidth digits (FF10 to FF19)
        // and the general punctuation range 2010 to 201F also count.
        return (c == '.' || 
                c == '!' || 
                c == ',' || 
                c == '?' ||
                c == '\u3001' ||
                c == '\u3002' ||
                c == ':' ||
                c == ';' ||
                c == '\uFF01' ||
                c == '\uFF0C' ||
                (c >= '\u300C' && c <= '\u3011') ||
                (c >= '\u2010' && c <= '\u201F') ||
                (c >= '\uFF10' && c <= '\uFF1F') ||
                (c >= '\uFF60' && c <= '\uFF64')
               );
    }
    
    /**
     * Returns the horizontal advance of the specified char, or 0 if the font
     * has no information for it.
     *
     * @param ch  the character to check
     * @return char advance
     */
    public int charWidth(char ch)
    {
        CharacterInfo charInfo = getCharacterInfo(ch);
        // null only occurs for '\n' without its own glyph, or for a font that has neither '?' nor
        // ' '.
        return charInfo == null ? 0 : charInfo.xadvance;
    }

    /**
     * Specifies the width of the string from stringIndex to stringIndex+length
     * in a certain font, including kerning, and advance.
     *
     * @param text the string
     * @param stringIndex the start index
     * @param length the length of the string to measure
     * @return the distance in pixel
     */
    public int charWidthOnly(String text, int stringIndex, int length)
    {
        return charWidthOnly(text, stringIndex, length, (char) 0);
    }

    /**
     * Specifies the width of the string from stringIndex to stringIndex+length
     * in a certain font, including kerning, and advance.
     *
     * @param text
     *            the string
     * @param fromIndex
     *            the start index
     * @param len  the length of the string to measure
     * @param lastc  the character that occurs before this string
     * @return the distance in pixel
     */
    public int charWidthOnly(String text, int fromIndex, int len, char lastc)
    {
        // This sums pen advances and kerning only. Unlike stringWidth, it ignores the left bearing
        // and any glyph that overhangs its advance.
        int widthOnly = 0;

        if (len == 0)
        {
            return widthOnly;
        }

        // do we need to add previous char's width?
        // <width> can be negative for some chars
        if (lastc != '\0')
        {

            CharacterInfo charInfo = getCharacterInfo(lastc);
            if (charInfo != null)
            {
                // Together with the next line this adds lastc's xadvance minus its width. For
                // width 8 and xadvance 10 the result starts at 2.
                widthOnly -= charInfo.width;
                widthOnly += charWidth(lastc);
            }
        }

        for (int i = fromIndex; i < fromIndex + len; i++)
        {
            // On the first pass lastc may be 0, which has no kerning entry unless the font defines
            // one for '\0'.
            widthOnly += getKerning(lastc, text.charAt(i));
            widthOnly += charWidth(text.charAt(i));
            lastc = text.charAt(i);
        }

        return widthOnly;
    }

    private void loadImage(String pageName)
    {
        if (pageName == null)
        {
            throw new IllegalArgumentException("No page (bitmap) found in font file");
        }

        image = Image.getImage(pageName);
        if (image == null)
        {
            throw new IllegalArgumentException("Unable to load bitmap specified in font file");
        }
    }

    private boolean readBinaryFile(InputStream stream)
    {
        boolean reachedEOF = false;

        try
        {
            LittleEndianDataInputStream inputStream = new LittleEndianDataInputStream(stream);
            // Fonts without the three-byte "BMF" header, or with a version other than 3 or 4, are
            // rejected with false.
            if (inputStream.readByte() != 'B' || inputStream.readByte() != 'M' || inputStream.readByte() != 'F')
            {
                return false;
            }
            int version = inputStream.readByte();
            if (version != 3 && version != 4)
            {
                System.err.println("Unsupported file version: " + version);
                return false;
            }

            // blocks are read until the end of the stream is reached
            while (true)
            {
                int blockId = 0;
                int blockSize = 0;
                // Each block starts with a one-byte id and a four-byte little-endian length.
                blockId = inputStream.readUnsignedByte();
                blockSize = inputStream.readInt();
                switch (blockId)
                {
                    case INFO_CODE:
                    {
                        readInfo(inputStream, blockSize);
                        break;
                    }
                    case COMMON_CODE:
                    {
                        readCommon(inputStream, blockSize);
                        break;
                    }
                    case PAGES_CODE:
                    {
                        readPages(inputStream, blockSize);
                        break;
                    }
                    case CHARS_CODE:
                    {
                        readChars(inputStream, blockSize);
                        break;
                    }
                    case KERNINGS_CODE:
                    {
                        readKernings(inputStream, blockSize);
                        break;
                    }
                }
            }
        }
        catch (EOFException e)
        {
            reachedEOF = true;
        }
        catch (IOException e)
        {
            // read error: reported as failure
        }

        return reachedEOF;
    }

    private void readChars(LittleEndianDataInputStream stream, int numBytes) throws IOException
    {
        // Each glyph record is 20 bytes: a 4-byte id, four unsigned shorts, three shorts and 2
        // unused bytes. A 200-byte block holds 10 glyphs.
        int numChars = numBytes / 20;

        for (int i = 0; i < numChars; i++)
        {
            CharacterInfo c = new CharacterInfo();
            // The 32-bit id is cut to a 16-bit char, so ids above 0xFFFF map onto BMP characters.
            c.character = (char) stream.readInt();
            c.x = stream.readUnsignedShort();
            c.y = stream.readUnsignedShort();
            c.width = stream.readUnsignedShort();
            c.height = stream.readUnsignedShort();
            c.xoffset = stream.readShort();
            c.yoffset = stream.readShort();
            c.xadvance = stream.readShort();
            stream.skip(2);

            // A repeated character id replaces the earlier glyph.
            charToCharacterInfoMap.put(Character.valueOf(c.character), c);
        }
    }

    private void readCommon(LittleEndianDataInputStream stream, int numBytes) throws IOException
    {
        lineHeight = stream.readUnsignedShort();
        baseline = stream.readUnsignedShort();
        // Blocks longer than 15 bytes carry a cap height after the baseline. Otherwise the
        // baseline stands in for it. A 15-byte block reads 4 bytes and skips 11.
        if (numBytes > 15)
        {
            capHeight = stream.readUnsignedShort();
            // skip the other fields
            stream.skip(numBytes - 6);
        }
        else
        {
            capHeight = baseline;
            stream.skip(numBytes - 4);
        }
    }

    private void readInfo(LittleEndianDataInputStream stream, int bytesToSkip) throws IOException
    {
        stream.skip(bytesToSkip);
    }

    private void readKernings(LittleEndianDataInputStream stream, int numBytes) throws IOException
    {
        // Each pair is 10 bytes: two 4-byte character ids and a 2-byte signed amount.
        int numKernings = numBytes / 10;
        for (int i = 0; i < numKernings; i++)
        {
            KerningInfo k = new KerningInfo();
            k.first = (char) stream.readInt();
            k.second = (char) stream.readInt();
            k.amount = stream.readShort();
            // The table is nested first to second, so getKerning needs two lookups. A repeated
            // pair replaces the earlier amount.
            Hashtable<Character, KerningInfo> thisTable = charToKerningTable.get(Character.valueOf(k.first));
            if (thisTable == null)
            {
                thisTable = new Hashtable<Character, KerningInfo>();
                charToKerningTable.put(Character.valueOf(k.first), thisTable);
            }
            thisTable.put(Character.valueOf(k.second), k);
        }
    }

    private void readPages(LittleEndianDataInputStream stream, int bytesToSkip) throws IOException
    {
        // Each pages block replaces image, so a font draws from a single bitmap.
        loadImage(stream.readUTF8());
    }

    private static void relayout()
    {
        // If the layout has no "fonts" dictionary, the previous tables are left as they were.
        LayoutDictionary universalFontDict = Layout.getDefaultResources().getDictionary("fonts", false);
        if (universalFontDict == null)
        {
            System.err.println("*** No font resource information available. No text will be displayed. "
                    + "Did you include font information in the layout for this screen size? Is layout.plist included?");
        }
        else
        {
            // Clearing drops every loaded font. Later lookups reload them lazily from the new
            // layout.
            fonts.clear();
            fontFamilies.clear();

            filemap = universalFontDict.getDictionary("filemap");

            LayoutDictionary metadatamap = universalFontDict.getDictionary("metadatamap");
            Enumeration fonttypes = metadatamap.keys();
            while (fonttypes.hasMoreElements())
            {
                String name = (String) fonttypes.nextElement();
                LayoutDictionary metadata = metadatamap.getDictionary(name);
                String face = metadata.getString("face");
                if (face == null)
                {
                    throw new IllegalStateException("No face specified for " + name);
                }
                int size = metadata.getInt("size");
                IntVector possibleFontSizes = (IntVector) fontFamilies.get(face);
                if (possibleFontSizes == null)
                {
                    possibleFontSizes = new IntVector();
                    fontFamilies.put(face, possibleFontSizes);
                }
                // This is an insertion sort that keeps each family's sizes ascending, which the
                // size searches rely on. Inserting 16 into [12, 20] stops at index 0 and gives
                // [12, 16, 20]. A duplicate size is inserted after the existing one.
                int i = possibleFontSizes.size() - 1;
                while (i >= 0 && possibleFontSizes.elementAt(i) > size)
                {
                    i--;
                }
                possibleFontSizes.insertElementAt(size, i + 1);

                Hashtable fontInfo = new Hashtable();
                Object fileName = filemap.get(name);
                if (fileName == null)
                {
                    throw new IllegalStateException("Bad configuration - font meta data is specified for " + name
                            + " but the file doesn't actually exist.");
                }
                fontInfo.put("file", fileName);
                fontInfo.put("face", face);
                fontInfo.put("size", new Integer(size));
                // The key uses face, not the metadata entry name, so it matches fullFontName(face,
                // size).
                fonts.put(face + "_" + size, fontInfo);
            }
        }

    }

    public int getBaselinePosition()
    {
        return baseline;
    }

    public int getCapHeight()
    {
        return capHeight;
    }

    public int getCharacterCount()
    {
        return charToCharacterInfoMap.size();
    }

    /**
     * Returns the information for the given character. Characters without
     * information (except newlines) get the information of the fallback glyph.
     * 
     * @param ch the character
     * @return the character information
     */
    public CharacterInfo getCharacterInfo(char ch)
    {
        CharacterInfo charInfo = charToCharacterInfoMap.get(Character.valueOf(ch));
        // A newline gets null rather than the fallback glyph, so callers treat it as zero width.
        if (charInfo == null && ch != 0xa)
        {
            charInfo = nonDisplayableCharacterInfo;
        }
        return charInfo;
    }

    /**
     * Returns all the characters that this font can display.  The enumeration is
     * backed by a Hashtable, so it's not thread-safe.
     * 
     * @return an Enumeration of Character keys, where each value can be used as a key to 
     * 				{@link #getCharacterInfo(char)}, etc.
     */
    public Enumeration<Character> getFontCharacters()
    {
    	return charToCharacterInfoMap.keys();
    }
    
    public RGBAColor getFontColor()
    {
        return RGBAColor.getWhiteColor();
    }

    public ConcreteFont getFontOfSize(int size)
    {
        return getFont(this.name, size);
    }

    public int getHeight()
    {
        return lineHeight;
    }

    public Image getImage()
    {
        return image;
    }

    /**
     * Returns the kerning adjustment for second, given that first was just
     * drawn.
     * 
     * @param first
     *            the first character
     * @param second
     *            the second character
     * @return the kerning adjustment
     */
    public int getKerning(char first, char second)
    {
        if (kerningEnabled)
        {
            Hashtable kernings = charToKerningTable.get(Character.valueOf(first));
            if (kernings != null)
            {
                KerningInfo kerningInfo = (KerningInfo) kernings.get(Character.valueOf(second));
                if (kerningInfo != null)
                {
                    return kerningInfo.amount;
                }
            }
        }
        return 0;
    }
    
    public String getName()
    {
    	return this.name;
    }
    
    public int getSize()
    {
    	return this.size;
    }
    
    protected int getX(String s, int stringIndex, int len, int anchor, int alignment)
    {
        int rightLeftOffset = 0;

        // The low two bits select the horizontal anchor: 1 means anchor is the right edge, 2 means
        // the centre, and anything else the left edge.
        switch (alignment & 3)
        {
        	case 1: // right-aligned
        		rightLeftOffset = (rightLeftOffset - stringWidth(s, stringIndex, len));
        		break;
        	case 2: // horizontally centered
        		rightLeftOffset = (rightLeftOffset - stringWidth(s, stringIndex, len) / 2);
        		break;
        	default:
        		break;
        }
        return anchor + rightLeftOffset;
    }

    protected int getY(int anchor, int alignment)
    {
        int topBottomOffset = 0;
        // Bits 0x30 select the vertical anchor. With baseline 20 and capHeight 14, case 32 gives
        // -7 - 6 = -13, which puts anchor at the middle of the capital letters.
        switch (alignment & 0x30)
        {
        	case 16: // bottom
        		topBottomOffset = (topBottomOffset - getHeight());
        		break;
        	case 32: // centered on the cap height
        		topBottomOffset = (topBottomOffset - (getCapHeight() / 2) - (getBaselinePosition() - getCapHeight()));
        		break;
        	default:
        		break;
        }
        return anchor + topBottomOffset;
    }

    public boolean isKerningEnabled()
    {
        return kerningEnabled;
    }

    /**
     * Returns the distance from the nominal left edge of the font to the
     * actual visible left edge. This can be negative for some fonts and some
     * glyphs.
     * 
     * @param s
     *            the string
     * @return the offset in pixels
     */
    public int leftOffset(String s)
    {
        if (s.length() > 0)
        {
            char firstChar = s.charAt(0);
            CharacterInfo charInfo = getCharacterInfo(firstChar);
            if (charInfo != null)
            {
                return charInfo.xoffset;
            }
        }
        return 0;
    }

    /**
     * Returns the distance from the nominal left edge of the font to the
     * leftmost visible left edge for a sequence of characters, based on an
     * IntVector of break indices as returned by
     * ConcreteFont.formatString.
     * 
     * @param s
     *            the string
     * @return the offset in pixels
     */
    public static int leftOffset(String s, ConcreteFont f, IntVector breaks)
    {
        if (s.length() > 0)
        {
            char firstChar = s.charAt(0);
            CharacterInfo charInfo = f.getCharacterInfo(firstChar);
            int ret = charInfo != null ? charInfo.xoffset : 0;
            // The last entry in breaks is the string length, which is not a character index, so it
            // is excluded. The other entries are the first index of each following line.
            int breaksCount = breaks.size() - 1;
            for (int i = 0; i < breaksCount; i++)
            {
                char currentChar = s.charAt(breaks.elementAt(i));
                charInfo = f.getCharacterInfo(currentChar);
                if (charInfo != null)
                {
                    int neg = charInfo.xoffset;
                    if (neg < ret)
                        ret = neg;
                }
            }
            return ret;
        }
        return 0;
    }

    public void setKerningEnabled(boolean newVal)
    {
        this.kerningEnabled = newVal;
    }

    /**
     * Returns the width of a given string based on the font
     * 
     * @param s
     *            the string
     */
    public int stringWidth(String s)
    {
        return stringWidth(s, 0, s.length());
    }

    /**
     * <p>
     * Specifies the width of the string from s[offset] to s[offset+length] in a
     * certain font.
     * </p>
     *
     * @param string  the string to measure
     * @param offset the start offset
     * @param length the length of the string to measure
     * @return the distance in pixel
     */
    public int stringWidth(String string, int offset, int length)
    {
        return stringWidth(string, offset, length, (char) 0);
    }

    /**
     * <p>
     * Specifies the width of the string from stringIndex to stringIndex+length
     * in a certain font.
     * </p>
     *
     * @param text
     *            the string
     * @param fromIndex
     *            the start index
     * @param len  the length of the string to measure
     * @param lastc  the character that occurs before this string, for computing XY advance
     * @return the distance in pixel
     */
    public int stringWidth(String text, int fromIndex, int len, char lastc)
    {
        // The result is the rightmost drawn pixel, not the pen position. Each glyph counts the
        // larger of its advance and its width. A single glyph with xoffset 1, xadvance 8 and width
        // 9 measures 10.
        int widthFromIndexTo = 0;
        int maxRight = 0;

        if (len == 0)
        {
            return widthFromIndexTo;
        }

        // do we need to add previous char's width?
        // <width> can be negative for some chars
        if (lastc != '\0')
        {

            CharacterInfo charInfo = getCharacterInfo(lastc);
            if (charInfo != null)
            {
                widthFromIndexTo -= charInfo.width;
                widthFromIndexTo += charWidth(lastc);
            }
        }
        // The first character's left bearing is added even when lastc is given.
        CharacterInfo charInfo = getCharacterInfo(text.charAt(fromIndex));
        if (charInfo != null)
        {
            widthFromIndexTo += charInfo.xoffset;
        }
        maxRight = widthFromIndexTo;
        for (int i = fromIndex; i < fromIndex + len; i++)
        {
            char currentChar = text.charAt(i);

            widthFromIndexTo += getKerning(lastc, currentChar);
            charInfo = getCharacterInfo(currentChar);
            if (charInfo != null)
            {
                maxRight = Math.max(maxRight, widthFromIndexTo + Math.max(charInfo.xadvance, charInfo.width));
                widthFromIndexTo += charInfo.xadvance;
            }
            lastc = currentChar;
        }

        return maxRight;
    }

    @Override
    public String toString() {
        return super.toString() + " {" + getName() + " " + getSize() + "}";
    }

    /**
     * x, y, width and height locate the glyph in the font image. The offsets place it relative to
     * the pen, and xadvance is how far the pen moves after it.
     */
    public static class CharacterInfo
    {
        public char character;

        public int height;

        public int width;

        public int x;

        public int xadvance;

        public int xoffset;

        public int y;

        public int yoffset;

        public CharacterInfo()
        {
        }

        public String toString()
        {
            return "character=" + (this.character) + ";\tx=" + (this.x) + ";\ty=" + this.y + ";\twidth=" + this.width
                    + ";\theight=" + this.height + ";\txoffset=" + this.xoffset + ";\tyoffset=" + this.yoffset
                    + ";\txadvance=" + this.xadvance;
        }
    }

}
