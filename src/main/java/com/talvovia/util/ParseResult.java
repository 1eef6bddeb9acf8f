package com.talvovia.util;

/**
 * A mutable pair of values that a parse or a tree walk hands back and updates as it goes: the
 * parsers return the end index and the view built, a walk carries an offset and a found flag.
 */
public class ParseResult {
	/**
	 * Untyped: the reader casts each value back to what the writer stored, such as an Integer end
	 * index.
	 */
	public Object first;
	public Object second;

	public ParseResult(Object first, Object second) {
		this.first = first;
		this.second = second;
	}
}
