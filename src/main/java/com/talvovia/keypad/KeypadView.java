package com.talvovia.keypad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.talvovia.calculator.ColorIds;
import com.talvovia.calculator.DrawableIds;
import com.talvovia.calculator.StringIds;
import com.talvovia.util.AppContextHolder;
import com.talvovia.util.ParseResult;
import com.talvovia.util.PointList;
import com.talvovia.prefs.SettingsActivity;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A calculator keypad which handles gestures and touch events.
 */
public class KeypadView extends View
								implements View.OnClickListener, View.OnLongClickListener {
	KeyMap keypad;
	
	/**
	 * Page indices double as slide directions (0 left, 1 right, 2 top, 3 bottom). Page 2 is shown
	 * first; setKeypad() falls back to the first non-null page when the keymap has no page 2.
	 */
	int currentPage = 2;
	
	// -1 when idle, otherwise the page sliding in
	// (0: from the left, 1: from the right, 2: from the top, 3: from the bottom)
	int slideDirection = -1;
	float slideOffsetX = 0.f;
	float slideOffsetY = 0.f;
	long lastFrameTime;			// for use in scrolling / animations
	boolean flinging = false;
	private boolean settling = false;
	
	int activePointerId;		// id to track most recently touched pointer
	private VelocityTracker velocityTracker;
	private float prevX;		// to track motion deltas
	private float prevY;
	int touchSlop;
	private int moveThreshold;
	private int minFlingVelocity;
	private int maxFlingVelocity;
	
	int pressRow = -1;
	int pressCol = -1;
	KeySelectCallback keypadCallback = null;
	boolean editKeypad = false;
	private boolean allKeys = false;
	private boolean showInvalidKeys = false;
	
	boolean dragging = false;
	int targetRow;		// where the user is dragging the key
	int targetCol;
	int dragPage;		// source of the dragged key
	int dragRow;
	int dragCol;
	
	private int selectedRow;
	private int selectedCol;
	private int selectedPage;
	
	LongPressRunnable longPressTask;
	KeyPressRunnable repeatTask;

	ArrayList iconCache = new ArrayList();
	private final RectF iconBounds = new RectF();
	private float largeIconThreshold;
	
	private PointList darkEdges = new PointList();
	private PointList lightEdges = new PointList();

	float touchX;
	float touchY;
	
	private Vibrator vibrator;
	private boolean vibrateOnPress;
	
	KeyView popupView;
	private PopupWindow popupWindow;
	
	Handler handler = new Handler();
	
	private Paint paint = new Paint();	// general purpose paint object
	
	public KeypadView(Context context) {
		this(context, null);					// call XML constructor
	}
	
	public KeypadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		paint.setAntiAlias(true);
		paint.setTypeface(AppContextHolder.typeface);
		
		popupView = new KeyView(this, context);
		popupView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		
		popupWindow = new PopupWindow(context);
		popupWindow.setBackgroundDrawable(null);
		popupWindow.setContentView(popupView);
		
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		
		loadSettings();	// haptic feedback
		
		ViewConfiguration config = ViewConfiguration.get(getContext());
		touchSlop = config.getScaledTouchSlop();
		// A swipe starts only after the finger moves twice the system touch slop, rounded to the
		// nearest pixel. For example, a slop of 8 px gives a threshold of 16 px. Smaller jitters
		// stay key presses.
		moveThreshold = (int) (2.f * touchSlop + 0.5f);
		minFlingVelocity = config.getScaledMinimumFlingVelocity();
		maxFlingVelocity = config.getScaledMaximumFlingVelocity();
		
		setClickable(true);
		setLongClickable(true);
		setOnClickListener(this);
		setOnLongClickListener(this);
		
		DisplayMetrics met = getResources().getDisplayMetrics();
		// Icons wider than 40 dp use the large drawable variants. At density 2.0 the cutoff is 80
		// px.
		largeIconThreshold = 40.f * met.density;
		
		setWillNotDraw(false);
	}
	
	/**
	 * Set the keypad displayed in this view.
	 * @param keys	keymap to use
	 */
	public final void setKeypad(KeyMap keys) {
		keypad = keys;
		// setKeypad() needs at least one non-null page. Otherwise currentPage keeps pointing at a
		// null page and drawing fails.
		if (keypad.pages[currentPage] == null) {
			// find the first non-null page and set that as the current
			for (int i = 0; i < 4; ++i) {
				if (keypad.pages[i] != null) {
					currentPage = i;
					break;
				}
			}
		}

		// In all-keys mode onMeasure() computes the size itself, so the layout params are left
		// alone.
		if (!allKeys) {
			DisplayMetrics met = getResources().getDisplayMetrics();
			ViewGroup.LayoutParams lp = getLayoutParams();
			// A fraction of 0 means fill the parent. Any other value is a share of the screen
			// size, rounded; for example, 0.4 of 1920 px gives 768 px.
			if (keypad.heightFraction == 0.f)
				lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			else
				lp.height = (int) (keypad.heightFraction * met.heightPixels + 0.5f);
			if (keypad.widthFraction == 0.f)
				lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			else
				lp.width = (int) (keypad.widthFraction * met.widthPixels + 0.5f);
		}
		
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		int viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		DisplayMetrics met = getResources().getDisplayMetrics();

		if (allKeys) {
			viewWidth = (wMode == MeasureSpec.UNSPECIFIED) ?
						(int) (keypad.widthFraction * met.widthPixels + 0.5f) : viewWidth;
			// All-keys mode stacks every row of page 2 at one keypad height per row. For example,
			// 0.1 × 1920 × 5 rows gives 960 px. Other pages' row counts are not used here.
			viewHeight = (int) (keypad.heightFraction * met.heightPixels
					* keypad.rowCounts[2] + 0.5f);
		} else {
			if (wMode == MeasureSpec.UNSPECIFIED)
				viewWidth = (int) (keypad.widthFraction * met.widthPixels + 0.5f);
			if (hMode == MeasureSpec.UNSPECIFIED)
				viewHeight = (int) (keypad.heightFraction * met.heightPixels + 0.5f);
		}
		
		setMeasuredDimension(viewWidth, viewHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (slideDirection == -1) {
			// nothing happening, so draw the keypad
			drawPage(canvas, currentPage, 0, 0, true);
		} else {
			// offsets of the page sliding in
			float nextOffsetX, nextOffsetY;
			
			if (flinging) {
				long now = SystemClock.uptimeMillis();
				// The animation speed is one full view width per 200 ms, measured from the last
				// frame. A 16 ms frame on a 1080 px view moves 86.4 px. Vertical slides also use
				// the width, so their duration depends on the aspect ratio.
				float offset = (now - lastFrameTime) / 200.f * getWidth();
				lastFrameTime = now;
				
				switch (slideDirection) {
				case 0:
					slideOffsetX += offset;
					if (slideOffsetX >= getWidth()) flinging = false;
					break;
				case 1:
					slideOffsetX -= offset;
					if (slideOffsetX <= -getWidth()) flinging = false;
					break;
				case 2:
					slideOffsetY += offset;
					if (slideOffsetY >= getHeight()) flinging = false;
					break;
				case 3:
					slideOffsetY -= offset;
					if (slideOffsetY <= -getHeight()) flinging = false;
					break;
				default:
					break;
				}
				
				if (!flinging) {	// done
					// Because page indices equal directions, the incoming page becomes current
					// once it has fully covered the view.
					currentPage = slideDirection;
					slideDirection = -1;
					// A release during the fling may have set settling as well; the page change
					// ends it too.
					settling = false;
					drawPage(canvas, currentPage, 0, 0, true);
					
					// we must be dragging a key; continue scrolling!
					if (dragging) {
						// A drag that ended on a page change keeps the edge-scroll going. The drop
						// target is then recomputed against the new page's grid.
						new EdgeSwipeThread(this).start();
						setTargetKey(touchX, touchY);
					}
					
					return;
				}
			} else if (settling) {
				long now = SystemClock.uptimeMillis();
				float offset = (now - lastFrameTime) / 200.f * getWidth();
				lastFrameTime = now;
				
				switch (slideDirection) {
				case 0:
					slideOffsetX -= offset;
					// Settling runs the offset back to 0, so the current page returns and the
					// incoming page slides off again.
					if (slideOffsetX <= 0.f) settling = false;
					break;
				case 1:
					slideOffsetX += offset;
					if (slideOffsetX >= 0.f) settling = false;
					break;
				case 2:
					slideOffsetY -= offset;
					if (slideOffsetY <= 0.f) settling = false;
					break;
				case 3:
					slideOffsetY += offset;
					if (slideOffsetY >= 0.f) settling = false;
					break;
				default:
					break;
				}
				
				if (!settling) {	// done
					slideDirection = -1;
					drawPage(canvas, currentPage, 0, 0, true);
					return;
				}
			}
			
			switch (slideDirection) {
			case 0:
				// The incoming page sits exactly one view width or height beyond the current page.
				// The two pages stay edge to edge while the offset changes.
				nextOffsetX = -getWidth() + slideOffsetX;
				nextOffsetY = 0.f;
				break;
			case 1:
				nextOffsetX = getWidth() + slideOffsetX;
				nextOffsetY = 0.f;
				break;
			case 2:
				nextOffsetY = -getHeight() + slideOffsetY;
				nextOffsetX = 0.f;
				break;
			case 3:
				nextOffsetY = getHeight() + slideOffsetY;
				nextOffsetX = 0.f;
				break;
			default:
				nextOffsetY = 0.f;
				nextOffsetX = 0.f;
				break;
			}
			
			// draw two pages; one is offset from the other
			drawPage(canvas, currentPage, slideOffsetX, slideOffsetY, true);
			drawPage(canvas, slideDirection, nextOffsetX, nextOffsetY, false);
			
			// The view keeps redrawing every frame while a slide is active, including while the
			// finger is still dragging. It stops only when a fling or settle finishes and sets
			// slideDirection back to -1.
			postInvalidate();
		}
	}
	
	/**
	 * Draw one page of the keyboard.
	 * @param canvas	the canvas to draw on
	 * @param page		the page index to draw
	 * @param dx		horizontal offset to draw at
	 * @param dy		vertical offset to draw at
	 * @param bg		whether to clear the background
	 */
	private void drawPage(Canvas canvas,
						  int page,
						  float dx,
						  float dy,
						  boolean bg) {
		int width = getWidth();
		int height = getHeight();

		// clear background
		if (bg) {
			paint.setColor(Color.BLACK);
			canvas.drawRect(0, 0, width, height, paint);
		}
		
		// split the view into key sizes and the gaps between keys
		float spacingW = keypad.keyAreaFraction * width;
		// The gap share is split evenly among the cells, and half a gap lies on each side of a
		// key. For example, width 400, fraction 0.1 and 4 columns give spacing 40, gap 10 and key
		// 90. The first key starts at x = 5.
		float gapW = spacingW / keypad.colCounts[page];
		float keyW = (width - spacingW) / keypad.colCounts[page];

		float spacingH = keypad.keyAreaFraction * height;
		float gapH = spacingH / keypad.rowCounts[page];
		float keyH = (height - spacingH) / keypad.rowCounts[page];
		
		// draw some keys!
		paint.setColor(Color.WHITE);
		darkEdges.clear();
		lightEdges.clear();
		float top = gapH / 2.f + dy;
		for (int i = 0; i < keypad.rowCounts[page]; ++i) {
			float left = gapW / 2.f + dx;
			for (int j = 0; j < keypad.colCounts[page]; ++j) {
				KeyCell key = keypad.pages[page][i][j];
				int code = key.code;
				
				// While dragging, the target cell is highlighted on whichever page is drawn. The
				// source cell is highlighted only on its own page.
				if (dragging && targetRow == i && targetCol == j) {
					// Target drag area
					float hOffset = gapW / 2.f;
					float vOffset = gapH / 2.f;
					paint.setColor(0xff33b5e5);
					canvas.drawRect(left - hOffset, top - vOffset,
							left + keyW + hOffset, top + keyH + vOffset,
							paint);
				} else if (dragging && page == dragPage && dragRow == i && dragCol == j) {
					// The dragged key
					float hOffset = gapW / 2.f;
					float vOffset = gapH / 2.f;
					paint.setColor(0xff33e5b5);
					canvas.drawRect(left - hOffset, top - vOffset,
							left + keyW + hOffset, top + keyH + vOffset,
							paint);
				}

				if (code != 0) {
					// The sign bit marks a blank key. It makes the code negative as an int, so it
					// is tested with a mask rather than a comparison.
					boolean blank = (code & (1 << 31)) != 0;
					drawKeyCell(canvas, key, i == pressRow && j == pressCol, left, keyW, top, keyH);

					if (blank) {
						paint.setColor(Color.LTGRAY);
						// The flag must be cleared before drawKeyByCode(), or the code would match
						// no case and fall through to the code-point branch.
						code &= 0x7fffffff;	// clear the flag bit
					} else if (KeyMap.isDark(key.color)) {
						paint.setColor(Color.BLACK);
					} else {
						paint.setColor(Color.WHITE);
					}
					
					// The paint color set just above also selects the icon variant inside
					// drawKeyByCode(). It must be set before this call.
					drawKeyByCode(canvas, paint, code, key.label, left, keyW, top, keyH);
				} else if (editKeypad || (allKeys && showInvalidKeys)) {
					drawKeyCell(canvas, key, i == pressRow && j == pressCol, left, keyW, top, keyH);
				}
				left += gapW + keyW;
			}
			top += gapH + keyH;
		}
		
		drawKeyEdges(canvas, keyW, keyH);
	}
	
	/**
	 * Draw the cell which lies beneath a key, using a different color when
	 * the cell is being pressed, and record its edge lines for drawKeyEdges().
	 * @param canvas	the canvas to draw on
	 * @param cell		the key to draw
	 * @param pressed	whether this key is being pressed
	 * @param left		left boundary
	 * @param width		key width
	 * @param top		top boundary
	 * @param height	key height
	 */
	private void drawKeyCell(Canvas canvas,
							 KeyCell cell,
							 boolean pressed,
							 float left,
							 float width,
							 float top,
							 float height) {
		int iLeft = (int) (left + 0.5f);
		int iTop = (int) (top + 0.5f);
		int iRight = iLeft + (int) (width + 0.5f);
		int iBottom = iTop + (int) (height + 0.5f);
		if (pressed) {
			// highlight
			paint.setColor(getResources().getColor(ColorIds.selected_android_blue));
			canvas.drawRect(iLeft, iTop, iRight, iBottom, paint);
		} else if ((cell.code & (1 << 31)) == 0) {
			// normal
			paint.setColor(cell.color);
			canvas.drawRect(iLeft, iTop, iRight, iBottom, paint);
		} else {
			// blank
			int argb = 0xff000000;
			// Blank cells use two thirds of each RGB channel, with integer division applied first,
			// and are forced fully opaque. For example, a channel of 255 becomes 85 × 2 = 170. The
			// original alpha is dropped.
			argb |= (((cell.color & 0xff) / 3) * 2);
			argb |= (((((cell.color & 0xff00) >> 8) / 3) * 2) << 8);
			argb |= (((((cell.color & 0xff0000) >> 16) / 3) * 2) << 16);
			paint.setColor(argb);
			canvas.drawRect(iLeft, iTop, iRight, iBottom, paint);
		}
		
		// The bevel is 3% of the shorter key side; a 90 × 60 key gets a 1.8 px line.
		// drawKeyEdges() repeats this formula and must stay in step with it.
		float len = (width < height) ? width : height, shadowOffset = 0.03f * len;
		float halfOffset = shadowOffset / 2.f;

		// save 'em all for drawing later
		darkEdges.add(iLeft);
		darkEdges.add(iBottom - halfOffset);
		darkEdges.add(iRight);
		darkEdges.add(iBottom - halfOffset);
		darkEdges.add(iRight - halfOffset);
		darkEdges.add(iTop);
		darkEdges.add(iRight - halfOffset);
		darkEdges.add(iBottom - shadowOffset);
		
		lightEdges.add(iLeft + shadowOffset);
		lightEdges.add(iTop + halfOffset);
		lightEdges.add(iRight - shadowOffset);
		lightEdges.add(iTop + halfOffset);
		lightEdges.add(iLeft + halfOffset);
		lightEdges.add(iTop);
		lightEdges.add(iLeft + halfOffset);
		lightEdges.add(iBottom - shadowOffset);
	}
	
	/**
	 * Edges are stroked once per page after all cells, so they lie over every key fill. This
	 * relies on every cell of the page sharing one key size.
	 */
	private void drawKeyEdges(Canvas canvas, float width, float height) {
		float len = (width < height) ? width : height, shadowOffset = 0.03f * len;
		paint.setStrokeWidth(shadowOffset);
		paint.setColor(0x50000000);
		// The count passed to drawLines() is the number of floats, not lines, so size() is passed
		// directly.
		canvas.drawLines(darkEdges.points(), 0, darkEdges.size(), paint);
		paint.setColor(0x50ffffff);
		canvas.drawLines(lightEdges.points(), 0, lightEdges.size(), paint);
	}
	
	/**
	 * Draw a key according to its code.
	 * 
	 * @param canvas	the canvas to draw on
	 * @param paint		the paint to use
	 * @param code		the key code to draw
	 * @param label		the label, possibly null
	 * @param left		left boundary
	 * @param width		key width
	 * @param top		top boundary
	 * @param height	key height
	 */
	final void drawKeyByCode(Canvas canvas,
			 						 Paint paint,
			 						 int code,
			 						 String label,
			 						 float left,
			 						 float width,
			 						 float top,
			 						 float height) {
		String s;
		int res;

		// Codes not listed here are drawn as a single Unicode code point. Code 65623 draws the
		// key's own label instead, and nothing is drawn when that label is null.
		switch (code) {
		case 0:
			break;
		case 65537:
			drawTextKey(canvas, paint, "CLR", left, width, top, height);
			break;
		case 65538:
			computeKeyBounds(left, width, top, height);
			boolean bigBack = iconBounds.right - iconBounds.left > largeIconThreshold;
			// The icon variant is chosen from the exact paint color. Only BLACK and LTGRAY are
			// told apart; every other color uses the light icon.
			switch (paint.getColor()) {
			case Color.BLACK:	res = bigBack ? DrawableIds.key_delete_dark_large : DrawableIds.key_delete_dark; break;
			case Color.LTGRAY:	res = bigBack ? DrawableIds.key_delete_disabled_large : DrawableIds.key_delete_disabled; break;
			default:			res = bigBack ? DrawableIds.key_delete_light_large : DrawableIds.key_delete_light; break;
			}
			drawIcon(canvas, res);
			break;
		case 65539:
			computeKeyBounds(left, width, top, height);
			boolean bigEnter = iconBounds.right - iconBounds.left > largeIconThreshold;
			switch (paint.getColor()) {
			case Color.BLACK:	res = bigEnter ? DrawableIds.key_return_dark_large : DrawableIds.key_return_dark; break;
			case Color.LTGRAY:	res = bigEnter ? DrawableIds.key_return_disabled_large : DrawableIds.key_return_disabled; break;
			default:			res = bigEnter ? DrawableIds.key_return_light_large : DrawableIds.key_return_light; break;
			}
			drawIcon(canvas, res);
			break;
		case 65540:
			drawTextKey(canvas, paint, "LOG", left, width, top, height);
			break;
		case 65541:
			drawTextKey(canvas, paint, "LN", left, width, top, height);
			break;
		case 65542:
			drawStackedLabel(canvas, paint, "LOG", "2", left, width, top, height);
			break;
		case 65543:
			drawStackedLabel(canvas, paint, "LOG", "x", left, width, top, height);
			break;
		case 65544:
			drawExponentKey(canvas, paint, "x", "2", left, width, top, height);
			break;
		case 65545:
			drawExponentKey(canvas, paint, "x", "3", left, width, top, height);
			break;
		case 65546:
			drawExponentKey(canvas, paint, "e", "x", left, width, top, height);
			break;
		case 65547:
			drawRadicalKey(canvas, paint, "3", left, width, top, height);
			break;
		case 65548:
			drawRadicalKey(canvas, paint, "x", left, width, top, height);
			break;
		case 65549:
			drawTextKey(canvas, paint, "MOD", left, width, top, height);
			break;
		case 65550:
			drawTextKey(canvas, paint, "SIN", left, width, top, height);
			break;
		case 65551:
			drawTextKey(canvas, paint, "COS", left, width, top, height);
			break;
		case 65552:
			drawTextKey(canvas, paint, "TAN", left, width, top, height);
			break;
		case 65553:
			drawTextKey(canvas, paint, "SEC", left, width, top, height);
			break;
		case 65554:
			drawTextKey(canvas, paint, "CSC", left, width, top, height);
			break;
		case 65555:
			drawTextKey(canvas, paint, "COT", left, width, top, height);
			break;
		case 65556:
			drawTextKey(canvas, paint, "ASIN", left, width, top, height);
			break;
		case 65557:
			drawTextKey(canvas, paint, "ACOS", left, width, top, height);
			break;
		case 65558:
			drawTextKey(canvas, paint, "ATAN", left, width, top, height);
			break;
		case 65559:
			drawTextKey(canvas, paint, "ASEC", left, width, top, height);
			break;
		case 65560:
			drawTextKey(canvas, paint, "ACSC", left, width, top, height);
			break;
		case 65561:
			drawTextKey(canvas, paint, "ACOT", left, width, top, height);
			break;
		case 65562:
			drawTextKey(canvas, paint, "SINH", left, width, top, height);
			break;
		case 65563:
			drawTextKey(canvas, paint, "COSH", left, width, top, height);
			break;
		case 65564:
			drawTextKey(canvas, paint, "TANH", left, width, top, height);
			break;
		case 65565:
			drawTextKey(canvas, paint, "ASINH", left, width, top, height);
			break;
		case 65566:
			drawTextKey(canvas, paint, "ACOSH", left, width, top, height);
			break;
		case 65567:
			drawTextKey(canvas, paint, "ATANH", left, width, top, height);
			break;
		case 65568:
			drawTextKey(canvas, paint, "SOLVE", left, width, top, height);
			break;
		case 65570:
			drawTextKey(canvas, paint, "TRUNC", left, width, top, height);
			break;
		case 65571:
			drawTextKey(canvas, paint, "GCD", left, width, top, height);
			break;
		case 65572:
			drawTextKey(canvas, paint, "LCM", left, width, top, height);
			break;
		case 65573:
			drawTextKey(canvas, paint, "ARG", left, width, top, height);
			break;
		case 65574:
			drawTextKey(canvas, paint, "CONJ", left, width, top, height);
			break;
		case 65575:
			drawTextKey(canvas, paint, "RE", left, width, top, height);
			break;
		case 65576:
			drawTextKey(canvas, paint, "IM", left, width, top, height);
			break;
		case 65577:
			drawTextKey(canvas, paint, "nPr", left, width, top, height);
			break;
		case 65578:
			drawTextKey(canvas, paint, "nCr", left, width, top, height);
			break;
		case 65582:
			drawTextKey(canvas, paint, "ANS", left, width, top, height);
			break;
		case 65583:
			computeKeyBounds(left, width, top, height);
			boolean bigUndo = iconBounds.right - iconBounds.left > largeIconThreshold;
			switch (paint.getColor()) {
			case Color.BLACK:	res = bigUndo ? DrawableIds.key_undo_dark_large : DrawableIds.key_undo_dark; break;
			case Color.LTGRAY:	res = bigUndo ? DrawableIds.key_undo_disabled_large : DrawableIds.key_undo_disabled; break;
			default:			res = bigUndo ? DrawableIds.key_undo_light_large : DrawableIds.key_undo_light; break;
			}
			drawIcon(canvas, res);
			break;
		case 65584:
			computeKeyBounds(left, width, top, height);
			boolean bigRedo = iconBounds.right - iconBounds.left > largeIconThreshold;
			switch (paint.getColor()) {
			case Color.BLACK:	res = bigRedo ? DrawableIds.key_redo_dark_large : DrawableIds.key_redo_dark; break;
			case Color.LTGRAY:	res = bigRedo ? DrawableIds.key_redo_disabled_large : DrawableIds.key_redo_disabled; break;
			default:			res = bigRedo ? DrawableIds.key_redo_light_large : DrawableIds.key_redo_light; break;
			}
			drawIcon(canvas, res);
			break;
		case 65585:
			drawTextKey(canvas, paint, "[ ]", left, width, top, height);
			break;
		case 65586:
			drawTextKey(canvas, paint, "ADJ", left, width, top, height);
			break;
		case 65587:
			drawTextKey(canvas, paint, "DET", left, width, top, height);
			break;
		case 65588:
			drawTextKey(canvas, paint, "TR", left, width, top, height);
			break;
		case 65589:
			drawTextKey(canvas, paint, "NORM", left, width, top, height);
			break;
		case 65590:
			drawIntegralKey(canvas, paint, left, width, top, height);
			break;
		case 65591:
			drawTextKey(canvas, paint, "DIFF", left, width, top, height);
			break;
		case 65592:
			drawTextKey(canvas, paint, "f(x)", left, width, top, height);
			break;
		case 65593:
			drawTextKey(canvas, paint, "g(x)", left, width, top, height);
			break;
		case 65594:
			drawTextKey(canvas, paint, "h(x)", left, width, top, height);
			break;
		case 65595:
			drawStackedLabel(canvas, paint, "M", "1", left, width, top, height);
			break;
		case 65596:
			drawStackedLabel(canvas, paint, "M", "2", left, width, top, height);
			break;
		case 65597:
			drawStackedLabel(canvas, paint, "M", "3", left, width, top, height);
			break;
		case 65598:
			drawStackedLabel(canvas, paint, "M", "4", left, width, top, height);
			break;
		case 65599:
			drawTextKey(canvas, paint, "AND", left, width, top, height);
			break;
		case 65600:
			drawTextKey(canvas, paint, "OR", left, width, top, height);
			break;
		case 65601:
			drawTextKey(canvas, paint, "XOR", left, width, top, height);
			break;
		case 65602:
			drawTextKey(canvas, paint, "NOT", left, width, top, height);
			break;
		case 65603:
			computeKeyBounds(left, width, top, height);
			boolean bigCut = iconBounds.right - iconBounds.left > largeIconThreshold;
			switch (paint.getColor()) {
			case Color.BLACK:	res = bigCut ? DrawableIds.key_cut_dark_large : DrawableIds.key_cut_dark; break;
			case Color.LTGRAY:	res = bigCut ? DrawableIds.key_cut_disabled_large : DrawableIds.key_cut_disabled; break;
			default:			res = bigCut ? DrawableIds.key_cut_light_large : DrawableIds.key_cut_light; break;
			}
			drawIcon(canvas, res);
			break;
		case 65604:
			computeKeyBounds(left, width, top, height);
			boolean bigCopy = iconBounds.right - iconBounds.left > largeIconThreshold;
			switch (paint.getColor()) {
			case Color.BLACK:	res = bigCopy ? DrawableIds.key_copy_dark_large : DrawableIds.key_copy_dark; break;
			case Color.LTGRAY:	res = bigCopy ? DrawableIds.key_copy_disabled_large : DrawableIds.key_copy_disabled; break;
			default:			res = bigCopy ? DrawableIds.key_copy_light_large : DrawableIds.key_copy_light; break;
			}
			drawIcon(canvas, res);
			break;
		case 65605:
			computeKeyBounds(left, width, top, height);
			boolean bigPaste = iconBounds.right - iconBounds.left > largeIconThreshold;
			switch (paint.getColor()) {
			case Color.BLACK:	res = bigPaste ? DrawableIds.key_paste_dark_large : DrawableIds.key_paste_dark; break;
			case Color.LTGRAY:	res = bigPaste ? DrawableIds.key_paste_disabled_large : DrawableIds.key_paste_disabled; break;
			default:			res = bigPaste ? DrawableIds.key_paste_light_large : DrawableIds.key_paste_light; break;
			}
			drawIcon(canvas, res);
			break;
		case 65606:
			drawTextKey(canvas, paint, "REF", left, width, top, height);
			break;
		case 65607:
			drawTextKey(canvas, paint, "RREF", left, width, top, height);
			break;
		case 65608:
			drawTextKey(canvas, paint, "LU", left, width, top, height);
			break;
		case 65609:
			drawTextKey(canvas, paint, "QR", left, width, top, height);
			break;
		case 65610:
			drawTextKey(canvas, paint, "COF", left, width, top, height);
			break;
		case 65611:
			drawTextKey(canvas, paint, "EIGVAL", left, width, top, height);
			break;
		case 65612:
			drawTextKey(canvas, paint, "EIGVEC", left, width, top, height);
			break;
		case 65613:
			drawTextKey(canvas, paint, getContext().getString(StringIds.MORE), left, width, top, height);
			break;
		case 65614:
			drawExponentKey(canvas, paint, "A", "T", left, width, top, height);
			break;
		case 65615:
			drawTextKey(canvas, paint, "TAYLOR", left, width, top, height);
			break;
		case 65623:	// key with its own label
			if (label != null)
				drawTextKey(canvas, paint, label, left, width, top, height);
			break;
		default:
			// Code points above U+FFFF produce a two-char string, so drawTextKey() sizes them as a
			// multi-character label in bold.
			s = new String(new int[]{ code }, 0, 1);
			drawTextKey(canvas, paint, s, left, width, top, height);
			break;
		}
	}
	
	/**
	 * Compute bounds to draw the key icon.
	 * 
	 * @param left		left boundary
	 * @param width		key width
	 * @param top		top boundary
	 * @param height	key height
	 * @return the updated icon bounds
	 */
	private RectF computeKeyBounds(float left,
								   float width,
								   float top,
								   float height) {
		// Icons are square, with each side 75% of the shorter key side, and centred in the cell.
		// For example, a 90 × 60 key gives 68 and 45, so the icon is a 45 px square.
		int iWidth = (int) (width * 0.75f + 0.5f);
		int iHeight = (int) (height * 0.75f + 0.5f);
		if (iWidth >= iHeight)
			iWidth = iHeight;
		float hOffset = (width - iWidth) / 2.f;
		// The vertical offset uses the final square side, because iWidth now holds the smaller of
		// the two sizes.
		float vOffset = (height - iWidth) / 2.f;
		iconBounds.left = left + hOffset;
		iconBounds.right = iconBounds.left + iWidth;
		iconBounds.top = top + vOffset;
		iconBounds.bottom = iconBounds.top + iWidth;
		return iconBounds;
	}
	
	/**
	 * Draw a resource on the canvas.  Uses bounds given by computeKeyBounds().
	 * 
	 * @param canvas	canvas to draw on
	 * @param resId		drawable resource id
	 */
	private void drawIcon(Canvas canvas,
						int resId) {
		KeyBitmap entry = null;

		// look for the image in the cache
		for (Iterator i = iconCache.iterator(); i.hasNext(); ) {
			KeyBitmap b = (KeyBitmap) i.next();
			if (b.resId == resId) {
				entry = b;
				break;
			}
		}
		
		// fetch the key if it wasn't found in cache
		if (entry == null) {
			Drawable d = getResources().getDrawable(resId);
			// This cast requires every key icon resource to be a BitmapDrawable.
			Bitmap bmp = ((BitmapDrawable) d).getBitmap();
			entry = new KeyBitmap(this, resId, bmp);
			iconCache.add(entry);
		}
		
		try {
			canvas.drawBitmap(entry.bitmap, null, iconBounds, null);
		} catch (NullPointerException ex) {
		}
	}

	/**
	 * Draw a key's text, centering it within its cell.  Automatically
	 * resizes lengthy labels.
	 * @param canvas	the canvas to draw on
	 * @param paint		the paint to use
	 * @param label		the label to draw
	 * @param left		left boundary
	 * @param width		key width
	 * @param top		top boundary
	 * @param height	key height
	 */
	private static void drawTextKey(Canvas canvas,
			 						 Paint paint,
			 						 String label,
			 						 float left,
			 						 float width,
			 						 float top,
			 						 float height) {
		int len = label.length();
		// Empty labels draw nothing.
		if (len == 0)
			return;
		
		if (len > 1) {
			float maxSize = height / 2.5f;
			// Multi-character labels use bold text at 30% of the key width, capped at height /
			// 2.5. Single characters use 40% of the width, capped at half the height.
			paint.setTextSize(0.3f * width < maxSize ? 0.3f * width : maxSize);
			paint.setTypeface(AppContextHolder.boldTypeface);
		} else {
			float maxSize = height / 2.f;
			paint.setTextSize(0.4f * width < maxSize ? 0.4f * width : maxSize);
			
			// These single letters are drawn in italic; all other single characters use the
			// regular typeface.
			switch (label.charAt(0)) {
			case 'a': case 'b': case 'c': case 'd':
			case 'f': case 'g': case 'h':
			case 't':
			case 'x': case 'y': case 'z':
				paint.setTypeface(AppContextHolder.italicTypeface);
				break;
			default:
				paint.setTypeface(AppContextHolder.typeface);
				break;
			}
		}
		
		if (measureBuffer.length < len)
			measureBuffer = new float[len];
		
		canvas.drawText(label,
				left + (width - paint.measureText(label)) / 2.f,
				top + 2.f * height / 3.f,
				paint);
	}
	
	/**
	 * Draw a key whose label has two parts (e.g. "LOG x", "M 1")
	 * @param canvas	the canvas to draw on
	 * @param paint		the paint to use
	 * @param label1	the first part of the label (larger)
	 * @param label2	the second part of the label (smaller, lowered)
	 * @param left		left boundary
	 * @param width		key width
	 * @param top		top boundary
	 * @param height	key height
	 */
	private static void drawStackedLabel(Canvas canvas,
											   Paint paint,
											   String label1,
											   String label2,
											   float left,
											   float width,
											   float top,
											   float height) {
		float textSize1 = height / 2.5f;
		// The main text uses the multi-character sizing rule. The second part is two thirds of
		// that size and is lowered by half its own size.
		if (0.3f * width < textSize1)
			textSize1 = 0.3f * width;
		float textSize2 = textSize1 / 1.5f;
		int len1 = label1.length();
		int len2 = label2.length();
		
		if (measureBuffer.length < len1)
			measureBuffer = new float[len1];
		if (measureBuffer.length < len2)
			measureBuffer = new float[len2];
	
		paint.setTypeface(AppContextHolder.boldTypeface);
		paint.setTextSize(textSize1);
		float label1Width = paint.measureText(label1);
		paint.setTextSize(textSize2);
		float label2Width = paint.measureText(label2);
		
		float totalWidth = label1Width + label2Width;
		float xOffset = left + (width - totalWidth) / 2.f;
		float yOffset = top + 2.f * height / 3.f;

		paint.setTextSize(textSize1);
		canvas.drawText(label1, xOffset, yOffset, paint);
		paint.setTextSize(textSize2);
		canvas.drawText(label2, xOffset + label1Width,
				yOffset + textSize2 / 2.f, paint);
	}
	
	/**
	 * Draw a radical key with an index (e.g. "3", "x")
	 * @param canvas	the canvas to draw on
	 * @param paint		the paint to use
	 * @param label1	the index
	 * @param left		left boundary
	 * @param width		key width
	 * @param top		top boundary
	 * @param height	key height
	 */
	private static void drawRadicalKey(Canvas canvas,
											   Paint paint,
											   String label1,
											   float left,
											   float width,
											   float top,
											   float height) {
		float textSize1 = height / 2.f;
		if (0.4f * width < textSize1)
			textSize1 = 0.4f * width;
		// This single code point is the radical sign drawn over the index.
		String label2 = new String(new int[]{ 0x221a }, 0, 1);
		float textSize2 = textSize1 / 1.5f;
		int len1 = label1.length();
		int len2 = label2.length();
		
		if (measureBuffer.length < len1)
			measureBuffer = new float[len1];
		if (measureBuffer.length < len2)
			measureBuffer = new float[len2];
	
		Typeface tf = label1.equals("x") ? AppContextHolder.italicTypeface : AppContextHolder.typeface;
		paint.setTypeface(tf);
		paint.setTextSize(textSize2);
		float label1Width = paint.measureText(label1);
		
		paint.setTypeface(AppContextHolder.typeface);
		paint.setTextSize(textSize1);
		float label2Width = paint.measureText(label2);
		
		// The index overlaps the sign's left half. Only half the sign's width counts when centring
		// the pair.
		float totalWidth = label1Width + label2Width * 0.5f;
		float xOffset = left + (width - totalWidth) / 2.f;
		float yOffset = top + 2.f * height / 3.f;
		
		paint.setTextSize(textSize1);
		canvas.drawText(label2, xOffset + label1Width - label2Width * 0.5f, yOffset, paint);
		paint.setTypeface(tf);
		paint.setTextSize(textSize2);
		// The index is raised half the main text size above the baseline.
		canvas.drawText(label1, xOffset, yOffset - textSize1 / 2.f, paint);
	}
	
	/**
	 * Draw a key with an exponent (e.g. "e^x", "A^T").
	 * @param canvas	the canvas to draw on
	 * @param paint		the paint to use
	 * @param label1	the base label
	 * @param label2	the exponent
	 * @param left		left boundary
	 * @param width		key width
	 * @param top		top boundary
	 * @param height	key height
	 */
	private static void drawExponentKey(Canvas canvas,
											   Paint paint,
											   String label1,
											   String label2,
											   float left,
											   float width,
											   float top,
											   float height) {
		float textSize1 = height / 2.f;
		if (0.4f * width < textSize1)
			textSize1 = 0.4f * width;
		float textSize2 = textSize1 / 1.5f;
		int len1 = label1.length();
		int len2 = label2.length();
		
		if (measureBuffer.length < len1)
			measureBuffer = new float[len1];
		if (measureBuffer.length < len2)
			measureBuffer = new float[len2];
	
		Typeface mainTf = label1.equals("x") ? AppContextHolder.italicTypeface : AppContextHolder.typeface;
		paint.setTypeface(mainTf);
		paint.setTextSize(textSize1);
		float labelWidth = paint.measureText(label1);
		
		Typeface expTf = label2.equals("x") ? AppContextHolder.italicTypeface : AppContextHolder.typeface;
		paint.setTypeface(expTf);
		paint.setTextSize(textSize2);
		float exponentWidth = paint.measureText(label2);
		
		float totalWidth = labelWidth + exponentWidth;
		float xOffset = left + (width - totalWidth) / 2.f;
		float yOffset = top + 2.f * height / 3.f;
		
		paint.setTypeface(mainTf);
		paint.setTextSize(textSize1);
		canvas.drawText(label1, xOffset, yOffset, paint);
		paint.setTypeface(expTf);
		paint.setTextSize(textSize2);
		canvas.drawText(label2, xOffset + labelWidth,
				yOffset - textSize1 + textSize2 / 2.f, paint);
	}

	/**
	 * Draw an integral key: an integral sign with "y" and "x" as limits.
	 * Label location doesn't depend on the upper limit, so it won't be
	 * centered exactly.
	 * @param canvas	the canvas to draw on
	 * @param paint		the paint to use
	 * @param left		left boundary
	 * @param width		key width
	 * @param top		top boundary
	 * @param height	key height
	 */
	private static void drawIntegralKey(Canvas canvas,
											   Paint paint,
											   float left,
											   float width,
											   float top,
											   float height) {
		float textSize1 = height / 2.f;
		if (0.4f * width < textSize1)
			textSize1 = 0.4f * width;
		// The limits are half the size of the integral sign and are placed 1.3 sign-widths to the
		// right. Centring uses only the lower limit's width.
		float textSize2 = textSize1 / 2;
		String label1 = new String(new int[]{ 0x222b }, 0, 1);
		String label2 = "x";
		String label3 = "y";
		
		int len1 = label1.length();
		int len2 = label2.length();
		int len3 = label3.length();
		
		if (measureBuffer.length < len1)
			measureBuffer = new float[len1];
		if (measureBuffer.length < len2)
			measureBuffer = new float[len2];
		if (measureBuffer.length < len3)
			measureBuffer = new float[len3];
		
		paint.setTypeface(AppContextHolder.typeface);
		paint.setTextSize(textSize1);
		float label1Width = paint.measureText(label1);
		paint.setTextSize(textSize2);
		float label2Width = paint.measureText(label2);
		
		float totalWidth = label1Width + label2Width;
		float xOffset = left + (width - totalWidth) / 2.f;
		float yOffset = top + 2.f * height / 3.f;
		float textOffset = xOffset + label1Width * 1.3f;
		
		paint.setTextSize(textSize1);
		canvas.drawText(label1, xOffset, yOffset, paint);
		paint.setTextSize(textSize2);
		canvas.drawText(label2, textOffset, yOffset + textSize2 - textSize2 / 2.f, paint);
		canvas.drawText(label3, textOffset, yOffset - textSize1 / 2.f, paint);
	}

	@Override
	public boolean onLongClick(View v) {
		return true;
	}

	/**
	 * Click handler.  Key presses are reported from onTouchEvent() through
	 * KeySelectCallback.onKeySelected().
	 */
	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		final int action = e.getAction();
		
		ensureVelocityTracker();
		velocityTracker.addMovement(e);
		
		if (action == MotionEvent.ACTION_DOWN) {
			float x = e.getX();
			float y = e.getY();
			touchX = x;
			touchY = y;
			prevX = touchX;
			prevY = touchY;
			activePointerId = e.getPointerId(0);
			
			// Touches that land during a slide animation neither press a key nor start a
			// long-press check.
			if (slideDirection == -1) {
				setPressedKey(x, y);
				showPopup();
				invalidate();
				
				// check for long click
				longPressTask = new LongPressRunnable(this);
				handler.postDelayed(longPressTask,
						ViewConfiguration.getLongPressTimeout());
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			float x, y;	// coordinates of the move event
			
			try {
				int index = e.findPointerIndex(activePointerId);
				x = e.getX(index);
				y = e.getY(index);
			} catch (ArrayIndexOutOfBoundsException ex) {
				// invalid pointer, ignore the event
				return true;
			} catch (IllegalArgumentException ex) {
				return true;
			}
			
			if (dragging) {
				touchX = x;
				touchY = y;
				updatePopupPosition();
				setTargetKey(x, y);
				invalidate();
			} else {
				// Deltas used to track the movement since the previous motion
				// event, other than the initial move event
				float dx, dy;
				
				if (slideDirection == -1) {
					// measured from the initial touch
					dx = x - prevX;
					dy = y - prevY;
					touchX = x;	// touchX / Y store the current absolute position
					touchY = y;
					
					final float absDy = Math.abs(dy);
					final float absDx = Math.abs(dx);
					boolean kickOff = absDy > moveThreshold || absDx > moveThreshold;
					if (kickOff) {
						// remove LongPressRunnable; we probably intended
						// to scroll rather than push a key
						if (longPressTask != null) {
							handler.removeCallbacks(longPressTask);
							longPressTask = null;
						} else if (repeatTask != null) {
							handler.removeCallbacks(repeatTask);
							repeatTask = null;
						}

						// compute direction
						if (absDy >= absDx) {
							if (dy > 0)
								slideDirection = 2;
							else
								slideDirection = 3;
						} else {
							if (dx > 0)
								slideDirection = 0;
							else
								slideDirection = 1;
						}
						
						// verify that page exists, then reset the press
						// coordinates and remove popup.
						if (keypad.pages[slideDirection] == null || slideDirection == currentPage) {
							slideDirection = -1;
							return true;	// no point in swiping to yourself
						}
						
						slideOffsetY = 0;
						slideOffsetX = 0;
						dismissPopup();
						// The press highlight is cleared because the swipe no longer counts as a
						// key press.
						pressRow = pressCol = -1;	// highlighted key has been recycled
					} else {
						return true;	// wait for a scroll gesture
					}
				} else {
					dx = x - touchX;
					dy = y - touchY;
					touchX = x;	// touchX / Y store the current absolute position
					touchY = y;
				}

				// if the new offsets would change sign, check if a
				// swipe in the opposite direction is possible
				switch (slideDirection) {
				case 0:
					slideOffsetX += dx;
					// When the offset crosses zero, the slide switches to the opposite page if one
					// exists and is not current. Otherwise it is clamped at 0 so the current page
					// cannot move past its rest position.
					if (slideOffsetX < 0) {
						if (currentPage != 1 && keypad.pages[1] != null) {
							slideDirection = 1;
							break;
						}
						slideOffsetX = 0;
					}
					break;
				case 1:
					slideOffsetX += dx;
					if (slideOffsetX > 0) {
						if (currentPage != 0 && keypad.pages[0] != null) {
							slideDirection = 0;
							break;
						}
						slideOffsetX = 0;
					}
					break;
				case 2:
					slideOffsetY += dy;
					if (slideOffsetY < 0) {
						if (currentPage != 3 && keypad.pages[3] != null) {
							slideDirection = 3;
							break;
						}
						slideOffsetY = 0;
					}
					break;
				case 3:
					slideOffsetY += dy;
					if (slideOffsetY > 0) {
						if (currentPage != 2 && keypad.pages[2] != null) {
							slideDirection = 2;
							break;
						}
						slideOffsetY = 0;
					}
					break;
				default:
					break;
				}
				
				invalidate();
			}
		} else if (action == MotionEvent.ACTION_UP) {
			if (dragging) {
				try {
					int index = e.findPointerIndex(activePointerId);
					setTargetKey(e.getX(index), e.getY(index));
					// The swap happens only when the drop lands on a non-blank cell. The source
					// may be on another page, so keys can move between pages.
					if (targetRow >= 0 && targetCol >= 0) {
						// swap the dragged key with the target
						KeyCell tmp = keypad.pages[dragPage][dragRow][dragCol];
						keypad.pages[dragPage][dragRow][dragCol] =
									keypad.pages[currentPage][targetRow][targetCol];
						keypad.pages[currentPage][targetRow][targetCol] = tmp;
					}
				} catch (IllegalArgumentException arg) {
				}
				
				dragging = false;
				dismissPopup();
				invalidate();
			} else if (slideDirection == -1) {
				// remove the LongPressRunnable
				if (longPressTask != null) {
					handler.removeCallbacks(longPressTask);
					longPressTask = null;
				
					// move row / col to final location
					try {
						int index = e.findPointerIndex(activePointerId);
						setPressedKey(e.getX(index), e.getY(index));
					} catch (IllegalArgumentException arg) {
					}

					if (pressRow >= 0) {
						if (editKeypad) {
							selectedRow = pressRow;
							selectedCol = pressCol;
							selectedPage = currentPage;
						}
						
						if (keypadCallback != null) {
							final KeyCell cell = keypad.pages[currentPage][pressRow][pressCol];
							// Empty cells are reported only in edit mode, or in all-keys mode when
							// invalid keys are shown.
							if (cell.code != 0 || editKeypad || (allKeys && showInvalidKeys)) {
								if (vibrateOnPress)
									vibrator.vibrate(20);

								keypadCallback.onKeySelected(cell);
								performClick();
							}
						}
					}
				} else if (repeatTask != null) {
					// delete the KeyPressRunnable
					handler.removeCallbacks(repeatTask);
					repeatTask = null;
				}
				
				// The popup is dismissed 100 ms after the release.
				handler.postDelayed(new DismissPopupRunnable(this), 100);
				
				pressRow = pressCol = -1;
				invalidate();
			} else {
				// Velocities are in pixels per second, capped at the system maximum fling speed.
				velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
				final int xVel = (int) velocityTracker.getXVelocity();
				final int yVel = (int) velocityTracker.getYVelocity();

				switch (slideDirection) {
				case 0:
					// The slide completes only if the speed in the slide's own direction exceeds
					// the minimum fling speed. Slower or reversed motion settles back to the
					// current page.
					if (xVel > minFlingVelocity)
						flinging = true;
					else
						settling = true;
					break;
				case 1:
					if (xVel < -minFlingVelocity)
						flinging = true;
					else
						settling = true;
					break;
				case 2:
					if (yVel > minFlingVelocity)
						flinging = true;
					else
						settling = true;
					break;
				case 3:
					if (yVel < -minFlingVelocity)
						flinging = true;
					else
						settling = true;
					break;
				default:
					break;
				}
				
				lastFrameTime = SystemClock.uptimeMillis();
				invalidate();
			}

			recycleVelocityTracker();
			activePointerId = MotionEvent.INVALID_POINTER_ID;
		} else if (action == MotionEvent.ACTION_CANCEL) {
			if (slideDirection == -1) {
				// remove the LongPressRunnable
				if (longPressTask != null) {
					handler.removeCallbacks(longPressTask);
					longPressTask = null;
				} else if (repeatTask != null) {
					handler.removeCallbacks(repeatTask);
					repeatTask = null;
				}
				
				dragging = false;
				dismissPopup();
				pressRow = pressCol = -1;
			} else {
				// A cancel in the middle of a slide always settles back and never changes page.
				settling = true;
				lastFrameTime = SystemClock.uptimeMillis();
			}
			
			recycleVelocityTracker();
			invalidate();
			activePointerId = MotionEvent.INVALID_POINTER_ID;
		}
		
		return true;
	}

	private void ensureVelocityTracker() {
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
	}

	private void recycleVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}
	
	final void dismissPopup() {
		if (popupWindow.isShowing()) {
			try {
				popupWindow.dismiss();
			} catch (IllegalArgumentException ex) {
			}
		}
	}
	
	private void showPopup() {
		if (pressRow < 0) {
			dismissPopup();
			return;
		}
		
		KeyCell cell = keypad.pages[currentPage][pressRow][pressCol];
		if (cell.code == 0) {
			dismissPopup();
			return;
		}
		
		int[] loc = new int[2];
		getLocationInWindow(loc);
		int boundsX = loc[0], boundsY = loc[1];

		float popupLeft, popupTop;
		int width = getWidth();
		int height = getHeight();
		float spacingW = keypad.keyAreaFraction * width;
		float gapW = spacingW / keypad.colCounts[currentPage];
		float keyW = (width - spacingW) / keypad.colCounts[currentPage];
		float spacingH = keypad.keyAreaFraction * height;
		float gapH = spacingH / keypad.rowCounts[currentPage];
		float keyH = (height - spacingH) / keypad.rowCounts[currentPage];
		
		popupLeft = boundsX + gapW / 2.f + (gapW + keyW) * pressCol;
		// The popup is the size of one key and sits 1.2 key heights above the pressed key, in
		// window coordinates.
		popupTop = boundsY + gapH / 2.f + (gapH + keyH) * pressRow - 1.2f * keyH;
		popupView.setKey(cell);

		// theme 1 is used when the key above is white
		if (pressRow == 0) {
			popupView.setTheme(0);
		} else {
			cell = keypad.pages[currentPage][pressRow - 1][pressCol];
			if (cell.code == 0) {
				popupView.setTheme(0);
			} else if (cell.color == getContext().getResources().getColor(ColorIds.key_white)) {
				popupView.setTheme(1);
			} else {
				popupView.setTheme(0);
			}
		}
		
		if (popupWindow.isShowing()) {
			popupWindow.update((int) (popupLeft + 0.5f), (int) (popupTop + 0.5f),
					(int) (keyW + 0.5f), (int) (keyH + 0.5f));
		} else {
			popupWindow.setWidth((int) (keyW + 0.5f));
			popupWindow.setHeight((int) (keyH + 0.5f));
			popupWindow.showAtLocation(this, Gravity.NO_GRAVITY,
					(int) (popupLeft + 0.5f), (int) (popupTop + 0.5f));
		}
	}
	
	final void updatePopupPosition() {
		int[] loc = new int[2];
		getLocationInWindow(loc);
		int boundsX = loc[0], boundsY = loc[1];
		
		int width = getWidth();
		int height = getHeight();
		float spacingW = keypad.keyAreaFraction * width;
		float keyW = (width - spacingW) / keypad.colCounts[currentPage];
		float spacingH = keypad.keyAreaFraction * height;
		float keyH = (height - spacingH) / keypad.rowCounts[currentPage];

		// While dragging, the popup is centred on the finger. Its size is the key size, not
		// counting gaps.
		float popupLeft = boundsX + touchX - keyW / 2;
		float popupTop = boundsY + touchY - keyH / 2;
		popupWindow.update((int) (popupLeft + 0.5f), (int) (popupTop + 0.5f),
				(int) (keyW + 0.5f), (int) (keyH + 0.5f));
	}

	/**
	 * Helper method to find the key located under a particular point (in
	 * our own coordinates).  The return value is a pair of (row, col),
	 * or (-1, -1) if the point doesn't lie on a key.
	 */
	private ParseResult keyAt(float x, float y) {
		ParseResult result = new ParseResult(-1, -1);
		int width = getWidth();
		int height = getHeight();
		float spacingW = keypad.keyAreaFraction * width;
		float gapW = spacingW / keypad.colCounts[currentPage];
		float keyW = (width - spacingW) / keypad.colCounts[currentPage];
		float spacingH = keypad.keyAreaFraction * height;
		float gapH = spacingH / keypad.rowCounts[currentPage];
		float keyH = (height - spacingH) / keypad.rowCounts[currentPage];

		float dx = keyW + gapW;
		for (int i = 0; i < keypad.colCounts[currentPage]; ++i) {
			// Each column spans one key plus one gap, starting at x = 0. Half-gap margins are not
			// subtracted, so boundaries sit half a gap to the right of the drawn keys. Points past
			// the last column return -1.
			if (x <= dx) {
				result.second = i;
				break;
			} else {
				x -= dx;
			}
		}
		
		// ParseResult holds its values as boxed objects, hence the Integer casts.
		if (((Integer) result.second).intValue() < 0)
			return result;

		float dy = keyH + gapH;
		for (int i = 0; i < keypad.rowCounts[currentPage]; ++i) {
			if (y <= dy) {
				result.first = i;
				break;
			} else {
				y -= dy;
			}
		}

		if (((Integer) result.first).intValue() < 0) {
			result.second = -1;
			return result;
		}

		// make sure that the key doesn't fall into a blank area
		if ((keypad.pages[currentPage][((Integer) result.first).intValue()][((Integer) result.second).intValue()].code
				& (1 << 31)) != 0) {
			result.first = -1;
			result.second = -1;
		}
		
		return result;
	}
	
	private void setPressedKey(float x, float y) {
		ParseResult rc = keyAt(x, y);
		pressRow = (Integer) rc.first;
		pressCol = (Integer) rc.second;
	}
	
	private void setTargetKey(float x, float y) {
		ParseResult rc = keyAt(x, y);
		targetRow = (Integer) rc.first;
		targetCol = (Integer) rc.second;
	}
	
	public void setKeypadCallback(KeySelectCallback callback) {
		keypadCallback = callback;
	}
	
	public final void loadSettings() {
		vibrateOnPress = SettingsActivity.isHapticFeedback(getContext());
	}

	/** Reads the settings again and redraws. */
	public final void reload() {
		loadSettings();
		invalidate();
	}
	
	public final void setEditKeypad(boolean b) {
		editKeypad = b;
	}
	
	public final void setAllKeys(boolean b) {
		allKeys = b;
	}
	
	public final void setShowAllKeysInvalidKeys(boolean b) {
		showInvalidKeys = b;
	}
	
	public final int getSelectedRow() {
		return selectedRow;
	}
	
	public final int getSelectedCol() {
		return selectedCol;
	}
	
	public final int getSelectedPage() {
		return selectedPage;
	}
	
	public final KeyMap getKeypad() {
		return keypad;
	}
	
	/** buffer sized to the longest label drawn so far */
	private static float[] measureBuffer = new float[0];
}
