/*
 * Shows a titled list of the strings passed to show. A tap hands the whole array and the tapped
 * index to the activity's copyToWorkspace.
 */
package com.talvovia.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * Lets the user pick one entry of a list. The pick goes to the activity, which must be an
 * ItemPickListener.
 */
public class ItemPickerDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public static void show(FragmentActivity activity, int titleId, String[] items) {
        ItemPickerDialog dialog = new ItemPickerDialog();
        Bundle args = new Bundle();
        args.putInt("title", titleId);
        // Keeping the array in the Bundle lets a recreated fragment show the same list, and lets
        // onClick hand it back.
        args.putStringArray("items", items);
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "pick");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt("title"))
                .setItems(getArguments().getStringArray("items"), this)
                .create();
    }

    /**
     * which indexes items: tapping the second entry gives 1, so items[which] is the picked string.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((ItemPickListener) getActivity()).copyToWorkspace(getArguments().getStringArray("items"),
                which);
    }
}
