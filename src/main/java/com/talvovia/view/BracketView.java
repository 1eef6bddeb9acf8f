/*
 * Draws one bracket glyph, optionally led by a function label, and keeps its height in step with
 * the content it encloses. An opening bracket scans its sibling views in the parent MathRow for
 * the matching closer. It measures the run between them and grows both itself and that closer to
 * the run's height. Absolute-value bars (type 4) use the same glyph on both sides, so they sit in
 * state 2 and are sorted into opening and closing only while measuring. The text methods emit the
 * label and glyph in three forms, and the offset methods count the same characters.
 */
package com.talvovia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.talvovia.calculator.BaseCalculatorActivity;
import com.talvovia.util.AppContextHolder;
import com.talvovia.util.BoolProvider;
import com.talvovia.util.ParseResult;

public class BracketView extends BaseView implements ArgItem {
	Paint paint;
	String label;
	MathRow layout;
	int textSize;
	int scaledSize;
	int ascent;
	float textWidth;

	int type, state;
	boolean expanded = true;
	/**
	 * The index in the parent row where this bracket's phrase ends; it stays at the child count
	 * when no matching closer is found.
	 */
	int endIndex = Integer.MAX_VALUE;

	/**
	 * The glyph by type (0 round, 1 braces, 2 floor, 3 ceiling, 4 absolute value) and state (0
	 * opening, 1 closing, 2 an absolute value bar not yet paired).
	 */
	private static final char[][] bracketTable = { { '(', ')' }, { '{', '}' }, { '\u230a', '\u230b' },
			{ '\u2308', '\u2309' }, { '|', '|', '|' } };

	public BracketView(Context context, String label, int type, int state) {
		super(context);
		this.label = label;
		this.type = type;
		this.state = state;
		
		// a bracket of type 4 always starts out in state 2
		if (this.type == 4)
			this.state = 2;
		
		paint = new Paint();
		paint.setColor(textColor);
		paint.setAlpha(255);
		paint.setTypeface(AppContextHolder.typeface);
		paint.setFakeBoldText(false);
		paint.setAntiAlias(true);
		paint.setTextScaleX(1f);
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	public LayoutType getViewType() {
		return LayoutType.BRACKET_VIEW;
	}

	@Override
	public String getPlainText() {
		String res = label != null ? label : "";
		return res + String.valueOf(bracketTable[type][state]);
	}

	@Override
	public String getDisplayText() {
		// With the label "sin" this yields "@sin(", five characters, which is the count that
		// getRightOffset and shiftPosition use.
		String res = "";
		if (label != null) {
			if (label.equals("det")) {
				// "det" maps to a dedicated token
				res = "@DETFUNC";
			} else {
				res = "@" + label;
			}
		}
		return res + bracketTable[type][state];
	}

	@Override
	public String getEditText() {
		String res = label != null ? label : "";
		return res + String.valueOf(bracketTable[type][state]);
	}

	@Override
	public String getDisplayIfEnabled(BoolProvider enabled) {
		return enabled.isEnabled() ? getDisplayText() : null;
	}

	@Override
	public String getEditIfEnabled(BoolProvider enabled) {
		return enabled.isEnabled() ? getEditText() : null;
	}

	@Override
	public int getLeftOffset(int caret, String displayText) {
		// Counts the edit form, which is the label plus the glyph without the @ prefix; "sin("
		// moves the caret back four.
		if (label != null)
			caret -= label.length();
		caret--;
		return caret;
	}

	@Override
	public int getRightOffset(int caret) {
		if (label != null) {
			if (label.equals("det")) {
				// Eight is the length of "@DETFUNC"; any other label adds its length plus one for
				// the @.
				caret -= 8;
			} else {
				caret -= label.length() + 1;
			}
		}
		caret -= 1;
		return caret;
	}

	@Override
	public void shiftPosition(ParseResult position) {
		if (label != null) {
			if (label.equals("det")) {
				position.first = (Integer) position.first + 8;
			} else {
				position.first = (Integer) position.first + (label.length() + 1);
			}
		}
		position.first = (Integer) position.first + 1;
	}

	@Override
	public void setTextSize(int size) {
		paint.setTextSize(size);
		paint.setTextAlign(Paint.Align.LEFT);
		textSize = size;
		scaledSize = textSize;
		// The ascent is 80% of the size, rounded; a size of 40 gives 32. It holds until measure
		// finds taller content.
		ascent = (int) (textSize * 0.8f + 0.5f);
		requestLayout();
	}

	@Override
	public void setColor(int color) {
		paint.setColor(color);
		invalidateLayout();
	}

	@Override
	protected void measure() {
		// Only an opening bracket sizes its content; a closer is sized by its opener through
		// setSize.
		if (state == 0) {
			resolveChildSize();
		} else if (type == 4 && state == 2) {
			// treat the bracket as complete while measuring
			state = 0;
			expanded = true;
			resolveChildSize();
		}

		paint.setTextSize(textSize);
		paint.setTextScaleX(1f);

		float width1 = 0f, width2;
		if (label != null) {
			// The field keeps the label width alone, which draw uses to place the glyph; the local
			// sum below sets the view's width.
			textWidth = paint.measureText(label);
			width1 = textWidth;
		}
		width2 = paint.measureText(String.valueOf(bracketTable[type][state]));
		float textWidth = width1 + width2;

		// a bracket of type 4 returns to state 2 after measuring
		if (type == 4)
			state = 2;

		// Every type 4 bar, including one that collapse set to state 1, leaves measure in state 2.
		// The height is the scaled size, so the bracket is as tall as its content.
		setDimensions((int) (textWidth + 0.5f), scaledSize);
	}

	@SuppressLint("WrongCall")
	private void resolveChildSize() {
		// Walks the parent row from just after this view, starting at depth 1. Depth rises at each
		// opener and falls at each closer, and span counts the views passed. For the row [this, a,
		// b, ")"], depth hits 0 at index 3, so endIndex is 3 and views 1 to 2 are measured. The
		// layout field must already be set by setParent.
		int count = layout.childCount();
		endIndex = count;
		int depth = 0, span = 0, j = 0;
		boolean start = false;
		boolean valid = true;
		ArgItem found = null;
		for (int i = 0; i < count; i++) {
			BaseView childView = layout.getChild(i);
			if (childView == this) {
				depth++;
				j = i + 1;
				start = true;
				continue;
			}
			if (!start)
				continue;
			if (childView instanceof ArgItem) {
				ArgItem argItem = (ArgItem) childView;
				// A bar not yet paired is not opening, so a kind 4 item lowers depth only when
				// this view is a bar at depth 1, which also marks that bar as its closer;
				// otherwise it counts as content.
				if (argItem.isOpening())
					depth++;
				else if (argItem.getKind() != 4)
					depth--;
				else if (type == 4 && depth <= 1 && argItem.getKind() == 4) {
					// collapse the following bracket of type 4
					((BracketView) argItem).collapse();
					depth--;
				}
				if (depth <= 0) {
					boolean paired = isPairedWith(argItem);
					// An unmatched closer of another kind ends the scan but is reset to plain text
					// size; for a bar, an unmatched end leaves endIndex at the child count.
					if (!paired) {
						// the bracket found does not match this one
						if (type != 4) {
							argItem.setSize(textSize, (int) (textSize * 0.8f + 0.5f));
							argItem = null;
						} else {
							valid = false;
							argItem = null;
						}
					}
					if (valid)
						// the bracket phrase ends here
						endIndex = i;
					found = argItem;
					break;
				}
				span++;
				continue;
			}
			if (start)
				span++;
		}
		LineInfo info = null;
		if (span > 0)
			info = layout.measureLine(j, span);
		// Content taller than the text size sets the new height and ascent; otherwise, including
		// an empty span, the bracket falls back to the text size.
		if (info != null && info.height > textSize) {
			scaledSize = info.height;
			ascent = info.ascent;
		} else {
			scaledSize = textSize;
			ascent = (int) (scaledSize * 0.8f + 0.5f);
		}
		if (found != null) {
			found.setSize(scaledSize, ascent);
			// Closers that are not bars are remeasured at once, so their width follows the new
			// height.
			if (type != 4) {
				BaseView arg = (BaseView) found;
				arg.markDirty();
				arg.measure();
			}
		}
	}

	@Override
	protected void draw(Canvas canvas) {
		int x = 0;
		if (label != null) {
			paint.setTextScaleX(1f);
			paint.setTextSize(textSize);
			canvas.drawText(label, x, ascent, paint);
			x += textWidth;
		}
		paint.setTextSize(scaledSize);
		// The glyph is drawn at the scaled size but squeezed horizontally by textSize/scaledSize,
		// so it grows taller without getting wider; sizes 40 and 80 give a scale of 0.5.
		paint.setTextScaleX((float) textSize / scaledSize);
		canvas.drawText(String.valueOf(bracketTable[type][state]), x, getHeight() * 0.8f, paint);
	}

	@Override
	public int getAscent() {
		return ascent;
	}

	@Override
	public boolean setHighlighted(BaseCalculatorActivity calc, boolean selected, boolean topLevel) {
		// Top-level highlighting leaves the colors unchanged; the result is always the selected
		// flag.
		if (!topLevel) {
			if (selected) {
				paint.setColor(highlightTextColor);
				setOverlayColor(highlightColor);
			} else {
				paint.setColor(textColor);
				setOverlayColor(noHighlight);
			}
		}
		return selected;
	}

	@Override
	public void setSize(int textSize, int ascent) {
		scaledSize = textSize;
		this.ascent = ascent;
	}

	@Override
	public void resetSize() {
		scaledSize = textSize;
		ascent = (int) (scaledSize * 0.8f + 0.5f);
	}

	private void collapse() {
		state = 1;
		expanded = false;
	}

	private boolean isPairedWith(ArgItem other) {
		int type = other.getKind();

		// types 2 and 3 pair with each other
		return type == this.type || (this.type == 2 && type == 3)
				|| (this.type == 3 && type == 2);
	}
	
	@Override
	public void setParent(CompositeView parent) {
		super.setParent(parent);
		// Caches the parent as the row that resolveChildSize scans; a parent that is not a MathRow
		// throws ClassCastException.
		layout = (MathRow) parent;
	}

	@Override
	public final int getKind() {
		return type;
	}

	@Override
	public final boolean isOpening() {
		return state == 0;
	}

	@Override
	public final boolean isOpen() {
		// Only bars report expansion; collapse clears it and a bar's own measure sets it again.
		return type == 4 ? expanded : false;
	}

	public final String getLabel() {
		return label;
	}
}
