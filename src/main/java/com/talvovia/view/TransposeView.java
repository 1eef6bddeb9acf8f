/*
 * Draws the transpose mark as a small superscript T. It maps to "^T" in plain and edit text and to
 * "@transpose``" in display text. setTextSize sets both the paint size and the height that measure
 * uses; before it runs, the stored ascent is 0, so measure gives a zero height.
 */
package com.talvovia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.talvovia.calculator.BaseCalculatorActivity;
import com.talvovia.util.AppContextHolder;
import com.talvovia.util.BoolProvider;
import com.talvovia.util.ParseResult;

public class TransposeView extends BaseView implements ScriptMarker {
	private Paint paint;
	private int ascent;

	public TransposeView(Context context) {
		super(context);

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
		return LayoutType.TRANSPOSE_VIEW;
	}

	@Override
	public String getPlainText() {
		return "^T";
	}

	@Override
	public String getDisplayText() {
		return "@transpose``";
	}

	@Override
	public String getEditText() {
		return "^T";
	}

	@Override
	public String getDisplayIfEnabled(BoolProvider enabled) {
		return enabled.isEnabled() ? "@transpose``" : null;
	}

	@Override
	public String getEditIfEnabled(BoolProvider enabled) {
		return enabled.isEnabled() ? "^T" : null;
	}

	@Override
	public int getLeftOffset(int caret, String displayText) {
		// The two characters of "^T" in the edit form.
		caret -= 2;
		return caret;
	}

	@Override
	public int getRightOffset(int caret) {
		// Twelve is the length of "@transpose``", the display form.
		caret -= 12;
		return caret;
	}

	@Override
	public void shiftPosition(ParseResult position) {
		position.first = (Integer) position.first + 12;
	}

	@Override
	public void setTextSize(int size) {
		// The mark uses 67% of the text size. Its height is that size rounded, but at least 10
		// density-independent pixels: a size of 30 gives 20, and at a density of 3 the floor of 30
		// wins.
		paint.setTextSize(size * 0.67f);
		paint.setTextAlign(Paint.Align.LEFT);
		ascent = (int) (size * 0.67f + 0.5f);
		int minHeight = (int) (getContext().getResources().getDisplayMetrics().density * 10 + 0.5f);
		if (minHeight > ascent)
			ascent = minHeight;
		requestLayout();
	}

	@Override
	public void setColor(int color) {
		paint.setColor(color);
		invalidateLayout();
	}

	@Override
	protected void measure() {
		String text = "T";

		float textWidth = paint.measureText(text);

		setDimensions((int) (textWidth + 0.5f), ascent);
	}

	@Override
	protected void draw(Canvas canvas) {
		// The baseline sits at 80% of the height.
		canvas.drawText("T", 0, getHeight() * 0.8f, paint);
	}

	public int getAscent() {
		// Returns -1 at every size; the ascent field feeds only the height in measure.
		return -1;
	}

	public boolean setHighlighted(BaseCalculatorActivity calc, boolean selected, boolean topLevel) {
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
}
