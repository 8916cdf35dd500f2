package com.melvatro.html.doc.render.to;

import com.melvatro.html.doc.RgbColor;

/**
 * A two-point gradient: its start and end points and the colours at each, held by reference.
 */
public class RenderSegment {

    public PointF startPoint, endPoint;
    public RgbColor startColor, endColor;

    public RenderSegment(PointF startPoint, PointF endPoint, RgbColor startColor, RgbColor endColor) {
        super();
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.startColor = startColor;
        this.endColor = endColor;
    }
}
