/*
 * A plain float pair with public fields, changed directly without accessors.
 */
package com.melvatro.html.doc.util;

public class PointF {
	
	public float x;
	public float y;
	
	public PointF(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	public String toString() {
		return "" + x + ", " + y; //$NON-NLS-1$ //$NON-NLS-2$
	}
		
}
