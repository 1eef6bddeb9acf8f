/*
 * Runs one calculation off the UI thread and writes its answer into the last row of the activity's
 * problem layout. onPreExecute schedules a ShowProgressRunnable after a short delay and records
 * the running expression in settings. doInBackground hands the expression to the engine, and
 * onPostExecute or onCancelled clear that record and the progress display. The result is then kept
 * pending in live evaluation or added to history. pendingCallback is shared with
 * ShowProgressRunnable and stays non-null until the indicator is actually shown.
 */
package com.talvovia.calculator;

import android.os.AsyncTask;
import android.view.View;

import com.talvovia.builder.FormulaParser;
import com.talvovia.calculator.workspace.WorkspaceData;
import com.talvovia.prefs.SettingsActivity;
import com.talvovia.view.MathLayout;
import com.talvovia.view.MathRow;

class CalculationTask extends AsyncTask<Void, Void, String[]>{
	final CalculatorUIActivity activity;
	private String input;
	private String expression;
	
	CalculationTask(CalculatorUIActivity activity, String input, String expression) {
		this.activity = activity;
		this.input = input;
		this.expression = expression;
	}

	@Override
	protected void onPreExecute() {
		// In live evaluation the spinner waits 100 ms, and the last row is emptied with its
		// current height kept as a minimum so it does not collapse while waiting.
		if (activity.liveEvaluate) {
			activity.pendingResult = null;
			activity.pendingCallback = new ShowProgressRunnable(activity);
			activity.progressHandler.postDelayed(activity.pendingCallback, 100);
			MathLayout last = (MathLayout) activity.problemLayout
					.getChildAt(activity.problemLayout.getChildCount() - 1);
			last.getHorizontalLayout().clearContents();
			last.setMinimumHeight(last.getHeight());
		} else {
			// Otherwise a dialog appears only if the calculation outlasts 200 ms.
			activity.pendingCallback = new ShowProgressRunnable(activity);
			activity.progressHandler.postDelayed(activity.pendingCallback, 200);
		}
		SettingsActivity.setExecutingExp(activity, expression);
	}
	
	@Override
	protected String[] doInBackground(Void... params) {
		return CalcEngIface.doCalc(expression);
	}

	@Override
	protected void onPostExecute(String[] result) {
		SettingsActivity.setExecutingExp(activity, "");
		dismissProgress();
		activity.evalTask = null;
		
		// if there was a parse error, return
		if (activity.checkParseError(false)) {
			if (activity.liveEvaluate) {
				activity.historyScroller.post(new ScrollToBottomRunnable(activity));
			}
			return;
		}
		
		// extract the final result
		String ans = result[result.length - 1];

		// generate new layout from result
		int size = MathLayout.groupSizeForRadix(activity.numberBase);
		MathRow newRow = FormulaParser.buildFormula(activity, ans, size, false);
		
		// generate calculation info
		String expr, echo;
		String steps[] = result;
		
		int stepType = SettingsActivity.getStepType();
		// Step type 2 skips the first engine entry, both for the echo and for the expression in
		// exact mode.
		int firstStep = stepType == 2 ? 1 : 0;
		
		if (activity.exactMode)
			expr = result[firstStep];
		else
			expr = input;
		
		// Steps are kept only for paid users with a non-zero step type. With step type 1, input x
		// and result {a, b, 7}, steps become {x, a, b, 7}; step type 2 adds two leading entries, a
		// marker string and then the expression.
		if (!activity.isPaid || SettingsActivity.getStepType() == 0) {
			steps = null;
		}
		else {
			echo = FormulaParser.buildFormula(activity, result[firstStep], MathLayout.groupSizeForRadix(activity.numberBase), false).getDisplayText();
			if (expr.equals(echo)) { // skip this step if it would show the same thing as the the expression
				// When the echo matches, step type 1 keeps result unchanged and step type 2
				// overwrites its first entry with the marker; either way steps is the result
				// array.
				if (stepType == 2)
					result[0] = "@LOC`INPUT`"; // skip input step
			}
			else if (stepType == 2) {
				String[] newSteps = new String[result.length+2];
				newSteps[0] = "@LOC`INPUT`";
				newSteps[1] = expr;
				for (int j = 0; j < result.length; j++)
					newSteps[j+2] = result[j];
				steps = newSteps;
			}
			else if (stepType == 1) {
				String[] newSteps = new String[result.length+1];
				newSteps[0] = expr;
				for (int j = 0; j < result.length; j++)
					newSteps[j+1] = result[j];
				steps = newSteps;
			}
			else {
				steps = null; // unknown setting
			}
		}
		
		WorkspaceData data; 
		if (steps != null)
			data = new WorkspaceData(expr, ans, steps, size);
		else
			data = new WorkspaceData(expr, ans, null, size);

		// replace last layout with result
		MathLayout last = (MathLayout) activity.problemLayout.getChildAt(activity.problemLayout.getChildCount() - 1);
		last.setHorizontalLayout(newRow);
		// Live results go to pendingResult rather than history, and the minimum height from
		// onPreExecute is released.
		if (activity.liveEvaluate) {
			last.setMinimumHeight(0);
			activity.pendingResult = data;
			activity.historyScroller.post(new ScrollToBottomRunnable(activity));
		} else {
			last.setVisibility(View.VISIBLE);
			activity.addCalculation(data);
		}		
		activity.skipAnsReplace = true;
	}

	@Override
	protected void onCancelled(String[] result) {
		SettingsActivity.setExecutingExp(activity, "");
		dismissProgress();
		activity.evalTask = null;
		if (activity.liveEvaluate) {
			activity.evaluate();
		}
	}
	
	private void dismissProgress() {
		if (activity.pendingCallback != null) {
			// calculation completed before delay ever ended
			activity.progressHandler.removeCallbacks(activity.pendingCallback);
			activity.pendingCallback = null;
		} else if (activity.liveEvaluate) {
			MathLayout last = (MathLayout) activity.problemLayout
					.getChildAt(activity.problemLayout.getChildCount() - 1);
			last.removeView(activity.progressBar);
			activity.progressBar = null;
		} else if (activity.progressDialog != null) {
			// calculation is complete
			try {
				activity.progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// ignore
			}
			activity.progressDialog = null;
		}
	}
}
