/*
 * Exercises the graph screen's options menu in Robolectric. The started helper wraps a
 * RoboMenuItem in ActionBarSherlock's MenuItemWrapper and passes it to onOptionsItemSelected. It
 * then returns the class name of the next intent the shadow recorded, so each call consumes one
 * started activity. The full-screen test stores the setting and builds the restarted activity by
 * hand from the old intent, since Robolectric launches nothing itself. The tutorial test checks
 * that the tutorial view is put in front of the graph layout and removed again.
 */
package com.talvovia.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.talvovia.LeavesDefaultSettings;
import com.talvovia.calculator.CalculatorUIActivity;
import com.talvovia.calculator.IdRes;
import com.talvovia.calculator.TutorialView;
import com.talvovia.keypad.KeyboardManageActivity;
import com.talvovia.prefs.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The menu leads to the other screens, switches full screen and shows the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class GraphActivityMenuTest extends LeavesDefaultSettings {

    private static String started(GraphActivity activity, int item) {
        activity.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.MenuItemWrapper(
            new RoboMenuItem(item)));
        // getNextStartedActivity removes the intent it returns, so successive calls see successive
        // starts.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void menuOpensTheOtherScreens() {
        GraphActivity activity = GraphScreen.open(1, "y=x").get();
        // Each item is checked right after it is selected, which pairs each menu id with its
        // screen.
        assertEquals(GraphEquationActivity.class.getName(), started(activity, IdRes.MenuItemGraphEq));
        assertEquals(TableActivity.class.getName(), started(activity, IdRes.MenuItemTable));
        assertEquals(CalculatorUIActivity.class.getName(), started(activity, IdRes.MenuItemCalculator));
        assertEquals(SettingsActivity.class.getName(), started(activity, IdRes.MenuItemSettings));
        assertEquals(KeyboardManageActivity.class.getName(), started(activity, IdRes.MenuItemKeyboards));
    }

    @Test
    public void fullScreenRestartsWithoutTitleAndKeepsThePanel() {
        GraphActivity activity = GraphScreen.open(1, "y=x").get();
        // Position 2 of the action bar list is the bounds panel, which the restarted screen must
        // still show.
        activity.onNavigationItemSelected(2, 2);
        // The started intent is read only to consume it. The toggle both stores the full-screen
        // setting and finishes this activity.
        started(activity, IdRes.MenuItemFullScreen);
        assertTrue(SettingsActivity.isFullScreen(activity));
        assertTrue(activity.isFinishing());

        // spinner_selection 2 carries the chosen panel into the restarted activity.
        Intent restart = new Intent(activity.getIntent()).putExtra("spinner_selection", 2);
        GraphActivity full = Robolectric.buildActivity(GraphActivity.class, restart).setup().get();
        // Idle lets posted work finish before the window flags and the panel are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue((full.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(android.view.View.VISIBLE, full.findViewById(IdRes.graphBounds).getVisibility());
    }

    @Test
    public void tutorialShowsAboveTheGraphUntilFinished() {
        GraphActivity activity = GraphScreen.open(1, "y=x").get();
        LinearLayout root = (LinearLayout) activity.findViewById(IdRes.graphRootLayout);
        activity.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.MenuItemWrapper(
            new RoboMenuItem(IdRes.MenuItemIntroTutorial)));
        // The tutorial is inserted at index 0 of the root layout, and the graph layout moves to
        // index 1.
        assertTrue(root.getChildAt(0) instanceof TutorialView);
        assertSame(activity.graphLayout, root.getChildAt(1));

        // onFinish removes the tutorial, puts the graph layout back at index 0 and leaves no
        // tutorial pending for that flag.
        activity.onFinish();
        assertSame(activity.graphLayout, root.getChildAt(0));
        assertFalse(TutorialView.isTutorialPending(activity, 0x40000000));
    }
}
