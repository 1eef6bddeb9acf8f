package com.talvovia.graph;

/**
 * A child of the readings layout that has a series of points for the graph view to draw and
 * label while labels are shown.
 */
interface PointSeriesItem {
    /** Flat pairs: x, y, or r, θ in the current angle unit in polar mode. May be null. */
    double[] getPoints();

    /** A color for the points that shows on the given background. */
    int getPointColor(int backgroundColor);
}
