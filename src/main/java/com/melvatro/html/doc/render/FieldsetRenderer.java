/*
 * Lays out and paints a box whose one LEGEND child is held apart from the other children and drawn
 * over its top border. appendChild diverts that child into content. layout first lays content out
 * in a narrowed, shifted state, then raises topGap and bottomGap so that getPaddingTop and
 * getPaddingBottom grow around it before the base layout runs. paint lets the base class paint,
 * then paints content itself under the stored offset, centred on the top border. paintTopBorder
 * draws the top edge as two pieces with an opening for content, and the width bounds keep
 * content's outer width plus 10.
 */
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
public final class FieldsetRenderer extends BaseRenderBox {

    /**
     * Horizontal inset of the content from the box's x in paint, also used to place the start of
     * the border opening.
     */
    public static final int PADDING = 5;

    /**
     * The LEGEND box, kept outside the base class's children; while it is null, layout, paint and
     * paintTopBorder fall back to base behaviour and the width bounds add nothing.
     */
    private RenderBox2 content;

    public FieldsetRenderer(DocElement element) {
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
        if (child.element.getDisplay() == CssKeyword.none)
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
        // This local availableWidth, read from the state, shadows the field: the offset below is
        // computed from the field, and the spacing and border values from this local.
        float availableWidth = state.currentWidth();
        float minContentWidth = 0;
        if (content != null) {
            // paint pushes this same offset later, so content is painted where it was laid out.
            offset = new FloatPoint(
                    computeLeftOffset(this.availableWidth),
                    computeTopOffset(this.availableWidth));
            // Content is laid out with 10 plus the extra space taken off the width and shifted by
            // offset; both are restored before any early return.
            int extraSpace = 10 + getHorizontalSpacing(availableWidth);
            state.pushWidth(state.currentWidth() - extraSpace);
            state.pushBox(offset);
            LineBreakResult result = content.layout(phase);
            state.popBox();
            state.popWidth();
            // If the content returns anything but OK while the state does not fit, layout ends
            // here and super.layout is skipped.
            if (result != LineBreakResult.OK && !state.cannotStretch) {
                return result;
            }
            int contentHeight = content.getOuterHeight();
            int topBorderWidth = getBorderTop(availableWidth);
            // extraSpace is reset so the minimum width counts only the fixed 10, not the
            // horizontal spacing taken off during content layout.
            extraSpace = 10;
            minContentWidth = content.getOuterWidth() + extraSpace;
            // The gaps centre the content: layout width 30 and height 21 give a bottom gap of 15 -
            // 10 = 5 and a top gap of 15 - 11 = 4.
            int internalPadding = contentHeight / 2 - topBorderWidth / 2;
            raiseBottomGap(internalPadding, availableWidth);
            internalPadding = contentHeight / 2 - (topBorderWidth + 1) / 2;
            raiseTopGap(internalPadding, availableWidth);
        }
        // Runs after the gaps are raised, so any padding the base layout reads through the
        // overrides below already includes them.
        LineBreakResult result = super.layout(phase);
        // The box is never narrower than the content's outer width plus 10.
        this.contentWidth = Math.max(this.contentWidth, minContentWidth);
        return result;
    }

    @Override
    public LineBreakResult paint() throws IOException {
        // paint needs the output to be a PageRenderer; any other LayoutState makes this cast fail.
        PageRenderer state = (PageRenderer) getOutput();
        // The vertical placement below uses the width read before super.paint().
        float savedWidth = this.contentWidth;
        LineBreakResult result = super.paint();
        if (content != null) {
            int contentHeight = content.getOuterHeight();
            // Opacity below 1 is set only around the content painting and is restored under the
            // same test, so opaque content leaves the opacity state alone.
            float opacity = element.getStyle().getFloat("opacity", 1);
            if (opacity < 1){
                state.setOpacity(opacity);
            }
            // These two translates are undone by the two popBox calls at the end.
            state.pushBox(offset);
            boolean transformed = applyTransform(state);
            // The vertical shift starts from the border ascent and subtracts the baseline offset,
            // the top padding (which includes topGap), half the top border and half the content
            // height, which centres content on the top border line.
            state.pushBox(new FloatPoint(x + PADDING,
                    border.ascent - getBaselineOffset(state)
                            - getPaddingTop(savedWidth) - getBorderTop(savedWidth)/2 - contentHeight/2));
            result = content.paint();
            // restoreGraphics runs only when applyTransform reported a transform, so the two stay
            // paired.
            if (transformed) restoreGraphics(state);
            if (opacity < 1){
                state.restoreOpacity();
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
    protected void paintTopBorder(int[] x, int[] y, PageRenderer state, RgbaColor color, String style, float limit) throws IOException {
        if (content == null) {
            super.paintTopBorder(x, y, state, color, style, limit);
            return;
        }
        int styleId = getBorderStyleId(style);
        if (color != null) {
            state.setColor(color);
        }
        // The opening spans this truncated width plus 4, starting 2 before x[1] plus PADDING plus
        // the left padding.
        int contentWidth = (int) content.getOuterWidth();
        // No border is drawn between gapStart and gapEnd: x[1] 100, inset 0 and outer
        // width 30 leave 103 to 137 open.
        int gapStart = x[1] + PADDING - 2 + getPaddingLeft(limit);
        int gapEnd = gapStart + contentWidth + 4;
        int[] xPoints = new int[4];
        int[] yPoints = new int[4];
        // Both border pieces reuse these rows; each quad runs from row y[0] to row y[1].
        yPoints[0] = y[0];
        yPoints[1] = y[0];
        yPoints[2] = y[1];
        yPoints[3] = y[1];
        // border part before the content
        xPoints[0] = x[0];
        xPoints[1] = gapStart;
        xPoints[2] = gapStart;
        xPoints[3] = x[1];
        // Rows one apart give a single line, style id 0 fills a quad, and otherwise two edge lines
        // are drawn.
        if (y[0] + 1 == y[1]) {
            state.drawLine(xPoints[0], yPoints[0], xPoints[2], yPoints[0]);
        } else if (styleId == 0) {
            state.drawPolyline(xPoints, yPoints, 4);
        } else {
            state.drawLine(xPoints[0], yPoints[0], xPoints[1], yPoints[1]);
            state.drawLine(xPoints[2], yPoints[2], xPoints[3], yPoints[3]);
        }

        // border part after the content
        xPoints[0] = gapEnd;
        xPoints[1] = x[3];
        xPoints[2] = x[2];
        xPoints[3] = gapEnd;
        if (y[0] + 1 == y[1]) {
            state.drawLine(xPoints[0], yPoints[0], xPoints[2], yPoints[0]);
        } else if (styleId == 0) {
            state.drawPolyline(xPoints, yPoints, 4);
        } else {
            state.drawLine(xPoints[0], yPoints[0], xPoints[1], yPoints[1]);
            state.drawLine(xPoints[2], yPoints[2], xPoints[3], yPoints[3]);
        }
    }

    /**
     * Extra top padding computed in layout; raiseTopGap only ever increases it, and getPaddingTop
     * adds it to the base value.
     */
    public int topGap;

    /**
     * Keeps the largest gap asked for; a smaller or negative value leaves it unchanged.
     */
    public void raiseTopGap(int topGap, float limit) {
        this.topGap = Math.max(this.topGap, topGap);
    }

    @Override
    public int getPaddingTop(float limit) {
        return super.getPaddingTop(limit) + topGap;
    }

    /**
     * Extra bottom padding, grown by raiseBottomGap and added in getPaddingBottom, in the same way
     * as topGap.
     */
    public int bottomGap;

    public void raiseBottomGap(int bottomGap, float limit) {
        this.bottomGap = Math.max(this.bottomGap, bottomGap);
    }

    @Override
    public int getPaddingBottom(float limit) {
        return super.getPaddingBottom(limit) + bottomGap;
    }

}
