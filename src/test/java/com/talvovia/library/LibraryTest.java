/*
 * Tests of the user library of named expressions and functions. They cover the editor
 * LibraryActivity, the list LibraryManageActivity, export and import, library keys on keypads, and
 * use in a calculation. LibraryIO keeps entries in static maps and writes them to library.xml in
 * the private "library" directory, so setUp empties both maps before each test. In these tests,
 * entries without arguments are found among expressions and entries with them among functions. A
 * name can belong to only one entry of either kind.
 */
package com.talvovia.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.talvovia.LeavesDefaultSettings;
import com.talvovia.calculator.CalcEngIface;
import com.talvovia.calculator.CalculatorUIActivity;
import com.talvovia.calculator.CalculatorUIActivityTest;
import com.talvovia.calculator.IdRes;
import com.talvovia.calculator.StringIds;
import com.talvovia.keypad.KeyCell;
import com.talvovia.keypad.KeyMap;
import com.talvovia.util.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends LeavesDefaultSettings {
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		AppContextHolder.context = context;
		// Export and import use external storage, so it is reported as mounted here.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The library is static and outlives a test.
		LibraryIO.getExpressions().clear();
		LibraryIO.getFunctions().clear();
	}

	private LibraryActivity open(Intent intent) {
		return Robolectric.buildActivity(LibraryActivity.class, intent).setup().get();
	}

	private LibraryActivity open(int type, String name) {
		// Type 1 opens a function and type 2 an expression. Without a name, the editor starts on a
		// new entry.
		Intent intent = new Intent(context, LibraryActivity.class).putExtra("type", type);
		if (name != null)
			intent.putExtra("name", name);
		return open(intent);
	}

	private static void type(LibraryActivity a, int id, String text) {
		((EditText)a.findViewById(id)).setText(text);
	}

	private static String text(LibraryActivity a, int id) {
		return ((EditText)a.findViewById(id)).getText().toString();
	}

	/** Presses the Save button, the first of the row that holds Delete. */
	private static void save(LibraryActivity a) {
		((ViewGroup)a.findViewById(IdRes.library_delete).getParent()).getChildAt(0).performClick();
		// Runs the main looper so that work posted by the click is done before the test checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static LibraryEntry entry(String name, String label, String args, String body) {
		LibraryEntry e = new LibraryEntry();
		e.name = name;
		e.keyLabel = label;
		e.args = args;
		e.body = body;
		return e;
	}

	@Test
	public void editorAddsEditsRenamesAndDeletesAFunction() throws Exception {
		LibraryManageActivity list = Robolectric.buildActivity(LibraryManageActivity.class).setup().get();
		// Tab 1 lists functions, so New opens the editor with the arguments row shown and Delete
		// hidden for an unsaved entry.
		list.getSupportActionBar().getTabAt(1).select();
		shadowOf(list).clickMenuItem(IdRes.new_);
		LibraryActivity a = open(shadowOf(list).getNextStartedActivity());
		assertEquals(View.VISIBLE, a.findViewById(IdRes.library_args_row).getVisibility());
		assertEquals(View.GONE, a.findViewById(IdRes.library_delete).getVisibility());

		// A reserved name is refused, a free one is added with its name as the key label.
		type(a, IdRes.library_name, "sin");
		type(a, IdRes.library_args, "x");
		type(a, IdRes.library_body, "2x");
		// "sin" is reserved, so saving is refused: the editor stays open and no function is added.
		save(a);
		assertFalse(a.isFinishing());
		assertTrue(LibraryIO.getFunctions().isEmpty());
		type(a, IdRes.library_name, "twice");
		// With a free name the entry is saved and the editor finishes. The key label defaults to
		// the name.
		save(a);
		assertTrue(a.isFinishing());
		LibraryEntry e = (LibraryEntry)LibraryIO.getFunctions().get("twice");
		assertEquals("x", e.args);
		assertEquals("twice", e.keyLabel);
		// The entry is already written to library.xml.
		String xml = new String(Files.readAllBytes(new File(context.getDir("library", 0), "library.xml").toPath()), "UTF-8");
		assertTrue(xml.contains("<name>twice</name>"));

		// The list shows it and opens it for editing; renaming onto a taken name is refused.
		LibraryIO.addEntry(entry("taken", "t", null, "5"));
		// onResume refreshes the list. Position 0 is "twice", because "taken" has no arguments and
		// is an expression.
		list.shownFragment.onResume();
		ListView lv = list.shownFragment.getListView();
		lv.performItemClick(null, 0, 0);
		a = open(shadowOf(list).getNextStartedActivity());
		assertEquals("2x", text(a, IdRes.library_body));
		type(a, IdRes.library_name, "taken");
		// "taken" is an expression, yet the rename is still refused, so names are checked across
		// both kinds.
		save(a);
		assertFalse(a.isFinishing());
		type(a, IdRes.library_name, "double");
		type(a, IdRes.library_body, "x+x");
		save(a);
		// The rename drops the old name and keeps the new body under "double".
		assertNull(LibraryIO.getFunctions().get("twice"));
		assertEquals("x+x", ((LibraryEntry)LibraryIO.getFunctions().get("double")).body);

		// Delete asks first.
		a = open(1, "double");
		// Delete asks first. The dialog's positive button confirms, and the editor then finishes.
		a.findViewById(IdRes.library_delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertTrue(LibraryIO.getFunctions().isEmpty());
	}

	@Test
	public void libraryKeyIsOfferedAndFollowsARename() throws Exception {
		LibraryIO.addEntry(entry("half", "½", null, "1/2"));
		// forAllKeys(1) puts library keys on page 2. This one has code 65623, the entry name as
		// text and the key label as label.
		KeyMap custom = KeyMap.forAllKeys(1);
		KeyCell key = custom.pages[2][0][0];
		assertEquals(65623, key.code);
		assertEquals("half", key.text);
		assertEquals("½", key.label);

		File keypad = new File(context.getDir("keypad", 0), "mine");
		FileWriter w = new FileWriter(keypad);
		// A portrait layout whose single key is a library key naming "half", and a landscape
		// layout with one ordinary key.
		w.write("<keypads version=\"3\"><keypad orientation=\"portrait\" position=\"bottom\">"
				+ "<page num=\"2\" rows=\"1\" cols=\"1\"><row num=\"0\"><lib_key col=\"0\" color=\"0\">half</lib_key></row></page>"
				+ "</keypad><keypad orientation=\"landscape\" position=\"bottom\"><page num=\"2\" rows=\"1\" cols=\"1\">"
				+ "<row num=\"0\"><key col=\"0\" color=\"0\">49</key></row></page></keypad></keypads>");
		w.close();

		// A long press on the key opens the editor with type 2: the entry is found as an expression.
		LibraryActivity a = open(2, "half");
		// An expression editor hides the arguments row.
		assertEquals(View.GONE, a.findViewById(IdRes.library_args_row).getVisibility());
		type(a, IdRes.library_name, "halve");
		type(a, IdRes.library_label, "h");
		save(a);
		// The rename moves the key label to the new name.
		assertEquals("h", LibraryIO.getKeyLabel("halve"));
		assertNull(LibraryIO.getKeyLabel("half"));
		String xml = new String(Files.readAllBytes(keypad.toPath()), "UTF-8");
		// Saving also rewrites keypad files that name the entry, so the key follows the rename.
		assertTrue(xml.contains(">halve</lib_key>"));
	}

	@Test
	public void exportedLibraryImportsBack() {
		LibraryManageActivity list = Robolectric.buildActivity(LibraryManageActivity.class).setup().get();
		shadowOf(list).clickMenuItem(IdRes.import_);
		// With nothing exported yet, import shows the import_error message.
		assertEquals(context.getString(StringIds.import_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		LibraryEntry e = entry("area", "A", null, "πr^2");
		LibraryIO.addEntry(e);
		shadowOf(list).clickMenuItem(IdRes.export);
		// Export writes custom_keys.mcl in the TalvoVia folder and reports success in the dialog
		// title.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "TalvoVia/custom_keys.mcl").exists());
		assertEquals(context.getString(StringIds.export_success),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		LibraryIO.removeEntry(e);
		list.shownFragment.onResume();
		// After the removal, the shown list is empty. Import reads the file back, and the list
		// shows the entry again.
		assertEquals(0, list.shownFragment.getListAdapter().getCount());
		shadowOf(list).clickMenuItem(IdRes.import_);
		LibraryEntry back = (LibraryEntry)LibraryIO.getExpressions().get("area");
		assertEquals("πr^2", back.body);
		assertEquals("A", back.keyLabel);
		assertEquals(1, list.shownFragment.getListAdapter().getCount());
	}

	/** The main screen loads the library at its start, a library key puts an entry in a calculation. */
	@Test
	public void libraryEntriesAreUsedInACalculationOnTheMainScreen() throws Exception {
		// addEntry writes the file, so clearing the maps and loading empty arrays into the engine
		// leaves only the file, as at a fresh start.
		LibraryIO.addEntry(entry("half", "½", "x", "@DIV`x`2`"));
		LibraryIO.addEntry(entry("kk", "kk", null, "5"));
		// A new start: the maps and the engine are empty, only the file is left.
		LibraryIO.getExpressions().clear();
		LibraryIO.getFunctions().clear();
		CalcEngIface.loadLib(new String[0], new String[0], new String[0], new String[0], new String[0]);

		// Starting the main screen loads the library back from library.xml.
		CalculatorUIActivity calc = Robolectric.buildActivity(CalculatorUIActivity.class).setup().get();
		// The library key for the function half comes first. Then 8, a closing parenthesis and +
		// follow, then the kk key, then the key with code 65539.
		calc.onKeySelected(new KeyCell(65623, 0, "half", "½"));
		CalculatorUIActivityTest.type(calc, '8', ')', '+');
		calc.onKeySelected(new KeyCell(65623, 0, "kk", "kk"));
		CalculatorUIActivityTest.type(calc, 65539);
		// A result of 9 needs half of 8 to give 4 and kk to give 5; history row 1 holds it.
		assertEquals("9", CalculatorUIActivityTest.historyRow(calc, 1));
	}
}
