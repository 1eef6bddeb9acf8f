package com.talvovia.prefs;

import android.content.DialogInterface;

/**
 * Cancel button of NumberFormatDialog: stores again the three values the dialog read when it
 * opened, undoing the choices made in it.
 */
class NumberFormatCancelListener implements DialogInterface.OnClickListener {

    private final NumberFormatDialog numberFormatDialog;

    NumberFormatCancelListener( NumberFormatDialog numberFormatDialog ) {
        this.numberFormatDialog = numberFormatDialog;
    }

    @Override
    public void onClick( DialogInterface dialog, int which ) {
        // All three values are written back, changed or not, so no record of what changed is
        // needed.
        SettingsActivity.setDecimalMark( numberFormatDialog.activity, numberFormatDialog.decimalMarkMode );
        SettingsActivity.setDigitGrouping( numberFormatDialog.activity, numberFormatDialog.digitGroupMode );
        SettingsActivity.setFuncArgSeparator( numberFormatDialog.activity, numberFormatDialog.funcArgMode );
        dialog.dismiss();
    }

}
