package com.talvovia.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * A single-choice list of a string array, with the current choice checked. The item picked goes
 * to the activity, which must be a ChoiceListener, together with the array id.
 */
public class VariableDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public static void show(FragmentActivity activity, int titleId, int arrayId, int selected) {
        VariableDialog f = new VariableDialog();

        // The ids go into the arguments Bundle, so a recreated fragment builds the same list.
        Bundle args = new Bundle();
        args.putInt("title", titleId);
        args.putInt("array", arrayId);
        args.putInt("selected", selected);
        f.setArguments(args);

        f.show(activity.getSupportFragmentManager(), "variable_dialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getInt("title"));
        // selected is the checked index; -1 checks none.
        builder.setSingleChoiceItems(args.getInt("array"), args.getInt("selected"), this);
        return builder.create();
    }

    /**
     * The activity must be a ChoiceListener. The array id, not the title, identifies the list.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((ChoiceListener) getActivity()).onChoiceSelected(getArguments().getInt("array"), which);
        // A single-choice list does not close on a tap by itself, so it is dismissed after
        // reporting.
        dismiss();
    }
}
