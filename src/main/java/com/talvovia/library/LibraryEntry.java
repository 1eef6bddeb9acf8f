package com.talvovia.library;

/**
 * Class that model a custom key definition
 *
 * @param name the name of the user-defined function/variable
 * @param keyLabel the label on the user-defined key
 * @param args arguments of the function. Null if variable
 * @param body body of the function/variable
 */
class LibraryEntry{
	/**
	 * Fields are public and mutable, and the maps store the entry itself, so changing a field
	 * after putEntry changes the stored entry without updating the engine or the file.
	 */
	public String name;
	public String keyLabel;
	public String args;
	public String body;
}
