/*
 * Pairs a rendered image with the area its content covers. includeRect widens that area shape by
 * shape and starts from the first rectangle when there is none yet.
 */
package com.melvatro.svg.parser;

import java.awt.image.BufferedImage;

/**
 * An SVG document rendered into an image, with the area its content covers.
 */
public class SvgImage {
    public BufferedImage image;
    public Bounds bounds;

    public SvgImage(BufferedImage image, Bounds bounds) {
        this.image = image;
        this.bounds = bounds;
    }

    /**
     * Grows the bounds so that they also cover r.
     */
    public void includeRect(Bounds r) {
        if (bounds == null) {
            // A new Bounds is built from r's values rather than keeping r, so later growth never
            // changes the caller's rectangle.
            bounds = new Bounds(r.minX, r.minY, r.maxX, r.maxY);
        } else {
            bounds.set(Math.min(bounds.minX, r.minX), Math.min(bounds.minY, r.minY),
                    Math.max(bounds.maxX, r.maxX), Math.max(bounds.maxY, r.maxY));
        }
    }
}
