/*
 * Lays out a block that keeps a LEGEND child apart from its normal children and paints it across
 * the top border. render lays the legend out first, at the content origin with a narrowed
 * available width, then grows the block's height extents from the legend's height before the
 * normal block layout runs. paint reuses the offset and extents set by render, so render has to
 * run first. drawBorder then splits the top border into two segments that leave a gap as wide as
 * the legend.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Cursor;
import com.melvatro.html.parser.ParserHandler;

import java.io.IOException;

/**
 * Block whose top border leaves a gap for an inner element painted on it.
 */
public final class BorderBox extends BlockRenderer2 {

    /**
     * Space on each side of the inner element inside the gap; it is counted twice in the width the
     * inner element needs.
     */
    public static final int PADDING = 5;

    /**
     * The legend renderer, kept out of the normal child list; null when none was added, and a
     * later legend replaces an earlier one.
     */
    private BaseRenderer inner;
    /**
     * Both extents only grow, because their setters keep the larger value.
     */
    public int topExtent;
    public int bottomExtent;

    public BorderBox(Element src) {
        super(src);
    }

    // the inner element is kept apart and painted on the border
    @Override
    public ElementRender addChild(ElementRender k) {
        // Children that are null, have no element or have display none are dropped, and null is
        // returned.
        if (null != k && null != k.element && k.element.getDisplay() != CssKeyword.NONE) {
            if (k.element.getTag() == ParserHandler.LEGEND) {
                k.onChildAdded(this);
                inner = (BaseRenderer) k;
                return k;
            }
            return super.addChild(k);
        }
        return null;
    }

    @Override
    public RenderResult render(ElementRender.AlignMode alignMode, RenderCanvas g) throws IOException {
        float width = g.getAvailableWidth();

        float cW = 0f;

        if (inner != null) {
            // Stored for paint, which pushes the same offset again to place the inner element.
            offset = new Cursor(
                    getContentLeft(layoutWidth),
                    getContentTop((float) layoutWidth));

            // The inner element renders with the available width reduced by 10 minus the border
            // space; restoreAvailableWidth undoes this afterwards.
            int fs = getBorderSpace(width);
            fs = 10 - fs;
            g.setAvailableWidth(g.getAvailableWidth() - fs);
            g.pushOffset(offset);

            RenderResult result = inner.render(alignMode, g);
            g.popOffset();

            g.restoreAvailableWidth();

            // An incomplete inner render ends this render early unless the canvas ignores
            // incomplete results.
            if (result != RenderResult.COMPLETE && !g.ignoreIncomplete) {
                return result;
            }

            int hi = inner.getOuterHeight();
            cW = inner.getWidth() + 2 * PADDING;

            // center the inner element vertically on the top border
            setBottomExtent(hi / 2 - getTopBorderWidth(width) / 2, width);
            // The extra 1 rounds the top half of the border up: an inner height of 20 with a
            // 3-pixel top border gives a bottom extent of 9 and a top extent of 8.
            setTopExtent(hi / 2 - (getTopBorderWidth(width) + 1) / 2, width);
        }

        RenderResult result = super.render(alignMode, g);
        // The block is at least as wide as the inner element plus PADDING on both sides.
        minWidth = Math.max(minWidth, cW);
        return result;
    }

    @Override
    public RenderResult paint(RenderOutput c) throws IOException {

        // The minimum width from render serves as the reference width for the heights and border
        // widths below.
        float width = this.minWidth;

        RenderResult result = super.paint(c);
        // If the block itself did not paint completely, the inner element is not painted at all.
        if (result != RenderResult.COMPLETE) {
            return result;
        }

        if (inner != null) {

            int h = inner.getOuterHeight();

            // Opacity is pushed only around the inner paint and popped before the offsets.
            float opacity = element.getStyle().getFloat("opacity", 1f);
            if (opacity < 1f) {
                c.pushOpacity(opacity);
            }

            // The first offset is the content origin from render; the second moves right by
            // leftEdge plus PADDING and up so the inner element's middle sits on the middle of the
            // top border. Both are popped after painting.
            c.pushOffset(offset);
            c.pushOffset(new Cursor(
                    leftEdge + PADDING,
                    bounds.height - getTopOffset(c) - getMaxHeight(width)
                            - getTopBorderWidth(width) / 2 - h / 2));
            result = inner.paint(c);

            if (opacity < 1f) {
                c.popOpacity();
            }

            c.popOffset();
            c.popOffset();

        }
        return result;
    }

    @Override
    public int getPreferredWidth(float width) throws ForcedTerminationException {
        // The wider of the block's own preferred width and the inner element's intrinsic width
        // plus both paddings, rounded.
        return Math.round(Math.max(
                super.getPreferredWidth(width),
                inner == null ? 0 : inner.getIntrinsicWidth(width) + 2 * PADDING));
    }

    /**
     * Draws the top border in two parts, leaving a gap for the inner element.
     */
    @Override
    protected void drawBorder(
            int[] edges,
            int[] edges2,
            RenderOutput c,
            RgbColor bc,
            float width) {

        if (inner == null) {
            // Without an inner element, the whole border is drawn normally.
            super.drawBorder(edges, edges2, c, bc, width);
            return;
        }

        int bStyle = parseBorderStyle(element.getStyle().getProperty("border-top-style", null));

        if (bc != null) {
            c.setColor(bc);
        }

        int cw = (int) inner.getWidth();
        // The gap runs from ni to no, 2 pixels wider than the inner element on each side: with
        // edges[1] = 10, left offset 0 and width 50, ni = 13 and no = 67.
        int ni = edges[1] + PADDING;
        ni -= 2;
        ni += getLeftOffset(width);
        int no = ni + cw + 4;

        int[] x = new int[4];
        int[] y = new int[4];

        // Points 0 and 1 lie on the outer line of the top border, points 2 and 3 on the inner
        // line.
        y[0] = edges2[0];
        y[1] = edges2[0];
        y[2] = edges2[1];
        y[3] = edges2[1];

        x[0] = edges[0];
        x[1] = ni;
        x[2] = ni;
        x[3] = edges[1];

        // part before the gap
        if (edges2[0] + 1 == edges2[1]) {
            // A one-pixel border is drawn as a single line along the outer edge.
            c.drawLine(x[0], y[0], x[2], y[0]);
        } else if (bStyle == 0) {
            // When parseBorderStyle returns 0, the segment is outlined as a four-point polyline;
            // otherwise only its outer and inner edges are drawn.
            c.drawPolyline(x, y, 4);
        } else {
            c.drawLine(x[0], y[0], x[1], y[1]);
            c.drawLine(x[2], y[2], x[3], y[3]);
        }

        // part after the gap
        x[0] = no;
        // The second segment runs from the gap's end to the outer right edge, edges[3], and the
        // inner right edge, edges[2].
        x[1] = edges[3];
        x[2] = edges[2];
        x[3] = no;

        if (edges2[0] + 1 == edges2[1]) {
            c.drawLine(x[0], y[0], x[2], y[0]);
        } else if (bStyle == 0) {
            c.drawPolyline(x, y, 4);
        } else {
            c.drawLine(x[0], y[0], x[1], y[1]);
            c.drawLine(x[2], y[2], x[3], y[3]);
        }
    }

    public void setTopExtent(int topExtent, float fSize) {
        // fSize is not used; only the larger extent is kept.
        this.topExtent = Math.max(this.topExtent, topExtent);
    }

    @Override
    public int getMaxHeight(float width) {
        // Room above the border for the inner element's top half.
        return super.getMaxHeight(width) + topExtent;
    }

    public void setBottomExtent(int bottomExtent, float fSize) {
        this.bottomExtent = Math.max(this.bottomExtent, bottomExtent);
    }

    @Override
    public int getMinHeight(float width) {
        // Room for the inner element's lower half.
        return super.getMinHeight(width) + bottomExtent;
    }
}
