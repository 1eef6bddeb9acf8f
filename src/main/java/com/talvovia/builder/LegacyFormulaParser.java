/*
 * Turns a formula written in a compact text markup into a tree of view objects headed by a
 * MathRow, or, in plain-text mode, into a row holding one character view per input character.
 * parseSequence walks the text one character at a time. It sends each '@' name to parseFunction
 * and each run of number characters to parseNumber, and parseFunction calls parseSequence again
 * for each argument, which ends at '`', ')' or ','. Every step returns a ParseResult whose first
 * item is the next text position and whose second is the view or row built. Two static lookup
 * tables are filled on the first non-plain parse and then shared by all later calls.
 */
package com.talvovia.builder;

import android.content.Context;

import com.talvovia.calculator.StringIds;
import com.talvovia.util.ParseResult;
import com.talvovia.prefs.SettingsActivity;
import com.talvovia.view.ArgItem;
import com.talvovia.view.BaseView;
import com.talvovia.view.BracketView;
import com.talvovia.view.DifferentialView;
import com.talvovia.view.DivideView;
import com.talvovia.view.ExponentView;
import com.talvovia.view.IntegralView;
import com.talvovia.view.LogBracketView;
import com.talvovia.view.MathRow;
import com.talvovia.view.MatrixView;
import com.talvovia.view.MemoryView;
import com.talvovia.view.PolynomialDivisionView;
import com.talvovia.view.PunctuationView;
import com.talvovia.view.RootView;
import com.talvovia.view.StringView;
import com.talvovia.view.TransposeView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Holds no per-instance state. The only public method is parse, and initFunctionCodes is
 * package-visible so other classes in the package can also fill the name table.
 */
public class LegacyFormulaParser {
	static TreeMap functionCodes = new TreeMap();
	/**
	 * Maps the key field of localized-text markup to a string resource id from StringIds, which
	 * parseLocalizedText passes to Context.getString.
	 */
	private static TreeMap resourceIds = new TreeMap();

	/**
	 * _groupSize reaches parseNumber unchanged and sets the digit-group length. With _plainText
	 * every character, including '@', '`' and digits, becomes a literal PunctuationView, so
	 * neither table is needed.
	 */
	public static MathRow parse(Context _context, String _formula, int _groupSize, boolean _plainText) {
		MathRow result;
		
		if (_plainText) {
			result = new MathRow(_context);
			
			for (int index = 0, count = _formula.length(); index < count; ++index) {
				result.addAtEnd(new PunctuationView(_context, _formula.charAt(index), false));
			}
			return result;
		}
		
		// Both tables must be filled before parsing, because parseFunction and parseLocalizedText
		// read them. Each is filled only while empty, so repeated parses reuse the same entries.
		initFunctionCodes();
		initResourceIds();
		// The top-level terminator ' ' matches none of the terminator checks in parseSequence, so
		// spaces are drawn as characters. The top-level row ends at the end of the text or at the
		// first top-level '`', so "1`2" yields a row holding only 1.
		result = (MathRow)LegacyFormulaParser.parseSequence(_context, _formula, 0, _groupSize, ' ').second;
		
		return result;
	}

	/**
	 * Builds one row starting at _pos and stops at the end of the text, at any '`', at a ')' when
	 * _terminator is ')' and no inner '(' is still open, or at a ',' when _terminator is ','. The
	 * returned position points at the stopping character itself, not past it, which is why callers
	 * add 1. For example, "(a)+b)" with terminator ')' draws "(a)+b" and returns index 5.
	 */
	private static ParseResult parseSequence(Context _context, String _formula, int _pos, int _groupSize, char _terminator) {
		// Counts openings seen in this sequence that are still unmatched. It is used only when
		// _terminator is ')', so a ')' that closes an inner group does not end the argument.
		int nestLevel = 0;
		MathRow mathRow = new MathRow(_context);
		ParseResult result;
		
		while (_pos < _formula.length()) {
			char ch = _formula.charAt(_pos);
			
			switch (ch) {
			// '@' starts a function name. parseFunction decides how much of the text the function
			// consumes.
			case '@':
				result = parseFunction(_context, _formula, _pos, _groupSize);
				// The returned position is already past the function's markup, or past just its
				// name when the name is unknown. In that case second is null and nothing is added.
				_pos = (Integer)result.first;
				if (result.second != null) {
					// Some functions (ceil, floor, round, det of a matrix, and the coloured
					// expressions) return a whole row. Its children are moved into this row one by
					// one so no extra nesting level appears.
					if (result.second instanceof MathRow) {
						// insert several items
						MathRow list = (MathRow)result.second;
						// Each child is detached from the temporary row before it is added here.
						// Because the first child is taken each time, the original order is kept.
						while (list.childCount() > 0) {
							BaseView child = list.getChild(0);
							list.removeChild(0);
							mathRow.addAtEnd(child);
						}
					} else {
						if ((_terminator == ')') && result.second instanceof ArgItem) {
							// A named function has consumed its name and the '(' that follows, so
							// the matching ')' will show up later in this loop. Counting it here
							// keeps that ')' from ending the enclosing ')'-terminated argument.
							if (((ArgItem)result.second).getKind() == 0) {
								// function name with an opening parenthesis
								++nestLevel;
							}
						}
						mathRow.addAtEnd((BaseView)result.second);
					}
				}
				break;
			// A '`' ends the sequence whatever the terminator is. Argument separators for
			// exponents, fractions, roots, integrals and matrix cells depend on this.
			case '`':
				// special character terminator
				result = new ParseResult(_pos, mathRow);
				return result;
			// Each lower-case variable letter handled here, and 'h', 'f', 'g' and 't' below,
			// builds the same kind of view with the true flag. Other punctuation passes false.
			case 'x':
			case 'y':
			case 'z':
			case 'a':
			case 'b':
			case 'c':
				mathRow.addAtEnd(new PunctuationView(_context, ch, true));			
				++_pos;
				break;
			case 'h':
				mathRow.addAtEnd(new PunctuationView(_context, ch, true));			
				++_pos;
				break;
			case 'f':
			case 'g':
				mathRow.addAtEnd(new PunctuationView(_context, ch, true));			
				++_pos;
				break;
			case 'p':
				// special character for pi
				mathRow.addAtEnd(new PunctuationView(_context, 960, false));			
				++_pos;
				break;
			// Openings are counted only in a ')'-terminated sequence, because no other sequence
			// stops on ')'.
			case '(':
				// special character for open parenthesis
				if (_terminator == ')')
					++nestLevel;
				// Across this switch, the third BracketView argument picks the style (0
				// parenthesis, 1 brace, 2 floor, 3 ceiling, 4 bar) and the fourth picks the side
				// (0 opening, 1 closing, 2 the bar, which has a single form for both sides).
				mathRow.addAtEnd(new BracketView(_context, null, 0, 0));			
				++_pos;
				break;
			case ')':
				// special character for closed parenthesis
				if (_terminator == ch) {
					// The count is lowered before the test. A ')' ends the sequence only when it
					// would close more groups than this sequence opened. Otherwise it is drawn as
					// a closing parenthesis.
					if (--nestLevel < 0) {
						result = new ParseResult(_pos, mathRow);
						return result;
					}
				}
				mathRow.addAtEnd(new BracketView(_context, null, 0, 1));			
				++_pos;
				break;
			case '{':
				// special character for open curly brace
				mathRow.addAtEnd(new BracketView(_context, null, 1, 0));			
				++_pos;
				break;
			case '}':
				// special character for closed curly brace
				mathRow.addAtEnd(new BracketView(_context, null, 1, 1));			
				++_pos;
				break;
			case '|':
				// special character for absolute value
				mathRow.addAtEnd(new BracketView(_context, null, 4, 2));			
				++_pos;
				break;
			// The floor and ceiling characters in the text give the same brackets that the @FLOOR
			// and @CEIL functions add around their argument.
			case '\u230a':
				// special character for open floor
				mathRow.addAtEnd(new BracketView(_context, null, 2, 0));			
				++_pos;
				break;
			case '\u230b':
				// special character for end floor
				mathRow.addAtEnd(new BracketView(_context, null, 2, 1));			
				++_pos;
				break;
			case '\u2308':
				// special character for open ceiling
				mathRow.addAtEnd(new BracketView(_context, null, 3, 0));			
				++_pos;
				break;
			case '\u2309':
				// special character for end ceiling
				mathRow.addAtEnd(new BracketView(_context, null, 3, 1));			
				++_pos;
				break;
			// Capital 'A' to 'F' are number characters here, so they never reach the default case
			// as letters. An 'E' inside a number is kept as part of it.
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
			case 'A':
			case 'B':
			case 'C':
			case 'D':
			case 'E':
			case 'F':
			case '.':
				// parseNumber adds the digit views, with any group separators, straight into
				// mathRow. It returns the index of the first character after the number.
				_pos = parseNumber(_context, mathRow, _formula, _pos, _groupSize);
				break;
			case '>':
				// The increment moves past '>' before peeking, so ">=" consumes two characters and
				// a lone '>' consumes one. The length check keeps charAt in range when '>' is the
				// last character.
				if (++_pos < _formula.length() && _formula.charAt(_pos) == '=') {
					mathRow.addAtEnd(new PunctuationView(_context, '\u2265', false));			
					++_pos;
				} else {
					mathRow.addAtEnd(new PunctuationView(_context, ch, false));			
				}
				break;
			case '<':
				// Same peek rule as for '>', producing the less-or-equal sign for "<=".
				if (++_pos < _formula.length() && _formula.charAt(_pos) == '=') {
					mathRow.addAtEnd(new PunctuationView(_context, '\u2264', false));			
					++_pos;
				} else {
					mathRow.addAtEnd(new PunctuationView(_context, ch, false));			
				}
				break;
			// The hyphen is drawn as the Unicode minus sign, and '*' below as the multiplication
			// sign.
			case '-':
				mathRow.addAtEnd(new PunctuationView(_context, '\u2212', false));			
				++_pos;
				break;
			case '*':
				mathRow.addAtEnd(new PunctuationView(_context, '\u00D7', false));			
				++_pos;
				break;
			// A ',' ends a ','-terminated sequence, as used for the log base and
			// polynomial-division items. Anywhere else it is drawn as the separator chosen in
			// settings: 1 gives ';', 2 gives ':', and any other value gives ','.
			case ',':
				if (_terminator == ch) {
					result = new ParseResult(_pos, mathRow);
					return result;
				}
				char separatorChar;
				switch (SettingsActivity.getFuncArgSeparator()) {
				case 1:
					separatorChar = 0x3B;
					break;
				case 2:
					separatorChar = 0x3A;
					break;
				default:
					separatorChar = 0x2C;
				}
				mathRow.addAtEnd(new PunctuationView(_context, separatorChar, false));			
				++_pos;
				break;
			// The text runs up to the next '"'. If there is no closing quote, it runs to the end
			// of the formula and _pos ends one past the length, which still stops the loop.
			case '"':
				// quoted text; "dotprod" stands for the dot product operator
				int start = ++_pos;
				for (; _pos < _formula.length(); ++_pos) {
					if (_formula.charAt(_pos) == '"') 
						break;
				}
				String st = _formula.substring(start, _pos);
				if (st.equals("dotprod"))
					mathRow.addAtEnd(new PunctuationView(_context, 183, false));			
				else
					mathRow.addAtEnd(new StringView(_context, st));			
				// Skips the closing quote so it is not drawn.
				++_pos;
				break;
			case 'd':
				// 'd' is the d of an integral's differential.
				mathRow.addAtEnd(new DifferentialView(_context));
				++_pos;
				break;
			case 't':
				mathRow.addAtEnd(new PunctuationView(_context, ch, true));
				++_pos;
				break;
			// A tab adds no view. It raises the row's spacing level once per tab.
			case '\t':
				mathRow.increaseSpacingLevel();
				++_pos;
				break;
			case 'M':
				// 'M' and the character after it are read as one memory reference, with the index
				// taken as that character minus '0', so "M3" gives 3. When 'M' is last, nothing is
				// added and _pos moves past the end, which stops the loop.
				if (_pos + 1 < _formula.length()) {
					mathRow.addAtEnd(new MemoryView(_context, _formula.charAt(_pos + 1) - '0'));
				}
				_pos += 2;
				break;
			// Every other character, such as '+', '=', '^' or a space, is drawn as itself.
			default:
				mathRow.addAtEnd(new PunctuationView(_context, ch, false));
				++_pos;
			}
		}
		// The text ran out before a terminator. A caller that adds 1 then starts past the end, so
		// any further argument it parses comes back as an empty row.
		result = new ParseResult(_pos, mathRow);
		
		return result;
	}

	/**
	 * Adds a number's characters to _mathRow with digit grouping and returns the index of the
	 * first character that is not part of the number. The group size is groupSize, which must
	 * be nonzero whenever two or more characters come before the decimal point. Example with
	 * groups of 3 and ',' as separator: "12345" gives 1 2 , 3 4 5, and "1234.5" gives 1 , 2 3 4 .
	 * 5.
	 */
	private static int parseNumber(Context _context, MathRow _mathRow, String _formula, int _pos, int groupSize) {
		// Holds the absolute index in _formula of the first '.' (or of the grouping-ending 'E').
		// It stays -1 when the number has neither.
		int decimalPointIndex = -1;
		// The views are collected before any are added, because the separators depend on how many
		// characters come before the decimal point.
		ArrayList number = new ArrayList();
		int index;
		
		// The labelled break leaves the loop at the first character that is not a digit, 'A' to
		// 'F', or '.'. index is then the value the method returns.
		scan:
		for (index = _pos; index < _formula.length(); ++index) {
			char ch = _formula.charAt(index);
			
			switch (ch) {
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
			case 'A':
			case 'B':
			case 'C':
			case 'D':
			case 'E':
			case 'F':
				// Only with groups of three, and only before any point, does 'E' mark the end of
				// grouping. So "12345E6" groups just "12345". With other group sizes, 'E' is
				// grouped like any hex digit.
				if (ch == 'E' && groupSize == 3 && decimalPointIndex < 0) {
					// with groups of three, 'E' ends the digits that get grouped
					decimalPointIndex = index;
				}
				number.add(new PunctuationView(_context, ch, false));
				break;
			case '.':
				// Decimal-mark setting 0 draws '.' and any other value draws ','. Only the first
				// '.' sets decimalPointIndex, but later ones are still drawn.
				char decimalChar = (SettingsActivity.getDecimalMark() == 0)? (char)0x2E : (char)0x2C;
				number.add(new PunctuationView(_context, decimalChar, false));
				if (decimalPointIndex < 0) 
					decimalPointIndex = index;
				break;
			default:
				break scan;
			}
		}
		// At this point the value is still an absolute index. Subtracting _pos below turns it into
		// a count of characters.
		int digitsBeforeDecimalPoint = ((decimalPointIndex >= 0))? decimalPointIndex : index;
		int digitGroupSeparator;
		// Grouping setting 1 gives a space, 2 a comma and 3 a period. 'n' is a marker meaning no
		// separator is drawn, though the position arithmetic still runs.
		switch (SettingsActivity.getDigitGrouping()) {
		case 1:
			digitGroupSeparator = 0x20;
			break;
		case 2:
			digitGroupSeparator = 0x2C;
			break;
		case 3:
			digitGroupSeparator = 0x2E;
			break;
		default:
			digitGroupSeparator = 'n';
		}
		digitsBeforeDecimalPoint -= _pos;
		// The list is never empty here, because parseSequence calls this method only when _pos
		// holds a number character. The first character gets no separator before it.
		_mathRow.addAtEnd((BaseView)(number.get(0)));
		for (int numberIndex = 1; numberIndex < number.size(); ++numberIndex) {
			// After the decrement, the counter holds how many characters from this one up to the
			// point remain. A separator goes in front when that count is a positive multiple of
			// groupSize. For "12345" with groups of 3, the counts run 4, 3, 2, 1, so the separator
			// lands before the third digit. Characters at or after the point give counts of zero
			// or less and are never grouped.
			if (--digitsBeforeDecimalPoint > 0) {
				if ((digitsBeforeDecimalPoint % groupSize) == 0) {
					if (digitGroupSeparator != 'n')
						_mathRow.addAtEnd(new PunctuationView(_context, digitGroupSeparator, false));
				}
			}
			_mathRow.addAtEnd((BaseView)(number.get(numberIndex)));
		}
		return index;
	}

	/**
	 * Reads the name after '@', looks up its code and builds the matching view. It returns the
	 * next position and either a view, a row for the caller to splice in, or null for a name not
	 * in functionCodes. The markup after the name differs by function, as the cases below show.
	 */
	private static ParseResult parseFunction(Context _context, String _formula, int _pos, int groupSize) {
		ParseResult result;
		ParseResult arg;
		ParseResult base;
		int index;
		
		// The name is everything up to the next '(' or '`', wherever that falls. Other characters
		// do not end it.
		for (index = _pos; index < _formula.length(); ++index) {
			char ch = _formula.charAt(index);
			if (ch == '(' || ch == '`') 
				break;
		}
		// With no '(' or '`' after the name, the name runs to the end of the text.
		if (index >= _formula.length()) {
			// no argument start found
			index = _formula.length();
		}
		// Starts one past '@'. index is left at the '(' or '`' that ends the name, or at the end
		// of the text.
		String function = _formula.substring(_pos + 1, index);
		Integer intCode = (Integer)functionCodes.get(function);
		// For an unknown name, the position is left on the delimiter. The caller then handles that
		// '(' as an ordinary bracket, or that '`' as the end of its sequence.
		if (intCode == null) {
			result = new ParseResult(index, null);
			return result;
		}
		switch (intCode) {
		// The markup is "@EXPON`e`". The exponent row runs to the next '`', and the result skips
		// that '`'. For "@EXPON`2`", index is 6, the argument is parsed from 7 and stops at 8, and
		// 9 is returned.
		case 0x5E:		// x ^ y
			arg = parseSequence(_context, _formula, index + 1, groupSize, '`');
			ExponentView exponentView = new ExponentView(_context, null, (MathRow)(arg.second));
			result = new ParseResult((Integer)arg.first + 1, exponentView);
			break;
		// Two '`'-ended arguments follow each other, "@DIV`a`b`". The second starts one past the
		// first argument's '`'.
		case 0xF7:		// x / y
			arg = parseSequence(_context, _formula, index + 1, groupSize, '`');
			base = parseSequence(_context, _formula, (Integer)(arg.first) + 1, groupSize, '`');
			DivideView divisionView = new DivideView(_context, null, (MathRow)(arg.second), (MathRow)(base.second));
			result = new ParseResult((Integer)base.first + 1, divisionView);
			break;
		case 0x2308:	// ceil
			// The argument runs to the ')' matching the '(' at index. The brackets are wrapped
			// around the argument row itself, and adding 1 below skips the ')'.
			arg = parseSequence(_context, _formula, index + 1, groupSize, ')');
			((MathRow)(arg.second)).addAtStart(new BracketView(_context, null, 3, 0));
			((MathRow)(arg.second)).addAtEnd(new BracketView(_context, null, 3, 1));
			arg.first = (Integer)arg.first + 1;
			result = new ParseResult(arg.first, arg.second);
			break;
		case 0x230A:	// floor
			// Same layout as ceil, wrapped in floor brackets.
			arg = parseSequence(_context, _formula, index + 1, groupSize, ')');
			((MathRow)(arg.second)).addAtStart(new BracketView(_context, null, 2, 0));
			((MathRow)(arg.second)).addAtEnd(new BracketView(_context, null, 2, 1));
			arg.first = (Integer)arg.first + 1;
			result = new ParseResult(arg.first, arg.second);
			break;
		// Each of these draws only a labelled opening bracket, and the returned position is just
		// past '('. The argument and its closing ')' are left to the calling parseSequence. The
		// name is lowercased with Locale.US so the label does not change with the device locale.
		case 0x10005:	// ln
		case 0x1000E:	// sin
		case 0x1000F:	// cos
		case 0x10010:	// tan
		case 0x10011:	// sec
		case 0x10012:	// csc
		case 0x10013:	// cot
		case 0x10014:	// arcsin
		case 0x10015:	// arccos
		case 0x10016:	// arctan
		case 0x10017:	// arcsec
		case 0x10018:	// arccsc
		case 0x10019:	// arccot
		case 0x1001A:	// sinh
		case 0x1001B:	// cosh
		case 0x1001C:	// tanh
		case 0x1001D:	// arsinh
		case 0x1001E:	// arcosh
		case 0x1001F:	// artanh
		case 0x10020:	// solve
		case 0x10022:	// trunc
		case 0x10023:	// gcd
		case 0x10024:	// lcm
		case 0x10025:	// arg
		case 0x10026:	// conj
		case 0x10032:	// adj
		case 0x10034:	// tr
		case 0x10035:	// norm
		case 0x10037:	// diff
		case 0x10038:	// f
		case 0x10039:	// g
		case 0x1003A:	// h
		case 0x10046:	// ref
		case 0x10047:	// rref
		case 0x10048:	// lu
		case 0x10049:	// qr
		case 0x1004A:	// cof
		case 0x1004B:	// eigval
		case 0x1004C:	// eigvec
			result = parseNamedFunction(_context, _formula, index + 1, function.toLowerCase(Locale.US));
			break;
		case 0x10007:	// log
			// When '(' follows, the base argument ends at ',' and the returned position is past
			// that comma. Otherwise it ends at '`'. Only the base goes into the LogBracketView.
			// Whatever follows is parsed by the caller.
			if (index < _formula.length() && _formula.charAt(index) == '(') {
				arg = parseSequence(_context, _formula, index + 1, groupSize, ',');
			} else {
				arg = parseSequence(_context, _formula, index + 1, groupSize, '`');
			}
			LogBracketView log = new LogBracketView(_context, null, (MathRow)(arg.second));
			arg.first = (Integer)arg.first + 1;
			result = new ParseResult((Integer)arg.first, log);
			break;
		case 0x1000C:	// root
			// Same two-argument '`' layout as DIV, "@ROOT`a`b`".
			arg = parseSequence(_context, _formula, index + 1, groupSize, '`');
			base = parseSequence(_context, _formula, (Integer)(arg.first) + 1, groupSize, '`');
			RootView rootView = new RootView(_context, null, (MathRow)(arg.second), (MathRow)(base.second));
			result = new ParseResult((Integer)base.first + 1, rootView);
			break;
		case 0x10021:	// round
			// Drawn with a floor-style opening bracket and a ceiling-style closing bracket around
			// the ')'-ended argument.
			arg = parseSequence(_context, _formula, index + 1, groupSize, ')');
			((MathRow)(arg.second)).addAtStart(new BracketView(_context, null, 2, 0));
			((MathRow)(arg.second)).addAtEnd(new BracketView(_context, null, 3, 1));
			arg.first = (Integer)arg.first + 1;
			result = new ParseResult(arg.first, arg.second);
			break;
		case 0x10027:	// real part
			// These cases draw a fixed label ("Re", "Im", "nPr", "nCr") in place of the lowercased
			// name.
			result = parseNamedFunction(_context, _formula, index + 1, "Re");
			break;
		case 0x10028:	// imaginary part
			result = parseNamedFunction(_context, _formula, index + 1, "Im");
			break;
		case 0x10029: 	// npr
			result = parseNamedFunction(_context, _formula, index + 1, "nPr");
			break;
		case 0x1002A:	// ncr
			result = parseNamedFunction(_context, _formula, index + 1, "nCr");
			break;
		case 0x10031:	// matrix
			ArrayList cellList = new ArrayList();
			int matrixCols;
			int matrixRows;
			int gridSize;
			int position;
			int rows;
			
			// The markup is "@MATRIX`r`c`cell`cell`…". Both counts need a following '`'. If one is
			// missing, indexOf gives -1 and the substring call throws, and a count that is not a
			// number makes Integer.valueOf throw.
			int firstSep = _formula.indexOf('`', index + 1);
			int secondSep = _formula.indexOf('`', firstSep + 1);
			matrixRows = Integer.valueOf(_formula.substring(index + 1, firstSep));
			matrixCols = Integer.valueOf(_formula.substring(firstSep + 1, secondSep));
			gridSize = matrixRows * matrixCols;
			position = secondSep + 1;
			// The counter counts cells, so the body runs exactly r × c times, four times for a 2 ×
			// 2 matrix. The update step moves position past each cell's '`' after arg is set in
			// the body. With a zero count, no cell is read.
			for (rows = 0; ++rows <= gridSize; position = (Integer)arg.first + 1) {
				arg = parseSequence(_context, _formula, position, groupSize, '`');
				cellList.add(arg.second);
			}
			result = new ParseResult(position, new MatrixView(_context, matrixRows, matrixCols, cellList));
			break;
		case 0x10033:	// det
			// Parses the argument up to its ')'. doubleBar is true only when that parse stopped on
			// a ')', not on '`' or the end of the text.
			arg = parseSequence(_context, _formula, index + 1, groupSize, ')');
			boolean doubleBar;
			if ((Integer)arg.first < _formula.length())
				doubleBar = _formula.charAt((Integer)arg.first) == ')'? true : false;
			else
				doubleBar = false;
			// det of a single matrix is shown as that matrix with determinant bars
			if (((MathRow)(arg.second)).childCount() == 1 && doubleBar == true) {
				// When the argument is exactly one matrix not yet marked, the matrix itself is
				// marked as a determinant and returned past the ')'. Any other argument falls
				// through to the plain "det" label, the parse above is discarded, and the caller
				// parses the argument again from index+1.
				BaseView elem = ((MathRow)(arg.second)).getChild(0);
				if (elem instanceof MatrixView) {
					MatrixView mview = (MatrixView)elem;
					if (!mview.isDeterminant()) {
						mview.setDeterminant(true);
						arg.first = (Integer)arg.first + 1;
						result = new ParseResult(arg.first, arg.second);
						return result;
					}
				}
			}
			result = parseNamedFunction(_context, _formula, index + 1, "det");
			break;
		case 0x10036:	// integral
			// Two '`'-ended arguments, laid out like DIV and ROOT.
			arg = parseSequence(_context, _formula, index + 1, groupSize, '`');
			base = parseSequence(_context, _formula, (Integer)(arg.first) + 1, groupSize, '`');
			IntegralView integrationView = new IntegralView(_context, null, (MathRow)(arg.second), (MathRow)(base.second));
			result = new ParseResult((Integer)base.first + 1, integrationView);
			break;
		case 0x1004E:	// transpose
			TransposeView transposeView = new TransposeView(_context);
			// The returned position skips the delimiter at index and the one character after it.
			// No argument is read.
			result = new ParseResult((index + 2), transposeView);
			break;
		case 0x10050:	// polynomial division
			ArrayList list = new ArrayList();
			int itemCount = 0;
			// The markup is "@POLYDIV(n,d,item,…,item)". The two counts are read from between the
			// '(' or '`' and the first two commas.
			int startIndex = _formula.indexOf(',', index + 1);
			int endIndex = _formula.indexOf(',', startIndex + 1);
			int numerCoeff = Integer.valueOf(_formula.substring(index + 1, startIndex));
			int divisorCoeff = Integer.valueOf(_formula.substring(startIndex + 1, endIndex));
			int listIndex = endIndex + 1;
			int arraySize = numerCoeff * divisorCoeff;
			// With n × d items in total, the loop reads all but the last as ','-ended sequences,
			// and the last ends at ')'. For n = 3, d = 2, five items end in ',' and the sixth in
			// ')'. When the product is 0 or 1, the loop is skipped, but one item is still read.
			while (++itemCount < arraySize) {
				arg = parseSequence(_context, _formula, listIndex, groupSize, ',');
				list.add(arg.second);
				listIndex = (Integer)arg.first + 1;
			}
			arg = parseSequence(_context, _formula, listIndex, groupSize, ')');
			list.add(arg.second);
			listIndex = (Integer)arg.first + 1;
			
			PolynomialDivisionView polydiv = new PolynomialDivisionView(_context, numerCoeff, divisorCoeff, list);
			result = new ParseResult(listIndex, polydiv);
			break;
		case 0x10051:	// determinant as a function
			// Unlike DET, this case never tries to mark a matrix. It always draws the "det" label.
			result = parseNamedFunction(_context, _formula, index + 1, "det");
			break;
		case 0x10052:	// original expression, drawn in green
			// The colour is set on the argument row, which the caller then splices into its own
			// row.
			arg = parseSequence(_context, _formula, index + 1, groupSize, '`');
			((MathRow)(arg.second)).setColor(0xFF228B22);
			result = new ParseResult((Integer)arg.first + 1, arg.second);
			break;
		case 0x10053:	// result expression, drawn in blue
			arg = parseSequence(_context, _formula, index + 1, groupSize, '`');
			((MathRow)(arg.second)).setColor(0xFF0000CD);
			result = new ParseResult((Integer)arg.first + 1, arg.second);
			break;
		case 0x10054: // localized text with no arguments
			// The count passed is the number of format arguments, which parseLocalizedText reads
			// after the key field.
			result = parseLocalizedText(_context, _formula, index + 1, groupSize, 0);
			break;
		case 0x10055: // localized text with one argument
			result = parseLocalizedText(_context, _formula, index + 1, groupSize, 1);
			break;
		case 0x10056: // localized text with two arguments
			result = parseLocalizedText(_context, _formula, index + 1, groupSize, 2);
			break;
		default:
			// Reached only for a code that has no case above. Every code put in initFunctionCodes
			// has one.
			result = new ParseResult(index, null);
		}
		
		return result;
	}

	/**
	 * Builds a BracketView labelled fnName with opening-parenthesis style and returns _pos
	 * unchanged. The caller has already pointed it past '(', and the enclosing parseSequence reads
	 * the argument and the closing ')'.
	 */
	private static ParseResult parseNamedFunction(Context _context, String _formula, int _pos, String fnName) {
		BracketView brackets = new BracketView(_context, fnName, 0, 0);
		return new ParseResult(_pos, brackets);
	}

	private static ParseResult parseLocalizedText(Context _context, String _formula, int _pos, int _groupSize, int _argCount) {
		String[] args = new String[(_argCount + 1)];
		String st;
		String resValue;
		int start;
		int end;
		
		start = _pos;
		for (int argIndex = 0; argIndex < args.length; ++argIndex) {
			// Each field must end in '`'. Otherwise charAt runs past the end of the text and
			// throws.
			for (end = start; _formula.charAt(end) != '`';)
				++end;
			args[argIndex] = _formula.substring(start, end);
			start = end + 1;
		}
		Integer intVal = (Integer)(resourceIds.get(args[0]));
		// An unknown key gives empty text. Formatting that with arguments still yields an empty
		// string, so only the trailing space is shown.
		if (intVal == null)
			resValue = "";
		else
			resValue = _context.getString(intVal);
		// The field count picks how many arguments String.format receives. Fields are passed as
		// raw strings, so if the resource text were "%s and %s", fields "1" and "2" would give "1
		// and 2".
		switch (args.length) {
		case 3:
			st = String.format(resValue, args[1], args[2]);
			break;
		case 2:
			st = String.format(resValue, args[1]);
			break;
		default:
			st = resValue;
		}
		StringView sview = new StringView(_context, st + " ");
		return new ParseResult(start, sview);
	}

	/**
	 * Fills the table only while it is empty, so calling it many times costs nothing after the
	 * first. The FLOOR and CEIL codes equal the floor and ceiling characters that parseSequence
	 * also handles.
	 */
	static void initFunctionCodes() {
		if (functionCodes.isEmpty()) {
			functionCodes.put("LOG", 0x10007);
			functionCodes.put("LN", 0x10005);
			functionCodes.put("SIN", 0x1000E);
			functionCodes.put("COS", 0x1000F);
			functionCodes.put("TAN", 0x10010);
			functionCodes.put("CSC", 0x10012);
			functionCodes.put("SEC", 0x10011);
			functionCodes.put("COT", 0x10013);
			functionCodes.put("ARCSIN", 0x10014);
			functionCodes.put("ARCCOS", 0x10015);
			functionCodes.put("ARCTAN", 0x10016);
			functionCodes.put("ARCCSC", 0x10018);
			functionCodes.put("ARCSEC", 0x10017);
			functionCodes.put("ARCCOT", 0x10019);
			functionCodes.put("SINH", 0x1001A);
			functionCodes.put("COSH", 0x1001B);
			functionCodes.put("TANH", 0x1001C);
			functionCodes.put("ARSINH", 0x1001D);
			functionCodes.put("ARCOSH", 0x1001E);
			functionCodes.put("ARTANH", 0x1001F);
			functionCodes.put("SOLVE", 0x10020);
			functionCodes.put("FLOOR", 0x230A);
			functionCodes.put("CEIL", 0x2308);
			functionCodes.put("ROUND", 0x10021);
			functionCodes.put("TRUNC", 0x10022);
			functionCodes.put("GCD", 0x10023);
			functionCodes.put("LCM", 0x10024);
			functionCodes.put("ARG", 0x10025);
			functionCodes.put("CONJ", 0x10026);
			functionCodes.put("RE", 0x10027);
			functionCodes.put("IM", 0x10028);
			functionCodes.put("NPR", 0x10029);
			functionCodes.put("NCR", 0x1002A);
			functionCodes.put("ROOT", 0x1000C);
			functionCodes.put("DIV", 0xF7);
			functionCodes.put("EXPON", 0x5E);
			functionCodes.put("MATRIX", 0x10031);
			functionCodes.put("ADJ", 0x10032);
			functionCodes.put("DET", 0x10033);
			functionCodes.put("DETFUNC", 0x10051);
			functionCodes.put("TR", 0x10034);
			functionCodes.put("TRANSPOSE", 0x1004E);
			functionCodes.put("NORM", 0x10035);
			functionCodes.put("REF", 0x10046);
			functionCodes.put("RREF", 0x10047);
			functionCodes.put("LU", 0x10048);
			functionCodes.put("QR", 0x10049);
			functionCodes.put("COF", 0x1004A);
			functionCodes.put("EIGVAL", 0x1004B);
			functionCodes.put("EIGVEC", 0x1004C);
			functionCodes.put("DIFF", 0x10037);
			functionCodes.put("INTSTART", 0x10036);
			functionCodes.put("F", 0x10038);
			functionCodes.put("G", 0x10039);
			functionCodes.put("H", 0x1003A);
			functionCodes.put("POLYDIV", 0x10050);
			functionCodes.put("ORIG", 0x10052);
			functionCodes.put("RESULT", 0x10053);
			functionCodes.put("LOC", 0x10054);
			functionCodes.put("LOC1", 0x10055);
			functionCodes.put("LOC2", 0x10056);
		}
	}

	/**
	 * The keys are the names written in localized-text markup, and they do not always match the id
	 * names. For example, INPUT maps to StringIds.Input and DIFF_VAR_TO_INT_PWR maps to a REAL_PWR
	 * id. RESULT also appears in functionCodes, but the two tables are separate and never
	 * conflict.
	 */
	private static void initResourceIds() {
		if (resourceIds.isEmpty()) {
			resourceIds.put("DESC_TRIG_IDEN", StringIds.DESC_TRIG_IDEN);
			resourceIds.put("DESC_LOG_IDEN", StringIds.DESC_LOG_IDEN);
			resourceIds.put("INPUT", StringIds.Input);
			resourceIds.put("CLEANUP_INPUT", StringIds.CLEANUP_INPUT);
			resourceIds.put("RESULT", StringIds.RESULT);
			resourceIds.put("ROUND_ERROR_FIX_TO_ZERO", StringIds.ROUND_ERROR_FIX_TO_ZERO);
			resourceIds.put("TWOS_COMPLEMENT", StringIds.TWOS_COMPLEMENT);
			resourceIds.put("MATRIX_SWAP_ROWS", StringIds.MATRIX_SWAP_ROWS);
			resourceIds.put("MATRIX_SUB_MULT_OF_ROW", StringIds.MATRIX_SUB_MULT_OF_ROW);
			resourceIds.put("MATRIX_MULT_SCALAR", StringIds.MATRIX_MULT_SCALAR);
			resourceIds.put("MATRIX_INVERT_FAIL", StringIds.MATRIX_INVERT_FAIL);
			resourceIds.put("LOG_DEF", StringIds.LOG_DEF);
			resourceIds.put("FACTOR_DIFF_TWO_SQUARES", StringIds.FACTOR_DIFF_TWO_SQUARES);
			resourceIds.put("DIFF_OF_CONSTANT", StringIds.DIFF_OF_CONSTANT);
			resourceIds.put("DIFF_OF_VARIABLE", StringIds.DIFF_OF_VARIABLE);
			resourceIds.put("DIFF_OF_ADD", StringIds.DIFF_OF_ADD);
			resourceIds.put("DIFF_OF_MULT_BY_CONST", StringIds.DIFF_OF_MULT_BY_CONST);
			resourceIds.put("DIFF_OF_MULT", StringIds.DIFF_OF_MULT);
			resourceIds.put("DIFF_RECIPROCAL", StringIds.DIFF_RECIPROCAL);
			resourceIds.put("DIFF_OF_DIV", StringIds.DIFF_OF_DIV);
			resourceIds.put("DIFF_VAR_TO_INT_PWR", StringIds.DIFF_VAR_TO_REAL_PWR);
			resourceIds.put("DIFF_INT_PWR_CHAIN_RULE", StringIds.DIFF_REAL_PWR_CHAIN_RULE);
			resourceIds.put("DIFF_E_TO_X", StringIds.DIFF_E_TO_X);
			resourceIds.put("DIFF_GENERIC_PWR", StringIds.DIFF_GENERIC_PWR);
			resourceIds.put("DIFF_LN_X", StringIds.DIFF_LN_X);
			resourceIds.put("DIFF_LN_F", StringIds.DIFF_LN_F);
			resourceIds.put("DIFF_LOG_OF_VAR", StringIds.DIFF_LOG_OF_VAR);
			resourceIds.put("DIFF_LOG_USING_CHAIN_RULE", StringIds.DIFF_LOG_USING_CHAIN_RULE);
			resourceIds.put("DIFF_CHAIN_RULE", StringIds.DIFF_CHAIN_RULE);
			resourceIds.put("INTEGRATION_APPROX", StringIds.INTEGRATION_APPROX);
			resourceIds.put("TAYLOR_SERIES", StringIds.TAYLOR_SERIES);
			resourceIds.put("ARG_OF_ZERO", StringIds.ARG_OF_ZERO);
			resourceIds.put("ARG_OF_COMPLEX", StringIds.ARG_OF_COMPLEX);
			resourceIds.put("CONJ_COMPLEX", StringIds.CONJ_COMPLEX);
			resourceIds.put("IM_OF_COMPLEX", StringIds.IM_OF_COMPLEX);
			resourceIds.put("RE_COMPLEX", StringIds.RE_COMPLEX);
			resourceIds.put("ABS_SOLVE", StringIds.ABS_SOLVE);
			resourceIds.put("ABS_OF_ABS", StringIds.ABS_OF_ABS);
			resourceIds.put("ABS_OF_POS_REAL", StringIds.ABS_OF_POS_REAL);
			resourceIds.put("ABS_OF_NEG_REAL", StringIds.ABS_OF_NEG_REAL);
			resourceIds.put("ABS_OF_COMPLEX", StringIds.ABS_OF_COMPLEX);
			resourceIds.put("CEIL_OF_CONSTANT", StringIds.CEIL_OF_CONSTANT);
			resourceIds.put("FACTORIAL_OF_CONSTANT", StringIds.FACTORIAL_OF_CONSTANT);
			resourceIds.put("FLOOR_OF_CONSTANT", StringIds.FLOOR_OF_CONSTANT);
			resourceIds.put("GREATEST_COMMON_DIVISOR", StringIds.GREATEST_COMMON_DIVISOR);
			resourceIds.put("LEAST_COMMON_MULTIPLE", StringIds.LEAST_COMMON_MULTIPLE);
			resourceIds.put("ROUND_OF_CONSTANT", StringIds.ROUND_OF_CONSTANT);
			resourceIds.put("TRUNC_CONSTANT", StringIds.TRUNC_CONSTANT);
			resourceIds.put("ADJ_MATRIX", StringIds.ADJ_MATRIX);
			resourceIds.put("COF_MATRIX", StringIds.COF_MATRIX);
			resourceIds.put("COF_2_BY_2_MATRIX", StringIds.COF_2_BY_2_MATRIX);
			resourceIds.put("DET_MATRIX", StringIds.DET_MATRIX);
			resourceIds.put("DET_2_BY_2_MATRIX", StringIds.DET_2_BY_2_MATRIX);
			resourceIds.put("DET_3_BY_3_MATRIX", StringIds.DET_3_BY_3_MATRIX);
			resourceIds.put("EIGVAL_MATRIX", StringIds.EIGVAL_MATRIX);
			resourceIds.put("EIGVEC_MATRIX", StringIds.EIGVEC_MATRIX);
			resourceIds.put("LUP_MATRIX", StringIds.LUP_MATRIX);
			resourceIds.put("MATRIX_RREF_FOR_INVERSION", StringIds.MATRIX_RREF_FOR_INVERSION);
			resourceIds.put("MATRIX_INVERSE_ZERO_DET", StringIds.MATRIX_INVERSE_ZERO_DET);
			resourceIds.put("MATRIX_INVERSE", StringIds.MATRIX_INVERSE);
			resourceIds.put("NORM_MATRIX", StringIds.NORM_MATRIX);
			resourceIds.put("MATRIX_1_BY_1", StringIds.MATRIX_1_BY_1);
			resourceIds.put("QR_MATRIX", StringIds.QR_MATRIX);
			resourceIds.put("REF_START", StringIds.REF_START);
			resourceIds.put("REF_OF_MATRIX", StringIds.REF_OF_MATRIX);
			resourceIds.put("RREF_START", StringIds.RREF_START);
			resourceIds.put("RREF_OF_MATRIX", StringIds.RREF_OF_MATRIX);
			resourceIds.put("TR_MATRIX", StringIds.TR_MATRIX);
			resourceIds.put("TRANSPOSE_MATRIX", StringIds.TRANSPOSE_MATRIX);
			resourceIds.put("MEM_REPLACE", StringIds.MEM_REPLACE);
			resourceIds.put("FUNC_START_DIFF", StringIds.FUNC_START_DIFF);
			resourceIds.put("FUNC_RESULT_DIFF", StringIds.FUNC_RESULT_DIFF);
			resourceIds.put("FUNC_REPLACE_VARS", StringIds.FUNC_REPLACE_VARS);
			resourceIds.put("ADD_USE_QUADRATIC_EQUATION", StringIds.ADD_USE_QUADRATIC_EQUATION);
			resourceIds.put("ADD_APROX_POLY_SOLVE", StringIds.ADD_APROX_POLY_SOLVE);
			resourceIds.put("ADD_SUB_VALUES", StringIds.ADD_SUB_VALUES);
			resourceIds.put("ADD_USE_CUBIC_FORMULA", StringIds.ADD_USE_CUBIC_FORMULA);
			resourceIds.put("ADD_ZERO", StringIds.ADD_ZERO);
			resourceIds.put("ADD_CONSTANTS", StringIds.ADD_CONSTANTS);
			resourceIds.put("ADD_CONSTANTS_MULT_SAME_VAL", StringIds.ADD_CONSTANTS_MULT_SAME_VAL);
			resourceIds.put("ADD_DIV_EQUAL_DIVISOR", StringIds.ADD_DIV_EQUAL_DIVISOR);
			resourceIds.put("ADD_DIV", StringIds.ADD_DIV);
			resourceIds.put("ADD_LOGS_EQUAL_BASE", StringIds.ADD_LOGS_EQUAL_BASE);
			resourceIds.put("ADD_SUB_LOGS_EQUAL_BASE", StringIds.ADD_SUB_LOGS_EQUAL_BASE);
			resourceIds.put("ADD_MATRIX", StringIds.ADD_MATRIX);
			resourceIds.put("AND_INT", StringIds.AND_INT);
			resourceIds.put("REMOVE_PARENTHESES", StringIds.REMOVE_PARENTHESES);
			resourceIds.put("DIV_MULT_SIDES", StringIds.DIV_MULT_SIDES);
			resourceIds.put("DIV_CANCEL_VALUES", StringIds.DIV_CANCEL_VALUES);
			resourceIds.put("DIV_APART", StringIds.DIV_APART);
			resourceIds.put("DIV_ZERO", StringIds.DIV_ZERO);
			resourceIds.put("DIV_ONE", StringIds.DIV_ONE);
			resourceIds.put("DIV_NEG_ONE", StringIds.DIV_NEG_ONE);
			resourceIds.put("DIV_BY_ZERO", StringIds.DIV_BY_ZERO);
			resourceIds.put("DIV_CONSTANT", StringIds.DIV_CONSTANT);
			resourceIds.put("DIV_INT_SIMP", StringIds.DIV_INT_SIMP);
			resourceIds.put("DIV_DIVIDEND_DIV", StringIds.DIV_DIVIDEND_DIV);
			resourceIds.put("DIV_DIVISOR_DIV", StringIds.DIV_DIVISOR_DIV);
			resourceIds.put("DIV_SAME_VALUES", StringIds.DIV_SAME_VALUES);
			resourceIds.put("DIV_SAME_PWR", StringIds.DIV_SAME_PWR);
			resourceIds.put("DIV_SAME_ROOT", StringIds.DIV_SAME_ROOT);
			resourceIds.put("DIV_MULT_BY_I", StringIds.DIV_MULT_BY_I);
			resourceIds.put("DIV_COMPLEX", StringIds.DIV_COMPLEX);
			resourceIds.put("DIV_EQUAL_BASE_LOGS", StringIds.DIV_EQUAL_BASE_LOGS);
			resourceIds.put("DIV_POLY_LONG_DIV", StringIds.DIV_POLY_LONG_DIV);
			resourceIds.put("DIV_MATRIX", StringIds.DIV_MATRIX);
			resourceIds.put("DIV_MATRIX_SCALAR", StringIds.DIV_MATRIX_SCALAR);
			resourceIds.put("DIV_NEG_TO_DIVIDEND", StringIds.DIV_NEG_TO_DIVIDEND);
			resourceIds.put("DOT_PROD_VECTORS", StringIds.DOT_PROD_VECTORS);
			resourceIds.put("EXPON_RAISE_TO_PWR", StringIds.EXPON_RAISE_TO_PWR);
			resourceIds.put("EXPON_ROOT_SIDES", StringIds.EXPON_ROOT_SIDES);
			resourceIds.put("EXPON_CANCEL_EQUAL_ROOT", StringIds.EXPON_CANCEL_EQUAL_ROOT);
			resourceIds.put("EXPON_EXPAND_MULT_BASE", StringIds.EXPON_EXPAND_MULT_BASE);
			resourceIds.put("EXPON_EXPAND_INT_PWR", StringIds.EXPON_EXPAND_INT_PWR);
			resourceIds.put("EXPON_ONE_PWR", StringIds.EXPON_ONE_PWR);
			resourceIds.put("EXPON_ZERO_PWR", StringIds.EXPON_ZERO_PWR);
			resourceIds.put("EXPON_ONE_BASE", StringIds.EXPON_ONE_BASE);
			resourceIds.put("EXPON_ZERO_TO_NEG", StringIds.EXPON_ZERO_TO_NEG);
			resourceIds.put("EXPON_OF_ZERO", StringIds.EXPON_OF_ZERO);
			resourceIds.put("EXPON_OF_INTS", StringIds.EXPON_OF_INTS);
			resourceIds.put("EXPON_OF_CONSTANTS", StringIds.EXPON_OF_CONSTANTS);
			resourceIds.put("EXPON_NEG_EXPON_TO_DIV", StringIds.EXPON_NEG_EXPON_TO_DIV);
			resourceIds.put("EXPON_TO_ROOT", StringIds.EXPON_TO_ROOT);
			resourceIds.put("EXPON_ROOT_SIMP", StringIds.EXPON_ROOT_SIMP);
			resourceIds.put("EXPON_INVERSE_PWRS", StringIds.EXPON_INVERSE_PWRS);
			resourceIds.put("EXPON_CONST_PWRS", StringIds.EXPON_CONST_PWRS);
			resourceIds.put("EXPON_ABS_TO_EVEN_INT", StringIds.EXPON_ABS_TO_EVEN_INT);
			resourceIds.put("EXPON_PWR_PWR", StringIds.EXPON_PWR_PWR);
			resourceIds.put("EXPON_PWR_ROOT", StringIds.EXPON_PWR_ROOT);
			resourceIds.put("EXPON_EXPAND_DIV_BASE", StringIds.EXPON_EXPAND_DIV_BASE);
			resourceIds.put("EXPON_I_TO_INT", StringIds.EXPON_I_TO_INT);
			resourceIds.put("EXPON_MULT_PWR_SIMP", StringIds.EXPON_MULT_PWR_SIMP);
			resourceIds.put("EXPON_ADD_PWR_SIMP", StringIds.EXPON_ADD_PWR_SIMP);
			resourceIds.put("EXPON_DIV_PWR_EXPAND", StringIds.EXPON_DIV_PWR_EXPAND);
			resourceIds.put("EXPON_E_TO_COMPLEX", StringIds.EXPON_E_TO_COMPLEX);
			resourceIds.put("EXPON_COMPLEX_PWR", StringIds.EXPON_COMPLEX_PWR);
			resourceIds.put("EXPON_MATRIX_TO_INT", StringIds.EXPON_MATRIX_TO_INT);
			resourceIds.put("MOD_INT", StringIds.MOD_INT);
			resourceIds.put("MOD_DEC", StringIds.MOD_DEC);
			resourceIds.put("MULT_DIV_SIDES", StringIds.MULT_DIV_SIDES);
			resourceIds.put("MULT_ZERO", StringIds.MULT_ZERO);
			resourceIds.put("MULT_ONE", StringIds.MULT_ONE);
			resourceIds.put("MULT_INT", StringIds.MULT_INT);
			resourceIds.put("MULT_CONST", StringIds.MULT_CONST);
			resourceIds.put("MULT_NEG_ONE_PERCENT", StringIds.MULT_NEG_ONE_PERCENT);
			resourceIds.put("MULT_ADD_EXPAND", StringIds.MULT_ADD_EXPAND);
			resourceIds.put("MULT_DIV", StringIds.MULT_DIV);
			resourceIds.put("MULT_EXPON_EQUAL_BASE", StringIds.MULT_EXPON_EQUAL_BASE);
			resourceIds.put("MULT_EXPON_EQUAL_PWR", StringIds.MULT_EXPON_EQUAL_PWR);
			resourceIds.put("MULT_EQUAL_ROOTS", StringIds.MULT_EQUAL_ROOTS);
			resourceIds.put("MULT_MATRIX", StringIds.MULT_MATRIX);
			resourceIds.put("MULT_MATRIX_SCALAR", StringIds.MULT_MATRIX_SCALAR);
			resourceIds.put("NOT_INT", StringIds.NOT_INT);
			resourceIds.put("OR_INT", StringIds.OR_INT);
			resourceIds.put("XOR_INT", StringIds.XOR_INT);
			resourceIds.put("NCR_CONST", StringIds.NCR_CONST);
			resourceIds.put("NPR_CONST", StringIds.NPR_CONST);
			resourceIds.put("ACOS_COS_SIDES", StringIds.ACOS_COS_SIDES);
			resourceIds.put("ACOS_COS", StringIds.ACOS_COS);
			resourceIds.put("ACOS_CONST", StringIds.ACOS_CONST);
			resourceIds.put("ACOS_COMPLEX", StringIds.ACOS_COMPLEX);
			resourceIds.put("ARCOSH_COSH_SIDES", StringIds.ARCOSH_COSH_SIDES);
			resourceIds.put("ARCOSH_COSH", StringIds.ARCOSH_COSH);
			resourceIds.put("ARCOSH_DEC", StringIds.ARCOSH_DEC);
			resourceIds.put("ARCOSH_COMPLEX", StringIds.ARCOSH_COMPLEX);
			resourceIds.put("ACOT_COT_SIDES", StringIds.ACOT_COT_SIDES);
			resourceIds.put("ACOT_COT", StringIds.ACOT_COT);
			resourceIds.put("ACOT_CONST", StringIds.ACOT_CONST);
			resourceIds.put("ACOT_COMPLEX", StringIds.ACOT_COMPLEX);
			resourceIds.put("ACSC_CSC_SIDES", StringIds.ACSC_CSC_SIDES);
			resourceIds.put("ACSC_CSC", StringIds.ACSC_CSC);
			resourceIds.put("ACSC_CONST", StringIds.ACSC_CONST);
			resourceIds.put("ACSC_COMPLEX", StringIds.ACSC_COMPLEX);
			resourceIds.put("ASEC_SEC_SIDES", StringIds.ASEC_SEC_SIDES);
			resourceIds.put("ASEC_SEC", StringIds.ASEC_SEC);
			resourceIds.put("ASEC_CONST", StringIds.ASEC_CONST);
			resourceIds.put("ASEC_COMPLEX", StringIds.ASEC_COMPLEX);
			resourceIds.put("ASIN_SIN_SIDES", StringIds.ASIN_SIN_SIDES);
			resourceIds.put("ASIN_SIN", StringIds.ASIN_SIN);
			resourceIds.put("ASIN_CONST", StringIds.ASIN_CONST);
			resourceIds.put("ASIN_COMPLEX", StringIds.ASIN_COMPLEX);
			resourceIds.put("ARSINH_SINH_SIDES", StringIds.ARSINH_SINH_SIDES);
			resourceIds.put("ARSINH_SINH", StringIds.ARSINH_SINH);
			resourceIds.put("ARSINH_DEC", StringIds.ARSINH_DEC);
			resourceIds.put("ARSINH_COMPLEX", StringIds.ARSINH_COMPLEX);
			resourceIds.put("ATAN_TAN_SIDES", StringIds.ATAN_TAN_SIDES);
			resourceIds.put("ATAN_TAN", StringIds.ATAN_TAN);
			resourceIds.put("ATAN_CONST", StringIds.ATAN_CONST);
			resourceIds.put("ATAN_COMPLEX", StringIds.ATAN_COMPLEX);
			resourceIds.put("ARTANH_TANH_SIDES", StringIds.ARTANH_TANH_SIDES);
			resourceIds.put("ARTANH_TANH", StringIds.ARTANH_TANH);
			resourceIds.put("ARTANH_DEC", StringIds.ARTANH_DEC);
			resourceIds.put("ARTANH_COMPLEX", StringIds.ARTANH_COMPLEX);
			resourceIds.put("COS_ACOS_SIDES", StringIds.COS_ACOS_SIDES);
			resourceIds.put("COS_ACOS", StringIds.COS_ACOS);
			resourceIds.put("COS_CONST", StringIds.COS_CONST);
			resourceIds.put("COS_COMPLEX", StringIds.COS_COMPLEX);
			resourceIds.put("COSH_ARCOSH_SIDES", StringIds.COSH_ARCOSH_SIDES);
			resourceIds.put("COSH_ARCOSH", StringIds.COSH_ARCOSH);
			resourceIds.put("COSH_CONST", StringIds.COSH_CONST);
			resourceIds.put("COSH_I", StringIds.COSH_I);
			resourceIds.put("COSH_AI", StringIds.COSH_AI);
			resourceIds.put("COSH_COMPLEX", StringIds.COSH_COMPLEX);
			resourceIds.put("COT_ACOT_SIDES", StringIds.COT_ACOT_SIDES);
			resourceIds.put("COT_ACOT", StringIds.COT_ACOT);
			resourceIds.put("COT_CONST", StringIds.COT_CONST);
			resourceIds.put("COT_COMPLEX", StringIds.COT_COMPLEX);
			resourceIds.put("CSC_ACSC_SIDES", StringIds.CSC_ACSC_SIDES);
			resourceIds.put("CSC_ACSC", StringIds.CSC_ACSC);
			resourceIds.put("CSC_CONST", StringIds.CSC_CONST);
			resourceIds.put("CSC_COMPLEX", StringIds.CSC_COMPLEX);
			resourceIds.put("SEC_ASEC_SIDES", StringIds.SEC_ASEC_SIDES);
			resourceIds.put("SEC_ASEC", StringIds.SEC_ASEC);
			resourceIds.put("SEC_CONST", StringIds.SEC_CONST);
			resourceIds.put("SEC_COMPLEX", StringIds.SEC_COMPLEX);
			resourceIds.put("SIN_ASIN_SIDES", StringIds.SIN_ASIN_SIDES);
			resourceIds.put("SIN_ASIN", StringIds.SIN_ASIN);
			resourceIds.put("SIN_CONST", StringIds.SIN_CONST);
			resourceIds.put("SIN_COMPLEX", StringIds.SIN_COMPLEX);
			resourceIds.put("SINH_ARSINH_SIDES", StringIds.SINH_ARSINH_SIDES);
			resourceIds.put("SINH_ARSINH", StringIds.SINH_ARSINH);
			resourceIds.put("SINH_CONST", StringIds.SINH_CONST);
			resourceIds.put("SINH_I", StringIds.SINH_I);
			resourceIds.put("SINH_AI", StringIds.SINH_AI);
			resourceIds.put("SINH_COMPLEX", StringIds.SINH_COMPLEX);
			resourceIds.put("TAN_ATAN_SIDES", StringIds.TAN_ATAN_SIDES);
			resourceIds.put("TAN_ATAN", StringIds.TAN_ATAN);
			resourceIds.put("TAN_CONST", StringIds.TAN_CONST);
			resourceIds.put("TAN_COMPLEX", StringIds.TAN_COMPLEX);
			resourceIds.put("TANH_ARTANH_SIDES", StringIds.TANH_ARTANH_SIDES);
			resourceIds.put("TANH_ARTANH", StringIds.TANH_ARTANH);
			resourceIds.put("TANH_CONST", StringIds.TANH_CONST);
			resourceIds.put("TANH_I", StringIds.TANH_I);
			resourceIds.put("TANH_AI", StringIds.TANH_AI);
			resourceIds.put("TANH_COMPLEX", StringIds.TANH_COMPLEX);
			resourceIds.put("EXP_EXEC_SET", StringIds.EXP_EXEC_SET);
			resourceIds.put("EXP_SET_ITEM", StringIds.EXP_SET_ITEM);
			resourceIds.put("EXP_SET_ITEM_RESULT", StringIds.EXP_SET_ITEM_RESULT);
			resourceIds.put("EXP_DUP_SET_ITEM", StringIds.EXP_DUP_SET_ITEM);
			resourceIds.put("LOG_BASE_ZERO", StringIds.LOG_BASE_ZERO);
			resourceIds.put("LOG_EQUAL_BASE_CONTENTS", StringIds.LOG_EQUAL_BASE_CONTENTS);
			resourceIds.put("LOG_ONE", StringIds.LOG_ONE);
			resourceIds.put("LOG_ZERO", StringIds.LOG_ZERO);
			resourceIds.put("LOG_DEC", StringIds.LOG_DEC);
			resourceIds.put("LOG_INT_SIMP", StringIds.LOG_INT_SIMP);
			resourceIds.put("LOG_EXPAND_MULT", StringIds.LOG_EXPAND_MULT);
			resourceIds.put("LOG_EXPAND_DIV", StringIds.LOG_EXPAND_DIV);
			resourceIds.put("LOG_MOVE_PWR_OUTSIDE", StringIds.LOG_MOVE_PWR_OUTSIDE);
			resourceIds.put("LOG_LN_COMPLEX", StringIds.LOG_LN_COMPLEX);
			resourceIds.put("LOG_COMPLEX", StringIds.LOG_COMPLEX);
			resourceIds.put("PERCENT_CALC", StringIds.PERCENT_CALC);
			resourceIds.put("ROOT_PWR_BOTH", StringIds.ROOT_PWR_BOTH);
			resourceIds.put("ROOT_EXPAND_MULT", StringIds.ROOT_EXPAND_MULT);
			resourceIds.put("ROOT_ONE_ROOT", StringIds.ROOT_ONE_ROOT);
			resourceIds.put("ROOT_ZERO_ROOT", StringIds.ROOT_ZERO_ROOT);
			resourceIds.put("ROOT_NEG_ZERO", StringIds.ROOT_NEG_ZERO);
			resourceIds.put("ROOT_POS_ZERO", StringIds.ROOT_POS_ZERO);
			resourceIds.put("ROOT_OF_ONE", StringIds.ROOT_OF_ONE);
			resourceIds.put("ROOT_DIV", StringIds.ROOT_DIV);
			resourceIds.put("ROOT_NEG_ROOT", StringIds.ROOT_NEG_ROOT);
			resourceIds.put("ROOT_INT_SIMP", StringIds.ROOT_INT_SIMP);
			resourceIds.put("ROOT_CONST", StringIds.ROOT_CONST);
			resourceIds.put("ROOT_INT_EXPON", StringIds.ROOT_INT_EXPON);
			resourceIds.put("ROOT_DEC_ROOT", StringIds.ROOT_DEC_ROOT);
			resourceIds.put("ROOT_CONST_ROOT_OF_EXPON", StringIds.ROOT_CONST_ROOT_OF_EXPON);
			resourceIds.put("ROOT_CONST_ROOT_OF_CONST_ROOT", StringIds.ROOT_CONST_ROOT_OF_CONST_ROOT);
			resourceIds.put("ROOT_EXPAND_DIV", StringIds.ROOT_EXPAND_DIV);
			resourceIds.put("ROOT_ADD_SIMP", StringIds.ROOT_ADD_SIMP);
			resourceIds.put("ROOT_MULT_SIMP", StringIds.ROOT_MULT_SIMP);
			resourceIds.put("SOLVE_RESULT", StringIds.SOLVE_RESULT);
			resourceIds.put("SOLVE_REMOVE_EXTRANEOUS", StringIds.SOLVE_REMOVE_EXTRANEOUS);
			resourceIds.put("SOLVE_TRY_TO_SOLVE", StringIds.SOLVE_TRY_TO_SOLVE);
			resourceIds.put("SOLVE_REPLACE_VARS", StringIds.SOLVE_REPLACE_VARS);
			resourceIds.put("SOLVE_ADD_RESULT_TO_SET", StringIds.SOLVE_ADD_RESULT_TO_SET);
			resourceIds.put("DIV_EQUAL_VALS", StringIds.DIV_EQUAL_VALS);
			resourceIds.put("CTS_ADD_VALUES", StringIds.CTS_ADD_VALUES);
			resourceIds.put("CTS_FACTOR_PERFECT_SQUARE", StringIds.CTS_FACTOR_PERFECT_SQUARE);
			resourceIds.put("CTS_SQRT_SIDES", StringIds.CTS_SQRT_SIDES);
			resourceIds.put("FACTOR_INT", StringIds.FACTOR_INT);
			resourceIds.put("FACTOR_VALUE", StringIds.FACTOR_VALUE);
			resourceIds.put("FACTOR_DIFF_TWO_CUBES", StringIds.FACTOR_DIFF_TWO_CUBES);
			resourceIds.put("FACTOR_SUM_TWO_CUBES", StringIds.FACTOR_SUM_TWO_CUBES);
			resourceIds.put("FACTOR_QUADRATIC", StringIds.FACTOR_QUADRATIC);
		}
	}

}
