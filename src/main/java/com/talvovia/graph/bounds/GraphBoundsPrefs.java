package com.talvovia.graph.bounds;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvovia.graph.GraphIO;
import com.talvovia.util.AppContextHolder;

public class GraphBoundsPrefs {
	
	/**
	 * Restores graph bounds from the persistent storage.
	 * 
	 * @param context the context to access the storage
	 */
	public static void restoreGraphBounds(Context context) {
		// Everything read here is handed to GraphIO and the whole file is cleared afterwards, so
		// this restore runs at most once per stored set of bounds.
		SharedPreferences boundsPrefs = context.getSharedPreferences("GraphBounds", Context.MODE_PRIVATE);
		
		// Graph 1 is always restored; graphs 2 and 3 only when the app has several graphs.
		restoreGraph(boundsPrefs, 1);
		if(AppContextHolder.isFullVersion()) {
			restoreGraph(boundsPrefs, 2);
			restoreGraph(boundsPrefs, 3);
		}
		
		//this data is no longer needed, clear it
		SharedPreferences.Editor editor = boundsPrefs.edit();
		// Clearing after all reads matters: moving this earlier would make every later read return
		// its default.
		editor.clear();
		editor.commit();
	}

	/**
	 * Restores the graph settings for a given graph selector.
	 * 
	 * @param prefs the shared preferences object to access the storage
	 * @param graphSelector 1, 2 or 3
	 */
	private static void restoreGraph(SharedPreferences prefs, int graphSelector) {
		String gs = keyPrefix(graphSelector);
		// Missing log flags default to false, i.e. linear axes.
		GraphIO.saveLogSettings(graphSelector, prefs.getBoolean(gs + "LogX", false), prefs.getBoolean(gs + "LogY", false));
		
		// The normal range is restored before the log range, each through its own saveWindow call.
		restoreRange(prefs, graphSelector, false);
		restoreRange(prefs, graphSelector, true);
		
		// graph 3 keeps one variable range per angle unit: 0 = radians, 1 = degrees, 2 = gradians
		if(graphSelector == 3) {
			restoreVariable(prefs, graphSelector, 0);
			restoreVariable(prefs, graphSelector, 1);
			restoreVariable(prefs, graphSelector, 2);
		} else {
			restoreVariable(prefs, graphSelector, 0);
		}
	}

	/**
	 * Restores the range settings of a given graph selector.
	 * 
	 * @param prefs the shared preferences object to access the storage
	 * @param graphSelector 1, 2 or 3
	 * @param log false=restore normal range settings, true=restore log range settings
	 */
	private static void restoreRange(SharedPreferences prefs, int graphSelector, boolean log) {
		String gs = keyPrefix(graphSelector);
		double x1;
		double xw;
		double y1;
		double yh;
		
		if(log) {
			String l = gs + "Log";
			// Log defaults span x from 1 to 10 (left 1 + width 9), so the left edge stays positive
			// for a log axis.
			x1 = Double.valueOf(prefs.getString(l + "Left", "1"));
			xw = Double.valueOf(prefs.getString(l + "Width", "9"));
		} else {
			// Linear defaults span x from -5 to 5 (left -5 + width 10).
			x1 = Double.valueOf(prefs.getString(gs + "Left", "-5"));
			xw = Double.valueOf(prefs.getString(gs + "Width", "10"));
		}

		
		if(log) {
			String l = gs + "Log";
			// Top and height default to 0 for both range kinds.
			y1 = Double.valueOf(prefs.getString(l + "Top", "0"));
			yh = Double.valueOf(prefs.getString(l + "Height", "0"));
		} else {
			y1 = Double.valueOf(prefs.getString(gs + "Top", "0"));
			yh = Double.valueOf(prefs.getString(gs + "Height", "0"));
		}
		
		// The log argument is passed twice, so both axes are flagged log or neither.
		GraphIO.saveWindow(graphSelector, x1, xw, y1, yh, log, log);
	}

	/**
	 * Restores variable and parameter values and ranges.
	 * 
	 * @param prefs the shared preferences object to access the storage
	 * @param graphSelector 1, 2 or 3
	 * @param angleUnit 0 = radians, 1 = degrees, 2 = gradians
	 */
	private static void restoreVariable(SharedPreferences prefs, int graphSelector, int angleUnit) {
		String gs = keyPrefix(graphSelector);
		String angle = "";
		double min = 0.0;
		double max = 0.0;
		double step = 0.0;
		
		if(graphSelector == 3) {
			// Keys look like prefix + unit + "VarMax", e.g. "…degVarMax".
			angle = unitSuffix(graphSelector, angleUnit);
			// Defaults are 0..2pi in steps of 0.05 for radians, 0..360 in steps of 1 for degrees,
			// and 0..400 in steps of 1 for gradians.
			max = 2 * Math.PI;
			step = 0.05;
			if(angleUnit == 1) {
				max = 360.0;
				step = 1.0;
			} else if(angleUnit == 2) {
				max = 400.0;
				step = 1.0;
			}
			
			angle = gs + angle;
			min = Double.valueOf(prefs.getString(angle + "VarMin", String.valueOf(0.0)));
			max = Double.valueOf(prefs.getString(angle + "VarMax", String.valueOf(max)));
			step = Double.valueOf(prefs.getString(angle + "VarStep", String.valueOf(step)));
		} else {
			// Graphs other than 3 have no unit suffix and default to -5..5 in steps of 0.1.
			min = Double.valueOf(prefs.getString(gs + "VarMin", "-5"));
			max = Double.valueOf(prefs.getString(gs + "VarMax", "5"));
			step = Double.valueOf(prefs.getString(gs + "VarStep", "0.1"));
		}
		
		GraphIO.saveVariableRange(graphSelector, angleUnit, min, max, step);
	}
	
	/**
	 * The prefix of one graph's keys in the legacy store, e.g. "Graph2LogX" for graph 2.
	 */
	private static String keyPrefix(int graphSelector) {
		return "Graph" + graphSelector;
	}

	/**
	 * Returns "" for graphs other than 3 or for an angleUnit outside 0 to 2, so keys then carry no unit
	 * part.
	 */
	private static String unitSuffix(int graphSelector, int angleUnit) {
		String suffix = "";
		if(graphSelector == 3) {
			switch(angleUnit) {
			case 0: suffix = "rad"; break;
			case 1: suffix = "deg"; break;
			case 2: suffix = "grad"; break;
			}
		}
		return suffix;
	}

}
