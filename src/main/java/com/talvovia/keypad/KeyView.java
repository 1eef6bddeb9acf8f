/*
 * Draws a single key as a filled and outlined rounded rectangle with the key's symbol on top,
 * using the keypad view's drawing routine for the symbol. The key and the colour theme are set
 * from outside, and onDraw reads them each time the view is drawn.
 */
package com.talvovia.keypad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

class KeyView extends View {

    RectF bounds;
    private KeyCell key;

    final KeypadView keypadView;

    public KeyView(KeypadView kpv, Context context) {
        super(context);

        keypadView = kpv;

        key = new KeyCell(0, 0);
        strokeColor = Color.BLACK;
        fillColor = Color.WHITE;
        textColor = Color.BLACK;
        paint = new Paint();
        paint.setAntiAlias(true);
        bounds = new RectF();
        // Only right and bottom change on each draw, so the rectangle follows the view's current
        // size.
        bounds.left = bounds.top = 0.0f;
    }

    private int strokeColor;
    private int fillColor;
    private int textColor;
    private Paint paint;

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        float rx = 0.1f * width;
        float ry = 0.1f * height;

        bounds.right = width;
        bounds.bottom = height;

        paint.setColor(fillColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(bounds, rx, ry, paint);

        paint.setColor(strokeColor);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is a quarter of the horizontal corner radius, rounded: a key 100 px wide
        // gives rx 10 and a 3 px stroke.
        paint.setStrokeWidth(
                (int)(0.25f * rx + 0.5f) );
        canvas.drawRoundRect(bounds, rx, ry, paint);
        
        paint.setColor(textColor);
        paint.setStyle(Paint.Style.FILL);
        
        // Clears the sign bit of the code before the code selects the symbol.
        int code = key.code & 0x7FFFFFFF;
        keypadView.drawKeyByCode(canvas, paint, code, key.label, 0, width, 0, height);
    }
    
    public void setKey(KeyCell k) {
        key = k;
    }

    /**
     * Theme 1 draws light on dark grey; any other value gives black on white.
     */
    public void setTheme(int theme) {
        if (theme == 1) {
            strokeColor = Color.WHITE;
            fillColor = Color.DKGRAY;
            textColor = Color.WHITE;
        } else {
            strokeColor = Color.BLACK;
            fillColor = Color.WHITE;
            textColor = Color.BLACK;
        }
    }
}
