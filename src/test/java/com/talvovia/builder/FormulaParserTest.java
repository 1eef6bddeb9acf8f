package com.talvovia.builder;

import static org.junit.Assert.assertEquals;

import com.talvovia.calculator.BaseCalculatorActivity;
import com.talvovia.keypad.KeyCell;
import com.talvovia.util.AppContextHolder;
import com.talvovia.view.CompositeView;
import com.talvovia.view.MathLayout;
import com.talvovia.view.MathRow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormulaParserTest {

    /** The smallest calculator screen: the rows place their cursor through it. */
    public static class EditorActivity extends BaseCalculatorActivity {
        @Override
        protected void onLayoutSelected(MathLayout layout) {
        }

        MathRow cursorRow() {
            return getExpressionByMode(0);
        }
    }

    @Before
    public void setUp() {
        // the typefaces the views draw with, set by the main screen at start
        AppContextHolder.applyItalicVariables(RuntimeEnvironment.getApplication(), false);
    }

    @Test
    public void buildFormulaGivesTheDisplayTextBackAndTheEngineText() {
        String encoded = "@DIV`1`2`+@root``3`+@matrix`2`2`1`2`3`4`";
        MathRow row = FormulaParser.buildFormula(RuntimeEnvironment.getApplication(), encoded, 3, false);

        assertEquals(encoded, row.getDisplayText());
        assertEquals("((1)/(2))+(3)^(1/(2))+matrix(2,2,1,2,3,4)", row.getPlainText());
    }

    @Test
    public void keyInsertsAtTheCursorAndBackspaceRemovesIt() {
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class).setup().get();
        MathLayout layout = new MathLayout(activity, FormulaParser.buildFormula(activity, "1+2", 3, false));
        MathRow row = layout.getHorizontalLayout();
        row.moveCursorTo(row.childCount());

        // keys go to the row that holds the cursor
        activity.cursorRow().handleKey(new KeyCell(247, 0)); // fraction: the 2 becomes the numerator
        activity.cursorRow().handleKey(new KeyCell('3', 0)); // typed into the denominator
        assertEquals("1+@DIV`2`3`", row.getDisplayText());
        assertEquals("1+((2)/(3))", row.getPlainText());

        activity.cursorRow().unwrap((CompositeView) null); // backspace
        assertEquals("1+@DIV`2``", row.getDisplayText());
    }
}
