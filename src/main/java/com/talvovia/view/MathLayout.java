/*
 * Android view group that hosts a MathRow tree and measures, places and draws it without
 * recursion. Each pass walks the tree with explicit index stacks, visiting children from last to
 * first and climbing back through getParent. Measuring runs inside onMeasure through
 * updateWrapWidth, which walks only dirty subtrees and ends with the root's line layout; onLayout
 * then places positioned composites and the root margins, and onDraw paints parents before
 * children under saved canvas states. Touches drive a press-highlight state machine, long presses
 * routed through the hosting activity, and either in-place editing, clearing the editor or a click
 * listener.
 */
package com.talvovia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.talvovia.calculator.BaseCalculatorActivity;
import com.talvovia.calculator.CalculatorUIActivity;
import com.talvovia.calculator.ColorIds;
import com.talvovia.calculator.WrapWidthAware;
import com.talvovia.util.BoolStack;
import com.talvovia.util.IntList;
import com.talvovia.prefs.SettingsActivity;

public class MathLayout extends ViewGroup implements View.OnLongClickListener, WrapWidthAware {

    /**
     * attached adds 25 dp side margins and activity-driven child placement; longPressed, set by
     * onLongClick, makes the next UP or CANCEL skip cancelling the long press and makes UP skip
     * the click handling.
     */
    private boolean attached = false,
                    longPressed = false;
    /**
     * Press highlight state: 0 none, 1 pressed and waiting for the first highlighted draw, 3
     * pressed and highlighted, 2 released before that draw, 4 released and highlighted until 100
     * ms past pressTime. onTouchEvent moves 1 to 2 and 3 to 4; onDraw moves 1 to 3 and 2 to 4.
     */
    private int touchState = 0;
    /**
     * Uptime in ms at which onDraw entered state 3 or 4; state 4 stops highlighting 100 ms after
     * it.
     */
    private long pressTime = 0L;
    /**
     * Where the current touch went down, used for the touch slop test on UP and as the tap point
     * passed to the root.
     */
    private float downX = 0.0f,
                  downY = 0.0f;
    private boolean editable = true, selectOnTouch = true;
    private MathClickListener clickListener = null;
    private MathRow rootLayout;
    private Paint paint = new Paint();
    private boolean centered = false;
    /**
     * wrapWidth comes from setWrapWidth; lastWrapWidth is the content width last passed to
     * updateWrapWidth, with -1 meaning no wrapping.
     */
    private int wrapWidth = -1,
                lastWrapWidth = -1,
                digitGroupingSize = 3;
    /**
     * Scratch stacks shared by every tree walk below; each walk clears them first, so walks must
     * not nest or run concurrently.
     */
    private final BoolStack boolStack = new BoolStack();
    private final IntList intStack = new IntList(),
                          canvasSaveStack = new IntList();

    public MathLayout( Context context ) {
        this( context, null, null );
    }

    public MathLayout( Context context, AttributeSet attributes ) {
        this( context, attributes, null );
    }

    public MathLayout( Context context, MathRow rootLayout ) {
        this( context, null, rootLayout );
    }

    public MathLayout( Context context, AttributeSet attributes, MathRow rootLayout ) {
        super( context, attributes );

        // A null root gets an empty MathRow, so rootLayout is set after construction.
        if ( rootLayout == null ) {
            this.rootLayout = new MathRow( context );
        } else {
            this.rootLayout = rootLayout;
        }

        this.rootLayout.attachToLayout( this );
        setOnLongClickListener( this );
        // ViewGroups skip onDraw by default; clearing the flag lets this class paint the tree
        // itself.
        setWillNotDraw( false );
    }

    @Override
    protected final void onMeasure( int desiredWidth, int desiredHeight ) {
        int widthMode = MeasureSpec.getMode( desiredWidth ),
            widthSize = MeasureSpec.getSize( desiredWidth );

        float scaleFactor = getContext().getResources().getDisplayMetrics().density;

        int leftRightPadding = getPaddingLeft() +
                               getPaddingRight();

        // Attached layouts reserve 25 dp per side: at density 2, (int)(50.5) = 50 px each, 100 px
        // in all.
        if ( attached ) {
            leftRightPadding += (int) ( 25f * scaleFactor + 0.5f ) * 2;
        }

        // Vertical padding is 10% of MathRow.baseSize in pixels on each side.
        int topBottomPadding = (int) ( scaleFactor * 0.1f * MathRow.baseSize + 0.5f ) * 2;

        // the root's margin is applied horizontally as well
        leftRightPadding += topBottomPadding;

        // The content wrap width is the available width minus all horizontal padding, or -1 when
        // wrapping is off. This call also remeasures any dirty part of the tree, so the root's
        // width and height read below are current.
        if ( SettingsActivity.isWrapText() ) {
            updateWrapWidth( wrapWidth - leftRightPadding );
        } else {
            updateWrapWidth( -1 );
        }

        int width = rootLayout.getWidth() + leftRightPadding;
        if ( width < getSuggestedMinimumWidth() ) {
            width = getSuggestedMinimumWidth();
        }

        // Only an exact spec overrides the content width; AT_MOST and UNSPECIFIED keep the
        // computed width.
        if ( widthMode == MeasureSpec.EXACTLY ) {
            width = widthSize;
        }

        int height = rootLayout.getHeight() + topBottomPadding;
        if ( height < getSuggestedMinimumHeight() ) {
            height = getSuggestedMinimumHeight();
        }

        setMeasuredDimension( width, height );

        int count = getChildCount();
        for ( int i = 0; i < count; ++i ) {
            View child = getChildAt( i );

            // Progress bars may grow up to the larger measured dimension in width and up to the
            // height in height; other children are measured to their exact layout params, and only
            // while not attached.
            if ( child instanceof ProgressBar ) {
                child.measure( MeasureSpec.makeMeasureSpec( width < height ? height : width, MeasureSpec.AT_MOST ),
                               MeasureSpec.makeMeasureSpec( height, MeasureSpec.AT_MOST ) );
            } else if ( !attached ) {
                ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                child.measure( MeasureSpec.makeMeasureSpec( layoutParams.width, MeasureSpec.EXACTLY ),
                               MeasureSpec.makeMeasureSpec( layoutParams.height, MeasureSpec.EXACTLY ) );
            }
        }
    }

    @SuppressLint("WrongCall")
    private final void updateWrapWidth( int wrapWidth ) {
        // Runs on every onMeasure, so the root is marked for relayout only when the wrap width
        // actually changes.
        if ( wrapWidth != lastWrapWidth ) {
            rootLayout.requestLayout();
        }

        lastWrapWidth = wrapWidth;

        // Post-order walk: every dirty composite is entered and its children measured from last to
        // first, and the composite itself is measured only after all of them, so parents see
        // measured children. Clean subtrees are skipped whole.
        if ( rootLayout.isLayoutDirty() ) {
            // Direct StringView children of the root get the wrap width as their maximum width
            // before measuring.
            int count = rootLayout.childCount();
            for ( int i = 0; i < count; ++i ) {
                BaseView childView = rootLayout.getChild( i );
                if ( childView instanceof StringView ) {
                    ( (StringView) childView ).setMaxWidth( wrapWidth );
                }
            }

            intStack.clear();
            boolStack.clear();
            CompositeView currentComposite = rootLayout;
            // prepareArgs records that the current composite holds a deferred kind 4 ArgItem; it
            // is pushed on boolStack when descending, so each level keeps its own flag.
            boolean prepareArgs = false;

            for ( int i = currentComposite.childCount() - 1; ; --i ) {
                // At the end of a composite's children, the deferred kind 4 arguments are measured
                // first, then the composite itself. The root is the exception: instead of being
                // measured, its lines are laid out with the wrap width.
                if ( i < 0 ) {
                    if ( prepareArgs ) {
                        finishPendingStates( currentComposite );
                    }

                    if ( intStack.isEmpty() ) {
                        rootLayout.layoutLines( wrapWidth );
                        return;
                    } else {
                        currentComposite.measure();
                        currentComposite = currentComposite.getParent();
                        i = intStack.pop();
                        prepareArgs = boolStack.pop();
                        continue;
                    }
                }

                BaseView childView = currentComposite.getChild( i );

                if ( childView instanceof ArgItem ) {
                    ArgItem arg = (ArgItem) childView;

                    // arguments of kind 4 (absolute value bars) are measured after their siblings
                    if ( arg.getKind() == 4 ) {
                        prepareArgs = true;
                        continue;
                    }

                    // Every other ArgItem is marked dirty, so it is remeasured on every pass;
                    // closing ones reset their size first.
                    if ( !arg.isOpening() ) {
                        arg.resetSize();
                    }

                    childView.markDirty();
                }

                if ( childView.isLayoutDirty() ) {
                    if (childView instanceof CompositeView) {
                        // Descending saves the child's index and the parent's flag; setting i to
                        // childCount makes the loop's decrement start at the last child.
                        intStack.add( i );
                        boolStack.push( prepareArgs );
                        currentComposite = (CompositeView) childView;
                        i = currentComposite.childCount();
                        prepareArgs = false;
                    } else {
                        childView.measure();
                    }
                }
            }
        }
    }

    /**
     * Marks and measures every kind 4 ArgItem among the composite's direct children, after the
     * loop has measured their siblings.
     */
    @SuppressLint("WrongCall")
    private void finishPendingStates( CompositeView currentComposite ) {
        int count = currentComposite.childCount();
        for ( int i = 0; i < count; ++i ) {
            BaseView childView = currentComposite.getChild( i );

            if ( childView instanceof ArgItem ) {
                ArgItem arg = (ArgItem) childView;

                if ( arg.getKind() == 4 ) {
                    childView.markDirty();
                    childView.measure();
                }
            }
        }
    }

    @SuppressLint("WrongCall")
    @Override
    protected final void onLayout( boolean changed, int left, int top, int right, int bottom ) {
        int count = getChildCount();
        for ( int i = 0; i < count; ++i ) {
            View child = getChildAt( i );

            if ( child instanceof ProgressBar ) {
                child.layout( 0, 0, child.getMeasuredWidth(), child.getMeasuredHeight() );
            }
        }

        if (rootLayout.isPositioned()) {
            intStack.clear();
            CompositeView currentComposite = rootLayout;

            // Post-order walk over positioned composites only: deeper composites call
            // placeChildren before their parents, and the root comes last.
            for ( int i = currentComposite.childCount() - 1; ; --i ) {
                if ( i < 0 ) {
                    currentComposite.placeChildren();
                    if ( intStack.isEmpty() ) {
                        break;
                    }

                    currentComposite = currentComposite.getParent();
                    i = intStack.pop();
                    continue;
                }

                BaseView childView = currentComposite.getChild( i );

                if ( ( childView instanceof CompositeView ) && childView.isPositioned() ) {
                    intStack.add( i );
                    currentComposite = (CompositeView) childView;
                    i = currentComposite.childCount();
                }
            }

            float scaleFactor = getContext().getResources().getDisplayMetrics().density;

            int left_p = attached ? (int) ( 25f * scaleFactor + 0.5f ) : 0,
                top_p = (int) ( scaleFactor * 0.1f * MathRow.baseSize + 0.5f );

            // Centering ignores the attached margin and left padding: a measured width of 500 and
            // a root width of 300 give a left margin of 100. Otherwise the root sits after the
            // attached margin, the vertical margin and the left padding.
            if ( centered ) {
                left_p = ( getMeasuredWidth() - rootLayout.getWidth() ) / 2;
            } else {
                left_p += top_p + getPaddingLeft();
            }

            rootLayout.setMargins( left_p, top_p, left_p + rootLayout.getWidth(), top_p + rootLayout.getHeight() );

            if ( attached ) {
                rootLayout.setHighlighted( (BaseCalculatorActivity) getContext(), false, true );
            }

            for ( int i = 0; i < count; ++i ) {
                View child = getChildAt( i );

                if ( !( child instanceof ProgressBar ) ) {
                    // Each other child is laid out at the left and top found in a fresh
                    // two-element array after setCursorPosition returns; the context must be a
                    // BaseCalculatorActivity.
                    int[] offsets = new int[ 2 ];
                    ( (BaseCalculatorActivity) getContext() ).setCursorPosition( offsets );

                    child.layout( offsets[ 0 ], offsets[ 1 ], offsets[ 0 ] + child.getMeasuredWidth(), offsets[ 1 ] + child.getMeasuredHeight() );
                }
            }
        }
    }

    @SuppressLint("WrongCall")
    @Override
    protected final void onDraw( Canvas canvas ) {
        boolean highlight = false;
        // Case 1 falls through into 3, so the first draw after a press both records pressTime and
        // highlights, unless a long press already fired, which resets the state to 0.
        switch ( touchState ) {
            case 1:
                touchState = 3;
                pressTime = SystemClock.uptimeMillis();
            case 3:
                if ( longPressed ) {
                    touchState = 0;
                } else {
                    highlight = true;
                }
                break;

            // A tap released before its first highlighted draw still flashes: the highlight is
            // drawn now, and a redraw 100 ms later clears it.
            case 2:
                touchState = 4;
                pressTime = SystemClock.uptimeMillis();
                postInvalidateDelayed( 100l );
                highlight = true;
                break;

            // Keeps highlighting and reposting the remaining delay: with pressTime 1000 and a draw
            // at 1060, a redraw is posted for 40 ms. A press held longer than 100 ms loses its
            // highlight on the first draw after release.
            case 4:
                long currentTime = SystemClock.uptimeMillis(),
                     lateTime = pressTime + 100l;
                if ( lateTime > currentTime ) {
                    postInvalidateDelayed( lateTime - currentTime );
                    highlight = true;
                }
                break;
        }

        if ( highlight ) {
            paint.setColor( getContext().getResources().getColor( ColorIds.selected_android_blue ) );
            canvas.drawRect( 0f, 0f, getWidth(), getHeight(), paint );
        }

        intStack.clear();
        canvasSaveStack.clear();

        // roughly equivalent to the draw method of ViewGroup
        CompositeView currentComposite = rootLayout;

        // Each save is matched by one restoreToCount: a leaf restores right after drawing, a
        // composite keeps its translated and clipped state on canvasSaveStack until all its
        // children are drawn, and the root's save is restored when the walk ends.
        canvasSaveStack.add( canvas.save() );
        canvas.translate( rootLayout.getMarginLeft(), rootLayout.getMarginTop() );
        canvas.clipRect( 0, 0, rootLayout.getOuterWidth(), rootLayout.getOuterHeight() );
        int overlayColor = currentComposite.getOverlayColor();
        if ( overlayColor != 0 ) {
            paint.setColor( overlayColor );
            canvas.drawRect( 0f, 0f, currentComposite.getOuterWidth(), currentComposite.getOuterHeight(), paint );
        }
        currentComposite.draw( canvas );
        currentComposite.clearInvalidated();

        // Pre-order walk: each view fills its overlay, when that color is non-zero, and draws
        // itself before its children, in its parent's coordinates shifted by its own left and top
        // margins.
        for ( int i = currentComposite.childCount() - 1; ; --i ) {
            if ( i < 0 ) {
                // retrieve the canvas state of child currentComposite's parent
                canvas.restoreToCount( canvasSaveStack.pop() );

                if ( intStack.isEmpty() ) {
                    break;
                } else {
                    // pop indicates which child the current stacked shape is
                    i = intStack.pop();
                    currentComposite = currentComposite.getParent();
                    continue;
                }
            }

            BaseView childView = currentComposite.getChild( i );

            // save canvas state for when the current child is done being drawn
            canvasSaveStack.add( canvas.save() );
            canvas.translate( childView.getMarginLeft(), childView.getMarginTop() );
            canvas.clipRect( 0, 0, childView.getMarginRight(), childView.getMarginBottom() );
            overlayColor = childView.getOverlayColor();
            if ( overlayColor != 0 ) {
                paint.setColor( overlayColor );
                canvas.drawRect( 0f, 0f, childView.getOuterWidth(), childView.getOuterHeight(), paint );
            }
            childView.draw( canvas );
            childView.clearInvalidated();

            if ( childView instanceof CompositeView ) {
                intStack.add( i );
                currentComposite = (CompositeView) childView;
                i = currentComposite.childCount();
            } else {
                // done drawing current child, set canvas back to saved state
                canvas.restoreToCount( canvasSaveStack.pop() );
            }
        }
    }

    @Override
    public boolean onTouchEvent( MotionEvent event ) {
        // Touches are handled here only when the layout is editable, selects on touch or has a
        // click listener; otherwise the default View handling runs. When handled, every action
        // returns true except an UP that moved beyond the touch slop.
        if ( editable || selectOnTouch || ( clickListener != null ) ) {
            switch ( event.getAction() ) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    longPressed = false;
                    if ( selectOnTouch ) {
                        ( (BaseCalculatorActivity) getContext() ).postLongPress( this);
                    }

                    // The press highlight is used only for read-only layouts while the activity
                    // has no selected layout.
                    if ( !editable && ( ( (BaseCalculatorActivity) getContext() ).getSelectedLayout() == null ) ) {
                        touchState = 1;
                        postInvalidateDelayed( 100l );
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if ( touchState != 0 ) {
                        float x = event.getX(),
                              y = event.getY();

                        // Leaving the view's bounds while highlighted drops the highlight and
                        // cancels a long press that hasn't fired.
                        if ( ( x < 0f ) || ( y < 0f ) || ( x > getWidth() ) || ( y > getHeight() ) ) {
                            if ( !longPressed ) {
                                ( (BaseCalculatorActivity) getContext() ).cancelLongPress();
                            }

                            touchState = 0;
                            invalidate();
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if ( longPressed ) {
                        longPressed = false;
                    } else {
                        ( (BaseCalculatorActivity) getContext() ).cancelLongPress();

                        int touchSlop = CalculatorUIActivity.getTouchSlop();
                        float x = event.getX(),
                              y = event.getY();

                        // An UP farther than the touch slop from the DOWN point on either axis is
                        // not a tap: with downX 100 and a slop of 16, x 117 returns false before
                        // the press state below is advanced.
                        if ( ( x > ( downX + touchSlop ) ) ||
                             ( x < ( downX - touchSlop ) ) ||
                             ( y > ( downY + touchSlop ) ) ||
                             ( y < ( downY - touchSlop ) ) ) {

                            return false;
                        }

                        BaseCalculatorActivity baseCalc = (BaseCalculatorActivity) getContext();

                        // The tap point is converted into the root's coordinates by subtracting
                        // the root's margins.
                        if ( editable ) {
                            rootLayout.onTouch( downX - rootLayout.getMarginLeft(), downY - rootLayout.getMarginTop() );
                        } else if ( baseCalc.getSelectedLayout() != null ) {
                            baseCalc.clearEditor();
                        } else if ( clickListener != null ) {
                            clickListener.onMathLayoutClick( this );
                        }
                    }

                    if ( touchState != 0 ) {
                        if ( touchState == 1 ) {
                            touchState = 2;
                        } else {
                            touchState = 4;
                        }

                        invalidate();
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                    if ( longPressed ) {
                        longPressed = false;
                    } else {
                        ( (BaseCalculatorActivity) getContext() ).cancelLongPress();
                    }

                    if ( touchState != 0 ) {
                        touchState = 0;
                        invalidate();
                    }
                    break;
            }

            return true;
        } else {
            return super.onTouchEvent( event );
        }
    }

    @Override
    public final boolean onLongClick( View view ) {
        longPressed = true;
        return true;
    }

    public final void enableEditing() {
        editable = true;
    }

    public final void disableEditing() {
        editable = false;
    }

    public final boolean isEditable() {
        return editable;
    }

    public final void disableSelectOnTouch() {
        selectOnTouch = false;
    }

    /**
     * Sets the root's selection at both ends and marks it for relayout; the attached flag then
     * makes measuring and layout reserve the side margins and place the other children through the
     * activity.
     */
    public final void attach( BaseCalculatorActivity baseCalculatorActivity ) {
        rootLayout.setSelectionAt( 0, rootLayout, true, true );
        rootLayout.setSelectionAt( rootLayout.childCount(), rootLayout, false, true );
        rootLayout.setHighlighted( baseCalculatorActivity, false, false );
        rootLayout.requestLayout();

        attached = true;
    }

    public final void detach( BaseCalculatorActivity baseCalculatorActivity ) {
        rootLayout.acceptCursor( true );
        rootLayout.acceptCursor( false );
        rootLayout.setHighlighted( baseCalculatorActivity, false, false );
        rootLayout.requestLayout();

        attached = false;
    }

    public final MathRow getHorizontalLayout() {
        return rootLayout;
    }

    /**
     * Replaces the root and requests both a new measure and a redraw, so the passes above walk the
     * new tree.
     */
    public final void setHorizontalLayout( MathRow rootLayout ) {
        this.rootLayout = rootLayout;
        this.rootLayout.attachToLayout( this );

        requestLayout();
        invalidate();
    }

    public final void enableCentering() {
        centered = true;
    }

    /**
     * Only marks the root dirty; the new width takes effect on the next onMeasure, which subtracts
     * the padding.
     */
    @Override
    public final void setWrapWidth( int wrapPixels ) {
        wrapWidth = wrapPixels;
        rootLayout.requestLayout();
    }

    /**
     * Walks the whole tree and switches every PunctuationView to its secondary typeface.
     */
    public final void refreshAll() {
        intStack.clear();
        CompositeView currentComposite = rootLayout;

        for ( int i = currentComposite.childCount() - 1; ; --i ) {
            if ( i < 0 ) {
                if ( intStack.isEmpty() ) {
                    break;
                } else {
                    // pop indicates which child the current stacked shape is
                    i = intStack.pop();
                    currentComposite = currentComposite.getParent();
                    continue;
                }
            }

            BaseView childView = currentComposite.getChild( i );

            if ( childView instanceof PunctuationView ) {
                ( (PunctuationView) childView ).useSecondaryTypeface();
            } else if ( childView instanceof CompositeView ) {
                intStack.add( i );
                currentComposite = (CompositeView) childView;
                i = currentComposite.childCount();
            }
        }
    }

    public final void setDigitGroupingSize( int size ) {
        digitGroupingSize = size;
    }

    public final int getDigitGroupingSize() {
        return digitGroupingSize;
    }

    /**
     * Radix 2, 8 and 16 group digits by 4, and every other radix by 3, so radix 10 gives 3.
     */
    public static int groupSizeForRadix( int radix ) {
        switch ( radix ) {
            case 2:
            case 8:
            case 16:
                return 4;

            default:
                return 3;
        }
    }

    public final void setOnMlClickListener( MathClickListener clickListener ) {
        this.clickListener = clickListener;
    }

}
