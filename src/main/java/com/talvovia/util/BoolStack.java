/*
 * Keeps booleans last-in-first-out in an array that doubles when full; pop and clear only move the
 * size and never shrink the array.
 */
package com.talvovia.util;

import java.util.Arrays;

/**
 * A growable stack of booleans.
 */
public class BoolStack {
	private boolean[] items = new boolean[16];
	private int size;

	public void push(boolean value) {
		if (size == items.length)
			items = Arrays.copyOf(items, size * 2);
		items[size++] = value;
	}

	public boolean pop() {
		return items[--size];
	}

	public void clear() {
		size = 0;
	}
}
