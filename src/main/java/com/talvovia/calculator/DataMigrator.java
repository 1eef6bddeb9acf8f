package com.talvovia.calculator;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import com.talvovia.builder.LegacyFormulaParser;
import com.talvovia.calculator.workspace.WorkspaceIO;
import com.talvovia.graph.GraphIO;
import com.talvovia.graph.bounds.GraphBoundsPrefs;
import com.talvovia.prefs.LegacyPrefs;
import com.talvovia.prefs.SettingsActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * <p>
 *   Responsible for migrating data/files to future versions
 * </p>
 */
public class DataMigrator {

    /** The default expression for the first equation ID */
    private static final String DEFAULT_EXPRESSION = "y=2x+1";
    /**
     *
     * @return The latest data version
     */
    public static int getDataVersion() {
        // Bump this value whenever a new migration step is added below, and guard that step with
        // the old value.
        return 56;
    }
    /**
     * <p>
     * Uprades the data banks of a previous version of the application to now use the new format
     * </p>
     *
     * @param sourceActivity
     *        The activity from which this method is called
     */
    public static void upgradeData(CalculatorUIActivity sourceActivity) {
        // Load the current data version
        final int oldVersion = SettingsActivity.getVersion(sourceActivity);
        // Return if the data is already up to date
        if (oldVersion == getDataVersion())
            return;
        // Check for data in the legacy preference file
        int migrationVersion;
        // A negative stored version means no version was recorded, so the legacy preferences are
        // checked. A still negative result means there is no prior data at all.
        if (oldVersion < 0) {
            migrationVersion = LegacyPrefs.getLegacyVersion(sourceActivity);
            if (migrationVersion >= 0) {
                LegacyPrefs.importLegacyPreferences(sourceActivity);
                SettingsActivity.applyPreferences(sourceActivity);
            }
        } else
            migrationVersion = oldVersion;
        // Clear out the solution files if they are using the old system of
        // saving solutions
        if (migrationVersion >= 0 && migrationVersion <= 10)
            resetSolutions(sourceActivity);
        // Fresh install: this writes the default equation and a default scale. None of the upgrade
        // steps below run for negative versions.
        if (migrationVersion < 0) {
            // Write the default equations
            GraphIO.saveEquation(DEFAULT_EXPRESSION, 0, 1, false);
            final DisplayMetrics metrics = sourceActivity.getResources().getDisplayMetrics();
            final float dpWidth = (metrics.widthPixels < metrics.heightPixels) ? metrics.widthPixels
                    : metrics.heightPixels;
            // The shorter screen side is converted to dp and multiplied by 0.08. A 720px side at
            // density 2 is 360dp, which gives 28.8.
            final float defaultScale = dpWidth / metrics.density * 0.08f;
            SettingsActivity.saveFontSize(sourceActivity, defaultScale);
        } else if (migrationVersion < 19) {
            // Migrate the graph equations in the old files
            final int funcCount = sourceActivity.getResources().getInteger(CalcResources.eq_count);
            final String[] oldFuncStrings = new String[funcCount];
            boolean isAllBlank = true;
            // Read all the function strings
            if (migrationVersion > 10) {
                for (int i = 0; i < funcCount; i++) {
                    oldFuncStrings[i] = GraphIO.loadEquation(i, 1, false);
                    if (!oldFuncStrings[i].equals("")) {
                        isAllBlank = false;
                    }
                }
            }
            // Erase the equation strings
            GraphIO.clearEquations();
            // Write the functions back
            if (isAllBlank) {
                GraphIO.saveEquation(DEFAULT_EXPRESSION, 0, 1, false);
            } else {
                for (int i = 0; i < funcCount; i++) {
                    if (!oldFuncStrings[i].equals("")) {
                        // Old equations gain a "y=" prefix, and slot i moves to index i * 2.
                        GraphIO.saveEquation("y=" + oldFuncStrings[i], i * 2, 1, false);
                    }
                }
            }
        }
        // Mark the tutorials as shown for existing data
        if (migrationVersion < 21 && migrationVersion >= 0) {
            // Existing users are assumed to know the app, so all three tutorials are marked
            // complete.
            TutorialView.incrementTutorialCount(sourceActivity, 0x10000000);
            TutorialView.incrementTutorialCount(sourceActivity, 0x20000000);
            TutorialView.incrementTutorialCount(sourceActivity, 0x40000000);
        }
        // Updating step-by-step solution files
        if (migrationVersion >= 0 && migrationVersion < 29)
            compactSolutionFiles(sourceActivity);
        // Updating the workspace
        if (migrationVersion >= 0 && migrationVersion < 37)
            WorkspaceIO.migrateLegacy(sourceActivity);
        // Updating 2D graph default settings
        if (migrationVersion >= 0 && migrationVersion < 41)
            GraphBoundsPrefs.restoreGraphBounds(sourceActivity);
        // Migrating expressions, if necessary
        if (migrationVersion >= 0 && migrationVersion < 45)
            migrateExpressions(sourceActivity);
        // Migrating settings
        if (migrationVersion >= 0 && migrationVersion < 56)
            SettingsActivity.migrateSettings(sourceActivity);
        // Update the data version
        if (migrationVersion != getDataVersion())
            SettingsActivity.setVersion(sourceActivity, getDataVersion());
    }

    /**
     * <p>
     * Removes any old solution files by using the old solution system of
     * storing navigation pages
     * </p>
     *
     * @param sourceActivity
     *        The activity from which this method is called
     */
    private static void resetSolutions(CalculatorUIActivity sourceActivity) {
        // Deleting the solution files
        for (int i = 0; sourceActivity.deleteFile("Solution" + i); i++)
            ;
        // Removing the persisted expression
        final SharedPreferences preferences = sourceActivity.getPreferences(Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putString("currentExpression", "");
        prefsEditor.commit();
    }

    /**
     * <p>
     * Migrates all saved expressions to the new format
     * </p>
     *
     * @param context
     *        The activity from which this method is called
     */
    private static void migrateExpressions(CalculatorUIActivity context) {
        // Migrating the current expression, if necessary
        if (!SettingsActivity.isTextBoxEntry()) {
            final SharedPreferences preferences = context
                    .getPreferences(Context.MODE_PRIVATE);
            final SharedPreferences.Editor prefsEditor = preferences.edit();
            final String oldExpressionString = preferences.getString(
                    "currentExpression", "");
            final String newExpressionString = LegacyFormulaParser.parse(context,
                    oldExpressionString, 3, false).getDisplayText();
            prefsEditor.putString("currentExpression",
                    newExpressionString);
            prefsEditor.commit();
        }
        // Migrating function equations
        final int funcCount = context.getResources().getInteger(
                CalcResources.eq_count);
        for (int i = 0; i < funcCount * 2; i++) {
            // Updating function expressions
            final String oldFunctionExpressionString = GraphIO.loadEquation(i,
                    1, false);
            final String oldFunctionGraphSettingsExpressionString = GraphIO.loadEquation(i,
                    4, false);
            final String oldDerivativeSettingsExpressionString = GraphIO
                    .loadEquation(i, 2, false);
            final String oldTangentSettingsExpressionString = GraphIO
                    .loadEquation(i, 3, false);
            // Parsing the old expressions
            final String newFunctionExpressionString = LegacyFormulaParser.parse(
                    context, oldFunctionExpressionString, 3, false).getDisplayText();
            final String newFunctionGraphSettingsExpressionString = LegacyFormulaParser
                    .parse(context, oldFunctionGraphSettingsExpressionString, 3,
                            false).getDisplayText();
            final String newDerivativeSettingsExpressionString = LegacyFormulaParser
                    .parse(context, oldDerivativeSettingsExpressionString, 3,
                            false).getDisplayText();
            final String newTangentSettingsExpressionString = LegacyFormulaParser
                    .parse(context, oldTangentSettingsExpressionString, 3, false)
                    .getDisplayText();
            // Saving the new equations
            GraphIO.saveEquation(newFunctionExpressionString, i,
                    1, false);
            GraphIO.saveEquation(newFunctionGraphSettingsExpressionString, i,
                    4, false);
            GraphIO.saveEquation(newDerivativeSettingsExpressionString, i,
                    2, false);
            GraphIO.saveEquation(newTangentSettingsExpressionString, i,
                    3, false);
        }
    }
    /**
     * <p>
     * Rewrites old step-by-step solution files into a compacted binary format
     * holding the first and last steps and, in the full version, all steps
     * </p>
     *
     * @param context
     *        The context in which the files are being migrated
     */
    private static void compactSolutionFiles(CalculatorUIActivity context)
    {
        // Enabling full history if the full version is being used
        final boolean fullVersion = context.getResources().getBoolean(BoolRes.paid);
        // The paid flag decides below whether every step is kept or only the first and last.
        CalcEngIface.setPaid(fullVersion);
        // Writing or overwriting every stream
        for(int streamID = 0; true; streamID++)
        {
            // Reading the portion of the solution that will be needed
            final ArrayList<String> allSteps = new ArrayList<String>();
            FileInputStream fileInput = null;
            DataInputStream dataInput = null;
            try
            {
                fileInput  = context.openFileInput("Solution" + streamID);
                dataInput = new DataInputStream(fileInput);

                // This ends only by an exception. The end of the file throws EOFException, an
                // IOException, which moves on to rewriting.
                while(true)
                {
                    final int currentStepLength = dataInput.readInt();
                    final byte[] stepBuff = new byte[currentStepLength];
                    dataInput.readFully(stepBuff);
                    allSteps.add(new String(stepBuff));
                }
            }
            catch(FileNotFoundException fnfe)
            {
                // Return if no more solution streams are found
                break;
            }
            catch(IOException ioe)
            {
                // Write the solution to a new compacted file format
                FileOutputStream streamOutput = null;
                DataOutputStream dataOutput = null;
                try
                {
                    // An empty or unreadable first step leaves the file untouched.
                    if(allSteps.size() > 0)
                    {
                        // The input is closed before the same file name is reopened for writing.
                        dataInput.close();
                        streamOutput = context.openFileOutput("Solution" + streamID, Context.MODE_PRIVATE);
                        dataOutput = new DataOutputStream(streamOutput);
                        // Writing the first and last steps
                        final byte[] firstStep = allSteps.get(0).getBytes();
                        final byte[] lastStep  = allSteps.get(allSteps.size() - 1).getBytes();
                        dataOutput.writeInt(firstStep.length);
                        dataOutput.write(firstStep);
                        dataOutput.writeInt(lastStep.length);
                        dataOutput.write(lastStep);
                        // Writing all the full steps
                        if(fullVersion)
                            for(int i = 0; i < allSteps.size(); i++)
                            {
                                final byte[] steppityStep = allSteps.get(i).getBytes();
                                dataOutput.writeInt(steppityStep.length);
                                dataOutput.write(steppityStep);
                            }
                        dataOutput.close();
                    }
                    else
                        dataInput.close();
                }
                catch(FileNotFoundException fnfe2)
                {
                    // Continue with the next solution stream
                }
                catch(IOException ioe2)
                {
                    // Stop if there's an I/O error
                    break;
                }
            }
        }

    }
}
