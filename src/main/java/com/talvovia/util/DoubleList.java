/*
 * Appends doubles to an array that starts at 16 slots and doubles when full; get checks against
 * the size, not the capacity, and clear keeps the array.
 */
package com.talvovia.util;

import java.util.Arrays;

/**
 * A growable list of doubles.
 */
public class DoubleList {
	private double[] items = new double[16];
	private int size;

	public void add(double value) {
		if (size == items.length)
			items = Arrays.copyOf(items, size * 2);
		items[size++] = value;
	}

	public double get(int index) {
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException("index " + index + ", size " + size);
		return items[index];
	}

	public int size() {
		return size;
	}

	public void clear() {
		size = 0;
	}
}
