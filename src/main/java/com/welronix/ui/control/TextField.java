package com.welronix.ui.control;

import com.welronix.system.ConcreteFont;
import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.RepeatForeverAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.ui.node.ExpandingImageView;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Insets;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * Text input control: edits a real text buffer and a parallel display buffer (masked when input is
 * hidden), and draws a blinking cursor inside a clipped label container that scrolls by whole
 * rows.
 */
public class TextField extends Control {
	private static final String TextFieldStyle = "ui.TextField";
	private static final float PASSWORD_WAIT_TIME = 1.0f;
	private static final int NON_QWERTY_WAIT_TIME = 1000;
	private static final int DEFAULT_MAX_LENGTH = 255;

	/**
	 * Shared scratch point used for position calculations.
	 */
	private static final Point.Float tempPoint = new Point.Float();
	
	/**
	 * Appearance for one control state, filled from the layout "states" dictionary by
	 * loadStateDictionary.
	 */
	protected static class StateInfo
	{
		public Insets backgroundStaticInsets;
		public Image background;
		public boolean tile;
		
		public Insets labelInsets;
		
		public Image cursor;
		public RGBAColor cursorColor;
		public int cursorHeight;
		public int cursorWidth;

		public ConcreteFont labelFont;
		public RGBAColor labelColor;
		public int labelAlignment;
	}
	
	/**
	 * Callbacks are delivered from the last-added listener to the first.
	 */
	public static interface Listener
	{
		public void textChanged(TextField textField, String newText);

		public void startedEditing(TextField textField);
		
		public void stoppedEditing(TextField textField);
		
		public void addedRow(TextField textField, int newHeight);
	}

	/**
	 * The appearance information for each state of this text field.
	 */
	protected StateInfo[] states = new StateInfo[STATE_COUNT];
	
	/**
	 * The maximum length of this text field.
	 */
	private int maxLength = DEFAULT_MAX_LENGTH;

	/**
	 * The number of lines that this text field should show.
	 */
	private int numberOfLines = 0;

	/**
	 * The maximum number of lines given to the text field.
	 */
	private int maxLines = 0;

	/**
	 * The insets of this label. That is, the spacing between the text field and the edge of the view.
	 */
	private Insets labelInsets = Insets.INSETS_ZERO;

	/**
	 * Indicates if the text field needs to move the cursor view.
	 */
	private boolean needToPlaceCursor = true;

	/**
	 * Indicates if this is a numeric only text field.
	 */
	private boolean numericTextOnly;

	/**
	 * The character used to hide the input of this text field.
	 */
	private char hiddenLetterChar = '*';

	/**
	 * The buffer used to hold the real text of this text field.
	 */
	private StringBuffer textBuffer;

	/**
	 * The buffer used to hold the displayed text of this text field.
	 * This buffer may differ from the {@link #textBuffer} if input is hidden.
	 */
	private StringBuffer displayedTextBuffer;

	/**
	 * The index where the cursor since the user started editing. 
	 */
	private int cursorIndex;

	/**
	 * Indicates the last index that a character was placed.
	 * This is used for hidden input.
	 */
	private int lastCharIndex = -1;

	/**
	 * Indicates if we need to check the label height to make sure it has adjusted correctly.
	 */
	private boolean needToCheckLabelHeight = false; 

	/**
	 * The last character to be entered. This is used for non-Qwerty input. 
	 */
	private char lastInputChar;

	/**
	 * The last character to be displayed. This is used for non-Qwerty input. 
	 */
	private char lastCharAdded;

	/**
	 * The time when the last input character was entered. This is used for non-Qwerty input.
	 */
	private long lastInputTime;
	
	/**
	 * The offset of the first row that is being displayed. This is used
	 * when there are more rows than can be displayed.
	 */
	private int rowOffset;

	/**
	 * The background image for this text field.
	 */
	private ExpandingImageView backgroundImage;
	
	/**
	 * The label used to show the text of this text field.
	 */
	private Label label;
	
	/***
	 * The container for the label used to show the text of this text field.
	 */
	private View labelContainer;
	
	/**
	 * The image used as the cursor in this text field.
	 */
	private Sprite cursorSprite;

	/**
	 * The action used to update the text scroll when the text is longer than can be drawn.
	 */
	private Action textScroll;

	/**
	 * The listeners for this text field.
	 */
	private Vector listeners;

	/**
	 * The action used to make the cursor blink.
	 */
	private Action cursorBlink;
	
	/** 
	 * Indicates if we are hiding the text in this text field. 
	 */
	private boolean hideInput;

	private String style;
	/**
	 * Constructs a new TextField.
	 */
	public TextField()
	{
		// A null text becomes the empty string in the three-argument constructor.
		this(null, null);
	}
	
	/**
	 * Constructs a new TextField with the given text.
	 * 
	 * @param text The text for this text field.
	 */
	public TextField(String text)
	{
		this(text, null);
	}

	/**
	 * Constructs a new TextField with the given text.
	 * 
	 * @param text The text for this text field.
	 */
	public TextField(String text, String style)
	{
		if(text == null)
		{
			text = "";
		}
		
		setFocusable(true);
		
		textBuffer = new StringBuffer(text);
		displayedTextBuffer = new StringBuffer(text);
		
		// Without an explicit style the label uses the shared TextField style.
		label = new Label(text, style == null ? TextFieldStyle : style);
		
		labelContainer = new View();
		// The container clips the label, so text taller than numberOfLines rows is scrolled rather
		// than drawn outside the field.
		labelContainer.setClippingEnabled(true);
		labelContainer.setInteractionEnabled(false);
		
		cursorSprite = new Sprite();
		cursorSprite.allowsLargerRect = true;
		// Toggles the cursor visibility every 0.25 s; rewinding the action restarts the cycle from
		// the visible phase.
		cursorBlink = new RepeatForeverAction(new SequenceAction(
				new WaitAction(0.25f), 
				new CommonAction.ChangeVisibilityAction(cursorSprite)));
		cursorSprite.addAction(cursorBlink);

		this.style = style;
		addChild(labelContainer);
		labelContainer.addChild(label);
		setupNode();
	}

	/**
	 * Adds a character to the text buffer and displays it if possible.
	 * 
	 * @param c The character to add.
	 * @param altc The alternate key to interpret the character from using the default keymap.
	 */
	private void addCharacter(char c, char altc)
	{
		// On a physical keyboard a non-digit key whose alternate character is a digit is entered
		// as that digit; any other non-digit is dropped.
		if(numericTextOnly && !Character.isDigit(c))
		{
			if(Director.hasPhysicalKeyboard() && Character.isDigit(altc))
			{
				c = altc;
			}
			else
			{
				// If we're numeric only and it's not a number, just ignore it
				return;
			}
		}

		// Input beyond maxLength is dropped silently, with no callback from here.
		if(textBuffer.length() < maxLength)
		{
			textBuffer.insert(cursorIndex, c);
			displayedTextBuffer.insert(cursorIndex, c);
			
			// Only the newest character stays readable; the one typed before it is masked now, and
			// the newest is masked by the flush action after PASSWORD_WAIT_TIME.
			if(hideInput)
			{
				if(lastCharIndex >= 0)
				{
					displayedTextBuffer.setCharAt(lastCharIndex, hiddenLetterChar);
				}
				setupPasswordFlush();
			}
			
			setLabelText();
			
			// lastCharIndex is set before cursorIndex advances, so it points at the character just
			// inserted.
			lastCharIndex = cursorIndex;
			cursorIndex++;
			needToPlaceCursor = true;

			// These feed the multi-tap logic in pressedKey, which cycles a key pressed again
			// within NON_QWERTY_WAIT_TIME.
			lastInputChar = c;
			lastCharAdded = c;
			lastInputTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Adds the cursor to this text field.
	 */
	private void addCursor()
	{
		// We actually add the cursor to the label, because otherwise the label can clip
		// the cursor and make it never show up.
		label.addChild(cursorSprite);
		// Restarting the blink makes the cursor show at once when editing begins.
		cursorBlink.rewind();
		cursorSprite.setVisible(true);
	}

	/**
	 * Makes this text field begin editable.
	 */
	private void beginEditing()
	{
		if(!Director.hasPhysicalKeyboard())
		{
			showKeyboard();
		}
		
		if(!label.getWraps())
		{
			label.setDisplayMode(Label.SCROLL);
		}
		
		addCursor();
		
		notifyStartEditing();
	}

	/**
	 * Deletes a character from this text field
	 * and removes it from the {@link #textBuffer}.
	 * 
	 * @return The char that was deleted.
	 */
	private char deleteCharacter()
	{
		// Returns 0 when nothing was deleted (empty text or cursor at index 0).
		char deletedChar = 0;
		
		if(textBuffer.length() > 0 && cursorIndex > 0)
		{
			deletedChar = textBuffer.charAt(cursorIndex - 1);
			textBuffer.deleteCharAt(cursorIndex - 1);
			displayedTextBuffer.deleteCharAt(cursorIndex - 1);
			// Clearing the time means the next key press cannot cycle a character that is no
			// longer there.
			lastInputTime = 0;

			cursorIndex--;

			// If the deleted character was the unmasked one, nothing remains to mask; otherwise,
			// with hidden input, the still-unmasked character is masked now, shifted left by one
			// if it sat after the deleted character.
			if(lastCharIndex != cursorIndex && lastCharIndex != -1)
			{
				if(hideInput)
				{
					if(lastCharIndex > cursorIndex)
					{
						lastCharIndex--;
					}
					displayedTextBuffer.setCharAt(lastCharIndex, hiddenLetterChar);
					lastCharIndex = -1;
				}
			}
			else
			{
				lastCharIndex = -1;
			}

			setLabelText();
			
			needToPlaceCursor = true;
		}
		
		return deletedChar;
	}

	/**
	 * Makes this text field stop editing.
	 * @param hideKeyboard Indicates if the keyboard should be hidden.
	 */
	private void endEditing(boolean hideKeyboard)
	{
		if(hideKeyboard && !Director.hasPhysicalKeyboard())
		{
			hideKeyboard();
		}
		
		if(!label.getWraps())
		{
			label.setDisplayMode(Label.SHRINK | Label.SQUISH | Label.TRUNCATE);
		}
		
		removeCursor();
		notifyStopEditing();
	}

	/**
	 * Gets the swap character of the given character, if it is a input switch character.
	 * 
	 * @param c The character to get the swap character for.
	 * @param keyMappings The character input mapping to use.
	 * @return The swap character of the given character.
	 */
	private char getSwapCharacter(char c, char[][] keyMappings)
	{
		// Lookup is in lower case and the result keeps the original case; e.g. 'A' is found as 'a'
		// and becomes 'B'.
		char characterToLookFor = Character.toLowerCase(c);
		
		for(char[] keys : keyMappings)
		{
			int indexOfChar = indexOfChar(keys, characterToLookFor);
			
			if(indexOfChar >= 0)
			{
				// Wraps to the start of the group, so with dialKeys '2' becomes 'a' and 's'
				// becomes '7'.
				char swapped = keys[(indexOfChar + 1) % keys.length];
				
				// Keep the case of the original character
				if(!Character.isUpperCase(c))
				{
					c = swapped;
				}
				else
				{
					c = Character.toUpperCase(swapped);
				}
				
				break;
			}
		}
		
		return c;
	}

	/**
	 * Gets the index of a character in a character array.
	 * 
	 * @param keys The character array to get the index from.
	 * @param c The character to get the index of.
	 * @return The index of the character, or -1 if not found.
	 */
	private int indexOfChar(char[] keys, char c)
	{
		int index = -1;
		int count = keys.length;
		
		for(int i = 0; i < count; ++i)
		{
			if(keys[i] == c)
			{
				index = i;
				break;
			}
		}
		
		return index;
	}
	
	/**
	 * Moves the field to where the {@link #rowOffset} value indicates
	 * the text should be.
	 */
	private void moveToRowOffset()
	{
		if(textScroll != null)
		{
			// The previous scroll is stopped so two move actions never animate the label at once.
			textScroll.stop();
		}
		
		// The label moves up one font height per hidden row; with a 20-pixel font and rowOffset 2
		// its y becomes -40.
		tempPoint.set(label.getXf(), -label.getFont().getHeight()*rowOffset);
		textScroll = new MoveAction(0.25f, label, tempPoint);
		label.addAction(textScroll);
	}

	/**
	 * Notifies listeners this text field has more rows.
	 * @param newHeight The new height of this text field.
	 */
	private void notifyAddRow(int newHeight)
	{
		if(listeners != null)
		{
			// Iterating backwards lets a listener remove itself during the callback without
			// another listener being skipped.
			for(int i = listeners.size() - 1; i >= 0; --i)
			{
				((Listener) listeners.elementAt(i)).addedRow(this, newHeight);
			}
		}
	}
		
	/**
	 * Notifies listeners this text field has started editing.
	 */
	private void notifyStartEditing()
	{
		if(listeners != null)
		{
			for(int i = listeners.size() - 1; i >= 0; --i)
			{
				((Listener) listeners.elementAt(i)).startedEditing(this);
			}
		}
	}
		
	/**
	 * Notifies listeners this text field has stopped editing.
	 */
	private void notifyStopEditing()
	{
		if(listeners != null)
		{
			for(int i = listeners.size() - 1; i >= 0; --i)
			{
				((Listener) listeners.elementAt(i)).stoppedEditing(this);
			}
		}
	}

	/**
	 * Notifies listeners the text of this text field has changed.
	 * @param newText The new text of this text field.
	 */
	private void notifyTextChanged(String newText)
	{
		if(listeners != null)
		{
			for(int i = listeners.size() - 1; i >= 0; --i)
			{
				((Listener) listeners.elementAt(i)).textChanged(this, newText);
			}
		}
	}


	
	/**
	 * Removes the cursor from this text field.
	 */
	private void removeCursor()
	{
		cursorSprite.removeFromParent();
	}
	
	/**
	 * Resizes this text field to fit {@link #labelContainer} and the insets.
	 */
	private void resizeFieldToFitLabel()
	{
		setSize(labelContainer.getWidthf() + labelContainer.getXf() + labelInsets.getRight(),
				labelContainer.getHeightf() + labelContainer.getYf() + labelInsets.getBottom());
	}

	/**
	 * Resizes the {@link #labelContainer} to fit this text field and the insets.
	 */
	private void resizeLabelToFitField()
	{
		// Fields smaller than their insets give a negative width or height here.
		labelContainer.setPosition(labelInsets.getLeft(), labelInsets.getTop());
		
		int width = getWidth() - labelInsets.getLeft() - labelInsets.getRight();
		int availableHeight = getHeight() - labelInsets.getTop() - labelInsets.getBottom();
		
		labelContainer.setWidth(width);
		labelContainer.setHeight(availableHeight);
		labelContainer.setClipRect(0, 0, width, availableHeight);
		 
		// The label is at least as tall as the visible area and grows to hold every row; e.g. 5
		// rows of a 20-pixel font need 100 pixels even when only 60 are shown, and the clip rect
		// hides the rest.
		int requestedHeight = (label.getNumberOfRows() * label.getFont().getHeight());
		label.setSize(width, Math.max(availableHeight, requestedHeight));
		
		needToPlaceCursor = true;
		
		if(backgroundImage != null)
		{
			backgroundImage.setSize(getWidth(), getHeight());
		}
	}
	
	/**
	 * Sets {@link #needToPlaceCursor} and {@link #cursorIndex}
	 * such that the cursor will be placed at the index from the given point.
	 * 
	 * @param point The point in this view to get the index from.
	 */
	private void setCursorIndexFromPoint(Point point)
	{
		cursorIndex = label.getIndexForPoint(point);
		needToPlaceCursor = true;
	}

	/**
	 * Sets up our label's text.
	 */
	private void setLabelText()
	{
		label.setText(displayedTextBuffer.toString());
		// New text may wrap into a different number of rows, so the label height is rechecked when
		// the cursor is next placed.
		needToCheckLabelHeight = true;
	}

	/**
	 * Sets up this node from the layout information.
	 */
	private void setupNode()
	{
		LayoutDictionary textFieldDict = Layout.getDefaultProperties().getChildDictionary(TextFieldStyle, true);
		
		if(style != null)
		{
			// Properties of the custom style are merged over the base TextField properties.
			textFieldDict = textFieldDict.getMergedDictionary(Layout.getDefaultProperties().getChildDictionary(style, false));
		}
		
		LayoutDictionary states = textFieldDict.getDictionary("states", true);
		
		setupStateFromLayout(states);
		refreshState();
	}
	
	/**
	 * Sets up a sequence to flush the password display if needed.
	 */
	private void setupPasswordFlush()
	{
		if(hideInput)
		{
			// Each key press queues its own flush; when it runs it masks whichever character
			// lastCharIndex points at then, which may be a newer one.
			addAction(new SequenceAction
					(
							new WaitAction(PASSWORD_WAIT_TIME),
							new CallFunctionAction(new Runnable()
							{
								public void run()
								{
									if(lastCharIndex >= 0)
									{
										displayedTextBuffer.setCharAt(lastCharIndex, hiddenLetterChar);
										setLabelText();
									}
								}
							})
					));
		}
	}
	
	private static final char[][] dialKeys = new char[][]
    {
	    {'.', '1', '@', ',', '?', '!', '\'', '-', '_', ';', ':', '/', '(', ')', '*', '#'},
	    {'a', 'b', 'c', '2'},
	    {'d', 'e', 'f', '3'},
	    {'g', 'h', 'i', '4'},
	    {'j', 'k', 'l', '5'},
	    {'m', 'n', 'o', '6'},
	    {'p', 'q', 'r', 's', '7'},
	    {'t', 'u', 'v', '8'},
	    {'w', 'x', 'y', 'z', '9'},
	    {'0', ' '},
    };

	/**
	 * Switches the complement character for non-Qwerty device
	 * @param c The char to complement
	 */
	private void switchLastCharacterForDialKeypad(char c)
	{
		// Multi-tap: the character just typed is removed and replaced by the next character in its
		// dialKeys group.
		deleteCharacter();

		lastCharAdded = getSwapCharacter(lastCharAdded, dialKeys);
		addCharacter(lastCharAdded, c);
		// Set again because deleteCharacter clears it, so another quick press keeps cycling.
		lastInputTime = System.currentTimeMillis();
	}

	private static final char[][] nonQwertyKeys = new char[][]
    {
	    {'q', 'w'},
	    {'e', 'r'},
	    {'t', 'y'},
	    {'u', 'i'},
	    {'o', 'p'},
	    {'a', 's'},
	    {'d', 'f'},
	    {'g', 'h'},
	    {'j', 'k'},
	    {'z', 'x'},
	    {'c', 'v'},
	    {'b', 'n'},
    };

	/**
	 * Switches the complement character for non-Qwerty device
	 * @param c The char to complement
	 */
	private void switchLastCharacterForNonQwerty(char c)
	{
		deleteCharacter();
		
		lastCharAdded = getSwapCharacter(lastCharAdded, nonQwertyKeys);
		addCharacter(lastCharAdded, c);
		lastInputTime = System.currentTimeMillis();
	}
	
	/**
	 * Updates the position of the {@link #cursorSprite} if needed.
	 */
	private void updateCursorPosition()
	{
		// Text changes only set the flag; the height is corrected here, once per frame, just
		// before the cursor is positioned.
		if(needToCheckLabelHeight) {
			int requestedHeight = (label.getNumberOfRows() * label.getFont().getHeight());
			label.setHeight(Math.max(labelContainer.getHeight(), requestedHeight));
			needToCheckLabelHeight = false;
			
		}
		Point newWordPosition = label.getPointForIndex(cursorIndex, tempPoint);
		cursorSprite.setPosition(newWordPosition);
		cursorSprite.setVisible(true);
		cursorBlink.rewind();

		ConcreteFont font = label.getFont();
		// A cursor shorter than the font is centred on the line; a 12-pixel cursor in a 20-pixel
		// font is moved down 4 pixels.
		if(cursorSprite.getHeight() < font.getHeight()) {
			cursorSprite.setY(newWordPosition.getY() + (font.getHeight() - cursorSprite.getHeight()) / 2);
		}
		
		int row = label.getRowForIndex(cursorIndex);
		int rowOffsetDiff = 0;
		
		// Keeps the cursor row in the visible window [rowOffset, rowOffset + numberOfLines - 1].
		if(row < rowOffset)
		{
			rowOffsetDiff = row - rowOffset;
		}
		else if(row >= rowOffset + numberOfLines)
		{
			// E.g. with 3 lines showing, rowOffset 0 and the cursor on row 4, the difference is 4
			// - 2 = 2.
			rowOffsetDiff = row - (rowOffset + numberOfLines - 1);
		}
		
		if(rowOffsetDiff != 0)
		{
			// Moving down, the field first grows by the missing rows if that stays within
			// maxLines, and listeners get the new height; otherwise, or when moving up, the text
			// scrolls instead.
			if(rowOffsetDiff > 0 && numberOfLines + rowOffsetDiff <= maxLines)
			{
				setNumberOfLines(numberOfLines + rowOffsetDiff);
				notifyAddRow(getHeight());
			}
			else
			{
				rowOffset += rowOffsetDiff;
				moveToRowOffset();
			}
		}
		
		needToPlaceCursor = false;
	}
	
	/**
	 * Adds the given listener to the list of listeners for this text field.
	 * @param listener The listener to add.
	 */
	public void addListener(Listener listener)
	{
		if(listeners == null)
		{
			listeners = new Vector();
		}
		listeners.addElement(listener);
	}

	public boolean escapePressed(KeyEvent keyEvent) {
		boolean handled = true;
		// On touch screens escape ends editing and clears focus; elsewhere it is passed to
		// Control.
		if(Director.isTouchScreen())
		{
			// We're touch screen, so pressing escape ends edit
			endEditing(true);
			getScene().setFocusedView(null);
		}
		else
		{
			// Otherwise, let it pass up;
			handled = super.escapePressed(keyEvent);
		}
		return handled;
	}

	protected void focusChanged(boolean focused)
	{
		super.focusChanged(focused);
		if(!focused)
		{
			if(getScene() == null)
			{
				endEditing(true);
			}
			else
			{
				// The keyboard stays up when focus moves straight to another TextField, which
				// would only show it again.
				endEditing(!(getScene().getFocusedView() instanceof TextField));
			}
		}
		else
		{
			beginEditing();
		}
	}

	/**
	 * Returns the position of the cursor in this text field.
	 * @return The position of the cursor in this text field.
	 */
	public int getCursorPosition()
	{
		return cursorIndex;
	}

	/**
	 * Gets the hidden character used for input hiding.
	 * @return The hidden character used for input hiding.
	 */
	public char getHiddenChar()
	{
		return hiddenLetterChar;
	}	

	/**
	 * Gets the maximum length of this text field.
	 * @return The maximum length of this text field.
	 */
	public int getMaxLength()
	{
		return maxLength;
	}
	
	/**
	 * Gets the maximum number of lines this text field
	 * wants drawn.
	 * 
	 * @return The maximum number of lines this text field
	 * wants drawn.
	 */
	public int getMaxNumberOfLines()
	{
		return maxLines;
	}

	/**
	 * Gets the current number of lines that this text field
	 * wants drawn.
	 * 
	 * @return The number of lines that this text field
	 * wants drawn.
	 */
	public int getNumberOfLines()
	{
		return numberOfLines;
	}

	/**
	 * Gets the text of this text field.
	 * @return The text of this text field.
	 */
	public String getText()
	{
		return textBuffer.toString();
	}

	/**
	 * Hides the keyboard.
	 */
	protected void hideKeyboard()
	{
		Director.hideKeyboard();
	}

	/**
	 * Indicates if this text field is hiding input.
	 * @return If this text field is hiding input.
	 */
	public boolean isHidingInput()
	{
		return hideInput;
	}

	/**
	 * Indicates if this text field only accepts numeric input.
	 * @return If this text field only accepts numeric input.
	 */
	public boolean isNumeric()
	{
		return numericTextOnly;
	}
	
	public boolean keyEvent(KeyEvent event)
	{
		// Keys that pressedKey does not handle go on to Control.
		return pressedKey(event.getCharacter(), event.getAltedChar()) || super.keyEvent(event);
	}
	
	protected void layout()
	{
		super.layout();
		setupNode();
	}
	
	protected boolean loadStateDictionary(LayoutDictionary stateDict, LayoutDictionary defaultState, int mask)
	{
		// The array is indexed directly by state mask, so masks must stay below its length of 8.
		if(states[mask] == null)
		{
			states[mask] = new StateInfo();
		}

		StateInfo state = states[mask];
		
		LayoutDictionary backgroundDict = stateDict.getDictionary("background", false);
		LayoutDictionary defaultBackgroundDict =
			backgroundDict != null ? backgroundDict.getMergedDictionary(defaultState.getDictionary("background", false)) :
								     defaultState.getDictionary("background", true);

		state.background = defaultBackgroundDict.getImage("image");
		state.backgroundStaticInsets = defaultBackgroundDict.getInsets("insets");
		state.tile = defaultBackgroundDict.getBoolean("tile");
		
		if(state.backgroundStaticInsets == null)
		{
			state.backgroundStaticInsets = Insets.INSETS_ZERO;
		}
		
		// The default state's labelInsets win, then this state's, then the background insets.
		state.labelInsets = defaultState.getInsets("labelInsets", stateDict.getInsets("labelInsets", state.backgroundStaticInsets));
		
		LayoutDictionary cursorDict = stateDict.getDictionary("cursor", false);
		LayoutDictionary defaultCursorDict =
			cursorDict != null ? cursorDict.getMergedDictionary(defaultState.getDictionary("cursor", false)) :
								 defaultState.getDictionary("cursor", true);

		state.cursor = defaultCursorDict.getImage("image");
		state.cursorColor = defaultCursorDict.getColor("color", RGBAColor.getBlueColor());
		state.cursorWidth = defaultCursorDict.getInt("width", 2);
		state.cursorHeight = defaultCursorDict.getInt("height", -1);

		// The font falls back to the default layout's ui.Label font, and the text colour to white.
		state.labelFont = defaultState.getFont("font", stateDict.getFont("font", Layout.getDefaultLayout().getChildDictionary("ui.Label", true).getFont("font")));
		state.labelColor = defaultState.getColor("textColor", stateDict.getColor("textColor", RGBAColor.getWhiteColor()));

		// Make sure that we fetch from a super state if the default state
		// doesn't specify the alignment
		StateInfo superState = null;
		// Walks up the super-state chain until a state is already loaded or a mask is its own
		// super state, in which case this state's own alignment (0 when new) is the fallback.
		while(superState == null)
		{
			int innerSuperStateMask = getSuperState(mask);
			if(innerSuperStateMask == mask)
			{
				superState = state;
			}
			else
			{
				superState = states[innerSuperStateMask];
				mask = innerSuperStateMask;
			}
		}
		
		state.labelAlignment = defaultState.getAlignment("alignment", superState.labelAlignment);

		return true;
	}
	
	/**
	 * Handles the input of a key.
	 * 
	 * @param c The character that was entered.
	 * @param altc The alternate key to interpret the character from using the default keymap.
	 * @return True if the input was handled, false otherwise.
	 */
	public boolean pressedKey(char c, char altc)
	{
		boolean handled = false;
		
		// '\177' is the DEL character.
		if(c == '\177')
		{
			// ASCII value '\177' is a BackSpace.
			int length = textBuffer.length();
			char lastDeletedChar = deleteCharacter();
			
			if(lastDeletedChar == '\n' && rowOffset > 0 &&
					label.getNumberOfRows() <= numberOfLines + rowOffset)
			{
				// We deleted a row, so update the row offset if needed
				rowOffset = label.getNumberOfRows() - numberOfLines;
				moveToRowOffset();
			}
			
			// Listeners hear of a backspace only when a character was actually removed.
			if(textBuffer.length() != length)
			{
				notifyTextChanged(textBuffer.toString());
			}
			handled = true;
		}
		else
		{
			boolean addCharacter;
			
			if(c == '\n' || c == '\r')
			{
				// Line breaks are accepted unless the field is set to exactly one line.
				addCharacter = numberOfLines != 1;
			}
			else
			{
				// Other control characters are not entered and the key is reported unhandled.
				addCharacter = !Character.isISOControl(c);
			}
			
			if(addCharacter)
			{
				if(Director.isQwerty())
				{
					// If the director says we're on a Qwerty, just add the characters as is
					addCharacter(c, altc);
				}
				else
				{
					// For non-qwerty, we might have to swap the last character if the user is
					// entering in rapid succession
					if(c == lastInputChar && System.currentTimeMillis() - lastInputTime <= NON_QWERTY_WAIT_TIME)
					{
						switchLastCharacterForDialKeypad(altc);
						lastInputChar = c;
					}
					else
					{
						// Add the character normally
						addCharacter(c, altc);
					}
				}
				// Listeners are told of every accepted key, even if maxLength or the numeric
				// filter dropped it.
				notifyTextChanged(textBuffer.toString());
				handled = true;
			}
		}
		
		return handled;
	}

	/**
	 * Removes the given listener from the list of listeners for this text field.
	 * @param listener The listener to remove.
	 */
	public void removeListener(Listener listener)
	{
		if(listeners != null)
		{
			listeners.removeElement(listener);
		}
	}
	public void render(GL10 gl)
	{
		// Cursor placement is deferred to rendering so many edits in one frame cost one layout
		// query.
		if(needToPlaceCursor)
		{
			updateCursorPosition();
		}
		super.render(gl);
	}

	/**
	 * Sets the position of the cursor in this text field.
	 * @param index The new position of the cursor in this text field.
	 */
	public void setCursorPosition(int index)
	{
		cursorIndex = index;
		// The index is clamped to 0..length.
		if(textBuffer.length() < cursorIndex)
		{
			cursorIndex = textBuffer.length();
		}
		else if(cursorIndex < 0)
		{
			cursorIndex = 0;
		}
		needToPlaceCursor = true;
	}

	/**
	 * Sets the character used to hide the input of this text field.
	 * @param newHiddenChar The character used to hide the input of this text field.
	 */
	public void setHiddenChar(char newHiddenChar)
	{
		char oldHiddenChar = this.hiddenLetterChar;
		this.hiddenLetterChar = newHiddenChar;

		if(hideInput)
		{
			int len = displayedTextBuffer.length();
			for(int i = 0; i < len; ++i)
			{
				// Only characters equal to the old mask character are swapped, so the
				// still-visible newest character stays as it is.
				if(displayedTextBuffer.charAt(i) == oldHiddenChar)
				{
					displayedTextBuffer.setCharAt(i, newHiddenChar);
				}
			}
			setLabelText();
			
			needToPlaceCursor = true;
		}
	}
	
	/**
	 * Sets the text field to hide input.  This will cause the character
	 * specified by {@link #setHiddenChar(char)} to be drawn for each
	 * character that is entered.
	 * 
	 * @param hideInput If input should be hidden.
	 */
	public void setHideInput(boolean hideInput)
	{
		if(hideInput != this.hideInput)
		{
			this.hideInput = hideInput;
			
			// The display buffer is rebuilt in full, so turning hiding on also masks the newest
			// character.
			int len = displayedTextBuffer.length();
			displayedTextBuffer.delete(0, len);
			if(this.hideInput)
			{
				for(int i = 0; i < len; ++i)
				{
					displayedTextBuffer.append(hiddenLetterChar);
				}
			}
			else
			{
				displayedTextBuffer.append(textBuffer.toString());
			}
			setLabelText();
			
			needToPlaceCursor = true;
		}
	}

	/**
	 * Sets the maximum length of the text.
	 * @param maxLength The new maximum length of the text.
	 * Negative values will be set to {@link TextField#DEFAULT_MAX_LENGTH}.
	 */
	public void setMaxLength(int maxLength)
	{
		this.maxLength = maxLength < 0 ? DEFAULT_MAX_LENGTH : maxLength;
		if(textBuffer.length() > this.maxLength)
		{
			// setText is called to bring the display buffer, label and listeners in line with the
			// shortened text.
			textBuffer.setLength(this.maxLength);
			setText(textBuffer.toString());
		}
	}

	/**
	 * Sets the maximum number of lines to give this text field.
	 * @param maxLines The maximum number of lines to give this text field.
	 */
	public void setMaxNumberOfLines(int maxLines)
	{
		// The field is shrunk before the new limit is stored, because setNumberOfLines raises
		// maxLines to at least the line count.
		if(numberOfLines > maxLines)
		{
			setNumberOfLines(maxLines);
		}
		this.maxLines = maxLines;
	}

	/**
	 * Sets the exact number of lines that should be drawn.
	 * If the field is not the requested number of lines
	 * and there is no room to increase it, it will scroll
	 * with the current row.
	 * 
	 * @param numberOfLines The number of lines to draw.
	 */
	public void setNumberOfLines(int numberOfLines)
	{
		// Values below 1 become 1; wrapping is on only for more than one line.
		if(numberOfLines < 1)
		{
			numberOfLines = 1;
		}
		
		if(numberOfLines != this.numberOfLines)
		{
			label.setWraps(numberOfLines > 1);
			this.numberOfLines = numberOfLines;
			if(maxLines < this.numberOfLines)
			{
				maxLines = this.numberOfLines;
			}
			// The visible height is a whole number of rows; 3 lines of a 20-pixel font give a
			// 60-pixel container before insets are added back.
			labelContainer.setHeight(label.getFont().getHeight() * numberOfLines);
			int requestedHeight = (label.getNumberOfRows() * label.getFont().getHeight());
			label.setHeight(Math.max(labelContainer.getHeight(), requestedHeight));
			resizeFieldToFitLabel();
			needToPlaceCursor = true;
		}
	}
	
	/**
	 * Sets this text field to only accept numeric input.
	 * @param numericTextOnly If this text field should only accept numeric input.
	 */
	public void setNumeric(boolean numericTextOnly)
	{
		this.numericTextOnly = numericTextOnly;
	}
	
	public void setRect(Rect newRect)
	{
		// The size is compared before calling super, which replaces it; the label is only resized
		// when width or height changes.
		boolean sizeChanged = newRect.getWidthf() != getWidthf() || newRect.getHeightf() != getHeightf();
		super.setRect(newRect);

		if(sizeChanged)
		{
			resizeLabelToFitField();
		}
	}

	public void setRect(float x, float y, float width, float height)
	{
		boolean sizeChanged = width != getWidthf() || height != getHeightf();
		super.setRect(x, y, width, height);

		if(sizeChanged)
		{
			resizeLabelToFitField();
		}
	}
	
	/**
	 * Sets the text of this text field.
	 * @param text The new text of this text field.
	 */
	public void setText(String text)
	{
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append(text);
		if(textBuffer.length() <= cursorIndex)
		{
			cursorIndex = textBuffer.length();
		}
		needToPlaceCursor = true;
		displayedTextBuffer.delete(0, displayedTextBuffer.length());
		if(hideInput)
		{
			int len = text.length();
			for(int i = 0; i < len; ++i)
			{
				displayedTextBuffer.append(hiddenLetterChar);
			}
		}
		else
		{
			displayedTextBuffer.append(text);
		}
		// The masking and multi-tap state refers to positions in the old text, so it is reset.
		lastCharIndex = -1;
		lastInputChar = 0;
		lastCharAdded = 0;
		lastInputTime = 0;
		setLabelText();
		notifyTextChanged(text);
	}

	/**
	 * Brings the keyboard up.
	 */
	protected void showKeyboard()
	{
		Director.showKeyboard();
	}
	
	protected void stateChanged(int mask)
	{
		// A state without its own appearance falls back recursively through its super states; when
		// mask 0 has none either, nothing is applied.
		StateInfo state = states[normalizeState(mask)];
		if(state == null)
		{
			// We couldn't find it, fall back to a less general state.
			// If this is state equal to zero, we didn't get a matching state!
			if(mask != STATE_NORMAL)
			{
				stateChanged(getSuperState(mask));
			}
		}
		else
		{
			if(state.background != null)
			{
				if(backgroundImage == null)
				{
					backgroundImage = new ExpandingImageView();
					// Inserted at index 0 so the background is drawn behind the label container.
					insertChild(backgroundImage, 0);
				}
				backgroundImage.setImage(state.background);
				backgroundImage.setStaticEdgeInsets(state.backgroundStaticInsets);
				backgroundImage.setFillMode(state.tile ? 1 : 0);
			}
			else if(backgroundImage != null)
			{
				backgroundImage.removeFromParent();
				backgroundImage = null;
			}
			
			if(state.cursor != null)
			{
				cursorSprite.setBackgroundColor(null);
				cursorSprite.setImage(state.cursor);
			}
			else
			{
				cursorSprite.setImage(null);
				cursorSprite.setBackgroundColor(state.cursorColor);
				
				// A height of 0 or less means the cursor is as tall as the font's baseline
				// position.
				int cursorHeight = state.cursorHeight <= 0 ? 
						label.getFont().getBaselinePosition() : state.cursorHeight;
				cursorSprite.setSize(state.cursorWidth, cursorHeight);
			}
			
			label.setFont(state.labelFont);
			label.setColor(state.labelColor);
			label.setAlignment(state.labelAlignment);
			labelInsets = state.labelInsets;
			labelContainer.setPosition(labelInsets.getLeft(), labelInsets.getTop());
			labelContainer.setWidth(getWidth() - labelInsets.getLeft() - labelInsets.getRight());
			label.setWidth(labelContainer.getWidth());
			// Reapplied because the font may have changed, which changes the row height.
			setNumberOfLines(numberOfLines);
			resizeLabelToFitField();
		}
	}
	
	public boolean touchDown(TouchEvent.Touch touch, TouchEvent touchEvent)
	{
		boolean handled = false;
		
		if(super.touchDown(touch, touchEvent))
		{
			if(!isFocused())
			{
				// Taking focus calls beginEditing through focusChanged, which shows the keyboard.
				getScene().setFocusedView(this);
			}
			else
			{
				/*
				 * If it's already focused, and we don't have a physical keyboard,
				 * we may need to pop up the keyboard here (this text field didn't
				 * actually get focus).
				 */
				if(!Director.hasPhysicalKeyboard())
				{
					showKeyboard();
				}
			}
			

			Point location = touch.getLocationInView(label, tempPoint);
			// Converts to the container's coordinates, where 0 is the top of the visible rows.
			float locationInContainer = location.getYf() + label.getYf();
			float fontHeight = label.getFont().getHeight();
			// A touch in the top half of the first visible row scrolls up one row; with a 20-pixel
			// font that is y below 10. The point is shifted by one row so the cursor lands on the
			// row now shown there.
			if(rowOffset > 0 && locationInContainer < fontHeight / 2)
			{
				// Scroll up
				rowOffset--;
				moveToRowOffset();
				location.setY(location.getYf() - fontHeight);
			}
			else if(rowOffset < label.getNumberOfRows() 
					- numberOfLines &&
					locationInContainer > (numberOfLines - 1)*fontHeight + 
					fontHeight / 2)
			{
				// Scroll down
				rowOffset++;
				moveToRowOffset();
				location.setY(location.getYf() + fontHeight);
			}
			setCursorIndexFromPoint(location);
			handled = true;
		}
		else
		{
			handled = false;
		}

		return handled;
	}
	
	public boolean touchMove(TouchEvent.Touch touch, TouchEvent touchEvent)
	{
		boolean handled;
		
		if(super.touchMove(touch, touchEvent))
		{
			// We want to work in floating point to get the most accurate
			// conversion of the point from the touch.
			Point location = touch.getLocationInView(label, tempPoint);
			
			setCursorIndexFromPoint(location);
			
			handled = true;
		}
		else
		{
			handled = false;
		}

		return handled;
	}

	public boolean trackballMove(TrackballEvent event)
	{
		int dx = event.getDX();
		
		// The return value is true only if the cursor moved.
		boolean changeSelection = false;
		if(dx > 0)
		{
			cursorIndex++;
			if(cursorIndex > textBuffer.length())
			{
				cursorIndex = textBuffer.length();
			}
			else
			{
				changeSelection = true;
			}
		}
		else if(dx < 0)
		{
			cursorIndex--;
			if(cursorIndex < 0)
			{
				cursorIndex = 0;
			}
			else
			{
				changeSelection = true;
			}
		}
		else
		{
			int dy = event.getDY();
			int row = label.getRowForIndex(cursorIndex);
			
			// The cursor sprite's top-left is taken as the cursor's point on its row.
			tempPoint.set(cursorSprite.getXf(), cursorSprite.getYf());
			if(dy < 0)
			{
				if(row > 0)
				{
					// Half a row up lands inside the previous row.
					tempPoint.y -= (label.getFont().getHeight() / 2);
					cursorIndex = label.getIndexForPoint(tempPoint);
					changeSelection = true;
				}
			}
			else if(dy > 0)
			{
				if(row < label.getNumberOfRows() - 1)
				{
					// One and a half rows down lands in the middle of the next row.
					tempPoint.y += label.getFont().getHeight() * 1.5;
					cursorIndex = label.getIndexForPoint(tempPoint);
					changeSelection = true;
				}
			}
		}
		
		if(changeSelection)
		{
			needToPlaceCursor = true;
		}

		return changeSelection;
	}
}
