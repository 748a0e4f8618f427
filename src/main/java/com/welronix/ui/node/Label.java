/*
 * Draws a text string as one sprite per character inside an AtlasSpriteGroup child, built from a
 * ConcreteFont and a style read from the layout defaults. Setters only mark state dirty: changes
 * to text, size, font, wrapping or display mode set needsLayout, while alignment changes set
 * charactersNeedReplace. Before drawing or answering geometry queries, updateLayout recomputes the
 * displayed string and the line end offsets, and rearrangeCharacterSprites then positions the
 * sprites from them. Single-line text may be squished horizontally, drawn in a smaller font,
 * truncated with "..." or scrolled, while wrapped text is split into lines at full size.
 */
package com.welronix.ui.node;

import com.welronix.system.ConcreteFont;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.FontTextureAtlas;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.View;
import com.welronix.util.Insets;
import com.welronix.util.IntVector;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * Text node whose sprites are rebuilt lazily, so the fields below must stay consistent with each
 * other between the layout and sprite rebuild passes.
 */
public class Label extends View {
    /**
     * The display modes are bit flags that can be OR-ed together, except SCROLL, which
     * setDisplayMode only accepts on its own.
     */
    public static final int TRUNCATE = 1;
    public static final int SHRINK = 2;
    public static final int SQUISH = 4;
    public static final int SCROLL = 8;
    
    private static final float SQUISH_THRESHOLD = 0.85f; // If we will need to squish the text more than this value, then
                                                         // we will truncate instead.
    
    private AtlasSpriteGroup atlasGroup;
    /**
     * Pool of sprites indexed by character position in croppedText; it only grows, and its sprites
     * are reused on every rebuild.
     */
    private Vector letters;
    private ConcreteFont font;
    private String text;
    /**
     * The string actually laid out: the first line of text, possibly shortened with "...", or the
     * whole text when wrapping or scrolling.
     */
    private String croppedText;
    private String style;
    
    /**
     * The default tries squishing first, then a smaller font, then truncation, in the order
     * updateDisplayString applies them.
     */
    private int displayMode = SHRINK | SQUISH | TRUNCATE;
    private boolean wraps;
    /**
     * Exclusive end index in croppedText of each laid-out line, so line i spans from the previous
     * entry (or 0) up to entry i.
     */
    private IntVector textOffsets = new IntVector();
    /**
     * Starts true so the first render or geometry query runs updateLayout.
     */
    private boolean needsLayout = true;
    private boolean charactersNeedReplace; // Did the letters need to be re-assembled?
    
    private int alignment;
    
    private int textHeight;
    
    /**
     * Font the sprites are actually drawn with, which can be smaller than font when SHRINK
     * applies; lastDisplayFont records which font's atlas atlasGroup currently holds.
     */
    private ConcreteFont displayFont;
    private ConcreteFont lastDisplayFont;
    
    /**
     * One scratch rectangle shared by every label, used only inside hitTest.
     */
    private static final Rect.Int tempRect = new Rect.Int();

    public Label (String text, String style) {
        // The group starts with no atlas; rearrangeCharacterSprites sets it the first time,
        // because displayFont then differs from the null lastDisplayFont.
        atlasGroup = new AtlasSpriteGroup((TextureAtlas)null);
        addChild(atlasGroup);
        atlasGroup.setVertexFormat(AtlasSpriteGroup.VERTEX_FORMAT_POSITION_SHORT | AtlasSpriteGroup.VERTEX_FORMAT_TEXTURE_SHORT);
        setInteractionEnabled(false);
        this.text = text;
        this.style = style;
        letters = new Vector();
        setupNode();
    }
    
    public Label (String text) {
        this(text, null);
    }
    
    public Label () {
        this("", null);
    }
    
    /**
     * Places the pooled sprite for croppedText index at the pen position plus the glyph offsets; a
     * sprite that has no glyph stays in the pool but is not added to the group.
     */
    private void createCharacter (ConcreteFont.CharacterInfo ci, int index, int xpos, int ypos) {
        AtlasSprite ch;
        
        // First, get or create the letter sprite object.
        if (letters.size() <= index) {
            ch = new AtlasSprite();
            letters.addElement(ch);
        } else {
            ch = (AtlasSprite) letters.elementAt(index);
        }
        
        // Now if there's a character, add and position it.
        if (ci != null && ci.character != '\0') {
            atlasGroup.addChild(ch);
            ch.setCharacter(ci.character);
            ch.setPosition(ci.xoffset + xpos, ci.yoffset + ypos);
        }
    }
    
    /**
     * Looks up by position among the sprites actually added to the group, which can differ from
     * the croppedText index when some characters got no sprite.
     */
    private AtlasSprite getLetterForIndex (int offset) {
        if (offset < 0 || offset >= atlasGroup.getNumberOfChildren()) {
            return null;
        }
        return (AtlasSprite) atlasGroup.getChildrenNodes().elementAt(offset);
    }
    
    /**
     * Rebuilds all visible sprites from textOffsets and croppedText; it must run after
     * updateLayout, since it reads the offsets, displayFont and textHeight that updateLayout sets.
     */
    private void rearrangeCharacterSprites () {
        if (displayFont != lastDisplayFont) {
            atlasGroup.setAtlas(FontTextureAtlas.getAtlasForFont(displayFont));
            lastDisplayFont = displayFont;
        }
        atlasGroup.removeAllChildren();
        charactersNeedReplace = false;
        int baseX = 0;
        int baseY = 0;
        
        int numberOfLines = textOffsets.size();
        int indexOfNextString = 0;
        int limit;
        
        if (!wraps) {
            // Without wrapping only the first line is drawn, and an empty offset list draws
            // nothing.
            numberOfLines = Math.min(1, numberOfLines);
        }
        
        // Vertical alignment bits: 0x20 centers, 0x10 anchors to the bottom, anything else to the top.
        if ((alignment & 0x30) == 0x20) {
            if (wraps) {
                baseY = (getHeight() - textHeight)/2;
            } else {
                int top = displayFont.getCapHeight();
                int baseline = displayFont.getBaselinePosition();
                // Centers the capital letters rather than the full line box. For example, height
                // 40, cap height 20 and baseline 30 give (40-20)/2 - (30-20) = 0, so the cap tops
                // land at 10 and the baseline at 30.
                baseY = (getHeight() - top)/2 - (baseline - top);
            }
        } else if ((alignment & 0x30) == 0x10) {
            baseY = getHeight() - textHeight;
        }
        
        // Horizontal positions are computed in unscaled glyph units, so the view width is divided
        // by the squish scale, e.g. width 90 at scale 0.9 gives 100 units.
        float scale = atlasGroup.getScaleX();
        for (int i = 0; i < numberOfLines; i++) {
            limit = textOffsets.elementAt(i);
            // Horizontal alignment bits: 1 aligns to the right edge, any other non-zero value centers.
            if ((alignment & 3) != 0) {
                int width = limit - 1;
                // Trailing spaces and control characters, including a line's newline, are left out
                // of the width so aligned lines line up on their visible glyphs.
                while (width >= indexOfNextString && croppedText.charAt(width) <= ' ') {
                    width--;
                }
                width++;
                width = displayFont.stringWidth(croppedText, indexOfNextString, width - indexOfNextString);
                if ((alignment & 3) == 1) {
                    baseX = (int) ((getWidth()/scale)) - width;
                } else {
                    baseX = ((int) (getWidth()/scale) - width)/2;
                }
            } else {
                baseX = 0;
            }
            
            recreateCharacters(indexOfNextString, limit, baseX, baseY);
            
            baseY += displayFont.getHeight();
            indexOfNextString = limit;
        }
    }
    
    /**
     * Walks croppedText from first to onePastLast, advancing the pen by kerning plus xadvance;
     * characters the font has no info for are skipped and do not change the kerning partner.
     */
    private void recreateCharacters (int first, int onePastLast, int baseX, int baseY) {
        int px = baseX;
        ConcreteFont.CharacterInfo ci;
        char lastLetter = '\0';
        for (int j = first; j < onePastLast; ++j) {
            char c = croppedText.charAt(j);
            ci = displayFont.getCharacterInfo(c);
            if (ci != null) {
                int kerning = displayFont.getKerning(lastLetter, c);
                px += kerning;
                createCharacter(ci, j, px, baseY);
                px += ci.xadvance;
                lastLetter = c;
            }
        }
    }
    
    /**
     * Reads the "ui.Label" defaults merged with the dictionary named by style, then applies the
     * font and, only when one is given, the color.
     */
    private void setupNode () {
        LayoutDictionary parentDict = Layout.getDefaultProperties().getChildDictionary(style, false);
        LayoutDictionary labelDict = Layout.getDefaultProperties().getChildDictionary("ui.Label", true);
        LayoutDictionary myDict = labelDict.getMergedDictionary(parentDict);
        
        setFont(myDict.getFont("font"));
        
        RGBAColor color = myDict.getColor("color");
        if (color != null) {
            setColor(color);
        }
    }
    
    /**
     * Picks croppedText, displayFont, the horizontal scale and the group position so that a single
     * line fits getWidth().
     */
    private void updateDisplayString () {
        int maxX = getWidth();
        
        if ((displayMode & Label.SCROLL) != 0) {
            croppedText = text;
            displayFont = font;
            // Scrolling keeps the full text and slides the group left by the overflow, e.g. width
            // 100 and text 150 gives x = -50; text that fits stays at 0.
            int px = font.stringWidth(text);
            px = maxX - px;
            px = Math.min(px, 0);
            atlasGroup.setPosition(px, 0);
            return;
        }
        

        String tempString = text;
        // Only the part before the first newline is shown when not wrapping.
        int returnIndex = text.indexOf('\n');
        if (returnIndex != -1) {
            tempString = text.substring(0, returnIndex);
        }
        
        croppedText = tempString;
        displayFont = font;
        
        if ((displayMode & Label.SQUISH) != 0) {
            int stringWidth = font.stringWidth(tempString);
            // For example, width 90 and text 100 gives 0.9, which is drawn squished with nothing
            // cut, while 80 and 100 gives 0.8, below the threshold, so the scale resets to 1 and
            // shrinking and truncation are tried instead.
            float squish = maxX/(float) stringWidth;
            if (squish < SQUISH_THRESHOLD) {
                // If we're going to squish too much, we're better off truncating.
                atlasGroup.setScaleX(1);
            } else if (squish < 1) {
                // Otherwise, we can squish.
                atlasGroup.setScaleX(squish);
                return;
            } else {
                atlasGroup.setScaleX(1);
                return;
            }
        } else {
            atlasGroup.setScaleX(1);
        }
            
        if ((displayMode & Label.SHRINK) != 0) {
            // Asks for a size of the same font that fits the width, but never lets it grow beyond
            // the configured font.
            displayFont = ConcreteFont.getFont(font.getName(), maxX, tempString);
            if (displayFont.getSize() > font.getSize()) {
                displayFont = font;
            }
        } else {
            displayFont = font;
        }
        
        int stringWidth = displayFont.stringWidth(tempString);
        if (stringWidth <= maxX) {
            // If we fit, we don't need to do anything else and can return.
            croppedText = tempString;
            return;
        }
        
        if ((displayMode & Label.TRUNCATE) == 0) {
            // If it doesn't fit, but we don't have permission to truncate, we should return the whole string.
            return;
        }
        
        // Binary search for the longest prefix that fits with "..." appended; min is treated as
        // fitting and max as not, until they are adjacent. With length 10 the first try is 5
        // characters, then 7 or 2, and so on.
        int min = 0;
        int max = tempString.length();
        
        while (max > min + 1) { // Make sure we don't have two adjoining numbers, between which the one we are looking for is.
            int index = (max + min)/2;
            String tryString = tempString.substring(0, index) + "...";
            int width = displayFont.stringWidth(tryString);
            if (width <= maxX) {
                // If we fit, we try a bigger number of characters.
                min = index;
            } else {
                // Otherwise, we try fewer characters.
                max = index;
            }
        }
        // If not even "..." alone fits, min stays 0 and the result is just "...".
        croppedText = tempString.substring(0, min) + "...";
    }
    
    /**
     * Recomputes textOffsets, textHeight, croppedText and displayFont, and flags the sprites for
     * rebuilding; wrapped text uses the configured font with no squish, shrink or truncation.
     */
    private void updateLayout () {
        textOffsets.removeAllElements();
        if (!wraps) {
            updateDisplayString();
            if (displayFont == null) {
                displayFont = font;
            }
            textHeight = displayFont.getHeight();
            textOffsets.addElement(croppedText.length());
        } else {
            // formatString fills textOffsets with the line ends for breaking text at the current
            // width.
            ConcreteFont.formatString(text, getWidth(), font, textOffsets);
            textHeight = textOffsets.size()*font.getHeight();
            croppedText = text;
            displayFont = font;
        }
            
        charactersNeedReplace = true;

        needsLayout = false;
    }
    
    public int getAlignment () {
        return alignment;
    }
    
    /**
     * Bits 0-1 hold the horizontal alignment and bits 4-5 the vertical one, as read by
     * rearrangeCharacterSprites.
     */
    public int getHorizontalAlignment () {
        return getAlignment() & 3;
    }
    
    @Override
    public RGBAColor getColor() {
        return atlasGroup.getColor();
    }
    
    public int getDisplayMode () {
        return displayMode;
    }
    
    public ConcreteFont getFont () {
        return font;
    }
    
    /**
     * Maps a point to a caret index in text, choosing the line from the y offset relative to the
     * group and the column by walking character widths of the configured font.
     */
    public int getIndexForPoint (Point point) {
        int index = 0;
        
        if (text.length() == 0) {
            return index;
        }
        
        if (needsLayout) {
            updateLayout();
        }
        
        int lineHeight = font.getHeight();
        // Points above the first line give 0 and points below the last line give the text length.
        int line = (point.getY() - atlasGroup.getY()) / lineHeight;
        if (line >= textOffsets.size()) {
            return text.length();
        } else if (line < 0) {
            return index;
        }
        int lineStart = line > 0 ? textOffsets.elementAt(line - 1).intValue() : 0;
        int lineEnd = textOffsets.elementAt(line).intValue();
        
        float x = point.getXf() - atlasGroup.getX();
        float w = 0;
        char first = text.charAt(lineStart);
        
        char lastChar = first;
        char nextChar;
        for (index = lineStart; index < lineEnd; index++) {
            // Each step measures the current character plus its kerning with the next one, so
            // lastChar is always the character at index.
            float charWidth = font.charWidth(lastChar);
            nextChar = lastChar;
            if (index != lineEnd - 1) {
                nextChar = text.charAt(index + 1);
                charWidth += font.getKerning(lastChar, nextChar);
            }
            
            lastChar = nextChar;
            
            float end = w + charWidth;
            if (x < end) {
                // Rounds to the nearest boundary: with 10-unit characters, x = 14 returns 1 and x
                // = 16 returns 2.
                if (x > w + charWidth/2) { // We're over half the character. That's our index.
                    return index + 1;
                }
                return index; // We're in the first half of the character.
            }
            w = end;
        }
        // A point past the end of a line that is not the last returns the index before its end,
        // keeping the caret ahead of that line's break character.
        return lineEnd < text.length() ? lineEnd - 1 : lineEnd; 
    }
    
    public int getNumberOfRows () {
        if (!wraps || text.length() == 0) {
            return 1;
        }
        
        if (needsLayout) {
            updateLayout();
        }
        
        // A trailing newline opens one more empty row than formatString reports.
        if (text.charAt(text.length() - 1) == '\n') {
            return textOffsets.size() + 1;
        }
        return textOffsets.size();
    }
    
    /**
     * Returns the caret position before textPosition in label coordinates, reusing result when
     * given; it lays out and rebuilds sprites first, because it reads sprite positions.
     */
    public Point.Float getPointForIndex (int textPosition, Point.Float result) {
        if (text.length() == 0) {
            if (result == null) {
                result = new Point.Float();
            }
            result.set(0, 0);
            return result;
        }
        
        if (needsLayout) {
            updateLayout();
        }
        
        if (charactersNeedReplace) {
            rearrangeCharacterSprites();
        }
        
        if (result == null) {
            result = new Point.Float();
        }
        
        if (textPosition <= 0) {
            result.set(0, 0);
        } else if (textPosition >= croppedText.length()) {
            int lastIndex = croppedText.length() - 1;
            
            // Finds the last character's position recursively, then removes the group offset that
            // the recursive call added, since it is added again at the end.
            getPointForIndex(lastIndex, result);
            result.x -= atlasGroup.getXf();
            result.y -= atlasGroup.getYf();
            
            ConcreteFont.CharacterInfo ci = displayFont.getCharacterInfo(croppedText.charAt(lastIndex));
            if (ci != null) {
                result.x += ci.xadvance;
            } else {
                // A last character with no glyph info, such as a newline, puts the caret at the
                // start of the next line.
                result.x = 0;
                result.y += font.getHeight();
            }
        } else {
            if (croppedText.charAt(textPosition) == '\n') {
                // A caret on a newline sits just after the preceding character.
                getPointForIndex(textPosition - 1, result);
                result.x -= atlasGroup.getXf();
                
                if (textPosition > 0) {
                    ConcreteFont.CharacterInfo ci = font.getCharacterInfo(croppedText.charAt(textPosition -1));
                    if (ci != null) {
                        result.x += ci.xadvance;
                    } else {
                        result.x = 0;
                    }
                }
            } else {
                int characterOffset = textPosition;
                int lastIndex = textPosition;
                do {
                    // Counts the newlines before textPosition and subtracts one per newline,
                    // treating newlines as having no sprite. For "ab\ncd" at 4 one newline is
                    // found, so sprite 3, the 'd', is used.
                    lastIndex = croppedText.lastIndexOf('\n', --lastIndex); // Don't inspect the one we already enumerated.
                    if (lastIndex >= 0) {
                        characterOffset--; // On iteration, we should ask for the prior sprite in the full set.
                    }
                } while (lastIndex >= 0);
                AtlasSprite l = getLetterForIndex(characterOffset);
                result.x = l.getXf();
                if (result.x < 0) {
                    result.x = 0;
                }
            }
            result.y = 0;
            if (wraps) {
                int numberOfLines = textOffsets.size();
                int lineHeight = font.getHeight();
                int lineOffset;
                int i;
                // Adds one line height for each line that ends at or before textPosition.
                for (i = 0; i < numberOfLines; i++) {
                    lineOffset = textOffsets.elementAt(i);
                    if (lineOffset > textPosition) {
                        break;
                    }
                    result.y += lineHeight;
                }
            }
        }
        
        result.x += atlasGroup.getXf();
        result.y += atlasGroup.getYf();
        
        return result;
    }
    
    /**
     * Returns the first line whose end offset is beyond index; an index at or past the end gives
     * the last row, or the empty row after a trailing newline.
     */
    public int getRowForIndex (int index) {
        if (!wraps || index < 0 || text.length() == 0) {
            return 0;
        }

        if (needsLayout) {
            updateLayout();
        }
        
        if (index < text.length()) {
            int count = textOffsets.size();
            for (int i = 0; i < count; i++) {
                int end = textOffsets.elementAt(i);
                if (end > index) {
                    return i;
                }
            }
        }

        if (text.charAt(text.length() - 1) == '\n') {
            return textOffsets.size();
        }
        return textOffsets.size() - 1;
    }
    
    public String getText () {
        return text;
    }
    
    /**
     * Returns the widest line in textOffsets, measured on text with the configured font.
     */
    public float getTextWidth () {
        if (needsLayout) {
            updateLayout();
        }
        
        float max = 0;
        int start = 0;
        int count = textOffsets.size();
        for (int i = 0; i < count; ++i) {
            int end = textOffsets.elementAt(i).intValue();
            int w = font.stringWidth(text, start, end - start);
            if (w > max) {
                max = w;
            }
            start = end;
        }
        
        return max;
    }
    
    public int getVerticalAlignment () {
        return getAlignment() & 0x30;
    }
    
    public boolean getWraps () {
        return wraps;
    }
    
    /**
     * Hits the label's rect grown by the click-area padding; since the constructor disables
     * interaction, it returns null until interaction is enabled again.
     */
    @Override
    public View hitTest (float x, float y) {
        getRect(tempRect);
        
        Insets.Int p = getClickAreaPadding();
        if (p != null) {
            tempRect.y -= p.top;
            tempRect.h += p.top + p.bottom;
            tempRect.x -= p.left;
            tempRect.w += p.left + p.right;
        }
        
        if (!isInteractionEnabled() || !tempRect.contains(x, y)) {
            return null;
        }
        return this;
    }
    
    @Override
    protected void layout () {
        super.layout();
        // Re-reads the style so the font and color follow any change in the layout defaults.
        setupNode();
    }
    
    @Override
    public void render (GL10 gl) {
        // The order matters: updateLayout sets charactersNeedReplace, so sprites are rebuilt in
        // the same frame.
        if (needsLayout) {
            updateLayout();
        }
        if (charactersNeedReplace) {
            rearrangeCharacterSprites();
        }
        
        super.render(gl);
    }
    
    public void setAlignment (int alignment) {
        if (this.alignment == alignment) {
            return;
        }
        
        this.alignment = alignment;
        // Alignment only moves sprites, so the display string is not recomputed.
        charactersNeedReplace = true;
    }
    
    @Override
    public void setBlue(float blue) {
        atlasGroup.setBlue(blue);
    }
    
    @Override
    public void setColor(float red, float green, float blue, float opacity) {
        atlasGroup.setColor(red, green, blue, opacity);
    }
    
    @Override
    public void setColor(RGBAColor color) {
        atlasGroup.setColor(color);
    }
    
    public void setDisplayMode (int mode) {
        if (mode == displayMode) {
            return;
        }
        
        // SCROLL must be passed alone; combining it with other modes throws.
        if ((mode & SCROLL) != 0 && (mode & ~SCROLL) != 0) {
            throw new IllegalArgumentException("If you specify SCROLL, no other display modes should be specified.");
        }
        
        displayMode = mode;
        needsLayout = true;
        // Clears the squish scale and scroll offset left by the previous mode, since
        // updateDisplayString does not reset both in every path.
        atlasGroup.setScaleX(1);
        atlasGroup.setPosition(0, 0);
    }
    
    public void setFont (ConcreteFont font) {
        // A null font reloads the font from the style dictionary instead.
        if (font == null) {
            setupNode();
        } else if (this.font != font) {
            this.font = font;
            needsLayout = true;
        }
    }
    
    public void setFontOpacity (float opacity) {
        atlasGroup.setOpacity(opacity);
    }
    
    @Override
    public void setGreen(float green) {
        atlasGroup.setGreen(green);
    }
    
    public void setHorizontalAlignment (int alignment) {
        setAlignment((this.alignment & ~3) | (alignment & 3));
    }
    
    @Override
    public void setRect (float x, float y, float width, float height) {
        // Only a change of size needs a new layout; moving the label keeps the current layout.
        if (getWidth() != width || getHeight() != height) {
            needsLayout = true;
        }
        super.setRect(x, y, width, height);
    }
    
    @Override
    public void setRect (int x, int y, int width, int height) {
        if (getWidth() != width || getHeight() != height) {
            needsLayout = true;
        }
        super.setRect(x, y, width, height);
    }
    
    @Override
    public void setRect (Rect rect) {
        if (getWidth() != rect.getWidth() || getHeight() != rect.getHeight()) {
            needsLayout = true;
        }
        super.setRect(rect);
    }
    
    @Override
    public void setRed(float red) {
        atlasGroup.setRed(red);
    }
    
    public void setText (String string) {
        // string must be non-null, because equals is called on it.
        if (!string.equals(text)) {
            text = string;
            needsLayout = true;
        }
    }
    
    public void setVerticalAlignment (int alignment) {
        setAlignment((this.alignment & ~0x30) | (alignment & 0x30));
    }
    
    public void setWraps (boolean wraps) {
        if (wraps == this.wraps) {
            return;
        }
        
        this.wraps = wraps;
        needsLayout = true;
    }
    
    @Override
    public void sizeToFit () {
        if (!wraps) {
            super.setSize(font.stringWidth(text), font.getHeight());
        } else {
            if (needsLayout) {
                updateLayout();
            }
            int numberOfLines = textOffsets.size();
            int height = numberOfLines*font.getHeight();
            setHeight(height);
        }
    }
    
    @Override
    public String toString () {
        return super.toString() + "{\"" + getText() + "\"}";
    }
    
}
