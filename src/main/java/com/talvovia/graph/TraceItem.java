package com.talvovia.graph;

/**
 * A reading that sits on the line segments of its series, as the "all Cartesian" mode draws
 * them. Segments are pixel quadruples x0, y0, x1, y1.
 */
class TraceItem extends GraphItem {

    TraceItem(GraphView graphView, int color) {
        super(graphView, color);
    }

    /** Moves the item to the point of the lines nearest the touch. */
    void moveAlongLines(int series, float[] lines, int count, float touchX, float touchY) {
        snap(lines, count, touchX, touchY);
    }

    /** Keeps the item on the lines after they were computed again. */
    void updateFromLines(int series, float[] lines, int count) {
        // The item's current pixel position stands in for the touch, so the item moves to the
        // nearest point of the new lines.
        snap(lines, count, graphView.xToPixel(xValue), graphView.yToPixel(yValue));
    }

    private void snap(float[] lines, int count, float px, float py) {
        double best = Double.MAX_VALUE;
        float bestX = 0;
        float bestY = 0;

        // i + 3 < count ignores a trailing partial segment.
        for (int i = 0; i + 3 < count; i += 4) {
            float x0 = lines[i];
            float y0 = lines[i + 1];
            float dx = lines[i + 2] - x0;
            float dy = lines[i + 3] - y0;
            float lengthSquared = dx * dx + dy * dy;

            // Projection of the point onto the segment, clamped to its ends
            float t = (lengthSquared > 0) ? ((px - x0) * dx + (py - y0) * dy) / lengthSquared : 0;
            // A point beyond an end gives t outside 0 to 1 and snaps to that end. A zero-length
            // segment uses its start.
            t = (t < 0) ? 0 : ((t > 1) ? 1 : t);
            // For the segment (0,0) to (10,0) and the point (4,3), t is 0.4 and the nearest point
            // is (4,0).
            float x = x0 + t * dx;
            float y = y0 + t * dy;
            double distance = (x - px) * (x - px) + (y - py) * (y - py);
            if (distance < best) {
                best = distance;
                bestX = x;
                bestY = y;
            }
        }

        // Nothing moves when count holds no whole segment.
        if (best < Double.MAX_VALUE) {
            double x = graphView.pixelToX(bestX);
            double y = graphView.pixelToY(bestY);
            // Rounds to the nearest pixel. The pixel position is set even when the value is
            // unchanged.
            setPixelX((int) (bestX + 0.5f));
            setPixelY((int) (bestY + 0.5f));
            if (x != xValue || y != yValue) {
                xValue = x;
                yValue = y;
                refresh();
            }
        }
    }
}
