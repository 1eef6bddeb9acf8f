/*
 * Lays out one regression data point as a row of two children, each read by index: 0 an axis label
 * MathLayout and 1 the value MathLayout. Measuring and layout work as in the graph equation row:
 * the label is measured first, and the value gets the wrap width left over and then fills the rest
 * of the row. addAxisTerm fills the label with an x or y variable numbered from the position and
 * sets the matching background. updateVariable later reads that variable back, so addAxisTerm has
 * to have run first.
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
import com.talvovia.view.RegressionVariableView;

import junit.framework.Assert;

/**
 * Entire layout for one regression point.
 */
class RegressionPointLayout extends ViewGroup implements WrapWidthAware {
    /**
     * Makes sure initOnce locks the axis label only once, on the first measure pass.
     */
    private boolean initialized = false;
    /**
     * Stays -1 until setWrapWidth is called; onMeasure subtracts the label width from it.
     */
    private int wrapWidth = -1;

    public RegressionPointLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public RegressionPointLayout(Context context) {
        super(context);
    }

    /**
     * Delayed to the first measure because children inflated from XML are not yet attached when
     * the constructor runs.
     */
    private void initOnce(){
        if (!this.initialized) {
            this.initialized = true;
            MathLayout ml = (MathLayout) this.getChildAt(0);
            ml.disableSelectOnTouch();
            ml.disableEditing();
        }
    }

    /**
     * Replaces the equation with one built from the given text, keeping the
     * old layout's editing state.
     */
    public final void replaceEquation(String text) {
        // Fetched before removal so its editable flag can be carried over to the new layout.
        MathLayout oldLayout = (MathLayout) this.getChildAt(1);
        this.removeViewAt(1);
        MathRow row = FormulaParser.buildFormula(getContext(), text, 3, SettingsActivity.isTextBoxEntry());
        MathLayout layout = new MathLayout(getContext(), row);
        if (!oldLayout.isEditable()) {
            layout.disableEditing();
            layout.disableSelectOnTouch();
        }
        // Reinserting at index 1 keeps the label-then-value order that the index casts in this
        // class rely on.
        this.addView(layout, 1);
    }

    /**
     * Resets the unit size of both rows.
     */
    public final void resetHorizontal() {
        // Only the text sizes are reset here; unlike the graph equation row there is no handle to
        // resize.
        MathLayout equationLayout = (MathLayout) this.getChildAt(1);
        MathLayout axisLayout = (MathLayout) this.getChildAt(0);
        equationLayout.getHorizontalLayout().resetTextSize();
        axisLayout.getHorizontalLayout().resetTextSize();
    }
    
    /**
     * @return The display text of the equation.
     */
    public final String getEquationText() {
        MathLayout ml = (MathLayout) this.getChildAt(1);
        return ml.getHorizontalLayout().getDisplayText();
    }

    /**
     * @return The entire equation block.
     */
    public final MathLayout getEquationLayout() {
        return (MathLayout) this.getChildAt(1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Locks the label before it is first measured.
        initOnce();
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int hmode = MeasureSpec.getMode(heightMeasureSpec);
        // Both specs must be UNSPECIFIED; anything else fails the assertion.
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
            // Only positive LayoutParams sizes become EXACTLY specs; MATCH_PARENT and WRAP_CONTENT
            // stay UNSPECIFIED.
            if (childLP.width > 0) {
                childWidthSpec = MeasureSpec.makeMeasureSpec(childLP.width, MeasureSpec.EXACTLY);
            }
            if (childLP.height > 0) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(childLP.height, MeasureSpec.EXACTLY);
            }
            
            // totalWidth is just the label width at this point, e.g. a wrap width of 400 and a 70
            // px label leave 330 for the value.
            if (i == 1) {
                ((MathLayout) child).setWrapWidth(this.wrapWidth - totalWidth);
            }
            child.measure(childWidthSpec, childHeightSpec);
            int measuredHeight = child.getMeasuredHeight();
            if (measuredHeight > heightMax) {
                heightMax = measuredHeight;
            }
            totalWidth += child.getMeasuredWidth();
        }
        // The row width is the sum of both children, raised to the suggested minimum if smaller,
        // and the height is the taller child.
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
        int startLeft = 0;
        // With two children this loop only places the label, centred vertically.
        for (int i = 0; i < count - 1; i++) {
            View child = this.getChildAt(i);
            int hh = child.getMeasuredHeight();
            int ctop = (height - hh) / 2;
            int ww = child.getMeasuredWidth();
            child.layout(startLeft, ctop, startLeft + ww, ctop + hh);
            startLeft += ww;
        }

        // The value spans the full height from the label's right edge to the row's right edge.
        View lastChild = this.getChildAt(1);
        lastChild.layout(startLeft, 0, width, height);
    }

    /**
     * Sets the axis label and background for the given position.
     */
    public final void addAxisTerm(int position) {
        Context cxt = this.getContext();
        
        MathLayout axisLayout = (MathLayout) this.getChildAt(0);
        MathRow axisRow = axisLayout.getHorizontalLayout();
        axisRow.clearContents();

        // Even positions get x and odd positions get y, both numbered position / 2 + 1, so
        // positions 0, 1, 2, 3 become x1, y1, x2, y2, with backgrounds alternating on each step.
        if (position % 2 == 0) {
            axisRow.addAtEnd(new RegressionVariableView(cxt, "x", position / 2 + 1));
            this.setBackgroundColor(cxt.getResources().getColor(ColorIds.problem_bg));
        }
        else {
            axisRow.addAtEnd(new RegressionVariableView(cxt, "y", position / 2 + 1));
            this.setBackgroundColor(cxt.getResources().getColor(ColorIds.result_bg));
        }
    }
    
    @Override
    public void setWrapWidth(int wrapWidth) {
        this.wrapWidth = wrapWidth;
        this.requestLayout();
    }
    
    final void updateVariable(){
        MathLayout axisLayout = (MathLayout) this.getChildAt(0);
        // Assumes the label row's first child is the RegressionVariableView added by addAxisTerm;
        // on an empty or differently filled row this cast or lookup fails.
        RegressionVariableView variable = (RegressionVariableView) axisLayout.getHorizontalLayout().getChild(0); 
        variable.useAltTypeface();
        
        MathLayout exprLayout = (MathLayout) this.getChildAt(1);
        // The value row is refreshed after the label's typeface change.
        exprLayout.refreshAll();
    }
}
