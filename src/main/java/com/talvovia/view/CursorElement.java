/*
 * Zero-content view standing for the editing cursor inside a MathRow. It takes a thin, full-height
 * box derived from the text size, draws nothing itself, and returns empty text and unchanged
 * offsets to every text and offset query.
 */
package com.talvovia.view;

import android.content.Context;
import android.graphics.Canvas;

import com.talvovia.calculator.BaseCalculatorActivity;
import com.talvovia.util.BoolProvider;
import com.talvovia.util.ParseResult;

public class CursorElement extends BaseView {

    private int size = 0;

    public CursorElement( Context context ) {
        super( context);
    }

    @Override
    void measure() {
        // Width is 5% and height 100% of the text size: size 40 gives 40*0.05 + 0.5 = 2.5,
        // truncated to 2, and height 40.
        setDimensions( (int) ( (float) size * 0.05f + 0.5f ), size );
    }

    @Override
    void draw( Canvas canvas ) {}

    @Override
    public LayoutType getViewType() {
        return LayoutType.CURSOR;
    }

    @Override
    public void setTextSize( int size ) {
        // A new size only takes effect once the layout pass calls measure again.
        this.size = size;
        requestLayout();
    }

    @Override
    public void setColor( int color ) {}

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
    public String getDisplayIfEnabled( BoolProvider boolProvider ) {
        // Yields an empty string when the provider is enabled and null otherwise.
        return boolProvider.isEnabled() ?
               "" :
               null;
    }

    @Override
    public String getEditIfEnabled( BoolProvider boolProvider ) {
        return boolProvider.isEnabled() ?
               "" :
               null;
    }

    @Override
    public int getLeftOffset( int offset, String expression ) {
        return offset;
    }

    @Override
    public int getRightOffset( int offset ) {
        return offset;
    }

    @Override
    public void shiftPosition( ParseResult shiftAmount ) {}

    @Override
    public int getAscent() {
        // Ascent is 80% of the size: size 40 gives 32.5, truncated to 32.
        return (int) ( (float) size * 0.8f + 0.5f );
    }

    @Override
    public boolean setHighlighted( BaseCalculatorActivity baseCalculatorActivity, boolean highlighted, boolean topLevel ) {
        return highlighted;
    }

    /**
     * The row the cursor is inserted into.
     */
    public void attachTo( MathRow row ) {
        setParent( row );
    }

    /**
     * Gives the cursor's position inside its MathLayout, where the cursor image is laid out.
     */
    public void setPosition( int[] position ) {
        computeLocation( position );
    }

}
