package com.talvovia.dialog;

/**
 * Implemented by an activity that shows a ConfirmDialog; told which dialog was answered (its
 * title id) and whether the user accepted it.
 */
public interface ConfirmListener {
    /**
     * titleId tells the confirmations of one activity apart, so their titles must differ.
     */
    void onConfirmed(int titleId, boolean ok);
}
