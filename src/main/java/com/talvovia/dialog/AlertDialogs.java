package com.talvovia.dialog;

import android.app.Activity;
import android.app.AlertDialog;

import com.talvovia.calculator.StringIds;

/**
 * A message with a title and an OK button, which only closes it.
 */
public final class AlertDialogs {

    /**
     * Static helpers only; there are no instances.
     */
    private AlertDialogs() {
    }

    public static void show(Activity activity, int titleId, int msgId) {
        show(activity, titleId, activity.getString(msgId));
    }

    /**
     * A null listener on OK means the button only dismisses the dialog.
     */
    public static void show(Activity activity, int titleId, String msg) {
        new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setMessage(msg)
                .setPositiveButton(StringIds.ok, null)
                .show();
    }
}
