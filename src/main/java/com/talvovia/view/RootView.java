/*
 * Renders an n-th root: an index row drawn small at the upper left and a radicand row under a
 * radical sign made of three line segments. setTextSize sizes both children and the stroke.
 * measure calls layoutRadical to build the sign in radicalCoords and works out the size and
 * ascent. placeChildren positions both rows and copies the sign, shifted, into drawCoords, which
 * draw strokes. Touch, cursor, selection, deletion and highlighting go to the index first and then
 * the radicand. Changes that leave the root are passed to the owning MathRow.
 */
package com.talvovia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.talvovia.calculator.BaseCalculatorActivity;
import com.talvovia.util.BoolProvider;
import com.talvovia.util.ParseResult;

public class RootView extends CompositeView {

	private Paint linePaint;
	private float strokeWidth = 0;
	
	/**
	 * Three segments of x0, y0, x1, y1: the short down stroke, the rising stroke and the overbar.
	 * drawCoords holds the same segments after the offsets from placeChildren.
	 */
	private float[] radicalCoords = new float[3*4];
	private float[] drawCoords = new float[3*4];
	private MathRow indexNode;
	private MathRow radicandNode;
	
	/**
	 * Assigned in the constructor and again in setParent, which casts the parent to MathRow.
	 */
	private MathRow owner;
	private int ascent;
	private int fontSize;
	
	@Override
	public LayoutType getViewType() {
		return LayoutType.ROOT_LAYOUT;
	}
	
	public RootView(Context context, MathRow parentRow, MathRow index, MathRow radicand) {
		super(context, parentRow);
		owner = parentRow;
		linePaint = new Paint();
		linePaint.setColor(Color.BLACK);
		linePaint.setStrokeWidth(1);
		linePaint.setAntiAlias(true);		
		linePaint.setAlpha(255);

		radicandNode = radicand;
		indexNode = index;
		radicandNode.setParent(this);
		indexNode.setParent(this);
		addChild(index);
		addChild(radicand);
	}

	@Override
	public String getPlainText() {
		String index = indexNode.getPlainText();
		// An empty index means a square root. Index "" with radicand "x" gives "(x)^(1/(2))".
		if (index.equals("")) index = "2";
		String plainText = 
				"("+radicandNode.getPlainText()+")^(1/(" + index+"))";		
		return plainText;
	}	

	@Override
	public String getDisplayText() {
		String plainText = "@root`"+indexNode.getDisplayText();
		plainText += "`"+radicandNode.getDisplayText()+"`";
		return plainText;
	}	

	@Override
	public String getEditText() {
		String index = indexNode.getEditText();
		String value = radicandNode.getEditText();
		String plainText;
		// A null, empty or "2" index gives sqrt and "3" gives cbrt. Anything else is written out,
		// so index "5" with value "x" gives "root(5,x)".
		if (index == null || 
			index.equals("2") || index.equals(""))
			plainText = "sqrt(";
		else if (index.equals("3"))
			plainText = "cbrt(";
		else
			plainText = "root("+index+",";
		plainText += value+")";
		return plainText;
	}	
	
	@Override
	public String getDisplayIfEnabled(BoolProvider b) {
		// b.isEnabled() is read before and after the children are queried. The full root text is
		// produced if either read is true or both parts are non-null. Otherwise only the single
		// non-null part is returned, and null comes back when both are null.
		boolean test = b.isEnabled();
		String index = indexNode.getDisplayIfEnabled(b);
		String value = radicandNode.getDisplayIfEnabled(b);
		String plainText = null;
		if (index != null || value != null) {
			if (test || b.isEnabled() || 
				(index != null  && value != null)) {
				plainText = "@root`";
				if (index != null)
					plainText += index;
				plainText += "`";
				if (value != null)
					plainText += value;
				plainText += "`";
			} else {
				if (index != null)
					plainText = index;
				else if (value != null)
					plainText = value;
			}
		}
		return plainText;
	}	
	
	@Override
	public String getEditIfEnabled(BoolProvider b) {
		// Same choice as getDisplayIfEnabled. With a null index and value "x", the full form is
		// "sqrt(x)".
		boolean test = b.isEnabled();
		String index = indexNode.getEditIfEnabled(b);
		String value = radicandNode.getEditIfEnabled(b);
		String plainText = null;
		if (index != null || value != null) {
			if (test || b.isEnabled() || 
				(index != null  && value != null)) {
				if (index == null || 
					index.equals("2") || index.equals(""))
					plainText = "sqrt(";
				else if (index.equals("3"))
					plainText = "cbrt(";
				else
					plainText = "root("+index+",";
				if (value != null)
					plainText += value;
				plainText += ")";
			} else {
				if (index != null)
					plainText = index;
				else if (value != null)
					plainText = value;
			}
		}
		return plainText;
	}	
	
	@Override
	public int getLeftOffset(int end, String str) {
		// Steps back through the display form: the closing separator, the radicand, the
		// six-character "@root`" count, the index, and then the separators. This mirrors the +6
		// and +1 steps in shiftPosition. A result of zero or less moves the cursor into the index
		// and returns -1.
		int a = radicandNode.getLeftOffset(end-1, str);
		if (a>=0) {
			a-=6;
			a = indexNode.getLeftOffset(a, str);
			if (indexNode.getPlainText().equals("")) a--;
			a--;
			a--;
			if (a <= 0) {
				indexNode.moveCursorRight(0);
				a=-1;
			}
		} else {
			a = -1;
		}
		return a;
	}

	@Override
	public int getRightOffset(int start) {
		// Mirrors getLeftOffset going forward. It returns -1 as soon as the index reports a
		// negative offset.
		int a = indexNode.getRightOffset(start-6);
		if (a<0) return -1;
		a--;
		a = radicandNode.getRightOffset(a);
		return a-1;		
	}
	
	@Override
	public void shiftPosition(ParseResult pos) {
		// Moves past the six-character prefix and then into the index. Each time pos.second is
		// still false after a child, it steps one more character over the next separator.
		pos.first = ((Integer) pos.first).intValue() + 6;
		indexNode.shiftPosition(pos);
		if (!(Boolean) pos.second) {
			pos.first = ((Integer) pos.first).intValue() + 1;
			radicandNode.shiftPosition(pos);
			if (!(Boolean) pos.second)
				pos.first = ((Integer) pos.first).intValue() + 1;
		}
	}
	
	@Override
	public void onChildDeleted(BaseView view, int caret) {
		// Deleting out of the index is passed up to the owner. A deletion from the radicand hands
		// the caret to the index's moveCursorRight.
		if (view==indexNode) {
			if (owner != null)
				owner.onChildDeleted(this, caret);
		} else {
			indexNode.moveCursorRight(caret);
		}
	}

	@Override
	protected void measure() {
		int radicandNodeHeight = radicandNode.getHeight();
		// The sign is built for the radicand's height, which layoutRadical raises to at least
		// fontSize.
		layoutRadical(radicandNodeHeight, radicandNode.getWidth());
		int width1 = indexNode.getWidth();
		// The radicand starts after max(index width, end of the down stroke) plus the width of the
		// rising stroke. At fontSize 50 with an index 6 wide: max(6, 10) + 10 = 20. With an index
		// 30 wide: 30 + 10 = 40, matching drawCoords[8] in placeChildren.
		int offset = (int) (radicalCoords[2] + 0.5f);
		if (width1 > offset) offset = width1;
		offset += radicalCoords[6] - radicalCoords[4];
		int width2 = (int)(offset);
		width2 += radicandNode.getWidth();
		// Height is the larger of the stroke plus the radicand and the index height plus
		// 0.6*fontSize, because the index sits that far above the bottom.
		int top = (int) (strokeWidth + 0.5f) + radicandNodeHeight;
		int indexTop = (int) (fontSize*0.6f+0.5f)+indexNode.getHeight();
		int height = indexTop;
		if (top > indexTop)	height = top;
		// The ascent keeps the radicand's baseline: height minus the radicand's descent.
		ascent = height-
			(radicandNode.getHeight()-radicandNode.getAscent()); 
		setDimensions(width2, height);
	}

	@Override
	protected void placeChildren() {
		float ysum = 0;
		float xsum = 0;
		int height = getHeight();
		// The index bottom sits 0.6*fontSize above the view's bottom. It is right-aligned to the
		// end of the down stroke when it is narrower than that stroke.
		int bottom = height - (int) (fontSize*0.6f+0.5f);
		int top = bottom-indexNode.getHeight();
		int left = 0;
		if ((int)(radicalCoords[2]+0.5f)>indexNode.getWidth())
			left = (int)(radicalCoords[2]+0.5f)-indexNode.getWidth();
		int right = left+indexNode.getWidth();
		indexNode.setMargins(left, top, right, bottom);
		
		// A wider index pins the index to x 0 and shifts the sign right by the excess width.
		if (indexNode.getMarginLeft()==0) 
			xsum += indexNode.getWidth()-radicalCoords[2];
		int h1 = radicandNode.getHeight();
		int h2 = indexNode.getHeight()+(int)(fontSize*0.6f+0.5f);
		int h3 = (int) (strokeWidth + 0.5f) + h1;
		
		// When the index column is taller than stroke plus radicand, the sign moves down so that
		// it stays over the radicand at the bottom.
		if (h2 > h3)
			ysum = h2-h3;
		
		drawCoords[0] =		radicalCoords[0] +xsum;
		drawCoords[1] =		radicalCoords[1] +ysum;
		drawCoords[2] =		radicalCoords[2] +xsum;
		drawCoords[3] =		radicalCoords[3] +ysum;
		drawCoords[4] =		radicalCoords[4] +xsum;
		drawCoords[5] =		radicalCoords[5] +ysum;
		drawCoords[6] =		radicalCoords[6] +xsum;
		drawCoords[7] =		radicalCoords[7] +ysum;
		drawCoords[8] =		radicalCoords[8] +xsum;
		drawCoords[9] =		radicalCoords[9] +ysum;
		drawCoords[10] =	xsum +radicalCoords[10];
		drawCoords[11] =	ysum +radicalCoords[11];

		int s2 = (int)(drawCoords[8]+0.5f);
		int e2 = s2 + radicandNode.getWidth();
		// The radicand is bottom-aligned and starts at the top of the rising stroke, rounded.
		radicandNode.setMargins(
				s2, height-h1, 
				e2, height);
	}

	@Override
	protected void draw(Canvas canvas) {
		canvas.drawLines(drawCoords, linePaint);
	}

	public void notifyOwner(int distance) {
		if (owner != null)
			owner.onChildChanged(this, distance);
	}

	@Override
	public void onChildChanged(BaseView view, int distance) {
		if (view==indexNode)
			radicandNode.moveCursorLeft(distance);
		else 
			notifyOwner(distance);
	}

	@Override
	public void setTextSize(int size) {
		fontSize = size;
		// The index uses 60% of the size but never less than 10dp. At density 2 and size 20, that
		// is max(12, 20) = 20.
		int index = (int)(size*0.6f+0.5f);
		int min = (int)(10f *
			getContext().getResources().getDisplayMetrics().density+0.5f);
		if (min > index) index = min;

		indexNode.setTextSize(index);
		radicandNode.setTextSize(size);
		// The stroke is 5% of the font size, at least 1 pixel; size 50 gives 2.5.
		strokeWidth = (1f*fontSize)*0.05f;
		if (strokeWidth < 1) strokeWidth = 1;
		linePaint.setStrokeWidth(strokeWidth);
		requestLayout();		
	}
	
	@Override
	public void setColor(int color) {
		indexNode.setColor(color);
		radicandNode.setColor(color);
		linePaint.setColor(color);
		invalidateLayout();
	}

	@Override
	public void onTouch(float x, float y) {
		// Touches left of the midpoint of the rising stroke go to the index and the rest to the
		// radicand, each in the child's own coordinates.
		if (x < drawCoords[4]+(drawCoords[6]-drawCoords[4])/2)
			indexNode.onTouch(x-indexNode.getMarginLeft(), 
					y-indexNode.getMarginTop());
		else
			radicandNode.onTouch(x-radicandNode.getMarginLeft(), 
					y-radicandNode.getMarginTop());
	}

	@Override
	public void moveCursorLeft(int start) {
		indexNode.moveCursorLeft(start);		
	}

	@Override
	public void moveCursorRight(int end) {
		radicandNode.moveCursorRight(end);		
	}

	@Override
	public void setParent(CompositeView parent) {
		super.setParent(parent);
		// The parent has to be a MathRow, or this cast throws.
		owner = (MathRow) parent;
	}

	@Override
	public boolean isEditable() {
		return owner.isEditable();
	}

	@Override
	public void attachTo(int caret, CompositeView child) {
		owner.attachTo(caret, this);
	}

	@Override
	public void unwrap(CompositeView child) {
		// Unwrapping the radicand finds this root's position in the owner and removes the root. It
		// then moves each radicand child, in order, into that position and leaves the cursor where
		// the root was.
		if (child==radicandNode) {
			// remove from owner and unwrap the radicand
			int caret = owner.childCount();
			for (int i=0; i<caret;i++)
				if (owner.getChild(i)==this) {
					caret = i;
					break;
				}
			owner.removeChild(caret);
			int index = caret;
			// Always taking child 0 keeps the original order while the list shrinks.
			while (radicandNode.childCount()>0) {
				BaseView moved = radicandNode.getChild(0);
				radicandNode.removeChild(0);
				owner.insertAt(moved, index);
				index++;
			}
			owner.moveCursorTo(caret);
		} else if (child==indexNode)
			indexNode.moveCursorLeft(0);
		else
			radicandNode.unwrap(this);
	}

	@Override
	public int getAscent() {
		return ascent;
	}

	@Override
	public boolean setHighlighted(BaseCalculatorActivity c, boolean selected, boolean topLevel) {
		// The index result becomes the radicand's selected argument. The sign turns white only if
		// both report highlighted and selected is true.
		boolean value = 
			indexNode.setHighlighted(c, selected, topLevel);
		boolean well = 
			radicandNode.setHighlighted(c, value, topLevel);
		// The line turns white only when both children report highlight; topLevel leaves the
		// colours alone.
		if (!topLevel) {
			if (well && selected) {
				linePaint.setColor(Color.WHITE);
				setOverlayColor(Color.BLUE);
			} else {
				linePaint.setColor(Color.BLACK);
				setOverlayColor(Color.TRANSPARENT);
			}
		}
		return well;
	}

	@Override
	public boolean acceptCursor(boolean fromRight) {
		if (indexNode.acceptCursor(fromRight)) return true;
		return radicandNode.acceptCursor(fromRight);
	}

	@Override
	public void placeCursor(MathRow node, int x, int y, boolean isStart) {
		int s1 = indexNode.getMarginLeft();
		// Taps left of half the index's left margin select the whole root in the owner. Other taps
		// go to whichever of the index and the radicand is nearer, split at the middle of the
		// space between them.
		if (x < s1/2) {
			owner.selectChild(node, this, isStart, false);
		} else {
			int s2 = indexNode.getMarginRight();
			int s3 = radicandNode.getMarginLeft();
			if (x-s2 < (s3-s2)/2) {
				indexNode.placeCursor(node, x-s1, y-indexNode.getMarginTop(), isStart);
			} else
				radicandNode.placeCursor(node, x-s3, y-radicandNode.getMarginTop(), isStart);
		}
	}
	
	@Override
	protected boolean trySelect(MathRow node, boolean isStart, BoolProvider b) {
		if (indexNode.trySelect(node, isStart, b)) return true;
		return radicandNode.trySelect(node, isStart, b);
	}
	
	@Override
	public boolean tryDelete(boolean prevChange) {
		boolean value = indexNode.tryDelete(prevChange);
		return radicandNode.tryDelete(value);
	}

	@Override
	public void setPosition(int left, int top) {
		indexNode.setPosition(left, top);
		radicandNode.setPosition(left, top);
	}

	/**
	 * Builds the sign for a given height. With fontSize 50, stroke 2.5 and height 50: (1.25, 25)
	 * to (10, 48.75), then (10, 48.75) to (20, 1.25), then (20, 1.25) to (width+20, 1.25).
	 */
	private void layoutRadical(int fontHeight, int width) {
		// A radicand shorter than the font size still gets a full-height sign.
		if (fontHeight<=fontSize)
			fontHeight = fontSize;
		float index = 0;
		radicalCoords[0] =		index +strokeWidth*0.5f;
		radicalCoords[1] =		fontHeight-fontSize*0.5f;
		radicalCoords[2] =		fontSize*0.2f;
		radicalCoords[3] =		fontHeight-strokeWidth*0.5f;
		radicalCoords[4] =		fontSize*0.2f;
		radicalCoords[5] =		fontHeight-strokeWidth*0.5f;
		radicalCoords[6] =		fontSize*0.4f;
		radicalCoords[7] =		index +strokeWidth*0.5f;
		radicalCoords[8] =		fontSize*0.4f;
		radicalCoords[9] =		index +strokeWidth*0.5f;
		radicalCoords[10] =		width+fontSize*0.4f;
		radicalCoords[11] =		index +strokeWidth*0.5f;
	}
}
