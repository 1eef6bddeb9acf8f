package com.talvovia.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.talvovia.calculator.StringIds;

/**
 * Asks the user to confirm an action with OK or Cancel. The answer goes to the activity, which
 * must be a ConfirmListener, together with the title id that tells its dialogs apart.
 */
public class ConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public static void show(FragmentActivity activity, int titleId, int msgId) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle args = new Bundle();
        // The ids go into the arguments, so a recreated fragment rebuilds the same dialog and
        // reports the same title id.
        args.putInt("title", titleId);
        args.putInt("msg", msgId);
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "confirm");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt("title"))
                .setMessage(getArguments().getInt("msg"))
                .setPositiveButton(StringIds.ok, this)
                .setNegativeButton(StringIds.cancel, this)
                .create();
    }

    /**
     * Any button but OK, which here can only be Cancel, reports false. The activity must implement
     * ConfirmListener or the cast throws.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((ConfirmListener) getActivity()).onConfirmed(getArguments().getInt("title"),
                which == DialogInterface.BUTTON_POSITIVE);
    }
}
