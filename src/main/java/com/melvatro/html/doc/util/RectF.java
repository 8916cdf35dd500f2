/*
 * Four public mutable floats, one per side, which the only constructor fills in left, top, right,
 * bottom order.
 */
package com.melvatro.html.doc.util;

/**
 * Float insets of a paragraph or cell: margins, paddings or a frame, one value per side.
 */
public class RectF {
	public float left;
	public float top;
	public float right;
	public float bottom;

	public RectF(float left, float top, float right, float bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}
