package com.talvovia.view;

/**
 * An element that opens or closes a group in its row (brackets, log, integral and its d), and
 * that stretches to the height of the items in the group.
 */
public interface ArgItem {
	/**
	 * 0 round bracket, log or labelled function; 1 braces; 2 floor; 3 ceiling; 4 absolute value;
	 * 6 integral and its d.
	 */
	int getKind();

	/**
	 * Whether this item opens a group.
	 */
	boolean isOpening();

	/**
	 * Whether this is an absolute value bar that opens a pair.
	 */
	boolean isOpen();

	/**
	 * Stretches the item to the group's height and ascent.
	 */
	void setSize(int size, int ascent);

	/**
	 * Returns a closing item to its text size before its row is measured again.
	 */
	void resetSize();
}
