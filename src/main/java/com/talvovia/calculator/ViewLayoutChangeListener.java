package com.talvovia.calculator;

import android.view.View;

/**
 * <p>
 *   An interface for being notified when a scroll view has laid out its content.
 * </p>
 */
public interface ViewLayoutChangeListener
{
    /**
     * Called after each layout, once the offsets are clamped to the new extent.
     */
    void onViewLayoutChange(View view);
}
