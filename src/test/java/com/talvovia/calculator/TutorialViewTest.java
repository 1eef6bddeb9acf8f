/*
 * Drives TutorialView directly for three tutorial type flags, then inside CalculatorUIActivity.
 * The test reaches the view's parts by child index: 0 is the message text, 1 is Next, 2 is Back
 * and 3 is Finish. The current step and the pending state outlive each view, so a new view resumes
 * where the old one stopped, and the activity part depends on the state the loop leaves. A shared
 * listener counts the Finish clicks across all three tutorials.
 */
package com.talvovia.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvovia.LeavesDefaultSettings;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TutorialViewTest extends LeavesDefaultSettings {

    /** The tutorial shown just above the history, or null. */
    private static TutorialView shownTutorial(CalculatorUIActivity activity) {
        View scroller = activity.findViewById(IdRes.calcScroller);
        LinearLayout column = (LinearLayout) scroller.getParent();
        // If the scroller were the column's first child, the index would be -1; getChildAt then
        // returns null, which fails instanceof and yields null.
        View above = column.getChildAt(column.indexOfChild(scroller) - 1);
        return above instanceof TutorialView ? (TutorialView) above : null;
    }

    private static String message(TutorialView view) {
        return ((TextView) view.getChildAt(0)).getText().toString();
    }

    @Test
    public void eachTutorialRunsToItsLastStepAndIsShownWhilePendingAndFromTheMenu() {
        Context context = RuntimeEnvironment.getApplication();
        // Row t of steps lists, in order, the messages for types[t]: 15, 3 and 12 steps.
        int[] types = { 0x10000000, 0x20000000, 0x40000000 };
        int[][] steps = {
            { StringIds.calc_tutorial1, StringIds.calc_tutorial2, StringIds.calc_tutorial3, StringIds.calc_tutorial4,
              StringIds.calc_tutorial5, StringIds.calc_tutorial6, StringIds.calc_tutorial7, StringIds.calc_tutorial8,
              StringIds.calc_tutorial9, StringIds.calc_tutorial10, StringIds.calc_tutorial11, StringIds.calc_tutorial12,
              StringIds.calc_tutorial13, StringIds.calc_tutorial14, StringIds.calc_tutorial15 },
            { StringIds.graph_eq_tutorial1, StringIds.graph_eq_tutorial2, StringIds.graph_eq_tutorial3 },
            { StringIds.graph_tutorial1, StringIds.graph_tutorial2, StringIds.graph_tutorial3, StringIds.graph_tutorial4,
              StringIds.graph_tutorial5, StringIds.graph_tutorial6, StringIds.graph_tutorial7, StringIds.graph_tutorial8,
              StringIds.graph_tutorial9, StringIds.graph_tutorial10, StringIds.graph_tutorial11, StringIds.graph_tutorial12 },
        };
        // A one-element array lets the anonymous listener change the count, because captured
        // locals must be effectively final.
        final int[] finished = { 0 };
        FinishListener listener = new FinishListener() {
            public void onFinish() {
                finished[0]++;
            }
        };
        for (int t = 0; t < types.length; t++) {
            TutorialView view = new TutorialView(context, listener, types[t]);
            // Next is taken once and reused, since each click changes the same view in place.
            View next = view.getChildAt(1);
            for (int i = 0; i < steps[t].length; i++) {
                assertEquals(context.getString(steps[t][i]), message(view));
                // every step, the last one too, keeps the tutorial pending
                assertTrue(TutorialView.isTutorialPending(context, types[t]));
                // Next is not clicked on the last step; there it is expected to be INVISIBLE.
                if (i < steps[t].length - 1) {
                    next.performClick();
                }
            }
            assertEquals(View.INVISIBLE, next.getVisibility());
            // a view made again resumes at the last step, and Back goes one step back
            view = new TutorialView(context, listener, types[t]);
            assertEquals(context.getString(steps[t][steps[t].length - 1]), message(view));
            // Back goes one step back: for the calculator tutorial, from the 15th message to the
            // 14th.
            view.getChildAt(2).performClick();
            assertEquals(context.getString(steps[t][steps[t].length - 2]), message(view));
            view.getChildAt(3).performClick();
            // Each Finish adds one, so after types[0], [1] and [2] the count is 1, 2 and 3.
            assertEquals(t + 1, finished[0]);
        }

        // the calculator shows its tutorial while it is pending, and Finish ends it for good
        CalculatorUIActivity activity = Robolectric.buildActivity(CalculatorUIActivity.class).setup().get();
        TutorialView shown = shownTutorial(activity);
        shown.getChildAt(3).performClick();
        assertEquals(null, shownTutorial(activity));
        assertFalse(TutorialView.isTutorialPending(context, 0x10000000));
        // A fresh activity checks that the cleared state persists across launches.
        activity = Robolectric.buildActivity(CalculatorUIActivity.class).setup().get();
        assertEquals(null, shownTutorial(activity));
        // the menu shows it again from its first step
        activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, IdRes.MenuItemIntroTutorial, 0, 0, ""));
        assertEquals(context.getString(StringIds.calc_tutorial1), message(shownTutorial(activity)));
    }
}
