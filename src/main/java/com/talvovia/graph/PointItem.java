package com.talvovia.graph;

/**
 * A reading that sits on a point of its series' trace. Dragging moves its target, and each draw
 * snaps it to the trace point nearest the target on screen.
 */
class PointItem extends GraphItem {

    private double targetX;
    private double targetY;

    PointItem(GraphView graphView, int color) {
        super(graphView, color);
    }

    /** Sets the target in graph units; the next draw snaps the item to the trace. */
    void moveTo(double x, double y) {
        targetX = x;
        targetY = y;
    }

    /**
     * Snaps to the trace point that is nearest the target in pixels, among the points with x
     * inside the window from xMin to xMin + xRange. The trace holds flat x,y pairs and length
     * counts doubles. Nothing changes when no such point exists.
     */
    void updateFromTrace(double xMin, double xRange, double[] trace, int length, int series) {
        // Distances are compared in pixels, so x and y weigh as they look on screen whatever the
        // window's scales.
        float targetPixelX = graphView.xToPixel(targetX);
        float targetPixelY = graphView.yToPixel(targetY);
        double xMax = xMin + xRange;
        double best = Double.MAX_VALUE;
        int index = -1;

        // i + 1 < length skips an odd trailing double.
        for (int i = 0; i + 1 < length; i += 2) {
            double x = trace[i];
            double y = trace[i + 1];
            // The negated range test also drops NaN x values.
            if (!(x >= xMin && x <= xMax) || Double.isNaN(y) || Double.isInfinite(y)) {
                continue;
            }

            double dx = graphView.xToPixel(x) - targetPixelX;
            double dy = graphView.yToPixel(y) - targetPixelY;
            // The squared distance orders points the same way as the distance, so no square root
            // is needed.
            double distance = dx * dx + dy * dy;
            if (distance < best) {
                best = distance;
                index = i;
            }
        }

        // Refreshes only when the snapped point changed.
        if (index >= 0 && (trace[index] != xValue || trace[index + 1] != yValue)) {
            xValue = trace[index];
            yValue = trace[index + 1];
            refresh();
        }
    }
}
