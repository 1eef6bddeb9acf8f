package com.talvovia.dialog;

/**
 * Implemented by an activity that shows an ItemPickerDialog. The dialog hands the picked index to
 * copyToWorkspace together with the list it showed.
 */
public interface ItemPickListener {
    void onValuePicked(int titleId, int which);

    /**
     * items is the whole list shown, and which indexes into it.
     */
    void copyToWorkspace(String[] items, int which);
}
