/*
 * Checks which side panel the graph screen shows. Choosing a position in the action bar list
 * through onNavigationItemSelected shows one panel and hides the others. In full screen the
 * context menu's readings item shows the readings panel instead, and that choice must survive the
 * activity being recreated.
 */
package com.talvovia.graph;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.talvovia.LeavesDefaultSettings;
import com.talvovia.calculator.IdRes;
import com.talvovia.prefs.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The side panel is chosen from the action bar list, or from the split screen menu. */
@RunWith(RobolectricTestRunner.class)
public class GraphActivityPanelTest extends LeavesDefaultSettings {

    @Test
    public void listShowsTheChosenPanel() {
        // Three stored strings, of which the one at id 1 is empty, give two rows in the equation
        // list later.
        GraphActivity activity = GraphScreen.open(1, "y=x", "", "y=2x").get();
        // Position 2 shows the bounds panel and hides the equation list.
        activity.onNavigationItemSelected(2, 2);
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.graphBounds).getVisibility());
        assertEquals(View.GONE, activity.findViewById(IdRes.graphEquations).getVisibility());

        // Position 3 swaps to the equation list.
        activity.onNavigationItemSelected(3, 3);
        assertEquals(View.GONE, activity.findViewById(IdRes.graphBounds).getVisibility());
        // One row per equation
        assertEquals(2, ((LinearLayout) activity.findViewById(IdRes.graphEquationList)).getChildCount());
    }

    @Test
    public void splitScreenMenuShowsThePanelAndKeepsItAcrossARestart() {
        // Full screen is set first, so the panel is chosen through the context menu's readings
        // item.
        SettingsActivity.setFullScreen(RuntimeEnvironment.getApplication(), true);
        ActivityController<GraphActivity> controller = GraphScreen.open(1, "y=x");
        controller.get().onContextItemSelected(new RoboMenuItem(IdRes.MenuItemReadings));
        assertEquals(View.VISIBLE, readingsPanel(controller.get()).getVisibility());

        // recreate tears the activity down and builds it again; idle lets posted work run before
        // the panel is read.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, readingsPanel(controller.get()).getVisibility());
    }

    /**
     * The readings layout sits inside the panel whose visibility is switched, so its parent is
     * what gets checked.
     */
    private static View readingsPanel(GraphActivity activity) {
        return (View) activity.findViewById(IdRes.graphReadings).getParent();
    }
}
