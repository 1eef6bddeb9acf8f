package com.talvovia.view;

import android.view.MotionEvent;
import android.widget.ImageView;

import com.talvovia.calculator.BaseCalculatorActivity;
import com.talvovia.calculator.DrawableIds;
import com.talvovia.calculator.TwoDScrollView;

/**
 * The handle at the left or right end of a selection, shown in a popup window. Dragging it moves
 * that end of the selection inside the selected MathLayout; the activity then moves the popup to
 * the new end.
 */
public class ProblemPopupView extends ImageView {
	private final BaseCalculatorActivity activity;
	private final boolean isLeft;
	private MathLayout layout;
	private TwoDScrollView scroller;
	private boolean dragging = false;
	// the touch point's distance from the handle's anchor, the point the selection end is at
	private float offsetX, offsetY;

	public ProblemPopupView(BaseCalculatorActivity activity, boolean isLeft) {
		super(activity);
		this.activity = activity;
		this.isLeft = isLeft;
		// Starts with the unfocused image.
		setFocus(false);
	}

	public final boolean isDragging() {
		return dragging;
	}

	public final void setProblemScroller(TwoDScrollView scroller) {
		this.scroller = scroller;
	}

	public final void setMathLayout(MathLayout layout) {
		this.layout = layout;
	}

	/**
	 * The handle that the arrow keys move is drawn dark.
	 */
	public final void setFocus(boolean focused) {
		if (isLeft)
			setImageResource(focused ? DrawableIds.sel_left_dark : DrawableIds.sel_left);
		else
			setImageResource(focused ? DrawableIds.sel_right_dark : DrawableIds.sel_right);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a layout, touches go through to whatever lies below.
		if (layout == null)
			return false;
		// Read on every event, because the popup moves each time the selection end moves.
		int[] anchor = new int[2];
		getLocationOnScreen(anchor);
		// the left handle hangs left of its anchor, the right handle right of it
		if (isLeft)
			anchor[0] += getWidth();

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			dragging = true;
			// The offset is kept, so the selection end follows the anchor rather than the finger.
			// A touch 10 px right of the anchor stays 10 px right.
			offsetX = event.getRawX() - anchor[0];
			offsetY = event.getRawY() - anchor[1];
			// 1 is the left end and 2 the right, the same values scrollToCursor takes below.
			activity.setFocusMode(isLeft ? 1 : 2);
			return true;

		case MotionEvent.ACTION_MOVE:
			// A move without a preceding down is ignored.
			if (!dragging)
				return false;
			float x = event.getRawX() - offsetX;
			float y = event.getRawY() - offsetY;
			// Scrolls first, so the layout position read next already includes the scroll.
			scrollToPoint(x, y);
			MathRow root = layout.getHorizontalLayout();
			int[] rootLocation = new int[2];
			layout.getLocationOnScreen(rootLocation);
			// The anchor lies at the bottom of a line, so one pixel up is inside that line.
			root.placeCursor(root, (int) x - rootLocation[0] - root.getMarginLeft(),
					(int) y - 1 - rootLocation[1] - root.getMarginTop(), isLeft);
			return true;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			// On release, the view scrolls so the end that was dragged is visible.
			activity.scrollToCursor(isLeft ? 1 : 2);
			return true;
		}
		return false;
	}

	/**
	 * Scrolls the problem list when the handle is dragged past its edge.
	 */
	private void scrollToPoint(float x, float y) {
		if (scroller == null)
			return;
		int[] location = new int[2];
		scroller.getLocationOnScreen(location);
		int dx = 0, dy = 0;
		// dx is negative past the left edge and positive past the right. With the scroller at x =
		// 100 and 300 wide, x = 450 gives dx = 50.
		if (x < location[0])
			dx = (int) x - location[0];
		else if (x > location[0] + scroller.getWidth())
			dx = (int) x - location[0] - scroller.getWidth();
		if (y < location[1])
			dy = (int) y - location[1];
		else if (y > location[1] + scroller.getHeight())
			dy = (int) y - location[1] - scroller.getHeight();
		if (dx != 0 || dy != 0)
			scroller.scrollToPosition(scroller.getScrollX() + dx, scroller.getScrollY() + dy);
	}
}
