package com.talvovia.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * A titled list of the items of a string-array, for choosing a file format. The choice goes to
 * the activity, which must be a CloseListener, as onSaveFormatChosen(arrayId, index).
 */
public class FormatDialogs extends DialogFragment implements DialogInterface.OnClickListener {

    public static void show(FragmentActivity activity, int titleId, int arrayId) {
        FormatDialogs dialog = new FormatDialogs();
        Bundle args = new Bundle();
        args.putInt("title", titleId);
        // Stored in the arguments, so a recreated fragment lists the same array and reports the
        // same id.
        args.putInt("array", arrayId);
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "format");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
            .setTitle(getArguments().getInt("title"))
            .setItems(getArguments().getInt("array"), this)
            .create();
    }

    /**
     * The array id, not the title, is reported, so it must tell the caller's lists apart. The
     * activity must be a CloseListener.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((CloseListener) getActivity()).onSaveFormatChosen(getArguments().getInt("array"), which);
    }
}
