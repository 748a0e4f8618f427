package com.welronix.ui.control;

import com.welronix.system.AnchorAlignment;
import com.welronix.system.Image;
import com.welronix.system.StringFetcher;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.node.ExpandingImageView;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Insets;
import com.welronix.util.IntVector;
import com.welronix.util.Point;
import com.welronix.util.Rect;

/**
 * Simple class for showing dialog boxes to a user.
 * 
 * @see View
 */
public class DialogView extends View implements Button.Listener, ScrollView.Listener {

	/**
	 * ID for an OK button
	 */
	public static final int BUTTON_OK = 1;

	/**
	 * ID for a Yes button
	 */
	public static final int BUTTON_YES = 2;

	/**
	 * ID for a No button
	 */
	public static final int BUTTON_NO = 4;

	/**
	 * ID for a Cancel button
	 */
	public static final int BUTTON_CANCEL = 8;

	/**
	 * Flag indicating that the alert has only an OK button
	 */
	public static final int BUTTONS_OK = BUTTON_OK;

	/**
	 * Flag indicating that the alert has a Yes button and a No button
	 */
	public static final int BUTTONS_YES_NO = (BUTTON_YES | BUTTON_NO);

	/**
	 * Flag indicating that the alert has an OK button and a Cancel button
	 */
	public static final int BUTTONS_OK_CANCEL = (BUTTON_OK | BUTTON_CANCEL);

	/**
	 * Flag indicating that the alert has a Yes button, a No button, and a
	 * Cancel button
	 */
	public static final int BUTTONS_YES_NO_CANCEL = (BUTTON_YES | BUTTON_NO | BUTTON_CANCEL);

	private static final float DEFAULT_WIDTH_PERCENT = 0.85f;
	private static final float DEFAULT_HEIGHT_PERCENT = 0.85f;
	private static final float MAX_TOUCHSCREEN_PERCENTAGE = 1.0f;

	public static final int RESPONSE_DISMISSED = -2;

	/**
	 * This is the response when an alert is canceled by a press of the escape
	 * button
	 */
	public static final int RESPONSE_ESCAPE = -1;

	private static StringFetcher dialogStringFetcher = null;

	/**
	 * Background view of the alert, created when the layout properties
	 * provide a background image. The image is stretched or tiled as needed
	 * to lie behind the content of the alert.
	 */
	private ExpandingImageView background;

	/** Maximum dialog height when text is entered without a physical keyboard */
	private int maxHeightTouchScreenInput;

	/** The message shown with the alert */
	private String message;

	/** The text field, if this alert shows one */
	private TextField inputBox;

	/** The Label used to show the message of the dialog */
	private Label messageLabel;

	/** The buttons of the alert */
	private Button[] dialogButtons;

	/** The index of the currently selected button in the alert */
	private int responseIndex = Integer.MIN_VALUE;

	/** ScrollView */
	private ScrollView scrollView;

	/** Container for scroll view */
	private View scrollContainer;

	private Sprite scrollUpIndicator;
	private Sprite scrollDownIndicator;

	/**
	 * Initialize a new alert with the given message and buttons
	 * 
	 * @param message
	 *            The message shown in the alert
	 * @param buttons
	 *            A flag indicating which buttons to add to the alert
	 * 
	 * @see #BUTTON_OK
	 * @see #BUTTON_YES
	 * @see #BUTTON_NO
	 * @see #BUTTON_CANCEL
	 */
	public DialogView(String theMessage, int buttons) {
		this(theMessage, buttons, null, false);
	}

	/**
	 * Initialize a new alert with the given message, buttons, and initial input
	 * text.
	 * 
	 * @param message
	 *            The message shown in the alert
	 * @param buttons
	 *            A flag indicating which buttons to add to the alert
	 * @param initialText
	 *            The text initially show in the text field (or <code>null</code>
	 *            if the alert shouldn't have a text field) Setting this to ""
	 *            will also add the text field to the alert
	 * @param hideInput
	 *            If true, input is hidden with asterisks
	 * 
	 * @see #BUTTON_OK
	 * @see #BUTTON_YES
	 * @see #BUTTON_NO
	 * @see #BUTTON_CANCEL
	 * @see TextField
	 */
	public DialogView(String theMessage, int buttons, String initialText, boolean hideInput) {
		this(theMessage, createButtons(buttons), initialText, hideInput);
	}

	/**
	 * Initialize a new alert with only one button, given by the string
	 * buttonTitle
	 * 
	 * @param message
	 *            The message shown in the alert
	 * @param buttonTitle
	 *            The title for the button
	 */
	public DialogView(String message, String buttonTitle) {
		this(message, new String[] { buttonTitle });
	}

	/**
	 * Shared implementation of the public constructors
	 */
	private DialogView(String theMessage, Button[] theDialogButtons, String initialText, boolean hideInput) {
		scrollContainer = new View();
		addChild(scrollContainer);
		scrollView = new ScrollView();
		scrollContainer.addChild(scrollView);

		message = theMessage;
		// A null or empty message creates no label, and setAlignmentForMessageText then has no
		// label to act on.
		if (theMessage != null && theMessage.length() > 0) {
			messageLabel = new Label(theMessage);
			messageLabel.setWraps(true);
			messageLabel.setAlignment(34);
			scrollView.addChild(messageLabel);
		}

		// A non-null initialText, even "", is what creates the text field; getResponseString
		// returns "" without it.
		if (initialText != null) {
			inputBox = new TextField(initialText);
			inputBox.setHideInput(hideInput);
			inputBox.setNumberOfLines(2);
			scrollView.addChild(inputBox);
		}

		dialogButtons = theDialogButtons;
		for (int b = 0; b < dialogButtons.length; b++) {
			Button button = dialogButtons[b];
			button.addListener(this);
			scrollView.addChild(button);
		}
		setFocusable(true);
		// setupNode needs scrollContainer, scrollView and every child built above to exist, so it
		// runs last.
		setupNode();
	}

	public DialogView(String message, String[] buttonTitles) {
		this(message, buttonTitles, null, false);
	}

	public DialogView(String message, String[] buttonTitles, String initialText, boolean hideInput) {
		this(message, createButtons(buttonTitles), initialText, hideInput);
	}

	/**
	 * Displays an alert dialog box with a button titled "OK" and returns
	 * immediately rather than waiting for the dialog box to be dismissed. See
	 * {@link #showModal()}.
	 * 
	 * @param message
	 *            the dialog box's message
	 */
	public static DialogView alert(String message) {
		return new DialogView(message, BUTTON_OK).show();
	}

	/**
	 * Displays an alert dialog box with a button using the given title and
	 * returns immediately rather than waiting for the dialog box to be
	 * dismissed. See {@link #showModal()}.
	 * 
	 * @param message
	 *            the dialog box's message
	 * @param buttonTitle
	 *            the title of the OK button
	 */
	public static DialogView alert(String message, String buttonTitle) {
		return new DialogView(message, buttonTitle).show();
	}

	/**
	 * Displays an alert dialog box with a button titled "OK" and returns when
	 * the {@link DialogView} is dismissed. See {@link #show()}.
	 * 
	 * @param message
	 *            the dialog box's message
	 */
	public static DialogView alertModal(String message) {
		return new DialogView(message, BUTTON_OK).showModal();
	}

	/**
	 * Displays an alert dialog box with a button using the given title and
	 * returns when the {@link DialogView} is dismissed. See {@link #show()}.
	 * 
	 * @param message
	 *            the dialog box's message
	 * @param buttonTitle
	 *            the title of the OK button
	 */
	public static DialogView alertModal(String message, String buttonTitle) {
		return new DialogView(message, buttonTitle).showModal();
	}

	/**
	 * Displays an alert and waits for it to be dismissed, then returns the ID
	 * of the button pressed or RESPONSE_ESCAPE if the escape key was used to
	 * dismiss the alert.
	 * 
	 * @param message
	 *            the dialog box's message
	 * @see #RESPONSE_ESCAPE
	 */
	public static int ask(String message, int buttons) {
		// The result is the ID of the pressed button, e.g. BUTTON_NO (4) for BUTTONS_YES_NO, or a
		// negative RESPONSE_ value.
		return new DialogView(message, buttons).showModal().responseIndex;
	}

	/**
	 * Displays an alert and waits for it to be dismissed, then returns the
	 * index of the button pressed or RESPONSE_ESCAPE if the escape key was
	 * used to dismiss the alert.
	 * 
	 * @param message
	 *            the dialog box's message
	 * @see #RESPONSE_ESCAPE
	 */
	public static int ask(String message, String[] buttonTitles) {
		return new DialogView(message, buttonTitles).showModal().responseIndex;
	}

	private static Button createButton(int buttonID) {
		return createButton(titleForButtonId(buttonID), buttonID);
	}

	private static Button createButton(String title, int buttonID) {
		Button button = new Button(title, "ui.DialogView.Button");
		button.tag = buttonID;
		return button;
	}

	private static Button[] createButtons(int buttons) {
		switch (buttons) {
		case BUTTONS_OK:
			return new Button[] { createButton(BUTTON_OK), };

		case BUTTONS_YES_NO:
			return new Button[] {

			createButton(BUTTON_YES), createButton(BUTTON_NO), };

		case BUTTONS_OK_CANCEL:
			return new Button[] {

			createButton(BUTTON_OK), createButton(BUTTON_CANCEL), };

		case BUTTONS_YES_NO_CANCEL:
			return new Button[] {

			createButton(BUTTON_YES), createButton(BUTTON_NO), createButton(BUTTON_CANCEL), };

		// Only the four BUTTONS_ combinations are recognised. Any other value, including a single
		// BUTTON_YES, BUTTON_NO or BUTTON_CANCEL, gives a dialog with no buttons.
		default:
			return new Button[] {};
		}
	}

	private static Button[] createButtons(String[] buttonTitles) {
		Button[] buttons = new Button[buttonTitles.length];
		for (int i = 0; i < buttonTitles.length; i++) {

			// The tag is the position in the array, so responseIndex for these dialogs is a
			// 0-based index rather than one of the BUTTON_ IDs.
			buttons[i] = createButton(buttonTitles[i], i);
		}
		return buttons;
	}

	/**
	 * Removes the dialog view from the scene drawing it and signals threads
	 * waiting for user input that the alert has completed.
	 */
	private void hideDialog() {

		Director.removeOverlayView(this);

		// For a modal dialog, stopping the input handler thread is what lets showModal return.
		// showModal restores the scene status itself after that.
		if (runningInputThread) {
			Director.stopRunningInputHandlerThread();

		} else {
			Director.setMainAndOverlaySceneStatus(true, false, false, false);
		}
	}

	public static String input(String prompt) {
		return input(prompt, null);
	}

	public static String input(String prompt, int maxLength) {
		return input(prompt, null, maxLength);
	}

	public static String input(String prompt, String defaultValue) {
		return input(prompt, defaultValue, -1);
	}

	public static String input(String prompt, String defaultText, int maxLength) {
		return input(prompt, defaultText, maxLength, false);
	}

	public static String input(String prompt, String defaultText, int maxLength, String okText, String cancelText) {
		return input(prompt, defaultText, maxLength, okText, cancelText, false);
	}

	private static String input(String prompt, String defaultText, int maxLength, String okText, String cancelText,
			boolean hideInput) {
		// Turning null into "" guarantees the dialog gets a text field.
		if (defaultText == null)
			defaultText = "";
		DialogView v = new DialogView(prompt, new String[] { okText, cancelText }, defaultText, hideInput);
		v.setMaxInputLength(maxLength);
		v.showModal();
		// Buttons built from titles carry their array index as tag, so OK is 0 and Cancel is 1.
		// Anything else, including escape or dismiss, yields null.
		return (v.getResponseIndex() == 0 ? v.getResponseString() : null);
	}

	private static String input(String prompt, String defaultText, int maxLength, boolean hideInput) {
		if (defaultText == null)
			defaultText = "";
		DialogView v = new DialogView(prompt, BUTTONS_OK_CANCEL, defaultText, hideInput);
		v.setMaxInputLength(maxLength);
		v.showModal();
		// Buttons built from ID flags carry their ID as tag, so OK reads back as BUTTON_OK (1),
		// not index 0. Cancel, escape and dismiss all yield null.
		return (v.getResponseIndex() == BUTTON_OK ? v.getResponseString() : null);
	}

	public static String input(String prompt, String okText, String cancelText) {
		return input(prompt, null, okText, cancelText);
	}

	public static String input(String prompt, String defaultText, String okText, String cancelText) {
		return input(prompt, defaultText, -1, okText, cancelText);
	}

	public static String inputPassword(String prompt) {
		return inputPassword(prompt, -1);
	}

	public static String inputPassword(String prompt, int maxLength) {
		return input(prompt, null, maxLength, true);
	}

	public static String inputPassword(String prompt, int maxLength, String okText, String cancelText) {
		return input(prompt, null, maxLength, okText, cancelText, true);

	}

	public static String inputPassword(String prompt, String okText, String cancelText) {
		return inputPassword(prompt, -1, okText, cancelText);

	}

	private int layoutButtons(int columnWidth, int maxWidth, IntVector rows, int minimumButtonWidth) {

		layoutRowsForButtons(columnWidth, maxWidth, rows);
		int numButtonRows = rows.size();

		if (numButtonRows == 1) {
			// If there is only one row, just center them as best as possible
			int totalWidth = 0;
			for (int i = 0; i < dialogButtons.length; i++) {
				totalWidth += dialogButtons[i].getWidth();
			}
			// Each gap between buttons is columnWidth; e.g. widths 60, 80, 60 with columnWidth 3
			// give 200 + 2 * 3 = 206.
			totalWidth += columnWidth * (dialogButtons.length - 1);
			return totalWidth;
		} else {
			// Buttons should be at least as wide as the biggest button width
			for (int i = 0; i < dialogButtons.length; i++) {
				int buttonWidth = dialogButtons[i].getWidth();
				// minimumButtonWidth starts as the label width, so a multi-row button area is
				// never narrower than the message or than its widest button.
				if (buttonWidth > minimumButtonWidth) {
					minimumButtonWidth = buttonWidth;
				}
			}
			int containerWidth = (minimumButtonWidth + maxWidth) / 2;
			int maxContainerWidth = maxWidth;
			int minContainerWidth = minimumButtonWidth;

			// Try to find the largest container width that results in the
			// buttons fitting into the same number of rows
			while (minContainerWidth < maxContainerWidth) {
				containerWidth = (minContainerWidth + maxContainerWidth) / 2;
				layoutRowsForButtons(columnWidth, containerWidth, rows);
				if (rows.size() > numButtonRows) {
					minContainerWidth = containerWidth + 1;
				} else {
					maxContainerWidth = containerWidth - 1;
				}
			}
			return containerWidth;
		}

	}

	// Fills rows with the end index (exclusive) of each row of buttons
	private void layoutRowsForButtons(int columnWidth, int maxRowWidth, IntVector rows) {
		rows.removeAllElements();
		float rowWidth = 0;
		for (int i = 0; i < dialogButtons.length; i++) {
			int buttonWidth = dialogButtons[i].getWidth();
			// rowWidth includes a trailing columnWidth after each button. E.g. widths 100, 100,
			// 100, gap 3, max 210: 103, then 206, then 306 > 210, so rows becomes [2, 3].
			if (rowWidth + buttonWidth > maxRowWidth) {
				// A first button wider than maxRowWidth stays on the first row instead of leaving
				// an empty row before it.
				if (i > 0) {
					rows.addElement(i);
				}
				rowWidth = buttonWidth + columnWidth;
			} else {
				rowWidth += buttonWidth + columnWidth;
			}

		}
		// The last entry is always dialogButtons.length, so rows is never empty and its final
		// element closes the last row.
		rows.addElement(dialogButtons.length);
	}

	private int placeButtons(int top, int rowHeight, int columnWidth, int totalWidth, IntVector rows) {
		int numBlocks = rows.size();
		for (int i = 0; i < numBlocks; i++) {
			int start;
			if (i == 0) {
				start = 0;
			} else {
				start = rows.elementAt(i - 1).intValue();
			}
			int end = rows.elementAt(i).intValue();
			int maxHeight = 0;
			int totalButtonWidth = 0;
			for (int j = start; j < end; j++) {
				Button button = dialogButtons[j];
				totalButtonWidth += button.getWidth();
				int height = button.getHeight();
				if (maxHeight < height) {
					maxHeight = height;
				}
			}
			int numButtons = end - start;
			// Spreads the row so the first button starts at 0 and the last ends at totalWidth;
			// e.g. 206 wide with buttons 60 and 80 gives a gap of 66. The float division means a
			// one-button row gives an infinite or NaN gap instead of throwing, and that gap is
			// only added after the button is placed.
			float padding = (totalWidth - totalButtonWidth) / ((float) numButtons - 1);
			float x = 0;
			if (numButtons == 1) {
				// A single button in a row is centered instead of spread.
				x = (totalWidth - totalButtonWidth) / 2;
			}
			for (int j = start; j < end; j++) {
				Button button = dialogButtons[j];

				int height = button.getHeight();
				int y = top;
				if (height != maxHeight) {
					// Shorter buttons are centered vertically within the tallest button of their
					// row.
					y += (maxHeight - height) / 2;
				}
				button.setPosition((int) x, y);
				x += button.getWidth() + padding;

				// Adjust the focus of the buttons as needed
				if (j > start) {
					button.setNextFocusOverride(-1, 0, dialogButtons[j - 1]);
				} else {
					button.setNextFocusOverride(-1, 0, dialogButtons[end - 1]);
				}

				if (j < end - 1) {
					button.setNextFocusOverride(1, 0, dialogButtons[j + 1]);
				} else {
					button.setNextFocusOverride(1, 0, dialogButtons[start]);
				}

			}
			// The returned top includes rowHeight after the final row; setupNode strips it.
			top += maxHeight + rowHeight;
		}
		return top;
	}

	public static void setStringFetcher(StringFetcher f) {
		dialogStringFetcher = f;
	}

	/**
	 * Causes the appropriate layout to be done so that the DialogView is laid
	 * out as appropriate on the screen
	 */
	private void setupNode() {

		// Default width is a fraction of the screen width
		int defaultWidth = (int) (Director.screenSize.width * DEFAULT_WIDTH_PERCENT);

		LayoutDictionary layout = Layout.getDefaultProperties().getChildDictionary("ui.DialogView", true);

		int columnWidth = 3;

		// Gap between buttons in a row; defaults to 3 when the layout has no minButtonPadding.
		columnWidth = layout.getInt("minButtonPadding", columnWidth);

		LayoutDictionary bg = layout.getDictionary("background", true);
		Image backgroundImage = bg.getImage("image");
		Insets insets = bg.getInsets("insets", Insets.INSETS_ZERO);
		// Content insets default to the background's stretch insets.
		Insets contentInsets = layout.getInsets("contentInsets", insets);
		Insets clipInsets = layout.getInsets("clipInsets", null);
		int rowHeight = layout.getInt("rowPadding", 3);
		maxHeightTouchScreenInput = layout.getInt("maxHeightTouchScreenInput", 130);

		if (backgroundImage == null) {
			if (background != null) {
				background.removeFromParent();
				background = null;
			}
		} else {
			if (background == null) {
				background = new ExpandingImageView();
				// Index 0 keeps the background behind the scroll container. setupNode runs again
				// on every layout(), so the existing view is reused.
				insertChild(background, 0);
			}
			background.setFillMode(bg.getBoolean("tile") ? 1 : 0);
			background.setImage(backgroundImage);
			background.setStaticEdgeInsets(insets);
		}
		scrollContainer.setPosition(contentInsets.getLeft(), contentInsets.getTop());

		// Layout the text of the dialog
		int y = 0;
		int labelWidth = 0;
		int elementWidth = defaultWidth - contentInsets.getLeft() - contentInsets.getRight();
		if (messageLabel != null) {
			messageLabel.setFont(layout.getFont("font", messageLabel.getFont()));
			messageLabel.setWidth(elementWidth);
			messageLabel.sizeToFit();
			// Wrap at the full element width first, then shrink to the widest text line so the
			// dialog can narrow to fit short messages.
			messageLabel.setWidth(messageLabel.getTextWidth());
			messageLabel.setX((elementWidth - messageLabel.getWidth()) / 2);

			labelWidth = messageLabel.getWidth();
			y += messageLabel.getHeight() + rowHeight;
		}

		// If there is a text field, it comes next in the layout
		if (inputBox != null) {
			inputBox.setWidth(elementWidth);
			inputBox.setPosition(0, y);
			y += inputBox.getHeight() + rowHeight;
		}

		// Layout the buttons for the Dialog
		int buttonAreaWidth = 0;
		IntVector rows = null;
		if (dialogButtons != null && dialogButtons.length > 0) {
			rows = new IntVector();
			// The label width is passed as the minimum button width.
			buttonAreaWidth = layoutButtons(columnWidth, elementWidth, rows, labelWidth);
		}

		int finalElementWidth = Math.max(buttonAreaWidth, labelWidth);

		// Resize the dialog if the text on the dialog was not as wide as the
		// maximum width
		int finalWidth = contentInsets.getLeft() + contentInsets.getRight() + finalElementWidth;
		// Content narrower than the default width shrinks the dialog and re-centers the label
		// within the narrower area; otherwise the width is capped at the default.
		if (finalWidth < defaultWidth) {
			// Center the label if needed
			if (messageLabel != null) {
				messageLabel.setX((finalElementWidth - labelWidth) / 2);
			}
			if (inputBox != null) {
				inputBox.setWidth(finalElementWidth);
			}
		} else {
			finalWidth = defaultWidth;
		}

		// Layout the buttons as they are the last part in the Dialog
		if (dialogButtons != null && dialogButtons.length > 0) {
			y = placeButtons(y, rowHeight, columnWidth, finalElementWidth, rows);
		}

		// Clean up the final y position after the last row
		if (y >= rowHeight) {
			y -= rowHeight;
		}

		// Resize the dialog vertically
		int screenHeight = Director.screenSize.height;
		int finalHeight = screenHeight;
		// Entering text without a physical keyboard caps the dialog at maxHeightTouchScreenInput
		// (default 130). The dialog is also centered within that height rather than the screen,
		// e.g. 100 high gives y = 15.
		if (inputBox != null && !Director.hasPhysicalKeyboard()) {
			finalHeight = maxHeightTouchScreenInput;
			screenHeight = (int) (maxHeightTouchScreenInput * MAX_TOUCHSCREEN_PERCENTAGE);
		} else {
			// Otherwise the cap is 85% of the screen height.
			finalHeight = (int) (finalHeight * DEFAULT_HEIGHT_PERCENT);
		}
		int totalElementsHeight = y + contentInsets.getBottom() + contentInsets.getTop();
		// The dialog is only as tall as its content, up to the cap; content beyond the cap
		// scrolls.
		finalHeight = Math.min(totalElementsHeight, finalHeight);
		setSize(finalWidth, finalHeight);
		// scrollContainer is the clipped viewport inside the content insets; scrollView sizes
		// itself to the full content below.
		scrollContainer.setSize(finalElementWidth, finalHeight - contentInsets.getBottom() - contentInsets.getTop());
		scrollContainer.setClippingEnabled(true);
		if (clipInsets != null) {
			// The clip starts as the container's whole area and is then shrunk by clipInsets.
			scrollContainer.setClipRectFillParent();
			Rect newClip = scrollContainer.getClipRect();
			newClip.inset(clipInsets);
			scrollContainer.setClipRect(newClip);
		}
		scrollView.sizeToFit();
		scrollView.setWidth(finalElementWidth);

		scrollView.addListener(this);

		if (background != null) {
			background.setSize(finalWidth, finalHeight);
		}

		// Scroll indicators are only added when the content is taller than the dialog.
		if (finalHeight < totalElementsHeight) {
			// Need to add up/down indicators and support scrolling
			LayoutDictionary up = layout.getDictionary("scrollUpIndicator", true);
			LayoutDictionary down = layout.getDictionary("scrollDownIndicator", true);
			Image upImage = up.getImage("image");
			Image downImage = down.getImage("image");
			Point indicatorPoint = new Point.Int(0, 0);
			if (upImage != null) {
				if (scrollUpIndicator != null) {
					scrollUpIndicator.removeFromParent();
				}
				scrollUpIndicator = new Sprite(upImage);
				AnchorAlignment.align(upImage.getWidth(), upImage.getHeight(), finalWidth, finalHeight,
						up.getAlignment("alignment", 1), indicatorPoint);
				indicatorPoint.offset(up.getPoint("offset", Point.POINT_ZERO));
				scrollUpIndicator.setPosition(indicatorPoint);
				addChild(scrollUpIndicator);
				// The view starts scrolled to the top, so the up indicator starts hidden; the down
				// indicator starts visible.
				scrollUpIndicator.setVisible(false);
			} else if (scrollUpIndicator != null) {
				scrollUpIndicator.removeFromParent();
				scrollUpIndicator = null;
			}

			if (downImage != null) {
				if (scrollDownIndicator != null) {
					scrollDownIndicator.removeFromParent();
				}
				scrollDownIndicator = new Sprite(downImage);
				AnchorAlignment.align(downImage.getWidth(), downImage.getHeight(), finalWidth, finalHeight,
						down.getAlignment("alignment", 17), indicatorPoint);
				indicatorPoint.offset(down.getPoint("offset", Point.POINT_ZERO));
				scrollDownIndicator.setPosition(indicatorPoint);
				addChild(scrollDownIndicator);
			} else if (scrollDownIndicator != null) {
				scrollDownIndicator.removeFromParent();
				scrollDownIndicator = null;
			}
		}

		// Position the final alert
		setPosition((Director.screenSize.width - finalWidth) / 2,
				(screenHeight - finalHeight) / 2);

	}

	private boolean runningInputThread;

	/**
	 * Adds the dialog view as an overlay using the {@link Director} class and
	 * gives focus to the text field, if there is one, or to the dialog itself.
	 * 
	 * @see View
	 * @see Director
	 */
	private void showDialog() {
		Director.addOverlayView(this);
		// A text field takes focus so typing goes to it; otherwise the dialog takes focus so it
		// receives key events such as escape.
		if (inputBox != null)
			getScene().setFocusedView(inputBox);
		else
			getScene().setFocusedView(this);
	}

	private static String titleForButtonId(int buttonID) {
		String title = null;
		// An unknown ID leaves the title null.
		switch (buttonID) {
		case BUTTON_OK:
			title = "OK";
			break;
		case BUTTON_YES:
			title = "Yes";
			break;
		case BUTTON_NO:
			title = "No";
			break;
		case BUTTON_CANCEL:
			title = "Cancel";
			break;
		}
		// Titles are resolved when buttons are created, so setStringFetcher must be called before
		// the dialog is constructed. The English title is the lookup key and stays as the title
		// when the fetcher returns null.
		if (dialogStringFetcher != null) {
			String localized = dialogStringFetcher.getString(title);
			if (localized != null) {
				title = localized;
			}
		}
		return title;
	}

	@Override
	public void buttonClicked(Button button) {
		// The tag is a BUTTON_ ID or an array index, depending on which constructor built the
		// buttons.
		responseIndex = button.tag;
		hideDialog();

	}

	private boolean canDismissWithEscape = true;

	public boolean canDismissWithEscape() {
		return canDismissWithEscape;
	}

	public void dismiss() {
		// Lets callers tell a programmatic close apart from escape (-1) and from a button press.
		responseIndex = RESPONSE_DISMISSED;
		hideDialog();
	}

	/**
	 * Handles an escape press by hiding the alert and setting the response
	 * index to RESPONSE_ESCAPE, if the alert can be dismissed with escape.
	 * Returns true when the escape press was handled this way; override this
	 * method to handle the escape event in your own way.
	 * 
	 * @see #RESPONSE_ESCAPE
	 */
	@Override
	public boolean escapePressed(KeyEvent event) {
		if (canDismissWithEscape) {
			responseIndex = RESPONSE_ESCAPE;
			hideDialog();
			return true;
		}
		return false;
	}

	/**
	 * Gets the maximum length of input set in the dialog where a text field
	 * has been set up
	 * 
	 * @return The maximum length of input allowed for the text field, or -1 if
	 *         the dialog doesn't have a text field
	 * @see #setMaxInputLength(int)
	 */
	public int getMaxInputLength() {
		// -1 is returned only when there is no text field.
		return (inputBox != null ? inputBox.getMaxLength() : -1);
	}

	/**
	 * Retrieves the message set during initialization of the alert
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Gets the index of the responded button that caused the hiding of the
	 * alert.
	 * 
	 * @return The index of the responded button; RESPONSE_ESCAPE if the escape
	 *         button was used to dismiss the alert; RESPONSE_DISMISSED if the
	 *         alert was dismissed with {@link #dismiss()}; Integer.MIN_VALUE if
	 *         there has been no response yet
	 */
	public int getResponseIndex() {
		return responseIndex;
	}

	/**
	 * Gets the string responded from the text field if one was set up.
	 * 
	 * @return The responded string, or "" if the dialog didn't have a text
	 *         field.
	 */
	public String getResponseString() {
		return (inputBox == null ? "" : inputBox.getText());
	}

	@Override
	protected void layout() {
		super.layout();
		// Redoes the whole size and position calculation on each layout pass, so the dialog
		// follows screen size changes.
		setupNode();
	}

	/**
	 * This sets the alignment of the text in the message of the dialog. A Label
	 * is used to display the message, so see the Label docs for examples.
	 * 
	 * @see Label
	 */
	public void setAlignmentForMessageText(int alignment) {
		messageLabel.setAlignment(alignment);
	}

	/**
	 * This sets whether or not the user can dismiss the alert with the escape
	 * key.
	 */
	public void setCanDismissWithEscape(boolean canDismissWithEscape) {
		this.canDismissWithEscape = canDismissWithEscape;
	}

	/**
	 * Sets the maximum length of input in the dialog where a text field has
	 * been set up. If there is no text field, the maxLength is thrown away.
	 * 
	 * @param maxLength
	 *            The maximum length allowed for the text field
	 * @see #getMaxInputLength()
	 */
	public void setMaxInputLength(int maxLength) {
		if (inputBox != null) {
			inputBox.setMaxLength(maxLength);
		}
	}

	@Override
	public void setScrollLocation(ScrollController controller, float x, float y) {
		if (scrollUpIndicator != null) {
			scrollUpIndicator.setVisible(y > 0);
		}
		if (scrollDownIndicator != null) {
			scrollDownIndicator.setVisible(y < controller.getPageCountY());
		}
	}

	/**
	 * Displays the alert on the screen using Director, but returns immediately
	 * rather than waiting for the alert to return, and returns the receiver for
	 * convenience
	 * 
	 * @return this object
	 * @see #showModal()
	 */
	public DialogView show() {
		showDialog();
		Director.setMainAndOverlaySceneStatus(false, true, true, true);
		return this;
	}

	/**
	 * Displays the alert on the screen and does not return until the user has
	 * chosen something in the alert, and returns the receiver for convenience.
	 * 
	 * @see #show()
	 */
	public DialogView showModal() {
		showDialog();
		Director.setMainAndOverlaySceneStatus(false, false, true, true);
		// Must be set before the thread starts, so that hideDialog, called from a button or escape
		// during the loop, takes the stop-thread path.
		runningInputThread = true;
		// Blocks here until hideDialog stops the input handler thread.
		Director.startRunningInputHandlerThread(); // this returns when dialog is
													// hidden
		Director.setMainAndOverlaySceneStatus(true, true, false, false);
		return this;
	}

	@Override
	public boolean touchDown(TouchEvent.Touch touch, TouchEvent event) {
		// Every touch on the dialog moves focus to it and is reported as handled.
		getScene().setFocusedView(this);
		return true;
	}
}
