package com.melvatro.html.doc.render.to;

import com.melvatro.html.doc.RgbColor;

/**
 * Holds a segment's endpoints plus its area and line colors, by reference.
 */
public class RenderSegment {

    public PointF start, end;
    public RgbColor area, color;

    public RenderSegment(PointF start, PointF end, RgbColor area, RgbColor color) {
        super();
        this.start = start;
        this.end = end;
        this.area = area;
        this.color = color;
    }
}
