/*
 * Background poll that, while a key is being dragged, turns the page when the finger rests near a
 * screen edge. Every 50 ms it reads the touch position kept on the view. Once the touch lies
 * inside the edge band and stays within touch slop long enough, it sets the view's slide fields
 * and requests a redraw from this thread.
 */
package com.talvovia.keypad;

import android.os.SystemClock;

class EdgeSwipeThread extends Thread {
    final KeypadView view;

    EdgeSwipeThread(KeypadView kpv) {
        view = kpv;
    }

    public void run() {
        int direction = 3;
        float x = view.touchX;
        float y = view.touchY;
        int count = 0;

        // The edge band is 40 dp; at density 2.0 that is 80 px.
        float edgeSize = view.getResources().getDisplayMetrics().density * 40.0f;

        while (view.dragging) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // ignore
            }

            if (!view.dragging) break;

            // The first hit chooses the direction: top is 2, bottom 3, left 0 and right 1,
            // skipping an edge whose number equals the current page.
            if (count == 0) {
                if (view.touchY < edgeSize && view.currentPage != 2) {
                    direction = 2;
                } else if ((view.getHeight() - view.touchY) < edgeSize && view.currentPage != 3) {
                    direction = 3;
                } else if (view.touchX < edgeSize && view.currentPage != 0) {
                    direction = 0;
                } else if ((view.getWidth() - view.touchX) < edgeSize && view.currentPage != 1) {
                    direction = 1;
                } else {
                    continue;
                }

                x = view.touchX;
                y = view.touchY;
                count++;
            } else if (Math.abs(view.touchX - x) < view.touchSlop && Math.abs(view.touchY - y) < view.touchSlop) {
                count++;
                // Reaching 20 takes 19 polls after the first hit, roughly 950 ms of holding still.
                if (count < 20) {
                    continue;
                }

                view.slideOffsetX = 0;
                view.slideOffsetY = 0;
                view.slideDirection = direction;
                view.flinging = true;
                view.lastFrameTime = SystemClock.uptimeMillis();
                // postInvalidate is used because this runs off the UI thread.
                view.postInvalidate();
                break;
            } else {
                count = 0;
            }
        }
    }
}
