package com.talvovia.calculator;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.talvovia.builder.FormulaParser;
import com.talvovia.prefs.SettingsActivity;
import com.talvovia.view.MathLayout;
import com.talvovia.view.MathRow;

/**
 * <p>
 *   An activity that displays the step by step solution
 * </p>
 */
public final class StepByStepActivity extends SherlockFragmentActivity implements View.OnFocusChangeListener, View.OnKeyListener
{

    /** The step by step solution text */
    private String[] steps;
    /** The digit grouping size, in case any spaces are being added */
    private int digitGroupingSize;
    /** The scroller for the solution layout */
    private TwoDScrollView scroller;
    /** The linear layout to hold the expression */
    private LinearLayout solutionLayout;
    /** The page selector bar */
    private LinearLayout pageBar;
    /** Navigation widgets */
    private ImageView firstPageButton, previousPageButton, nextPageButton, lastPageButton;
    /** Page entry */
    private EditText pageEntry;
    /** The screen width */
    private int screenWidth;
    /** The current solution display parameters */
    private int currentPage, pageCount;

    /**
     * Reads the steps and the digit grouping size from the launching intent's extras; the grouping
     * size falls back to 3 when the key is absent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Intent prevIntent = getIntent();
        final Bundle prevExtras = prevIntent.getExtras();
        // The extras are expected to hold "steps"; the page count below is taken from this array's
        // length.
        steps = prevExtras.getStringArray("steps");
        if(prevExtras.containsKey("digit_grouping_size"))
            digitGroupingSize = prevExtras.getInt("digit_grouping_size");
        else
            digitGroupingSize = 3;
        setContentView(LayoutRes.solution);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(StringIds.step_by_step);
        actionBar.setDisplayHomeAsUpEnabled(true);
        scroller = (TwoDScrollView)findViewById(IdRes.SolutionScroller);
        solutionLayout = (LinearLayout)findViewById(IdRes.SoltuionLinearLayout);
        pageBar = (LinearLayout)findViewById(IdRes.SolutionPageBar);
        firstPageButton = (ImageView)findViewById(IdRes.first_page);
        previousPageButton = (ImageView)findViewById(IdRes.previous_page);
        nextPageButton = (ImageView)findViewById(IdRes.next_page);
        lastPageButton = (ImageView)findViewById(IdRes.last_page);
        pageEntry = (EditText)findViewById(IdRes.page_entry);
        pageEntry.setOnKeyListener(this);
        pageEntry.setOnFocusChangeListener(this);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Page layout: the first page holds 100 steps, each further page starts 97 steps after the previous one
        final int stepsCount = steps.length;
        // Up to 100 steps fit on one page, so the page selector bar is hidden and only page 0
        // exists.
        if(stepsCount <= 100)
        {
            pageBar.setVisibility(View.GONE);
            pageCount = 1;
        }
        else
        {
            // Each page after the first adds 97 new steps. For 101 steps, (101 - 100 - 1) / 97 =
            // 0, plus 2 gives 2 pages. For 198 steps, 97 / 97 = 1, plus 2 gives 3 pages.
            pageCount = (stepsCount - 100 - 1) / 97;
            pageCount += 2;
        }
        showPage(0);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        SettingsActivity.applyKeepScreenOn(this);
    }

    // Menu
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        final boolean handled;
        if(item.getItemId() == android.R.id.home)
        {
            finish();
            handled = true;
        }
        else
            handled = super.onMenuItemSelected(featureId, item);
        return handled;
    }

    // Page navigation
    /**
     * <p>
     * Displays the given page of the solution
     * </p>
     *
     * @param page
     *      The given page of the solution, zero indexed
     */
    private void showPage(int page)
    {
        // Every navigation path comes through here, so the page entry text always shows the
        // current page, one-based.
        currentPage = page;
        pageEntry.setText(Integer.toString(page + 1));
        int startStep;
        if(page == 0)
        {
            startStep = 0;
            firstPageButton.setVisibility(View.INVISIBLE);
            previousPageButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            // Page p begins at step 97 * p and shows up to 100 steps, so neighbouring pages share
            // 3 steps. Page 1 shows steps 97 to 196.
            startStep = page * 97;
            firstPageButton.setVisibility(View.VISIBLE);
            previousPageButton.setVisibility(View.VISIBLE);
        }
        int endStep = startStep + 100;
        // The last page is cut off at the array end, and the forward buttons are hidden there.
        if(endStep >= steps.length)
        {
            endStep = steps.length;
            nextPageButton.setVisibility(View.INVISIBLE);
            lastPageButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            nextPageButton.setVisibility(View.VISIBLE);
            lastPageButton.setVisibility(View.VISIBLE);
        }
        solutionLayout.removeAllViews();
        solutionLayout.setMinimumWidth(screenWidth);
        // Alternates the row backgrounds, starting with the problem colour on the first row of
        // every page.
        boolean useAlternate = false;
        final int resultBackgroundColor = getResources().getColor(ColorIds.result_bg);
        final int problemBackgroundColor = getResources().getColor(ColorIds.problem_bg);
        for(int i = startStep; i < endStep; i++)
        {
            final MathRow newDisplay = FormulaParser.buildFormula(this, steps[i], digitGroupingSize, false);
            final MathLayout newLayout = new MathLayout(this, newDisplay);
            newLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            newLayout.setBackgroundColor(useAlternate ? resultBackgroundColor : problemBackgroundColor);
            newLayout.disableEditing();
            newLayout.disableSelectOnTouch();
            newLayout.requestLayout();
            solutionLayout.addView(newLayout);
            useAlternate = !useAlternate;
        }
        // Returns to the top left so a new page does not open at the old page's scroll offset.
        scroller.scrollToPosition(0, 0);
    }
    /**
     * <p>
     * Onclick handler for the go to first page button
     * </p>
     *
     * @param view
     *      The view that was clicked
     */
    public final void firstPageClick(View view)
    {
        showPage(0);
    }
    /**
     * <p>
     * Onclick handler for the previous page button
     * </p>
     *
     * @param view
     *      The view that was clicked
     */
    public final void previousPageClick(View view)
    {
        // Guards against going below page 0 if the hidden button still receives a click.
        if(currentPage != 0)
            showPage(currentPage - 1);
    }
    /**
     * <p>
     * Onclick handler for the next page button
     * </p>
     *
     * @param view
     *      The view that was clicked
     */
    public final void nextPageClick(View view)
    {
        // Guards against passing the last page, pageCount - 1.
        if(currentPage < pageCount - 1)
            showPage(currentPage + 1);
    }
    /**
     * <p>
     * Onclick handler for the go to last page button
     * </p>
     *
     * @param view
     *      The view that was clicked
     */
    public final void lastPageClick(View view)
    {
        showPage(pageCount - 1);
    }

    /**
     * Leaving the page entry applies whatever was typed, just as Enter does.
     */
    @Override
    public final void onFocusChange(View view, boolean hasFocus)
    {
        if(view == pageEntry && !hasFocus)
            goToEnteredPage();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        final boolean consumed;
        // Only Enter key-down presses are consumed, so the key-up and all other keys reach the
        // default handling.
        if(v == pageEntry && event.getAction() == KeyEvent.ACTION_DOWN &&
           keyCode == KeyEvent.KEYCODE_ENTER)
        {
            goToEnteredPage();
            consumed = true;
        }
        else
            consumed = false;
        return consumed;
    }
    /**
     * <p>
     * Goes to the entered page in the page entry
     * </p>
     */
    private void goToEnteredPage()
    {
        final String entry = pageEntry.getText().toString();
        try
        {
            // The entry is one-based. Values outside 1..pageCount are clamped to the first or last
            // page. Text that is not a number is ignored and the current page stays.
            int pageNumber = Integer.valueOf(entry) - 1;
            if(pageNumber >= pageCount)
                pageNumber = pageCount - 1;
            if(pageNumber < 0)
                pageNumber = 0;
            showPage(pageNumber);
        }
        catch(NumberFormatException e)
        {}
    }
}
