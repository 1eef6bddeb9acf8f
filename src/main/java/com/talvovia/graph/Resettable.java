package com.talvovia.graph;

/**
 * A child of the readings layout that the graph view updates when a redraw is requested. The view
 * tests for Refreshable, then Recomputable, then Resettable, and updates each child once.
 */
interface Resettable {
    /**
     * Called only for children that are neither Refreshable nor Recomputable.
     */
    void update();
}
