/*
 * Scrolls one child in both directions: the child is measured at its natural size, finger moves
 * shift the scroll offsets directly, and a fast enough release starts a Scroller fling that
 * computeScroll advances frame by frame. Every offset change goes through scrollToPosition, which
 * keeps the offsets between zero and the child's size minus the padded inner size.
 * onInterceptTouchEvent and onTouchEvent share lastX, lastY and dragging, so a drag that starts
 * over the child is taken over once it passes the touch slop. Listeners hear of each scroll change
 * and of each layout.
 */
package com.talvovia.calculator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * <p>
 *   A scroll view for one child that scrolls both horizontally and vertically, by drag and by
 *   fling. The child is measured without limits in either direction.
 * </p>
 */
public class TwoDScrollView extends FrameLayout
{
    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    /**
     * When onTouchEvent handles a move, these advance only by the whole pixels actually scrolled,
     * so fractions carry over: lastX 10.0 and touch x 7.6 give dx 2 and lastX 8.0, and the 0.4
     * counts toward the next move.
     */
    private float lastX, lastY;
    private boolean dragging = false;
    private ScrollListener scrollListener;
    private ViewLayoutChangeListener layoutChangeListener;

    public TwoDScrollView(Context context)
    {
        this(context, null);
    }

    public TwoDScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setOnScrollChangedListener(ScrollListener listener)
    {
        scrollListener = listener;
    }

    public void setOnViewLayoutChangeListener(ViewLayoutChangeListener listener)
    {
        layoutChangeListener = listener;
    }

    /**
     * Scrolls to the given offsets, kept within the child's extent.
     */
    public void scrollToPosition(int x, int y)
    {
        // Example: child width 500, view width 300 with padding 10 on each side gives a maximum of
        // 220, so x 300 becomes 220 and x -5 becomes 0.
        scrollTo(Math.max(0, Math.min(x, getMaxScrollX())), Math.max(0, Math.min(y, getMaxScrollY())));
    }

    private int getMaxScrollX()
    {
        if (getChildCount() == 0)
            return 0;
        // The result is never negative, so a child narrower than the inner width can't scroll at
        // all.
        return Math.max(0, getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    private int getMaxScrollY()
    {
        if (getChildCount() == 0)
            return 0;
        return Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    @Override
    protected void measureChildWithMargins(View child, int widthMeasureSpec, int widthUsed,
                                           int heightMeasureSpec, int heightUsed)
    {
        // Both specs are UNSPECIFIED, so the child takes its full size; the parent's specs and the
        // used space are ignored.
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                      MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // the content may have shrunk below the current offsets
        scrollToPosition(getScrollX(), getScrollY());
        // Called after the clamp, so the listener sees the final offsets.
        if (layoutChangeListener != null)
            layoutChangeListener.onViewLayoutChange(this);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY)
    {
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollListener != null)
            scrollListener.onScrollChanged(this, x, y, oldX, oldY);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // Masking drops the pointer index; secondary-pointer actions match no case and leave
        // dragging as it was.
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                // a touch during a fling stops it and is taken as a drag
                dragging = !scroller.isFinished();
                if (dragging)
                    scroller.abortAnimation();
                break;
            case MotionEvent.ACTION_MOVE:
                // Returning true from here takes the rest of the gesture from the child. The reset
                // makes the first drag step start at this point, not at the down point.
                if (Math.abs(event.getX() - lastX) > touchSlop || Math.abs(event.getY() - lastY) > touchSlop)
                {
                    dragging = true;
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Created on the first event of a gesture and released at up or cancel, so each gesture
        // gets a fresh tracker.
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);

        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished())
                    scroller.abortAnimation();
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // dx is positive when the finger moves left, so the offset grows and the content
                // follows the finger.
                int dx = (int) (lastX - event.getX());
                int dy = (int) (lastY - event.getY());
                lastX -= dx;
                lastY -= dy;
                scrollToPosition(getScrollX() + dx, getScrollY() + dy);
                break;
            case MotionEvent.ACTION_UP:
                // Velocity is in pixels per second, capped at the maximum fling speed.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int vx = (int) velocityTracker.getXVelocity();
                int vy = (int) velocityTracker.getYVelocity();
                if (Math.abs(vx) > minFlingVelocity || Math.abs(vy) > minFlingVelocity)
                {
                    // Velocities are negated because offsets run against the finger's direction.
                    // Bounding at 0 and the maximum offsets stops the fling at the edges.
                    scroller.fling(getScrollX(), getScrollY(), -vx, -vy, 0, getMaxScrollX(), 0, getMaxScrollY());
                    // The redraw is what leads to computeScroll being called, which drives the
                    // fling.
                    postInvalidate();
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                // After this, velocityTracker is null until the next event arrives.
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        // Claims every event, even when nothing scrolls, so the rest of the gesture keeps coming
        // here.
        return true;
    }

    @Override
    public void computeScroll()
    {
        // True while the fling runs. Each frame moves to the scroller's point and asks for another
        // redraw, until the scroller finishes.
        if (scroller.computeScrollOffset())
        {
            scrollToPosition(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }
}
