package com.talvovia.util;

import android.content.Context;
import android.os.Build;

/**
 * Facts about the device and its platform.
 */
public final class DeviceInfo {
	private DeviceInfo() {
	}

	/**
	 * Whether the platform scrolls a full-screen window's content by itself, which it does from
	 * Android 3.0 on; before that the full-screen layout needs its own scroll aid.
	 */
	public static boolean hasNativeScrolling(Context context) {
		// The context is not used. Only the platform level counts, 11 (HONEYCOMB) and up.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
