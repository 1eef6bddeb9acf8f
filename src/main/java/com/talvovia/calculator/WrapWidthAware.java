package com.talvovia.calculator;

/**
 * <p>
 *   An abstraction that uses a maximum wrap width to restrict its width
 * </p>
 */
public interface WrapWidthAware
{
    /**
     * <p>
     * The wrap width of the expression layout
     * </p>
     *
     * @param wrapWidth
     *      The new wrap width
     */
    public void setWrapWidth(int wrapWidth);
}
