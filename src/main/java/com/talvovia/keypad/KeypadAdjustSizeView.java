/*
 * Lets the user resize the keypad by dragging this handle, vertically or, in some landscape
 * layouts, horizontally. On a down event it records the touch point in screen coordinates, the
 * keypad's current height and width fractions and the pointer id, and turns on a highlight. Each
 * later move, up or cancel event turns the total displacement into a new fraction, clamps it and
 * writes it both into the keypad map and into the keypad view's layout params. The keypad view,
 * key map and root layout setters must all be called before the first touch arrives.
 */
package com.talvovia.keypad;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talvovia.calculator.ColorIds;
import com.talvovia.prefs.SettingsActivity;

/**
 * A small view that detects vertical and horizontal dragging on
 * the screen to adjust the size of the keypad. 
 * 
 */
public class KeypadAdjustSizeView extends ImageView {
    
    private float touchStartY;
    private float touchStartX;
    /** The keypad's height and width fractions when the drag started. */
    private float startHeight;
    private float startWidth;
    /**
     * Later events look the pointer up by this id, because its index can change when other fingers
     * touch or lift.
     */
    private int pointerId;
    private boolean dragging;
    private Paint highlightPaint;
    private KeypadView keypadView;
    /**
     * Screen size in pixels, read once at construction; the fractions are relative to these
     * values, not to the root layout.
     */
    private int screenHeight;
    private int screenWidth;
    private KeyMap keypad;
    private RelativeLayout rootLayout;
    /**
     * In landscape the value comes from settings; any nonzero value resizes the width instead of
     * the height.
     */
    private int position;
    
    public KeypadAdjustSizeView(Context context) {
        this(context, null);
    }

    public KeypadAdjustSizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchStartY = 0.0f;
        touchStartX = 0.0f;
        pointerId = 0;
        dragging = false;
        
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        
        Configuration con = getResources().getConfiguration();
        if(con.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            position = SettingsActivity.getKeyboardLandscapePosition();
        } else {
            // 0: the keypad is resized vertically
            position = 0;
        }
        
        highlightPaint = new Paint();
        highlightPaint.setColor(getResources().getColor(ColorIds.selected_android_blue));
    }
    
    /**
     * The view whose layout params are changed in place during a drag.
     */
    public final void setKeypadView(KeypadView keypadView) {
        this.keypadView = keypadView;
    }
    
    /**
     * The map whose heightFraction and widthFraction this view reads at down and overwrites on
     * every move.
     */
    public final void setKeypad(KeyMap keypad) {
        this.keypad = keypad;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if(dragging) {
            // The highlight fills the whole view and is drawn before the image, so the image stays
            // on top of it.
            canvas.drawRect(0, 0, getWidth(), getHeight(), highlightPaint);
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        
        if(action == MotionEvent.ACTION_DOWN) {
            // Screen coordinates: the handle moves with the keypad edge while it is dragged.
            touchStartY = event.getRawY();
            touchStartX = event.getRawX();
            startHeight = keypad.heightFraction;
            startWidth = keypad.widthFraction;
            pointerId = event.getPointerId(0);
            dragging = true;
            invalidate();
        } else if(action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
            int index = event.findPointerIndex(pointerId);
            // The tracked pointer is missing from this event, so it is consumed without any
            // resize.
            if(index < 0) {
                return true;
            }
            
            if(position == 0) {
                // getRawY() - getY() is the view's offset on the screen, the same for all pointers.
                float touchY = event.getY(index) + event.getRawY() - event.getY();
                // The size follows the whole displacement since DOWN, applied to the size at DOWN.
                // For example, on a 1000 px screen, a 100 px drag reduces heightFraction by 0.1.
                float diff = (touchY - touchStartY) / screenHeight;
                
                keypad.heightFraction = startHeight - diff;
                
                // Clamped to 0.1–0.8 of the screen; on a 1000 px screen that is 100 to 800 px.
                if(keypad.heightFraction > 0.8f) {
                    keypad.heightFraction = 0.8f;
                } else if(keypad.heightFraction < 0.1f) {
                    keypad.heightFraction = 0.1f;
                }
                
                ViewGroup.LayoutParams params = keypadView.getLayoutParams();
                params.height = (int)(keypad.heightFraction*screenHeight + 0.5f);
                
                int rootHeight = rootLayout.getHeight();
                int handleHeight = getHeight();
                
                // Keeps the keypad and the handle inside the root layout: with a root of 800 px
                // and a 50 px handle, 800 becomes 750 and the fraction becomes 0.75, which can
                // fall below 0.1 if the root is small.
                if(rootHeight < params.height+handleHeight) {
                    params.height = rootHeight - handleHeight;
                    keypad.heightFraction = (float)params.height/screenHeight;
                }
            } else {
                float touchX = event.getX(index) + event.getRawX() - event.getX();
                float diff = touchX - touchStartX;
                // position 1 drags in the opposite direction
                if(position == 1) {
                    diff = -diff;
                }
                
                // On a 2000 px wide screen with position 1, a 200 px drag to the right gives diff
                // -0.1 and widens the keypad by 0.1; for other positions, dragging left widens it.
                diff /= screenWidth;
                
                keypad.widthFraction = startWidth - diff;
                
                if(keypad.widthFraction > 0.8f) {
                    keypad.widthFraction = 0.8f;
                } else if(keypad.widthFraction < 0.1f) {
                    keypad.widthFraction = 0.1f;
                }
                
                ViewGroup.LayoutParams params = keypadView.getLayoutParams();
                params.width = (int)(keypad.widthFraction*screenWidth + 0.5f);
                
                int rootWidth = rootLayout.getWidth();
                int handleWidth = getWidth();
                
                if(rootWidth < params.width+handleWidth) {
                    params.width = rootWidth - handleWidth;
                    keypad.widthFraction = (float)params.width/screenWidth;
                }
            }
            
            // The size from this final event is kept; only the highlight is cleared.
            if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dragging = false;
                invalidate();
            }
            // Needed because the layout params were changed in place, which alone does not trigger
            // a new layout.
            keypadView.requestLayout();
        }
        
        // Returning true for every action, down included, keeps the rest of the gesture coming to
        // this view.
        return true;
    }

    /**
     * Sets the root layout of the activity containing the keypad.
     * 
     * @param layout the root layout
     */
    public void setRootLayout(RelativeLayout layout) {
        // The layout's current size is read on every move to cap the keypad size.
        this.rootLayout = layout;
    }
}
