/*
 * Shows the stored workspaces as radio buttons and lets the user select, create, rename, delete,
 * import and export them. The selected workspace lives in static fields shared with
 * getCurrentWorkspace, so other code sees the same choice. onCreate loads that selection through
 * initCurrentWorkspace and adds a button for each stored workspace; checking a button updates the
 * selection in onCheckedChanged. Input and confirm dialogs call back onNameEntered and
 * onConfirmed, which pick the action by the string id used as the dialog title. onPause saves the
 * selected name to settings.
 */
package com.talvovia.calculator.workspace;

import android.content.Context;
import android.content.Intent;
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
import com.talvovia.dialog.AlertDialogs;
import com.talvovia.dialog.ConfirmDialog;
import com.talvovia.dialog.ConfirmListener;
import com.talvovia.dialog.InputDialogs;
import com.talvovia.dialog.TextInputListener;
import com.talvovia.calculator.IdRes;
import com.talvovia.calculator.LayoutRes;
import com.talvovia.calculator.StringIds;
import com.talvovia.prefs.SettingsActivity;

public class WorkspaceManageActivity extends SherlockFragmentActivity 
	implements RadioGroup.OnCheckedChangeListener, TextInputListener, ConfirmListener {
	
	// Selected workspace
	private static WorkspaceIO currentWorkspace = null;
	/**
	 * Holds "default" rather than the localized label when the default workspace is selected, so
	 * it always matches the stored folder name.
	 */
	private static String selectedName = null;
	
	// Localized name for Default workspace
	private static String localizedDefaultName = null;
	// English name Default workspace
	static String defaultWorkspaceName = "default";
	
	/**
	 * The default button from the layout comes first, and buttons added at runtime follow it;
	 * deleteWorkspace relies on this order.
	 */
	private RadioGroup workspaceGroup;
	/**
	 * Taken from the default button's layout params in onCreate so that every added button gets
	 * the same size and weight.
	 */
	private int buttonWidth;
	private int buttonHeight;
	private float buttonWeight;
	private Button deleteButton;
	private Button renameButton;
	private Button importButton;
	private Button exportButton;
	
	/**
	 * Refilled each time the import context menu is built.
	 */
	private String[] exportedNames;
	/**
	 * Carries the chosen name from onContextItemSelected until the overwrite confirmation comes
	 * back in onConfirmed.
	 */
	private String pendingImportName;
	
	/**
	 * Counts up per activity instance, so the first added button gets id 1.
	 */
	private int buttonIdCounter = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.workspace_manage);
		
		ActionBar actionBar = getSupportActionBar();
	    actionBar.setTitle(StringIds.Workspaces);
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    
	    workspaceGroup = (RadioGroup)findViewById(IdRes.keypad_radio_group);
	    workspaceGroup.setOnCheckedChangeListener(this);
	    
	    RadioButton defaultButton = (RadioButton)findViewById(IdRes.default_keypad_radio);
	    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)defaultButton.getLayoutParams();
	    buttonWidth = layoutParams.width;
	    buttonHeight = layoutParams.height;
	    buttonWeight = layoutParams.weight;
	    
	    deleteButton = (Button)findViewById(IdRes.delete_button);
	    renameButton = (Button)findViewById(IdRes.rename_button);
	    exportButton = (Button)findViewById(IdRes.export_button);
	    importButton = (Button)findViewById(IdRes.import_button);
	    
	    // Lets importClick open this menu; onCreateContextMenu refills it each time it opens.
	    registerForContextMenu(importButton);
	    
		String defaultName = getString(StringIds.default_);
		// If the localized default label differs from the cached one, clearing currentWorkspace
		// makes initCurrentWorkspace reload the selection and the label.
		if (!defaultName.equals(localizedDefaultName)) {
			localizedDefaultName = defaultName;
			currentWorkspace = null;
		}
		
		initCurrentWorkspace(this);
		
		// initCurrentWorkspace has set selectedName, so it is not null here.
		if (selectedName.equals(defaultWorkspaceName)) {
		    defaultButton.setChecked(true);
		}
		
		// Retrieve already created workspaces
		String[] workspaces = WorkspaceIO.listWorkspaces();
		// A null list leaves only the default button.
		if (workspaces == null) {
		    return;
		}
		for (int i = 0; i < workspaces.length; i++) {
		    // The layout's default button already stands for this workspace.
		    if (workspaces[i].equals(defaultWorkspaceName)) {
		        continue;
		    }
		    RadioButton button = addWorkspaceButton(workspaces[i]);
		    if (selectedName.equals(workspaces[i])) {
		        // Checking the button fires onCheckedChanged, which sets the selection and the
		        // enabled state of the action buttons.
		        button.setChecked(true);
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
		
		// Saves the selection whenever the activity pauses, including when viewClick opens another
		// activity.
		SettingsActivity.setWorkspace(this, selectedName);
	}
	
	private RadioButton addWorkspaceButton(String name) {
		
	    RadioButton button = new RadioButton(this);
        LinearLayout.LayoutParams layoutParams = 
                new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
        layoutParams.weight = buttonWeight;
        button.setLayoutParams(layoutParams);
        button.setText(name);
        // The pre-increment gives ids 1, 2, 3 and so on, and onCheckedChanged finds buttons by
        // these ids.
        int id = ++buttonIdCounter;
        button.setId(id);
        workspaceGroup.addView(button);
        
        return button;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
		// The button is found by id, and its text gives the name. A checkedId that matches no
		// child, such as -1 after the group is cleared, changes nothing.
		int childCount = group.getChildCount();
		for (int i = 0; i < childCount; i++) {
			RadioButton button = (RadioButton)group.getChildAt(i);
			if (checkedId == button.getId()) {
				selectedName = button.getText().toString();
				// The default button shows the localized label, so it is mapped back to "default".
				// Export, rename and delete are then disabled and greyed with 0xFFCCCCCC; for
				// other workspaces they are enabled with white text.
				if (selectedName.equals(localizedDefaultName)) {
					selectedName = defaultWorkspaceName;
					exportButton.setEnabled(false);
					renameButton.setEnabled(false);
					deleteButton.setEnabled(false);
					exportButton.setTextColor(0xFFCCCCCC);
					renameButton.setTextColor(0xFFCCCCCC);
					deleteButton.setTextColor(0xFFCCCCCC);
				} else {
					exportButton.setEnabled(true);
					renameButton.setEnabled(true);
					deleteButton.setEnabled(true);
					exportButton.setTextColor(0xFFFFFFFF);
					renameButton.setTextColor(0xFFFFFFFF);
					deleteButton.setTextColor(0xFFFFFFFF);
				}
				// A new WorkspaceIO is made on every selection change, including changes made in
				// code with setChecked.
				currentWorkspace = new WorkspaceIO(selectedName);
				return;
			}
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    
	    super.onCreateContextMenu(menu, v, menuInfo);
	    
	    // A null result means storage could not be read, and an empty array means there are no
	    // files to import. Otherwise, files named like the default workspace are left out,
	    // ignoring case, so the menu can still end up empty.
	    exportedNames = WorkspaceIO.listMcwFiles();
	    if (exportedNames == null) {
	    	AlertDialogs.show(this, StringIds.error, StringIds.no_exteral_storage_acces);
	    } else {
	    	if (exportedNames.length == 0) {
	        	AlertDialogs.show(this, StringIds.error, StringIds.nothing_to_import);
	        } else {
	        	for (String name : exportedNames) {
	        		if (!name.equalsIgnoreCase("default") &&
	        				!name.equalsIgnoreCase(WorkspaceManageActivity.localizedDefaultName)) {
	        			menu.add(name);
	        		}
    			}
	        }
	    }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    
	    // The menu item title is the file name added in onCreateContextMenu.
	    String name = item.getTitle().toString();
	    
	    int childCount = workspaceGroup.getChildCount();
		for (int i = 0; i < childCount; i++) {
			RadioButton button = (RadioButton)workspaceGroup.getChildAt(i);
			// A name that already has a button needs confirmation, and the import then runs from
			// onConfirmed without adding a button. A new name is imported at once and gets its own
			// button.
			if (button.getText().equals(name)) {
				pendingImportName = name;
				ConfirmDialog.show(this, StringIds.import_overwrite, StringIds.item_overwrite_msg);
				return true;
			}
		}
		
		importWorkspace(name, true);
	    return true;
	}
	
	@Override
    public boolean onMenuItemSelected(int featureId, 
    		com.actionbarsherlock.view.MenuItem item) {
        boolean ret;
        // The action bar's home button closes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            ret = true;
        } else {
            ret = super.onMenuItemSelected(featureId, item);
        }
        return ret;
    }
	
	private void importWorkspace(String name, boolean isNewWorkspace) {
		boolean success = WorkspaceIO.importWorkspace(name);
		if (!success) {
			AlertDialogs.show(this, StringIds.error, StringIds.import_error);
		} else {  
	    	// On an overwrite the button already exists, so it is neither added again nor
	    	// rechecked.
	    	if (isNewWorkspace) {
	    		addWorkspaceButton(name).setChecked(true);
	    	}
		}
	}

	@Override
	public void onNameEntered(int source, String name) {
		// source is the title id that was passed to InputDialogs.show: new_workspace_name comes
		// from newClick and Rename from renameClick.
		if (source == StringIds.new_workspace_name) {
			createWorkspace(name);
		} else if (source == StringIds.Rename) {
			renameWorkspace(name);
		}	
	}

	@Override
	public void onConfirmed(int source, boolean success) {
		// Nothing runs when the dialog was declined; source matches the title id given to
		// ConfirmDialog.show.
		if (success) {
			if (source == StringIds.delete) {
				deleteWorkspace();
			} else if (source == StringIds.import_overwrite) {
				importWorkspace(pendingImportName, false);
			} else if (source == StringIds.export_overwrite) {
				exportWorkspace();
			}
		}
			
	}
	
	private void createWorkspace(String name) {
	    
	    // A name matching any button's text is rejected before anything is written.
	    int childCount = workspaceGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            RadioButton button = (RadioButton)workspaceGroup.getChildAt(i);
            if (button.getText().equals(name)) {
                AlertDialogs.show(this, StringIds.error, StringIds.item_name_exists);
                return;
            }
        }
        
        WorkspaceIO workspace = WorkspaceIO.openWorkspace(name);
        // A null result from openWorkspace is reported as an invalid name.
        if (workspace == null) {
        	AlertDialogs.show(this, StringIds.error, StringIds.invalid_name);
        } else {
            currentWorkspace = workspace;
            selectedName = name;
            // setChecked fires onCheckedChanged, which replaces currentWorkspace with a new
            // WorkspaceIO for the same name.
            addWorkspaceButton(name).setChecked(true);
        }
	}
	
	private void renameWorkspace(String name) {
		int childCount;
		
        // Renaming to the current name skips the duplicate check, because the selected workspace's
        // own button would match.
        if (!name.equals(selectedName)) {
            childCount = workspaceGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                RadioButton button = (RadioButton)workspaceGroup.getChildAt(i);
                if (button.getText().equals(name)) {
                    AlertDialogs.show(this, StringIds.error, StringIds.item_name_exists);
                    return;
                }
            }
        }
        
        // The workspace is renamed in storage first; the button text and selectedName change only
        // if that succeeds.
        boolean success = currentWorkspace.renameWorkspace(name);
        if (!success) {
            AlertDialogs.show(this, StringIds.error, StringIds.invalid_name);
            return;
        }
        // The button is found by the old name, so this must run before selectedName is updated.
        childCount = workspaceGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            RadioButton button = (RadioButton)workspaceGroup.getChildAt(i);
            if (button.getText().equals(selectedName)) {
                button.setText(name);
                break;
            }
        }
        selectedName = name;
	}
	
	private void deleteWorkspace() {
		
	    currentWorkspace.deleteWorkspace();
	    
	    int childCount = workspaceGroup.getChildCount();
		for (int i = 0; i < childCount; i++) {
			RadioButton button = (RadioButton)workspaceGroup.getChildAt(i);
			if (button.getText().equals(selectedName)) {
				workspaceGroup.removeViewAt(i);
				break;
			}
		}
		((RadioButton)workspaceGroup.getChildAt(0)).setChecked(true);
		selectedName = defaultWorkspaceName;
		currentWorkspace = new WorkspaceIO(selectedName);
	}
	
	public final void newClick(View view) {
		// Opens an empty name field; the entered name returns through onNameEntered.
		InputDialogs.show(this, StringIds.new_workspace_name, StringIds.create, "");
	}
	
	public final void viewClick(View view) {
		Intent intent = new Intent(this, WorkspaceActivity.class);
		startActivity(intent);
	}
	
	public final void deleteClick(View view) {
	    
		// The default workspace cannot be deleted or renamed, even if this handler is called while
		// the button is disabled.
		if (!selectedName.equals(defaultWorkspaceName)) {
			ConfirmDialog.show(this, StringIds.delete, StringIds.delete_msg);
		}
	}
	
	public final void renameClick(View view) {
		if (!selectedName.equals(defaultWorkspaceName)) {
		    InputDialogs.show(this, StringIds.Rename, StringIds.Rename, selectedName);
		}
	}
	
	public final void importClick(View view) {
		openContextMenu(importButton);
	}
	
	public final void exportClick(View view) {

		if (!selectedName.equals(defaultWorkspaceName)) {
			boolean exists = false;
			// A null or empty file list counts as no existing file, so the export runs at once. An
			// exact name match asks for confirmation first, and the export then runs from
			// onConfirmed.
			String[] fileNames = WorkspaceIO.listMcwFiles();
			if (fileNames != null) {
				if (fileNames.length > 0) {
					for (String name : fileNames) {
						if (name.equals(selectedName)) {
							exists = true;
							break;
						}
					}
				}
			}
			
			if (exists) {
				ConfirmDialog.show(this, StringIds.export_overwrite, StringIds.item_overwrite_msg);
			} else {
				exportWorkspace();
			}
		}
	}
	
	private void exportWorkspace() {
		
		// A null path means storage could not be written; on success the path is added to the
		// message.
		String path = currentWorkspace.exportToMcw();
		if (path == null) {
			AlertDialogs.show(this, StringIds.error, StringIds.no_exteral_storage_acces);
		} else {
			String msg = this.getResources().getString(StringIds.export_success_msg) + " " + path;
			AlertDialogs.show(this, StringIds.export_success, msg);
		}
	}

	/**
	 * Loads the saved selection only once per process, or again after currentWorkspace is reset.
	 * If the saved workspace cannot be read, it falls back to "default", whose folder is created
	 * when it is missing.
	 */
	private static void initCurrentWorkspace(Context con) {
		if (currentWorkspace == null) {
			localizedDefaultName = con.getString(StringIds.default_);
			selectedName = SettingsActivity.getWorkspace(con);
			// Settings may hold the localized label, which is mapped to "default" like in
			// onCheckedChanged.
			if (selectedName.equals(localizedDefaultName)) {
				selectedName = defaultWorkspaceName;
			}
			currentWorkspace = new WorkspaceIO(selectedName);
			if (currentWorkspace.hasReadError()) {
				selectedName = defaultWorkspaceName;
				WorkspaceIO.initDefault(con);
				currentWorkspace = new WorkspaceIO(selectedName);
			}
		}
	}
	
	/**
	 * Lets other code get the selected workspace even if this activity has not been opened,
	 * loading it from settings when the cache is empty.
	 */
	public static WorkspaceIO getCurrentWorkspace(Context context) {
		initCurrentWorkspace(context);
		return currentWorkspace;
	}

	
}
