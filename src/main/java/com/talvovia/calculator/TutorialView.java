/*
 * Shows one of three step-by-step tutorials, picked by a single high-bit flag (0x10000000,
 * 0x20000000 or 0x40000000), inside a cream rounded box with a message and Back, Next and Finish
 * buttons. A click on Back or Next moves the step and calls updateTutorial, which ORs the step
 * with the type flag to choose the text and which buttons show, then saves the step. Progress
 * lives in the "tutorial" SharedPreferences file under one key per type. A stored value above that
 * type's last step index marks the tutorial as done, so isTutorialPending reports false after
 * incrementTutorialCount. Finish does nothing here but call the FinishListener.
 */
package com.talvovia.calculator;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * <p>
 *   A view for displaying tutorial instructions
 * </p>
 */
public class TutorialView extends ViewGroup implements View.OnClickListener
{
    /** The tutorial type */
    private int tutorialType;
    /** The text for the tutorial */
    private TextView messageView;
    /** Buttons */
    private Button nextButton, backButton, finishButton;
    /** The callback object */
    private FinishListener finishHandler;
    /** The padding */
    private int padding;
    /** The button height */
    private int buttonHeight;
    /** The rectangular frame around the tutorial */
    private RectF backgroundRect = new RectF();
    /** The paint object used to paint the rectangle */
    private Paint backgroundPaint = new Paint();
    /** The current step */
    private int step;

    /**
     * <p>
     * Creates a new tutorial view with the given callback object
     * </p>
     *
     * @param context
     *      The context in which to create the view
     * @param finishHandler
     *      The callback object associated to the view
     * @param tutorialType
     *      The tutorial type to show
     */
    public TutorialView(Context context, FinishListener finishHandler, int tutorialType)
    {
        super(context);
        this.tutorialType = tutorialType;
        messageView = new TextView(context);
        messageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        messageView.setTextColor(Color.BLACK);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(DimenRes.standard_text_size));
        addView(messageView);
        nextButton = new Button(context);
        nextButton.setBackgroundResource(DrawableIds.button_selector);
        nextButton.setText(context.getString(StringIds.Next));
        nextButton.setTextColor(Color.WHITE);
        // Check whether the screen is small or normal sized
        final boolean smallScreen;
        // Masking screenLayout gives the size bucket; small and normal screens get a fixed button
        // height and tighter side padding, larger ones keep wrap-content buttons.
        final int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if(screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL ||
           screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL)
        {
            smallScreen = true;
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Height is 15dp plus the text size, rounded by adding 0.5 before truncating; for
            // example density 2 and 28px text give 30 + 28 + 0.5 = 58.5, so 58px.
            buttonHeight = (int)(metrics.density * 15.0f + nextButton.getTextSize() + 0.5f);
        }
        else
        {
            smallScreen = false;
            // WRAP_CONTENT is kept in buttonHeight as a marker that onMeasure checks to decide
            // between an exact and an unspecified height spec.
            buttonHeight = LayoutParams.WRAP_CONTENT;
        }
        nextButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, buttonHeight));
        nextButton.setOnClickListener(this);
        addView(nextButton);
        backButton = new Button(context);
        backButton.setBackgroundResource(DrawableIds.button_selector);
        backButton.setText(context.getString(StringIds.Back));
        backButton.setTextColor(Color.WHITE);
        backButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, buttonHeight));
        backButton.setOnClickListener(this);
        addView(backButton);
        finishButton = new Button(context);
        finishButton.setBackgroundResource(DrawableIds.button_selector);
        finishButton.setText(context.getString(StringIds.Finish));
        finishButton.setTextColor(Color.WHITE);
        finishButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, buttonHeight));
        finishButton.setOnClickListener(this);
        addView(finishButton);
        if(smallScreen)
        {
            // Padding for smaller screens
            final int sidePadding = (int)(nextButton.getTextSize() / 2.0f + 0.5f);
            nextButton.setPadding(sidePadding, 0, sidePadding, 0);
            backButton.setPadding(sidePadding, 0, sidePadding, 0);
            finishButton.setPadding(sidePadding, 0, sidePadding, 0);
        }
        // Progress must be restored before updateTutorial runs, because updateTutorial reads step
        // and writes it back to preferences.
        step = getSavedProgress();
        this.finishHandler = finishHandler;
        // A ViewGroup skips onDraw by default, so without this the background box would never be
        // painted.
        setWillNotDraw(false);
        // A stroke width of 0 draws a one-pixel hairline border whatever the canvas scale.
        backgroundPaint.setStrokeWidth(0.0f);
        // Sets the first message and button visibility, and also saves the step, so building the
        // view writes to preferences.
        updateTutorial();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Set the padding (on-screen dimensions are consistent when in density-independent pixels)
        final float metricDensity = getContext().getResources().getDisplayMetrics().density;
        // padding is recomputed on every measure as 10dp rounded, and onLayout and onDraw both
        // read it, so they depend on a measure pass having run first.
        padding = (int)(metricDensity * 10.0f + 0.5f);
        // Pass measure calls on to the child views
        final int widthMeasureSpecChild = MeasureSpec.makeMeasureSpec(parentWidth - padding * 2, MeasureSpec.EXACTLY);
        final int heightMeasureSpecChild = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpecButton = buttonHeight == LayoutParams.WRAP_CONTENT ? heightMeasureSpecChild : MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY);
        messageView.measure(widthMeasureSpecChild, heightMeasureSpecChild);
        // Passing the unspecified spec as the width lets each button take its natural width; the
        // height is either exact or unspecified, depending on buttonHeight.
        nextButton.measure(heightMeasureSpecChild, heightMeasureSpecButton);
        backButton.measure(heightMeasureSpecChild, heightMeasureSpecButton);
        finishButton.measure(heightMeasureSpecChild, heightMeasureSpecButton);
        // Determine the total height
        final int totalHeight = messageView.getMeasuredHeight() + nextButton.getMeasuredHeight() + padding * 3;
        // Set the required dimensions
        setMeasuredDimension(parentWidth, totalHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Determine the layout bounds after padding
        final int layoutTop = padding;
        // Bounds are worked out in the view's own coordinates, so the height b - t stands in for
        // the bottom edge.
        final int layoutBottom = b - t - padding;
        final int layoutLeft = padding;
        final int layoutRight = r - l - padding;
        final int messageViewBottom = layoutTop + messageView.getMeasuredHeight();
        messageView.layout(layoutLeft, layoutTop, layoutRight, messageViewBottom);
        // Back sits at the bottom-left and Finish at the bottom-right; all three buttons share the
        // bottom edge.
        backButton.layout(layoutLeft, layoutBottom - backButton.getMeasuredHeight(), layoutLeft + backButton.getMeasuredWidth(), layoutBottom);
        finishButton.layout(layoutRight - finishButton.getMeasuredWidth(), layoutBottom - finishButton.getMeasuredHeight(), layoutRight, layoutBottom);
        // Next sits left of Finish with one padding gap; with a right edge of 700, Finish 150
        // wide, Next 120 wide and padding 20, Next spans 410 to 530.
        nextButton.layout(layoutRight - finishButton.getMeasuredWidth() - nextButton.getMeasuredWidth() - padding, layoutBottom - nextButton.getMeasuredHeight(), layoutRight - finishButton.getMeasuredWidth() - padding, layoutBottom);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The box is inset by half the padding so the rounded corners and the border stay inside
        // the view; padding 20 gives a 10px inset and a 20px corner radius.
        final int halfPadding = (int)(padding / 2.0f + 0.5f);
        // Paint the background
        backgroundPaint.setColor(Color.rgb(255, 253, 208));
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundRect.left = halfPadding;
        backgroundRect.right = getWidth() - halfPadding;
        backgroundRect.top = halfPadding;
        backgroundRect.bottom = getHeight() - halfPadding;
        canvas.drawRoundRect(backgroundRect, padding, padding, backgroundPaint);
        // Draw a border
        backgroundPaint.setColor(Color.BLACK);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(backgroundRect, padding, padding, backgroundPaint);
    }

    @Override
    public void onClick(View view)
    {
        // Any click other than Back or Next goes to the listener, which here means Finish. Step
        // has no bounds check; hidden buttons at the ends and the default case in updateTutorial
        // keep it in range.
        if(view == backButton)
        {
            // Decrementing the step count
            step--;
            updateTutorial();
        }
        else if(view == nextButton)
        {
            // Incrementing the step count
            step++;
            updateTutorial();
        }
        else
            finishHandler.onFinish();
    }
    /**
     * <p>
     * Updates the tutorial
     * </p>
     */
    private void updateTutorial()
    {
        int instructions;
        // The type flag is one high bit and the step is small, so the OR gives a unique key; for
        // example the graph type 0x40000000 at step 3 gives 0x40000003, which picks
        // graph_tutorial4.
        switch (step | tutorialType)
        {
            // Visibility is only set where it changes, because steps move one at a time; step 1
            // shows Back again after step 0 hid it, and each last step hides Next.
            case 0x10000000 | 1:
                instructions = StringIds.calc_tutorial2;
                backButton.setVisibility(View.VISIBLE);
                break;
            case 0x10000000 | 2:
                instructions = StringIds.calc_tutorial3;
                break;
            case 0x10000000 | 3:
                instructions = StringIds.calc_tutorial4;
                break;
            case 0x10000000 | 4:
                instructions = StringIds.calc_tutorial5;
                break;
            case 0x10000000 | 5:
                instructions = StringIds.calc_tutorial6;
                break;
            case 0x10000000 | 6:
                instructions = StringIds.calc_tutorial7;
                break;
            case 0x10000000 | 7:
                instructions = StringIds.calc_tutorial8;
                break;
            case 0x10000000 | 8:
                instructions = StringIds.calc_tutorial9;
                break;
            case 0x10000000 | 9:
                instructions = StringIds.calc_tutorial10;
                break;
            case 0x10000000 | 10:
                instructions = StringIds.calc_tutorial11;
                break;
            case 0x10000000 | 11:
                instructions = StringIds.calc_tutorial12;
                break;
            case 0x10000000 | 12:
                instructions = StringIds.calc_tutorial13;
                break;
            case 0x10000000 | 13:
                instructions = StringIds.calc_tutorial14;
                // Coming back from the last calculator step, this shows Next again.
                nextButton.setVisibility(View.VISIBLE);
                break;
            case 0x10000000 | 14:
                instructions = StringIds.calc_tutorial15;
                nextButton.setVisibility(View.INVISIBLE);
                break;
            // Unlike the calculator tutorial, both graph tutorials have an explicit step 0 case.
            case 0x20000000 | 0:
                instructions = StringIds.graph_eq_tutorial1;
                backButton.setVisibility(View.INVISIBLE);
                break;
            case 0x20000000 | 1:
                instructions = StringIds.graph_eq_tutorial2;
                backButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                break;
            case 0x20000000 | 2:
                instructions = StringIds.graph_eq_tutorial3;
                nextButton.setVisibility(View.INVISIBLE);
                break;
            case 0x40000000 | 0:
                instructions = StringIds.graph_tutorial1;
                backButton.setVisibility(View.INVISIBLE);
                break;
            case 0x40000000 | 1:
                instructions = StringIds.graph_tutorial2;
                backButton.setVisibility(View.VISIBLE);
                break;
            case 0x40000000 | 2:
                instructions = StringIds.graph_tutorial3;
                break;
            case 0x40000000 | 3:
                instructions = StringIds.graph_tutorial4;
                break;
            case 0x40000000 | 4:
                instructions = StringIds.graph_tutorial5;
                break;
            case 0x40000000 | 5:
                instructions = StringIds.graph_tutorial6;
                break;
            case 0x40000000 | 6:
                instructions = StringIds.graph_tutorial7;
                break;
            case 0x40000000 | 7:
                instructions = StringIds.graph_tutorial8;
                break;
            case 0x40000000 | 8:
                instructions = StringIds.graph_tutorial9;
                break;
            case 0x40000000 | 9:
                instructions = StringIds.graph_tutorial10;
                break;
            case 0x40000000 | 10:
                instructions = StringIds.graph_tutorial11;
                nextButton.setVisibility(View.VISIBLE);
                break;
            case 0x40000000 | 11:
                instructions = StringIds.graph_tutorial12;
                nextButton.setVisibility(View.INVISIBLE);
                break;
            // Calculator step 0 has no case of its own, so it lands here, as does any unmatched
            // type-and-step pair; step is forced to 0 and the first calculator message is shown.
            default:
                instructions = StringIds.calc_tutorial1;
                backButton.setVisibility(View.INVISIBLE);
                step = 0;
                break;
        }
        // An int is taken as a string resource id, so the text is loaded from resources.
        messageView.setText(instructions);
        // Saved after every change, including a reset to 0, so reopening resumes at the same step.
        saveProgress(step);
    }
    /**
     * <p>
     * Gets the tutorial preference string for the given category
     * </p>
     *
     * @param tutorialType
     *      The current tutorial type
     *
     * @return
     *      The tutorial preference string for the given category
     */
    private static String getPreferenceName(int tutorialType)
    {
        final String tutorialPreferenceName;
        // Any type other than the two graph flags shares the "calculator" key.
        switch (tutorialType)
        {
            case 0x20000000:
                tutorialPreferenceName = "graph_eq";
                break;
            case 0x40000000:
                tutorialPreferenceName = "graph";
                break;
            default:
                tutorialPreferenceName = "calculator";
                break;
        }
        return tutorialPreferenceName;
    }
    /**
     * <p>
     * Gets the highest saved step at which the given tutorial is still pending
     * </p>
     *
     * @param tutorialType
     *      The current tutorial type
     *
     * @return
     *      The highest saved step at which the given tutorial is still pending
     */
    private static int getMaxSteps(int tutorialType)
    {
        final int maxSteps;
        switch (tutorialType)
        {
            // Each value equals the last step case in updateTutorial for that type: 2 for the
            // graph equation tutorial, 11 for graph and 14 for calculator.
            case 0x20000000:
                maxSteps = 2;
                break;
            case 0x40000000:
                maxSteps = 11;
                break;
            default:
                maxSteps = 14;
                break;
        }
        return maxSteps;
    }
    /**
     * <p>
     * Checks whether the given tutorial needs to be shown
     * </p>
     *
     * @param context
     *       The context with which to check
     * @param tutorialType
     *      The given tutorial type
     *
     * @return
     *      Whether the given tutorial needs to be shown
     */
    public static boolean isTutorialPending(Context context, int tutorialType)
    {
        // A missing key reads as 0, so a tutorial never started counts as pending.
        final SharedPreferences prefs = context.getSharedPreferences("tutorial", Context.MODE_PRIVATE);
        final String tutorialPreferenceName = getPreferenceName(tutorialType);
        return prefs.getInt(tutorialPreferenceName, 0) <= getMaxSteps(tutorialType);
    }
    /**
     * <p>
     * Marks the given tutorial as completed
     * </p>
     *
     * @param context
     *      The context with which to mark the tutorial
     * @param tutorialType
     *      The given tutorial type to be marked
     */
    public static void incrementTutorialCount(Context context, int tutorialType)
    {
        final SharedPreferences prefs = context.getSharedPreferences("tutorial", Context.MODE_PRIVATE);
        final String tutorialPreferenceName = getPreferenceName(tutorialType);
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        // Storing the last step plus one marks the tutorial done; for the graph type that is 12.
        // DataMigrator.upgradeData calls this for all three types when existing data is older than
        // version 21.
        final int tutorialStepCount = getMaxSteps(tutorialType) + 1;
        prefsEditor.putInt(tutorialPreferenceName, tutorialStepCount);
        prefsEditor.commit();
    }
    /**
     * <p>
     * Gets the saved step count for the current tutorial type
     * </p>
     */
    private int getSavedProgress()
    {
        final SharedPreferences prefs = getContext().getSharedPreferences("tutorial", Context.MODE_PRIVATE);
        final String tutorialPreferenceName = getPreferenceName(tutorialType);
        final int tutorialStepCount = prefs.getInt(tutorialPreferenceName, 0);
        final int validStepCount;
        // A completed tutorial's stored value is above the limit, so showing it again starts from
        // step 0.
        if(tutorialStepCount <= getMaxSteps(tutorialType))
            validStepCount = tutorialStepCount;
        else
            validStepCount = 0;
        return validStepCount;
    }
    /**
     * <p>
     * Saves the given step count for the current tutorial type
     * </p>
     *
     * @param progress
     *      The current step count
     */
    private void saveProgress(int progress)
    {
        final SharedPreferences prefs = getContext().getSharedPreferences("tutorial", Context.MODE_PRIVATE);
        final String tutorialPreferenceName = getPreferenceName(tutorialType);
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        // commit writes synchronously, so the saved step is on disk before the click handler
        // returns.
        prefsEditor.putInt(tutorialPreferenceName, progress);
        prefsEditor.commit();
    }
}
