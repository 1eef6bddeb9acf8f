package com.talvovia.view;

/**
 * Marks an element that MathRow raises as a superscript of the item before it.
 */
public interface ScriptMarker {
}
