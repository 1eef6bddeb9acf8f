package com.talvovia.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.talvovia.calculator.BoolRes;

/**
 * App-wide state: the application context, the typefaces of the formula views and the keypad,
 * and the checks and actions that several screens share.
 */
public final class AppContextHolder {
	/**
	 * The application context; the main screen sets it at start.
	 */
	public static Context context;

	/**
	 * Normal glyphs and text.
	 */
	public static Typeface typeface;
	/**
	 * Variable letters: italic or normal, per the italic-variables setting.
	 */
	public static Typeface altTypeface;
	public static Typeface boldTypeface;
	public static Typeface italicTypeface;

	private AppContextHolder() {
	}

	/**
	 * Sets the typefaces, which must happen before any formula view is built, and makes the
	 * variable letters italic or not. Views already built take the change in
	 * MathLayout.refreshAll().
	 */
	public static void applyItalicVariables(Context context, boolean italic) {
		// The typefaces are made once. Later calls only switch altTypeface between italic and
		// normal.
		if (typeface == null) {
			typeface = Typeface.DEFAULT;
			boldTypeface = Typeface.DEFAULT_BOLD;
			italicTypeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
		}
		altTypeface = italic ? italicTypeface : typeface;
	}

	/**
	 * Whether this is the paid build, read from the bool resource paid.
	 */
	public static boolean isFullVersion() {
		// context must already be set, or this throws NullPointerException.
		return context.getResources().getBoolean(BoolRes.paid);
	}

	/**
	 * Whether the background work of the graph may start. Nothing in the app runs work that the
	 * graph has to wait for, so this is always false.
	 */
	public static boolean isBusy() {
		return false;
	}

	/**
	 * Whether the name can be used as a file name: not empty, no path separator or NUL, not "."
	 * or "..".
	 */
	public static boolean isValidName(String name) {
		// For example, "a/b" and ".." are rejected, while "..." and "a.b" are accepted.
		return name != null && name.length() > 0 && name.indexOf('/') < 0 && name.indexOf('\0') < 0
				&& !name.equals(".") && !name.equals("..");
	}

	/**
	 * Finishes the activity and starts it again, so that a setting read in onCreate (full
	 * screen, layout) applies. The extras, if any, are added to the new intent.
	 */
	public static void restart(Activity activity, Bundle extras) {
		// A copy of the current intent keeps its action and extras. Added extras overwrite keys
		// with the same name.
		Intent intent = new Intent(activity.getIntent());
		if (extras != null)
			intent.putExtras(extras);
		// The activity is finished before the new one starts, so only one copy stays on the stack.
		activity.finish();
		activity.startActivity(intent);
	}

	/**
	 * Has every view below the group measured and laid out again, for example after the wrap-text
	 * setting changed.
	 */
	public static void relayout(ViewGroup group) {
		// Children are handled before their parent. The count is read once, so the tree must not
		// change during the walk.
		int count = group.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = group.getChildAt(i);
			if (child instanceof ViewGroup)
				relayout((ViewGroup) child);
			child.requestLayout();
		}
		group.requestLayout();
	}
}
