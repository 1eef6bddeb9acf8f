/*
 * Runs when a press has been held long enough and acts on the pressed cell. In edit mode it turns
 * the press into a drag of that cell and starts an EdgeSwipeThread to flip pages near the edges.
 * Otherwise, depending on the key code, it starts key repeat, opens the library screen or shows
 * help.
 */
package com.talvovia.keypad;

import android.app.Activity;
import android.content.Intent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.talvovia.dialog.HelpDialogFragment;
import com.talvovia.library.LibraryActivity;

class LongPressRunnable implements Runnable {
    final KeypadView view;

    LongPressRunnable(KeypadView kpv) {
        view = kpv;
    }

    public void run() {
        if (view.editKeypad) {
            if (view.activePointerId >= 0 && view.pressRow >= 0 && view.pressCol >= 0) {
                // The source and the drop target both start at the pressed cell on the current
                // page.
                view.dragRow = view.pressRow;
                view.dragCol = view.pressCol;
                view.dragPage = view.currentPage;
                view.targetRow = view.pressRow;
                view.targetCol = view.pressCol;
                view.pressRow = -1;
                view.pressCol = -1;
                view.dragging = true;
                view.updatePopupPosition();

                // The thread polls only while dragging is true, so dragging must be set before it
                // starts.
                EdgeSwipeThread checker = new EdgeSwipeThread(view);
                checker.start();

                view.invalidate();
                view.performLongClick();
            }
        } else  if (view.pressRow >= 0 && view.pressCol >= 0) {
            KeyCell key = view.keypad.pages[view.currentPage][view.pressRow][view.pressCol];
            // Code 65538 repeats: after 100 ms, KeyPressRunnable sends the key and reposts itself
            // through repeatTask.
            if (key.code == 65538) {
                view.longPressTask = null;

                view.repeatTask = new KeyPressRunnable(view, key);
                view.handler.postDelayed(view.repeatTask, 100);
            } else if (key.code == 65623) {
                // The view's context must be an Activity here and a SherlockFragmentActivity for
                // help; a code of 0 does nothing.
                Activity activity = (Activity)view.getContext();

                Intent intent = new Intent(activity, LibraryActivity.class);
                intent.putExtra("type", 2);
                intent.putExtra("name", key.text);

                activity.startActivity(intent);

                view.longPressTask = null;
                view.performLongClick();
            } else if (key.code != 0) {
                HelpDialogFragment.showHelp((SherlockFragmentActivity)view.getContext(), key.code);

                view.longPressTask = null;
                view.performLongClick();
            }
        }
    }
}
