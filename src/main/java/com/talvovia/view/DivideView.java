/*
 * Lays out and edits a fraction: a numerator row stacked over a denominator row, with a bar drawn
 * between them. The two rows are its only children, and most calls are passed to both in turn,
 * with a boolean result from the numerator fed into the denominator. Text forms come in three
 * kinds: plain "((a)/(b))", display markup "@DIV`a`b`" and edit text "a/b" with brackets added
 * where a row asks for them. setTextSize must run before measure and placeChildren, because it
 * sets the bar thickness, the gap and the child font sizes that they use. Cursor moves and
 * deletions are handed between the two rows, and are passed up to the parent row once they leave
 * the fraction.
 */
package com.talvovia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.talvovia.calculator.BaseCalculatorActivity;
import com.talvovia.util.BoolProvider;
import com.talvovia.util.ParseResult;

public class DivideView extends CompositeView {
  /**
   * Both rows are also entries in the children list; the constructor adds the numerator first,
   * then the denominator.
   */
  private MathRow numerator, denominator;
  /**
   * lineWidth is the bar thickness. barOffset is reused as the text size given to both rows. barY
   * is the bar's vertical centre, set by placeChildren. fontSize is the size last passed to
   * setTextSize.
   */
  private int lineWidth, barOffset, barY, fontSize;
  private int gap;  // horizontal space added to the wider of numerator and denominator
  private Paint barPaint;
  /**
   * A typed copy of the parent that setParent keeps in step with the base class parent, so MathRow
   * methods can be called on it without a cast.
   */
  private MathRow parent;
  
  public DivideView(Context ctx, MathRow par, MathRow numerator, MathRow denominator) {
    super(ctx, par);
    barPaint = new Paint();
    this.parent = par;
    numerator.setParent(this);
    denominator.setParent(this);
    this.addChild(numerator);
    this.addChild(denominator);
    this.numerator = numerator;
    this.denominator = denominator;
    barPaint.setColor(Color.BLACK);
  }

  @Override
  public LayoutType getViewType() {
    return LayoutType.DIVIDE_LAYOUT;
  }

  @Override
  public String getPlainText() {
    StringBuilder s = new StringBuilder("((");
    s.append(numerator.getPlainText());
    s.append(")/(");
    s.append(denominator.getPlainText());
    s.append("))");
    return s.toString();
  }
  
  @Override
  public String getDisplayText() {
    return "@DIV`" + numerator.getDisplayText() + "`" + denominator.getDisplayText() + "`";
  }
  
  @Override
  public String getEditText() {
    String num_str = numerator.getEditText();
    String den_str = denominator.getEditText();
    // A part that needs brackets gets them so the slash binds to the whole numerator, e.g.
    // "(a+b)/(c)" rather than "a+b/c".
    if (numerator.needsBrackets())
      num_str = '(' + num_str + ')';
    num_str += '/';
    if (denominator.needsBrackets())
       num_str += '(' + den_str + ')';
    else
       num_str += den_str;
    return num_str;
  }

  @Override
  public String getDisplayIfEnabled(BoolProvider enabled) {
    // Read before the children are asked, since their calls may change the shared provider's
    // state.
    boolean initially_enabled = enabled.isEnabled();
    String num_disp = numerator.getDisplayIfEnabled(enabled);
    String den_disp = denominator.getDisplayIfEnabled(enabled);
    String result = null;
    if (num_disp != null || den_disp != null) {
      // The markup is kept when the provider was enabled before or after the children ran, or when
      // both parts gave text. Otherwise only the one non-null part is returned, and it is not
      // wrapped. If both parts are null, the result stays null.
      if (initially_enabled || enabled.isEnabled() || num_disp != null && den_disp != null) {
        result = "@DIV`";
        if (num_disp != null) result += num_disp;
        result += "`";
        if (den_disp != null) result += den_disp;
        result += "`";
      } else if (num_disp != null) {
        result = num_disp;
      } else if (den_disp != null) {
        result = den_disp;
      }
    }
    return result;
  }

  @Override
  public String getEditIfEnabled(BoolProvider enabled) {
    boolean initially_enabled = enabled.isEnabled();
    String num_disp = numerator.getEditIfEnabled(enabled);
    String den_disp = denominator.getEditIfEnabled(enabled);
    String result = null;
    if (num_disp != null || den_disp != null) {
      if (initially_enabled || enabled.isEnabled() || num_disp != null && den_disp != null) {
        // A missing numerator leaves only the slash and the denominator, e.g. "/b".
        if (num_disp == null) {
             result = "";
        } else {
             if (numerator.needsBrackets()) {
                 result = '(' + num_disp + ')';
             } else {
                 result = num_disp;
             }
        }
        result += '/';
        if (den_disp != null) {
            if(denominator.needsBrackets()) {
                result += '(' + den_disp + ')';
            } else {
               result += den_disp;
            }
        }
      } else if (num_disp != null) {
        result = num_disp;
      } else if (den_disp != null) {
        result = den_disp;
      }
    }
    return result;
  }

  @Override
  public int getLeftOffset(int bound, String view_text) {
    int offset;
    // Each row trims the bound in turn. A result below zero from either row aborts the walk with
    // -1.
    offset = numerator.getLeftOffset(bound - 2, view_text);
    if (offset < 0) return -1;
    offset = denominator.getLeftOffset(offset - 3, view_text);
    if (offset < 0) return -1;
    offset -= 2;
    // When nothing is left after the markup, the cursor is parked at the right end of the
    // denominator and -1 is returned.
    if (offset <= 0) {
      denominator.moveCursorRight(0);
      return -1;
    } else {
      return offset;
    }
  }
  
  @Override
  public int getRightOffset(int initial_offset) {
    int offset;
    // Five is the length of the "@DIV`" prefix, the same amount that shiftPosition adds.
    offset = numerator.getRightOffset(initial_offset - 5);
    if (offset < 0) return -1;
    offset -= 1;  // account for the separator
    offset = denominator.getRightOffset(offset);
    if (offset < 0) return -1;
    return offset - 1;  // account for the terminator
  }
  
  @Override
  public void shiftPosition(ParseResult position) {
    // position.second is true once a child has found the target. After that, no further separators
    // are counted.
    position.first = (Integer) position.first + 5;  // account for the leading markup
    numerator.shiftPosition(position);
    if (!(Boolean) position.second) {
      position.first = (Integer) position.first + 1;  // account for the separator
      denominator.shiftPosition(position);
      if (!(Boolean) position.second) {
        position.first = (Integer) position.first + 1;  // account for the terminator
      }
    }
  }

  @Override
  protected void measure() {
    int preferredWidth;
    int numWidth = numerator.getWidth();
    int denWidth = denominator.getWidth();
    // The width is that of the wider row plus gap. For example, rows 40 and 30 wide with gap 10
    // give 50. The height stacks both rows and the bar.
    if (numWidth > denWidth)
      preferredWidth = numWidth;
    else
      preferredWidth = denWidth;
    // keep some space around the fraction bar.
    preferredWidth += gap;
    setDimensions(preferredWidth, numerator.getHeight() + denominator.getHeight() + lineWidth);
  }
  
  @Override
  protected void placeChildren() {
    int w = getWidth();
    int numWidth = numerator.getWidth();
    // Each row is centred in the full width. For example, w=50 and numWidth=40 give a 5-pixel
    // margin on each side.
    int leftRightMargin = (w - numWidth)/2;
    // Center numerator within full width.
    int margin = 0;
    numerator.setMargins(leftRightMargin, margin, leftRightMargin +  numWidth,
    margin + numerator.getHeight());
    margin += numerator.getHeight();
    // The bar starts right below the numerator, and the denominator starts lineWidth further down.
    barY = margin;
    margin += lineWidth;
    int denWidth = denominator.getWidth();
    leftRightMargin = (w - denWidth)/2;
    denominator.setMargins(leftRightMargin, margin, leftRightMargin + denWidth,
       margin + denominator.getHeight());
  }

  @Override
  void draw(Canvas canvas) {
    canvas.drawLine(0.0f, barY, getWidth(), barY, barPaint);
  }

  public void notifyParentChanged(int offset) {
    if (parent != null) {
      parent.onChildChanged(this, offset);
    }
  }

  @Override
  public void onChildChanged(BaseView child, int cursorOffset) {
    if (child == numerator)
      // Advance cursor from numerator to denominator.
      denominator.moveCursorLeft(cursorOffset);
    else {
      notifyParentChanged(cursorOffset);
    }
  }

  @Override
  public void onChildDeleted(BaseView v, int cursorOffset) {
    if (v == denominator) {
      // Advance cursor from denominator to numerator.
      numerator.moveCursorRight(cursorOffset);
    } else if (parent != null) {
      parent.onChildDeleted(this, cursorOffset);
    }
  }

  @Override
  public void onTouch(float x, float y) {
    // A touch left of the fraction is reported to the parent as leaving the fraction at offset 0.
    if (x < 0.0f)  {
      parent.onChildDeleted(this, 0);
      return;
    }
    MathRow child = denominator;
    // Touches above the middle of the bar go to the numerator. The coordinates are made relative
    // to the chosen row's margins.
    if (y < (barY + lineWidth/2))
        child = numerator;
    child.onTouch(x - child.getMarginLeft(), y - child.getMarginTop());
  }

  @Override
  public void setTextSize(int s) {
    // With s=20, barSize is (int)36.5=36 and barOffset is (int)(36*0.97/2)=17, so lineWidth is
    // 36-34=2 and gap is (int)10.5=10.
    int barSize = (int) (s * 1.8F + 0.5F);
    barOffset = (int) (barSize * 0.97F / 2);
    if (barOffset < 1) barOffset = 1;
    lineWidth = barSize - 2*barOffset;
    // Only tiny sizes reach this loop. For example, s=0 gives barSize 0 and barOffset clamped to
    // 1, so lineWidth is -2, and two passes bring it to 2.
    while (lineWidth < 1) {
      barOffset--;
      lineWidth += 2;
    }
    gap = (int) (s * 0.5F + 0.5F);
    barPaint.setStrokeWidth(lineWidth);
    // Ten density-independent pixels, converted to device pixels with rounding.
    int min_sub_size = (int) (10.0f * getContext().getResources().getDisplayMetrics().density + 0.5f);
    // smallest size allowed for numerator and denominator.
    if (min_sub_size > barOffset) {
    	barOffset = min_sub_size;
    }
    numerator.setTextSize(barOffset);
    denominator.setTextSize(barOffset);
    fontSize = s;
    this.requestLayout();
  }
  
  @Override
  public void setColor(int c) {
    numerator.setColor(c);
    denominator.setColor(c);
    barPaint.setColor(c);
    // Only the layout is invalidated here; the rows and the bar paint are recoloured first.
    this.invalidateLayout();
  }
  
  @Override
  public void moveCursorLeft(int cursorOffset) {
    numerator.moveCursorLeft(cursorOffset);
  }

  @Override
  public void moveCursorRight(int cursorOffset) {
    denominator.moveCursorRight(cursorOffset);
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
    // Child must be either numerator or denominator.
    // Try to move child higher up the tree.
    parent.attachTo(offset, this);
  }
  
  @Override
  public void unwrap(CompositeView child) {
    // When the numerator asks, the whole fraction is unwrapped in the parent row. When the
    // denominator asks, the fraction is dissolved in place. Any other caller is sent down to the
    // denominator.
    if (numerator == child) {
      parent.unwrap(this);
    } else if (denominator == child) {
      // Replace this view by the contents of numerator and denominator.
      // Find offset of this object.
      int off = parent.childCount();
      // If this view is not found, off stays equal to childCount.
      for (int i = 0; i < off; i++) {
        if (parent.getChild(i) == this) {
          off = i;
          break;
        }
      }
      parent.removeChild(off);
      // Insert numerator children at offset
      while (numerator.childCount() > 0) {
        BaseView sub = numerator.getChild(0);
        numerator.removeChild(0);
        parent.insertAt(sub, off++);
      }
      int new_offs = off;
      while(denominator.childCount() > 0) {
        BaseView sub = denominator.getChild(0);
        denominator.removeChild(0);
        parent.insertAt(sub, new_offs++);
      }
      parent.moveCursorTo(off);
    } else {
      denominator.unwrap(this);
    } 
  }
  
  @Override
  public int getAscent() {
    // The numerator height, plus half the bar, plus 0.3 of the font size, rounded. For example, 40
    // + 1 + 6 + 0.5 gives 47.
    return (int) (numerator.getHeight() + lineWidth/2.0F  + fontSize*0.3F + 0.5F);
  }
  
  @Override
  public boolean setHighlighted(BaseCalculatorActivity activity, boolean selected,
                                boolean topLevel) {
    boolean numDone = numerator.setHighlighted(activity, selected, topLevel);
    // The numerator's result becomes the denominator's selected flag, so a selection runs on
    // across both rows.
    boolean denDone = denominator.setHighlighted(activity, numDone, topLevel);
    // Only nested fractions change their own bar and overlay colour. At top level the rows alone
    // are highlighted.
    if (!topLevel) {
      if (denDone && selected) {
        barPaint.setColor(Color.WHITE);
        this.setOverlayColor(Color.BLUE);
      } else {
        barPaint.setColor(Color.BLACK);
        // A transparent overlay clears the highlight.
        this.setOverlayColor(Color.TRANSPARENT);
      }
    }
    return denDone;
  }
  
  @Override
    public boolean acceptCursor(boolean atFront) {
    // The numerator is offered the cursor first. The denominator is asked only if the numerator
    // refuses it.
    return numerator.acceptCursor(atFront) || denominator.acceptCursor(atFront);
  }

  @Override
  public void placeCursor(MathRow root, int xCoord, int yCoord, boolean isStart) {
    // The numerator's top margin is zero, from placeChildren, so only x is shifted for it.
    if (yCoord <= numerator.getOuterHeight() + lineWidth/2) {
      numerator.placeCursor(root, xCoord - numerator.getMarginLeft(), yCoord, isStart);
    } else {
      denominator.placeCursor(root, xCoord - denominator.getMarginLeft(),
                              yCoord - denominator.getMarginTop(), isStart);
    }
  }

  @Override
  protected boolean trySelect(MathRow root, boolean isStart, BoolProvider state) {
    return numerator.trySelect(root, isStart, state) || denominator.trySelect(root, isStart, state);
  }

  @Override
  public boolean tryDelete(boolean selected) {
    // The delete flag passes through the numerator and then the denominator, like the highlight
    // chain.
    boolean stillSelected = numerator.tryDelete(selected);
    stillSelected = denominator.tryDelete(stillSelected);
    return stillSelected;
  }

  @Override
  public void setPosition(int x, int y) {
    numerator.setPosition(x, y);
    denominator.setPosition(x, y);
  }
}
