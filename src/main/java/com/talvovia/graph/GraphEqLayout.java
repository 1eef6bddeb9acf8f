/*
 * Lays out one graph equation as a single row of three children, each read by index: 0 a handle, 1
 * a label MathLayout and 2 the equation MathLayout. onMeasure and onLayout place them left to
 * right. The handle and label are measured first, so the equation gets whatever is left of the
 * wrap width given through setWrapWidth. setMode rewrites the label and sets visibility and
 * background from the display mode and the block's position, while the other public methods swap,
 * read, lock or resize the equation child. Every accessor casts by index, so the child order must
 * stay fixed; replaceEquation and setEquationLayout reinsert at index 2 to keep it.
 */
package com.talvovia.graph;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.talvovia.builder.FormulaParser;
import com.talvovia.calculator.ColorIds;
import com.talvovia.calculator.WrapWidthAware;
import com.talvovia.prefs.SettingsActivity;
import com.talvovia.view.MathLayout;
import com.talvovia.view.MathRow;
import com.talvovia.view.PunctuationView;

import junit.framework.Assert;

/**
 * Entire layout for Graph Activity equations.
 */
class GraphEqLayout extends ViewGroup implements WrapWidthAware {
    /**
     * Makes sure initOnce locks the label only once per instance, on the first measure pass.
     */
    private boolean initialized = false;

    /**
     * Graph equation block display mode.
     */
    private int mode = 0;
    /**
     * Stays -1 until setWrapWidth is called; onMeasure subtracts the widths of the children before
     * the equation from it.
     */
    private int wrapWidth = -1;

    public GraphEqLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public GraphEqLayout(Context context) {
        super(context);
    }

    /**
     * Runs from onMeasure rather than the constructor because children inflated from XML are added
     * after the constructor returns, so child 1 does not exist yet at construction time.
     */
    private void initOnce(){
        if (!this.initialized) {
            this.initialized = true;
            MathLayout ml = (MathLayout) this.getChildAt(1);
            ml.disableSelectOnTouch();
            ml.disableEditing();
        }
    }

    /**
     * Replaces the equation with one built from the given text, keeping the
     * old layout's editing state.
     */
    public final void replaceEquation(String text) {
    	// The old layout must be fetched before removal because its editable flag decides whether
    	// the new layout gets locked too.
    	MathLayout oldLayout = (MathLayout) this.getChildAt(2);
    	this.removeViewAt(2);
    	MathRow row = FormulaParser.buildFormula(getContext(), text, 3, SettingsActivity.isTextBoxEntry());
        MathLayout layout = new MathLayout(getContext(), row);
        if (!oldLayout.isEditable()) {
        	layout.disableEditing();
        	layout.disableSelectOnTouch();
        }
        // Inserting back at index 2 keeps the handle, label, equation order that every getChildAt
        // cast in this class depends on.
        this.addView(layout, 2);
    }

    /**
     * Resets the unit sizes and resizes the handle to match.
	 */
    public final void matchSizes() {
        MathLayout ml = (MathLayout) this.getChildAt(2);
        MathLayout labelLayout = (MathLayout) this.getChildAt(1);
        ml.getHorizontalLayout().resetTextSize();
        labelLayout.getHorizontalLayout().resetTextSize();
        View v = this.getChildAt(0);
        LayoutParams lp = v.getLayoutParams();
        // Makes the handle a square whose side is the equation's unit size, read after the reset
        // so it matches the new text size.
        lp.width = lp.height = ml.getHorizontalLayout().getUnitSize();
        // Changing LayoutParams fields in place has no effect until a new layout pass, hence the
        // explicit request.
        v.requestLayout();
    }
    
    /**
     * @return The display text of the equation.
     */
    public final String getEquationText() {
        MathLayout ml = (MathLayout) this.getChildAt(2);
        return ml.getHorizontalLayout().getDisplayText();
    }

    /**
     * @return The plain String value of the equation.
     */
    public final String getEquationString() {
        MathLayout ml = (MathLayout) this.getChildAt(2);
        return ml.getHorizontalLayout().getPlainText();
    }

    /**
     * Locks the equation against editing and selection.
     */
    public final void lockEquation() {
        MathLayout ml = (MathLayout) this.getChildAt(2);
        ml.disableEditing();
        ml.disableSelectOnTouch();
    }

    /**
     * @return The entire equation block.
     */
    public final MathLayout getEquationLayout() {
    	return (MathLayout) this.getChildAt(2);
    }
    
    public final void setEquationLayout(MathLayout ml) {
    	this.removeViewAt(2);
    	this.addView(ml, 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs before any measuring so the label is locked before its first measure and draw.
        initOnce();
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int hmode = MeasureSpec.getMode(heightMeasureSpec);
        // The parent must measure this row without constraints in both directions; any other spec
        // fails these assertions instead of being handled.
        Assert.assertTrue(mode == MeasureSpec.UNSPECIFIED);
        Assert.assertTrue(hmode == MeasureSpec.UNSPECIFIED);
        int count = this.getChildCount();
        int heightMax = 0;
        int totalWidth = 0;
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < count; i++) {
            View child = this.getChildAt(i);
            LayoutParams childLP = child.getLayoutParams();
            int childWidthSpec = unspecified;
            int childHeightSpec = unspecified;
            // Only a positive size in the LayoutParams becomes an EXACTLY spec; MATCH_PARENT and
            // WRAP_CONTENT are negative constants and fall back to UNSPECIFIED.
            if (childLP.width > 0) {
                childWidthSpec = MeasureSpec.makeMeasureSpec(childLP.width, MeasureSpec.EXACTLY);
            }
            if (childLP.height > 0) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(childLP.height, MeasureSpec.EXACTLY);
            }
            
            // totalWidth holds the summed widths of children 0 and 1 here, e.g. wrap width 480
            // with a 40 px handle and a 60 px label gives the equation 380; while the wrap width
            // is still -1 the value passed is negative.
            if (i == 2) {
            	((MathLayout) child).setWrapWidth(this.wrapWidth - totalWidth);
            }
            child.measure(childWidthSpec, childHeightSpec);
            int measuredHeight = child.getMeasuredHeight();
            if (measuredHeight > heightMax) {
                heightMax = measuredHeight;
            }
            totalWidth += child.getMeasuredWidth();
        }
        // The row is as wide as its children combined, but never narrower than the suggested
        // minimum width.
        totalWidth = totalWidth >= this.getSuggestedMinimumWidth() ? totalWidth : 
            this.getSuggestedMinimumWidth();
        this.setMeasuredDimension(totalWidth, heightMax);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l; int height = b - t;
        int count = this.getChildCount();
        int heightMax = 0;
        for (int i = 0; i < count; i++) {
            int measuredHeight = this.getChildAt(i).getMeasuredHeight();
            if (measuredHeight > heightMax) {
                heightMax = measuredHeight;
            }
        }
        // Every child except the last is centred vertically, e.g. a row 60 high and a child 40
        // high gives a top of 10.
        int startLeft = 0;
        for (int i = 0; i < count - 1; i++) {
            View child = this.getChildAt(i);
            int hh = child.getMeasuredHeight();
            int ctop = (height - hh) / 2;
            int ww = child.getMeasuredWidth();
            child.layout(startLeft, ctop, startLeft + ww, ctop + hh);
            startLeft += ww;
        }

        // The equation takes the full row height and stretches from the end of the earlier
        // children to the right edge, so it fills any width beyond its measured size.
        View lastChild = this.getChildAt(2);
        lastChild.layout(startLeft, 0, width, height);
    }

    /**
     * Change the display mode of a graph equation.
     */
    public final void setMode(int mode, int position) {
        // Calls repeating the current mode return with no change, even if the position differs;
        // since the field starts at 0, setMode(0, ...) on a fresh layout also does nothing.
        if (mode != this.mode) {
            Context cxt = this.getContext();
            
            MathLayout labelLayout = (MathLayout) this.getChildAt(1);
            MathRow labelRow = labelLayout.getHorizontalLayout();
            // The label row is emptied for every mode, so modes that add nothing below leave it
            // blank.
            labelRow.clearContents();

            // symbol codes: 120 'x', 121 'y', 114 'r', 61 '='
            if (mode == 2) {
                // In mode 2 every position is shown and the rows alternate between x and y labels,
                // e.g. position 4 gets x on the problem background and position 5 gets y on the
                // result background.
                if (position % 2 == 0) {
                    labelRow.addAtEnd(new PunctuationView(cxt, 120, true));
                    this.setBackgroundColor(cxt.getResources().getColor(ColorIds.problem_bg));
                }
                else {
                    labelRow.addAtEnd(new PunctuationView(cxt, 121, true));

                    this.setBackgroundColor(cxt.getResources().getColor(ColorIds.result_bg));
                }
                labelRow.addAtEnd(new PunctuationView(cxt, 61, false));

                this.setVisibility(View.VISIBLE);
            }
            else if (mode == 3) {
                // In mode 3 each visible block gets an r label, and odd positions are hidden.
                labelRow.addAtEnd(new PunctuationView(cxt, 114, true));
                labelRow.addAtEnd(new PunctuationView(cxt, 61, false));
                if (position % 2 == 1) {
                	this.setVisibility(View.GONE);
                }
                else {
                	this.setVisibility(View.VISIBLE);
                }
                
                // The background alternates once per pair of positions: 0 and 1 use the problem
                // colour, 2 and 3 the result colour, then 4 starts over.
                if (position % 4 == 0) {
                    this.setBackgroundColor(cxt.getResources().getColor(ColorIds.problem_bg));
                }
                else {
                    this.setBackgroundColor(cxt.getResources().getColor(ColorIds.result_bg));
                }
            }
            else if (mode == 5) {
            	// The block holds the computed regression equation, which is not edited.
            	lockEquation();
            	// Only the first position stays visible; the label stays empty and the background
            	// is left as it was.
            	if (position != 0) {
            		this.setVisibility(View.GONE);
            	}
            	else {
            		this.setVisibility(View.VISIBLE);
            	}
            }
            else {
                // Any other mode keeps an empty label, hides odd positions and colours by position
                // pairs as in mode 3.
                if (position % 2 == 1) {
                	this.setVisibility(View.GONE);
                }
                else {
                	this.setVisibility(View.VISIBLE);
                }
                if (position % 4 == 0) {
                    this.setBackgroundColor(cxt.getResources().getColor(ColorIds.problem_bg));
                }
                else {
                    this.setBackgroundColor(cxt.getResources().getColor(ColorIds.result_bg));
                }
            }
            // Stored only after the view is updated, so the guard above compares against the mode
            // that was last applied.
            this.mode = mode;
        }
    }

    @Override
    public void setWrapWidth(int wrapWidth) {
        // The new width takes effect only through onMeasure, so a layout pass is requested.
        this.wrapWidth = wrapWidth;
        this.requestLayout();
    }
    
    /**
     * Refreshes the label and the equation; the handle is not touched.
     */
    final void refreshAll() {
        MathLayout labelLayout = (MathLayout) this.getChildAt(1);
        labelLayout.refreshAll();
        MathLayout equationLayout = (MathLayout) this.getChildAt(2);
        equationLayout.refreshAll();
    }

}
