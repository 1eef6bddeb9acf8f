/*
 * Drives the main calculator screen through Robolectric, the way a user would. The helpers start
 * the manifest's launcher activity and feed key codes through onKeySelected. They then run the
 * main looper until evalTask is null and read rows back from problemLayout. In problemLayout a
 * problem and its answer alternate: index 0 is the first problem, index 1 its answer, and the
 * input row comes after the pairs. Several tests write preferences before launching, and the base
 * class resets preferences, workspace and keyboard after each test.
 */
package com.talvovia.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import com.talvovia.LeavesDefaultSettings;
import com.talvovia.calculator.workspace.WorkspaceIO;
import com.talvovia.calculator.workspace.WorkspaceManageActivity;
import com.talvovia.dialog.TextInputListener;
import com.talvovia.graph.GraphEquationActivity;
import com.talvovia.keypad.KeyboardManageActivity;
import com.talvovia.library.LibraryManageActivity;
import com.talvovia.prefs.SettingsActivity;
import com.talvovia.keypad.KeyCell;
import com.talvovia.view.MathLayout;
import com.talvovia.view.MathRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Native graphics mode lets the launch test really draw the window into a Bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalculatorUIActivityTest extends LeavesDefaultSettings {

    /** Starts the launcher activity of the manifest, as the device's launcher does. */
    static ActivityController<? extends Activity> start() throws Exception {
        // Limiting the query to this app's package means the check for exactly one match tests the
        // manifest alone.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, found.size());
        // The class is taken by name from the manifest entry, so the helpers follow whichever
        // activity the manifest marks as launcher.
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        // setup() runs the lifecycle through create, start, resume and visible, so the screen is
        // ready for keys.
        return Robolectric.buildActivity(launcher, main).setup();
    }

    static CalculatorUIActivity launch() throws Exception {
        // The cast fails unless the launcher is CalculatorUIActivity, which every test that uses
        // launch relies on.
        return (CalculatorUIActivity) start().get();
    }

    /** Presses the keys, then waits for a calculation that Enter started. */
    public static void type(CalculatorUIActivity activity, int... codes) throws InterruptedException {
        for (int code : codes) {
            activity.onKeySelected(new KeyCell(code, 0));
        }
        // Polls at most 6000 times with a 5 ms sleep, about 30 seconds, and idles the main looper
        // on each pass so work posted to the main thread can run. If no calculation is running it
        // returns at once.
        for (int i = 0; i < 6000 && activity.evalTask != null; i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
    }

    public static String historyRow(CalculatorUIActivity activity, int index) {
        return ((MathLayout) activity.problemLayout.getChildAt(index)).getHorizontalLayout().getDisplayText();
    }

    /** The start command: the launcher opens this screen, and a picture of it goes to target/. */
    @Test
    public void launcherStartsTheCalculatorAndDrawsIt() throws Exception {
        CalculatorUIActivity activity = launch();
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the directory the test runs in.
        File out = new File("target/calculator.png");
        FileOutputStream stream = new FileOutputStream(out);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        // A non-empty file shows that drawing and PNG encoding succeeded. The input row must also
        // be editable.
        assertTrue(out.length() > 0);
        assertTrue(activity.currentLayout.isEditable());
    }

    @Test
    public void sumOfFractionsGoesToTheHistoryAndTheWorkspace() throws Exception {
        CalculatorUIActivity activity = launch();
        // Exact results keep the sum as a fraction instead of a decimal.
        activity.intOnlyClick(null); // exact results
        // 0xf7 is the fraction key (247, as in FormulaParserTest): the 1 becomes the numerator and
        // the 2 goes into the denominator.
        type(activity, '1', 0xf7, '2');
        // out of the denominator with the arrow key
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // 1/2 + 1/3 = 3/6 + 2/6 = 5/6.
        type(activity, '+', '1', 0xf7, '3', 65539);
        assertEquals("@DIV`5`6`", historyRow(activity, 1));
        WorkspaceIO workspace = WorkspaceManageActivity.getCurrentWorkspace(activity);
        // The workspace's last saved problem carries the answer as its description.
        assertEquals("@DIV`5`6`", workspace.loadProblem(workspace.getCurrentSize() - 1, false, null).description);
        // steps are kept only in the paid build: a tap on the result opens nothing
        activity.onMathLayoutClick((MathLayout) activity.problemLayout.getChildAt(1));
        // No started activity means the tap opened no other screen.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void ansHoldsTheLastAnswer() throws Exception {
        CalculatorUIActivity activity = launch();
        type(activity, '7', '+', '5', 65539);
        type(activity, 65582, 0xd7, '2', 65539);
        // 7 + 5 = 12 is the first answer, and 12 × 2 = 24 is the second. The second answer sits at
        // index 3, after a problem, an answer and a problem.
        assertEquals("24", historyRow(activity, 3));
    }

    /** With "Paste answer" on, an operator typed first on the new row works on Ans, once. */
    @Test
    public void pasteAnswerPutsAnsBeforeTheFirstOperator() throws Exception {
        // The preference is written before launch so the screen sees it when it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("paste_ans", true).commit();
        CalculatorUIActivity activity = launch();
        type(activity, '5', 65539);
        type(activity, '+', '3', 65539);
        // The row typed as "+ 3" works on the previous answer: 5 + 3 = 8.
        assertEquals("8", historyRow(activity, 3));
        type(activity, '2', 65538, 0xd7);
        // Only × is left on the row, with no answer placed before it, because the paste happens
        // once.
        assertEquals("\u00d7", activity.currentLayout.getHorizontalLayout().getDisplayText());
    }

    /** A font size changed on the settings screen reaches the rows typed before. */
    @Test
    public void newFontSizeResizesTheHistory() throws Exception {
        // The controller is kept so the test can pause and resume the same screen after changing
        // the setting.
        ActivityController<? extends Activity> controller = start();
        CalculatorUIActivity activity = (CalculatorUIActivity) controller.get();
        type(activity, '1', 65539);
        MathRow problem = ((MathLayout) activity.problemLayout.getChildAt(0)).getHorizontalLayout();
        int before = problem.getUnitSize();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("font_size", "60").commit();
        // The test relies on resume to pick up the new font size.
        controller.pause().resume();
        // The old history row must now have the same unit size as the input row and be larger than
        // before.
        assertEquals(activity.currentLayout.getHorizontalLayout().getUnitSize(), problem.getUnitSize());
        assertTrue(problem.getUnitSize() > before);
    }

    @Test
    public void parseErrorKeepsTheInput() throws Exception {
        CalculatorUIActivity activity = launch();
        type(activity, '2', '+', 0xd7, '3', 65539);
        // "2+×3" cannot be parsed, so no history rows are added and the input row stays first with
        // its text.
        assertEquals(0, activity.problemLayout.indexOfChild(activity.currentLayout));
        assertEquals("2+\u00d73", activity.currentLayout.getHorizontalLayout().getDisplayText());
    }

    @Test
    public void showsTheHistoryOfTheSelectedWorkspace() throws Exception {
        ActivityController<? extends Activity> controller = start();
        CalculatorUIActivity activity = (CalculatorUIActivity) controller.get();
        type(activity, '1', '+', '1', 65539);
        // After one calculation the input row is at index 2, behind the problem and its answer.
        assertEquals(2, activity.problemLayout.indexOfChild(activity.currentLayout));
        // Sets a memory in the first workspace, so that its absence can be checked after the
        // switch.
        CalcEngIface.doCalc("M4=5");
        WorkspaceManageActivity manager = Robolectric.buildActivity(WorkspaceManageActivity.class).setup().get();
        ((TextInputListener) manager).onNameEntered(StringIds.new_workspace_name, "beta");
        // The asserts after resume show that the new workspace has become the current one.
        controller.pause().resume();
        // the new workspace has no problems yet, and its own memories
        assertEquals(0, activity.problemLayout.indexOfChild(activity.currentLayout));
        // getMem gives the assignment text, and the new workspace starts with M4 at 0.
        assertEquals("M4=0", CalcEngIface.getMem(4));
    }

    /** Settings as the settings screens store them reach the main screen's calculations. */
    @Test
    public void degreesAndDecimalCommaFromTheSettings() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Values are stored in the types the settings screens use: trig_unit as a string and
        // int_only as a boolean; decimal_mark below is an int.
        prefs.edit().putString("trig_unit", "1").putBoolean("int_only", true).commit();
        CalculatorUIActivity activity = launch();
        type(activity, 65550, '3', '0', ')', 65539);
        // In degrees with exact results, the angle 30 gives 1/2.
        assertEquals("@DIV`1`2`", historyRow(activity, 1));

        prefs.edit().putBoolean("int_only", false).putInt("decimal_mark", 1).commit();
        // A second launch reads the changed preferences. Its new answer is at index 3, after the
        // two rows kept from the first launch.
        activity = launch();
        type(activity, '1', 0xf7, '4', 65539);
        // 1/4 = 0.25, and the edit text shows it with a comma as the decimal mark.
        assertEquals("0,25", ((MathLayout) activity.problemLayout.getChildAt(3)).getHorizontalLayout().getEditText());
    }

    @Test
    public void liveResultsFollowTheTypingAndEnterKeepsThem() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("live_results", true).commit();
        CalculatorUIActivity activity = launch();
        type(activity, '2', '+', '3');
        // With live results on, the answer row at index 1 follows the typing before the last key
        // is sent.
        assertEquals("5", historyRow(activity, 1));
        type(activity, 65539);
        assertEquals("2+3", historyRow(activity, 0));
        // After the last key the problem is kept at index 0 and the input row moves to index 2.
        assertEquals(2, activity.problemLayout.indexOfChild(activity.currentLayout));
    }

    @Test
    public void matrixKeyAsksForTheSize() throws Exception {
        CalculatorUIActivity activity = launch();
        type(activity, 65585);
        // The key opens a size dialog, and idling the looper lets the dialog show.
        ShadowLooper.idleMainLooper();
        // the size offered is 2x2
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting the offered size inserts a matrix whose display text starts with 2 rows and 2
        // columns.
        assertTrue(activity.currentLayout.getHorizontalLayout().getDisplayText().startsWith("@matrix`2`2`"));
    }

    @Test
    public void selectionIsCutAndPastedBack() throws Exception {
        CalculatorUIActivity activity = launch();
        type(activity, '1', '2');
        // Running the long-press action directly selects the whole input row without a touch
        // event.
        new LongPressRunnable(activity, activity.currentLayout).run(); // selects the row, with its handles
        assertEquals(activity.currentLayout, activity.getSelectedLayout());
        type(activity, 65603);
        // The first key empties the selected row. Pressing the next key twice puts "12" back two
        // times, which gives "1212".
        assertEquals("", activity.currentLayout.getHorizontalLayout().getDisplayText());
        type(activity, 65605, 65605);
        assertEquals("1212", activity.currentLayout.getHorizontalLayout().getDisplayText());
    }

    @Test
    public void menuOpensTheOtherScreens() throws Exception {
        CalculatorUIActivity activity = launch();
        // Menu items and the screens they must start are matched by index.
        int[] items = { IdRes.MenuItemGraphEq, IdRes.MenuItemWorkspaces, IdRes.MenuItemLibrary,
                IdRes.MenuItemKeyboards, IdRes.MenuItemSettings };
        Class<?>[] screens = { GraphEquationActivity.class, WorkspaceManageActivity.class, LibraryManageActivity.class,
                KeyboardManageActivity.class, SettingsActivity.class };
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            // getNextStartedActivity takes each intent off the queue as it returns it, so each
            // pass sees only the screen its own click started.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
