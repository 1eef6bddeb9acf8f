/*
 * Runs the main calculator screen: a keypad edits the last row of ProblemLayout, whose earlier
 * children are pairs of read-only rows (problem, then result) loaded from the current workspace.
 * Each key goes through onKeySelected, which edits the editor row, records an undo state and, in
 * live mode, calls evaluate. evaluate starts a CalculationTask. addCalculation then turns the
 * editor row and the result row after it into history, stores the problem in the workspace and
 * opens a new editor row. onResume reloads settings and rebuilds the history when the workspace
 * changed, and onPause saves the workspace and the typed expression that loadHistory reads back.
 * keypadFlags collects radix, selection and undo/redo bits, and rebuildKeypad turns them into a
 * new key map.
 */
package com.talvovia.calculator;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talvovia.builder.FormulaParser;
import com.talvovia.calculator.workspace.WorkspaceData;
import com.talvovia.calculator.workspace.WorkspaceIO;
import com.talvovia.calculator.workspace.WorkspaceManageActivity;
import com.talvovia.dialog.ChoiceListener;
import com.talvovia.dialog.HelpDialogFragment;
import com.talvovia.dialog.InputDialogs;
import com.talvovia.dialog.TextInputListener;
import com.talvovia.graph.GraphEquationActivity;
import com.talvovia.keypad.KeyCell;
import com.talvovia.keypad.KeyMap;
import com.talvovia.keypad.KeySelectActivity;
import com.talvovia.keypad.KeySelectCallback;
import com.talvovia.keypad.KeyboardManageActivity;
import com.talvovia.keypad.KeypadView;
import com.talvovia.library.LibraryManageActivity;
import com.talvovia.library.LibraryIO;
import com.talvovia.prefs.SettingsActivity;
import com.talvovia.util.AppContextHolder;
import com.talvovia.util.ParseResult;
import com.talvovia.view.MathClickListener;
import com.talvovia.view.MathLayout;
import com.talvovia.view.MathRow;

import java.util.LinkedList;

/**
 * The main calculator screen and the launcher: an editor row with the keypad, the history of the
 * current workspace above it, and a toolbar for the result format, trig unit and base.
 */
public class CalculatorUIActivity extends BaseCalculatorActivity implements KeySelectCallback,
        DialogInterface.OnCancelListener, MathClickListener, ChoiceListener, FinishListener,
        View.OnLongClickListener, TextInputListener {
    /** Scaled touch slop, set in onCreate; MathLayout reads it to tell a tap from a drag. */
    private static int touchSlop = 8;

    /**
     * When true, a result row always follows the editor row and every edit re-evaluates; when
     * false, a hidden result row is added only per evaluation.
     */
    boolean liveEvaluate;
    /**
     * The live-mode result that the equals key stores through addCalculation; it is null while the
     * editor row is empty and after it has been stored.
     */
    WorkspaceData pendingResult;
    Runnable pendingCallback;
    final Handler progressHandler = new Handler();
    ProblemLayout problemLayout;
    MathLayout currentLayout;
    /**
     * The running calculation; while it is non-null, evaluate only cancels it and the equals key
     * in non-live mode does nothing.
     */
    CalculationTask evalTask;
    TwoDScrollView historyScroller;
    /**
     * One of 2, 8, 10 or 16, read from settings in onResume and changed by baseClick.
     */
    int numberBase = 10;
    boolean exactMode;
    boolean isPaid;
    /**
     * Set outside this listing; onKeySelected clears it after every key, so it affects only the
     * first key typed after it is set.
     */
    boolean skipAnsReplace;
    ProgressBar progressBar;
    ProgressDialog progressDialog;

    private KeypadView keypadView;
    private LinearLayout rootLayout;
    private TextView apartView, factorView, intOnlyView, trigUnitView, baseView;
    private int keypadFlags;
    private float fontSize;
    private WorkspaceIO workspace;
    private String workspaceName;
    private long workspaceModified;
    private TutorialView tutorialView;
    /**
     * A key chosen in the key picker, held until onResume applies it and clears it.
     */
    private KeyCell pendingKey;
    /** Undo and redo states of the editor row: display text and cursor offset. */
    private final LinkedList<ParseResult> undoStack = new LinkedList<ParseResult>();
    /**
     * Filled only by undo through restoreEditor, and emptied by any new edit and by a new editor
     * row.
     */
    private final LinkedList<ParseResult> redoStack = new LinkedList<ParseResult>();

    /**
     * Returns the default of 8 until an onCreate has run; it is static so that views can read it
     * without a reference to this activity.
     */
    public static int getTouchSlop() {
        return touchSlop;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The app-wide context and settings come first: the views and the keypad read them.
        AppContextHolder.context = getApplicationContext();
        SettingsActivity.applyPreferences(this);
        super.onCreate(savedInstanceState);
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        WorkspaceIO.initDefault(this);
        DataMigrator.upgradeData(this);
        LibraryIO.load();
        isPaid = AppContextHolder.isFullVersion();
        CalcEngIface.setPaid(isPaid);
        if (SettingsActivity.isSolvingGraphEq(this)) {
            // The graph solver did not finish last time: report the equations that crashed it.
            SettingsActivity.setSolvingGraphEq(this, false);
            new ErrorReportThread(this).start();
        }

        setContentView(LayoutRes.calculator);
        rootLayout = (LinearLayout) findViewById(IdRes.calcRootLayout);
        keypadView = (KeypadView) findViewById(IdRes.calcKeyboard);
        keypadView.setKeypadCallback(this);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && SettingsActivity.getKeyboardLandscapePosition() != 0) {
            // The keypad stands beside the history, on the left or the right.
            rootLayout.setOrientation(LinearLayout.HORIZONTAL);
            rootLayout.removeView(keypadView);
            // Position 1 puts the keypad at index 0 (the left); any other non-zero value puts it
            // at index 1. Zero width with weight 1 makes it share the row's width.
            rootLayout.addView(keypadView, SettingsActivity.getKeyboardLandscapePosition() == 1 ? 0 : 1,
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        historyScroller = (TwoDScrollView) findViewById(IdRes.calcScroller);
        setScrollView(historyScroller);
        // The history and the editor rows are all children of this one layout, the scroller's
        // first child.
        problemLayout = (ProblemLayout) historyScroller.getChildAt(0);
        apartView = (TextView) findViewById(IdRes.calcApart);
        factorView = (TextView) findViewById(IdRes.calcFactor);
        intOnlyView = (TextView) findViewById(IdRes.calcIntOnly);
        trigUnitView = (TextView) findViewById(IdRes.calcTrigUnit);
        baseView = (TextView) findViewById(IdRes.calcBase);
        // Each toolbar label shows its help on a long press through onLongClick; short taps go to
        // the xxxClick methods.
        apartView.setOnLongClickListener(this);
        factorView.setOnLongClickListener(this);
        intOnlyView.setOnLongClickListener(this);
        trigUnitView.setOnLongClickListener(this);
        baseView.setOnLongClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings may have changed on another screen while this one was in the background.
        boolean relayout = liveEvaluate != SettingsActivity.isLiveResults();
        liveEvaluate = SettingsActivity.isLiveResults();
        numberBase = SettingsActivity.getBase();
        exactMode = SettingsActivity.isIntOnly();
        float fontSize = SettingsActivity.loadFontSize(this);
        if (this.fontSize != fontSize) {
            // The rows built before keep their text size until it is reset.
            this.fontSize = fontSize;
            for (int i = 0, n = problemLayout.getChildCount(); i < n; ++i) {
                ((MathLayout) problemLayout.getChildAt(i)).getHorizontalLayout().resetTextSize();
            }
        }
        SettingsActivity.applyKeepScreenOn(this);
        updateToolbar();

        workspace = WorkspaceManageActivity.getCurrentWorkspace(this);
        // Rebuilds on a live-mode change, on the first resume (no editor row yet), when another
        // workspace was chosen, or when the workspace was modified since this screen last loaded
        // or saved it.
        if (relayout || currentLayout == null || !workspace.getName().equals(workspaceName)
                || workspace.getLastModified() != workspaceModified) {
            // The memories and functions go to the engine with the workspace; the engine keeps
            // them while this process lives.
            loadHistory();
            workspace.restoreToCalc(numberBase, exactMode);
        }
        CalcEngIface.setBase(numberBase);

        rebuildKeypad();

        // Applied after the history and keypad are rebuilt, so that the key reaches the current
        // editor row.
        if (pendingKey != null) {
            onKeySelected(pendingKey);
            pendingKey = null;
        }
        if (tutorialView == null && TutorialView.isTutorialPending(this, 268435456)) {
            showTutorial();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (evalTask != null) {
            evalTask.cancel(true);
        }
        clearEditor();
        // The modified time is taken right after saving, so the next onResume does not reload this
        // screen's own save.
        workspace.saveFromCalc(numberBase);
        workspaceModified = workspace.getLastModified();
        // Saved under the key that loadHistory reads, so the typed expression comes back after a
        // rebuild or a restart; commit writes it synchronously.
        getPreferences(MODE_PRIVATE).edit()
                .putString("currentExpression", currentLayout.getHorizontalLayout().getDisplayText()).commit();
    }

    /**
     * Rebuilds the history from the current workspace, then the editor row with the expression
     * that was being typed.
     */
    private void loadHistory() {
        removeCursor();
        problemLayout.removeAllViews();
        workspaceName = workspace.getName();
        workspaceModified = workspace.getLastModified();
        // Each loaded problem adds two rows, its name and then its description; a problem that
        // loads as null adds none.
        for (int i = 0, n = workspace.getCurrentSize(); i < n; ++i) {
            WorkspaceData data = workspace.loadProblem(i, false, null);
            if (data != null) {
                problemLayout.addView(historyRow(data.name, data.digitGroupingSize, ColorIds.problem_bg));
                problemLayout.addView(historyRow(data.description, data.digitGroupingSize, ColorIds.result_bg));
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Without a saved expression the editor row starts empty.
        addEditorRow(prefs.getString("currentExpression", ""));
    }

    private MathLayout historyRow(String text, int groupSize, int colorId) {
        // History rows cannot be edited, but taps reach onMathLayoutClick.
        MathLayout ml = new MathLayout(this, FormulaParser.buildFormula(this, text, groupSize, false));
        ml.setDigitGroupingSize(groupSize);
        ml.disableEditing();
        ml.setBackgroundColor(getResources().getColor(colorId));
        ml.setOnMlClickListener(this);
        return ml;
    }

    /** Appends an editable row holding the text, with the cursor at its end, and a live result row. */
    private void addEditorRow(String text) {
        // Digit grouping follows the current radix, so the same grouping is used by the result
        // row.
        int size = MathLayout.groupSizeForRadix(numberBase);
        currentLayout = new MathLayout(this, FormulaParser.buildFormula(this, text, size, false));
        currentLayout.setDigitGroupingSize(size);
        currentLayout.enableEditing();
        problemLayout.addView(currentLayout);
        if (liveEvaluate) {
            problemLayout.addView(resultRow());
        }
        // Puts the cursor at the end of the loaded text, as the method comment states.
        currentLayout.getHorizontalLayout().getRightOffset(text.length());
        // Undo states belong to a single editor row, so both stacks start empty for a new one.
        undoStack.clear();
        redoStack.clear();
    }

    private MathLayout resultRow() {
        MathLayout ml = new MathLayout(this);
        ml.setDigitGroupingSize(MathLayout.groupSizeForRadix(numberBase));
        ml.disableEditing();
        ml.setBackgroundColor(getResources().getColor(ColorIds.result_bg));
        return ml;
    }

    /**
     * Starts the calculation of the editor row. A running one is cancelled first; in live mode its
     * cancellation starts this again.
     */
    void evaluate() {
        if (evalTask != null) {
            evalTask.cancel(true);
            return;
        }
        MathRow row = currentLayout.getHorizontalLayout();
        String expression = row.getPlainText();
        // An empty row clears the live result (the last child) and pendingResult, so the equals
        // key then stores nothing.
        if (expression.length() == 0) {
            if (liveEvaluate) {
                pendingResult = null;
                ((MathLayout) problemLayout.getChildAt(problemLayout.getChildCount() - 1))
                        .getHorizontalLayout().clearContents();
            }
            return;
        }
        if (!liveEvaluate) {
            // Hidden until addCalculation shows it, or removed again by checkParseError when
            // parsing fails.
            MathLayout result = resultRow();
            result.setVisibility(View.INVISIBLE);
            problemLayout.addView(result);
        }
        // The task receives both the display text and the plain text given to the engine.
        evalTask = new CalculationTask(this, row.getDisplayText(), expression);
        evalTask.execute();
    }

    /**
     * True when the last calculation could not be parsed: nothing is stored, the input stays and,
     * unless quiet, the cursor goes to the error.
     */
    boolean checkParseError(boolean quiet) {
        int position = CalcEngIface.getParseErrorIndex();
        // A negative index means the engine parsed the expression.
        if (position < 0) {
            return false;
        }
        // Only non-live evaluation added a result row per run; the live result row stays under the
        // editor.
        if (!liveEvaluate) {
            problemLayout.removeViewAt(problemLayout.getChildCount() - 1);
        }
        if (!quiet) {
            // Moves the cursor to the position the engine reported for the error.
            currentLayout.getHorizontalLayout().getLeftOffset(position, "Ans");
            scrollToCursor(0);
        }
        return true;
    }

    /**
     * Turns the editor row and its result into history rows, stores them in the workspace and
     * opens a new editor row.
     */
    void addCalculation(WorkspaceData data) {
        // Example: with a maximum of 50 and 50 problems, problem 0 goes; its two rows are children
        // 0 and 1, and after the first removal the second row moves to index 0, hence two removals
        // at 0. A maximum of 0 with no problems removes nothing.
        if (workspace.getCurrentSize() >= workspace.getMaxSize() && workspace.getCurrentSize() > 0) {
            // The workspace is full: the oldest problem makes room.
            workspace.removeProblem(0);
            problemLayout.removeViewAt(0);
            problemLayout.removeViewAt(0);
        }
        workspace.addProblem(data);
        workspaceModified = workspace.getLastModified();

        removeCursor();
        // Looked up after any removal above, which shifts the editor row two places up.
        int index = problemLayout.indexOfChild(currentLayout);
        problemLayout.removeViewAt(index);
        problemLayout.addView(historyRow(data.name, data.digitGroupingSize, ColorIds.problem_bg), index);
        // The row after the editor row is the live result row or the hidden one evaluate added.
        MathLayout result = (MathLayout) problemLayout.getChildAt(index + 1);
        result.setVisibility(View.VISIBLE);
        result.setOnMlClickListener(this);
        pendingResult = null;
        addEditorRow("");
        // Posted so the scroll runs after the new rows have been laid out.
        historyScroller.post(new ScrollToBottomRunnable(this));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (evalTask != null) {
            evalTask.cancel(true);
        }
    }

    /**
     * A tap on a result that has steps opens them.
     */
    @Override
    public void onMathLayoutClick(MathLayout ml) {
        int index = problemLayout.indexOfChild(ml);
        // Odd indices are result rows; indices at or beyond twice the workspace size are the
        // editor and live result rows. Example: index 5 is the result of problem 2.
        if (ml == currentLayout || index % 2 == 0 || index >= workspace.getCurrentSize() * 2) {
            return;
        }
        WorkspaceData data = workspace.loadProblem(index / 2, true, null);
        if (data != null && data.items != null && data.items.length > 0) {
            Intent intent = new Intent(this, StepByStepActivity.class);
            intent.putExtra("steps", data.items);
            intent.putExtra("digit_grouping_size", data.digitGroupingSize);
            startActivity(intent);
        }
    }

    @Override
    public void onKeySelected(KeyCell key) {
        MathRow mr = currentLayout.getHorizontalLayout();
        // Captured before the key acts, so that it can be pushed as the undo state.
        ParseResult before = editorState();
        switch (key.code) {
            // Clears the editor row and puts the cursor at its start.
            case 65537:
                clearEditor();
                removeCursor();
                mr.clearContents();
                mr.moveCursorTo(0);
                break;
            // Reformats the selection when there is one; otherwise calls unwrap on the expression
            // at the cursor.
            case 65538:
                if (getSelectedLayout() != null) {
                    reformatExpression();
                } else {
                    getExpressionByMode(0).unwrap(null);
                }
                break;
            // In live mode stores the pending result; otherwise starts an evaluation unless one is
            // running. It returns early, so no undo state is recorded and nothing is re-evaluated.
            case 65539:
                if (liveEvaluate) {
                    if (pendingResult != null) {
                        addCalculation(pendingResult);
                    }
                } else if (evalTask == null) {
                    evaluate();
                }
                return;
            case 65583:
                // Undo and redo return early so that the restore itself is not recorded as an
                // edit.
                restoreEditor(undoStack, redoStack);
                return;
            case 65584:
                restoreEditor(redoStack, undoStack);
                return;
            case 65603:
                refresh();
                break;
            case 65604:
                // Copying leaves the text unchanged, so it returns without an undo state or
                // evaluation.
                copyToClipboard();
                clearEditor();
                return;
            case 65605:
                if (getSelectedLayout() != null) {
                    reformatExpression();
                }
                pasteFromClipboard();
                break;
            case 65613:
                // Request code 30 is matched in onActivityResult, which keeps the chosen key for
                // onResume.
                Intent intent = new Intent(this, KeySelectActivity.class);
                intent.putExtra("keys", KeyMap.getKeyOptions(keypadView.getKeypad(), keypadFlags,
                        getResources().getConfiguration().orientation));
                startActivityForResult(intent, 30);
                return;
            case 65585:
                // Falls through to the default branch in text-box entry mode.
                if (!SettingsActivity.isTextBoxEntry()) {
                    // A matrix is drawn at its size, so the size is asked first.
                    InputDialogs.show(this, StringIds.matrix_size, StringIds.ok, "2x2");
                    return;
                }
                // In text-box entry the key types the matrix function.
            default:
                if (getSelectedLayout() != null) {
                    reformatExpression();
                }
                // Example: after a result, with the flag set, an empty editor row and the setting
                // on, typing + first sends code 65582 and then the + key.
                if (skipAnsReplace && takesLeftOperand(key.code) && mr.getPlainText().length() == 0
                        && SettingsActivity.isPasteAns(this)) {
                    // The first operator typed after a result works on the answer.
                    getExpressionByMode(0).handleKeyCode(65582);
                }
                getExpressionByMode(0).handleKey(key);
                break;
        }
        skipAnsReplace = false;
        // Only a change of display text records a state, so cursor moves alone leave the stacks as
        // they are; a new edit makes the redo states invalid.
        if (!before.first.equals(currentLayout.getHorizontalLayout().getDisplayText())) {
            undoStack.addFirst(before);
            redoStack.clear();
            updateUndoFlags();
        }
        if (liveEvaluate) {
            evaluate();
        }
        scrollToCursor(0);
    }

    /** Operators that need a left operand: + − × ÷ ^, x², x³, !, %, mod and transpose. */
    private static boolean takesLeftOperand(int code) {
        switch (code) {
            case '+': case 0x2212: case 0xd7: case 0xf7: case '^': case '!': case '%':
            case 65544: case 65545: case 65549: case 65614:
                return true;
            default:
                return false;
        }
    }

    /** Inserts a matrix of the size entered, such as 2x3. */
    @Override
    public void onNameEntered(int titleId, String text) {
        // Splits on x, × or a comma with optional spaces: "2 x 3" gives 2 rows and 3 columns. Each
        // side must be 1 to 99; "0x3", "100x2" or "2x3x4" insert nothing, without any message.
        String[] size = text.trim().split("\\s*[x\u00d7,]\\s*");
        if (size.length == 2 && size[0].matches("[1-9][0-9]?") && size[1].matches("[1-9][0-9]?")) {
            if (getSelectedLayout() != null) {
                reformatExpression();
            }
            getExpressionByMode(0).insertMatrixSized(Integer.parseInt(size[0]), Integer.parseInt(size[1]), false);
            if (liveEvaluate) {
                evaluate();
            }
        }
    }

    /** The editor row's display text and cursor offset. */
    private ParseResult editorState() {
        MathRow mr = currentLayout.getHorizontalLayout();
        // The character count is what restoreEditor passes to getRightOffset as the cursor offset.
        return new ParseResult(mr.getDisplayText(), mr.countCharacters());
    }

    private void restoreEditor(LinkedList<ParseResult> from, LinkedList<ParseResult> to) {
        if (from.isEmpty()) {
            return;
        }
        clearEditor();
        // The current state goes onto the other stack first, so redo after undo returns to it.
        // Example: undo stack [A] with B shown: undo pushes B onto redo and shows A.
        to.addFirst(editorState());
        ParseResult state = from.removeFirst();
        removeCursor();
        // Rebuilt from the saved text, using the row's current digit grouping and the entry mode
        // setting.
        MathRow parsed = FormulaParser.buildFormula(this, (String) state.first,
                currentLayout.getDigitGroupingSize(), SettingsActivity.isTextBoxEntry());
        currentLayout.setHorizontalLayout(parsed);
        parsed.getRightOffset((Integer) state.second);
        updateUndoFlags();
        if (liveEvaluate) {
            evaluate();
        }
    }

    private void updateUndoFlags() {
        // Bit 0x1000 offers undo and bit 0x2000 redo; the keypad is rebuilt only when a bit
        // changed.
        int flags = keypadFlags & ~0x3000;
        if (!undoStack.isEmpty()) {
            flags |= 0x1000;
        }
        if (!redoStack.isEmpty()) {
            flags |= 0x2000;
        }
        if (flags != keypadFlags) {
            keypadFlags = flags;
            rebuildKeypad();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A key chosen in the picker is applied in onResume, once this screen is in front again.
        if (requestCode == 30 && resultCode == RESULT_OK) {
            // A non-zero key_id takes priority; otherwise a library key name becomes a key of code
            // 65623 carrying that name.
            if (data.getIntExtra("key_id", 0) != 0) {
                pendingKey = new KeyCell(data.getIntExtra("key_id", 0), 0);
            } else if (data.getStringExtra("lib_key_name") != null) {
                pendingKey = new KeyCell(65623, 0, data.getStringExtra("lib_key_name"), "");
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and menu keep their default handling; every other key is consumed, even when it
        // maps to 0.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            return super.onKeyDown(keyCode, event);
        }
        int keyID = KeyMap.mapKeyEvent(keyCode, event);
        // Codes 65631 and 65632 move the cursor without any undo state or evaluation.
        if (keyID == 65631) {
            getExpressionByMode(0).moveLeft(0);
        } else if (keyID == 65632) {
            getExpressionByMode(0).moveRight(0);
        } else if (keyID != 0) {
            onKeySelected(new KeyCell(keyID, 0));
        }
        return true;
    }

    @Override
    protected void onLayoutSelected(MathLayout layout) {
        // Bits 0xc offer the keys that act on a selection.
        if (layout == null) {
            keypadFlags &= ~0xc;
        } else {
            keypadFlags |= 0xc;
        }
        rebuildKeypad();
    }

    private void rebuildKeypad() {
        // Bits 0x30 give the radix: 2, 8, 10 and 16 are 0x00, 0x10, 0x20 and 0x30.
        keypadFlags = (keypadFlags & ~0x30) | (numberBase == 2 ? 0 : numberBase == 8 ? 0x10 : numberBase == 10 ? 0x20 : 0x30);
        keypadView.setKeypad(KeyboardManageActivity.getKeyMap(this,
                getResources().getConfiguration().orientation,
                SettingsActivity.getKeyboardLandscapePosition(), keypadFlags));
    }

    private void updateToolbar() {
        apartView.setText(SettingsActivity.isApart() ? StringIds.apart_label : StringIds.together_label);
        factorView.setText(SettingsActivity.isFactor() ? StringIds.factor_label : StringIds.expand_label);
        intOnlyView.setText(exactMode ? StringIds.exact_label : StringIds.decimal_label);
        // Unit 1 shows degrees, 2 grads, and any other value radians.
        trigUnitView.setText(SettingsActivity.getTrigUnit() == 1 ? StringIds.deg
                : SettingsActivity.getTrigUnit() == 2 ? StringIds.grad : StringIds.rad);
        // Any base other than 2, 8 or 16 shows as base 10.
        baseView.setText(numberBase == 2 ? StringIds.base_2 : numberBase == 8 ? StringIds.base_8
                : numberBase == 16 ? StringIds.base_16 : StringIds.base_10);
    }

    public final void apartClick(View v) {
        SettingsActivity.setApart(this, !SettingsActivity.isApart());
        updateToolbar();
    }

    public final void factorClick(View v) {
        SettingsActivity.setFactor(this, !SettingsActivity.isFactor());
        updateToolbar();
    }

    public final void intOnlyClick(View v) {
        // The new mode is stored in settings; updateToolbar reads the field for its label.
        exactMode = !exactMode;
        SettingsActivity.setIntOnlyEnabled(this, exactMode);
        updateToolbar();
    }

    /** Cycles rad, deg, grad. */
    public final void trigUnitClick(View v) {
        // Example: unit 2 (grad) becomes (2 + 1) % 3 = 0 (rad).
        SettingsActivity.setTrigUnit(this, (SettingsActivity.getTrigUnit() + 1) % 3);
        updateToolbar();
    }

    /** Cycles the bases 10, 16, 2, 8; the numbers in the editor row are converted. */
    public final void baseClick(View v) {
        // Example: base 2 becomes 8 and base 8 becomes 10; any value outside the cycle becomes 10.
        int base = numberBase == 10 ? 16 : numberBase == 16 ? 2 : numberBase == 2 ? 8 : 10;
        clearEditor();
        // Converts while numberBase still holds the old base, which is then stored as the last
        // base before the new one is set.
        currentLayout.getHorizontalLayout().convertBase(numberBase, base);
        currentLayout.setDigitGroupingSize(MathLayout.groupSizeForRadix(base));
        SettingsActivity.setLastBase(this, numberBase);
        SettingsActivity.setBase(this, base);
        CalcEngIface.setBase(base);
        numberBase = base;
        updateToolbar();
        rebuildKeypad();
    }

    /** A long press on a toolbar button shows its help. */
    @Override
    public boolean onLongClick(View v) {
        // Any view other than the first four, including baseView, gets help key 65628.
        int key = v == apartView ? 65624 : v == factorView ? 65625 : v == intOnlyView ? 65626
                : v == trigUnitView ? 65627 : 65628;
        HelpDialogFragment.showHelp(this, key);
        return true;
    }

    /** The variable-domain chooser, opened by a long press on a variable key. */
    @Override
    public void onChoiceSelected(int arrayResID, int selected) {
        // Only the variable-domain list is handled; the variable is the current help key taken as
        // a char.
        if (arrayResID == ArrayIds.varDomains) {
            SettingsActivity.setVarDomain(this, (char) HelpDialogFragment.getCurrentHelpKey(), selected);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(MenuRes.calculator_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == IdRes.MenuItemGraphEq) {
            Intent intent = new Intent(this, GraphEquationActivity.class);
            // Brings a running graph screen to the front instead of starting another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else if (id == IdRes.MenuItemWorkspaces) {
            startActivity(new Intent(this, WorkspaceManageActivity.class));
        } else if (id == IdRes.MenuItemLibrary) {
            startActivity(new Intent(this, LibraryManageActivity.class));
        } else if (id == IdRes.MenuItemKeyboards) {
            startActivity(new Intent(this, KeyboardManageActivity.class));
        } else if (id == IdRes.MenuItemSettings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == IdRes.MenuItemIntroTutorial) {
            showTutorial();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** Shows the calculator tutorial above the history. */
    private void showTutorial() {
        // Only one tutorial view exists; it is placed just above the history scroller in the
        // scroller's parent column.
        if (tutorialView == null) {
            tutorialView = new TutorialView(this, this, 268435456);
            tutorialView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout column = (LinearLayout) historyScroller.getParent();
            column.addView(tutorialView, column.indexOfChild(historyScroller));
        }
    }

    @Override
    public void onFinish() {
        // The count is raised before removal; clearing the field lets showTutorial add a new view
        // later.
        TutorialView.incrementTutorialCount(this, 268435456);
        ((LinearLayout) tutorialView.getParent()).removeView(tutorialView);
        tutorialView = null;
    }
}
