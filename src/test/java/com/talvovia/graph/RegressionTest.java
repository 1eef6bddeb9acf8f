/*
 * Checks regression fits in two ways. First it calls the engine directly for each curve type. Then
 * it goes through GraphEquationActivity, with points typed on its keypad, a change of curve type,
 * and CSV import and export tasks run on the test thread. Results are read from the first row's
 * equation text after the activity's regressionTask has cleared.
 */
package com.talvovia.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvovia.LeavesDefaultSettings;
import com.talvovia.calculator.CalcEngIface;
import com.talvovia.calculator.IdRes;
import com.talvovia.keypad.KeyCell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RegressionTest extends LeavesDefaultSettings {
    /**
     * Sets the type, then passes the points as flat x,y pairs, and returns the equation in the
     * engine's own text notation.
     */
    private static String fit(int type, double... xy) {
        CalcEngIface.setRegressionType(type);
        CalcEngIface.setRegressionValues(xy);
        return CalcEngIface.regressionCalcEquation();
    }

    @Test
    public void eachTypeFitsItsCurve() {
        // Each data set lies exactly on its curve, so the fitted text is exact; for example (1,3),
        // (2,5), (4,9) all satisfy y = 1 + 2x.
        assertEquals("1+2x", fit(0, 1, 3, 2, 5, 4, 9));
        assertEquals("2*@ln(x)+1", fit(1, 1, 1, Math.E, 3, Math.E * Math.E, 5));
        assertEquals("3e@EXPON`0.5x`", fit(2, 0, 3, 2, 3 * Math.E, 4, 3 * Math.E * Math.E));
        assertEquals("2x@EXPON`3`", fit(3, 1, 2, 2, 16, 3, 54));
        // x^2 - 3x + 2 gives 2, 0, 0, 2 at x = 0 to 3.
        assertEquals("1x@EXPON`2`-3x+2", fit(4, 0, 2, 1, 0, 2, 0, 3, 2));
        // 2x^3 - x^2 + 4x - 5 gives -5, 0, 15, -12, 52 at x = 0, 1, 2, -1, 3.
        assertEquals("2x@EXPON`3`-1x@EXPON`2`+4x-5", fit(5, 0, -5, 1, 0, 2, 15, -1, -12, 3, 52));
        // too few points for the type; an unknown type is linear
        assertEquals("", fit(4, 0, 2, 1, 0));
        assertEquals("1+2x", fit(9, 1, 3, 2, 5));
    }

    /**
     * Turns off the tutorial before the activity is built, then clicks the mode control once; the
     * tests then type regression points into its rows.
     */
    private static GraphEquationActivity regressionScreen() {
        GraphEquationActivityTest.withoutTutorial();
        GraphEquationActivity a = Robolectric.buildActivity(GraphEquationActivity.class).setup().get();
        a.modeClick(a.findViewById(IdRes.graphEqMode));
        return a;
    }

    private static String result(GraphEquationActivity a) throws InterruptedException {
        // Runs what the main looper has queued over 1.5 s, then polls up to 500 times at 10 ms for
        // regressionTask to clear, idling the looper each time so posted results are applied.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        for (int i = 0; i < 500 && a.regressionTask != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The scroller's single child holds the rows, and row 0 is the equation row.
        ViewGroup rows = (ViewGroup) ((ViewGroup) a.findViewById(IdRes.graphEqScroller)).getChildAt(0);
        return ((GraphEqLayout) rows.getChildAt(0)).getEquationText();
    }

    @Test
    public void pointsTypedOnTheKeypadGiveTheEquationSkippingHalfPoints() throws Exception {
        GraphEquationActivity a = regressionScreen();
        // x1=1 y1=3, x2 blank y2=100, x3=3 y3=7; 65539 goes to the next entry
        int[] codes = { '1', 65539, '3', 65539, 65539, '1', '0', '0', 65539, '3', 65539, '7' };
        for (int code : codes)
            a.onKeySelected(new KeyCell(code, 0));
        assertEquals("1+2x", result(a));
        // Index 4 is Quadratic, as the label check shows; two points are too few for it, so the
        // result is empty.
        a.onChoiceSelected(com.talvovia.calculator.ArrayIds.regressionTypes, 4);
        assertEquals(a.getString(com.talvovia.calculator.StringIds.Quadratic),
                ((TextView) a.findViewById(IdRes.graphEqRegressionType)).getText().toString());
        assertEquals("", result(a));
    }

    @Test
    public void csvImportTakes49PointsAndExportWritesThem() throws Exception {
        GraphEquationActivity a = regressionScreen();
        File in = File.createTempFile("points", ".csv");
        PrintWriter pw = new PrintWriter(in);
        // 50 lines with ';' as the separator, each on y = 2i + 1.
        for (int i = 1; i <= 50; i++)
            pw.println(i + ";" + (2 * i + 1));
        pw.close();
        // run() is called directly, so the import finishes on the test thread before the checks.
        new CsvImportTask(a, in.getPath()).run();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("1+2x", result(a));

        File out = File.createTempFile("export", ".csv");
        new CsvExportTask(a, out.getPath()).run();
        List<String> lines = Files.readAllLines(out.toPath());
        // Only 49 points are written, and the last is 49, 2*49+1 = 99, separated by a comma rather
        // than the input's ';'.
        assertEquals(49, lines.size());
        assertEquals("49,99", lines.get(48));
    }
}
