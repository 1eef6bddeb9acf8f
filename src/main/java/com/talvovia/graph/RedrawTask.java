package com.talvovia.graph;

/**
 * Posted from onDraw when a redraw was asked for during the draw pass, so it runs after it.
 */
class RedrawTask implements Runnable {
    private final GraphView view;

    RedrawTask(GraphView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // Runs outside onDraw, after the pass that asked for the redraw.
        view.requestRedraw();
    }
}
