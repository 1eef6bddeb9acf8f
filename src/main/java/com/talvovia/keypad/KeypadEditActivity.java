/*
 * Edits the current keyboard's keymap for this screen orientation in place. Taps on the keypad do
 * what the spinner selects: they open a context menu, the key picker or the color picker.
 * Context-menu items insert or delete rows and columns on the selected page, apply a color scheme,
 * or reopen the spinner's own menu. Both pickers run KeySelectActivity with request code 30, and
 * onActivityResult writes the returned key or color into the cell named by the echoed position.
 * The key maps are saved in onStop, except for the stop caused by launching a picker.
 */
package com.talvovia.keypad;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.talvovia.calculator.ArrayIds;
import com.talvovia.calculator.IdRes;
import com.talvovia.calculator.LayoutRes;
import com.talvovia.calculator.MenuRes;
import com.talvovia.library.LibraryIO;
import com.talvovia.prefs.SettingsActivity;

public class KeypadEditActivity extends SherlockFragmentActivity
	implements AdapterView.OnItemSelectedListener, KeySelectCallback {
	/**
	 * The keymap being shown; row and column edits swap out its page arrays and the matching count
	 * entries.
	 */
	private KeyMap keypad;
	private KeypadView keypadView;
	
	Spinner keyClickSpinner;
	/**
	 * Spinner position: 1 launches the key picker, 2 the color picker, and any other value opens
	 * the keypad's context menu.
	 */
	private int selectedSpinnerIndex = 0;
	/**
	 * Cleared by each picker launcher so the stop caused by the picker does not save; onStop then
	 * sets it back.
	 */
	private boolean saveOnStop = true;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Determine landscape orientation keypad position.
		int position = SettingsActivity.getKeyboardLandscapePosition();
		int orientation = getResources().getConfiguration().orientation;
		keypad = KeyboardManageActivity.getKeyMap(
				this, orientation, position, 12350);
		
		//Set display.
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if(position == 0) setContentView(LayoutRes.keypad_edit_bottom);
			else if(position == 1) setContentView(LayoutRes.keypad_edit_left);
			else setContentView(LayoutRes.keypad_edit_right);
		} else {
			setContentView(LayoutRes.keypad_edit_bottom);
		}
		
		//Set the title to be the keyboard name.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(KeyboardManageActivity.getCurrentKeyboardName(this));
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		keypadView = (KeypadView)findViewById(IdRes.edit_keypad_view);
		keypadView.setEditKeypad(true);
		keypadView.setKeypad(keypad);
		keypadView.setKeypadCallback(this);
		// Needed so onKeySelected can open this view's context menu with openContextMenu.
		registerForContextMenu(keypadView);
		
		//Set up adjust size button and view.
		RelativeLayout rootLayout = (RelativeLayout)findViewById(IdRes.root_layout);
		KeypadAdjustSizeView sizeView = (KeypadAdjustSizeView) findViewById(IdRes.keypad_adjust_size_view);
		sizeView.setKeypadView(keypadView);
		// The size view gets the same keypad view and keymap, so its changes apply to what is
		// being edited.
		sizeView.setKeypad(keypad);
		sizeView.setRootLayout(rootLayout);
		
		//KEY CLICK SPINNER
		keyClickSpinner = (Spinner)findViewById(IdRes.key_click_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
	            this, ArrayIds.edit_key_click, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    keyClickSpinner.setAdapter(adapter);
	    keyClickSpinner.setOnItemSelectedListener(this);
	    
	    // The spinner's context menu is the color scheme menu; openKeyClickMenu opens it.
	    registerForContextMenu(keyClickSpinner);
	}
	
	//--------------------------------------------------------------------------------------//
	//-----Lifecycle methods-----
	//--------------------------------------------------------------------------------------//
	
	@Override protected void onResume() {
		super.onResume();
		
		SettingsActivity.applyKeepScreenOn(this);
	}
	
	/** Saves the key maps when the activity stops, unless a picker was just launched. */
	@Override protected void onStop() {
		super.onStop();
		
		// Skipped exactly once after a picker launch, then reset so every later stop saves.
		if(saveOnStop) KeyboardManageActivity.saveKeyMaps(this);
		saveOnStop = true;
	}
	
	
	//--------------------------------------------------------------------------------------//
	//-----Context menu methods-----
	//--------------------------------------------------------------------------------------//
	@Override
	public void onCreateContextMenu(ContextMenu menu, View sender, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, sender, menuInfo);
		
		MenuInflater inflater = getMenuInflater();
		// Any sender other than the keypad view, in practice the spinner, gets the color scheme
		// menu.
		if(sender == keypadView) inflater.inflate(MenuRes.modify_keypad_menu, menu);
		else inflater.inflate(MenuRes.keypad_color_scheme_menu, menu);
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		if(item.getItemId() == IdRes.MenuItemSetKey) launchKeyPicker();
		else if(item.getItemId() == IdRes.MenuItemSetColor) launchColorPicker();
		else if(item.getItemId() == IdRes.MenuItemColorScheme) openKeyClickMenu();
		else if(item.getItemId() == IdRes.MenuItemInsertRowBefore) insertRowBefore();
		else if(item.getItemId() == IdRes.MenuItemInsertRowAfter) insertRowAfter();
		else if(item.getItemId() == IdRes.MenuItemDeleteRow) deleteRow();
		else if(item.getItemId() == IdRes.MenuItemInsertColumnBefore) insertColumnBefore();
		else if(item.getItemId() == IdRes.MenuItemInsertColumnAfter) insertColumnAfter();
		else if(item.getItemId() == IdRes.MenuItemDeleteColumn) deleteColumn();
		else if(item.getItemId() == IdRes.MenuItemSimpleColorScheme) applyColorScheme(0);
		else if(item.getItemId() == IdRes.MenuItemLightColorScheme) applyColorScheme(1);
		else if(item.getItemId() == IdRes.MenuItemMediumColorScheme) applyColorScheme(2);
		else if(item.getItemId() == IdRes.MenuItemDarkColorScheme) applyColorScheme(3);
		else return super.onContextItemSelected(item);
		
		// Reached only for handled ids; unknown ids return the superclass result above.
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, com.actionbarsherlock.view.MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else return super.onMenuItemSelected(featureId, item);
	}

	
	//--------------------------------------------------------------------------------------//
	//-----Results methods-----
	//--------------------------------------------------------------------------------------//
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
		//Result of the key or color picker.
		case 30:
			if(resultCode == RESULT_OK) {
				//Get the keymap for the orientation.
				int orientation = data.getIntExtra("orientation", Configuration.ORIENTATION_PORTRAIT);
				int page = data.getIntExtra("page", 0);
				int row = data.getIntExtra("row", 0);
				int column = data.getIntExtra("col", 0);
				
				int pos = SettingsActivity.getKeyboardLandscapePosition();
				// The keymap is fetched again for the orientation in the result rather than
				// reusing keypad, so an orientation change while the picker was open still updates
				// the right map; a missing orientation defaults to portrait.
				KeyMap km = KeyboardManageActivity.getKeyMap(this, orientation, pos, 12350);
				
				if(data.hasExtra("key_id")) {
					int keyId = data.getIntExtra("key_id", 0);
					
					// The cell is replaced, not changed, and initKeyCell then fills in the rest of
					// its fields from the id.
					km.pages[page][row][column] = new KeyCell(keyId, 0);
					KeyMap.initKeyCell(km.pages[page][row][column]);
				} else if(data.hasExtra("lib_key_name")) {
					String libName = data.getStringExtra("lib_key_name");
					// The label comes from the library entry, so the cell shows the library key's
					// label.
					String keyLabel = LibraryIO.getKeyLabel(libName);
					
					//65623 is the id of a library key.
					km.pages[page][row][column] = new KeyCell(65623, 0, libName, keyLabel);
					KeyMap.initKeyCell(km.pages[page][row][column]);
				} else if(data.hasExtra("key_color")) {
					int color = data.getIntExtra("key_color", 0);
					//Only apply a nonzero color.
					if(color != 0) km.pages[page][row][column].color = color;
				}
				
				keypadView.invalidate();
			}
			break;
		}
	}

	
//----Spinner methods-----------------------------------------------------------------------//
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		selectedSpinnerIndex = position;
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {}

	@Override
	public void onKeySelected(KeyCell key) {
		// Called when a key on the keypad view is tapped; what happens depends on the spinner
		// choice.
		switch(selectedSpinnerIndex) {
		default: openContextMenu(keypadView); break;
		case 1: launchKeyPicker(); break;
		case 2: launchColorPicker(); break;
		}
	}
	
	
	//--------------------------------------------------------------------------------------//
	//-----Editing intent launchers-----
	//--------------------------------------------------------------------------------------//
	
	/** Launches the key picker. */
	private void launchKeyPicker() {
		saveOnStop = false;
		
		Intent pickerIntent = new Intent(this, KeySelectActivity.class);
		pickerIntent.putExtra("orientation", getResources().getConfiguration().orientation);
		pickerIntent.putExtra("page", keypadView.getSelectedPage());
		pickerIntent.putExtra("row", keypadView.getSelectedRow());
		pickerIntent.putExtra("col", keypadView.getSelectedCol());
		// Makes the picker's standard tab list invalid keys as well.
		pickerIntent.putExtra("show_invalid", true);
		startActivityForResult(pickerIntent, 30);
	}
	
	/** Launches color picker. */
	private void launchColorPicker() {
		saveOnStop = false;
		
		Intent pickerIntent = new Intent(this, KeySelectActivity.class);
		pickerIntent.putExtra("show_colors", true);
		pickerIntent.putExtra("orientation", getResources().getConfiguration().orientation);
		pickerIntent.putExtra("page", keypadView.getSelectedPage());
		pickerIntent.putExtra("row", keypadView.getSelectedRow());
		pickerIntent.putExtra("col", keypadView.getSelectedCol());
		pickerIntent.putExtra("show_invalid", true);
		startActivityForResult(pickerIntent, 30);
	}
	
	/** Opens the key click context menu. */
	private void openKeyClickMenu() {
		// Posting runs the open on a later turn of the main looper, after the current context-item
		// callback has returned.
		Handler handler = new Handler();
		handler.post(new SpinnerMenuRunnable(this));
	}
	
	/** Applies a color scheme to all the keys in the keypad.
	 * @param index Color scheme: 0 is simple, 1 is light, 2 is medium, 3 is dark. */
	private void applyColorScheme(int index) {
		// The chosen scheme is set only for the refresh and redraw; the last call puts back the
		// scheme saved in settings.
		KeyMap.setColorScheme(this, index);
		keypad.refresh();
		keypadView.invalidate();
		KeyMap.setColorScheme(this, SettingsActivity.getKeyboardColorScheme(this));
	}
	
	//-----Key actions-----
	
	private void insertRowBefore() {
		int page = keypadView.getSelectedPage();
		int row = keypadView.getSelectedRow();
		KeyCell[][] keysOld = keypad.pages[page];
		// The count is raised before the page is rebuilt, so rowCounts and pages stay in step. For
		// 3 rows and row 1, the new rows are old 0, blank, old 1, old 2.
		int rowCount = ++keypad.rowCounts[page];
		int colCount = keypad.colCounts[page];
		
		keypad.pages[page] = new KeyCell[rowCount][];
		for(int r = 0; r < rowCount; r++) {
			keypad.pages[page][r] = new KeyCell[colCount];
			
			for(int c = 0; c < colCount; c++) {
				if(r < row) keypad.pages[page][r][c] = keysOld[r][c];
				else if(r > row) keypad.pages[page][r][c] = keysOld[r-1][c];
				else keypad.pages[page][r][c] = new KeyCell();
			}
		}
		
		keypadView.invalidate();
	}
	
	private void insertRowAfter() {
		int page = keypadView.getSelectedPage();
		int row = keypadView.getSelectedRow();
		KeyCell[][] keysOld = keypad.pages[page];
		// For 3 rows and row 1, the new rows are old 0, old 1, blank, old 2.
		int rowCount = ++keypad.rowCounts[page];
		int colCount = keypad.colCounts[page];
		
		keypad.pages[page] = new KeyCell[rowCount][];
		for(int r = 0; r < rowCount; r++) {
			keypad.pages[page][r] = new KeyCell[colCount];
			
			for(int c = 0; c < colCount; c++) {
				if(r <= row) keypad.pages[page][r][c] = keysOld[r][c];
				else if(r == row + 1) keypad.pages[page][r][c] = new KeyCell();
				else keypad.pages[page][r][c] = keysOld[r-1][c];
			}
		}
		
		keypadView.invalidate();
	}
	
	private void deleteRow() {
		int page = keypadView.getSelectedPage();
		int row = keypadView.getSelectedRow();
		// A page keeps at least one row; a request to delete the last row does nothing.
		if(keypad.rowCounts[page] <= 1) return;
		KeyCell[][] keysOld = keypad.pages[page];
		int rowCount = --keypad.rowCounts[page];
		int colCount = keypad.colCounts[page];
		
		keypad.pages[page] = new KeyCell[rowCount][];
		for(int r = 0; r < rowCount; r++) {
			keypad.pages[page][r] = new KeyCell[colCount];
			
			for(int c = 0; c < colCount; c++) {
				// For 3 rows and row 1, the result is old 0 then old 2; rows after the deleted one
				// shift up by one.
				if(r < row) keypad.pages[page][r][c] = keysOld[r][c];
				else keypad.pages[page][r][c] = keysOld[r+1][c];
			}
		}
		
		keypadView.invalidate();
	}
	
	private void insertColumnBefore() {
		int page = keypadView.getSelectedPage();
		int column = keypadView.getSelectedCol();
		KeyCell[][] keysOld = keypad.pages[page];
		int rowCount = keypad.rowCounts[page];
		// For 3 columns and column 1, each row becomes old 0, blank, old 1, old 2.
		int colCount = ++keypad.colCounts[page];
		
		keypad.pages[page] = new KeyCell[rowCount][];
		for(int r = 0; r < rowCount; r++) {
			keypad.pages[page][r] = new KeyCell[colCount];
			
			for(int c = 0; c < colCount; c++) {
				if(c < column) keypad.pages[page][r][c] = keysOld[r][c];
				else if(c > column) keypad.pages[page][r][c] = keysOld[r][c-1];
				else keypad.pages[page][r][c] = new KeyCell();
			}
		}
		
		keypadView.invalidate();
	}
	
	private void insertColumnAfter() {
		int page = keypadView.getSelectedPage();
		int column = keypadView.getSelectedCol();
		KeyCell[][] keysOld = keypad.pages[page];
		int rowCount = keypad.rowCounts[page];
		int colCount = ++keypad.colCounts[page];
		
		keypad.pages[page] = new KeyCell[rowCount][];
		for(int r = 0; r < rowCount; r++) {
			keypad.pages[page][r] = new KeyCell[colCount];
			
			for(int c = 0; c < colCount; c++) {
				// For 3 columns and column 1, each row becomes old 0, old 1, blank, old 2.
				if(c <= column) keypad.pages[page][r][c] = keysOld[r][c];
				else if(c == column + 1) keypad.pages[page][r][c] = new KeyCell();
				else keypad.pages[page][r][c] = keysOld[r][c-1];
			}
		}
		
		keypadView.invalidate();
	}
	
	private void deleteColumn() {
		int page = keypadView.getSelectedPage();
		int column = keypadView.getSelectedCol();
		// A page keeps at least one column, as deleteRow does for rows.
		if(keypad.colCounts[page] <= 1) return;
		KeyCell[][] keysOld = keypad.pages[page];
		int rowCount = keypad.rowCounts[page];
		int colCount = --keypad.colCounts[page];
		
		keypad.pages[page] = new KeyCell[rowCount][];
		for(int r = 0; r < rowCount; r++) {
			keypad.pages[page][r] = new KeyCell[colCount];
			
			for(int c = 0; c < colCount; c++) {
				// Columns after the deleted one shift left by one; with 3 columns and column 1
				// removed, each row keeps old 0 and old 2.
				if(c < column) keypad.pages[page][r][c] = keysOld[r][c];
				else keypad.pages[page][r][c] = keysOld[r][c+1];
			}
		}
		
		keypadView.invalidate();
	}
}
