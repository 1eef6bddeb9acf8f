/*
 * Opens key help in the calculator activity, either by long-pressing a key on the home page or
 * through HelpDialogFragment.newInstance with a key code. The dialog's custom view is then walked
 * to gather its text lines and its MathLayout examples. The second test long-presses the variable
 * key, picks a domain in VariableDialog, and checks that a typed equation is solved within that
 * domain. The helpers read the activity field, so each test sets it before its first long press.
 */
package com.talvovia.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talvovia.LeavesDefaultSettings;
import com.talvovia.calculator.CalculatorUIActivity;
import com.talvovia.calculator.CalculatorUIActivityTest;
import com.talvovia.calculator.IdRes;
import com.talvovia.calculator.StringIds;
import com.talvovia.keypad.KeyMap;
import com.talvovia.keypad.KeypadView;
import com.talvovia.prefs.SettingsActivity;
import com.talvovia.view.MathLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HelpDialogFragmentTest extends LeavesDefaultSettings {
    private CalculatorUIActivity activity;

    /** Holds a key of the home page of the main screen's keypad until the long press fires. */
    private void longPress(int row, int col) {
        KeypadView keypad = (KeypadView) activity.findViewById(IdRes.calcKeyboard);
        KeyMap map = keypad.getKeypad();
        // Index 2 is used as the home page. The touch point is the centre of a cell: for example,
        // with a width of 500 and 5 columns, column 4 gives 500 × 4.5 / 5 = 450.
        float x = keypad.getWidth() * (col + 0.5f) / map.colCounts[2];
        float y = keypad.getHeight() * (row + 0.5f) / map.rowCounts[2];
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, with no UP, so the key is still held when the long-press timer
        // fires.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        keypad.onTouchEvent(down);
        // Moves the main looper past the long-press timeout, with a 50 ms margin, so the delayed
        // long-press callback runs.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 50, TimeUnit.MILLISECONDS);
        // Showing a dialog fragment is committed asynchronously; running pending transactions lets
        // findFragmentByTag find it at once.
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    /** The help's text lines and example rows, each example measured at its natural size. */
    private static void collect(View v, List<String> texts, List<MathLayout> examples) {
        // MathLayout is tested first, so an example is collected whole and never walked into as a
        // group, whatever class it extends.
        if (v instanceof MathLayout) {
            // A MeasureSpec of 0 is UNSPECIFIED with size 0, so the view measures at its natural
            // size; that width is what the checks below read.
            v.measure(0, 0);
            examples.add((MathLayout) v);
        } else if (v instanceof TextView) {
            texts.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts, examples);
            }
        }
    }

    private static String text(MathLayout ml) {
        return ml.getHorizontalLayout().getDisplayText();
    }

    @Test
    public void everyKeyShowsItsHelpWithItsExamplesDrawn() {
        activity = Robolectric.buildActivity(CalculatorUIActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        // row 1, column 4 of the home page is ÷
        longPress(1, 4);
        AlertDialog dialog = (AlertDialog) ((HelpDialogFragment) fm.findFragmentByTag("dialog")).getDialog();
        List<String> texts = new ArrayList<String>();
        List<MathLayout> examples = new ArrayList<MathLayout>();
        // android.R.id.custom is the frame that holds an AlertDialog's custom view.
        collect(dialog.findViewById(android.R.id.custom), texts, examples);
        assertEquals(activity.getString(StringIds.key_div), texts.get(0));
        // The first example is the input row and the second is its result: 10 divided by 2 gives
        // 5.
        assertEquals("@DIV`10`2`", text(examples.get(0)));
        assertEquals("5", text(examples.get(1)));
        assertTrue(examples.get(0).getMeasuredWidth() > 0);
        // OK is the only way out
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dismissal is posted to the main looper, so it must run before isShowing can turn
        // false.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());

        // every key of the keypad but delete (which repeats), and the toolbar buttons of both screens
        List<Integer> codes = new ArrayList<Integer>();
        KeyMap map = ((KeypadView) activity.findViewById(IdRes.calcKeyboard)).getKeypad();
        for (int p = 0; p < 4; p++) {
            for (int r = 0; r < map.rowCounts[p]; r++) {
                for (int c = 0; c < map.colCounts[p]; c++) {
                    // Masking clears the sign bit: a code of 0x800000f7 becomes 0xf7. Codes 0 and
                    // 65538 are skipped, and duplicates are kept, so such a key is checked more
                    // than once.
                    int code = map.pages[p][r][c].code & 0x7fffffff;
                    if (code != 0 && code != 65538) {
                        codes.add(code);
                    }
                }
            }
        }
        // Adds the seven codes from 65624 to 65630 inclusive.
        for (int code = 65624; code <= 65630; code++) {
            codes.add(code);
        }
        for (int code : codes) {
            HelpDialogFragment f = HelpDialogFragment.newInstance(code);
            f.show(fm, "dialog");
            fm.executePendingTransactions();
            texts.clear();
            examples.clear();
            // Each code gets a new fragment under the same tag; lists are cleared so the checks
            // cover only this dialog.
            collect(f.getDialog().findViewById(android.R.id.custom), texts, examples);
            assertTrue("key " + code, texts.size() > 0 && texts.get(0).length() > 0);
            for (MathLayout ml : examples) {
                assertTrue("key " + code, text(ml).length() > 0 && ml.getMeasuredWidth() > 0);
            }
            // Dismissing and running pending transactions before the next show keeps two dialogs
            // from sharing the "dialog" tag.
            f.dismiss();
            fm.executePendingTransactions();
        }

        // with text-box entry the examples are typed text
        SettingsActivity.setTextBoxEntry(activity, true);
        // The fragment is built after the setting changes, so it reads text-box entry when it is
        // created; 0xf7 gives the same 10 and 2 example as above, now typed as "10/2".
        HelpDialogFragment f = HelpDialogFragment.newInstance(0xf7);
        f.show(fm, "dialog");
        fm.executePendingTransactions();
        examples.clear();
        // The text lines are not cleared here, because only the examples are checked.
        collect(f.getDialog().findViewById(android.R.id.custom), texts, examples);
        assertEquals("10/2", text(examples.get(0)));
    }

    @Test
    public void variableKeyChoosesItsDomainAndTheSolveFollowsIt() throws Exception {
        activity = Robolectric.buildActivity(CalculatorUIActivity.class).setup().get();
        // row 1, column 0 of the home page is x
        longPress(1, 0);
        VariableDialog chooser = (VariableDialog) activity.getSupportFragmentManager().findFragmentByTag("variable_dialog");
        ListView list = ((AlertDialog) chooser.getDialog()).getListView();
        // Four domain choices are shown, with position 3 checked at start.
        assertEquals(4, list.getCount());
        assertEquals(3, list.getCheckedItemPosition());
        // real numbers
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        ShadowLooper.idleMainLooper();
        assertEquals(2, SettingsActivity.getVarDomain('x'));
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(activity).getString("var_x", ""));

        // x² = −4 has no real solution
        CalculatorUIActivityTest.type(activity, 'x', 65544, '=', 0x2212, '4', 65539);
        assertEquals("x@EXPON`2`=\u22124", CalculatorUIActivityTest.historyRow(activity, 0));
        assertEquals("\"No solution\"", CalculatorUIActivityTest.historyRow(activity, 1));
    }
}
