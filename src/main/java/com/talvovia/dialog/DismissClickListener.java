package com.talvovia.dialog;

import android.content.DialogInterface;

/**
 * Closes the dialog whose button was clicked.
 */
class DismissClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Ignores which button was clicked; any click closes the dialog.
        dialog.dismiss();
    }
}
