/*
 * Rewrites a coded formula into display text in one pass. toDisplay loads the function codes and
 * hands the whole string to appendDisplay, which copies characters, swaps a few operators for
 * display symbols and passes each '@' to appendFunction. appendFunction looks the name up in
 * LegacyFormulaParser.functionCodes and writes a marker or a name with an open parenthesis. It
 * calls appendDisplay back for each argument, passing the character that ends that argument. The
 * static closeNeeded flag, shared by every call, tells the caller that a parenthesis was left
 * open.
 */
package com.talvovia.builder;

import java.util.Locale;

/**
 * <B>Converts coded formulas to a simple 1-level display</B>
 *
 */
public class DisplayConverter 
{

	/* -------------------- PUBLICS --------------------*/
	/**
	 * Converts a coded formula to its display format.
	 */
	public static String toDisplay(String talvoviaCoded) 
	{
		// Function codes must be loaded before appendFunction looks a name up in
		// LegacyFormulaParser.functionCodes.
		LegacyFormulaParser.initFunctionCodes();
		StringBuffer buffer = new StringBuffer();
		// A space as terminator never equals ',' or ')', so the top level runs to the end of the
		// string or to the first backquote.
		appendDisplay(talvoviaCoded, 0, ' ', buffer);
		return buffer.toString();
	}

	/* ---------- PRIVATES ---------- */
	// Set by appendFunction when the function leaves an opening parenthesis to be closed later.
	private static Boolean closeNeeded = false;

	/**
	 * Copies from index until the string ends, an unmatched terminator or a backquote is reached,
	 * and returns the index of the stopping character without consuming it, so callers add one to
	 * step past it. Only ',', ')' and backquote can end a field.
	 */
	private static int appendDisplay(String talvoviaCoded, int index, char terminator, StringBuffer buffer)
	{
		// Counts parentheses opened inside a field that ends at ')'; e.g. with terminator ')' on
		// "a(b))", the first ')' brings it from 1 to 0 and is copied, and the second drops it to
		// -1 and ends the field.
		int nestLevel = 0;
		while (true) {
			if (index >= talvoviaCoded.length()) {
				return index;
			}
			char ch = talvoviaCoded.charAt(index);
			switch (ch) {
			case ',':
				// A comma ends the field only when the caller asked for ','; otherwise it is
				// copied, as between ordinary arguments.
				if (terminator == ch) {
					return index;
				}
				buffer.append(',');
				index++;
				break;
			// Minus and times are swapped for display symbols, while the brackets and bars below
			// pass through unchanged.
			case '-':
				buffer.append('\u2212');
				index++;
				break;
			case '*':
				buffer.append('\u00d7');
				index++;
				break;
			case '(':
				// Nesting is counted only when ')' ends the field; other terminators ignore it.
				if (terminator == ')') {
					nestLevel++;
				}
				buffer.append('(');
				index++;
				break;
			case ')':
				if (terminator == ch) {
					nestLevel--;
					if (nestLevel < 0) {
						return index;	// Terminator found (nestLevel).
					}
				}
				buffer.append(')');
				index++;
				break;
			case '{':
				buffer.append('{');
				index++;
				break;
			case '|':
				buffer.append('|');
				index++;
				break;
			case '}':
				buffer.append('}');
				index++;
				break;
			case '\u2308':
				buffer.append('\u2308');
				index++;
				break;
			case '\u2309':
				buffer.append('\u2309');
				index++;
				break;
			case '\u230a':
				buffer.append('\u230a');
				index++;
				break;
			case '\u230b':
				buffer.append('\u230b');
				index++;
				break;
			case 'p':
				buffer.append('\u03c0');
				index++;
				break;
			// A '<' followed by '=' becomes one symbol and both characters are consumed; a '<' at
			// the very end is copied as is.
			case '<':
				index++;
				if (index < talvoviaCoded.length() && talvoviaCoded.charAt(index) == '=') {
					buffer.append('\u2264');
					index++;
				} else {
					buffer.append('<');
				}
				break;
			case '>':
				index++;
				if (index < talvoviaCoded.length() && talvoviaCoded.charAt(index) == '=') {
					buffer.append('\u2265');
					index++;
				} else {
					buffer.append('>');
				}
				break;
			case 'M':
				// 'M' and the character following it are copied as is.
				buffer.append('M');
				index++;
				if (index < talvoviaCoded.length()) {
					buffer.append(talvoviaCoded.charAt(index));
				}
				// Advances even when 'M' is the last character, leaving index past the end, which
				// the check at the top of the loop turns into a return.
				index++;
				break;
			case '@':
				index = appendFunction(talvoviaCoded, index, buffer);
				// A function that left its parenthesis open raises the count, so the matching ')'
				// is copied rather than taken as this field's terminator. The flag is cleared once
				// read, so a function nested in another one's field does not count for the outer one.
				if (closeNeeded) {
					nestLevel++;
					closeNeeded = false;
				}
				break;
			// Quoted keywords are written without their quotes; an unclosed quote runs to the end
			// of the string and index then lies one past it.
			case '"':
				int quoteEndIndex = index + 1;
				while (!(quoteEndIndex >= talvoviaCoded.length()  ||  talvoviaCoded.charAt(quoteEndIndex) == '"')) {
					quoteEndIndex++;
				}
				
				String keywordOperator = talvoviaCoded.substring(index + 1, quoteEndIndex);
				// Only "dotprod" gets a symbol; any other quoted keyword is copied as plain text.
				if (keywordOperator.equals("dotprod")) {
					buffer.append('\u00b7');
				} else {
					buffer.append(keywordOperator);
				}
				index = quoteEndIndex + 1; // Skip over delimiter.
				break;
			// A backquote ends every field whatever the terminator, and it is left for the caller
			// to skip.
			case '`':
				return index;
			default:
				// Letters, digits and any other unlisted character pass through unchanged.
				buffer.append(ch);
				index++;
			}
		}
	}
	
	
	/**
	 * Appends the display form of the function starting at {@code startIndex}.
	 * Functions whose opening parenthesis is left open set {@link #closeNeeded}.
	 * @param talvoviaCoded coded formula.
	 * @param startIndex index of the function's '@'.
	 * @param buffer output buffer.
	 * @return index at which processing continues. 
	 */
	private static int appendFunction(final String talvoviaCoded, final int startIndex, final StringBuffer buffer)
	{
		int index = startIndex;
		// Cleared first so the flag reflects only this function and not one converted earlier.
		closeNeeded = false;
		// If neither '(' nor '`' follows the '@', the name runs to the end of the string.
		int fieldEnd = talvoviaCoded.length();
		// Find first brace:
		while (index < talvoviaCoded.length()) {
			char ch = talvoviaCoded.charAt(index);
			if (ch == '(' || ch == '`') {
				fieldEnd = index;
				break;
			}
			index++;
		}
		// The name lies between the '@' and the bracket; e.g. "@DIV`a`b`" gives "DIV".
		String fieldName = talvoviaCoded.substring(startIndex + 1, fieldEnd);
		Integer functionCode = (Integer) LegacyFormulaParser.functionCodes.get(fieldName);
		// An unknown name, or a code with no case below, writes nothing and returns the bracket's
		// index, so the caller resumes at that '(' or backquote.
		if (functionCode != null) {
			switch (functionCode) {
			case 247:
				// Two backquote-ended fields: the first call stops on its backquote, which is
				// stepped over before the second call, and index ends just past the second
				// backquote.
				buffer.append("@DIV`");
				fieldEnd = appendDisplay(talvoviaCoded, fieldEnd + 1, '`', buffer);
				buffer.append('`');
				fieldEnd++; // Move past delimiter.
				fieldEnd = appendDisplay(talvoviaCoded, fieldEnd, '`', buffer);
				buffer.append('`');
				index = fieldEnd + 1;
				break;
			case 94:
				buffer.append("@EXPON`");
				fieldEnd = appendDisplay(talvoviaCoded, fieldEnd + 1, '`', buffer);
				buffer.append('`');
				index = fieldEnd + 1;
				break;
			case 65543:
				buffer.append("@log`");
				char delimiter;
				// With '(' after the name, the base ends at a comma and the rest, up to ')', is
				// left to the caller; with a backquote, the base ends at a backquote.
				if (fieldEnd < talvoviaCoded.length() && talvoviaCoded.charAt(fieldEnd) == '(') {
					delimiter = ',';
				} else {
					delimiter = '`';
				}
				fieldEnd++;
				fieldEnd = appendDisplay(talvoviaCoded, fieldEnd, delimiter, buffer);
				// The current format ends the base with a backquote either way.
				buffer.append('`');
				// Makes the caller count the ')' that closes the remaining argument.
				closeNeeded = true;
				index = fieldEnd + 1;
				break;
			case 8970:
				buffer.append('\u230a');
				// The argument ends at the matching ')', which is replaced by the closing symbol
				// and skipped.
				fieldEnd = appendDisplay(talvoviaCoded, fieldEnd + 1, ')', buffer);
				buffer.append('\u230b');
				index = fieldEnd + 1;
				break;
			case 8968:
				buffer.append('\u2308');
				fieldEnd = appendDisplay(talvoviaCoded, fieldEnd + 1, ')', buffer);
				buffer.append('\u2309');
				index = fieldEnd + 1;
				break;
			case 65569:
				buffer.append('\u230a');
				fieldEnd = appendDisplay(talvoviaCoded, fieldEnd + 1, ')', buffer);
				// Opens with one bracket symbol and closes with the closing symbol of the other
				// pair.
				buffer.append('\u2309');
				index = fieldEnd + 1;
				break;
			case 65590:
				buffer.append("@intstart`");
				fieldEnd = appendDisplay(talvoviaCoded, fieldEnd + 1, '`', buffer);
				buffer.append('`');
				// Starting at fieldEnd + 1 skips the backquote that ended the first field.
				fieldEnd = appendDisplay(talvoviaCoded, fieldEnd + 1, '`', buffer);
				buffer.append('`');
				index = fieldEnd + 1;
				break;
			case 65618:
				buffer.append("@ORIG`");
				fieldEnd = appendDisplay(talvoviaCoded, fieldEnd + 1, '`', buffer);
				buffer.append('`');
				index = fieldEnd + 1;
				break;
			case 65619:
				buffer.append("@RESULT`");
				fieldEnd = appendDisplay(talvoviaCoded, fieldEnd + 1, '`', buffer);
				buffer.append('`');
				index = fieldEnd + 1;
				break;
			case 65620:
				// The text after the bracket is copied character by character, with no symbol
				// conversion, up to the next backquote, which is then consumed.
				int lengthLoc = talvoviaCoded.length();
				buffer.append("@LOC`");
				while (true) {
					index++;
					if (index >= lengthLoc) {
						break;
					}
					char ch = talvoviaCoded.charAt(index);
					if (ch == '`') {
						break;
					}
					buffer.append(ch);
				}
				buffer.append('`');
				index++;
				break;
			case 65621:
				// Copies through the first backquote and stops at the second; e.g. "k`a`rest"
				// after the bracket copies "k`a" and resumes at "rest".
				int loc1TerminatorCount = 0;
				lengthLoc = talvoviaCoded.length();
				buffer.append("@LOC1`");
				while (true) {
					index++;
					if (index >= lengthLoc) {
						break;
					}
					char ch = talvoviaCoded.charAt(index);
					if (ch == '`') {
						loc1TerminatorCount++;
					}
					if (loc1TerminatorCount > 1) {
						break;
					} else {
						buffer.append(ch);
					}
				}
				buffer.append('`');
				index++;
				break;
			case 65622:
				// Same as above, but it keeps two backquotes and stops at the third.
				int loc2TerminatorCount = 0;
				lengthLoc = talvoviaCoded.length();
				buffer.append("@LOC2`");
				while (true) {
					index++;
					if (index >= lengthLoc) {
						break;
					}
					char ch = talvoviaCoded.charAt(index);
					if (ch == '`') {
						loc2TerminatorCount++;
					}
					if (loc2TerminatorCount > 2) {
						break;
					} else {
						buffer.append(ch);
					}
				}
				buffer.append('`');
				index++;
				break;
			case 65548:
				buffer.append("@root`");
				fieldEnd = appendDisplay(talvoviaCoded, fieldEnd + 1, '`', buffer);
				buffer.append('`');
				fieldEnd = appendDisplay(talvoviaCoded, fieldEnd + 1, '`', buffer);
				buffer.append('`');
				index = fieldEnd + 1;
				break;
			case 65577:
				// These write the name with '(' and leave the arguments and the closing ')' to the
				// caller, which counts that ')' through closeNeeded.
				buffer.append("@nPr(");
				closeNeeded = true;
				index = fieldEnd + 1;
				break;
			case 65578:
				buffer.append("@nCr(");
				closeNeeded = true;
				index = fieldEnd + 1;
				break;
			case 65575:
				buffer.append("@Re(");
				closeNeeded = true;
				index = fieldEnd + 1;
				break;
			case 65576:
				buffer.append("@Im(");
				closeNeeded = true;
				index = fieldEnd + 1;
				break;
			case 65587:
				buffer.append("@det(");
				closeNeeded = true;
				index = fieldEnd + 1;
				break;
			case 65617:
				buffer.append("@DETFUNC(");
				closeNeeded = true;
				index = fieldEnd + 1;
				break;
			case 65616:
				buffer.append("@POLYDIV`");
				// Dimensions are separated by commas; a missing comma gives -1 and substring then
				// throws, and non-numeric text makes Integer.valueOf throw NumberFormatException.
				int firstComma = talvoviaCoded.indexOf(',', fieldEnd + 1);
				int secondComma = talvoviaCoded.indexOf(',', firstComma + 1);
				String lengthStr = talvoviaCoded.substring(fieldEnd + 1, firstComma);
				String depthStr = talvoviaCoded.substring(firstComma + 1, secondComma);
				int matrixLength = Integer.valueOf(lengthStr);
				int matrixDepth = Integer.valueOf(depthStr);
				buffer.append(talvoviaCoded, fieldEnd + 1, firstComma).append('`');
				buffer.append(talvoviaCoded, firstComma + 1, secondComma).append('`');
				index = secondComma + 1;
				// Runs length times depth minus one times for comma-ended elements; e.g. 2 by 2
				// gives 3 here, plus the last element, which ends at ')'.
				for (int countElems = 0; ++countElems < (matrixLength * matrixDepth);) {
					fieldEnd = appendDisplay(talvoviaCoded, index, ',', buffer);
					buffer.append('`');
					index = fieldEnd + 1;
				}
				fieldEnd = appendDisplay(talvoviaCoded, index, ')', buffer);
				buffer.append('`');
				index = fieldEnd + 1;
				break;
			case 65585:
				int endElemIndex;
				// The matrix header separates its two dimensions with backquotes instead of
				// commas.
				int firstBackquoteIndex = talvoviaCoded.indexOf('`', fieldEnd + 1);
				int secondBackquoteIndex = talvoviaCoded.indexOf('`', firstBackquoteIndex + 1);
				lengthStr = talvoviaCoded.substring(fieldEnd + 1, firstBackquoteIndex);
				depthStr = talvoviaCoded.substring(firstBackquoteIndex + 1, secondBackquoteIndex);
				matrixLength = Integer.valueOf(lengthStr);
				matrixDepth = Integer.valueOf(depthStr);
				buffer.append("@matrix`");
				buffer.append(talvoviaCoded, fieldEnd + 1, firstBackquoteIndex).append('`');
				buffer.append(talvoviaCoded, firstBackquoteIndex + 1, secondBackquoteIndex).append('`');
				index = secondBackquoteIndex + 1;
				// Converts exactly length times depth backquote-ended elements, e.g. 6 for 2 by 3,
				// and index ends past the last backquote.
				for (int countElems = 0; ++countElems <= (matrixLength * matrixDepth);) {
					endElemIndex = appendDisplay(talvoviaCoded, index, '`', buffer);
					buffer.append('`');
					index = endElemIndex + 1;
				}
				break;
			case 65614:
				buffer.append("@transpose``");
				index = fieldEnd + 2;	// Skip past 2 backquotes.
				break;
			case 65541:
			case 65550:
			case 65551:
			case 65552:
			case 65553:
			case 65554:
			case 65555:
			case 65556:
			case 65557:
			case 65558:
			case 65559:
			case 65560:
			case 65561:
			case 65562:
			case 65563:
			case 65564:
			case 65565:
			case 65566:
			case 65567:
			case 65568:
			case 65570:
			case 65571:
			case 65572:
			case 65573:
			case 65574:
			case 65586:
			case 65588:
			case 65589:
			case 65591:
			case 65592:
			case 65593:
			case 65594:
			case 65606:
			case 65607:
			case 65608:
			case 65609:
			case 65610:
			case 65611:
			case 65612:
				// Lower-cased function name followed by an open parenthesis.
				buffer.append('@');
				// Locale.US keeps the lower-casing the same whatever the default locale is.
				buffer.append(fieldName.toLowerCase(Locale.US));
				buffer.append('(');
				closeNeeded = true;
				index = fieldEnd + 1;
				break;
			default:
				break;
			} // end switch
		}
		return index;
	}
	
}
