package com.talvovia.keypad;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.KeyEvent;

import com.talvovia.calculator.ColorIds;
import com.talvovia.library.LibraryIO;
import com.talvovia.util.AppContextHolder;
import com.talvovia.util.IntList;

import java.util.ArrayList;

/**
 * The keys of one keypad: up to four pages of key cells (page 2 is the home page; a null page does
 * not exist) with their sizes, and the built-in keypads, key pickers and key colours.
 */
public class KeyMap {
	/** Pages 0 to 3, each [row][column]. */
	public KeyCell[][][] pages;
	/**
	 * Page p holds rowCounts[p] rows of colCounts[p] cells. Both are 0 for a page that does not
	 * exist.
	 */
	public int[] rowCounts = new int[4];
	public int[] colCounts = new int[4];
	/** Share of the screen height, or 0 to fill the parent. In all-keys mode, the height of a row. */
	public float heightFraction = 0.35f;
	/** Share of the screen width, or 0 to fill the parent. */
	public float widthFraction = 0.f;
	/** Share of the view taken by the gaps between the keys. */
	public float keyAreaFraction = 0.04f;
	/** The currentVersion() a cached map belongs to; -1 keeps it until the cache is reset. */
	public int version = -1;

	// key colour categories: digit, operator, function, control, library key
	private static final int[][] SCHEMES = {
		{ ColorIds.key_dark_gray, ColorIds.key_dark_gray, ColorIds.key_dark_gray, ColorIds.key_dark_gray, ColorIds.key_dark_gray },
		{ ColorIds.key_white, ColorIds.key_light_gray, ColorIds.key_light_blue, ColorIds.key_light_orange, ColorIds.key_light_green },
		{ ColorIds.key_gray, ColorIds.key_dark_gray, ColorIds.key_blue, ColorIds.key_orange, ColorIds.key_green },
		{ ColorIds.key_dark_gray, ColorIds.key_dark_blue, ColorIds.key_dark_green, ColorIds.key_red, ColorIds.key_gray },
	};
	/** The colours offered by the colour picker. */
	private static final int[] PALETTE = {
		ColorIds.key_white, ColorIds.key_light_gray, ColorIds.key_gray, ColorIds.key_dark_gray,
		ColorIds.key_light_blue, ColorIds.key_blue, ColorIds.key_dark_blue,
		ColorIds.key_light_green, ColorIds.key_green, ColorIds.key_dark_green,
		ColorIds.key_light_orange, ColorIds.key_orange, ColorIds.key_red,
	};
	/**
	 * Set by setColorScheme, or with scheme 0 by the first initKeyCell that finds it null.
	 */
	private static int[] schemeColors;

	// The built-in keyboard, portrait (also the landscape side keypad): home page 2, functions on
	// page 3 (swipe up), calculus and matrices on page 0, memories, logic and editing on page 1.
	private static final int[][] PORTRAIT_HOME = {
		{ 65544, '^', 0x221a, '(', ')', 65538 },
		{ 'x', '7', '8', '9', 0xf7, 65537 },
		{ 'y', '4', '5', '6', 0xd7, '=' },
		{ 65582, '1', '2', '3', 0x2212, 65613 },
		{ 0x3c0, '0', '.', 'E', '+', 65539 },
	};
	private static final int[][] PORTRAIT_FUNCTIONS = {
		{ 65550, 65551, 65552, 65540, 65541, 65546 },
		{ 65556, 65557, 65558, 65542, 65543, 'e' },
		{ 65553, 65554, 65555, 65547, 65548, 65545 },
		{ 65559, 65560, 65561, '!', '%', 65549 },
		{ 65562, 65563, 65564, 'a', 'b', 'c' },
		{ 65565, 65566, 65567, 'z', 'i', ',' },
	};
	private static final int[][] PORTRAIT_CALCULUS = {
		{ 65590, 65591, 65615, 65568, 'd', '\'' },
		{ 65585, 65587, 65614, 65586, 65588, 65589 },
		{ 65606, 65607, 65608, 65609, 65610, 65611 },
		{ 65612, 65571, 65572, 65570, 65577, 65578 },
		{ 65573, 65574, 65575, 65576, '|', 0xb7 },
		{ 0x2308, 0x2309, 0x230a, 0x230b, 'r', 't' },
	};
	/**
	 * 0 is an empty cell, which setPage leaves with colour 0.
	 */
	private static final int[][] PORTRAIT_MEMORY = {
		{ 65583, 65584, 65603, 65604, 65605, 0x3b8 },
		{ 65595, 65596, 65597, 65598, 65592, 65593 },
		{ 65594, 65599, 65600, 65601, 65602, ';' },
		{ '<', '>', 0x2264, 0x2265, ':', 0 },
	};
	// landscape bottom: the same keys in 10 columns
	private static final int[][] LANDSCAPE_HOME = {
		{ 'x', 65544, '^', 0x221a, '7', '8', '9', 0xf7, '(', 65538 },
		{ 'y', 0x3c0, 65582, 65613, '4', '5', '6', 0xd7, ')', 65537 },
		{ 'E', '.', '0', '=', '1', '2', '3', 0x2212, '+', 65539 },
	};
	/**
	 * Trailing zeros pad the row to the 10 columns of the first row.
	 */
	private static final int[][] LANDSCAPE_FUNCTIONS = {
		{ 65550, 65551, 65552, 65562, 65563, 65564, 65540, 65541, 65546, 'e' },
		{ 65556, 65557, 65558, 65565, 65566, 65567, 65542, 65543, 65545, 65547 },
		{ 65553, 65554, 65555, 65559, 65560, 65561, 65548, '!', '%', 65549 },
		{ 'a', 'b', 'c', 'z', 'i', ',', 0, 0, 0, 0 },
	};
	private static final int[][] LANDSCAPE_CALCULUS = {
		{ 65590, 65591, 65615, 65568, 'd', '\'', 65571, 65572, 65570, '|' },
		{ 65585, 65587, 65614, 65586, 65588, 65589, 65577, 65578, 0xb7, 't' },
		{ 65606, 65607, 65608, 65609, 65610, 65611, 65612, 65573, 65574, 'r' },
		{ 0x2308, 0x2309, 0x230a, 0x230b, 65575, 65576, 0, 0, 0, 0 },
	};
	private static final int[][] LANDSCAPE_MEMORY = {
		{ 65583, 65584, 65603, 65604, 65605, 65595, 65596, 65597, 65598, 0 },
		{ 65592, 65593, 65594, 65599, 65600, 65601, 65602, 0x3b8, ';', ':' },
		{ '<', '>', 0x2264, 0x2265, 0, 0, 0, 0, 0, 0 },
	};
	/**
	 * Must not be longer than a home row. createDefault copies it into a row as long as home[0],
	 * and the rest of that row stays 0.
	 */
	private static final int[] HEX_ROW = { 'A', 'B', 'C', 'D', 'E', 'F' };
	// the regression keypad: numbers and editing
	private static final int[][] PORTRAIT_PALETTE = {
		{ '7', '8', '9', 65537, 65538 },
		{ '4', '5', '6', 'E', 65603 },
		{ '1', '2', '3', 0x2212, 65604 },
		{ '0', '.', ',', 65539, 65605 },
	};
	private static final int[][] LANDSCAPE_PALETTE = {
		{ '1', '2', '3', '4', '5', '.', 'E', 65603, 65604, 65538 },
		{ '6', '7', '8', '9', '0', ',', 0x2212, 65605, 65537, 65539 },
	};

	/** Drops all pages and restores the default sizes. */
	public void clear() {
		// The count arrays are replaced rather than zeroed, so a copy that shares none of them is
		// unaffected. keyAreaFraction and version are left as they are.
		pages = null;
		rowCounts = new int[4];
		colCounts = new int[4];
		widthFraction = 0.f;
		heightFraction = 0.35f;
	}

	/** Makes the given map a deep copy of this one. */
	public void copyTo(KeyMap target) {
		// Requires pages to be non-null, and each existing page to be full to its counts with no
		// null cells. The target's version is left unchanged.
		target.pages = new KeyCell[4][][];
		target.rowCounts = rowCounts.clone();
		target.colCounts = colCounts.clone();
		target.heightFraction = heightFraction;
		target.widthFraction = widthFraction;
		target.keyAreaFraction = keyAreaFraction;
		for (int p = 0; p < 4; p++) {
			if (pages[p] == null)
				continue;
			target.pages[p] = new KeyCell[rowCounts[p]][colCounts[p]];
			for (int r = 0; r < rowCounts[p]; r++) {
				for (int c = 0; c < colCounts[p]; c++) {
					KeyCell k = pages[p][r][c];
					// New cells, so edits to the copy leave this map as it was. The strings are
					// shared.
					target.pages[p][r][c] = new KeyCell(k.code, k.color, k.text, k.label);
				}
			}
		}
	}

	public KeyMap copy() {
		KeyMap map = new KeyMap();
		copyTo(map);
		return map;
	}

	/** Gives every key the colour of the current colour scheme. */
	public void refresh() {
		// Any colour set before is overwritten. Empty cells get a colour here too, unlike in
		// setPage.
		for (int p = 0; p < 4; p++) {
			if (pages[p] == null)
				continue;
			for (int r = 0; r < rowCounts[p]; r++) {
				for (int c = 0; c < colCounts[p]; c++) {
					initKeyCell(pages[p][r][c]);
				}
			}
		}
	}

	private boolean contains(int code) {
		for (int p = 0; p < 4; p++) {
			if (pages[p] == null)
				continue;
			for (int r = 0; r < rowCounts[p]; r++) {
				for (int c = 0; c < colCounts[p]; c++) {
					// Bit 31 is masked off, so a disabled key still counts as present.
					if ((pages[p][r][c].code & 0x7fffffff) == code)
						return true;
				}
			}
		}
		return false;
	}

	//-----Key colours-----

	/**
	 * Sets the colour scheme that initKeyCell applies: 0 simple, 1 light, 2 medium, 3 dark.
	 */
	public static void setColorScheme(Context context, int scheme) {
		// An out-of-range scheme falls back to 0, simple.
		if (scheme < 0 || scheme >= SCHEMES.length)
			scheme = 0;
		Resources res = context.getResources();
		// Built in a new array and assigned at the end, so schemeColors is never left half filled.
		int[] colors = new int[5];
		for (int i = 0; i < 5; i++)
			colors[i] = res.getColor(SCHEMES[scheme][i]);
		schemeColors = colors;
	}

	/** Gives a key read from an old file, which has no colour, its colour. */
	static void normalizeKey(KeyCell cell) {
		initKeyCell(cell);
	}

	/** Sets the key's colour from its kind (digit, operator, function, control, library key). */
	static void initKeyCell(KeyCell cell) {
		// A key coloured before any scheme was set uses scheme 0 and the application context.
		if (schemeColors == null)
			setColorScheme(AppContextHolder.context, 0);
		// A disabled key keeps bit 31 in its code but is coloured like its enabled form.
		int code = cell.code & 0x7fffffff;
		int kind;
		// The control codes are above 65536, so they must be tested before the general test for
		// codes of 65536 and above.
		if (code == 65623) {
			kind = 4;
		} else if (code == 65537 || code == 65538 || code == 65539 || code == 65583 || code == 65584
				|| (code >= 65603 && code <= 65605) || code == 65613) {
			kind = 3;
		} else if (code >= 65536) {
			kind = 2;
		} else if ((code >= '0' && code <= '9') || (code >= 'A' && code <= 'F') || code == '.') {
			kind = 0;
		} else {
			kind = 1;
		}
		cell.color = schemeColors[kind];
	}

	/** Whether a key of this colour needs dark text and icons, that is, the colour is light. */
	static boolean isDark(int color) {
		// Alpha is ignored.
		int r = (color >> 16) & 0xff, g = (color >> 8) & 0xff, b = color & 0xff;
		// This is luma times 1000 with the weights 0.299, 0.587 and 0.114, and 150000 is a luma of
		// 150. Grey 128 gives 128000, so it counts as dark.
		return r * 299 + g * 587 + b * 114 > 150000;
	}

	/**
	 * Whether a key belongs to the graph mode of this level: 1 function (x), 2 parametric (t),
	 * 3 polar (θ), 4 all cartesian (x and y). Keys other than these variables belong to all.
	 */
	static boolean matchesLevel(int code, int level) {
		// The code is compared unmasked, so a key with bit 31 set falls to the default and matches
		// every level.
		switch (code) {
		case 'x':
			return level == 1 || level == 4;
		case 'y':
			return level == 4;
		case 't':
			return level == 2;
		case 0x3b8:
			return level == 3;
		default:
			return true;
		}
	}

	//-----Built-in keypads-----

	/**
	 * The built-in keyboard. Landscape with position 0 is the landscape bottom keypad, landscape
	 * with another position the side keypad, any other orientation the portrait keypad. The variable
	 * of the graph mode (viewMode 2 t, 3 θ) takes the place of x; radix 16 adds the digits A to F.
	 */
	static KeyMap createDefault(int orientation, int position, int viewMode, int radix) {
		// True only for the bottom keypad. The side keypad uses the portrait tables.
		boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE && position == 0;
		// A viewMode other than 2 or 3 keeps x.
		int var = viewMode == 2 ? 't' : viewMode == 3 ? 0x3b8 : 'x';
		int[][] home = landscape ? LANDSCAPE_HOME : PORTRAIT_HOME;
		if (radix == 16) {
			// A new array of rows with the hex row on top, so the static home table is left
			// unchanged.
			int[][] hex = new int[home.length + 1][];
			// Sized to the home rows, so in landscape the six letters are followed by four empty
			// cells.
			hex[0] = new int[home[0].length];
			System.arraycopy(HEX_ROW, 0, hex[0], 0, HEX_ROW.length);
			System.arraycopy(home, 0, hex, 1, home.length);
			home = hex;
		}
		KeyMap map = new KeyMap();
		// setPage writes into pages, so it must exist first.
		map.pages = new KeyCell[4][][];
		map.setPage(2, home, var);
		map.setPage(3, landscape ? LANDSCAPE_FUNCTIONS : PORTRAIT_FUNCTIONS, var);
		map.setPage(0, landscape ? LANDSCAPE_CALCULUS : PORTRAIT_CALCULUS, var);
		map.setPage(1, landscape ? LANDSCAPE_MEMORY : PORTRAIT_MEMORY, var);
		map.setSize(orientation, position);
		return map;
	}

	/** The keypad for regression entry: number keys and editing keys on the home page. */
	static KeyMap createPalette(int orientation, int position) {
		KeyMap map = new KeyMap();
		map.pages = new KeyCell[4][][];
		// A var of 'x' leaves every key as it is.
		map.setPage(2, orientation == Configuration.ORIENTATION_LANDSCAPE && position == 0 ? LANDSCAPE_PALETTE : PORTRAIT_PALETTE, 'x');
		map.setSize(orientation, position);
		return map;
	}

	private void setSize(int orientation, int position) {
		// Only the side keypad is resized, to half the width and the full height. Other keypads
		// keep the field defaults.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE && position != 0) {
			widthFraction = 0.5f;
			heightFraction = 0.f;
		}
	}

	// fills a page from a table, with x and var swapped
	private void setPage(int page, int[][] codes, int var) {
		rowCounts[page] = codes.length;
		// The column count comes from the first row, so no row may be longer.
		colCounts[page] = codes[0].length;
		pages[page] = new KeyCell[codes.length][codes[0].length];
		for (int r = 0; r < codes.length; r++) {
			for (int c = 0; c < codes[r].length; c++) {
				int code = codes[r][c];
				// Swapping both ways keeps the mode's variable from appearing twice. With t, the
				// home x becomes t and the calculus t becomes x.
				if (code == 'x')
					code = var;
				else if (code == var)
					code = 'x';
				KeyCell cell = new KeyCell(code, 0);
				// Empty cells keep colour 0.
				if (code != 0)
					initKeyCell(cell);
				pages[page][r][c] = cell;
			}
		}
	}

	//-----Key pickers: all keys on page 2, heightFraction is the height of a row-----

	private static KeyMap forCells(ArrayList<KeyCell> cells, int orientation) {
		boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
		int cols = landscape ? 10 : 6;
		// Rounds up to whole rows and keeps at least one, so an empty list gives one row of empty
		// cells. 13 colours in portrait give 3 rows of 6.
		int rows = Math.max(1, (cells.size() + cols - 1) / cols);
		KeyMap map = new KeyMap();
		map.pages = new KeyCell[4][][];
		map.pages[2] = new KeyCell[rows][cols];
		map.rowCounts[2] = rows;
		map.colCounts[2] = cols;
		map.heightFraction = landscape ? 0.12f : 0.07f;
		for (int i = 0; i < rows * cols; i++)
			map.pages[2][i / cols][i % cols] = i < cells.size() ? cells.get(i) : new KeyCell();
		return map;
	}

	/** The codes of every key of the built-in keyboard, hexadecimal digits included. */
	private static IntList standardKeys() {
		IntList list = new IntList();
		int[][][] tables = { PORTRAIT_HOME, PORTRAIT_FUNCTIONS, PORTRAIT_CALCULUS, PORTRAIT_MEMORY, { HEX_ROW } };
		for (int[][] table : tables) {
			for (int[] row : table) {
				for (int code : row) {
					// Keeps the first occurrence only, so the order follows the tables. Empty
					// cells are skipped.
					if (code != 0 && !contains(list, code))
						list.add(code);
				}
			}
		}
		return list;
	}

	private static boolean contains(IntList list, int code) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == code)
				return true;
		}
		return false;
	}

	public static KeyMap forKeyIds(IntList ids, int orientation) {
		ArrayList<KeyCell> cells = new ArrayList<KeyCell>();
		for (int i = 0; i < ids.size(); i++) {
			KeyCell cell = new KeyCell(ids.get(i), 0);
			// The colour follows the code with bit 31 masked off.
			initKeyCell(cell);
			cells.add(cell);
		}
		return forCells(cells, orientation);
	}

	public static KeyMap forDefault(int orientation) {
		return forKeyIds(standardKeys(), orientation);
	}

	public static KeyMap forLibraryKeys(ArrayList<String> names, int orientation) {
		ArrayList<KeyCell> cells = new ArrayList<KeyCell>();
		for (String name : names) {
			KeyCell cell = new KeyCell(65623, 0, name, LibraryIO.getKeyLabel(name));
			initKeyCell(cell);
			cells.add(cell);
		}
		return forCells(cells, orientation);
	}

	/** The keys of all library entries. */
	@SuppressWarnings("unchecked")
	public static KeyMap forAllKeys(int orientation) {
		return forLibraryKeys(LibraryIO.getNames(), orientation);
	}

	/** Colour swatches: empty cells in the colours a key can take. */
	public static KeyMap forColors(Resources res, int orientation) {
		ArrayList<KeyCell> cells = new ArrayList<KeyCell>();
		for (int id : PALETTE)
			cells.add(new KeyCell(0, res.getColor(id)));
		return forCells(cells, orientation);
	}

	//-----Other screens-----

	/** Changes whenever the keypad files change or another keyboard is chosen. */
	static int currentVersion() {
		return KeypadStorage.changeCount;
	}

	public static int getKeyboardId() {
		// The same counter as currentVersion.
		return currentVersion();
	}

	/**
	 * The standard keys that are not on the keypad and that the flags leave enabled, offered by
	 * the MORE key.
	 */
	public static int[] getKeyOptions(KeyMap current, int flags, int orientation) {
		IntList excluded = new IntList();
		KeypadFlags.fillKeyList(flags, excluded);
		int level = KeypadFlags.levelOf(flags);
		IntList keys = standardKeys();
		IntList options = new IntList();
		for (int i = 0; i < keys.size(); i++) {
			int code = keys.get(i);
			// Level 0 offers keys of every graph mode. current.contains ignores bit 31, so a
			// disabled key on the keypad is not offered again.
			if (!current.contains(code) && !contains(excluded, code)
					&& (level == 0 || matchesLevel(code, level)))
				options.add(code);
		}
		return options.toArray();
	}

	/**
	 * The key code of a hardware key: delete, enter, left and right (65631, 65632), or the
	 * character it types; 0 for none.
	 */
	public static int mapKeyEvent(int keyCode, KeyEvent event) {
		// Editing and arrow keys are mapped before the character they type is looked at.
		switch (keyCode) {
		case KeyEvent.KEYCODE_DEL:
			return 65538;
		case KeyEvent.KEYCODE_ENTER:
			return 65539;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return 65631;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return 65632;
		default:
			break;
		}
		// A combining accent sets the top bit and makes c negative, which the last line turns into
		// 0.
		int c = event.getUnicodeChar();
		switch (c) {
		// Typed ASCII operators become the keypad's signs: U+2212 minus, × and ÷.
		case '-':
			return 0x2212;
		case '*':
			return 0xd7;
		case '/':
			return 0xf7;
		default:
			break;
		}
		// upper case letters other than the hexadecimal digits are typed as variables
		if (c > 'F' && c <= 'Z')
			return Character.toLowerCase(c);
		// Lower-case letters, digits and A to F pass through unchanged.
		return c > 0 ? c : 0;
	}
}
