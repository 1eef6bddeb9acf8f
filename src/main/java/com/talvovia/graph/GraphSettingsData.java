package com.talvovia.graph;

/**
 * The stored window of one graph mode, as GraphIO loads it and GraphView applies it. A yRange of 0
 * means no window was stored, so the view resets it to the screen's aspect ratio.
 */
class GraphSettingsData {
    boolean xLogScale;
    boolean yLogScale;
    /**
     * The right edge of the window is xMin + xRange.
     */
    double xMin;
    double xRange;
    double yMax;
    double yRange;
    /**
     * tMin, tMax and tStep are kept apart from the x and y window.
     */
    double tMin;
    double tMax;
    double tStep;
}
