/*
 * Runs when a press on a math layout outlasts the long-press timeout and makes that layout the
 * owner's selection, with both popups bound to it and focus on the left one.
 */
package com.talvovia.calculator;

import com.talvovia.view.MathLayout;

class LongPressRunnable implements Runnable {
	final BaseCalculatorActivity owner;
	private MathLayout layout;
	public LongPressRunnable(BaseCalculatorActivity owner, MathLayout layout) {
		this.owner = owner;
		this.layout = layout;
	}
	@Override
	public final void run() {
		// Clearing this first means a later cancelLongPress does nothing.
		owner.longPressTask = null;
		// we longpressed a layout, so clear all selection and
		// select this element
		owner.clearEditor();
		// clearEditor must precede this assignment, because it sets selectedLayout to null.
		layout.performLongClick();
		owner.selectedLayout = layout;
		owner.leftPanel.setMathLayout(owner.selectedLayout);
		owner.rightPanel.setMathLayout(owner.selectedLayout);
		owner.setFocusMode(1);
		owner.selectedLayout.attach(owner);
		owner.onLayoutSelected(owner.selectedLayout);
	}
}
