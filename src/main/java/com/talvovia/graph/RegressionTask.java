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
        return;
    }

    @Override protected void onPostExecute(String result) {
        applyResult(result);
        return;
    }

    RegressionTask(GraphEquationActivity a) {
        activity = a;
        return;
    }

    String inputs[] = null;

    /**
     * Child 0 of entryLayout is the equation row, so points are read from index 1 on. The strings
     * are captured here on the UI thread, because doInBackground must not touch views.
     */
    @Override protected void onPreExecute() {
        int layoutCount = activity.entryLayout.getChildCount();
        inputs = new String[layoutCount - 1];
        for (int i = 1; i < layoutCount; i++) {
            RegressionPointLayout pointLayout
                = ((RegressionPointLayout)(
                       activity.entryLayout.getChildAt(i)));
            inputs[i - 1] = pointLayout.getValue();
        } 
    }

    protected String calculateRegression(Void... notUsed) {
        DoubleList values = new DoubleList();
        String retval = null;

        for (String _input : inputs) {
            /* If the user hasn't yet provided a value here, don't
             * allow it to raise an exception. */
            if (_input.equals("")) {
                continue;
            }

            // U+2212 is the minus sign typed in the UI. Double.parseDouble rejects it, so it is
            // mapped to an ASCII hyphen.
            String input = _input.replace('\u2212', '-');
            double result;

            try {
                result = Double.parseDouble(input);
            } catch (NumberFormatException e) {
                // Unparseable entries are skipped, just like blank ones, rather than failing the
                // whole regression.
                continue;
            }

            values.add(result);
        }
        // A cancelled task returns null here. onPostExecute does not run after cancellation, so
        // this null is never applied to the equation.
        if (isCancelled()) {
            return retval;
        }

        int valueCount = values.size();
        double valuesArray[] = new double[valueCount];
        for (int index = 0; index < valueCount; index++) {
            valuesArray[index] = values.get(index);
        }
        if (isCancelled()) {
            return retval;
        }
        CalcEngIface.setRegressionValues(valuesArray);
        if (isCancelled()) {
            return retval;
        }
        return CalcEngIface.regressionCalcEquation();
    }

    protected void applyResult(String result) {
        // The lock keeps the activity's task reference and the progress view changes atomic.
        synchronized (activity.regressionLock) {
            GraphEqLayout eqLayout
                = (GraphEqLayout)(activity.entryLayout.getChildAt(0));
            eqLayout.replaceEquation(result);
            activity.regressionTask = null;
            if (activity.progressView != null) {
                eqLayout.getEquationLayout().
                    removeView(activity.progressView);
                activity.progressView = null;
            }
        }
    }

    protected void releaseTask(String result) {
        synchronized (activity.regressionLock) {
            // Clears the reference only if it is still this task, so a newer task that replaced it
            // is kept.
            if (activity.regressionTask == this) {
                activity.regressionTask = null;
            }
        }
    }
}
