/*
 * Builds and shows a help dialog for a calculator key. showHelp records the key in a static field.
 * When called from CalculatorUIActivity it sends variable keys to a domain chooser; otherwise it
 * shows a fragment whose arguments carry the key. When that fragment creates its dialog,
 * createHelpDialog builds a scrolling vertical layout and fills it through one of two key
 * switches, addSpecialExample in text-box entry mode and addHelpEntry otherwise. Both switches
 * call small helpers that append text, images, formula views and spacing in call order. Several
 * entries read SettingsActivity values each time the dialog is built, so their text follows the
 * current trig unit, decimal mark and digit grouping.
 */
package com.talvovia.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.talvovia.builder.FormulaParser;
import com.talvovia.calculator.ArrayIds;
import com.talvovia.calculator.CalculatorUIActivity;
import com.talvovia.calculator.ColorIds;
import com.talvovia.calculator.DrawableIds;
import com.talvovia.calculator.StringIds;
import com.talvovia.util.AppContextHolder;
import com.talvovia.prefs.SettingsActivity;
import com.talvovia.view.MathLayout;
import com.talvovia.view.MathRow;

/**
 * The fragment's only per-instance state is the "key" argument. All layout building happens in
 * static helpers that receive the Context and the target LinearLayout as parameters, so none of
 * them read or write fragment fields.
 */
public class HelpDialogFragment extends DialogFragment {

    /**
     * Holds the last key passed to showHelp and is shared by every instance and activity in the
     * process. It starts at 0 and is not stored in the fragment's arguments, so after the process
     * is recreated it reads 0 even while a restored dialog shows some other key.
     */
    private static int currentHelpKey = 0;

    /**
     * Returns the key most recently passed to showHelp. This includes the variable keys that
     * opened VariableDialog instead of a help dialog. The value is not cleared when a dialog
     * closes.
     */
    public static int getCurrentHelpKey() {
        return currentHelpKey;
    }

    /**
     * Entry point for key help. The key is recorded first. Then, only when the activity is a
     * CalculatorUIActivity, the six variable keys go to VariableDialog and the method returns.
     * Every other key, and every key from any other activity, becomes a new HelpDialogFragment
     * shown under the tag "dialog". Each call adds a fresh fragment.
     */
    public static void showHelp(SherlockFragmentActivity activity, int key) {

        // DialogFragment.show() will take care of adding the fragment in a transaction.
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

        // Assigned before the variable check, so getCurrentHelpKey also reports variable keys that
        // never produce a help dialog.
        currentHelpKey = key;
        // The instanceof test limits the diversion to CalculatorUIActivity. From any other
        // SherlockFragmentActivity, 'a' to 'c' and 'x' to 'z' fall through to addHelpEntry and get
        // its plain text entries.
        if (activity instanceof CalculatorUIActivity) {
            // variable keys open the variable domain chooser instead of help
            switch (key) {
                case 'a':
                case 'b':
                case 'c':
                case 'x':
                case 'y':
                case 'z':
                    // The letter's current domain is read from SettingsActivity and passed along
                    // with the title and the ArrayIds.varDomains list. The char cast keeps the
                    // value unchanged because all six case keys are char constants below 128.
                    VariableDialog.show(activity, StringIds.variable_domain,
                            ArrayIds.varDomains, SettingsActivity
                                    .getVarDomain((char) key));
                    return;
            }
        }
        try {
            // show(ft, tag) commits the transaction. A commit after the activity has saved its
            // state throws IllegalStateException, and that is the case the catch below absorbs.
            HelpDialogFragment newFragment = newInstance(key);
            newFragment.show(ft, "dialog");
        } catch (IllegalStateException ise) {
            // the dialog is simply not shown if the transaction is refused
        }

    }

    /**
     * The key goes into the arguments Bundle rather than a constructor parameter. The framework
     * recreates fragments through the empty constructor and restores only their arguments, so the
     * key survives rotation and process recreation.
     */
    public static HelpDialogFragment newInstance(int key) {
        HelpDialogFragment f = new HelpDialogFragment();

        Bundle args = new Bundle();
        args.putInt("key", key);
        f.setArguments(args);

        return f;
    }

    /**
     * Reads the key back from the arguments. A fragment built with plain new has null arguments
     * and fails here. A Bundle without "key" yields 0, which matches no case in either switch, so
     * the dialog shows only its title and button.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int key = getArguments().getInt("key");
        return createHelpDialog(getActivity(), key);
    }


    /**
     * Assembles the dialog view: one ScrollView holding one vertical LinearLayout, which the key
     * switches fill. Long entries, such as the matrix decompositions, scroll instead of being cut
     * off. The AlertDialog is returned unshown, and DialogFragment displays it.
     */
    private static final Dialog createHelpDialog(Context c, int keyPressed) {
        float density = c.getResources().getDisplayMetrics().density;
        // Setup Dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(c);

        // Setup LinearLayout
        ScrollView sv = new ScrollView(c);
        sv.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout ll = new LinearLayout(c);
        ll.setOrientation(LinearLayout.VERTICAL);
        // On API 10 and older the layout gets an opaque white fill. addTextView and addTextPair
        // set black text under the same condition, so the two checks must change together to keep
        // the text readable.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            ll.setBackgroundColor(0xffffffff);
        }
        // Converts 10 dp to pixels, rounding to nearest. At density 1.5 this is (int)(15 + 0.5) =
        // 15 px, and at 2.625 it is (int)(26.25 + 0.5) = 26 px.
        int padding = (int) (10 * density + 0.5f);
        // ScrollView is a FrameLayout subclass, so its child takes FrameLayout.LayoutParams. The
        // 10 dp spacing is applied as margins around the LinearLayout, not as its padding.
        FrameLayout.LayoutParams llParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        llParams.leftMargin = padding;
        llParams.topMargin = padding;
        llParams.rightMargin = padding;
        llParams.bottomMargin = padding;
        ll.setLayoutParams(llParams);

        // Short-circuit order matters here. Outside text-box entry mode, addSpecialExample is
        // never called. In text-box mode it runs first. When it returns false for a key it lacks,
        // it has added nothing, and addHelpEntry fills the layout instead. So for any one key,
        // exactly one switch contributes views.
        if (!SettingsActivity.isTextBoxEntry() || !addSpecialExample(c, ll, keyPressed)) {
            addHelpEntry(c, ll, keyPressed);
        }

        // The filled LinearLayout becomes the ScrollView's single direct child, which is the only
        // child a ScrollView accepts.
        sv.addView(ll);

        // The title is the same key_help string for every key; only the body varies with the key.
        builder.setTitle(StringIds.key_help);
        builder.setView(sv);
        builder.setCancelable(false);
        builder.setPositiveButton(StringIds.ok, new DismissClickListener());
        return builder.create();
    }

    /**
     * Text-box entry variants. For the keys listed here, the example is written as typed text,
     * such as "10/2" or "sqrt(9)", rather than the markup addHelpEntry uses, and the method
     * returns true. Any other key reaches default and returns false without adding views, which
     * tells createHelpDialog to fall back. A key added here changes only text-box mode;
     * addHelpEntry keeps its own case.
     */
    private static final boolean addSpecialExample(Context c, LinearLayout ll, int keyPressed) {
        switch (keyPressed) {
            case '\u00f7':
                addKeyExampleWithResult(c, ll, StringIds.key_div, "10/2", "5", 3);
                break;
            case 65545:
                addKeyExampleWithResult(c, ll, StringIds.key_cubed, "2^3", "8", 3);
                break;
            case 65544:
                addKeyExampleWithResult(c, ll, StringIds.key_squared, "3^2", "9", 3);
                break;
            case '\u221a':
                addKeyExampleWithResult(c, ll, StringIds.key_sqrt, "sqrt(9)", "3", 3);
                break;
            case 65547:
                addKeyExampleWithResult(c, ll, StringIds.key_cube_root, "cbrt(8)", "2", 3);
                break;
            case 65546:
                // e squared is about 7.38906, written here as the literal 7.389; the same literal
                // appears in addHelpEntry's case for this key.
                addKeyExampleWithResult(c, ll, StringIds.key_e_pwr, "e^2", "7.389", 3);
                break;
            case '^':
                addKeyExampleWithResult(c, ll, StringIds.key_expon, "2^4", "16", 3);
                break;
            case 65548:
                addKeyExampleWithResult(c, ll, StringIds.key_x_root_basic_text, "\"root\"(4,16)", "2", 3);
                break;
            case 65542:
                // Steps form: a definition line shown on its own, then an example heading with
                // "log"(2,8) and the result 3, since 2 to the 3rd is 8.
                addKeyExampleSteps(
                        c, ll, StringIds.key_log2,
                        "2@EXPON`x`=8  \"<=>\"  @log`2`8)=x", "\"log\"(2,8)", "3");
                break;
            // For this key the text-box version uses a concrete base, 5 to the x equals 125, so x
            // is 3. addHelpEntry's case for 65543 instead keeps letters in the definition and uses
            // base 4 with 16.
            case 65543:
                addKeyExampleSteps(
                        c, ll, StringIds.key_logx_basic_text,
                        "5@EXPON`x`=125  \"<=>\"  @log`5`125)=x", "\"log\"(5,125)", "3");
                break;
            case 65590:
                // 29.3333333333 is the integral of 2x^2-2x+2 from 2 to 4. The antiderivative
                // 2x^3/3 - x^2 + 2x gives 104/3 at 4 and 16/3 at 2, and the difference is 88/3.
                addKeyExampleWithResult(c, ll, StringIds.key_definite_integral_basic_text, "int(2x^2-2x+2,x,2,4)", "29.3333333333", 3);
                break;
            case 65585:
                // Here the input uses the typed "matrix"(...) form while the result string uses
                // the markup form.
                addKeyExampleWithResult(
                        c, ll, StringIds.key_matrix_basic_text,
                        "\"matrix\"(2,3,1,2,3,4,5,6)", "@matrix`2`3`1`2`3`4`5`6`", 3);
                break;
            default:
                // not a special example, do nothing
                return false;
        }
        // Reached only by cases that added views; true tells createHelpDialog to skip
        // addHelpEntry.
        return true;
    }

    /**
     * Main key-to-content table, used outside text-box mode and as the text-box fallback. Each
     * case calls one or more add* composites, so the vertical order in the dialog follows the call
     * order within the case. There is no default branch: an unlisted key leaves the layout empty.
     * Every example input and result is a literal string that FormulaParser only renders; nothing
     * is evaluated. Changing an example therefore means recomputing its result by hand.
     */
    private static final void addHelpEntry(Context c, LinearLayout ll, int keyPressed) {
        switch (keyPressed) {
            case 65539:
                addKeyHelp(c, ll, StringIds.key_enter);
                break;
            case 65537:
                addKeyHelp(c, ll, StringIds.key_clr);
                break;

            // The ten digit keys each get a text-only entry from their own string resource.
            case '0':
                addKeyHelp(c, ll, StringIds.key_0);
                break;
            case '1':
                addKeyHelp(c, ll, StringIds.key_1);
                break;
            case '2':
                addKeyHelp(c, ll, StringIds.key_2);
                break;
            case '3':
                addKeyHelp(c, ll, StringIds.key_3);
                break;
            case '4':
                addKeyHelp(c, ll, StringIds.key_4);
                break;
            case '5':
                addKeyHelp(c, ll, StringIds.key_5);
                break;
            case '6':
                addKeyHelp(c, ll, StringIds.key_6);
                break;
            case '7':
                addKeyHelp(c, ll, StringIds.key_7);
                break;
            case '8':
                addKeyHelp(c, ll, StringIds.key_8);
                break;
            case '9':
                addKeyHelp(c, ll, StringIds.key_9);
                break;

            // Same worked values as the text-box variants: 2^4 = 16, 3^2 = 9, 2^3 = 8, square root
            // of 9 = 3, cube root of 8 = 2. When an example changes in one switch, keep the other
            // in step.
            case '^':
                addKeyExampleWithResult(c, ll, StringIds.key_expon, "2@EXPON`4`", "16", 3);
                break;
            case 65544:
                addKeyExampleWithResult(c, ll, StringIds.key_squared, "3@EXPON`2`", "9", 3);
                break;
            case 65545:
                addKeyExampleWithResult(c, ll, StringIds.key_cubed, "2@EXPON`3`", "8", 3);
                break;
            case '\u221a':
                addKeyExampleWithResult(c, ll, StringIds.key_sqrt, "@root``9`", "3", 3);
                break;
            case 65547:
                addKeyExampleWithResult(c, ll, StringIds.key_cube_root, "@root`3`8`", "2", 3);
                break;
            case 65548:
                addKeyExampleWithResult(c, ll, StringIds.key_x_root, "@root`4`16`", "2", 3);
                break;
            case 65546:
                addKeyExampleWithResult(c, ll, StringIds.key_e_pwr, "e@EXPON`2`", "7.389", 3);
                break;
            // Two entries stack under this key: the integer case 5! = 120, then a non-integer
            // operand, 4.3!, whose result 38.078 is given as a literal.
            case '!':
                addKeyExampleWithResult(c, ll, StringIds.key_factorial, "5!", "120", 3);
                addKeyExampleWithResult(c, ll, StringIds.key_factorial2, "4.3!", "38.078", 3);
                break;
            case '\'':
                // The derivative of 5x^2 - 3x + 2 is 10x - 3: 5x^2 gives 10x, -3x gives -3, and
                // the constant drops out.
                addKeyExampleWithResult(c, ll, StringIds.key_prime, "(5x@EXPON`2`-3x+2)'", "10x-3", 3);
                break;

            case '\u00f7':
                addKeyExampleWithResult(c, ll, StringIds.key_div, "@DIV`10`2`", "5", 3);
                break;
            case '\u00d7':
                addKeyExampleWithResult(c, ll, StringIds.key_mult, "3*2", "6", 3);
                break;
            case '+':
                addKeyExampleWithResult(c, ll, StringIds.key_add, "1+2", "3", 3);
                break;
            // Two entries share this key: 3-1 and 3+-1 both give 2, the second placing the key
            // after a plus sign.
            case '\u2212':
                addKeyExampleWithResult(c, ll, StringIds.key_sub1, "3-1", "2", 3);
                addKeyExampleWithResult(c, ll, StringIds.key_sub2, "3+-1", "2", 3);
                break;
            case '=':
                // Relation keys use addLabeledExampleWithResult, so each label string is joined
                // with the shared key_used_to_solve text. For 2x+3=11, subtracting 3 gives 2x = 8,
                // so x = 4. The inequality cases keep the same bound 4 with their own relation.
                addLabeledExampleWithResult(c, ll, StringIds.key_equal, StringIds.key_used_to_solve, "2x+3=11", "x=4", 3);
                break;
            case '<':
                addLabeledExampleWithResult(c, ll, StringIds.key_less, StringIds.key_used_to_solve, "2x+3<11", "x<4", 3);
                break;
            case '>':
                addLabeledExampleWithResult(c, ll, StringIds.key_greater, StringIds.key_used_to_solve, "2x+3>11", "x>4", 3);
                break;
            case '\u2264':
                addLabeledExampleWithResult(c, ll, StringIds.key_less_equal, StringIds.key_used_to_solve, "2x+3\u226411", "x\u22644", 3);
                break;
            case '\u2265':
                addLabeledExampleWithResult(c, ll, StringIds.key_greater_equal, StringIds.key_used_to_solve, "2x+3\u226511", "x\u22654", 3);
                break;
            case '|':
                addKeyExampleWithResult(c, ll, StringIds.key_abs_line, "|-3|", "3", 3);
                break;

            // Through showHelp, 'a', 'b' and 'c' here, like 'x', 'y' and 'z' further down, are
            // reached only when the activity is not a CalculatorUIActivity, because that activity
            // sends them to VariableDialog.
            case 'a':
                addKeyHelp(c, ll, StringIds.key_a);
                break;
            case 'b':
                addKeyHelp(c, ll, StringIds.key_b);
                break;
            case 'c':
                addKeyHelp(c, ll, StringIds.key_c);
                break;
            case 'd':
                // Same integral and result as the text-box entry for 65590: 88/3 from the
                // antiderivative evaluated at 4 and 2.
                addKeyExampleWithResult(c, ll, StringIds.key_d, "@intstart`2`4`2x@EXPON`2`-2x+2dx", "29.3333333333", 3);
                break;

            case '(':
            case ')':
                addKeyHelp(c, ll, StringIds.key_parenthesis);
                break;

            // Each direct trig case builds two strings. The first is a definition whose side names
            // come from string resources at build time, so they follow the device language. The
            // second is an example angle chosen by SettingsActivity.getTrigUnit(). The three
            // angles are one angle in three units. For example, 30 degrees equals 100/3 gradians
            // because 90 degrees is 100 gradians, so the shared result 1/2 holds whichever unit is
            // set.
            case 65550:
                String one = "@sin(\u03b8)=@DIV`\"";
                one += c.getResources().getString(StringIds.opposite);
                one += "\"`\"";
                one += c.getResources().getString(StringIds.hypotenuse);
                one += "\"`";
                String two;
                // The unit is read each time the dialog is built, so changing it in settings and
                // reopening help changes the example shown.
                switch (SettingsActivity.getTrigUnit()) {
                    case 1: // degrees
                        two = "@sin(30)";
                        break;
                    case 2: // gradians
                        two = "@sin(@DIV`100`3`)";
                        break;
                    default:
                        // RADIANS
                        two = "@sin(@DIV`p`6`)";
                        break;
                }
                addLabeledExampleSteps(c, ll, StringIds.key_sin,
                        DrawableIds.key_help_triangle, one, two, "@DIV`1`2`");
                break;
            // Same pattern with cosine: cos 60 degrees, which is 200/3 gradians, equals 1/2.
            case 65551:
                String one2 = "@cos(\u03b8)=@DIV`\"";
                one2 += c.getResources().getString(StringIds.adjacent);
                one2 += "\"`\"";
                one2 += c.getResources().getString(StringIds.hypotenuse);
                one2 += "\"`";
                String two2;
                switch (SettingsActivity.getTrigUnit()) {
                    case 1: // degrees
                        two2 = "@cos(60)";
                        break;
                    case 2: // gradians
                        two2 = "@cos(@DIV`200`3`)";
                        break;
                    default:
                        // RADIANS
                        two2 = "@cos(@DIV`p`3`)";
                        break;
                }
                addLabeledExampleSteps(c, ll, StringIds.key_cos,
                        DrawableIds.key_help_triangle, one2, two2, "@DIV`1`2`");
                break;
            // tan 45 degrees equals tan 50 gradians equals 1, matching the literal result "1".
            case 65552:
                String one3 = "@tan(\u03b8)=@DIV`\"";
                one3 += c.getResources().getString(StringIds.opposite);
                one3 += "\"`\"";
                one3 += c.getResources().getString(StringIds.adjacent);
                one3 += "\"`";
                String two3;
                switch (SettingsActivity.getTrigUnit()) {
                    case 1: // degrees
                        two3 = "@tan(45)";
                        break;
                    case 2: // gradians
                        two3 = "@tan(50)";
                        break;
                    default:
                        // RADIANS
                        two3 = "@tan(@DIV`p`4`)";
                        break;
                }
                addLabeledExampleSteps(c, ll, StringIds.key_tan,
                        DrawableIds.key_help_triangle, one3, two3, "1");
                break;
            // sec 60 degrees is 1 / cos 60 = 2; 200/3 gradians is the same 60 degrees, so the
            // result literal "2" covers each unit.
            case 65553:
                String one4 = "@sec(\u03b8)=@DIV`\"";
                one4 += c.getResources().getString(StringIds.hypotenuse);
                one4 += "\"`\"";
                one4 += c.getResources().getString(StringIds.adjacent);
                one4 += "\"`";
                String two4;
                switch (SettingsActivity.getTrigUnit()) {
                    case 1: // degrees
                        two4 = "@sec(60)";
                        break;
                    case 2: // gradians
                        two4 = "@sec(@DIV`200`3`)";
                        break;
                    default:
                        // RADIANS
                        two4 = "@sec(@DIV`p`3`)";
                        break;
                }
                addLabeledExampleSteps(c, ll, StringIds.key_sec,
                        DrawableIds.key_help_triangle, one4, two4, "2");
                break;
            // csc 30 degrees is 1 / sin 30 = 2; 100/3 gradians is that same 30 degrees.
            case 65554:
                String one5 = "@csc(\u03b8)=@DIV`\"";
                one5 += c.getResources().getString(StringIds.hypotenuse);
                one5 += "\"`\"";
                one5 += c.getResources().getString(StringIds.opposite);
                one5 += "\"`";
                String two5;
                switch (SettingsActivity.getTrigUnit()) {
                    case 1: // degrees
                        two5 = "@csc(30)";
                        break;
                    case 2: // gradians
                        two5 = "@csc(@DIV`100`3`)";
                        break;
                    default:
                        // RADIANS
                        two5 = "@csc(@DIV`p`6`)";
                        break;
                }
                addLabeledExampleSteps(c, ll, StringIds.key_csc,
                        DrawableIds.key_help_triangle, one5, two5, "2");
                break;
            // cot 45 degrees, or 50 gradians, is 1 / tan 45 = 1.
            case 65555:
                String one6 = "@cot(\u03b8)=@DIV`\"";
                one6 += c.getResources().getString(StringIds.adjacent);
                one6 += "\"`\"";
                one6 += c.getResources().getString(StringIds.opposite);
                one6 += "\"`";
                String two6;
                switch (SettingsActivity.getTrigUnit()) {
                    case 1: // degrees
                        two6 = "@cot(45)";
                        break;
                    case 2: // gradians
                        two6 = "@cot(50)";
                        break;
                    default:
                        // RADIANS
                        two6 = "@cot(@DIV`p`4`)";
                        break;
                }
                addLabeledExampleSteps(c, ll, StringIds.key_cot,
                        DrawableIds.key_help_triangle, one6, two6, "1");
                break;

            // Inverse cases swap which side depends on the setting. The example input is fixed,
            // here arcsin of 1/2, and the unit picks the result: 30, 100/3 or the radian form,
            // which are one angle in three units.
            case 65556:
                String one7 = "@arcsin(@DIV`\"";
                one7 += c.getResources().getString(StringIds.opposite);
                one7 += "\"`\"";
                one7 += c.getResources().getString(StringIds.hypotenuse);
                one7 += "\"`)=";
                one7 += "\u03b8";
                String two7;
                switch (SettingsActivity.getTrigUnit()) {
                    case 1: // degrees
                        two7 = "30";
                        break;
                    case 2: // gradians
                        two7 = "@DIV`100`3`";
                        break;
                    default:
                        // RADIANS
                        two7 = "@DIV`p`6`";
                        break;
                }
                addLabeledExampleSteps(c, ll, StringIds.key_asin, DrawableIds.key_help_triangle, one7, "@arcsin(@DIV`1`2`)", two7);
                break;
            case 65557:
                String one8 = "@arccos(@DIV`\"";
                one8 += c.getResources().getString(StringIds.adjacent);
                one8 += "\"`\"";
                one8 += c.getResources().getString(StringIds.hypotenuse);
                one8 += "\"`)=";
                one8 += "\u03b8";
                String two8;
                switch (SettingsActivity.getTrigUnit()) {
                    case 1: // degrees
                        two8 = "60";
                        break;
                    case 2: // gradians
                        two8 = "@DIV`200`3`";
                        break;
                    default:
                        // RADIANS
                        two8 = "@DIV`p`3`";
                        break;
                }
                addLabeledExampleSteps(c, ll, StringIds.key_acos, DrawableIds.key_help_triangle, one8, "@arccos(@DIV`1`2`)", two8);
                break;
            // arctan(1) is 45 degrees or 50 gradians, chosen by the same unit switch.
            case 65558:
                String one9 = "@arctan(@DIV`\"";
                one9 += c.getResources().getString(StringIds.opposite);
                one9 += "\"`\"";
                one9 += c.getResources().getString(StringIds.adjacent);
                one9 += "\"`)=";
                one9 += "\u03b8";
                String two9;
                switch (SettingsActivity.getTrigUnit()) {
                    case 1: // degrees
                        two9 = "45";
                        break;
                    case 2: // gradians
                        two9 = "50";
                        break;
                    default:
                        // RADIANS
                        two9 = "@DIV`p`4`";
                        break;
                }
                addLabeledExampleSteps(c, ll, StringIds.key_atan, DrawableIds.key_help_triangle, one9, "@arctan(1)", two9);
                break;
            // arcsec(2) is the angle whose cosine is 1/2: 60 degrees, 200/3 gradians, or the
            // radian form.
            case 65559:
                String one10 = "@arcsec(@DIV`\"";
                one10 += c.getResources().getString(StringIds.hypotenuse);
                one10 += "\"`\"";
                one10 += c.getResources().getString(StringIds.adjacent);
                one10 += "\"`)=";
                one10 += "\u03b8";
                String two10;
                switch (SettingsActivity.getTrigUnit()) {
                    case 1: // degrees
                        two10 = "60";
                        break;
                    case 2: // gradians
                        two10 = "@DIV`200`3`";
                        break;
                    default:
                        // RADIANS
                        two10 = "@DIV`p`3`";
                        break;
                }
                addLabeledExampleSteps(c, ll, StringIds.key_asec, DrawableIds.key_help_triangle, one10, "@arcsec(2)", two10);
                break;
            case 65560:
                String one11 = "@arccsc(@DIV`\"";
                one11 += c.getResources().getString(StringIds.hypotenuse);
                one11 += "\"`\"";
                one11 += c.getResources().getString(StringIds.opposite);
                one11 += "\"`)=";
                one11 += "\u03b8";
                String two11;
                switch (SettingsActivity.getTrigUnit()) {
                    case 1: // degrees
                        two11 = "30";
                        break;
                    case 2: // gradians
                        two11 = "@DIV`100`3`";
                        break;
                    default:
                        // RADIANS
                        two11 = "@DIV`p`6`";
                        break;
                }
                addLabeledExampleSteps(c, ll, StringIds.key_acsc, DrawableIds.key_help_triangle, one11, "@arccsc(2)", two11);
                break;
            case 65561:
                String one12 = "@arccot(@DIV`\"";
                one12 += c.getResources().getString(StringIds.adjacent);
                one12 += "\"`\"";
                one12 += c.getResources().getString(StringIds.opposite);
                one12 += "\"`)=";
                one12 += "\u03b8";
                String two12;
                switch (SettingsActivity.getTrigUnit()) {
                    case 1: // degrees
                        two12 = "45";
                        break;
                    case 2: // gradians
                        two12 = "50";
                        break;
                    default:
                        // RADIANS
                        two12 = "@DIV`p`4`";
                        break;
                }
                addLabeledExampleSteps(c, ll, StringIds.key_acot, DrawableIds.key_help_triangle, one12, "@arccot(1)", two12);
                break;

            // Hyperbolic functions and their inverses get text-only entries with no worked
            // example.
            case 65562:
                addKeyHelp(c, ll, StringIds.key_sinh);
                break;
            case 65563:
                addKeyHelp(c, ll, StringIds.key_cosh);
                break;
            case 65564:
                addKeyHelp(c, ll, StringIds.key_tanh);
                break;
            case 65565:
                addKeyHelp(c, ll, StringIds.key_asinh);
                break;
            case 65566:
                addKeyHelp(c, ll, StringIds.key_acosh);
                break;
            case 65567:
                addKeyHelp(c, ll, StringIds.key_atanh);
                break;

            // The two Greek-letter keys also get text-only help.
            case '\u03b8':
                addKeyHelp(c, ll, StringIds.key_theta);
                break;
            case '\u03c0':
                addKeyHelp(c, ll, StringIds.key_pi);
                break;

            // The four memory keys share key_mem1 and key_mem2, and only the slot name in the
            // input changes. The second example depends on the first: 2+3 stores 5, then 5+4 = 9.
            case 65595:
                addKeyExampleWithResult(c, ll, StringIds.key_mem1, "M1=2+3", "\"Successfully set memory.\"", 3);
                addKeyExampleWithResult(c, ll, StringIds.key_mem2, "M1+4", "9", 3);
                break;
            case 65596:
                addKeyExampleWithResult(c, ll, StringIds.key_mem1, "M2=2+3", "\"Successfully set memory.\"", 3);
                addKeyExampleWithResult(c, ll, StringIds.key_mem2, "M2+4", "9", 3);
                break;
            case 65597:
                addKeyExampleWithResult(c, ll, StringIds.key_mem1, "M3=2+3", "\"Successfully set memory.\"", 3);
                addKeyExampleWithResult(c, ll, StringIds.key_mem2, "M3+4", "9", 3);
                break;
            case 65598:
                addKeyExampleWithResult(c, ll, StringIds.key_mem1, "M4=2+3", "\"Successfully set memory.\"", 3);
                addKeyExampleWithResult(c, ll, StringIds.key_mem2, "M4+4", "9", 3);
                break;

            // The three user-function keys differ only in the function letter. f(x)=2x+3 is
            // defined first, then f(2) = 2*2+3 = 7.
            case 65592:
                addKeyExampleWithResult(c, ll, StringIds.key_user_func1, "f(x)=2x+3", "\"Successfully set function.\"", 3);
                addKeyExampleWithResult(c, ll, StringIds.key_user_func2, "f(2)", "7", 3);
                break;
            case 65593:
                addKeyExampleWithResult(c, ll, StringIds.key_user_func1, "g(x)=2x+3", "\"Successfully set function.\"", 3);
                addKeyExampleWithResult(c, ll, StringIds.key_user_func2, "g(2)", "7", 3);
                break;
            case 65594:
                addKeyExampleWithResult(c, ll, StringIds.key_user_func1, "h(x)=2x+3", "\"Successfully set function.\"", 3);
                addKeyExampleWithResult(c, ll, StringIds.key_user_func2, "h(2)", "7", 3);
                break;

            // Digit grouping is tested before the decimal mark, so a grouping value of 2 selects
            // grouping help even when getDecimalMark() returns 1. Separator help applies only when
            // neither test matches.
            case ',': {
                // the comma acts as digit grouping mark, decimal mark or argument separator depending on settings
                int helpId = SettingsActivity.getDigitGrouping() == 2 ? StringIds.digit_grouping_help
                        : SettingsActivity.getDecimalMark() == 1 ? StringIds.decimal_mark_help
                        : StringIds.func_arg_seperator_help;
                addLabeledKeyHelp(c, ll, StringIds.key_comma, helpId);
                break;
            }
            // A grouping value of 3 selects grouping help. Any other value shows decimal-mark help
            // whatever getDecimalMark() returns.
            case '.': {
                int helpId = SettingsActivity.getDigitGrouping() == 3 ? StringIds.digit_grouping_help
                        : StringIds.decimal_mark_help;
                addLabeledKeyHelp(c, ll, StringIds.key_dot, helpId);
                break;
            }
            // 10 squared is 100, so log of 100 is 2. The ln case uses e squared, about 7.389, so
            // it also lands on 2.
            case 65540:
                addKeyExampleSteps(
                        c, ll, StringIds.key_log,
                        "10@EXPON`x`=100  \"<=>\"  @log``100)=x", "@log``100)", "2");
                break;
            case 65541:
                addKeyExampleSteps(
                        c, ll, StringIds.key_ln,
                        "e@EXPON`x`=7.389  \"<=>\"  @ln(7.389)=x", "@ln(7.389)", "2");
                break;
            case 65542:
                addKeyExampleSteps(
                        c, ll, StringIds.key_log2,
                        "2@EXPON`x`=8  \"<=>\"  @log`2`8)=x", "@log`2`8)", "3");
                break;
            // The definition here keeps letters x and y. The example picks base 4, where 4 squared
            // is 16, giving 2.
            case 65543:
                addKeyExampleSteps(
                        c, ll, StringIds.key_logx,
                        "x@EXPON`y`=16  \"<=>\"  @log`x`16)=y", "@log`4`16)", "2");
                break;
            case 'e':
                addKeyHelp(c, ll, StringIds.key_e);
                break;
            // Scientific notation comes first, 1.2 × 10^-3 = 0.0012, followed by key_digit_e text
            // in the same style as the key_digit_* entries for 'A' to 'F' below.
            case 'E':
                addKeyExampleWithResult(c, ll, StringIds.key_E, "1.2E-3", "0.0012", 3);
                addKeyHelp(c, ll, StringIds.key_digit_e);
                break;
            case 'A':
                addKeyHelp(c, ll, StringIds.key_digit_a);
                break;
            case 'B':
                addKeyHelp(c, ll, StringIds.key_digit_b);
                break;
            case 'C':
                addKeyHelp(c, ll, StringIds.key_digit_c);
                break;
            case 'D':
                addKeyHelp(c, ll, StringIds.key_digit_d);
                break;
            case 'F':
                addKeyHelp(c, ll, StringIds.key_digit_f);
                break;
            case 'x':
                addKeyHelp(c, ll, StringIds.key_x);
                break;
            case 'y':
                addKeyHelp(c, ll, StringIds.key_y);
                break;
            case 'z':
                addKeyHelp(c, ll, StringIds.key_z);
                break;
            case 'r':
                addKeyHelp(c, ll, StringIds.key_r);
                break;
            case 't':
                addKeyHelp(c, ll, StringIds.key_t);
                break;

            // The definition line comes first, then (3i)^2 = 9·i^2 = -9.
            case 'i':
                addKeyExampleSteps(
                        c, ll, StringIds.key_i,
                        "i=@root``-1`", "(3i)@EXPON`2`", "-9");
                break;
            // Either bracket of a pair opens the same help. It pairs the ceiling example, 2.4 up
            // to 3, with a round example using a mixed bracket pair, 2.4 to 2. The floor case
            // below mirrors this with 2.6, giving 2 and 3.
            case '\u2308':
            case '\u2309':
                addKeyExampleWithResult(c, ll, StringIds.key_ceiling, "\u23082.4\u2309", "3", 3);
                addKeyExampleWithResult(c, ll, StringIds.key_round, "\u230a2.4\u2309", "2", 3);
                break;
            case '\u230a':
            case '\u230b':
                addKeyExampleWithResult(c, ll, StringIds.key_floor, "\u230a2.6\u230b", "2", 3);
                addKeyExampleWithResult(c, ll, StringIds.key_round, "\u230a2.6\u2309", "3", 3);
                break;
            case 65570:
                // Truncation moves toward zero, so -4.78 gives -4, where flooring would give -5.
                addKeyExampleWithResult(c, ll, StringIds.key_trunc, "@trunc(-4.78)", "-4", 3);
                break;
            case 65571:
                // Two-argument and three-argument forms: gcd(12,8) = 4 and gcd(24,36,18) = 6.
                // Below, lcm(6,4) = 12 and lcm(6,4,5) = 60.
                addKeyExampleWithResult(c, ll, StringIds.key_gcd1, "@gcd(12,8)", "4", 3);
                addKeyExampleWithResult(c, ll, StringIds.key_gcd2, "@gcd(24,36,18)", "6", 3);
                break;
            case 65572:
                addKeyExampleWithResult(c, ll, StringIds.key_lcm1, "@lcm(6,4)", "12", 3);
                addKeyExampleWithResult(c, ll, StringIds.key_lcm2, "@lcm(6,4,5)", "60", 3);
                break;
            case 65573:
                // arg(1+2i) is atan2(2, 1), about 1.1071487 radians. It is given as a literal
                // whatever the trig unit setting is.
                addKeyExampleWithResult(c, ll, StringIds.key_arg, "@arg(1+2i)", "1.1071487", 3);
                break;
            case 65574:
                addKeyExampleWithResult(c, ll, StringIds.key_conj, "@conj(1+2i)", "1-2i", 3);
                break;
            case 65575:
                addKeyExampleWithResult(c, ll, StringIds.key_re, "@Re(1+2i)", "1", 3);
                break;
            case 65576:
                addKeyExampleWithResult(c, ll, StringIds.key_im, "@Im(1+2i)", "2", 3);
                break;
            case 65577:
                // nPr(5,3) = 5!/2! = 120/2 = 60; below, nCr(5,3) divides that by 3! = 6, giving
                // 10.
                addKeyExampleSteps(c, ll, StringIds.key_npr, "@nPr(n,r)=@DIV`n!`(n-r)!`", "@nPr(5,3)", "60");
                break;
            case 65578:
                addKeyExampleSteps(c, ll, StringIds.key_ncr, "@nCr(n,r)=@DIV`n!`r!(n-r)!`", "@nCr(5,3)", "10");
                break;

            case 65568:
                // The single-equation form solves 2x+3=11 for x = 4. The system x+y=3, x-y=1 adds
                // to 2x = 4, so x = 2 and y = 1.
                addKeyExampleWithResult(c, ll, StringIds.key_solve1, "@solve(2x+3=11,x)", "x=4", 3);
                addKeyExampleWithResult(c, ll, StringIds.key_solve2, "@solve(x+y=3,x-y=1,x,y)", "{x=2,y=1}", 3);
                break;
            case 65591:
                // Differentiating with respect to x: 5x^2 gives 10x, -3xy gives -3y, and 2y^2
                // drops out.
                addKeyExampleWithResult(c, ll, StringIds.key_diff, "@diff(5x@EXPON`2`-3xy+2y@EXPON`2`,x)", "10x-3y", 3);
                break;
            case 65590:
                addKeyExampleWithResult(c, ll, StringIds.key_definite_integral, "@intstart`2`4`2x@EXPON`2`-2x+2dx", "29.3333333333", 3);
                break;
            // Matrix entries from here on are literal markup for both input and output.
            // Decomposition results list several @matrix factors in one string, so editing one
            // example means recomputing every factor by hand.
            case 65589:
                addKeyExampleWithResult(c, ll, StringIds.key_norm, "@norm(@matrix`3`1`1`2`3`)", "@root``14`", 3);
                break;
            case '\u00b7':
                addKeyExampleWithResult(c, ll, StringIds.key_dot_prod, "@matrix`3`1`1`2`3`\"dotprod\"@matrix`3`1`4`5`6`", "32", 3);
                break;
            case 65588:
                addKeyExampleWithResult(c, ll, StringIds.key_tr, "@tr(@matrix`3`3`1`2`3`4`5`6`7`8`9`)", "15", 3);
                break;
            case 65587:
                addKeyExampleWithResult(c, ll, StringIds.key_det, "@DETFUNC(@matrix`3`3`-3`6`9`5`-6`7`-2`-10`4`)", "-900", 3);
                break;
            case 65586:
                addKeyExampleWithResult(c, ll, StringIds.key_adj, "@adj(@matrix`2`2`3`4`7`5`)", "@matrix`2`2`5`-4`-7`3`", 3);
                break;
            // The two LU entries use different function spellings, @lu and @LU. The first result
            // holds two matrices and the second holds three.
            case 65608:
                addKeyExampleWithResult(
                        c, ll, StringIds.key_lu1,
                        "@lu(@matrix`3`3`2`1`-1`-3`-1`2`-2`1`2`)",
                        "@matrix`3`3`1`0`0`@DIV`-3`2``1`0`-1`4`1`@matrix`3`3`2`1`-1`0`@DIV`1`2``@DIV`1`2``0`0`-1`",
                        3);
                addKeyExampleWithResult(
                        c, ll, StringIds.key_lu2,
                        "@LU(@matrix`3`3`0`2`3`4`5`6`7`8`9`)",
                        "(@matrix`3`3`0`1`0`1`0`0`0`0`1`@matrix`3`3`1`0`0`0`1`0`@DIV`7`4``@DIV`-3`8``1`@matrix`3`3`4`5`6`0`2`3`0`0`@DIV`-3`8``",
                        3);
                break;
            case 65606:
                addKeyExampleWithResult(
                        c, ll, StringIds.key_ref,
                        "@ref(@matrix`3`4`2`1`-1`8`-3`-1`2`-11`-2`1`2`-3`)",
                        "@matrix`3`4`2`1`-1`8`0`@DIV`1`2``@DIV`1`2``1`0`0`-1`1`", 3);
                break;
            case 65607:
                addKeyExampleWithResult(
                        c, ll, StringIds.key_rref,
                        "@rref(@matrix`3`4`2`1`-1`8`-3`-1`2`-11`-2`1`2`-3`)",
                        "@matrix`3`4`1`0`0`2`0`1`0`3`0`0`1`-1`", 3);
                break;
            case 65609:
                addKeyExampleWithResult(
                        c, ll, StringIds.key_qr,
                        "@qr(@matrix`3`3`12`-51`4`6`167`-68`-4`24`-41`)",
                        "@matrix`3`3`@DIV`6`7``@DIV`-69`175``@DIV`-58`175``@DIV`3`7``@DIV`158`175``@DIV`6`175``@DIV`-2`7``@DIV`6`35``@DIV`-33`35``@matrix`3`3`14`21`-14`0`175`-70`0`0`35`",
                        3);
                break;
            case 65610:
                addKeyExampleWithResult(c, ll, StringIds.key_cof, "@cof(@matrix`3`3`1`2`3`4`5`6`7`8`9`)", "@matrix`3`3`-3`6`-3`6`-12`6`-3`6`-3`", 3);
                break;
            case 65611:
                addKeyExampleWithResult(c, ll, StringIds.key_eigval, "@eigval(@matrix`2`2`1`3`3`1`)", "{4,-2}", 3);
                break;
            case 65612:
                addKeyExampleWithResult(c, ll, StringIds.key_eigvec, "@eigvec(@matrix`2`2`1`3`3`1`)", "{@matrix`2`1`0.7071`0.7071`,@matrix`2`1`-0.7071`0.7071`}", 3);
                break;
            case 65614:
                addKeyExampleWithResult(c, ll, StringIds.key_transpose, "@matrix`3`2`1`2`3`4`5`6`@transpose``", "@matrix`2`3`1`3`5`2`4`6`", 3);
                break;
            case 65615:
                // Built by hand rather than through a composite. After the syntax line, the
                // example section and a second pair are appended with no spacer between them, so
                // the two pairs sit directly one below the other.
                addTextView(c, ll, StringIds.key_taylor);
                addSpacer(c, ll);
                addMathExpression(c, ll, "\"taylor(expr,x,x0,n)\"");
                addSpacer(c, ll);
                addExampleSection(c, ll, "@taylor(@sin(x),x,0,6)", "x-(@DIV`1`6`)x@EXPON`3`+(@DIV`1`120`)x@EXPON`5`");
                addExampleResultPair(c, ll, "@taylor(e@EXPON`x`)", "1+x+(@DIV`1`2`)x@EXPON`2`+(@DIV`1`6`)x@EXPON`3`", 3);
                break;

            case 65585:
                addKeyHelp(c, ll, StringIds.key_matrix);
                break;
            case 65583:
                addKeyHelp(c, ll, StringIds.key_undo);
                break;
            case 65584:
                addKeyHelp(c, ll, StringIds.key_redo);
                break;
            case 65613:
                addKeyHelp(c, ll, StringIds.key_more);
                break;
            case 65582:
                addKeyHelp(c, ll, StringIds.key_ans);
                // Both pairs share one centered, equal-width block. The second uses the first's
                // result: 6 + 4 = 10.
                addExampleResultPairs(c, ll, "2+4", "6", "\"Ans\"+4", "10");
                addSpacer(c, ll);
                break;
            case '%':
                // 30-20% gives 24: 20% is taken of 30, which is 6, before subtracting. Reading it
                // as 30 - 0.2 would give 29.8.
                addKeyExampleWithResult(c, ll, StringIds.key_percent, "30-20%", "24", 3);
                break;

            case 65549:
                addKeyExampleWithResult(c, ll, StringIds.key_mod, "10\"mod\"4", "2", 3);
                // 10 mod 4 = 2; 5.4 mod 2.1 = 5.4 - 2×2.1 = 1.2, showing non-integer operands.
                addKeyExampleWithResult(c, ll, StringIds.key_modf, "5.4\"mod\"2.1", "1.2", 3);
                break;
            case 65599:
                // Bitwise worked values: 6 and 5 is 110 & 101 = 100 = 4; 6 or 1 is 111 = 7; 6 xor
                // 5 is 011 = 3.
                addKeyExampleWithResult(c, ll, StringIds.key_and, "6\"and\"5", "4", 3);
                break;
            case 65600:
                addKeyExampleWithResult(c, ll, StringIds.key_or, "6\"or\"1", "7", 3);
                break;
            case 65601:
                addKeyExampleWithResult(c, ll, StringIds.key_xor, "6\"xor\"5", "3", 3);
                break;
            case 65602:
                // F5B9 is the 16-bit complement of 0A46. This case passes 4 instead of 3, like the
                // non-decimal base examples.
                addKeyExampleWithResult(c, ll, StringIds.key_not, "\"not\"A46", "F5B9", 4);
                break;

            case 65603:
                addKeyHelp(c, ll, StringIds.key_cut);
                break;
            case 65604:
                addKeyHelp(c, ll, StringIds.key_copy);
                break;
            case 65605:
                addKeyHelp(c, ll, StringIds.key_paste);
                break;


            // Semicolon and colon both reuse the function argument separator help, each with its
            // own label.
            case ';':
                addLabeledKeyHelp(c, ll, StringIds.key_semicolon, StringIds.func_arg_seperator_help);
                break;
            case ':':
                addLabeledKeyHelp(c, ll, StringIds.key_colon, StringIds.func_arg_seperator_help);
                break;

            // toolbar buttons
            case 65624:
                // Each toolbar entry pairs opposite actions: the second example's input is the
                // first example's result, here combining a+b/c into (ac+b)/c and splitting it
                // back.
                addKeyExampleWithResult(c, ll, StringIds.toolbar_help_together, "a+@DIV`b`c`", "@DIV`ac+b`c`", 3);
                addKeyExampleWithResult(c, ll, StringIds.toolbar_help_apart, "@DIV`ac+b`c`", "a+@DIV`b`c`", 3);
                break;
            case 65625:
                addKeyExampleWithResult(c, ll, StringIds.toolbar_help_simplify, "a(b+c)", "ab+ac", 3);
                addKeyExampleWithResult(c, ll, StringIds.toolbar_help_factor, "ab+ac", "a(b+c)", 3);
                break;
            case 65626:
                // 2/6 reduces to 1/3, and 0.33333333333 converts back to 1/3. The decimal example
                // picks the comma or point label from getDecimalMark(), while its strings stay the
                // same.
                addKeyExampleWithResult(c, ll, StringIds.toolbar_help_integer1, "@DIV`2`6`", "@DIV`1`3`", 3);
                addKeyExampleWithResult(c, ll, StringIds.toolbar_help_integer2, "0.33333333333", "@DIV`1`3`", 3);
                if (SettingsActivity.getDecimalMark() == 1) {
                    addKeyExampleWithResult(c, ll, StringIds.toolbar_help_decimal_comma, "@DIV`2`6`", "0.33333333333", 3);
                } else {
                    addKeyExampleWithResult(c, ll, StringIds.toolbar_help_decimal_point, "@DIV`2`6`", "0.33333333333", 3);
                }
                break;
            case 65627:
                addKeyHelp(c, ll, StringIds.toolbar_help_trig);
                // cos of a half turn is -1 in each unit: 180 degrees, 200 gradians, and the radian
                // form.
                addKeyExampleWithResult(c, ll, StringIds.toolbar_help_trig_rad, "@cos(p)", "-1", 3);
                addKeyExampleWithResult(c, ll, StringIds.toolbar_help_trig_deg, "@cos(180)", "-1", 3);
                addKeyExampleWithResult(c, ll, StringIds.toolbar_help_trig_grad, "@cos(200)", "-1", 3);
                break;
            case 65628:
                addKeyHelp(c, ll, StringIds.toolbar_help_base);
                // In decimal: 10010+10110 is 18+22 = 40 = 101000 in binary. 5470+342 is 2872+226 =
                // 3098 = 6032 in base 8. D4B2+F924 is 54450+63780 = 118230 = 1CDD6 in hex. The
                // non-decimal examples pass 4 where the decimal one passes 3.
                addKeyExampleWithResult(c, ll, StringIds.toolbar_help_base_2, "10010+10110", "101000", 4);
                addKeyExampleWithResult(c, ll, StringIds.toolbar_help_base_8, "5470+342", "6032", 4);
                addKeyExampleWithResult(c, ll, StringIds.toolbar_help_base_10, "2794+4804", "7598", 3);
                addKeyExampleWithResult(c, ll, StringIds.toolbar_help_base_16, "D4B2+F924", "1CDD6", 4);
                break;
            case 65629:
                // The label depends on AppContextHolder.isFullVersion(), which is evaluated each
                // time the dialog is built.
                addKeyHelp(c, ll,
                        AppContextHolder.isFullVersion() ? StringIds.toolbar_help_graph_mode_paid
                                : StringIds.toolbar_help_graph_mode_free);
                break;
            case 65630:
                addKeyHelp(c, ll, StringIds.toolbar_help_regression_type);
                // Regression models use addKeyExample, which shows a label and a formula with no
                // result box.
                addKeyExample(c, ll, StringIds.Linear_label, "y=a+bx");
                addKeyExample(c, ll, StringIds.Logarithmic_label, "y=b\u00d7ln(x)+a");
                addKeyExample(c, ll, StringIds.Exponential_label, "y=Ae@EXPON`Bx`");
                addKeyExample(c, ll, StringIds.Power_label, "y=Ax@EXPON`B`");
                addKeyExample(c, ll, StringIds.Quadratic_label, "y=ax@EXPON`2`+bx+c");
                addKeyExample(c, ll, StringIds.Cubic_label, "y=ax@EXPON`3`+bx@EXPON`2`+cx+d");
                break;
        }
    }

    /**
     * Smallest entry: one text line with spacing below. Every composite from here through
     * addLabeledExampleSteps ends with addSpacer, so consecutive entries from one case stay
     * visually separated.
     */
    private static final void addKeyHelp(Context c, LinearLayout ll,
                                         int resId) {
        addTextView(c, ll, resId);
        addSpacer(c, ll);
    }

    /**
     * Joins label and body, two string resources, into one TextView through addTextPair, followed
     * by spacing.
     */
    private static final void addLabeledKeyHelp(Context c, LinearLayout ll,
                                                int resId1, int resId2) {
        addTextPair(c, ll, resId1, resId2);
        addSpacer(c, ll);
    }

    /**
     * Label plus a formula with no result box; used only for the regression model list.
     */
    private static final void addKeyExample(Context c, LinearLayout ll,
                                            int resId, String math) {
        addTextView(c, ll, resId);
        addSpacer(c, ll);
        addMathExpression(c, ll, math);
        addSpacer(c, ll);
    }

    /**
     * sigdigits is forwarded unchanged to FormulaParser.buildFormula for both the problem and the
     * result.
     */
    private static final void addKeyExampleWithResult(Context c,
                                                      LinearLayout ll, int resId, String math, String result,
                                                      int sigdigits) {
        addTextView(c, ll, resId);
        addSpacer(c, ll);
        addExampleResultPair(c, ll, math, result, sigdigits);
        addSpacer(c, ll);
    }

    /**
     * Same as addKeyExampleWithResult, but the heading is two resources joined with a space.
     */
    private static final void addLabeledExampleWithResult(Context c,
                                                          LinearLayout ll, int resId1, int resId2, String math, String result,
                                                          int sigdigits) {
        addTextPair(c, ll, resId1, resId2);
        addSpacer(c, ll);
        addExampleResultPair(c, ll, math, result, sigdigits);
        addSpacer(c, ll);
    }

    /**
     * Label, a definition formula, then an example heading with one problem and result. The
     * sigdigits value is fixed at 3 inside addExampleSection.
     */
    private static final void addKeyExampleSteps(Context c, LinearLayout ll,
                                                 int resId, String math, String step1, String step2) {
        addTextView(c, ll, resId);
        addSpacer(c, ll);
        addMathExpression(c, ll, math);
        addSpacer(c, ll);
        addExampleSection(c, ll, step1, step2);
        addSpacer(c, ll);
    }

    /**
     * Adds a picture between the label and the definition. Every trig case passes
     * DrawableIds.key_help_triangle as resId2.
     */
    private static final void addLabeledExampleSteps(Context c,
                                                     LinearLayout ll, int resId1, int resId2, String math,
                                                     String step1, String step2) {
        addTextView(c, ll, resId1);
        addSpacer(c, ll);
        addImageView(c, ll, resId2);
        addSpacer(c, ll);
        addMathExpression(c, ll, math);
        addSpacer(c, ll);
        addExampleSection(c, ll, step1, step2);
        addSpacer(c, ll);
    }

    // Basic Widgets

    private static final void addTextView(Context c, LinearLayout ll, int resId) {
        // Builds one wrap-content TextView from a string resource with the typeface from
        // AppContextHolder. The LinearLayout.LayoutParams set here are what addSpacer later casts
        // and changes.
        TextView textView;
        textView = new TextView(c);
        // Pairs with the white layout fill set in createHelpDialog on the same API levels.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            textView.setTextColor(0xff000000);
        }
        textView.setText(resId);
        textView.setTypeface(AppContextHolder.typeface);
        textView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.addView(textView);
    }

    private static final void addTextPair(Context c, LinearLayout ll, int resId1,
                                          int resId2) {
        TextView textView;
        textView = new TextView(c);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            textView.setTextColor(0xff000000);
        }

        // Both strings are resolved now and joined with one space, so the TextView holds a fixed
        // String rather than a resource id.
        textView.setText((c.getString(resId1)) + " " + (c.getString(resId2)));
        textView.setTypeface(AppContextHolder.typeface);
        textView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.addView(textView);
    }

    /**
     * Renders one markup string as a centered, read-only MathLayout with the problem background.
     * Unlike addExampleResultPair, it always passes 3 to buildFormula and does no width matching.
     */
    private static final void addMathExpression(Context c, LinearLayout ll,
                                                String math) {
        float density = c.getResources().getDisplayMetrics().density;
        // 20 dp in pixels, rounded; at density 2 this gives 40 px text and 20 px side padding.
        int exampleTextSize = (int) (20 * density + 0.5f);
        int exampleTextPadding = exampleTextSize / 2;
        final MathRow f = FormulaParser
                .buildFormula(c, math, 3, false);
        MathLayout ml = new MathLayout(c, f);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        dlp.gravity = Gravity.CENTER_HORIZONTAL;
        ml.setLayoutParams(dlp);
        f.setTextSize(exampleTextSize);
        ml.setBackgroundColor(c.getResources().getColor(
                ColorIds.problem_bg));
        ml.setPadding(exampleTextPadding, 0, exampleTextPadding,
                0);
        ml.disableEditing();
        ml.disableSelectOnTouch();

        ll.addView(ml);
    }

    /**
     * Heading plus one problem/result pair with sigdigits fixed at 3. No spacer is added after the
     * pair, so callers either add one or let the next view sit directly below.
     */
    private static final void addExampleSection(Context c, LinearLayout ll,
                                                String math, String result) {
        addTextView(c, ll, StringIds.key_example);
        addSpacer(c, ll);
        addExampleResultPair(c, ll, math, result, 3);
    }

    /**
     * Stacks a problem box over a result box in a centered vertical wrapper and makes both equally
     * wide. Each box is measured before being attached, giving its natural width. The larger width
     * becomes the minimum width of both: for example, 180 px and 120 px give 180 px for each, so
     * the two backgrounds line up.
     */
    private static final void addExampleResultPair(Context c,
                                                    LinearLayout ll, String math, String result, int sigdigits) {
        float density = c.getResources().getDisplayMetrics().density;
        int exampleTextSize = (int) (20 * density + 0.5f);
        int exampleTextPadding = exampleTextSize / 2;
        // Size 0 with UNSPECIFIED places no parent limit on the view, so it reports its full
        // content width.
        int unspecifiedSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        LinearLayout localLL = new LinearLayout(c);
        localLL.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        dlp.gravity = Gravity.CENTER_HORIZONTAL;
        localLL.setLayoutParams(dlp);
        int maxW = 0;
        final MathRow f = FormulaParser
                .buildFormula(c, math, sigdigits, false);
        MathLayout ml = new MathLayout(c, f);
        LinearLayout.LayoutParams dlp2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ml.setLayoutParams(dlp2);
        // Text size and padding are set before measure() so that the measured width includes them.
        f.setTextSize(exampleTextSize);
        ml.setBackgroundColor(c.getResources().getColor(
                ColorIds.problem_bg));
        ml.setPadding(exampleTextPadding, 0, exampleTextPadding,
                0);
        ml.disableEditing();
        ml.disableSelectOnTouch();
        ml.measure(unspecifiedSpec, unspecifiedSpec);
        maxW = ml.getMeasuredWidth();
        localLL.addView(ml);

        final MathRow r = FormulaParser.buildFormula(c, result,
                sigdigits, false);
        MathLayout resultML = new MathLayout(c, r);
        LinearLayout.LayoutParams dlp3 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        resultML.setLayoutParams(dlp3);
        r.setTextSize(exampleTextSize);
        // The result box differs from the problem box only in using ColorIds.result_bg.
        resultML.setBackgroundColor(c.getResources().getColor(
                ColorIds.result_bg));
        resultML.setPadding(exampleTextPadding, 0,
                exampleTextPadding, 0);
        resultML.disableEditing();
        resultML.disableSelectOnTouch();
        resultML.measure(unspecifiedSpec, unspecifiedSpec);
        if (resultML.getMeasuredWidth() > maxW) {
            maxW = resultML.getMeasuredWidth();
        }
        localLL.addView(resultML);

        // Applied only after both measurements, because the wider box is not known until then.
        ml.setMinimumWidth(maxW);
        resultML.setMinimumWidth(maxW);

        // Only the wrapper is added to ll, so a following addSpacer sets the wrapper's bottom
        // margin, not the result box's.
        ll.addView(localLL);
    }

    /**
     * Like addExampleResultPair, but for two pairs in one block: four boxes with alternating
     * problem and result backgrounds, all using 3 for buildFormula. Only the 65582 entry calls it.
     */
    private static final void addExampleResultPairs(Context c,
                                                    LinearLayout ll, String math1, String result1, String math2,
                                                    String result2) {
        float density = c.getResources().getDisplayMetrics().density;
        int exampleTextSize = (int) (20 * density + 0.5f);
        int exampleTextPadding = exampleTextSize / 2;
        int unspecifiedSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        LinearLayout localLL = new LinearLayout(c);
        localLL.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        dlp.gravity = Gravity.CENTER_HORIZONTAL;
        localLL.setLayoutParams(dlp);

        // Tracks the widest of the four measured boxes as each one is built.
        int maxW = 0;

        final MathRow f1 = FormulaParser.buildFormula(c, math1, 3,
                false);
        MathLayout ml1 = new MathLayout(c, f1);
        LinearLayout.LayoutParams dlp2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ml1.setLayoutParams(dlp2);
        f1.setTextSize(exampleTextSize);
        ml1.setBackgroundColor(c.getResources().getColor(
                ColorIds.problem_bg));
        ml1.setPadding(exampleTextPadding, 0, exampleTextPadding,
                0);
        ml1.disableEditing();
        ml1.disableSelectOnTouch();
        ml1.measure(unspecifiedSpec, unspecifiedSpec);
        maxW = ml1.getMeasuredWidth();
        localLL.addView(ml1);

        final MathRow r1 = FormulaParser.buildFormula(c, result1,
                3, false);
        MathLayout resultML1 = new MathLayout(c, r1);
        LinearLayout.LayoutParams dlp3 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        resultML1.setLayoutParams(dlp3);
        r1.setTextSize(exampleTextSize);
        resultML1.setBackgroundColor(c.getResources().getColor(
                ColorIds.result_bg));
        resultML1.setPadding(exampleTextPadding, 0,
                exampleTextPadding, 0);
        resultML1.disableEditing();
        resultML1.disableSelectOnTouch();
        resultML1.measure(unspecifiedSpec, unspecifiedSpec);
        if (resultML1.getMeasuredWidth() > maxW) {
            maxW = resultML1.getMeasuredWidth();
        }
        localLL.addView(resultML1);

        final MathRow f2 = FormulaParser.buildFormula(c, math2, 3,
                false);
        MathLayout ml2 = new MathLayout(c, f2);
        LinearLayout.LayoutParams dlp4 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ml2.setLayoutParams(dlp4);
        f2.setTextSize(exampleTextSize);
        ml2.setBackgroundColor(c.getResources().getColor(
                ColorIds.problem_bg));
        ml2.setPadding(exampleTextPadding, 0, exampleTextPadding,
                0);
        ml2.disableEditing();
        ml2.disableSelectOnTouch();
        ml2.measure(unspecifiedSpec, unspecifiedSpec);
        if (ml2.getMeasuredWidth() > maxW) {
            maxW = ml2.getMeasuredWidth();
        }
        localLL.addView(ml2);

        final MathRow r2 = FormulaParser.buildFormula(c, result2,
                3, false);
        MathLayout resultML2 = new MathLayout(c, r2);
        LinearLayout.LayoutParams dlp5 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        resultML2.setLayoutParams(dlp5);
        r2.setTextSize(exampleTextSize);
        resultML2.setBackgroundColor(c.getResources().getColor(
                ColorIds.result_bg));
        resultML2.setPadding(exampleTextPadding, 0,
                exampleTextPadding, 0);
        resultML2.disableEditing();
        resultML2.disableSelectOnTouch();
        resultML2.measure(unspecifiedSpec, unspecifiedSpec);
        if (resultML2.getMeasuredWidth() > maxW) {
            maxW = resultML2.getMeasuredWidth();
        }
        localLL.addView(resultML2);

        // All four boxes get the common width, so the second pair lines up with the first.
        ml1.setMinimumWidth(maxW);
        resultML1.setMinimumWidth(maxW);
        ml2.setMinimumWidth(maxW);
        resultML2.setMinimumWidth(maxW);

        ll.addView(localLL);
    }

    /**
     * Adds a drawable at its own size, centered horizontally, with LinearLayout.LayoutParams so
     * addSpacer can adjust it.
     */
    private static void addImageView(Context c, LinearLayout ll, int resId) {
        ImageView im = new ImageView(c);
        im.setImageResource(resId);
        LinearLayout.LayoutParams imParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        imParams.gravity = Gravity.CENTER_HORIZONTAL;
        im.setLayoutParams(imParams);
        ll.addView(im);
    }

    // adds space below the last view added to the layout
    private static final void addSpacer(Context c, LinearLayout ll) {
        // 15 dp in pixels, rounded; at density 2 this is (int)(30 + 0.5) = 30 px.
        int height = (int) (15 * c.getResources()
                .getDisplayMetrics().density + 0.5f);
        // Acts on whichever child is last, so it must run right after the view it separates. On an
        // empty layout it does nothing, and two calls in a row just set the same margin again.
        int viewCount = ll.getChildCount();
        if (viewCount >= 1) {
            // The cast assumes every child of ll carries LinearLayout.LayoutParams, which each
            // helper in this class sets before adding its view.
            LinearLayout.LayoutParams lastParams = (LinearLayout.LayoutParams) ll
                    .getChildAt(viewCount - 1).getLayoutParams();
            lastParams.bottomMargin = height;
        }
    }


}
