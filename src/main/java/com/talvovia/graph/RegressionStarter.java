package com.talvovia.graph;

/**
 * Starts the regression of the equation screen once the delay after the last edit has passed.
 */
class RegressionStarter implements Runnable {
    private final GraphEquationActivity activity;

    RegressionStarter(GraphEquationActivity a) {
        activity = a;
    }

    @Override
    public void run() {
        // The task field is replaced and started while activity.lock is held.
        synchronized (activity.lock) {
            activity.regressionTask = new RegressionTask(activity);
            activity.regressionTask.execute();
        }
    }
}
