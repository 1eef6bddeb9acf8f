package com.talvovia.graph;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.talvovia.prefs.SettingsActivity;
import com.talvovia.util.AppContextHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opens the graph screen on stored equations and looks at what it draws. */
final class GraphScreen {
    private GraphScreen() {
    }

    /**
     * Stores the equations of the mode (text-box entry, ids 0, 1, ...) and starts the screen on a
     * multitouch device: Robolectric's ZoomButtonsController, which the view uses without
     * multitouch, is an empty shadow.
     */
    static ActivityController<GraphActivity> open(int mode, String... equations) {
        // Each test gets a fresh application, so the holder is set again on every opening, before
        // anything is stored.
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        shadowOf(AppContextHolder.context.getPackageManager())
            .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
        SettingsActivity.setGraphMode(AppContextHolder.context, mode);
        SettingsActivity.setTextBoxEntry(AppContextHolder.context, true);
        for (int i = 0; i < equations.length; i++) {
            GraphIO.saveEquation(equations[i], i, mode, true);
        }
        ActivityController<GraphActivity> controller =
            Robolectric.buildActivity(GraphActivity.class).setup();
        // Runs the work that setup posted to the main looper, so the screen is settled when it is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Stores regression points as x, y pairs. */
    static void storeRegression(double... xy) {
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        for (int i = 0; i < xy.length; i++) {
            // Each number is its own entry: point k is x at id 2k and y at id 2k+1, stored for
            // mode 5, the mode open(5) shows.
            GraphIO.saveEquation(Double.toString(xy[i]), i, 5, false);
        }
    }

    /** Opens the screen and draws it once, so that the window fits the view. */
    static GraphView plot(int mode, String... equations) {
        GraphView view = view(open(mode, equations).get());
        draw(view);
        return view;
    }

    static GraphView view(GraphActivity activity) {
        return activity.graphLayout.getGraphView();
    }

    /** Draws the view until no redraw is pending, as the first frame may reset the window. */
    static Bitmap draw(GraphView view) {
        // The view must be laid out first: Bitmap.createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Two passes, so the second frame is drawn with any window the first one reset.
        for (int i = 0; i < 2; i++) {
            // Clears to transparent, so the second pass does not show over the first one's pixels.
            bitmap.eraseColor(0);
            view.draw(new Canvas(bitmap));
            shadowOf(Looper.getMainLooper()).idle();
        }
        return bitmap;
    }

    /** The color drawn at the graph point. */
    static int colorAt(Bitmap bitmap, GraphView view, double x, double y) {
        // Rounds to the nearest pixel; the point must lie inside the bitmap, or getPixel throws.
        return bitmap.getPixel(Math.round(view.xToPixel(x)), Math.round(view.yToPixel(y)));
    }
}
