package com.talvovia.calculator;

/**
 * <p>
 *   An interface for being notified when the contained view scrolls.
 * </p>
 */
public interface ScrollListener
{
    /**
     * <p>
     *   Handle when the contained scroll view has scrolled.
     * </p>
     *
     * @param scrollView
     *   The scroll view that has scrolled
     * @param x
     *   The x-offset
     * @param y
     *   The y-offset
     * @param oldX
     *   The former x-offset
     * @param oldY
     *   The former y-offset
     */
    void onScrollChanged(TwoDScrollView scrollView, int x, int y, int oldX, int oldY);
}
