package com.talvovia.keypad;

/** Opens the key click spinner's context menu when posted to a handler. */
class SpinnerMenuRunnable implements Runnable {
	/**
	 * Kept here to read the activity's package-private keyClickSpinner.
	 */
	final KeypadEditActivity activity;
	
	SpinnerMenuRunnable(KeypadEditActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.openContextMenu(activity.keyClickSpinner);
	}
}
