package com.talvovia.calculator.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.talvovia.LeavesDefaultSettings;
import com.talvovia.calculator.IdRes;
import com.talvovia.calculator.StepByStepActivity;
import com.talvovia.prefs.SettingsActivity;
import com.talvovia.util.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** The workspace jobs through their activities, on workspaces each test makes. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceTest extends LeavesDefaultSettings {
    private Context app;

    /**
     * Each Robolectric test gets a fresh application, so the static holder is set again before
     * every test.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.context = app;
    }

    /**
     * Workspace folders are checked on disk here, one folder per name under the app's private
     * "workspace" dir.
     */
    private File dir(String name) {
        return new File(app.getDir("workspace", Context.MODE_PRIVATE), name);
    }

    /** A workspace holding problems "i+1" = "i+1 evaluated", with room for max. */
    private static WorkspaceIO workspace(String name, int max, int count) {
        // Problem i is "i+1" with answer i+1, so count 3 gives "0+1", "1+1" and "2+1", stored at
        // indices 0 to 2.
        WorkspaceIO ws = WorkspaceIO.openWorkspace(name);
        ws.setMaxSize(max);
        for (int i = 0; i < count; i++)
            ws.addProblem(new WorkspaceData(i + "+1", Integer.toString(i + 1), null, 3));
        return ws;
    }

    /**
     * The looper is idled first so a dialog posted by the last click is showing before it is
     * fetched.
     */
    private static AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idling after the click lets the button's posted work finish before the test asserts.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first: the first EditText found is returned, or null if there is none.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    private static void touch(View v, int action, long downTime) {
        // Down and up share one downTime, so they make a single gesture at (1, 1).
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 1, 1, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, t);
        // Up follows down at once with no looper time in between, so this is a tap and never a
        // long press.
        touch(v, MotionEvent.ACTION_UP, t);
        ShadowLooper.idleMainLooper();
    }

    private static void menu(WorkspaceActivity a, int id) {
        // The handler is driven with a bare item carrying only the id, so no menu needs to be
        // inflated.
        a.onOptionsItemSelected(new ActionMenuItem(a, 0, id, 0, 0, ""));
        ShadowLooper.idleMainLooper();
    }

    private static RadioButton button(WorkspaceManageActivity a, int i) {
        // Radio children follow the workspace list; in these tests child 0 is "default".
        return (RadioButton) ((RadioGroup) a.findViewById(IdRes.keypad_radio_group)).getChildAt(i);
    }

    private static LinearLayout problems(WorkspaceActivity a) {
        return (LinearLayout) a.findViewById(IdRes.problem_ll);
    }

    private static WorkspaceActivity view() {
        // setup() runs the activity through create, start and resume.
        return Robolectric.buildActivity(WorkspaceActivity.class).setup().get();
    }

    @Test
    public void createAndSelect() {
        WorkspaceManageActivity a = Robolectric.buildActivity(WorkspaceManageActivity.class).setup().get();
        // A fresh install gets its default workspace folder.
        assertTrue(new File(dir("default"), "info.xml").exists());
        a.newClick(null);
        AlertDialog d = dialog();
        editText(d.getWindow().getDecorView()).setText("alpha");
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertTrue(dir("alpha").isDirectory());
        assertEquals("alpha", WorkspaceManageActivity.getCurrentWorkspace(a).getName());

        button(a, 0).performClick();
        assertEquals("default", WorkspaceManageActivity.getCurrentWorkspace(a).getName());
        button(a, 1).performClick();
        assertEquals("alpha", WorkspaceManageActivity.getCurrentWorkspace(a).getName());
        // The chosen workspace is written to settings on pause.
        a.onPause();
        assertEquals("alpha", SettingsActivity.getWorkspace(a));
    }

    @Test
    public void renameAndDelete() {
        // "default" is made before "alpha" so it is radio child 0 and "alpha" is child 1.
        WorkspaceIO.openWorkspace("default");
        workspace("alpha", 20, 1);
        WorkspaceManageActivity a = Robolectric.buildActivity(WorkspaceManageActivity.class).setup().get();
        button(a, 1).performClick();

        a.renameClick(null);
        AlertDialog d = dialog();
        EditText name = editText(d.getWindow().getDecorView());
        assertEquals("alpha", name.getText().toString());
        name.setText("beta");
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dir("alpha").exists());
        assertEquals("0+1", new WorkspaceIO("beta").loadProblem(0, false, null).name);
        assertEquals("beta", button(a, 1).getText().toString());

        a.deleteClick(null);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(dir("beta").exists());
        assertTrue(button(a, 0).isChecked());
        assertEquals("default", WorkspaceManageActivity.getCurrentWorkspace(a).getName());
    }

    @Test
    public void exportAndImport() {
        // Export writes to external storage, which must report mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WorkspaceIO.openWorkspace("default");
        workspace("gamma", 20, 2);
        WorkspaceManageActivity a = Robolectric.buildActivity(WorkspaceManageActivity.class).setup().get();
        button(a, 1).performClick();
        a.exportClick(null);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "TalvoVia/gamma.mcw").exists());

        a.deleteClick(null);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(dir("gamma").exists());
        // The menu title is the exported file's base name, which imports "gamma.mcw" back.
        a.onContextItemSelected(new RoboMenuItem().setTitle("gamma"));
        WorkspaceIO imported = new WorkspaceIO("gamma");
        assertEquals(2, imported.getCurrentSize());
        assertEquals("1+1", imported.loadProblem(1, false, null).name);
        assertTrue(button(a, 1).isChecked());
    }

    @Test
    public void pagesAndSelection() {
        workspace("default", 100, 51);
        WorkspaceActivity a = view();
        // Two rows per problem, problem then result: 51 problems fill page 1 with 50 (100 rows)
        // and leave 1 for page 2.
        assertEquals(100, problems(a).getChildCount());
        // Child 6 is the problem row of problem 3.
        tap(problems(a).getChildAt(6));
        // Problem 3 is selected; a later page is then shown without it.
        a.nextPageClick(null);
        // Page 2 holds only problem 50, as its problem and result rows.
        assertEquals(2, problems(a).getChildCount());
        assertEquals("2", ((EditText) a.findViewById(IdRes.page_entry)).getText().toString());
        a.firstPageClick(null);
        assertEquals(100, problems(a).getChildCount());
    }

    @Test
    public void pageBarShowsOnceASecondPageIsAdded() {
        workspace("default", 100, 50);
        ActivityController<WorkspaceActivity> c = Robolectric.buildActivity(WorkspaceActivity.class).setup();
        View bar = c.get().findViewById(IdRes.page_bar);
        assertEquals(View.GONE, bar.getVisibility());
        // The 51st problem is added while paused, so resume must pick up the change.
        c.pause();
        WorkspaceManageActivity.getCurrentWorkspace(c.get()).addProblem(new WorkspaceData("1", "1", null, 3));
        c.resume();
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void deleteSelected() {
        workspace("default", 20, 3);
        WorkspaceActivity a = view();
        // Child 2 is the problem row of "1+1", which is removed; "2+1" moves down to index 1.
        tap(problems(a).getChildAt(2));
        menu(a, IdRes.delete);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        WorkspaceIO ws = WorkspaceManageActivity.getCurrentWorkspace(a);
        assertEquals(2, ws.getCurrentSize());
        assertEquals("2+1", ws.loadProblem(1, false, null).name);
        assertEquals(4, problems(a).getChildCount());
    }

    @Test
    public void copyToWorkspace() {
        workspace("default", 20, 2);
        workspace("other", 20, 0);
        WorkspaceActivity a = view();
        // Child 2 is the problem row of "1+1", which is what lands in "other".
        tap(problems(a).getChildAt(2));
        menu(a, IdRes.copy);
        shadowOf(dialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        WorkspaceIO other = new WorkspaceIO("other");
        assertEquals(1, other.getCurrentSize());
        assertEquals("1+1", other.loadProblem(0, false, null).name);
    }

    @Test
    public void copyToClipboard() {
        workspace("default", 20, 1);
        WorkspaceActivity a = view();
        // Child 1 is the result row of problem 0, whose answer is "1".
        View result = problems(a).getChildAt(1);
        touch(result, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis());
        // No up event is sent; advancing 10 ms past the long-press timeout fires the long press.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 10, TimeUnit.MILLISECONDS);
        assertNotNull(a.getSelectedLayout());
        menu(a, IdRes.copy);
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("1", clip.getText().toString());
    }

    @Test
    public void adjustPosition() {
        workspace("default", 20, 4);
        WorkspaceActivity a = view();
        // Problem 0 is moved onto the row of problem 2 (child 4) and ends up just ahead of it:
        // 1+1, 0+1, 2+1.
        tap(problems(a).getChildAt(0));
        menu(a, IdRes.adjust_position);
        tap(problems(a).getChildAt(4));
        WorkspaceIO ws = WorkspaceManageActivity.getCurrentWorkspace(a);
        assertEquals("1+1", ws.loadProblem(0, false, null).name);
        assertEquals("0+1", ws.loadProblem(1, false, null).name);
        assertEquals("2+1", ws.loadProblem(2, false, null).name);
    }

    @Test
    public void shrinkingDeletesNewestAfterConfirm() {
        workspace("default", 30, 25);
        Robolectric.buildActivity(WorkspaceSettingsActivity.class).setup();
        SharedPreferences prefs = app.getSharedPreferences("workspace_prefs", Context.MODE_PRIVATE);
        assertEquals("30", prefs.getString("workspace_max_size", null));
        // Going from 30 to 21 under 25 problems asks first; confirming keeps indices 0 to 20 and
        // drops 21 to 24.
        prefs.edit().putString("workspace_max_size", "21").commit();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        WorkspaceIO ws = new WorkspaceIO("default");
        assertEquals(21, ws.getMaxSize());
        assertEquals(21, ws.getCurrentSize());
        assertEquals("20+1", ws.loadProblem(20, false, null).name);
        assertFalse(new File(dir("default"), "21").exists());
        // A cleared field puts the limit back.
        prefs.edit().putString("workspace_max_size", "").commit();
        assertEquals("21", prefs.getString("workspace_max_size", null));
    }

    @Test
    public void versionZeroIsConverted() throws Exception {
        // Problem 0 has steps, 1 has none, 2 is lost.
        workspace("old", 20, 2).insertProblem(new WorkspaceData("2+2", "4", new String[] { "2+2=4" }, 3), 0);
        // Problem files are named by index, so info.xml still counts a problem whose file is gone.
        new File(dir("old"), "2").delete();
        File info = new File(dir("old"), "info.xml");
        String xml = new String(Files.readAllBytes(info.toPath()), "UTF-8");
        // Only the version attribute changes, so the next open runs the version-0 conversion.
        Files.write(info.toPath(), xml.replace("version=\"1\"", "version=\"0\"").getBytes("UTF-8"));
        assertNull(new WorkspaceIO("old").loadProblem(1, true, null).items);
    }

    @Test
    public void stepsArePaged() {
        String[] steps = new String[150];
        for (int i = 0; i < steps.length; i++) steps[i] = Integer.toString(i);
        WorkspaceIO.openWorkspace("default").addProblem(new WorkspaceData("1+1", "2", steps, 3));
        WorkspaceActivity a = view();
        // Child 1 is the result row of the problem; a result with steps opens the step screen.
        tap(problems(a).getChildAt(1));
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(StepByStepActivity.class.getName(), intent.getComponent().getClassName());

        StepByStepActivity s = Robolectric.buildActivity(StepByStepActivity.class, intent).setup().get();
        LinearLayout list = (LinearLayout) s.findViewById(IdRes.SoltuionLinearLayout);
        // 100 steps per page; the second page shows 53 rows for the 50 steps left.
        assertEquals(100, list.getChildCount());
        s.nextPageClick(null);
        assertEquals(53, list.getChildCount());
        // Steps are read-only: a touch neither selects nor fails.
        tap(list.getChildAt(0));
        // A result whose problem can no longer be read is only selected.
        new File(dir("default"), "0").delete();
        tap(problems(a).getChildAt(1));
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
