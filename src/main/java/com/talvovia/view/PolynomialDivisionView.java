/*
 * Lays out a grid of MathRow cells as a polynomial long division, with horizontal rules between
 * rows and a vertical divisor line. The constructor takes the cells from a flat list in row-major
 * order, and cells with no children stay null. measure takes the tallest cell in each row and the
 * widest in each column. placeChildren stacks rows and columns from those sizes, places the cells
 * and fills the line coordinates that draw strokes. setTextSize derives gap, which is both the
 * line thickness and the spacing around the lines. Editing, cursor and selection calls are refused
 * or ignored, and the text forms serialise every cell in order.
 */
package com.talvovia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.talvovia.calculator.BaseCalculatorActivity;
import com.talvovia.util.BoolProvider;
import com.talvovia.util.ParseResult;

import java.util.ArrayList;

public class PolynomialDivisionView extends CompositeView {

	/**
	 * Horizontal rules as groups of x0, y0, x1, y1 for Canvas.drawLines. measure allocates the
	 * array and placeChildren fills it.
	 */
	private float[] lines;
	/**
	 * One vertical segment, x0, y0, x1, y1, that separates column 0 from the rest.
	 */
	private float[] divisorCoords = new float[4];
	private Paint linePaint;
	private int gap;
	/**
	 * gap = round(0.06 * text size); text size 50 gives 3.
	 */
	private final float LINE_RATIO = 0.06f;

	private MathRow[][] cells;
	/**
	 * Set only through setParent. isEditable and attachTo dereference it, so the view needs a
	 * parent before either is called.
	 */
	private CompositeView parentView;
	private int rowCount;
	private int colCount;
	private int[] rowHeight;
	private int[] colWidth;

	@Override
	public LayoutType getViewType() {
		return null;
	}

	public PolynomialDivisionView(Context context, int rows, int cols,
			ArrayList cellList) {
		super(context);
		rowCount = rows;
		colCount = cols;
		cells = new MathRow[rows][];
		// index walks the flat list, so it must hold at least rows*cols entries. Otherwise
		// ArrayList.get throws.
		for (int i=0, index=0; i<rows; i++) {
			cells[i] = new MathRow[cols];
			for (int j=0; j<cols; j++, index++) {
				MathRow cell = (MathRow)cellList.get(index);
				// Empty cells are left null and are not added as children, so measure,
				// placeChildren and the text methods skip them.
				if (cell.childCount()!=0) {
					cells[i][j] = cell;
					cell.setParent(this);
					addChild(cell);
				}
			}
		}
		rowHeight = new int[rows];
		colWidth = new int[cols];
		linePaint = new Paint();
		linePaint.setColor(Color.BLACK);
		linePaint.setStrokeWidth(1);
		linePaint.setAntiAlias(true);		
		linePaint.setAlpha(255);
	}
	
	@Override
	public void onTouch(float x, float y) {
	}

	@Override
	public void setParent(CompositeView view) {
		super.setParent(view);
		parentView = view;
	}

	@Override
	public boolean isEditable() {
		// Editability is decided entirely by the parent.
		return parentView.isEditable();
	}

	@Override
	public void attachTo(int length, CompositeView use) {
		parentView.attachTo(length, this);
	}

	@Override
	public void unwrap(CompositeView owner) {
	}

	@Override
	protected void measure() {
		// Column widths are cleared here and then rebuilt as maximums over all rows. Row heights
		// are reset inside the row loop.
		for (int i=0; i<colCount; i++)
			colWidth[i] = 0;
		for (int i=0; i<rowCount; i++) {
			rowHeight[i] = 0;
			for (int j=0; j<colCount; j++) {
				if (cells[i][j] != null) {	
					if (cells[i][j].getHeight() > rowHeight[i])
						rowHeight[i] = cells[i][j].getHeight();
					if (cells[i][j].getWidth() > colWidth[j])
						colWidth[j] = cells[i][j].getWidth();						
				}
			}
		}
		// Every odd row gets a divider and its gap, empty rows included, as placeChildren places
		// them.
		int lineCount = 0;
		int height = 0;
		for (int i=0; i<rowCount; i++) {
			height += rowHeight[i];
			if (i%2==1) {
				height += gap;	// divider
				lineCount++;
			}
		}
		lines = new float[lineCount*8];
		int width = 0;
		for (int i=0; i<colCount; i++)
			width += colWidth[i];
		// The extra gap matches the space that placeChildren inserts after column 0 for the
		// divisor line.
		setDimensions(width+gap, height);
	}

	@Override
	protected void placeChildren() {
		int width = getWidth();
		int height = getHeight();
		int end = -1;
		int start = -1;
		int vPos = 0;
		// vPos runs down the rows. Before each odd row, a rule is placed at the current vPos and
		// vPos advances by gap. With row heights 20, 20, 20 and gap 3: row 0 is at 0, the rule at
		// 20, row 1 at 23, row 2 at 43.
		for (int row=0; row<rowCount; row++) {
			if (row%2==1) {
				float y = vPos;
				// Rules for rows 1, 3 and 5 go to offsets 0, 4 and 8.
				int index = (row/2)*4;
				lines[index+1] = y;
				lines[index+3] = y;
				// The first rule runs from the end of column 0 to the right edge. Later rules span
				// from start to end, which still hold the occupied extent of the even row just
				// above.
				if (row==1) {
					lines[index] = colWidth[0];
					lines[index+2] = getWidth()-1;
				} else if (start>=0){
					lines[index] = start;
					lines[index+2] = end;
				}
				vPos += gap;
			}
			int hPos = 0;
			// start is cleared only after the rule above has used it.
			start = -1;
			for (int col=0; col<colCount; col++) {
				int hPos2 = hPos+colWidth[col];
				if (cells[row][col] != null) {
					if (row % 2 == 0) {
						if (start < 0)
							start = hPos;
						end = hPos2;
					}
					cells[row][col].setMargins(hPos, vPos, hPos2, vPos+rowHeight[row]);
				}
				// Only column 0 is followed by the gap, leaving room for the vertical line.
				if (col==0)
					hPos2 += gap;
				hPos = hPos2;
			}
			vPos += rowHeight[row];
		}
		// The vertical line sits at the right edge of column 0. It starts where the first rule
		// lies (the bottom of row 0) and runs through the gap and row 1.
		divisorCoords[0] = colWidth[0];
		divisorCoords[1] = rowHeight[0];
		divisorCoords[2] = divisorCoords[0];
		divisorCoords[3] = divisorCoords[1]+rowHeight[1]+gap;
	}

	@Override
	protected void draw(Canvas canvas) {
		canvas.drawLines(lines, linePaint);
		canvas.drawLine(
				divisorCoords[0], divisorCoords[1], 
				divisorCoords[2], divisorCoords[3], linePaint);		
	}

	@Override
	public void setTextSize(int size) {
		// The stroke width equals gap, so lines thicken with the text. Children receive the same
		// size before layout is requested.
		gap = (int)(LINE_RATIO*size+0.5f);
		linePaint.setStrokeWidth(gap);
		int w = childCount();
		for (int i=0; i<w; i++)
			getChild(i).setTextSize(size);
		requestLayout();
	}

	@Override
	public void setColor(int color) {
		linePaint.setColor(color);
		int w = childCount();
		for (int i=0; i<w; i++)
			getChild(i).setColor(color);
		invalidateLayout();
	}

	@Override
	public void placeCursor(MathRow node, int x, int y, boolean isStart) {
	}

	@Override
	protected boolean trySelect(MathRow node, boolean isStart, BoolProvider b) {
		return false;
	}

	@Override
	public String getPlainText() {
		// Gives "POLYDIV(rows,cols" followed by one comma-led field per cell, where a null cell
		// leaves an empty field. Cells a, null, c, d in a 2x2 grid give "POLYDIV(2,2,a,,c,d)".
		String plainText = "POLYDIV(";
		plainText += rowCount+",";
		plainText += colCount;
		for (int i=0; i<rowCount; i++) {
			for (int j=0; j<colCount; j++) {
				plainText += ",";
				if (cells[i][j] != null)
					plainText += cells[i][j].getPlainText();
			}
		}
		plainText += ")";
		return plainText;
	}

	@Override
	public int getAscent() {
		// Half the height places the grid's middle on the surrounding baseline.
		return getHeight()/2;
	}
	
	/**
	 * Deletion, cursor entry and selection all return false, and the cursor and change callbacks
	 * below are empty.
	 */
	@Override
	public boolean tryDelete(boolean prevChange) {
		return false;
	}

	@Override
	public void setPosition(int left, int top) {
	}	
	
	@Override
	public boolean acceptCursor(boolean fromRight) {
		return false;
	}
	
	@Override
	public void onChildChanged(BaseView item, int caret) {
		
	}
	
	@Override
	public void onChildDeleted(BaseView item, int caret) {
		
	}

	@Override
	public void moveCursorLeft(int caret) {
		
	}

	@Override
	public void moveCursorRight(int caret) {
		
	}

	@Override
	public int getLeftOffset(int caret, String plainText) {
		return caret;
	}
	
	@Override
	public int getRightOffset(int start) {
		return start;
	}

	@Override
	public String getDisplayIfEnabled(BoolProvider b) {
		return null;
	}
	
	@Override
	public String getEditIfEnabled(BoolProvider b) {
		return null;
	}

	@Override
	public String getDisplayText() {
		// Same cell order as getPlainText, but with backtick separators and a trailing backtick
		// instead of a parenthesis.
		String plainText = "@POLYDIV`";
		plainText += rowCount+"`";
		plainText += colCount;
		for (int i=0; i<rowCount; i++) {
			for (int j=0; j<colCount; j++) {
				plainText += "`";
				if (cells[i][j] != null)
					plainText += cells[i][j].getDisplayText();
			}
		}
		plainText += "`";
		return plainText;
	}

	@Override
	public String getEditText() {
		return "";
	}

	@Override
	public void shiftPosition(ParseResult pos) {

	}

	@Override
	public boolean setHighlighted(BaseCalculatorActivity c, boolean selected,
			boolean topLevel) {
		return selected;
	}
}
