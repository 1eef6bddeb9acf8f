package com.talvovia.graph;

/**
 * Posted once the graph layout exists, to open the side panel that came from the intent or the
 * saved state.
 */
class PostLayoutTask implements Runnable {
    private final GraphActivity activity;

    PostLayoutTask(GraphActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // spinnerSelection is read when the task runs, not when it was posted.
        activity.graphLayout.showPanel(activity.spinnerSelection);
    }
}
