/*
 * Shows an exponent as one smaller body row with no drawing of its own: size, placement, cursor,
 * selection, highlighting and deletion all go straight to the body. Text forms wrap the body as
 * "^(b)", "@EXPON`b`" or "^b", with brackets when the body asks for them. Offsets into the display
 * markup skip the seven-character "@EXPON`" prefix and the one-character trailer. Cursor and
 * delete notifications from the body are always passed up to the parent row.
 */
package com.talvovia.view;

import android.content.Context;
import android.graphics.Canvas;

import com.talvovia.calculator.BaseCalculatorActivity;
import com.talvovia.util.BoolProvider;
import com.talvovia.util.ParseResult;

/**
 * Raised superscript (exponent) layout.
 */
public class ExponentView extends CompositeView implements ScriptMarker {
  /**
   * Also the only entry in the children list.
   */
  private MathRow body;  // The superscript contents.
  private MathRow parent;
  
  public ExponentView(Context ctx, MathRow par, MathRow body) {
    super(ctx, par);
    this.parent = par;
    body.setParent(this);
    this.addChild(body);
    this.body = body;
  }

  @Override
  public LayoutType getViewType() { return LayoutType.EXPONENT_LAYOUT; }
  
  @Override
  public String getPlainText() {
    return "^(" + body.getPlainText() + ")";
  }

  @Override
  public String getDisplayText() {
    return "@EXPON`" + body.getDisplayText() + "`";
  }
  
  @Override
  public String getEditText() {
    String bd_str = body.getEditText();
    if (body.needsBrackets()) {
        bd_str =  '(' + bd_str + ')';
    }
    return '^' + bd_str;
  }

  @Override
  public String getDisplayIfEnabled(BoolProvider enabled) {
    boolean initially_enabled = enabled.isEnabled();
    // The initial state is captured first, since the body's call may change the shared provider.
    String bd_disp = body.getDisplayIfEnabled(enabled);
    if (bd_disp == null) return null;  // Optional and not enabled.
    if (enabled.isEnabled() || initially_enabled)
      return "@EXPON`" + bd_disp + "`";
    else return bd_disp;
  }

  @Override
  public String getEditIfEnabled(BoolProvider enabled) {
    boolean initially_enabled = enabled.isEnabled();
    String bd_disp = body.getEditIfEnabled(enabled);
    if (bd_disp == null) return null;  // Optional and not enabled.
    // As in the display form, an exponent that is not enabled gives only the body's text.
    if (!(enabled.isEnabled() || initially_enabled)) return bd_disp;
    if (body.needsBrackets()) {
        bd_disp = '(' + bd_disp + ')';
    }
    return '^' + bd_disp;
  }

  @Override
  public int getLeftOffset(int bound, String view_text) {
    int offset;
    // If the body fails, the result is -1. If nothing is left after one more is taken off, the
    // cursor goes to the body's right end and -1 is returned.
    offset = body.getLeftOffset(bound - 2, view_text);
    if (offset < 0) return -1;
    offset--;
    if (offset <= 0) {
      body.moveCursorRight(0);
      return -1;
    } else {
      return offset;
    }
  }
  
  @Override
  public int getRightOffset(int initial_offset) {
    // Seven skips the "@EXPON`" prefix, and the final -1 accounts for the trailer. A negative body
    // result stays -1.
    int offset = body.getRightOffset(initial_offset - 7);
    return offset >= 0 ? offset - 1 : -1;
  }
  
  @Override
  public void shiftPosition(ParseResult position) {
    position.first = (Integer) position.first + 7;  // account for the leading markup
    body.shiftPosition(position);
    if (!(Boolean) position.second) {
      position.first = (Integer) position.first + 1;  // account for the trailer
    }
  }
  
  @Override
  protected void measure() {
    // The exponent takes exactly the body's size and adds no padding; the raised position is not
    // set here.
    setDimensions(body.getWidth(), body.getHeight());
  }
  
  @Override
  protected void placeChildren() {
    body.setMargins(0, 0, body.getWidth(), body.getHeight());
  }

  @Override
  protected void draw(Canvas canvas) {}
  
  public void notifyParentChanged(int offset) {
    if (parent != null) {
      parent.onChildChanged(this, offset);
    }
  }

  @Override
  public void onChildChanged(BaseView child, int cursorOffset) {
    // child must be body
    notifyParentChanged(cursorOffset);
  }

  @Override
  public void onChildDeleted(BaseView v, int cursorOffset) {
    // child must be body
    if (parent != null)
      parent.onChildDeleted(this, cursorOffset);
  }
  
  @Override
  public void onTouch(float x, float y) {
    body.onTouch(x, y);
  }
  
  @Override
  public void setTextSize(int s) {
    // For example, s=30 gives (int)20.6=20. The result is then raised to at least 10
    // density-independent pixels.
    s = (int) (s * 0.67F + 0.5F);  // Exponent is smaller than the main size.
    int min_sub_size = (int) (10.0f * getContext().getResources().getDisplayMetrics().density + 0.5f);
    // smallest size allowed for exponents.
    if (min_sub_size > s) {
    	s = min_sub_size;
    }
    body.setTextSize(s);
    this.requestLayout();
  }
  
  @Override
  public void setColor(int c) {
    body.setColor(c);
  }

  @Override
  public void moveCursorLeft(int cursorOffset) {
    body.moveCursorLeft(cursorOffset);
  }

  @Override
  public void moveCursorRight(int cursorOffset) {
    body.moveCursorRight(cursorOffset);
  }
  
  @Override
  public void setParent(CompositeView newPar) {
    super.setParent(newPar);
    parent = (MathRow) newPar;
  }
  
  @Override
  public boolean isEditable() {
    return parent.isEditable();
  }
  
  @Override
  public void attachTo(int offset, CompositeView child) {
    // Child must be body.
    // Try to move child higher up the tree.
    parent.attachTo(offset, this);
  }
  
  // Replace this view by the contents of its body.
  @Override
  public void unwrap(CompositeView child) {
    if (body == child) {
      // If this view is not in the parent, off stays equal to childCount.
      int off = parent.childCount();
      for (int i = 0; i < off; i++) {
        if (parent.getChild(i) == this) {
          off = i;
          break;
        }
      }
      parent.removeChild(off);  // is "this".
      int new_off = off;
      // The body's children replace this view in their original order. The cursor goes to off, the
      // place of the first spliced child. For example, index 3 and two children insert at 3 and 4,
      // and the cursor lands at 3.
      while (body.childCount() > 0) {
        BaseView subchild = body.getChild(0);
        body.removeChild(0);
        parent.insertAt(subchild, new_off++);
      }
      parent.moveCursorTo(off);
    } else {
      body.unwrap(this);
    }
  }
  
  @Override
  public int getAscent() {
    // Returns -1 rather than a measured ascent.
    return -1;
  }
  
  @Override
  public boolean setHighlighted(BaseCalculatorActivity activity, boolean selected,
                                boolean topLevel) {
    return body.setHighlighted(activity, selected, topLevel);
  }
  
  @Override
    public boolean acceptCursor(boolean atFront) {
    return body.acceptCursor(atFront);
  }

  @Override
  public void placeCursor(MathRow root, int xCoord, int yCoord, boolean isStart) {
    body.placeCursor(root, xCoord, yCoord, isStart);
  }

  @Override
  protected boolean trySelect(MathRow root, boolean isStart, BoolProvider state) {
    return body.trySelect(root, isStart, state);
  }

  @Override
  public boolean tryDelete(boolean selected) {
    return body.tryDelete(selected);
  }

  @Override
  public void setPosition(int x, int y) {
    body.setPosition(x, y);
  }
}
