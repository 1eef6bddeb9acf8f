package com.talvovia.prefs;

import android.content.DialogInterface;

/**
 * OK button of NumberFormatDialog. Each choice was stored as it was made, so this only closes the
 * dialog.
 */
class NumberFormatConfirmListener implements DialogInterface.OnClickListener {

    /**
     * The dialog is not kept, because closing needs nothing from it.
     */
    NumberFormatConfirmListener( NumberFormatDialog numberFormatDialog ) {
    }

    @Override
    public void onClick( DialogInterface dialog, int which ) {
        dialog.dismiss();
    }

}
