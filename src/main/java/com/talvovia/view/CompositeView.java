package com.talvovia.view;

import android.content.Context;

import com.talvovia.util.BoolProvider;

import java.util.ArrayList;

/**
 * Base class for views holding child views; all structural changes go through the methods here,
 * which request a new layout.
 */
public abstract class CompositeView extends BaseView {
  /**
   * Shared scale factor for scripts, for use by subclasses.
   */
  protected static float scriptScale = 0.3F;
  private ArrayList children = new ArrayList();

  public CompositeView(Context ctx) {
     super(ctx);
  }

  public CompositeView(Context ctx, CompositeView parent) {
    super(ctx, parent);
  }

  /**
   * Follows parent links until one is null; that top view is returned.
   */
  public CompositeView getRoot() {
    CompositeView p = this;
    while (true) {
        CompositeView next = p.getParent();
        if (next == null) return p;
        p = next;
    }
  }

  final public void addChild(BaseView child) {
    children.add(child);
    // A child that already has a position makes this view lay out again; an unpositioned child
    // lays out only itself.
    if (child.isPositioned()) {
      this.requestLayout();
    } else {
      child.requestLayout();
    }
  }

  final public void insertChild(BaseView child, int at) {
    // The index must lie between 0 and childCount, or ArrayList throws IndexOutOfBoundsException.
    children.add(at, child);
    if (child.isPositioned()) {
      this.requestLayout();
    } else {
      child.requestLayout();
    }
  }

  final public int childCount() { 
    return children.size(); 
  }

  final public BaseView getChild(int ndx) { 
    return(BaseView)children.get(ndx); 
  }

  final public void removeChild(int ndx) {
    children.remove(ndx);
    this.requestLayout();
  }

  final public void clearChildren() {
    children.clear();
    this.requestLayout();
  }

  abstract void placeChildren();  // set the positions of each child view.

  /**
   * Handle a touch at (x, y) inside this view, typically by forwarding it to
   * the child at that position with adjusted coordinates.
   */
  public abstract void onTouch(float x, float y);

  /**
   * Pass the given position on to the children.
   */
  public abstract void setPosition(int left, int top);

  /**
   * Offer the cursor to this view; returns true if it was accepted.
   */
  protected abstract boolean acceptCursor(boolean atFront);

  /**
   * Place the cursor in response to a touch at the given coordinates.
   */
  public abstract void placeCursor(MathRow root, int xCoord, int yCoord, boolean isStart);

  /**
   * Try to select an element; returns true if one was selected.
   */
  protected abstract boolean trySelect(MathRow root, boolean isStart, BoolProvider state);

  /**
   * Delete selected contents of the children; the flag is passed on from child to child.
   */
  public abstract boolean tryDelete(boolean deletedObject);

  /**
   * Notification from a child that the cursor leaves it at the given offset.
   */
  public abstract void onChildChanged(BaseView child, int offset);

  /**
   * Put the cursor at the front of this view, at the given offset.
   */
  public abstract void moveCursorLeft(int cursorOffset);

  /**
   * Put the cursor at the end of this view, at the given offset.
   */
  public abstract void moveCursorRight(int cursorOffset);

  /**
   * Whether the contents of this view can be edited.
   */
  public abstract boolean isEditable();

  /**
   * Pass an attach request from a child up the tree.
   */
  public abstract void attachTo(int offset, CompositeView child);

  /**
   * Remove this view on behalf of the given child.
   */
  public abstract void unwrap(CompositeView child);
  
  /**
   * Notification from a child that the cursor was moved back out of it
   * at the given offset.
   */
  public abstract void onChildDeleted(BaseView v, int offset);

  /**
   * Converts the numbers inside this view from one radix to another; rows override this.
   */
  public void convertBase(int fromRadix, int toRadix) {
    for (int i = 0; i < childCount(); i++) {
      BaseView child = getChild(i);
      if (child instanceof CompositeView)
        ((CompositeView) child).convertBase(fromRadix, toRadix);
    }
  }
}
