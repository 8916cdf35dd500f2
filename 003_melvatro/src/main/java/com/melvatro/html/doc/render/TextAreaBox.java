/*
 * Sizes and paints a multi-line text field box. Width comes from the cols style value times the
 * width of "W", plus a scrollbar strip and the box's extra widths. Height comes from rows times
 * the line height and is applied only when content layout finishes. When the paint context has
 * form fields enabled, painting registers a form field and returns. Otherwise it draws the
 * scrollbar strip with an up and a down arrow, then paints the content through BoxRender.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.ColorValue;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.TextAreaElement;
import com.melvatro.html.doc.render.to.LayoutContext;
import com.melvatro.html.doc.render.to.PaintContext;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Position;
import com.melvatro.html.doc.util.Rect;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.io.IOException;

public final class TextAreaBox extends BoxRender implements FlexItem {
    /**
     * Shared state: -1 until computed, then 0 when the scrollbar style is none and the line height
     * otherwise. paint draws the strip only when it is positive.
     */
    public int scrollbarWidth = -1;

    public TextAreaBox(Element e) {
        super(e);
    }

    @Override
    public int getMaxWidth(final float availableWidth) throws ForcedTerminationException {
        return getMinWidth(availableWidth) + computeTotalWidth(availableWidth);
    }

    @Override
    public int getMinWidth(final float availableWidth) throws ForcedTerminationException {
        int result = super.getMinWidth(availableWidth);
        // Only the first call computes the strip width, and later calls reuse it until renderTo
        // sets it again. E.g. a 16 pixel line height adds 16, and a scrollbar of none adds 0.
        if (scrollbarWidth < 0) {
            final TextAreaElement textarea = (TextAreaElement) element;
            final boolean scrollbarAbsent = textarea.getStyle().getComputedKeyword("scrollbar") == CssKeyword.NONE;
            scrollbarWidth = scrollbarAbsent ? 0 : (int) textarea.getLineHeight();
        }
        return result += scrollbarWidth;
    }

    @Override
    public RenderResult renderTo(final ElementRender.AlignMode alignMode, final LayoutContext ctx) throws IOException {
        final TextAreaElement textarea = (TextAreaElement) element;
        final boolean scrollbarAbsent = textarea.getStyle().getComputedKeyword("scrollbar") == CssKeyword.NONE;
        scrollbarWidth = scrollbarAbsent ? 0 : (int) textarea.getLineHeight();
        // With the default 20 columns, a "W" 8 pixels wide, a 16 pixel scrollbar and 12 pixels of
        // total width, the box is 160 + 16 + 12 = 188 wide.
        float widthByColumnCount = textarea.getStyle().getInt("cols", 20) * (int) element.getFont().stringWidth("W", ctx.isBold()) + scrollbarWidth + computeTotalWidth((float) availableWidth);
        contentWidth = widthByColumnCount;
        // Line breaks are suppressed and the column width is pushed while the content is laid out.
        // Both are restored right after, so the enclosing layout keeps its own settings.
        boolean lineBreaksSuppressed = ctx.suppressBreaks;
        ctx.suppressBreaks = true;
        ctx.pushWidth(widthByColumnCount);
        final RenderResult result = super.renderTo(alignMode, ctx);
        ctx.popWidth();
        ctx.suppressBreaks = lineBreaksSuppressed;
        // Rows set the height only on a DONE result; any other result is returned unchanged. Two
        // rows at a 16 pixel line height give 32.
        if (result == RenderResult.DONE) {
            final float heightByRowCount = textarea.getStyle().getInt("rows", 2) * element.getLineHeight();
            return finishLayout(ctx, widthByColumnCount, heightByRowCount);
        }
        return result;
    }

    @Override
    public RenderResult paint(final PaintContext ctx) throws IOException {
        ctx.setLayer(getStyle().getLayer(), false);
        String dir = null;
        // Either the box or its element being right-to-left marks the field as rtl; otherwise dir
        // stays null.
        if (isRtl() || element.isRightToLeft()) {
            dir = "rtl";
        }
        if (ctx.isFormFieldsEnabled()) {
            final CssKeyword ro = element.getStyle().getKeyword("readonly");
            final CssKeyword nm = element.getStyle().getKeyword("name");
            // The field path pushes the box position, an optional flex offset and the box offset,
            // and pops as many again. It returns without painting content through BoxRender.
            ctx.push(new Position(x, getY()));
            boolean isAbsPositioned = false;
            if (isFlex()) {
                int left = element.getStyle().getLength("left").toPixels(availableWidth, element.getEmBase(), element.getRoot());
                int top = element.getStyle().getLength("top").toPixels(availableWidth, element.getEmBase(), element.getRoot());
                ctx.push(new Position(left, top));
                isAbsPositioned = true;
            }
            ctx.push(offset);
            paintMarker(ctx);
            paintBorders(ctx);
            final Position offset = ctx.getOffset();
            final float contentWidth = this.contentWidth;
            // The field rectangle spans content plus padding, moved 1.5 pixels in from the top
            // left and shrunk by 2.5 pixels in width and height.
            final Rect winRect = new Rect(offset.getX() - getPaddingLeft
                    (contentWidth) + 1.5f, offset.getY() - getPaddingTop(contentWidth) + 1.5f, this
                    .contentWidth + getPaddingLeft(contentWidth) + getPaddingRight(contentWidth) - 2.5f, top + getPaddingTop
                    (contentWidth) + getPaddingBottom(contentWidth) - 2.5f);
            int alignment = 0;
            // Center takes precedence, so a centered right-to-left field stays centered.
            if (element.getTextAlign() == CssKeyword.CENTER) {
                alignment = 1; // center
            } else if (element.getTextAlign() == CssKeyword.RIGHT || element.isRightToLeft()) {
                alignment = 2; // right
            }
            ctx.addFormField(7, winRect, element.getValue(), nm != null ? nm.toString() : null, false, null, false, ro != null,
                    0, alignment, element.getOutput().getFormName(), element.getOutput().getFormIndex(),
                    getFieldAppearance(ctx), getFieldFlags(), dir);
            ctx.pop();
            ctx.pop();
            if (isAbsPositioned) {
                ctx.pop();
            }
            return RenderResult.DONE;
        }
        if (scrollbarWidth > 0) {
            ctx.push(offset);
            boolean hidden = applyClip(ctx);
            // Moves to the box's left edge at its top: the parent baseline minus the descent, or 0
            // without a parent.
            ctx.push(new Position(x, parent == null ? 0.0F : parent.baseline -
                    getDescent(ctx)));
            Position offset = ctx.getOffset();
            TextAreaElement textarea = (TextAreaElement) element;

            ColorValue color = element.getStyle().getColor("color", null);
            ColorValue oldColor = ctx.getColor();
            if (color != null) {
                ctx.setColor(color);
            }
            float contentWidth = this.contentWidth;
            int xx = (int) offset.getX();
            int yy = (int) offset.getY();
            int sbw = (int) textarea.getLineHeight();
            // Arrow size comes from the line height. The margin is a quarter of it but at least 2,
            // twice the margin is removed, and the rest is rounded down to even. A 16 pixel line
            // gives margin 4 and arrow 8; a 19 pixel line gives margin 4 and arrow 10.
            int sbarw = Math.max(2, sbw / 4);
            sbw = sbw - sbarw * 2;
            sbw = (sbw >> 1) << 1;

            boolean dirtLTR = element.getStyle().isScrollbarLeft();
            // The arrows sit at the left edge when the style puts the scrollbar on the left.
            // Otherwise they sit near the right edge of the content plus right padding.
            int sbx = dirtLTR ? 0 : (int) this.contentWidth - sbw - sbarw - 1 + getPaddingRight(contentWidth);
            int sby = sbarw / 2 + sbw / 4;


            ColorValue scrollHiColor = element.getStyle().getColor("scrollbar-highlight-color", new ColorValue(LIGHT_GRAY));
            ColorValue scrollArrowColor = element.getStyle().getColor("scrollbar-arrow-color", new ColorValue(DARK_GRAY));
            ctx.setColor(scrollHiColor);
            // The background strip is scrollbarWidth wide, as tall as content plus vertical
            // padding, and filled in the highlight color.
            ctx.fillRect(xx + (dirtLTR ? -getPaddingLeft(contentWidth) : (int) this.contentWidth - (int) textarea.getLineHeight() + getPaddingRight(contentWidth)), yy - getPaddingTop(contentWidth), scrollbarWidth, top + getPaddingTop(contentWidth) + getPaddingBottom(contentWidth));
            Object oldAAHint = ctx.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            ctx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            ctx.setColor(scrollArrowColor);
            ctx.setFillColor(scrollArrowColor);
            ctx.setStroke(new BasicStroke(sbw / 12f));
            // Upward triangle with its apex sby pixels below the top and its base half the arrow
            // size lower, e.g. apex at 4 and base at 8 for an 8 pixel arrow with margin 4.
            int[] xPoints = {sbx, sbw / 2 + sbx, sbw + sbx};
            int[] yPoints = {sbw / 2 + sby, sby, sbw / 2 + sby};
            float bs = getBorderSpacingVertical(contentWidth);
            ctx.setStroke(new BasicStroke(bs));
            GeneralPath path = new GeneralPath(Path2D.WIND_EVEN_ODD, xPoints.length);
            path.moveTo(xx + xPoints[0], yy + yPoints[0]);
            for (int i = 1; i < xPoints.length; i++) {
                path.lineTo(xx + xPoints[i], yy + yPoints[i]);
            }
            ctx.drawShape(path);
            // Downward triangle near the bottom of the content height. With margin 4 and arrow 8,
            // its base lies 9 pixels above the bottom edge and its apex 4 pixels below the base.
            int sbbottomy = top - sbarw / 2 - sbw * 3 / 4 - 1;
            xPoints = new int[]{sbx, sbw / 2 + sbx, sbw + sbx};
            yPoints = new int[]{sbbottomy, sbw / 2 + sbbottomy, sbbottomy};
            path = new GeneralPath(Path2D.WIND_EVEN_ODD, xPoints.length);
            path.moveTo(xx + xPoints[0], yy + yPoints[0]);
            for (int i = 1; i < xPoints.length; i++) {
                path.lineTo(xx + xPoints[i], yy + yPoints[i]);
            }
            ctx.drawShape(path);
            // Antialiasing, stroke width and color are reset so the content painted next is drawn
            // with the earlier settings.
            ctx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAAHint);
            ctx.setStroke(new BasicStroke(1f));
            ctx.setColor(oldColor);
            ctx.pop();
            if (hidden) {
                restoreClip(ctx);
            }
            ctx.pop();
        }
        return super.paint(ctx);
    }

    @Override
    public int getDescent(LayoutContext ctx) {
        // Descent is the vertical offset plus the box space; paint subtracts it from the parent
        // baseline to find the box top.
        return getOffsetY(contentWidth) + getBoxSpace();
    }

    @Override
    public float getWidth() {
        return contentWidth;
    }

    @Override
    public float getExtent() {
        return extent;
    }

    @Override
    public StringBuilder describe(int detailLevel, final int level) {
        final StringBuilder sb = indent(level);
        StringBuilder sbc = new StringBuilder(sb);
        sbc.append("<").append(element == null ? "anonymous" : element.getTagName());
        if (detailLevel > 4) {
            sbc.append("> ").append(offset.getX() + x).append(", ").append((offset.getY() + parent.baseline - getDescent(null))).append(" <-").append((int) contentWidth).append("x").append(top).append("->\n");
        } else {
            sbc.append(">\n");
        }
        return sbc;
    }

    @Override
    public void setX(float x) {
        this.x = x;
    }

    @Override
    public void setParent(LayoutBox parent) {
        this.parent = parent;
    }
}
