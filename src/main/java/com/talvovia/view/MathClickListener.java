package com.talvovia.view;

/**
 * Told when a read-only MathLayout is tapped.
 */
public interface MathClickListener {
	void onMathLayoutClick(MathLayout layout);
}
