/*
 * Shows a dialog for choosing the decimal mark, the digit grouping separator and the function
 * argument separator as three radio groups, with read-only previews of a sample number and a
 * sample function call. Opening it checks the buttons that match the modes read from
 * SettingsActivity, and only then registers this object on the groups. From then on each change is
 * stored at once through SettingsActivity setters and rebuilds the affected preview. A change may
 * also check a button in another group, so that a change made here never leaves the comma as both
 * the decimal or grouping mark and the argument separator.
 */
package com.talvovia.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talvovia.builder.FormulaParser;
import com.talvovia.calculator.IdRes;
import com.talvovia.calculator.LayoutRes;
import com.talvovia.calculator.StringIds;
import com.talvovia.view.MathLayout;
import com.talvovia.view.MathRow;

public class NumberFormatDialog implements Preference.OnPreferenceClickListener, RadioGroup.OnCheckedChangeListener {

    private static String sampleNumber = "1234567.89",
                          sampleFunction = "f(1,2,3)";

    Activity activity;
    private MathLayout numberLayout, functionLayout;
    private RadioGroup decimalMarkGroup, digitGroupGroup, funcArgGroup;
    private RadioButton decimalPointButton, decimalCommaButton, digitGroupNoneButton, digitGroupSpaceButton, digitGroupPointButton,
                        funcArgCommaButton, funcArgSemicolonButton, funcArgColonButton;
    /**
     * Modes as read when the dialog opens; onCheckedChanged stores new values through
     * SettingsActivity and doesn't update these fields.
     */
    int decimalMarkMode, digitGroupMode, funcArgMode;

    public NumberFormatDialog( Activity activity ) {
        this.activity = activity;
    }

    /**
     * Consumes only clicks on the "number_format" preference; any other key returns false.
     */
    @Override
    public boolean onPreferenceClick( Preference preference ) {
        if ( preference.getKey().equals( "number_format" ) ) {
            showDialog();
            return true;
        }

        return false;
    }

    private void showDialog() {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate( LayoutRes.number_format, null );

        numberLayout = (MathLayout) layout.findViewById( IdRes.number );
        numberLayout.disableEditing();
        numberLayout.disableSelectOnTouch();
        renderSample( numberLayout, sampleNumber );

        functionLayout = (MathLayout) layout.findViewById( IdRes.function );
        functionLayout.disableEditing();
        functionLayout.disableSelectOnTouch();
        renderSample( functionLayout, sampleFunction );

        decimalMarkGroup = (RadioGroup) layout.findViewById( IdRes.decimal_mark_radio );
        decimalPointButton = (RadioButton) layout.findViewById( IdRes.decimal_mark_point );
        decimalCommaButton = (RadioButton) layout.findViewById( IdRes.decimal_mark_comma );

        digitGroupGroup = (RadioGroup) layout.findViewById( IdRes.digit_group_radio );
        digitGroupNoneButton = (RadioButton) layout.findViewById( IdRes.digit_group_none );
        digitGroupSpaceButton = (RadioButton) layout.findViewById( IdRes.digit_group_space );
        digitGroupPointButton = (RadioButton) layout.findViewById( IdRes.digit_group_point );

        funcArgGroup = (RadioGroup) layout.findViewById( IdRes.func_arg_radio );
        funcArgCommaButton = (RadioButton) layout.findViewById( IdRes.func_arg_comma );
        funcArgSemicolonButton = (RadioButton) layout.findViewById( IdRes.func_arg_semicolon );
        funcArgColonButton = (RadioButton) layout.findViewById( IdRes.func_arg_colon );

        decimalMarkMode = SettingsActivity.getDecimalMark();
        digitGroupMode = SettingsActivity.getDigitGrouping();
        funcArgMode = SettingsActivity.getFuncArgSeparator();

        // The third grouping button shows the mark opposite the decimal mark: comma beside a
        // decimal point (0), point beside a decimal comma.
        if ( decimalMarkMode == 0 ) {
            decimalPointButton.setChecked( true );
            digitGroupPointButton.setText( StringIds.comma );
        } else {
            decimalCommaButton.setChecked( true );
            digitGroupPointButton.setText( StringIds.point );
        }

        // Any grouping value other than 0 or 1 checks the third button; 2 and 3 differ only in
        // which mark that button stands for.
        switch ( digitGroupMode ) {
            case 0:
                digitGroupNoneButton.setChecked( true );
                break;

            case 1:
                digitGroupSpaceButton.setChecked( true );
                break;

            default:
                digitGroupPointButton.setChecked( true );
                break;
        }

        // Argument separator 0 is comma, 2 is colon and any other value is semicolon.
        switch ( funcArgMode ) {
            case 0:
                funcArgCommaButton.setChecked( true );
                break;

            case 2:
                funcArgColonButton.setChecked( true );
                break;

            default:
                funcArgSemicolonButton.setChecked( true );
                break;
        }

        // Registering after the initial setChecked calls keeps the restored state from being
        // written back or cascading into other groups.
        decimalMarkGroup.setOnCheckedChangeListener( this );
        digitGroupGroup.setOnCheckedChangeListener( this );
        funcArgGroup.setOnCheckedChangeListener( this );

        new AlertDialog.Builder( activity )
                       .setTitle( StringIds.Number_Format )
                       .setView( layout )
                       .setPositiveButton( StringIds.ok, new NumberFormatConfirmListener( this ) )
                       .setNegativeButton( StringIds.cancel, new NumberFormatCancelListener( this ) )
                       .create()
                       .show();
    }

    /**
     * setChecked on another group's button fires this method again for that group, so one change
     * can cascade. For example, choosing the comma separator while a decimal comma and the third
     * grouping button are checked stores separator 0, then grouping 1 via the space button, then
     * decimal mark 0 via the point button, rerendering each preview.
     */
    @Override
    public void onCheckedChanged( RadioGroup group, int checkedId ) {
        if ( group == decimalMarkGroup ) {
            if ( checkedId == IdRes.decimal_mark_point ) {
                SettingsActivity.setDecimalMark( activity, 0 );
                digitGroupPointButton.setText( StringIds.comma );

                // Beside a decimal point the third button means comma grouping, stored as 2, so a
                // comma argument separator moves to semicolon.
                if ( digitGroupPointButton.isChecked() ) {
                    SettingsActivity.setDigitGrouping( activity, 2 );
                    if ( funcArgCommaButton.isChecked() ) {
                        funcArgSemicolonButton.setChecked( true );
                    }
                }
            } else {
                SettingsActivity.setDecimalMark( activity, 1 );
                digitGroupPointButton.setText( StringIds.point );

                // Beside a decimal comma the third button means point grouping, stored as 3.
                if ( digitGroupPointButton.isChecked() ) {
                    SettingsActivity.setDigitGrouping( activity, 3 );
                }

                // The comma is now the decimal mark, so a comma separator always moves to
                // semicolon, whatever the grouping.
                if ( funcArgCommaButton.isChecked() ) {
                    funcArgSemicolonButton.setChecked( true );
                }
            }

            renderSample( numberLayout, sampleNumber );
        } else if ( group == digitGroupGroup ) {
            if ( checkedId == IdRes.digit_group_none ) {
                SettingsActivity.setDigitGrouping( activity, 0 );
            } else if ( checkedId == IdRes.digit_group_space ) {
                SettingsActivity.setDigitGrouping( activity, 1 );
            } else if ( checkedId == IdRes.digit_group_point ) {
                // The stored decimal mark picks 2 or 3 for the third button, matching the decimal
                // mark branch above.
                if ( SettingsActivity.getDecimalMark() == 0 ) {
                    SettingsActivity.setDigitGrouping( activity, 2 );
                    if ( funcArgCommaButton.isChecked() ) {
                        funcArgSemicolonButton.setChecked( true );
                    }
                } else {
                    SettingsActivity.setDigitGrouping( activity, 3 );
                }
            }

            renderSample( numberLayout, sampleNumber );
        } else {
            if ( checkedId == IdRes.func_arg_comma ) {
                SettingsActivity.setFuncArgSeparator( activity, 0 );
                // Taking the comma as separator frees it elsewhere: the third grouping button,
                // whatever mark it shows, falls back to space, and a decimal comma falls back to a
                // point, each stored through its own branch.
                if ( digitGroupPointButton.isChecked() ) {
                    digitGroupSpaceButton.setChecked( true );
                }

                if ( decimalCommaButton.isChecked() ) {
                    decimalPointButton.setChecked( true );
                }
            } else if ( checkedId == IdRes.func_arg_semicolon ) {
                SettingsActivity.setFuncArgSeparator( activity, 1 );
            } else {
                SettingsActivity.setFuncArgSeparator( activity, 2 );
            }

            renderSample( functionLayout, sampleFunction );
        }
    }

    /**
     * Installing the parsed row as the layout's root makes the layout remeasure and redraw.
     */
    private void renderSample( MathLayout layout, String sample ) {
        MathRow row = FormulaParser.buildFormula( activity, sample, 3, false );
        // 25 dp in pixels, rounded: density 2.0 gives 25*2 + 0.5 = 50.5, truncated to 50; density
        // 1.5 gives 38.
        row.setTextSize( (int) ( 25f * activity.getResources().getDisplayMetrics().density + 0.5f ) );
        layout.setHorizontalLayout( row );
    }

}
