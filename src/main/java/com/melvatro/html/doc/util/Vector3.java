/*
 * Mutable three-float vector; toString prints x, y and z separated by commas.
 */
package com.melvatro.html.doc.util;

public class Vector3 {
	public float x;
	public float y;
	public float z;

	public Vector3 (float x, float y, float z) {
		this.x = x; this.y = y; this.z = z;
	}

    public @Override String toString () {
        return "" + x + ", " + y + ", " + z;
    }

}
