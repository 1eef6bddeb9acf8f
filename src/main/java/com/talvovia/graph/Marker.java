package com.talvovia.graph;

/**
 * A reading that follows another one, chosen in the marker picker (GraphActivity
 * .showMarkerPicker). The readings that implement it come with the analysis tools, issue 13.
 */
interface Marker {
    /** Follows the given item; null means the plain marker. */
    void select(GraphItem item);
}
