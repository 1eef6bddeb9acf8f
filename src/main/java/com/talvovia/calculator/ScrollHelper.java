package com.talvovia.calculator;

import android.app.Activity;
import android.os.Handler;

/**
 * <p>
 *   Scroll aid for a full-screen window on a platform that does not bring the cursor into view by
 *   itself: while running, it checks a few times a second whether the scroll view's height has
 *   changed (as when the window is resized) and then scrolls to the cursor.
 * </p>
 */
public class ScrollHelper implements Runnable
{
    private final BaseCalculatorActivity activity;
    private final TwoDScrollView scrollView;
    private final Handler handler = new Handler();
    /**
     * -1 is no real height, so the first check always scrolls to the cursor.
     */
    private int lastHeight = -1;

    public ScrollHelper(Activity activity, TwoDScrollView scrollView)
    {
        // Throws ClassCastException unless the activity is a BaseCalculatorActivity.
        this.activity = (BaseCalculatorActivity) activity;
        this.scrollView = scrollView;
        handler.postDelayed(this, 250);
    }

    @Override
    public void run()
    {
        int height = scrollView.getHeight();
        if (height != lastHeight) {
            lastHeight = height;
            activity.scrollToCursor(0);
        }
        // Re-posts itself, so the checks go on every 250 ms until stop().
        handler.postDelayed(this, 250);
    }

    /**
     * Ends the checks; the helper is not used again afterwards.
     */
    public void stop()
    {
        handler.removeCallbacks(this);
    }
}
