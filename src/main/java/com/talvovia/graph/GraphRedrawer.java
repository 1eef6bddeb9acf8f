package com.talvovia.graph;

/**
 * Posted to redraw the activity's graph with its current state.
 */
class GraphRedrawer implements Runnable {
    final GraphActivity activity;

    GraphRedrawer(GraphActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.graphLayout.getGraphView().requestRedraw();
    }
}
