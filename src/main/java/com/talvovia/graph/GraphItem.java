package com.talvovia.graph;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import com.talvovia.calculator.DrawableIds;
import com.talvovia.prefs.SettingsActivity;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * A reading on the graph: a point of one equation's series, drawn on the plot as a pin with its
 * label and listed in the readings panel as a row with the series' marker icon. The series is the
 * one whose color the item has.
 */
abstract class GraphItem extends TextView {

    final GraphView graphView;
    private final int color;
    double xValue;
    double yValue;
    private int pixelX = -1;
    private int pixelY = -1;
    private Bitmap pinBitmap;

    GraphItem(GraphView graphView, int color) {
        super(graphView.getContext());
        this.graphView = graphView;
        this.color = color;
        setCompoundDrawablesWithIntrinsicBounds(getMarkerIcon(), 0, 0, 0);
    }

    final int getPixelX() {
        return pixelX;
    }

    final int getPixelY() {
        return pixelY;
    }

    final void setPixelX(int x) {
        pixelX = x;
    }

    final void setPixelY(int y) {
        pixelY = y;
    }

    /** One of GraphView.seriesColors. */
    final int getColor() {
        return color;
    }

    final double getXValue() {
        return xValue;
    }

    final double getYValue() {
        return yValue;
    }

    /** The marker icon, scaled so that its centre sits on the point when drawn 5dp up and left. */
    Bitmap getPinBitmap() {
        if (pinBitmap == null) {
            int size = (int) (10.0f * getResources().getDisplayMetrics().density + 0.5f);
            Bitmap icon = BitmapFactory.decodeResource(getResources(), getMarkerIcon());
            pinBitmap = Bitmap.createScaledBitmap(icon, size, size, true);
        }
        return pinBitmap;
    }

    int getLabelColor() {
        return color;
    }

    /** The point as text, (r, θ) in polar mode. */
    String getLabel() {
        int mode = SettingsActivity.getGraphMode();
        if (mode == 3) {
            double theta = Math.atan2(yValue, xValue);
            switch (SettingsActivity.getTrigUnit()) {
                case 1:
                    theta *= 180.0 / Math.PI;
                    break;
                case 2:
                    theta *= 200.0 / Math.PI;
                    break;
                default:
                    break;
            }
            return formatPoint(mode, Math.hypot(xValue, yValue), theta, false);
        }
        return formatPoint(mode, xValue, yValue, false);
    }

    /** Called on every pan and zoom: the row in the readings panel shows the current label. */
    void refresh() {
        setText(getLabel());
    }

    /** The mkr_* icon of the item's series color. */
    int getMarkerIcon() {
        switch (GraphView.colorIndex(color)) {
            case 0:
                return DrawableIds.mkr_blue;
            case 1:
                return DrawableIds.mkr_green;
            case 2:
                return DrawableIds.mkr_red;
            case 3:
                return DrawableIds.mkr_yellow;
            case 4:
                return DrawableIds.mkr_purple;
            case 5:
                return DrawableIds.mkr_orange;
            default:
                return DrawableIds.mkr_black;
        }
    }

    /**
     * Formats a point as "(a, b)", or as "r=a, θ=b" in polar mode (3). Brief labels, as drawn next
     * to points on the plot, keep 4 significant digits. With a decimal comma the two numbers are
     * separated by a semicolon.
     */
    static String formatPoint(int graphMode, double a, double b, boolean brief) {
        StringBuffer buffer = new StringBuffer();
        String separator = (SettingsActivity.getDecimalMark() == 1) ? "; " : ", ";

        if (graphMode == 3) {
            buffer.append("r=");
            appendNumber(a, brief, buffer);
            buffer.append(separator).append("\u03b8=");
            appendNumber(b, brief, buffer);
        } else {
            buffer.append('(');
            appendNumber(a, brief, buffer);
            buffer.append(separator);
            appendNumber(b, brief, buffer);
            buffer.append(')');
        }
        return buffer.toString();
    }

    private static void appendNumber(double value, boolean brief, StringBuffer buffer) {
        if (value != value) {
            buffer.append('?');
            return;
        }
        if (brief && value != 0.0 && !Double.isInfinite(value)) {
            value = new BigDecimal(value).round(new MathContext(4)).doubleValue();
        }
        NumberFormatter.format(value, buffer);
    }
}
