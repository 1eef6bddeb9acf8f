/*
 * Shows a definite integral: an integral sign with the end limit at the top right and the start
 * limit at the bottom right. The sign's height follows the row: measure scans the parent row from
 * this view up to the next DifferentialView and makes the sign at least as tall as that run of
 * content. Text forms are "intstart(a,b)" and "@intstart`a`b`", with offsets skipping the
 * ten-character display prefix. Cursor moves go from the start limit to the end limit and back,
 * and then up to the parent row. As an ArgItem it reports a fixed kind and counts as opening,
 * while size requests from outside are ignored.
 */
package com.talvovia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import com.talvovia.calculator.BaseCalculatorActivity;
import com.talvovia.util.BoolProvider;
import com.talvovia.util.ParseResult;

public class IntegralView extends CompositeView implements ArgItem {

  private PunctuationView integralSign;
  /**
   * parent is a typed copy of the parent that setParent keeps in step with the base class parent.
   */
  private MathRow startLimit, endLimit, parent;
  /**
   * baseline is the ascent that measure computes and getAscent returns.
   */
  private int baseline;
  /**
   * endIndex is the parent index where the scanned run ends, recomputed on each measure.
   */
  private int endIndex = Integer.MAX_VALUE;
  private int fontSize;  // for measurement purposes.
  
  public IntegralView(Context context, MathRow row, MathRow start, MathRow end) {
    super(context, row);
    this.parent = row;
    start.setParent(this);
    end.setParent(this);
    this.addChild(start);
    this.addChild(end);
    startLimit = start;
    endLimit = end;
    // The sign is the third child, added after both limits.
    integralSign = new PunctuationView(context, 8747, false);  // U+222B integral sign
    this.addChild(integralSign);
  }
  
  @Override
  public LayoutType getViewType() {
    return LayoutType.INTEGRAL_LAYOUT;
  }

  @Override
  public String getPlainText() {
    return "intstart(" + startLimit.getPlainText() + "," + endLimit.getPlainText() + ")";
  }
  
  @Override
  public String getDisplayText() {
    return "@intstart`" + startLimit.getDisplayText() + "`" + endLimit.getDisplayText() + "`";
  }
  
  @Override
  public String getEditText() {
    return "intstart(" + startLimit.getEditText() + "," + endLimit.getEditText() + ")";
  }
  
  @Override
  public String getDisplayIfEnabled(BoolProvider enabled) {
    boolean initially_enabled = enabled.isEnabled();
    String start_disp = startLimit.getDisplayIfEnabled(enabled);
    String end_disp = endLimit.getDisplayIfEnabled(enabled);
    String result = null;
    if (start_disp != null || end_disp != null) {
      // The markup is kept when the provider was enabled before or after the limits ran, or when
      // both gave text. Otherwise the single non-null limit is returned bare, and null if neither
      // gave text.
      if (initially_enabled || enabled.isEnabled() || start_disp != null && end_disp != null) {
        result = "@intstart`";
        if (start_disp != null) result += start_disp;
        result += "`";
        if (end_disp != null) result += end_disp;
        result += "`";
      } else if (start_disp != null) {
        result = start_disp;
      } else {
        // end_disp != null
        result = end_disp;
      }
    }
    return result;
  }

  @Override
  public String getEditIfEnabled(BoolProvider enabled) {
    boolean initially_enabled = enabled.isEnabled();
    String start_disp = startLimit.getEditIfEnabled(enabled);
    String end_disp = endLimit.getEditIfEnabled(enabled);
    String result = null;
    if (start_disp != null || end_disp != null) {
      if (initially_enabled || enabled.isEnabled() || start_disp != null && end_disp != null) {
        result = "intstart(";
        if (start_disp != null) result += start_disp;
        result += ",";
        if (end_disp != null) result += end_disp;
        result += ")";
      } else if (start_disp != null) {
        result = start_disp;
      } else {
        // end_disp != null
        result = end_disp;
      }
    }
    return result;
  }


  @Override
  public int getLeftOffset(int bound, String view_text) {
    int offset;
    offset = startLimit.getLeftOffset(bound - 9, view_text);
    if (offset < 0) return -1;
    offset = endLimit.getLeftOffset(offset - 1, view_text);
    if (offset < 0) return -1;
    offset--;
    return offset;
  }
  
  @Override
  public int getRightOffset(int initial_offset) {
    int offset;
    // Ten skips the "@intstart`" prefix. The separator and the terminator each take one more.
    offset = startLimit.getRightOffset(initial_offset - 10);
    if (offset < 0) return -1;
    offset--;
    offset = endLimit.getRightOffset(offset);
    if (offset < 0) return -1;
    return offset - 1;
  }
    
  @Override
  public void shiftPosition(ParseResult position) {
    position.first = (Integer) position.first + 10;  // account for the leading markup
    startLimit.shiftPosition(position);
    if (!(Boolean) position.second) {
      position.first = (Integer) position.first + 1;  // account for the separator
      endLimit.shiftPosition(position);
      if (!(Boolean) position.second) {
        position.first = (Integer) position.first + 1;  // account for the terminator
      }
    }
  }

  /**
   * This lint suppression covers the direct measure() call on integralSign further down.
   */
  @SuppressLint("WrongCall")
  @Override
  protected void measure() {
    // The sign is at least as tall as both limits, or as the row contents
    // that follow it up to the next DifferentialView if those are taller.
    int limit_height = startLimit.getHeight() + endLimit.getHeight();
    // For example, fontSize 20 gives (int)30.5=30. Taller limits raise this to their combined
    // height.
    int integral_height = (int) (fontSize*1.5f + 0.5f);
    if (integral_height <= limit_height) {
      integral_height = limit_height;
    }
    // endIndex ends at the first DifferentialView after this view, or at the end of the row if there
    // is none.
    endIndex = parent.childCount();
    int start_index = 0;
    boolean lookForObjects = false;
    int num_relevant_children = 0;  // number of children between us and the next DifferentialView
    // Children before this view are skipped. Counting starts after it and stops at the first
    // DifferentialView, whose index becomes endIndex.
    for (int i = 0; i < endIndex; ++i) {
      BaseView child = parent.getChild(i);
      if (child == this) {
        lookForObjects = true;
        start_index = i + 1;
      } else if (lookForObjects) {
        if (child instanceof DifferentialView) {
          endIndex = i;
          break;
        }
        num_relevant_children++;
      }
    }
    LineInfo lineBig = null;
    if (num_relevant_children > 0) {
      lineBig = parent.measureLine(start_index, num_relevant_children);
    }
    // The measured height of those children is compared with the sign height; when it is larger,
    // it is used as the sign height and their baseline is taken over.
    if (lineBig == null || lineBig.height <= integral_height) {
      // For example, a sign height of 30 puts the baseline at (int)24.5=24.
      baseline = (int) (integral_height * 0.8f + 0.5f);
    } else {
      baseline = lineBig.ascent;
      integral_height = lineBig.height;
    }
    integralSign.setTextSize(integral_height);
    // Scale for baseline placement convention.
    integralSign.setTextScale(fontSize/(float)integral_height);
    // The sign is marked dirty and measured at once, so its width is known for this view's own
    // size.
    integralSign.markDirty();

    integralSign.measure();
    int integral_sign_width = integralSign.getWidth();
    int limit_width = endLimit.getWidth();
    int start_width = startLimit.getWidth();
    if (limit_width <= start_width)
      limit_width = start_width;
    // The width is the sign's width plus the wider of the two limits.
    setDimensions(integral_sign_width + limit_width, integral_height);
  }
  
  @Override
  protected void placeChildren() {
    int integral_sign_width = integralSign.getWidth();
    int height = getHeight();
    int offset = integral_sign_width;
    integralSign.setMargins(0, 0, integral_sign_width, integralSign.getHeight());
    endLimit.setMargins(0 + offset, 0, 0 + offset + endLimit.getWidth(), endLimit.getHeight());
    // The start limit is aligned to the bottom edge. For example, a height of 40 and a limit 12
    // tall give a top of 28.
    int t = height - startLimit.getHeight();
    startLimit.setMargins(0 + offset, t, 0 + offset + startLimit.getWidth(), height);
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
    if (child == startLimit) {
      // Advance cursor from start to end limit
      endLimit.moveCursorLeft(cursorOffset);
    }
    else {
      notifyParentChanged(cursorOffset);
    }
  }

  @Override
  public void onChildDeleted(BaseView v, int cursorOffset) {
    if (v == endLimit) {
      // Advance cursor from end to start limit
      startLimit.moveCursorRight(cursorOffset);
    } else if (parent != null) {
      parent.onChildDeleted(this, cursorOffset);
    }
  }

  @Override
  public void onTouch(float x, float y) {
    // A touch on the left half of the sign is reported to the parent as leaving at offset 0.
    // Otherwise the lower half of the sign's height picks the start limit.
    if (x < integralSign.getWidth() / 2) {
      parent.onChildDeleted(this, 0);
    } else if (y > integralSign.getHeight() / 2) {
      startLimit.onTouch(x - startLimit.getMarginLeft(), y - startLimit.getMarginTop());
    } else {
      endLimit.onTouch(x - endLimit.getMarginLeft(), y - endLimit.getMarginTop());
    }
  }

  @Override
  public void setTextSize(int s) {
    // For example, s=20 gives 12, raised to at least 10 density-independent pixels.
    int sub_size = (int) (s * 0.6F + 0.5F);  // Limits are smaller than the main size.
    int min_sub_size = (int) (10.0f * getContext().getResources().getDisplayMetrics().density + 0.5f);
    // smallest size allowed for the limits.
    if (min_sub_size > sub_size) {
    	sub_size = min_sub_size;
    }
    startLimit.setTextSize(sub_size);
    endLimit.setTextSize(sub_size);
    this.fontSize = s;
    this.requestLayout();
  }

  @Override
  public void setColor(int c) {
    startLimit.setColor(c);
    endLimit.setColor(c);
    integralSign.setColor(c);
  }

  @Override
  public void moveCursorLeft(int cursorOffset) {
    startLimit.moveCursorLeft(cursorOffset);
  }
  
  @Override
  public void moveCursorRight(int cursorOffset) {
    endLimit.moveCursorRight(cursorOffset);
  }
  
  @Override
  public void setParent(CompositeView par) {
    super.setParent(par);
    parent = (MathRow) par;
  }

  @Override
  public boolean isEditable() {
    return parent.isEditable();
  }

  @Override
  public void attachTo(int offset, CompositeView child) {
    // Child must be either startLimit or endLimit.
    // Try to move child higher up the tree.
    parent.attachTo(offset, this);
  }

  @Override
  public void unwrap(CompositeView child) {
    // When the start limit asks, the whole integral is removed and nothing from the limits goes
    // back into the row. When the end limit asks, the request goes to the start limit. Any other
    // caller is sent to the end limit.
    if (startLimit == child) {
      // Remove this view from the parent row.
      int off = parent.childCount();
      for (int i = 0; i < off; i++) {
        if (parent.getChild(i) == this) {
          off = i;
          break;
        }
      }
      parent.removeChild(off);  // is "this".
      // The cursor is left at the index the integral held.
      parent.moveCursorTo(off);
    } else if (endLimit == child) {
      startLimit.unwrap(this);
    } else {
      endLimit.unwrap(this);
    }
  }
  
  @Override
  public int getAscent() {
    return baseline;
  }

  @Override
  public boolean setHighlighted(BaseCalculatorActivity activity, boolean selected,
                                boolean topLevel) {
    // The selected flag runs from the sign to the start limit and then to the end limit. Each
    // result is fed to the next.
    boolean signDone = integralSign.setHighlighted(activity, selected, topLevel);
    boolean startDone = startLimit.setHighlighted(activity, signDone, topLevel);
    boolean endDone = endLimit.setHighlighted(activity, startDone, topLevel);
    if (!topLevel) {
      if (selected && endDone) {
        this.setOverlayColor(Color.BLUE);
      } else {
        this.setOverlayColor(Color.TRANSPARENT);
      }
    }
    return endDone;
  }
  
  @Override
  public boolean acceptCursor(boolean atFront) {
    return startLimit.acceptCursor(atFront) || endLimit.acceptCursor(atFront);
  }

  @Override
  public void placeCursor(MathRow root, int xCoord, int yCoord, boolean isStart) {
    // The left half of the sign selects the whole integral through the parent. Otherwise the
    // vertical position chooses a limit, and the coordinates are made relative to that limit's
    // margins.
    if (xCoord < integralSign.getOuterWidth() / 2) {
      parent.selectChild(root, this, isStart, false);
    } else if (yCoord - endLimit.getMarginBottom() <
               endLimit.getMarginBottom() - startLimit.getMarginTop()/2) {
      endLimit.placeCursor(root, xCoord - endLimit.getMarginLeft(), yCoord - endLimit.getMarginTop(),
                           isStart);
    } else {
      startLimit.placeCursor(root, xCoord - startLimit.getMarginLeft(),
                             yCoord - startLimit.getMarginTop(), isStart);
    }
    
  }

  @Override
  protected boolean trySelect(MathRow root, boolean isStart, BoolProvider state) {
    return startLimit.trySelect(root, isStart, state) || endLimit.trySelect(root, isStart, state);
  }

  @Override
  public boolean tryDelete(boolean selected) {
    // The delete flag goes through the start limit first, then the end limit.
    boolean stillSelected = startLimit.tryDelete(selected);
    stillSelected = endLimit.tryDelete(stillSelected);
    return stillSelected;
  }

  @Override
  public void setPosition(int x, int y) {
    endLimit.setPosition(x, y);
    startLimit.setPosition(x, y);
  }

  @Override
  public int getKind() {
    return 6;
  }

  @Override
  public boolean isOpening() {
    return true;
  }

  @Override
  public void setSize(int size, int ascent) {
    // Outside size requests are ignored, because measure sizes the sign from the row itself.
    ;  // Ignored for complex expressions
  }
  
  @Override
  public boolean isOpen() {
    return false;
  }

  @Override
  public void resetSize() { ; }

}
