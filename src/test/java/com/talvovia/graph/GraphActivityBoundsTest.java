/*
 * Edits the graph window through the bounds panel in Robolectric and reads the result back from
 * the GraphView. Each test draws first, so the default window, x from -5 over a range of 10, fits
 * the view before anything is changed. Edits are pushed by calling the view's own key and focus
 * listeners with the edited field. The log checkbox is clicked and the reset handler is called
 * directly. The polar test instead stores a window before the screen opens.
 */
package com.talvovia.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.talvovia.LeavesDefaultSettings;
import com.talvovia.calculator.IdRes;
import com.talvovia.util.AppContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bounds panel edits the window, switches log axes and resets the window. */
@RunWith(RobolectricTestRunner.class)
public class GraphActivityBoundsTest extends LeavesDefaultSettings {

    @Test
    public void typedBoundApplies() {
        GraphActivity activity = GraphScreen.open(1, "y=x").get();
        GraphView view = GraphScreen.view(activity);
        GraphScreen.draw(view);
        EditText xMax = (EditText) activity.findViewById(IdRes.graphXMax);
        xMax.setText("20");
        // Enter applies the typed bound: xMax 20 with xMin -5 gives a range of 20 - (-5) = 25.
        view.onKey(xMax, KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(-5.0, view.getXMin(), 0);
        assertEquals(25.0, view.getXRange(), 0);
    }

    @Test
    public void logAxisHasItsOwnWindow() {
        GraphActivity activity = GraphScreen.open(1, "y=x").get();
        GraphView view = GraphScreen.view(activity);
        GraphScreen.draw(view);
        CheckBox xLog = (CheckBox) activity.findViewById(IdRes.graphXLog);
        // Switching the x axis to log gives it a window from 1 to 10 (xMin 1, range 9), and
        // switching back brings back xMin -5.
        xLog.performClick();
        assertEquals(1.0, view.getXMin(), 0);
        assertEquals(9.0, view.getXRange(), 0);
        xLog.performClick();
        assertEquals(-5.0, view.getXMin(), 0);
    }

    @Test
    public void resetRestoresTheDefaultWindow() {
        GraphActivity activity = GraphScreen.open(1, "y=x").get();
        GraphView view = GraphScreen.view(activity);
        GraphScreen.draw(view);
        double yRange = view.getYRange();
        EditText yMin = (EditText) activity.findViewById(IdRes.graphYMin);
        yMin.setText("-1");
        // Losing focus also applies the edit, so the y range changes.
        view.onFocusChange(yMin, false);
        assertTrue(view.getYRange() != yRange);
        // Reset is called with a null view. x returns to -5 with range 10, and y returns to the
        // range drawn before the edit.
        activity.resetBoundsClick(null);
        assertEquals(-5.0, view.getXMin(), 0);
        assertEquals(10.0, view.getXRange(), 0);
        assertEquals(yRange, view.getYRange(), 1e-12);
        assertTrue(yRange > 0);
    }

    @Test
    public void polarWindowWithoutAngleRangeTakesAFullTurnInRadians() {
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        // A mode 3 window is stored with no angle range before the screen opens. The t range then
        // ends at 2π.
        GraphIO.saveWindow(3, -5, 10, 5, 10, false, false);
        assertEquals(2 * Math.PI, GraphScreen.view(GraphScreen.open(3, "2").get()).getTMax(), 0);
    }
}
