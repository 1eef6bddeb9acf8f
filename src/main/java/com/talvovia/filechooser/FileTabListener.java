/*
 * Swaps the chooser's fragment as action-bar tabs change: selecting a tab builds a fresh fragment
 * for its location, and unselecting detaches the current one and clears the host's reference,
 * using the transaction the tab bar supplies.
 */
package com.talvovia.filechooser;

import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;

class FileTabListener implements ActionBar.TabListener {
	final FileActivityHost activity;
	
	FileTabListener(FileActivityHost activity) {
		this.activity = activity;
	}
	
    @Override
    public void onTabSelected(Tab tab, FragmentTransaction ft) {
    	// 0 is the internal location, 1 the external one
    	if (tab == activity.internalTab) {
    		activity.createFileFragment(ft, 0);
    	} else {
    		activity.createFileFragment(ft, 1);
    	}
    }

    @Override
    public void onTabUnselected(Tab tab, FragmentTransaction ft) {
    	// Once cleared, the host's handlers see no fragment until the next selection makes one.
    	if (activity.fileFragment != null) {
    		ft.detach(activity.fileFragment);
    		activity.fileFragment = null;
    	}
    }

    @Override
    public void onTabReselected(Tab tab, FragmentTransaction ft) {
    }
}
