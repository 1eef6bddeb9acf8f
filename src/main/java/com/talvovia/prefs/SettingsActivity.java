/*
 * Shows one of several preference screens, chosen by the launching intent's action, and keeps list
 * and table text summaries current while it is visible. Its static half is a process-wide settings
 * cache. applyPreferences reads every stored value, clamps the few it validates, pushes them into
 * CalcEngIface and the static fields, and the static getters then answer from those fields. The
 * setX(Context, value) methods update the engine and the cache and also persist to the default
 * SharedPreferences. Other accessors skip the cache and read or write storage on every call.
 * Cached getters return the field initialisers until applyPreferences has run once.
 */
package com.talvovia.prefs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.talvovia.calculator.CalcEngIface;
import com.talvovia.calculator.PreferenceIds;
import com.talvovia.calculator.StringIds;
import com.talvovia.util.AppContextHolder;
import com.talvovia.util.ActivityTracker;
import com.talvovia.keypad.KeyMap;
import com.talvovia.view.MathRow;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Deprecated preference APIs are used so that the same activity serves both the single-screen and
 * the header-based layouts; the suppression covers the whole class.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends SherlockPreferenceActivity implements
        OnSharedPreferenceChangeListener {
    
    /**
     * Static cache of stored settings, filled by applyPreferences and the persisting setters.
     * Until then, each field holds the initialiser shown here, which need not match the stored
     * default (graphTraceWidth is 0 here but "1" in storage).
     */
    private static boolean factorFormat = false;
    private static boolean addDivFormat = false;
    private static boolean intOnly = false;
    private static int trigUnit = 0;
    private static int base = 10;
    private static boolean liveResults = false;
    private static int graphMode = 1;
    private static int graphTraceWidth = 0;
    private static boolean textBoxEntry = false;
    private static boolean advancedPinchZoom = false;
    private static int stepType = 2;
    private static boolean wrapText = false;
    private static boolean italicVariables = false;
    /**
     * -1 marks "not loaded yet"; getEditEquationsText reads storage only while the field still
     * holds it.
     */
    private static int editEquationsText = -1;
    private static boolean enclosePastes = false;
    private static boolean keepScreenOn = false;
    private static int decimalMark = 0;
    private static int digitGrouping = 0;
    private static int funcArgSeparator = 0;
    
    /**
     * Maps a variable Character to its Integer domain. Being a TreeMap, iteration in
     * applyPreferences runs in character order. It is filled with defaults by initVarDomains and
     * grown by setVarDomain.
     */
    @SuppressWarnings("rawtypes")
    private static TreeMap varDomains = new TreeMap();

    /**
     * Loads the preference XML matching the intent action and titles the action bar to match. An
     * unknown or missing action below Honeycomb loads a legacy screen that lists the sections. On
     * Honeycomb and later it adds no screen, so the header list from onBuildHeaders is shown
     * instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ActionBar actionBar = getSupportActionBar();
        // Shows the up arrow, whose press is handled in onMenuItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        String action = intent.getAction();
        if (action != null && action.equals("com.talvovia.prefs.CALCULATOR")) {
            addPreferencesFromResource(PreferenceIds.calc_preferences);
            actionBar.setTitle(StringIds.calculator_settings);
        } else if (action != null && action.equals("com.talvovia.prefs.VARIABLE_DOMAINS")) {
            addPreferencesFromResource(PreferenceIds.var_domain_preferences);
            actionBar.setTitle(StringIds.variable_domain_settings);
        } else if (action != null && action.equals("com.talvovia.prefs.GRAPH")) {
            addPreferencesFromResource(PreferenceIds.graph_preferences);
            actionBar.setTitle(StringIds.graph_settings);
        } else if (action != null && action.equals("com.talvovia.prefs.TABLE")) {
            addPreferencesFromResource(PreferenceIds.table_preferences);
            actionBar.setTitle(StringIds.Table_Settings);
        } else if (action != null && action.equals("com.talvovia.prefs.GENERAL")) {
            addPreferencesFromResource(PreferenceIds.general_preferences);
            actionBar.setTitle(StringIds.general_settings);
            // The general screen must contain a "number_format" preference; clicking it opens
            // NumberFormatDialog instead of a standard editor.
            findPreference("number_format").
                setOnPreferenceClickListener(new NumberFormatDialog(this));
        } else if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            addPreferencesFromResource(PreferenceIds.preference_headers_legacy);
            actionBar.setTitle(StringIds.settings);
        } else
            actionBar.setTitle(StringIds.settings);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Paired with activityStop in onStop, so the tracker sees this screen's start and stop
        // like any other activity's.
        ActivityTracker.activityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
       
        // Null when only headers are shown, in which case there are no summaries to set.
        PreferenceScreen prefScreen = getPreferenceScreen();
        if (prefScreen != null) {
            // Only direct children of the screen are visited, so preferences nested inside a
            // category are not given a summary here.
            int count = prefScreen.getPreferenceCount();
            String prefKey;
            for (int i = 0; i < count; ++i) {
                Preference pref = prefScreen.getPreference(i);
                if (pref instanceof ListPreference) {
                    ListPreference listPref = (ListPreference) pref;
                    // A list preference's summary becomes the label of its current entry rather
                    // than its stored value.
                    pref.setSummary(listPref.getEntry());
                } else if (pref instanceof EditTextPreference) {
                    prefKey = pref.getKey();
                    // Of the text preferences, only the table start and step show their current
                    // text as the summary.
                    if (prefKey.equals("table_start") ||
                            prefKey.equals("table_step")) {
                        EditTextPreference editPref = (EditTextPreference) pref;
                        pref.setSummary(editPref.getText());
                    }
                }
            }
        }

        SharedPreferences sharedPref =
            PreferenceManager.getDefaultSharedPreferences(this);
        // Registered here and unregistered in onPause, so summary updates happen only while the
        // screen is visible.
        sharedPref.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences sharedPref =
            PreferenceManager.getDefaultSharedPreferences(this);
        sharedPref.unregisterOnSharedPreferenceChangeListener(this);
        // Leaving the screen pushes every edited value into the engine and the static cache. This
        // must follow unregistering, so the precision rewrite in applyPreferences does not fire
        // the summary listener. The "scientific_notation" checkbox is mirrored into
        // "numeric_notation" first, which is the key applyPreferences reads.
        applyScientificNotation(this);
        applyPreferences(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityTracker.activityStop(this);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected boolean isValidFragment(String fragmentName) {
        // Only SettingsFrag may be instantiated by name from a header; any other fragment name is
        // refused.
        return "com.talvovia.prefs.SettingsFrag".equals(fragmentName);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        // Fills the header list from a resource; used by the header-based layout on Honeycomb and
        // later.
        loadHeadersFromResource(PreferenceIds.preference_headers, target);
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean result = true;
        int itemId = item.getItemId();
        // The action bar's up arrow closes the screen; every other item goes to the superclass.
        if (itemId == android.R.id.home) {
            finish();
        } else {
            result = super.onMenuItemSelected(featureId, item);
        }
        return result;
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {

        // findPreference returns null for a key that is not on the current screen, and then
        // neither instanceof test matches, so changes made elsewhere are ignored.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        } else if (pref instanceof EditTextPreference) {
            EditTextPreference editPref = (EditTextPreference) pref;
            if (key.equals("table_start") ||
                key.equals("table_step")) {
                // Keeps the table start and step summaries in step with edits, matching what
                // onResume sets on entry.
                pref.setSummary(editPref.getText());
            }
        }
    }

    /**
     * Reads all stored settings, validates precision, and pushes the values into the engine,
     * KeyMap, AppContextHolder and the static cache. It must run before any cached getter is
     * relied on. Only precision is validated and written back; the other numeric strings must
     * parse, or Integer.valueOf throws.
     */
    public static void applyPreferences(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        
        boolean modified = false;
        // Default used when the key is absent, and also kept when the stored text fails to parse.
        int precision = 12;
        try {
            precision = Integer.parseInt(sharedPref.getString(
                    "precision", String.valueOf(precision)));
        } catch (NumberFormatException e) {
            modified = true;
        }
        // Clamps to 0..12. For example, "15" becomes 12 and "-3" becomes 0; both set modified so
        // the corrected value is stored.
        if (precision > 12) {
            modified = true;
            precision = 12;
        } else if (precision < 0) {
            modified = true;
            precision = 0;
        }
        
        // Locals here shadow the static fields of the same names (intOnly, base, trigUnit,
        // graphMode). Those fields are set later through the non-persisting setters, which also
        // inform the engine.
        int numericNotation = Integer.valueOf(sharedPref.getString(
                "numeric_notation", "0"));
        boolean factor = sharedPref.getBoolean("factor", false);
        boolean apart = sharedPref.getBoolean("apart", false);
        boolean intOnly = sharedPref.getBoolean("int_only", false);
        int base = Integer.valueOf(sharedPref.getString(
                "base", "10"));
        boolean polyLongDiv = sharedPref.getBoolean("poly_long_div", true);
        int bitDepth = Integer.valueOf(sharedPref.getString(
                "bit_depth", "32"));
        int trigUnit = Integer.valueOf(sharedPref.getString(
                "trig_unit", "0"));
        int graphMode = Integer.valueOf(sharedPref.getString(
            "graph_mode", "1"));
        boolean matrixSteps = sharedPref.getBoolean("matrix_steps", false);
        // These settings go straight into the static cache without passing through a setter.
        wrapText = sharedPref.getBoolean("wrap_text", false);
        textBoxEntry = sharedPref.getBoolean("text_box_entry", false);
        italicVariables = sharedPref.getBoolean("italic_variables", false);
        advancedPinchZoom = sharedPref.getBoolean("advanced_pinch_zoom", false);
        stepType = Integer.valueOf(sharedPref.getString(
            "step", "2"));
        liveResults = sharedPref.getBoolean("live_results", false);
        // Read with getInt because these keys are stored as ints; migrateSettings converts older
        // string values for them.
        decimalMark = sharedPref.getInt("decimal_mark", 0);
        digitGrouping = sharedPref.getInt("digit_grouping", 0);
        funcArgSeparator = sharedPref.getInt("func_arg_separator", 0);
        graphTraceWidth =  Integer.valueOf(sharedPref.getString(
                "graph_trace_width", "1"));
        enclosePastes = sharedPref.getBoolean("enclose_pastes", false);
        keepScreenOn = sharedPref.getBoolean("keep_screen_on", false);

        int colorScheme = Integer.valueOf(sharedPref.getString("keyboard_color_scheme",
                "0")).intValue();
        // Passes the scheme to KeyMap together with the context.
        KeyMap.setColorScheme(c, colorScheme);
        
        AppContextHolder.applyItalicVariables(c, italicVariables);
        CalcEngIface.setPrecision(precision);
        CalcEngIface.setNumericNotation(numericNotation);
        CalcEngIface.setPolyLongDiv(polyLongDiv);
        CalcEngIface.setBitDepth(bitDepth);
        CalcEngIface.setStepType(stepType);
        CalcEngIface.setMatrixSteps(matrixSteps);
        // persist is false because the values were just read from storage; only the engine and the
        // cache are updated. setGraphMode still maps an out-of-range mode to 1 in the cache
        // without rewriting storage.
        setFactorFormat(c, factor, false);
        setAddDivFormat(c, apart, false);
        setIntOnly(c, intOnly, false);
        setTrigUnit(c, trigUnit, false);
        setBase(c, base, false);
        setGraphMode(c, graphMode, false);
        
        // Makes sure the six default variables are present, so the loop below has keys to read.
        initVarDomains();
        
        char varChar;
        int domain;
        // For each variable, reads "var_" plus its character (for 'x', the key "var_x"). The
        // default is "3". The value goes to the engine and replaces the cached domain.
        for (Iterator<?> i = varDomains.entrySet().iterator() ; i.hasNext();) {
            Map.Entry e = (Map.Entry)i.next();
            varChar = (Character)e.getKey();
            domain = Integer.valueOf(sharedPref.getString(
                "var_" + varChar, "3"));
            CalcEngIface.setVarDomain(varChar, domain);
            // Replacing the value of an existing TreeMap key is not a structural change, so the
            // entry iterator stays valid.
            varDomains.put(varChar, domain);
        }
        
        // Written back once, after every value has been applied. This is the rewrite that onPause
        // keeps away from the summary listener.
        if (modified) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("precision", String.valueOf(precision));
            editor.commit();
        }
    }
    
    /**
     * Mirrors the boolean "scientific_notation" into the string "numeric_notation" as "1" or "0".
     * The engine is told either way.
     */
    public static void applyScientificNotation(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = sharedPref.edit();
        boolean scientific = sharedPref.getBoolean("scientific_notation", false);
        // Stored as a string because applyPreferences reads "numeric_notation" with getString and
        // Integer.valueOf.
        editor.putString("numeric_notation",
                scientific ? "1"
                     : "0");
        editor.commit();
        CalcEngIface.setNumericNotation(scientific ? 1 : 0);
    }
    
    /**
     * The pattern shared by the factor, add-div, int-only and trig-unit settings: tell the engine,
     * optionally persist, then cache. The public one-argument wrappers persist; applyPreferences
     * passes false. Note the inverted mapping here: factor true sends format 0 to the engine,
     * false sends 1.
     */
    private static void setFactorFormat(Context c, boolean factor, boolean persist) {
        CalcEngIface.setFormat(factor ? 0 : 1);
        if (persist) {
            SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(c);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("factor", factor);
            editor.commit();
        }
        SettingsActivity.factorFormat = factor;
    }

    public static void setFactor(Context c, boolean factor) {
        setFactorFormat(c, factor, true);
    }

    public static boolean isFactor() {
        return SettingsActivity.factorFormat;
    }
    
    private static void setAddDivFormat(Context c, boolean apart, boolean persist) {
        // Same inverted mapping as the factor format: apart true sends 0, false sends 1.
        CalcEngIface.setAddDivFormat(apart ? 0 : 1);
        if (persist) {
            SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(c);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("apart", apart);
            editor.commit();
        }
        SettingsActivity.addDivFormat = apart;
    }

    public static void setApart(Context c, boolean apart) {
        setAddDivFormat(c, apart, true);
    }

    public static boolean isApart() {
        return SettingsActivity.addDivFormat;
    }
    
    private static void setIntOnly(Context c, boolean intOnly, boolean persist) {
        CalcEngIface.setIntOnly(intOnly);
        if (persist) {
            SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(c);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("int_only", intOnly);
            editor.commit();
        }
        SettingsActivity.intOnly = intOnly;
    }

    public static void setIntOnlyEnabled(Context c, boolean intOnly) {
        setIntOnly(c, intOnly, true);
    }

    public static boolean isIntOnly() {
        return SettingsActivity.intOnly;
    }
    
    private static void setTrigUnit(Context c, int trigUnit, boolean persist) {
        CalcEngIface.setTrigUnit(trigUnit);
        if (persist) {
            SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(c);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Stored as a string because applyPreferences parses "trig_unit" with Integer.valueOf.
            editor.putString("trig_unit", String.valueOf(trigUnit));
            editor.commit();
        }
        SettingsActivity.trigUnit = trigUnit;
    }

    public static void setTrigUnit(Context c, int trigUnit) {
        setTrigUnit(c, trigUnit, true);
    }

    public static int getTrigUnit() {
        return SettingsActivity.trigUnit;
    }
    
    /**
     * Only persists and caches; unlike the neighbouring setters, no engine call is made here.
     */
    private static void setBase(Context c, int base, boolean persist) {
        if (persist) {
            SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(c);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("base", String.valueOf(base));
            editor.commit();
        }
        SettingsActivity.base = base;
    }

    public static void setBase(Context c, int base) {
        setBase(c, base, true);
    }

    public static int getBase() {
        return SettingsActivity.base;
    }

    /**
     * "last_base" is a separate key from "base", read from storage on each call with a default of
     * 10.
     */
    public static int getLastBase(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        return Integer.valueOf(sharedPref.getString("last_base",
                "10"));
    }
    
    public static void setLastBase(Context c, int base) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("last_base", String.valueOf(base));
        editor.commit();
    }
    
    private static void setGraphMode(Context c, int graphMode, boolean persist) {
        // Modes 1 to 5 pass through; any other value, such as 0 or 7, becomes 1 before it is
        // persisted and cached.
        switch(graphMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:
                graphMode = 1;
        }
        
        if (persist) {
            SharedPreferences sharedPreferences = 
                PreferenceManager.getDefaultSharedPreferences(c);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("graph_mode", String.valueOf(graphMode));
            editor.commit();
        }
        SettingsActivity.graphMode = graphMode;
    }
    
    public static void setGraphMode(Context c, int graphMode) {
        setGraphMode(c, graphMode, true);
    }

    public static int getGraphMode() {
        return SettingsActivity.graphMode;
    }
    
    /**
     * Reads the stored font size, clamps it to 10..200, and makes it MathRow's shared base size. A
     * missing key gives 30. An unparsable or clamped value is written back rounded to an int
     * string; for example, "250" yields 200 and stores "200".
     */
    public static float loadFontSize(Activity activity) {
        boolean save = false;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        float fontSize = 30;
        try {
            fontSize = Float.parseFloat(sharedPref.getString(
                "font_size", String.valueOf((int)fontSize)));
        } catch (NumberFormatException e) {
            save = true;
        }       
        if (fontSize > 200) {
            fontSize = 200;
            save = true;
        } else if (fontSize < 10) {
            fontSize = 10;
            save = true;
        }
        
        // MathRow.baseSize is static, so every row picks up the new size.
        if (fontSize != MathRow.baseSize)
            MathRow.baseSize = fontSize;
        
        if (save) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("font_size",
                    String.valueOf((int)(0.5f + fontSize)));
            editor.commit();
        }
        
        // The unrounded value is returned, so the caller and MathRow may briefly hold a fraction
        // that storage does not.
        return fontSize;
    }
    
    /**
     * Applies the same clamp and rounding as loadFontSize but only stores the size.
     * MathRow.baseSize changes on the next loadFontSize; for example, 5.2 is saved as "10".
     */
    public static void saveFontSize(Context c, float fontSize) {
        if (fontSize > 200) {
            fontSize = 200;
        } else if (fontSize < 10) {
            fontSize = 10;
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("font_size",
                String.valueOf((int)(0.5f + fontSize)));
        editor.commit();
    }

    public static int getGraphBgColor(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        int bgColor = Integer.valueOf(sharedPref.getString("graph_bg_color",
                "0")).intValue();
        // A stored "0" means an opaque black background; any other number means opaque white.
        return bgColor == 0 ? 0xFF000000 : 0xFFFFFFFF;
    }
    
    /** The axis colour that stands out on the graph background: white on black, else black. */
    public static int getAxisColor() {
        // Goes through the global AppContextHolder.context, which must be set before this is
        // called.
        return getGraphBgColor(AppContextHolder.context) == 0xFF000000 ? 0xFFFFFFFF : 0xFF000000;
    }

    public static int getGraphTraceWidth() {
        // 0 until applyPreferences has run, even though the stored default is "1".
        return SettingsActivity.graphTraceWidth;
    }

    public static boolean isDisplayGraphReadings(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        // Read from storage on each call rather than from the cache.
        return sharedPref.getBoolean("display_graph_readings", false);
    }
    
    public static void setRegressionType(int type) {
        // Uses the global application context instead of a passed one, so callers need no Context.
        Context c = AppContextHolder.context;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("regression_type", String.valueOf(type));
        editor.commit();
    }
    
    public static int getRegressionType() {
        Context c = AppContextHolder.context;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        // Stored as a string; a missing key gives 0.
        return Integer.valueOf(sharedPref.getString("regression_type", "0")).
                intValue();
    }
    
    public static void setTextBoxEntry(Context c, boolean textBoxEntry) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("text_box_entry", textBoxEntry);
        editor.commit();
        // Storage is committed first, then the cache is updated, so isTextBoxEntry agrees with
        // storage once this returns.
        SettingsActivity.textBoxEntry = textBoxEntry;
    }
    
    public static boolean isTextBoxEntry() {
        return SettingsActivity.textBoxEntry;
    }
    
    public static boolean isAdvancedPinchZoom() {
        return SettingsActivity.advancedPinchZoom;
    }

    public static int getStepType() {
        return SettingsActivity.stepType;
    }
    
    public static int getVarDomain(char varChar) {
        // Unboxes the map value. A character that was never added, or any character before
        // initVarDomains has run, returns null and throws NullPointerException.
        return (Integer)varDomains.get(varChar);
    }
    
    @SuppressWarnings("unchecked")
    public static void setVarDomain(Context c, char varChar, int domain) {
        CalcEngIface.setVarDomain(varChar, domain);
        varDomains.put(varChar, domain);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("var_" + varChar,
            Integer.toString(domain));
        editor.commit();
    }
    
    @SuppressWarnings("unchecked")
    private static void initVarDomains() {
        if (varDomains.isEmpty()) {
            varDomains.put('a', 3);
            varDomains.put('b', 3);
            varDomains.put('c', 3);
            varDomains.put('x', 3);
            varDomains.put('y', 3);
            varDomains.put('z', 3);
        }
    }
    
    public static boolean isPasteAns(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        // Plain storage reads like this one have no cached copy, so they reflect changes at once.
        return sharedPref.getBoolean("paste_ans", false);
    }

    public static int getKeyboardColorScheme(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        // Reads the same key that applyPreferences passes to KeyMap, but straight from storage.
        return Integer.valueOf(
            sharedPref.getString("keyboard_color_scheme", "0")).intValue();
    }
    
    public static int getKeyboardLandscapePosition() {
        Context c = AppContextHolder.context;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        // Stored as a string by the list preference and parsed on each call; a missing key gives
        // 0.
        return Integer.valueOf(
            sharedPref.getString("keyboard_landscape_position", "0")).intValue();
    }
    
    public static String getExecutingExp(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        // Persisted so the value outlives the activity; a missing key gives an empty string.
        return sharedPref.getString("executing_exp", "");
    }
    
    public static void setExecutingExp(Context c, String exp) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("executing_exp", exp);
        editor.commit();
    }
    
    public static boolean isSolvingGraphEq(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        // A missing key counts as not solving.
        return sharedPref.getBoolean("solving_graph_eq", false);
    }
    
    public static void setSolvingGraphEq(Context c, boolean solving) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("solving_graph_eq", solving);
        editor.commit();
    }

    /**
     * State of the graph equation screen; 0 until that screen has been opened once.
     */
    public static int getGraphEqState(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPref.getInt("graph_eq_state", 0);
    }

    public static void setGraphEqState(Context c, int state) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("graph_eq_state", state);
        editor.commit();
    }
    
    public static int getVersion(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        // -1 means no version has been stored yet.
        return sharedPref.getInt("version", -1);
    }
    
    public static void setVersion(Context c, int version) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("version", version);
        editor.commit();
    }

    /**
     * Rewrites settings stored by older versions in the type they are read in now: the keys
     * written by code with putInt become ints, and every other number becomes a string, as the
     * list and text preferences store them.
     */
    public static void migrateSettings(Activity a) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(a);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Leading and trailing spaces let the contains test below match whole keys only: " version
        // " matches, while a key that merely contains "version" inside a longer name does not.
        String intKeys = " decimal_mark digit_grouping func_arg_separator version edit_equations_text graph_eq_state ";
        // Edits go to the editor while the map from getAll is only read, and all conversions are
        // committed once at the end.
        for (Map.Entry<String, ?> e : sharedPref.getAll().entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();
            boolean intKey = intKeys.contains(" " + key + " ");
            if (intKey && value instanceof String) {
                // Integer.parseInt throws on a non-numeric string, which would stop the migration
                // before the commit.
                editor.putInt(key, Integer.parseInt((String) value));
            } else if (!intKey && value instanceof Number) {
                // Any boxed number becomes its decimal string; for example, an Integer 30 becomes
                // "30", which is the form the Integer.valueOf readers expect.
                editor.putString(key, String.valueOf(value));
            }
        }
        editor.commit();
    }

    public static boolean isHapticFeedback(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPref.getBoolean("haptic_feedback", false);
    }
    
    public static String getKeypad(Context c) { 
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        // When the key is missing, the default is the localised string resource rather than a
        // fixed literal.
        return sharedPref.getString("keypad", c.getString(StringIds.default_));
    }

    public static void setKeypad(Context c, String keypad) { 
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("keypad", keypad);
        editor.commit();
    }
    
    public static String getWorkspace(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        // Same fallback to the localised default string as getKeypad.
        return sharedPref.getString("workspace", c.getString(StringIds.default_));
    }

    public static void setWorkspace(Context c, String workspace) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("workspace", workspace);
        editor.commit();
    }
    
    public static void setFullScreen(Context c, boolean fullScreen) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("full_screen", fullScreen);
        editor.commit();
    }
    
    public static boolean isFullScreen(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        // Storage only; no window flag is touched here.
        return sharedPref.getBoolean("full_screen", false);
    }
    
    public static boolean isWrapText() {
        return SettingsActivity.wrapText;
    }
    
    public static boolean isItalicVariables() {
        return SettingsActivity.italicVariables;
    }

    public static int getEditEquationsText(Context c) {
        // Loads storage only once per process. Later changes reach the field only through
        // setEditEquationsText; a stored -1 would cause a reread on every call.
        if (editEquationsText == -1) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
            editEquationsText = sharedPref.getInt("edit_equations_text", 0);
        }
        return editEquationsText;
    }
    
    public static void setEditEquationsText(Context c, int value) {
        // The field and storage are both set, so the lazy load above is never needed after this
        // call.
        SettingsActivity.editEquationsText = value;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("edit_equations_text", value);
        editor.commit();
        editEquationsText = value;
    }

    public static int getDecimalMark() {
        return decimalMark;
    }

    /**
     * Package-private; stored with putInt to match the getInt read in applyPreferences and the
     * int-key list in migrateSettings.
     */
    static void setDecimalMark(Context c, int decimalMark) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("decimal_mark", decimalMark);
        editor.commit();
        SettingsActivity.decimalMark = decimalMark;
    }

    public static int getDigitGrouping() {
        return digitGrouping;
    }

    /**
     * Same int storage rule as the decimal mark.
     */
    static void setDigitGrouping(Context c, int digitGrouping) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("digit_grouping", digitGrouping);
        editor.commit();
        SettingsActivity.digitGrouping = digitGrouping;
    }

    public static int getFuncArgSeparator() {
        return funcArgSeparator;
    }

    /**
     * Same int storage rule as the decimal mark.
     */
    static void setFuncArgSeparator(Context c, int funcArgSeparator) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("func_arg_separator", funcArgSeparator);
        editor.commit();
        SettingsActivity.funcArgSeparator = funcArgSeparator;
    }

    public static boolean isEnclosePastes() {
        return enclosePastes;
    }

    public static void applyKeepScreenOn(Activity a) {
        // Uses the cached flag from the last applyPreferences run. The flag belongs to one window,
        // so each activity must call this for itself.
        if (keepScreenOn) {
            a.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            a.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static boolean isLiveResults() {
        return liveResults;
    }

    public static boolean isTableVariable(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        // Any stored value other than "0" counts as on; saveTableSettings writes "1" or "0".
        return !sharedPref.getString("table_variable", "0").equals("0");
    }

    public static double getTableStart(Context c) { 
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        String startStr = sharedPref.getString("table_start", "-0.5");
        double result = -0.5;
        try {
            // An unparsable string, such as "abc", keeps -0.5 and is not written back.
            result = Double.parseDouble(startStr);
        } catch (NumberFormatException e) {
        }
        return result;
    }
    
    public static double getTableStep(Context c) { 
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        String stepStr = sharedPref.getString("table_step", "0.1");
        double result = 0.1;
        try {
            // An unparsable string keeps 0.1 and is not written back.
            result = Double.parseDouble(stepStr);
        } catch (NumberFormatException e) {
        }
        return result;
    }
    
    public static void saveTableSettings(Context c, double start,
            double step, boolean tableVar) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("table_start", Double.toString(start));
        editor.putString("table_step", Double.toString(step));
        editor.putString("table_variable", tableVar ? "1" : "0");
        editor.commit();
    }
    
    public static void setExternalPath(Context c, String path) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("external_path", path);
        editor.commit();
    }
    
    public static String getExternalPath(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        // null when no path has been saved.
        return sharedPref.getString("external_path", null);
    }
}
