/*
 * Lays out and draws a rows-by-columns grid of MathRow cells as one matrix, optionally shown as a
 * determinant, and turns it into text of the form matrix(rows,columns,cell,...). Each cell is held
 * twice: in the cells array and as a child in row-major order, and the child-index navigation
 * depends on that order. measure must run before placeChildren, which fills the line coordinates
 * that draw reads. Edits chosen through attachTo rebuild both the array and the child list, then
 * call initArrays so the sizing arrays match the new shape. The offset and shift methods step
 * through the same text layout that the serializers write, so a text position can be mapped to a
 * cell.
 */
package com.talvovia.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.talvovia.calculator.BaseCalculatorActivity;
import com.talvovia.calculator.CalcResources;
import com.talvovia.util.BoolProvider;
import com.talvovia.util.ParseResult;

import java.util.ArrayList;

public class MatrixView extends CompositeView {

	private int rows;
	private int columns;
	/**
	 * Indexed [row][column]; these are the same objects as the children, in row-major order.
	 */
	private MathRow[][] cells;
	private int[] rowHeights;
	private int[] columnWidths;
	/**
	 * Four floats per segment: rows-1 horizontal lines first, then columns-1 vertical lines, e.g.
	 * a 2x3 matrix needs (1+2)*4 = 12 floats.
	 */
	private float[] gridLines;
	private int lineWidth = 1;
	private int padding = 2;
	private int spacing = 0;
	private int margin = 0;
	private int lineColor = Color.BLACK;
	/**
	 * Six segments of four floats each: top-left tick, left vertical, bottom-left tick, top-right
	 * tick, right vertical, bottom-right tick.
	 */
	private float[] lineCoords = new float[24];
	/**
	 * Last text size in pixels, applied to cells created by row or column insertion.
	 */
	private int size;
	private Paint paint;
	/**
	 * When true, every text form is wrapped in det( ... ) and draw paints only the two vertical
	 * bars.
	 */
	boolean determinant = false;
	/**
	 * Set only in setParent; the navigation, touch and removal paths dereference it.
	 */
	private MathRow owner;

	public MatrixView(Context context, int rows, int columns) {
		super(context);
		this.rows = rows;
		this.columns = columns;
		cells = new MathRow[rows][];
		for (int r = 0; r < rows; r++) {
			cells[r] = new MathRow[columns];
			for (int c = 0; c < columns; c++) {
				MathRow cell = new MathRow(context);
				cell.setParent(this);
				cells[r][c] = cell;
				addChild(cell);
			}
		}
		initArrays();
		paint = new Paint();
	}
	
	/**
	 * cellsList must hold rows*columns cells in row-major order, e.g. in a 2x3 matrix cell (1,2)
	 * is taken from index 1*3+2 = 5.
	 */
	public MatrixView(Context context, int rows, int columns, ArrayList<MathRow> cellsList) {
		super(context);
		this.rows = rows;
		this.columns = columns;
		cells = new MathRow[rows][];
		for (int r = 0; r < rows; r++) {
			cells[r] = new MathRow[columns];
			for (int c = 0; c < columns; c++) {
				MathRow cell = cellsList.get(r * columns + c);
				cell.setParent(this);
				cells[r][c] = cell;
				addChild(cell);
			}
		}
		initArrays();
		paint = new Paint();
		
	}

	/**
	 * Must be called after every change to rows or columns; the arrays hold zeros until measure
	 * fills them.
	 */
	private void initArrays() {
		rowHeights = new int[rows];
		columnWidths = new int[columns];
		gridLines = new float[(rows - 1 + columns - 1) * 4];
	}

	@Override
	public LayoutType getViewType() {
		return LayoutType.MATRIX_LAYOUT;
	}

	/**
	 * For a 2x2 determinant with cells a, b, c, d this yields det(matrix(2,2,a,b,c,d)).
	 */
	@Override
	public String getPlainText() {
		String text = new String();
		if (determinant) {
			text += "det(";
		}
		text += "matrix(";
		text += rows;
		text += ",";
		text += columns;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				text += ",";
				text += cells[r][c].getPlainText();
			}
		}
		text += ")";
		if (determinant) {
			text += ")";
		}
		return text;
	}

	@Override
	public String getDisplayText() {
		String text = new String();
		if (determinant) {
			text += "@det(";
		}
		text += "@matrix`";
		text += rows;
		text += "`";
		text += columns;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				text += "`";
				text += cells[r][c].getDisplayText();
			}
		}
		text += "`";
		if (determinant) {
			text += ")";
		}
		return text;
	}

	@Override
	public String getEditText() {
		String text = new String();
		if (determinant) {
			text += "det(";
		}
		text += "matrix(";
		text += rows;
		text += ",";
		text += columns;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				text += ",";
				text += cells[r][c].getEditText();
			}
		}
		text += ")";
		if (determinant) {
			text += ")";
		}
		return text;
	}

	/**
	 * z keeps the first non-null cell result and isComplex is set once a second one appears; when
	 * enabled is false and at most one cell gave a result, that result or null is returned in
	 * place of the whole text. Separators are still written for cells that return null.
	 */
	@Override
	public String getDisplayIfEnabled(BoolProvider enabled) {
		String z = null;
		boolean isComplex = false;
		boolean enable = enabled.isEnabled();
		String text = new String();
		if (determinant) {
			text += "@det(";
		}
		text += "@matrix`";
		text += rows;
		text += "`";
		text += columns;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				String s = cells[r][c].getDisplayIfEnabled(enabled);
				text += "`";
				if (s != null) {
					if (z == null) {
						z = s;
					} else {
						isComplex = true;
					}
					text += s;
				}
			}
		}
		text += "`";
		if (determinant) {
			text += ")";
		}
		// a single non-null cell result is passed through on its own
		return (enable || isComplex) ? text : z;
	}

	/**
	 * Same selection rule as getDisplayIfEnabled, applied to the edit-text form with comma
	 * separators.
	 */
	@Override
	public String getEditIfEnabled(BoolProvider enabled) {
		String z = null;
		boolean isComplex = false;
		boolean enable = enabled.isEnabled();
		String text = new String();
		if (determinant) {
			text += "det(";
		}
		text += "matrix(";
		text += rows;
		text += ",";
		text += columns;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				String s = cells[r][c].getEditIfEnabled(enabled);
				text += ",";
				if (s != null) {
					if (z == null) {
						z = s;
					} else {
						isComplex = true;
					}
					text += s;
				}
			}
		}
		text += ")";
		if (determinant) {
			text += ")";
		}
		return (enable || isComplex) ? text : z;
	}

	/**
	 * Subtracts the length of each piece of the edit text in writing order, where det( is 4
	 * characters and matrix( is 7, and lets each cell take its own share. For example, a length of
	 * 20 in a 2x2 matrix leaves 20-7-1-1-1 = 10 before the first cell. It returns -1 as soon as a
	 * cell drives the count below zero.
	 */
	@Override
	public int getLeftOffset(int length, String variable) {
		int offset = length;
		if (determinant) {
			offset -= 4;
		}
		offset -= 7; // matrix prefix
		offset -= String.valueOf(rows).length();
		offset--; // separator
		offset -= String.valueOf(columns).length();
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				offset--; // cell separator
				offset = cells[r][c].getLeftOffset(offset, variable);
				if (offset < 0) {
					return -1;
				}
			}
		}
		offset--;
		if (determinant) {
			offset--;
		}
		return offset;
	}

	@Override
	public int getRightOffset(int length) {
		int offset = length;
		if (determinant) {
			offset -= 5;
		}
		offset -= 8; // matrix prefix
		offset -= String.valueOf(rows).length();
		offset--; // separator
		offset -= String.valueOf(columns).length();
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				offset--; // cell separator
				offset = cells[r][c].getRightOffset(offset);
				if (offset < 0) {
					return -1;
				}
			}
		}
		offset--;
		if (determinant) {
			offset--;
		}
		return offset;
	}

	/**
	 * Advances result.first over the display-text pieces in the same order as getRightOffset, and
	 * stops early once a cell sets result.second to true.
	 */
	@Override
	public void shiftPosition(ParseResult result) {

		if (determinant) {
			result.first = (Integer)result.first + 5;
		}
		
		result.first = (Integer)result.first + 8;
		result.first = (Integer)result.first + String.valueOf(rows).length();
		result.first = (Integer)result.first + 1; // separator
		result.first = (Integer)result.first + String.valueOf(columns).length();
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				result.first = (Integer)result.first + 1;
				cells[r][c].shiftPosition(result);
				if ((Boolean) (result.second)) {
					return;
				}
			}
		}
		result.first = (Integer)result.first + 1;
		if (determinant) {
			result.first = (Integer)result.first + 1;
		}
	}

	/**
	 * Reads the sizes the cells already have, so the cells must be measured first; each row takes
	 * its tallest cell and each column its widest cell.
	 */
	@Override
	protected void measure() {
		int b;
		int h;
		int w;
		for (int c = 0; c < columns; c++) {
			columnWidths[c] = 0;
		}
		h = 0;
		for (int r = 0; r < rows; r++) {
			rowHeights[r] = 0;
			for (int c = 0; c < columns; c++) {
				MathRow cell = cells[r][c];
				if (cell.getHeight() > rowHeights[r]) {
					rowHeights[r] = cell.getHeight();
				}
				if (cell.getWidth() > columnWidths[c]) {
					columnWidths[c] = cell.getWidth();
				}
			}
			h += rowHeights[r];
		}
		w = 0;
		for (int c = 0; c < columns; c++) {
			// Worked case: 2x2 cells of 10x8 with spacing 3, padding 3, margin 1 and lineWidth 1
			// give columns of 16, width 32+6+2+1 = 41 and height 16+2+1 = 19.
			columnWidths[c] += spacing * 2;
			w += columnWidths[c];
		}
		w += padding * 2;
		w += margin * 2;
		// One pixel is added per inner grid line; placeChildren skips the same pixel with its x++
		// and y++ steps.
		w += columns - 1;
		b = lineWidth;
		b += lineWidth;
		h += b;
		h += rows - 1;
		setDimensions(w, h);
	}
	
	@Override
	protected void placeChildren() {
		int width = getWidth();
		int height = getHeight();
		float width2 = width - margin;
		// Half the stroke width, so the bracket lines lie inside the view's bounds and are not cut
		// at the edges.
		float x1 = lineWidth / 2.0f;
		float y1 = height - x1;
		float x2 = width2 - x1;
		lineCoords[0] = margin;
		lineCoords[1] = x1;
		lineCoords[2] = margin + padding;
		lineCoords[3] = x1;
		lineCoords[4] = margin + x1;
		lineCoords[5] = 0;
		lineCoords[6] = margin + x1;
		lineCoords[7] = height;
		lineCoords[8] = margin;
		lineCoords[9] = y1;
		lineCoords[10] = margin + padding;
		lineCoords[11] = y1;
		lineCoords[12] = width2 - padding;
		lineCoords[13] = x1;
		lineCoords[14] = width2;
		lineCoords[15] = x1;
		lineCoords[16] = x2;
		lineCoords[17] = 0;
		lineCoords[18] = x2;
		lineCoords[19] = height;
		lineCoords[20] = width2 - padding;
		lineCoords[21] = y1;
		lineCoords[22] = width2;
		lineCoords[23] = y1;
		// Inner grid lines run from the inner edge of the left padding to width minus padding and
		// margin.
		int x = margin + padding;
		int y = lineWidth;
		int w = width - padding - margin;
		int h = height - lineWidth;
		int l = 0;
		for (int r = 0; r < rows - 1; r++) {
			y += rowHeights[r];
			gridLines[l] = x;
			gridLines[l + 1] = y;
			gridLines[l + 2] = w;
			gridLines[l + 3] = y;
			l += 4;
			y++;
		}
		x = margin + padding;
		y = lineWidth;
		for (int c = 0; c < columns - 1; c++) {
			x += columnWidths[c];
			gridLines[l] = x;
			gridLines[l + 1] = y;
			gridLines[l + 2] = x;
			gridLines[l + 3] = h;
			l += 4;
			x++;
		}
		// Each cell is right-aligned in its column: x moves to the column end minus spacing, and
		// the cell's left edge is that x minus its own width.
		y = lineWidth;
		for (int r = 0; r < rows; r++) {
			x = margin + padding;
			int bottom = y + rowHeights[r];
			for (int c = 0; c < columns; c++) {
				x += columnWidths[c] - spacing;
				int left = x - cells[r][c].getWidth();
				cells[r][c].setMargins(left, y, x, bottom);
				x++;
				x += spacing;
			}
			y = bottom + 1;
		}
	}

	/**
	 * The determinant form draws only segments 1 and 4 of lineCoords, the two verticals, to give
	 * bars instead of brackets; the grid uses stroke width 0, which Paint treats as a hairline.
	 */
	@Override
	public void draw(Canvas canvas) {
		paint.setColor(lineColor);
		paint.setStrokeWidth(lineWidth);
		if (determinant) {
			canvas.drawLine(lineCoords[4], lineCoords[5], lineCoords[6], lineCoords[7], paint);
			canvas.drawLine(lineCoords[16], lineCoords[17], lineCoords[18], lineCoords[19], paint);
		} else {
			canvas.drawLines(lineCoords, paint);
		}
		paint.setColor(Color.LTGRAY);
		paint.setStrokeWidth(0);
		canvas.drawLines(gridLines, paint);
	}

	/**
	 * Moves the cursor to the start of the next child in row-major order, so leaving the end of
	 * one row enters the first cell of the next; the last child hands off to the owner.
	 */
	@Override
	public void onChildChanged(BaseView view, int pos) {
		int n = childCount();
		for (int i = 0; i < n - 1; i++) {
			if (view == getChild(i)) {
				((MathRow) getChild(i + 1)).moveCursorLeft(pos);
				return;
			}
		}
		owner.onChildChanged(this, pos);
	}
	
	/**
	 * Mirror of onChildChanged: moves to the previous child, and the first child hands off to the
	 * owner.
	 */
	@Override
	public void onChildDeleted(BaseView view, int pos) {
		int n = childCount();
		for (int i = 1; i < n; i++) {
			if (view == getChild(i)) {
				((MathRow) getChild(i - 1)).moveCursorRight(pos);
				return;
			}
		}
		owner.onChildDeleted(this, pos);
	}

	/**
	 * Worked case for pixels = 25: lineWidth (int)(2.0+0.5) = 2, padding 6, spacing
	 * (int)(6.25+0.5) = 6, margin 3.
	 */
	@Override
	public void setTextSize(int pixels) {
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				cells[r][c].setTextSize(pixels);
			}
		}
		lineWidth = (int)(pixels * 0.08f + 0.5f);
		padding = (int)(lineWidth * 3 + 0.5f);
		spacing = (int)(pixels * 0.25f + 0.5f);
		margin = (int)(pixels * 0.1f + 0.5f);
		size = pixels;
		requestLayout();
	}

	@Override
	public void setColor(int color) {
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				cells[r][c].setColor(color);
			}
		}
		lineColor = color;
		invalidateLayout();
	}

	/**
	 * A touch in the left half-padding goes to owner.onChildDeleted; the row is found from the
	 * summed row heights plus 1-pixel gaps, capped at the last row.
	 */
	@Override
	public void onTouch(float x, float y) {
		if (x < padding / 2) {
			owner.onChildDeleted(this, 0);
			return;
		}
		int r = 0;
		int row = lineWidth;
		while (true) {
			row += rowHeights[r];
			if (row >= y || r >= rows - 1) {
				break;
			}
			row++;
			r++;
		}
		// Columns are found by summing widths from padding plus margin; a touch past them either
		// hands off to the owner at the right edge or puts the cursor at the end of that row's
		// last cell.
		int cols = padding + margin;
		for (int c = 0; c < columns; c++) {
			cols += columnWidths[c];
			if (x <= cols) {
				MathRow cell = cells[r][c];
				cell.onTouch(
						x - cell.getMarginLeft(),
						y - cell.getMarginTop());
				return;
			}
		}
		if (getOuterWidth() - padding / 2 < x) {
			owner.onChildChanged(this, 0);
			return;
		}
		cells[r][columns - 1].moveCursorRight(0);
	}

	/**
	 * Entering from the left lands in the top-left cell; entering from the right lands in the
	 * bottom-right cell.
	 */
	@Override
	public void moveCursorLeft(int pos) {
		cells[0][0].moveCursorLeft(pos);
	}

	@Override
	public void moveCursorRight(int pos) {
		cells[rows - 1][columns - 1].moveCursorRight(pos);
	}

	/**
	 * The parent must be a MathRow, or the cast throws ClassCastException.
	 */
	@Override
	public void setParent(CompositeView parent) {
		super.setParent(parent);
		owner = (MathRow)parent;
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	/**
	 * item is matched against integer resources and view is the cell the action is for;
	 * requestLayout runs even when no item matches.
	 */
	@Override
	public void attachTo(int item, CompositeView view) {
		Resources res = getContext().getResources();
		if (item == res.getInteger(CalcResources.insert_column_after)) {
			insertColumn(view, true);
		} else if (item == res.getInteger(CalcResources.insert_column_before)) {
			insertColumn(view, false);
		} else if (item == res.getInteger(CalcResources.insert_row_after)) {
			insertRow(view, true);
		} else if (item == res.getInteger(CalcResources.insert_row_before)) {
			insertRow(view, false);
		} else if (item == res.getInteger(CalcResources.delete_column)) {
			deleteColumn(view);
		} else if (item == res.getInteger(CalcResources.delete_row)) {
			deleteRow(view);
		} else if (item == res.getInteger(CalcResources.toggle_determinant)) {
			determinant = !determinant;
		}
		requestLayout();
	}

	/**
	 * For a child after the first, the request goes to the previous child; for the first child the
	 * whole matrix is removed, and any other view is passed to the last cell.
	 */
	@Override
	public void unwrap(CompositeView view) {
		int n = childCount();
		for (int i = 1; i < n; i++) {
			if (getChild(i) == view) {
				((MathRow) getChild(i - 1)).unwrap(this);
				return;
			}
		}
		if (view == getChild(0)) {
			removeSelf();
		} else {
			cells[rows - 1][columns - 1].unwrap(this);
		}
	}

	/**
	 * After removal the owner's cursor is placed at the index the matrix took up.
	 */
	private void removeSelf() {
		int n = owner.childCount();
		for (int i = 0; i < n; i++) {
			if (this == owner.getChild(i)) {
				owner.removeChild(i);
				owner.moveCursorTo(i);
				break;
			}
		}
	}

	/**
	 * Half the height plus about a fifth of the text size, rounded, e.g. height 40 and size 25
	 * give 20+5 → 25.
	 */
	@Override
	public int getAscent() {
		return (int)((float)getHeight() / 2.0f + size * 0.19999999f + 0.5f);
	}

	/**
	 * The highlight flag is threaded through the children in order; when not top level, the matrix
	 * shows white lines on a blue overlay only if highlighting both began and ended inside it.
	 */
	@Override
	public boolean setHighlighted(BaseCalculatorActivity calc, boolean start, boolean topLevel) {
		int n = childCount();
		boolean end = start;
		for (int i = 0; i < n; i++) {
			end = getChild(i).setHighlighted(calc, end, topLevel);
		}
		if (!topLevel) {
			if (start && end) {
				lineColor = Color.WHITE;
				setOverlayColor(Color.BLUE);
			} else {
				lineColor = Color.BLACK;
				setOverlayColor(Color.TRANSPARENT);
			}
		}
		return end;
	}

	@Override
	public boolean acceptCursor(boolean start) {
		int n = childCount();
		for (int i = 0; i < n; i++) {
			if (((MathRow) getChild(i)).acceptCursor(start)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The column is chosen first, with the last column stretched by half the padding, and then the
	 * row whose running height reaches y, falling back to the last row. The local rows and columns
	 * hide the fields of the same names.
	 */
	@Override
	public void placeCursor(MathRow target, int x, int y, boolean start) {
		if (x < padding / 2) {
			owner.selectChild(target, this, start, false);
			return;
		}
		int row = 0;
		int col = padding;
		int rows = rowHeights.length;
		int columns = columnWidths.length;
		for (int c = 0; c < columns; c++) {
			col += columnWidths[c];
			if (c == columns - 1) {
				col += padding / 2;
			}
			if (x > col) {
				continue;
			}
			int r = 0;
			row = 0;
			for (r = 0; r < rows; r++) {
				row += rowHeights[r];
				MathRow cell = cells[r][c];
				if (y <= row || r == rows - 1) {
					cell.placeCursor(target,
							x - cell.getMarginLeft(),
							y - cell.getMarginTop(),
							start);
					return;
				}
			}
		}
		// x lies past every column, so selection goes to the owner with the flag set to true.
		owner.selectChild(target, this, start, true);
	}

	@Override
	protected boolean trySelect(
			MathRow target,
			boolean start, BoolProvider enabled) {
		int childCount = childCount();
		for (int i = 0; i < childCount; i++) {
			if (((MathRow)getChild(i)).trySelect(target, start, enabled)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * start is threaded through every cell in row-major order, and the last cell's result is
	 * returned.
	 */
	@Override
	public boolean tryDelete(boolean start) {
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				start = cells[r][c].tryDelete(start);
			}
		}
		return start;
	}

	@Override
	public void setPosition(int x, int y) {
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				cells[r][c].setPosition(x, y);
			}
		}
	}

	/**
	 * The new column sits at index+1 when after is true and at index otherwise, shifting later
	 * columns right, e.g. inserting before column 1 of three gives [0, new, 1, 2].
	 */
	private void insertColumn(BaseView view, boolean after) {
		int index = -1;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				if (cells[r][c] == view) {
					index = c;
					break;
				}
			}
		}
		if (index < 0) {
			return;
		}
		columns++;
		MathRow[][] newCells = new MathRow[rows][];
		for (int r = 0; r < rows; r++) {
			newCells[r] = new MathRow[columns];
		}
		// The child list is cleared and refilled in row-major order so child indices keep matching
		// the cells array.
		clearChildren();
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				MathRow cell;
				if (c < index || (after && c == index)) {
					cell = cells[r][c];
				}
				else if (c > index + 1 || (!after && c == index + 1)) {
					cell = cells[r][c - 1];
				} else {
					cell = new MathRow(getContext());
					cell.setParent(this);
					cell.setTextSize(size);
				}
				newCells[r][c] = cell;
				addChild(cell);
			}
		}
		cells = newCells;
		initArrays();
	}

	/**
	 * Same placement rule as insertColumn, applied to rows; existing row arrays are reused as they
	 * are.
	 */
	private void insertRow(BaseView view, boolean after) {
		int index = -1;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				if (cells[r][c] == view) {
					index = r;
					break;
				}
			}
		}
		if (index < 0) {
			return;
		}
		rows++;
		MathRow[][] newCells = new MathRow[rows][];
		clearChildren();
		for (int r = 0; r < rows; r++) {
			if (r < index || (after && r == index)) {
				newCells[r] = cells[r];
			}
			else if (r > index + 1 || (!after && r == index + 1)) {
				newCells[r] = cells[r - 1];
			} else {
				newCells[r] = new MathRow[columns];
				for (int c = 0; c < columns; c++) {
					MathRow cell = new MathRow(getContext());
					cell.setParent(this);
					cell.setTextSize(size);
					newCells[r][c] = cell;
				}
			}
			for (int c = 0; c < columns; c++) {
				addChild(newCells[r][c]);
			}
		}
		cells = newCells;
		initArrays();
	}
	
	/**
	 * With one column left, deleting it removes the matrix from its owner.
	 */
	private void deleteColumn(BaseView view) {
		if (columns == 1) {
			removeSelf();
			return;
		}
		// After deletion the cursor goes to the start of the same row at the same column index, or
		// to the new last column when the last one was deleted, e.g. deleting column 2 of three
		// gives column 1.
		int rowIndex = 0;
		int colIndex = -1;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				if (cells[r][c] == view) {
					rowIndex = r;
					colIndex = c;
					break;
				}
			}
		}
		if (colIndex < 0) {
			return;
		}
		MathRow[][] newCells = new MathRow[rows][];
		clearChildren();
		columns--;
		if (columns <= 0) {
			removeSelf();
			return;
		}
		for (int r = 0; r < rows; r++) {
			newCells[r] = new MathRow[columns];
			for (int c = 0; c < columns; c++) {
				if (c < colIndex) {
					newCells[r][c] = cells[r][c];
				} else {
					newCells[r][c] = cells[r][c + 1];
				}
				addChild(newCells[r][c]);
			}
		}
		cells = newCells;
		initArrays();
		if (colIndex == columns) {
			colIndex--;
		}
		cells[rowIndex][colIndex].moveCursorLeft(0);
	}

	/**
	 * Deleting the only row removes the whole matrix; otherwise the cursor moves the same way as
	 * in deleteColumn, with rows in place of columns.
	 */
	private void deleteRow(BaseView view) {
		int rowIndex = -1;
		int colIndex = 0;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				if (cells[r][c] == view) {
					colIndex = c;
					rowIndex = r;
					break;
				}
			}
		}
		if (rowIndex < 0) {
			return;
		}
		rows--;
		if (rows > 0) {
			MathRow[][] newCells = new MathRow[rows][];
			clearChildren();
			for (int r = 0; r < rows; r++) {
				if (r < rowIndex) {
					newCells[r] = cells[r];
				} else {
					newCells[r] = cells[r + 1];
				}
				for (int c = 0; c < columns; c++) {
					addChild(newCells[r][c]);
				}
			}
			cells = newCells;
			initArrays();
			if (rowIndex == rows) {
				rowIndex--;
			}
			cells[rowIndex][colIndex].moveCursorLeft(0);
		} else {
			removeSelf();
		}
	}

	public final void setDeterminant(boolean determinant) {
		this.determinant = determinant;
	}

	public final boolean isDeterminant() {
		return determinant;
	}

}
