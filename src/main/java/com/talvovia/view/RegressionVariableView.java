/*
 * Draws a label at full size with an integer suffix at half size, lowered to the right of it. All
 * three text forms return empty strings and the enabled forms return null. The offset methods
 * return their input and shiftPosition does nothing, so the view adds nothing to serialised
 * positions. measure stores the label width in textWidth, which draw uses as the suffix's x
 * position, so measure must run first. Highlighting swaps the text and overlay colours unless
 * clearAll is set.
 */
package com.talvovia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;

import com.talvovia.calculator.BaseCalculatorActivity;
import com.talvovia.util.AppContextHolder;
import com.talvovia.util.BoolProvider;
import com.talvovia.util.ParseResult;

/**
 * Regression variable label with a smaller numeric index drawn after it.
 *
 */
public class RegressionVariableView extends BaseView
{
	private String text;
	private String subText;
	
	private Paint paint;
	private int textSize;
	private int subTextSize;

	private float textWidth;

	@Override
	public LayoutType getViewType() {
		return LayoutType.REGRESSION_VARIABLE_VIEW;
	}

	public RegressionVariableView(Context context, String text, int subValue) {
		super(context);
		this.text = text;
		this.subText = Integer.toString(subValue);
		paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setAlpha(255);
		paint.setFakeBoldText(false);
		paint.setAntiAlias(true);
		paint.setTextScaleX(1.0f);
		paint.setStyle(Paint.Style.FILL);
		setTypeface(false);
	}

	@Override
	public String getPlainText() {
		return "";
	}	

	@Override
	public String getDisplayText() {
		return "";
	}	

	@Override
	public String getEditText() {
		return "";
	}	

	@Override
	public String getDisplayIfEnabled(BoolProvider b) {
		return null;
	}	

	@Override
	public String getEditIfEnabled(BoolProvider b) {
		return null;
	}	
	
	@Override
	public int getLeftOffset(int start, String str) {
		return start;
	}

	@Override
	public int getRightOffset(int end) {
		return end;
	}  

	@Override
	public void shiftPosition(ParseResult pos) {
	}
	
	@Override
	public void setTextSize(int size) {
		paint.setTextSize(size);
		paint.setTextAlign(Align.LEFT);
		textSize = size;
		// Half the size, rounded: 40 gives 20 and 25 gives 13.
		subTextSize = (int)(size*0.5f+0.5f);
		requestLayout();		
	}

	@Override
	public void setColor(int color) {
		paint.setColor(color);
		invalidateLayout();
	}

	@Override
	protected void measure() {
		// Resets the full size, because the paint may still be at the suffix size from the last
		// draw.
		paint.setTextSize(textSize);
		textWidth = paint.measureText(text);
		paint.setTextSize(subTextSize);
		float indexSectionWidth = paint.measureText(subText);
		// Height is 0.6*textSize plus the suffix size; at textSize 40 that is 24+20 = 44.
		setDimensions(
				(int)(textWidth+indexSectionWidth+0.5f), 
				(int)(textSize-textSize*0.4f+subTextSize+0.5f));
	}

	@Override
	protected void draw(Canvas canvas) {
		paint.setTextSize(textSize);
		canvas.drawText(text, 0, textSize*0.8f, paint);
		paint.setTextSize(subTextSize);
		
		// The suffix baseline is 0.6*textSize + 0.8*subTextSize. At textSize 40 that is 24+16 =
		// 40, below the label baseline of 32.
		int imod = (int)(textSize-textSize*0.4f+subTextSize*0.8f+0.5f);
		canvas.drawText(subText, textWidth, imod, paint);
	}

	@Override
	public int getAscent() {
		return (int) (textSize*0.8f+0.5f);
	}

	@Override
	public boolean setHighlighted(BaseCalculatorActivity c, boolean enableHighlight, boolean clearAll) {
		if (!clearAll) {
			if (enableHighlight) {
				paint.setColor(Color.WHITE);
				setOverlayColor(Color.BLUE);
			} else {
				paint.setColor(Color.BLACK);
				setOverlayColor(Color.TRANSPARENT);
			}
		}
		return enableHighlight;
	}
	
	/**
	 * Layout is requested here because a typeface change can alter measured widths after
	 * construction.
	 */
	public final void useAltTypeface() {
		setTypeface(true);
	}
	
	/**
	 * Both paths set the same altTypeface; the flag only decides whether layout is requested.
	 */
	private final void setTypeface(boolean requestLayout) {
		paint.setTypeface(AppContextHolder.altTypeface);
		if (requestLayout)
			requestLayout();
	}
}
