package com.talvovia.graph;

/**
 * Posted by the table while a fling runs, so that each frame lays the table out again and takes
 * the scroller's next position.
 */
class SyncScrollTask implements Runnable {
    private final TableView view;

    SyncScrollTask(TableView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // The layout pass takes the scroller's position, and invalidate then draws it.
        view.requestLayout();
        view.invalidate();
    }
}
