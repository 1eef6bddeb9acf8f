/*
 * Tests of the built-in keyboards, of the flags that grey keys out, of keyboard storage as XML and
 * as an older binary form, and of KeypadView touch handling. find and cell search a KeyMap's pages
 * 0 to 3 for a code with the sign bit masked off, since a greyed-out key keeps its code as a
 * negative number. The storage tests write into the private "keypad" directory and read back
 * through KeypadStorage.load, which returns 0 on success.
 */
package com.talvovia.keypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talvovia.LeavesDefaultSettings;
import com.talvovia.util.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeypadTest extends LeavesDefaultSettings {
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Set before each test so code that reads AppContextHolder.context sees this test's
		// application.
		AppContextHolder.context = context;
	}

	/**
	 * Returns the first page, 0 to 3, that holds code, or -1 if none does; null pages are skipped.
	 * Masking with 0x7fffffff matches greyed keys as well.
	 */
	private static int find(KeyMap map, int code) {
		for (int p = 0; p < 4; p++) {
			if (map.pages[p] == null)
				continue;
			for (int r = 0; r < map.rowCounts[p]; r++)
				for (int c = 0; c < map.colCounts[p]; c++)
					if ((map.pages[p][r][c].code & 0x7fffffff) == code)
						return p;
		}
		return -1;
	}

	private static KeyCell cell(KeyMap map, int code) {
		// The code must be present: find returns -1 otherwise, and rowCounts[-1] then throws
		// ArrayIndexOutOfBoundsException.
		int p = find(map, code);
		for (int r = 0; r < map.rowCounts[p]; r++)
			for (int c = 0; c < map.colCounts[p]; c++)
				if ((map.pages[p][r][c].code & 0x7fffffff) == code)
					return map.pages[p][r][c];
		return null;
	}

	@Test
	public void builtInKeyboardOffersEveryKeyAndGreysByRadix() {
		KeyMap portrait = KeyMap.createDefault(1, 0, 0, 10);
		// The basic keys all sit on page 2 of the portrait keyboard.
		for (int code : new int[] { '.', '+', 0x2212, 0xd7, 0xf7, '=', '(', ')', 65538, 65539 })
			assertEquals("key " + code, 2, find(portrait, code));
		for (int digit = '0'; digit <= '9'; digit++)
			assertEquals(2, find(portrait, digit));

		KeyMap[] maps = { portrait, KeyMap.createDefault(2, 0, 0, 10), KeyMap.createDefault(2, 1, 0, 10) };
		for (KeyMap map : maps) {
			// Every code from 65537 to 65615 appears on each of the three built-in layouts, except
			// 65569 and 65579 to 65581.
			for (int code = 65537; code <= 65615; code++) {
				if (code != 65569 && (code < 65579 || code > 65581))
					assertNotEquals("key " + code, -1, find(map, code));
			}
			// Base 10 has no 'A'. The map made with 16 as its last argument has 'F' on page 2.
			assertEquals(-1, find(map, 'A'));
		}
		// The third layout takes half of the width.
		assertEquals(0.5f, maps[2].widthFraction, 0f);
		assertEquals(2, find(KeyMap.createDefault(2, 0, 0, 16), 'F'));
		assertEquals(2, find(KeyMap.createDefault(1, 0, 3, 10), 0x3b8));

		// base 2: 2 to 9 are greyed out, 0 and 1 stay
		KeypadFlags.applyFlags(portrait, 0x00, 1);
		assertTrue(cell(portrait, '2').code < 0);
		assertTrue(cell(portrait, '9').code < 0);
		assertTrue(cell(portrait, '1').code > 0);
		// Flags 0x20 make '2' positive again, so applyFlags sets each key's sign from the flags it
		// is given, not only to grey keys out.
		KeypadFlags.applyFlags(portrait, 0x20, 1);
		assertTrue(cell(portrait, '2').code > 0);
	}

	@Test
	public void keyboardSavedAsXmlLoadsBack() throws Exception {
		KeyMap k1 = KeyMap.createDefault(1, 0, 0, 10);
		KeyMap k2 = KeyMap.createDefault(2, 0, 0, 10);
		KeyMap k3 = KeyMap.createDefault(2, 1, 0, 10);
		// A key with code 65623, a colour whose alpha byte is set, text holding angle brackets,
		// and a label. The text has to survive the XML round trip unchanged.
		k1.pages[0][0][0] = new KeyCell(65623, 0xff123456, "f<1>", "F");
		k2.heightFraction = 0.4f;
		assertTrue(KeypadStorage.save(context, "mine", k1, k2, k3));

		KeyMap[] read = { new KeyMap(), new KeyMap(), new KeyMap() };
		assertEquals(0, KeypadStorage.load(context, "mine", read[0], read[1], read[2]));
		KeyMap[] saved = { k1, k2, k3 };
		for (int i = 0; i < 3; i++) {
			// Both fractions, and every code and colour, must match exactly.
			assertEquals(saved[i].heightFraction, read[i].heightFraction, 0f);
			assertEquals(saved[i].widthFraction, read[i].widthFraction, 0f);
			for (int p = 0; p < 4; p++) {
				for (int r = 0; r < saved[i].rowCounts[p]; r++) {
					for (int c = 0; c < saved[i].colCounts[p]; c++) {
						assertEquals(saved[i].pages[p][r][c].code, read[i].pages[p][r][c].code);
						assertEquals(saved[i].pages[p][r][c].color, read[i].pages[p][r][c].color);
					}
				}
			}
		}
		assertEquals("f<1>", read[0].pages[0][0][0].text);

		// a broken file is an error, not an empty keyboard
		FileWriter w = new FileWriter(new File(context.getDir("keypad", Context.MODE_PRIVATE), "broken"));
		// A keypad element with no pages inside.
		w.write("<?xml version=\"1.0\"?>\n<keypads version=\"3\">\n<keypad position=\"bottom\">\n</keypad>\n</keypads>\n");
		w.close();
		// Loading this file must give a nonzero result.
		assertNotEquals(0, KeypadStorage.load(context, "broken", new KeyMap(), new KeyMap(), new KeyMap()));
	}

	@Test
	public void binaryV2FileIsReadAndConverted() throws Exception {
		File file = new File(context.getDir("keypad", Context.MODE_PRIVATE), "old");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		// A header int and version 2, then, for each of two layouts, a height fraction (0.3, then
		// 0.4), one page and two cells written as code and colour pairs.
		out.writeInt(0xC3B8A925);
		out.writeInt(2);
		for (int layout = 0; layout < 2; layout++) {
			out.writeFloat(0.3f + layout / 10.f);
			out.writeInt(1);	// pages
			out.writeInt(2);	// page index, rows, cols
			out.writeInt(1);
			out.writeInt(2);
			out.writeInt('7');
			out.writeInt(0xff00ff00);
			// The second cell's code 84 is converted on load, as checked below.
			out.writeInt(84);
			out.writeInt(0xff0000ff);
		}
		out.close();

		KeyMap k1 = new KeyMap(), k2 = new KeyMap(), k3 = new KeyMap();
		// Loading succeeds and rewrites the file as XML in place.
		assertEquals(0, KeypadStorage.load(context, "old", k1, k2, k3));
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").startsWith("<?xml"));
		// The second layout in the file gives the second map its 0.4.
		assertEquals(0.4f, k2.heightFraction, 1e-6f);
		for (KeyMap k : new KeyMap[] { k1, k2, k3 }) {
			assertEquals('7', k.pages[2][0][0].code);
			assertEquals(0xff00ff00, k.pages[2][0][0].color);
			// Code 84 from the old file is read as 65614.
			assertEquals(65614, k.pages[2][0][1].code);
		}
		// The third map, which has no layout in the file, still gets both cells, with width
		// fraction 0.5 and height fraction 0.
		assertEquals(0.5f, k3.widthFraction, 0f);
		assertEquals(0.f, k3.heightFraction, 0f);
	}

	private static void touch(KeypadView view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A single-pointer event at the current uptime, recycled once the view has handled it.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		view.onTouchEvent(e);
		e.recycle();
	}

	@Test
	public void keypadViewReportsTouchedKeyAndRepeatsDelete() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		KeypadView view = new KeypadView(activity);
		FrameLayout root = new FrameLayout(activity);
		root.addView(view, new FrameLayout.LayoutParams(600, 500));
		activity.setContentView(root, new ViewGroup.LayoutParams(600, 500));
		view.setKeypad(KeyMap.createDefault(1, 0, 0, 10));
		// 1 << 30 is MeasureSpec.EXACTLY, so the view is exactly 600 by 500. With 6 columns and 5
		// rows, each cell is 100 pixels square.
		view.measure(600 | (1 << 30), 500 | (1 << 30));
		view.layout(0, 0, 600, 500);

		final List<KeyCell> keys = new ArrayList<KeyCell>();
		view.setKeypadCallback(new KeySelectCallback() {
			public void onKeySelected(KeyCell key) {
				keys.add(key);
			}
		});

		// row 1, column 1 of the home page is 7
		touch(view, MotionEvent.ACTION_DOWN, 150, 150);
		touch(view, MotionEvent.ACTION_UP, 150, 150);
		assertEquals(1, keys.size());
		assertEquals('7', keys.get(0).code);

		// holding delete (row 0, column 5) repeats it
		keys.clear();
		touch(view, MotionEvent.ACTION_DOWN, 550, 50);
		// Holding past the long-press timeout plus 350 ms lets the delete key fire again while it
		// is held. At least two callbacks arrive, all with code 65538.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 350, java.util.concurrent.TimeUnit.MILLISECONDS);
		touch(view, MotionEvent.ACTION_UP, 550, 50);
		assertTrue(keys.size() >= 2);
		for (KeyCell k : keys)
			assertEquals(65538, k.code);
		// A held key that repeats does not start a drag.
		assertFalse(view.dragging);
	}
}
