/*
 * Holds a 2D point with public, mutable float coordinates and measures distance between points.
 */
package com.melvatro.html.doc.render.to;

/**
 * A point with floating-point coordinates.
 */
public class PointF {
    public float x, y;

    public PointF(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float distanceTo(PointF to) {
        float dX = to.x - this.x;
        float dY = to.y - this.y;
        // Euclidean distance is computed in double and cast back; (0,0) to (3,4) gives 5.
        return (float) Math.sqrt(dX * dX + dY * dY);
    }
}
