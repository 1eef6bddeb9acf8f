package com.talvovia.graph;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvovia.calculator.CalcEngIface;
import com.talvovia.calculator.DrawableIds;
import com.talvovia.calculator.IdRes;
import com.talvovia.calculator.StringIds;
import com.talvovia.prefs.SettingsActivity;
import com.talvovia.util.DoubleList;

import org.hipparchus.analysis.UnivariateFunction;
import org.hipparchus.analysis.solvers.BrentSolver;
import org.hipparchus.optim.MaxEval;
import org.hipparchus.optim.nonlinear.scalar.GoalType;
import org.hipparchus.optim.univariate.BrentOptimizer;
import org.hipparchus.optim.univariate.SearchInterval;
import org.hipparchus.optim.univariate.UnivariateObjectiveFunction;
import org.hipparchus.stat.correlation.PearsonsCorrelation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The readings panel of the graph screen: the marker layout, whose children (GraphItem,
 * PointSeriesItem, Refreshable ...) the graph view draws and updates, and the add button, whose
 * context menu (the readings menu of the graph mode, GraphActivity.onCreateContextMenu) calls the
 * add* members. The readings are kept per mode in GraphIO.getReadingsPrefs.
 */
public class AnalysisTools extends LinearLayout implements View.OnClickListener {

    /** Reading types, as the readings store keeps them. */
    static final int MARKER = 0;
    /**
     * These numbers are stored per reading and index NAMES. Existing values must not change, and a
     * new type goes at the end with a NAMES entry.
     */
    static final int DELTA = 1;
    static final int ROOT = 2;
    static final int X_AXIS = 3;
    static final int Y_AXIS = 4;
    static final int PEAK = 5;
    static final int TROUGH = 6;
    static final int PEAK_X = 7;
    static final int TROUGH_X = 8;
    static final int PEAK_Y = 9;
    static final int TROUGH_Y = 10;
    static final int INTERSECT = 11;
    static final int CORRELATION = 12;
    static final int DISTANCE = 13;

    /** The name of each type in the readings panel. */
    private static final int[] NAMES = {StringIds.Marker, StringIds.Delta, StringIds.Root,
        StringIds.X_Intercept, StringIds.Y_Intercept, StringIds.Peak, StringIds.Trough,
        StringIds.Peak_X, StringIds.Trough_X, StringIds.Peak_Y, StringIds.Trough_Y,
        StringIds.Intersection, StringIds.Correlation_Coefficient, StringIds.Distance};

    private final LinearLayout markerLayout;
    /**
     * Modes 1, 2 and 3 are the cartesian, parametric and polar curves that Curve evaluates. In
     * mode 4 markers are traces, and in mode 5 nextSeries offers only series 0.
     */
    int graphMode = 1;

    public AnalysisTools(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        markerLayout = new LinearLayout(context);
        markerLayout.setOrientation(VERTICAL);
        addView(markerLayout, new LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View add = findViewById(IdRes.graphAddReading);
        ((Activity) getContext()).registerForContextMenu(add);
        add.setOnClickListener(this);
    }

    /** The add button opens the readings menu. */
    @Override
    public void onClick(View v) {
        ((Activity) getContext()).openContextMenu(v);
    }

    LinearLayout getMarkerLayout() {
        return markerLayout;
    }

    void setGraphMode(int mode) {
        graphMode = mode;
    }

    /** Rebuilds the readings of the mode from the readings store, as saveMarkers left them. */
    void refresh() {
        markerLayout.removeAllViews();
        SharedPreferences prefs = GraphIO.getReadingsPrefs(graphMode);
        int count = prefs.getInt("Count", 0);
        View[] readings = new View[count];

        for (int i = 0; i < count; i++) {
            int series = prefs.getInt("Series" + i, 0);
            // SharedPreferences has no double type, so positions are kept as strings that hold the
            // full value. A missing key reads as 0.
            double x = Double.parseDouble(prefs.getString("X" + i, "0"));
            double y = Double.parseDouble(prefs.getString("Y" + i, "0"));
            readings[i] = newReading(prefs.getInt("Type" + i, MARKER), series, x, y);
            markerLayout.addView(readings[i]);
        }

        // The ends follow items that may come after them
        for (int i = 0; i < count; i++) {
            // An index of -1, or one past the graph items, gives null: an end with no item.
            if (readings[i] instanceof PairReading) {
                PairReading pair = (PairReading) readings[i];
                pair.first.select(itemAt(prefs.getInt("First" + i, -1)));
                pair.second.select(itemAt(prefs.getInt("Second" + i, -1)));
            }
        }
    }

    /** Labels of the point series are drawn while the setting "display graph readings" is on. */
    void updateLayout() {
        GraphView view = graphView();
        view.setShowLabels(SettingsActivity.isDisplayGraphReadings(getContext()));
        view.requestRedraw();
    }

    /**
     * Keeps the readings in the store of the mode: per reading its type, series and position in
     * graph units (the target of the special points), and the items a delta or distance follows
     * as indexes among the graph items, -1 for none.
     */
    void saveMarkers() {
        SharedPreferences.Editor editor = GraphIO.getReadingsPrefs(graphMode).edit();
        // Cleared first, so keys of readings removed since the last save don't linger.
        editor.clear();
        int count = markerLayout.getChildCount();
        editor.putInt("Count", count);

        for (int i = 0; i < count; i++) {
            View child = markerLayout.getChildAt(i);
            editor.putInt("Type" + i, typeOf(child));
            // Tested before GraphItem, which a FeatureItem also is. It saves its target, not the
            // point found, so the search runs again after a load.
            if (child instanceof FeatureItem) {
                FeatureItem feature = (FeatureItem) child;
                editor.putInt("Series" + i, GraphView.colorIndex(feature.getColor()));
                editor.putString("X" + i, String.valueOf(feature.targetX));
                editor.putString("Y" + i, String.valueOf(feature.targetY));
            } else if (child instanceof GraphItem) {
                GraphItem item = (GraphItem) child;
                editor.putInt("Series" + i, GraphView.colorIndex(item.getColor()));
                editor.putString("X" + i, String.valueOf(item.getXValue()));
                editor.putString("Y" + i, String.valueOf(item.getYValue()));
            } else if (child instanceof PairReading) {
                PairReading pair = (PairReading) child;
                editor.putInt("First" + i, indexOf(pair.first.item));
                editor.putInt("Second" + i, indexOf(pair.second.item));
            }
        }
        editor.commit();
    }

    void addMarker() {
        add(MARKER);
    }

    void addDelta() {
        add(DELTA);
    }

    void addRoot() {
        add(ROOT);
    }

    void addXAxisIntersect() {
        add(X_AXIS);
    }

    void addYAxisIntersect() {
        add(Y_AXIS);
    }

    void addPeak() {
        add(PEAK);
    }

    void addTrough() {
        add(TROUGH);
    }

    void addPeakX() {
        add(PEAK_X);
    }

    void addTroughX() {
        add(TROUGH_X);
    }

    void addPeakY() {
        add(PEAK_Y);
    }

    void addTroughY() {
        add(TROUGH_Y);
    }

    void addIntersect() {
        add(INTERSECT);
    }

    void addCorrelationCoefficient() {
        add(CORRELATION);
    }

    void addDistance() {
        add(DISTANCE);
    }

    /** A new reading aims at the middle of the plot. */
    private void add(int type) {
        GraphView view = graphView();
        // (width - 1) / 2 is the centre pixel, e.g. pixel 240 for a view 481 px wide.
        markerLayout.addView(newReading(type, nextSeries(type),
            view.pixelToX((view.getWidth() - 1) / 2.0f),
            view.pixelToY((view.getHeight() - 1) / 2.0f)));
        view.requestRedraw();
    }

    /**
     * Each new reading of a type goes on the next series, after the one of the last reading of
     * that type, that shows on the plot.
     */
    private int nextSeries(int type) {
        GraphView view = graphView();
        // -1 when there is no reading of this type yet, so the search starts at series 0.
        int last = -1;
        for (int i = 0; i < markerLayout.getChildCount(); i++) {
            View child = markerLayout.getChildAt(i);
            if (child instanceof GraphItem && typeOf(child) == type) {
                last = GraphView.colorIndex(((GraphItem) child).getColor());
            }
        }

        // With no equations the loop doesn't run, so there is no modulo by zero, and series 0 is
        // used.
        int count = (graphMode == 5) ? 1 : view.equationCount;
        double x = view.pixelToX((view.getWidth() - 1) / 2.0f);
        double y = view.pixelToY((view.getHeight() - 1) / 2.0f);
        for (int k = 1; k <= count; k++) {
            // Tries the series after the last one first and wraps round. With 3 equations and last
            // 1, the order is 2, 0, 1.
            int series = (last + k) % count;
            // A series shows if it has trace vertices in mode 4, or otherwise a point that
            // findNearestPoint finds.
            boolean shown = (graphMode == 4) ? view.lineVertexCounts[series] > 0
                : view.findNearestPoint(series, x, y) >= 0;
            if (shown) {
                return series;
            }
        }
        return 0;
    }

    private View newReading(int type, int series, double x, double y) {
        Context context = getContext();
        GraphView view = graphView();
        int color = GraphView.seriesColors[series];

        switch (type) {
            case MARKER:
                GraphItem item;
                // In mode 4 a marker follows a trace and is not moved to the point. Elsewhere it
                // starts at the given point.
                if (graphMode == 4) {
                    item = new TraceItem(view, color);
                } else {
                    item = new PointItem(view, color);
                    ((PointItem) item).moveTo(x, y);
                }
                item.xValue = x;
                item.yValue = y;
                item.refresh();
                return item;
            case DELTA:
            case DISTANCE:
                return new PairReading(context, type);
            case CORRELATION:
                return new CorrelationReading(context);
            default:
                // Every other type is a special point, searched for near the target that moveTo
                // sets.
                FeatureItem feature = new FeatureItem(view, color, type, graphMode);
                feature.moveTo(x, y);
                feature.refresh();
                return feature;
        }
    }

    private static int typeOf(View reading) {
        if (reading instanceof FeatureItem) {
            return ((FeatureItem) reading).type;
        } else if (reading instanceof PairReading) {
            return ((PairReading) reading).type;
        } else if (reading instanceof CorrelationReading) {
            return CORRELATION;
        }
        return MARKER;
    }

    /** The index of the item among the graph items, as the marker picker counts them. */
    private int indexOf(GraphItem item) {
        int index = 0;
        for (int i = 0; i < markerLayout.getChildCount(); i++) {
            View child = markerLayout.getChildAt(i);
            // The item is checked before it is counted, so the first graph item is 0.
            if (child == item) {
                return index;
            } else if (child instanceof GraphItem) {
                index++;
            }
        }
        return -1;
    }

    private GraphItem itemAt(int index) {
        for (int i = 0; i < markerLayout.getChildCount(); i++) {
            View child = markerLayout.getChildAt(i);
            // index-- runs only for graph items, so it counts down among them. An index of -1, or
            // one too large, gives null.
            if (child instanceof GraphItem && index-- == 0) {
                return (GraphItem) child;
            }
        }
        return null;
    }

    private GraphView graphView() {
        View view = this;
        while (!(view instanceof GraphLayout)) {
            view = (View) view.getParent();
        }
        return ((GraphLayout) view).getGraphView();
    }

    /** A number as the readings show it; '?' when there is none. */
    private static void appendNumber(double value, StringBuffer buffer) {
        if (Double.isNaN(value)) {
            buffer.append('?');
        } else {
            NumberFormatter.format(value, buffer);
        }
    }

    /**
     * A curve of a series as the engine computes it, by the parameter of its trace: x or y in
     * mode 1, t in mode 2 and θ in mode 3.
     */
    private static final class Curve {
        private final GraphView view;
        private final int mode;
        private final int series;
        private final boolean alongX;
        private final int[] counts;
        private double[] values;

        Curve(GraphView view, int mode, int series) {
            this.view = view;
            this.mode = mode;
            this.series = series;
            alongX = (mode != 1) || CalcEngIface.isCartesianTracedAlongX(series);
            counts = new int[view.equationCount];
        }

        /** The parameter of the trace point whose x is at index i. */
        double parameter(double[] trace, int i) {
            if (mode == 1) {
                // Mode 1 trace points are x,y pairs. The parameter is whichever coordinate the
                // curve is traced along.
                return alongX ? trace[i] : trace[i + 1];
            }
            // Other modes have one trace pair per step, so pair i/2 is at tMin + (i/2)·tStep,
            // capped at tMax. With tMin 0, step 0.1 and i 6, this gives 0.3.
            return Math.min(view.getTMin() + (i / 2) * view.getTStep(), view.getTMax());
        }

        /** The number of branches (one outside mode 1), with their values at p. */
        int evaluate(double p) {
            switch (mode) {
                case 1:
                    // Asks for one value at p. values[0] holds the branch count and values[1..]
                    // the branch values, as point() reads them.
                    values = CalcEngIface.getCartesianTablePoints(series, p, 0, 1, alongX, values,
                        counts);
                    break;
                case 2:
                    values = CalcEngIface.getParametricTablePoints(series, p, 0, 1, values, counts);
                    return (counts[series] > 1) ? 1 : 0;
                default:
                    values = CalcEngIface.getPolarTablePoints(series, p, 0, 1, values, counts);
                    break;
            }
            return (counts[series] > 1) ? (int) values[0] : 0;
        }

        /** The point of the branch at p into xy; false where it is not real. */
        boolean point(double p, int branch, double[] xy) {
            if (evaluate(p) <= branch) {
                return false;
            }
            if (mode == 1) {
                xy[0] = alongX ? p : values[1 + branch];
                xy[1] = alongX ? values[1 + branch] : p;
            } else if (mode == 2) {
                xy[0] = values[1];
                xy[1] = values[2];
            } else {
                int unit = SettingsActivity.getTrigUnit();
                // Scales p to radians by the trig unit: 1 for degrees, 2 for grads, otherwise
                // radians. For example, 90 in unit 1 gives π/2.
                double theta = p * ((unit == 1) ? Math.PI / 180.0
                    : (unit == 2) ? Math.PI / 200.0 : 1.0);
                xy[0] = values[1] * Math.cos(theta);
                xy[1] = values[1] * Math.sin(theta);
            }
            // NaN or infinite points count as not real.
            return !Double.isNaN(xy[0]) && !Double.isNaN(xy[1])
                && !Double.isInfinite(xy[0]) && !Double.isInfinite(xy[1]);
        }

        /** The branch that the trace point at index i lies on. */
        int branch(double[] trace, int i) {
            int best = 0;
            if (mode == 1) {
                // Only mode 1 has several branches. The branch value nearest the trace's dependent
                // coordinate wins, and ties go to the lower branch.
                int n = evaluate(parameter(trace, i));
                double value = alongX ? trace[i + 1] : trace[i];
                double nearest = Double.MAX_VALUE;
                for (int b = 0; b < n; b++) {
                    double distance = Math.abs(values[1 + b] - value);
                    if (distance < nearest) {
                        nearest = distance;
                        best = b;
                    }
                }
            }
            return best;
        }

        /** Mode 1: how far the point is from the branch, along the axis of its values. */
        double difference(double x, double y, int branch) {
            // NaN when the branch doesn't exist there, so crosses() sees no change of sign.
            if (evaluate(alongX ? x : y) <= branch) {
                return Double.NaN;
            }
            return alongX ? y - values[1 + branch] : x - values[1 + branch];
        }
    }

    /**
     * A reading on a special point of its series' curve: a root or an axis intercept, a peak or a
     * trough (of y, or of x), or an intersection with another curve of mode 1. Of those on the
     * trace it takes the one nearest its target, which dragging moves, and refines it on the
     * curve.
     */
    static final class FeatureItem extends PointItem {
        final int type;
        private final int mode;
        double targetX;
        double targetY;

        FeatureItem(GraphView graphView, int color, int type, int mode) {
            super(graphView, color);
            this.type = type;
            this.mode = mode;
            xValue = Double.NaN;
            yValue = Double.NaN;
        }

        @Override
        void moveTo(double x, double y) {
            super.moveTo(x, y);
            // The target stays where it was put. The point found is xValue and yValue, which may
            // lie elsewhere.
            targetX = x;
            targetY = y;
        }

        @Override
        void refresh() {
            setText(getResources().getString(NAMES[type]) + " " + getLabel());
        }

        @Override
        void updateFromTrace(double xMin, double xRange, double[] trace, int length, int series) {
            // The coordinate looked at (0 x, 1 y), and 0 for its zero, 1 for a peak, -1 a trough
            final int c = (type == Y_AXIS || type == PEAK_X || type == TROUGH_X) ? 0 : 1;
            int goal = (type == PEAK || type == PEAK_X || type == PEAK_Y) ? 1
                : (type == TROUGH || type == TROUGH_X || type == TROUGH_Y) ? -1 : 0;
            final Curve curve = new Curve(graphView, mode, series);
            ArrayList<Curve> others = new ArrayList<Curve>();
            ArrayList<Integer> branches = new ArrayList<Integer>();
            for (int s = 0; s < graphView.equationCount && type == INTERSECT; s++) {
                Curve other = new Curve(graphView, mode, s);
                int count = other.evaluate(0);
                if (s != series && count > 0) {
                    others.add(other);
                    branches.add(count);
                }
            }

            // Candidates: {distance to the target in pixels, first index, last index, other
            // curve, its branch}
            ArrayList<double[]> candidates = new ArrayList<double[]>();
            // A zero needs two trace points. A peak or trough needs three, at i, i+2 and i+4, with
            // the middle one beyond both neighbours.
            int span = (goal == 0) ? 2 : 4;
            // Steps one x,y pair at a time. i + span + 1 < length keeps the last y read within the
            // array.
            for (int i = 0; i + span + 1 < length; i += 2) {
                if (!isFinite(trace, i) || !isFinite(trace, i + span)
                    || (span == 4 && !isFinite(trace, i + 2))) {
                    continue;
                }
                int at = (span == 4) ? i + 2 : i;
                double dx = graphView.xToPixel(trace[at]) - graphView.xToPixel(targetX);
                double dy = graphView.yToPixel(trace[at + 1]) - graphView.yToPixel(targetY);
                double distance = dx * dx + dy * dy;

                if (type == INTERSECT) {
                    for (int k = 0; k < others.size(); k++) {
                        for (int b = 0; b < branches.get(k); b++) {
                            // Tests each branch of each other curve for a change of sign in the
                            // gap across this step.
                            if (crosses(others.get(k).difference(trace[i], trace[i + 1], b),
                                others.get(k).difference(trace[i + 2], trace[i + 3], b))) {
                                candidates.add(new double[] {distance, i, i + 2, k, b});
                            }
                        }
                    }
                } else if (goal == 0) {
                    if (crosses(trace[i + c], trace[i + 2 + c])) {
                        candidates.add(new double[] {distance, i, i + 2, 0, 0});
                    }
                } else if (goal * trace[i + 2 + c] > goal * trace[i + c]
                    && goal * trace[i + 2 + c] >= goal * trace[i + 4 + c]) {
                    candidates.add(new double[] {distance, i, i + 4, 0, 0});
                }
            }
            // Nearest candidates are tried first, and the first that refines to a real point wins.
            // If none does, the item gets NaN.
            Collections.sort(candidates, new Comparator<double[]>() {
                @Override
                public int compare(double[] a, double[] b) {
                    return Double.compare(a[0], b[0]);
                }
            });

            final double[] xy = new double[2];
            for (double[] candidate : candidates) {
                final int branch = curve.branch(trace, (int) candidate[1]);
                final Curve other = (type == INTERSECT) ? others.get((int) candidate[3]) : null;
                final int otherBranch = (int) candidate[4];
                UnivariateFunction f = new UnivariateFunction() {
                    @Override
                    public double value(double p) {
                        if (!curve.point(p, branch, xy)) {
                            return Double.NaN;
                        }
                        // The value to zero: the coordinate looked at, or the gap to the other
                        // curve.
                        return (other == null) ? xy[c]
                            : other.difference(xy[0], xy[1], otherBranch);
                    }
                };
                double a = curve.parameter(trace, (int) candidate[1]);
                double b = curve.parameter(trace, (int) candidate[2]);
                double lo = Math.min(a, b);
                double hi = Math.max(a, b);
                double p;
                try {
                    if (goal == 0) {
                        // Absolute accuracy is 1e-15, with at most 100 evaluations. A bracket
                        // without a change of sign throws, and the candidate is skipped.
                        p = new BrentSolver(1e-15).solve(100, f, lo, hi);
                        // A change of sign across a pole is no zero
                        double ends = Math.abs(f.value(lo)) + Math.abs(f.value(hi));
                        // |f(p)| must be at most a millionth of |f(lo)| + |f(hi)|; ends summing to
                        // 10 allow 1e-5. A NaN also fails, as the test is negated.
                        if (!(Math.abs(f.value(p)) <= 1e-6 * ends)) {
                            continue;
                        }
                    } else {
                        // Relative and absolute tolerances are 1e-10 and 1e-14, with up to 200
                        // evaluations, starting at the middle trace point.
                        p = new BrentOptimizer(1e-10, 1e-14).optimize(new MaxEval(200),
                            new UnivariateObjectiveFunction(f),
                            (goal > 0) ? GoalType.MAXIMIZE : GoalType.MINIMIZE,
                            new SearchInterval(lo, hi, curve.parameter(trace, (int) candidate[1] + 2)))
                            .getPoint();
                    }
                } catch (RuntimeException e) {
                    continue;
                }
                if (curve.point(p, branch, xy)) {
                    if (other == null && goal == 0) {
                        // A root or intercept is snapped to exactly 0 on its axis. An intersection
                        // keeps both solved coordinates.
                        xy[c] = 0.0;
                    }
                    set(xy[0], xy[1]);
                    return;
                }
            }
            set(Double.NaN, Double.NaN);
        }

        private void set(double x, double y) {
            // Double.compare counts NaN as equal to NaN, so an item that keeps finding nothing is
            // not relabelled.
            if (Double.compare(x, xValue) != 0 || Double.compare(y, yValue) != 0) {
                xValue = x;
                yValue = y;
                refresh();
            }
        }

        private static boolean isFinite(double[] trace, int i) {
            return !Double.isNaN(trace[i]) && !Double.isNaN(trace[i + 1])
                && !Double.isInfinite(trace[i]) && !Double.isInfinite(trace[i + 1]);
        }

        /** A change of sign from a to b, or a zero at b. */
        private static boolean crosses(double a, double b) {
            // Zero to zero is no crossing, and a zero at a is left to the step before, so one root
            // is not found twice.
            return (a < 0 && b >= 0) || (a > 0 && b <= 0);
        }
    }

    /**
     * A delta (Δx, Δy) or a distance between the items that its two ends follow; each end opens
     * the marker picker.
     */
    static final class PairReading extends LinearLayout implements Refreshable {
        final int type;
        final MarkerEnd first;
        final MarkerEnd second;
        private final TextView text;

        PairReading(Context context, int type) {
            super(context);
            this.type = type;
            setGravity(android.view.Gravity.CENTER_VERTICAL);
            first = new MarkerEnd(context, this);
            second = new MarkerEnd(context, this);
            text = new TextView(context);
            addView(first);
            addView(second);
            addView(text);
            update();
        }

        @Override
        public void update() {
            double dx = Double.NaN;
            double dy = Double.NaN;
            if (first.item != null && second.item != null) {
                // Goes from first to second. First at (1, 2) and second at (4, 6) give (3, 4) and
                // a distance of 5.
                dx = second.item.getXValue() - first.item.getXValue();
                dy = second.item.getYValue() - first.item.getYValue();
            }
            StringBuffer buffer = new StringBuffer(getResources().getString(NAMES[type]));
            buffer.append(' ');
            if (type == DELTA) {
                buffer.append(GraphItem.formatPoint(1, dx, dy, false));
            } else {
                // hypot of NaN is NaN, so a missing end shows '?'.
                appendNumber(Math.hypot(dx, dy), buffer);
            }
            text.setText(buffer);
        }
    }

    /** An end of a pair reading: the icon of the item it follows, black for none. */
    static final class MarkerEnd extends ImageView implements Marker, View.OnClickListener {
        private final PairReading reading;
        GraphItem item;

        MarkerEnd(Context context, PairReading reading) {
            super(context);
            this.reading = reading;
            int padding = (int) (8.0f * getResources().getDisplayMetrics().density);
            setPadding(padding, padding, padding, padding);
            setImageResource(DrawableIds.mkr_black);
            setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            ((GraphActivity) getContext()).showMarkerPicker(this);
        }

        @Override
        public void select(GraphItem item) {
            this.item = item;
            setImageResource((item == null) ? DrawableIds.mkr_black : item.getMarkerIcon());
            reading.update();
        }
    }

    /**
     * The correlation coefficient r of the regression points. The points are its point series,
     * labelled on the plot while labels are shown.
     */
    static final class CorrelationReading extends TextView implements Recomputable, PointSeriesItem {
        private double[] points;

        CorrelationReading(Context context) {
            super(context);
            update();
        }

        @Override
        public void update() {
            DoubleList data = GraphIO.loadRegressionData();
            int n = data.size() / 2;
            points = new double[2 * n];
            double[] x = new double[n];
            double[] y = new double[n];
            for (int i = 0; i < n; i++) {
                // points keeps the pairs interleaved for drawing, while x and y are split for the
                // correlation.
                points[2 * i] = x[i] = data.get(2 * i);
                points[2 * i + 1] = y[i] = data.get(2 * i + 1);
            }

            StringBuffer buffer = new StringBuffer(getResources().getString(NAMES[CORRELATION]));
            buffer.append(" r=");
            // The correlation needs at least two points, so fewer show '?' instead.
            appendNumber((n < 2) ? Double.NaN : new PearsonsCorrelation().correlation(x, y), buffer);
            setText(buffer);
        }

        @Override
        public double[] getPoints() {
            return points;
        }

        @Override
        public int getPointColor(int backgroundColor) {
            return (backgroundColor == Color.BLACK) ? Color.WHITE : Color.BLACK;
        }
    }
}
