package com.talvovia.util;

import java.util.Arrays;

/**
 * A growable array of floats, such as the x,y pairs of line ends for Canvas.drawLines.
 */
public class PointList {
	private float[] items = new float[32];
	private int size;

	public void add(float value) {
		if (size == items.length)
			items = Arrays.copyOf(items, size * 2);
		items[size++] = value;
	}

	/**
	 * The backing array; only the first size() values are valid.
	 */
	public float[] points() {
		// add replaces this array when it grows, so fetch it again after adding. Canvas.drawLines
		// takes 4 floats per line, so 3 lines use 12.
		return items;
	}

	/**
	 * The number of floats held.
	 */
	public int size() {
		return size;
	}

	public void clear() {
		size = 0;
	}
}
