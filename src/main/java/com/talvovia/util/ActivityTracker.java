package com.talvovia.util;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the analytics service, which is not rebuilt: it records and sends nothing.
 */
public final class ActivityTracker {
	/**
	 * No instances. Every method returns at once and does nothing, whatever it is passed.
	 */
	private ActivityTracker() {
	}

	public static void activityStart(Activity activity) {
	}

	public static void activityStop(Activity activity) {
	}

	public static void trackEvent(Context context, String category, String action, String label, long value) {
	}
}
