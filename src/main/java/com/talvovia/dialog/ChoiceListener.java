package com.talvovia.dialog;

/**
 * Receives the item picked in a VariableDialog, with the id of the string array it was shown from.
 */
public interface ChoiceListener {
    /**
     * selectedIndex is the position within that array, and arrayResId tells the caller's lists
     * apart.
     */
    public void onChoiceSelected(int arrayResId, int selectedIndex);
}
