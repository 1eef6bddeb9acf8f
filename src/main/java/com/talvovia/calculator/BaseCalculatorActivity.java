/*
 * Shared base for calculator screens that edit math expressions. It owns one blinking cursor image
 * that moves between expression rows, two popup handles drawn beside a selected layout, and the
 * selection that a long press starts. A touch handler calls postLongPress, and LongPressRunnable
 * later selects the layout, gives it to both popups and sets focus mode 1; clearEditor undoes all
 * of that. Focus modes 0, 1 and 2 pick the cursor's row or the first or second selection end, both
 * here and in ScrollToCursorRunnable. Edits rebuild a row by re-parsing its text with
 * FormulaParser.
 */
package com.talvovia.calculator;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.talvovia.builder.FormulaParser;
import com.talvovia.util.BoolProvider;
import com.talvovia.util.ParseResult;
import com.talvovia.prefs.SettingsActivity;
import com.talvovia.view.BaseView;
import com.talvovia.view.CursorElement;
import com.talvovia.view.MathLayout;
import com.talvovia.view.MathRow;
import com.talvovia.view.ProblemPopupView;

public abstract class BaseCalculatorActivity extends SherlockFragmentActivity implements ScrollListener {
	private CursorElement cursor = null;
	ImageView cursorImage = null;
	/**
	 * Starts at 1 to match the 1x1 layout params set in onCreate, so a request for height 1
	 * changes nothing.
	 */
	private int cursorHeight = 1;
	
	MathRow currentExpression = null;
	/**
	 * Static, so it is computed once per process from the density of the first activity created
	 * and then shared by every instance.
	 */
	private static int baseSize = 0;
	
	ProblemPopupView leftPanel;
	ProblemPopupView rightPanel;
	/**
	 * Window coordinates of each popup's top-left corner as last computed by showPopup;
	 * ScrollToCursorRunnable reads them in modes 1 and 2.
	 */
	int leftPopupX, leftPopupY;
	int rightPopupX, rightPopupY;
	private PopupWindow leftPopup, rightPopup;
	int popupWidth;
	private int popupHeight;
	
	private Handler handler = new Handler();
	LongPressRunnable longPressTask = null;
	MathLayout selectedLayout = null;
	/**
	 * Set from outside through setFirstExpression and setSecondExpression, and returned by
	 * getExpressionByMode for modes 1 and 2.
	 */
	private MathRow firstExpression = null, secondExpression = null;
	private int focusMode = 0;
	
	TwoDScrollView scrollView = null;
	
	/**
	 * Static, so the last copied display text outlives the activity instance; pasteFromClipboard
	 * uses it when text box entry is off.
	 */
	private static String savedResult = "";
	
	public static int getBaseSize() { // get base dimension for field display
		return baseSize;
	}

	public static boolean isCursor(BaseView view) {
		return view instanceof CursorElement;
	}
	
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Rounds to the nearest pixel: at density 1.5, 30 * 1.5 + 0.5 = 45.5, which truncates to
		// 45.
		if (baseSize == 0)
			baseSize = (int) (30 * metrics.density + 0.5f);
		
		// create cursor
		if (cursorImage == null) {
			cursor = new CursorElement(this);
			cursorImage = new ImageView(this);
			// The cursor image starts at 1x1 pixels; setCursorHeight later resizes it to the text
			// height.
			ViewGroup.MarginLayoutParams para = new ViewGroup.MarginLayoutParams(
					1, 1);
			para.setMargins(0, 0, 0, 0);
			cursorImage.setLayoutParams(para);
			cursorImage.setBackgroundResource(DrawableIds.cursor);
			cursorImage.setScaleType(ScaleType.FIT_XY);
		}
		
		leftPopup = new PopupWindow(this);
		// With a null background and clipping off, each popup shows only its panel and may extend
		// past the screen edges.
		leftPopup.setBackgroundDrawable(null);
		leftPanel = new ProblemPopupView(this, true);
		leftPanel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		leftPanel.setScaleType(ScaleType.FIT_XY);
		leftPopup.setContentView(leftPanel);
		leftPopup.setClippingEnabled(false);
		
		rightPopup = new PopupWindow(this);
		rightPopup.setBackgroundDrawable(null);
		rightPanel = new ProblemPopupView(this, false);
		rightPanel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		rightPanel.setScaleType(ScaleType.FIT_XY);
		rightPopup.setContentView(rightPanel);
		rightPopup.setClippingEnabled(false);
		
		// At density 1.5 the popups are 38 by 68 pixels (37.5 + 0.5 and 67.5 + 0.5, truncated).
		popupWidth = (int) (25 * metrics.density + 0.5f);
		popupHeight = (int) (45 * metrics.density + 0.5f);
		leftPopup.setWidth(popupWidth);
		rightPopup.setWidth(popupWidth);
		leftPopup.setHeight(popupHeight);
		rightPopup.setHeight(popupHeight);
	}
	
	@Override
	protected void onDestroy() {
		// The cursor is detached before the references are dropped, so scroll tasks that run after
		// this return early.
		if (currentExpression != null)
			currentExpression.removeCursor();
		cursorImage = null;
		cursor = null;
		leftPopup.dismiss();
		rightPopup.dismiss();
		super.onDestroy();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// The cursor background must be an AnimationDrawable or this cast fails; setCallback
			// ties its frame changes to the image view so the view redraws while blinking.
			AnimationDrawable cursorAnimation = (AnimationDrawable) cursorImage.getBackground();
			cursorAnimation.setCallback(cursorImage);
			cursorAnimation.start();
		}
	}
	
	public void stopCursorBlink() {
		// Unlike startCursorBlink this has no null check, so it must not run after onDestroy;
		// selecting frame 0 leaves a stopped cursor on a fixed frame.
		AnimationDrawable cursorAnimation = (AnimationDrawable) cursorImage.getBackground();
		cursorAnimation.stop();
		cursorAnimation.selectDrawable(0);
	}

	public void startCursorBlink() {
		if (cursorImage != null) {
			AnimationDrawable cursorAnimation = (AnimationDrawable) cursorImage.getBackground();
			cursorAnimation.start();
		}
	}

	public final void removeCursor() {
		// The old row loses both its cursor element and the cursor image from its root layout
		// before attachCursor adds them elsewhere.
		if (currentExpression != null) {
			currentExpression.removeCursor();
			currentExpression.getRootLayout().removeView(cursorImage);
		}
		currentExpression = null;
	}
	
	public final CursorElement attachCursor(MathRow exp) {
		// Detaching first matters because a view can have only one parent, and adding cursorImage
		// while still attached would throw.
		removeCursor();
		exp.getRootLayout().addView(cursorImage);
		currentExpression = exp;
		onExpressionSet(currentExpression);
		return cursor;
	}
	
	protected void onExpressionSet(MathRow exp) {};	
	
	public final void setCursorHeight(int height) {
		if (cursorHeight != height) {
			ViewGroup.MarginLayoutParams para = (ViewGroup.MarginLayoutParams) cursorImage.getLayoutParams();
			cursor.setTextSize(height);
			// The width is 5% of the height, rounded: height 40 gives 2.5, truncated to 2 pixels;
			// height 60 gives 3.
			para.width = (int) (height * 0.05f + 0.5f);
			para.height = height;
			cursorHeight = height;
		}
	}
	
	/**
	 * Any mode other than 1 or 2 selects the row holding the cursor; the result may be null.
	 */
	protected final MathRow getExpressionByMode(int mode) {
		MathRow selection;
		switch (mode) {
			case 1: selection = firstExpression; break;
			case 2: selection = secondExpression; break;
			default: selection = currentExpression; break;
		}
		return selection;
	}
	
	public final void postLongPress(MathLayout layout) {
		// Only the newest task is kept in longPressTask, and cancelLongPress removes only that
		// one.
		longPressTask = new LongPressRunnable(this, layout);
		handler.postDelayed(longPressTask, ViewConfiguration.getLongPressTimeout());
	}
	
	public final void cancelLongPress() {
		if (longPressTask != null)
			handler.removeCallbacks(longPressTask);
		longPressTask = null;
	}
	
	public final void clearEditor() {
		// Does nothing unless a layout is selected; otherwise it detaches it, forgets both ends,
		// hides the popups, returns to focus mode 0 and reports a null selection.
		if (selectedLayout != null) {
			selectedLayout.detach(this);
			selectedLayout = null;
			firstExpression = null;
			secondExpression = null;
			if (leftPopup.isShowing())
				leftPopup.dismiss();
			if (rightPopup.isShowing())
				rightPopup.dismiss();
			setFocusMode(0);
			onLayoutSelected((MathLayout) null);
		}
	}
	
	public final void showPopup(BaseView node, int x, int y, boolean left) {
		// x and y arrive relative to node and become window coordinates by adding node's window
		// position.
		int loc[] = new int[2];
		node.getLocationInWindow(loc);
		
		x += loc[0];
		y += loc[1];

		ProblemPopupView panel;
		PopupWindow popup;
		
		if (left) {
			popup = leftPopup;
			panel = leftPanel;
			// The left popup moves left by its own width so its right edge sits on the anchor; the
			// right popup starts at the anchor.
			x -= popupWidth;
			leftPopupX = x;
			leftPopupY = y;
		}
		else {
			popup = rightPopup;
			panel = rightPanel;
			rightPopupX = x;
			rightPopupY = y;
		}
		
		scrollView.getLocationOnScreen(loc);
		
		// A popup stays up while its panel is dragged, or while it overlaps the scroll view
		// horizontally with its top edge inside the view's vertical span; it is only newly shown
		// when a selected layout can act as parent.
		if (panel.isDragging() ||
				(x + popupWidth >= loc[0] && x <= loc[0] + scrollView.getWidth() &&
				y >= loc[1] && y <= loc[1] + scrollView.getHeight())) {
			if (popup.isShowing())
				popup.update(x, y, popupWidth, popupHeight);
			else if (selectedLayout != null)
				popup.showAtLocation(selectedLayout, Gravity.NO_GRAVITY, x, y);
		}
		
		else if (popup.isShowing()) {
			popup.dismiss();
		}
	}
	
	protected abstract void onLayoutSelected(MathLayout layout);
	
	@Override
	public void onScrollChanged(TwoDScrollView source, int l, int t, int oldl, int oldt) {
		if (selectedLayout != null)
			selectedLayout.getHorizontalLayout().setHighlighted(this, false, true);
	}
	
	protected final void setScrollView(TwoDScrollView view) {
		// showPopup, scrollToCursor and the scroll runnables dereference scrollView, so this must
		// run before them.
		scrollView = view;
		leftPanel.setProblemScroller(scrollView);
		rightPanel.setProblemScroller(scrollView);
		scrollView.setOnScrollChangedListener(this);
	}
	
	protected final void refresh() {
		// Copying runs first because reformatExpression calls clearEditor, which drops the
		// selection that copyToClipboard reads.
		copyToClipboard();
		reformatExpression();
	}
	
	protected final void copyToClipboard() {
		if (selectedLayout != null) {
			MathRow root = selectedLayout.getHorizontalLayout();
			if (!SettingsActivity.isTextBoxEntry()) {
				savedResult = root.getDisplayIfEnabled(new BoolProvider(false));
			}
			String toClipboard = root.getEditIfEnabled(new BoolProvider(false));
			if (toClipboard != null) {
				ClipboardManager m = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				m.setText(toClipboard);
			}
			// A null display text is stored as an empty string so a later paste never inserts
			// null.
			if (savedResult == null)
				savedResult = "";
		}
	}
	
	protected final void pasteFromClipboard() {
		String paste;
		if (SettingsActivity.isTextBoxEntry()) {
			paste = "";
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			if (clipboard.hasText()) {
				CharSequence cs = clipboard.getText();
				if (cs != null)
					paste = cs.toString();
			}
		}
		else
			paste = savedResult;
		insertText(paste);
	}
	
	public final void insertText(String paste) {
		// currentExpression must be non-null. After shiftPosition, pr.first is used as the
		// cursor's character offset into the row's display text.
		boolean fixAccuracy = SettingsActivity.isTextBoxEntry();
		ParseResult pr = new ParseResult(0, false);
		MathRow root = (MathRow) currentExpression.getRoot();
		root.shiftPosition(pr);
		if (SettingsActivity.isEnclosePastes())
			paste = "(" + paste + ")";
		String left = root.getDisplayText();
		String content;
		// Example: text 12+3, offset 2, paste 5 with enclosing on gives 12(5)+3, and the cursor
		// goes to 2 + 3 = 5. An offset past the end appends instead.
		if ((Integer) pr.first > left.length())
			content = left + paste;
		else
			content = left.substring(0, (Integer) pr.first) + paste + left.substring((Integer) pr.first);
		MathLayout layout = root.getLayout();
		MathRow parsed = FormulaParser.buildFormula(this, content,
				layout.getDigitGroupingSize(), fixAccuracy);
		// The whole row is replaced, so the old cursor is removed first; getRightOffset then
		// places the cursor by character count.
		removeCursor();
		layout.setHorizontalLayout(parsed);
		parsed.getRightOffset((Integer) pr.first + paste.length());
	}
	
	protected final void reformatExpression() { // rebuild the selected expression from its text
		// Kept in a local because clearEditor below sets selectedLayout to null; a layout must be
		// selected on entry.
		MathLayout layout = selectedLayout;
		MathRow root = selectedLayout.getHorizontalLayout();
		root.tryDelete(false);
		
		// Counted before the rebuild and used at the end to place the cursor after that many
		// characters in the new row.
		int offset = root.countCharacters();
		
		clearEditor();
		removeCursor();
		
		boolean fixAccuracy = SettingsActivity.isTextBoxEntry();
		MathRow parsed = FormulaParser.buildFormula(this,
				root.getDisplayText(), layout.getDigitGroupingSize(), fixAccuracy);
		layout.setHorizontalLayout(parsed);

		parsed.getRightOffset(offset);
	}

	public final MathLayout getSelectedLayout() {
		return selectedLayout;
	}
	
	public final int getFocusMode() {
		return focusMode;
	}
	
	public void setFocusMode(int newMode) {
		// Modes 1 and 2 focus the left or right panel and hide the text cursor; any other value
		// unfocuses both, shows the cursor, and is still stored as given.
		switch (newMode) {
		case 1:
			leftPanel.setFocus(true);
			rightPanel.setFocus(false);
			if (cursorImage != null)
				cursorImage.setVisibility(View.INVISIBLE);
			break;
		case 2:
			leftPanel.setFocus(false);
			rightPanel.setFocus(true);
			if (cursorImage != null)
				cursorImage.setVisibility(View.INVISIBLE);
			break;
		default:
			leftPanel.setFocus(false);
			rightPanel.setFocus(false);
			if (cursorImage != null)
				cursorImage.setVisibility(View.VISIBLE);
			break;
		}
		focusMode = newMode;
	}
	
	public void setFirstExpression(MathRow exp1) {
		firstExpression = exp1;
	}
	
	public void setSecondExpression(MathRow exp2) {
		secondExpression = exp2;
	}
	
	public void scrollToCursor(int mode) {
		// Posting to the scroll view's queue lets pending layout run before the cursor is
		// measured.
		scrollView.post(new ScrollToCursorRunnable(this, mode));
	}
	
	public final void setCursorPosition(int[] position) {
		cursor.setPosition(position);
	}
}
