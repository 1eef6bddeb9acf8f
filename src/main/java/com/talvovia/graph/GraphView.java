/*
 * Draws the calculator's equations as graphs on an Android view and turns touch, zoom-button,
 * Enter-key and focus input into changes of the visible window. The window is kept as xMin/xRange
 * and yMax/yRange, plus tMin/tMax/tStep for parametric and polar traces. computeScales turns the
 * window into the pixel scales that xToPixel, yToPixel and their inverses share. Each onDraw
 * fetches per-equation traces from the engine and converts them to line and point vertex arrays
 * and inequality fill spans. It then draws the grid or polar axes, the labels, the curves and the
 * items held in childLayout. In inequality mode a GraphRenderThread refines lines through
 * updateLinesFor while onDraw reads the same arrays, and bindEditTexts and setChildLayout must run
 * before setGraphMode, touches or drawing, because those paths use the fields they set without
 * null checks.
 */
package com.talvovia.graph;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.ZoomButtonsController;

import com.talvovia.calculator.CalcEngIface;
import com.talvovia.calculator.CalcResources;
import com.talvovia.calculator.DimenRes;
import com.talvovia.calculator.StringIds;
import com.talvovia.util.AppContextHolder;
import com.talvovia.util.DoubleList;
import com.talvovia.util.IntList;
import com.talvovia.util.ParseResult;
import com.talvovia.prefs.SettingsActivity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.util.Locale;

/**
 * Main graph view supporting Cartesian, parametric, polar, inequality,
 * and regression modes.
 */
class GraphView extends View implements View.OnFocusChangeListener,
    View.OnKeyListener, ZoomButtonsController.OnZoomListener {
    
    /**
     * Colour of each equation series, by series index. colorIndex maps these colours back to the
     * same indices, and drawLabeledChildren finds an item's series by matching its colour here, so
     * the order must stay in step with colorIndex. drawEquation and drawAreas index this array
     * with every series number below equationCount, so it needs at least that many entries.
     */
    public static final int[] seriesColors = new int[] {
        Color.BLUE,
        Color.GREEN,
        Color.RED,
        Color.YELLOW,
        Color.MAGENTA,
        Color.CYAN
    };

    /**
     * Format scratch buffers. Used to avoid allocation of buffers every
     * time a number is formatted.
     */
    private final DecimalFormatSymbols decimalSymbols = new DecimalFormatSymbols(Locale.US);
    /**
     * Holds the text of the most recent formatLabel call; every label draw reads it straight after
     * formatting, and the next formatLabel overwrites it.
     */
    private final StringBuffer labelBuffer = new StringBuffer();
    /**
     * Position argument that the DecimalFormat.format overload appending into labelBuffer
     * requires.
     */
    private final FieldPosition fieldPosition = new FieldPosition(DecimalFormat.FRACTION_FIELD);

    /**
     * Equation trace buffers, one per equation.
     */
    int equationCount;
    /**
     * Per-equation samples stored as interleaved pairs x0, y0, x1, y1 and so on, as the drawTrace
     * loop reads them. traceLengths[i] counts doubles, not samples, so a trace of three samples
     * has length 6, and findNearestPoint steps through it two at a time.
     */
    private double[][] traces;
    private int[] traceLengths;

    /**
     * Line and point vertex buffers. These are passed directly to the
     * Canvas drawLines and drawPoints methods.
     */
    float[][] lineVertices;
    /**
     * Floats in use in each lineVertices array, four per segment (x0, y0, x1, y1) as
     * Canvas.drawLines expects. Arrays are reused and can be longer than their count, so drawing
     * always passes the count rather than the length.
     */
    int[] lineVertexCounts;
    /**
     * Isolated samples that have no drawable neighbour, stored as x,y pixel pairs for
     * Canvas.drawPoints. drawTrace may replace an array with a doubled copy, and pointVertexCounts
     * holds the floats in use.
     */
    private float[][] pointVertices;
    private int[] pointVertexCounts;
    /**
     * Per-series span table with two floats per pixel row or column: [2k] is the start and [2k+1]
     * the end of the filled span on row or column k. NaN means not set since the last reset, and
     * the two infinities mean the span runs open to the view edge. prepareInequalityBuffers sizes
     * it to twice the larger view dimension.
     */
    private float[][] inequalityBuffers;
    /**
     * 0 when the series' span table is indexed by pixel rows and closed with horizontal lines; 1
     * when it is indexed by columns and closed with vertical lines. fillInequalityEdges reads it
     * to choose the direction.
     */
    private int[] inequalityScanRows;
    /**
     * Engine-returned triples per inequality group: two values and a location code read by
     * rounding to an int. Codes 0 to 5 choose the fill shape in addInequalityPoint. For the groups
     * walked along the trace, the rounded middle value is also compared with trace indices to find
     * where the group changes.
     */
    private double[][] inequalityValues;
    /**
     * Entries the engine reports per series; drawTrace only tests it for zero, and zero means the
     * series has no inequality to fill in that frame.
     */
    private int[] inequalityCounts;
    /**
     * Inequality fill lines for Canvas.drawLines, four floats per line and counted in floats by
     * lineSegmentCounts. drawTrace appends to them through addHorizontalLine and addVerticalLine,
     * and in mode 4 updateLines replaces them with engine output.
     */
    float[][] lineSegments;
    int[] lineSegmentCounts;
    /**
     * Regression data as flat x,y pairs, loaded when mode 5 is chosen and drawn only in that mode;
     * null draws nothing.
     */
    private DoubleList overlayPoints;

    /**
     * Set of checkbox and editText objects that are updated when key events or
     * touch screen drags occur.
     */
    private EditText xMinEdit;
    private EditText xMaxEdit;
    private EditText yMaxEdit;
    private EditText yMinEdit;
    /**
     * The three t fields are optional, but bindEditTexts and updateEditTexts only test tMinEdit
     * for null. This means tMaxEdit and tStepEdit must be present whenever tMinEdit is.
     */
    private EditText tMinEdit;
    private EditText tMaxEdit;
    private EditText tStepEdit;
    /**
     * updateEditTexts tests only xLogCheck before using yLogCheck, and toggleXLog and toggleYLog
     * read them with no test at all, so both boxes must be bound before either toggle runs.
     */
    private CheckBox xLogCheck;
    private CheckBox yLogCheck;

    /** Layout holding the graph items. */
    private LinearLayout childLayout;
    
    /**
     * Created only on devices without multitouch and null otherwise; every use below checks for
     * null first.
     */
    private ZoomButtonsController zoomButtons;
    /**
     * Turns a raw spacing (range divided by divisions) into the step used for grid lines and polar
     * circles.
     */
    private GridStepper gridStepper;
    /**
     * Three density-independent pixels converted to pixels; the radius of the labelled dots and
     * the offset of their text.
     */
    private float pointRadius;
    /**
     * Fifteen dp in pixels. A touch-down this close to a GraphItem's last drawn pixel position
     * selects that item for dragging.
     */
    private float hitRadius;
    /**
     * Twenty-five dp in pixels; the floor for per-axis finger separation in advanced pinch zoom.
     * Without it, fingers almost level on one axis would give that axis a tiny spread and a huge
     * zoom factor.
     */
    private double minTouchDistance;
    /**
     * Five dp in pixels; the offset of an item's pin bitmap and of its label from the item's
     * point.
     */
    private float labelPadding;

    /**
     * Id of the second finger in a pinch, or -1 when no pinch is running. At -1, ACTION_MOVE pans
     * with one finger instead of scaling.
     */
    private int secondaryPointerId = -1;

    /** Index of the selected child within childLayout. */
    private int selectedChildIndex;

    /**
     * Copied from getWidth and getHeight at the start of each onDraw. yToPixel and the span code
     * read these copies, while other methods call getWidth and getHeight directly.
     */
    private int viewWidth;
    private int viewHeight;

    /** Pixel coordinates of axes, -1 means off screen. */
    private int axisXPixel;
    /**
     * Set by drawGrid when a horizontal line lies within half a step of zero, and -1 otherwise.
     * The label passes use both axis pixels to place labels and to skip the label that would sit
     * on the other axis.
     */
    private int axisYPixel;

    /**
     * List of pixel coordinates of grid lines, as computed by
     * drawGrid. These values are reused by the label methods to position
     * labels.
     */
    private IntList gridXPixels = new IntList();
    /**
     * Graph value of each vertical grid line, matched by index with gridXPixels; the y lists pair
     * up the same way.
     */
    private DoubleList gridXValues = new DoubleList();
    private IntList gridYPixels = new IntList();
    private DoubleList gridYValues = new DoubleList();
    /**
     * Grid spacing in graph units chosen by gridStepper. drawGrid derives the offset of the first
     * line from it so that lines fall on exact multiples.
     */
    private double gridStepX;
    private double gridStepY;
    /**
     * Spacing between polar grid circles, chosen in drawAxes from the larger of the two ranges.
     */
    private double polarGridStep;
    /**
     * Target number of grid cells along each axis: 5 across by 7 down in portrait and 7 by 5
     * otherwise, set by loadSettings. drawGrid divides each range by its count before rounding to
     * a step.
     */
    private int xGridDivisions;
    private int yGridDivisions;
    /**
     * When set, the axis is mapped through log10, so positions on it must be positive. The commit
     * methods replace non-positive entries with 0.1, and xToPixel and yToPixel send non-positive
     * values to the view edge.
     */
    private boolean xLogScale;
    private boolean yLogScale;
    
    // Graph coordinate scaling
    private double xScale;
    /**
     * Pixels per graph unit, or per decade on a log axis, from computeScales. Together with
     * logXMin and logYMin as origins, it is what the coordinate conversions multiply by.
     */
    private double yScale;
    /**
     * Left edge of the x axis in mapped units: log10(xMin) on a log axis and xMin otherwise.
     * logYMin is the bottom edge in the same way.
     */
    private double logXMin;
    private double logYMin;

    // Graphing constants
    private float strokeWidth;
    /**
     * 1 Cartesian, 2 parametric, 3 polar, 4 inequalities, 5 regression, as the switches in
     * drawTrace and onDraw treat it; any other value takes the Cartesian default in drawTrace.
     */
    private int graphMode;
    /**
     * Mirrors the colour given to setBackgroundColor. Black selects grey grid lines and white
     * text, and any other colour selects light grey lines and black text. White also triggers a
     * white fill beneath inequality areas.
     */
    private int backgroundColor;
    /**
     * Colour of the grid lines drawn at zero in drawGrid; setAxisColor changes it.
     */
    private int axisColor = Color.WHITE;

    // Text sizes
    private float gridTextSize;
    /**
     * Text size for item and point labels; grid and polar labels use gridTextSize.
     */
    private float textSize;
    /**
     * Absolute values below sciMin or above sciMax are labelled in scientific notation; all
     * others use decimal format.
     */
    private float sciMin;
    private float sciMax;
    /**
     * Both formats are built with US symbols, so labels always use a dot as the decimal mark
     * whatever the device locale.
     */
    private final DecimalFormat decimalFormat;
    private final DecimalFormat scientificFormat;

    // Sometimes (like after changing settings) the graph needs extra redraw
    private boolean viewportResetPending = false;
    /**
     * Set whenever the window or t range changes. Parametric and polar traces are fetched again
     * only while it is set, and onDraw clears it after the frame.
     */
    private boolean needsRecompute = true;
    /**
     * Cartesian mode sets it every frame, and prepareInequalityBuffers sets it when the span
     * tables grow. While it is set, the next prepareInequalityBuffers call refills every span
     * table with NaN and zeroes the fill line counts before new spans are collected.
     */
    private boolean bufferDirty;

    /**
     * One Paint shared by every draw step. Each step sets the colour, alignment, size or style it
     * needs. drawAreas and onDraw restore antialiasing and the transfer mode after changing them,
     * because later steps assume the defaults.
     */
    private Paint paint = new Paint();
    /**
     * SCREEN blending, so overlapping half-transparent fills of different series lighten each
     * other instead of one covering the other.
     */
    private PorterDuffXfermode screenXfermode = new PorterDuffXfermode(PorterDuff.Mode.SCREEN);
    /**
     * Per series, the refine mode of the last curve lines updateLines accepted. onDraw only starts
     * a render thread while every entry is zero, and getLastDrawn exposes it.
     */
    int[] lastDrawn;
    /**
     * Per series, whether the engine reports the equation as an inequality. It is filled when mode
     * 4 is chosen and makes updateLines fetch area lines as well as the curve.
     */
    private boolean[] areaFlags;
    private boolean hasInequalities;

    /**
     * Window and view size at the last mode-4 trace rebuild. NaN forces the next mode-4 frame to
     * rebuild, because NaN never compares equal to any value.
     */
    private double cachedXMin = Double.NaN;
    private double cachedXRange = Double.NaN;
    private double cachedYMax = Double.NaN;
    private double cachedYRange = Double.NaN;
    private int cachedWidth = 0;
    private int cachedHeight = 0;

    /** Background thread that computes areas for inequalities. */
    GraphRenderThread renderThread = null;

    // Graph ranges
    private double xMin;
    private double xRange;
    private double yMax;
    private double yRange;
    /**
     * Parameter range and step for parametric and polar traces; clampTRange keeps (tMax - tMin) /
     * tStep at or below 5000.
     */
    private double tMin;
    private double tMax;
    private double tStep;

    // Flags
    private boolean flinging;
    /**
     * True from ACTION_DOWN until the gesture ends; onDraw only starts the inequality render
     * thread while it is false.
     */
    private boolean touching;

    // Event handlers
    Handler handler = new Handler();
    /**
     * Indeterminate progress popup built in onAttachedToWindow and dropped in
     * onDetachedFromWindow, so it is null while the view is detached.
     */
    PopupWindow loadingPopup;

    /**
     * Runs flings in virtual pixel offsets that start at 0, 0; computeScroll converts each step's
     * change into a shift of the window.
     */
    private Scroller scroller;
    private int maxFlingVelocity;
    private int minFlingVelocity;

    // Fling velocity tracking
    private VelocityTracker velocityTracker;
    /**
     * Last known pixel position of the primary pointer. A one-finger pan moves the window by the
     * difference between this and the new position, then stores the new position here.
     */
    private double touchX;
    private double touchY;
    /**
     * Set to 0 on ACTION_DOWN; it takes the second finger's id when the first finger lifts during
     * a pinch.
     */
    private int primaryPointerId;
    private double secondTouchX;
    private double secondTouchY;
    /**
     * Graph units per pixel of finger spread, measured when the pinch starts. Example: fingers 200
     * px apart on a 1000 px wide view showing an x range of 20 give 200 × 20 / 1000 = 4. Each move
     * divides this by the current spread to get the new units per pixel.
     */
    private double pinchScaleX;
    private double pinchScaleY;
    /**
     * Cleared when the touch lands on an item or a pinch starts, so lifting the finger afterwards
     * does not start a fling.
     */
    private boolean flingEnabled;
    /**
     * Scroller position at the previous computeScroll step. It is set to 0 when a fling starts,
     * which matches the fling's origin.
     */
    private int flingLastX;
    private int flingLastY;

    /** Whether point labels are shown. */
    private boolean showLabels = false;
    /**
     * Either this or showLabels turns on the text beside each item in drawLabeledChildren;
     * point-series labels in drawTraceLabels need showLabels alone.
     */
    private boolean showPoints = true;

    /** Redraw state flags. */
    boolean labelTaskRunning = false;
    /**
     * Set by markPendingRedraw; the next onDraw clears it and posts a RedrawTask.
     */
    private boolean pendingRedraw = false;
    /**
     * Set by requestRedraw; the next onDraw then calls update on each child that implements one of
     * the update interfaces.
     */
    private boolean childrenNeedUpdate = true;

    public GraphView(Context context) {
        this(context, null);
    }

    /**
     * Reads sizes, number formats and the equation count from resources and allocates every
     * per-equation array at that count. No window is loaded here, so the range fields stay 0 until
     * setGraphMode calls loadSettings.
     */
    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources r = getResources();

        float density = r.getDisplayMetrics().density;

        strokeWidth = 0.0f;
        graphMode = 1;

        selectedChildIndex = -1;

        backgroundColor = Color.BLACK;

        gridStepper = new GridStepper();

        gridTextSize = r.getDimension(DimenRes.graph_grid_text_size);
        textSize = r.getDimension(DimenRes.standard_text_size);
        // sciMin is parsed from a string resource as a float, and sciMax comes from an integer
        // resource.
        sciMin = Float.parseFloat(r.getString(StringIds.graph_grid_decimal_min));
        sciMax = r.getInteger(CalcResources.graph_grid_decimal_max);

        decimalFormat = new DecimalFormat(r.getString(StringIds.graph_grid_decimal_format), decimalSymbols);
        scientificFormat = new DecimalFormat(r.getString(StringIds.graph_grid_scientific_format), decimalSymbols);

        labelPadding = 5.0f * density;
        pointRadius = 3.0f * density;
        hitRadius = 15.0f * density;
        minTouchDistance = 25.0f * density;

        // Create storage buffers for equations
        equationCount = getResources().getInteger(CalcResources.eq_count);
        
        traces = new double[equationCount][];
        traceLengths = new int[equationCount];
        inequalityValues = new double[equationCount][];
        inequalityCounts = new int[equationCount];
        lineVertices = new float[equationCount][];
        lineVertexCounts = new int[equationCount];
        pointVertices = new float[equationCount][];
        pointVertexCounts = new int[equationCount];
        inequalityBuffers = new float[equationCount][];
        inequalityScanRows = new int[equationCount];
        lineSegments = new float[equationCount][];
        lineSegmentCounts = new int[equationCount];
        areaFlags = new boolean[equationCount];
        lastDrawn = new int[equationCount];
        // Must follow the allocation of every array above, because it writes into each of them.
        resetBuffers();

        // Create the zoom controls
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) {
            // Zoom buttons exist only without multitouch. On multitouch devices pinch zoom takes
            // their place, and onZoom returns at once.
            zoomButtons = new ZoomButtonsController(this);
            zoomButtons.setOnZoomListener(this);
        }

        // Scroller used for flinging
        scroller = new Scroller(context);

        // Fling speed limits in pixels per second, scaled for the screen. ACTION_UP caps the
        // measured velocity at the maximum and flings only when the speed exceeds the minimum.
        ViewConfiguration conf = ViewConfiguration.get(getContext());
        minFlingVelocity = conf.getScaledMinimumFlingVelocity();
        maxFlingVelocity = conf.getScaledMaximumFlingVelocity();

        // Clears the flag that would let the framework skip calling onDraw for this view.
        setWillNotDraw(false);
    }

    /**
     * Initialize the trace and vertex buffers.
     */
    private void resetBuffers() {
        // Each series gets empty traces and span tables, an 8-float line buffer and a 2-float
        // point buffer, with the line and point counts set to those lengths. The empty span tables
        // mean prepareInequalityBuffers will always allocate on its first call.
        for (int i = 0; i < equationCount; i++) {
            traces[i] = new double[0];
            traceLengths[i] = 0;
            inequalityValues[i] = new double[0];
            inequalityCounts[i] = 0;
            lineVertices[i] = new float[8];
            lineVertexCounts[i] = 8;
            pointVertices[i] = new float[2];
            pointVertexCounts[i] = 2;
            inequalityBuffers[i] = new float[0];
            inequalityScanRows[i] = 0;
            lineSegments[i] = new float[8];
            lineSegmentCounts[i] = 0;
            lastDrawn[i] = 0;
            overlayPoints = null;
        }
    }

    /**
     * Sets the graphing style.
     * @param mode New graphing mode
     */
    public final void setGraphMode(int mode) {
        // loadSettings replaces the window and log flags for the new mode before the mode-specific
        // data below is read. invalidate only schedules a draw, so when called on the view's
        // thread, the overlay points and inequality flags set below are in place before onDraw
        // runs.
        this.graphMode = mode;

        // Load the settings for the current graph mode
        loadSettings();

        // Request a redraw
        invalidate();

        // Load overlay points
        if (mode == 5) {
            // Regression points are reloaded each time mode 5 is chosen; other modes leave
            // overlayPoints as it was, and it is drawn only in mode 5.
            overlayPoints = GraphIO.loadRegressionData();
        }
        else if (mode == 4) {
            // Check to see if the equations have an inequality to graph
            hasInequalities = false;
            // Rebuilds the per-series inequality flags. hasInequalities becomes true if any series
            // is one, and it gates drawAreas in mode 4.
            for (int i = 0; i < equationCount; i++) {
                areaFlags[i] = CalcEngIface.isCartesianAllInequality(i);
                if (areaFlags[i])
                    hasInequalities = true;
            }

            // NaN bounds make the next mode-4 onDraw rebuild its lines, because NaN is unequal to
            // any window value.
            cachedXMin = Double.NaN;
            cachedXRange = Double.NaN;
            cachedYMax = Double.NaN;
            cachedYRange = Double.NaN;
        }
    }
    
    /**
     * Stops rendering and resets the buffers.
     */
    public final void reset() {
        // Cancels any render thread before every buffer is replaced with its starting size.
        if (renderThread != null) {
            renderThread.cancel();
        }
        resetBuffers();
    }

    /**
     * Saves the current graph settings.
     */
    public final void saveSettings() {
        // Stores the log flags, window and t range under the current graph mode, and passes the
        // current trig unit with the t range, as loadSettings does when reading them back.
        GraphIO.saveLogSettings(graphMode, xLogScale, yLogScale);
        GraphIO.saveWindow(graphMode, xMin, xRange, yMax, yRange, xLogScale, yLogScale);
        GraphIO.saveVariableRange(graphMode, SettingsActivity.getTrigUnit(), tMin, tMax, tStep);
    }

    /**
     * Loads the window settings for the current graph mode.
     */
    private void loadSettings() {
        // Reads the stored settings for the current mode and trig unit into the window, t range
        // and log fields.
        GraphSettingsData gsd = GraphIO.loadGraphSettings(graphMode, SettingsActivity.getTrigUnit());

        xLogScale = gsd.xLogScale;
        yLogScale = gsd.yLogScale;
        xMin = gsd.xMin;
        xRange = gsd.xRange;
        yMax = gsd.yMax;
        yRange = gsd.yRange;
        tMin = gsd.tMin;
        tMax = gsd.tMax;
        tStep = gsd.tStep;

        // Reset the viewport if no window was stored
        if (yRange == 0.0) {
            // A stored yRange of 0 is taken to mean no window was saved. The reset is left to the
            // next onDraw, which calls resetViewport once the view is being drawn and its parent
            // has a size.
            viewportResetPending = true;
        }

        // Portrait screens get more horizontal grid lines (7 y divisions) than vertical ones (5);
        // landscape and any other orientation value swap them.
        switch (getContext().getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                xGridDivisions = 5;
                yGridDivisions = 7;
                break;
                
            default:
                xGridDivisions = 7;
                yGridDivisions = 5;
                break;
        }
        
        // Requires bindEditTexts to have run, since updateEditTexts sets text on the x and y
        // fields without checking them.
        updateEditTexts();
        
        // Forces parametric and polar traces to be fetched again and children to update on the
        // next draw.
        needsRecompute = true;
        requestRedraw();
    }

    /**
     * Zoom controls listener.
     */
    @Override
    public void onZoom(boolean zoomIn) {
        // Only devices without multitouch have zoom buttons, so elsewhere this callback does
        // nothing.
        if (zoomButtons == null) {
            return;
        }
        
        // Zooming in halves each linear range around its centre: xMin -5 with xRange 10 gives
        // newXRange 5 and newXMin -5 + 2.5 = -2.5, so the window becomes -2.5 to 2.5. A log axis
        // trims a quarter of its decade span from each end instead: 1 to 10000 (four decades)
        // becomes 10 to 1000.
        if (zoomIn) {
            double newXMin;
            double newXRange;

            double newYMax;
            double newYRange;

            // Compute new xMin and xRange
            if (xLogScale) {
                double logMin = Math.log10(xMin);
                double logMax = Math.log10(xMin + xRange);
                double logRange = logMax - logMin;
                newXMin = Math.pow(10.0, logMin + logRange / 4.0);
                newXRange = Math.pow(10.0, logMax - logRange / 4.0) - newXMin;
            }
            else {
                newXRange = xRange / 2.0;
                newXMin = xMin + newXRange / 2.0;
            }

            // Compute new yMax and yRange
            if (yLogScale) {
                // The same quarter-span trim on a log y axis, measured down from yMax; the lower
                // edge is yMax - yRange.
                double logMax = Math.log10(yMax);
                double logMin = Math.log10(yMax - yRange);
                double logRange = logMax - logMin;
                newYMax = Math.pow(10.0, logMax - logRange / 4.0);
                newYRange = newYMax - Math.pow(10.0, logMin + logRange / 4.0);
            }
            else {
                newYRange = yRange / 2.0;
                newYMax = yMax - newYRange / 2.0;
            }

            boolean xLimitReached = false;
            boolean yLimitReached = false;
            
            // XRange is below minimum value
            if (newXRange <= 5e-15 || newXRange <= Math.abs(1e-9 * newXMin)) {
                // An axis stops shrinking once its new range is at most 5e-15, or at most 1e-9
                // times the magnitude of its edge; with newXMin 1e6 only ranges above 1e-3 pass.
                // An axis at its limit keeps its old values while the other one may still zoom.
                xLimitReached = true;
            } else {
                xRange = newXRange;
                xMin = newXMin;
            }

            // YRange is below minimum value
            if (newYRange <= 5e-15 || newYRange <= Math.abs(1e-9 * newYMax)) {
                yLimitReached = true;
            } else {
                yRange = newYRange;
                yMax = newYMax;
            }
            
            // Disable zoom in if both x and y range are at or below minimum
            if (xLimitReached && yLimitReached) {
                // Zoom-in is disabled only when both axes hit their limit. Zoom-out is re-enabled
                // in every case, because neither range grew.
                zoomButtons.setZoomInEnabled(false);
            }
                
            zoomButtons.setZoomOutEnabled(true);
        }

        else {
            // Zooming out doubles each linear range around its centre: -5 to 5 becomes -10 to 10
            // (newXMin -5 - 5, newXRange 20).
            boolean xLimitReached = false;
            boolean yLimitReached = false;

            double newXMin;
            double newXRange;
            
            double newYMax;
            double newYRange;

            // Compute new xMin and xRange
            if (xLogScale) {
                // On a log axis newXMin and newXRange first hold the widened log10 edges, each
                // pushed out by a quarter of the decade span. Example: 1 to 100 has logs 0 and 2,
                // giving -0.5 and 2.5. The edges are converted back to a minimum of about 0.316
                // and a range of about 315.9 only if the span stays under ten decades.
                double logMin = Math.log10(xMin);
                double logMax = Math.log10(xMin + xRange);
                double logRange = logMax - logMin;
                newXMin = logMin - logRange / 4.0;
                newXRange = logMax + logRange / 4.0;

                // Keep the range within ten decades
                if (newXRange - newXMin >= 10.0) {
                    xLimitReached = true;
                } else {
                    newXMin = Math.pow(10.0, newXMin);
                    newXRange = Math.pow(10.0, newXRange) - newXMin;
                }
            }
            else {
                newXMin = xMin - xRange / 2.0;
                newXRange = xRange * 2.0;
            }

            // Compute new yMax and yRange
            if (yLogScale) {
                // On a log y axis newYMax and newYRange first hold the upper and lower log10
                // edges, widened by a quarter span each, and are converted back to a top value and
                // a range only if the span stays under ten decades.
                double logMax = Math.log10(yMax);
                double logMin = Math.log10(yMax - yRange);
                double logRange = logMax - logMin;
                newYMax = logMax + logRange / 4.0;
                newYRange = logMin - logRange / 4.0;

                // Keep the range within ten decades
                if (newYMax - newYRange >= 10.0) {
                    yLimitReached = true;
                } else {
                    newYMax = Math.pow(10.0, newYMax);
                    newYRange = newYMax - Math.pow(10.0, newYRange);
                }
            }
            else {
                newYMax = yMax + yRange / 2.0;
                newYRange = yRange * 2.0;
            }

            // XRange exceeds maximum value
            if (newXRange >= 1e16) {
                // A new range of 1e16 or more is refused. An axis refused here, or by the
                // ten-decade test above, keeps its old window.
                xLimitReached = true;
            } else if (!xLimitReached) {
                xMin = newXMin;
                xRange = newXRange;
            }

            // YRange exceeds maximum value
            if (newYRange >= 1e16) {
                yLimitReached = true;
            } else if (!yLimitReached) {
                yMax = newYMax;
                yRange = newYRange;
            }
            
            // Disable zoom out if both x and y range are at maximum
            if (xLimitReached && yLimitReached) {
                // Zoom-out is disabled only when neither axis could grow; zoom-in is re-enabled
                // because the window changed or is already at its largest.
                zoomButtons.setZoomOutEnabled(false);
            }

            zoomButtons.setZoomInEnabled(true);
        }

        // The render is no longer valid (bounds have changed)
        if (renderThread != null) {
            renderThread.cancel();
        }

        // Redraw the graph after a zoom
        refreshChildren();
        // Children recompute their positions for the new window first, then the edit texts show
        // it, and invalidate queues the frame.
        updateEditTexts();
        invalidate();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
    }

    @Override
    protected void onAttachedToWindow() {
        // The loading popup is rebuilt on every attach because onDetachedFromWindow dismisses it
        // and drops the reference. It is sized from a dimension resource but is not shown here.
        super.onAttachedToWindow();
        Context context = getContext();
        
        // Create the progress bar
        ProgressBar pb = new ProgressBar(context);
        pb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.FILL_PARENT));
        pb.setIndeterminate(true);

        // Create the loading popup, but don't show it unless needed
        loadingPopup = new PopupWindow(context);
        loadingPopup.setBackgroundDrawable(null);
        loadingPopup.setContentView(pb);

        int size = context.getResources().getDimensionPixelSize(DimenRes.graph_progress_size);

        loadingPopup.setWidth(size);
        loadingPopup.setHeight(size);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Hides the zoom buttons and dismisses the popup so neither stays on screen after the view
        // leaves its window.
        super.onDetachedFromWindow();

        if (zoomButtons != null) {
            zoomButtons.setVisible(false);
        }

        if (loadingPopup != null && loadingPopup.isShowing()) {
            loadingPopup.dismiss();
        }
        
        loadingPopup = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event feeds the velocity tracker and cancels any inequality render. The masked
        // action then chooses between item selection (down), pinch start (second finger down),
        // item drag, pinch or pan (move), fling (up), and pointer handover (pointer up). Only the
        // listed actions return true; anything else returns false.
        boolean handled = false;

        // Create the velocity tracker
        final int action = event.getAction();
        // Multi-touch actions pack the pointer index into the bits above ACTION_MASK. The switch
        // tests the masked value, and the cases that need the index shift it out with
        // ACTION_POINTER_INDEX_SHIFT.
        final int maskedAction = action & MotionEvent.ACTION_MASK;
        ensureVelocityTracker();
        velocityTracker.addMovement(event);

        // Stop any render task if the screen is touched
        if (renderThread != null) {
            renderThread.cancel();
        }

        switch (maskedAction) {
            
            case MotionEvent.ACTION_DOWN:
                touching = true;
                
                // If this is the first finger down, abort the fling
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                flingEnabled = true;
                
                // Store the pointer that started the action
                primaryPointerId = 0;
                touchX = event.getX(0);
                touchY = event.getY(0);

                // Check to see if any children were pressed
                for (int i = 0; i < childLayout.getChildCount(); i++) {
                    // Picks the first GraphItem whose last drawn pixel position lies within
                    // hitRadius of the touch. Those positions are recorded by drawLabeledChildren
                    // on the previous frame. A hit turns off flinging, and later moves drag the
                    // item instead of panning the window.
                    View v = childLayout.getChildAt(i);
                    if (v instanceof GraphItem) {
                        GraphItem child = (GraphItem) v;

                        // Check distance from nearest point
                        double distance = distance(touchX, touchY, child.getPixelX(), child.getPixelY());
                        if (distance <= hitRadius) {
                            selectedChildIndex = i;
                            flingEnabled = false;
                            break;
                        }
                    }
                }

                // Show zoom buttons if supported
                if (zoomButtons != null) {
                    zoomButtons.setVisible(true);
                }

                handled = true;
                break;
            
            case MotionEvent.ACTION_POINTER_DOWN:
                // Start a pinch zoom when the second pointer goes down
                if (event.getPointerCount() == 2) {
                    // Only the change to exactly two pointers starts a pinch; a third finger
                    // changes nothing. The pointer id is kept rather than the index, because
                    // indices shift as fingers lift.
                    final int index = action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    secondaryPointerId = event.getPointerId(index);
                    secondTouchX = event.getX(index);
                    secondTouchY = event.getY(index);

                    // Determine scale factor for pinch zoom
                    double scaleX;
                    double scaleY;

                    // Do pinch zoom along only one axis if needed 
                    if (SettingsActivity.isAdvancedPinchZoom()) {
                        // Advanced pinch scales each axis by the finger spread along that axis,
                        // floored at minTouchDistance. Otherwise both axes share the straight-line
                        // distance, which keeps their proportions.
                        scaleX = Math.abs(touchX - secondTouchX);
                        scaleY = Math.abs(touchY - secondTouchY);
                        if (scaleX < minTouchDistance) scaleX = minTouchDistance;
                        if (scaleY < minTouchDistance) scaleY = minTouchDistance;
                    } else {
                        scaleX = distance(touchX, touchY,
                            secondTouchX, secondTouchY);
                        scaleY = scaleX;
                    }

                    // Converts the spread from pixels into graph units, or log10 decades on a log
                    // axis, per view width; the y conversion below does the same per view height.
                    if (xLogScale) {
                        double logMin = Math.log10(xMin);
                        double logMax = Math.log10(xMin + xRange);
                        scaleX *= (logMax - logMin) / getWidth();
                    } else {
                        scaleX *= xRange / getWidth();
                    }

                    if (yLogScale) {
                        double logMax = Math.log10(yMax);
                        double logMin = Math.log10(yMax - yRange);
                        scaleY *= (logMax - logMin) / getHeight();
                    } else {
                        scaleY *= yRange / getHeight();
                    }

                    pinchScaleX = scaleX;
                    pinchScaleY = scaleY;

                    // Only one item should be selected
                    selectedChildIndex = -1;
                    flingEnabled = false;
                }

                handled = true;
                break;
            
            case MotionEvent.ACTION_UP:
                if (flingEnabled) {
                    // Velocity is measured in pixels per second and capped at maxFlingVelocity. A
                    // fling starts only if |vx| + |vy| exceeds minFlingVelocity.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int vx = (int) velocityTracker.getXVelocity();
                    int vy = (int) velocityTracker.getYVelocity();

                    // Start a fling if the speed is large enough
                    if ((Math.abs(vx) + Math.abs(vy)) > minFlingVelocity) {
                        // The fling starts at 0, 0 with the velocity negated and no bounds.
                        // computeScroll turns each position change into a window shift, so a drag
                        // to the right followed by release keeps lowering xMin, continuing the
                        // pan's direction.
                        scroller.fling(0, 0, -vx, -vy, Integer.MIN_VALUE, Integer.MAX_VALUE,
                            Integer.MIN_VALUE, Integer.MAX_VALUE);
                        flingLastY = 0;
                        flingLastX = 0;
                        invalidate();
                    }
                    
                    touching = false;
                }

            // ACTION_UP has no break and continues here, so both up and cancel end the touch,
            // recycle the tracker, deselect any item and request a redraw that updates the
            // children.
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                releaseVelocityTracker();
                selectedChildIndex = -1;
                requestRedraw();
                handled = true;
                break;
                
            case MotionEvent.ACTION_MOVE:
                // After any move, one of three paths runs: dragging the selected item, pinching
                // with two tracked fingers, or panning with a single pointer. With more pointers
                // and no pinch, nothing moves.
                if (zoomButtons != null) {
                    zoomButtons.setVisible(true);
                }

                // See if a child is selected
                if (selectedChildIndex >= 0) {
                    View view = childLayout.getChildAt(selectedChildIndex);

                    // A PointItem is moved to the graph coordinates under pointer index 0. A
                    // TraceItem slides along its series' line vertices, with the series found by
                    // matching the item's colour through colorIndex; an unknown colour gives -1
                    // and the item stays put.
                    if (view instanceof PointItem) {
                        PointItem pi = (PointItem) view;
                        // Move the point along the x-axis or along the trace
                        double pX = pixelToX(event.getX(0));
                        double pY = pixelToY(event.getY(0));
                        pi.moveTo(pX, pY);

                    } else if (view instanceof TraceItem) {
                        TraceItem ti = (TraceItem) view;
                        int index = colorIndex(ti.getColor());

                        if (index >= 0) {
                            ti.moveAlongLines(index, lineVertices[index],
                                lineVertexCounts[index], event.getX(0), event.getY(0));
                        }
                    }
                }

                // Check if the primary or secondary pointer is being dragged
                else if (secondaryPointerId >= 0) {
                    // Update the pointer locations
                    for (int i = 0; i < event.getPointerCount(); i++) {
                        // Positions are matched by pointer id, because after a handover the
                        // primary finger need not be at index 0.
                        if (event.getPointerId(i) == primaryPointerId) {
                            touchX = event.getX(i);
                            touchY = event.getY(i);
                        } else if (event.getPointerId(i) == secondaryPointerId) {
                            secondTouchX = event.getX(i);
                            secondTouchY = event.getY(i);
                        }
                    }
                    
                    // Determine the scale factor for pinch zoom
                    double scaleX;
                    double scaleY;
                    if (SettingsActivity.isAdvancedPinchZoom()) {
                        scaleX = Math.abs(touchX - secondTouchX);
                        scaleY = Math.abs(touchY - secondTouchY);
                        if (scaleX < minTouchDistance) scaleX = minTouchDistance;
                        if (scaleY < minTouchDistance) scaleY = minTouchDistance;
                    } else {
                        scaleX = distance(touchX, touchY,
                            secondTouchX, secondTouchY);
                        scaleY = scaleX;
                    }

                    // A zero spread means both fingers sit on one pixel, and scaling is skipped to
                    // avoid dividing by zero; with advanced pinch, the floor keeps the spread
                    // above zero.
                    if (scaleX != 0) {
                        // New units per pixel equal the starting units per pixel divided by the
                        // current spread. With pinchScaleX 4 and a spread of 400 px, the scale is
                        // 0.01, and on a 1000 px view newXRange is 10, half the old 20, centred on
                        // the old centre.
                        scaleX = pinchScaleX / scaleX;
                        scaleY = pinchScaleY / scaleY;

                        double newXRange = scaleX * getWidth();
                        double newYRange = scaleY * getHeight();

                        // Update xMin and xRange
                        if (xLogScale) {
                            // On a log axis newXRange is a count of decades. Both log edges move
                            // inward by half the difference, and the result is applied only under
                            // ten decades and when the range checks below pass.
                            double logMin = Math.log10(xMin);
                            double logMax = Math.log10(xMin + xRange);
                            double scaleXDelta = (logMax - logMin - newXRange) / 2.0;
                            logMin += scaleXDelta;
                            logMax -= scaleXDelta;

                            // Only apply the zoom if the range stays within ten decades
                            if (logMax - logMin < 10.0) {
                                double newXMin = Math.pow(10.0, logMin);
                                double newXMax = Math.pow(10.0, logMax);

                                // Update only if both the min and max are valid
                                if (newXMax - newXMin < 1e16 && newXMax - newXMin > 5e-15 &&
                                    newXRange >= Math.abs(xMin * 1e-9)) {
                                    xMin = newXMin;
                                    xRange = newXMax - newXMin;
                                }
                            }
                        } else {
                            // A linear axis is resized around its centre, but only while the new
                            // range is above 5e-15, below 1e16 and at least 1e-9 of |xMin|;
                            // otherwise this move leaves x unchanged.
                            if (newXRange < 1e16 && newXRange > 5e-15 && 
                                newXRange >= Math.abs(xMin * 1e-9)) {
                                xMin += (xRange - newXRange) / 2.0;
                                xRange = newXRange;
                            }
                        }

                        // Update yMax and yRange
                        if (yLogScale) {
                            double logMax = Math.log10(yMax);
                            double logMin = Math.log10(yMax - yRange);
                            double scaleYDelta = (logMax - logMin - newYRange) / 2.0;
                            logMax -= scaleYDelta;
                            logMin += scaleYDelta;

                            // Only apply the zoom if the range stays within ten decades
                            if (logMax - logMin < 10.0) {
                                double newYMax = Math.pow(10.0, logMax);
                                double newYMin = Math.pow(10.0, logMin);

                                // Update only if both the min and max are valid
                                if (newYMax - newYMin < 1e16 && newYMax - newYMin > 5e-15 &&
                                    newYRange >= Math.abs(yMax * 1e-9)) {
                                    yMax = newYMax;
                                    yRange = newYMax - newYMin;
                                }
                            }
                        } else {
                            if (newYRange < 1e16 && newYRange > 5e-15 &&
                                newYRange >= Math.abs(yMax * 1e-9)) { 
                                // yMax drops by half the shrink so the centre stays put: yMax 5
                                // with yRange 10 and newYRange 6 gives yMax 3, a window from 3
                                // down to -3.
                                yMax -= (yRange - newYRange) / 2.0;
                                yRange = newYRange;
                            }
                        }
                    }

                    refreshChildren();

                } else if (event.getPointerCount() == 1) {
                    // Single-pointer pan: each axis shifts by the pointer's movement since the
                    // previous event.
                    double dragX = event.getX(0);
                    double dragY = event.getY(0);

                    // Update xMin
                    if (xLogScale) {
                        // Both touch positions are mapped to log10 values and both edges shift by
                        // their difference, which keeps the decade under the finger fixed.
                        // Example: logs 0 to 2 on a 1000 px wide view, with the finger moving from
                        // 500 to 400, shift both edges by 0.2. The window becomes about 1.58 to
                        // 158.
                        double minLog = Math.log10(xMin);
                        double maxLog = Math.log10(xMin + xRange);

                        double newMinLog = minLog + (maxLog - minLog) / getWidth() * touchX;
                        double oldMinLog = minLog + (maxLog - minLog) / getWidth() * dragX;

                        minLog += newMinLog - oldMinLog;
                        maxLog += newMinLog - oldMinLog;

                        double newXMin = Math.pow(10.0, minLog);
                        double newXMax = Math.pow(10.0, maxLog);

                        if (newXMax - newXMin < 1e16 && newXMax - newXMin > 5e-15 &&
                            newXMax - newXMin >= Math.abs(xMin * 1e-9)) {
                            xMin = newXMin;
                            xRange = newXMax - newXMin;
                        }
                    }
                    else if (xRange >= Math.abs(xMin * 1e-9)) {
                        // Linear pan moves xMin by the pixels moved times units per pixel. On a
                        // 1001 px view xRange 10 gives 0.01 per pixel, so dragging 50 px right
                        // lowers xMin by 0.5. It applies only while xRange is at least 1e-9 of
                        // |xMin|.
                        double diffX = xRange / (getWidth() - 1);
                        xMin += diffX * (touchX - dragX);
                    }

                    // Update yMax
                    if (yLogScale) {
                        // The y version of the log pan. minLog - maxLog is negative here, so a
                        // finger moving down raises both log edges and the window moves up, as it
                        // does on a linear axis.
                        double maxLog = Math.log10(yMax);
                        double minLog = Math.log10(yMax - yRange);

                        double newMaxLog = maxLog - (minLog - maxLog) / getHeight() * touchY;
                        double oldMaxLog = maxLog - (minLog - maxLog) / getHeight() * dragY;

                        maxLog -= newMaxLog - oldMaxLog;
                        minLog -= newMaxLog - oldMaxLog;

                        double newYMax = Math.pow(10.0, maxLog);
                        double newYMin = Math.pow(10.0, minLog);

                        if (newYMax - newYMin < 1e16 && newYMax - newYMin > 5e-15 &&
                            newYMax - newYMin >= Math.abs(yMax * 1e-9)) {
                            yMax = newYMax;
                            yRange = newYMax - newYMin;
                        }
                    }
                    // Move vertical
                    else if (yRange >= Math.abs(yMax * 1e-9)) {
                        // Linear y pan: a finger moving down raises yMax by the pixel change times
                        // yRange / (height - 1).
                        double diffY = yRange / (getHeight() - 1);
                        yMax -= diffY * (touchY - dragY);
                    }

                    // The new position becomes the reference for the next move event, so each
                    // event applies only its own change.
                    touchX = dragX;
                    touchY = dragY;

                    refreshChildren();
                }

                // The edit texts are updated and a frame queued after every move, including item
                // drags that leave the window unchanged.
                updateEditTexts();

                invalidate();

                handled = true;
                break;

            // If the primary finger lifts during a pinch, the second finger becomes primary and
            // its last position becomes the pan reference, so the remaining finger goes on panning
            // without a jump. Lifting the second finger just ends the pinch, and other pointers
            // are ignored.
            case MotionEvent.ACTION_POINTER_UP: {
                // Promote the secondary pointer if the primary one went up
                int pointerId = event.getPointerId(action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                if (pointerId == primaryPointerId) {
                    primaryPointerId = secondaryPointerId;
                    touchX = secondTouchX;
                    touchY = secondTouchY;
                    secondaryPointerId = -1;
                } else if (pointerId == secondaryPointerId) {
                    secondaryPointerId = -1;
                }

                handled = true;
                break;
            }
            
            default:
                break;
        }

        return handled;
    }

    /**
     * Lazily obtains a pooled VelocityTracker. releaseVelocityTracker recycles it on up or cancel,
     * so each gesture measures velocity from a fresh tracker.
     */
    private void ensureVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    /**
     * Returns the tracker to the pool and clears the field so that ensureVelocityTracker obtains a
     * new one next time.
     */
    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Straight-line distance between two points; callers pass pixel coordinates.
     */
    private static double distance(double x0, double y0, double x1, double y1) {
        return Math.sqrt(Math.pow(x1 - x0, 2.0) + Math.pow(y1 - y0, 2.0));
    }

    /**
     * The framework calls this while drawing. During a fling, the scroller's change since the last
     * step becomes a window shift: on a 1000 px view with xRange 10, a 100 px step moves xMin by
     * 1. Log axes are not moved by flings, and postInvalidate keeps frames coming until the
     * scroller finishes.
     */
    @Override
    public void computeScroll() {
        // The scroller isn't finished, meaning a fling is active
        if (scroller.computeScrollOffset()) {
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();
            double deltaX;
            double deltaY;

            // Update xMin
            if (!xLogScale && xRange >= Math.abs(xMin * 1e-9)) {
                deltaX = x - flingLastX;
                xMin += deltaX / getWidth() * xRange;
            }

            // Update yMax
            if (!yLogScale && yRange >= Math.abs(yMax * 1e-9)) {
                deltaY = y - flingLastY;
                yMax -= deltaY / getHeight() * yRange;
            }

            flingLastY = y;
            flingLastX = x;

            flinging = true;

            // Redraw the screen
            refreshChildren();
            updateEditTexts();
            postInvalidate();

        } else {
            // When the fling ends, flinging is cleared so that the single redraw with child
            // updates is requested only once.
            if (flinging) {
                flinging = false;

                // Redraw the screen
                requestRedraw();
            }
        }
    }
    
    /**
     * Each frame refreshes the cached size and scales, applies a pending viewport reset and child
     * updates, and lets the engine reset its sampling for the window. It then rebuilds traces and
     * draws areas, the grid or polar axes, the curves, overlays and items. In mode 4 it finally
     * starts or notifies the render thread. Scales must be computed before any coordinate
     * conversion below.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Get dimensions around the graph view
        viewWidth = getWidth();
        viewHeight = getHeight();

        // Compute pixel scales for points
        computeScales();

        // A reset requested by loadSettings, when no window was stored, runs here while the view
        // is being drawn.
        if (viewportResetPending) {
            resetViewport();
        }
        if (childrenNeedUpdate) {
            updateChildren();
        }
        
        // RedrawTask is posted rather than run here, so it executes on the view's thread after
        // this frame finishes.
        if (pendingRedraw) {
            pendingRedraw = false;
            post(new RedrawTask(this));
        }

        // Reset buffer points
        switch (graphMode) {

            // Reset the buffers for cartesian functions
            case 1:
                // Cartesian mode marks the span tables dirty every frame, so the first series with
                // an inequality clears them before adding its spans.
                bufferDirty = true;
                CalcEngIface.resetCartesianPoints(xMin, xRange, getWidth(),
                    yMax, yRange, getHeight(), xLogScale, yLogScale);
                break;

            // Reset the buffers for cartesian inequalities
            case 4:
                CalcEngIface.resetCartesianAllBounds(xMin, xRange, getWidth(),
                    yMax, yRange, getHeight());
                break;
                
            // Reset the buffers for regression graphs
            case 5:
                CalcEngIface.resetRegressionPoints(xMin, xRange, getWidth(),
                    xLogScale);
                break;

            default:
                break;
        }

        // Compute the traces; inequality traces only when the window changed
        if (graphMode != 4) {
            // In mode 4 the traces are rebuilt only when the window or the view size has changed.
            // Frames drawn in between keep whatever lines the render thread has refined since;
            // other modes rebuild every frame.
            for (int i = 0; i < equationCount; i++) {
                drawTrace(canvas, i);
            }
        } else if (cachedXMin != xMin || cachedXRange != xRange
            || cachedYMax != yMax || cachedYRange != yRange
            || cachedWidth != viewWidth || cachedHeight != viewHeight) {

            for (int i = 0; i < equationCount; i++) {
                drawTrace(canvas, i);
            }

            cachedXMin = xMin;
            cachedXRange = xRange;
            cachedYMax = yMax;
            cachedYRange = yRange;
            cachedWidth = viewWidth;
            cachedHeight = viewHeight;
        }

        // Only draw areas for cartesian graphs and inequalities
        if ((graphMode == 1 && !bufferDirty) ||
            (hasInequalities && graphMode == 4)) {
            // In Cartesian mode areas are drawn only if some series had an inequality this frame,
            // because only prepareInequalityBuffers clears the bufferDirty flag set above. In mode
            // 4 they are drawn only if a series is an inequality.
            drawAreas(canvas);
        }

        // Draw axes in the polar graphing mode
        if (graphMode == 3) {
            // Polar mode draws circles and diagonal axes in drawAxes instead of the rectangular
            // grid, and has no x or y labels.
            drawAxes(canvas);
        } else {
            // Draw the grid lines for the other graphing modes
            drawGrid(canvas);

            // Draw labels for the axes
            drawXLabels(canvas);
            // Labels must come after drawGrid, which fills the pixel and value lists they read.
            drawYLabels(canvas);
        }

        // Draw equations
        paint.setStrokeWidth(strokeWidth);
        // Curves are drawn at the chosen stroke width without antialiasing. The paint is then
        // reset to antialiased hairlines for the label passes that follow.
        paint.setAntiAlias(false);
        for (int i = 0; i < equationCount; i++) {
            drawEquation(canvas, i);
        }
        paint.setAntiAlias(true);
        paint.setStrokeWidth(0.0f);

        // Draw overlay points and labels
        if (graphMode == 5) {
            drawOverlayPoints(canvas);
        }
        // Point-series labels and then item pins are drawn last so they sit on top of the curves.
        drawTraceLabels(canvas);

        // Draw labeled children
        drawLabeledChildren(canvas);

        // All graphing operations are now complete
        needsRecompute = false;
        
        // Render any inequalities on a background thread
        if (graphMode == 4) {
            // An existing render thread is told a frame was drawn. A new one starts only when no
            // touch or fling is active and no series has accepted lines beyond mode 0.
            if (renderThread != null) {
                renderThread.notifyDrawn();
            } else {

                // Start the background rendering thread
                if (!touching && scroller.isFinished()) {
                    boolean start = true;

                    // Start only if no equation has been refined yet
                    for (int i : lastDrawn) {
                        if (i != 0) {
                            start = false;
                            break;
                        }
                    }

                    if (start) {
                        renderThread = new GraphRenderThread(this);
                        renderThread.start();
                    }
                }
            }
        }
    }

    /** Computes the lines of an equation of the given view. */
    static void updateLinesFor(GraphView view, int series, int mode) {
        // Static entry point that forwards a series and a refine mode to updateLines; drawTrace
        // itself calls updateLines with mode 0 in mode 4.
        view.updateLines(series, mode);
    }
    
    /**
     * For an inequality series, fetches area fill lines into lineSegments first; for every series,
     * it then fetches the curve lines into lineVertices. lastDrawn records the mode of the last
     * accepted curve fetch, which getLastDrawn and the render-thread start check read.
     */
    private void updateLines(int series, int mode) {
        
        // Compute the area lines if this equation is an inequality
        // The render thread runs this while onDraw reads the lines, so the engine writes its count
        // into a copy, and each new array is in place before its count.
        if (areaFlags[series]) {
            // Only counts[series] is read back from the clone; the other entries are whatever the
            // shared array held.
            int[] counts = lineSegmentCounts.clone();
            float[] lines = CalcEngIface.getCartesianAllLines(series, mode, false, lineSegments[series], counts);

            // A negative count keeps the previous lines
            if (counts[series] < 0) {
                // Mode 0 is the first pass, so a failure there clears the lines. A failure at a
                // later mode keeps the earlier lines on screen.
                if (mode == 0) {
                    lineSegmentCounts[series] = 0;
                }

                // A failed area fetch returns before the curve lines are fetched, so lastDrawn
                // keeps its previous mode.
                return;
            }
            lineSegments[series] = lines;
            lineSegmentCounts[series] = counts[series];
        }    
        
        // The curve fetch follows the same pattern: the engine may return a new array, and it and
        // its count are stored only for a non-negative count.
        int[] counts = lineVertexCounts.clone();
        float[] lines = CalcEngIface.getCartesianAllLines(series, mode, true, lineVertices[series], counts);

        // A negative count keeps the previous lines
        if (counts[series] < 0) {
            if (mode == 0) {
                lineVertexCounts[series] = 0;
            }
        } else {
            lineVertices[series] = lines;
            lineVertexCounts[series] = counts[series];
            // Recorded only on success, so a later refine mode that fails leaves lastDrawn at the
            // last mode that produced lines.
            lastDrawn[series] = mode;
        }
    }
    
    /**
     * Fetches the series' trace for the current mode and converts it into pixel segments, isolated
     * points and, when the engine reports an inequality, fill spans. Results go to lineVertices,
     * pointVertices and lineSegments with their counts. Mode 4 hands the work to updateLines
     * instead.
     */
    private void drawTrace(Canvas canvas, int i) {
        int w = getWidth();
        int h = getHeight();

        // Get a new graph trace for the current graph mode
        switch (graphMode) {

            case 2: // Parametric
                // Parametric and polar modes clear the inequality count and fetch new samples only
                // while needsRecompute is set; otherwise the stored samples are drawn again with
                // the current scales.
                inequalityCounts[i] = 0;
                if (needsRecompute) {
                    traces[i] = CalcEngIface.getParametricTrace(i, tMin, tMax, tStep, traces[i], traceLengths);
                }
                break;
                
            case 3: // Polar
                inequalityCounts[i] = 0;
                if (needsRecompute) {
                    traces[i] = CalcEngIface.getPolarTrace(i, tMin, tMax, tStep, traces[i], traceLengths);
                }
                break;

            case 4: // Inequalities are computed as lines only
                updateLines(i, 0);
                return;

            case 5: // Regression
                // Recompute only in the first graph buffer
                if (i > 0) {
                    // Only series 0 holds the regression curve; every other series is emptied and
                    // draws nothing.
                    traceLengths[i] = 0;
                    break;
                }
                traces[i] = CalcEngIface.getRegressionTrace(traces[i], traceLengths);
                break;

            default:
                // The default covers Cartesian and any unlisted mode. The returned arrays replace
                // the stored ones, and their lengths come back through the count arrays passed in.
                traces[i] = CalcEngIface.getCartesianTrace(i, traces[i], traceLengths);
                inequalityValues[i] = CalcEngIface.getCartesianInequality(i, inequalityValues[i], inequalityCounts);
                break;
        }

        double[] trace = traces[i];
        int count = traceLengths[i];

        // Nothing to draw
        if (count == 0 && (graphMode != 1 || inequalityCounts[i] == 0)) {
            // Returns with empty line and point counts unless there are samples or, in Cartesian
            // mode, an inequality to fill.
            lineVertexCounts[i] = 0;
            pointVertexCounts[i] = 0;
            return;
        }

        // Index of next available array slot
        int lineIndex = 0;

        // Previous point in pixels
        float lastX = Float.NaN;
        float lastY = Float.NaN;

        // Create vertex line arrays. These are reused if available
        if (lineVertices[i].length < ((count - 1) * 4)) {
            // count/2 samples give at most count/2 - 1 segments of four floats, which (count - 1)
            // × 4 always covers. Example: count 6 (three samples) needs at most 8 floats and gets
            // room for 20. A long enough array from an earlier frame is reused.
            lineVertices[i] = new float[(count - 1) * 4];
        }

        float[] lines = lineVertices[i];
        // The point buffer is reused; the loop may replace it with a doubled copy, which is stored
        // back at the end.
        float[] points = pointVertices[i];
        int pointIndex = 0;
        
        // Check if there is an inequality to graph
        boolean drawInequality = inequalityCounts[i] > 0;
        int inequalityIndex = 0;
        int inequalityLocation = 0;
        // While the state is FIRST_EQ, each point sets the span on its row or column afresh.
        InequalityState inequalityState = InequalityState.FIRST_EQ;
        int nextInequalityX;

        if (drawInequality) {
            // Reset the inequality buffers
            prepareInequalityBuffers();
            
            // Add the leading full-range groups
            for (inequalityIndex = 0; inequalityIndex * 3 < inequalityValues[i].length; inequalityIndex++) {
                // Leading groups coded 2 or 5 fill whole rows or columns between their two values,
                // and are applied before the trace is walked. The loop stops at the first group
                // with another code and leaves its index and code in place.
                inequalityLocation = (int) (inequalityValues[i][inequalityIndex * 3 + 2] + 0.5);
                if (inequalityLocation != 5 && inequalityLocation != 2) {
                    break;
                }

                inequalityState = addInequalityPoint(i, (float) inequalityValues[i][inequalityIndex * 3],
                    (float) inequalityValues[i][inequalityIndex * 3 + 1], inequalityLocation,
                    inequalityState);
            }

            // Without a trace, scan by rows or columns from the last group
            if (count == 0) {
                // With no samples at all, the fill direction follows the last group read: rows
                // after code 2, and columns otherwise, including when the values array is empty.
                if (inequalityLocation == 2) {
                    inequalityScanRows[i] = 0;
                } else {
                    inequalityScanRows[i] = 1;
                }
            }

            // Find where the next inequality group starts
            if (inequalityIndex * 3 < inequalityValues[i].length) {
                // If a group remains, its rounded middle value is the trace index where the walk
                // moves to the following group, and its code chooses the scan direction: codes 0
                // and 1 fill rows, any other code fills columns.
                nextInequalityX = (int) (inequalityValues[i][inequalityIndex * 3 + 1] + 0.5);

                // Determine if scanning vertically or horizontally
                switch (inequalityLocation) {
                    case 0:
                    case 1:
                        inequalityScanRows[i] = 0;
                        break;
                        
                    default:
                        inequalityScanRows[i] = 1;
                        break;
                }
            } else {
                // With no group left, code 6 matches no case in addInequalityPoint, so no further
                // spans are added, and the boundary is set to count, which the walk never passes.
                inequalityLocation = 6;
                nextInequalityX = count;
            }
        } else {
            nextInequalityX = count;
        }

        // Previous point in graph values
        float lastValidX = Float.NaN;
        // lastValidX and lastValidY hold the previous sample in graph units, and lastX and lastY
        // hold it in pixels. NaN means there is no usable previous sample; the checks below test
        // for NaN by comparing a value with itself.
        float lastValidY = Float.NaN;

        // Set when the previous point has no valid predecessor
        boolean lineMode = false;

        // Steps two doubles per sample. A sample joins the previous one with a segment when both
        // are finite, and is clipped to a view edge when one coordinate is infinite. A valid
        // sample whose predecessor was not valid is held in lineMode as a possible isolated point.
        int j = 0;
        while (j < count) {
            int next = j + 1;
            float validX = (float) trace[j];
            float validY = (float) trace[next];
            float pixX = xToPixel(validX);
            float pixY = yToPixel(validY);

            // Move to the next inequality group
            if (nextInequalityX < next) {
                // Crossing the boundary loads the next group's index and code. The state becomes
                // UNKNOWN_SECOND_STATE, so addInequalityPoint probes the engine once to decide how
                // spans continue in the new group.
                inequalityIndex++;
                nextInequalityX = (int) (inequalityValues[i][inequalityIndex * 3 + 1] + 0.5);
                inequalityLocation = (int) (inequalityValues[i][inequalityIndex * 3 + 2] + 0.5);
                inequalityState = InequalityState.UNKNOWN_SECOND_STATE;
            }

            // Compile line array, connecting points that are within bounds
            if (validX == validX && validY == validY) {
                if (lastValidX == lastValidX && lastValidY == lastValidY) {
                    if (validX != Float.NEGATIVE_INFINITY && validX != Float.POSITIVE_INFINITY) {
                        if (validY != Float.NEGATIVE_INFINITY && validY != Float.POSITIVE_INFINITY) {
                            if (lastValidX != Float.NEGATIVE_INFINITY && lastValidX != Float.POSITIVE_INFINITY) {
                                if (lastValidY != Float.NEGATIVE_INFINITY && lastValidY != Float.POSITIVE_INFINITY) {

                                    // Populate line buffer
                                    lines[lineIndex++] = lastX;
                                    lines[lineIndex++] = lastY;
                                    lines[lineIndex++] = pixX;
                                    lines[lineIndex++] = pixY;

                                    // Add inequality point and update operator
                                    if (drawInequality) {
                                        // lineMode means the previous sample had no valid
                                        // predecessor and was never added to the spans, so it is
                                        // added now, before the current one.
                                        if (lineMode) {
                                            inequalityState = addInequalityPoint(i, lastX, lastY,
                                                inequalityLocation, inequalityState);
                                        }

                                        inequalityState = addInequalityPoint(i, pixX, pixY,
                                            inequalityLocation, inequalityState);
                                    }
                                } else {
                                    // Last Y is infinity
                                    lines[lineIndex++] = lastX;

                                    // A previous y of plus infinity starts the segment at the top
                                    // edge (pixel 0), and minus infinity at the bottom edge, h.
                                    if (lastValidY > 0)
                                        lines[lineIndex++] = 0;
                                    else
                                        lines[lineIndex++] = h;

                                    lines[lineIndex++] = pixX;
                                    lines[lineIndex++] = pixY;
                                }
                            } else {
                                // Last X is infinity
                                if (lastValidX > 0)
                                    lines[lineIndex++] = w;
                                else
                                    lines[lineIndex++] = 0;

                                lines[lineIndex++] = lastY;
                                lines[lineIndex++] = pixX;
                                lines[lineIndex++] = pixY;
                            }
                        } else {
                            // Y is infinity
                            lines[lineIndex++] = lastX;
                            lines[lineIndex++] = lastY;
                            lines[lineIndex++] = pixX;

                            // An infinite current y ends the segment at the top or bottom edge.
                            // The sample is then marked NaN so the next sample does not join from
                            // it.
                            if (validY > 0)
                                lines[lineIndex++] = 0;
                            else
                                lines[lineIndex++] = h;

                            validY = Float.NaN;
                        }
                    } else {
                        // X is infinity
                        lines[lineIndex++] = lastX;
                        lines[lineIndex++] = lastY;

                        // An infinite current x ends the segment at the right edge for plus
                        // infinity or the left edge for minus infinity, and is likewise marked
                        // NaN.
                        if (validX > 0) {
                            lines[lineIndex++] = w;
                        } else {
                            lines[lineIndex++] = 0;
                        }

                        lines[lineIndex++] = pixY;
                        validX = Float.NaN;
                    }

                    // After any drawn segment, including one clipped to an edge, no point is
                    // pending. A valid sample after a gap sets lineMode so it can become an
                    // isolated point.
                    lineMode = false;
                } else {
                    lineMode = true;
                }
            } else if (lineMode) {
                // Enlarge storage array
                if (pointIndex + 2 >= points.length) {
                    // Doubles the point buffer, copying the old contents, whenever the next pair
                    // might not fit.
                    float[] newPoints = new float[points.length * 2];
                    for (int k = 0; k < points.length; k++) {
                        newPoints[k] = points[k];
                    }

                    points = newPoints;
                }

                if (drawInequality) {
                    inequalityState = addInequalityPoint(i, pixX, pixY,
                        inequalityLocation, inequalityState);
                }

                points[pointIndex++] = pixX;
                points[pointIndex++] = pixY;

                lineMode = false;
            }

            // store last point
            lastValidX = validX;
            lastY = pixY;
            lastValidY = validY;
            j = next + 1;
            lastX = pixX;
        }

        // Add any point left behind by the line loop
        if (lineMode) {
            // Position point in array
            if (pointIndex + 2 >= points.length) {
                float[] newPoints = new float[points.length * 2];
                for (int k = 0; k < points.length; k++) {
                    newPoints[k] = points[k];
                }
                
                points = newPoints;
            }
            
            // A final valid sample that never got a successor is kept as a single point at its
            // pixel position.
            points[pointIndex++] = lastX;
            points[pointIndex++] = lastY;

            // Add inequality point
            if (drawInequality) {
                addInequalityPoint(i, lastX, lastY,
                    inequalityLocation, inequalityState);
            }
        }

        // Add the last horizontal or vertical lines
        if (drawInequality) {
            // Emits every span still set in the table as a fill line, along rows or columns as
            // chosen above.
            fillInequalityEdges(i);
        }

        // Counts are stored after the arrays are filled, and the point array is stored back
        // because growth may have replaced it.
        lineVertexCounts[i] = lineIndex;

        pointVertices[i] = points;
        pointVertexCounts[i] = pointIndex;
    }
    
    private void prepareInequalityBuffers() {
        // Two floats per pixel of the larger view dimension, so one table serves either a row scan
        // or a column scan; a 480 by 800 view needs 1600 floats. Only series 0's length is
        // checked, buffers only grow, and growth forces a full reset.
        int size = (getWidth() <= getHeight()) ? getHeight() : getWidth();
        size = size * 2;

        // Create the inequality buffers or recreate them if resized
        if (size > inequalityBuffers[0].length) {
            for (int i = 0; i < equationCount; i++) {
                inequalityBuffers[i] = new float[size];
            }
            
            bufferDirty = true;
        }

        // Reset the values if dirty
        if (bufferDirty) {
            // Every series' spans are set to NaN (not set) and its fill lines are cleared, so
            // spans from an earlier window do not carry into this one.
            for (int i = 0; i < equationCount; i++) {
                for (int j = 0; j < size; j++) {
                    inequalityBuffers[i][j] = Float.NaN;
                }

                lineSegmentCounts[i] = 0;
            }
            
            bufferDirty = false;
        }
    }

    /**
     * Adds one pixel point to a series' span table and returns the state, which the caller passes
     * back in for the next point. In UNKNOWN_SECOND_STATE the engine is probed once just beside
     * the point. The answer chooses OR_EQ, which reopens the span's outer end to the view edge, or
     * AND_EQ, which moves its inner end to this point. That choice is reused until a new group
     * resets the state.
     */
    private InequalityState addInequalityPoint(int series, float x, float y,
        int location, InequalityState state) {
        int row = 0;
        
        switch (location) {
            
            case 0: // Row filled right of the point
                // The row is the pixel y rounded to the nearest integer; points whose row falls
                // outside the table are dropped.
                row = (int) (y + 0.5f);
                if (row * 2 >= 0 && row * 2 < inequalityBuffers[series].length) {
                    
                    // Add first point to array
                    if (state == InequalityState.FIRST_EQ) {
                        // In the first group the span on this row runs from the point to the right
                        // edge.
                        inequalityBuffers[series][row * 2] = x;
                        inequalityBuffers[series][row * 2 + 1] = Float.POSITIVE_INFINITY;
                    }

                    // Check to see if this point starts a new span
                    else if ((inequalityBuffers[series][row * 2] > x ||
                        inequalityBuffers[series][row * 2 + 1] < x) &&
                        inequalityBuffers[series][row * 2] < x) {

                        addHorizontalLine(series, inequalityBuffers[series][row * 2],
                            inequalityBuffers[series][row * 2 + 1], row);
                        inequalityBuffers[series][row * 2] = x;
                        inequalityBuffers[series][row * 2 + 1] = Float.POSITIVE_INFINITY;
                    }

                    // Check to see if the adjacent point is on the inequality
                    else {

                        // Check to see if the inequality is on or off
                        if (state == InequalityState.UNKNOWN_SECOND_STATE) {
                            // The probe lies 0.01% of |x| to the left of the point, on the side
                            // away from the fill. At x = 0 that offset is zero, so the point
                            // itself is tested.
                            if (CalcEngIface.testCartesianInequalityPoint(series,
                                x - Math.abs(x * 0.0001), y)) {
                                state = InequalityState.OR_EQ;
                            } else {
                                state = InequalityState.AND_EQ;
                            }
                        }

                        if (state == InequalityState.AND_EQ) {
                            inequalityBuffers[series][row * 2] = x;
                        } else {
                            inequalityBuffers[series][row * 2 + 1] =
                                Float.POSITIVE_INFINITY;
                        }
                    }
                }

                break;

            case 1: // Row filled left of the point
                row = (int) (y + 0.5f);
                if (row * 2 >= 0 && row * 2 + 1 < inequalityBuffers[series].length) {
                    
                    // Store the point as the end if first one
                    if (state == InequalityState.FIRST_EQ) {
                        // Mirror of code 0: the span runs from the left edge to the point.
                        inequalityBuffers[series][row * 2] = Float.NEGATIVE_INFINITY;
                        inequalityBuffers[series][row * 2 + 1] = x;
                    }

                    // Check if this point starts a new span
                    else if ((inequalityBuffers[series][row * 2] > x ||
                        inequalityBuffers[series][row * 2 + 1] < x) &&
                        inequalityBuffers[series][row * 2 + 1] > x) {
                        
                        addHorizontalLine(series, inequalityBuffers[series][row * 2],
                            inequalityBuffers[series][row * 2 + 1], row);
                        inequalityBuffers[series][row * 2] = Float.NEGATIVE_INFINITY;
                        inequalityBuffers[series][row * 2 + 1] = x;
                    }

                    // Check to see if the adjacent point is on the inequality
                    else {
                        if (state == InequalityState.UNKNOWN_SECOND_STATE) {
                            // Code 1 fills left of the point, so its probe lies just to the right.
                            if (CalcEngIface.testCartesianInequalityPoint(series,
                                x + Math.abs(x * 0.0001), y)) {
                                state = InequalityState.OR_EQ;
                            } else {
                                state = InequalityState.AND_EQ;
                            }
                        }

                        if (state == InequalityState.AND_EQ) {
                            inequalityBuffers[series][row * 2 + 1] = x;
                        } else {
                            inequalityBuffers[series][row * 2] = Float.NEGATIVE_INFINITY;
                        }
                    }
                }

                break;

            case 2: // Full rows between two y values
                // x and y hold two graph y values here. The rows between their pixel positions,
                // inclusive and clamped to the view, are filled edge to edge: values on rows 100
                // and 120 fill rows 100 through 120.
                int startRow = Math.round(yToPixel(x));
                int endRow = Math.round(yToPixel(y)) + 1;

                // Ignore rows below 0 or above screen height
                startRow = (startRow < 0) ? 0 : startRow;
                endRow = (endRow > viewHeight) ? viewHeight : endRow;
                
                // Fill rows between rows given
                for (int i = startRow * 2; i < endRow * 2; ) {
                    inequalityBuffers[series][i++] = Float.NEGATIVE_INFINITY;
                    inequalityBuffers[series][i++] = Float.POSITIVE_INFINITY;
                }

                break;
                
            case 3: // Column filled above the point
                // The column is the pixel x rounded; in the first group its span runs from the top
                // edge down to the point, since pixel y grows downward.
                int col = (int) (0.5f + x);
                if (col * 2 >= 0 && col * 2 < inequalityBuffers[series].length) {

                    // Store the point as the end if first one
                    if (state == InequalityState.FIRST_EQ) {
                        inequalityBuffers[series][col * 2] = Float.NEGATIVE_INFINITY;
                        inequalityBuffers[series][col * 2 + 1] = y;
                    }

                    // Check if this point starts a new span
                    else if ((inequalityBuffers[series][col * 2] > y ||
                        inequalityBuffers[series][col * 2 + 1] < y) &&
                        inequalityBuffers[series][col * 2 + 1] > y) {

                        addVerticalLine(series, inequalityBuffers[series][col * 2],
                            inequalityBuffers[series][col * 2 + 1], col);
                        inequalityBuffers[series][col * 2] = Float.NEGATIVE_INFINITY;
                        inequalityBuffers[series][col * 2 + 1] = y;
                    }

                    // Check to see if this new one is on the inequality
                    else {
                        if (state == InequalityState.UNKNOWN_SECOND_STATE) {
                            // Code 3 probes just below the point (pixel y grows downward), 0.01%
                            // of |y| away, on the side opposite its fill as codes 0 and 1 do.
                            if (CalcEngIface.testCartesianInequalityPoint(series, x, y + Math.abs(y * 0.0001))) {
                                state = InequalityState.OR_EQ;
                            } else {
                                state = InequalityState.AND_EQ;
                            }
                        }

                        if (state == InequalityState.AND_EQ) {
                            inequalityBuffers[series][col * 2 + 1] = y;
                        } else {
                            inequalityBuffers[series][col * 2] = Float.NEGATIVE_INFINITY;
                        }
                    }
                }
                
                break;

            case 4: // Column filled below the point
                // Mirror of code 3: the span runs from the point down to the bottom edge.
                col = (int) (0.5f + x);
                if (col * 2 >= 0 && col * 2 < inequalityBuffers[series].length) {

                    // Store first point
                    if (state == InequalityState.FIRST_EQ) {
                        inequalityBuffers[series][col * 2] = y;
                        inequalityBuffers[series][col * 2 + 1] = Float.POSITIVE_INFINITY;
                    }

                    // Check to see if this new point starts a new span
                    else if ((inequalityBuffers[series][col * 2] > y ||
                        inequalityBuffers[series][col * 2 + 1] < y) &&
                        inequalityBuffers[series][col * 2] < y) {

                        addVerticalLine(series, inequalityBuffers[series][col * 2],
                            inequalityBuffers[series][col * 2 + 1], col);
                        inequalityBuffers[series][col * 2] = y;
                        inequalityBuffers[series][col * 2 + 1] = Float.POSITIVE_INFINITY;
                    }

                    // Check to see if the adjacent point is on the inequality
                    else {
                        if (state == InequalityState.UNKNOWN_SECOND_STATE) {
                            // Code 4 fills below, so it probes just above the point.
                            if (CalcEngIface.testCartesianInequalityPoint(series, x, y - Math.abs(y * 0.0001))) {
                                state = InequalityState.OR_EQ;
                            } else {
                                state = InequalityState.AND_EQ;
                            }
                        }

                        if (state == InequalityState.AND_EQ) {
                            inequalityBuffers[series][col * 2] = y;
                        } else {
                            inequalityBuffers[series][col * 2 + 1] = Float.POSITIVE_INFINITY;
                        }
                    }
                }
                break;

            case 5: // Full columns between two x values
                // Same as code 2 but for columns: startRow and endRow hold column indices between
                // the two x values, clamped to the view width.
                startRow = Math.round(xToPixel(x));
                endRow = Math.round(xToPixel(y)) + 1;

                // Ignore columns below 0 or beyond screen width
                startRow = (startRow < 0) ? 0 : startRow;
                endRow = (endRow > viewWidth) ? viewWidth : endRow;

                // Fill columns between columns given
                for (int i = startRow * 2; i < endRow * 2; ) {
                    inequalityBuffers[series][i++] = Float.NEGATIVE_INFINITY;
                    inequalityBuffers[series][i++] = Float.POSITIVE_INFINITY;
                }
                
                break;
        }

        return state;
    }

    /**
     * Doubles a series' fill line array and copies the existing floats into it.
     */
    private void growLineBuffer(int series) {
        int size = lineSegments[series].length;
        float[] newLines = new float[size * 2];
        for (int i = 0; i < size; i++) {
            newLines[i] = lineSegments[series][i];
        }
        
        lineSegments[series] = newLines;
    }

    /**
     * Appends one fill line along a pixel row, growing the buffer first if four more floats might
     * not fit. Infinite ends snap to the view edges: the span minus infinity to 120 on row 40
     * becomes the line (0, 40) to (120, 40).
     */
    private void addHorizontalLine(int series, float x0, float x1, int row) {
        int line = lineSegmentCounts[series];

        // Resize the line buffer if needed
        if (line + 4 >= lineSegments[series].length) {
            growLineBuffer(series);
        }

        // Fill x extremities if infinite
        x0 = (x0 == Float.NEGATIVE_INFINITY) ? 0 : x0;
        x1 = (x1 == Float.POSITIVE_INFINITY) ? viewWidth : x1;

        // Add line
        lineSegments[series][line++] = x0;
        lineSegments[series][line++] = row;
        lineSegments[series][line++] = x1;
        lineSegments[series][line++] = row;
        lineSegmentCounts[series] = line;
    }

    /**
     * Column version of addHorizontalLine; infinite ends snap to 0 and viewHeight.
     */
    private void addVerticalLine(int series, float y0, float y1, int col) {
        int line = lineSegmentCounts[series];
        
        // Resize the line buffer if needed
        if (line + 4 >= lineSegments[series].length) {
            growLineBuffer(series);
        }
        
        // Fill y extremities if infinite
        y0 = (y0 == Float.NEGATIVE_INFINITY) ? 0 : y0;
        y1 = (y1 == Float.POSITIVE_INFINITY) ? viewHeight : y1;
        
        // Add line
        lineSegments[series][line++] = col;
        lineSegments[series][line++] = y0;
        lineSegments[series][line++] = col;
        lineSegments[series][line++] = y1;
        lineSegmentCounts[series] = line;
    }

    /**
     * Emits every span still set in the table: viewHeight rows for a row scan, otherwise viewWidth
     * columns. Entries left at NaN since the last reset are skipped.
     */
    private void fillInequalityEdges(int series) {
        if (inequalityScanRows[series] == 0) {
            for (int i = 0; i < viewHeight * 2; i += 2) {

                // Skip rows that were never set
                if (inequalityBuffers[series][i] == inequalityBuffers[series][i]) {
                    addHorizontalLine(series, inequalityBuffers[series][i],
                        inequalityBuffers[series][i + 1], i / 2);
                }
            }
        } else {
            for (int i = 0; i < viewWidth * 2; i += 2) {

                // Skip columns that were never set
                if (inequalityBuffers[series][i] == inequalityBuffers[series][i]) {
                    addVerticalLine(series, inequalityBuffers[series][i],
                        inequalityBuffers[series][i + 1], i / 2);
                }
            }
        }
    }

    /**
     * Clears the canvas to transparent, then draws each series' fill lines half-transparent in
     * SCREEN mode. On a white background it paints white beneath (DST_OVER), so the cleared pixels
     * are not left transparent.
     */
    private void drawAreas(Canvas canvas) {
        paint.setAntiAlias(false);
        paint.setXfermode(screenXfermode);
        
        // Clear the canvas before drawing series
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        
        for (int i = 0; i < equationCount; i++) {
            if (lineSegmentCounts[i] > 0) {
                // Keeps the series colour's RGB and sets alpha to 0x80, about half opacity.
                paint.setColor(seriesColors[i] & 0xffffff | 0x80000000);
                canvas.drawLines(lineSegments[i], 0, lineSegmentCounts[i], paint);
            }
        }

        if (backgroundColor == Color.WHITE) {
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.DST_OVER);
        }
        
        paint.setXfermode(null);
        paint.setAntiAlias(true);
    }
    
    /**
     * Picks a step for each axis from range divided by divisions, and draws vertical and then
     * horizontal lines at multiples of the step inside the window. Each line's pixel and value are
     * recorded for the label passes. A line within half a step of zero is drawn in axisColor and
     * remembered as the axis pixel, and drawing an axis stops once it has more than 50 lines.
     */
    private void drawGrid(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
    
        // Reset grid pixel & value lists
        gridXPixels.clear();
        gridXValues.clear();
        gridYPixels.clear();
        gridYValues.clear();
        
        axisXPixel = -1;
        axisYPixel = -1;
    
        // Calculate grid spacing
        double dx = xRange / xGridDivisions;
        double dy = yRange / yGridDivisions;
    
        gridStepX = gridStepper.computeStep(dx);
        gridStepY = gridStepper.computeStep(dy);
        
        // Get xMax
        double xMax = xMin + xRange;
        int gridColor;
        if (backgroundColor == Color.BLACK) {
            gridColor = Color.GRAY;
        } else {
            gridColor = Color.LTGRAY;
        }

        // Offset of the first vertical grid line from xMin
        double xOffset = xMin % gridStepX;
        // Java's remainder keeps the sign of xMin. xMin -5.3 with step 2 gives -1.3 and an offset
        // of 1.3, so the first line is at -4. xMin 3.3 gives 1.3 and an offset of 0.7, so the
        // first line is at 4. An exact multiple gives an offset of 0.
        if (xOffset < 0) {
            xOffset = -xOffset;
        } else if (xOffset > 0) {
            xOffset = gridStepX - xOffset;
        }
    
        // Draw vertical grid lines
        for (double x = xMin + xOffset; x < xMax; x += gridStepX) {
            int pixX = Math.round(xToPixel(x));
            
            // Comparing with half a step still finds the zero line when repeated additions leave x
            // slightly off zero.
            if (Math.abs(x) < (gridStepX / 2)) {
                paint.setColor(axisColor);

                axisXPixel = pixX;
            } else {
                paint.setColor(gridColor);
            }
            
            gridXPixels.add(pixX);
            gridXValues.add(x);
            canvas.drawLine(pixX, 0, pixX, h, paint);
            
            // Past 50 lines the loop stops; a LabelTask is started only if none is running and
            // AppContextHolder does not report busy.
            if (gridXPixels.size() > 50) {
                if (!labelTaskRunning && !AppContextHolder.isBusy()) {
                    new LabelTask(this, "x", xMin, xMax, gridStepX, xOffset).start();
                }
                
                break;
            }
        }
    
        // Get yMin
        double yMin = yMax - yRange;

        // Offset of the first horizontal grid line below yMax
        double yOffset = yMax % gridStepY;
        // yMax 5.3 with step 2 leaves 1.3, so the first line is at 4. yMax -5.3 leaves -1.3, which
        // becomes 0.7, so the first line is at -6.
        if (yOffset < 0) {
            yOffset += gridStepY;
        }
    
        // Draw horizontal grid lines
        for (double y = yMax - yOffset; y > yMin; y -= gridStepY) {
            int pixY = Math.round(yToPixel(y));
            if (Math.abs(y) < (gridStepY / 2)) {
                paint.setColor(axisColor);

                axisYPixel = pixY;
            } else {
                paint.setColor(gridColor);
            }
            
            gridYPixels.add(pixY);
            gridYValues.add(y);
            canvas.drawLine(0, pixY, w, pixY, paint);
            
            if (gridYPixels.size() > 50) {
                if (!labelTaskRunning && !AppContextHolder.isBusy()) {
                    new LabelTask(this, "y", yMin, yMax, gridStepY, yOffset).start();
                }
                
                break;
            }
        }
    }
    
    /**
     * Writes the value's label into labelBuffer. Magnitudes above sciMax or below sciMin use the
     * scientific pattern, so a value of 0 is formatted in scientific form whenever sciMin is
     * positive. NumberFormatter.postProcess then runs on the result.
     */
    private void formatLabel(double value) {
        labelBuffer.setLength(0);

        // Use scientific notation outside the decimal range
        double order = Math.abs(value);
        if (order > sciMax || order < sciMin) {
            scientificFormat.format(value, labelBuffer, fieldPosition);
        } else {
            decimalFormat.format(value, labelBuffer, fieldPosition);
        }

        NumberFormatter.postProcess(0, labelBuffer);
    }
    
    /**
     * Labels the horizontal grid lines, which are y values, along the y-axis column.
     */
    private void drawYLabels(Canvas canvas) {
        // The labels sit on the y axis column when it is visible: text runs rightward from an axis
        // in the left half and leftward from one in the right half. With the axis off screen they
        // go to the right edge when the window lies wholly left of zero, and to the left edge
        // otherwise.
        int x = axisXPixel;
        boolean alignLeft;

        // Compute the pixel positions for the label, aligning left or right
        // according to where on the canvas the y-axis falls
        if (x < 0) {
            if (xMin < 0) {
                x = getWidth() - 1;
                alignLeft = false;
            } else {
                x = 0;
                alignLeft = true;
            }
        } else if (x > getWidth() / 2) {
            alignLeft = false;
        } else {
            alignLeft = true;
        }

        if (alignLeft) {
            paint.setTextAlign(Paint.Align.LEFT);
        } else {
            paint.setTextAlign(Paint.Align.RIGHT);
        }

        paint.setTextSize(gridTextSize);
        
        if (backgroundColor == Color.BLACK) {
            paint.setColor(Color.WHITE);
        } else {
            paint.setColor(Color.BLACK);
        }
        
        // Label it
        for (int i = 0; i < gridYPixels.size(); i++) {
            double yDataPos = gridYValues.get(i);
            int yPix = gridYPixels.get(i);

            // Check if label position would overlap with x-axis
            if (yPix != axisYPixel) {
                formatLabel(yDataPos);
                canvas.drawText(labelBuffer, 0, labelBuffer.length(), x, yPix, paint);
            }
        }
    }       
    
    private void drawXLabels(Canvas canvas) {
        // The labels sit on the x axis row. With the axis off screen they go at the top when the
        // window lies wholly below zero, and at the bottom otherwise. When they are not above the
        // line (axis in the upper half, or at the top), the baseline moves down by gridTextSize so
        // the text sits below it.
        int y = axisYPixel;
        boolean above = true;
    
        // Check if the x-axis is off screen
        if (y < 0) {
            if (yMax < 0) {
                y = 0;
                above = false;
            } else {
                y = getHeight() - 1;
            }
        } else if (y < getHeight() / 2) {
            above = false;
        }
        
        if (!above) {
            y = (int) (y + gridTextSize);
        }

        // Labels are centered
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(gridTextSize);
        
        if (backgroundColor == Color.BLACK) {
            paint.setColor(Color.WHITE);
        } else {
            paint.setColor(Color.BLACK);
        }
        
        // Label it
        for (int i = 0; i < gridXPixels.size(); i++) {
            double xDataPos = gridXValues.get(i);
            int xPix = gridXPixels.get(i);

            // Check if label position would overlap with y-axis
            if (xPix != axisXPixel) {
                formatLabel(xDataPos);
                canvas.drawText(labelBuffer, 0, labelBuffer.length(), xPix, y, paint);
            }
        }
    }   
    
    /**
     * Draws the polar grid: circles at multiples of a step taken from the larger range, from just
     * past the closest visible distance to the origin out to the farthest corner, each with a
     * label. It then draws the x axis, the line y = x, the y axis and the line y = -x where they
     * cross the window. Pixel sizes are range / (size - 1).
     */
    private void drawAxes(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        double dx = xRange / (w - 1);
        double dy = yRange / (h - 1);
        double yAx = yMax / dy;
        double xAx = -xMin / dx;
        double yMin = yMax - yRange;
        double xMax = xMin + xRange;
    
        boolean hasOriginPoint = (xMax > 0 && xMin < 0 && yMin < 0 && yMax > 0);
        double polarDX = (xRange > yRange) ? xRange / xGridDivisions : yRange / yGridDivisions;
        polarGridStep = gridStepper.computeStep(polarDX);
    
        double maxYSq = yMax * yMax;
        double minYSq = yMin * yMin;
        double minXSq = xMin * xMin;
        double maxXSq = xMax * xMax;
        // Distances from the origin to the four window corners; the largest bounds the circles
        // drawn.
        double dist1 = Math.sqrt(maxYSq + minXSq);
        double dist2 = Math.sqrt(maxYSq + maxXSq);
        double dist3 = Math.sqrt(minYSq + maxXSq);
        double dist4 = Math.sqrt(minYSq + minXSq);
        double maxRadius = dist1;
        if (dist2 > maxRadius) maxRadius = dist2;
        if (dist3 > maxRadius) maxRadius = dist3;
        if (dist4 > maxRadius) maxRadius = dist4;
        
        // Look for the closest distance from (0,0) to the visible area
        double r0;
        // r0 is 0 when the origin is visible. When the window spans x = 0 it is the nearer
        // horizontal edge, when it spans y = 0 the nearer vertical edge, and otherwise the nearest
        // corner.
        if (hasOriginPoint) {
            r0 = 0;
        } else if (xMin < 0 && xMax > 0) {
            r0 = Math.abs(yMin);
            double other = Math.abs(yMax);
            if (!(r0 < other)) r0 = other;
        } else if (!(yMax > 0) || !(yMin < 0)) {
            r0 = dist2;
            if (!(r0 < dist1)) r0 = dist1;
            if (dist3 < r0) r0 = dist3;
            if (dist4 < r0) r0 = dist4;
        } else {
            r0 = Math.abs(xMin);
            double other = Math.abs(xMax);
            if (!(r0 < other)) r0 = other;
        }
    
        paint.setStyle(Paint.Style.STROKE);
        // Starts at the first multiple of the step beyond r0: r0 3.2 with step 1 starts at 4, an
        // exact multiple such as 3 also starts at 4, and r0 0 starts at one step.
        for (double r = r0 + (polarGridStep - r0 % polarGridStep); r <= maxRadius; r = polarGridStep + r) {
            // Draw a curve for this radius
            if (r != 0) {
                // Pixel bounding box of the circle of radius r. ConicPlotter.drawCurve receives
                // it, and its result, when not null, gives the label position.
                float xl = (float) ((-r - xMin) / dx);
                float xr = (float) ((r - xMin) / dx);
                float yt = (float) ((yMax + r) / dy);
                float yb = (float) ((-r + yMax) / dy);
                if (backgroundColor == Color.BLACK) {
                    paint.setColor(Color.GRAY);
                } else {
                    paint.setColor(Color.LTGRAY);
                }
    
                ParseResult p = ConicPlotter.drawCurve(canvas, paint, xl, xr, yt, yb, w, h);
                drawAxisLabel(canvas, r, p);
            }
        }
    
        // Draw axes
        if (backgroundColor == Color.BLACK) {
            paint.setColor(Color.WHITE);
        } else {
            paint.setColor(Color.BLACK);
        }
        // The x axis is drawn only when 0 lies between yMin and yMax.
        if (yMax >= 0 && yMax - yRange <= 0) {
            canvas.drawLine(0, (float) yAx, w, (float) yAx, paint);
        }

        // Draw the line y = x
        if (yMin < xMin && yMax > xMin) {
            // y = x enters at the left edge, at the row where y equals xMin, and leaves through
            // the top edge when yMax is below xMax, otherwise through the right edge. The next
            // branch enters through the bottom edge instead.
            float x0 = 0;
            float y0 = (float) ((yMax - xMin) / dy);
            float x1;
            float y1;
            if (yMax < xMax) {
                x1 = (float) ((yMax - xMin) / dx);
                y1 = 0;
            } else {
                x1 = w;
                y1 = (float) ((yMax - xMax) / dy);
            }
    
            canvas.drawLine(x0, y0, x1, y1, paint);
        } else if (xMin < yMin && xMax > yMin) {
            float x0 = (float) ((yMin - xMin) / dx);
            float y0 = h;
            float x1;
            float y1;
            if (yMax < xMax) {
                x1 = (float) ((yMax - xMin) / dx);
                y1 = 0;
            } else {
                x1 = w;
                y1 = (float) ((yMax - xMax) / dy);
            }
            
            canvas.drawLine(x0, y0, x1, y1, paint);
        }
    
        if (xMin <= 0 && xMax >= 0) {
            canvas.drawLine((float) xAx, 0, (float) xAx, h, paint);
        }

        // Draw the line y = -x
        if (-yMax < xMin && -yMin > xMin) {
            // y = -x enters at the left edge where y equals -xMin and leaves through the bottom
            // edge when -yMin is below xMax, otherwise through the right edge. The next branch
            // enters through the top edge.
            float x0 = 0;
            float y0 = (float) ((yMax + xMin) / dy);
            float x1, y1;
            if (-yMin < xMax) {
                x1 = (float) ((-yMin - xMin) / dx);
                y1 = h;
            } else {
                x1 = w;
                y1 = (float) ((yMax + xMax) / dy);
            }
    
            canvas.drawLine(x0, y0, x1, y1, paint);
        } else if (xMin < -yMax && xMax > -yMax) {
            float x0 = (float) ((-yMax - xMin) / dx);
            float y0 = 0;
            float x1;
            float y1;
            if (-yMin < xMax) {
                x1 = (float) ((-yMin - xMin) / dx);
                y1 = h;
            } else {
                x1 = w;
                y1 = (float) ((yMax + xMax) / dy);
            }
    
            canvas.drawLine(x0, y0, x1, y1, paint);
        }
    }

    /**
     * Draws the label for a polar grid circle of radius r.
     */
    private void drawAxisLabel(Canvas canvas, double r, ParseResult result) {
        // No label position was returned for the curve
        if (result == null) {
            // With no position from the curve plotter, the label goes on an axis at distance r
            // toward whichever window edge lies farthest from zero. Ties keep the earlier edge in
            // the order left, right, top, bottom.
            int w = getWidth();
            int h = getHeight();
            
            double dx = xRange / (w - 1);
            double dy = yRange / (h - 1);
            double yAx = yMax / dy;
            double xAx = -xMin / dx;

            double distMax = Math.abs(xMin);

            // Determine which edge is farthest from the origin
            int edge = 0;
            double dist = Math.abs(xMin + xRange);
            if (dist > distMax) {
                distMax = dist;
                edge = 1;
            }
            
            dist = Math.abs(yMax);
            if (dist > distMax) {
                distMax = dist;
                edge = 2;
            }
            
            dist = Math.abs(yMax - yRange);
            if (dist > distMax) {
                distMax = dist;
                edge = 3;
            }
    
            // Place the label on the axis towards that edge
            switch (edge) {
                // Left edge
                case 0:
                    // Puts the label r units left of the origin on the x axis row; the other cases
                    // use right, above and below in the same way.
                    drawLabelAt(canvas, r, (float) ((-xMin - r) / dx), (float) yAx);
                    break;
                
                // Right edge
                case 1:
                    drawLabelAt(canvas, r, (float) ((-xMin + r) / dx), (float) yAx);
                    break;
                
                // Top edge
                case 2:
                    drawLabelAt(canvas, r, (float) xAx, (float) ((yMax - r) / dy));
                    break;
                
                // Bottom edge
                case 3:
                    drawLabelAt(canvas, r, (float) xAx, (float) ((yMax + r) / dy));
                    break;
            }
        } else {
            // Label at the pixel position returned for the curve
            drawLabelAt(canvas, r, ((Integer) result.first).intValue(),
                ((Integer) result.second).intValue());
        }
    }
    
    /**
     * Draws the label for an axis, at the given point.
     */
    private void drawLabelAt(Canvas canvas, double r, float x, float y) {
        // Draws only when the point lies inside the view. A label too close to the top is pushed
        // down to gridTextSize so it is fully visible, and one that would overrun the right edge
        // is right-aligned at the edge instead.
        int w = getWidth();
        int h = getHeight();

        // Point is on screen
        if (!(x < 0) && !(x > w) && !(y < 0) && !(y > h)) {
            if (y - gridTextSize < 0) {
                y = gridTextSize;
            }
            
            // Label is left aligned
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(gridTextSize);
            
            if (backgroundColor == Color.BLACK) {
                paint.setColor(Color.WHITE);
            } else {
                paint.setColor(Color.BLACK);
            }
            
            formatLabel(r);

            // Keep the label inside the view
            if (paint.measureText(labelBuffer, 0, labelBuffer.length()) + x > w) {
                x = w - 1;
                paint.setTextAlign(Paint.Align.RIGHT);
            }

            canvas.drawText(labelBuffer, 0, labelBuffer.length(), x, y, paint);
        }
    }
    
    /**
     * Draws the series' segments and isolated points in its series colour, using only the counted
     * part of each reused buffer.
     */
    private void drawEquation(Canvas canvas, int i) {
        // Draw lines
        paint.setColor(seriesColors[i]);
        if (lineVertexCounts[i] != 0) {
            canvas.drawLines(lineVertices[i], 0, lineVertexCounts[i], paint);
        }
        
        // Draw points
        if (pointVertexCounts[i] != 0) {
            canvas.drawPoints(pointVertices[i], 0, pointVertexCounts[i], paint);
        }
    }

    /**
     * For each GraphItem whose colour matches a series, refreshes its position from that series: a
     * PointItem from the trace, a TraceItem from the line vertices. It draws the pin offset by
     * labelPadding and records the rounded pixel position that touch hits test against. Matching
     * items of other classes are skipped, and a label is drawn when labels or points are shown.
     */
    private void drawLabeledChildren(Canvas canvas) {
        // Setup the paint to display label
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(textSize);
        
        // Draw each child if its color matches a series color
        for (int i = 0; i < childLayout.getChildCount(); i++) {
            View view = childLayout.getChildAt(i);

            // Check if this view is a graph item
            if (view instanceof GraphItem) {
                GraphItem item = (GraphItem) view;

                for (int j = 0; j < seriesColors.length; j++) {
                    if (seriesColors[j] == item.getColor()) {

                        // Get point coordinates for this color series
                        if (item instanceof PointItem) {
                            // Find closest point to x value from graph trace
                            if (traceLengths[j] >= 1) {
                                ((PointItem) item).updateFromTrace(xMin, xRange, traces[j], traceLengths[j], j);
                            }
                            
                        } else if (item instanceof TraceItem) {
                            TraceItem traceItem = (TraceItem) item;
                            traceItem.updateFromLines(j, lineVertices[j], lineVertexCounts[j]);
                            
                        } else {
                            continue;
                        }

                        // Draw the pin bitmap at the point
                        float px = xToPixel(item.getXValue());
                        float py = yToPixel(item.getYValue());
                        Bitmap pin = item.getPinBitmap();
                        
                        canvas.drawBitmap(pin, px - labelPadding, py - labelPadding, paint);
                        
                        // Update the item's pixel position
                        item.setPixelY((int) (py + 0.5f));
                        item.setPixelX((int) (px + 0.5f));

                        // Draw label next to point
                        if (showLabels || showPoints) {
                            paint.setColor(item.getLabelColor());
                            String text = item.getLabel();

                            float labelWidth = paint.measureText(text);
                            float labelX = px + labelPadding;

                            // Shift the label left if the width exceeds the
                            // graph edge
                            if (labelX + labelWidth > getWidth() - 1) {
                                labelX = px - labelWidth - labelPadding;
                            }

                            // Shift the label down if it flips off the top
                            float labelY = py - labelPadding;
                            float textSize = paint.getTextSize();

                            if (labelY - textSize < 0) {
                                labelY = py + textSize + labelPadding;
                            }

                            canvas.drawText(text, labelX, labelY, paint);
                        }

                        // Stops at the first series whose colour matches, so each item is drawn
                        // once.
                        break;
                    }
                }
            }
        }
    }

    /**
     * For each PointSeriesItem with points, draws a dot and a formatted label at every pair that
     * lands on screen. In polar mode each pair is r and theta in the current trig unit, converted
     * with degrees × pi/180 or grads × pi/200, so r 2 at 90 degrees becomes (0, 2).
     */
    private void drawTraceLabels(Canvas canvas) {
        // Don't draw labels unless enabled
        if (!showLabels) {
            return;
        }
        
        // Setup the paint to display labels
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(textSize);
        
        // Draw labels from each point series from the child layout
        for (int i = 0; i < childLayout.getChildCount(); i++) {
            View view = childLayout.getChildAt(i);
            
            // Check if this view is a point series
            if (view instanceof PointSeriesItem) {
                PointSeriesItem pvi = (PointSeriesItem) view;
                
                // Get the ordered pairs of this series
                double[] points = pvi.getPoints();
                if (points == null) continue;
                
                int count = points.length;
                for (int j = 0; j < count; j += 2) {
                    // Get pixel points that represent the ordered pair
                    float pixX, pixY;

                    if (graphMode == 3) {
                        double x;
                        double y;
                        double theta = points[j + 1];

                        switch (SettingsActivity.getTrigUnit()) {
                            case 1: // Degrees
                                theta *= Math.PI / 180.0;
                                break;
                                
                            case 2: // Grads
                                theta *= Math.PI / 200.0;
                                break;

                            default:
                                break;
                        }

                        // Convert polar pair to cartesian
                        x = points[j] * Math.cos(theta);
                        y = points[j] * Math.sin(theta);

                        pixX = xToPixel(x);
                        pixY = yToPixel(y);
                    } else {
                        // The points are cartesian, so convert them to pixel values
                        pixX = xToPixel(points[j]);
                        pixY = yToPixel(points[j + 1]);
                    }

                    // Don't label off screen points
                    if (pixX < 0 || pixY < 0 || pixX > getWidth() || pixY > getHeight()) {
                        continue;
                    }

                    paint.setColor(pvi.getPointColor(backgroundColor));
                    paint.setStyle(Paint.Style.FILL);
                    
                    // Get string representing graph point
                    String pointText = GraphItem.formatPoint(graphMode, points[j], points[j + 1], true);
                    float textX = pixX + pointRadius;
                    float textY = pixY - pointRadius;
                    
                    // Draw the point and label
                    canvas.drawCircle(pixX, pixY, pointRadius, paint);
                    canvas.drawText(pointText, textX, textY, paint);
                }
            }
        }
    }   
    
    /**
     * Draws regression data as filled green circles of radius 1.5 times the stroke width, for
     * example 4.5 px for a 3 px stroke.
     */
    private void drawOverlayPoints(Canvas canvas) {
        if (overlayPoints != null) {
            float pointSize = 1.5f * strokeWidth;
            paint.setColor(Color.GREEN);
            paint.setStyle(Paint.Style.FILL);
            
            int count = overlayPoints.size();
            for (int i = 0; i < count; i += 2) {
                double xDataPos = overlayPoints.get(i);
                double yDataPos = overlayPoints.get(i + 1);
                
                canvas.drawCircle(xToPixel(xDataPos), yToPixel(yDataPos), pointSize, paint);
            }
        }
    }
    
    /**
     * Must be called before any touch, draw or refresh, because those read childLayout without a
     * null check.
     */
    public void setChildLayout(LinearLayout childView) {
        childLayout = childView;
    }
    
    /**
     * Asks every GraphItem to refresh after the window changes; other children are left alone.
     */
    private void refreshChildren() {
        for (int i = 0; i < childLayout.getChildCount(); i++) {
            View v = childLayout.getChildAt(i);
            if (v instanceof GraphItem) {
                ((GraphItem) v).refresh();
            }
        }
    }
    
    /**
     * Keeps the window fields and log boxes, registers this view for key and focus events on each
     * text field, and shows the current window in them. Passing a null tMinEdit skips all three t
     * fields.
     */
    public final void bindEditTexts(EditText xMinEdit, EditText xMaxEdit,
        EditText yMaxEdit, EditText yMinEdit, EditText tMinEdit,
        EditText tMaxEdit, EditText tStepEdit, CheckBox xLogCheck,
        CheckBox yLogCheck) {
        
        this.xMinEdit = xMinEdit;
        this.xMaxEdit = xMaxEdit;
        this.yMaxEdit = yMaxEdit;
        this.yMinEdit = yMinEdit;
        this.tMinEdit = tMinEdit;
        this.tMaxEdit = tMaxEdit;
        this.tStepEdit = tStepEdit;
        this.xLogCheck = xLogCheck;
        this.yLogCheck = yLogCheck;
        
        this.xMinEdit.setOnKeyListener(this);
        this.xMaxEdit.setOnKeyListener(this);
        this.yMaxEdit.setOnKeyListener(this);
        this.yMinEdit.setOnKeyListener(this);
        
        this.xMinEdit.setOnFocusChangeListener(this);
        this.xMaxEdit.setOnFocusChangeListener(this);
        this.yMaxEdit.setOnFocusChangeListener(this);
        this.yMinEdit.setOnFocusChangeListener(this);

        if (this.tMinEdit != null) {
            this.tMinEdit.setOnKeyListener(this);
            this.tMaxEdit.setOnKeyListener(this);
            this.tStepEdit.setOnKeyListener(this);
            
            this.tMinEdit.setOnFocusChangeListener(this);
            this.tMaxEdit.setOnFocusChangeListener(this);
            this.tStepEdit.setOnFocusChangeListener(this);
        }
        
        updateEditTexts();
    }
    
    /**
     * Shows the window as edges, so the x maximum is xMin + xRange and the y minimum is yMax -
     * yRange: xMin -5 with range 10 shows -5.0 and 5.0.
     */
    private void updateEditTexts() {
        xMinEdit.setText(Double.toString(xMin));
        xMaxEdit.setText(Double.toString(xMin + xRange));
        yMaxEdit.setText(Double.toString(yMax));
        yMinEdit.setText(Double.toString(yMax - yRange));
        
        if (tMinEdit != null) {
            tMinEdit.setText(Double.toString(tMin));
            tMaxEdit.setText(Double.toString(tMax));
            tStepEdit.setText(Double.toString(tStep));
        }
        
        if (xLogCheck != null) {
            xLogCheck.setChecked(xLogScale);
            yLogCheck.setChecked(yLogScale);
        }
    }
    
    /**
     * Commits the field on any focus change, whether focus was gained or lost, then queues a
     * redraw and refreshes children; a view that is not one of the fields only causes the redraw.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Stop the render thread if user manually edits text
        if (renderThread != null) {
            renderThread.cancel();
        }

        if (v == xMinEdit) {
            commitXMin();
        } else if (v == xMaxEdit) {
            commitXMax();
        } else if (v == yMaxEdit) {
            commitYMax();
        } else if (v == yMinEdit) {
            commitYMin();
        } else if (v == tMinEdit) {
            commitTMin();
        } else if (v == tMaxEdit) {
            commitTMax();
        } else if (v == tStepEdit) {
            commitTStep();
        }

        requestRedraw();
        refreshChildren();
    }

    /**
     * Commits the field only on Enter key-down and consumes that event; every other key is left
     * for the field to handle.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;

        // Capture enter key
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                // Stop the render thread if running
                if (renderThread != null) {
                    renderThread.cancel();
                }

                // Commit the value of the edited field
                if (v == xMinEdit) {
                    commitXMin();
                } else if (v == xMaxEdit) {
                    commitXMax();
                } else if (v == yMaxEdit) {
                    commitYMax();
                } else if (v == yMinEdit) {
                    commitYMin();
                } else if (v == tMinEdit) {
                    commitTMin();
                } else if (v == tMaxEdit) {
                    commitTMax();
                } else if (v == tStepEdit) {
                    commitTStep();
                }
                
                requestRedraw();
                refreshChildren();

                handled = true;
            }
        }

        return handled;
    }
    
    /**
     * A non-number reverts the field. Otherwise the old maximum is kept by adjusting xRange,
     * unless the new minimum reaches it, in which case the range becomes twice the old |xMin|.
     * Window -5 to 5: typing -8 gives range 13, and typing 7 gives range 10 and a shown maximum of
     * 17. clampXRange then moves the maximum if needed.
     */
    private void commitXMin() {
        try {
            double xMinNew = Double.valueOf(xMinEdit.getText().toString());

            // If log scale is enabled, make sure xMin is positive
            if (xLogScale && xMinNew <= 0) {
                xMinNew = 0.1;
            }

            // Update the range if the minimum exceeds the current maximum
            if (xMin + xRange <= xMinNew) {
                xRange = Math.abs(xMin * 2.0);
                xMaxEdit.setText(Double.toString(xMinNew + xRange));
            } else {
                xRange = xRange + (xMin - xMinNew);
            }

            xMin = xMinNew;
            clampXRange(true);
        } catch (NumberFormatException e) {
            // Revert the minimum edit text
            xMinEdit.setText(String.valueOf(xMin));
        }
    }
    
    /**
     * The new maximum sets the range against the current minimum; window -5 to 5 with 8 typed
     * gives range 13. A maximum at or below the minimum pushes the minimum down by twice its
     * magnitude: -10 gives minimum -30 and range 20.
     */
    private void commitXMax() {
        try {
            double xMaxNew = Double.valueOf(xMaxEdit.getText().toString());

            // If log scale is enabled, make sure xMax is positive
            if (xLogScale && xMaxNew <= 0) {
                xMaxNew = 0.1;
            }

            // Adjust the minimum if the maximum is below it
            if (xMin >= xMaxNew) {
                xMin = xMaxNew - Math.abs(xMaxNew * 2.0);
                xMinEdit.setText(Double.toString(xMin));
            }
            
            xRange = xMaxNew - xMin;
            clampXRange(false);
        } catch (NumberFormatException e) {
            // Revert the maximum edit text
            xMaxEdit.setText(String.valueOf(xMin + xRange));
        }
    }
    
    /**
     * The bottom edge stays fixed: yMax 5 with range 10 and 9 typed gives range 14. A new maximum
     * at or below the bottom sets the range to twice the old |yMax|: -7 gives range 10, with -17
     * shown as the minimum.
     */
    private void commitYMax() {
        try {
            double yMaxNew = Double.valueOf(yMaxEdit.getText().toString());

            // If log scale is enabled, make sure yMax is positive
            if (yLogScale && yMaxNew <= 0) {
                yMaxNew = 0.1;
            }
            
            // Update the range if the maximum is below the current minimum
            if (yMax - yRange >= yMaxNew) {
                yRange = Math.abs(yMax * 2.0);
                yMinEdit.setText(Double.toString(yMaxNew - yRange));
            } else {
                yRange = yRange + (yMaxNew - yMax);
            }
            
            yMax = yMaxNew;
            clampYRange(true);
        } catch (NumberFormatException e) {
            // Revert the maximum edit text
            yMaxEdit.setText(String.valueOf(yMax));
        }
    }   
    
    /**
     * yMax 5 with 2 typed gives range 3. A minimum at or above yMax lifts yMax by twice the new
     * minimum's magnitude: 6 gives yMax 18 and range 12.
     */
    private void commitYMin() {
        try {
            double yMinNew = Double.valueOf(yMinEdit.getText().toString());

            // If log scale is enabled, make sure yMin is positive
            if (yLogScale && yMinNew <= 0) {
                yMinNew = 0.1;
            }
            
            // Adjust maximum y if it is below the minimum
            if (yMax <= yMinNew) {
                yMax = yMinNew + Math.abs(yMinNew * 2.0);
                yMaxEdit.setText(Double.toString(yMax));
            }
            
            yRange = yMax - yMinNew;
            clampYRange(false);
        } catch (NumberFormatException e) {
            // Revert the minimum edit text
            yMinEdit.setText(String.valueOf(yMax - yRange));
        }
    }

    /**
     * A non-number reverts the field, but the t range is still clamped and a recompute still
     * flagged.
     */
    private void commitTMin() {
        try {
            tMin = Double.valueOf(tMinEdit.getText().toString());
        } catch (NumberFormatException e) {
            
            // Revert the minimum edit text
            tMinEdit.setText(String.valueOf(tMin));
        }
        
        clampTRange();
        needsRecompute = true;
    }

    private void commitTMax() {
        try {
            tMax = Double.valueOf(tMaxEdit.getText().toString());
        } catch (NumberFormatException e) {
            
            // Revert the maximum edit text
            tMaxEdit.setText(String.valueOf(tMax));
        }
        
        clampTRange();
        needsRecompute = true;
    }

    private void commitTStep() {
        try {
            tStep = Double.valueOf(tStepEdit.getText().toString());
            
            // Enforce positive value
            if (tStep <= 0) {
                tStep = 0.1;
                tStepEdit.setText(String.valueOf(tStep));
            }
        } catch (NumberFormatException e) {
            
            // Revert the step edit text
            tStepEdit.setText(String.valueOf(tStep));
        }
        
        clampTRange();
        needsRecompute = true;
    }

    /**
     * Caps a trace at 5000 steps: tMin 0, tMax 100 and tStep 0.01 would be 10000 steps, so tStep
     * becomes 0.02 and the fields are refreshed.
     */
    private void clampTRange() {
        // Limit the number of computed points
        if ((tMax - tMin) / tStep > 5000.0) {
            tStep = (tMax - tMin) / 5000.0;
            needsRecompute = true;
            updateEditTexts();
        }
    }

    /**
     * Inverse of the seriesColors order. Any other colour gives -1, which the touch handler checks
     * before indexing.
     */
    public static int colorIndex(int color) {
        int index = -1;

        switch (color) {
            case Color.BLUE:
                index = 0;
                break;
                
            case Color.GREEN:
                index = 1;
                break;
                
            case Color.RED:
                index = 2;
                break;
                
            case Color.YELLOW:
                index = 3;
                break;
                
            case Color.MAGENTA:
                index = 4;
                break;
                
            case Color.CYAN:
                index = 5;
                break;
        }

        return index;
    }

    /* Getters */

    public final double getXMin() {
        return xMin;
    }

    public final double getXRange() {
        return xRange;
    }

    public final double getYMax() {
        return yMax;
    }

    public final double getYRange() {
        return yRange;
    }

    public final double getTMin() {
        return tMin;
    }

    public final double getTMax() {
        return tMax;
    }

    public final double getTStep() {
        return tStep;
    }

    /* Actions */
    
    private void updateChildren() {
        // Each child implementing one of the three update interfaces gets update called once, with
        // the first matching type chosen; the flag is then cleared so the next frame skips this.
        int childCount = childLayout.getChildCount();
        
        for (int i = 0; i < childCount; i++) {
            View view = childLayout.getChildAt(i);
            if (view instanceof Refreshable) {
                ((Refreshable) view).update();
            } else if (view instanceof Recomputable) {
                ((Recomputable) view).update();
            } else if (view instanceof Resettable) {
                ((Resettable) view).update();
            }
        }
        
        childrenNeedUpdate = false;
    }

    /** Redraw the graph and update the children next time the view is drawn. */
    public final void requestRedraw() {
        // Children are updated on the next onDraw rather than now.
        childrenNeedUpdate = true;

        invalidate();
    }

    /** Reset the view and ranges to default values. */
    public final void resetViewport() {
        // Stop the render thread if the user resets the viewport
        if (renderThread != null) {
            renderThread.cancel();
        }

        // The reset is consumed here so onDraw does not repeat it.
        viewportResetPending = false;
        
        // Determine xMin and xRange
        if (xLogScale) {
            // Default x window is -5 to 5, or 1 to 10 on a log axis.
            xMin = 1.0;
            xRange = 9.0;
        } else {
            xMin = -5.0;
            xRange = 10.0;
        }
        
        // Determine the variable range
        if (graphMode == 3) {
            // Polar mode covers one full turn in the current unit: 2 pi in steps of 0.05, or 360
            // degrees or 400 grads in steps of 1. Other modes use -5 to 5 in steps of 0.1.
            int trigMode = SettingsActivity.getTrigUnit();
            tMin = 0.0;

            if (trigMode == 0) {
                // Radians
                tMax = 2 * Math.PI;
                tStep = 0.05;
            } else {
                tStep = 1.0;

                // A unit other than 0, 1 or 2 sets the step to 1 and leaves tMax as it was.
                if (trigMode == 1) {
                    // Degrees
                    tMax = 360.0;
                } else if (trigMode == 2) {
                    // Grads
                    tMax = 400.0;
                }
            }
            
        } else {
            tMin = -5.0;
            tMax = 5.0;
            tStep = 0.1;
        }
            
        // Determine yMin and yMax
        GraphLayout parent = (GraphLayout) getParent();
        // y is sized to the parent's aspect ratio so units are equal on both axes: a parent 1000
        // wide and 500 tall gives x -5 to 5 and y -2.5 to 2.5. A log y axis runs from 1 up to 10
        // times the ratio. The cast requires the parent to be a GraphLayout.
        double aspectRatio = parent.getHeight() / (double) parent.getWidth();
        
        if (yLogScale) {
            yMax = 10 * aspectRatio;
            yRange = yMax - 1;
        } else {
            yMax = -(-5 * aspectRatio);
            yRange = 10 * aspectRatio;
        }

        // Scale the x range for trig functions when not in radians
        int trigMode = SettingsActivity.getTrigUnit();
        // In Cartesian and inequality modes, when the trig unit is not radians and an equation
        // uses a trig function, x is widened into that unit.
        if (graphMode == 1 || graphMode == 4) {
            if (trigMode != 0) {
                boolean hasTrigFunction = false;

                if (graphMode == 1) {
                    hasTrigFunction = CalcEngIface.cartesianEqsHaveTrigFunc();
                } else {
                    hasTrigFunction = CalcEngIface.cartesianAllEqsHaveTrigFunc();
                }

                if (hasTrigFunction) {
                    // Units per radian, so -5 to 5 becomes about -286.5 to 286.5 in degrees.
                    double unitsPerRadian = (trigMode == 1 ? 180.0 : 200.0) / Math.PI;

                    xMin *= unitsPerRadian;
                    xRange *= unitsPerRadian;
                }
            }
        }

        needsRecompute = true;

        updateEditTexts();

        requestRedraw();

        refreshChildren();
    }

    @Override
    public void setBackgroundColor(int color) {
        // The colour is also kept to choose grid, text and area colours.
        super.setBackgroundColor(color);
        
        backgroundColor = color;
    }

    /** Sets the colour of the x and y axes; it shows once applyColors has been called. */
    public final void setAxisColor(int color) {
        axisColor = color;
    }

    public final void applyColors() {
        invalidate();
    }

    /** Sets the width of each line in the graph. */
    public final void setLineWidth(int size) {
        // Size 1 is 1.5 dp and size 2 is 3 dp, both at least 1 px; any other size is 1 px. At
        // density 2 those are 3 px and 6 px.
        switch (size) {
            case 1:
                strokeWidth = 1.5f * getContext().getResources().getDisplayMetrics().density;
                if (strokeWidth < 1.0f) strokeWidth = 1.0f;
                break;
                
            case 2:
                strokeWidth = 3.0f * getContext().getResources().getDisplayMetrics().density;
                if (strokeWidth < 1.0f) strokeWidth = 1.0f;
                break;
                
            default:
                strokeWidth = 1.0f;
                break;
        }
    }

    /**
     * The next onDraw posts a RedrawTask and clears this flag.
     */
    final void markPendingRedraw() {
        pendingRedraw = true;
    }

    /**
     * Scales span width - 1 and height - 1 pixels, so the window edges land on the first and last
     * pixels: xMin -5 with range 10 on a 1001 px view gives xScale 100. Log axes measure the span
     * in decades.
     */
    private void computeScales() {
        double xMax;
        double yTop;

        if (xLogScale) {
            logXMin = Math.log10(xMin);
            xMax = Math.log10(xMin + xRange);
        } else {
            logXMin = xMin;
            xMax = logXMin + xRange;
        }

        xScale = (getWidth() - 1) / (xMax - logXMin);

        if (yLogScale) {
            yTop = Math.log10(yMax);
            logYMin = Math.log10(yMax - yRange);
        } else {
            yTop = yMax;
            logYMin = yMax - yRange;
        }

        yScale = (getHeight() - 1) / (yTop - logYMin);
    }

    /**
     * On a log axis a non-positive x returns -1, just left of the view. With the scale above, x =
     * 2.5 maps to (2.5 + 5) × 100 = 750.
     */
    final float xToPixel(double x) {
        if (xLogScale) {
            if (x <= 0) {
                return -1;
            }

            x = Math.log10(x);
        }

        return (float) ((x - logXMin) * xScale);
    }

    /**
     * Inverse of xToPixel using the live width: 750 maps back to -5 + 10 / 1000 × 750 = 2.5.
     */
    final double pixelToX(float px) {
        double x;

        if (xLogScale) {
            double logMin = Math.log10(xMin);
            double logMax = Math.log10(xMin + xRange);

            x = logMin + (logMax - logMin) / (getWidth() - 1) * px;
            x = Math.pow(10, x);
        } else {
            x = xMin + xRange / (getWidth() - 1) * px;
        }

        return x;
    }

    /**
     * On a log axis a non-positive y returns viewHeight, just below the view. Otherwise yMax maps
     * to row 0 and yMin to the last row. With yMax 5, range 10 and height 501, y = 0 maps to 500 -
     * 5 × 50 = 250. It uses the height cached in onDraw.
     */
    final float yToPixel(double y) {
        int h = viewHeight;
        
        if (yLogScale) {
            if (y <= 0) {
                return h;
            }

            y = Math.log10(y);
        }

        h--;

        return (float) (h - (y - logYMin) * yScale);
    }

    /**
     * Inverse of yToPixel using the live height: row 250 maps back to 5 - 10 / 500 × 250 = 0.
     */
    final double pixelToY(float py) {
        double y;

        if (yLogScale) {
            double logMax = Math.log10(yMax);
            double logMin = Math.log10(yMax - yRange);

            y = logMax - (logMax - logMin) / (getHeight() - 1) * py;
            y = Math.pow(10, y);
        } else {
            y = yMax - yRange / (getHeight() - 1) * py;
        }

        return y;
    }

    /**
     * Acts only if the box differs from the current state. It saves the settings under the old
     * flag, stores the flipped flag, and reloads, so loadSettings reads the mode's settings with
     * the new flag.
     */
    final void toggleXLog() {
        // Kill any active render thread
        if (renderThread != null) {
            renderThread.cancel();
        }

        if (xLogCheck.isChecked() != xLogScale) {
            saveSettings();
            
            // Save the new state
            GraphIO.saveLogSettings(graphMode, !xLogScale, yLogScale);
            loadSettings();
            refreshChildren();
            invalidate();
        }
    }

    final void toggleYLog() {
        // Kill any active render thread
        if (renderThread != null) {
            renderThread.cancel();
        }

        if (yLogCheck.isChecked() != yLogScale) {
            saveSettings();
            
            // Save the new state
            GraphIO.saveLogSettings(graphMode, xLogScale, !yLogScale);
            loadSettings();
            refreshChildren();
            invalidate();
        }
    }

    /**
     * Returns the trace index of the x value of the on-screen sample nearest in pixels to the
     * graph point (px, py), or -1 when no sample is on screen. Indices are always even.
     */
    final int findNearestPoint(int series, double px, double py) {
        // Determine minimum distance
        float x0 = xToPixel(px);
        float y0 = yToPixel(py);

        int index = -1;
        int length = traceLengths[series];
        int w = getWidth();
        int h = getHeight();
        
        // w + h is at least the diagonal, so it exceeds any distance between two on-screen pixels.
        double minDistance = w + h;
        for (int i = 0; i < length; i += 2) {
            int x1 = Math.round(xToPixel(traces[series][i]));
            int y1 = Math.round(yToPixel(traces[series][i + 1]));

            // Skip points that are off screen
            if ((x1 < 0 || x1 >= w) ||
                (y1 < 0 || y1 >= h)) {
                continue; 
            }
            
            float dx = x0 - x1;
            float dy = y0 - y1;
            double currentDistance = Math.sqrt(dx * dx + dy * dy);

            if (currentDistance < minDistance) {
                index = i;
                minDistance = currentDistance;
            }
        }

        return index;
    }

    /* Setters */
    
    final void setShowLabels(boolean b) {
        showLabels = b;
    }
    
    final void setShowPoints(boolean b) {
        showPoints = b;
    }
    
    /**
     * Keeps xRange at or below 1e16 and, next, at or above 1e-9 of |xMin|, then at or above 5e-15.
     * With left set (the minimum was typed), the maximum moves; otherwise the minimum moves so the
     * typed maximum stays. Example: xMin 1e6 with range 1e-5 is raised to 1e-3.
     */
    private void clampXRange(boolean left) {
        if (xRange > 1e16) {
            if (left) {
                xRange = 1e16;
                xMaxEdit.setText(String.valueOf(xMin + xRange));
            } else {
                xMin = xMin + (xRange - 1e16);
                xRange = 1e16;
                xMinEdit.setText(String.valueOf(xMin));
            }
        } else if (xRange < Math.abs(xMin * 1e-9)) {
            if (left) {
                xRange = Math.abs(xMin * 1e-9);
                xMaxEdit.setText(String.valueOf(xMin + xRange));
            } else {
                double minRange = Math.abs(xMin * 1e-9);
                xMin = xMin - (minRange - xRange);
                xRange = minRange;
                xMinEdit.setText(String.valueOf(xMin));
            }
        } else if (xRange < 5e-15) {
            if (left) {
                xRange = 5e-15;
                xMaxEdit.setText(String.valueOf(xMin + xRange));
            } else {
                xMin = xMin - (5e-15 - xRange);
                xRange = 5e-15;
                xMinEdit.setText(String.valueOf(xMin));
            }
        }
    }

    /**
     * Same rules for y: with bottom set (the maximum was typed), the bottom edge moves; otherwise
     * yMax moves so the typed minimum stays.
     */
    private void clampYRange(boolean bottom) {
        if (yRange > 1e16) {
            if (bottom) {
                yRange = 1e16;
                yMinEdit.setText(String.valueOf(yMax - yRange));
            } else {
                yMax = yMax - (yRange - 1e16);
                yRange = 1e16;
                yMaxEdit.setText(String.valueOf(yMax));
            }
        } else if (yRange < Math.abs(yMax * 1e-9)) {
            if (bottom) {
                yRange = Math.abs(yMax * 1e-9);
                yMinEdit.setText(String.valueOf(yMax - yRange));
            } else {
                double minRange = Math.abs(yMax * 1e-9);
                yMax = yMax + (minRange - yRange);
                yRange = minRange;
                yMaxEdit.setText(String.valueOf(yMax));
            }
        } else if (yRange < 5e-15) {
            if (bottom) {
                yRange = 5e-15;
                yMinEdit.setText(String.valueOf(yMax - yRange));
            } else {
                yMax = yMax + (5e-15 - yRange);
                yRange = 5e-15;
                yMaxEdit.setText(String.valueOf(yMax));
            }
        }
    }
    
    /**
     * Refine mode last accepted by updateLines for the series; resetBuffers sets it back to 0.
     */
    final int getLastDrawn(int series) {
        return lastDrawn[series];
    }
}
