package com.talvovia.graph;

/**
 * Refines the lines of the "all Cartesian" mode in the background. onDraw computes the coarse pass
 * 0; this thread computes the finer passes 1 to LAST_PASS for each equation, shows each pass, and
 * waits until it has been drawn before the next one. Any touch, zoom or edit cancels it.
 */
class GraphRenderThread extends Thread {

    /** Pass 3 samples every pixel. */
    private static final int LAST_PASS = 3;

    private final GraphView view;
    private volatile boolean cancelled = false;
    private boolean drawn = false;

    GraphRenderThread(GraphView view) {
        this.view = view;
    }

    /** Stops the thread after the current step. It does not wait for it. */
    void cancel() {
        cancelled = true;
        interrupt();
    }

    /** Called from onDraw after a frame was drawn. */
    synchronized void notifyDrawn() {
        drawn = true;
        notifyAll();
    }

    @Override
    public void run() {
        try {
            for (int pass = 1; pass <= LAST_PASS && !cancelled; pass++) {
                for (int i = 0; i < view.equationCount && !cancelled; i++) {
                    if (view.getLastDrawn(i) < pass) {
                        GraphView.updateLinesFor(view, i, pass);
                    }
                }

                if (!cancelled) {
                    waitUntilDrawn();
                }
            }
        } finally {
            // The view starts a new thread only while this field is null
            view.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (view.renderThread == GraphRenderThread.this) {
                        view.renderThread = null;
                        // A cancelled render restarts from the next frame
                        if (cancelled) {
                            view.invalidate();
                        }
                    }
                }
            });
        }
    }

    private synchronized void waitUntilDrawn() {
        drawn = false;
        view.postInvalidate();
        try {
            while (!drawn && !cancelled) {
                wait();
            }
        } catch (InterruptedException e) {
            cancelled = true;
        }
    }
}
