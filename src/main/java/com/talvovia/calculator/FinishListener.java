package com.talvovia.calculator;

/**
 * <p>
 *   An interface to determine whether the tutorial is complete
 * </p>
 */
public interface FinishListener
{
    /**
     * <p>
     * Handles when the tutorial is finished
     * </p>
     */
    public void onFinish();
}
