package com.talvovia.calculator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * <p>
 * ProblemLayout applies a common minimum width and wrap width to its children,
 * so that items inside ProblemLayout horizontally start from the same column.
 * </p>
 */
public class ProblemLayout extends LinearLayout {

    /**
     * The minimum width applied to children. Initialized to the parent width
     * and grown to the widest width this layout has been given.
     */
    private int minWidth = -1;

    /**
     * The wrap width for children, initialized to parent's width in
     * {@link #onSizeChanged(int, int, int, int)} and changed through
     * {@link #setWrapWidth(int)}.
     */
    private int wrapWidth = -1;

    /**
     * Constructor.
     */
    public ProblemLayout(Context context) {
        super(context);
    }

    /**
     * Constructor.
     */
    public ProblemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child) {
        applyMinWidth(child);
        super.addView(child);
    }

    @Override
    public void addView(View child, int index) {
        applyMinWidth(child);
        super.addView(child, index);
    }

    private void applyMinWidth(View child) {
        // Before the first size change minWidth is -1, so children added early get nothing here
        // and are updated in onSizeChanged instead.
        if (minWidth > 0) {
            child.setMinimumWidth(minWidth);
            if (child instanceof WrapWidthAware) {
                ((WrapWidthAware) child).setWrapWidth(wrapWidth);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        boolean updateWrapWidth = false;
        if (minWidth < 0) {
            updateWrapWidth = true;
            // first measurement: start from the parent's width
            minWidth = ((View) getParent()).getMeasuredWidth();
            wrapWidth = minWidth;
            if (w > minWidth) {
                minWidth = w;
            }
        } else {
            // Shrinking is ignored so children keep the widest column seen; e.g. widths 300 then
            // 250 leave minWidth at 300.
            if (w <= minWidth) {
                // only growth of the width is handled
                return;
            }

            // a wider width was detected; wrapWidth stays the same
            minWidth = w;
        }

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            child.setMinimumWidth(minWidth);
            // the follow-up work is posted to the child instead of run synchronously
            child.post(new LayoutRunnable(child));
            // Wrap width is only pushed on the first measurement, since later growth leaves
            // wrapWidth unchanged.
            if (updateWrapWidth && child instanceof WrapWidthAware) {
                ((WrapWidthAware) child).setWrapWidth(wrapWidth);
            }
        }
    }

    /**
     * <p>
     * Sets a new wrap width and passes it on to the children. If the minWidth
     * is smaller than the new wrapWidth, the minWidth is raised to it as well.
     * </p>
     */
    void setWrapWidth(int newWrapWidth) {
        if (wrapWidth != newWrapWidth) {
            wrapWidth = newWrapWidth;
            boolean adjustMinWidth = false;
            // Raising minWidth keeps the column at least as wide as the wrap width; minWidth is
            // never lowered here.
            if (minWidth < wrapWidth) {
                minWidth = wrapWidth;
                adjustMinWidth = true;
            }
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                if (adjustMinWidth) {
                    child.setMinimumWidth(minWidth);
                }
                if (child instanceof WrapWidthAware) {
                    ((WrapWidthAware) child).setWrapWidth(wrapWidth);
                }
            }
        }
    }
}
