package com.talvovia.graph;

import android.util.Log;

import java.math.BigDecimal;

/**
 * Started by drawGrid when one axis would get more than 50 grid lines, which happens only when the
 * window is so far from zero that adding the step no longer changes the value in double
 * precision. It reports the window and how many lines the step really gives, counted exactly, and
 * keeps the view from starting another report while it runs.
 */
class LabelTask extends Thread {
    private static final String TAG = "LabelTask";

    private final GraphView view;
    private final String axis;
    private final double min;
    private final double max;
    private final double step;
    private final double firstOffset;

    LabelTask(GraphView view, String axis, double min, double max, double step, double firstOffset) {
        this.view = view;
        this.axis = axis;
        this.min = min;
        this.max = max;
        this.step = step;
        this.firstOffset = firstOffset;
        // The flag is set in the constructor, on the calling thread, so the view sees it before
        // the thread starts.
        view.labelTaskRunning = true;
    }

    @Override
    public void run() {
        try {
            // new BigDecimal(double) keeps the exact binary value, so this difference keeps what
            // double subtraction rounds away.
            BigDecimal range = new BigDecimal(max).subtract(new BigDecimal(min))
                .subtract(new BigDecimal(firstOffset));
            // Counts the first line at min + firstOffset, then one line every step. Adding one
            // counts that first line.
            BigDecimal lines = range.divideToIntegralValue(new BigDecimal(step)).add(BigDecimal.ONE);
            Log.w(TAG, "Grid on " + axis + " from " + min + " to " + max + " with step " + step
                + " and offset " + firstOffset + " needs " + lines.toPlainString() + " lines");
        } catch (RuntimeException e) {
            // A zero step makes the division throw, and NaN or infinite values make the BigDecimal
            // constructor throw.
            Log.w(TAG, "Grid on " + axis + " has an unusable step " + step);
        } finally {
            // Cleared on failure too, so a later report can still start.
            view.labelTaskRunning = false;
        }
    }
}
