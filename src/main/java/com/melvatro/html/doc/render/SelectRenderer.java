package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.parser.ElementKind;
import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.to.LineBreakResult;

import java.io.IOException;

/**
 * Box around a single LEGEND child kept as content; the border is drawn with an opening where
 * that content sits.
 */
public final class SelectRenderer extends BaseRenderBox {

    public static final int PADDING = 5;

    private RenderBox2 content;

    public SelectRenderer(DocElement element) {
        super(element);
    }

    @Override
    public RenderBox appendChild(RenderBox child) {
        // Null children, children without an element and children with display none are dropped
        // and null is returned.
        if (child == null)
            return null;
        if (child.element == null)
            return null;
        if (child.element.getCss() == CssKeyword.none)
            return null;
        // A matching child bypasses the base class and must be a RenderBox2 or the cast fails; a
        // later match replaces an earlier one.
        if (child.element.getTag() == ElementKind.LEGEND) {
            child.setParent(this);
            content = (RenderBox2) child;
            return child;
        } else {
            return super.appendChild(child);
        }
    }

    @Override
    public LineBreakResult layout(RenderBox.LayoutPhase phase) throws IOException {
        LayoutState state = getOutput();
        float availableWidth = state.currentWidth();
        float contentWidth = 0;
        if (content != null) {
            offset = new FloatPoint(
                    computeLeftOffset(this.availableWidth),
                    computeTopOffset((float) this.availableWidth));
            // Content is laid out with 10 plus the extra space taken off the width and shifted by
            // offset; both are restored before any early return.
            int extraSpace = 10 + getHorizontalSpacing(availableWidth);
            state.pushWidth(state.currentWidth() - extraSpace);
            state.pushBox(offset);
            LineBreakResult result = content.layout(phase);
            state.popBox();
            state.popWidth();
            // If the content returns anything but RETURN while the state does not fit, layout ends
            // here and super.layout is skipped.
            if (result != LineBreakResult.OK && !state.cannotStretch) {
                return result;
            }
            int contentForcedWidth = content.getOuterHeight();
            int heigth = getMarginTop(availableWidth);
            extraSpace = 10;
            contentWidth = content.getOuterWidth() + extraSpace;
            // The gaps centre the content: layout width 30 and height 21 give a bottom gap of 15 -
            // 10 = 5 and a top gap of 15 - 11 = 4.
            int internalPadding = contentForcedWidth / 2 - heigth / 2;
            raiseBottomGap(internalPadding, availableWidth);
            internalPadding = contentForcedWidth / 2 - (heigth + 1) / 2;
            raiseTopGap(internalPadding, availableWidth);
        }
        LineBreakResult result = super.layout(phase);
        // The box is never narrower than the content's outer width plus 10.
        this.contentWidth = Math.max(this.contentWidth, contentWidth);
        return result;
    }

    @Override
    public LineBreakResult renderNothing() throws IOException {
        PageRenderer state = (PageRenderer) getOutput();
        // The vertical placement below uses the width read before super.renderNothing().
        float savedWidth = this.contentWidth;
        LineBreakResult result = super.renderNothing();
        if (content != null) {
            int contentWidth = content.getOuterHeight();
            float opacity = element.getDocument().getFloat("opacity", 1);
            if (opacity < 1){
                state.setLeftMargin(opacity);
            }
            // These two translates are undone by the two restoreState calls at the end.
            state.pushBox(offset);
            boolean needClip = applyTransform(state);
            state.pushBox(new FloatPoint(x + PADDING,
                    border.ascent - getBaselineOffset(state)
                            - getPaddingTop(savedWidth) - getMarginTop(savedWidth)/2 - contentWidth/2));
            result = content.renderNothing();
            if (needClip) restoreGraphics((LayoutState) state);
            if (opacity < 1){
                state.flushTable();
            }
            state.popBox();
            state.popBox();
        }
        return result;
    }

    @Override
    public int getPreferredWidth(float availableWidth) {
        // Content outer width plus 10 is a lower bound on the preferred width.
        return Math.round(Math.max(super.getPreferredWidth(availableWidth),
                content == null ?
                        0 : content.getOuterWidth() + 10));
    }

    /**
     * Draw 'passepartout' for select box content.
     * If no content, draw the default box
     */
    @Override
    protected void paintTopBorder(int[] x, int[] y, PageRenderer state, RgbaColor color, String style, float baseFontSize) throws IOException {
        if (content == null) {
            super.paintTopBorder(x, y, state, color, style, baseFontSize);
            return;
        }
        int width = getBorderStyleId(style);
        if (color != null) {
            state.renderElement(color);
        }
        int contentWidth = (int) content.getOuterWidth();
        // No border is drawn between paspartuoTop and paspartuoBottom: x[1] 100, inset 0 and outer
        // width 30 leave 103 to 137 open.
        int paspartuoTop = x[1] + PADDING - 2 + getPaddingLeft(baseFontSize);
        int paspartuoBottom = paspartuoTop + contentWidth + 4;
        int[] hv = new int[4];
        int[] vv = new int[4];
        vv[0] = y[0];
        vv[1] = y[0];
        vv[2] = y[1];
        vv[3] = y[1];
        // border part before the content
        hv[0] = x[0];
        hv[1] = paspartuoTop;
        hv[2] = paspartuoTop;
        hv[3] = x[1];
        // Rows one apart give a single line, width 0 fills a quad, and otherwise two edge lines
        // are drawn.
        if (y[0] + 1 == y[1]) {
            state.drawLine(hv[0], vv[0], hv[2], vv[0]);
        } else if (width == 0) {
            state.drawPolyline(hv, vv, 4);
        } else {
            state.drawLine(hv[0], vv[0], hv[1], vv[1]);
            state.drawLine(hv[2], vv[2], hv[3], vv[3]);
        }

        // border part after the content
        hv[0] = paspartuoBottom;
        hv[1] = x[3];
        hv[2] = x[2];
        hv[3] = paspartuoBottom;
        if (y[0] + 1 == y[1]) {
            state.drawLine(hv[0], vv[0], hv[2], vv[0]);
        } else if (width == 0) {
            state.drawPolyline(hv, vv, 4);
        } else {
            state.drawLine(hv[0], vv[0], hv[1], vv[1]);
            state.drawLine(hv[2], vv[2], hv[3], vv[3]);
        }
    }

    public int topGap;

    /**
     * Keeps the largest gap asked for; a smaller or negative value leaves it unchanged.
     */
    public void raiseTopGap(int topGap, float contentHeight) {
        this.topGap = Math.max(this.topGap, topGap);
    }

    @Override
    public int getPaddingTop(float contentHeight) {
        return super.getPaddingTop(contentHeight) + topGap;
    }

    public int bottomGap;

    public void raiseBottomGap(int bottomGap, float contentHeight) {
        this.bottomGap = Math.max(this.bottomGap, bottomGap);
    }

    @Override
    public int getPaddingBottom(float contentHeight) {
        return super.getPaddingBottom(contentHeight) + bottomGap;
    }

}
