/*
 * Draws a literal string, quoted in display text, and wraps it across lines once a maximum width
 * is set and exceeded. measure chooses between a single line and a cached StaticLayout, and draw
 * uses whichever one is present. The cache is dropped when the text size or the maximum width
 * changes, so the next measure rebuilds it.
 */
package com.talvovia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.talvovia.calculator.BaseCalculatorActivity;
import com.talvovia.util.AppContextHolder;
import com.talvovia.util.BoolProvider;
import com.talvovia.util.ParseResult;

public class StringView extends BaseView {
	private TextPaint paint;
	private StaticLayout layout;
	private String text;
	private int maxWidth = 0;
	private int textSize;

	public StringView(Context context, String text) {
		super(context);
		this.layout = null;
		this.text = text;
		paint = new TextPaint();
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
		return LayoutType.STRING_VIEW;
	}

	public String getPlainText() {
		return text;
	}

	public String getDisplayText() {
		return "\"" + text + "\"";
	}

	public String getEditText() {
		return text;
	}

	@Override
	public String getDisplayIfEnabled(BoolProvider enabled) {
		return enabled.isEnabled() ? "\"" + text + "\"" : null;
	}

	@Override
	public String getEditIfEnabled(BoolProvider enabled) {
		return enabled.isEnabled() ? text : null;
	}

	@Override
	public int getLeftOffset(int caret, String displayText) {
		caret -= text.length();
		return caret;
	}

	@Override
	public int getRightOffset(int caret) {
		// Two extra for the quotes added by getDisplayText, while getLeftOffset counts the edit
		// form without them.
		caret -= text.length() + 2;
		return caret;
	}

	@Override
	public void shiftPosition(ParseResult position) {
		position.first = (Integer) position.first + (text.length() + 2);
	}

	@Override
	public void setTextSize(int size) {
		paint.setTextSize(size);
		paint.setTextAlign(Paint.Align.LEFT);
		textSize = size;
		layout = null;
		requestLayout();
	}

	@Override
	public void setColor(int color) {
		paint.setColor(color);
		invalidateLayout();
	}

	@Override
	protected void measure() {
		float textWidth = paint.measureText(text);
		// Wrapping applies only when maxWidth is positive and the rounded width exceeds it; with
		// maxWidth 100 and a width of 250.4, the text wraps at 100.
		if (maxWidth > 0 && (int) (textWidth + 0.5f) > maxWidth) {
			// The layout is reused across measures until setTextSize or setMaxWidth clears it.
			if (layout == null)
				layout = new StaticLayout(text, paint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
			setDimensions(layout.getWidth(), layout.getHeight());
		} else {
			setDimensions((int) (textWidth + 0.5f), textSize);
		}
	}

	@Override
	protected void draw(Canvas canvas) {
		if (layout == null) {
			// A single line is drawn with its baseline at 80% of the text size.
			canvas.drawText(text, 0, textSize * 0.8f, paint);
		} else {
			layout.draw(canvas);
		}
	}

	public int getAscent() {
		return (int) (textSize * 0.8f + 0.5f);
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

	public final void setMaxWidth(int maxWidth) {
		// An unchanged value keeps the cached layout and requests no relayout.
		if (this.maxWidth != maxWidth) {
			layout = null;
			this.maxWidth = maxWidth;
			requestLayout();
		}
	}
}
