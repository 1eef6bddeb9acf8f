/*
 * Screen that hosts the table view and a banner under the root linear layout. Each resume applies
 * scientific notation, pushes graph settings to the engine in mode 2 when the table-variable
 * setting is on and 1 otherwise, and then has the table load its settings. Each pause has it save
 * them. The banner's resume, pause and destroy follow the activity's lifecycle, and the menu moves
 * between the calculator, graph and settings screens.
 */
package com.talvovia.graph;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talvovia.calculator.CalculatorUIActivity;
import com.talvovia.calculator.IdRes;
import com.talvovia.calculator.LayoutRes;
import com.talvovia.calculator.MenuRes;
import com.talvovia.calculator.StringIds;
import com.talvovia.util.ActivityTracker;
import com.talvovia.util.BannerController;
import com.talvovia.prefs.SettingsActivity;

public class TableActivity extends SherlockFragmentActivity {

	private TableView tableView;
	private LinearLayout rootLayout;
	private BannerController bannerController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// init layout
		this.setContentView(LayoutRes.table);
		ActionBar bar = this.getSupportActionBar();
		bar.setTitle(StringIds.Table);            
		bar.setDisplayHomeAsUpEnabled(true);
		
		// init table layout
		this.tableView = (TableView) this.findViewById(IdRes.table_view);
        
        // init banner
        this.rootLayout = (LinearLayout) this.findViewById(IdRes.root_ll);
        // The banner controller is created here and then driven by onResume, onPause and
        // onDestroy, so those callbacks assume onCreate has finished.
        this.bannerController = BannerController.create(this, this.rootLayout);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so the tracker sees each visible period of this
		// screen.
		ActivityTracker.activityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.bannerController.resume();
		
		// Notation and engine mode are set before the table loads its settings, so loadSettings
		// always runs against an engine that has already been configured for this resume.
		SettingsActivity.applyScientificNotation(this);
		
		// apply settings
		int opMode = SettingsActivity.isTableVariable(this) ? 2 : 1;
		GraphIO.applyToEngine(this, opMode);
		
		// load settings
		this.tableView.loadSettings();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Settings are saved on every pause, so the next onResume reloads what was shown when the
		// screen was left.
		this.tableView.saveSettings();
		this.bannerController.pause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		ActivityTracker.activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.bannerController.destroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {        
		this.getSupportMenuInflater().inflate(MenuRes.table_menu, menu);    
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = true;
		int id = item.getItemId();
		if (id == IdRes.MenuItemCalculator) {
			Intent intent = new Intent(this, CalculatorUIActivity.class);
			// REORDER_TO_FRONT brings an existing instance of the target screen forward instead of
			// stacking a new copy; the settings screen below is started without it.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			this.startActivity(intent);
		} else if (id == IdRes.MenuItemGraphEq) {
			Intent intent = new Intent(this, GraphEquationActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			this.startActivity(intent);
		} else if (id == IdRes.MenuItemGraph) {
			Intent intent = new Intent(this, GraphActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			this.startActivity(intent);
		} else if (id == IdRes.MenuItemSettings) {
			Intent intent = new Intent(this, SettingsActivity.class);
			this.startActivity(intent);
		} else if (id == IdRes.MenuItemPro) {
			// Opens the fixed web address with ACTION_VIEW, leaving the choice of handling app to
			// the system.
			this.startActivity(new Intent(Intent.ACTION_VIEW, 
								   Uri.parse("https://play.google.com/store/apps/details?id=com.talvovia.calculator.pro")));
		} else {
			// Ids not matched above are passed to the superclass, which decides the return value.
			flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean flag = false;
		if (item.getItemId() == android.R.id.home) {
			Intent intent = new Intent(this, GraphEquationActivity.class);
			// CLEAR_TOP finishes every activity above an existing equation screen, including this
			// one, so Up returns to it rather than adding another copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);
			flag = true;
		} else {
			flag = super.onMenuItemSelected(featureId, item);
		}
		return flag;
	}

}
