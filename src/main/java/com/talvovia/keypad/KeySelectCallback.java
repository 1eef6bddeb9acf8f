/*
 * Lets a keypad report the tapped key back to its host activity.
 */
package com.talvovia.keypad;

public interface KeySelectCallback {
	public void onKeySelected(KeyCell key);
	
}
