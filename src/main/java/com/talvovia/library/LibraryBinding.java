/*
 * Pairs a name with an integer value and the LibraryActivity that owns it.
 */
package com.talvovia.library;

class LibraryBinding {
	final LibraryActivity owner;
	String name;
	int value;
	
	LibraryBinding(LibraryActivity _owner, String _name, int _value){
		owner = _owner;
		name = _name;
		value = _value;
	}
}
