package com.talvovia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import com.talvovia.calculator.BaseCalculatorActivity;
import com.talvovia.util.BoolProvider;
import com.talvovia.util.ParseResult;

/**
 * Lays out a "log" label, a content row set lower at a reduced size, and a trailing '(' label
 * whose height follows the siblings after it in the parent row. It reports itself to sibling scans
 * as an opening item of kind 0.
 */
public class LogBracketView extends CompositeView implements ArgItem {

	/**
	 * Kept by setParent as a MathRow, and read by measuring, touch and cursor code, so it must be
	 * set before layout.
	 */
	private MathRow parent;
	private MathRow content;
	private PunctuationView logLabel;
	private PunctuationView suffixLabel;

	private int endIndex;
	/**
	 * Bracket height and ascent are set either by computeRowHeight or by another item's scan
	 * through setSize, and bracketAscent doubles as this view's ascent.
	 */
	private int bracketHeight;
	private int bracketAscent;
	/**
	 * The base size: content shrinks from it, the content's upward shift is 0.3 of it, and the
	 * bracket is never shorter than it.
	 */
	private int size;

	public LogBracketView(Context context, MathRow parent, MathRow content) {
		super(context, parent);

		content.setParent(this);
		insertChild(content, 0);
		this.content = content;
		logLabel = new PunctuationView(context, 65543, "log", false);
		// Inserting at index 0 after the content leaves the child order as label, content, then
		// suffix.
		insertChild(logLabel, 0);
		suffixLabel = new PunctuationView(context, '(', false);
		addChild(suffixLabel);
	}

	@Override
	public String getPlainText() {
		// Content "2" yields "log(2,".
		String text = "log(" + content.getPlainText();
		return text + ",";
	}

	@Override
	public String getDisplayText() {
		String text = "@log`" + content.getDisplayText();
		return text + "`";
	}

	@Override
	public String getEditText() {
		String text = "log(" + content.getEditText();
		return text + ",";
	}

	@Override
	public String getDisplayIfEnabled(BoolProvider enabler) {
		// Text comes out when the enabler is on or the content has text, so null content with the
		// enabler on still gives "@log``"; otherwise the result is null.
		boolean needed = enabler.isEnabled();
		String value = content.getDisplayIfEnabled(enabler);
		String text = "";
		if (needed || value != null) {
			if (value != null) {
				text = "@log`" + value;
			} else {
				text = "@log`";
			}
			text = text + "`";
		} else if (value == null && enabler.isEnabled()) {
			text = "(";
		}
		return text.equals("") ? null : text;
	}

	@Override
	public String getEditIfEnabled(BoolProvider enabler) {
		boolean needed = enabler.isEnabled();
		String value = content.getEditIfEnabled(enabler);
		String text = "";
		if (needed || value != null) {
			text = "log(";
			if (value != null) {
				text += value;
				text += ',';
			}
		} else if (value == null && enabler.isEnabled()) {
			text = "(";
		}
		return text.equals("") ? null : text;
	}

	@Override
	public int getLeftOffset(int offset, String value) {
		// Takes 4 off the offset before asking the content, then steps one back from a found
		// result; any negative answer from the content becomes -1.
		int result = content.getLeftOffset(offset - 4, value);
		if (result < 0) {
			result = -1;
		} else {
			--result;
		}
		return result;
	}

	@Override
	public int getRightOffset(int offset) {
		// Same as getLeftOffset, but takes 5 off the offset.
		int result = content.getRightOffset(offset - 5);
		if (result < 0) {
			result = -1;
		} else {
			--result;
		}
		return result;
	}

	@Override
	public void shiftPosition(ParseResult result) {
		// Adds 5 before the content shifts, then one more when result.second is false. Starting
		// from 0 with no content change and second false, first ends at 6.
		result.first = ((Integer) result.first).intValue() + 5;
		content.shiftPosition(result);
		if (!((Boolean) result.second)) {
			result.first = ((Integer) result.first).intValue() + 1;
		}
	}

	@Override
	public void onChildDeleted(BaseView child, int id) {
		if (parent != null) {
			parent.onChildDeleted(this, id);
		}
	}

	@Override
	public void moveCursorLeft(int from) {
		content.moveCursorLeft(from);
	}

	@Override
	public void onChildChanged(BaseView child, int cursorId) {
		if (parent != null) {
			parent.onChildChanged(this, cursorId);
		}
	}

	@Override
	protected void draw(Canvas canvas) {

	}

	@Override
	@SuppressLint("WrongCall")
	protected void measure() {
		int h;

		// First, determine our height
		computeRowHeight();

		// size the trailing bracket to match the following row
		suffixLabel.setTextSize(bracketHeight);
		// Scales the bracket glyph back to the text size: size 30 with bracketHeight 60 gives a
		// scale of 0.5.
		suffixLabel.setTextScale((float) size / bracketHeight);
		suffixLabel.markDirty();
		suffixLabel.measure();

		// determine the full height/width
		h = bracketHeight - bracketAscent;
		int w = logLabel.getWidth() + content.getWidth();
		// Depth below the baseline: the label's descent, minus 0.3 of size, plus the content
		// height, rounded. For label height 36, ascent 29, size 30 and content height 22, that is
		// 20.5, stored as 20.
		int h2 = (int) (logLabel.getHeight() - logLabel.getAscent() - 0.3f * size + content.getHeight() + 0.5f);
		if (h > h2) {
			h2 = h;
		}
		// Adding bracketAscent back puts the shared baseline bracketAscent pixels from the top,
		// matching placeChildren.
		setDimensions(w + suffixLabel.getWidth(), h2 + bracketAscent);
	}

	/**
	 * Scans the parent row from this view to the matching closing item and sizes the bracket to
	 * the row between them. It sets bracketHeight to the height of that row and bracketAscent to
	 * its ascent.
	 */
	@SuppressLint("WrongCall")
	private void computeRowHeight() {

		LineInfo linfo = null;
		ArgItem argItem;
		// If this view is not among the parent's children, nothing is counted and the bracket
		// falls back to size.
		int n = endIndex = parent.childCount();

		// Collect the siblings after us up to the matching closing bracket
		int i = 0;
		int depth = 0;
		boolean found = false;
		int spanCount = 0;
		int start = 0;
		while (true) {
			if (i >= n) {
				argItem = null;
				break;
			}
			BaseView next = parent.getChild(i);
			// Depth starts at 1 on this view; earlier siblings are skipped because found is still
			// false.
			if (next == this) {
				++depth;
				found = true;
				start = i + 1;
			} else if (found) {
				if (next instanceof ArgItem) {
					argItem = (ArgItem) next;
					if (argItem.isOpening()) {
						depth++;
					} else if (argItem.getKind() != 4) {
						--depth;
					}

					if (depth <= 0) {
						// A closer of any kind but 0 is sized to the text size and dropped, so
						// only a kind-0 closer is resized to the bracket below.
						if (argItem.getKind() != 0) {
							argItem.setSize(size, (int) (size * 0.8f + 0.5f));
							argItem = null;
						}
						// endIndex becomes the index of the closer. It stays at the parent's
						// child count when no closer is found.
						endIndex = i;
						break;
					}
				}
				// Counts siblings between this view and the closer; the closer itself is not
				// counted because the loop breaks first. With no closer, every later sibling is
				// counted.
				++spanCount;
			}
			i++;
		}
		if (spanCount > 0) {
			linfo = parent.measureLine(start, spanCount);
		}
		// The bracket never shrinks below the text size. For size 30 with no taller row,
		// bracketHeight is 30 and bracketAscent is (int)(24.5), which is 24.
		if (linfo != null && linfo.height > size) {
			bracketHeight = linfo.height;
			bracketAscent = linfo.ascent;
		} else {
			bracketHeight = size;
			bracketAscent = (int) (bracketHeight * 0.8f + 0.5f);
		}
		// Reached only with a kind-0 closer, which takes this bracket's size and is remeasured.
		if (argItem != null) {
			argItem.setSize(bracketHeight, bracketAscent);
			BaseView v = (BaseView) argItem;
			v.markDirty();
			v.measure();
		}
	}

	@Override
	protected void placeChildren() {
		int left = 0;
		int right = logLabel.getWidth();
		// Aligns the label's baseline with bracketAscent.
		int top = bracketAscent - logLabel.getAscent();
		int bottom = top + logLabel.getHeight();
		logLabel.setMargins(left, top, right, bottom);

		left = right;
		right += content.getWidth();
		// Raises the content so it overlaps the label's bottom by 0.3 of size, rounded.
		top = bottom - (int) (0.3f * size + 0.5f);
		bottom = top + content.getHeight();
		content.setMargins(left, top, right, bottom);

		left = right;
		right += suffixLabel.getWidth();
		top = 0;
		bottom = top + suffixLabel.getHeight();
		suffixLabel.setMargins(left, top, right, bottom);
	}

	@Override
	public void setTextSize(int size) {
		this.size = size;
		// The content gets 60% of size, but not less than 10dp. For size 30 at density 2 that is
		// 18 against 20, so 20 is used. The suffix size is set later, in measure.
		int contentSize = (int) (size * 0.6f + 0.5f);
		int minSize = (int) (10.0f * getContext().getResources().getDisplayMetrics().density + 0.5f);
		if (minSize > contentSize) {
			contentSize = minSize;
		}
		content.setTextSize(contentSize);
		logLabel.setTextSize(size);
		requestLayout();
	}

	@Override
	public void setColor(int c) {
		content.setColor(c);
		logLabel.setColor(c);
		suffixLabel.setColor(c);
	}

	@Override
	public void onTouch(float x, float y) {
		int w = logLabel.getWidth();
		// The left half of the label deletes this view. From there up to the suffix's middle, the
		// touch goes to the content in the content's own coordinates. Beyond that, the parent is
		// told with id 0.
		if (x < w / 2) {
			parent.onChildDeleted(this, 0);
		} else if (x < w + content.getWidth() + suffixLabel.getWidth() / 2) {
			content.onTouch(x - content.getMarginLeft(), y - content.getMarginTop());
		} else {
			parent.onChildChanged(this, 0);
		}
	}

	@Override
	public int getAscent() {
		return bracketAscent;
	}

	@Override
	public boolean setHighlighted(BaseCalculatorActivity app, boolean found, boolean sizeOnly) {
		/* Highlight our stuff */
		boolean result = logLabel.setHighlighted(app, found, sizeOnly);
		// The flag runs through label, content and suffix in order. The blue overlay needs both
		// the incoming flag and the final result; with sizeOnly the overlay is left as it was.
		result = content.setHighlighted(app, result, sizeOnly);
		result = suffixLabel.setHighlighted(app, result, sizeOnly);

		if (!sizeOnly) {
			if (found && result) {
				setOverlayColor(Color.BLUE);
			} else {
				setOverlayColor(Color.TRANSPARENT);
			}
		}

		return result;
	}

	@Override
	public boolean isEditable() {
		return parent.isEditable();
	}

	@Override
	public boolean acceptCursor(boolean toEnd) {
		/* Hand on */
		return content.acceptCursor(toEnd);
	}

	@Override
	public void placeCursor(MathRow row, int x0, int y0, boolean toEnd) {
		/* The cursor wants a location to be set inside us */
		int cursID = toEnd ? 1 : 2;
		int cx2 = suffixLabel.getWidth() / 2;

		/* Find out where it wants the cursor */
		if (x0 < logLabel.getWidth() / 2) {
			/* On the left - selects before */
			parent.selectChild(row, this, toEnd, false);
		} else if (x0 < cx2 + content.getMarginRight()) {
			/* In the content - pass it back */
			content.placeCursor(row, x0 - content.getMarginLeft(), y0 - content.getMarginTop(), toEnd);
		} else {
			/* beyond the end, ask to step out */
			parent.onChildChanged(this, cursID);
		}
	}

	@Override
	protected boolean trySelect(MathRow parent, boolean toEnd, BoolProvider policy) {
		/* Pass */
		return content.trySelect(parent, toEnd, policy);
	}

	@Override
	public boolean tryDelete(boolean direction) {
		/* Pass */
		return content.tryDelete(direction);
	}

	@Override
	public void setPosition(int ix, int cx) {
		/* Pass */
		content.setPosition(ix, cx);
	}

	@Override
	public void moveCursorRight(int from) {
		/* Pass */
		content.moveCursorRight(from);
	}

	@Override
	public void setParent(CompositeView parent) {
		super.setParent(parent);
		// The cast requires the parent to be a MathRow.
		this.parent = (MathRow) parent;
	}

	@Override
	public void attachTo(int previousChars, CompositeView container) {
		parent.attachTo(previousChars, this);
	}

	@Override
	public void unwrap(CompositeView me) {
		// A call from its own parent unwraps the content into this view. Otherwise this view is
		// removed from its parent by identity and the cursor moves to the freed index; if it is
		// not found, nothing happens.
		if (me == parent) {
			content.unwrap(this);
		} else if (parent != null) {
			int i;
			int n = parent.childCount();
			for (i = 0; i < n; i++) {
				if (parent.getChild(i) == this) {
					parent.removeChild(i);
					parent.moveCursorTo(i);
					break;
				}
			}
		}
	}

	@Override
	public boolean isOpen() {
		return false;
	}

	@Override
	public boolean isOpening() {
		// As an opener it raises depth in other brackets' scans rather than closing them.
		return true;
	}

	@Override
	public int getKind() {
		return 0;
	}

	@Override
	public void setSize(int height, int ascent) {
		// Lets a scan in another item set this bracket's size without measuring it.
		bracketHeight = height;
		bracketAscent = ascent;
	}

	@Override
	public void resetSize() {

	}

	@Override
	public LayoutType getViewType() {
		return LayoutType.BRACKET_VIEW;
	}
}
