/*
 * Shows the indicator for a calculation that outlasted the delay set in
 * CalculationTask.onPreExecute: a spinner added to the last problem row in live evaluation, or a
 * cancelable dialog otherwise.
 */
package com.talvovia.calculator;

import android.app.ProgressDialog;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.talvovia.view.MathLayout;

class ShowProgressRunnable implements Runnable {
	final CalculatorUIActivity activity;
	
	ShowProgressRunnable(CalculatorUIActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		if (activity.liveEvaluate) {
			activity.progressBar = new ProgressBar(activity);
			ViewGroup.LayoutParams para = new ViewGroup.LayoutParams(
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			activity.progressBar.setLayoutParams(para);
			activity.progressBar.setIndeterminate(true);
			MathLayout last = (MathLayout) activity.problemLayout
					.getChildAt(activity.problemLayout.getChildCount() - 1);
			last.addView(activity.progressBar);
		} else {
			ContextThemeWrapper ctw = new ContextThemeWrapper(activity, StyleIds.Theme_Sherlock_Light_DarkActionBar);
			activity.progressDialog = new ProgressDialog(ctw);
			activity.progressDialog.setMessage(activity.getString(StringIds.Executing) + "...");
			activity.progressDialog.setCancelable(true);
			// Cancelling the dialog reaches the activity through its cancel listener.
			activity.progressDialog.setOnCancelListener(activity);
			activity.progressDialog.show();
		}
		// Clearing this tells CalculationTask.dismissProgress that the indicator is on screen and
		// must be removed, not just unscheduled.
		activity.pendingCallback = null;
	}
}
