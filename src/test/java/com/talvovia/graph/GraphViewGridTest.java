/*
 * Checks GridStepper's choice of step and its zoom steps, then NumberFormatter's text for three
 * inputs: a sum that rounds badly, a tiny negative number, and a comma decimal mark set through
 * the stored preferences.
 */
package com.talvovia.graph;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.talvovia.LeavesDefaultSettings;
import com.talvovia.prefs.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Grid steps and number labels, shared by the graph and the table. */
@RunWith(RobolectricTestRunner.class)
public class GraphViewGridTest extends LeavesDefaultSettings {

    @Test
    public void stepsAreOneTwoOrFiveTimesAPowerOfTen() {
        GridStepper stepper = new GridStepper();
        // Expected picks: 10/7 (about 1.43) gives 2 and 4 gives 5, but 0.012 gives 0.01, so the
        // step is not simply the next ladder value up.
        assertEquals(2.0, stepper.computeStep(10 / 7.0), 0);
        assertEquals(5.0, stepper.computeStep(4.0), 0);
        assertEquals(0.01, stepper.computeStep(0.012), 1e-15);
        // Zooming in from a value off the 1-2-5 ladder, such as 0.15, lands on the next lower
        // step, 0.1; zooming out from 5 crosses the decade to 10.
        assertEquals(0.05, stepper.zoomIn(0.1), 1e-15);
        assertEquals(0.1, stepper.zoomIn(0.15), 1e-15);
        assertEquals(0.2, stepper.zoomOut(0.1), 1e-15);
        assertEquals(10.0, stepper.zoomOut(5.0), 0);
        // At the limits the step stays
        assertEquals(1e15, stepper.zoomOut(1e15), 0);
    }

    @Test
    public void numbersFitTheCellInTheUsersStyle() {
        StringBuffer buffer = new StringBuffer();
        // As a double, 0.1 + 0.2 is 0.30000000000000004; the formatter must still print 0.3.
        NumberFormatter.format(0.1 + 0.2, buffer);
        assertEquals("0.3", buffer.toString());

        buffer.setLength(0);
        NumberFormatter.format(-1.23456789012345e-20, buffer);
        // Both minus signs are U+2212, and the mantissa is rounded to 8 significant digits
        // (1.23456789 becomes 1.2345679).
        assertEquals("\u22121.2345679E\u221220", buffer.toString());

        // The mark is committed before applyPreferences runs so that it reads the new value; a
        // stored 1 gives a comma.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putInt("decimal_mark", 1).commit();
        SettingsActivity.applyPreferences(RuntimeEnvironment.getApplication());
        buffer.setLength(0);
        NumberFormatter.format(-2.5, buffer);
        assertEquals("\u22122,5", buffer.toString());
    }
}
