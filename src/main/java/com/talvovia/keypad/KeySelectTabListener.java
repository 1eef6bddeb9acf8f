/*
 * Switches the picker fragment as the user changes tabs in KeySelectActivity. Selecting a tab
 * installs a new fragment in the given transaction, and unselecting one detaches the current
 * fragment and clears the activity's reference to it.
 */
package com.talvovia.keypad;

import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;

class KeySelectTabListener implements TabListener {
	final KeySelectActivity activity;
	
	KeySelectTabListener(KeySelectActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {}

	/**
	 * Any tab other than the standard tab is treated as the library tab.
	 */
	@Override
	public void onTabSelected(Tab tab, FragmentTransaction transaction) {
		//Type 1 is standard keys, 2 is library keys.
		if(tab == activity.standardTab)
			activity.addKeySelectFragment(transaction, 1);
		else
			activity.addKeySelectFragment(transaction, 2);
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction transaction) {
		// The null check avoids detaching when no picker has been installed yet; clearing the
		// field stops a second detach of the same fragment.
		if(activity.keySelectFragment != null) {
			transaction.detach(activity.keySelectFragment);
			activity.keySelectFragment = null;
		}
	}
}
