package com.talvovia.keypad;

/**
 * One cell of a keypad page: the key code, the key colour and, for a library key (code 65623),
 * the name of the library entry it inserts and the label drawn on it.
 */
public class KeyCell {
	/** Key code: 0 an empty cell, a code point, or a special code (65537...). Bit 31 marks a disabled key. */
	public int code;
	/** ARGB colour of the key. */
	public int color;
	/** Name of the library entry that a library key inserts. */
	public String text;
	/** Text drawn on a library key. */
	public String label;

	/**
	 * An empty cell: code 0, colour 0, no text or label.
	 */
	public KeyCell() {
	}

	/**
	 * For keys that insert no library entry. text and label stay null.
	 */
	public KeyCell(int code, int color) {
		this.code = code;
		this.color = color;
	}

	public KeyCell(int code, int color, String text, String label) {
		this.code = code;
		this.color = color;
		this.text = text;
		this.label = label;
	}
}
