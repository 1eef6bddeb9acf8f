/*
 * Rasterises an axis-aligned ellipse, given by its bounding box, onto an Android Canvas with the
 * midpoint ellipse algorithm. It steps one quadrant in two regions, first where the slope is under
 * one and then where it is over one, and mirrors or offsets each step into screen pixels.
 * drawCurve stores the canvas, paint and centre in static fields, resets the point count, and
 * chooses a plotter by whether the centre lies on screen along each axis. Each plotter appends
 * interleaved x,y floats to a shared buffer and hands it to Canvas.drawPoints once, so the private
 * helpers depend on drawCurve having set the statics first.
 */
package com.talvovia.graph;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.talvovia.util.ParseResult;

class ConicPlotter {
    private static int originX;
    private static int originY;
    private static Canvas canvas;
    private static Paint paint;
    /**
     * Interleaved x,y pairs for the current curve; the array is kept between calls and only
     * pointCount is reset, until clearPoints drops it.
     */
    private static float[] points = {};

    static ParseResult drawCurve(Canvas c, Paint p, float xmin, float xmax, float ymin, float ymax, int screen_width, int screen_height) {
        ParseResult retval;
        float a = (xmax - xmin) / 2.0f;
        // b is taken as ymin minus ymax, so ymin is the larger screen y; e.g. xmin=100, xmax=300,
        // ymin=400, ymax=200 gives a=b=100 and a centre of (200, 300).
        float b = (ymin - ymax) / 2.0f;
        canvas = c;
        paint = p;
        // The buffer is reused, so the count must restart or the previous curve's points would be
        // drawn again.
        pointCount = 0;
        originX = Math.round(xmin + a);
        originY = Math.round(ymin - b);

        // inX and inY use strict upper bounds, while the arc plotters later accept a point exactly
        // on screen_width or screen_height.
        boolean inX = (xmin + a) >= 0 && (xmin + a) < screen_width;
        boolean inY = (ymin - b) >= 0 && (ymin - b) < screen_height;
        if (inX && inY) {
            /* the centre is on screen, so the whole ellipse is drawn. */
            plotEllipse(a, b);
            retval = null;
        } else if (inX) {
            // The centre is off screen only vertically; a centre below the screen (y greater than
            // 0 here) sets lower_segment, so the arc is drawn on the side above the centre, facing
            // the screen.
            retval = plotArc(a, b, screen_width, screen_height, false, ((ymin - b) > 0.0f));
        } else if (inY) {
            retval = plotArc(a, b, screen_width, screen_height, true, ((xmin + a) > 0.0f));
        } else {
            // Neither coordinate is on screen. For example, a centre at (-50, 900) on a 480x800
            // screen gives x_offset 50, y_offset 900, below_center true and left false.
            retval = plotEllipseArc(a, b, ((xmin + a) > 0.0f ? originX - screen_width : -originX),
                                    ((ymin - b) > 0.0f ? originY : -originY + screen_height),
                                    screen_width, screen_height,
                                    ((ymin - b) > 0.0f), ((xmin + a) > 0.0f));
        }
        return retval;
    }

    /* plots the full ellipse with radii a and b, centred at
     * (originX, originY) */
    private static void plotEllipse(float a, float b) {
        float a2 = a * a;
        float b2 = b * b;
        int x = 0;
        // Rounds b to the nearest pixel for the apex of the quadrant.
        int y = (int) (b + 0.5f);
        // This is the decision value b2(x+1)^2 + a2(y-0.5)^2 - a2b2 at the first midpoint, with
        // x=0 and y=b.
        float d1 = b2 - a2 * b + a2 * 0.25f;
        addSymmetricPoints(x, y);
        // Region 1 runs while the slope magnitude is below one. For a=b=2 this plots (0,2) and
        // (1,2); region 2 then adds (2,1) and (2,0), giving one quadrant of a radius 2 circle.
        while ((y - 0.5f) * a2 > (x + 1) * b2) {
            if (d1 < 0) {
                d1 += (2 * x + 3) * b2;
            } else {
                d1 += (2 * x + 3) * b2 + (-2 * y + 2) * a2;
                y--;
            }
            x++;
            addSymmetricPoints(x, y);
        }

        // The region 2 decision value is evaluated at the midpoint (x+0.5, y-1) below the current
        // pixel.
        float d2 = (x + 0.5f) * (x + 0.5f) * b2 + (y - 1) * a2 * (y - 1) - a2 * b2;
        while (y > 0) {
            if (d2 < 0) {
                d2 += (2 * x + 2) * b2 + (-2 * y + 3) * a2;
                x++;
            } else {
                d2 += (-2 * y + 3) * a2;
            }
            y--;
            addSymmetricPoints(x, y);
        }
        // The count is the number of floats used, two per point, not the number of points.
        canvas.drawPoints(points, 0, pointCount, paint);
    }

    /**
     * Mirrors a quadrant offset into all four quadrants around the origin; at x=0 or y=0 the same
     * pixel is stored twice.
     */
    private static void addSymmetricPoints(int x, int y) {
        int right = x + originX;
        int left = -x + originX;
        int top = y + originY;
        int bottom = -y + originY;

        // Needs room for eight floats; if the buffer is already at its cap, these four points are
        // dropped and plotting goes on.
        if (pointCount + 8 > points.length && !growPointBuffer()) {
            return;
        }
        points[pointCount++] = right;
        points[pointCount++] = top;
        points[pointCount++] = left;
        points[pointCount++] = top;
        points[pointCount++] = right;
        points[pointCount++] = bottom;
        points[pointCount++] = left;
        points[pointCount++] = bottom;
    }

    /* Plots the half of the ellipse facing the screen when the centre
     * lies off screen along one axis.  flip_x_y is true when the centre
     * is off screen horizontally; lower_segment negates the offset from
     * the centre.  Plotting stops once the arc has been on screen and
     * leaves it again.  Returns the first point plotted.  */
    private static ParseResult plotArc(float a, float b, int screen_width, int screen_height, boolean flip_x_y, boolean lower_segment) {
        // Swapping the radii lets the same stepping walk along the other axis. The swapped values
        // are written back through apexOffset and x with x and y exchanged.
        if (flip_x_y) {
            // With the radii swapped, the apex lies on the x axis, and x steps along y instead.
            float temp = a;
            a = b;
            b = temp;
        }
        float a2 = a * a;
        float b2 = b * b;
        int x = 0;
        int y = (int) (b + 0.5f);
        float d1 = b2 - a2 * b + a2 * 0.25f;
        int startX = 0, startY = 0, rightX = 0, leftX = 0, rightY = 0, leftY = 0;
        int apexOffset = y;

        if (lower_segment) {
            // Negating the offset puts the apex on the side of the centre that faces the screen.
            apexOffset = -apexOffset;
        }
        /* the first point is also returned to the caller */
        if (flip_x_y) {
            startX = apexOffset;
        } else {
            startY = apexOffset;
        }

        // At the apex the step along the other axis is zero, so the right and left start points
        // coincide and that pixel is stored twice.
        rightY = (flip_x_y ? 0 : startY) + originY;
        rightX = (flip_x_y ? startX : 0) + originX;
        leftY = (flip_x_y ? 0 : startY) + originY;
        leftX = (flip_x_y ? startX : 0) + originX;
        addPoint(rightX, rightY);
        addPoint(leftX, leftY);

        // This is the apex pixel, returned even when it lies off screen.
        ParseResult retval = new ParseResult(rightX, rightY);

        /* whether either starting point is already on screen.  */
        boolean onScreen = ((rightX >= 0 && rightX <= screen_width
                             && rightY >= 0 && rightY <= screen_height) ||
                            (leftX >= 0 && leftX <= screen_width
                             && leftY >= 0 && leftY <= screen_height));
        // Set when region 1 stopped because the arc left the screen, so region 2 is not started.
        boolean escapedY = false;

        while ((y - 0.5f) * a2 > (x + 1) * b2) {
            if (d1 < 0) {
                d1 += (2 * x + 3) * b2;
            } else {
                d1 += (2 * x + 3) * b2 + (-2 * y + 2) * a2;
                y--;
            }
            x++;
            apexOffset = y;
            if (lower_segment) {
                apexOffset = -apexOffset;
            }
            // Without flipping and with lower_segment set, this yields right=(originX+x,
            // originY-y) and left=(originX-x, originY-y).
            leftX = rightX = (flip_x_y ? apexOffset : 0) + originX;
            leftY = rightY = (flip_x_y ? 0 : apexOffset) + originY;
            rightY += (flip_x_y ? x : 0);
            rightX += (flip_x_y ? 0 : x);
            leftY -= (flip_x_y ? x : 0);
            leftX -= (flip_x_y ? 0 : x);

            /* once a point has been on screen, stop when both points
             * have left it. */
            if (onScreen) {
                if ((rightX < 0 || rightX > screen_width
                     || rightY < 0 || rightY > screen_height)
                    && (leftX < 0 || leftX > screen_width
                        || leftY < 0 || leftY > screen_height)) {
                    escapedY = true;
                    break;
                }
            } else {
                if ((rightX >= 0 && rightX <= screen_width
                     && rightY >= 0 && rightY <= screen_height) ||
                    (leftX >= 0 && leftX <= screen_width
                     && leftY >= 0 && leftY <= screen_height)) {
                    onScreen = true;
                }
            }

            addPoint(rightX, rightY);
            addPoint(leftX, leftY);
        }

        // Region 2 resumes from the last x, y and continues until y reaches 0 or the arc leaves
        // the screen again.
        if (!escapedY) {
            float d2 = (x + 0.5f) * (x + 0.5f) * b2 + (y - 1) * a2 * (y - 1) - a2 * b2;
            while (y > 0) {
                if (d2 < 0) {
                    d2 += (2 * x + 2) * b2 + (-2 * y + 3) * a2;
                    x++;
                } else {
                    d2 += (-2 * y + 3) * a2;
                }
                y--;
                apexOffset = y;
                if (lower_segment) {
                    apexOffset = -apexOffset;
                }
                leftX = rightX = (flip_x_y ? apexOffset : 0) + originX;
                leftY = rightY = (flip_x_y ? 0 : apexOffset) + originY;
                rightY += (flip_x_y ? x : 0);
                rightX += (flip_x_y ? 0 : x);
                leftY -= (flip_x_y ? x : 0);
                leftX -= (flip_x_y ? 0 : x);

                if (onScreen) {
                    if ((rightX < 0 || rightX > screen_width
                         || rightY < 0 || rightY > screen_height)
                        && (leftX < 0 || leftX > screen_width
                            || leftY < 0 || leftY > screen_height)) {
                        break;
                    }
                } else {
                    if ((rightX >= 0 && rightX <= screen_width
                         && rightY >= 0 && rightY <= screen_height) ||
                        (leftX >= 0 && leftX <= screen_width
                         && leftY >= 0 && leftY <= screen_height)) {
                        onScreen = true;
                    }
                }

                addPoint(rightX, rightY);
                addPoint(leftX, leftY);
            }
        }

        // This is only a diagnostic on standard output; the collected points are still drawn and
        // the first point is still returned.
        if (!onScreen) {
            System.out.println("found on screen never found a = " + a + ", b = " + b
                               + ", screen_width = " + screen_width + ", screen_height = " + screen_height + "!");
        }

        canvas.drawPoints(points, 0, pointCount, paint);
        return retval;
    }

    /**
     * Number of floats filled in points, which is twice the number of points.
     */
    static private int pointCount;

    private static void addPoint(int x, int y) {
        // If growth is refused, the point is dropped without error.
        if (pointCount + 2 > points.length && !growPointBuffer()) {
            return;
        }
        points[pointCount++] = x;
        points[pointCount++] = y;
    }

    /* the centre is off screen on both axes: plots one quadrant of the
       ellipse until it leaves the screen and returns the first point
       plotted */
    private static ParseResult plotEllipseArc(float a, float b,
            int x_offset, int y_offset,
            int screen_width, int screen_height,
            boolean below_center, boolean left) {
        float a2 = a * a;
        float b2 = b * b;

        // Starts at x = x_offset and solves the ellipse equation for y. When x_offset exceeds a,
        // the root argument is negative, Math.sqrt returns NaN, and the int cast gives 0.
        int x = x_offset, y = (int) (Math.sqrt((a2 * b2 - x_offset * b2 * x_offset) / a2) + 0.5);
        // If that y passes y_offset, the start is moved to y = y_offset, and x is solved from the
        // ellipse instead.
        if (y > y_offset) {
            x = (int) (Math.sqrt((a2 * b2 - y_offset * a2 * y_offset) / b2) + 0.5);
            y = y_offset;
        }

        // This is the same midpoint decision value as in plotEllipse, but taken at an arbitrary
        // start; with x=0 and y=b it reduces to b2 - a2*b + a2/4.
        float d1 = (x + 1) * b2 * (x + 1) + (y - 0.5f) * a2 * (y - 0.5f) - a2 * b2;

        int pixelY = y;
        // Centre below the screen: y is negated so the arc runs above the centre. A centre to the
        // right negates x in the same way.
        if (below_center) {
            pixelY = -pixelY;
        }
        int pixelX = x;
        if (left) {
            pixelX = -pixelX;
        }
        pixelX += originX;
        pixelY += originY;
        addPoint(pixelX, pixelY);

        ParseResult retval = new ParseResult(pixelX, pixelY);

        boolean escapedY = false;
        while ((y - 0.5f) * a2 > (x + 1) * b2) {
            if (d1 < 0) {
                d1 += (2 * x + 3) * b2;
            } else {
                d1 += (2 * x + 3) * b2 + (-2 * y + 2) * a2;
                y--;
            }
            x++;
            pixelY = y;
            if (below_center) {
                pixelY = -pixelY;
            }
            pixelX = x;
            if (left) {
                pixelX = -pixelX;
            }
            pixelX += originX;
            pixelY += originY;
            // Unlike plotArc, there is no wait for the arc to enter the screen; the first
            // off-screen pixel ends the walk.
            if (pixelX < 0 || pixelX > screen_width
                || pixelY < 0 || pixelY > screen_height) {
                escapedY = true;
                break;
            }

            addPoint(pixelX, pixelY);
        }

        if (!escapedY) {
            float d2 = b2 * (x + 0.5f) * (x + 0.5f) + a2 * (y - 1) * (y - 1) - a2 * b2;
            while (y > 0) {
                if (d2 < 0) {
                    d2 += (2 * x + 2) * b2 + (-2 * y + 3) * a2;
                    x++;
                } else {
                    d2 += (-2 * y + 3) * a2;
                }
                y--;
                pixelY = y;
                if (below_center) {
                    pixelY = -pixelY;
                }
                pixelX = x;
                if (left) {
                    pixelX = -pixelX;
                }
                pixelX = pixelX + originX;
                pixelY = pixelY + originY;
                if (pixelX < 0 || pixelX > screen_width
                    || pixelY < 0 || pixelY > screen_height) {
                    break;
                }

                addPoint(pixelX, pixelY);
            }
        }

        canvas.drawPoints(points, 0, pointCount, paint);
        return retval;
    }

    /* returns true if the point buffer was grown. */
    private static boolean growPointBuffer() {
        int length = points.length;

        // The cap is 32768 floats, which is 16384 points; beyond it growPointBuffer returns false
        // and callers drop points.
        if (length >= 32768) {
            return false;
        }

        float[] buffer = points;
        // Growth goes 0 to 256, then doubles: 256, 512, up to 32768.
        if (length < 256) {
            points = new float[256];
        } else {
            points = new float[length * 2];
        }
        // The old contents are copied so that points already stored survive the reallocation.
        for (int index = 0; index < length; index++) {
            points[index] = buffer[index];
        }

        return true;
    }

    static void clearPoints() {
        // Releases the buffer; the next drawCurve resets pointCount and regrows it from 256.
        points = new float[0];
    }
}
