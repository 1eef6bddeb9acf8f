package com.talvovia.util;

import java.util.Arrays;

/**
 * A growable list of ints, also used as a stack (add and pop).
 */
public class IntList {
	private int[] items;
	private int size;

	public IntList() {
		items = new int[16];
	}

	public IntList(int[] values) {
		// At least 16 slots, so doubling never starts from an empty array. The copy keeps the
		// caller's array apart from the list.
		items = Arrays.copyOf(values, Math.max(values.length, 16));
		size = values.length;
	}

	public void add(int value) {
		insert(size, value);
	}

	public void insert(int index, int value) {
		if (size == items.length)
			items = Arrays.copyOf(items, size * 2);
		// Moves the tail one slot right; index must lie in 0..size. For example, insert(1, 9) on
		// [4, 5] gives [4, 9, 5].
		System.arraycopy(items, index, items, index + 1, size - index);
		items[index] = value;
		size++;
	}

	public int removeAt(int index) {
		// get checks the index before anything is shifted, so a bad index leaves the list
		// unchanged.
		int value = get(index);
		System.arraycopy(items, index + 1, items, index, size - index - 1);
		size--;
		return value;
	}

	/**
	 * Removes and returns the last value.
	 */
	public int pop() {
		// On an empty list this calls get(-1), which throws IndexOutOfBoundsException.
		return removeAt(size - 1);
	}

	public int get(int index) {
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException("index " + index + ", size " + size);
		return items[index];
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public void clear() {
		size = 0;
	}

	/**
	 * Sorts the values in ascending order.
	 */
	public void sort() {
		// Only the first size values are sorted; the spare slots after them are left as they are.
		Arrays.sort(items, 0, size);
	}

	public int[] toArray() {
		// A copy, so changes to the returned array do not reach the list.
		return Arrays.copyOf(items, size);
	}
}
