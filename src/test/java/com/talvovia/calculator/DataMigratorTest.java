/*
 * Checks that data saved in the version 11 layout still shows up after the calculator screen
 * launches. That data is a solution file of length-prefixed records plus several SharedPreferences
 * files, including the legacy settings file. Everything is seeded before
 * CalculatorUIActivityTest.launch(), because each assertion reads what the screen, the engine
 * memory or the graph storage holds after that launch.
 */
package com.talvovia.calculator;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import com.talvovia.LeavesDefaultSettings;
import com.talvovia.graph.GraphIO;
import com.talvovia.prefs.SettingsActivity;
import com.talvovia.util.AppContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DataMigratorTest extends LeavesDefaultSettings {

    /** Writes records as the old versions did: a length, then the bytes. */
    private static void writeRecords(File file, String... records) throws Exception {
        // Each record is a big-endian 4-byte length followed by that many bytes in the platform
        // default charset. For example, "3" becomes 00 00 00 01 and then one byte. The length
        // counts bytes, not chars, so it matches what is written.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        for (String record : records) {
            out.writeInt(record.getBytes().length);
            out.write(record.getBytes());
        }
        out.close();
    }

    /**
     * Data of version 11, whose settings still lived in the legacy file, shows in the current
     * screens: the solution in the history, the memory, the graph equation and bounds, the settings.
     */
    @Test
    public void version11DataAppearsInTheCurrentScreens() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Static code that reads AppContextHolder (GraphIO, CalcEngIface) must see this
        // Robolectric application, so the context is set before any seeding or launch.
        AppContextHolder.context = app;
        // Marks the stored data as version 11 and puts trig_unit in the legacy SettingsPref file.
        // The final checks expect the deg label for this value and the current version number.
        app.getSharedPreferences("SettingsPref", 0).edit().putString("version", "11").putInt("trig_unit", 1).commit();
        // Only history rows 0 and 1 are checked: row 0 is the first record in its current form,
        // and row 1 is the answer "3".
        writeRecords(new File(app.getFilesDir(), "Solution0"), "@LOG(2,8)", "@LOG(2,2^3)", "3");
        app.getSharedPreferences("EngineMemPref", 0).edit().putString("mem1", "M1=7").commit();
        app.getSharedPreferences("GraphCartesian", 0).edit().putString("Equation0", "2*x-1").commit();
        // The bounds are strings under Graph1-prefixed keys in GraphBounds. After launch, Left is
        // read from GraphCartesian as "-2.0", so the value has been parsed as a number and written
        // back under a new key in another file.
        app.getSharedPreferences("GraphBounds", 0).edit().putString("Graph1Left", "-2").putString("Graph1Width", "4").commit();
        app.getSharedPreferences("CalculatorUIActivity", 0).edit().putString("currentExpression", "3*4").commit();
        CalculatorUIActivity activity = CalculatorUIActivityTest.launch();

        assertEquals("@log`2`8)", CalculatorUIActivityTest.historyRow(activity, 0));
        assertEquals("3", CalculatorUIActivityTest.historyRow(activity, 1));
        // The saved "3*4" must come back with the multiplication sign, U+00D7.
        assertEquals("3\u00d74", activity.currentLayout.getHorizontalLayout().getDisplayText());
        assertEquals("M1=7", CalcEngIface.getMem(1));
        // The bare "2*x-1" gains a "y=" prefix, and its operators become U+00D7 and the minus sign
        // U+2212.
        assertEquals("y=2\u00d7x\u22121", GraphIO.loadEquation(0, 1, false));
        assertEquals("-2.0", app.getSharedPreferences("GraphCartesian", 0).getString("Left", null));
        assertEquals(activity.getString(StringIds.deg), ((TextView) activity.findViewById(IdRes.calcTrigUnit)).getText());
        // After the launch the stored version equals the current data version.
        assertEquals(DataMigrator.getDataVersion(), SettingsActivity.getVersion(app));
    }
}
