package com.talvovia.dialog;

/**
 * Implemented by an activity that shows an InputDialogs dialog; gets the dialog's title id and the
 * text entered when the user accepts it.
 */
public interface TextInputListener {
    /**
     * text is exactly what was typed, and may be empty.
     */
    void onNameEntered(int titleId, String text);
}
