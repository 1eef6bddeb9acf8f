/*
 * Lets the user pick, create, rename, delete, import and export keypad layouts, and keeps a cache
 * of the chosen layout's three key maps for the rest of the app. The chosen name and the cached
 * portrait, landscape and side maps live in static fields, so they outlast the activity. getKeyMap
 * fills the cache on demand through KeypadStorage and builds the built-in keyboard afresh instead
 * of caching it. Radio-button changes, dialog callbacks and storage calls all update the same
 * static name and call resetKeyMaps when the cached maps no longer match it. Storage calls hold
 * KeypadStorage.lock while they run.
 */
package com.talvovia.keypad;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.talvovia.calculator.IdRes;
import com.talvovia.calculator.LayoutRes;
import com.talvovia.calculator.StringIds;
import com.talvovia.dialog.AlertDialogs;
import com.talvovia.dialog.ConfirmDialog;
import com.talvovia.dialog.ConfirmListener;
import com.talvovia.dialog.InputDialogs;
import com.talvovia.dialog.TextInputListener;
import com.talvovia.prefs.SettingsActivity;

public class KeyboardManageActivity extends SherlockFragmentActivity implements
        RadioGroup.OnCheckedChangeListener, TextInputListener, ConfirmListener {

    /**
     * Shared with the static accessors; null until ensureCurrentLoaded reads it from settings, and
     * compared by text against radio-button labels and defaultKeyboardName.
     */
    private static String currentKeyboard = null;
    /**
     * The three cached maps are set and cleared together; getKeyMap treats a null landscapeMap as
     * meaning none are loaded.
     */
    private static KeyMap landscapeMap = null;
    private static KeyMap sideMap = null;
    private static KeyMap portraitMap = null;

    /**
     * Localized name of the built-in keyboard; onCreate compares it with the current resource
     * string so a locale change drops the cached name and maps.
     */
    private static String defaultKeyboardName = null;

    private RadioGroup keyboardGroup;
    private Button importButton, exportButton, renameButton, deleteButton, editButton;
    /**
     * Copied from the layout's default radio button so buttons created at run time take the same
     * size and weight.
     */
    private int buttonWidth, buttonHeight;
    private float buttonWeight;
    /**
     * Source of ids for added radio buttons; the pre-increment hands out 1, 2, 3 and so on.
     */
    private int lastButtonId = 0;

    /**
     * The import file names listed when the context menu was last built.
     */
    private String[] items;
    /**
     * Holds the import name while the overwrite confirmation is showing, for onConfirmed to use.
     */
    private String pendingImportName;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(LayoutRes.keypad_manage);
        ActionBar ab = getSupportActionBar();
        ab.setTitle(StringIds.keyboards);
        ab.setDisplayHomeAsUpEnabled(true);

        keyboardGroup = (RadioGroup) findViewById(IdRes.keypad_radio_group);
        keyboardGroup.setOnCheckedChangeListener(this);
        RadioButton defaultButton = (RadioButton) findViewById(IdRes.default_keypad_radio);
        // Cast assumes the radio group lays its children out as a LinearLayout.
        LinearLayout.LayoutParams rps = (LinearLayout.LayoutParams) defaultButton.getLayoutParams();
        buttonWidth = rps.width;
        buttonHeight = rps.height;
        buttonWeight = rps.weight;

        editButton = (Button) findViewById(IdRes.edit_button);
        renameButton = (Button) findViewById(IdRes.rename_button);
        deleteButton = (Button) findViewById(IdRes.delete_button);
        exportButton = (Button) findViewById(IdRes.export_button);
        importButton = (Button) findViewById(IdRes.import_button);

        registerForContextMenu(importButton);

        String defaultName = getString(StringIds.default_);
        // A null cached name also differs here, so a first launch resets too; clearing
        // currentKeyboard makes the next call reload it from settings.
        if (!defaultName.equals(defaultKeyboardName)) {
            defaultKeyboardName = defaultName;
            resetKeyMaps();
            currentKeyboard = null;
        }
        ensureCurrentLoaded(this);

        // After ensureCurrentLoaded, currentKeyboard is non-null provided
        // SettingsActivity.getKeypad returns non-null.
        if (currentKeyboard.equals(defaultKeyboardName)) {
            defaultButton.setChecked(true);
        }

        String[] userKeyboards;
        synchronized (KeypadStorage.lock) {
            userKeyboards = KeypadStorage.listKeypads(this);
        }
        if (userKeyboards != null) {
            for (int i = 0; i < userKeyboards.length; i++) {

                // Each stored keypad gets a radio button; the one matching the current name is
                // checked, which runs onCheckedChanged and sets the button states.
                RadioButton rb = addKeyboardButton(userKeyboards[i]);
                if (currentKeyboard.equals(userKeyboards[i])) {
                    rb.setChecked(true);
                }

            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        SettingsActivity.applyKeepScreenOn(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the chosen keyboard name whenever the activity leaves the foreground, including a
        // fallback to the default made by getKeyMap.
        SettingsActivity.setKeypad(this, currentKeyboard);
    }

    /**
     * The new button goes after every existing child of the group, so the layout's own buttons
     * keep the first positions.
     */
    private RadioButton addKeyboardButton(String name) {
        RadioButton rb = new RadioButton(this);
        LinearLayout.LayoutParams rps = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
        rps.weight = buttonWeight;
        rb.setLayoutParams(rps);
        rb.setText(name);
        rb.setId(++lastButtonId);
        keyboardGroup.addView(rb);
        return rb;
    }

    /**
     * Finds the checked button by id and takes its label as the keyboard name; a checkedId that
     * matches no child, such as -1, changes nothing.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {

            RadioButton rb = (RadioButton) group.getChildAt(i);
            if (checkedId == rb.getId()) {

                String loadName = rb.getText().toString();
                // Maps are dropped only when the name actually changes, so re-checking the same
                // button keeps the cache.
                if (!currentKeyboard.equals(loadName)) {
                    currentKeyboard = loadName;
                    resetKeyMaps();
                }

                // The built-in keyboard cannot be edited, renamed, deleted or exported, so those
                // buttons are disabled and greyed.
                if (currentKeyboard.equals(defaultKeyboardName)) {
                    exportButton.setEnabled(false);
                    renameButton.setEnabled(false);
                    deleteButton.setEnabled(false);
                    editButton.setEnabled(false);
                    exportButton.setTextColor(Color.LTGRAY);
                    renameButton.setTextColor(Color.LTGRAY);
                    deleteButton.setTextColor(Color.LTGRAY);
                    editButton.setTextColor(Color.LTGRAY);
                } else {
                    exportButton.setEnabled(true);
                    renameButton.setEnabled(true);
                    deleteButton.setEnabled(true);
                    editButton.setEnabled(true);
                    exportButton.setTextColor(Color.WHITE);
                    renameButton.setTextColor(Color.WHITE);
                    deleteButton.setTextColor(Color.WHITE);
                    editButton.setTextColor(Color.WHITE);
                }

                break;
            }
        }
    }

    /*
    Context menu actions
    */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Built each time the menu opens, so the list reflects the files present at that moment.
        super.onCreateContextMenu(menu, v, menuInfo);
        items = KeypadStorage.listMckFiles();
        // A null list is reported as no external storage access and an empty one as nothing to
        // import; in both cases no items are added.
        if (items == null) {
            AlertDialogs.show(this, StringIds.error,
                    StringIds.no_exteral_storage_acces);
        } else if (items.length == 0) {
            AlertDialogs.show(this, StringIds.error,
                    StringIds.nothing_to_import);
        } else {
            for (String item : items) {
                // Files named "default" in any case, or named like the built-in keyboard ignoring
                // case, are left out.
                if (!item.equalsIgnoreCase("default") && !item.equalsIgnoreCase(defaultKeyboardName)) {
                    menu.add(item);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String importName = item.getTitle().toString();
        int count = keyboardGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            RadioButton rb = (RadioButton) keyboardGroup.getChildAt(i);
            // An import whose name matches an existing button asks before overwriting; the name
            // waits in pendingImportName for onConfirmed.
            if (rb.getText().equals(importName)) {
                pendingImportName = importName;
                ConfirmDialog.show(this, StringIds.import_overwrite,
                        StringIds.item_overwrite_msg);
                return true;
            }
        }
        // A new name is imported, given a button and selected.
        importKeyboard(importName, true);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, com.actionbarsherlock.view.MenuItem item) {
        // The action bar's home arrow just closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /*
    Import, export
    */
    private void importKeyboard(String name, boolean select) {
        // The select flag decides what happens after a successful import: a new name gets a
        // checked button, while an overwrite only drops the cache because a button already exists.
        boolean ok;
        synchronized (KeypadStorage.lock) {
            ok = KeypadStorage.importFromMck(this, name);
        }
        if (!ok) {
            AlertDialogs.show(this, StringIds.error, StringIds.import_error);
        } else if (select) {
            addKeyboardButton(name).setChecked(true);
        } else {
            // The overwritten keyboard may be the cached one, so the maps must reload from
            // storage.
            resetKeyMaps();
        }
    }

    /*
    Dialog callbacks
    */
    @Override
    public void onNameEntered(int id, String text) {
        // The dialog's id tells which prompt produced the text: creating or renaming.
        if (id == StringIds.new_keyboard_name) {
            createKeyboard(text);
        } else if (id == StringIds.Rename) {
            renameKeyboard(text);
        }
    }

    @Override
    public void onConfirmed(int id, boolean ok) {
        // Cancelled confirmations do nothing; the id selects delete, import overwrite or export
        // overwrite.
        if (ok) {
            if (id == StringIds.delete) {
                deleteKeyboard();
            } else if (id == StringIds.import_overwrite) {
                importKeyboard(pendingImportName, false);
            } else if (id == StringIds.export_overwrite) {
                exportKeyboard();
            }
        }
    }

    /*
    Keyboard operations
    */
    private void createKeyboard(String name) {
        // The new keyboard starts as a copy of the maps now in effect. The copies are taken before
        // the name check, and lose the disabled marks that the flags put on them.
        KeyMap portrait = getKeyMap(this, Configuration.ORIENTATION_PORTRAIT, 0, 0).copy();
        KeyMap landscape = getKeyMap(this, Configuration.ORIENTATION_LANDSCAPE, 0, 0).copy();
        KeyMap side = getKeyMap(this, Configuration.ORIENTATION_LANDSCAPE, 1, 0).copy();
        clearFlags(portrait);
        clearFlags(landscape);
        clearFlags(side);

        // Names are compared with every button label, the default button included, so a new
        // keyboard cannot take the built-in name.
        int count = keyboardGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            RadioButton rb = (RadioButton) keyboardGroup.getChildAt(i);
            if (rb.getText().equals(name)) {
                AlertDialogs.show(this, StringIds.error,
                        StringIds.item_name_exists);
                return;
            }
        }

        synchronized (KeypadStorage.lock) {
            // A false return from save is reported as an invalid name, and no button is added.
            if (!KeypadStorage.save(this, name, portrait, landscape, side)) {
                AlertDialogs.show(this, StringIds.error,
                        StringIds.invalid_name);
                return;
            }
        }

        // Checking the new button runs onCheckedChanged, which makes the new keyboard current and
        // drops the cache before the editor opens.
        addKeyboardButton(name).setChecked(true);
        // editClick ignores its view argument, so null is passed.
        editClick(null);
    }

    private void renameKeyboard(String name) {
        // Renaming to the current name skips the duplicate check, since its own button would
        // match.
        if (!name.equals(currentKeyboard)) {
            int count = keyboardGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                RadioButton rb = (RadioButton) keyboardGroup.getChildAt(i);
                if (rb.getText().equals(name)) {
                    AlertDialogs.show(this, StringIds.error,
                            StringIds.item_name_exists);
                    return;
                }
            }
        }

        synchronized (KeypadStorage.lock) {
            // Storage is renamed first; the button label and currentKeyboard change only if that
            // succeeds.
            if (!KeypadStorage.rename(this, currentKeyboard, name)) {
                AlertDialogs.show(this, StringIds.error,
                        StringIds.invalid_name);
                return;
            }
        }

        int count = keyboardGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            RadioButton rb = (RadioButton) keyboardGroup.getChildAt(i);
            if (rb.getText().equals(currentKeyboard)) {
                rb.setText(name);
                break;
            }
        }
        // The cached maps are kept, as they hold the same content under the new name.
        currentKeyboard = name;
    }

    private void deleteKeyboard() {
        synchronized (KeypadStorage.lock) {
            KeypadStorage.delete(this, currentKeyboard);
        }

        // After removing the deleted keyboard's button, the group's first child is checked, which
        // runs onCheckedChanged and makes that keyboard current.
        int count = keyboardGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            RadioButton rb = (RadioButton) keyboardGroup.getChildAt(i);
            if (rb.getText().equals(currentKeyboard)) {
                keyboardGroup.removeViewAt(i);
                break;
            }
        }

        ((RadioButton) keyboardGroup.getChildAt(0)).setChecked(true);
    }

    /*
    Event handlers
    */
    public final void newClick(View v) {
        // The input dialog starts empty; the entered text reaches onNameEntered under the
        // new_keyboard_name id.
        InputDialogs.show(this, StringIds.new_keyboard_name,
                StringIds.create, "");
    }

    /**
     * Opens the editor for the current keyboard; the built-in one is never opened.
     */
    public final void editClick(View v) {
        if (!currentKeyboard.equals(defaultKeyboardName)) {
            Intent intent = new Intent(this, KeypadEditActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Deletion waits for confirmation through onConfirmed with the delete id.
     */
    public final void deleteClick(View v) {
        if (!currentKeyboard.equals(defaultKeyboardName)) {
            ConfirmDialog.show(this, StringIds.delete, StringIds.delete_msg);
        }
    }

    /**
     * The rename dialog is prefilled with the current name.
     */
    public final void renameClick(View v) {
        if (!currentKeyboard.equals(defaultKeyboardName)) {
            InputDialogs.show(this, StringIds.Rename,
                    StringIds.Rename, currentKeyboard);
        }
    }

    public final void importClick(View v) {
        // The import choices are the context menu registered on this button in onCreate.
        openContextMenu(importButton);
    }

    public final void exportClick(View v) {
        if (!currentKeyboard.equals(defaultKeyboardName)) {
            String[] files;
            synchronized (KeypadStorage.lock) {
                files = KeypadStorage.listMckFiles();
            }
            // The overwrite check is case-sensitive, unlike the filter in the import menu; a null
            // or empty list goes straight to export.
            if (files != null && files.length > 0) {
                for (String item : files) {
                    if (item.equals(currentKeyboard)) {
                        ConfirmDialog.show(this, StringIds.export_overwrite,
                                StringIds.item_overwrite_msg);
                        return;
                    }
                }
            }
            exportKeyboard();
        }
    }

    private void exportKeyboard() {
        synchronized (KeypadStorage.lock) {
            // A null path is reported as no external storage access; otherwise the success message
            // shows the returned path.
            String sdCardPath = KeypadStorage.exportToMck(this, currentKeyboard);
            if (sdCardPath == null) {
                AlertDialogs.show(this, StringIds.error,
                        StringIds.no_exteral_storage_acces);
            } else {
                String msg = getResources().getString(
                        StringIds.export_success_msg)
                        + " " + sdCardPath;
                AlertDialogs.show(this, StringIds.export_success, msg);
            }
        }
    }

    /*
    KeyMap accessor
    */
    private static void ensureCurrentLoaded(Context ctx) {
        // Loads the name only once per process, or again after onCreate clears it.
        if (currentKeyboard == null) {
            defaultKeyboardName = ctx.getString(StringIds.default_);
            currentKeyboard = SettingsActivity.getKeypad(ctx);
        }
    }

    /**
     * Lets other screens read the chosen keyboard without opening this activity.
     */
    public static String getCurrentKeyboardName(Context ctx) {
        ensureCurrentLoaded(ctx);
        return currentKeyboard;
    }

    /**
     * Returns the map for an orientation and, in landscape, a position (0 bottom, otherwise side);
     * flags select view mode and radix for the built-in keyboard and are applied to the result.
     * Cached maps are returned and marked in place, so callers that change or store them copy them
     * first.
     */
    public static KeyMap getKeyMap(Context ctx, int orientation, int position, int flags) {
        KeyMap result;
        // The view-mode field 0x500 (1280) returns a fresh palette on every call and bypasses the
        // cache and the current keyboard.
        if ((flags & 0x700) == 1280) {
            result = KeyMap.createPalette(orientation, position);
            KeypadFlags.applyFlags(result, flags, orientation);
            return result;
        }
        ensureCurrentLoaded(ctx);
        boolean loadDef = false;
        // The cache is rebuilt when empty or when its version differs from
        // KeyMap.currentVersion(); a version of -1 is accepted as current.
        if (landscapeMap == null || (landscapeMap.version != -1 && landscapeMap.version != KeyMap.currentVersion())) {
            // User keyboards load all three maps in one storage call under the lock.
            if (!currentKeyboard.equals(defaultKeyboardName)) {
                landscapeMap = new KeyMap();
                sideMap = new KeyMap();
                portraitMap = new KeyMap();
                synchronized (KeypadStorage.lock) {
                    int ret = KeypadStorage.load(ctx, currentKeyboard, portraitMap,
                            landscapeMap, sideMap);
                    // Any nonzero load result falls back to the built-in keyboard and makes it
                    // current, so later calls skip the failed load.
                    if (ret != 0) {
                        loadDef = true;
                        landscapeMap = null;
                        sideMap = null;
                        portraitMap = null;
                        defaultKeyboardName = ctx.getString(StringIds.default_);
                        currentKeyboard = defaultKeyboardName;
                    }
                }
            } else {
                loadDef = true;
            }
            if (loadDef) {
                // build the built-in keyboard from the view mode and radix bits of the flags
                int viewMode = 0;
                // Maps the bits of 0x700 to a view mode: 0x100 gives 1, 0x200 gives 2, 0x300 gives
                // 3, 0x400 gives 4, and anything else 0.
                switch (flags & 0x700) {
                    case 256:
                        viewMode = 1;
                        break;
                    case 512:
                        viewMode = 2;
                        break;
                    case 768:
                        viewMode = 3;
                        break;
                    case 1024:
                        viewMode = 4;
                        break;
                    default:
                }
                int radix = 2;
                // Radix from the bits of 0x30: 0 gives 2, 0x10 gives 8, 0x30 gives 16, and 0x20
                // falls to the default of 10; flags of 0, as createKeyboard passes, thus give
                // radix 2.
                switch (flags & 0x30) {
                    case 0:
                        break;
                    case 16:
                        radix = 8;
                        break;
                    case 48:
                        radix = 16;
                        break;
                    default:
                        radix = 10;
                }
                // The built-in map is never stored in the static fields, so it is rebuilt on each
                // call with the caller's flags.
                result = KeyMap.createDefault(orientation, position, viewMode, radix);
                KeypadFlags.applyFlags(result, flags, orientation);
                return result;
            }
        }
        // Landscape chooses between the bottom and side maps by position. Any other orientation
        // returns the portrait map, whatever the position.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            result = position == 0 ? landscapeMap : sideMap;
        } else {
            result = portraitMap;
        }
        // The flags change the cached map itself, which is why saving and copying clear the top
        // bit again.
        KeypadFlags.applyFlags(result, flags, orientation);
        return result;
    }

    // clears the high bit of every key code
    private static void clearFlags(KeyMap map) {
        // Walks the four layers and skips absent ones.
        for (int l = 0; l < 4; l++) {
            if (map.pages[l] == null) {
                continue;
            }
            for (int r = 0; r < map.rowCounts[l]; r++) {
                for (int c = 0; c < map.colCounts[l]; c++) {
                    // The mask 0x7fffffff keeps the low 31 bits, so a stored code never carries
                    // the top bit. The loop assumes every cell in rowCounts[l] by colCounts[l] is
                    // non-null.
                    map.pages[l][r][c].code &= 0x7fffffff;
                }
            }
        }
    }

    // drops every layer whose keys all have code 0
    private static void pruneEmptyPages(KeyMap map) {
        // Afterwards each of the four layers is either null or holds at least one key with a
        // nonzero code.
        for (int l = 0; l < 4; l++) {
            if (map.pages[l] == null) {
                continue;
            }
            boolean empty = true;
            // The row loop stops as soon as a nonzero code is found; a layer with zero rows or
            // columns counts as empty and is dropped.
            for (int r = 0; r < map.rowCounts[l] && empty; r++) {
                for (int c = 0; c < map.colCounts[l]; c++) {
                    if (map.pages[l][r][c].code != 0) {
                        empty = false;
                        break;
                    }
                }
            }
            if (empty) {
                map.pages[l] = null;
            }
        }
    }

    /**
     * Saves the cached maps under the current name; it needs all three loaded, since the helpers
     * index them without a null check.
     */
    static void saveKeyMaps(Context ctx) {
        // The top-bit marks left by applyFlags are removed before storing, and this changes the
        // cached maps in place.
        clearFlags(portraitMap);
        clearFlags(landscapeMap);
        clearFlags(sideMap);
        // Pruning runs after clearing, so a key whose code is 0x80000000 counts as empty.
        pruneEmptyPages(portraitMap);
        pruneEmptyPages(landscapeMap);
        pruneEmptyPages(sideMap);
        synchronized (KeypadStorage.lock) {
            KeypadStorage.save(ctx, currentKeyboard, portraitMap, landscapeMap, sideMap);
        }
    }

    /**
     * Dropping the cache makes the next getKeyMap reload from storage or rebuild the built-in
     * keyboard.
     */
    public static void resetKeyMaps() {
        landscapeMap = null;
        sideMap = null;
        portraitMap = null;
        // KeyMap.getKeyboardId() changes, so the screens showing a keypad rebuild it.
        KeypadStorage.notifyChanged();
    }

    /**
     * Rewrites every stored keypad whose matching keys refer to oldName.
     */
    public static void renameKeyLabels(Context ctx, String oldName, String newName, String newLabel) {
        // The cache is cleared first so the current keyboard reloads with the new labels.
        resetKeyMaps();
        // Runs without KeypadStorage.lock, unlike the other storage calls here.
        for (String name : KeypadStorage.listKeypads(ctx)) {
            KeyMap portrait = new KeyMap();
            KeyMap landscape = new KeyMap();
            KeyMap side = new KeyMap();
            // Keypads that fail to load are skipped and left unchanged.
            if (KeypadStorage.load(ctx, name, portrait, landscape, side) != 0) {
                continue;
            }
            boolean changed = replaceKeyLabel(portrait, oldName, newName, newLabel);
            // The non-short-circuit or makes all three maps get relabelled even after an earlier
            // one has changed.
            changed |= replaceKeyLabel(landscape, oldName, newName, newLabel);
            changed |= replaceKeyLabel(side, oldName, newName, newLabel);
            if (changed) {
                KeypadStorage.save(ctx, name, portrait, landscape, side);
            }
        }
    }

    /**
     * Returns true if any key in any layer was relabelled.
     */
    private static boolean replaceKeyLabel(KeyMap map, String oldName, String newName, String newLabel) {
        boolean changed = false;
        // Layers are visited through the arrays themselves, so every row and column is covered
        // whatever rowCounts and colCounts hold.
        for (KeyCell[][] layer : map.pages) {
            if (layer == null) {
                continue;
            }
            for (KeyCell[] row : layer) {
                for (KeyCell key : row) {
                    // Only keys with code 65623 whose text equals oldName are relabelled. A file is
                    // rewritten only if at least one key changed.
                    if (key.code == 65623 && oldName.equals(key.text)) {
                        changed = true;
                        key.text = newName;
                        key.label = newLabel;
                    }
                }
            }
        }
        return changed;
    }
}
