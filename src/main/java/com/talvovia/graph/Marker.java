package com.talvovia.graph;

/**
 * A reading that follows another one, chosen in the marker picker (GraphActivity
 * .showMarkerPicker): each end of a delta or a distance in the readings panel.
 */
interface Marker {
    /** Follows the given item; null means the plain marker, which follows nothing. */
    void select(GraphItem item);
}
