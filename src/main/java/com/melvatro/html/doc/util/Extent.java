/*
 * Immutable pair of widths set once by the constructor; nothing checks that min is at most max.
 */
package com.melvatro.html.doc.util;

/**
 * The minimum and the maximum (preferred) width of a box, as table and column layout measure them.
 */
public class Extent {
	private final float min;
	private final float max;

	public Extent(float min, float max) {
		this.min = min;
		this.max = max;
	}

	public float getMin() { return min; }

	public float getMax() { return max; }
}
