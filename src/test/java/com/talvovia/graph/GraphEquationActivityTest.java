/*
 * Exercises the graph equation editor in Robolectric. setUp marks the intro tutorial as seen, so
 * every test except the last starts on the equation rows. keys sends key codes through
 * onKeySelected as the keypad would, and row reads a row's stored equation text from the
 * scroller's inner layout. Several tests destroy one activity and start another to show that rows,
 * mode and tutorial state are written to storage. menu builds a fresh MenuBuilder through
 * onCreateOptionsMenu so items can be looked up by id, and the last test clears the tutorial
 * preferences to see the tutorial again.
 */
package com.talvovia.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.talvovia.LeavesDefaultSettings;
import com.talvovia.calculator.CalcEngIface;
import com.talvovia.calculator.CalculatorUIActivity;
import com.talvovia.calculator.IdRes;
import com.talvovia.calculator.StringIds;
import com.talvovia.calculator.TutorialView;
import com.talvovia.keypad.KeyCell;
import com.talvovia.keypad.KeyboardManageActivity;
import com.talvovia.library.LibraryManageActivity;
import com.talvovia.prefs.SettingsActivity;
import com.talvovia.util.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GraphEquationActivityTest extends LeavesDefaultSettings {
    /**
     * The application context set by withoutTutorial, used to check settings and preferences.
     */
    private Context context;

    @Before
    public void setUp() {
        context = withoutTutorial();
    }

    /** The intro tutorial is tested on its own; the other tests start without it. */
    static Context withoutTutorial() {
        Context context = RuntimeEnvironment.getApplication();
        AppContextHolder.context = context;
        // Counting the tutorial once under this flag keeps it from showing in the activities the
        // tests start.
        TutorialView.incrementTutorialCount(context, 0x20000000);
        return context;
    }

    /**
     * setup runs the activity through create, start and resume, so views can be found right away.
     */
    private static ActivityController<GraphEquationActivity> start() {
        return Robolectric.buildActivity(GraphEquationActivity.class).setup();
    }

    /**
     * Each code becomes a KeyCell with 0 as its second argument and is handed to the activity as
     * if pressed.
     */
    private static void keys(GraphEquationActivity a, int... codes) {
        for (int code : codes)
            a.onKeySelected(new KeyCell(code, 0));
    }

    private static ViewGroup rows(GraphEquationActivity a) {
        // The rows are children of the scroller's first child.
        return (ViewGroup) ((ViewGroup) a.findViewById(IdRes.graphEqScroller)).getChildAt(0);
    }

    private static String row(GraphEquationActivity a, int i) {
        return ((GraphEqLayout) rows(a).getChildAt(i)).getEquationText();
    }

    private static MenuBuilder menu(GraphEquationActivity a) {
        MenuBuilder menu = new MenuBuilder(a);
        // A fresh menu is built on each call, and items found in it are passed back to
        // onOptionsItemSelected.
        a.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void equationsTypedOnTheKeypadAreKeptAndReachTheEngine() {
        ActivityController<GraphEquationActivity> ctl = start();
        GraphEquationActivity a = ctl.get();
        // Typed into row 0. The stored text checked after the restart is the editor's calc form of
        // these keys, not the typed characters.
        keys(a, 'y', '=', 'x', 65544, '+', '1');
        // 12 rows: two per equation, eq_count (6) equations
        assertEquals(12, rows(a).getChildCount());
        // Tearing down writes the rows, and a new activity reads them back.
        ctl.pause().stop().destroy();

        GraphEquationActivity b = start().get();
        assertEquals("y=x@EXPON`2`+1", row(b, 0));
        // the engine gets the calc text: y = x^2 + 1 at x = 2
        GraphIO.applyToEngine(context, 1);
        // Passed to the engine call; its contents are not checked.
        int[] counts = new int[6];
        assertEquals(5.0, CalcEngIface.getCartesianTablePoints(0, 2, 1, 1, true, null, counts)[1], 1e-9);
    }

    @Test
    public void undoAndRedo() {
        GraphEquationActivity a = start().get();
        // Types 2 then x. Each 65583 takes back one key, giving "2" and then "".
        keys(a, '2', 'x');
        keys(a, 65583);
        assertEquals("2", row(a, 0));
        keys(a, 65583);
        assertEquals("", row(a, 0));
        // Two 65584s replay both keys, back to "2x".
        keys(a, 65584, 65584);
        assertEquals("2x", row(a, 0));
        keys(a, 65537, '3'); // clear the row, and type again at its start
        assertEquals("3", row(a, 0));
    }

    @Test
    public void freeVersionTogglesFunctionAndRegression() {
        ActivityController<GraphEquationActivity> ctl = start();
        GraphEquationActivity a = ctl.get();
        TextView mode = (TextView) a.findViewById(IdRes.graphEqMode);
        assertEquals(a.getString(StringIds.Function), mode.getText().toString());
        // The click switches to Regression, which gives 99 rows, shows the regression type and
        // hides the trig unit.
        a.modeClick(mode);
        assertEquals(a.getString(StringIds.Regression), mode.getText().toString());
        assertEquals(99, rows(a).getChildCount());
        assertEquals(View.VISIBLE, a.findViewById(IdRes.graphEqRegressionType).getVisibility());
        assertEquals(View.GONE, a.findViewById(IdRes.graphEqTrigUnit).getVisibility());
        // no chooser in the free build
        assertNull(ShadowDialog.getLatestDialog());
        // Back to Function, with 12 rows again.
        a.modeClick(mode);
        assertEquals(a.getString(StringIds.Function), mode.getText().toString());
        assertEquals(12, rows(a).getChildCount());
        // A third click returns to Regression, and pausing stores that mode as 5.
        a.modeClick(mode);
        ctl.pause();
        assertEquals(5, SettingsActivity.getGraphMode());
    }

    @Test
    public void trigUnitCyclesRadDegGrad() {
        GraphEquationActivity a = start().get();
        TextView unit = (TextView) a.findViewById(IdRes.graphEqTrigUnit);
        assertEquals(a.getString(StringIds.rad), unit.getText().toString());
        // Starting from rad, three clicks store 1, 2 and then 0, with the names deg, grad and rad.
        int[] expected = { 1, 2, 0 };
        int[] names = { StringIds.deg, StringIds.grad, StringIds.rad };
        for (int i = 0; i < 3; i++) {
            a.trigUnitClick(unit);
            assertEquals(expected[i], SettingsActivity.getTrigUnit());
            assertEquals(a.getString(names[i]), unit.getText().toString());
        }
    }

    @Test
    public void clearAllAfterConfirming() {
        GraphEquationActivity a = start().get();
        keys(a, '3');
        // Clear all asks for confirmation first; idle lets the dialog show.
        a.onOptionsItemSelected(menu(a).findItem(IdRes.MenuItemClearAll));
        shadowOf(a.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The row is cleared only after the positive button; the second idle runs posted work
        // before the row is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(a.getMainLooper()).idle();
        assertEquals("", row(a, 0));
    }

    @Test
    public void menuOpensTheOtherScreens() {
        GraphEquationActivity a = start().get();
        MenuBuilder menu = menu(a);
        // Parallel arrays: items[i] must start screens[i].
        int[] items = { IdRes.MenuItemGraph, IdRes.MenuItemTable, IdRes.MenuItemCalculator, IdRes.MenuItemSettings,
                IdRes.MenuItemLibrary, IdRes.MenuItemKeyboards };
        Class<?>[] screens = { GraphActivity.class, TableActivity.class, CalculatorUIActivity.class,
                SettingsActivity.class, LibraryManageActivity.class, KeyboardManageActivity.class };
        for (int i = 0; i < items.length; i++) {
            // Each selection must report itself handled and start the matching screen, read in
            // order from the shadow.
            assertTrue(a.onOptionsItemSelected(menu.findItem(items[i])));
            assertEquals(screens[i].getName(),
                    shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        // CSV import and export are for the full version only
        assertFalse(menu.findItem(IdRes.MenuItemImport).isVisible());
    }

    @Test
    public void fullScreenToggleRestartsWithoutTitle() {
        GraphEquationActivity a = start().get();
        // The toggle stores full screen, finishes this activity and starts it again.
        a.onOptionsItemSelected(menu(a).findItem(IdRes.MenuItemFullScreen));
        assertTrue(SettingsActivity.isFullScreen(context));
        assertTrue(a.isFinishing());
        assertEquals(GraphEquationActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // A new activity started under the stored setting has no support action bar and offers the
        // exit-full-screen title.
        GraphEquationActivity b = start().get();
        assertNull(b.getSupportActionBar());
        assertEquals(a.getString(StringIds.exit_fullscreen),
                menu(b).findItem(IdRes.MenuItemFullScreen).getTitle().toString());
    }

    @Test
    public void introTutorialShowsUntilFinished() {
        // Clearing the "tutorial" preferences undoes setUp, so the intro shows on start.
        context.getSharedPreferences("tutorial", Context.MODE_PRIVATE).edit().clear().commit();
        ActivityController<GraphEquationActivity> ctl = start();
        GraphEquationActivity a = ctl.get();
        ViewGroup root = (ViewGroup) a.findViewById(IdRes.graphEqRootRL);
        assertTrue(root.getChildAt(0) instanceof TutorialView);
        ViewGroup tutorial = (ViewGroup) root.getChildAt(0);
        // The Finish control is found among the tutorial's children by its text and clicked.
        for (int i = 0; i < tutorial.getChildCount(); i++) {
            View v = tutorial.getChildAt(i);
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(a.getString(StringIds.Finish)))
                v.performClick();
        }
        // Finishing removes the tutorial, and after a restart it stays gone until the menu item
        // shows it again.
        assertFalse(root.getChildAt(0) instanceof TutorialView);
        ctl.pause().stop().destroy();

        GraphEquationActivity b = start().get();
        root = (ViewGroup) b.findViewById(IdRes.graphEqRootRL);
        assertFalse(root.getChildAt(0) instanceof TutorialView);
        b.onOptionsItemSelected(menu(b).findItem(IdRes.MenuItemIntroTutorial));
        assertTrue(root.getChildAt(0) instanceof TutorialView);
    }
}
