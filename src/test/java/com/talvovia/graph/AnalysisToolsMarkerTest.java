/*
 * Drives the graph screen's readings panel by hand in Robolectric, with native graphics so drawing
 * and pixel positions are real. Helpers feed raw touch events to the GraphView, open a pair
 * reading's end picker and choose a list entry, and read a pair reading's text. Readings are added
 * through AnalysisToolsPointsTest.add, which draws before and after, so markers have pixel
 * positions before they are grabbed. The last test destroys the activity and reopens it on the
 * same stored equation. It checks that markers, pair ends and the links between them come back
 * from the readings store.
 */
package com.talvovia.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvovia.LeavesDefaultSettings;
import com.talvovia.calculator.IdRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Markers traced by dragging, the readings between two of them, the picker and the store. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalysisToolsMarkerTest extends LeavesDefaultSettings {

    /**
     * Calls onTouchEvent directly, without dispatch, so the view sees exactly one event per call.
     * Down time and event time are the same moment.
     */
    private static void touch(GraphView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Picks the n-th entry of the marker picker that the end opens. */
    private static void pick(AnalysisTools.MarkerEnd end, int entry) {
        // The click is what shows the picker, so the latest dialog fetched next belongs to this
        // end.
        end.performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(picker).clickOnItem(entry);
    }

    /**
     * The reading's text sits in its third child. Child 2 is cast to TextView, so a change in the
     * PairReading layout breaks every text assertion here.
     */
    private static String text(AnalysisTools.PairReading reading) {
        return ((TextView) reading.getChildAt(2)).getText().toString();
    }

    @Test
    public void markerIsDraggedAlongTheCurve() {
        GraphActivity activity = GraphScreen.open(1, "y=x^2").get();
        GraphView view = GraphScreen.view(activity);
        LinearLayout readings = AnalysisToolsPointsTest.add(activity, IdRes.MenuItemAddMkr);
        GraphItem marker = (GraphItem) readings.getChildAt(0);

        // The down lands on the marker's own pixel so that the gesture grabs it; the move then
        // targets the pixel of graph point (1, 1).
        touch(view, MotionEvent.ACTION_DOWN, marker.getPixelX(), marker.getPixelY());
        touch(view, MotionEvent.ACTION_MOVE, view.xToPixel(1), view.yToPixel(1));
        GraphScreen.draw(view);
        // On the curve, at the pixel column nearest x = 1
        assertEquals(1, marker.getXValue(), view.getXRange() / view.getWidth());
        // y is checked against x squared with a tight bound, so the marker must stay on y=x^2 at
        // whatever column it ended in.
        assertEquals(marker.getXValue() * marker.getXValue(), marker.getYValue(), 1e-12);
    }

    @Test
    public void pickerChoosesTheEndsOfADeltaAndADistance() {
        GraphActivity activity = GraphScreen.open(1, "y=x-1").get();
        // With these four items the children are 0 root, 1 y-axis intercept, 2 delta and 3
        // distance.
        LinearLayout readings = AnalysisToolsPointsTest.add(activity, IdRes.MenuItemAddRoot,
            IdRes.MenuItemAddYAxisIntersect, IdRes.MenuItemAddDelta, IdRes.MenuItemAddDistance);
        AnalysisTools.PairReading delta = (AnalysisTools.PairReading) readings.getChildAt(2);
        AnalysisTools.PairReading distance = (AnalysisTools.PairReading) readings.getChildAt(3);

        // The plain marker, then one entry per graph item
        delta.first.performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Three entries here: the plain marker and the two point readings.
        assertEquals(3, picker.getListView().getAdapter().getCount());
        // Entry k from 1 upward maps to reading child k - 1, so entry 1 is the root and entry 2
        // the y-axis intercept, as the assertSame below checks for the first end.
        pick(delta.first, 1);
        pick(delta.second, 2);
        assertSame(readings.getChildAt(0), delta.first.item);
        // From the root (1, 0) to the y-axis intercept (0, -1)
        assertEquals("Delta (\u22121, \u22121)", text(delta));

        // Same ends for the distance: sqrt(1 + 1) = 1.41421356237 between (1, 0) and (0, -1).
        pick(distance.first, 1);
        pick(distance.second, 2);
        assertEquals("Distance 1.41421356237", text(distance));
        // After entry 0 the second end gives no point here, and the reading shows ? instead of a
        // number.
        pick(distance.second, 0);
        assertEquals("Distance ?", text(distance));
    }

    @Test
    public void addButtonOpensTheReadingsMenuOfTheMode() {
        // Mode 2 with the two equations "t" and "t". The add button must open the readings menu
        // for that mode, which lists nine entries here.
        GraphActivity activity = GraphScreen.open(2, "t", "t").get();
        activity.findViewById(IdRes.graphAddReading).performClick();
        // The main looper must run before the menu dialog can be fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(9, menu.getListView().getAdapter().getCount());
    }

    @Test
    public void readingsAreKeptInTheirStore() {
        // The controller is kept so the activity can be paused, stopped and destroyed, which is
        // what writes the readings store.
        ActivityController<GraphActivity> controller = GraphScreen.open(1, "y=x-1");
        LinearLayout readings = AnalysisToolsPointsTest.add(controller.get(), IdRes.MenuItemAddMkr,
            IdRes.MenuItemAddRoot, IdRes.MenuItemAddDelta);
        AnalysisTools.PairReading delta = (AnalysisTools.PairReading) readings.getChildAt(2);
        // Delta ends: entry 1 is the marker (child 0) and entry 2 the root (child 1).
        pick(delta.first, 1);
        pick(delta.second, 2);
        // Kept so it can be compared after the reload with a tolerance of 0.
        double markerX = ((GraphItem) readings.getChildAt(0)).getXValue();

        controller.pause().stop().destroy();
        // Three readings were recorded under "Count" in mode 1's readings preferences.
        assertEquals(3, GraphIO.getReadingsPrefs(1).getInt("Count", 0));
        // No menu items are passed, so add only draws and every reading seen comes from the store.
        readings = AnalysisToolsPointsTest.add(GraphScreen.open(1, "y=x-1").get());
        assertEquals(3, readings.getChildCount());
        assertEquals(markerX, ((GraphItem) readings.getChildAt(0)).getXValue(), 0);
        // The root of y=x-1 is placed again at x = 1.
        assertEquals(1, ((GraphItem) readings.getChildAt(1)).getXValue(), 1e-12);
        delta = (AnalysisTools.PairReading) readings.getChildAt(2);
        // The delta's second end refers to the reloaded root reading itself.
        assertSame(readings.getChildAt(1), delta.second.item);
    }
}
