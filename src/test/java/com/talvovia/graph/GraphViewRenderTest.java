package com.talvovia.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.talvovia.LeavesDefaultSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Implicit curves are refined in the background, again after each move of the window. */
@RunWith(RobolectricTestRunner.class)
public class GraphViewRenderTest extends LeavesDefaultSettings {

    /** Draws until the render thread has shown its last pass and ended. */
    private static void drawUntilRefined(GraphView view) throws InterruptedException {
        // Waits at most 1200 × 5 ms, about 6 s, for both the third pass to be shown and the thread
        // to be gone.
        for (int i = 0; i < 1200 && (view.getLastDrawn(0) < 3 || view.renderThread != null); i++) {
            GraphScreen.draw(view);
            Thread.sleep(5);
        }
        assertEquals(3, view.getLastDrawn(0));
        assertNull(view.renderThread);
    }

    private static void touch(GraphView view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, action, x, 100, 0));
    }

    @Test
    public void refinementRunsAgainAfterTheWindowMoves() throws InterruptedException {
        GraphView view = GraphScreen.plot(4, "x^2+y^2=4");
        drawUntilRefined(view);
        // The vertex count of the finest pass, kept to compare with the pass after the move.
        int fine = view.lineVertexCounts[0];

        touch(view, MotionEvent.ACTION_DOWN, 100);
        touch(view, MotionEvent.ACTION_MOVE, 110);
        touch(view, MotionEvent.ACTION_UP, 110);
        // One draw on the moved window before waiting for its refinement.
        GraphScreen.draw(view);
        drawUntilRefined(view);
        // The last pass has as many segments as before the move
        assertEquals(fine, view.lineVertexCounts[0], fine / 10);
    }
}
