package com.talvovia.graph;

/**
 * Exports the regression points to a CSV file chosen in the file chooser.
 */
class CsvExportTask implements Runnable {
    private final GraphEquationActivity activity;
    private final String path;

    CsvExportTask(GraphEquationActivity a, String path) {
        activity = a;
        this.path = path;
    }

    @Override
    public void run() {
        activity.exportCsv(path);
    }
}
