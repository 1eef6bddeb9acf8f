/*
 * Draws a memory reference as a full-size "M" with its index in smaller, lowered text after it. It
 * gives "M" plus the index as its plain, display and edit text. setTextSize stores the size and
 * requests layout. measure works out the box and records the width of "M" in mWidth, which draw
 * uses as the x position of the index, so measure has to run before draw. The offset methods and
 * shiftPosition treat the reference as two characters.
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

public class MemoryView extends BaseView {

	private String label;
	private int index;
	private float mWidth;
	
	private Paint paint;
	private int textSize;

	/**
	 * Fraction of the reduced text size that the index drops. In measure it adds textSize*0.6*0.3
	 * to the height; at textSize 40 that is 7.2.
	 */
	private static float subscriptRatio = 0.3f;
	/**
	 * Scale of the index text against the main text size; at textSize 40 the index is drawn at 24.
	 */
	private static float smallScale = 0.6f;
	@Override
	public LayoutType getViewType() {
		return LayoutType.MEM_VIEW;
	}

	public MemoryView(Context context, int memIndex) {
		super(context);
		this.index = memIndex;
		label = String.valueOf(index);
		paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setAlpha(255);
		paint.setTypeface(AppContextHolder.typeface);
		paint.setFakeBoldText(false);
		paint.setAntiAlias(true);
		paint.setTextScaleX(1.0f);
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	public String getPlainText() {
		return "M" + Integer.toString(index);
	}	

	@Override
	public String getDisplayText() {
		return "M" + Integer.toString(index);
	}	

	@Override
	public String getEditText() {
		return  "M" + Integer.toString(index);
	}	

	@Override
	public String getDisplayIfEnabled(BoolProvider b) {
		if (b.isEnabled()) 
			return "M" + Integer.toString(index);
		else
			return null;
	}	

	@Override
	public String getEditIfEnabled(BoolProvider b) {
		if (b.isEnabled()) 
			return "M" + Integer.toString(index);
		else
			return null;
	}	
	
	@Override
	public int getLeftOffset(int start, String str) {
		// take account of M#
		return start - 2;
	}

	@Override
	public int getRightOffset(int end) {
		return end - 2;		
	}  

	@Override
	public void shiftPosition(ParseResult pos) {
		// Adds the same two characters that getLeftOffset and getRightOffset subtract, so
		// positions stay consistent across the "M#" text.
		pos.first = ((Integer) pos.first).intValue() + 2;
	}
	
	@Override
	public void setTextSize(int size) {
		paint.setTextSize(size);
		paint.setTextAlign(Align.LEFT);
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
		// The paint may still be at the reduced index size from an earlier draw or measure, so the
		// full size is set again before "M" is measured.
		paint.setTextSize(textSize);
		float capSectionWidth = paint.measureText("M");
		mWidth = capSectionWidth;
		paint.setTextSize(textSize*smallScale);
		float indexSectionWidth = paint.measureText(label);
		// With textSize 40: the width is the "M" width plus the width of the index at size 24,
		// rounded, and the height is (int)(40+7.2+0.5) = 47.
		setDimensions((int) (capSectionWidth+indexSectionWidth+0.5f), 
				(int) (textSize+textSize*smallScale*subscriptRatio+0.5f));
	}

	@Override
	protected void draw(Canvas canvas) {
		paint.setTextSize(textSize);
		// The baseline at 0.8 of the text size is the value getAscent reports, so "M" lines up
		// with its neighbours.
		canvas.drawText("M", 0, textSize*0.8f, paint);
		float subSize = textSize*smallScale;
		paint.setTextSize(subSize);
		float dy = subSize*subscriptRatio;
		// The index baseline is textSize + dy - 0.2*subSize. At textSize 40 that gives 40+7.2-4.8
		// = 42.4, which lies inside the height of 47 from measure.
		canvas.drawText(label, mWidth, textSize+dy-subSize*0.19999999f, paint);
	}

	@Override
	public int getAscent() {
		return (int) (textSize*0.8f+0.5f);
	}

	@Override
	public boolean setHighlighted(
			BaseCalculatorActivity c, boolean selected, boolean topLevel) {
		// With topLevel set, the colours stay as they are and the flag is only passed back.
		if (!topLevel) {
			if (selected) {
				paint.setColor(Color.WHITE);
				setOverlayColor(Color.BLUE);
			} else {
				paint.setColor(Color.BLACK);
				setOverlayColor(Color.TRANSPARENT);
			}
		}
		return selected;
	}
}
