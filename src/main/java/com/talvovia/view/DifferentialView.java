package com.talvovia.view;

import android.content.Context;

/**
 * The "d" of an integral's differential, as in dx. It closes the group that IntegralView opens:
 * the integral sign stretches over the items up to it.
 */
public class DifferentialView extends PunctuationView implements ArgItem {

	public DifferentialView(Context context) {
		super(context, 'd', false);
	}

	@Override
	public int getKind() {
		// The same kind as the integral, which pairs this d with its IntegralView.
		return 6;
	}

	@Override
	public boolean isOpening() {
		return false;
	}

	@Override
	public boolean isOpen() {
		return false;
	}

	@Override
	public void setSize(int size, int ascent) {
		// keeps its text size
	}

	@Override
	public void resetSize() {
	}
}
