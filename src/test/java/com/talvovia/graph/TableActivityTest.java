/*
 * Runs TableActivity under Robolectric with legacy graphics, so that ShadowCanvas records drawn
 * text. It checks TableView for each graph mode, for touch scrolling and zoom, and for the menu.
 * Each test stores the mode, start, step, variable and equations before building the activity. It
 * then reads what the view drew: cell and row texts picked out by paint, and the heading and
 * formulas from child views. The pause checks show that TableActivity writes the scrolled start
 * and the zoomed step back to the preferences.
 */
package com.talvovia.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.talvovia.LeavesDefaultSettings;
import com.talvovia.calculator.CalculatorUIActivity;
import com.talvovia.calculator.IdRes;
import com.talvovia.calculator.StringIds;
import com.talvovia.prefs.SettingsActivity;
import com.talvovia.util.AppContextHolder;
import com.talvovia.view.MathLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowZoomButtonsController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The table of values: one test per job of TableActivity and TableView. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = TableActivityTest.ShadowZoomButtons.class)
public class TableActivityTest extends LeavesDefaultSettings {

    /** Robolectric's shadow skips the controller's constructor, so showing its buttons on a touch would fail. */
    @Implements(ZoomButtonsController.class)
    public static class ShadowZoomButtons extends ShadowZoomButtonsController {
        @Implementation
        protected void setVisible(boolean visible) {
        }
    }

    private Application app;

    @Before
    public void setUp() {
        // AppContextHolder gets the test application for code that reads the context from it; text
        // box entry is switched on for every test.
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.context = app;
        SettingsActivity.setTextBoxEntry(app, true);
    }

    /** Stores the equations of a mode (in id order) and the table settings, then opens the table. */
    private ActivityController<TableActivity> open(int mode, String start, String step, boolean byY,
            String... equations) {
        // Everything is committed before setup(), which runs the activity through create and
        // resume, so the activity reads these values as it starts.
        SettingsActivity.setGraphMode(app, mode);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("table_start", start)
                .putString("table_step", step).putString("table_variable", byY ? "1" : "0").commit();
        for (int id = 0; id < equations.length; id++) {
            // Blank strings are saved too, so later equations keep their ids; in regression mode
            // each x and each y value goes under its own id.
            GraphIO.saveEquation(equations[id], id, mode, true);
        }
        return Robolectric.buildActivity(TableActivity.class).setup();
    }

    private static TableView table(ActivityController<TableActivity> c) {
        return (TableView) c.get().findViewById(IdRes.table_view);
    }

    /**
     * What the table itself draws (not its headings), in order: each row's cells, then its value;
     * U+2212 read as '-'. The table draws first, and all with one paint.
     */
    private static List<ShadowCanvas.TextHistoryEvent> drawn(TableView v) {
        // The view is already laid out by setup(), so its width and height size the bitmap.
        Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        List<ShadowCanvas.TextHistoryEvent> events = new ArrayList<ShadowCanvas.TextHistoryEvent>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            // Compares paint objects by reference, keeping only texts drawn with the same paint as
            // the first text.
            if (shadow.getDrawnTextEvent(i).paint == shadow.getDrawnTextEvent(0).paint) {
                events.add(shadow.getDrawnTextEvent(i));
            }
        }
        return events;
    }

    /** The value of the first row: the first text drawn at the rows' x. */
    private static String firstRow(List<ShadowCanvas.TextHistoryEvent> events, float rowX) {
        for (ShadowCanvas.TextHistoryEvent e : events) {
            // The exact float comparison works because rowX is taken from the same recorded
            // events.
            if (e.x == rowX) {
                return e.text;
            }
        }
        // Null when no text was drawn at that x.
        return null;
    }

    private static List<String> texts(TableView v, int n) {
        List<String> texts = new ArrayList<String>();
        // Takes only the first n events, so callers count whole rows: each value column plus the
        // row's value.
        for (ShadowCanvas.TextHistoryEvent e : drawn(v).subList(0, n)) {
            texts.add(e.text.replace('\u2212', '-'));
        }
        return texts;
    }

    /** The argument's heading (the last child) and the first column's formula. */
    private static String heading(TableView v) {
        return ((TextView) v.getChildAt(v.getChildCount() - 1)).getText().toString();
    }

    private static String formula(TableView v, int child) {
        return ((MathLayout) v.getChildAt(child)).getHorizontalLayout().getPlainText();
    }

    private static void touch(TableView v, int action, long time, float x, float y) {
        // The event is recycled right after onTouchEvent returns, so the view must not keep it.
        MotionEvent e = MotionEvent.obtain(0, time, action, x, y, 0);
        v.onTouchEvent(e);
        e.recycle();
    }

    @Test
    public void functionTableByXShowsTheValuesOfEachEquation() {
        // Ids 0 and 2 hold equations and id 1 is blank, so each row shows two values, 2x + 1 then
        // x^2, before the row's x.
        TableView v = table(open(1, "0", "1", false, "y=2x+1", "", "y=x^(2)"));
        // row x=0: 1, 0; row 1: 3, 1; row 2: 5, 4
        assertEquals(Arrays.asList("1", "0", "0", "3", "1", "1", "5", "4", "2"), texts(v, 9));
        assertEquals("x", heading(v));
        // The first child view shows the first equation as its column heading.
        assertEquals("y=2x+1", formula(v, 0));
    }

    @Test
    public void functionTableByYShowsEachBranchOfX() {
        // On x^2 + y^2 = 25, y = 3 gives x = plus or minus 4 and y = 4 gives plus or minus 3; the
        // branch order is not asserted, hence containsAll.
        TableView v = table(open(1, "3", "1", true, "x^(2)+y^(2)=25"));
        List<String> t = texts(v, 6);
        assertEquals("y", heading(v));
        assertTrue(t.toString(), t.subList(0, 2).containsAll(Arrays.asList("-4", "4")));
        assertEquals("3", t.get(2));
        assertTrue(t.toString(), t.subList(3, 5).containsAll(Arrays.asList("-3", "3")));
        assertEquals("4", t.get(5));
    }

    @Test
    public void parametricTableShowsXAndYAtEachT() {
        // Each row shows x = t^2, y = 2t, then t: (0, 0), (1, 2), (4, 4) at t = 0, 1, 2.
        TableView v = table(open(2, "0", "1", false, "t^(2)", "2t"));
        assertEquals(Arrays.asList("0", "0", "0", "1", "2", "1", "4", "4", "2"), texts(v, 9));
        assertEquals("t", heading(v));
        assertEquals("x=t^(2)", formula(v, 0));
        assertEquals("y=2t", formula(v, 1));
    }

    @Test
    public void polarTableShowsRAtEachTheta() {
        // r = 2 theta gives 0, 2, 4 at theta = 0, 1, 2.
        TableView v = table(open(3, "0", "1", false, "2\u03b8"));
        assertEquals(Arrays.asList("0", "0", "2", "1", "4", "2"), texts(v, 6));
        assertEquals("\u03b8", heading(v));
    }

    @Test
    public void regressionTableShowsTheFittedCurve() {
        // (1,3), (2,5), (3,7) fit y = 1 + 2x
        TableView v = table(open(5, "0", "1", false, "1", "3", "2", "5", "3", "7"));
        // y = 1 + 2x at x = 0, 1, 2 gives 1, 3, 5; only the start of the formula is checked.
        assertEquals(Arrays.asList("1", "0", "3", "1", "5", "2"), texts(v, 6));
        assertEquals("x", heading(v));
        assertTrue(formula(v, 0), formula(v, 0).startsWith("y=1"));
    }

    @Test
    public void allCartesianModeSaysTheTableIsNotAvailable() {
        TableView v = table(open(4, "0", "1", false, "x^(2)+y^(2)<4"));
        // Only the heading child exists, and a touch is not consumed.
        assertEquals(1, v.getChildCount());
        assertEquals(app.getString(StringIds.table_not_available), heading(v));
        assertFalse(v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }

    @Test
    @Config(qualifiers = "w100dp")
    public void dragAndFlingScrollValuesAndColumnsAndPauseKeepsTheStart() {
        ActivityController<TableActivity> c = open(1, "0", "1", false,
                "y=x", "", "y=2x", "", "y=3x", "", "y=4x", "", "y=5x", "", "y=6x");
        TableView v = table(c);
        List<ShadowCanvas.TextHistoryEvent> before = drawn(v);
        // the row values are drawn leftmost
        float rowX = Float.MAX_VALUE;
        for (ShadowCanvas.TextHistoryEvent e : before) {
            rowX = Math.min(rowX, e.x);
        }
        List<Float> rowYs = new ArrayList<Float>();
        for (ShadowCanvas.TextHistoryEvent e : before) {
            if (e.x == rowX) {
                rowYs.add(e.y);
            }
        }
        // The distance between the first two row values is the height of one row.
        float rowPitch = rowYs.get(1) - rowYs.get(0);
        int firstHeaderLeft = v.getChildAt(0).getLeft();

        // drag up by one row and left: the rows start at x=1 and the columns move left
        long t = SystemClock.uptimeMillis();
        // The finger moves 30 pixels left and exactly one row up after one second, then lifts a
        // second later.
        touch(v, MotionEvent.ACTION_DOWN, t, 50, 300);
        touch(v, MotionEvent.ACTION_MOVE, t + 1000, 20, 300 - rowPitch);
        touch(v, MotionEvent.ACTION_UP, t + 2000, 20, 300 - rowPitch);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly "1" shows that one row was scrolled and the release added no more.
        assertEquals("1", firstRow(drawn(v), rowX));
        assertTrue(v.getChildAt(0).getLeft() < firstHeaderLeft);

        c.pause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Pause has written the scrolled start back to the preferences.
        assertEquals(1.0, Double.parseDouble(prefs.getString("table_start", "")), 1e-9);

        // a fast flick up keeps the rows moving after the finger leaves
        t = SystemClock.uptimeMillis();
        // Three moves of 20 pixels, 10 ms apart: 60 pixels in 30 ms.
        touch(v, MotionEvent.ACTION_DOWN, t, 50, 400);
        touch(v, MotionEvent.ACTION_MOVE, t + 10, 50, 380);
        touch(v, MotionEvent.ACTION_MOVE, t + 20, 50, 360);
        touch(v, MotionEvent.ACTION_UP, t + 30, 50, 340);
        // Three seconds of looper time let the scroll carry on after the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        double firstRow = Double.parseDouble(firstRow(drawn(v), rowX));
        // The finger alone moves 60 / rowPitch rows from start 1; the fling must add at least one
        // more row.
        assertTrue("first row " + firstRow, firstRow > 1 + 60 / rowPitch + 1);
    }

    @Test
    public void zoomChangesTheStepAndPauseKeepsIt() {
        ActivityController<TableActivity> c = open(1, "0", "1", false, "y=2x+1");
        TableView v = table(c);
        // Idling the looper applies the zoom before the texts are read.
        v.onZoom(true);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> t = texts(v, 4);
        // The row value is read rather than assumed, because zooming may move the start; texts 0
        // and 1 are the first row's cell and value, and text 3 is the next row's value.
        double row = Double.parseDouble(t.get(1));
        assertEquals(0.5, Double.parseDouble(t.get(3)) - row, 1e-9);
        // The first cell is 2x + 1 of its own row.
        assertEquals(2 * row + 1, Double.parseDouble(t.get(0)), 1e-9);

        c.pause();
        // The step is stored as the string "0.5".
        assertEquals("0.5", PreferenceManager.getDefaultSharedPreferences(app).getString("table_step", ""));
    }

    @Test
    public void menuOpensTheOtherScreens() {
        TableActivity a = open(1, "0", "1", false, "y=x").get();
        MenuBuilder menu = new MenuBuilder(a);
        // The sherlock MenuBuilder lets the activity fill a real menu without an action bar.
        a.onCreateOptionsMenu(menu);
        int[] ids = {IdRes.MenuItemCalculator, IdRes.MenuItemGraphEq, IdRes.MenuItemGraph, IdRes.MenuItemSettings};
        Class<?>[] screens = {CalculatorUIActivity.class, GraphEquationActivity.class, GraphActivity.class,
                SettingsActivity.class};
        for (int i = 0; i < ids.length; i++) {
            assertNotNull(menu.findItem(ids[i]));
            assertTrue(a.onOptionsItemSelected(new ActionMenuItem(a, 0, ids[i], 0, 0, "")));
            // getNextStartedActivity removes the intent it returns, so each pass sees the screen
            // its own item started.
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
