package com.melvatro.html.doc.render.to;

import com.melvatro.html.doc.RgbaColor;

/**
 * A two-point gradient: its start and end points and the colours at each, held by reference.
 */
public class RenderSegment {

    public PointF startPoint, endPoint;
    public RgbaColor startColor, endColor;

    public RenderSegment(PointF startPoint, PointF endPoint, RgbaColor startColor, RgbaColor endColor) {
        super();
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.startColor = startColor;
        this.endColor = endColor;
    }
}
