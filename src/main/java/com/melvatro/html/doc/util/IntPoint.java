/*
 * Mutable integer point; spanX and spanY stay 0 unless set directly.
 */
package com.melvatro.html.doc.util;

public class IntPoint {
	public int x;
	public int y;
	public int spanX;
	public int spanY;

    public IntPoint () {
	}

	public IntPoint (int x, int y) { 
		this.x = x; this.y = y;
	}
}
