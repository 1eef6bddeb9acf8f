package com.talvovia.graph;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talvovia.builder.FormulaParser;
import com.talvovia.calculator.CalcEngIface;
import com.talvovia.calculator.CalcResources;
import com.talvovia.calculator.IdRes;
import com.talvovia.prefs.SettingsActivity;
import com.talvovia.view.MathLayout;
import com.talvovia.view.MathRow;

/**
 * The graph screen below the action bar: the plot (child 0) and one side panel at a time, below
 * the plot in portrait and beside it in landscape. The panels are the readings, the bounds with
 * the log axes and the reset button, and the equations in their series colors.
 */
public class GraphLayout extends LinearLayout {

    private GraphView graphView;
    private AnalysisTools analysisTools;
    private View readingsPanel;
    private View boundsPanel;
    private View equationsPanel;
    private View tRange;
    private View logRow;
    private int panel = 0;
    private int graphMode = 1;

    public GraphLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        graphView = (GraphView) getChildAt(0);
        analysisTools = (AnalysisTools) findViewById(IdRes.graphReadings);
        readingsPanel = (View) analysisTools.getParent();
        boundsPanel = findViewById(IdRes.graphBounds);
        equationsPanel = findViewById(IdRes.graphEquations);
        tRange = findViewById(IdRes.graphTRange);
        logRow = findViewById(IdRes.graphLogRow);

        // The view keeps these fields up to date while the window moves, and reads them back
        graphView.bindEditTexts((EditText) findViewById(IdRes.graphXMin),
            (EditText) findViewById(IdRes.graphXMax), (EditText) findViewById(IdRes.graphYMax),
            (EditText) findViewById(IdRes.graphYMin), (EditText) findViewById(IdRes.graphTMin),
            (EditText) findViewById(IdRes.graphTMax), (EditText) findViewById(IdRes.graphTStep),
            (CheckBox) findViewById(IdRes.graphXLog), (CheckBox) findViewById(IdRes.graphYLog));
        graphView.setChildLayout(analysisTools.getMarkerLayout());

        restoreLayout();
        showPanel(0);
    }

    GraphView getGraphView() {
        return graphView;
    }

    AnalysisTools getAnalysisTools() {
        return analysisTools;
    }

    /** The t range applies to parametric and polar graphs; log axes to functions, parametric and regression. */
    void setGraphMode(int mode) {
        graphMode = mode;
        tRange.setVisibility((mode == 2 || mode == 3) ? VISIBLE : GONE);
        logRow.setVisibility((mode == 1 || mode == 2 || mode == 5) ? VISIBLE : GONE);
        if (panel == 3) {
            fillEquations();
        }
    }

    /** 0 none, 1 readings, 2 bounds, 3 equations. */
    void showPanel(int index) {
        panel = index;
        readingsPanel.setVisibility(index == 1 ? VISIBLE : GONE);
        boundsPanel.setVisibility(index == 2 ? VISIBLE : GONE);
        equationsPanel.setVisibility(index == 3 ? VISIBLE : GONE);
        if (index == 3) {
            fillEquations();
        }
    }

    void resetBounds() {
        graphView.resetViewport();
    }

    /**
     * Lays the plot and the panels out for the orientation: panels take two fifths of the height
     * below the plot in portrait, and of the width beside it in landscape.
     */
    void restoreLayout() {
        boolean portrait = getResources().getConfiguration().orientation
            != Configuration.ORIENTATION_LANDSCAPE;
        setOrientation(portrait ? VERTICAL : HORIZONTAL);

        for (int i = 0; i < getChildCount(); i++) {
            LayoutParams params = portrait
                ? new LayoutParams(LayoutParams.MATCH_PARENT, 0)
                : new LayoutParams(0, LayoutParams.MATCH_PARENT);
            params.weight = (i == 0) ? 3 : 2;
            getChildAt(i).setLayoutParams(params);
        }
    }

    /** One row per equation of the current mode: a square in its series color, then the formula. */
    private void fillEquations() {
        LinearLayout list = (LinearLayout) findViewById(IdRes.graphEquationList);
        list.removeAllViews();

        Context context = getContext();
        boolean textBoxEntry = SettingsActivity.isTextBoxEntry();
        int count = (graphMode == 5) ? 1 : getResources().getInteger(CalcResources.eq_count);
        int size = (int) (12.0f * getResources().getDisplayMetrics().density);

        for (int i = 0; i < count; i++) {
            String formula;
            if (graphMode == 5) {
                formula = "y=" + CalcEngIface.regressionCalcEquation();
            } else {
                formula = GraphIO.loadEquation(i * 2, graphMode, textBoxEntry);
                if (formula.length() == 0) {
                    continue;
                }
                if (graphMode == 2) {
                    formula = "x=" + formula + ",y="
                        + GraphIO.loadEquation(i * 2 + 1, graphMode, textBoxEntry);
                } else if (graphMode == 3) {
                    formula = "r=" + formula;
                }
            }

            LinearLayout row = new LinearLayout(context);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            View swatch = new View(context);
            swatch.setBackgroundColor(GraphView.seriesColors[i]);
            LayoutParams swatchParams = new LayoutParams(size, size);
            swatchParams.setMargins(size / 2, 0, size / 2, 0);
            row.addView(swatch, swatchParams);

            MathRow mathRow = FormulaParser.buildFormula(context, formula, 3, textBoxEntry);
            MathLayout mathLayout = new MathLayout(context, mathRow);
            mathLayout.disableSelectOnTouch();
            mathLayout.disableEditing();
            row.addView(mathLayout, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
            list.addView(row);
        }
    }
}
