package com.talvovia.graph;

import com.talvovia.prefs.SettingsActivity;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Formats numbers for the table cells and rewrites the graph's grid labels in the user's number
 * style: the chosen decimal mark and the minus sign U+2212.
 */
class NumberFormatter {

    /** A cell holds at most as many characters as "-0.00000000000". */
    private static final int MAX_LENGTH = 14;

    /** Significant digits shown, as many as the calculator's highest precision. */
    private static final int MAX_DIGITS = 12;

    /**
     * Appends value as a table cell: plain decimals while they fit the cell, otherwise scientific
     * notation with an E. Example: 0.1 + 0.2 gives 0.3, 1e20 gives 1E20.
     */
    static void format(double value, StringBuffer buffer) {
        int start = buffer.length();

        // Zero and the infinities never reach BigDecimal, whose constructor rejects infinite
        // values. -0.0 also prints as "0".
        if (value == 0.0 || Double.isInfinite(value)) {
            buffer.append(value == 0.0 ? "0" : (value > 0 ? "\u221e" : "-\u221e"));
        } else {
            // BigDecimal(value) is the exact binary value, so rounding it to 12 digits turns
            // 0.30000000000000004 into 0.3.
            BigDecimal rounded = new BigDecimal(value).round(new MathContext(MAX_DIGITS));
            String plain = rounded.stripTrailingZeros().toPlainString();

            // 123456.789 fits as it is. 1e20 takes 21 characters as plain text and goes to the E
            // form.
            if (plain.length() <= MAX_LENGTH) {
                buffer.append(plain);
            } else {
                // Mantissa digits shrink until the whole text fits the cell
                String text = plain;
                // If even one digit does not fit, the one-digit text is appended anyway.
                for (int digits = MAX_DIGITS; digits > 0; digits--) {
                    BigDecimal mantissa = new BigDecimal(value).round(new MathContext(digits));
                    // This is the exponent of the leading digit. For 1e20 rounded to 12 digits,
                    // precision 12 and scale -9 give 12 + 9 - 1 = 20.
                    int exponent = mantissa.precision() - mantissa.scale() - 1;
                    // One digit is left before the point, and trailing zeros drop, so
                    // 1.00000000000 prints as 1 and the cell reads 1E20.
                    text = mantissa.movePointLeft(exponent).stripTrailingZeros().toPlainString()
                        + "E" + exponent;
                    if (text.length() <= MAX_LENGTH) {
                        break;
                    }
                }
                buffer.append(text);
            }
        }

        // Only the appended cell is rewritten
        StringBuffer cell = new StringBuffer(buffer.substring(start));
        // Text already in the buffer before start keeps its hyphens and points.
        postProcess(0, cell);
        buffer.setLength(start);
        buffer.append(cell);
    }

    /**
     * Rewrites a number formatted with a point and a hyphen in place: the decimal mark becomes a
     * comma when that is the user's setting and the hyphen becomes U+2212. Example: "-1.5E-3"
     * gives "−1,5E−3" with a decimal comma. Mode 0 is the only style in use.
     */
    static void postProcess(int mode, StringBuffer buffer) {
        // The setting is read on each call, so a change applies from the next number on.
        boolean decimalComma = SettingsActivity.getDecimalMark() == 1;

        for (int i = 0; i < buffer.length(); i++) {
            char c = buffer.charAt(i);
            if (c == '-') {
                buffer.setCharAt(i, '\u2212');
            } else if (c == '.' && decimalComma) {
                buffer.setCharAt(i, ',');
            }
        }
    }
}
