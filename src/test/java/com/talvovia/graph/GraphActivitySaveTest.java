/*
 * Tests saving and loading the graph through the file browser, with native graphics so a real PNG
 * is encoded. The save menu opens a chooser whose first entry starts the file browser for .mcg.
 * The chosen path comes back through onActivityResult, where request code 71 writes the file and
 * 72 loads it. The load test overwrites the stored equation and window between the two calls, so
 * the loaded values can only come from the file. A PNG is written by running SaveFileTask
 * directly, and loading from a path that does not exist must show an error dialog.
 */
package com.talvovia.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.talvovia.LeavesDefaultSettings;
import com.talvovia.calculator.IdRes;
import com.talvovia.filechooser.FileActivityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The graph is saved as .mcg or .png through the file browser, and a .mcg loads back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphActivitySaveTest extends LeavesDefaultSettings {

    /**
     * The file browser's result, with the chosen path in the file_path extra.
     */
    private static Intent chosen(String path) {
        return new Intent().putExtra("file_path", path);
    }

    @Test
    public void savedGraphLoadsBackItsEquationsAndWindow() {
        ActivityController<GraphActivity> controller = GraphScreen.open(1, "y=x^2");
        GraphActivity activity = controller.get();
        activity.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.MenuItemWrapper(
            new RoboMenuItem(IdRes.MenuItemSave)));
        shadowOf(Looper.getMainLooper()).idle();
        // Entry 0 of the format chooser is .mcg, as the extension extra confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileActivityHost.class.getName(), browser.getComponent().getClassName());
        assertEquals(".mcg", browser.getStringExtra("extension"));

        // The browser pauses the graph, which stores its window; then the file is written
        controller.pause();
        // Stored after the pause so that pausing cannot overwrite it. These are the values the
        // file must carry, and the load checks xMin -2 and yRange 6.
        GraphIO.saveWindow(1, -2, 4, 3, 6, false, false);
        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "g.mcg").getPath();
        controller.resume();
        // Request code 71 with RESULT_OK writes the graph to path, and idle runs any work it
        // posted.
        activity.onActivityResult(71, Activity.RESULT_OK, chosen(path));
        shadowOf(Looper.getMainLooper()).idle();

        // Other values are stored over the saved ones, so a load that did nothing would fail the
        // checks.
        GraphIO.saveEquation("y=x", 0, 1, true);
        GraphIO.saveWindow(1, 0, 1, 1, 1, false, false);
        // Request code 72 loads the file back into the stored equation and window.
        activity.onActivityResult(72, Activity.RESULT_OK, chosen(path));
        assertEquals("y=x^2", GraphIO.loadEquation(0, 1, true));
        GraphSettingsData window = GraphIO.loadGraphSettings(1, 0);
        assertEquals(-2.0, window.xMin, 0);
        assertEquals(6.0, window.yRange, 0);
        // The screen starts again on the loaded graph
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pngHoldsThePicture() throws Exception {
        GraphActivity activity = GraphScreen.open(1, "y=x").get();
        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "g.png").getPath();
        // run() is called on this thread, so the file is written by the time it returns.
        new SaveFileTask(activity, path).run();
        byte[] bytes = java.nio.file.Files.readAllBytes(new File(path).toPath());
        android.graphics.Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertNotNull(png);
        // The picture is as wide as the graph layout.
        assertEquals(activity.graphLayout.getWidth(), png.getWidth());
    }

    @Test
    public void failedLoadSaysSo() {
        GraphActivity activity = GraphScreen.open(1, "y=x").get();
        // The path does not exist, so the load fails and must report it in a dialog.
        activity.onActivityResult(72, Activity.RESULT_OK, chosen("/nonexistent/g.mcg"));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }
}
