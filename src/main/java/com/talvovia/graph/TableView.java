/*
 * Renders a scrollable, zoomable table of equation values: a fixed left column of stepped input
 * values, one column per active equation with its formula drawn as a header child view, and grid
 * lines. When the size changes, onMeasure counts rows and active columns, fetches values through
 * updatePoints and rebuilds the header children. onLayout applies any running fling, refetches
 * values and places the headers offset by scrollX, and onDraw paints values, row labels, colour
 * bars and grid. Drags and flings move startValue and scrollX, and the zoom buttons change
 * valueStep. loadSettings sets the mode and range and clears the cached size so the next measure
 * rebuilds.
 */
package com.talvovia.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.talvovia.builder.FormulaParser;
import com.talvovia.calculator.CalcEngIface;
import com.talvovia.calculator.CalcResources;
import com.talvovia.calculator.DimenRes;
import com.talvovia.calculator.StringIds;
import com.talvovia.prefs.SettingsActivity;
import com.talvovia.view.MathLayout;
import com.talvovia.view.MathRow;

/**
 * Component for rendering a table (X,Y) data of equations.
 */

public class TableView extends ViewGroup implements ZoomButtonsController.OnZoomListener {

    /**
     * Input value at the top edge of the table. It may fall between rows, and drawing snaps down
     * to the step grid. valueStep is the input change from one row to the next.
     */
    private double startValue = -0.5;
    private double valueStep = 0.1;

    /**
     * Horizontal pixel offset of the equation columns, kept within 0..maxScrollX.
     */
    private float scrollX=0, maxScrollX = 0;

    /**
     * Scroller Y position at the previous fling frame, so that only the change since then is
     * applied.
     */
    private int lastScrollY;

    /**
     * columnCount counts the label column plus each active equation. pointsPerColumn is the
     * largest number of values per row among active columns and multiplies the row height.
     */
    private int visibleRows=0;
    private int columnCount=0;
    private int pointsPerColumn=1;

    /**
     * Flat x0,y0,x1,y1 buffer, sized in onMeasure and filled by onDraw with vertical and then
     * horizontal lines.
     */
    private float[] gridLines;

    /**
     * One Paint for text, fills and lines. onDraw changes its colour and stroke and resets them as
     * it goes.
     */
    private Paint textPaint = new Paint();
    private StringBuffer textBuffer = new StringBuffer();
    /**
     * Selects the "x" or "y" label and is passed to the cartesian fetch.
     */
    private boolean xFirst = true;
    /**
     * Mode codes used here: 1 cartesian, 2 parametric, 3 polar, 4 no table, 5 regression.
     */
    private int tableMode;
    /**
     * Cached measured size. Zero forces the next onMeasure to rebuild.
     */
    private int lastHeight = 0, lastWidth = 0;

    private int columnWidth;
    private int headerHeight;
    private int lineWidth;
    private int verticalPadding;
    private int cellHeight;
    private int textBaseline;
    private int labelPadding;
    private int textSize = getResources().getDimensionPixelSize(DimenRes.standard_text_size);

    private VelocityTracker velocityTracker=null;
    private int activePointerId;
    private float lastTouchX;
    private float lastTouchY;
    private int maxFlingVelocity;
    private int minFlingVelocity;

    /**
     * One array per equation. As onDraw reads it, element 0 holds the values per row, followed by
     * the values row by row. pointCounts is filled by the engine, and a count above 1 marks an
     * active equation. columnIndices maps each display column to its equation.
     */
    private double[][] tableValues;
    private int[] pointCounts;
    private int[] columnIndices;

    private ZoomButtonsController zoomController;
    private GridStepper zoomSteps;
    private Scroller scroller;

    public TableView(Context context) {
        this(context, null);
    }
    public TableView(Context context, AttributeSet attrs) {
        super(context, attrs);

        int i = 0;

        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);

        // With textSize 40: padding (int)(5.0)=5, cellHeight 50, baseline (int)(34.5)+5=39.
        verticalPadding = (int) (textSize * 0.25f * 0.5f);
        cellHeight = textSize + 2 * verticalPadding;
        textBaseline = (int)(0.85f * textSize + 0.5f) + verticalPadding;

        // Column width comes from the width of a wide sample number plus padding on both sides.
        float textWidth = textPaint.measureText("-0.00000000000");
        labelPadding = (int) (textSize * 0.2f * 0.5f);
        columnWidth = (int)(textWidth + 2 * labelPadding + 0.5f);

        int nEquations = getResources().getInteger(CalcResources.eq_count);
        tableValues = new double[nEquations][];
        pointCounts = new int[nEquations];
        columnIndices = new int[nEquations];
        // Empty arrays keep updatePoints and onDraw from seeing null before the first fetch.
        for (i=0; i<nEquations; i++) {
            tableValues[i] = new double[0];
            pointCounts[i] = 0;
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Grid and colour-bar stroke of 2dp, rounded to pixels.
        lineWidth = (int) (dm.density * 2.0f + 0.5f);

        zoomController = new ZoomButtonsController(this);
        zoomController.setOnZoomListener(this);
        zoomSteps = new GridStepper();

        scroller = new Scroller(context);

        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();

        // A ViewGroup skips onDraw by default. Without this call the table body would never paint.
        setWillNotDraw(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int i = 0;
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();
        // Rebuilding only on a size change keeps header views stable during scrolling.
        // loadSettings zeroes the cache to force a rebuild.
        if (lastHeight != height || lastWidth != width) {
            lastHeight = height;
            lastWidth = width;
            // Each row takes cellHeight plus a 1px line. Height 500 with cellHeight 50 gives
            // 500/51+1=10 rows.
            visibleRows =  lastHeight / (cellHeight + 1) + 1;
            // Fetched first, because the column selection below reads pointCounts.
            updatePoints();

            // pick active data columns from all possible equations
            columnCount = 1;
            for (i=0; i<pointCounts.length; i++)
                if (pointCounts[i] > 1) {
                    columnIndices[columnCount-1] = i;
                    columnCount++;
                }

            // With 4 columns of width 200 and a view 600 wide: 4*201-600-1=203px of horizontal
            // scroll.
            maxScrollX = (float)columnCount * (1 + columnWidth) - width - 1;
            if (maxScrollX < 0) maxScrollX = 0;
            if (scrollX > maxScrollX) scrollX = maxScrollX;

            i = columnCount <= 1 ? 1 : columnCount - 1;
            // Example: columnCount 3 and 10 rows give 2+9=11 lines, so 44 floats.
            i = i + (visibleRows - 1);
            gridLines = new float[i*2*2]; // numOfVertLines*2x2 + numOfHorzLines*2x2, each line having x0 y0 x1 y1

            // Runs after columnIndices is filled, since the header children are built from it.
            rebuildViews();
        }
    }

    private void rebuildViews() {
        boolean textBoxEntry = SettingsActivity.isTextBoxEntry();
        Context ctx = getContext();
        int i = 0;
        int equationIndex = 0;
        String formula;
        MathRow mrow;
        MathLayout mlay;

        // Children are recreated from scratch. onLayout relies on this order: equation headers
        // first, the table-name label last.
        removeAllViews();

        // add equation row views
        for (i=1; i<columnCount; i++) {
            equationIndex = columnIndices[i-1];

            // Regression shows the engine's fitted equation rather than a stored one.
            if (tableMode == 5) { // regression
                formula = "y=" + CalcEngIface.regressionCalcEquation();
            } else {
                // Stored equations sit at even slots (index*2). Parametric mode keeps the y part
                // at the next slot.
                formula = GraphIO.loadEquation(equationIndex * 2, tableMode, textBoxEntry);

                if (tableMode == 2) { // parametric
                    formula = "x=" + formula;
                } else if (tableMode == 3) { // polar
                    formula = "r=" + formula;
                }
            }

            // 3 selects the table view formula style
            mrow = FormulaParser.buildFormula(ctx, formula, 3, textBoxEntry);
            mrow.setTextSize(textSize);
            mlay = new MathLayout(ctx, mrow);
            mlay.disableSelectOnTouch();
            mlay.disableEditing();
            mlay.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            addView(mlay);

            // Parametric columns add a second child right after the x child, so children come in
            // pairs that onLayout and the height loop step through together.
            if (tableMode == 2) { // parametric
                mrow = FormulaParser.buildFormula(ctx, "y=" + GraphIO.loadEquation(equationIndex * 2 + 1, tableMode, textBoxEntry), 3, textBoxEntry);
                mrow.setTextSize(textSize);
                mlay = new MathLayout(ctx, mrow);
                mlay.disableSelectOnTouch();
                mlay.disableEditing();
                mlay.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                addView(mlay);
            }
        }

        // determine row header height
        int unspecifiedSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int childCount = getChildCount();
        View child;

        // Measured with no constraint to learn each formula's natural height.
        for (i=0; i<childCount; i++) {
            child = getChildAt(i);
            child.measure(unspecifiedSpec, unspecifiedSpec);
        }

        // The header is at least one cell tall. For parametric, a pair's heights are summed, and
        // ++i skips the partner.
        headerHeight = cellHeight;
        int rowHeight = 0;
        for (i=0; i<childCount; i++) {
            child = getChildAt(i);
            rowHeight = child.getMeasuredHeight();
            if (tableMode == 2) {
                rowHeight += getChildAt(++i).getMeasuredHeight();
            }
            if (rowHeight > headerHeight)
                headerHeight = rowHeight;
        }

        // view for table name, i.e. "x" for rectangular, "θ" for polar, "t" for param etc.
        TextView tv = new TextView(ctx);
        switch (tableMode) {
            case 3: // polar
                tv.setText("\u03b8"); // &theta;
                break;
            case 2: // parametric
                tv.setText("t");
                break;
            case 5: // regression
                tv.setText("x");
                break;
            // With no table, one message child fills the width and the method returns early.
            // onLayout and onDraw treat mode 4 separately.
            case 4: // no table for this mode
                tv.setText(StringIds.table_not_available);
                tv.setBackgroundColor(0xFFFFFFFF);
                tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                addView(tv);
                tv.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.UNSPECIFIED));
                return;
            default:
                if (xFirst)
                    tv.setText("x");
                else
                    tv.setText("y");
                break;
        }

        tv.setIncludeFontPadding(false);
        tv.setGravity(Gravity.CENTER);
        tv.setBackgroundColor(0xFFFFFFFF);
        tv.setLayoutParams(new LayoutParams(columnWidth, headerHeight));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        addView(tv);
        // Sized exactly to the label column and the header height found above.
        tv.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY));
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // A running fling is applied before the points are fetched, so the data matches the new
        // startValue.
        syncScroll();

        // Refetched on every layout because drags and flings change startValue and then call
        // requestLayout.
        updatePoints();

        int i=0;
        int childCount = getChildCount();

        // x starts at minus the scroll and moves one stride (line plus column) before each header,
        // so the first equation sits just right of the label column.
        int x = -(int) (scrollX + 0.5f);
        int y = 0;
        View v1, v2;
        int v1h, v2h;

        // layout header rows
        for (i=0; i<childCount-1; i++) {
            x += 1 + columnWidth;

            if (tableMode == 2) {
                v1 = getChildAt(i);
                v2 = getChildAt(++i);
                v1h = v1.getMeasuredHeight();
                v2h = v2.getMeasuredHeight();
                // Leftover height is split into three equal gaps. Header 100 with children 30 and
                // 40 gives a gap of 10: x at 10..40, y at 50..90.
                y = (headerHeight - (v1h + v2h)) / 3;
                v1.layout(x, y, x + columnWidth, y + v1h);
                y += v1h + y;
                v2.layout(x, y, x + columnWidth, y + v2h);
            } else {
                v1 = getChildAt(i);
                v1h = v1.getMeasuredHeight();
                y = (headerHeight - v1h) / 2;
                // The last header keeps its measured width so a long formula can run past its
                // column. The others are clipped to the column width.
                v1.layout(x, y, i==childCount-2 ? x + v1.getMeasuredWidth() : x + columnWidth, y + v1h);
            }
        }

        // layout table name header
        x = 0;
        // The table-name label stays at x=0 regardless of scroll.
        if (tableMode != 4) {
            v1 = getChildAt(childCount-1);
            v1.layout(x, 0, x + columnWidth, headerHeight);
        } else {
            v1 = getChildAt(childCount-1);
            v1.layout(x, 0, v1.getMeasuredWidth(), v1.getMeasuredHeight());
        }
    }

    private void syncScroll() {
        if (scroller.computeScrollOffset()) {
            int x1 = scroller.getCurrX();
            int y1 = scroller.getCurrY();

            // The Scroller already clamps X to 0..maxScrollX as given to fling.
            scrollX = x1;
            // Converts fling travel in Y into table rows: each row is pointsPerColumn cells of
            // cellHeight plus a 1px grid line, and one row advances startValue by valueStep. The
            // offset is taken against lastScrollY, which a fling restarts at 0, so only the change
            // since the last frame is applied.
            startValue -= (double)(lastScrollY - y1) / ((pointsPerColumn * cellHeight) + 1) * valueStep;
            lastScrollY = y1;

            post(new SyncScrollTask(this));
        }
    }

    protected void onDraw(Canvas canvas) {
        // Mode 4 draws only its message child.
        if (tableMode == 4) {
            return;
        }

        int i = 0;
        int i1 = 1;
        int i2 = 1;
        int i3 = 0;
        int stride = 1 + columnWidth;

        int W = getWidth();
        int H = getHeight();
        // Recomputed on each draw. A column with two values per row, such as parametric x and y,
        // doubles the row height.
        pointsPerColumn = 1;

        for (i=0; i<columnCount-1; i++) {
            i2 = (int)(tableValues[columnIndices[i]][0] + 0.5);
            if (pointsPerColumn < i2)
                pointsPerColumn = i2;
        }

        // prepare grid line vertex positions
        i = 2;
        i2 = (int)(stride - scrollX + 0.5f);
        int n = 0;
        while (i < columnCount) {
            i2 += stride;
            if (i2 >= columnWidth) {
                gridLines[n++] = (float) i2;
                gridLines[n++] = 0;
                gridLines[n++] = (float) i2;
                gridLines[n++] = (float) H;
            }
            i++;
        }

        i1 = headerHeight + lineWidth;
        // Distance from startValue down to the step grid. With step 0.1, 0.23 gives 0.03 (first
        // row 0.2), and -0.55 gives 0.1-0.05=0.05 (first row -0.6).
        double remainder = Math.abs(startValue) % valueStep;
        if (startValue < 0)
            remainder = valueStep - remainder;
        int rowHeight = pointsPerColumn * cellHeight;
        // The first row is shifted up by that fraction of a row. 0.03/0.1 of a 50px row moves it
        // 15px up, under the header band.
        int y = i1 - (int)((remainder / valueStep) * rowHeight + 0.5);

        double value = startValue - remainder;
        // Accumulated float drift near zero is snapped to an exact 0 so the label reads 0.
        double epsilon = Math.abs(valueStep / 1e9);
        int columnIndex = 0;
        int valueCount = 0;
        int lastRow = visibleRows-1;
        int firstX = (int)(stride + labelPadding - scrollX + 0.5f);
        int x;

        // draw table values
        for (i=1; i<visibleRows; i++) {
            x = firstX;
            for (i1=1; i1<columnCount; i1++) {
                columnIndex = columnIndices[i1-1];
                valueCount = (int)(tableValues[columnIndex][0] + 0.5);
                // Index 0 holds the per-row count, hence the +1 when reading values.
                int base = (i-1)*valueCount;
                i2 = y + textBaseline;

                for (i3=0; i3<valueCount; i3++) {
                    remainder = tableValues[columnIndex][base + i3 + 1];
                    // NaN values are skipped without advancing i2, so the next value takes their
                    // place.
                    if (remainder != remainder) continue; // only non-NaN values
                    // Only text whose start lies inside the view is formatted and drawn.
                    if (x>0 && x<W) {
                        textBuffer.setLength(0);
                        NumberFormatter.format(remainder, textBuffer);
                        canvas.drawText(textBuffer, 0, textBuffer.length(), x, i2, textPaint);
                    }
                    i2 += cellHeight;
                }
                x += stride;
            }

            // draw row header
            textPaint.setColor(0xFFFFFFFF);
            canvas.drawRect(0, y, columnWidth, y + rowHeight, textPaint);
            textPaint.setColor(0xFF000000);
            textBuffer.setLength(0);
            NumberFormatter.format(value, textBuffer);
            canvas.drawText(textBuffer, 0, textBuffer.length(), labelPadding, y+textBaseline, textPaint);
            y += rowHeight;

            // Lines go between rows only, and y++ accounts for each 1px line, the same +1 used by
            // the drag and fling conversions.
            if (i != lastRow) {
                gridLines[n++] = 0;
                gridLines[n++] = (float) y;
                gridLines[n++] = (float)W;
                gridLines[n++] = (float) y;
            }
            y++;
            if (y >= H) break;
            value += valueStep;
            if (Math.abs(value) < epsilon)
                value = 0;
        }

        // draw table header
        textPaint.setColor(0xFFFFFFFF);
        canvas.drawRect(0, 0, W, headerHeight, textPaint);

        // left edge of the first equation column
        x = firstX - labelPadding;

        // draw equation color bars
        columnIndex = columnCount - 1;
        y = headerHeight + lineWidth/2;
        textPaint.setStrokeWidth(lineWidth);

        for (i=1; i<columnCount; i++) {
            i2 = x + columnWidth;
            if (i2 >= columnWidth && x <= W) {
                if (i == columnIndex && i2 < W) i2 = W;
                // A bar that starts under the label column begins at stride instead.
                i1 = x < columnWidth ? stride : x;
                textPaint.setColor(GraphView.seriesColors[columnIndices[i-1]]);
                canvas.drawLine(i1, y, i2, y, textPaint);
                x += stride;
            } else
                x += stride;
        }

        textPaint.setColor(0xFF000000);
        // Black underline under the label column, or across the full width when no equation is
        // active.
        if (columnCount == 1) {
            canvas.drawLine(0, y, W, y, textPaint);
        } else {
            canvas.drawLine(0, y, columnWidth, y, textPaint);
        }
        textPaint.setStrokeWidth(1f);
        // Label-column separator in its own colour, then the grid in black using only the n floats
        // filled.
        textPaint.setColor(0xFFE2725B);
        canvas.drawLine(columnWidth, 0, columnWidth, H, textPaint);
        textPaint.setColor(0xFF000000);
        canvas.drawLines(gridLines, 0, n, textPaint);
    }

    private void updatePoints() {
        // Uses the same snapping as onDraw, so the first fetched row matches the first drawn
        // label.
        double remainder = Math.abs(startValue) % valueStep;
        if (startValue < 0)
            remainder = valueStep - remainder;
        double value = startValue - remainder;

        // Each call gets the previous array, possibly for reuse, and its result replaces it. Modes
        // without a case here leave the arrays as they are.
        for (int i=0; i<tableValues.length; i++) {
            switch (tableMode) {
                case 1: // cartesian
                    tableValues[i] = CalcEngIface.getCartesianTablePoints(i, value, valueStep, visibleRows, xFirst, tableValues[i], pointCounts);
                    break;
                case 2: // parametric
                    tableValues[i] = CalcEngIface.getParametricTablePoints(i, value, valueStep, visibleRows, tableValues[i], pointCounts);
                    break;
                case 3: // polar
                    tableValues[i] = CalcEngIface.getPolarTablePoints(i, value, valueStep, visibleRows, tableValues[i], pointCounts);
                    break;
                case 5: // regression
                    // Regression has a single column. Every other slot is emptied so onMeasure
                    // treats it as inactive.
                    if (i==0) {
                        tableValues[i] = CalcEngIface.getRegressionTablePoints(value, valueStep, visibleRows, tableValues[i], pointCounts);
                    } else {
                        tableValues[i] = new double[0];
                        pointCounts[i] = 0;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The no-table mode ignores touches.
        if (tableMode == 4)
            return false;

        int action = event.getAction();

        ensureVelocityTracker();
        velocityTracker.addMovement(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // A new touch stops any fling.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                activePointerId = event.getPointerId(0);
                zoomController.setVisible(true);
                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                float x = 0, y = 0;
                try {
                    // If the tracked pointer can't be read, the event is consumed without moving.
                    int pointerIndex = event.findPointerIndex(activePointerId);
                    x = event.getX(pointerIndex);
                    y = event.getY(pointerIndex);
                } catch (IllegalArgumentException e) {
                    return true;
                }
                // Finger pixels become rows of pointsPerColumn*cellHeight+1. With 51px rows and
                // step 0.1, dragging 102px up adds 0.2.
                startValue += (lastTouchY - y) / ((pointsPerColumn * cellHeight) + 1) * valueStep;

                scrollX += lastTouchX - x;
                if (scrollX < 0) {
                    scrollX = 0;
                } else if (scrollX > maxScrollX) {
                    scrollX = maxScrollX;
                }

                lastTouchY = y;
                lastTouchX = x;

                zoomController.setVisible(true);
                // Requests a layout so onLayout refetches values and moves the headers.
                requestLayout();
                invalidate();
                return true;
            }

            case MotionEvent.ACTION_UP: {
                // Velocity in px/s, capped at the platform maximum.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocityX = (int) velocityTracker.getXVelocity();
                int velocityY = (int) velocityTracker.getYVelocity();

                // Velocities are negated because content moves against the finger.
                if ((Math.abs(velocityX) + Math.abs(velocityY)) > minFlingVelocity) {
                    // Horizontal fling is limited to the scroll range. Vertical travel is
                    // unlimited and applied through relative offsets from lastScrollY, which is
                    // reset to 0.
                    scroller.fling((int) (scrollX + 0.5f), 0, -velocityX, -velocityY, 0, (int)maxScrollX, Integer.MIN_VALUE, Integer.MAX_VALUE);
                    lastScrollY = 0;

                    requestLayout();
                    invalidate();
                }
                // The tracker is released at the end of each gesture and obtained again on the
                // next event.
                releaseVelocityTracker();
                return true;
            }

            case MotionEvent.ACTION_CANCEL:
                releaseVelocityTracker();
                return true;
        }
        return false;
    }

    private void ensureVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    public void onVisibilityChanged(boolean visible) {
    }
    public void onZoom(boolean zoomin) {
        double prev = valueStep;
        double remainder = 0;

        if (zoomin) {
            valueStep = zoomSteps.zoomIn(valueStep);
        } else {
            valueStep = zoomSteps.zoomOut(valueStep);
        }

        if (prev != valueStep) {
            // first translate X0 to center of visible table
            // and then scale X0 according to valueStep and switch to new center
            double visibleArea = (double)(getHeight() - headerHeight - lineWidth) / ((pointsPerColumn * cellHeight) + 1);
            remainder = startValue + (visibleArea * prev)/2.0;
            // Scales startValue's distance from the centre by new/old step. Start 0, 10 rows, step
            // 0.1 to 0.05: centre 0.5, start becomes 0.25, spanning 0.25..0.75.
            startValue -= (startValue - remainder) - (startValue - remainder)*valueStep/prev;
            // Then snaps to the nearest multiple of the new step, rounding up when past half a
            // step.
            remainder = startValue - Math.floor(startValue / valueStep) * valueStep;
            if (remainder > valueStep / 2.0) {
                startValue = startValue + (valueStep - remainder);
            } else {
                startValue = startValue - remainder;
            }
        }

        requestLayout();
        invalidate();
    }
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Hides the zoom buttons once the table leaves the window.
        zoomController.setVisible(false);
    }

    final void loadSettings() {
        tableMode = SettingsActivity.getGraphMode();
        // Clearing the cached size makes the next onMeasure rebuild columns and headers for the
        // new mode.
        lastHeight = 0;
        lastWidth = 0;
        Context ctx = getContext();
        startValue = SettingsActivity.getTableStart(ctx);
        valueStep = SettingsActivity.getTableStep(ctx);
        // A set table-variable preference switches the first column label to "y".
        xFirst = !SettingsActivity.isTableVariable(ctx);
        requestLayout();
    }

    final void saveSettings() {
        double remainder = Math.abs(startValue) % valueStep;
        // Aligns toward zero: with step 0.1, 0.23 is saved as 0.2 and -0.55 as -0.5.
        double value = (startValue < 0 ? startValue + remainder : startValue - remainder);
        SettingsActivity.saveTableSettings(getContext(), value, valueStep, !xFirst);
    }

}
