/*
 * Robolectric tests of the keypad editor and the key picker, driven by synthetic touch events on
 * KeypadView. editor saves a keyboard "kb" built from the defaults and selects it through
 * KeyboardManageTest.select, so the editor opens on it. Touches go through center, which maps a
 * row and column of the current page to pixels, and then through tap or drag. The two differ only
 * in whether the long-press timeout passes on the main looper. Picker results are handed back to
 * the editor with receiveResult, as the system does when a started activity returns.
 */
package com.talvovia.keypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;

import com.talvovia.LeavesDefaultSettings;
import com.talvovia.calculator.ColorIds;
import com.talvovia.calculator.IdRes;
import com.talvovia.library.LibraryIO;
import com.talvovia.util.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class KeypadEditTest extends LeavesDefaultSettings {
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Set before each test so code that reads AppContextHolder.context sees this test's
		// application.
		AppContextHolder.context = context;
	}

	/** Opens the editor on a keyboard made from the built-in one, chosen in the manager. */
	private ActivityController<KeypadEditActivity> editor() {
		KeypadStorage.save(context, "kb", KeyMap.createDefault(1, 0, 0, 10), KeyMap.createDefault(2, 0, 0, 10),
				KeyMap.createDefault(2, 1, 0, 10));
		// The selection is static, so it has to be made before the editor is built; the manager's
		// controller is not used again.
		KeyboardManageTest.select("kb");
		return Robolectric.buildActivity(KeypadEditActivity.class).setup();
	}

	/** A touch by the pointer with id 1, which is at index 0. */
	private static MotionEvent event(int action, float x, float y) {
		MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
		pp.id = 1;
		pp.toolType = MotionEvent.TOOL_TYPE_FINGER;
		MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
		pc.x = x;
		pc.y = y;
		// One pointer, with down time and event time 0, no meta state, precision 1 on both axes,
		// and zero device, edge flags, source and flags.
		return MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[] { pp },
				new MotionEvent.PointerCoords[] { pc }, 0, 0, 1f, 1f, 0, 0, 0, 0);
	}

	private static float[] center(KeypadView view, int row, int col) {
		KeyMap km = view.getKeypad();
		// Cells divide the view evenly. On a 600-pixel-wide view with 6 columns, column 2 is
		// centred at (2 + 0.5) * 600 / 6 = 250.
		return new float[] { (col + 0.5f) * view.getWidth() / km.colCounts[view.currentPage],
				(row + 0.5f) * view.getHeight() / km.rowCounts[view.currentPage] };
	}

	private static void tap(KeypadView view, int row, int col) {
		float[] p = center(view, row, col);
		// Down and up arrive with no looper time between them, so no long press or key repeat can
		// start.
		view.onTouchEvent(event(MotionEvent.ACTION_DOWN, p[0], p[1]));
		view.onTouchEvent(event(MotionEvent.ACTION_UP, p[0], p[1]));
	}

	private static KeypadView keypad(Activity a, int id) {
		return (KeypadView) a.findViewById(id);
	}

	/** Taps the cell in the editor, then the first cell of the picker it opens, and returns the result. */
	private KeypadView pick(int spinnerIndex) {
		KeypadEditActivity e = editor().get();
		KeypadView kv = keypad(e, IdRes.edit_keypad_view);
		// The spinner index chooses what a tap on a cell does: 1 opens the key picker and 2 the
		// colour grid, as the tests below show.
		e.onItemSelected(null, null, spinnerIndex, 0);
		tap(kv, 1, 2);
		// The editor's tap has started the picker for a result, and that intent is used to build
		// the picker.
		ShadowActivity.IntentForResult request = shadowOf(e).getNextStartedActivityForResult();
		KeySelectActivity picker = Robolectric.buildActivity(KeySelectActivity.class, request.intent).setup().get();
		tap(keypad(picker, IdRes.all_keypad_view), 0, 0);
		// The picker's result goes back to the editor as if the picker had returned. The editor
		// then stores it in the tapped cell, page 2, row 1, column 2.
		shadowOf(e).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		return kv;
	}

	@Test
	public void keyIsSetThroughThePicker() {
		KeypadView kv = pick(1);
		// the first standard key
		assertEquals(65544, kv.getKeypad().pages[2][1][2].code);
	}

	@Test
	public void keyColourIsSetFromTheColourGrid() {
		KeypadView kv = pick(2);
		// In colour mode the first grid cell gives key_white, and the cell keeps its code '8'.
		assertEquals(context.getResources().getColor(ColorIds.key_white), kv.getKeypad().pages[2][1][2].color);
		assertEquals('8', kv.getKeypad().pages[2][1][2].code);
	}

	@Test
	public void colourSchemeRecoloursEveryKeyOnce() {
		KeypadEditActivity e = editor().get();
		KeyMap km = keypad(e, IdRes.edit_keypad_view).getKeypad();
		e.onContextItemSelected(new RoboMenuItem(IdRes.MenuItemLightColorScheme));
		// Under the light scheme, '7' turns key_white and the cell at row 0, column 5 turns
		// key_light_orange. km is the editor's own map, changed in place.
		assertEquals(context.getResources().getColor(ColorIds.key_white), km.pages[2][1][1].color);
		assertEquals(context.getResources().getColor(ColorIds.key_light_orange), km.pages[2][0][5].color);
		// the scheme of the settings is back for other keypads
		KeyCell cell = new KeyCell('7', 0);
		// initKeyCell colours a fresh cell by the scheme from the settings, here key_dark_gray for
		// '7', so the light scheme did not stay in force.
		KeyMap.initKeyCell(cell);
		assertEquals(context.getResources().getColor(ColorIds.key_dark_gray), cell.color);
	}

	@Test
	public void rowsAndColumnsAreInsertedAndDeletedAndSaved() {
		ActivityController<KeypadEditActivity> c = editor();
		KeypadEditActivity e = c.get();
		KeypadView kv = keypad(e, IdRes.edit_keypad_view);
		KeyMap km = kv.getKeypad();
		// Tapping before any spinner choice only selects the cell at row 1, column 2, which holds
		// '8'. Each menu action below works on that selected index.
		tap(kv, 1, 2);
		KeyCell eight = km.pages[2][1][2];

		// Inserting before row 1 puts a blank row at index 1, so the selection now points at the
		// blank row. '8', still the same object, moves down to row 2.
		e.onContextItemSelected(new RoboMenuItem(IdRes.MenuItemInsertRowBefore));
		assertEquals(6, km.rowCounts[2]);
		assertEquals(0, km.pages[2][1][2].code);
		assertSame(eight, km.pages[2][2][2]);
		// Deleting row 1 removes the blank row, and '8' is back at row 1.
		e.onContextItemSelected(new RoboMenuItem(IdRes.MenuItemDeleteRow));
		assertSame(eight, km.pages[2][1][2]);
		// A blank column goes in at index 3. Deleting column 2 then removes '8' itself, which
		// leaves the blank at column 2 and 6 columns.
		e.onContextItemSelected(new RoboMenuItem(IdRes.MenuItemInsertColumnAfter));
		assertEquals(0, km.pages[2][1][3].code);
		e.onContextItemSelected(new RoboMenuItem(IdRes.MenuItemDeleteColumn));
		assertEquals(6, km.colCounts[2]);
		assertEquals(0, km.pages[2][1][2].code);
		// Rows go 5, 6, 5 and now 6, and columns go 6, 7, 6 and now 7. '9', which started at
		// column 3, ends up at column 4.
		e.onContextItemSelected(new RoboMenuItem(IdRes.MenuItemInsertRowAfter));
		e.onContextItemSelected(new RoboMenuItem(IdRes.MenuItemInsertColumnBefore));

		// Pausing and stopping the editor writes kb back, so load sees the edits; read[0] is the
		// portrait layout edited here.
		c.pause().stop();
		KeyMap[] read = { new KeyMap(), new KeyMap(), new KeyMap() };
		assertEquals(0, KeypadStorage.load(context, "kb", read[0], read[1], read[2]));
		assertEquals(6, read[0].rowCounts[2]);
		assertEquals(7, read[0].colCounts[2]);
		assertEquals('9', read[0].pages[2][1][4].code);
	}

	@Test
	public void handleResizesTheKeypadByTheDrag() {
		KeypadEditActivity e = editor().get();
		KeypadView kv = keypad(e, IdRes.edit_keypad_view);
		View handle = e.findViewById(IdRes.keypad_adjust_size_view);
		KeyMap km = kv.getKeypad();
		// The handle works in screen pixels, so the expected change is the drag distance divided
		// by the screen height.
		int screen = context.getResources().getDisplayMetrics().heightPixels;
		float start = km.heightFraction;

		handle.onTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 300));
		handle.onTouchEvent(event(MotionEvent.ACTION_MOVE, 10, 260));
		// A second move to the same point must not grow the keypad again, so the size depends on
		// where the finger is, not on how many move events arrive.
		handle.onTouchEvent(event(MotionEvent.ACTION_MOVE, 10, 260));
		handle.onTouchEvent(event(MotionEvent.ACTION_UP, 10, 260));
		// Dragging up 40 pixels raises the fraction by 40 over the screen height; on an 800-pixel
		// screen that is 0.05.
		assertEquals(start + 40f / screen, km.heightFraction, 1e-5f);
		// The view's height is that fraction of the screen, rounded to the nearest pixel.
		assertEquals((int) (km.heightFraction * screen + 0.5f), kv.getLayoutParams().height);
	}

	@Test
	public void sideHandleResizesTheKeypadByTheDrag() {
		RuntimeEnvironment.setQualifiers("+land");
		// The "+land" qualifier and the landscape position preference make the handle change
		// widthFraction instead of heightFraction.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("keyboard_landscape_position", "1").commit();
		KeypadEditActivity e = editor().get();
		View handle = e.findViewById(IdRes.keypad_adjust_size_view);
		KeyMap km = keypad(e, IdRes.edit_keypad_view).getKeypad();
		float start = km.widthFraction;

		handle.onTouchEvent(event(MotionEvent.ACTION_DOWN, 300, 10));
		handle.onTouchEvent(event(MotionEvent.ACTION_MOVE, 260, 10));
		handle.onTouchEvent(event(MotionEvent.ACTION_MOVE, 260, 10));
		// a keypad on the left shrinks as the handle moves toward it
		assertEquals(start - 40f / context.getResources().getDisplayMetrics().widthPixels, km.widthFraction, 1e-5f);
	}

	private static void drag(KeypadView kv, float[] from, float[] to) {
		kv.onTouchEvent(event(MotionEvent.ACTION_DOWN, from[0], from[1]));
		// Idling past the long-press timeout makes the press pick up the key before the move
		// arrives.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 50, TimeUnit.MILLISECONDS);
		kv.onTouchEvent(event(MotionEvent.ACTION_MOVE, to[0], to[1]));
	}

	@Test
	public void draggedKeyMovesToAnotherCellAndPage() throws Exception {
		KeypadView kv = keypad(editor().get(), IdRes.edit_keypad_view);
		KeyMap km = kv.getKeypad();
		KeyCell seven = km.pages[2][1][1];

		float[] target = center(kv, 3, 4);
		drag(kv, center(kv, 1, 1), target);
		kv.onTouchEvent(event(MotionEvent.ACTION_UP, target[0], target[1]));
		// Dropping on row 3, column 4 places the very same KeyCell object there.
		assertSame(seven, km.pages[2][3][4]);

		// held at the left edge, the drag brings in page 0
		float[] edge = { 5, target[1] };
		drag(kv, target, edge);
		// The page slide runs on its own timing, so the test waits in real time, up to 600 sleeps
		// of 5 ms, for slideDirection to return to 0.
		for (int i = 0; i < 600 && kv.slideDirection != 0; i++)
			Thread.sleep(5);
		// Then the main looper runs for 300 ms, and the view draws once onto an off-screen bitmap
		// before the page is checked.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		kv.draw(new Canvas(Bitmap.createBitmap(kv.getWidth(), kv.getHeight(), Bitmap.Config.ARGB_8888)));
		assertEquals(0, kv.currentPage);
		// The key is still held, so the move and the release drop it on page 0, row 2, column 2.
		float[] drop = center(kv, 2, 2);
		kv.onTouchEvent(event(MotionEvent.ACTION_MOVE, drop[0], drop[1]));
		kv.onTouchEvent(event(MotionEvent.ACTION_UP, drop[0], drop[1]));
		assertSame(seven, km.pages[0][2][2]);
	}

	@Test
	public void rotatedPickerShowsOneGrid() {
		for (boolean colors : new boolean[] { true, false }) {
			// Both kinds of picker are checked: with the colour grid and without it.
			Intent intent = new Intent(context, KeySelectActivity.class).putExtra("show_colors", colors);
			ActivityController<KeySelectActivity> c = Robolectric.buildActivity(KeySelectActivity.class, intent).setup();
			// recreate destroys and rebuilds the activity, as a rotation does. Once the looper
			// idles, the content view must hold one grid, not one per creation.
			c.recreate();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildCount());
		}
	}

	@Test
	public void pickerOffersStandardAndLibraryKeysAndKeepsTheTab() throws Exception {
		// An expression "area" with key label AR is written to the private library file and
		// loaded, so the picker's library tab has exactly one key.
		FileWriter w = new FileWriter(new File(context.getDir("library", Context.MODE_PRIVATE), "library.xml"));
		w.write("<library version=\"0\"><exp><name>area</name><key_label>AR</key_label><body>x</body></exp></library>");
		w.close();
		LibraryIO.load();
		// orientation and page tell the picker which layout and page the key is for, and page
		// comes back unchanged in the result.
		Intent intent = new Intent(context, KeySelectActivity.class).putExtra("orientation", 1).putExtra("page", 2);
		ActivityController<KeySelectActivity> c = Robolectric.buildActivity(KeySelectActivity.class, intent).setup();
		KeySelectActivity picker = c.get();
		assertEquals(65544, keypad(picker, IdRes.all_keypad_view).getKeypad().pages[2][0][0].code);

		// Tab 1 is the library. The keypad view is looked up again after the switch.
		picker.getSupportActionBar().selectTab(picker.getSupportActionBar().getTabAt(1));
		shadowOf(Looper.getMainLooper()).idle();
		KeypadView library = keypad(picker, IdRes.all_keypad_view);
		assertEquals("AR", library.getKeypad().pages[2][0][0].label);
		// Pausing stores the open tab under "tab" in KeySelectPref.
		c.pause();
		assertEquals(1, picker.getSharedPreferences("KeySelectPref", Context.MODE_PRIVATE).getInt("tab", 0));

		// A library key is returned by its entry name in lib_key_name, not by a code, and the
		// picker then finishes.
		tap(library, 0, 0);
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals("area", result.getStringExtra("lib_key_name"));
		assertEquals(2, result.getIntExtra("page", 0));
		assertTrue(picker.isFinishing());
	}
}
