/*
 * Checks each special-point reading against curves whose answers are worked out by hand: roots,
 * axis intercepts, peaks and troughs, an intersection and the correlation coefficient of
 * regression data. The shared add helper, also used by the marker tests, selects context-menu
 * items on the activity and draws the GraphView around them. Each point reading is a GraphItem
 * child of the marker layout, in the order the menu items were passed. assertPoint compares its x
 * and y within a tolerance set per test.
 */
package com.talvovia.graph;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvovia.LeavesDefaultSettings;
import com.talvovia.calculator.IdRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/** Each special point of a curve, through the readings menu, on curves whose answers are known. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalysisToolsPointsTest extends LeavesDefaultSettings {

    /**
     * Adds the readings through the menu to the plot that shows, and draws, which places them;
     * returns the readings.
     */
    static LinearLayout add(GraphActivity activity, int... menuItems) {
        // The first draw fits the window to the view, so the readings are added on the real
        // window. The second draw places them on the curve.
        GraphScreen.draw(GraphScreen.view(activity));
        for (int id : menuItems) {
            // Each id goes through onContextItemSelected as if chosen from the readings menu. Ids
            // are applied in order, so child i matches menuItems[i].
            activity.onContextItemSelected(new RoboMenuItem(id));
        }
        GraphScreen.draw(GraphScreen.view(activity));
        // The readings are the children of the analysis tools' marker layout.
        return activity.graphLayout.getAnalysisTools().getMarkerLayout();
    }

    private static void assertPoint(double x, double y, LinearLayout readings, int index,
        double delta) {
        GraphItem item = (GraphItem) readings.getChildAt(index);
        assertEquals(x, item.getXValue(), delta);
        assertEquals(y, item.getYValue(), delta);
    }

    @Test
    public void rootNearestTheTarget() {
        GraphActivity activity = GraphScreen.open(1, "y=x^2-4").get();
        LinearLayout readings = add(activity, IdRes.MenuItemAddRoot);
        GraphItem root = (GraphItem) readings.getChildAt(0);
        // y=x^2-4 has roots at -2 and 2; abs accepts whichever one the reading starts on.
        assertEquals(2, Math.abs(root.getXValue()), 1e-12);

        // Dragged towards 3, it moves to the root at 2
        ((PointItem) root).moveTo(3, 0);
        GraphScreen.draw(GraphScreen.view(activity));
        assertPoint(2, 0, readings, 0, 1e-12);
        assertEquals("Root (2, 0)", root.getText().toString());
    }

    @Test
    public void axisInterceptsOfAParametricLine() {
        // x = t, y = 2t - 2: y is 0 at t = 1, giving (1, 0), and x is 0 at t = 0, giving (0, -2).
        GraphActivity activity = GraphScreen.open(2, "t", "2t-2").get();
        LinearLayout readings = add(activity, IdRes.MenuItemAddXAxisIntersect,
            IdRes.MenuItemAddYAxisIntersect);
        assertPoint(1, 0, readings, 0, 1e-12);
        assertPoint(0, -2, readings, 1, 1e-12);
    }

    @Test
    public void peakAndTroughOfACubic() {
        // y' = 3x^2 - 3 is zero at x = -1 and x = 1, so y(-1) = 2 is the peak and y(1) = -2 the
        // trough. These are checked to 1e-6, looser than the 1e-12 used for roots and intercepts.
        GraphActivity activity = GraphScreen.open(1, "y=x^3-3x").get();
        LinearLayout readings = add(activity, IdRes.MenuItemAddPeak, IdRes.MenuItemAddTrough);
        assertPoint(-1, 2, readings, 0, 1e-6);
        assertPoint(1, -2, readings, 1, 1e-6);
    }

    @Test
    public void peaksAndTroughsInXAndYOfAnEllipse() {
        // x = 3cos(t), y = 2sin(t): x peaks at 3 and dips to -3 where y is 0, and y peaks at 2 and
        // dips to -2 where x is 0.
        GraphActivity activity = GraphScreen.open(2, "3cos(t)", "2sin(t)").get();
        LinearLayout readings = add(activity, IdRes.MenuItemAddPeakX, IdRes.MenuItemAddTroughX,
            IdRes.MenuItemAddPeakY, IdRes.MenuItemAddTroughY);
        assertPoint(3, 0, readings, 0, 1e-6);
        assertPoint(-3, 0, readings, 1, 1e-6);
        assertPoint(0, 2, readings, 2, 1e-6);
        assertPoint(0, -2, readings, 3, 1e-6);
    }

    @Test
    public void intersectionOfTwoLines() {
        // y=x and y=2-x meet where x = 2 - x, at (1, 1).
        GraphActivity activity = GraphScreen.open(1, "y=x", "", "y=2-x").get();
        LinearLayout readings = add(activity, IdRes.MenuItemAddIntersect);
        assertPoint(1, 1, readings, 0, 1e-12);
    }

    @Test
    public void correlationCoefficientOfTheRegressionPoints() {
        // Points (1, 2), (2, 3), (3, 5): the means are 2 and 10/3, Sxy = 3, Sxx = 2 and Syy =
        // 42/9, so r = 9/sqrt(84).
        GraphScreen.storeRegression(1, 2, 2, 3, 3, 5);
        // With display_graph_readings on, the regression points are drawn with labels, and the
        // pixel assertion below depends on it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("display_graph_readings", true).commit();
        // Mode 5 is opened with no equations, so the points stored above are the data.
        GraphActivity activity = GraphScreen.open(5).get();
        LinearLayout readings = add(activity, IdRes.MenuItemAddCorrelationCoefficient);
        // r = 3 / sqrt(2 * 42/9)
        assertEquals("Correlation coefficient r=0.981980506062",
            ((TextView) readings.getChildAt(0)).getText().toString());
        // With the readings displayed its points are labelled, white on the black background
        GraphView view = GraphScreen.view(activity);
        // The pixel at graph point (2, 3), one of the data points, must be white.
        assertEquals(Color.WHITE, GraphScreen.colorAt(GraphScreen.draw(view), view, 2, 3));
    }
}
