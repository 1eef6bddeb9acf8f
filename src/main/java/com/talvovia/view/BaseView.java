/*
 * Base for every node of a drawn formula: it holds a view's measured size, its margins relative to
 * its parent, an overlay color and a set of dirty flags, and it declares the text, caret and
 * drawing hooks that each subclass fills in. Subclasses store their size through setDimensions
 * from measure. Changes climb the parent chain through requestLayout and invalidateLayout until
 * the parentless MathRow at the top passes them to its MathLayout. Position and root lookups walk
 * the same chain, so the topmost ancestor must be a MathRow.
 */
package com.talvovia.view;

import android.content.Context;
import android.graphics.Canvas;

import com.talvovia.calculator.BaseCalculatorActivity;
import com.talvovia.util.BoolProvider;
import com.talvovia.util.ParseResult;

abstract public class BaseView {

	// for highlighting
	public final int highlightColor = 0xFF0000FF;
	public final int highlightTextColor = 0xFFFFFFFF;
	public final int noHighlight = 0x00000000;

	// generic text color
	public final int textColor = 0xff000000;

	// the layout context
	private Context context;

	// the parent element
	private CompositeView parent;

	// measured size
	private int width = 0, height = 0;

	// corresponding margins - relative to the parent view
	private int marginLeft = 0, marginTop = 0, marginRight = 0, marginBottom = 0;

	// the overlay color (used for highlighting)
	private int overlayColor = 0;

	// dirtiness flags
	private int flags = 0x00000007;
	/**
	 * The flags field starts with all three bits set (0x7 is DIRTY_LAYOUT, VALID_LOCATION and
	 * INVALIDATED together), so a new view counts as needing layout and redraw before its first
	 * measure.
	 */
	private final static int DIRTY_LAYOUT = 0x00000001;
	private final static int VALID_LOCATION = 0x00000002;

	// invalidation affects redrawing only
	private final static int INVALIDATED = 0x00000004;

	BaseView(Context context, CompositeView parent) {
		this.context = context;
		this.parent = parent;
	}

	BaseView(Context context) {
		this(context, null);
	}

	/**
	 * Called from measure; storing a size clears DIRTY_LAYOUT, which lets the next requestLayout
	 * propagate again, and sets VALID_LOCATION.
	 */
	final void setDimensions(int w, int h) {
		width = w;
		height = h;
		flags = (flags & ~DIRTY_LAYOUT) | VALID_LOCATION;
	}

	final void setMargins(int left, int top, int right, int bottom) {
		marginLeft = left;
		marginTop = top;
		marginRight = right;
		marginBottom = bottom;
		// Changing margins clears VALID_LOCATION, so isPositioned reports false until the next
		// setDimensions.
		flags &= ~VALID_LOCATION;
	}

	abstract void measure();

	/**
	 * While INVALIDATED stays set, invalidateLayout returns at once and nothing reaches the root,
	 * so this has to run after each redraw for later invalidations to propagate.
	 */
	final void clearInvalidated() {
		flags &= ~INVALIDATED;
	}

	abstract void draw(Canvas canvas);

	public final boolean isLayoutDirty() {
		return (flags & DIRTY_LAYOUT) != 0;
	}

	public final boolean isPositioned() {
		return (flags & VALID_LOCATION) != 0;
	}

	final int getWidth() {
		return width;
	}

	final int getHeight() {
		return height;
	}

	final int getMarginLeft() {
		return marginLeft;
	}

	final int getMarginTop() {
		return marginTop;
	}

	final int getMarginRight() {
		return marginRight;
	}

	final int getMarginBottom() {
		return marginBottom;
	}

	/**
	 * The outer size is the measured size alone; margins are not added.
	 */
	final int getOuterWidth() {
		return width;
	}

	final int getOuterHeight() {
		return height;
	}

	public final Context getContext() {
		return context;
	}

	/**
	 * A new overlay color only triggers a redraw through invalidateLayout, not a relayout.
	 */
	public final void setOverlayColor(int color) {
		overlayColor = color;
		invalidateLayout();
	}

	public final int getOverlayColor() {
		return overlayColor;
	}

	// indexing and traversal spec...

	public abstract LayoutType getViewType();

	public abstract String getPlainText();

	public abstract String getDisplayText();

	public abstract String getEditText();

	public abstract String getDisplayIfEnabled(BoolProvider enabled);

	public abstract String getEditIfEnabled(BoolProvider enabled);

	public abstract int getLeftOffset(int caret, String displayText);

	public abstract int getRightOffset(int caret);

	public abstract void shiftPosition(ParseResult position);

	public void setParent(CompositeView parent) {
		this.parent = parent;
	}

	public final CompositeView getParent() {
		return parent;
	}

	// resolve the root layout
	public final MathLayout getRootLayout() {
		// Climbs until it reaches a view with no parent; that view is cast to MathRow, so a root
		// of any other type throws ClassCastException.
		BaseView view = this;
		CompositeView parent;
		while ((parent = view.getParent()) != null) {
			view = parent;
		}
		return ((MathRow) view).getLayout();
	}

	// locating coordinates...

	public final MathLayout computeLocation(int[] location) {
		// Sums this view's margins with those of every ancestor, the root included; own margins
		// (3,4), parent (10,0) and root (0,20) give (13,24). The array must hold at least two
		// entries.
		int x = getMarginLeft(), y = getMarginTop();
		BaseView view = this;
		CompositeView parent;
		while ((parent = view.getParent()) != null) {
			x += parent.getMarginLeft();
			y += parent.getMarginTop();
			view = parent;
		}
		location[0] = x;
		location[1] = y;
		return ((MathRow) view).getLayout();
	}

	public final void getLocationInWindow(int[] location) {
		// The computed offsets are relative to the root layout, and the layout then overwrites the
		// array with its own window position, so the offsets are saved first and added back.
		MathLayout layout = computeLocation(location);
		int x = location[0];
		int y = location[1];
		layout.getLocationInWindow(location);
		location[0] += x;
		location[1] += y;
	}

	abstract public boolean setHighlighted(BaseCalculatorActivity calculator, boolean selected, boolean topLevel);

	// invalidation and layout...

	/*
	 * request a relayout, propagated up to the root
	 */
	public final void requestLayout() {
		// DIRTY_LAYOUT stays set until setDimensions clears it, so a burst of requests climbs the
		// tree only once.
		if ((flags & DIRTY_LAYOUT) != 0) {
			// ignore subsequent requests
			return;
		}
		flags |= DIRTY_LAYOUT;
		flags |= VALID_LOCATION;
		flags |= INVALIDATED;
		// A parentless view that is not a MathRow only gets its flags set and notifies nobody.
		if (parent != null) {
			parent.requestLayout();
		} else if (this instanceof MathRow) {
			// trigger layout request on root
			MathLayout layout = ((MathRow) this).getLayout();
			if (layout != null) {
				layout.requestLayout();
				layout.invalidate();
			}
		}
	}

	/*
	 * just mark as dirty without propagating
	 */
	public final void markDirty() {
		flags |= DIRTY_LAYOUT;
		flags |= VALID_LOCATION;
		flags |= INVALIDATED;
	}

	/*
	 * invalidate for redrawing, propagated up to the root
	 */
	public final void invalidateLayout() {
		if ((flags & INVALIDATED) != 0) {
			// ignore subsequent requests
			return;
		}
		flags |= INVALIDATED;
		// Climbs to the root, whose MathLayout is asked only to redraw, not to lay out again.
		if (parent != null) {
			parent.invalidateLayout();
		} else if (this instanceof MathRow) {
			// trigger invalidation request on root
			MathLayout layout = ((MathRow) this).getLayout();
			if (layout != null)
				layout.invalidate();
		}
	}

	// custom methods...

	public abstract void setTextSize(int size);

	public abstract void setColor(int color);

	public abstract int getAscent();

}
