package com.talvovia.graph;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The readings panel of the graph screen. It holds the marker layout, whose children (GraphItem,
 * PointSeriesItem, Refreshable ...) the graph view draws and updates.
 *
 * Only what the graph screen needs to run is here: the marker layout and the mode. The readings
 * themselves (the add* tools, reloading and keeping them in GraphIO.getReadingsPrefs) come with
 * the analysis tools, issue 13; until then those members do nothing.
 */
public class AnalysisTools extends LinearLayout {

    private final LinearLayout markerLayout;
    int graphMode = 1;

    public AnalysisTools(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        markerLayout = new LinearLayout(context);
        markerLayout.setOrientation(VERTICAL);
        addView(markerLayout, new LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT));
    }

    LinearLayout getMarkerLayout() {
        return markerLayout;
    }

    void setGraphMode(int mode) {
        graphMode = mode;
    }

    void refresh() {
    }

    void updateLayout() {
    }

    void saveMarkers() {
    }

    void addMarker() {
    }

    void addDelta() {
    }

    void addRoot() {
    }

    void addXAxisIntersect() {
    }

    void addYAxisIntersect() {
    }

    void addPeak() {
    }

    void addTrough() {
    }

    void addPeakX() {
    }

    void addTroughX() {
    }

    void addPeakY() {
    }

    void addTroughY() {
    }

    void addIntersect() {
    }

    void addCorrelationCoefficient() {
    }

    void addDistance() {
    }
}
