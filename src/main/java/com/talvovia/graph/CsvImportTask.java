package com.talvovia.graph;

/**
 * Imports the regression points from a CSV file chosen in the file chooser.
 */
class CsvImportTask implements Runnable {
    private final GraphEquationActivity activity;
    private final String path;

    CsvImportTask(GraphEquationActivity a, String path) {
        activity = a;
        this.path = path;
    }

    @Override
    public void run() {
        activity.importCsv(path);
        // The imported points are new input, so the equation is computed again.
        activity.scheduleRegression();
    }
}
