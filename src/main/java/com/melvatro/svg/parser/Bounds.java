/*
 * Mutable float rectangle with public corners. set replaces all four at once and does not reorder
 * them, so minX ends up above maxX if the caller passes them that way.
 */
package com.melvatro.svg.parser;

/**
 * A rectangle given by its float corners, used to collect the area covered by shapes.
 */
public class Bounds {
    public float minX;
    public float minY;
    public float maxX;
    public float maxY;

    /**
     * Leaves every corner at 0.
     */
    public Bounds() {
    }

    public Bounds(float minX, float minY, float maxX, float maxY) {
        set(minX, minY, maxX, maxY);
    }

    public void set(float minX, float minY, float maxX, float maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }
}
