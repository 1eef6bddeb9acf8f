/*
 * Saves and restores graph state for each graph mode in Android SharedPreferences, and feeds
 * stored equations to CalcEngIface. Each mode has two stores: one for settings and one for
 * readings. Equations are kept under a prefix plus an integer id. Window and variable-range values
 * are kept as strings under keys prefixed by a unit name, so each unit keeps its own window.
 * applyToEngine reads the current mode's equations and passes them to the engine, or loads up to
 * 50 x/y pairs in regression mode. The XML methods copy both stores of the current mode, plus
 * header settings, to and from a file.
 */
package com.talvovia.graph;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import com.talvovia.builder.FormulaParser;
import com.talvovia.calculator.CalcEngIface;
import com.talvovia.calculator.CalcResources;
import com.talvovia.util.AppContextHolder;
import com.talvovia.util.DoubleList;
import com.talvovia.util.ParseResult;
import com.talvovia.filechooser.ArchiveUtils;
import com.talvovia.filechooser.XmlUtil;
import com.talvovia.prefs.SettingsActivity;
import com.talvovia.view.MathRow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GraphIO {

	/**
	 * Stores one expression under prefix plus id: in mode 1 with basicText, id 3 goes to
	 * "BasicTextEquation3". The commit writes synchronously.
	 */
	static public void saveEquation(String expression, int id, int graphMode,
			boolean basicText) {

		SharedPreferences.Editor editor = getGraphPrefs(graphMode).edit();
		String prefix = getEquationKeyPrefix(graphMode, basicText);
		editor.putString(prefix + Integer.toString(id), expression);
		editor.commit();
	}

	/**
	 * Writes the array to ids 0 to n-1 in one commit. Ids at or beyond the array length are
	 * untouched, so a shorter array leaves older higher-id entries in place.
	 */
	static void saveEquations(String[] exprArray, int graphMode,
			boolean basicText) {

		SharedPreferences.Editor editor = getGraphPrefs(graphMode).edit();
		String prefix = getEquationKeyPrefix(graphMode, basicText);
		int id = 0;
		for (String expression : exprArray) {
			editor.putString(prefix + Integer.toString(id), expression);
			++id;
		}
		editor.commit();
	}

	static public String loadEquation(int id, int graphMode, boolean basicText) {

		SharedPreferences prefs = getGraphPrefs(graphMode);
		String prefix = getEquationKeyPrefix(graphMode, basicText);
		// A missing entry comes back as "", which hasEquation and loadRegressionData treat as no
		// equation.
		return prefs.getString(prefix + Integer.toString(id), "");
	}

	/**
	 * Removes every stored equation of function mode, in both entry styles.
	 */
	static public void clearEquations() {
		SharedPreferences prefs = getGraphPrefs(1);
		SharedPreferences.Editor editor = prefs.edit();
		// Removals are collected in the editor and applied together by the single commit after the
		// loop.
		for (String key : prefs.getAll().keySet()) {
			if (key.startsWith("Equation") || key.startsWith("BasicTextEquation")) {
				editor.remove(key);
			}
		}
		editor.commit();
	}

	static boolean hasEquation(int id, int graphMode, boolean basicText) {
		boolean result;
		// Regression mode reports an equation only for id 0, without reading the store.
		if (graphMode == 5) // regression
			result = (id == 0) ? true : false;
		else
			result = (!GraphIO.loadEquation(id, graphMode, basicText)
					.equals("")) ? true : false;
		return result;
	}

	static DoubleList loadRegressionData() {

		DoubleList values = new DoubleList();
		// Points are stored in pairs: id 2k holds x and id 2k+1 holds y, for k from 0 to 49, so at
		// most 100 values result. A pair with either side empty or unparseable is skipped whole,
		// which keeps the list flat as x,y,x,y. For example, ids 0="1", 1="2", 2="", 3="5" give
		// [1, 2].
		for (int idx = 0; idx < 50; ++idx) {
			String xExpr = GraphIO.loadEquation(idx * 2, 5, false);
			String yExpr = GraphIO.loadEquation(idx * 2 + 1, 5, false);
			if (!xExpr.equals("") && !yExpr.equals("")) {
				// convert from unicode minus to string minus
				xExpr = xExpr.replace((char) 0x2212, '-');
				yExpr = yExpr.replace((char) 0x2212, '-');
				double x, y;
				try {
					x = Double.parseDouble(xExpr);
					y = Double.parseDouble(yExpr);
				} catch (NumberFormatException e) {
					continue;
				}
				values.add(x);
				values.add(y);
			}
		}
		return values;
	}

	static private String getEquationKeyPrefix(int graphMode, boolean basicText) {
		// Regression mode ignores basicText and always uses "Equation", so its data is the same
		// whichever entry style is set.
		if (basicText && graphMode != 5)
			return "BasicTextEquation";
		else
			return "Equation";
	}

	static public void applyToEngine(Context context, int graphMode) {
		// The equations come from the mode in SettingsActivity. The graphMode parameter only picks
		// which trace solve runs in mode 1: 1 solves for table Y, 2 for table X, and anything else
		// for the graph.
		int mode = SettingsActivity.getGraphMode();
		if (mode != 5) {
			boolean basicText = SettingsActivity.isTextBoxEntry();
			// Each equation takes two ids; with eq_count 6 (at most the 6 series colours of the
			// graph) this walks ids 0..11.
			int numEquations = context.getResources().getInteger(
					CalcResources.eq_count) * 2;
			for (int id = 0; id < numEquations; ++id) {
				String expression = GraphIO.loadEquation(id, mode, basicText);
				// Parametric mode uses both ids of a pair, even for x and odd for y. Other modes
				// use only even ids. In every mode the engine index is id / 2, so id 4 becomes
				// index 2.
				if (mode == 2
						|| id % 2 == 0 /* odd are just for units on table */) {

					// uses syntax converted to that used by calculations
					if (!basicText) {
						// The stored text is rebuilt into a MathRow by FormulaParser, and the
						// engine receives that row's plain text. Basic-text entries are passed as
						// stored.
						MathRow row = FormulaParser.buildFormula(context,
								expression, 3, basicText);
						expression = row.getPlainText();
					}

					switch (mode) {
					case 1:
						CalcEngIface.setCartesianExpression(id / 2, expression);
						break;
					case 2:
						if (id % 2 == 0) // x=, y=
							CalcEngIface
									.setParametricExpression(id / 2, true, expression);
						else
							CalcEngIface.setParametricExpression(id / 2, false,
									expression);
						break;
					case 3:
						CalcEngIface.setPolarExpression(id / 2, expression);
						break;
					case 4:
						CalcEngIface.setCartesianAllExpression(id / 2, expression);
						break;
					}
				}
			}
			if (mode == 1) {
				// solve the traces for the table sliders or the graph
				SettingsActivity.setSolvingGraphEq(context, true);
				switch (graphMode) {
				case 1:
					CalcEngIface.solveCartesianTracesForTableY();
					break;
				case 2:
					CalcEngIface.solveCartesianTracesForTableX();
					break;
				default:
					CalcEngIface.solveCartesianTracesForGraph();
					break;
				}
				SettingsActivity.setSolvingGraphEq(context, false);
			}
		} else { // regression mode
			applyRegression();
		}
	}

	static private void applyRegression() {
		// apply regression equation to compute engine
		// convert data to double array for that method
		DoubleList list = GraphIO.loadRegressionData();
		int numPoints = list.size();
		double[] regressionValues = new double[numPoints];
		for (int idx=0; idx<numPoints; ++idx) {
			regressionValues[idx] = list.get(idx);
		}
		CalcEngIface.setRegressionType(SettingsActivity.getRegressionType());
		CalcEngIface.setRegressionValues(regressionValues);
		CalcEngIface.regressionCalcEquation();
	}
	
	static public void saveLogSettings(int graphMode, boolean logX, boolean logY) {

		SharedPreferences prefs = getGraphPrefs(graphMode);
		SharedPreferences.Editor editor = prefs.edit();
		// These keys are the ones loadGraphSettings reads to choose between the "Log" and
		// unit-named window keys.
		editor.putBoolean("LogX", logX);
		editor.putBoolean("LogY", logY);
		editor.commit();
	}

	static public void saveWindow(int graphMode, double left, double width,
			double top, double height, boolean logXMode, boolean logYMode) {

		SharedPreferences prefs = getGraphPrefs(graphMode);
		SharedPreferences.Editor editor = prefs.edit();
		String trigUnitUsedEntityName = getTrigUnitUsedEntityName(graphMode,
			SettingsActivity.getTrigUnit());
		// Each axis picks its key prefix on its own: "Log" when that axis is logarithmic,
		// otherwise the trig-unit name, which may be empty. Example: degrees with trig functions
		// in mode 1, logX false and logY true write "degLeft", "degWidth", "LogTop" and
		// "LogHeight".
		String prefixX = (logXMode) ? "Log" : trigUnitUsedEntityName;
		String prefixY = (logYMode) ? "Log" : trigUnitUsedEntityName;
		editor.putString(prefixX + "Left", String.valueOf(left));
		editor.putString(prefixX + "Width", String.valueOf(width));
		editor.putString(prefixY + "Top", String.valueOf(top));
		editor.putString(prefixY + "Height", String.valueOf(height));
		editor.commit();
	}

	static public void saveVariableRange(int graphMode, int angleUnit,
			double varMin, double varMax, double varStep) {

		SharedPreferences prefs = getGraphPrefs(graphMode);
		SharedPreferences.Editor editor = prefs.edit();
		// Only polar mode adds an angle-unit prefix. Other modes write bare "VarMin", "VarMax" and
		// "VarStep", which is what loadGraphSettings reads for them.
		String prefix = getAngleUnitName(graphMode, angleUnit);
		editor.putString(prefix + "VarMin", String.valueOf(varMin));
		editor.putString(prefix + "VarMax", String.valueOf(varMax));
		editor.putString(prefix + "VarStep", String.valueOf(varStep));
		editor.commit();
	}

	/**
	 * Parses the stored string. If the stored text is not a number, it falls back to the default
	 * string, which must itself parse or NumberFormatException escapes.
	 */
	static double getDoublePref(SharedPreferences prefs, String prefsItem,
			String defaultValString) {

		double result;
		try {
			result = Double.valueOf(prefs.getString(prefsItem, defaultValString));
		} catch (NumberFormatException e) {
			result = Double.valueOf(defaultValString);
		}
		return result;
	}

	/**
	 * The window key prefix follows the trig unit in SettingsActivity, while the angleUnit
	 * argument affects only the polar variable range. Defaults are: linear x starts at -5 with
	 * width 10, log x starts at 1 with width 9, and y top and height default to 0.
	 */
	static GraphSettingsData loadGraphSettings(int graphMode, int angleUnit) {

		GraphSettingsData result = new GraphSettingsData();
		SharedPreferences prefs = getGraphPrefs(graphMode);

		result.xLogScale = prefs.getBoolean("LogX", false);
		result.yLogScale = prefs.getBoolean("LogY", false);
		String trigUnitUsedEntityName = getTrigUnitUsedEntityName(graphMode,
				SettingsActivity.getTrigUnit());

		String prefixX, prefixY;
		if (result.xLogScale) {
			prefixX = "Log";
			result.xMin = getDoublePref(prefs, prefixX + "Left", "1");
			result.xRange = getDoublePref(prefs, prefixX + "Width", "9");
		} else {
			prefixX = trigUnitUsedEntityName;
			result.xMin = getDoublePref(prefs, prefixX + "Left", "-5");
			result.xRange = getDoublePref(prefs, prefixX + "Width", "10");
		}
		if (result.yLogScale) {
			prefixY = "Log";
			result.yMax = getDoublePref(prefs, prefixY + "Top", "0");
			result.yRange = getDoublePref(prefs, prefixY + "Height", "0");
		} else {
			prefixY = trigUnitUsedEntityName;
			result.yMax = getDoublePref(prefs, prefixY + "Top", "0");
			result.yRange = getDoublePref(prefs, prefixY + "Height", "0");
		}

		if (graphMode == 3) { // polar
			String prefix = getAngleUnitName(graphMode, angleUnit);
			double defVarMin = 0;
			// Default polar range is one full turn in the chosen unit: 360 deg, 400 grad, or 2 pi
			// rad.
			double defVarMax = (angleUnit == 1 ? 360 : (angleUnit == 2 ? 400
					: 2 * Math.PI));
			// Degrees and grads step by 1, and every other angleUnit takes the radian step of 0.05
			// along with the 2π maximum.
			double defVarStep = (angleUnit == 1 || angleUnit == 2) ? 1 : 0.05;
			result.tMin = getDoublePref(prefs, prefix + "VarMin",
					String.valueOf(defVarMin));
			result.tMax = getDoublePref(prefs, prefix + "VarMax",
					String.valueOf(defVarMax));
			result.tStep = getDoublePref(prefs, prefix + "VarStep",
					String.valueOf(defVarStep));
		} else {
			result.tMin = getDoublePref(prefs, "VarMin", "-5");
			result.tMax = getDoublePref(prefs, "VarMax", "5");
			result.tStep = getDoublePref(prefs, "VarStep", "0.1");
		}
		return result;
	}

	/**
	 * Returns "" outside polar mode or for an unknown unit, which leads to bare key names.
	 */
	static private String getAngleUnitName(int graphMode, int angleUnit) {
		String result = "";
		if (graphMode == 3) {
			switch (angleUnit) {
			case 0:
				result = "rad";
				break;
			case 1:
				result = "deg";
				break;
			case 2:
				result = "grad";
				break;
			}
		}
		return result;
	}

	/**
	 * The result is non-empty only when the trig unit is not 0, the mode is 1 or 4, and the engine
	 * reports trig functions in its current equations. So a degree trig graph keeps its window
	 * apart from the radian or non-trig one. The answer depends on what the engine holds at call
	 * time.
	 */
	static private String getTrigUnitUsedEntityName(int graphMode,
			int trigUnit) {
		String result = "";
		if (trigUnit != 0) { // non radian angle units
			boolean cartEqsHaveTrigFunc = false;
			switch (graphMode) {
			case 1:
				cartEqsHaveTrigFunc = CalcEngIface.cartesianEqsHaveTrigFunc();
				break;
			case 4:
				cartEqsHaveTrigFunc = CalcEngIface
						.cartesianAllEqsHaveTrigFunc();
				break;
			}
			if (cartEqsHaveTrigFunc) {
				result = (trigUnit == 1) ? "deg" : "grad";
			}
		}
		return result;
	}

	/**
	 * Any mode outside 1 to 5 falls to the shared "Graph" store. AppContextHolder.context must be
	 * set before this is called.
	 */
	static private SharedPreferences getGraphPrefs(int graphMode) {
		String graphPrefsName = null;
		switch (graphMode) {
		case 1:
			graphPrefsName = "GraphCartesian";
			break;
		case 2:
			graphPrefsName = "GraphParametric";
			break;
		case 3:
			graphPrefsName = "GraphPolar";
			break;
		case 4:
			graphPrefsName = "AllCartesian";
			break;
		case 5:
			graphPrefsName = "GraphRegression";
			break;
		default:
			graphPrefsName = "Graph";
			break;
		}
		return AppContextHolder.context.getSharedPreferences(graphPrefsName,
				Context.MODE_PRIVATE);
	}

	/**
	 * Uses the same mode-to-name scheme as getGraphPrefs, but for the readings store.
	 */
	static SharedPreferences getReadingsPrefs(int graphMode) {
		String readingsPrefsName = null;
		switch (graphMode) {
		case 1:
			readingsPrefsName = "GraphReadingsCartesian";
			break;
		case 2:
			readingsPrefsName = "GraphReadingsParametric";
			break;
		case 3:
			readingsPrefsName = "GraphReadingsPolar";
			break;
		case 4:
			readingsPrefsName = "GraphReadingsAllCartesian";
			break;
		case 5:
			readingsPrefsName = "GraphReadingsRegression";
			break;
		default:
			readingsPrefsName = "GraphReadings";
			break;
		}
		return AppContextHolder.context.getSharedPreferences(
				readingsPrefsName, Context.MODE_PRIVATE);
	}

	/**
	 * Writes a version-1 header carrying mode, basic_text and trig_unit, then both stores of the
	 * current mode. regression_type is added only in mode 5. The PrintWriter creates or truncates
	 * the file.
	 */
	static boolean saveGraphToXml(String filePath) {
		File file = new File(filePath);
		int graphMode = SettingsActivity.getGraphMode();
		boolean basicText = SettingsActivity.isTextBoxEntry();
		int trigUnit = SettingsActivity.getTrigUnit();
		// do the write to file
		PrintWriter out;
		try {
			out = new PrintWriter(file, "UTF-8");
			out.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			out.println("<graph version=\"1" +
					"\" mode=\"" + graphMode +
					"\" basic_text=\"" + basicText +
					"\" trig_unit=\"" + trigUnit + "\">");
			out.println("<graph_prefs>");
			writePrefs(out, getGraphPrefs(graphMode));
			out.println("</graph_prefs>");
			out.println("<readings_prefs>");
			writePrefs(out, getReadingsPrefs(graphMode));
			out.println("</readings_prefs>");
			if (graphMode == 5)
				out.println("<regression_type>" + SettingsActivity.getRegressionType() + "</regression_type>");
			out.println("</graph>");
			out.close();
			// PrintWriter keeps write errors, such as a full disk, to itself until asked.
			if (out.checkError())
				return false;
		} catch (UnsupportedEncodingException e) {
			// An encoding or open failure returns false, and the media scan below runs only after
			// a write with no errors.
			return false;
		} catch (FileNotFoundException e) {
			return false;
		}
		ArchiveUtils.scanMediaFile(filePath);
		return true;
	}

	static private void writePrefs(PrintWriter out, SharedPreferences prefs) {
		// One buffer is reused for every entry and is emptied with setLength(0) before each line.
		StringBuffer line = new StringBuffer();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			String typeName;
			if (entry.getValue() instanceof String) {
				typeName = "string";
			} else if (entry.getValue() instanceof Boolean) {
				typeName = "boolean";
			} else if (entry.getValue() instanceof Integer) {
				typeName = "integer";
			} else if (entry.getValue() instanceof Float) {
				typeName = "float";
			} else if (entry.getValue() instanceof Long) {
				typeName = "long";
			} else {
				// Values of any type other than the five listed are left out of the file, with a
				// console message.
				System.out
						.println("GraphIO::writeOutPrefsToXml error, unknown type!");
				continue;
			}

			line.setLength(0);
			line.append("<pref key=\"");
			line.append(entry.getKey());
			line.append("\" type=\"");
			line.append(typeName);
			line.append("\">");
			// Only the value is passed through XmlUtil.escape; the key and type are written as
			// they are.
			line.append(XmlUtil.escape(entry.getValue().toString()));
			line.append("</pref>");
			out.println(line);
		}
	}

	// Graph loading
	static boolean loadGraphFromXml(Context context, String filePath) {
		// The header is written into SettingsActivity before any section is read. That way
		// getGraphMode in the loop returns the file's mode, and the matching stores are the ones
		// replaced. Any exception, including a bad number in the header, yields false. Header
		// settings and sections already committed stay in place.
		File file = new File(filePath);
		XmlPullParser parser = Xml.newPullParser();
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,
						false);
				parser.setInput(in, null);
				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, "graph");
				if (readGraphHeader(context, parser)) {
					// The loop stops at the first end tag at this level, which is </graph>. Each
					// section's own end tag is consumed by readPrefs, readText or skip.
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() != XmlPullParser.START_TAG) {
							continue;
						}
						String name = parser.getName();
						if (name.equals("graph_prefs")) {
							if (readPrefs(parser, "graph_prefs", GraphIO.getGraphPrefs(SettingsActivity.getGraphMode())) == false)
								return false;
						} else if (name.equals("readings_prefs")) {
							if (readPrefs(parser, "readings_prefs", GraphIO.getReadingsPrefs(SettingsActivity.getGraphMode())) == false)
								return false;
						} else if (name.equals("regression_type")) {
							String type = XmlUtil.readText(parser, "regression_type");
							int typeInt;
							try {
								typeInt = Integer.parseInt(type);
							} catch (NumberFormatException e) { // invalid value
								// An unparseable regression type is ignored, and loading goes on
								// with the next element.
								continue;
							}
							SettingsActivity.setRegressionType(typeInt);
						} else {
							XmlUtil.skip(parser);
						}
					}
				} else { // unsupported version
					return false;
				}
				return true;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Attributes are handled in document order, so settings from attributes before a rejecting one
	 * are already applied. A version above 1 rejects the file, as does a mode outside 1 to 5.
	 * Missing attributes leave the current setting unchanged.
	 */
	static private boolean readGraphHeader(Context context, XmlPullParser parser) {
		int attributes = parser.getAttributeCount();
		for (int idx = 0; idx < attributes; ++idx) {
			String name = parser.getAttributeName(idx);
			String value = parser.getAttributeValue(idx);

			if (name.equals("version")) {
				int version = Integer.parseInt(value);
				if (version > 1) {
					return false;
				}
			} else if (name.equals("mode")) {
				int mode = Integer.parseInt(value);
				switch (mode) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					break;
				default:
					return false;
				}
				SettingsActivity.setGraphMode(context, mode);
			} else if (name.equals("basic_text")) {
				SettingsActivity.setTextBoxEntry(context,
						Boolean.parseBoolean(value));
			} else if (name.equals("trig_unit")) {
				SettingsActivity.setTrigUnit(context,
						Integer.parseInt(value));
			}
		}
		return true;
	}

	static private boolean readPrefs(XmlPullParser parser, String parent, SharedPreferences prefs)
			throws IOException, XmlPullParserException {
		// The parser must be sitting on the section's start tag when this is called.
		parser.require(XmlPullParser.START_TAG, null, parent);
		SharedPreferences.Editor editor = prefs.edit();
		// Existing entries are wiped before the file's values are added, so keys absent from the
		// file do not survive a load; the commit in finally applies this only when the whole
		// section was read, so a load that fails part way leaves the store as it was.
		editor.clear();
		boolean complete = false;
		try {
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				// Starts by looking for the entry tag
				if (name.equals("pref")) {
					// Attributes must be read here, before readText moves the parser past this
					// start tag.
					ParseResult entry = readPrefEntry(parser);
					// Extract the text for the entry
					String value = XmlUtil.readText(parser, name);
					// A pref without key, type or text aborts the section. Because complete is
					// still false, nothing is committed.
					if (entry == null || value == null) {
						return false;
					}
					// An unknown type name is dropped without error. A malformed integer, float or
					// long throws out of the loop, so nothing is committed.
					if (((String) entry.second).equals("string")) {
						editor.putString((String) entry.first, value);
					} else if (((String) entry.second).equals("boolean")) {
						editor.putBoolean((String) entry.first,
								Boolean.parseBoolean(value));
					} else if (((String) entry.second).equals("integer")) {
						editor.putInt((String) entry.first,
								Integer.parseInt(value));
					} else if (((String) entry.second).equals("float")) {
						editor.putFloat((String) entry.first,
								Float.parseFloat(value));
					} else if (((String) entry.second).equals("long")) {
						editor.putLong((String) entry.first,
								Long.parseLong(value));
					}
				} else {
					XmlUtil.skip(parser);
				}
			}
			complete = true;
		} finally {
			if (complete)
				editor.commit();
		}
		// After the loop, the parser must be on this section's own end tag.
		parser.require(XmlPullParser.END_TAG, null, parent);
		return true;
	}

	/**
	 * Returns null unless both key and type attributes are present. The ParseResult holds the key
	 * as first and the type as second.
	 */
	static private ParseResult readPrefEntry(XmlPullParser parser) {
		int attributes = parser.getAttributeCount();
		String key = null;
		String type = null;

		for (int idx = 0; idx < attributes; ++idx) {
			String name = parser.getAttributeName(idx);
			if (name.equals("key")) {
				key = parser.getAttributeValue(idx);
			} else if (name.equals("type")) {
				type = parser.getAttributeValue(idx);
			}
		}

		if (key == null || type == null) {
			return null;
		} else {
			return new ParseResult(key, type);
		}
	}

}
