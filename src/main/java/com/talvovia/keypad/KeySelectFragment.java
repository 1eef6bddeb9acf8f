/*
 * Builds the key picker's view from its arguments. It reads a type, an optional int array of key
 * ids, an optional array of library key names and an invalid-keys flag. Type 3 builds a color
 * keymap, type 2 a library keymap (all keys if no names were passed), and any other type a keymap
 * from the given ids or the default. The keymap is shown in a KeypadView that reports taps to the
 * host activity, which must implement KeySelectCallback.
 */
package com.talvovia.keypad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.talvovia.calculator.IdRes;
import com.talvovia.calculator.LayoutRes;
import com.talvovia.util.IntList;

import java.util.ArrayList;

/**Fragment that has the key picker. */
public class KeySelectFragment extends SherlockFragment {
	/** Creates the view. */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//Read the picker type and key lists from the arguments.
		//Type 1 is standard keys, 2 is library keys, 3 is colors.
		Bundle args = getArguments();
		int keymapType;
		int[] keys = null;
		String[] libKeys = null;
		boolean showInvalidKeys = false;
		// With no arguments, or no "type" entry, the picker falls back to standard keys.
		if(args != null) {
			if(args.containsKey("type")) keymapType = args.getInt("type");
			else keymapType = 1;
			if(args.containsKey("keys")) keys = args.getIntArray("keys");
			if(args.containsKey("lib_keys")) libKeys = args.getStringArray("lib_keys");
			if(args.containsKey("invalid_keys")) showInvalidKeys = args.getBoolean("invalid_keys");
		} else keymapType = 1;
		
		int orientation = getResources().getConfiguration().orientation;
		KeyMap keymap;
		if(keymapType == 3) {
			keymap = KeyMap.forColors(getResources(), orientation);
			// The color picker always shows invalid keys, overriding the argument.
			showInvalidKeys = true;
		} else if(keymapType == 2) {
			if(libKeys != null) {
				ArrayList<String> libraryKeys = new ArrayList<String>();
				for(String libKey : libKeys) libraryKeys.add(libKey);
				
				keymap = KeyMap.forLibraryKeys(libraryKeys, orientation);
			} else {
				keymap = KeyMap.forAllKeys(orientation);
			}
		} else {
			// Type 1 and any unknown type land here.
			if(keys != null) keymap = KeyMap.forKeyIds(new IntList(keys), orientation);
			else keymap = KeyMap.forDefault(orientation);
		}
		
		View root = inflater.inflate(LayoutRes.select_key, null);
		
		KeypadView keypadView = (KeypadView)root.findViewById(IdRes.all_keypad_view);
		keypadView.setAllKeys(true);
		keypadView.setShowAllKeysInvalidKeys(showInvalidKeys);
		keypadView.setKeypad(keymap);
		// The cast throws ClassCastException if the host activity does not implement
		// KeySelectCallback.
		keypadView.setKeypadCallback((KeySelectCallback)getActivity());
		
		return root;
	}
}
