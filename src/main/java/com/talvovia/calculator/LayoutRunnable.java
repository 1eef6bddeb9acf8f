package com.talvovia.calculator;

import android.view.View;

/**
 * Posted to a child of ProblemLayout after its minimum width changed, so that it is laid out
 * again.
 */
class LayoutRunnable implements Runnable {
	final View child;

	LayoutRunnable(View child) {
		this.child = child;
	}

	@Override
	public void run() {
		// Runs later from the message queue, not inside the pass that posted it.
		child.requestLayout();
	}
}
