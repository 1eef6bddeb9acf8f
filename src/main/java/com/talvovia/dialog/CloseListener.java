package com.talvovia.dialog;

/**
 * Implemented by an activity that opens the dialogs of this package and handles their results.
 */
public interface CloseListener {
    /**
     * A choice was made in a FormatDialogs list.
     *
     * @param dialogId the string-array the list showed
     * @param which the index chosen
     */
    void onSaveFormatChosen(int dialogId, int which);

    /** The answer to a permission request. */
    void onRequestResult(String[] permissions, int result);
}
