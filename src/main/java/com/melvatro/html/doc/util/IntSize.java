/*
 * Mutable integer width and height; the float constructor adds 0.5 and truncates, so 2.5 becomes
 * 3.
 */
package com.melvatro.html.doc.util;

public class IntSize {
	private int width;
	private int height;

	public IntSize (int w, int h) {
		width = w;
		height = h;
	}

	public IntSize (float w, float h) {
		width = (int) (w + 0.5f);
		height = (int) (h + 0.5f);
	}

	public void setWidth (int w) { width = w; }
	public void setHeight (int h) { height = h; }

	public int getWidth() { return width; }
	public int getHeight() { return height; }
	
}
