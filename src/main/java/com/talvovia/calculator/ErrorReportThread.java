/*
 * Runs as its own thread so the HTTP post stays off the UI thread. Equation slots are read through
 * GraphIO and rebuilt with FormulaParser using the grouping for the activity's number base. They
 * are sent as a UTF-8 form, and any send failure is only printed to standard output.
 */
package com.talvovia.calculator;

import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.talvovia.graph.GraphIO;
import com.talvovia.builder.FormulaParser;
import com.talvovia.prefs.SettingsActivity;
import com.talvovia.view.MathLayout;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts the app version code and the plain text of each non-empty stored equation to the address
 * in the "error_report_url" setting, by default the vendor's.
 */
class ErrorReportThread extends Thread {
	final CalculatorUIActivity activity;
	
	ErrorReportThread(CalculatorUIActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		// send an error report
		
		HttpClient ht = new DefaultHttpClient();
		HttpPost hp = new HttpPost(PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("error_report_url", "http://www.calcvendor.example/grapherror.php"));
		
		String packageVersion = "0";
		// If the package lookup fails the version is sent as 0.
		try {
			packageVersion = String.valueOf(activity.getPackageManager()
					.getPackageInfo(activity.getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) { }

		try {
			// Twice the eq_count resource value is scanned as slot indexes.
			int maxEq = activity.getResources().getInteger(CalcResources.eq_count) * 2;
			int eq_count = 1;
			ArrayList<NameValuePair> postValues = new ArrayList<NameValuePair>();
			postValues.add(new BasicNameValuePair("version", packageVersion));
			for (int j = 0; j < maxEq; j++) {
				String expr = GraphIO.loadEquation(j, 1, SettingsActivity.isTextBoxEntry());
				// Empty slots are skipped and the counter advances only for sent ones, so names
				// stay consecutive: non-empty slots 0 and 3 become eq1 and eq2.
				if (!expr.equals("")) {
					postValues.add(new BasicNameValuePair(
							"eq" + eq_count++,
							FormulaParser.buildFormula(activity, expr,
									MathLayout.groupSizeForRadix(activity.numberBase),
									SettingsActivity.isTextBoxEntry()).getPlainText()));
				}
			}
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postValues, "utf-8");
			hp.setEntity(entity);
			// The response is discarded.
			ht.execute(hp);
		} catch (UnsupportedEncodingException e) {
			System.out.println("UnsupportedEncodingException");
		} catch (ClientProtocolException e) {
			System.out.println("ClientProtocolException");
		} catch (IOException e) {
			System.out.println("IOException");
		}
	}
}
