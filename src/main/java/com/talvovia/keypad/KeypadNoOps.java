package com.talvovia.keypad;

/** Empty static methods. */
public class KeypadNoOps {
	public static void noOpFirst() {}

	public static void noOpSecond() {}
}
