package com.talvovia.filechooser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Helpers for the app's XML files: escaping text for writing, and reading elements with a pull
 * parser.
 */
public final class XmlUtil {
	private XmlUtil() {
	}

	/**
	 * Escapes &amp; &lt; &gt; " and ' for use in element text or attribute values; null gives "".
	 */
	public static String escape(String text) {
		if (text == null)
			return "";
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			// Escaping both quote kinds lets the result go in attributes quoted either way.
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Called on the start tag of the element; returns its text ("" when empty) and leaves the
	 * parser on the element's end tag.
	 */
	public static String readText(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, tag);
		String result = "";
		// An empty element goes straight to its end tag and gives "". A child element in place of
		// text makes the end-tag check throw.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		parser.require(XmlPullParser.END_TAG, null, tag);
		return result;
	}

	/**
	 * Called on a start tag; skips the whole element and leaves the parser on its end tag.
	 */
	public static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, null);
		// Counts nesting from the start tag and stops when the matching end tag brings it back to
		// 0.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
}
