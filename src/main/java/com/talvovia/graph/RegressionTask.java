package com.talvovia.graph;

import android.os.AsyncTask;

import com.talvovia.calculator.CalcEngIface;
import com.talvovia.util.DoubleList;

/**
 * Parses the regression point entries and computes an equation off the UI thread.
 */
class RegressionTask extends AsyncTask<Void, Void, String> {
    final GraphEquationActivity activity;

    @Override protected String doInBackground(Void... notUsed) {
        return calculateRegression(notUsed);
    }

    @Override protected void onCancelled(String result) {
        releaseTask(result);
    }

    @Override protected void onPostExecute(String result) {
        applyResult(result);
    }

    RegressionTask(GraphEquationActivity a) {
        activity = a;
    }

    String inputs[] = null;

    /**
     * Child 0 of regressionLayout is the equation row, so points are read from index 1 on. The strings
     * are captured here on the UI thread, because doInBackground must not touch views.
     */
    @Override protected void onPreExecute() {
        int layoutCount = activity.regressionLayout.getChildCount();
        inputs = new String[layoutCount - 1];
        for (int i = 1; i < layoutCount; i++) {
            RegressionPointLayout pointLayout
                = ((RegressionPointLayout)(
                       activity.regressionLayout.getChildAt(i)));
            inputs[i - 1] = pointLayout.getEquationText();
        } 
    }

    protected String calculateRegression(Void... notUsed) {
        DoubleList values = new DoubleList();

        // Entries come in x,y pairs; a pair with a blank or unparseable side is skipped whole, so
        // the points after it keep their x and y together.
        for (int i = 0; i + 1 < inputs.length; i += 2) {
            double x, y;
            try {
                // U+2212 is the minus sign typed in the UI. Double.parseDouble rejects it, so it
                // is mapped to an ASCII hyphen; a blank entry does not parse either.
                x = Double.parseDouble(inputs[i].replace('\u2212', '-'));
                y = Double.parseDouble(inputs[i + 1].replace('\u2212', '-'));
            } catch (NumberFormatException e) {
                continue;
            }
            values.add(x);
            values.add(y);
        }
        // A cancelled task returns null here. onPostExecute does not run after cancellation, so
        // this null is never applied to the equation.
        if (isCancelled()) {
            return null;
        }

        int valueCount = values.size();
        double valuesArray[] = new double[valueCount];
        for (int index = 0; index < valueCount; index++) {
            valuesArray[index] = values.get(index);
        }
        if (isCancelled()) {
            return null;
        }
        CalcEngIface.setRegressionValues(valuesArray);
        if (isCancelled()) {
            return null;
        }
        return CalcEngIface.regressionCalcEquation();
    }

    protected void applyResult(String result) {
        // The lock keeps the activity's task reference and the progress view changes atomic.
        synchronized (activity.lock) {
            GraphEqLayout eqLayout
                = (GraphEqLayout)(activity.regressionLayout.getChildAt(0));
            eqLayout.replaceEquation(result);
            activity.regressionTask = null;
            if (activity.progressBar != null) {
                eqLayout.getEquationLayout().
                    removeView(activity.progressBar);
                activity.progressBar = null;
            }
        }
    }

    protected void releaseTask(String result) {
        synchronized (activity.lock) {
            // Clears the reference only if it is still this task, so a newer task that replaced it
            // is kept.
            if (activity.regressionTask == this) {
                activity.regressionTask = null;
            }
        }
    }
}
