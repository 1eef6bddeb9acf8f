/*
 * Draws a single punctuation or operator glyph and maps it to text whose form depends on the
 * current settings. Drawing and measuring always use the stored text. Every text and caret method
 * goes through resolveText, so separators, decimal marks and spaces can change or vanish in the
 * text output without altering the drawing. A minus-plus sign is swapped for a plus-minus glyph
 * and turned upside down at draw time.
 */
package com.talvovia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.talvovia.calculator.BaseCalculatorActivity;
import com.talvovia.prefs.SettingsActivity;
import com.talvovia.util.AppContextHolder;
import com.talvovia.util.BoolProvider;
import com.talvovia.util.ParseResult;

public class PunctuationView extends BaseView {
	private Paint paint;
	private String text;
	private int code;
	private boolean flipped;
	private static final String MINUS_PLUS_SIGN = new String(new int[] { 8723 }, 0, 1);
	private boolean useAltTypeface;
	private int textSize;

	public PunctuationView(Context context, int code, boolean useAltTypeface) {
		// Builds the text from the single code point.
		this(context, code, new String(new int[] { code }, 0, 1), useAltTypeface);
	}

	public PunctuationView(Context context, int code, String text, boolean useAltTypeface) {
		super(context);
		this.text = text;
		this.code = code;
		this.useAltTypeface = useAltTypeface;
		paint = new Paint();
		paint.setColor(textColor);
		paint.setAlpha(255);
		paint.setFakeBoldText(false);
		paint.setAntiAlias(true);
		paint.setTextScaleX(1f);
		paint.setStyle(Paint.Style.FILL);
		// Passing false avoids a layout request during construction.
		applyTypeface(false);
		// the minus-plus sign is drawn as a plus-minus sign turned upside down
		if (MINUS_PLUS_SIGN.equals(text)) {
			this.text = new String(new int[] { 177 }, 0, 1);
			flipped = true;
		} else {
			flipped = false;
		}
	}

	@Override
	public LayoutType getViewType() {
		return LayoutType.TEXT_VIEW;
	}

	private String resolveText() {
		String s = text;

		// Codes not listed here keep the stored text.
		switch (code) {
		case 44: // ','
			// For a comma, separator setting 0 keeps it; otherwise decimal mark setting 1 turns it
			// into a period, and any other combination drops it.
			if (SettingsActivity.getFuncArgSeparator() == 0)
				s = ",";
			else if (SettingsActivity.getDecimalMark() == 1)
				s = ".";
			else
				s = "";
			break;
		case 58: // ':'
			s = SettingsActivity.getFuncArgSeparator() == 2 ? "," : "";
			break;
		case 59: // ';'
			s = SettingsActivity.getFuncArgSeparator() == 1 ? "," : "";
			break;
		case 46: // '.'
			s = SettingsActivity.getDigitGrouping() == 3 ? "" : ".";
			break;
		// A space never reaches the text output.
		case 32:
			s = "";
			break;
		}

		return s;
	}

	public String getPlainText() {
		return resolveText();
	}

	public String getDisplayText() {
		return resolveText();
	}

	public String getEditText() {
		return resolveText();
	}

	@Override
	public String getDisplayIfEnabled(BoolProvider enabled) {
		return enabled.isEnabled() ? resolveText() : null;
	}

	@Override
	public String getEditIfEnabled(BoolProvider enabled) {
		return enabled.isEnabled() ? resolveText() : null;
	}

	@Override
	public int getLeftOffset(int caret, String displayText) {
		// The caret moves by the resolved length, so a dropped character moves it by zero; a ':'
		// with separator setting 2 moves it by one.
		caret -= resolveText().length();
		return caret;
	}

	@Override
	public int getRightOffset(int caret) {
		caret -= resolveText().length();
		return caret;
	}

	@Override
	public void shiftPosition(ParseResult position) {
		position.first = (Integer) position.first + resolveText().length();
	}

	@Override
	public void setTextSize(int size) {
		paint.setTextSize(size);
		paint.setTextAlign(Paint.Align.LEFT);
		textSize = size;
		requestLayout();
	}

	@Override
	public void setColor(int color) {
		paint.setColor(color);
		invalidateLayout();
	}

	@Override
	protected void measure() {
		float textWidth;

		// The width comes from the stored text, not the resolved one.
		if (text.equals("\t")) {
			// a tab is measured as three spaces
			textWidth = paint.measureText("   ");
		} else {
			textWidth = paint.measureText(text);
		}

		setDimensions((int) (textWidth + 0.5f), textSize);
	}

	@Override
	protected void draw(Canvas canvas) {
		if (flipped) {
			// Rotating 180 degrees about the view's center turns the glyph upside down in place;
			// save and restore keep the rotation away from later drawing.
			canvas.save();
			float halfHeight = getOuterHeight() / 2f;
			canvas.rotate(180, getOuterWidth() / 2f, halfHeight);
			canvas.drawText(text, 0, getHeight() * 0.8f, paint);
			canvas.restore();
		} else {
			canvas.drawText(text, 0, getHeight() * 0.8f, paint);
		}
	}

	@Override
	public int getAscent() {
		// Computed from the size on each call; a size of 30 gives 24.
		return (int) (textSize * 0.8f + 0.5f);
	}

	@Override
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

	public int getCode() {
		return code;
	}

	public final void setTextScale(float scale) {
		// Only changes the paint; the width follows at the next measure.
		paint.setTextScaleX(scale);
	}

	public final void useSecondaryTypeface() {
		// Reapplies the typeface chosen at construction and requests a relayout.
		applyTypeface(true);
	}

	private final void applyTypeface(boolean update) {

		if (useAltTypeface) {
			paint.setTypeface(AppContextHolder.altTypeface);
		} else {
			paint.setTypeface(AppContextHolder.typeface);
		}

		if (update)
			requestLayout();
	}
}
