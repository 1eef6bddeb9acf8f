package com.talvovia.library;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.talvovia.builder.ReservedNames;
import com.talvovia.calculator.IdRes;
import com.talvovia.calculator.LayoutRes;
import com.talvovia.calculator.StringIds;
import com.talvovia.dialog.AlertDialogs;
import com.talvovia.dialog.ConfirmDialog;
import com.talvovia.dialog.ConfirmListener;
import com.talvovia.keypad.KeyboardManageActivity;
import com.talvovia.util.AppContextHolder;

/**
 * Edits one library entry: an expression, or a function with its arguments. Started with the
 * extras "type" (0 expression, 1 function, 2 a library key whose kind is looked up by its name)
 * and "name", which is absent for a new entry. The body is kept in the coded form that
 * LinearConverter reads.
 */
public class LibraryActivity extends SherlockFragmentActivity implements ConfirmListener {

	private int type;
	/** The stored entry being edited, or null for a new one. */
	private LibraryEntry entry;

	private EditText nameText;
	private EditText labelText;
	private EditText argsText;
	private EditText bodyText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.library_edit);

		type = getIntent().getIntExtra("type", 0);
		final String name = getIntent().getStringExtra("name");
		// A library key carries only the name, so its kind is looked up by the name; after this,
		// type 2 never remains.
		if (type == 2)
			type = LibraryIO.isFunction(name) ? 1 : 0;
		if (name != null)
			entry = (LibraryEntry)(type == 0 ? LibraryIO.getExpressions() : LibraryIO.getFunctions()).get(name);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(type == 0 ? StringIds.Expressions : StringIds.Functions);
		actionBar.setDisplayHomeAsUpEnabled(true);

		nameText = (EditText)findViewById(IdRes.library_name);
		labelText = (EditText)findViewById(IdRes.library_label);
		argsText = (EditText)findViewById(IdRes.library_args);
		bodyText = (EditText)findViewById(IdRes.library_body);
		if (type == 0)
			findViewById(IdRes.library_args_row).setVisibility(View.GONE);
		if (entry == null) {
			findViewById(IdRes.library_delete).setVisibility(View.GONE);
		} else if (savedInstanceState == null) {
			nameText.setText(entry.name);
			labelText.setText(entry.keyLabel);
			argsText.setText(entry.args);
			bodyText.setText(entry.body);
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/** Save button: stores the entry; a new name renames it, and keys follow the name and label. */
	public void saveClick(View view) {
		final String name = nameText.getText().toString().trim();
		String label = labelText.getText().toString().trim();
		// An empty label falls back to the name, so every key has a label.
		if (label.length() == 0)
			label = name;

		if (!AppContextHolder.isValidName(name) || ReservedNames.isReserved(name)) {
			AlertDialogs.show(this, StringIds.error, StringIds.invalid_name);
			return;
		}
		// Keeping the same name is no clash. A new entry or a changed name must be free in both
		// lists, since expressions and functions share one set of names.
		final boolean renamed = entry != null && !entry.name.equals(name);
		if ((entry == null || renamed)
				&& (LibraryIO.getExpressions().containsKey(name) || LibraryIO.getFunctions().containsKey(name))) {
			AlertDialogs.show(this, StringIds.error, StringIds.item_name_exists);
			return;
		}

		final LibraryEntry edited = new LibraryEntry();
		edited.name = name;
		edited.keyLabel = label;
		// Expressions take no arguments, so null is stored for them.
		edited.args = type == 0 ? null : argsText.getText().toString().trim();
		edited.body = bodyText.getText().toString();
		// The edited entry is written before the old one is removed, so a failed save leaves the
		// old entry in place.
		if (entry == null ? !LibraryIO.addEntry(edited) : !LibraryIO.putEntry(edited)) {
			AlertDialogs.show(this, StringIds.error, StringIds.save_file_error);
			return;
		}
		if (renamed)
			LibraryIO.removeEntry(entry);
		// Keys point at the old name and label, so they are updated only when an existing entry
		// changed either.
		if (entry != null && (renamed || !label.equals(entry.keyLabel)))
			KeyboardManageActivity.renameKeyLabels(this, entry.name, name, label);
		finish();
	}

	/** Delete button: asks first, see onConfirmed. */
	public void deleteClick(View view) {
		ConfirmDialog.show(this, StringIds.delete, StringIds.delete_msg);
	}

	@Override
	public void onConfirmed(int id, boolean ok) {
		if (id == StringIds.delete && ok) {
			// entry is never null here, since the delete button is hidden for a new entry.
			LibraryIO.removeEntry(entry);
			finish();
		}
	}
}
