/*
 * Robolectric tests that drive SettingsActivity through its five preference headers and check that
 * the chosen values reach the calculator engine and the activity's static getters. openHeader sets
 * up the activity, clicks one header and runs pending main-looper work, so frag can read the shown
 * SettingsFrag afterwards.
 */
package com.talvovia.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.RadioButton;

import com.talvovia.LeavesDefaultSettings;
import com.talvovia.calculator.CalcEngIface;
import com.talvovia.calculator.IdRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends LeavesDefaultSettings {

    /** Starts SettingsActivity and clicks header i, which shows that screen's SettingsFrag. */
    private static ActivityController<SettingsActivity> openHeader(int i) {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        List<PreferenceActivity.Header> headers = new ArrayList<PreferenceActivity.Header>();
        c.get().onBuildHeaders(headers);
        // The header index given to openHeader must lie in 0 to 4, matching the five keys checked
        // in eachHeaderOpensItsScreen.
        assertEquals(5, headers.size());
        c.get().onHeaderClick(headers.get(i), i);
        // Idling runs the queued fragment transaction; without it, frag could find no fragment
        // yet.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static SettingsFrag frag(ActivityController<SettingsActivity> c) {
        // Takes the first fragment the manager reports, assuming the clicked header's SettingsFrag
        // is the only one attached.
        return (SettingsFrag) c.get().getFragmentManager().getFragments().get(0);
    }

    @Test
    public void eachHeaderOpensItsScreen() {
        String[] keys = {"trig_unit", "var_x", "graph_bg_color", "table_start", "number_format"};
        for (int i = 0; i < keys.length; ++i) {
            // Header i is expected to show the screen holding keys[i]; the key doubles as the
            // failure message.
            assertNotNull(keys[i], frag(openHeader(i)).findPreference(keys[i]));
        }
    }

    private static String answer(String input) {
        String[] steps = CalcEngIface.doCalc(input);
        // doCalc returns the calculation steps, and the final answer is the last element; an empty
        // result would throw here.
        return steps[steps.length - 1];
    }

    @Test
    public void leavingAScreenAppliesItsValuesToTheEngine() {
        ActivityController<SettingsActivity> calc = openHeader(0);
        ((ListPreference) frag(calc).findPreference("trig_unit")).setValue("1");
        ((CheckBoxPreference) frag(calc).findPreference("int_only")).setChecked(true);
        // The engine assertions come only after pause, so the screen's values are expected to be
        // applied when the activity pauses.
        calc.pause();
        // An exact one half for sin(30) shows that trig_unit "1" reads angles in degrees and that
        // int_only keeps the result as a fraction.
        assertEquals("@DIV`1`2`", answer("sin(30)"));

        // x starts in the complex domain; the real domain leaves x^2=-1 without a solution.
        String solve = "solve(x^(2)=-1,x)";
        assertEquals("{x=-i,x=i}", answer(solve));
        ActivityController<SettingsActivity> domains = openHeader(1);
        ((ListPreference) frag(domains).findPreference("var_x")).setValue("2");
        domains.pause();
        assertEquals("\"No solution\"", answer(solve));
    }

    @Test
    public void numberFormatDialogKeepsChoicesApartAndCancelRestoresThem() {
        SettingsFrag general = frag(openHeader(4));
        Preference numberFormat = general.findPreference("number_format");
        // Invokes the click listener directly, so the dialog opens without a real click.
        numberFormat.getOnPreferenceClickListener().onPreferenceClick(numberFormat);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();

        ((RadioButton) dialog.findViewById(IdRes.decimal_mark_comma)).setChecked(true);
        // A decimal comma moves the argument separator off the comma, to the semicolon.
        assertEquals(1, SettingsActivity.getDecimalMark());
        assertEquals(1, SettingsActivity.getFuncArgSeparator());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the cancel handling queued on the main looper run before the restored values are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, SettingsActivity.getDecimalMark());
        assertEquals(0, SettingsActivity.getFuncArgSeparator());
    }

    @Test
    public void migrateSettingsRewritesOldTypesSoTheyLoad() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(a).edit()
                .putInt("trig_unit", 2).putString("decimal_mark", "1").commit();
        SettingsActivity.migrateSettings(a);
        // The migration runs first, so applyPreferences reads the rewritten values and trig unit 2
        // and decimal mark 1 come through.
        SettingsActivity.applyPreferences(a);
        assertEquals(2, SettingsActivity.getTrigUnit());
        assertEquals(1, SettingsActivity.getDecimalMark());
    }
}
