package com.talvovia.builder;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;

import com.talvovia.calculator.BaseCalculatorActivity;
import com.talvovia.calculator.TwoDScrollView;
import com.talvovia.keypad.KeyCell;
import com.talvovia.util.AppContextHolder;
import com.talvovia.util.BoolProvider;
import com.talvovia.view.CompositeView;
import com.talvovia.view.MathLayout;
import com.talvovia.view.MathRow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric lets the tests build views and activities without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class FormulaParserTest {

    /** The smallest calculator screen: the rows place their cursor through it. */
    public static class EditorActivity extends BaseCalculatorActivity {
        @Override
        protected void onLayoutSelected(MathLayout layout) {
        }

        /**
         * Keys are sent to this row. The tests rely on it being the row whose cursor was placed
         * last, which may be a nested row.
         */
        MathRow cursorRow() {
            return getExpressionByMode(0);
        }

        @Override
        public void onCreate(Bundle state) {
            super.onCreate(state);
            // The scroll view must be set after super.onCreate, so the views built there can find
            // it.
            setScrollView(new TwoDScrollView(this)); // selection handles are placed against it
        }
    }

    @Before
    public void setUp() {
        // the typefaces the views draw with, set by the main screen at start
        AppContextHolder.applyItalicVariables(RuntimeEnvironment.getApplication(), false);
    }

    @Test
    public void buildFormulaGivesTheDisplayTextBackAndTheEngineText() {
        // Backquotes end each field of an @ code. An empty field, like the root's index here,
        // still takes its own backquote.
        String encoded = "@DIV`1`2`+@root``3`+@matrix`2`2`1`2`3`4`";
        MathRow row = FormulaParser.buildFormula(RuntimeEnvironment.getApplication(), encoded, 3, false);

        assertEquals(encoded, row.getDisplayText());
        // Every field is bracketed in the engine text. The empty root index gives a square root:
        // @root``3` becomes (3)^(1/(2)).
        assertEquals("((1)/(2))+(3)^(1/(2))+matrix(2,2,1,2,3,4)", row.getPlainText());
    }

    @Test
    public void keyInsertsAtTheCursorAndBackspaceRemovesIt() {
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class).setup().get();
        MathLayout layout = new MathLayout(activity, FormulaParser.buildFormula(activity, "1+2", 3, false));
        MathRow row = layout.getHorizontalLayout();
        // With the cursor after the last child, the fraction key takes the 2 just before it.
        row.moveCursorTo(row.childCount());

        // keys go to the row that holds the cursor
        activity.cursorRow().handleKey(new KeyCell(247, 0)); // fraction: the 2 becomes the numerator
        activity.cursorRow().handleKey(new KeyCell('3', 0)); // typed into the denominator
        assertEquals("1+@DIV`2`3`", row.getDisplayText());
        assertEquals("1+((2)/(3))", row.getPlainText());

        activity.cursorRow().unwrap((CompositeView) null); // backspace
        // Backspace clears the denominator but keeps the fraction, so an empty field is left
        // behind.
        assertEquals("1+@DIV`2``", row.getDisplayText());
    }

    @Test
    public void convertersReadNestedAndTrailingFunctionsAndKeepWhatFollows() {
        // the nested Re leaves no open count behind for the outer floor's field
        assertEquals("\u230a\u230a@Re(1)\u230b+2\u230b+3",
                DisplayConverter.toDisplay("@FLOOR(@FLOOR(@RE(1))+2)+3"));
        // a function name at the very end, with nothing after it
        assertEquals("2@sin(", DisplayConverter.toDisplay("2@SIN"));
        assertEquals("2sin(", LinearConverter.toLinear("2@sin"));
        // Both the row builder and the legacy parser close a function name at the end: sin gets
        // its bracket and transpose its empty field.
        assertEquals("2@sin(", FormulaParser.buildFormula(
                RuntimeEnvironment.getApplication(), "2@sin", 3, false).getDisplayText());
        assertEquals("2@transpose``", LegacyFormulaParser.parse(
                RuntimeEnvironment.getApplication(), "2@TRANSPOSE", 3, false).getDisplayText());
        // codes with no case of their own no longer end the conversion
        assertEquals("POLYDIV(2,2,1,2,3,4)+5", LinearConverter.toLinear("@POLYDIV`2`2`1`2`3`4`+5"));
        assertEquals("1+2", LinearConverter.toLinear("@LOC`INPUT`1+2"));
    }

    @Test
    public void viewsGiveTheirTextsAndLayOut() {
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class).setup().get();
        assertEquals("POLYDIV(2,2,1,2,3,4)",
                FormulaParser.buildFormula(activity, "@POLYDIV`2`2`1`2`3`4`", 3, false).getPlainText());
        // The edit text writes the nested fraction as plain 1/2, without the engine's brackets.
        assertEquals("intstart(1/2,3)x",
                FormulaParser.buildFormula(activity, "@intstart`@DIV`1`2``3`x", 3, false).getEditText());

        // an empty first row, then a filled one: each odd row still gets its divider
        MathRow row = laidOut(new MathLayout(activity, FormulaParser.buildFormula(activity, "@POLYDIV`2`2```1`2`", 3, false)));
        // Empty fields stay as empty arguments, so the fields still line up after the first two
        // counts.
        assertEquals("POLYDIV(2,2,,,1,2)", row.getPlainText());
    }

    private static MathRow laidOut(MathLayout layout) {
        // Measure with no size limit, then place the views at their measured size.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        layout.measure(unspecified, unspecified);
        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
        return layout.getHorizontalLayout();
    }

    @Test
    public void rootKeyAfterAnOpeningBracketAndSelectionInAnExponent() {
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class).setup().get();
        MathRow row = new MathLayout(activity, FormulaParser.buildFormula(activity, "2+(", 3, false)).getHorizontalLayout();
        row.moveCursorTo(row.childCount());
        activity.cursorRow().handleKey(new KeyCell(65548, 0)); // root with an index: nothing to take
        assertEquals("2+(@root```", row.getDisplayText());

        // the selection lies inside the exponent's body: only the body is copied
        row = laidOut(new MathLayout(activity, FormulaParser.buildFormula(activity, "2@EXPON`3`", 3, false)));
        // Child 1 is the exponent, and its child 0 is the exponent's body row.
        MathRow body = (MathRow) ((CompositeView) row.getChild(1)).getChild(0);
        // These moves mark a selection inside the body only. Both texts below then hold just the
        // 3.
        body.moveCursorLeft(1);
        body.moveCursorRight(2);
        assertEquals("3", row.getDisplayIfEnabled(new BoolProvider(false)));
        assertEquals("3", row.getEditIfEnabled(new BoolProvider(false)));
    }
}
