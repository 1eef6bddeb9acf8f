package com.talvovia.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import com.talvovia.calculator.workspace.WorkspaceIO;
import com.talvovia.calculator.workspace.WorkspaceManageActivity;
import com.talvovia.keypad.KeyCell;
import com.talvovia.view.MathLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalculatorUIActivityTest {

    /** Starts the launcher activity of the manifest, as the device's launcher does. */
    static CalculatorUIActivity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, found.size());
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        return (CalculatorUIActivity) Robolectric.buildActivity(launcher, main).setup().get();
    }

    /** Presses the keys, then waits for a calculation that Enter started. */
    static void type(CalculatorUIActivity activity, int... codes) throws InterruptedException {
        for (int code : codes) {
            activity.onKeySelected(new KeyCell(code, 0));
        }
        for (int i = 0; i < 600 && activity.evalTask != null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    private static String historyRow(CalculatorUIActivity activity, int index) {
        return ((MathLayout) activity.problemLayout.getChildAt(index)).getHorizontalLayout().getDisplayText();
    }

    /** The start command: the launcher opens this screen, and a picture of it goes to target/. */
    @Test
    public void launcherStartsTheCalculatorAndDrawsIt() throws Exception {
        CalculatorUIActivity activity = launch();
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File out = new File("target/calculator.png");
        FileOutputStream stream = new FileOutputStream(out);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        assertTrue(out.length() > 0);
        assertTrue(activity.currentLayout.isEditable());
    }

    @Test
    public void sumOfFractionsGoesToTheHistoryAndTheWorkspace() throws Exception {
        CalculatorUIActivity activity = launch();
        activity.intOnlyClick(null); // exact results
        type(activity, '1', 0xf7, '2');
        // out of the denominator with the arrow key
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        type(activity, '+', '1', 0xf7, '3', 65539);
        assertEquals("@DIV`5`6`", historyRow(activity, 1));
        WorkspaceIO workspace = WorkspaceManageActivity.getCurrentWorkspace(activity);
        assertEquals("@DIV`5`6`", workspace.loadProblem(workspace.getCurrentSize() - 1, false, null).description);
    }

    @Test
    public void ansHoldsTheLastAnswer() throws Exception {
        CalculatorUIActivity activity = launch();
        type(activity, '7', '+', '5', 65539);
        type(activity, 65582, 0xd7, '2', 65539);
        assertEquals("24", historyRow(activity, 3));
    }

    @Test
    public void parseErrorKeepsTheInput() throws Exception {
        CalculatorUIActivity activity = launch();
        type(activity, '2', '+', 0xd7, '3', 65539);
        assertEquals(0, activity.problemLayout.indexOfChild(activity.currentLayout));
        assertEquals("2+\u00d73", activity.currentLayout.getHorizontalLayout().getDisplayText());
    }
}
