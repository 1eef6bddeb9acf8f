package com.talvovia.view;

/**
 * One line of a MathRow: its width, height and ascent, and the index of the first child after it.
 */
final class LineInfo {
	final int width;
	final int height;
	final int ascent;
	/**
	 * Exclusive: the next line starts at this child. Five children on lines [0,3) and [3,5) give
	 * endIndex 3 and then 5.
	 */
	final int endIndex;

	LineInfo(int width, int height, int ascent, int endIndex) {
		this.width = width;
		this.height = height;
		this.ascent = ascent;
		this.endIndex = endIndex;
	}
}
