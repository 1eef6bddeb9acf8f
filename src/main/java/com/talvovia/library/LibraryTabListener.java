/*
 * Switches LibraryManageActivity's lists when tabs change. It adds a new list on selection and
 * detaches the current one on unselection.
 */
package com.talvovia.library;

import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;

@SuppressWarnings("deprecation")
class LibraryTabListener implements ActionBar.TabListener{

	final LibraryManageActivity activity;
	
	LibraryTabListener(LibraryManageActivity _activity){
		activity = _activity;
	}
	
	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		// Any tab other than expressionTab is treated as the functions tab.
		if(tab == activity.expressionTab){
			activity.showFragment(ft, 0);
			activity.mode = 0;
		}else{
			activity.showFragment(ft, 1);
			activity.mode = 1;
		}
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
		// Detaching here keeps only the newly added list visible.
		if(activity.shownFragment!= null){
			ft.detach(activity.shownFragment);
			activity.shownFragment = null;
		}
	}
}
