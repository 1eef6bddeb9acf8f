/*
 * Tests the calculation engine from start to finish. Each input is written in display notation,
 * FormulaParser builds it into a row, and the row's plain text goes to CalcEngIface.doCalc; the
 * last string returned is then compared. The engine's settings are static, so the method run
 * before each test resets every setting the tests change. The base class clears the stored
 * preferences afterwards. Within a test, settings change part way through, so later assertions
 * depend on the calls made before them.
 */
package com.talvovia.calculator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.talvovia.LeavesDefaultSettings;
import com.talvovia.builder.FormulaParser;
import com.talvovia.util.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The engine's answers to rows as the editor sends them: each input is written in the display language,
 * built into a row and sent as the row's calc text (MathRow.getPlainText()).
 */
@RunWith(RobolectricTestRunner.class)
public class CalcEngIfaceTest extends LeavesDefaultSettings {

    /**
     * Runs before each test so that a precision, unit, base or format left by an earlier test
     * cannot change this test's answers. The typefaces are set because the rows built here are
     * views.
     */
    @Before
    public void defaults() {
        AppContextHolder.applyItalicVariables(RuntimeEnvironment.getApplication(), false);
        CalcEngIface.setStepType(0);
        CalcEngIface.setPrecision(12);
        CalcEngIface.setNumericNotation(0);
        CalcEngIface.setIntOnly(false);
        CalcEngIface.setTrigUnit(0);
        CalcEngIface.setBase(10);
        CalcEngIface.setBitDepth(32);
        CalcEngIface.setFormat(1);
        CalcEngIface.setAddDivFormat(1);
        CalcEngIface.setVarDomain('x', 3);
    }

    private static String plain(String display) {
        return FormulaParser.buildFormula(RuntimeEnvironment.getApplication(), display, 3, false).getPlainText();
    }

    /** The answer to a row showing display. */
    private static String calc(String display) {
        // doCalc returns an array. Its last element is the answer, and with a step type set the
        // elements before it hold the steps (see stepShapes).
        String[] result = CalcEngIface.doCalc(plain(display));
        return result[result.length - 1];
    }

    @Test
    public void integerAgainstDecimal() {
        // With precision 12 the answers carry twelve significant digits: 2/6 = 0.333333333333 and
        // the square root of 14 ≈ 3.74165738677.
        assertEquals("0.333333333333", calc("@DIV`2`6`"));
        assertEquals("3.74165738677", calc("@root``14`"));
        CalcEngIface.setPrecision(4);
        CalcEngIface.setNumericNotation(1);
        // With four digits and notation 1, 12345 rounds to 1.235 × 10^4.
        assertEquals("1.235E4", calc("12345"));
        CalcEngIface.setIntOnly(true);
        // In int-only mode 2/6 reduces to 1/3, the decimal 0.33333333333 turns back into 1/3, an
        // irrational root stays a root, and the cube root of -8 is -2.
        assertEquals("@DIV`1`3`", calc("@DIV`2`6`"));
        assertEquals("@DIV`1`3`", calc("0.33333333333"));
        assertEquals("@root``14`", calc("@root``14`"));
        assertEquals("-2", calc("@root`3`-8`"));
    }

    @Test
    public void degreesAgainstRadians() {
        CalcEngIface.setIntOnly(true);
        assertEquals("@DIV`1`2`", calc("@sin(@DIV`\u03c0`6`)"));
        assertEquals("@DIV`\u03c0`6`", calc("@arcsin(@DIV`1`2`)"));
        // Unit 0 reads π/6 and unit 1 reads 30 as the same angle. Under unit 2, 100/3 also gives
        // sin = 1/2, which matches gradians.
        CalcEngIface.setTrigUnit(1);
        assertEquals("@DIV`1`2`", calc("@sin(30)"));
        assertEquals("30", calc("@arcsin(@DIV`1`2`)"));
        CalcEngIface.setTrigUnit(2);
        assertEquals("@DIV`1`2`", calc("@sin(@DIV`100`3`)"));
        CalcEngIface.setTrigUnit(1);
        // tan 90° has no value, so the engine answers with a quoted message instead of a number.
        assertEquals("\"Undefined\"", calc("@tan(90)"));
    }

    @Test
    public void functionsOfNumbers() {
        assertEquals("7.38905609893", calc("e@EXPON`2`"));
        // log base 2 of 8 is 3, and an empty base counts as 10, so log 100 = 2. The ")" closes the
        // group that log opens.
        assertEquals("3", calc("@log`2`8)"));
        assertEquals("2", calc("@log``100)"));
        // A factorial of a non-integer is allowed: 4.3! ≈ 38.07797645.
        assertEquals("38.07797645", calc("4.3!"));
        assertEquals("10", calc("@nCr(5,3)"));
        assertEquals("6", calc("@gcd(24,36,18)"));
        assertEquals("3", calc("\u230a2.6\u2309"));
        assertEquals("-4", calc("@trunc(-4.78)"));
        assertEquals("3", calc("|-3|"));
        assertEquals("2", calc("10\"mod\"4"));
        // A percent after a minus takes that share of the left value: 30 − 20% of 30 = 30 − 6 =
        // 24.
        assertEquals("24", calc("30-20%"));
        // (3i)^2 = 9·i^2 = -9.
        assertEquals("-9", calc("(3i)@EXPON`2`"));
        assertEquals("1-2i", calc("@conj(1+2i)"));
        assertEquals("0.0012", calc("1.2E-3"));
        assertEquals("\"Division by zero\"", calc("@DIV`1`0`"));
    }

    @Test
    public void algebra() {
        assertEquals("x=4", calc("2x+3=11"));
        assertEquals("x<4", calc("2x+3<11"));
        assertEquals("{x=2.5,y=0.5}", calc("@solve(x+y=3,x-y=2,x,y)"));
        assertEquals("10x-3y", calc("@diff(5x@EXPON`2`-3xy+2y@EXPON`2`,x)"));
        assertEquals("10x-3", calc("(5x@EXPON`2`-3x+2)'"));
        // The integral of 2x^2 − 2x + 2 from 2 to 4 is (2/3)(64 − 8) − (16 − 4) + 2·2 = 37.333 −
        // 12 + 4 = 29.333. The d closes the integral's group.
        assertEquals("29.3333333333", calc("@intstart`2`4`2x@EXPON`2`-2x+2dx"));
        // Format 1 expands products and combines sums over a common denominator: a + b/c becomes
        // (ac + b)/c.
        assertEquals("ab+ac", calc("a(b+c)"));
        assertEquals("@DIV`ac+b`c`", calc("a+@DIV`b`c`"));
        CalcEngIface.setIntOnly(true);
        // The Taylor series of sin up to order 6 keeps only the odd terms: x − x^3/6 + x^5/120.
        assertEquals("x-@DIV`x@EXPON`3``6`+@DIV`x@EXPON`5``120`", calc("@taylor(@sin(x),x,0,6)"));
        // Format 0 and add-div format 0 undo that: they factor out a and split the fraction again.
        CalcEngIface.setFormat(0);
        CalcEngIface.setAddDivFormat(0);
        assertEquals("a(b+c)", calc("ab+ac"));
        assertEquals("a+@DIV`b`c`", calc("@DIV`ac+b`c`"));
        assertEquals("{x=-2i,x=2i}", calc("x@EXPON`2`=-4"));
        // Domain 3 gave the complex roots ±2i. With domain 2, x^2 = -4 has no solution.
        CalcEngIface.setVarDomain('x', 2);
        assertEquals("\"No solution\"", calc("x@EXPON`2`=-4"));
    }

    @Test
    public void matrices() {
        CalcEngIface.setIntOnly(true);
        assertEquals("-900", calc("@det(@matrix`3`3`-3`6`9`5`-6`7`-2`-10`4`)"));
        assertEquals("@matrix`2`2`5`-4`-7`3`", calc("@adj(@matrix`2`2`3`4`7`5`)"));
        // The matrix text is rows, columns, then the entries row by row. [1 2; 3 4; 5 6]
        // transposed is [1 3 5; 2 4 6].
        assertEquals("@matrix`2`3`1`3`5`2`4`6`", calc("@matrix`3`2`1`2`3`4`5`6`@transpose``"));
        // 1·4 + 2·5 + 3·6 = 32.
        assertEquals("32", calc("@matrix`3`1`1`2`3`\"dotprod\"@matrix`3`1`4`5`6`"));
        // [1 3; 3 1] has the eigenvalues 1 ± 3, which are 4 and -2.
        assertEquals("{4,-2}", calc("@eigval(@matrix`2`2`1`3`3`1`)"));
        assertEquals("@matrix`3`4`2`1`-1`8`0`@DIV`1`2``@DIV`1`2``1`0`0`-1`1`",
                calc("@ref(@matrix`3`4`2`1`-1`8`-3`-1`2`-11`-2`1`2`-3`)"));
        // lu answers with three matrices back to back: a row permutation, the lower factor and the
        // upper factor.
        assertEquals("@matrix`3`3`0`1`0`1`0`0`0`0`1`@matrix`3`3`1`0`0`0`1`0`@DIV`7`4``-@DIV`3`8``1`"
                + "@matrix`3`3`4`5`6`0`2`3`0`0`-@DIV`3`8``", calc("@lu(@matrix`3`3`0`2`3`4`5`6`7`8`9`)"));
        assertEquals("@matrix`3`3`@DIV`6`7``-@DIV`69`175``-@DIV`58`175``@DIV`3`7``@DIV`158`175``@DIV`6`175``"
                + "-@DIV`2`7``@DIV`6`35``-@DIV`33`35``@matrix`3`3`14`21`-14`0`175`-70`0`0`35`",
                calc("@qr(@matrix`3`3`12`-51`4`6`167`-68`-4`24`-41`)"));
        // The determinant of [1 2; 2 4] is 1·4 − 2·2 = 0, so the power -1 fails with a message.
        assertEquals("\"Matrix cannot be inverted\"", calc("@matrix`2`2`1`2`2`4`@EXPON`-1`"));
    }

    @Test
    public void basesAndBits() {
        // 110 AND 101 = 100 = 4, and 110 XOR 101 = 011 = 3.
        assertEquals("4", calc("6\"and\"5"));
        assertEquals("3", calc("6\"xor\"5"));
        CalcEngIface.setBase(16);
        // 0xD4B2 + 0xF924 = 54450 + 63780 = 118230 = 0x1CDD6. With 32 bits, -1 is shown as all
        // ones.
        assertEquals("1CDD6", calc("D4B2+F924"));
        assertEquals("FFFFFFFF", calc("-1"));
        CalcEngIface.setBitDepth(16);
        // At 16 bits, NOT 0x0A46 flips every bit and gives 0xF5B9.
        assertEquals("F5B9", calc("\"not\"A46"));
    }

    @Test
    public void parseErrorPosition() {
        assertEquals("\"Syntax error\"", calc("3x+"));
        assertEquals(3, CalcEngIface.getParseErrorIndex());
        // In base 2 the digit 2 at index 2 of 10210 is reported. A valid input then sets the index
        // back to -1.
        CalcEngIface.setBase(2);
        calc("10210");
        assertEquals(2, CalcEngIface.getParseErrorIndex());
        calc("101");
        assertEquals(-1, CalcEngIface.getParseErrorIndex());
    }

    @Test
    public void stepShapes() {
        // Step type 2 places @LOC markers between the steps and the answer. Step type 1 returns
        // only the input and the answer.
        CalcEngIface.setStepType(2);
        assertArrayEquals(new String[] { "@LOC`CLEANUP_INPUT`", "@DIV`10`2`", "@LOC`RESULT`", "5" },
                CalcEngIface.doCalc(plain("@DIV`10`2`")));
        CalcEngIface.setStepType(1);
        assertArrayEquals(new String[] { "@root``9`", "3" }, CalcEngIface.doCalc(plain("@root``9`")));
    }

    /** Memories, f and the library survive a save and replay as WorkspaceIO does it. */
    @Test
    public void memoryAndFunctionReplayed() {
        CalcEngIface.setIntOnly(true);
        assertEquals("\"Successfully set memory.\"", calc("M1=@DIV`1`3`"));
        assertEquals("\"Successfully set function.\"", calc("f(x)=2x+3"));
        // getMem and getF return assignment texts, which doCalc can replay to set the values again
        // after they were overwritten.
        String mem = CalcEngIface.getMem(1);
        String f = CalcEngIface.getF();
        assertEquals("f(x)=2x+3", f);
        calc("M1=0");
        calc("f()=0");
        CalcEngIface.setIntOnly(false);
        CalcEngIface.doCalc(mem);
        CalcEngIface.doCalc(f);
        // M1 was stored as the exact 1/3, so 3·M1 gives 1 even after int-only is turned off. f(2)
        // = 2·2 + 3 = 7.
        assertEquals("1", calc("3M1"));
        assertEquals("7", calc("f(2)"));

        // The arrays run in parallel: constant names with their values, then function names with
        // their parameters and bodies, all in engine text. gold = (1 + √5)/2 ≈ 1.618, and area(2)
        // = π·2^2 ≈ 12.566.
        CalcEngIface.loadLib(new String[] { "gold" }, new String[] { "((1+(5)^(1/(2)))/(2))" },
                new String[] { "area" }, new String[] { "r" }, new String[] { "\u03c0r^(2)" });
        assertEquals("1.61803398875", calc("\"gold\""));
        assertEquals("12.5663706144", calc("@area(2)"));
        CalcEngIface.removeLibFunc("area");
        assertEquals("\"Syntax error\"", calc("@area(2)+"));
    }
}
