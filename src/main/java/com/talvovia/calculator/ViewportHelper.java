package com.talvovia.calculator;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talvovia.prefs.SettingsActivity;
import com.talvovia.util.AppContextHolder;

/**
 * In full screen on a phone the window has no action bar, so the way back is a small "exit full
 * screen" button over the top right corner of the given view. It shows while the window has
 * focus; release() takes it away when the activity pauses.
 */
public class ViewportHelper implements ViewTreeObserver.OnWindowFocusChangeListener,
    View.OnClickListener {

    private final Activity activity;
    private final View anchor;
    private final PopupWindow popup;

    public ViewportHelper(Activity activity, View anchor) {
        this.activity = activity;
        this.anchor = anchor;

        TextView button = new TextView(activity);
        button.setText(StringIds.exit_fullscreen);
        button.setTextColor(Color.WHITE);
        button.setBackgroundResource(DrawableIds.exit_full_screen_popup_bg);
        // 8 dp in pixels, e.g. 16 px at density 2.0.
        int padding = (int) (8.0f * activity.getResources().getDisplayMetrics().density);
        button.setPadding(padding, padding, padding, padding);
        button.setOnClickListener(this);

        popup = new PopupWindow(button, ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        // The focus callback is what shows the popup; nothing shows it earlier.
        anchor.getViewTreeObserver().addOnWindowFocusChangeListener(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Shows once per focus gain while not already showing. The anchor must be attached, since
        // a popup needs its window token.
        if (hasFocus && !popup.isShowing() && anchor.getWindowToken() != null) {
            popup.showAtLocation(anchor, Gravity.TOP | Gravity.RIGHT, 0, 0);
        }
    }

    @Override
    public void onClick(View v) {
        // The popup goes before the full-screen setting is cleared and the app restarted.
        release();
        SettingsActivity.setFullScreen(activity, false);
        AppContextHolder.restart(activity, null);
    }

    public void release() {
        popup.dismiss();
    }
}
