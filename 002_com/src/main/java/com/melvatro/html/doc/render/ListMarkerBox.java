/*
 * List item box that holds its marker child apart from its normal children and places the marker
 * in a padded gutter. getChildBox captures the LIST_MARKER child. render lays the marker out in a
 * narrowed width and reserves space from its height. renderBlock paints the marker after the
 * content, placed relative to the content's used height. The top border splits into two segments
 * around the marker. Both reserves only grow, through Math.max, and feed getLeftInset and
 * getMarginLeft.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.BoxBorder;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.parser.ElementType;

import java.io.IOException;

public final class ListMarkerBox extends LayoutBox2 {

    /**
     * Applied on each side of the marker, so 10 pixels in total.
     */
    public static final int PADDING = 5;
    private LayoutBox marker;

    public ListMarkerBox(Element element) {
        super(element);
    }

    @Override
    public Box getChildBox(Box inner) throws IOException {
        // Null children, anonymous children and children with display NONE are dropped by
        // returning null.
        if (inner == null || inner.element == null
                || inner.element.getCss() == CssDisplay.NONE) {
            return null;
        }
        if (inner.element.getTag() == ElementType.LIST_MARKER) {
            // A later LIST_MARKER child replaces the one stored earlier.
            inner.setParent(this);
            return marker = (LayoutBox) inner;
        } else {
            return super.getChildBox(inner);
        }
    }

    @Override
    public LineBreakResult render(LayoutPhase phase) throws IOException {
        LayoutState canvas = getCanvas();

        float actualWidth = canvas.currentWidth();
        float required = 0;
        if (marker != null) {
            // Also kept for renderBlock, which uses it as the marker's first origin.
            offset = new FloatPoint(getLeftExtent(), getExtraWidth());
            // For example, a horizontal extent of 20 narrows the canvas by 30.
            int width = getHorizontalExtent() + PADDING * 2;

            canvas.pushWidth(canvas.currentWidth() - width);
            canvas.setOrigin(offset);

            LineBreakResult markerReq = marker.render(phase);

            // restoreState undoes setOrigin and popWidth undoes pushWidth, both before any early
            // return.
            canvas.restoreState();
            canvas.popWidth();

            // A marker that fails to fit stops the render, unless the canvas cannot stretch.
            if (markerReq != LineBreakResult.OK && !canvas.cannotStretch) {
                return markerReq;
            }
            int size = marker.getMaxHeight2();
            required = marker.getMarkerSize() + 2 * PADDING;
            // Integer division. With a marker height of 20 and ascent 9, the right reserve is
            // 10-4=6 and the left is 10-5=5.
            reserveRight(size / 2 - getAscent() / 2, actualWidth);
            reserveLeft(size / 2 - (getAscent() + 1) / 2, actualWidth);
        }
        LineBreakResult rq = super.render(phase);
        // The base offset is at least the marker size plus 10.
        baseOffset = Math.max(baseOffset, required);
        return rq;
    }

    @Override
    public LineBreakResult renderBlock() throws IOException {
        PageRenderer renderer = (PageRenderer) getCanvas();
        // Content paints first and the marker on top. res then takes the marker's result.
        LineBreakResult res = super.renderBlock();

        if (marker != null) {
            int size = marker.getMaxHeight2();
            // Opacity defaults to 1. Below 1, alpha goes to setLeftMargin and flushTable follows
            // the marker.
            float alpha = element.getDocument().getFloat("opacity", 1);
            if (alpha < 1) {
                renderer.setLeftMargin(alpha);
            }
            // The two setOrigin calls are matched by the two restoreState calls at the end.
            renderer.setOrigin(offset);
            boolean clipped = applyClip(renderer);
            // Lifts the marker from the content's used height by the height offset, left inset,
            // half the ascent and half its own height. A null contentArea gives 0.
            renderer.setOrigin(new FloatPoint(shiftX + PADDING,
                    contentArea == null
                            ? 0
                            : contentArea.usedHeight
                            - getHeightOffset(renderer)
                            - getLeftInset()
                            - getAscent() / 2
                            - size / 2));
            res = marker.renderBlock();
            if (clipped) {
                restoreClip(renderer);
            }
            if (alpha < 1) {
                renderer.flushTable();
            }
            renderer.restoreState();
            renderer.restoreState();
        }
        return res;
    }

    @Override
    public int computeWidth(float available) throws IOException {
        // The width is never narrower than the marker's preferred width plus 10.
        return Math.round(Math.max(super.computeWidth(available),
                marker == null
                        ? 0
                        : marker.getPreferredWidth(available) + PADDING * 2)
                        );
    }

    @Override
    protected void paintTopBorder(
            int[] xs,
            int[] ys,
            PageRenderer renderer,
            BoxBorder border,
            String aStyle) throws IOException {

        if (marker == null) {
            super.paintTopBorder(xs, ys, renderer, border, aStyle);
            return;
        }
        int code = getBorderStyleCode(aStyle);
        if (border != null) {
            renderer.renderElement(border);
        }
        // The marker's width becomes a gap in the top border, 4 pixels wider than the marker.
        int gap = (int) marker.getMarkerSize();

        // With xs[1]=100, padding-left 3 and a gap of 8: x0mid is 106 and x1mid is 118.
        int x0mid = xs[1] + PADDING - 2 + getPaddingLeft();
        int x1mid = x0mid + gap + 4;

        int x0[] = new int[4];
        x0[0] = xs[0];
        x0[1] = x0mid;
        x0[2] = x0mid;
        x0[3] = xs[1];

        int y0[] = new int[4];
        y0[0] = ys[0];
        y0[1] = ys[0];
        y0[2] = ys[1];
        y0[3] = ys[1];

        int x1[] = new int[4];
        x1[0] = x1mid;
        x1[1] = xs[3];
        x1[2] = xs[2];
        x1[3] = x1mid;

        // Both segments share one set of y coordinates.
        int y1[] = y0;

        // A one-pixel-tall border is drawn as a flat line. Otherwise style code 0 draws a polyline
        // and other styles draw two rectangles per segment.
        if (ys[0] + 1 == ys[1]) {
            renderer.drawRectD(x0[0], y0[0], x0[2], y0[0]);
        } else {
            if (code == 0) {
                renderer.drawPolyline(x0, y0, 4);
            } else {
                renderer.drawRectD(x0[0], y0[0], x0[1], y0[1]);
                renderer.drawRectD(x0[2], y0[2], x0[3], y0[3]);
            }
        }
        if (ys[0] + 1 == ys[1]) {
            renderer.drawRectD(x1[0], y1[0], x1[2],
                    y1[0]);
        } else if (code == 0) {
            renderer.drawPolyline(x1, y1, 4);
        } else {
            renderer.drawRectD(x1[0], y1[0], x1[1],
                    y1[1]);
            renderer.drawRectD(x1[2], y1[2], x1[3],
                    y1[3]);
        }
    }

    /**
     * Grown by render and added to getLeftInset.
     */
    public int leftReserve;

    public void reserveLeft(int i, float width) {
        leftReserve = Math.max(leftReserve, i);
    }

    @Override
    public int getLeftInset() throws IOException {
        return super.getLeftInset() + leftReserve;
    }

    /**
     * Grown by render and added to getMarginLeft.
     */
    public int rightReserve;

    public void reserveRight(int i, float width) {
        rightReserve = Math.max(rightReserve, i);
    }

    @Override
    public int getMarginLeft() throws IOException {
        return super.getMarginLeft() + rightReserve;
    }

}
