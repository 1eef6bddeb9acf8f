package com.talvovia.util;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the screen.
 */
public final class DisplayUtils {
	private DisplayUtils() {
	}

	/**
	 * Whether the screen is in the large or extra-large size class.
	 */
	public static boolean isLargeScreen(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// The size classes are ordered small 1, normal 2, large 3, xlarge 4, so this test takes
		// both large and xlarge. An undefined size, 0, counts as not large.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
