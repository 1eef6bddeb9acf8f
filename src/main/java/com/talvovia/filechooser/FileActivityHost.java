/*
 * Hosts the save-or-load file chooser, set up from the intent extras location, internal_dir, type
 * and extension. With location 2 it shows two action-bar tabs whose FileTabListener swaps the
 * fragment; otherwise it adds one FileSelectFragment directly. Menu items, the action and cancel
 * buttons, and dialog callbacks are forwarded to whichever fragment fileFragment currently holds.
 * It also keeps a one-file clipboard with a move flag, which the fragment fills through
 * setClipboardFile and reads through takeMoveRequested.
 */
package com.talvovia.filechooser;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talvovia.calculator.IdRes;
import com.talvovia.calculator.MenuRes;
import com.talvovia.calculator.StringIds;
import com.talvovia.dialog.ConfirmListener;
import com.talvovia.dialog.TextInputListener;

import java.io.File;

public class FileActivityHost extends SherlockFragmentActivity implements TextInputListener, ConfirmListener{

	/**
	 * Storage location: 0 internal, 1 external, 2 tabs for both; 1 when the extra is absent.
	 */
	private int location;
	/**
	 * 0 opens the chooser as Save and any other value as Load; each new fragment gets it as an
	 * argument.
	 */
	private int type;
	private String internalDir;
	private String extension;
	
	/**
	 * The fragment now shown. It is package-visible so FileTabListener can detach it and set it to
	 * null when a tab is unselected, which is why the menu, button and dialog handlers check for
	 * null.
	 */
	FileSelectFragment fileFragment = null;
	/**
	 * Package-visible so FileTabListener can tell which tab was selected by comparing against it.
	 */
	ActionBar.Tab internalTab = null;
	private ActionBar.Tab externalTab = null;
	
	/**
	 * File waiting to be pasted; null means the clipboard is empty.
	 */
	private File clipboardFile = null;
	private boolean moveRequested = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Defaults used for any extra the intent does not carry.
        location = 1;
        type = 0;
        internalDir = "";
        extension = "";
        
        if (extras != null) {
        	if (extras.containsKey("location")) location = extras.getInt("location");
        	if (extras.containsKey("internal_dir")) internalDir = extras.getString("internal_dir");
        	if (extras.containsKey("type")) type = extras.getInt("type");
        	if (extras.containsKey("extension")) extension = extras.getString("extension");
        }
    	
        // Location 2 offers both internal and external storage as tabs
        if (location == 2) {
        	ActionBar bar = getSupportActionBar();
    		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            internalTab = bar.newTab().setText(StringIds.Internal).setTabListener(new FileTabListener(this));
            bar.addTab(internalTab);
            externalTab = bar.newTab().setText(StringIds.External).setTabListener(new FileTabListener(this));
            bar.addTab(externalTab);
            // Selecting the external tab makes FileTabListener create that tab's fragment in the
            // tab's own transaction, so no fragment is added here in tab mode.
            bar.setSelectedNavigationItem(1);
        } else {
        	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        	// createFileFragment adds the fragment and records it in fileFragment; the commit on
        	// the next line makes it show.
        	createFileFragment(ft, location);
            ft.commit();
        }

        ActionBar bar = getSupportActionBar();
        if (type == 0) bar.setTitle(StringIds.Save);
        else bar.setTitle(StringIds.Load);
        
    	bar.setDisplayHomeAsUpEnabled(true);
    	
    }	

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getSupportMenuInflater().inflate(MenuRes.file_select_menu, menu);
    	// Paste is enabled only while the clipboard holds a file. setClipboardFile invalidates the
    	// menu so this runs again.
    	if (clipboardFile != null) {
    		menu.findItem(IdRes.paste).setEnabled(true);
    	}
    	return true;
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the handled ids; any other id is left to the superclass.
		boolean ret = true;
		int id = item.getItemId();
		
		if (id == IdRes.up) {
			if (fileFragment != null) fileFragment.goUp();
		} else if (id == IdRes.create_folder) {
			if (fileFragment != null) fileFragment.createFolder();
		} else if (id == IdRes.paste) {
			if (fileFragment != null) fileFragment.pasteFile(clipboardFile);
		} else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}	
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            // The home arrow enabled in onCreate closes the chooser; moving up a folder is the
            // separate up menu item.
            case android.R.id.home:
            	finish();
                return true;
        }        
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onBackPressed() {
    	// popHistory returning false means no folder history is left, so only then does back leave
    	// the activity.
    	if (!fileFragment.popHistory()) super.onBackPressed();
    }
    
    /**
     * The parameter shadows the location field, so in tab mode the tabs can pass 0 or 1 while the
     * field stays 2. The caller must commit the transaction.
     */
    FileSelectFragment createFileFragment(FragmentTransaction ft, int location) {
    	FileSelectFragment fileFragment = new FileSelectFragment();
        Bundle args = new Bundle();
        args.putInt("location", location);
        args.putInt("type", type);
        // Only the internal location (0) starts in the given directory
        args.putString("dir", location == 0 ? internalDir : "");
        args.putString("extension", extension);
        fileFragment.setArguments(args);
        ft.add(android.R.id.content, fileFragment);
        
        this.fileFragment = fileFragment;
        
        return fileFragment;
    }
    
    /**
     * Take a View so they fit the click-handler signature; each forwards to save or cancel on the
     * current fragment.
     */
    public final void actionClick(View view) {
        if (fileFragment != null) fileFragment.save();
    }

    public final void cancelClick(View view) {
        if (fileFragment != null) fileFragment.cancel();
    }
    
	@Override
	public void onNameEntered(int which, String text) {
		// The which code is passed through unchanged so the fragment can tell its dialogs apart.
		if (fileFragment != null) fileFragment.handleDialogInput(which, text);	}

	@Override
	public void onConfirmed(int which, boolean ok) {
		if (fileFragment != null) fileFragment.handleDialogConfirm(which, ok);
	}

	final void setClipboardFile(File file, boolean move) {
		// The menu is rebuilt only when the clipboard turns from empty to filled or back, since
		// only then does the paste item's enabled state change; swapping one file for another
		// needs no rebuild.
		if ((clipboardFile == null && file != null) || (clipboardFile != null && file == null)) {
			supportInvalidateOptionsMenu();
		}
		clipboardFile = file;
		// The flag is overwritten on every call, including when the clipboard is cleared.
		moveRequested = move;
	}

	/**
	 * Read-and-clear: the move flag is reported once, then false until setClipboardFile sets it again.
	 */
	final boolean takeMoveRequested() {
		boolean ret = moveRequested;
		if (ret) moveRequested = false;
		return ret;
	}
	
	
}
