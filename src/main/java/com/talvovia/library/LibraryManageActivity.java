/*
 * Screen with two action bar tabs for custom expressions and functions. It also offers menu
 * actions to create a definition, import the library and export it. LibraryTabListener adds a list
 * fragment on selection and detaches it on unselection. It keeps mode and shownFragment current so
 * the menu actions know which kind to create and which list to refresh.
 */
package com.talvovia.library;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.talvovia.calculator.CalculatorUIActivity;
import com.talvovia.calculator.IdRes;
import com.talvovia.calculator.MenuRes;
import com.talvovia.calculator.StringIds;
import com.talvovia.dialog.AlertDialogs;

/***
 * Manages the user defined functions and variables
 */
public class LibraryManageActivity extends SherlockFragmentActivity{

	ActionBar.Tab expressionTab;
	private ActionBar.Tab functionTab;
	/**
	 * Set only by LibraryTabListener. It decides the type sent when creating a new definition.
	 */
	int mode = 0; //0: expressions, 1: functions
	/**
	 * Holds whichever list fragment is currently shown, for either tab, and is null between
	 * unselect and select.
	 */
	LibraryListFragment shownFragment = null;	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		ActionBar actionbar = getSupportActionBar();
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Both tabs share the same listener class, which compares the selected tab with
		// expressionTab to choose the list.
		expressionTab = actionbar.newTab().setText(StringIds.Expressions).setTabListener(new LibraryTabListener(this));
		actionbar.addTab(expressionTab);
        functionTab = actionbar.newTab().setText(StringIds.Functions).setTabListener(new LibraryTabListener(this));
        actionbar.addTab(functionTab);
        
		//build action bar
		final ActionBar ab = getSupportActionBar();
		ab.setTitle(StringIds.CustomKeys);
		ab.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(MenuRes.library_manage_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean retValue = true;
		final int id = item.getItemId();

		// Opens an empty editor for the kind shown on the current tab.
		if(id == IdRes.new_){
			final Intent intent = new Intent(this, LibraryActivity.class);
			intent.putExtra("type", mode == 0 ? 0 : 1);
			startActivity(intent);
		}else if(id == IdRes.import_){
			// On success only the visible list is refreshed. A list shown later refreshes itself
			// when created.
			if(!LibraryIO.importLibrary())
				AlertDialogs.show(this, StringIds.error,
					StringIds.import_error);
			else if(shownFragment != null)
				shownFragment.refreshList();
		}else if(id == IdRes.export){
			// A null name means the copy failed, which this screen reports as missing external
			// storage access.
			final String fileName = LibraryIO.exportLibrary();
			if(fileName == null){ //couldn't access external storage
				AlertDialogs.show(this, StringIds.error,
					StringIds.no_exteral_storage_acces);
			}else{
				final String msg = getResources().getString(StringIds.export_success_msg) + " " + fileName;
				AlertDialogs.show(this, StringIds.export_success, msg);
			}
		}
		else
			retValue = super.onOptionsItemSelected(item);
		return retValue;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean retValue = false;
		
		// Returns to the calculator, clearing activities above it.
		if (item.getItemId() == android.R.id.home) {
			final Intent intent = new Intent(this, CalculatorUIActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            retValue = true;
		}else{
			retValue = super.onMenuItemSelected(featureId, item);
		}
		return retValue;
	}
	
	/**
	 * Adds a new fragment to the content area on every call and records it, so the caller must
	 * detach the previous one first.
	 */
	final LibraryListFragment showFragment(FragmentTransaction ft, int type){
    	final LibraryListFragment list = new LibraryListFragment();
    	final Bundle bundle = new Bundle();
    	bundle.putInt("type", type);
    	list.setArguments(bundle);
    	ft.add(android.R.id.content, list);
    	shownFragment = list;
    	return list;
    }
}
