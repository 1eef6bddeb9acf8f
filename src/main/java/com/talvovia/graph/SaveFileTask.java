package com.talvovia.graph;

import com.talvovia.calculator.StringIds;
import com.talvovia.dialog.AlertDialogs;

/**
 * Saves the graph to the path chosen in the file browser: a .png path gets the picture of the
 * graph layout, any other path the graph file (.mcg). The graph state is already stored, since
 * the browser paused the activity.
 */
class SaveFileTask implements Runnable {
    private final GraphActivity activity;
    private final String path;

    SaveFileTask(GraphActivity activity, String path) {
        this.activity = activity;
        this.path = path;
    }

    @Override
    public void run() {
        // Only the exact lower-case ".png" suffix selects the picture. ".PNG" is saved as a graph
        // file.
        if (path.endsWith(".png")) {
            activity.saveGraphBitmap(path);
        } else if (!GraphIO.saveGraphToXml(path)) {
            AlertDialogs.show(activity, StringIds.error, StringIds.save_file_error);
        }
    }
}
