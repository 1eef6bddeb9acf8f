/*
 * Robolectric tests drive the keyboard manager screen and check what each action leaves in private
 * storage, in external storage and in the static keyboard choice. Keyboards are written with
 * KeypadStorage into the app's private "keypad" directory, then chosen through radio buttons found
 * by their labels. The selected keyboard is static and outlives an activity, so select checks the
 * built-in radio before the wanted one. KeypadEditTest reuses select and button to open its editor
 * on a chosen keyboard.
 */
package com.talvovia.keypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talvovia.LeavesDefaultSettings;
import com.talvovia.calculator.IdRes;
import com.talvovia.calculator.StringIds;
import com.talvovia.prefs.SettingsActivity;
import com.talvovia.util.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class KeyboardManageTest extends LeavesDefaultSettings {
	private Context context;
	private File dir;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Set before each test so code that reads AppContextHolder.context sees this test's
		// application.
		AppContextHolder.context = context;
		// Export and import use external storage, so it is reported as mounted here.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// KeypadStorage writes into this directory: the rename, delete and export tests look up
		// files in it by keyboard name.
		dir = context.getDir("keypad", Context.MODE_PRIVATE);
	}

	/**
	 * Saves a keyboard with the given portrait layout and the default maps for the other two
	 * layouts. The assert fails the test at once if save returns false.
	 */
	private void saveKeyboard(String name, KeyMap portrait) {
		assertTrue(KeypadStorage.save(context, name, portrait, KeyMap.createDefault(2, 0, 0, 10),
				KeyMap.createDefault(2, 1, 0, 10)));
	}

	/**
	 * Returns the radio button whose label equals name, or null when none matches. The rename and
	 * delete tests rely on the null to prove a button is gone. The cast expects every child of the
	 * group to be a RadioButton.
	 */
	static RadioButton button(KeyboardManageActivity a, String name) {
		RadioGroup group = (RadioGroup) a.findViewById(IdRes.keypad_radio_group);
		for (int i = 0; i < group.getChildCount(); i++) {
			RadioButton rb = (RadioButton) group.getChildAt(i);
			if (rb.getText().toString().equals(name))
				return rb;
		}
		return null;
	}

	/** Opens the manager and selects the keyboard, after the built-in one (the choice is static). */
	static ActivityController<KeyboardManageActivity> select(String name) {
		// The built-in radio is checked first, so checking the named button below is always a
		// change from a known starting point.
		ActivityController<KeyboardManageActivity> c = Robolectric.buildActivity(KeyboardManageActivity.class).setup();
		((RadioButton) c.get().findViewById(IdRes.default_keypad_radio)).setChecked(true);
		// The named keyboard must exist; otherwise button returns null and this line throws
		// NullPointerException.
		button(c.get(), name).setChecked(true);
		return c;
	}

	@Test
	public void selectedKeyboardIsUsedByTheOtherScreens() {
		KeyMap portrait = KeyMap.createDefault(1, 0, 0, 10);
		portrait.pages[2][0][0] = new KeyCell('q', 0);
		saveKeyboard("kb", portrait);
		ActivityController<KeyboardManageActivity> c = Robolectric.buildActivity(KeyboardManageActivity.class).setup();
		((RadioButton) c.get().findViewById(IdRes.default_keypad_radio)).setChecked(true);
		// The id is read after the built-in keyboard is chosen, so the comparison below sees the
		// switch to kb.
		int id = KeyMap.getKeyboardId();

		button(c.get(), "kb").setChecked(true);
		// the graph screen rebuilds its keypad when this changes; the main screen always does
		assertNotEquals(id, KeyMap.getKeyboardId());
		// getKeyMap reads the chosen keyboard. 'q' at page 2, row 0, column 0 comes only from kb,
		// not from the built-in map.
		assertEquals('q', KeyboardManageActivity.getKeyMap(context, 1, 0, 0x20).pages[2][0][0].code);
		// The choice reaches the settings only once the activity pauses.
		c.pause();
		assertEquals("kb", SettingsActivity.getKeypad(context));
	}

	@Test
	public void newKeyboardCopiesTheKeysWithoutDisabledMarksAndOpensTheEditor() throws Exception {
		KeyboardManageActivity a = Robolectric.buildActivity(KeyboardManageActivity.class).setup().get();
		((RadioButton) a.findViewById(IdRes.default_keypad_radio)).setChecked(true);

		// Creating a keyboard copies the current one, here the built-in, under the entered name,
		// checks its button and starts the editor.
		a.onNameEntered(StringIds.new_keyboard_name, "mine");
		assertTrue(button(a, "mine").isChecked());
		assertEquals(KeypadEditActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// the copy was taken with flags 0 (binary), which grey out 2 to 9
		KeyMap[] read = { new KeyMap(), new KeyMap(), new KeyMap() };
		// load returns 0 on success and fills the three maps in the order they were saved.
		assertEquals(0, KeypadStorage.load(context, "mine", read[0], read[1], read[2]));
		assertEquals('2', read[0].pages[2][3][2].code);
		// Greyed-out keys have negative codes, so every code being zero or more shows the copy
		// kept no disabled marks.
		for (KeyMap map : read)
			for (int p = 0; p < 4; p++)
				for (int r = 0; r < map.rowCounts[p]; r++)
					for (int col = 0; col < map.colCounts[p]; col++)
						assertTrue(map.pages[p][r][col].code >= 0);
	}

	@Test
	public void renameKeepsTheKeyboardSelected() {
		saveKeyboard("old", KeyMap.createDefault(1, 0, 0, 10));
		KeyboardManageActivity a = select("old").get();

		// Renaming moves the file in dir, relabels the button and keeps it checked, and the
		// current name follows.
		a.onNameEntered(StringIds.Rename, "new");
		assertTrue(button(a, "new").isChecked());
		assertNull(button(a, "old"));
		assertTrue(new File(dir, "new").exists());
		assertFalse(new File(dir, "old").exists());
		assertEquals("new", KeyboardManageActivity.getCurrentKeyboardName(context));
	}

	@Test
	public void deleteFallsBackToTheBuiltInKeyboard() {
		saveKeyboard("gone", KeyMap.createDefault(1, 0, 0, 10));
		KeyboardManageActivity a = select("gone").get();

		// Passing true confirms the delete dialog. The file and the button go, and the built-in
		// keyboard becomes current, named by the default_ string.
		a.onConfirmed(StringIds.delete, true);
		assertFalse(new File(dir, "gone").exists());
		assertNull(button(a, "gone"));
		assertTrue(((RadioButton) a.findViewById(IdRes.default_keypad_radio)).isChecked());
		assertEquals(context.getString(StringIds.default_), KeyboardManageActivity.getCurrentKeyboardName(context));
	}

	@Test
	public void exportCopiesTheKeyboardToExternalStorage() throws Exception {
		saveKeyboard("ex", KeyMap.createDefault(1, 0, 0, 10));
		KeyboardManageActivity a = select("ex").get();

		// The exported .mck file must match the private file byte for byte.
		a.exportClick(null);
		File mck = new File(Environment.getExternalStorageDirectory(), "TalvoVia/ex.mck");
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File(dir, "ex").toPath()), Files.readAllBytes(mck.toPath())));
	}

	@Test
	public void importAddsAndSelectsTheKeyboard() throws Exception {
		KeyMap portrait = KeyMap.createDefault(1, 0, 0, 10);
		portrait.pages[2][0][0] = new KeyCell('w', 0);
		saveKeyboard("src", portrait);
		File talvovia = new File(Environment.getExternalStorageDirectory(), "TalvoVia");
		talvovia.mkdirs();
		// A keyboard file placed as imp.mck in the TalvoVia folder is what the import offers.
		Files.copy(new File(dir, "src").toPath(), new File(talvovia, "imp.mck").toPath());

		KeyboardManageActivity a = Robolectric.buildActivity(KeyboardManageActivity.class).setup().get();
		a.importClick(null);
		// The import menu item is picked by its title, which is the file name without the .mck
		// extension.
		a.onContextItemSelected(new RoboMenuItem().setTitle("imp"));
		assertTrue(button(a, "imp").isChecked());
		// 'w' proves that the imported copy, not the built-in map, is now in use.
		assertEquals('w', KeyboardManageActivity.getKeyMap(context, 1, 0, 0x20).pages[2][0][0].code);
	}
}
