/*
 * Hosts a picker that lets the user choose a key or a key color, and returns the choice to its
 * caller as an activity result. The intent extras set the mode. With show_colors, a single color
 * fragment fills the content area. Otherwise two action-bar tabs, standard and library keys, each
 * install a KeySelectFragment through addKeySelectFragment when KeySelectTabListener reports a
 * selection. The fragment's keypad calls onKeySelected, which packs the chosen key and the
 * caller's orientation, page, row and column into the result and then finishes. The last tab used
 * is kept in private preferences under "tab": it is written on pause and read on the next create.
 */
package com.talvovia.keypad;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.talvovia.calculator.StringIds;

public class KeySelectActivity extends SherlockFragmentActivity
	implements KeySelectCallback {
	/**
	 * Both read from the launching intent and false when it has no extras; showInvalid only
	 * reaches the standard-keys fragment.
	 */
	boolean showColors, showInvalid;
	
	//Create SherlockFragments for key selection.
	KeySelectFragment keySelectFragment = null;
	/**
	 * Package-private so KeySelectTabListener can tell which tab fired; stays null in color mode.
	 */
	ActionBar.Tab standardTab = null;
	private ActionBar.Tab customTab = null;
	/**
	 * Set by addKeySelectFragment for types 1 and 2 only, so it stays null in color mode and
	 * onPause then saves nothing.
	 */
	private ActionBar.Tab selectedTab = null;
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle data = getIntent().getExtras();
		if(data == null) {
			showColors = false;
			showInvalid = false;
		} else {
			showColors = data.getBoolean("show_colors", false);
			showInvalid = data.getBoolean("show_invalid", false);
		}
		
		//If showing colors, add only the color picker.
		if(showColors) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			
			//Type 3 is the color picker.
			addKeySelectFragment(fragmentTransaction, 3);
			
			fragmentTransaction.commit();
			
		} else {
			ActionBar actionBar = getSupportActionBar();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			
			//Add standard tab.
			Tab standardTab = actionBar.newTab().setText(StringIds.Standard)
					.setTabListener(new KeySelectTabListener(this));
			this.standardTab = standardTab;
			actionBar.addTab(standardTab);
			
			//Add Library Key tab.
			Tab customTab = actionBar.newTab().setText(StringIds.Custom)
					.setTabListener(new KeySelectTabListener(this));
			this.customTab = customTab;
			actionBar.addTab(customTab);
			
			//Get last opened tab from preferences.
			int selectedTabIndex = getSharedPreferences("KeySelectPref", MODE_PRIVATE).getInt("tab", 0);
			
			// Any stored index other than 0 selects the custom tab; selecting it fires the tab
			// listener, which builds the matching fragment.
			Tab selectedTab = (selectedTabIndex == 0) ? standardTab : customTab;
			this.selectedTab = selectedTab;
			actionBar.selectTab(selectedTab);
		}
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		if(showColors) actionBar.setTitle(StringIds.select_color);
		else actionBar.setTitle(StringIds.select_key);
	}
	
	@Override public void onPause() {
		super.onPause();
		
		if(selectedTab != null) {
			SharedPreferences prefs = getSharedPreferences("KeySelectPref", MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			// Stored as 0 for standard and 1 for custom, the form onCreate reads back.
			edit.putInt("tab", (selectedTab == standardTab ? 0 : 1));
			edit.commit();
		}
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else return super.onMenuItemSelected(featureId, item);
	}
	
	/** Called by the fragment created to handle selecting the key. */
	@Override
	public void onKeySelected(KeyCell key) {
		Intent data = new Intent();
		Bundle bundle = getIntent().getExtras();
		
		//Put the key selected as a result.
		if(showColors)
			data.putExtra("key_color", key.color);
		else if(key.code == 65623) //Library key.
			data.putExtra("lib_key_name", key.text);
		else
			data.putExtra("key_id", key.code);
		
		//Put the orientation, page, row, and column of the key we're changing.
		data.putExtra("orientation", bundle.getInt("orientation"));
		data.putExtra("page", bundle.getInt("page"));
		data.putExtra("row", bundle.getInt("row"));
		data.putExtra("col", bundle.getInt("col"));

		setResult(RESULT_OK, data);
		finish();
	}

	//--------------------------------------------------------------------------------------//
	//-----SUbsidiary methods-----
	//--------------------------------------------------------------------------------------//
	
	/**
	 * Adds a picker fragment in place of any picker the system restored. Type 1 is standard keys, 2
	 * is library keys, 3 is colors.
	 */
	final KeySelectFragment addKeySelectFragment(FragmentTransaction transaction, int keymapType) {
		KeySelectFragment keySelectFragment = new KeySelectFragment();
		Bundle data = new Bundle();
		data.putInt("type", keymapType);
		
		// When the intent carries no "keys" array, the fragment falls back to the default keymap.
		if(keymapType == 1) {
			Bundle bundle = getIntent().getExtras();
			if(bundle != null && bundle.containsKey("keys")) {
				data.putIntArray("keys", bundle.getIntArray("keys"));
			}
			data.putBoolean("invalid_keys", showInvalid);
			// Records the tab so onPause remembers it; the listener calls this on every tab
			// switch.
			selectedTab = standardTab;
			
		} else if(keymapType == 2) {
			Bundle bundle = getIntent().getExtras();
			if(bundle != null && bundle.containsKey("lib_keys")) {
				data.putStringArray("lib_keys", bundle.getStringArray("lib_keys"));
			}
			
			// The library tab never shows invalid keys, whatever show_invalid was.
			data.putBoolean("invalid_keys", false);
			selectedTab = customTab;
		}
		
		keySelectFragment.setArguments(data);

		// Replace removes whatever fragment already sits in the content container, so only one
		// picker shows at a time.
		transaction.replace(android.R.id.content, keySelectFragment);
		// Kept so the tab listener can detach it when its tab is unselected.
		this.keySelectFragment = keySelectFragment;
		return keySelectFragment;
	}
	
}
