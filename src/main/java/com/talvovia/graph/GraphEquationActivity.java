/*
 * Runs the screen where the user types equations to graph, one row per equation, plus a regression
 * mode whose rows hold data points and whose top row shows a fitted result. Keys from the
 * on-screen keypad or a hardware keyboard reach onKeySelected, which edits the row holding the
 * cursor and records an undo snapshot in the static HistoryEntry stacks; in regression mode it
 * also restarts a 1.5-second delayed regression. The integer keypadFlags gathers mode, selection
 * and undo/redo bits, and changes to it are followed by rebuildKeypad so the keypad matches them.
 * Equations are saved through GraphIO on mode switches, entry-mode changes and pauses, and
 * refreshEquations reloads them for the new mode. The cursor row and offset go to a private
 * preferences file in onPause and are read back on the first onResume, and regression points can
 * be exported to or imported from CSV files.
 */
package com.talvovia.graph;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.talvovia.builder.FormulaParser;
import com.talvovia.calculator.ArrayIds;
import com.talvovia.calculator.BaseCalculatorActivity;
import com.talvovia.calculator.BoolRes;
import com.talvovia.calculator.CalcEngIface;
import com.talvovia.calculator.CalculatorUIActivity;
import com.talvovia.calculator.DrawableIds;
import com.talvovia.calculator.FinishListener;
import com.talvovia.calculator.IdRes;
import com.talvovia.calculator.LayoutRes;
import com.talvovia.calculator.MenuRes;
import com.talvovia.calculator.ProblemLayout;
import com.talvovia.calculator.ScrollHelper;
import com.talvovia.calculator.StringIds;
import com.talvovia.calculator.TutorialView;
import com.talvovia.calculator.TwoDScrollView;
import com.talvovia.calculator.ViewLayoutChangeListener;
import com.talvovia.dialog.AlertDialogs;
import com.talvovia.dialog.ChoiceListener;
import com.talvovia.dialog.ConfirmDialog;
import com.talvovia.dialog.ConfirmListener;
import com.talvovia.dialog.HelpDialogFragment;
import com.talvovia.dialog.VariableDialog;
import com.talvovia.filechooser.ArchiveUtils;
import com.talvovia.filechooser.FileActivityHost;
import com.talvovia.keypad.KeyCell;
import com.talvovia.keypad.KeyMap;
import com.talvovia.keypad.KeySelectActivity;
import com.talvovia.keypad.KeySelectCallback;
import com.talvovia.keypad.KeyboardManageActivity;
import com.talvovia.keypad.KeypadView;
import com.talvovia.library.LibraryManageActivity;
import com.talvovia.prefs.SettingsActivity;
import com.talvovia.util.ActivityTracker;
import com.talvovia.util.AppContextHolder;
import com.talvovia.util.BannerController;
import com.talvovia.util.DeviceInfo;
import com.talvovia.util.ParseResult;
import com.talvovia.view.CompositeView;
import com.talvovia.view.MathLayout;
import com.talvovia.view.MathRow;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Implements the listener interfaces itself, so the keypad, dialogs, tutorial view and scroll view
 * all report straight back to this activity.
 */
public class GraphEquationActivity extends BaseCalculatorActivity implements View.OnLongClickListener,
        ChoiceListener, ConfirmListener, FinishListener, ViewLayoutChangeListener, KeySelectCallback {
    /**
     * Regression-mode content: child 0 is the result row (a GraphEqLayout) and each later child is
     * a RegressionPointLayout, read as x/y pairs (1,2), (3,4) and so on. It stays null until
     * switchGraphMode first enters mode 5.
     */
    ProblemLayout regressionLayout;
    private TwoDScrollView scrollView;
    /**
     * Captured in onCreate; onResume compares it with the current setting and restarts the
     * activity if the two differ.
     */
    private boolean fullScreen;
    private KeypadView keypadView;
    /**
     * 0 keeps the keypad at the bottom in landscape, 1 selects the left layout and any other value
     * the right one, as chosen in onCreate.
     */
    private int landscapePosition;
    private LinearLayout rootLayout;
    private TextView regressionView;
    private TextView trigUnitView;
    private TextView modeView;
    private ProblemLayout graphLayout;
    private TutorialView tutorialView;
    /**
     * 1 to 5, where 5 is regression mode and 2, 3 and 4 get the Parametric, Polar and All
     * Cartesian labels. It starts at 0, so the first switchGraphMode call from onResume does not
     * return early unless the stored mode is also 0.
     */
    private int graphMode;
    /**
     * Bit set passed to the keypad builder. 0x700 holds the mode (0x100 to 0x500), 0xc is set
     * while a layout is selected, 0x1000 while undo is possible and 0x2000 while redo is possible.
     * The initial 288 is 0x120, so the mode bits start at 0x100.
     */
    private int keypadFlags;
    /**
     * Starts at -1, so any other keyboard id reported by KeyMap on the first resume triggers a
     * keypad rebuild.
     */
    private int lastKeyboardId;
    private boolean tutorialShown;
    private float fontSize;
    private ScrollHelper scrollHelper;
    /**
     * Main-thread handler that holds the delayed regression starter; pendingRunnable is the one
     * currently posted, so scheduleRegression and onPause can remove it.
     */
    private Handler delayHandler;
    private Runnable pendingRunnable;
    /**
     * Package-private, so other classes in this package can reach the running task, the lock and
     * the progress spinner. lock guards the cancellation of pendingRunnable and regressionTask.
     */
    RegressionTask regressionTask;
    Object lock;
    ProgressBar progressBar;

    private ImageView leftArrow;
    private ImageView rightArrow;
    private BannerController bannerController;
    private int regressionType;
    /**
     * Cleared when onResume triggers a restart, so the onPause that follows does not save the
     * equations.
     */
    private boolean saveOnPause;
    private boolean wrapText;
    private boolean italicVariables;
    private int decimalMark;
    private int digitGrouping;
    private int funcArgSeparator;
    /**
     * Key chosen in KeySelectActivity. onActivityResult stores it, and onResume applies it once
     * the activity is back in front and then clears it.
     */
    private KeyCell pendingKey;
    private boolean textBoxEntry;
    /**
     * Makes onResume restore the saved cursor only once for each instance of the activity.
     */
    private boolean firstResume;
    
    public GraphEquationActivity() {
        super();
        tutorialView = null;
        graphMode = 0;
        regressionType = 0;
        keypadFlags = 288;
        lastKeyboardId = -1;
        tutorialShown = false;
        saveOnPause = true;
        pendingKey = null;
        fontSize = 0.0F;
        firstResume = true;
        scrollHelper = null;
        lock = new Object();
        pendingRunnable = null;
        regressionTask = null;
        progressBar = null;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values are read once here; onResume checks them against the current settings to
        // decide whether a restart is needed.
        fullScreen = SettingsActivity.isFullScreen(this);
        landscapePosition = SettingsActivity.getKeyboardLandscapePosition();
        boolean scrollable = false;
        
        // Full screen layout
        if (fullScreen) {
            // Window features must be requested before setContentView, which is why full screen is
            // handled ahead of the layout choice.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
            
            // Scrollable layout
            if (!DeviceInfo.hasNativeScrolling(this)) {
                // A ScrollHelper is made only when the activity is full screen and the device
                // lacks native scrolling.
                scrollable = true;
            }
        }
        
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration config = res.getConfiguration();
        
        // Layout
        int orientation = config.orientation;
        // Portrait always uses the bottom-keypad layout; in landscape, landscapePosition picks the
        // bottom, left or right variant.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (landscapePosition == 0) {
                setContentView(LayoutRes.graph_eq_bottom);
            } else if (landscapePosition == 1) {
                setContentView(LayoutRes.graph_eq_left);
            } else {
                setContentView(LayoutRes.graph_eq_right);
            }
        } else {
            setContentView(LayoutRes.graph_eq_bottom);
        }
        
        // Action bar title
        if (!fullScreen) {
            ActionBar ab = getSupportActionBar();
            ab.setTitle(getResources().getString(StringIds.graph_equations));
            ab.setDisplayHomeAsUpEnabled(true);
        }
        
        // Connect elements to Java code
        scrollView = (TwoDScrollView) findViewById(IdRes.graphEqScroller);
        // Each layout change of the scroll view calls onViewLayoutChange, which scrolls the cursor
        // back into view.
        scrollView.setOnViewLayoutChangeListener(this);
        setScrollView(scrollView);
        if (scrollable) {
            scrollHelper = new ScrollHelper(this, scrollView);
        }
        // The inflated equation list is the scroll view's first child. switchGraphMode later swaps
        // child 0 between this layout and regressionLayout, so both are kept in fields.
        graphLayout = (ProblemLayout) scrollView.getChildAt(0);
        regressionLayout = null;
        keypadView = (KeypadView) findViewById(IdRes.graphEqCalcKeyboard);
        keypadView.setKeypadCallback(this);
        
        // Toolbar height
        int buttonHeight;
        // The toolbar gets 10% of the screen height in landscape and 7% in portrait, rounded. For
        // example, 1280 px in portrait gives 1280 * 0.07 + 0.5 = 90.1, so 90 px.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            buttonHeight = (int)(dm.heightPixels * 0.1f + 0.5f);
        } else {
            buttonHeight = (int)(dm.heightPixels * 0.07f + 0.5f);
        }
        LinearLayout bar = (LinearLayout) findViewById(IdRes.graphEqToolBar);
        ViewGroup.LayoutParams params = bar.getLayoutParams();
        params.height = buttonHeight;
        // Portrait devices flagged for a two-line toolbar get 1.5 times that height, e.g. 90 px
        // becomes 135 px. The arrow buttons keep the single-line height.
        if (orientation == Configuration.ORIENTATION_PORTRAIT &&
                res.getBoolean(BoolRes.graph_eq_two_line_toolbar)) {
            params.height = (int)(params.height * 1.5f);
        }
        
        // Arrow buttons
        leftArrow = (ImageView) findViewById(IdRes.graphEqLeft);
        // Both arrow buttons are made square, with the side set to the toolbar height.
        params = leftArrow.getLayoutParams();
        params.height = buttonHeight;
        params.width = buttonHeight;
        rightArrow = (ImageView) findViewById(IdRes.graphEqRight);
        params = rightArrow.getLayoutParams();
        params.height = buttonHeight;
        params.width = buttonHeight;
        // Screens larger than normal get the large arrow images; small and normal screens keep the
        // defaults from the layout.
        int size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size != Configuration.SCREENLAYOUT_SIZE_SMALL &&
                size != Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            leftArrow.setImageResource(DrawableIds.left_arrow_large);
            rightArrow.setImageResource(DrawableIds.right_arrow_large);
        }
        
        // Mode selector
        float textSize = buttonHeight * 0.5f;
        // The mode-bar labels use half the button height as their pixel text size, e.g. 45 px for
        // a 90 px bar. A long click on any of them shows help through onLongClick.
        trigUnitView = (TextView) findViewById(IdRes.graphEqTrigUnit);
        trigUnitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        trigUnitView.setOnLongClickListener(this);
        regressionView = (TextView) findViewById(IdRes.graphEqRegressionType);
        regressionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        regressionView.setOnLongClickListener(this);
        modeView = (TextView) findViewById(IdRes.graphEqMode);
        modeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        modeView.setOnLongClickListener(this);
        
        // Place the cursor in the first equation
        MathLayout ml = ((GraphEqLayout) graphLayout.getChildAt(0)).getEquationLayout();
        // The line above assumes every child of graphLayout is a GraphEqLayout. The cursor starts
        // at the beginning of the first equation.
        MathRow mr = ml.getHorizontalLayout();
        mr.moveCursorTo(0);
        
        // Layout weights
        LinearLayout.LayoutParams weightedParams = (LinearLayout.LayoutParams)scrollView.getLayoutParams();
        // With the keypad beside the list, width 0 lets the weight of 1 share out the horizontal
        // space; otherwise height 0 shares out the vertical space.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE &&
                landscapePosition != 0) {
            weightedParams.width = 0;
        } else {
            weightedParams.height = 0;
        }
        weightedParams.weight = 1;
        
        // Other settings
        wrapText = SettingsActivity.isWrapText();
        // These four settings are kept so onResume can detect changes to them; a change to
        // wrapping or italics triggers a relayout or refresh there instead of a restart.
        italicVariables = SettingsActivity.isItalicVariables();
        decimalMark = SettingsActivity.getDecimalMark();
        digitGrouping = SettingsActivity.getDigitGrouping();
        funcArgSeparator = SettingsActivity.getFuncArgSeparator();
        
        // Initialize the stored state on first use
        if (SettingsActivity.getGraphEqState(this) == 0) {
            // A stored state of 0 is moved to 1 on the first creation.
            SettingsActivity.setGraphEqState(this, 1);
        }
        
        // Banner
        rootLayout = (LinearLayout) findViewById(IdRes.graphEqRootRL);
        // The banner controller is tied to the root layout and follows the lifecycle through
        // resume, pause and destroy below.
        bannerController = BannerController.create(this, rootLayout);
        
        // Message handler
        delayHandler = new Handler();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // The keypad is rebuilt on every start from the current keypadFlags, orientation and
        // landscape position.
        rebuildKeypad();
        ActivityTracker.activityStart(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        bannerController.resume();
        keypadView.reload();
        
        SettingsActivity.applyKeepScreenOn(this);
        
        // Update font size
        float fontSize = SettingsActivity.loadFontSize(this);
        // Rows are resized only when the stored font size differs; this.fontSize starts at 0, so
        // the first resume resizes every row. In regressionLayout, child 0 is the result row and
        // the rest are point rows, which is why they get different calls.
        if (this.fontSize != fontSize) {
            int n;
            int i;
            
            n = graphLayout.getChildCount();
            this.fontSize = fontSize;
            for (i = 0; i < n; ++i) {
                ((GraphEqLayout)graphLayout.getChildAt(i)).matchSizes();
            }
            if (regressionLayout != null) {
                n = regressionLayout.getChildCount();
                ((GraphEqLayout)regressionLayout.getChildAt(0)).matchSizes();
                for (i = 1; i < n; ++i) {
                    ((RegressionPointLayout)regressionLayout.getChildAt(i)).resetHorizontal();
                }
            }
        }
        
        // Refresh buttons
        applyTrigUnit(SettingsActivity.getTrigUnit());
        // applyTrigUnit writes the unit back to settings. switchGraphMode does nothing when the
        // stored mode already equals graphMode, so equations are reloaded here only on the first
        // resume or after a mode change made elsewhere.
        applyRegressionType(SettingsActivity.getRegressionType());
        switchGraphMode(SettingsActivity.getGraphMode());
        updateTextBoxEntry();
        // The keypad is rebuilt only when the active keyboard id has changed since the last check.
        if (KeyMap.getKeyboardId() != lastKeyboardId) {
            lastKeyboardId = KeyMap.getKeyboardId();
            rebuildKeypad();
        }
        
        // Startup tutorial is pending
        if (TutorialView.isTutorialPending(this, 536870912)) {
            // The intro tutorial opens automatically while TutorialView still reports it as
            // pending for this screen.
            showTutorial();
        }
        
        // Re-create layouts
        if (fullScreen != SettingsActivity.isFullScreen(this) ||
                decimalMark != SettingsActivity.getDecimalMark() ||
                digitGrouping != SettingsActivity.getDigitGrouping() ||
                funcArgSeparator != SettingsActivity.getFuncArgSeparator()) {
            // A change to full screen, decimal mark, digit grouping or argument separator restarts
            // the activity through AppContextHolder, and saveOnPause is cleared so the following
            // onPause skips saving the equations.
            AppContextHolder.restart(this, null);
            saveOnPause = false;
        }
        // The keypad position matters only in landscape, because portrait always uses the bottom
        // layout.
        if (landscapePosition != SettingsActivity.getKeyboardLandscapePosition()
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AppContextHolder.restart(this, null);
            saveOnPause = false;
        }
        // A wrapping change only needs a relayout of the current list and of the regression list,
        // if one exists.
        if (wrapText != SettingsActivity.isWrapText()) {
            wrapText = SettingsActivity.isWrapText();
            AppContextHolder.relayout(graphLayout);
            if (regressionLayout != null) {
                AppContextHolder.relayout(regressionLayout);
            }
        }
        // An italics change redraws every equation row, and every point row's variable label in
        // regression mode.
        if (italicVariables != SettingsActivity.isItalicVariables()) {
            int n;
            int i;
            
            italicVariables = SettingsActivity.isItalicVariables();
            n = graphLayout.getChildCount();
            for (i = 0; i < n; ++i) {
                ((GraphEqLayout)graphLayout.getChildAt(i)).refreshAll();
            }
            if (regressionLayout != null) {
                n = regressionLayout.getChildCount();
                ((GraphEqLayout)regressionLayout.getChildAt(0)).refreshAll();
                for (i = 1; i < n; ++i) {
                    ((RegressionPointLayout)regressionLayout.getChildAt(i)).updateVariable();
                }
            }
        }
        
        // Load previous state
        if (firstResume) {
            // The stored cursor is used only if it was saved in the same mode that is now active;
            // otherwise the cursor set by switchGraphMode stays.
            firstResume = false;
            SharedPreferences statePref = getSharedPreferences("GraphEqStatePref", Context.MODE_PRIVATE);
            int cursorMode = statePref.getInt("cursor_mode", 0);
            int cursorEq = statePref.getInt("cursor_eq", 0);
            int cursorPos = statePref.getInt("cursor_pos", 0);
            if (cursorMode == graphMode) {
                MathLayout cursorLayout;
                if (graphMode == 5) {
                    // In regression mode, index 0 (the result row) and an index past the last
                    // child both fall back to 1, the first point row. For example, a stored 0
                    // becomes 1.
                    if (cursorEq >= regressionLayout.getChildCount()) {
                        cursorEq = 1;
                    } else if (cursorEq == 0) {
                        cursorEq = 1;
                    }
                    cursorLayout = ((RegressionPointLayout)regressionLayout.getChildAt(cursorEq)).getEquationLayout();
                } else {
                    cursorLayout = ((GraphEqLayout)graphLayout.getChildAt(cursorEq)).getEquationLayout();
                }
                // The character count saved by onPause is passed to getRightOffset of that row,
                // the same call undo and redo make with a stored cursor.
                cursorLayout.getHorizontalLayout().getRightOffset(cursorPos);
            }
        }
        
        // Apply cached key
        if (pendingKey != null) {
            // onActivityResult runs before onResume, so a key picked in KeySelectActivity is
            // applied here, once the views are live again.
            onKeySelected(pendingKey);
            pendingKey = null;
        }
        
        // Regression mode
        if (graphMode == 5) {
            // Regression mode starts a fresh delayed regression each time the activity is resumed.
            scheduleRegression();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Pause banner
        bannerController.pause();
        
        // Save equations and state
        clearEditor();
        // The delayed starter and any running task are cancelled under lock, so no regression
        // starts after the activity leaves the foreground.
        if (graphMode == 5) {
            synchronized (lock) {
                if (pendingRunnable != null) {
                    delayHandler.removeCallbacks(pendingRunnable);
                }
                if (regressionTask != null) {
                    regressionTask.cancel(false);
                }
            }
        }
        // Skipped when onResume has already requested a restart.
        if (saveOnPause) {
            saveEquations();
        }
        // The mode and regression type are written back so the next onResume restores them.
        SettingsActivity.setGraphMode(this, graphMode);
        SettingsActivity.setRegressionType(regressionType);
        
        // Save resume state
        MathLayout ml = getExpressionByMode(0).getRootLayout();
        // Finds the row that holds the cursor's root layout. Regression rows are searched from 1
        // because child 0 is the result row. If no row matches, the loop ends with cursorEq equal
        // to n, and the check below falls back to 0.
        int cursorEq;
        int n;
        if (SettingsActivity.getGraphMode() == 5) {
            n = regressionLayout.getChildCount();
            for (cursorEq = 1; cursorEq < n; ++cursorEq) {
                if (((RegressionPointLayout)regressionLayout.getChildAt(cursorEq)).getEquationLayout() == ml) {
                    break;
                }
            }
        } else {
            n = graphLayout.getChildCount();
            for (cursorEq = 0; cursorEq < n; ++cursorEq) {
                if (((GraphEqLayout)graphLayout.getChildAt(cursorEq)).getEquationLayout() == ml) {
                    break;
                }
            }
        }
        if (cursorEq >= n) {
            cursorEq = 0;
        }
        // commit writes the three values at once. cursor_pos is the character count of the
        // cursor's row, which onResume hands back on the next creation.
        SharedPreferences statePref = getSharedPreferences("GraphEqStatePref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = statePref.edit();
        editor.putInt("cursor_mode", graphMode);
        editor.putInt("cursor_eq", cursorEq);
        editor.putInt("cursor_pos", ml.getHorizontalLayout().countCharacters());
        editor.commit();
        
        // Stop scrolling
        if (scrollHelper != null) {
            // Any running scroll is stopped while the activity is paused.
            scrollHelper.stop();
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Keeps ActivityTracker's start and stop calls paired with onStart.
        ActivityTracker.activityStop(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The banner controller is released together with the activity.
        bannerController.destroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(MenuRes.graph_eq_menu, menu);
        
        // In full screen the menu item offers leaving full screen, with the shrink icon.
        if (SettingsActivity.isFullScreen(this)) {
            MenuItem miFullScreen = menu.findItem(IdRes.MenuItemFullScreen);
            miFullScreen.setTitle(getResources().getString(StringIds.exit_fullscreen));
            miFullScreen.setIcon(DrawableIds.shrink_icon);
        }
        // Export and import are made visible only in regression mode on the full version.
        // switchGraphMode calls supportInvalidateOptionsMenu, so this check runs again after each
        // mode change.
        if (graphMode == 5 &&
                AppContextHolder.isFullVersion()) {
            MenuItem miExport = menu.findItem(IdRes.MenuItemExport);
            MenuItem miImport = menu.findItem(IdRes.MenuItemImport);
            miExport.setVisible(true);
            miImport.setVisible(true);
        }
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean consumed = true;
        
        // Handle item selection
        int id = item.getItemId();
        // Calculator, graph and table screens are brought to the front if they already exist
        // instead of being stacked again. The item for this screen does nothing.
        if (id == IdRes.MenuItemCalculator) {
            intent = new Intent(this, CalculatorUIActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else if (id == IdRes.MenuItemGraphEq) {
        } else if (id == IdRes.MenuItemGraph) {
            intent = new Intent(this, GraphActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else if (id == IdRes.MenuItemTable) {
            intent = new Intent(this, TableActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else if (id == IdRes.MenuItemSettings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == IdRes.MenuItemPro) {
            // Opens a store page through ACTION_VIEW.
            startActivity(new Intent(Intent.ACTION_VIEW, 
                Uri.parse("https://play.google.com/store/apps/details?id=com.calcapp.pro")));
        } else if (id == IdRes.MenuItemKeyboards) {
            startActivity(new Intent(this, KeyboardManageActivity.class));
        } else if (id == IdRes.MenuItemLibrary) {
            startActivity(new Intent(this, LibraryManageActivity.class));
        } else if (id == IdRes.MenuItemFullScreen) {
            // Toggles full screen in settings and restarts the activity so onCreate can set up the
            // window again.
            SettingsActivity.setFullScreen(this, !SettingsActivity.isFullScreen(this));
            AppContextHolder.restart(this, null);
        } else if (id == IdRes.MenuItemClearAll) {
            // The answer comes back through onConfirmed.
            ConfirmDialog.show(this, StringIds.Clear_All, StringIds.clear_all_input_msg);
        } else if (id == IdRes.MenuItemImport) {
            // Import uses request code 72 and export uses 71; onActivityResult tells them apart by
            // these codes. Both ask for a .csv path.
            intent = new Intent(this, FileActivityHost.class);
            intent.putExtra("extension", ".csv");
            intent.putExtra("location", 1);
            intent.putExtra("type", 1);
            startActivityForResult(intent, 72);
        } else if (id == IdRes.MenuItemExport) {
            intent = new Intent(this, FileActivityHost.class);
            intent.putExtra("extension", ".csv");
            intent.putExtra("location", 1);
            intent.putExtra("type", 0);
            startActivityForResult(intent, 71);
        } else if (id == IdRes.MenuItemIntroTutorial) {
            showTutorial();
        } else if (id == IdRes.MenuItemMoreTutorials) {
            // Opens the tutorial web page through ACTION_VIEW.
            startActivity(new Intent(Intent.ACTION_VIEW, 
                Uri.parse("http://www.calcapp.example/tutorial/")));
        } else {
            // Any other item is passed on to the base class, which decides whether it is consumed.
            consumed = super.onOptionsItemSelected(item);
        }
        
        return consumed;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean consumed = false;
        
        // The home button returns to the calculator with FLAG_ACTIVITY_CLEAR_TOP, which removes
        // activities above it in the task.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, CalculatorUIActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            consumed = true;
        } else {
            consumed = super.onMenuItemSelected(featureId, item);
        }
        
        return consumed;
    }
    
    @Override
    public void onKeySelected(KeyCell key) {
        MathRow mr;
        MathRow top;
        MathLayout undoLayout;
        
        // mr is the row that holds the cursor, top is its root row and undoLayout is the root's
        // layout, which is snapshotted after most edits.
        mr = getExpressionByMode(0);
        top = (MathRow) mr.getRoot();
        undoLayout = top.getLayout();
        
        switch (key.code) {
            // Empties the root row and puts the cursor at its start. The snapshot goes to the
            // selected layout if there is one, otherwise to the cursor's own layout.
            case 65537: {
                    MathLayout selectedLayout;
                    if (getSelectedLayout() != null) {
                        selectedLayout = getSelectedLayout();
                    } else {
                        selectedLayout = undoLayout;
                    }
                    clearEditor();
                    removeCursor();
                    top.clearContents();
                    top.moveCursorTo(0);
                    pushUndoState(selectedLayout);
                }
                break;
                
            // With a selection, the selection is reformatted; without one, the cursor row is
            // unwrapped with a null argument. Both cases push a snapshot.
            case 65538:
                if (getSelectedLayout() != null) {
                    reformatExpression();
                    pushUndoState(undoLayout);
                } else {
                    mr.unwrap((CompositeView) null);
                    pushUndoState(undoLayout);
                }
                break;

            // Only in regression mode: moves the cursor from its point row to the next one. The
            // loop stops before the last row, which has no successor, so a cursor there stays put;
            // with the cursor in row 4, for example, it moves to the start of row 5.
            case 65539:
                if (graphMode != 5) {
                } else {
                    int nChildren = regressionLayout.getChildCount();
                    for (int i = 1; i < nChildren - 1; ++i) {
                        MathLayout ml = ((RegressionPointLayout)regressionLayout.getChildAt(i)).getEquationLayout();
                        if (ml == undoLayout) {
                            ++i;
                            ml = ((RegressionPointLayout)regressionLayout.getChildAt(i)).getEquationLayout();
                            ml.getHorizontalLayout().moveCursorTo(0);
                            break;
                        }
                    }
                }
                break;
                
            // clearEditor runs first so that undo and redo rebuild rows while nothing is being
            // edited.
            case 65583:
                clearEditor();
                undo();
                break;
            
            case 65584:
                clearEditor();
                redo();
                break;
                
            // Refreshes and snapshots the selected layout.
            case 65603: {
                    MathLayout selectedLayout = getSelectedLayout();
                    refresh();
                    pushUndoState(selectedLayout);
                }
                break;
                
            // Copying leaves the rows unchanged, so no snapshot is pushed.
            case 65604:
                copyToClipboard();
                clearEditor();
                break;
                
            // As in the default branch, an active selection is reformatted before the paste is
            // inserted.
            case 65605:
                if (getSelectedLayout() != null) {
                    reformatExpression();
                }
                pasteFromClipboard();
                pushUndoState(undoLayout);
                break;
            
            // Offers the key options for the current keypad, flags and orientation. The choice
            // returns under request code 30.
            case 65613:
                int[] options = KeyMap.getKeyOptions(keypadView.getKeypad(), keypadFlags, 
                    getResources().getConfiguration().orientation);
                Intent intent = new Intent(this, KeySelectActivity.class);
                intent.putExtra("keys", options);
                startActivityForResult(intent, 30);
                break;
                
            default:
                // After reformatExpression, mr is fetched again so the key goes to the row that
                // holds the cursor at that point.
                if (getSelectedLayout() != null) {
                    reformatExpression();
                    mr = getExpressionByMode(0);
                }
                mr.handleKey(key);
                pushUndoState(undoLayout);
                break;
        }
        
        // Every key in regression mode restarts the delayed regression, so a burst of keys leaves
        // only the last starter pending.
        if (graphMode == 5) {
            scheduleRegression();
        }
        
        // Keeps the cursor visible after any edit.
        scrollToCursor(0);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) {
            case 30: {
                if (resultCode == RESULT_OK) {
                    // A nonzero key_id becomes a plain key. A library key is built from its name
                    // with code 65623. Either way, onResume applies it.
                    if (data.hasExtra("key_id")) {
                        int keyID = data.getIntExtra("key_id", 0);
                        if (keyID != 0) {
                            pendingKey = new KeyCell(keyID, 0);
                        }
                    } else if (data.hasExtra("lib_key_name")) {
                        String keyName = data.getStringExtra("lib_key_name");
                        if (keyName != null) {
                            pendingKey = new KeyCell(65623, 0, keyName, "");
                        }
                    }
                }
                break;
            }
            
            case 72: {
                // Posting to a Handler runs the import on a later turn of the main loop instead of
                // inside this callback; export below works the same way.
                if (resultCode == RESULT_OK && data.hasExtra("file_path")) {
                    String path = data.getStringExtra("file_path");
                    Handler handler = new Handler();
                    Runnable runnable = new CsvImportTask(this, path);
                    handler.post(runnable);
                }
                break;
            }
            
            case 71: {
                if (resultCode == RESULT_OK && data.hasExtra("file_path")) {
                    String path = data.getStringExtra("file_path");
                    Handler handler = new Handler();
                    Runnable runnable = new CsvExportTask(this, path);
                    handler.post(runnable);
                }
                break;
            }
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed;
        
        // Back and menu go to the base class. Every other key is reported as consumed, even when
        // KeyMap maps it to 0 and nothing happens.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            consumed = super.onKeyDown(keyCode, event);
        } else {
            consumed = true;
            int keyID = KeyMap.mapKeyEvent(keyCode, event);
            switch (keyID) {
                case 0:
                    break;
                // These two mapped ids go through leftClick and rightClick, so hardware arrows
                // scroll the same way as the toolbar arrows.
                case 65631:
                    leftClick(leftArrow);
                    break;
                case 65632:
                    rightClick(rightArrow);
                    break;
                default:
                    onKeySelected(new KeyCell(keyID, 0));
                    break;
            }
        }
        
        return consumed;
    }
    
    /**
     * Called when the layout of the scroll view changes;
     * scrolls to the cursor
     */
    @Override
    public void onViewLayoutChange(View v) {
        if (v == scrollView) {
            scrollToCursor(0);
        }
    }
    
    /**
     * OnLongClickListener
     */
    @Override
    public boolean onLongClick(View v) {
        boolean consumed = false;
        
        // Each mode-bar label opens its own help topic; other views are left unconsumed.
        if (v == trigUnitView) {
            HelpDialogFragment.showHelp(this, 65627);
            consumed = true;
        } else if (v == modeView) {
            HelpDialogFragment.showHelp(this, 65629);
            consumed = true;
        } else if (v == regressionView) {
            HelpDialogFragment.showHelp(this, 65630);
            consumed = true;
        }
        
        return consumed;
    }
    
    /**
     * Apply trig unit and update settings
     */
    private void applyTrigUnit(int unit) {
        // 1 shows deg, 2 shows grad and any other value shows rad. The unit is then stored, so
        // trigUnitClick reads it back on the next tap.
        switch (unit) {
            case 1:
                trigUnitView.setText(StringIds.deg);
                break;
            case 2:
                trigUnitView.setText(StringIds.grad);
                break;
            default:
                trigUnitView.setText(StringIds.rad);
                break;
        }
        SettingsActivity.setTrigUnit(this, unit);
    }
    
    /**
     * Trig Unit Selection (long-click show help)
     * This button cycles through rad -> deg -> grad
     */
    public final void trigUnitClick(View v) {
        // Cycles 0 → 1 → 2 → 0; any stored value other than 0 or 1 also goes to 0.
        switch (SettingsActivity.getTrigUnit()) {
            case 0:
                applyTrigUnit(1);
                break;
            case 1:
                applyTrigUnit(2);
                break;
            default:
                applyTrigUnit(0);
                break;
        }
    }
    
    /**
     * Select graph mode
     */
    public final void modeClick(View v) {
        // The full version opens a chooser whose index maps to a mode, e.g. mode 4 preselects
        // index 1 and mode 5 index 4. Otherwise the button toggles between modes 1 and 5, and any
        // mode other than 1 goes to 1.
        if (AppContextHolder.isFullVersion()) {
            int selected;
            switch (graphMode) {
                case 4:
                    selected = 1;
                    break;
                case 2:
                    selected = 2;
                    break;
                case 3:
                    selected = 3;
                    break;
                case 5:
                    selected = 4;
                    break;
                default:
                    selected = 0;
                    break;
            }
            VariableDialog.show(this, StringIds.graph_mode, ArrayIds.graphMode, selected);
        } else {
            if (graphMode == 1) {
                switchGraphMode(5);
            } else {
                switchGraphMode(1);
            }
        }
    }
    
    /**
     * Select regression type
     */
    public final void regressionTypeClick(View v) {
        // The chooser preselects the current type; the choice comes back in onChoiceSelected.
        VariableDialog.show(this, StringIds.Regression, ArrayIds.regressionTypes, regressionType);
    }
    
    /**
     * Move cursor to the left with scrolling to cursor
     */
    public final void leftClick(View v) {
        // Moves the cursor in whichever mode currently has focus and scrolls so that the cursor
        // stays visible.
        int mode = getFocusMode();
        MathRow mrFocus = getExpressionByMode(mode);
        mrFocus.moveLeft(mode);
        scrollToCursor(mode);
    }
    
    /**
     * Move cursor to the right with scrolling to cursor
     */
    public final void rightClick(View v) {
        int mode = getFocusMode();
        MathRow mrFocus = getExpressionByMode(mode);
        mrFocus.moveRight(mode);
        scrollToCursor(mode);
    }
    
    /**
     * Save the current state of the given equation to the undo stack
     * (and free redo stack)
     */
    private void pushUndoState(MathLayout undoLayout) {
        // Regression mode keeps no history.
        if (graphMode == 5) {
            return;
        }
        
        int i;
        MathLayout gl = null;
        // Finds the row index i whose equation layout is the one being snapshotted; i also indexes
        // HistoryEntry.current.
        int n = graphLayout.getChildCount();
        for (i = 0; i < n; ++i) {
            gl = ((GraphEqLayout)graphLayout.getChildAt(i)).getEquationLayout();
            if (gl == undoLayout) {
                break;
            }
        }
        if (gl != null) {
            // The row's current snapshot becomes the newest undo entry, and the stack is trimmed
            // to 50 by dropping entries from the oldest end.
            HistoryEntry.undoStack.addFirst(HistoryEntry.current[i]);
            while (HistoryEntry.undoStack.size() > 50) {
                HistoryEntry.undoStack.removeLast();
            }
            HistoryEntry he = new HistoryEntry();
            ParseResult pr = new ParseResult(0, false);
            // The cursor offset and display text are captured, and the new snapshot becomes the
            // row's current entry.
            gl.getHorizontalLayout().shiftPosition(pr);
            // shiftPosition reports in second whether the cursor was found in this row; if it was
            // not, position 0 is stored.
            he.cursor = ((Boolean) pr.second).booleanValue() ? ((Integer) pr.first).intValue() : 0;
            he.text = gl.getHorizontalLayout().getDisplayText();
            he.index = i;
            HistoryEntry.current[i] = he;
            // A new edit discards everything that could have been redone.
            HistoryEntry.redoStack.clear();
        }
        // May switch the undo and redo bits on or off and rebuild the keypad.
        updateHistoryFlags();
    }
    
    /**
     * Undo
     */
    private void undo() {
        if (graphMode == 5) {
            return;
        }
        if (HistoryEntry.undoStack.isEmpty()) {
            return;
        }
        // Pops the newest snapshot and rebuilds that row from its saved text. The row's present
        // snapshot then moves to the redo stack, so redo can return to it.
        HistoryEntry he = HistoryEntry.undoStack.removeFirst();
        
        // Rebuild the equation from the saved text
        MathRow mr = FormulaParser.buildFormula(this, he.text, 3, textBoxEntry);
        MathLayout ml = new MathLayout(this, mr);
        // The rebuilt layout wraps its content and replaces the old one in the row given by the
        // snapshot's index.
        ml.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((GraphEqLayout)graphLayout.getChildAt(he.index)).setEquationLayout(ml);
        
        // The old cursor is removed before the rebuilt row receives the saved cursor offset.
        removeCursor();
        mr.getRightOffset(he.cursor);
        HistoryEntry.redoStack.addFirst(HistoryEntry.current[he.index]);
        HistoryEntry.current[he.index] = he;
        updateHistoryFlags();
    }
    
    /**
     * Redo
     */
    private void redo() {
        if (graphMode == 5) {
            return;
        }
        if (HistoryEntry.redoStack.isEmpty()) {
            return;
        }
        // Mirrors undo: pops from redo, rebuilds the row and pushes the row's present snapshot
        // back onto undo.
        HistoryEntry he = HistoryEntry.redoStack.removeFirst();
        
        // Rebuild the equation from the saved text
        MathRow mr = FormulaParser.buildFormula(this, he.text, 3, textBoxEntry);
        MathLayout ml = new MathLayout(this, mr);
        ml.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((GraphEqLayout)graphLayout.getChildAt(he.index)).setEquationLayout(ml);
        
        removeCursor();
        mr.getRightOffset(he.cursor);
        HistoryEntry.undoStack.addFirst(HistoryEntry.current[he.index]);
        HistoryEntry.current[he.index] = he;
        updateHistoryFlags();
    }
    
    /**
     * Update keypad flags based on undo stacks and rebuild keypad
     */
    private void updateHistoryFlags() {
        boolean rebuild = false;
        
        // Each bit is changed, and the keypad rebuilt, only when the stack's emptiness differs
        // from the bit. For example, the first edit sets 0x1000 and rebuilds; later edits leave
        // the bit alone and skip the rebuild.
        if (HistoryEntry.undoStack.isEmpty()) {
            if ((keypadFlags & 0x1000) != 0) {
                keypadFlags &= ~0x1000;
                rebuild = true;
            }
        } else if ((keypadFlags & 0x1000) == 0) {
            keypadFlags |= 0x1000;
            rebuild = true;
        }
        
        if (HistoryEntry.redoStack.isEmpty()) {
            if ((keypadFlags & 0x2000) != 0) {
                keypadFlags &= ~0x2000;
                rebuild = true;
            }
        } else if ((keypadFlags & 0x2000) == 0) {
            keypadFlags |= 0x2000;
            rebuild = true;
        }
        
        if (rebuild) {
            rebuildKeypad();
        }
    }
    
    private void rebuildKeypad() {
        // The keymap depends on orientation, landscape position and the flags, so any of these
        // changing needs a rebuild.
        keypadView.setKeypad(KeyboardManageActivity.getKeyMap(this, 
            getResources().getConfiguration().orientation,
            SettingsActivity.getKeyboardLandscapePosition(), keypadFlags));
    }
    
    @Override
    protected void onLayoutSelected(MathLayout ml) {
        // Both 0xc bits are set while a layout is selected and cleared when the selection ends;
        // the keypad is rebuilt either way.
        if (ml == null) {
            keypadFlags &= ~0xc;
        } else {
            keypadFlags |= 0xc;
        }
        rebuildKeypad();
    }
    
    /**
     * ConfirmListener (Clear All)
     */
    @Override
    public final void onConfirmed(int titleResID, boolean confirmed) {
        // Only a confirmed Clear All clears the rows, and the cursor is reset too.
        if (titleResID == StringIds.Clear_All && confirmed) {
            clearEquations(true);
        }
    }
    
    /**
     * ChoiceListener (Graphing Mode)
     */
    @Override
    public final void onChoiceSelected(int arrayResID, int selected) {
        if (arrayResID == ArrayIds.graphMode) {
            int mode;
            // Reverses the index mapping in modeClick: chooser index 1 gives mode 4, index 4 gives
            // mode 5 and index 0 or any other gives mode 1.
            switch (selected) {
                case 1:
                    mode = 4;
                    break;
                case 2:
                    mode = 2;
                    break;
                case 3:
                    mode = 3;
                    break;
                case 4:
                    mode = 5;
                    break;
                default:
                    mode = 1;
                    break;
            }
            switchGraphMode(mode);
        } else if (arrayResID == ArrayIds.regressionTypes) {
            applyRegressionType(selected);
        }
    }
    
    /**
     * Clear all user data
     */
    private void clearEquations(boolean clearCursor) {
        removeCursor();
        // Regression mode empties the result row and every point row; other modes empty every
        // equation row. With clearCursor false the cursor is left alone, which importCsv relies on
        // before placing it itself.
        if (graphMode == 5) {
            int n = regressionLayout.getChildCount();
            MathRow mr = 
                ((GraphEqLayout)regressionLayout.getChildAt(0)).getEquationLayout().getHorizontalLayout();
            mr.clearContents();
            for (int i = 1; i < n; ++i) {
                mr = ((RegressionPointLayout)regressionLayout.getChildAt(i)).getEquationLayout().getHorizontalLayout();
                mr.clearContents();
            }
            if (clearCursor) {
                mr = 
                    ((RegressionPointLayout)regressionLayout.getChildAt(1)).getEquationLayout().getHorizontalLayout();
                mr.moveCursorTo(0);
            }
        } else {
            int n = graphLayout.getChildCount();
            MathRow mr;
            for (int i = 0; i < n; ++i) {
                mr = ((GraphEqLayout)graphLayout.getChildAt(i)).getEquationLayout().getHorizontalLayout();
                mr.clearContents();
            }
            if (clearCursor) {
                mr = ((GraphEqLayout)graphLayout.getChildAt(0)).getEquationLayout().getHorizontalLayout();
                mr.moveCursorTo(0);
            }
        }
    }
    
    private void applyRegressionType(int type) {
        regressionType = type;
        // The label follows the type, and an unknown type resets the field to 0 with the Linear
        // label.
        switch (type) {
            case 0:
                regressionView.setText(StringIds.Linear);
                break;
            case 1:
                regressionView.setText(StringIds.Logarithmic);
                break;
            case 2:
                regressionView.setText(StringIds.Exponential);
                break;
            case 3:
                regressionView.setText(StringIds.Power);
                break;
            case 4:
                regressionView.setText(StringIds.Quadratic);
                break;
            case 5:
                regressionView.setText(StringIds.Cubic);
                break;
            default:
                regressionType = 0;
                regressionView.setText(StringIds.Linear);
                break;
        }
        
        // The calculation engine is told the type, and in regression mode the fit is rerun after
        // the delay.
        CalcEngIface.setRegressionType(type);
        if (graphMode == 5) {
            scheduleRegression();
        }
    }
    
    /**
     * Switch graph mode and update user interface
     * and the state of grapher
     */
    private void switchGraphMode(int mode) {
        int i;
        
        // Selecting the mode already active does nothing, so equations are not reloaded.
        if (mode == graphMode) {
            return;
        }
        
        // Backup old equations
        saveEquations();
        
        // Switch graph mode
        keypadFlags &= ~0x700;
        // The mode bits 0x700 were cleared just above and are set again below: 0x500 for
        // regression, 0x200, 0x300 and 0x400 for modes 2 to 4, and 0x100 for mode 1 or any other
        // value.
        if (mode == 5) {
            // Lazy initialization
            if (regressionLayout == null) {
                // The regression list is built once, on first entry to mode 5, and then kept for
                // later switches.
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                regressionLayout = (ProblemLayout) inflater.inflate(LayoutRes.regression, null);
                // 98 point rows are appended after the inflated content, giving 49 x/y pairs if
                // the inflated layout holds only the result row.
                for (i = 0; i < 98; ++i) {
                    inflater.inflate(LayoutRes.regression_point, regressionLayout);
                }
                int n = regressionLayout.getChildCount();
                // Each point row gets axis term i - 1 and the equation saved in slot i - 1 of
                // regression mode, so saveEquations and this loop use the same numbering.
                for (i = 1; i < n; ++i) {
                    RegressionPointLayout rpl = (RegressionPointLayout)regressionLayout.getChildAt(i);
                    rpl.addAxisTerm(i - 1);
                    rpl.replaceEquation(GraphIO.loadEquation(i - 1, mode, false));
                    rpl.resetHorizontal();
                    rpl.updateVariable();
                }
                // The result row is put into mode 5 and given matching sizes and a refresh before
                // first use.
                GraphEqLayout axisLayout = (GraphEqLayout)regressionLayout.getChildAt(0);
                axisLayout.setMode(5, 0);
                axisLayout.matchSizes();
                axisLayout.refreshAll();
            }
            modeView.setText(StringIds.Regression);
            keypadFlags |= 0x500;
            // The list in the scroll view is swapped for the regression list, and the trig unit
            // label is replaced by the regression type label.
            scrollView.removeViewAt(0);
            scrollView.addView(regressionLayout);
            trigUnitView.setVisibility(View.GONE);
            regressionView.setVisibility(View.VISIBLE);
            // The cursor starts in the first point row, and a regression is scheduled for the
            // loaded data.
            MathRow mrX1 = ((RegressionPointLayout)regressionLayout.getChildAt(1)).getEquationLayout().getHorizontalLayout();
            mrX1.moveCursorTo(0);
            scheduleRegression();
        } else {
            // Leaving regression mode puts the equation list back and restores the labels.
            if (graphMode == 5) {
                scrollView.removeViewAt(0);
                scrollView.addView(graphLayout);
                trigUnitView.setVisibility(View.VISIBLE);
                regressionView.setVisibility(View.GONE);
            }
            switch (mode) {
                case 2:
                    keypadFlags |= 0x200;
                    modeView.setText(StringIds.Parametric);
                    break;
                case 3:
                    keypadFlags |= 0x300;
                    modeView.setText(StringIds.Polar);
                    break;
                case 4:
                    keypadFlags |= 0x400;
                    modeView.setText(StringIds.All_Cartesian);
                    break;
                default:
                    keypadFlags |= 0x100;
                    // Mode 1 is shown as Fast Cartesian on the full version and as Function
                    // otherwise.
                    if (AppContextHolder.isFullVersion()) {
                        modeView.setText(StringIds.Fast_Cartesian);
                    } else {
                        modeView.setText(StringIds.Function);
                    }
                    break;
            }
        }
        // graphMode must be updated before refreshEquations, which loads equations for the mode it
        // reads.
        rebuildKeypad();
        graphMode = mode;
        refreshEquations();
        
        // Rebuilds the options menu so that export and import follow the new mode.
        supportInvalidateOptionsMenu();
    }
    
    /**
     * Update and reload equations when the entry mode is changed
     */
    private void updateTextBoxEntry() {
        boolean textMode = SettingsActivity.isTextBoxEntry();
        // Nothing is reloaded unless the text-box entry setting changed.
        if (textMode == textBoxEntry) {
            return;
        }
        // Equations are saved under the old entry flag before it flips, then reloaded with the new
        // one.
        saveEquations();
        textBoxEntry = textMode;
        refreshEquations();
    }
    
    private void refreshEquations() {
        // Regression rows are loaded once, when regressionLayout is created, so there is nothing
        // to do here in mode 5.
        if (graphMode == 5) {
            // Regression mode does not restore equations
            return;
        }
        
        int n = graphLayout.getChildCount();
        // The array is allocated once, sized to the current number of rows, and shared by every
        // later call.
        if (HistoryEntry.current == null) {
            HistoryEntry.current = new HistoryEntry[n];
        }
        for (int i = 0; i < n; ++i) {
            GraphEqLayout gl = (GraphEqLayout) graphLayout.getChildAt(i);
            gl.setMode(graphMode, i);
            // Each row is set to the current mode and filled from the equation saved for that
            // index and mode.
            gl.replaceEquation(GraphIO.loadEquation(i, graphMode, textBoxEntry));

            // On the first load the snapshot is created; on any later reload both stacks are
            // cleared, so history from another mode or entry style cannot be applied.
            if (HistoryEntry.current[i] == null) {
                HistoryEntry.current[i] = new HistoryEntry();
            } else {
                HistoryEntry.undoStack.clear();
                HistoryEntry.redoStack.clear();
            }
            // The snapshot records the loaded text with the cursor at its end, e.g. "2x+1" gives
            // cursor 4.
            HistoryEntry.current[i].text = gl.getEquationText();
            HistoryEntry.current[i].cursor = gl.getEquationString().length();
            HistoryEntry.current[i].index = i;
        }
        
        // Reset cursor position
        MathLayout ml = ((GraphEqLayout)graphLayout.getChildAt(0)).getEquationLayout();
        // The cursor goes to the start of the first equation.
        MathRow mr = ml.getHorizontalLayout();
        mr.moveCursorTo(0);
        
        // Reset undo flags
        updateHistoryFlags();
    }
    
    /**
     * Save current equations to file
     */
    private void saveEquations() {
        int i;
        
        // Regression mode saves every point row but skips the result row, so 99 children give 98
        // strings; other modes save every row with the current entry flag.
        if (graphMode == 5) {
            int n = regressionLayout.getChildCount();
            String[] equations = new String[n - 1];
            for (i = 1; i < n; ++i) {
                equations[i - 1] = ((RegressionPointLayout)regressionLayout.getChildAt(i)).getEquationText();
            }
            GraphIO.saveEquations(equations, 5, false);
        } else {
            int n = graphLayout.getChildCount();
            String[] equations = new String[n];
            for (i = 0; i < n; ++i) {
                equations[i] = ((GraphEqLayout)graphLayout.getChildAt(i)).getEquationText();
            }
            GraphIO.saveEquations(equations, graphMode, textBoxEntry);
        }
    }
    
    /**
     * Show intro tutorial
     */
    final void showTutorial() {
        // A second call while the tutorial is open does nothing.
        if (tutorialShown) {
            return;
        }
        
        bannerController.hide();
        tutorialShown = true;
        int n = rootLayout.getChildCount();
        // The tutorial view is inserted just before the scroll view with weight 0, so the scroll
        // view keeps the remaining space.
        for (int i = 0; i < n; ++i) {
            if (rootLayout.getChildAt(i) == scrollView) {
                tutorialView = new TutorialView(this, this, 536870912);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.weight = 0.0f;
                tutorialView.setLayoutParams(params);
                rootLayout.addView(tutorialView, i);
                break;
            }
        }
    }
    
    /**
     * FinishListener (intro tutorial)
     */
    @Override
    public final void onFinish() {
        // Counts the tutorial as seen, removes its view and brings the banner back; tutorialShown
        // is cleared so the tutorial can be opened again from the menu.
        TutorialView.incrementTutorialCount(this, 536870912);
        rootLayout.removeView(tutorialView);
        tutorialView = null;
        tutorialShown = false;
        bannerController.show();
    }
    
    private boolean isPlainNumber(String arg) {
        // True only if every character is a digit, '.', 'E' or the Unicode minus sign U+2212. For
        // example, "1.5E−3" passes, while "x+1" and a hyphen-minus fail. An empty string also
        // returns true, so callers check the length themselves.
        boolean result = true;
        
        for (int i = 0, n = arg.length(); i < n; ++i) {
            char ch = arg.charAt(i);
            switch (ch) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                case '.':
                case 'E':
                case '\u2212':
                    break;
                default:
                    result = false;
                    break;
            }
            if (!result) {
                break;
            }
        }
        
        return result;
    }
    
    /**
     * Export regression data to CSV
     * @param path destination for exporting the data
     */
    void exportCsv(String path) {
        File file = new File(path);
        try {
            PrintWriter pw = new PrintWriter(file, "UTF-8");
            int n = regressionLayout.getChildCount();
            // Walks the point rows in x/y pairs: rows 1 and 2, then 3 and 4, and so on.
            for (int i = 1; i < n; i += 2) {
                String sx = ((RegressionPointLayout)regressionLayout.getChildAt(i)).getEquationText();
                String sy = ((RegressionPointLayout)regressionLayout.getChildAt(i + 1)).getEquationText();
                // A pair is written only if both parts are non-empty plain numbers. The Unicode
                // minus is turned into an ASCII hyphen, so "−2" and "3" become the line "-2,3".
                if (sx.length() > 0 && sy.length() > 0 &&
                        isPlainNumber(sx) && isPlainNumber(sy)) {
                    sx = sx.replace('\u2212', '-');
                    sy = sy.replace('\u2212', '-');
                    pw.println(sx + "," + sy);
                }
            }
            pw.close();
        } catch (Exception ex) {
            // A failure to open or write the file shows an error dialog.
            AlertDialogs.show(this, StringIds.error, StringIds.save_file_error);
        }
        // The media scanner is told about the path after the write attempt.
        ArchiveUtils.scanMediaFile(path);
    }
    
    /**
     * Import data from CSV
     * @param path path to load the data from
     * Lines with a single comma, period, semicolon or tab are supported
     */
    void importCsv(String path) {
        try {
            BufferedReader br = new BufferedReader(new FileReader(path));
            ArrayList<String> sList = new ArrayList<String>();
            ArrayList<Character> cList = new ArrayList<Character>();
            String s;
            // Each of the four candidate separators survives only if every kept line contains it
            // exactly once; the first survivor, in the order comma, period, semicolon, tab, is
            // used.
            cList.add(','); cList.add('.'); cList.add(';'); cList.add('\t');
            s = br.readLine();
            int nChar = cList.size();
            while (s != null) {
                // Lines shorter than 3 characters are skipped, since the shortest pair, such as
                // "1,2", needs three.
                if (s.length() < 3) {
                    // Too short -- ignore
                    s = br.readLine();
                    continue;
                }
                sList.add(s);
                int nLineLength = s.length();
                for (int i = 0; i < nChar; ++i) {
                    int nCount = 0;
                    char c = cList.get(i);
                    for (int j = 0; j < nLineLength; ++j) {
                        if (s.charAt(j) == c) {
                            ++nCount;
                        }
                    }
                    if (nCount != 1) {
                        // Not exactly one occurrence
                        cList.remove(i);
                        // After a removal, the next candidate has moved down to index i, so i and
                        // nChar are stepped back to avoid skipping it. For example, "1.5;2" keeps
                        // the period and the semicolon, and a later "3;4" drops the period,
                        // leaving the semicolon.
                        --i;
                        --nChar;
                    }
                }
                s = br.readLine();
            }
            br.close();
            // With no candidate left, the exception goes to the error dialog below, and the rows
            // have not been cleared yet.
            if (nChar <= 0) {
                // No separator candidate left
                throw new Exception();
            }
            // Rows are cleared without moving the cursor, which is placed once the import ends.
            clearEquations(false);
            String separator = cList.get(0).toString();
            final int nChildren = regressionLayout.getChildCount();
            int nPoints = 0;
            for (String line : sList) {
                // The separator is quoted because the period is a regex metacharacter in split. A
                // line that does not split into exactly two fields is skipped.
                String[] args = line.split(Pattern.quote(separator));
                if (args.length != 2) {
                    continue;
                }
                // Both fields are normalised and parsed into rows before being put into an
                // adjacent x/y pair of point rows.
                String s1 = normalizeNumber(args[0]);
                String s2 = normalizeNumber(args[1]);
                MathRow row1 = FormulaParser.buildFormula(this, s1, 3, textBoxEntry);
                MathRow row2 = FormulaParser.buildFormula(this, s2, 3, textBoxEntry);
                // Point k (counting from 0) goes to rows 2k + 1 and 2k + 2, e.g. the third
                // accepted line fills rows 5 and 6.
                int childIndex = nPoints + 1;
                RegressionPointLayout npl1 = (RegressionPointLayout)regressionLayout.getChildAt(childIndex);
                RegressionPointLayout npl2 = (RegressionPointLayout)regressionLayout.getChildAt(childIndex + 1);
                npl1.getEquationLayout().setHorizontalLayout(row1);
                npl2.getEquationLayout().setHorizontalLayout(row2);
                // Each line fills two entries
                nPoints += 2;
                // Stop when the entries run out: child 0 is the result row, so the entries
                // are the other nChildren - 1 children
                if (nPoints >= nChildren - 1) {
                    break;
                }
            }
            // Reset cursor
            MathLayout ml = ((RegressionPointLayout)regressionLayout.getChildAt(1)).getEquationLayout();
            // The cursor is placed at the start of the first point row.
            MathRow mr = ml.getHorizontalLayout();
            mr.moveCursorTo(0);
        } catch (Exception ex) {
            AlertDialogs.show(this, StringIds.error, StringIds.load_file_error);
        }
    }
    
    private String normalizeNumber(String input) {
        // Maps comma to period, hyphen to U+2212 and 'e' to 'E', and deletes any other character
        // outside digits, '.', 'E' and U+2212. For example, " -1,5e3 " becomes "−1.5E3".
        StringBuilder sb = new StringBuilder(input);
        for (int i = 0, n = sb.length(); i < n; ++i) {
            switch (sb.charAt(i)) {
                case ',':
                    sb.setCharAt(i, '.');
                    break;
                case '-':
                    sb.setCharAt(i, '\u2212');
                    break;
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                case '.':
                case '\u2212':
                case 'E':
                    break;
                case 'e':
                    sb.setCharAt(i, 'E');
                    break;
                default:
                    // After a deletion the next character has moved to index i, so both n and i
                    // are stepped back.
                    sb.deleteCharAt(i);
                    --n;
                    --i;
                    break;
            }
        }
        return sb.toString();
    }
    
    void scheduleRegression() {
        // Debounce: the starter still waiting and any running task are cancelled under lock before
        // a new starter is posted.
        synchronized (lock) {
            if (pendingRunnable != null) {
                delayHandler.removeCallbacks(pendingRunnable);
            }
            if (regressionTask != null) {
                regressionTask.cancel(false);
            }
        }
        // On the first call, the result row is emptied and an indeterminate spinner is added to
        // it; the spinner is created only once.
        if (progressBar == null) {
            // Lazy initialization
            GraphEqLayout gl = (GraphEqLayout)regressionLayout.getChildAt(0);
            gl.replaceEquation("");
            progressBar = new ProgressBar(this);
            progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            progressBar.setIndeterminate(true);
            gl.getEquationLayout().addView(progressBar);
        }
        // The new starter runs 1500 ms after the latest call, so each call pushes the start back
        // by another 1.5 seconds.
        pendingRunnable = new RegressionStarter(this);
        delayHandler.postDelayed(pendingRunnable, 1500L);
    }
}
