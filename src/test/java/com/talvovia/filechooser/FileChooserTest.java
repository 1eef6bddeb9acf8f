/*
 * Exercises FileActivityHost, started with the extras extension, location and type, plus
 * internal_dir "graph_saves" whenever location is not 1. Each test makes its own files under
 * Robolectric's external storage root or in the app's private graph_saves directory. The helpers
 * read the list of names and the path label, and drive the context menu, the options menu and the
 * dialog callbacks (onConfirmed, onNameEntered) directly. A finished choice comes back as
 * RESULT_OK with the extras file_path and type.
 */
package com.talvovia.filechooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvovia.calculator.IdRes;
import com.talvovia.calculator.StringIds;
import com.talvovia.util.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The file chooser as the graph screens start it, on files each test makes. */
@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
    private File sd;

    @Before
    public void setUp() {
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        // External storage is marked mounted before any chooser starts, and the root is read fresh
        // for each test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        sd = Environment.getExternalStorageDirectory();
    }

    private static ActivityController<FileActivityHost> controller(int location, int type, String extension) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileActivityHost.class);
        intent.putExtra("extension", extension).putExtra("location", location).putExtra("type", type);
        // Location 1 runs with no internal directory; location 2 names graph_saves and shows two
        // tabs, as bothLocationsAreTabs checks.
        if (location != 1) intent.putExtra("internal_dir", "graph_saves");
        // setup() drives create, start and resume, so the list is filled before the test reads it.
        return Robolectric.buildActivity(FileActivityHost.class, intent).setup();
    }

    private static FileActivityHost start(int location, int type, String extension) {
        return controller(location, type, extension).get();
    }

    private static File make(File dir, String name) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        // Each file holds its own name, so none is empty.
        out.write(name.getBytes("UTF-8"));
        out.close();
        return file;
    }

    /** Names shown in the list: folders first, then files. */
    private static List<String> names(Activity host) {
        LinearLayout list = (LinearLayout) host.findViewById(IdRes.contents);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) names.add(label(list.getChildAt(i)));
        return names;
    }

    private static String label(View v) {
        // A row is either a LinearLayout whose child 1 holds the name, or a bare TextView.
        TextView tv = (TextView) (v instanceof LinearLayout ? ((LinearLayout) v).getChildAt(1) : v);
        return tv.getText().toString();
    }

    private static View item(Activity host, String name) {
        LinearLayout list = (LinearLayout) host.findViewById(IdRes.contents);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (label(list.getChildAt(i)).equals(name)) return list.getChildAt(i);
        }
        // The failure message shows the whole listing, so a missing item is easy to diagnose.
        throw new AssertionError(name + " not listed in " + names(host));
    }

    /** Long-presses an item and picks an entry of its context menu. */
    private static void contextAction(FileActivityHost host, String name, int id) {
        // The long click makes this item the context target; the menu choice is then given
        // straight to the fragment as a RoboMenuItem that carries only its id.
        item(host, name).performLongClick();
        host.fileFragment.onContextItemSelected(new RoboMenuItem(id));
    }

    private static String path(Activity host) {
        return ((TextView) host.findViewById(IdRes.path)).getText().toString();
    }

    private static String resultPath(Activity host) {
        // Checks RESULT_OK before reading the path, so a cancelled or unset result fails here
        // instead of returning null.
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        return shadowOf(host).getResultIntent().getStringExtra("file_path");
    }

    @Test
    public void bothLocationsAreTabs() throws IOException {
        // getDir gives the app's private directory for graph_saves, the same name the intent
        // passes as internal_dir.
        File internal = RuntimeEnvironment.getApplication().getDir("graph_saves", 0);
        make(internal, "in.mcg");
        make(sd, "out.mcg");
        // Location 2 opens on the external tab; tab 0 is the internal one, and the posted reload
        // runs only when the looper idles.
        FileActivityHost host = start(2, 1, ".mcg"); // GraphActivity's load

        assertTrue(names(host).contains("out.mcg"));
        assertFalse(names(host).contains("in.mcg"));
        host.getSupportActionBar().setSelectedNavigationItem(0);
        shadowOf(host.getMainLooper()).idle();
        assertEquals(Arrays.asList("in.mcg"), names(host));
    }

    @Test
    public void loadReturnsTheChosenPath() throws IOException {
        File file = make(new File(sd, "data"), "points.csv");
        FileActivityHost host = start(1, 1, ".csv"); // GraphEquationActivity's CSV import
        View load = host.findViewById(IdRes.action_button);

        // Folder paths are shown relative to the root, here "data"; Load stays disabled until a
        // file is picked.
        item(host, "data").performClick();
        assertEquals("data", path(host));
        assertFalse(load.isEnabled());
        item(host, "points.csv").performClick();
        load.performClick();

        assertTrue(host.isFinishing());
        assertEquals(file.getAbsolutePath(), resultPath(host));
        // The type from the starting intent is returned with the result.
        assertEquals(1, shadowOf(host).getResultIntent().getIntExtra("type", -1));
    }

    @Test
    public void saveAddsTheExtensionAndConfirmsAnOverwrite() throws IOException {
        FileActivityHost host = start(1, 0, ".csv"); // GraphEquationActivity's CSV export
        ((EditText) host.findViewById(IdRes.file_name)).setText("points");
        host.findViewById(IdRes.action_button).performClick();
        assertEquals(new File(sd, "points.csv").getAbsolutePath(), resultPath(host));

        make(sd, "points.csv");
        host = start(1, 0, ".csv");
        ((EditText) host.findViewById(IdRes.file_name)).setText("points.csv");
        host.findViewById(IdRes.action_button).performClick();
        assertFalse(host.isFinishing());
        host.onConfirmed(StringIds.Overwrite, true);
        assertEquals(new File(sd, "points.csv").getAbsolutePath(), resultPath(host));
    }

    @Test
    public void filterShowsTheExtensionOrAllFiles() throws IOException {
        make(sd, "a.csv");
        make(sd, "b.png");
        new File(sd, "dir").mkdir();
        FileActivityHost host = start(1, 1, ".csv");
        // b.png is hidden by the .csv filter, while the folder is listed first whatever the
        // filter.
        assertEquals(Arrays.asList("dir", "a.csv"), names(host));

        ((Spinner) host.findViewById(IdRes.file_ext_filter)).setSelection(1);
        shadowOf(host.getMainLooper()).idle();
        assertEquals(Arrays.asList("dir", "a.csv", "b.png"), names(host));
    }

    @Test
    public void browseUpAndBackStayBelowTheRoot() throws IOException {
        make(new File(sd, "a/b"), "x.csv");
        FileActivityHost host = start(1, 1, ".csv");
        item(host, "a").performClick();
        item(host, "b").performClick();
        assertEquals("a/b", path(host));

        host.fileFragment.goUp();
        assertEquals("a", path(host));
        host.fileFragment.goUp();
        // Going up at the root keeps "" and adds no history: the Back presses below give "a" and
        // then "a/b", not "" first.
        host.fileFragment.goUp();
        assertEquals("", path(host));

        host.onBackPressed();
        assertEquals("a", path(host));
        host.onBackPressed();
        assertEquals("a/b", path(host));
    }

    @Test
    public void newFolderIsCreatedAndOpened() {
        // a root not made yet shows empty
        sd.delete();
        FileActivityHost host = start(1, 0, ".csv");
        assertEquals(0, names(host).size());
        sd.mkdirs();
        // The folder is made under the current directory and then opened.
        host.onNameEntered(StringIds.Create_Folder, "graphs");
        assertTrue(new File(sd, "graphs").isDirectory());
        assertEquals("graphs", path(host));

        // A name containing "/" creates nothing, not even inside the current "graphs" folder.
        host.onNameEntered(StringIds.Create_Folder, "a/b");
        assertFalse(new File(sd, "graphs/a").exists());
    }

    @Test
    public void renameKeepsAnExistingName() throws IOException {
        make(sd, "a.csv");
        make(sd, "taken.csv");
        FileActivityHost host = start(1, 1, ".csv");

        contextAction(host, "a.csv", IdRes.rename);
        // The clash leaves a.csv in place, and the second name is applied to the same remembered
        // context target without a new long press.
        host.onNameEntered(StringIds.Rename, "taken.csv");
        assertTrue(new File(sd, "a.csv").exists());

        host.onNameEntered(StringIds.Rename, "b.csv");
        assertFalse(new File(sd, "a.csv").exists());
        assertEquals(Arrays.asList("b.csv", "taken.csv"), names(host));
    }

    @Test
    public void deleteRemovesAFolderWithItsFiles() throws IOException {
        make(new File(sd, "old/sub"), "a.csv");
        FileActivityHost host = start(1, 1, ".csv");

        contextAction(host, "old", IdRes.delete);
        // Answering no keeps the folder; answering yes removes it together with its subfolder and
        // file.
        host.onConfirmed(StringIds.delete, false);
        assertTrue(new File(sd, "old").exists());
        host.onConfirmed(StringIds.delete, true);
        assertFalse(new File(sd, "old").exists());
        assertEquals(0, names(host).size());
    }

    @Test
    public void cutAndPasteMovesAFileEvenAfterANameClash() throws IOException {
        make(sd, "a.csv");
        make(new File(sd, "clash"), "a.csv");
        new File(sd, "dest").mkdir();
        FileActivityHost host = start(1, 1, ".csv");

        contextAction(host, "a.csv", IdRes.move);
        // Pasting into a folder that already has a.csv is expected to leave the move pending,
        // since the later paste into dest still moves the file.
        item(host, "clash").performClick();
        shadowOf(host).clickMenuItem(IdRes.paste);
        host.onBackPressed();
        item(host, "dest").performClick();
        shadowOf(host).clickMenuItem(IdRes.paste);

        assertTrue(new File(sd, "dest/a.csv").exists());
        assertFalse(new File(sd, "a.csv").exists());
    }

    @Test
    public void copyAndPasteCopiesAFolder() throws IOException {
        make(new File(sd, "src"), "a.csv");
        new File(sd, "dest").mkdir();
        FileActivityHost host = start(1, 1, ".csv");

        contextAction(host, "src", IdRes.copy);
        item(host, "dest").performClick();
        shadowOf(host).clickMenuItem(IdRes.paste);

        assertTrue(new File(sd, "dest/src/a.csv").exists());
        assertTrue(new File(sd, "src/a.csv").exists());
        // a copy onto a folder that holds the source keeps the source
        assertFalse(FileOps.copyDirectory(new File(sd, "src"), sd));
        assertTrue(new File(sd, "src/a.csv").exists());
    }

    @Test
    public void theLastExternalFolderIsRemembered() throws IOException {
        make(new File(sd, "graphs"), "g.png");
        // The controller is kept so the first host can be taken through pause, stop and destroy;
        // the folder open at that point is where the next location-1 start opens.
        ActivityController<FileActivityHost> controller = controller(1, 0, ".png");
        item(controller.get(), "graphs").performClick();
        controller.pause().stop().destroy();

        FileActivityHost host = start(1, 0, ".png"); // GraphActivity's image save
        assertEquals("graphs", path(host));
        assertEquals(Arrays.asList("g.png"), names(host));
    }
}
