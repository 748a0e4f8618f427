package com.welronix.ui.event;

import com.welronix.ui.View;

/**
 * A key press, as a character: '\n' is Enter, '\u0004' Back, '\u0095' Menu and '\u007F' Delete.
 */
public class KeyEvent extends Event {
	private final char character, altedChar;

	/**
	 * @param altedChar the character the key gives with Alt held
	 */
	public KeyEvent(char character, char altedChar, long time) {
		super(time);
		this.character = character;
		this.altedChar = altedChar;
	}

	public char getCharacter() {
		return character;
	}

	public char getAltedChar() {
		return altedChar;
	}

	public boolean dispatch(View view) {
		return view.keyEvent(this);
	}
}
