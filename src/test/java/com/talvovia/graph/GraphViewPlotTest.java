/*
 * Draws each graph mode in a GraphView with native graphics and checks the colours of bitmap
 * pixels at graph coordinates, mapped through xToPixel and yToPixel. Each test opens GraphScreen
 * with a mode number and its equations, draws once, and then either reads the exact pixel with
 * colorAt or searches a 3 x 3 patch with near. A background setting stored before the view opens
 * changes the axis colour.
 */
package com.talvovia.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.talvovia.LeavesDefaultSettings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Each graph mode draws its equations where they belong. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphViewPlotTest extends LeavesDefaultSettings {

    /** Whether the color occurs within a pixel of the graph point; GRAY matches any gray. */
    private static boolean near(Bitmap bitmap, GraphView view, double x, double y, int color) {
        // Rounds to the nearest pixel; the 3 x 3 search around it covers anti-aliasing and a line
        // that falls between pixels.
        int px = Math.round(view.xToPixel(x));
        int py = Math.round(view.yToPixel(y));
        for (int i = px - 1; i <= px + 1; i++) {
            for (int j = py - 1; j <= py + 1; j++) {
                int c = bitmap.getPixel(i, j);
                // For GRAY, any opaque or translucent pixel with equal red, green and blue
                // strictly between 0x20 and 0xc0 matches (0x80 gray does; black and white do not).
                if (c == color || (color == Color.GRAY && Color.red(c) == Color.blue(c)
                    && Color.red(c) == Color.green(c) && Color.red(c) > 0x20 && Color.red(c) < 0xc0)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void functionPassesThroughItsPoints() {
        GraphView view = GraphScreen.view(GraphScreen.open(1, "y=x^2").get());
        Bitmap bitmap = GraphScreen.draw(view);
        // Both points lie on y = x^2: 1 = 1^2 and 4 = (-2)^2.
        assertEquals(Color.BLUE, GraphScreen.colorAt(bitmap, view, 1, 1));
        assertEquals(Color.BLUE, GraphScreen.colorAt(bitmap, view, -2, 4));
    }

    @Test
    public void whiteBackgroundFromTheSettingsGetsBlackAxes() {
        // Stored before the view is opened so that the view reads it when it is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("graph_bg_color", "1").commit();
        GraphView view = GraphScreen.view(GraphScreen.open(1, "y=x^2").get());
        // the y axis: a dark line, half on each of two pixels
        assertTrue(Color.red(GraphScreen.colorAt(GraphScreen.draw(view), view, 0, 3)) < 0xc0);
    }

    @Test
    public void inequalityShadesOnlyItsSide() {
        GraphView view = GraphScreen.view(GraphScreen.open(1, "x^2+y^2<4").get());
        Bitmap bitmap = GraphScreen.draw(view);
        // Half-transparent blue inside the circle, nothing above or beside it
        assertEquals(0x800000ff, GraphScreen.colorAt(bitmap, view, 1, 1));
        assertEquals(0, Color.alpha(GraphScreen.colorAt(bitmap, view, 1, 3)));
        assertEquals(0, Color.alpha(GraphScreen.colorAt(bitmap, view, 3, 1)));
    }

    @Test
    public void parametricCurveRunsThroughItsT() {
        // x = 3cos t, y = 2sin t is an ellipse; t = 0 gives (3, 0) and t = pi gives (-3, 0).
        GraphView view = GraphScreen.view(GraphScreen.open(2, "3cos(t)", "2sin(t)").get());
        Bitmap bitmap = GraphScreen.draw(view);
        assertTrue(near(bitmap, view, 3, 0, Color.BLUE));
        assertTrue(near(bitmap, view, -3, 0, Color.BLUE));
    }

    @Test
    public void polarCurveLiesOnItsRadiusInsideThePolarGrid() {
        GraphView view = GraphScreen.view(GraphScreen.open(3, "2").get());
        Bitmap bitmap = GraphScreen.draw(view);
        // A constant r = 2 at the angle of 1 radian.
        assertTrue(near(bitmap, view, 2 * Math.cos(1), 2 * Math.sin(1), Color.BLUE));
        // The grid circle of radius 4, off the axes and diagonals
        assertTrue(near(bitmap, view, 4 * Math.cos(Math.PI / 6), 4 * Math.sin(Math.PI / 6), Color.GRAY));
    }

    @Test
    public void implicitCurveIsDrawnWhole() {
        // Both points satisfy x^2 + y^2 = 4: 4 + 0 and 0 + 4.
        GraphView view = GraphScreen.view(GraphScreen.open(4, "x^2+y^2=4").get());
        Bitmap bitmap = GraphScreen.draw(view);
        assertTrue(near(bitmap, view, 2, 0, Color.BLUE));
        assertTrue(near(bitmap, view, 0, -2, Color.BLUE));
    }

    @Test
    public void regressionShowsItsPointsAndCurve() {
        // Pairs (1,2), (2,3), (3,5): mean x 2, mean y 10/3; slope (4/3 + 5/3) / 2 = 1.5, intercept
        // 10/3 - 3 = 1/3, so x = 4 gives 6 1/3.
        GraphScreen.storeRegression(1, 2, 2, 3, 3, 5);
        GraphView view = GraphScreen.view(GraphScreen.open(5).get());
        Bitmap bitmap = GraphScreen.draw(view);
        // The stored data point (2, 3) is drawn in green, apart from the fitted curve.
        assertTrue(near(bitmap, view, 2, 3, Color.GREEN));
        // Least squares line y = 1.5x + 1/3
        assertTrue(near(bitmap, view, 4, 6 + 1 / 3.0, Color.BLUE));
    }
}
