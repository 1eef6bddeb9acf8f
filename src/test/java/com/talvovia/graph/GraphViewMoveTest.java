/*
 * Feeds GraphView hand-built touch events and checks the window afterwards. Each test plots y=x
 * with GraphScreen.plot; the expected values imply a window starting at x = -5 with a range of 10.
 * The drag and pinch tests check the window right after the moves. The fling test advances the
 * main looper's clock between moves so that the events carry different times, then lets more time
 * pass and calls computeScroll.
 */
package com.talvovia.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.talvovia.LeavesDefaultSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;

/** Pan, fling and pinch zoom move the window. */
@RunWith(RobolectricTestRunner.class)
public class GraphViewMoveTest extends LeavesDefaultSettings {

    /**
     * Builds one event with a pointer per x,y pair, using ids 0 upward; the pointer count is half
     * the number of floats passed.
     */
    private static MotionEvent event(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime, so events differ in time only when
        // the test advances the looper clock between calls.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void dragPansTheWindow() {
        GraphView view = GraphScreen.plot(1, "y=x");
        // The range spans width - 1 gaps between pixel centres, so this is the x distance of one
        // pixel.
        double perPixel = view.getXRange() / (view.getWidth() - 1);
        double yMax = view.getYMax();
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 130, 120));
        // Moving the finger 30 pixels right shifts xMin by 30 pixels' worth to the left, so the
        // content follows the finger; moving it 20 pixels down raises yMax.
        assertEquals(-5.0 - 30 * perPixel, view.getXMin(), 1e-9);
        assertTrue(view.getYMax() > yMax);
    }

    @Test
    public void pinchSpreadingTheFingersZoomsIn() {
        GraphView view = GraphScreen.plot(1, "y=x");
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 200));
        // Pointer index 1 sits in the action bits: the second finger lands 100 pixels to the right
        // of the first.
        view.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN
            | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200));
        // Each finger moves 50 pixels outward, so the spread goes from 100 to 200 while the
        // midpoint stays at 150.
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 50, 200, 250, 200));
        // Twice the spread shows half the range, about the same centre
        assertEquals(5.0, view.getXRange(), 1e-9);
        assertEquals(-2.5, view.getXMin(), 1e-9);
    }

    @Test
    public void flingKeepsMovingAfterTheFingerLifts() {
        GraphView view = GraphScreen.plot(1, "y=x");
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        for (int i = 1; i <= 5; i++) {
            // Each step adds 10 ms and 20 pixels, a rightward speed of about 2000 pixels per
            // second.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100 + 20 * i, 100));
        }
        view.onTouchEvent(event(MotionEvent.ACTION_UP, 200, 100));
        double xMin = view.getXMin();
        // After 100 ms more, computeScroll has carried the window further left, the same direction
        // as the drag.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        view.computeScroll();
        assertTrue(view.getXMin() < xMin);
    }
}
