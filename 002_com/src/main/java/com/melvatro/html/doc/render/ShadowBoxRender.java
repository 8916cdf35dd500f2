/*
 * Same sub-object handling as the border box variant, built on BoxRenderer. unwrap adopts a
 * BORDER_BOX-kind renderer as subObject, and it must run before layout for the sub-object to take
 * part. layout sizes the sub-object first and widens this box's top and bottom padding around it.
 * Painting puts the sub-object over this box's background, shifted by the border and indent.
 * paintBorders breaks the edge where the sub-object is drawn.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.BaseRenderer2;
import com.melvatro.html.doc.render.to.Pagination;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Point;
import com.melvatro.html.parser.ElementKind;

import java.io.IOException;

public final class ShadowBoxRender extends BoxRenderer {
    /**
     * Spacing around the sub-object: its height gains twice this value, and it is moved right by
     * this value when painted.
     */
    public static final int indent = 5;
    /**
     * Assigned only in unwrap; when null, this renderer behaves like its superclass.
     */
    private LayoutBox subObject;
    /**
     * Padding added on top of the inherited top and bottom padding; only the extend methods change
     * it.
     */
    public int extraStart, extraEnd;

    public ShadowBoxRender(Element node) {
        super(node);
    }

    @Override
    public ElementRenderer unwrap(ElementRenderer parent) {
        // Nothing is adopted without a parent renderer and node, or when the node is displayed as
        // OBJECT.
        if (parent == null || parent.node == null || parent.node.getDisplay() == CssKeyword.OBJECT) {
            return null;
        } else {
            if (parent.node.getKind() == ElementKind.BORDER_BOX) {
                // The renderer is reparented to this box and returned as is, skipping the
                // superclass unwrap.
                parent.setContainer(this);
                this.subObject = (LayoutBox) parent;
                return parent;
            } else {
                return super.unwrap(parent);
            }
        }
    }

    @Override
    public RenderResult layout(WidthPass widthPass) throws IOException {
        Pagination ctx = getRenderContext();
        float avail = ctx.getAvailable();
        float subObjectContentHeightValue = 0;
        if (subObject != null) {
            // Computed before being pushed here and reused as an offset when painting in
            // getEmptyResult.
            borderSize = new Point(getBorderWidth(availableWidth), getBorderHeight((float) availableWidth));

            // Narrows the available width for the sub-object; it is restored once the sub-object is
            // laid out.
            int off = 2 * indent - getHorizontalSpace(avail);
            ctx.setAvailable(ctx.getAvailable() - off);
            ctx.pushOffset(borderSize);
            RenderResult z = subObject.layout(widthPass);
            ctx.setAvailable(avail);
            // The offset is popped after the width is put back, and before flush, so later layout
            // sees the outer values.
            ctx.pop(); // inner
            ctx.flush();

            // An unfinished sub-object layout is returned as it is, and this box's own layout is
            // not run, unless the context is finished.
            if (z != RenderResult.COMPLETE && !ctx.finished) {
                return z;
            }
            int top = subObject.getContentHeight();
            subObjectContentHeightValue = subObject.getContentHeightValue() + 2 * indent;

            // With sub-object height 24 and margin-top 6, both the end and the start get 12 - 3 =
            // 9. Between them the two calls subtract the full margin.
            extendEnd(top / 2 - getMarginTop(avail) / 2, avail);
            extendStart(top / 2 - (getMarginTop(avail) + 1) / 2, avail);
        }
        RenderResult z = super.layout(widthPass);
        contentWidth = Math.max(contentWidth, subObjectContentHeightValue);

        return z;
    }

    @Override
    public RenderResult getEmptyResult() throws IOException {
        BaseRenderer2 ctx = (BaseRenderer2) getRenderContext();
        float contentWidth = this.contentWidth; // cache the properly computed value
        // paint our background before sub object
        RenderResult z = super.getEmptyResult();
        if (z != RenderResult.COMPLETE) {
            return z;
        }
        if (subObject != null) {
            int top = subObject.getContentHeight();
            // fugly, do push/pop in reverse order
            float opacity = node.getStyle().getFloat("opacity", 1);
            if (opacity < 1) {
                ctx.setOpacity(opacity);
            }
            ctx.pushOffset(borderSize);
            ctx.pushOffset(new Point(offsetX + ShadowBoxRender.indent,
                    margins.height - getVerticalInset(ctx) - getPaddingTop(contentWidth) - getMarginTop(contentWidth)/2 - top/2));
            z = subObject.getEmptyResult();
            if (opacity < 1) {
                ctx.restoreOpacity();
            }
            // Two pops undo the indent offset and the border offset, after the opacity has been
            // restored.
            ctx.pop();
            ctx.pop(); // inner
        }
        return z;
    }

    @Override
    public int computeHeight(float avail) throws ForcedTerminationException {
        int mh = super.computeHeight(avail);
        // The taller of the base height and the sub-object height plus 2 * indent wins. For
        // example, 40 against 30 + 10 keeps 40.
        float h0 = subObject == null ? 0 : subObject.getPreferredHeight(avail) + 2 * indent;
        return Math.round(Math.max(mh, h0));
    }

    @Override
    protected void paintBorders(int xxyy[], int iixxyy[], BaseRenderer2 ctx, RgbaColor color, String side, float avail) {
        if (subObject == null) {
            super.paintBorders(xxyy, iixxyy, ctx, color, side, avail);
            return;
        }
        int w = indent;
        // Style 0 fills each segment as a polygon; other styles draw the two edges of each segment
        // as lines.
        int si = getBorderStyle(side);
        if (color != null) { // visible
            ctx.setColor(color);
        }
        float subh = subObject.getContentHeightValue();

        // the border line is interrupted between y and y2 where the sub object is drawn
        int y = xxyy[1] + w  - 2 + getPaddingLeft(avail);
        // With xxyy[1] = 4, left padding 0 and a sub-object height of 20, the border pauses from 7
        // to 31.
        int y2 = y + (int) subh + 4;
        int xt[] = new int[4];
        int xi[] = new int[4];
        xi[0] = iixxyy[0];
        xi[1] = iixxyy[0];
        xi[2] = iixxyy[1];
        xi[3] = iixxyy[1];
        xt[0] = xxyy[0];
        xt[1] = y;
        xt[2] = y;
        xt[3] = xxyy[1];

        // A one-pixel edge, where the inner coordinates differ by one, is drawn as a single line.
        if (iixxyy[0] + 1 == iixxyy[1]) {
            // line
            ctx.drawLine(xt[0], xi[0], xt[2], xi[0]);
        } else {
            switch (si) {
                case 0:
                    ctx.drawPolygon(xt, xi, 4);
                    break;
                default:
                    ctx.drawLine(xt[0], xi[0], xt[1], xi[1]);
                    ctx.drawLine(xt[2], xi[2], xt[3], xi[3]);
                    break;
            }
        }
        // The arrays are refilled for the segment after the gap; the inner coordinates in xi are
        // kept.
        xt[0] = y2;
        xt[1] = xxyy[3];
        xt[2] = xxyy[2];
        xt[3] = y2;

        if (iixxyy[0] + 1 == iixxyy[1]) {
            // line
            ctx.drawLine(xt[0], xi[0], xt[2], xi[0]);
        } else {
            switch (si) {
                case 0:
                    ctx.drawPolygon(xt, xi, 4);
                    break;
                default:
                    ctx.drawLine(xt[0], xi[0], xt[1], xi[1]);
                    ctx.drawLine(xt[2], xi[2], xt[3], xi[3]);
                    break;
            }
        }
    }

    public void extendStart(int marginTopExcess, float avail) {
        // A smaller or negative excess does not reduce the top padding already set.
        this.extraStart = Math.max(this.extraStart, marginTopExcess);
    }

    @Override
    public int getPaddingTop(float avail) {
        // Both super.layout and the paint offset in getEmptyResult read the enlarged top padding
        // through this getter.
        return super.getPaddingTop(avail) + extraStart;
    }

    public void extendEnd(int marginBotExcess, float avail) {
        // Takes the maximum so the bottom padding only ever grows.
        this.extraEnd = Math.max(this.extraEnd, marginBotExcess);
    }

    @Override
    public int getPaddingBottom(float avail) {
        // Adds the bottom excess recorded during layout.
        return super.getPaddingBottom(avail) + extraEnd;
    }
}
