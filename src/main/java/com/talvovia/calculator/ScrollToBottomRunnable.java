/*
 * Scrolls the history view down to the end of the problem list once its rows have been laid out.
 */
package com.talvovia.calculator;

import com.talvovia.view.MathLayout;

class ScrollToBottomRunnable implements Runnable {
	final CalculatorUIActivity activity;
	
	ScrollToBottomRunnable(CalculatorUIActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		// if last or current layout needs to be recomputed, wait until that is done.
		int count = activity.problemLayout.getChildCount();
		MathLayout last = ((MathLayout) activity.problemLayout.getChildAt(count - 1));
		if (last.getHorizontalLayout().isLayoutDirty() ||
				activity.currentLayout.getHorizontalLayout().isLayoutDirty()) {
			// Reposts itself until both rows are laid out, since their heights are not final
			// before then.
			activity.historyScroller.post(this);
		} else {
			int screenHeight = activity.historyScroller.getHeight();
			// Only scrolls down: with content 1200 high and a viewport of 800 the target is 400,
			// used when scrollY is 100 but not when it is 500.
			int currentBottom = activity.problemLayout.getHeight() - screenHeight;
			if (currentBottom > activity.historyScroller.getScrollY()) {
				activity.historyScroller.scrollToPosition(activity.historyScroller.getScrollX(), currentBottom);
			}
		}
	}
}
