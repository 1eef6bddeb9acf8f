/*
 * Holds one horizontal row of an editable math expression as an ordered list of child views. It
 * handles text export, line wrapping, placement, touch, cursor movement, selection and key input
 * for that row. Rows nest: fraction, power and root views are built around further MathRow
 * instances, and a row without parentView is the top of its tree, where offset walks and
 * navigation stop. cursorIndex and the two selection fields are slot indices into the children and
 * must be shifted whenever a child is inserted or removed before them, as insertAt, removeCursor
 * and tryDelete do. layoutLines fills lines, which placeChildren, onTouch, placeCursor, getAscent
 * and reportSelectionPosition read, so a layout pass has to run before any of those.
 */
package com.talvovia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.DisplayMetrics;

import com.talvovia.calculator.BaseCalculatorActivity;
import com.talvovia.keypad.KeyCell;
import com.talvovia.library.LibraryIO;
import com.talvovia.prefs.SettingsActivity;
import com.talvovia.util.BoolProvider;
import com.talvovia.util.ParseResult;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Locale;

public class MathRow extends CompositeView {

	/**
	 * Density-independent base for every row's unitSize; density 2 gives (int)(2 * 30 + 0.5) = 60
	 * pixels. Being static and mutable, a change reaches rows created later and rows that call
	 * resetTextSize, not rows already sized.
	 */
	public static float baseSize = 30;


	/**
	 * Vertical gap in pixels between wrapped lines, kept at a tenth of unitSize; unitSize 60 gives
	 * 6.
	 */
	private int lineSpacing;

	/**
	 * Indent level; each level adds 1.5 units of left indent in placeChildren and the same amount
	 * to the measured width in layoutLines, so both places must use the same formula.
	 */
	private int spacingLevel;

	/**
	 * Pixel size handed to each inserted child through setTextSize and to the activity as the
	 * cursor height.
	 */
	private int unitSize;
	/**
	 * Smallest width layoutLines will report, derived from unitSize and scriptScale and recomputed
	 * in setTextSize.
	 */
	private int minWidth;

	/**
	 * Set by attachToLayout and cleared by setParent, so only a row attached at the top of a tree
	 * returns a layout.
	 */
	private MathLayout layout;
	/**
	 * Enclosing view, or null for a top-level row; null makes getLeftOffset and getRightOffset
	 * park the cursor at the end, makes isEditable false and stops moveLeft and moveRight from
	 * handing over.
	 */
	private CompositeView parentView;

	/**
	 * Slot of the cursor child among the children, or -1 when the cursor is not in this row.
	 */
	private int cursorIndex;

	/**
	 * Slot of the selection start: 0 is before the first child, childCount() is after the last,
	 * and -1 means the bound is not in this row.
	 */
	private int selectionStart;

	/**
	 * Slot of the selection end, numbered the same way as selectionStart.
	 */
	private int selectionEnd;

	/**
	 * LineInfo entries from the last layoutLines call, top to bottom, each ending at an exclusive
	 * child index.
	 */
	private ArrayList lines;

	/**
	 * Builds a row with no parent, which acts as a top-level row until setParent or attachToLayout
	 * changes that.
	 */
	public MathRow(Context context) {
		this(context, null);
	}

	/**
	 * Starts without cursor or selection and derives all pixel sizes from screen density; with
	 * density 1.5 and baseSize 30, unitSize is (int)(45 + 0.5) = 45 and lineSpacing is (int)(4.5 +
	 * 0.5) = 5.
	 */
	public MathRow(Context context, CompositeView parent) {
		super(context, parent);

		cursorIndex = -1;
		selectionStart = -1;
		selectionEnd = -1;
		minWidth = 0;

		lines = new ArrayList();
		spacingLevel = 0;

		parentView = parent;

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		unitSize = (int) (metrics.density * baseSize + 0.5F);
		minWidth = (int) (unitSize * scriptScale + 0.5F);
		lineSpacing = (int) (unitSize * 0.1F + 0.5F);
	}

	@Override
	public LayoutType getViewType() {
		return LayoutType.HORIZONTAL_LAYOUT;
	}

	/**
	 * Joins the children's plain text in order, skipping the cursor child so the caret never shows
	 * up in the text; an empty row yields "".
	 */
	@Override
	public String getPlainText() {
		int n = childCount();
		String result = "";
		for (int i = 0; i < n; i++) {
			BaseView child = getChild(i);
			if (BaseCalculatorActivity.isCursor(child)) {
				continue;
			}
			result += child.getPlainText();
		}
		return result;
	}

	/**
	 * Same walk as getPlainText, but joining each child's display text.
	 */
	@Override
	public String getDisplayText() {
		int n = childCount();
		String result = "";
		for (int i = 0; i < n; i++) {
			BaseView child = getChild(i);
			if (BaseCalculatorActivity.isCursor(child)) {
				continue;
			}
			result += child.getDisplayText();
		}
		return result;
	}

	/**
	 * Same walk again, joining each child's edit text.
	 */
	@Override
	public String getEditText() {
		int n = childCount();
		String result = "";
		for (int i = 0; i < n; i++) {
			BaseView child = getChild(i);
			if (BaseCalculatorActivity.isCursor(child)) {
				continue;
			}
			result += child.getEditText();
		}
		return result;
	}

	/**
	 * The flag carries "inside the selection" across nested rows. It is set on reaching the
	 * selectionStart slot and cleared at selectionEnd before child i is asked, so children in
	 * slots start to end - 1 see it true. If start and end share a slot, the clear runs last and
	 * nothing there is selected. The checks after the loop handle bounds sitting after the last
	 * child. An empty result becomes null so the caller can tell that no text was enabled.
	 */
	@Override
	public String getDisplayIfEnabled(BoolProvider flag) {
		int n = childCount();
		String result = "";
		for (int i = 0; i < n; i++) {
			if (selectionStart == i) {
				flag.set(true);
			}
			if (selectionEnd == i) {
				flag.set(false);
			}
			BaseView child = getChild(i);
			if (BaseCalculatorActivity.isCursor(child)) {
				continue;
			}
			String line = child.getDisplayIfEnabled(flag);
			if (line != null) {
				result += line;
			}
		}
		if (selectionStart == n) {
			flag.set(true);
		}
		if (selectionEnd == n) {
			flag.set(false);
		}
		if (result.equals("")) {
			return null;
		}
		return result;
	}

	/**
	 * Mirror of getDisplayIfEnabled that collects edit text instead of display text; the flag
	 * handling and the null result are the same.
	 */
	@Override
	public String getEditIfEnabled(BoolProvider flag) {
		int n = childCount();
		String result = "";
		for (int i = 0; i < n; i++) {
			if (selectionStart == i) {
				flag.set(true);
			}
			if (selectionEnd == i) {
				flag.set(false);
			}
			BaseView child = getChild(i);
			if (BaseCalculatorActivity.isCursor(child)) {
				continue;
			}
			String line = child.getEditIfEnabled(flag);
			if (line != null) {
				result += line;
			}
		}
		if (selectionStart == n) {
			flag.set(true);
		}
		if (selectionEnd == n) {
			flag.set(false);
		}
		if (result.equals("")) {
			return null;
		}
		return result;
	}

	/**
	 * Consumes offset, a character count, child by child and puts the cursor in the slot where it
	 * reaches zero, returning -1 to say the cursor was placed. Nested composites run the same walk
	 * and return a negative value once they have placed it. A StringView reading "Ans" counts as
	 * answer.length() characters. With a StringView "Ans" followed by another child, answer "42"
	 * and offset 2, the first child brings offset to 0 and the cursor lands in slot 1.
	 */
	@Override
	public int getLeftOffset(int offset, String answer) {
		int n = childCount();
		int i = 0;
		// The entry mode is read once for the whole walk.
		boolean useAns = SettingsActivity.isTextBoxEntry();
		for (; i < n; i++) {
			if (offset <= 0) {
				moveCursorTo(i);
				return -1;
			}
			BaseView child = getChild(i);
			if ((child instanceof CompositeView)) {
				offset = ((CompositeView) child).getLeftOffset(offset, answer);
				if (offset < 0) {
					return -1;
				}
			}
			else if ((child instanceof StringView)) {
				String text = ((StringView) child).getPlainText();
				if (text.equals("Ans"))
					offset -= answer.length();
				else
					offset -= text.length();

			}
			else if (child.getViewType() != LayoutType.CURSOR) {
				if ((useAns) && ((child instanceof PunctuationView))) {
					// in text entry "Ans" is typed as separate characters; count it as the answer's length
					PunctuationView punct = (PunctuationView) child;
					// matched counts how many consecutive PunctuationViews, starting at child i,
					// spell out "Ans". The loop gives up on a wrong letter, a non-punctuation
					// child or the row's end. On a full match offset drops by answer.length() and
					// i moves past all three letters, so children A, n, s with answer "3.5"
					// consume 3 characters.
					int matched = 0;
					boolean isAns;
					while (true) {
						if (!punct.getPlainText().equals("Ans".substring(matched, matched + 1))) {
							isAns = false;
							break;
						}
						matched++;
						if (matched >= "Ans".length()) {
							isAns = true;
							break;
						}
						if (i + matched >= n) {
							isAns = false;
							break;
						}
						if (!(getChild(i + matched) instanceof PunctuationView)) {
							isAns = false;
							break;
						}
						punct = (PunctuationView) getChild(i + matched);
					}
					if (isAns) {
						offset -= answer.length();
						i += "Ans".length() - 1;
						continue;
					}
					// A partial match falls back to the child's own offset handling.
					offset = child.getLeftOffset(offset, answer);
				}
				else {
					offset = child.getLeftOffset(offset, answer);
				}
			}
		}
		// Running out of children with offset left: a nested row passes the remainder up to its
		// parent, while a top-level row has nowhere to pass it and puts the cursor at its end.
		if ((offset <= 0) || (parentView == null)) {
			moveCursorTo(n);
			offset = -1;
		}
		return offset;
	}

	/**
	 * Same walk as getLeftOffset without the "Ans" handling: composites consume offset themselves,
	 * other non-cursor children through their own getRightOffset, and the cursor goes to the slot
	 * where offset reaches zero.
	 */
	@Override
	public int getRightOffset(int offset) {
		int n = childCount();
		for (int i = 0; i < n; i++) {
			if (offset <= 0) {
				moveCursorTo(i);
				return -1;
			}
			BaseView child = getChild(i);
			if ((child instanceof CompositeView)) {
				offset = ((CompositeView) child).getRightOffset(offset);
				if (offset < 0) {
					return -1;
				}
			}
			else if (child.getViewType() != LayoutType.CURSOR) {
				offset = child.getRightOffset(offset);
			}
		}
		if ((offset <= 0) || (parentView == null)) {
			moveCursorTo(n);
			offset = -1;
		}
		return offset;
	}

	/**
	 * Uses a ParseResult whose first holds a running count starting at 0 and whose second turns
	 * true once the cursor is met; shiftPosition fills both, and the count gathered up to that
	 * point is returned.
	 */
	public final int countCharacters() {
		ParseResult result = new ParseResult(0, false);
		shiftPosition(result);

		return (Integer) result.first;
	}

	/**
	 * Stops at the cursor child by setting second to true; when a nested composite sets it, this
	 * row returns at once so nothing after the cursor is counted. If second stays false, the
	 * cursor was not in this subtree and the caller goes on counting.
	 */
	@Override
	public void shiftPosition(ParseResult result) {
		int n = childCount();
		for (int i = 0; i < n; i++) {
			BaseView child = getChild(i);
			if ((child instanceof CompositeView)) {
				((CompositeView) child).shiftPosition(result);
				if ((Boolean) result.second)
					return;
			}
			else {
				if (child.getViewType() == LayoutType.CURSOR) {
					result.second = true;
					return;
				}
				child.shiftPosition(result);
			}
		}
	}

	/**
	 * The argument goes to computeLine as its width limit, so 0, as measure passes, means no
	 * wrapping. The do-while gives an empty row one line as well, which getAscent depends on.
	 * lineSpacing is added only between lines: heights 60 and 75 with spacing 6 give 60 + 6 + 75 =
	 * 141.
	 */
	protected final void layoutLines(int height) {
		int start = 0;
		int maxLen = 0;
		int totalHeight = 0;

		lines.clear();

		int n = childCount();
		do {
			LineInfo line = computeLine(start, n - start, height);

			lines.add(line);

			if (line.width > maxLen)
				maxLen = line.width;

			if (totalHeight > 0)
				totalHeight += lineSpacing;
			totalHeight += line.height;

			// The next line starts where this line's accepted break ended.
			start = line.endIndex;
		}
		while (start < n);

		// Widened by the same indent placeChildren adds: level 2 with unitSize 40 adds (int)(120 +
		// 0.5) = 120.
		if (spacingLevel > 0) {
			maxLen += (int) (spacingLevel * unitSize * 1.5F + 0.5F);
		}
		// The row is never narrower than minWidth, so an empty row still has a tap target.
		if (maxLen < minWidth) {
			maxLen = minWidth;
		}
		setDimensions(maxLen, totalHeight);
	}

	/**
	 * A plain measure lays the row out as a single unwrapped line.
	 */
	@Override
	@SuppressLint("WrongCall")
	protected void measure() {
		layoutLines(0);
	}

	/**
	 * Measures count children from start on one unwrapped line, without storing the result in
	 * lines.
	 */
	final LineInfo measureLine(int start, int count) {
		return computeLine(start, count, 0);
	}

	/**
	 * Scans count children from start and returns one line: width, ascent + descent, ascent and an
	 * exclusive endIndex. Extents are committed only when a break is accepted, so the result
	 * covers exactly the children up to lastBreak. With width <= 0 the only break is after the
	 * last child, so the whole range becomes one line. Empty content keeps the default ascent of
	 * 0.8 unit and descent of 0.2 unit: unitSize 50 gives ascent (int)(40 + 0.5) = 40, descent 10,
	 * height 50.
	 */
	private LineInfo computeLine(int start, int end, int width) {
		int baseAscent = (int) (unitSize * 0.8F + 0.5F);
		int lineAscent = baseAscent;
		int lineDescent = unitSize - baseAscent;
		int runningWidth = 0;
		int lastBreak = 0;
		int lineWidth = 0;
		int nesting = 0;
		int mode = 0;

		// The second parameter arrives as a count and is turned into an exclusive end index here.
		end += start;

		// extents seen so far; they become the line's extents once a break point is accepted
		int tempTop = baseAscent;
		int descent = lineDescent;
		int ascent = baseAscent;

		while (start < end) {
			BaseView child = getChild(start);
			if (!BaseCalculatorActivity.isCursor(child)) {
				// A script marker stacks on the previous item's top: its top is its height plus
				// the previous top minus half a unit. A previous top of 40, a marker height of 30
				// and unitSize 50 give 30 + 40 - 25 = 45, which lifts the line's ascent to 45.
				if ((child instanceof ScriptMarker)) {
					tempTop = child.getHeight() + tempTop -
							(int) (0.5F * unitSize + 0.5F);
					if (tempTop > ascent) {
						ascent = tempTop;
					}
				}
				else {
					// An ordinary child splits its height into the part above the baseline, its
					// ascent, and the part below, and tempTop keeps that ascent for a following
					// script marker.
					tempTop = child.getAscent();
					int tempBottom = child.getHeight() - tempTop;
					if (tempBottom > descent) {
						descent = tempBottom;
					}
					if (tempTop > ascent) {
						ascent = tempTop;
					}
				}
				int newWidth = runningWidth + child.getWidth();
				// Overflow ends the line only once a break point exists, so a first item wider
				// than the limit still stays on the line instead of leaving the line empty.
				if ((width > 0) && (newWidth > width) && (lastBreak > 0)) {
					break;
				}

				// mode tightens the break rule as the line fills. Mode 0 breaks wherever
				// nextBreakKind is positive and switches to 1 at a kind-2 break; mode 1 breaks
				// only at kind 2, never inside a number. A break found in mode 1 beyond two thirds
				// of the width moves to mode 2, which becomes 3 at nesting 0, where isBreakPoint
				// with the current depth decides. With width 300, two thirds is 300 / 3 * 2 = 200
				// in integer steps.
				boolean shouldBreak = false;
				if (width > 0) {
					// break modes get stricter as the line fills up
					switch (mode) {
						case 1:
							shouldBreak = shouldBreakAfter(start, end);
							break;
						case 2:
							shouldBreak = isGroupBoundary(start, end);
							break;
						case 3:
							shouldBreak = isBreakPoint(start, end, nesting);
							break;
						default:
							int kind = nextBreakKind(start, end);
							if (kind > 0) {
								shouldBreak = true;
								if (kind == 2) {
									mode = 1;
								}
							}
							break;
					}
					if ((shouldBreak) && (mode == 1) &&
							(newWidth > width / 3 * 2)) {
						mode = 2;
					}
					if ((mode == 2) && (nesting == 0)) {
						mode = 3;
					}
				}
				else if (start + 1 >= end) {
					// Without a width limit, only the last child in the range closes the line.
					shouldBreak = true;
				}
				runningWidth = newWidth;
				// An accepted break records the end index past this child together with the width
				// and extents up to here.
				if (shouldBreak) {
					lastBreak = start + 1;
					lineWidth = newWidth;
					lineAscent = ascent;
					lineDescent = descent;
				}

			}
			else if (start == end - 1) {
				// A cursor as the range's last child still ends the line there, and its width
				// counts.
				int newWidth = child.getWidth() + runningWidth;
				if ((width > 0) && (newWidth > width) &&
						(lastBreak > 0)) {
					break;
				}
				runningWidth = newWidth;
				lastBreak = start + 1;
				lineWidth = newWidth;
				lineAscent = ascent;
				lineDescent = descent;
			}
			else if ((lastBreak > 0) && (lastBreak == start)) {
				// A cursor right after an accepted break is pulled onto that line, so the caret
				// stays at the end of the earlier line rather than starting the next one.
				lastBreak = start + 1;
			}

			// nesting is the bracket depth used by mode 3: opening ArgItems raise it, closing ones
			// lower it but not below 0, and kind 4 leaves it unchanged.
			if ((child instanceof ArgItem)) {
				ArgItem arg = (ArgItem) child;
				if (arg.getKind() != 4) {
					if (arg.isOpening())
						nesting++;
					else if (nesting > 0)
						nesting--;
				}
			}
			start++;
		}
		return new LineInfo(lineWidth, lineAscent + lineDescent, lineAscent, lastBreak);
	}

	/**
	 * Classifies the gap after child i: 2 at the range end; 0 when the next child, looking past a
	 * cursor, is a script marker, so a script stays with its base; 1 between two separator
	 * characters such as the digits 1 and 2; and 2 otherwise, for example between 2 and +.
	 */
	private int nextBreakKind(int i, int size) {
		int result;
		if (i + 1 >= size) {
			result = 2;
		}
		else {
			BaseView child = getChild(i + 1);

			if (BaseCalculatorActivity.isCursor(child)) {
				if (i + 2 >= size) {
					return 2;
				}
				child = getChild(i + 2);
			}
			if ((child instanceof ScriptMarker)) {
				result = 0;
			}
			else {
				if ((isSeparatorChar(getChild(i))) && (isSeparatorChar(child))) {
					result = 1;
				}
				else result = 2;
			}
		}
		return result;
	}

	/**
	 * True only for gaps of kind 2, so a line in mode 1 is not split inside a number.
	 */
	private boolean shouldBreakAfter(int i, int size) {
		return nextBreakKind(i, size) == 2;
	}

	/**
	 * Mode 2 tests break points as if at depth 0, whatever the real depth.
	 */
	private boolean isGroupBoundary(int i, int size) {
		return isBreakPoint(i, size, 0);
	}

	/**
	 * Decides whether a line may end after child i: yes at the range end, never deeper than one
	 * bracket level, and yes after any closing ArgItem, after the listed operators at depth 0, or
	 * after the argument separator the settings select. Otherwise the gap qualifies only when the
	 * next child, looking past a cursor, is an opening ArgItem. With separator setting 1, a ';' is
	 * a break point and a ',' is not.
	 */
	private boolean isBreakPoint(int i, int size, int nesting) {
		boolean result;
		if (i + 1 >= size) {
			result = true;
		}
		else if (nesting > 1) {
			result = false;
		}
		else {
			BaseView child = getChild(i);
			if ((child instanceof ArgItem)) {
				if ((!((ArgItem) child).isOpening()) && (nesting <= 1)) {
					return true;
				}
			}
			else if ((nesting <= 0) && ((child instanceof PunctuationView)))
			{
				switch (((PunctuationView) child).getCode())
				{
					case '+':
					case '/':
					case '<':
					case '=':
					case '>':
					case '^':
					case '\u00b7':
					case '\u00d7':
					case '\u2212':
					case '\u2264':
					case '\u2265':
						return true;
					// Setting 0 makes ',' the argument separator, 1 makes it ';' and 2 makes it
					// ':', matching extractLeftOperand.
					case ',':
						if (SettingsActivity.getFuncArgSeparator() == 0) {
							return true;
						}
						break;
					case ':':
						if (SettingsActivity.getFuncArgSeparator() == 2) {
							return true;
						}
						break;
					case ';':
						if (SettingsActivity.getFuncArgSeparator() == 1) {
							return true;
						}
						break;
					default:
						break;
				}

			}
			BaseView child2 = null;
			if (i + 1 < size) {
				child2 = getChild(i + 1);
				if (BaseCalculatorActivity.isCursor(child2)) {
					child2 = null;
					if (i + 2 < size) {
						child2 = getChild(i + 2);
					}
				}
			}
			result = (child2 != null) && ((child2 instanceof ArgItem)) &&
					(((ArgItem) child2).isOpening());
		}
		return result;
	}

	/**
	 * True for punctuation that can belong to a number: 0-9, A-F and '-', plus ' ', ',' or '.'
	 * when the decimal mark or digit grouping settings use them. With decimal mark 0 a '.' counts,
	 * and with grouping 2 a ',' counts.
	 */
	private boolean isSeparatorChar(BaseView child) {
		if ((child instanceof PunctuationView)) {
			switch (((PunctuationView) child).getCode())
			{
				case ' ':
					return SettingsActivity.getDigitGrouping() == 1;
				case ',':
					return (SettingsActivity.getDecimalMark() == 1) || (SettingsActivity.getDigitGrouping() == 2);
				case '.':
					return (SettingsActivity.getDecimalMark() == 0) || (SettingsActivity.getDigitGrouping() == 3);
				case '-':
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
					return true;
				default:
					break;
			}
		}
		return false;
	}

	/**
	 * Places each stored line's children left to right from the indent, with lines stacked by
	 * height plus lineSpacing. Ordinary children hang from the line's baseline at top +
	 * line.ascent. baseTop follows the top of the last placed item so that script markers and
	 * primes attach to it; unitSize 50, line.ascent 48 and top 0 give a starting baseTop of 48 -
	 * 40 = 8.
	 */
	@Override
	protected void placeChildren() {
		int n = childCount();

		int indent = spacingLevel <= 0 ? 0 : (int) (spacingLevel * unitSize * 1.5F + 0.5F);

		int i = 0;
		int top = 0;
		for (LineInfo line : (ArrayList<LineInfo>) lines) {
			int parentWidth = getWidth();
			// scripts and primes are placed relative to the top of the preceding item
			int baseTop = line.ascent + top - (int) (unitSize * 0.8F + 0.5F);
			int left = indent;
			BaseView prev = null;
			while ((i < line.endIndex) && (i < n))
			{
				BaseView child = getChild(i);
				int childTop;
				int childBottom;
				// A script marker's bottom sits half a unit below the previous item's top; after
				// an opening or open ArgItem the reference falls back to the line's default top,
				// so the bracket's height does not lift the script.
				if ((child instanceof ScriptMarker)) {
					if ((prev instanceof ArgItem) &&
							((((ArgItem) prev).isOpening()) || (((ArgItem) prev).isOpen())))
					{
						baseTop = line.ascent + top - (int) (unitSize * 0.8F + 0.5F);
					}

					childBottom = (int) (0.5F * unitSize + 0.5F) + baseTop;
					childTop = childBottom - child.getHeight();
				}
				else if (((child instanceof PunctuationView)) &&
						(((PunctuationView) child).getCode() == '\''))
				{
					if ((prev instanceof ArgItem) &&
							((((ArgItem) prev).isOpening()) || (((ArgItem) prev).isOpen())))
					{
						baseTop = line.ascent + top - (int) (unitSize * 0.8F + 0.5F);
					}

					// A prime's top is aligned with the previous item's top, with the same
					// fallback after an opening or open ArgItem applied just above.
					childTop = baseTop;
					childBottom = child.getHeight() + baseTop;
				}
				else {
					childTop = line.ascent + top - child.getAscent();
					childBottom = child.getHeight() + childTop;
				}
				int w = child.getWidth();

				// The cursor is centred on the gap, takes no width and is clamped into the row:
				// width 4 at left 0 gives l = -2, clamped to 0, and r = 4.
				if (BaseCalculatorActivity.isCursor(child))
				{
					int l = left - w / 2;
					if (l < 0) {
						l = 0;
					}
					int r = l + w;
					if (r > parentWidth) {
						l -= r - parentWidth;
						r = parentWidth;
					}
					child.setMargins(l, childTop, r, childBottom);
				}
				else {
					// Only real items advance left and become the reference for the next script
					// marker or prime.
					child.setMargins(left, childTop, left + w, childBottom);
					left += w;
					baseTop = childTop;
					prev = child;
				}
				i++;
			}
			// Resyncs i to the line's recorded end so the next line begins at the right child.
			i = line.endIndex;
			top = line.height + lineSpacing + top;
		}
	}

	@Override
	protected void draw(Canvas canvas) {
	}

	/**
	 * Picks the line by summing line heights down to y, with the last line taking any point lower,
	 * then scans that line. A composite child whose right edge lies beyond x gets the touch in its
	 * own coordinates. For other children the cursor goes before the first one whose midpoint lies
	 * beyond x, so with left margin 100 and width 20 a tap at 105 lands before it and a tap at 115
	 * after it. If no child matches, the cursor goes to the line's end, capped at childCount(). A
	 * row not yet laid out ignores the touch.
	 */
	@Override
	public void onTouch(float x, float y) {
		int n = lines.size();
		if (n <= 0) {
			return;
		}
		LineInfo line = null;
		int i = 0;

		int ytop = 0;
		for (int ln = 0; ln < n; ln++) {
			line = (LineInfo) lines.get(ln);
			ytop += line.height;
			if ((y < ytop) || (ln + 1 >= n)) break;
			i = line.endIndex;
		}
		int j = childCount();
		while (true) {
			if ((i >= line.endIndex) || (i >= j)) {
				i = -1;
				break;
			}
			BaseView child = getChild(i);
			if ((child instanceof CompositeView))
			{
				int hit = child.getMarginLeft() + child.getOuterWidth();
				if (hit > x)
				{
					((CompositeView) child).onTouch(x - child.getMarginLeft(), y - child.getMarginTop());
					return;
				}
			}
			else {
				int htx = child.getOuterWidth() / 2 + child.getMarginLeft();
				if (htx > x) {
					break;
				}
			}
			i++;
		}
		if (i < 0) {
			i = line.endIndex;
			if (i > j) {
				i = j;
			}
		}
		moveCursorTo(i);
	}

	/**
	 * Takes out the cursor child and pulls selection bounds behind it back by one, since that slot
	 * disappears; with no cursor here it does nothing.
	 */
	public void removeCursor() {
		if (cursorIndex >= 0) {
			if (selectionEnd > cursorIndex) {
				selectionEnd -= 1;
			}
			if (selectionStart > cursorIndex) {
				selectionStart -= 1;
			}
			removeChild(cursorIndex);
			cursorIndex = -1;
		}
	}

	/**
	 * Empties the row; the cursor and the selection bounds go with its children.
	 */
	public final void clearContents() {
		removeCursor();
		selectionStart = -1;
		selectionEnd = -1;
		clearChildren();
	}

	/**
	 * Mode 1 moves the selection start and mode 2 the selection end to slot 0; any other mode
	 * moves the cursor there. getRoot() must return a MathRow for the cast to succeed.
	 */
	@Override
	public void moveCursorLeft(int mode) {
		switch (mode)
		{
			case 1:
				setSelectionAt(0, (MathRow) getRoot(), true, true);
				break;
			case 2:
				setSelectionAt(0, (MathRow) getRoot(), false, true);
				break;
			default:
				moveCursorTo(0);
		}
	}

	/**
	 * Same as moveCursorLeft, but to the slot after the last child.
	 */
	@Override
	public void moveCursorRight(int mode) {
		switch (mode)
		{
			case 1:
				setSelectionAt(childCount(), (MathRow) getRoot(), true, true);
				break;
			case 2:
				setSelectionAt(childCount(), (MathRow) getRoot(), false, true);
				break;
			default:
				moveCursorTo(childCount());
		}
	}

	/**
	 * Moves the cursor and clears the activity's editor state first.
	 */
	public void moveCursorTo(int i) {
		setCursorIndex(i, true);
	}

	/**
	 * index is a slot counted with the cursor child still present. Both cursorIndex and
	 * cursorIndex + 1 name the gap the cursor already fills, so either returns early, after the
	 * editor was already cleared when reset is set. When the old cursor sat in this row left of
	 * index, index drops by one for the slot it frees: with a, cursor, b, c, moving to 3 gives 2
	 * after removal, so the row becomes a, b, cursor, c. An index outside 0..childCount() leaves
	 * the row without a cursor.
	 */
	public void setCursorIndex(int index, boolean reset) {
		BaseCalculatorActivity activity = (BaseCalculatorActivity) getContext();
		if (reset) {
			activity.clearEditor();
		}
		if ((index == cursorIndex) || ((index == cursorIndex + 1) && (cursorIndex >= 0))) {
			return;
		}
		int oldIndex = cursorIndex;
		activity.removeCursor();
		int n = childCount();
		if ((oldIndex >= 0) && (index > oldIndex)) {
			index--;
		}
		if ((index >= 0) && (index <= n)) {
			cursorIndex = index;
			// Selection bounds beyond the new cursor shift right by one for the slot the cursor
			// takes.
			if (selectionEnd > index) {
				selectionEnd += 1;
			}
			if (selectionStart > index) {
				selectionStart += 1;
			}
			// insertChild is used instead of insertAt, whose cursorIndex bump would push the index
			// one past the cursor just placed.
			CursorElement cursor = activity.attachCursor(this);
			cursor.attachTo(this);
			insertChild(cursor, index);
			activity.setCursorHeight(unitSize);
		}
	}

	/**
	 * Called by a child row that the cursor or a selection bound leaves to the right, as in
	 * moveRight: mode 1 or 2 puts that bound, and any other mode puts the cursor, in the slot just
	 * after the child. A child not found here changes nothing.
	 */
	@Override
	public void onChildChanged(BaseView child, int direction) {
		int n = childCount();
		for (int index = 0; index < n; index++) {
			if (getChild(index) == child) {
				switch (direction)
				{
					case 1:
						setSelectionAt(index + 1, (MathRow) getRoot(), true, true);
						break;
					case 2:
						setSelectionAt(index + 1, (MathRow) getRoot(), false, true);
						break;
					default:
						moveCursorTo(index + 1);
				}
				break;
			}
		}
	}

	/**
	 * Counterpart for leaving a child row to the left, as in moveLeft: the cursor or bound goes to
	 * the slot just before the child.
	 */
	@Override
	public void onChildDeleted(BaseView child, int direction) {
		int n = childCount();
		for (int index = 0; index < n; index++) {
			if (getChild(index) == child) {
				switch (direction)
				{
					case 1:
						setSelectionAt(index, (MathRow) getRoot(), true, true);
						break;
					case 2:
						setSelectionAt(index, (MathRow) getRoot(), false, true);
						break;
					default:
						moveCursorTo(index);
				}
				break;
			}
		}
	}

	/**
	 * Key code 65623 carries a name in cell.text to insert as a function or token, and is ignored
	 * when the text is null; any other code goes to handleKeyCode.
	 */
	public final void handleKey(KeyCell cell) {
		if (cell.code != 65623) {
			handleKeyCode(cell.code);
		}
		else if (cell.text != null) {
			insertFunction(cell.text);
		}
	}

	/**
	 * A name LibraryIO reports as a function becomes its name and "(" typed as characters in
	 * text-box entry, or a labelled bracket box otherwise; other names are typed out as characters
	 * or inserted as one StringView token.
	 */
	private void insertFunction(String name) {
		if (LibraryIO.isFunction(name)) {
			if (SettingsActivity.isTextBoxEntry()) {
				insertText(name + '(');
			}
			else {
				insertNamedBox(name);
			}
		}
		else if (SettingsActivity.isTextBoxEntry()) {
			insertText(name);
		}
		else {
			insertTextToken(name);
		}
	}

	/**
	 * The entry mode is read on each key, so a settings change applies from the next key.
	 */
	public final void handleKeyCode(int symbol) {
		if (SettingsActivity.isTextBoxEntry())
			insertCalcSymbol(symbol);
		else {
			insertEditSymbol(symbol);
		}
	}

	/**
	 * Text-box entry: every key turns into plain PunctuationView characters at the cursor, and
	 * function keys type a name with its opening bracket, leaving arguments and the closing
	 * bracket to the user. Code 0 inserts nothing and unlisted codes go in as single characters.
	 * 65540 and 65543 type the same "log(" here, while structured entry builds different views for
	 * them.
	 */
	private void insertCalcSymbol(int symbol) {
		switch (symbol)
		{
			case 40:
			case 41:
			case 43:
			case 44:
			case 45:
			case 46:
			case 94:
				insertSymbol(symbol, false);
				break;
			case 247:
				insertSymbol(47, false);
				break;
			case 8730:
				insertText("sqrt(");
				break;
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
				insertSymbol(symbol, false);
				break;
			case 100:
				insertText("d");
				break;
			case 65540:
				insertText("log(");
				break;
			case 65541:
				insertText("ln(");
				break;
			case 65542:
				insertText("log(2,");
				break;
			case 65543:
				insertText("log(");
				break;
			case 65544:
				insertText("^2");
				break;
			case 65545:
				insertText("^3");
				break;
			case 65546:
				insertText("e^");
				break;
			case 65547:
				insertText("cbrt(");
				break;
			case 65548:
				insertText("root(");
				break;
			case 65549:
				insertText("mod");
				break;
			case 65550:
				insertText("sin(");
				break;
			case 65551:
				insertText("cos(");
				break;
			case 65552:
				insertText("tan(");
				break;
			case 65562:
				insertText("sinh(");
				break;
			case 65563:
				insertText("cosh(");
				break;
			case 65564:
				insertText("tanh(");
				break;
			case 65553:
				insertText("sec(");
				break;
			case 65554:
				insertText("csc(");
				break;
			case 65555:
				insertText("cot(");
				break;
			case 65556:
				insertText("arcsin(");
				break;
			case 65557:
				insertText("arccos(");
				break;
			case 65558:
				insertText("arctan(");
				break;
			case 65568:
				insertText("solve(");
				break;
			case 65559:
				insertText("arcsec(");
				break;
			case 65560:
				insertText("arccsc(");
				break;
			case 65561:
				insertText("arccot(");
				break;
			case 65565:
				insertText("arsinh(");
				break;
			case 65566:
				insertText("arcosh(");
				break;
			case 65567:
				insertText("artanh(");
				break;
			case 65570:
				insertText("trunc(");
				break;
			case 65571:
				insertText("gcd(");
				break;
			case 65572:
				insertText("lcm(");
				break;
			case 65573:
				insertText("arg(");
				break;
			case 65574:
				insertText("conj(");
				break;
			case 65575:
				insertText("Re(");
				break;
			case 65576:
				insertText("Im(");
				break;
			case 65577:
				insertText("nPr(");
				break;
			case 65578:
				insertText("nCr(");
				break;
			case 65582:
				insertText("Ans");
				break;
			case 65585:
				insertText("matrix(");
				break;
			case 65586:
				insertText("adj(");
				break;
			case 65587:
				insertText("det(");
				break;
			case 65588:
				insertText("tr(");
				break;
			case 65589:
				insertText("norm(");
				break;
			case 65590:
				insertText("int(");
				break;
			case 65591:
				insertText("diff(");
				break;
			case 65592:
				insertText("f");
				break;
			case 65593:
				insertText("g");
				break;
			case 65594:
				insertText("h");
				break;
			case 65595:
				insertText("M1");
				break;
			case 65596:
				insertText("M2");
				break;
			case 65597:
				insertText("M3");
				break;
			case 65598:
				insertText("M4");
				break;
			case 65599:
				insertText("and");
				break;
			case 65600:
				insertText("or");
				break;
			case 65601:
				insertText("xor");
				break;
			case 65602:
				insertText("not");
				break;
			case 65606:
				insertText("ref(");
				break;
			case 65607:
				insertText("rref(");
				break;
			case 65610:
				insertText("cof(");
				break;
			case 65611:
				insertText("eigval(");
				break;
			case 65612:
				insertText("eigvec(");
				break;
			case 65608:
				insertText("lu(");
				break;
			case 65609:
				insertText("qr(");
				break;
			case 65614:
				insertText("^T");
				break;
			case 65615:
				insertText("taylor(");
				break;
			case 0:
				break;
			default:
				insertSymbol(symbol, false);
				break;
		}
	}

	/**
	 * Structured entry: keys become views such as brackets, named boxes, roots and fractions.
	 * Digit keys go through insertDigit so digit grouping is redone, and so does a key matching
	 * the current decimal mark. The default branch sits in the middle of the switch but still
	 * serves only unlisted codes; code 0 inserts nothing.
	 */
	private void insertEditSymbol(int symbol) {
		switch (symbol)
		{
			case 40:
				insertOpenBracket(0);
				break;
			case 41:
				insertCloseBracket(0);
				break;
			// With decimal mark setting 1 this key is the decimal mark and regroups the number;
			// otherwise it is a plain symbol.
			case 44:
				if (SettingsActivity.getDecimalMark() == 1) {
					insertDigit(symbol);
				}
				else {
					insertSymbol(symbol, false);
				}
				break;
			// With decimal mark setting 0 this key is the decimal mark and regroups the number;
			// otherwise it is a plain symbol.
			case 46:
				if (SettingsActivity.getDecimalMark() == 0) {
					insertDigit(symbol);
				}
				else {
					insertSymbol(symbol, false);
				}
				break;
			case 94:
				insertPower();
				break;
			case 124:
				insertAbs();
				break;
			case 247:
				insertDivision();
				break;
			case 8730:
				insertSqrt();
				break;
			case 8968:
				insertOpenBracket(3);
				break;
			case 8969:
				insertCloseBracket(3);
				break;
			case 8970:
				insertOpenBracket(2);
				break;
			case 8971:
				insertCloseBracket(2);
				break;
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
				insertDigit(symbol);
				break;
			case 100:
				this.addAtCursor(new DifferentialView(getContext()));
				break;
			case 65540:
				insertLog();
				break;
			case 65541:
				insertNamedBox("ln");
				break;
			case 65542:
				insertLogBase2();
				break;
			case 65543:
				insertLogWithLeftBase();
				break;
			case 65544:
				insertDigitExponent('2');
				break;
			case 65545:
				insertDigitExponent('3');
				break;
			// Inserts symbol 101 and then an empty power box that takes the cursor.
			case 65546:
				insertSymbol(101, false);
				insertPower();

				break;
			case 65547:
				insertCubeRoot();
				break;
			case 65548:
				insertRootWithLeftIndex();
				break;
			case 65549:
				insertTextToken("mod");
				break;
			case 65550:
				insertNamedBox("sin");
				break;
			case 65562:
				insertNamedBox("sinh");
				break;
			case 65563:
				insertNamedBox("cosh");
				break;
			case 65564:
				insertNamedBox("tanh");
				break;
			case 65568:
				insertNamedBox("solve");
				break;
			case 65570:
				insertNamedBox("trunc");
				break;
			case 65571:
				insertNamedBox("gcd");
				break;
			case 65572:
				insertNamedBox("lcm");
				break;
			case 65573:
				insertNamedBox("arg");
				break;
			case 65574:
				insertNamedBox("conj");
				break;
			case 65575:
				insertNamedBox("Re");
				break;
			case 65576:
				insertNamedBox("Im");
				break;
			case 65577:
				insertNamedBox("nPr");
				break;
			case 65578:
				insertNamedBox("nCr");
				break;
			default:
				insertSymbol(symbol, true);
				break;
			case 65551:
				insertNamedBox("cos");
				break;
			case 65552:
				insertNamedBox("tan");

				break;
			case 65553:
				insertNamedBox("sec");
				break;
			case 65554:
				insertNamedBox("csc");
				break;
			case 65555:
				insertNamedBox("cot");
				break;
			case 65556:
				insertNamedBox("arcsin");
				break;
			case 65557:
				insertNamedBox("arccos");
				break;
			case 65558:
				insertNamedBox("arctan");
				break;
			case 65559:
				insertNamedBox("arcsec");
				break;
			case 65560:
				insertNamedBox("arccsc");
				break;
			case 65561:
				insertNamedBox("arccot");
				break;
			case 65565:
				insertNamedBox("arsinh");
				break;
			case 65566:
				insertNamedBox("arcosh");
				break;
			case 65567:
				insertNamedBox("artanh");
				break;
			case 65582:
				insertTextToken("Ans");
				break;
			case 65586:
				insertNamedBox("adj");
				break;
			case 65587:
				insertNamedBox("det");
				break;
			case 65588:
				insertNamedBox("tr");
				break;

			case 65589:
				insertNamedBox("norm");
				break;
			case 65590:
				insertIntegral();
				break;
			case 65591:
				insertNamedBox("diff");
				break;
			// Codes 102 to 104 are in insertSymbol's roman-script list, so with the letter flag
			// set they come out with romanScript true.
			case 65592:
				insertSymbol(102, true);
				break;
			case 65593:
				insertSymbol(103, true);
				break;
			case 65594:
				insertSymbol(104, true);
				break;
			case 65595: // M1
				addAtCursor(new MemoryView(getContext(), 1));
				break;
			case 65596: // M2
				addAtCursor(new MemoryView(getContext(), 2));
				break;
			case 65597: // M3
				addAtCursor(new MemoryView(getContext(), 3));
				break;
			case 65598: // M4
				addAtCursor(new MemoryView(getContext(), 4));
				break;
			case 65599:
				insertTextToken("and");
				break;
			case 65600:
				insertTextToken("or");
				break;
			case 65601:
				insertTextToken("xor");
				break;
			case 65602:
				insertTextToken("not");
				break;
			case 65606:
				insertNamedBox("ref");
				break;
			case 65607:
				insertNamedBox("rref");
				break;
			case 65610:
				insertNamedBox("cof");
				break;
			case 65611:
				insertNamedBox("eigval");
				break;
			case 65612:
				insertNamedBox("eigvec");
				break;
			case 65608:
				insertNamedBox("lu");
				break;
			case 65609:
				insertNamedBox("qr");
				break;
			case 65614:
				insertTranspose();
				break;
			case 65615:
				insertNamedBox("taylor");
				break;
			case 0:
				break;
		}
	}

	/**
	 * Inserts at the cursor's slot; insertAt then moves cursorIndex past the new child, so
	 * consecutive calls appear in typing order before the cursor.
	 */
	private void addAtCursor(BaseView child) {
		insertAt(child, cursorIndex);
	}

	/**
	 * Reparents and resizes the child, then shifts the cursor right if it was at or after index;
	 * selection bounds are left as they are.
	 */
	public final void insertAt(BaseView child, int index) {
		child.setParent(this);
		child.setTextSize(unitSize);
		insertChild(child, index);
		if (cursorIndex >= index) {
			cursorIndex += 1;
		}
	}

	public final void addAtStart(BaseView child) {
		insertAt(child, 0);
	}

	public final void addAtEnd(BaseView child) {
		insertAt(child, childCount());
	}

	/**
	 * romanScript is true only when letter is set and the code is in the list; insertCalcSymbol
	 * always passes false.
	 */
	private void insertSymbol(int code, boolean letter) {
		boolean romanScript = false;
		if (letter) {
			switch (code)
			{
				case 97: case 98: case 99:
				case 100:
				case 102: case 103: case 104:
				case 116: case 120: case 121: case 122:
					romanScript = true;
					break;
				default:
					break;
			}
		}
		addAtCursor(new PunctuationView(getContext(), code, romanScript));
	}

	/**
	 * Adds one PunctuationView per character at the cursor, so "sin(" becomes four children in
	 * reading order before the cursor.
	 */
	private void insertText(String s) {
		int n = s.length();
		Context context = getContext();
		for (int i = 0; i < n; i++) {
			addAtCursor(new PunctuationView(context, s.charAt(i), false));
		}
	}

	/**
	 * Every digit insertion regroups the number around the cursor.
	 */
	private void insertDigit(int digit) {
		addAtCursor(new PunctuationView(getContext(), digit, false));
		groupDigits();
	}

	// re-inserts the digit group separators of the number around the cursor
	private void groupDigits() {
		// Grouping settings 1, 2 and 3 use separator codes 32, 44 and 46; any other setting
		// returns at once and leaves the number alone. The decimal mark code is 46 unless the
		// decimal mark setting is nonzero, in which case it is 44.
		int decimalMark = 46;
		int separator;
		switch (SettingsActivity.getDigitGrouping())
		{
			case 1:
				separator = 32;
				break;
			case 2:
				separator = 44;
				break;
			case 3:
				separator = 46;
				break;
			default:
				return;
		}

		// Number of digits per group, taken from the root layout.
		int groupSize = getRootLayout().getDigitGroupingSize();

		if (SettingsActivity.getDecimalMark() != 0) {
			decimalMark = 44;
		}
		// Left scan from the child before the cursor: existing separators are removed, each
		// removal pulling cursorIndex and groupEnd back one, and numberStart follows the leftmost
		// digit. A decimal mark seen on the way becomes groupEnd, the end of the part that gets
		// grouped. The scan stops at any other punctuation or any non-cursor view.
		int index = cursorIndex - 1;
		int groupEnd = -1;
		int numberStart = index;
		scanLeft:
		for (; index >= 0; index--) {
			BaseView child = getChild(index);
			if ((child instanceof PunctuationView)) {
				int code = ((PunctuationView) child).getCode();
				switch (code)
				{
					case 32:
						if (separator == 32) {
							removeChild(index);
							cursorIndex -= 1;
							groupEnd--;
							break;
						}
						break scanLeft;
					case 44:
					case 46:
						if (separator == code) {
							removeChild(index);
							cursorIndex -= 1;
							groupEnd--;
							break;
						}
						if (decimalMark == code) {
							groupEnd = index;
							numberStart = index;
							break;
						}
						break scanLeft;
					case 48: case 49: case 50: case 51: case 52:
					case 53: case 54: case 55: case 56: case 57:
					case 65: case 66: case 67: case 68: case 70:
						numberStart = index;
						break;
					// Code 69 ends the grouped part like a decimal mark only when groupSize is 3;
					// otherwise it counts as a digit.
					case 69:
						if (groupSize == 3) {
							groupEnd = index;
							numberStart = index;
							break;
						}
						numberStart = index;
						break;
					default:
						break scanLeft;
				}
			}
			else if (!BaseCalculatorActivity.isCursor(child)) {
				break;
			}
		}
		// The right scan from the child after the cursor works the same way: numberEnd moves past
		// each digit or mark, and the first decimal mark, or a 69 when groupSize is 3, sets
		// groupEnd if the left side found none. With no digits to the right, numberEnd stays at
		// the cursor, which leaves the cursor out of the range.
		int numberEnd = cursorIndex;
		scanRight:
		for (int i = cursorIndex + 1; i < childCount(); i++) {
			BaseView child = getChild(i);
			if ((child instanceof PunctuationView)) {
				int code = ((PunctuationView) child).getCode();
				switch (code)
				{
					case 32:
						if (separator == 32) {
							// The index is stepped back after a removal on the right, so the scan
							// goes on at the child that moved into this slot.
							removeChild(i--);
							break;
						}
						break scanRight;
					case 44:
					case 46:
						if (separator == code) {
							removeChild(i--);
							break;
						}
						if (decimalMark == code) {
							numberEnd = i + 1;
							if (groupEnd < 0) {
								groupEnd = i;
							}
							break;
						}
						break scanRight;
					case 48: case 49: case 50: case 51: case 52:
					case 53: case 54: case 55: case 56: case 57:
					case 65: case 66: case 67: case 68: case 70:
						numberEnd = i + 1;
						break;
					case 69:
						numberEnd = i + 1;
						if ((groupSize == 3) && (groupEnd < 0)) {
							groupEnd = i;
						}
						break;
					default:
						break scanRight;
				}
			}
			else if (!BaseCalculatorActivity.isCursor(child)) {
				break;
			}
		}
		// Only the part before the decimal mark is grouped.
		if (groupEnd >= 0) {
			numberEnd = groupEnd;
		}
		// spotCount is the number of digits in the range, with the cursor slot taken out when it
		// lies strictly inside.
		int span = numberEnd - numberStart;
		int spotCount;
		if ((cursorIndex > numberStart) && (cursorIndex < numberEnd)) {
			spotCount = span - 1;
		}
		else {
			spotCount = span;
		}
		// Walks left to right, counting down the digits still to the right including the current
		// one, and inserts a separator before the current child whenever that count is a multiple
		// of groupSize. With digits 1, 2, 3, 4 before the cursor and groupSize 3, the count drops
		// from 4 to 3 at the 2, a separator goes in before it, and the later counts 2 and 1 add
		// none, giving 1, separator, 2, 3, 4.
		for (int i = numberStart + 1; i < numberEnd; i++) {
			if (!BaseCalculatorActivity.isCursor(getChild(i))) {
				spotCount--;
				if (spotCount <= 0) break;
				if (spotCount % groupSize == 0) {
					BaseView groupChar = new PunctuationView(getContext(), separator, false);

					insertAt(groupChar, i);
					// Skips the new separator and widens the range so the loop still reaches the
					// number's last digit.
					i++;
					numberEnd++;
				}
			}
		}
	}

	/**
	 * The left operand becomes the numerator, and the fraction takes the operand's place because
	 * extractLeftOperand lowered cursorIndex as it removed children. The cursor then leaves this
	 * row: to the numerator if that is empty, otherwise to the empty denominator.
	 */
	private void insertDivision() {
		MathRow left = extractLeftOperand();
		MathRow right = new MathRow(getContext());

		addAtCursor(new DivideView(getContext(), this, left, right));
		removeCursor();

		if (left.childCount() == 0) {
			left.moveCursorLeft(0);
		}
		else {
			right.moveCursorLeft(0);
		}
	}

	/**
	 * Moves the children just left of the cursor into a new row, walking right to left. argCount
	 * tracks bracket depth: closers raise it and openers lower it, with kind 4 judged by isOpen,
	 * and an unmatched opener stops the walk. At depth 0 the walk also stops at a relation, plus,
	 * plus-minus, times, the chosen argument separator, a binary minus or a "%" StringView. With
	 * punctuation children 2, +, 5 before the cursor, only the 5 moves.
	 */
	private MathRow extractLeftOperand() {
		int argCount = 0;
		MathRow left = new MathRow(getContext());
		scan:
		while (cursorIndex > 0) {
			BaseView child = getChild(cursorIndex - 1);
			ArgItem arg;
			if (((child instanceof ArgItem)) &&
					(((ArgItem) child).getKind() == 4))
			{
				arg = (ArgItem) child;
				if (arg.isOpen()) {
					if (argCount > 0) {
						argCount--;
					}
					else {
						break;
					}
				}
				else {
					argCount++;
				}
			}
			else if ((child instanceof ArgItem)) {
				arg = (ArgItem) child;
				if (arg.isOpening()) {
					if (argCount > 0) {
						argCount--;
					}
					else {
						break;
					}
				}
				else {
					argCount++;
				}
			}
			else if ((child instanceof PunctuationView)) {
				String text = ((PunctuationView) child).getPlainText();
				if ((text.length() == 1) && (argCount <= 0))
				{
					switch (text.charAt(0))
					{
						case '+':
						case '<':
						case '=':
						case '>':
						case '\u00b1':
						case '\u00d7':
						case '\u2264':
						case '\u2265':
							break scan;
						case ',':
							if (SettingsActivity.getFuncArgSeparator() == 0)
								break scan;
							break;
						case ':':
							if (SettingsActivity.getFuncArgSeparator() == 2)
								break scan;
							break;
						case ';':
							if (SettingsActivity.getFuncArgSeparator() == 1)
								break scan;
							break;
						case '\u2212':
							// a minus at the start or after an operator is a sign and stays with the operand
							if ((cursorIndex - 1 > 0) && !isBinaryOperator(getChild(cursorIndex - 2)))
								break scan;
							break;
						default:
							break;
					}

				}
			}
			else if (((child instanceof StringView)) &&
					(argCount <= 0) &&
					(((StringView) child).getPlainText().equals("%"))) {
				break;
			}
			// addAtStart keeps the moved children in their original order, and cursorIndex drops
			// with each removal to its left.
			removeChild(cursorIndex - 1);
			cursorIndex -= 1;
			left.addAtStart(child);
		}
		// When the operand starts with an unlabelled opening kind-0 bracket and ends with a
		// closing kind-0 bracket, both ends are dropped; only those two children are checked.
		int lastIndex = left.childCount() - 1;
		if (lastIndex >= 1) {
			BaseView first = left.getChild(0);
			BaseView last = left.getChild(lastIndex);
			if (((first instanceof BracketView)) &&
					((last instanceof BracketView)))
			{
				BracketView tag = (BracketView) first;
				BracketView tag2 = (BracketView) last;
				if ((tag.getKind() == 0) && (tag.isOpening()) &&
						(tag.getLabel() == null) &&
						(tag2.getKind() == 0) &&
						(!tag2.isOpening()))
				{

					left.removeChild(lastIndex);
					left.removeChild(0);
				}
			}
		}
		return left;
	}

	/**
	 * Lists the characters after which a minus counts as a sign in extractLeftOperand.
	 */
	private boolean isBinaryOperator(BaseView view) {
		boolean result = false;
		if ((view instanceof PunctuationView)) {
			String text = ((PunctuationView) view).getPlainText();
			if (text.length() == 1) {
				switch (text.charAt(0))
				{
					case '+':
					case '=':
					case '\u00d7':
					case '\u2212':
						return true;
					default:
						break;
				}

			}
		}
		return result;
	}

	private void insertOpenBracket(int type) {
		addAtCursor(new BracketView(getContext(), null, type, 0));
	}

	private void insertCloseBracket(int type) {
		addAtCursor(new BracketView(getContext(), null, type, 1));
	}

	/**
	 * Inserts only an opening bracket of type 4; no closer is added here.
	 */
	private void insertAbs() {
		insertOpenBracket(4);
	}

	/**
	 * Inserts an empty exponent box at the cursor and asks it to take the cursor at its left.
	 */
	private void insertPower() {
		MathRow top = new MathRow(getContext());
		ExponentView exponent = new ExponentView(getContext(), this, top);
		addAtCursor(exponent);
		exponent.moveCursorLeft(0);
	}

	/**
	 * Builds the root with empty index and radicand rows; the root view's moveCursorRight(0)
	 * decides where the cursor goes.
	 */
	private void insertSqrt() {
		MathRow index = new MathRow(getContext());
		MathRow radicand = new MathRow(getContext());
		RootView root = new RootView(getContext(), this, index, radicand);
		addAtCursor(root);
		root.moveCursorRight(0);
	}

	/**
	 * Same as insertSqrt, except that the index row holds a PunctuationView of code 51.
	 */
	private void insertCubeRoot() {
		MathRow index = new MathRow(getContext());
		index.addAtEnd(new PunctuationView(getContext(), 51, false));
		MathRow radicand = new MathRow(getContext());
		RootView root = new RootView(getContext(), this, index, radicand);
		addAtCursor(root);
		root.moveCursorRight(0);
	}

	/**
	 * The operand left of the cursor becomes the index, with an outer plain bracket pair stripped;
	 * a filled index sends the cursor on through the root's moveCursorRight, an empty one through
	 * its moveCursorLeft.
	 */
	private void insertRootWithLeftIndex() {
		MathRow index = new MathRow(getContext());
		takeLeftOperand(index, true);
		MathRow radicand = new MathRow(getContext());
		RootView root = new RootView(getContext(), this, index, radicand);
		addAtCursor(root);

		if (index.childCount() > 0) {
			root.moveCursorRight(0);
		} else {
			root.moveCursorLeft(0);
		}
	}

	/**
	 * Fixed exponent holding one digit; no cursor move follows, so addAtCursor leaves the cursor
	 * after the new power.
	 */
	private void insertDigitExponent(char digit) {
		MathRow top = new MathRow(getContext());
		top.addAtEnd(new PunctuationView(getContext(), digit, false));
		ExponentView exponent = new ExponentView(getContext(), null, top);
		addAtCursor(exponent);
	}

	/**
	 * Log box with an empty contents row; the cursor stays after it.
	 */
	private void insertLog() {
		MathRow contents = new MathRow(getContext());
		LogBracketView bracket = new LogBracketView(getContext(), null, contents);
		addAtCursor(bracket);
	}

	private void insertNamedBox(String name) {
		BracketView view = new BracketView(getContext(), name, 0, 0);
		addAtCursor(view);
	}

	private void insertTextToken(String s) {
		addAtCursor(new StringView(getContext(), s));
	}

	/**
	 * Log box whose contents row holds a PunctuationView of code 50.
	 */
	private void insertLogBase2() {
		MathRow contents = new MathRow(getContext());
		contents.addAtEnd(new PunctuationView(getContext(), 50, false));
		LogBracketView bracket = new LogBracketView(getContext(), null, contents);
		addAtCursor(bracket);
	}

	/**
	 * The left operand becomes the log box's contents; if nothing was taken, the cursor moves into
	 * the empty contents row.
	 */
	private void insertLogWithLeftBase() {
		MathRow contents = new MathRow(getContext());
		takeLeftOperand(contents, true);
		LogBracketView bracket = new LogBracketView(getContext(), null, contents);
		addAtCursor(bracket);
		if (contents.childCount() == 0) {
			contents.moveCursorLeft(0);
		}
	}

	private void insertTranspose() {
		TransposeView transpose = new TransposeView(getContext());
		addAtCursor(transpose);
	}

	private void insertIntegral() {
		Context context = getContext();
		MathRow bottom = new MathRow(context);
		MathRow top = new MathRow(context);
		IntegralView integral = new IntegralView(context, this, bottom, top);
		addAtCursor(integral);
		integral.moveCursorLeft(0);
	}

	/**
	 * Inserts a rows-by-cols matrix, passes paren to setDeterminant, and asks the matrix to take
	 * the cursor at its left.
	 */
	public void insertMatrixSized(int rows, int cols, boolean paren) {
		MatrixView matrix = new MatrixView(getContext(), rows, cols);
		matrix.setDeterminant(paren);
		addAtCursor(matrix);
		matrix.moveCursorLeft(0);
	}

	/**
	 * Moves the operand before the cursor into target, keeping its order. A closing ArgItem brings
	 * everything back to its matching opener; a separator character brings the whole run of them,
	 * such as 12 in x12; a view with exponent layout brings itself plus, recursively, the operand
	 * before it; any other single view comes alone. cursorIndex drops with each removal.
	 */
	private void takeLeftOperand(MathRow target, boolean stripBrackets) {
		if (cursorIndex > 0) {
			BaseView prev = getChild(cursorIndex - 1);
			int argCount;
			ArgItem arg;
			if ((prev instanceof ArgItem))
			{
				arg = (ArgItem) prev;
				// An opening bracket or function box has no operand before it within its group, so
				// nothing is taken.
				if ((arg.getKind() != 4) && (arg.isOpening())) {
					return;
				}
				// The closer is taken first, which is why the balance below starts at 1.
				removeChild(--cursorIndex);
				target.addAtStart(prev);
				int i = cursorIndex;
				argCount = 1;
				// Walks left moving each child before judging it, so the matching opener is moved
				// too; closers raise the balance and openers lower it, with kind 4 judged by
				// isOpen. Reaching slot 0 ends the walk even when unbalanced.
				while (argCount > 0) {
					i--;
					if (i < 0) break;
					BaseView child = getChild(i);
					cursorIndex -= 1;
					removeChild(i);
					target.addAtStart(child);
					if ((child instanceof ArgItem))
					{
						arg = (ArgItem) child;
						if (arg.getKind() == 4)
						{
							if (arg.isOpen()) {
								if (argCount > 0) {
									argCount--;
								}
								else {
									break;
								}
							}
							else {
								argCount++;
							}
						}
						else if (arg.isOpening()) {
							if (argCount > 0) {
								argCount--;
							}
							else {
								break;
							}
						}
						else {
							argCount++;
						}
					}
				}
				// With stripBrackets, an unlabelled plain bracket pair at both ends of what was
				// taken is dropped.
				int endIndex = target.childCount() - 1;
				if ((stripBrackets) && ((target.getChild(0) instanceof BracketView)) &&
						((target.getChild(endIndex) instanceof BracketView)))
				{
					BracketView tag = (BracketView) target.getChild(0);
					BracketView tag2 = (BracketView) target.getChild(endIndex);
					if ((tag.getKind() == 0) && (tag.getLabel() == null) && (tag.isOpening()) &&
							(tag2.getKind() == 0) &&
							(!tag2.isOpening()))
					{
						target.removeChild(endIndex);
						target.removeChild(0);
					}
				}
			}
			else if (prev.getViewType() != LayoutType.EXPONENT_LAYOUT)
			{
				// argCount here only records whether any separator character was taken; if none
				// was, the single view before the cursor is taken instead.
				argCount = 0;
				while (isSeparatorChar(prev)) {
					removeChild(cursorIndex - 1);
					target.addAtStart(prev);
					cursorIndex -= 1;
					if (cursorIndex < 1) {
						argCount = 1;
						break;
					}
					prev = getChild(cursorIndex - 1);
					argCount = 1;
				}
				if (argCount == 0) {
					removeChild(cursorIndex - 1);
					target.addAtStart(prev);
					cursorIndex -= 1;
				}
			}
			else {
				// The exponent view is removed first, its base is gathered at target's start
				// without bracket stripping, and then the exponent is appended after it, restoring
				// base-then-exponent order.
				removeChild(cursorIndex - 1);
				cursorIndex -= 1;
				if (cursorIndex > 0) {
					takeLeftOperand(target, false);
				}
				target.addAtEnd(prev);
			}
		}
	}

	/**
	 * Resizes every child and, if the cursor is here, the cursor height, then recomputes the
	 * derived sizes and asks for a new layout.
	 */
	@Override
	public void setTextSize(int size) {
		unitSize = size;
		for (int i = 0; i < childCount(); i++) {
			BaseView child = getChild(i);
			child.setTextSize(size);
		}
		if (cursorIndex >= 0) {
			BaseCalculatorActivity calc = (BaseCalculatorActivity) getContext();
			calc.setCursorHeight(size);
		}
		minWidth = (int) (unitSize * scriptScale + 0.5F);
		lineSpacing = (int) (unitSize * 0.1F + 0.5F);
		requestLayout();
	}

	@Override
	public void setColor(int color) {
		for (int i = 0; i < childCount(); i++) {
			BaseView child = getChild(i);
			child.setColor(color);
		}
	}

	/**
	 * A row given a parent is no longer a layout's top row, so layout is dropped.
	 */
	@Override
	public void setParent(CompositeView parent) {
		super.setParent(parent);
		parentView = parent;
		layout = null;
	}

	/**
	 * Forwards the same coordinates to composite children only; other children are left as they
	 * are.
	 */
	@Override
	public void setPosition(int left, int top) {
		for (int i = 0; i < childCount(); i++) {
			BaseView child = getChild(i);
			if (child instanceof CompositeView)
				((CompositeView) child).setPosition(left, top);
		}
	}

	/**
	 * A row with no parent reports false; nested rows take the answer from the chain above.
	 */
	@Override
	public boolean isEditable() {
		if (parentView == null) {
			return false;
		}
		return parentView.isEditable();
	}

	/**
	 * The child argument is replaced by this row on the way up; a row with no parent does nothing.
	 */
	@Override
	public void attachTo(int value, CompositeView child) {
		if (parentView != null) {
			parentView.attachTo(value, this);
		}
	}

	/**
	 * Deletes the item before the cursor or before from. With the cursor past slot 0 the child
	 * left of it is the target; with the cursor in slot 0 it is the parent. A composite target
	 * performs the deletion itself with this row as source. A plain target is removed, the cursor
	 * takes its slot, and a digit or separator triggers regrouping. With no target the parent is
	 * asked, and a top-level row moves the cursor to its start.
	 */
	@Override
	public void unwrap(CompositeView from) {
		BaseView target = null;
		int index;
		if (cursorIndex > 0) {
			target = getChild(cursorIndex - 1);
			index = cursorIndex - 1;
			removeCursor();
		}
		else if (cursorIndex != 0) {
			// no cursor here: delete the item before the child the request came from
			int n = childCount();
			boolean found = false;
			index = 0;
			for (int i = 0; i < n; i++) {
				if (getChild(i) == from) {
					if (i == 0) {
						target = parentView;
						index = 0;
					}
					else {
						target = getChild(i - 1);
						index = i - 1;
					}
					found = true;
					break;
				}
			}
			// When from is not among the children, the last child becomes the target.
			if (!found && (n > 0) && (target == null)) {
				target = getChild(n - 1);
				index = n - 1;
			}
		}
		else {
			target = parentView;
			removeCursor();
			index = 0;
		}
		if (target instanceof CompositeView) {
			((CompositeView) target).unwrap(this);
		}
		else if (target != null) {
			removeChild(index);
			moveCursorTo(index);
			if (target instanceof PunctuationView) {
				switch (((PunctuationView) target).getCode()) {
					case 32:
					case 46:
					case 48: case 49: case 50: case 51: case 52:
					case 53: case 54: case 55: case 56: case 57:
					case 65: case 66: case 67: case 68: case 69: case 70:
						groupDigits();
						break;
					// A comma regroups only when it is not the argument separator, that is when
					// the separator setting is nonzero.
					case 44:
						if (SettingsActivity.getFuncArgSeparator() != 0) {
							groupDigits();
						}
						break;
					default:
						break;
				}
			}
		}
		else if (parentView != null) {
			parentView.unwrap(this);
		}
		else {
			moveCursorLeft(0);
		}
	}

	/**
	 * Returns the first line's ascent; lines is empty before the first layout, and get(0) then
	 * throws IndexOutOfBoundsException.
	 */
	@Override
	public int getAscent() {
		return ((LineInfo) lines.get(0)).ascent;
	}

	/**
	 * Rewrites each run of digits in this row, and by recursion in nested composites, from
	 * fromRadix to toRadix. Spaces, grouping marks and decimal marks are removed, as is code 69 in
	 * base 10, after which digits are dropped too. A run ends at other punctuation, a composite or
	 * any non-cursor view; the converted text goes in at the run's start and i jumps past it.
	 * Digits 2, 5, 5 converted from base 10 to 16 become F, F.
	 */
	@Override
	public void convertBase(int fromRadix, int toRadix) {
		// digits after a decimal mark are dropped
		boolean skipDigits = true;
		int numberStart = -1;
		String digits = null;
		for (int i = 0; i < childCount(); i++) {
			BaseView child = getChild(i);
			if (child instanceof PunctuationView) {
				int code = ((PunctuationView) child).getCode();
				switch (code) {
					case 32:
						removeChild(i);
						i--;
						continue;
					case 44:
						if (SettingsActivity.getDecimalMark() == 1) {
							removeChild(i);
							i--;
							skipDigits = true;
							continue;
						}
						if (SettingsActivity.getDigitGrouping() == 2) {
							removeChild(i);
							i--;
							continue;
						}
						break;
					case 46:
						if (SettingsActivity.getDecimalMark() == 0) {
							skipDigits = true;
						}
						removeChild(i);
						i--;
						continue;
					case 69:
						if (fromRadix == 10) {
							removeChild(i);
							i--;
							skipDigits = true;
							continue;
						}
						// otherwise E is a hexadecimal digit
					case 48: case 49: case 50: case 51: case 52:
					case 53: case 54: case 55: case 56: case 57:
					case 65: case 66: case 67: case 68: case 70:
						if (numberStart < 0) {
							digits = new String();
							skipDigits = false;
							numberStart = i;
						}
						if (!skipDigits) {
							digits = digits + (char) code;
						}
						removeChild(i);
						i--;
						continue;
					default:
						break;
				}
				if (numberStart >= 0) {
					i += insertConverted(digits, numberStart, fromRadix, toRadix);
					digits = null;
					numberStart = -1;
				}
			}
			else if (child instanceof CompositeView) {
				if (numberStart >= 0) {
					i += insertConverted(digits, numberStart, fromRadix, toRadix);
					numberStart = -1;
					digits = null;
				}
				((CompositeView) child).convertBase(fromRadix, toRadix);
			}
			else if ((child.getViewType() != LayoutType.CURSOR) && (numberStart >= 0)) {
				i += insertConverted(digits, numberStart, fromRadix, toRadix);
				digits = null;
				numberStart = -1;
			}
		}
		if (numberStart >= 0) {
			insertConverted(digits, numberStart, fromRadix, toRadix);
		}
	}

	/**
	 * Parses digits in fromRadix and writes them in toRadix; digits that are invalid in fromRadix,
	 * such as A in base 10, keep their old text. Upper-casing with Locale.US matches the A-F codes
	 * used elsewhere. Characters go in from last to first at the same index, so they read in
	 * order, and the returned count lets the caller step past them.
	 */
	private int insertConverted(String digits, int index, int fromRadix, int toRadix) {
		try {
			digits = new BigInteger(digits, fromRadix).toString(toRadix);
		} catch (NumberFormatException e) {
			// keep the digits as they were
		}
		String text = digits.toUpperCase(Locale.US);
		for (int i = text.length() - 1; i >= 0; i--) {
			insertAt(new PunctuationView(getContext(), text.charAt(i), false), index);
		}
		return text.length();
	}

	/**
	 * Mode 1 moves the selection start, mode 2 the end, and any other mode the cursor. A composite
	 * child to the left is entered from its right end; otherwise the position steps back one slot,
	 * which in cursor mode is position - 1 because the cursor itself fills slot position. At slot
	 * 0 the parent takes over through onChildDeleted, placing the cursor or bound just before this
	 * row; a top-level row stays where it is.
	 */
	public void moveLeft(int mode) {
		int position;
		switch (mode) {
			case 1:
				position = selectionStart;
				break;
			case 2:
				position = selectionEnd;
				break;
			default:
				position = cursorIndex;
				break;
		}
		if (position > 0) {
			BaseView child = getChild(position - 1);
			if (child instanceof CompositeView) {
				((CompositeView) child).moveCursorRight(mode);
			}
			else {
				switch (mode) {
					case 1:
						position--;
						setSelectionAt(position, (MathRow) getRoot(), true, true);
						break;
					case 2:
						position--;
						setSelectionAt(position, (MathRow) getRoot(), false, true);
						break;
					default:
						moveCursorTo(position - 1);
						break;
				}
			}
		}
		else if (parentView != null) {
			parentView.onChildDeleted(this, mode);
		}
	}

	public void moveRight(int mode) {
		// the cursor itself occupies a slot, so the next item sits one further on
		boolean cursorMode = mode == 0;
		int position;
		switch (mode) {
			case 1:
				position = selectionStart;
				break;
			case 2:
				position = selectionEnd;
				break;
			default:
				position = cursorIndex;
				break;
		}
		// In cursor mode the last slot that still has an item after the cursor is childCount() -
		// 2, hence the bound.
		if (position < (cursorMode ? childCount() - 1 : childCount())) {
			BaseView child;
			if (cursorMode) {
				child = getChild(position + 1);
			}
			else {
				child = getChild(position);
			}
			if (child instanceof CompositeView) {
				((CompositeView) child).moveCursorLeft(mode);
			}
			else {
				switch (mode) {
					case 1:
						position++;
						setSelectionAt(position, (MathRow) getRoot(), true, true);
						break;
					case 2:
						position++;
						setSelectionAt(position, (MathRow) getRoot(), false, true);
						break;
					default:
						// position + 2 is the slot after the next item, counted with the cursor
						// present; setCursorIndex lowers it by one once the old cursor goes. With
						// a, cursor, b and cursorIndex 1, the call passes 3, which becomes 2,
						// giving a, b, cursor.
						moveCursorTo(position + 2);
						break;
				}
			}
		}
		else if (parentView != null) {
			parentView.onChildChanged(this, mode);
		}
	}

	/**
	 * Recomputes unitSize from density and the current baseSize and applies it down the tree.
	 */
	public void resetTextSize() {
		setTextSize((int) (getContext().getResources().getDisplayMetrics().density * baseSize + 0.5F));
	}

	public int getUnitSize() {
		return unitSize;
	}

	/**
	 * Reports both selection bounds' anchors to the activity, then walks the children with a flag
	 * that turns on at selectionStart and off at selectionEnd; each child's returned flag carries
	 * on, so highlighting flows through nested rows. The result is false when the end sits at the
	 * row's end, true when the start does, and the carried flag otherwise. Unless skipSelf is set,
	 * a nested row gets the highlight overlay when it was entered highlighted and the result is
	 * true; a top-level row never gets one.
	 */
	@Override
	public boolean setHighlighted(BaseCalculatorActivity activity, boolean highlighted, boolean skipSelf) {
		boolean result = true;
		int n = childCount();
		reportSelectionPosition(activity, true);
		reportSelectionPosition(activity, false);
		boolean inside = highlighted;
		for (int i = 0; i < n; i++) {
			if (i == selectionStart) {
				inside = true;
			}
			if (i == selectionEnd) {
				inside = false;
			}
			inside = getChild(i).setHighlighted(activity, inside, skipSelf);
		}
		if (selectionEnd == n) {
			result = false;
		}
		else if (selectionStart != n) {
			result = inside;
		}
		if (!skipSelf && (parentView != null)) {
			if (highlighted && result) {
				setOverlayColor(highlightColor);
			}
			else {
				setOverlayColor(noHighlight);
			}
		}
		return result;
	}

	/**
	 * Works out where to anchor a bound's popup. y is the line's baseline plus a fifth of a unit,
	 * rounded: unitSize 50, ascent 40 and top 0 give 40 + 10 = 50. An empty row anchors at x 0 on
	 * the first line, and a bound after the last child anchors at that child's right edge on the
	 * last line. Otherwise the line is the first whose endIndex + offset exceeds the bound, and
	 * the end bound's offset of 1 keeps a bound at a line's end index on that line. Line tops here
	 * add heights without lineSpacing.
	 */
	private void reportSelectionPosition(BaseCalculatorActivity activity, boolean isStart) {
		int selection;
		if (isStart) {
			selection = selectionStart;
		}
		else {
			selection = selectionEnd;
		}
		if (selection >= 0) {
			int n = childCount();
			if (n != 0) {
				if (selection == n) {
					int lastLine = lines.size() - 1;
					int top = 0;
					for (int i = 0; i < lastLine; i++) {
						top = ((LineInfo) lines.get(i)).height + top;
					}
					int y = ((LineInfo) lines.get(lines.size() - 1)).ascent + top + (int) (unitSize * 0.19999999F + 0.5F);
					BaseView last = getChild(n - 1);
					int left = last.getMarginLeft();
					activity.showPopup(this, last.getOuterWidth() + left, y, isStart);
					return;
				}
				int offset = isStart ? 0 : 1;
				int size = lines.size();
				LineInfo line = null;
				int top = 0;
				for (int i = 0; i < size; i++) {
					line = (LineInfo) lines.get(i);
					if (line.endIndex + offset > selection) {
						break;
					}
					if (i + 1 < size) {
						top += line.height;
					}
				}
				int y = line.ascent + top + (int) (unitSize * 0.19999999F + 0.5F);
				int x;
				// A bound inside the line anchors at the left edge of the child in its slot; a
				// bound at the line's end anchors at the right edge of the line's last child.
				if (line.endIndex > selection) {
					x = getChild(selection).getMarginLeft();
				}
				else {
					int lastIndex = line.endIndex - 1;
					if (lastIndex >= n) {
						lastIndex = n - 1;
					}
					BaseView child = getChild(lastIndex >= 0 ? lastIndex : 0);
					int left = child.getMarginLeft();
					x = child.getOuterWidth() + left;
				}
				activity.showPopup(this, x, y, isStart);
				return;
			}
			activity.showPopup(this, 0, ((LineInfo) lines.get(0)).ascent + (int) (unitSize * 0.19999999F + 0.5F), isStart);
		}
	}

	/**
	 * Clears the first bound found of the chosen kind, the start for true and the end for false,
	 * searching this row and then composite children depth-first; returns true when one was
	 * cleared. setSelectionAt runs it on the root so that only one row holds each bound.
	 */
	@Override
	public boolean acceptCursor(boolean includeCursor) {
		if (includeCursor) {
			if (selectionStart >= 0) {
				selectionStart = -1;
				return true;
			}
		}
		else if (selectionEnd >= 0) {
			selectionEnd = -1;
			return true;
		}
		int n = childCount();
		for (int i = 0; i < n; i++) {
			BaseView child = getChild(i);
			if (((child instanceof CompositeView)) && (((CompositeView) child).acceptCursor(includeCursor))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets a selection bound from a touch. The line is picked by y as in onTouch, and a composite
	 * child whose left and right margins enclose x gets the point in its own coordinates.
	 * Otherwise the bound goes before the first child whose midpoint is at or beyond x, or, when
	 * none is, to the line's end, capped at childCount(). A bound already in the chosen slot is
	 * not set again.
	 */
	@Override
	public void placeCursor(MathRow root, int x, int y, boolean isStart) {
		int n = lines.size();
		LineInfo line = null;
		int i = 0;
		int ytop = 0;
		for (int ln = 0; ln < n; ln++) {
			line = (LineInfo) lines.get(ln);
			ytop += line.height;
			if ((y < ytop) || (ln + 1 >= n)) break;
			i = line.endIndex;
		}
		int selection;
		if (isStart) {
			selection = selectionStart;
		}
		else {
			selection = selectionEnd;
		}
		boolean selected = false;
		int j = childCount();
		while (i < line.endIndex) {
			if (i >= j) break;
			BaseView child = getChild(i);
			if ((child instanceof CompositeView) && (x >= child.getMarginLeft())) {
				if (((CompositeView) child).getMarginRight() >= x)
				{
					int tx = x - child.getMarginLeft();
					int ty = y - child.getMarginTop();
					((CompositeView) child).placeCursor(root, tx, ty, isStart);
					selected = true;
					break;
				}
			}
			else {
				int htx = child.getMarginLeft() + child.getOuterWidth() / 2;
				if (htx >= x) {
					if (selection != i) {
						setSelectionAt(i, root, isStart, true);
					}
					selected = true;
					break;
				}
			}
			i++;
		}
		if ((!selected) && (selection != line.endIndex)) {
			i = line.endIndex;
			if (i > j) {
				i = j;
			}
			setSelectionAt(i, root, isStart, true);
		}
	}

	/**
	 * Clears the bound of this kind across the root's tree, places it in slot index here and tells
	 * the activity which row holds it. With both set, the root then checks the order of the pair
	 * through trySelect and highlighting is redone from the root; trySelect's own corrections pass
	 * both as false, so they do not start this chain again.
	 */
	final void setSelectionAt(int index, MathRow root, boolean isStart, boolean both) {
		if (isStart) {
			root.acceptCursor(true);
			selectionStart = index;
			BaseCalculatorActivity activity = (BaseCalculatorActivity) getContext();
			activity.setFirstExpression(this);
			if (both) {
				root.trySelect(root, !isStart, new BoolProvider(false));
			}
		}
		else {
			root.acceptCursor(false);
			selectionEnd = index;
			BaseCalculatorActivity activity = (BaseCalculatorActivity) getContext();
			activity.setSecondExpression(this);
			if (both) {
				root.trySelect(root, !isStart, new BoolProvider(false));
			}
		}
		if (both) {
			root.setHighlighted((BaseCalculatorActivity) getContext(), false, false);
		}
	}

	/**
	 * Walks the tree in child order. state turns true on passing the bound named by from, which is
	 * the one the caller just set; on reaching the bound named by to with the pair out of order,
	 * the bound just set is moved onto this slot, so the start never follows the end. If the start
	 * was just set after the end, the walk, with isStart false, meets the end while state is false
	 * and moves the start onto it. Returns true once to is found, which stops the walk, including
	 * from nested composites.
	 */
	@Override
	protected boolean trySelect(MathRow row, boolean isStart, BoolProvider state)
	{
		int n = childCount();
		int from;
		int to;
		if (isStart) {
			from = selectionEnd;
		}
		else {
			from = selectionStart;
		}
		if (isStart) {
			to = selectionStart;
		}
		else {
			to = selectionEnd;
		}
		for (int i = 0; i < n; i++) {
			BaseView child = getChild(i);
			if (from == i) {
				state.set(true);
			}
			if (to == i) {
				if ((isStart) && (state.isEnabled())) {
					setSelectionAt(i, row, !isStart, false);
				}
				else if ((!isStart) && (!state.isEnabled())) {
					setSelectionAt(i, row, !isStart, false);
				}
				return true;
			}
			if (((child instanceof CompositeView)) &&
					(((CompositeView) child).trySelect(row, isStart, state)))
			{
				return true;
			}
		}
		if (from == n) {
			state.set(true);
		}
		if (to == n) {
			if ((isStart) && (state.isEnabled())) {
				setSelectionAt(n, row, !isStart, false);
			}
			else if ((!isStart) && (!state.isEnabled())) {
				setSelectionAt(n, row, !isStart, false);
			}
		}
		else {
			return false;
		}
		return true;
	}

	/**
	 * Deletes the selected children of this row and of nested rows. On reaching selectionStart the
	 * cursor is moved there without clearing the editor and the child is read again, since the
	 * cursor may now fill that slot. A child is removed only while inside the selection and still
	 * selected after any nested deletion, and the cursor never is; removal pulls cursorIndex and
	 * selectionEnd back and repeats slot i. The result tells the parent whether the selection
	 * continues past this row: false when the end is at the row's end, true when the start is.
	 */
	@Override
	public boolean tryDelete(boolean selected) {
		for (int i = 0; i < childCount(); i++) {
			BaseView child = getChild(i);
			if (selectionStart == i) {
				if (cursorIndex != i) {
					setCursorIndex(i, false);
					child = getChild(i);
				}
				selected = true;
			}
			boolean inside;
			if (selectionEnd == i) {
				inside = false;
			}
			else {
				inside = selected;
			}
			if ((child instanceof CompositeView)) {
				selected = ((CompositeView) child)
						.tryDelete(inside);
			}
			else {
				selected = inside;
			}
			if ((inside) && (selected) && (!BaseCalculatorActivity.isCursor(child))) {
				removeChild(i);
				if (cursorIndex > i) {
					cursorIndex -= 1;
				}
				if (selectionEnd > i) {
					selectionEnd -= 1;
				}
				i--;
			}
		}
		boolean result = selectionStart != childCount() ? selected : true;
		return selectionEnd != childCount() ? result : false;
	}

	/**
	 * Puts the start or end bound just before the child, or just after it when end is set, unless
	 * the bound is already there; a child not in this row changes nothing.
	 */
	void selectChild(MathRow target, BaseView child, boolean start, boolean end)
	{
		int n = childCount();
		int from = start ? selectionStart : selectionEnd;

		for (int i = 0; i < n; i++) {
			BaseView kid = getChild(i);
			if (kid == child) {
				int to = i + (end ? 1 : 0);
				if (from != to) {
					setSelectionAt(to, target, start, true);
				}
				break;
			}
		}
	}

	/**
	 * True when the chosen bound sits after the last child.
	 */
	public boolean isAtEdge(boolean start) {
		int n = childCount();
		return (((start) && (selectionStart == n)) || ((!start) && (selectionEnd == n)));
	}

	/**
	 * Returns false for an empty row and, for a single child, true only when it is a DivideView. A
	 * row opened by an opening ArgItem and closed by a closing one, ignoring a cursor at one end,
	 * also returns false. Otherwise it returns true as soon as any child is something other than a
	 * digit or the cursor, so 12 gives false and 1+2 gives true.
	 */
	final boolean needsBrackets() {
		int n = childCount();
		if (n == 0) {
			return false;
		}
		BaseView first = getChild(0);
		if (n == 1) {
			return (first instanceof DivideView);
		}
		BaseView last = getChild(n - 1);
		if (BaseCalculatorActivity.isCursor(first)) {
			first = getChild(1);
		} else if (BaseCalculatorActivity.isCursor(last)) {
			last = getChild(n - 2);
		}
		if (((first instanceof ArgItem)) &&
				((last instanceof ArgItem)))
		{
			ArgItem begin = (ArgItem) first;
			ArgItem end = (ArgItem) last;
			if ((begin.isOpening()) && (!end.isOpening())) {
				return false;
			}
		}
		for (int i = 0; i < n; i++) {
			BaseView child = getChild(i);
			if ((child instanceof PunctuationView))
			{
				switch (((PunctuationView) child).getCode())
				{
					case '0': case '1': case '2':
					case '3': case '4': case '5':
					case '6': case '7': case '8': case '9':
					case 'A': case 'B': case 'C':
					case 'D': case 'E': case 'F':
						continue;
				}

				return true;
			}
			if (!BaseCalculatorActivity.isCursor(child)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Makes this row the top of a layout: parent links are cut so that it behaves as a top-level
	 * row.
	 */
	final void attachToLayout(MathLayout root) {
		layout = root;
		parentView = null;
		super.setParent(null);
	}

	public final MathLayout getLayout() {
		return layout;
	}

	/**
	 * There is no matching decrease; the new level shows after the next layout and placement.
	 */
	public final void increaseSpacingLevel() {
		spacingLevel += 1;
	}
}
