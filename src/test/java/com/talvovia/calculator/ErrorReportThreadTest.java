/*
 * Checks that a start following an unfinished graph solve posts an error report to the configured
 * URL. The receiver is a stub HTTP server, started as a separate java process from
 * stubs/ErrorReportReceiver.java, whose output goes to a log file. The test reads the receiver's
 * URL from that log, stores it as error_report_url, saves two equations and sets the solving flag,
 * then launches the calculator. The receiver process is destroyed in finally even when an
 * assertion fails.
 */
package com.talvovia.calculator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.talvovia.LeavesDefaultSettings;
import com.talvovia.graph.GraphIO;
import com.talvovia.prefs.SettingsActivity;
import com.talvovia.util.AppContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportThreadTest extends LeavesDefaultSettings {

    /** Waits up to 60 s for the receiver's output to hold the text, and returns the output. */
    private static String awaitOutput(File log, String text) throws Exception {
        String out = "";
        // Polls every 10 ms for at most 6000 rounds, which is 60 s. If the text never appears, the
        // last read is returned anyway, so the caller's assertion message shows what the receiver
        // wrote. An empty text matches at once, without any read.
        for (int i = 0; i < 6000 && !out.contains(text); i++) {
            Thread.sleep(10);
            out = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        }
        return out;
    }

    /** A start after a crash of the graph solver posts the version and the equations to the receiver. */
    @Test
    public void solverCrashIsReportedWithTheVersionAndTheEquations() throws Exception {
        File log = new File("target/error-report-receiver.txt");
        // redirectErrorStream puts stderr into the same log. Passing a .java file straight to the
        // java launcher runs it as a single-file source program.
        Process receiver = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/ErrorReportReceiver.java", "0").redirectErrorStream(true).redirectOutput(log).start();
        try {
            String out = awaitOutput(log, "/grapherror.php\n");
            String url = out.substring(out.indexOf("http://127.0.0.1:"), out.indexOf('\n'));
            Context app = RuntimeEnvironment.getApplication();
            AppContextHolder.context = app;
            // Storing the current data version means the launch begins from data already current;
            // the report is expected to carry version=56.
            SettingsActivity.setVersion(app, DataMigrator.getDataVersion());
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("error_report_url", url).commit();
            // Equations are saved at indices 0 and 2. The report numbers them eq1 and eq2, so the
            // empty index 1 is skipped.
            GraphIO.saveEquation("y=2x+1", 0, 1, false);
            GraphIO.saveEquation("y=3x", 2, 1, false);
            // Leaving this flag set before launch is what the next start takes as a solve that
            // never finished.
            SettingsActivity.setSolvingGraphEq(app, true);

            CalculatorUIActivityTest.launch();

            // In the receiver's log, "--" closes a posted body, so waiting for it ensures the
            // whole report has arrived.
            out = awaitOutput(log, "--");
            assertTrue(out, out.contains("POST /grapherror.php\nversion=56\neq1=y=2x+1\neq2=y=3x\n--"));
            assertFalse(SettingsActivity.isSolvingGraphEq(app));
        } finally {
            receiver.destroy();
        }
    }
}
