/*
 * Calls CalcEngIface's static solver directly, with no view. An equation goes into slot 0 and is
 * solved, then sampled over a window. The trace comes back as a flat array of x,y doubles, and its
 * length is written into the caller's int array. The tests cover real branches, an equation solved
 * for x, a break at a pole, inequality groups and point tests, degree mode, and a pass cancelled
 * by interrupting its thread. The one test that changes the trig unit puts it back to 0.
 */
package com.talvovia.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvovia.calculator.CalcEngIface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine's traces for the graph view: x,y pairs sampled per pixel of a 101 x 101 window from
 * -5 to 5, so that pixel i is at -5 + i / 10; NaN breaks a line.
 */
@RunWith(RobolectricTestRunner.class)
public class GraphViewTraceTest {

    /**
     * The order matters: set the expression, solve it, then reset the sample window before reading
     * the trace.
     */
    private static double[] trace(String equation, int[] lengths) {
        CalcEngIface.setCartesianExpression(0, equation);
        CalcEngIface.solveCartesianTracesForGraph();
        CalcEngIface.resetCartesianPoints(-5, 10, 101, 5, 10, 101, false, false);
        // lengths[0] receives the number of doubles in trace 0, twice the number of pairs.
        return CalcEngIface.getCartesianTrace(0, null, lengths);
    }

    /** The y values of the trace at x, rounded and sorted. */
    private static String yAt(double[] trace, int length, double x) {
        // The TreeSet drops duplicate y values from several branches and sorts them for a stable
        // string.
        java.util.TreeSet<Double> ys = new java.util.TreeSet<Double>();
        for (int i = 0; i < length; i += 2) {
            // x values like -5 + i / 10 are not exact in binary, hence the 1e-9 tolerance; NaN
            // pairs are line breaks and are skipped.
            if (Math.abs(trace[i] - x) < 1e-9 && !Double.isNaN(trace[i + 1])) {
                // Rounds to three decimals, so sqrt(3) becomes 1.732.
                ys.add(Math.round(trace[i + 1] * 1000) / 1000.0);
            }
        }
        return ys.toString();
    }

    @Test
    public void everyRealBranchIsTraced() {
        int[] lengths = new int[6];
        // Symja states these branches with complex numbers
        double[] t = trace("x^2-y^2=1", lengths);
        // At x = 2, y^2 = 4 - 1 = 3, so y = plus or minus 1.732.
        assertEquals("[-1.732, 1.732]", yAt(t, lengths[0], 2));
        // At x = 0, y^2 would be -1, so there is no real point.
        assertEquals("[]", yAt(t, lengths[0], 0));
        t = trace("y=x^(1/3)", lengths);
        assertEquals("[1.0]", yAt(t, lengths[0], 1));
        // The real cube root of -1 is -1, so negative x keeps a value.
        assertEquals("[-1.0]", yAt(t, lengths[0], -1));
    }

    @Test
    public void equationInXIsTracedAlongY() {
        int[] lengths = new int[6];
        double[] t = trace("x=3", lengths);
        // 101 pairs, one for each y pixel, make 202 doubles; the first pair (3, 5) is at the top
        // of the window.
        assertEquals(202, lengths[0]);
        assertEquals(3.0, t[0], 0);
        assertEquals(5.0, t[1], 0);
    }

    @Test
    public void poleBreaksTheLine() {
        int[] lengths = new int[6];
        double[] t = trace("y=tan(x)", lengths);
        // Between the samples around pi/2 (1.5 and 1.6) there is a NaN pair
        int i = 0;
        // Steps pair by pair to the sample at x = 1.5; the next pair (i+2, i+3) is the break, and
        // i+4 is the x of the sample after it.
        while (!(Math.abs(t[i] - 1.5) < 1e-9)) {
            i += 2;
        }
        assertTrue(Double.isNaN(t[i + 3]));
        assertEquals(1.6, t[i + 4], 1e-9);
    }

    @Test
    public void inequalityGroupsAndPointTest() {
        int[] lengths = new int[6];
        trace("x^2+y^2<4", lengths);
        int[] counts = new int[6];
        double[] groups = CalcEngIface.getCartesianInequality(0, null, counts);
        // Below the upper half circle first, then above the lower one; the last group ends the trace
        assertEquals(6, counts[0]);
        assertEquals(groups.length, counts[0]);
        assertEquals(4.0, groups[2], 0);
        assertEquals(3.0, groups[5], 0);
        assertEquals(lengths[0] - 1, groups[4], 0);
        // Pixels (50, 50) is the origin, (0, 0) the corner (-5, 5)
        assertTrue(CalcEngIface.testCartesianInequalityPoint(0, 50, 50));
        // Pixel (0, 0) is (-5, 5), and 25 + 25 is not below 4.
        assertFalse(CalcEngIface.testCartesianInequalityPoint(0, 0, 0));
    }

    @Test
    public void degreesWidenTheFunctionsPeriod() {
        // Unit 1 makes sin read its argument in degrees, as the expected sin(90) = 1 shows.
        CalcEngIface.setTrigUnit(1);
        int[] lengths = new int[6];
        CalcEngIface.setCartesianExpression(0, "y=sin(x)");
        CalcEngIface.solveCartesianTracesForGraph();
        // 361 pixels over 0 to 360 give one pixel per degree, so pair 90 is x = 90.
        CalcEngIface.resetCartesianPoints(0, 360, 361, 1, 2, 101, false, false);
        double[] t = CalcEngIface.getCartesianTrace(0, null, lengths);
        // Set back before the assertions so that a failing assertion cannot leave degrees set for
        // later tests.
        CalcEngIface.setTrigUnit(0);
        assertEquals(1.0, t[2 * 90 + 1], 1e-12);
        assertTrue(CalcEngIface.cartesianEqsHaveTrigFunc());
    }

    @Test
    public void cancelledPassKeepsNoLines() throws InterruptedException {
        CalcEngIface.setCartesianAllExpression(0, "x^2+y^2=4");
        CalcEngIface.resetCartesianAllBounds(-5, 10, 101, 5, 10, 101);
        final int[] counts = new int[6];
        // Pass 0 on an uninterrupted thread returns lines and a positive count.
        assertTrue(CalcEngIface.getCartesianAllLines(0, 0, true, null, counts).length > 0);
        assertTrue(counts[0] > 0);
        Thread pass = new Thread() {
            @Override
            public void run() {
                // The thread interrupts itself before the call, so the pass starts with the flag
                // set and reports -1 in counts[0].
                interrupt();
                CalcEngIface.getCartesianAllLines(0, 2, true, null, counts);
            }
        };
        pass.start();
        // join makes the thread's write to counts visible here.
        pass.join();
        assertEquals(-1, counts[0]);
    }
}
