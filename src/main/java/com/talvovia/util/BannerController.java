package com.talvovia.util;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad banner, which is not rebuilt: it shows nothing and loads nothing. The
 * screens create it and pass their lifecycle on to it as they would to the real banner.
 */
public final class BannerController {
	private BannerController() {
	}

	/**
	 * The activity and root are not used, and each call returns a new object.
	 */
	public static BannerController create(Activity activity, LinearLayout root) {
		return new BannerController();
	}

	/**
	 * All the lifecycle calls do nothing and may come in any order.
	 */
	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}

	public void hide() {
	}

	public void show() {
	}
}
