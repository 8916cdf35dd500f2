/*
 * Mutable public pair, left offset and width in whole units, written directly by callers.
 */
package com.melvatro.html.doc.util;

/**
 * Where a box goes beside the floats of its line: its left offset and the width left for it.
 */
public class FitResult {
	public int left;
	public int width;

	public FitResult(int left, int width) {
		this.left = left;
		this.width = width;
	}
}
