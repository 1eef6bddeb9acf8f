/*
 * Asks for one line of text in an AlertDialog whose EditText starts with the text passed to show.
 * Title, button label and initial text travel in the arguments Bundle, so onCreateDialog rebuilds
 * the same prompt. Only the positive button has this fragment as listener; it hands the title id
 * and the typed text to the activity's onNameEntered. The title id lets one activity tell its
 * prompts apart.
 */
package com.talvovia.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.talvovia.calculator.StringIds;

/**
 * Asks for one line of text, such as a new name. The accepted text goes to the activity, which
 * must be a TextInputListener, together with the title id of the dialog.
 */
public class InputDialogs extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Set in onCreateDialog and read by onClick, so it exists only once the dialog has been built.
     */
    private EditText input;

    public static void show(FragmentActivity activity, int titleId, int okTextId, String initialText) {
        InputDialogs dialog = new InputDialogs();
        Bundle args = new Bundle();
        args.putInt("title", titleId);
        args.putInt("ok", okTextId);
        args.putString("text", initialText);
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "input");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A fresh single-line field each time the dialog is built, filled from the "text"
        // argument.
        input = new EditText(getActivity());
        input.setSingleLine();
        input.setText(getArguments().getString("text"));
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt("title"))
                .setView(input)
                .setPositiveButton(getArguments().getInt("ok"), this)
                .setNegativeButton(StringIds.cancel, null)
                .create();
    }

    /**
     * Cancel has a null listener, so only the positive button reaches this method.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((TextInputListener) getActivity()).onNameEntered(getArguments().getInt("title"),
                input.getText().toString());
    }
}
