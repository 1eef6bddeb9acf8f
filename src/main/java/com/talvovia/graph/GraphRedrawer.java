package com.talvovia.graph;

/**
 * Posted to run the redraw with the activity's current graph state.
 */
class GraphRedrawer implements Runnable {
    final GraphActivity activity;

    GraphRedrawer(GraphActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.graphView.redraw(activity.graphState);
    }
}
