package com.talvovia.graph;

import com.talvovia.calculator.StringIds;
import com.talvovia.dialog.AlertDialogs;

/**
 * Posted when a graph file could not be loaded, so the message shows once the activity is back.
 */
class LoadFailedTask implements Runnable {
    private final GraphActivity activity;

    LoadFailedTask(GraphActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Shows the plain load-error message and gives no detail of the cause.
        AlertDialogs.show(activity, StringIds.error, StringIds.load_file_error);
    }
}
