package com.talvovia.builder;

/**
 * Converts coded formulas to a linear format.
 * Methods are <B>static</B>.
 */
public class LinearConverter 
{

	/* ---------- PUBLIC ---------- */
	/**
	 * Converts to a linear format.
	 */
	public static String toLinear(final CharSequence sequence) 
	{
		StringBuffer buffer = new StringBuffer();
		// Must run before appendFunction reads FormulaParser.functionCodes; this uses
		// FormulaParser, not LegacyFormulaParser as DisplayConverter does.
		FormulaParser.initFunctionCodes();
		appendLinear(sequence, buffer, 0);
		return buffer.toString();
	}

	/* ---------- PRIVATE ---------- */
	/**
	 * Appends the linear form until the end of the sequence or a closing backquote.
	 * @param talvoviaCoded coded formula.
	 * @param buffer output buffer.
	 * @param index index to start at.
	 * @return index after the last consumed character.
	 */
	private static int appendLinear(final CharSequence talvoviaCoded, final StringBuffer buffer, int index) 
	{
		while (true) {
			if (index >= talvoviaCoded.length()) {
				return index;
			}
			char ch = talvoviaCoded.charAt(index);
			switch (ch) {
			case '@':
				index = appendFunction(talvoviaCoded, buffer, index);
				break;
			case '"':
				int quoteEndIndex = index + 1;
				while (!(quoteEndIndex >= talvoviaCoded.length()  ||  talvoviaCoded.charAt(quoteEndIndex) == '"')) {
					quoteEndIndex++;
				}
				buffer.append(talvoviaCoded, index + 1, quoteEndIndex);
				index = quoteEndIndex + 1;
				break;
			case '`':
				// Unlike appendDisplay, the closing backquote is consumed, so callers continue
				// right after it.
				return index + 1;
			default:
				buffer.append(ch);
				index++;
			}
		}
	}
	
	
	/**
	 * Appends the linear form of the function starting at {@code startIndex}.
	 * Unknown functions are written as their name followed by an open parenthesis.
	 * @param talvoviaCoded coded formula.
	 * @param buffer output buffer.
	 * @param startIndex index of the function's '@'.
	 * @return index at which processing continues. 
	 */
	private static int appendFunction(final CharSequence talvoviaCoded, final StringBuffer buffer, final int startIndex)
	{
		int index = startIndex;
		// With no '(' or '`' after the '@', the name runs to the end of the sequence.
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
		String fieldName = talvoviaCoded.subSequence(startIndex + 1, fieldEnd).toString();
		Integer functionCode = (Integer) FormulaParser.functionCodes.get(fieldName);
		if (functionCode == null) {
			// The open parenthesis is left for a later ')' in the sequence to close.
			buffer.append(fieldName).append('(');
			index = fieldEnd + 1;
		} else {
			switch (functionCode) {
			case 65543:
				buffer.append("log(");
				index = appendLinear(talvoviaCoded, buffer, fieldEnd + 1);
				// The comma precedes the argument, which the caller continues with; its closing
				// ')' comes from the sequence itself.
				buffer.append(',');
				break;
			case 94:
				buffer.append("^(");
				index = appendLinear(talvoviaCoded, buffer, fieldEnd + 1);
				buffer.append(')');
				break;
			case 65614:
				buffer.append("^T");
				index = fieldEnd + 2;
				break;
			case 247:
				buffer.append('(');
				fieldEnd = appendLinear(talvoviaCoded, buffer, fieldEnd + 1);
				buffer.append(")/(");
				// fieldEnd already points past the numerator's backquote, so no +1 is needed here.
				index = appendLinear(talvoviaCoded, buffer, fieldEnd);
				buffer.append(')');
				break;
			case 65548:
				buffer.append("root(");
				fieldEnd = appendLinear(talvoviaCoded, buffer, fieldEnd + 1);
				buffer.append(',');
				index = appendLinear(talvoviaCoded, buffer, fieldEnd);
				buffer.append(')');
				break;
			case 65585:
			case 65616:
				// A polynomial division has the matrix layout; the dimensions are read directly
				// between the backquotes.
				index = fieldEnd + 1;
				int secondBackquote = -1;
				int firstBackquote = -1;
				int countElems;
				while (true) {
					if (index >= talvoviaCoded.length()) {
						break;
					} else {
						if (talvoviaCoded.charAt(index) == '`') {
							if (firstBackquote < 0) {
								// Records the first backquote and moves on; the second one, stored
								// in secondBackquote, ends the dimension scan.
								firstBackquote = index++;
							} else {
								secondBackquote = index;
								break;
							}
						} else {
							index++;
						}
					}
				}
				String field1 = talvoviaCoded.subSequence(fieldEnd + 1, firstBackquote).toString();
				String field2 = talvoviaCoded.subSequence(firstBackquote + 1, secondBackquote).toString();
				int fieldLength = Integer.valueOf(field1);
				int fieldDepth = Integer.valueOf(field2);
				int maxFields = fieldLength * fieldDepth;
				buffer.append(functionCode == 65585 ? "matrix(" : "POLYDIV(").append(field1).append(',').append(field2);
				index++;  // Skip the backquote after the dimensions.
				countElems = 0;
				while (true) {
					// Pre-increment makes the loop run exactly length*depth times; 2x3 writes six
					// comma-prefixed elements.
					if (++countElems > maxFields) {
						break;
					}
					buffer.append(',');
					index = appendLinear(talvoviaCoded, buffer, index);
				}
				buffer.append(')');
				break;
			case 65590:
				buffer.append("intstart(");
				fieldEnd = appendLinear(talvoviaCoded, buffer, fieldEnd + 1);
				buffer.append(',');
				index = appendLinear(talvoviaCoded, buffer, fieldEnd);
				buffer.append(')');
				break;
			case 65587:
			case 65617:
				buffer.append("det(");
				index = fieldEnd + 1;
				break;
			case 65618:
			case 65619:
				// Only the wrapped field is written, with no name or brackets around it.
				index = appendLinear(talvoviaCoded, buffer, fieldEnd + 1);
				break;
			default:
				// The localized texts LOC, LOC1 and LOC2 have no linear form: their key and 0 to 2
				// arguments, each ending in a backquote, are skipped and conversion goes on after
				// them.
				index = fieldEnd + 1;
				for (int field = 65620; field <= functionCode; field++) {
					index = appendLinear(talvoviaCoded, new StringBuffer(), index);
				}
				break;
			} // end switch
		}
		return index;
	}
	
}
