/*
 * Lays out and paints a single-line text label as an inline box that can also act as a flex item.
 * renderTo and renderNumbered store the bold flag and available width, then size the box from its
 * own or float width, the label's measured width and horizontal padding. paint reads those values
 * and works on the paint context's offset stack. Every offset it pushes for flex placement,
 * vertical-align shifting, the box, the baseline and the descent is popped again, including on the
 * early page-break return.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.ColorValue;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.LayoutContext;
import com.melvatro.html.doc.render.to.PaintContext;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Position;

public final class AnchorBox extends BaseRenderer implements FlexItem {
    /**
     * Horizontal shift stored by setX and returned by getX. paint adds it to the docking point so
     * the marker, label, decoration lines and borders move together.
     */
    private float markerOffset;
    private boolean bold;
    /**
     * Text that paint draws. It stays "???" until renderNumbered replaces it with a number.
     */
    private String label = "???";

    public AnchorBox(Element e) {
        super(e);
    }

    @Override
    public int getMaxWidth(final float containerWidth) {
        // Preferred width is the minimum width plus computeTotalWidth, e.g. a minimum of 40 and a
        // total of 12 give 52.
        return getMinWidth(containerWidth) + computeTotalWidth(containerWidth);
    }

    @Override
    public int getMinWidth(final float containerWidth) {
        int result = 0;
        final Length width = getLengthOfWidth();
        // Only a fixed width counts here, so auto and relative widths leave the start value at 0.
        if (!width.isAuto() && !width.isRelative()) {
            result = width.toPixels(containerWidth, element.getEmBase(), element.getRoot());
        }

        // float element can define width
        CssKeyword floatPosition = getFloatKeyword();
        if (floatPosition == CssKeyword.LEFT || floatPosition == CssKeyword.RIGHT) {
            Length floatWidth = getFloatWidth();
            if (!floatWidth.isAuto()) {
                int floatWidthInPixels = floatWidth.toPixels(containerWidth, element.getEmBase(), element.getRoot());
                // The larger of the own width and the float width wins, so a 50 pixel float width
                // lifts a 30 pixel width to 50.
                result = Math.max(result, floatWidthInPixels);
            }
        }

        // The label's measured width is a floor, and padding is added after it: width 100, label
        // 30 and padding 10 give 110.
        result = Math.max(result, (int) (element.getFont().stringWidth(label, bold)));
        result += getPaddingHorizontal(containerWidth);
        return result;
    }

    @Override
    public RenderResult renderTo(final ElementRender.AlignMode alignMode, final LayoutContext ctx) {
        // These are stored first because getMinWidth measures the label with the bold flag, and
        // paint resolves left and top against availableWidth.
        bold = ctx.isBold();
        availableWidth = (int) ctx.getAvailableWidth();
        RenderResult result = finishLayout(ctx,
                getMinWidth(contentWidth),
                element.getLineHeight()
        );
        offset = new Position(
                getOffsetX(availableWidth),
                getOffsetY((float) availableWidth)
        );
        renderPageBreaks(ctx);
        return result;
    }

    @Override
    public RenderResult paint(PaintContext ctx) {
        boolean isAbsPositioned = false;
        // In a flex layout whose parent is not positioned, the left and top lengths become an
        // extra offset. isAbsPositioned records that push so it is popped at the end.
        if (isFlex() && !element.getParent().isPositioned()) {
            int left = element.getStyle().getLength("left").toPixels(availableWidth, element.getEmBase(), element.getRoot());
            int top = element.getStyle().getLength("top").toPixels(availableWidth, element.getEmBase(), element.getRoot());
            ctx.push(new Position(left, top));
            isAbsPositioned = true;
        }

        boolean shifted = false;
        {
            CssKeyword valign = element.getStyle().getKeyword("vertical-align");
            // Superscript lifts the text by two fifths of the font size and subscript lowers it by
            // a third. With a 15 pixel font that is 6 up or 5 down.
            if (valign == CssKeyword.SUPER) {
                ctx.push(new Position(0.0F, -getFontSize() * 2f / 5));
                shifted = true;
            }
            if (valign == CssKeyword.SUB) {
                ctx.push(new Position(0.0F, getFontSize() / 3f));
                shifted = true;
            }
        }
        offset = new Position(
                getOffsetX(availableWidth),
                0.0F
        );
        ctx.push(offset);

        // A box shorter than a page that would cross the page bottom is not painted here and a
        // break result is returned instead, e.g. page height 800, offset 790 and outer height 20
        // give 810, which exceeds 800.
        if (!ctx.isSinglePage()
                && getOuterHeight() < ctx.getPageHeight()
                && (ctx.getOffset().getY() + getOuterHeight()) > ctx.getPageHeight()) {
            final RenderResult breakResult = new RenderResult(1, ctx, 0);
            // Before the early return, the box offset and any flex or shift offset are popped so
            // the caller's context is left as it was.
            ctx.pop();
            if (isFlex() && !element.getParent().isPositioned()) {
                ctx.pop();
            }
            if (shifted) {
                ctx.pop();
            }
            return breakResult;
        }

        // Moves from the line top to this box's top by the parent baseline minus the descent. The
        // later descent push brings the drawing point back to the baseline.
        ctx.push(new Position(0.0F, parent.getLineBaseline() - getDescent(ctx)));
        final Position topLeftOffset = new Position(markerOffset, 0.0F);
        if (element != null && element.getParent() != null && element.getParent().getDisplay() == null) {
            ctx.push(topLeftOffset);
            paintMarker(ctx);
            ctx.pop();
        }

        ColorValue color = element.getStyle().getColor("color", null);
        ColorValue oldColor = null;
        // A style color replaces the context color only for the text and lines, and the previous
        // color is restored after them.
        if (color != null) {
            oldColor = ctx.getColor();
            ctx.setColor(color);
        }

        ctx.setFont(element.getFont());
        ctx.push(new Position(0.0F, getDescent(ctx)));
        final Position dockingPoint = ctx.getOffset();
        final int rightMostX = (int) (dockingPoint.getX() + markerOffset + getWidth());
        ctx.drawString(label, (int) (dockingPoint.getX() + markerOffset), (int) dockingPoint.getY());
        final int deco = getTextDecoration();
        final int x1 = (int) (dockingPoint.getX() + markerOffset);
        final int x2 = (int) (dockingPoint.getX() + markerOffset + getWidth() - 1);
        // Each decoration bit draws one line across the label width. Bit 1 draws two pixels below
        // the baseline, bit 2 a third of the font size above it, and bit 4 five sixths of the font
        // size plus one pixel above it.
        if ((deco & 1) > 0) {
            int y = (int) (dockingPoint.getY() + 2);
            ctx.drawLine(x1, y, x2, y);
        }
        if ((deco & 2) > 0) {
            int y = (int) (dockingPoint.getY() - getFontSize() / 3f);
            ctx.drawLine(x1, y, x2, y);
        }
        if ((deco & 4) > 0) {
            int y = (int) (dockingPoint.getY() - getFontSize() * 5f / 6 - 1);
            ctx.drawLine(x1, y, x2, y);
        }
        if (oldColor != null) {
            ctx.setColor(oldColor);
        }
        // Drops the descent offset so borders are drawn from the box top. The remaining pops then
        // remove the baseline, box, flex and shift offsets.
        ctx.pop();
        ctx.push(topLeftOffset);
        paintBorders(ctx);
        ctx.pop();
        ctx.pop();
        ctx.pop();
        if (isAbsPositioned) {
            ctx.pop();
        }
        if (shifted) {
            ctx.pop();
        }
        return RenderResult.DONE;
    }

    @Override
    public float getX() {
        return markerOffset;
    }

    @Override
    public int getDescent(LayoutContext ctx) {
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
    public ElementRender createBox(final ElementRender clip) {
        return null;
    }

    @Override
    public int getLayoutKind() {
        return 0;
    }

    @Override
    public StringBuilder describe(int detailLevel, final int level) {
        final StringBuilder sbb = indent(level);
        StringBuilder sb = new StringBuilder(sbb);
        sb.append("<").append(element == null ? "anonymous" : element.getTagName());
        if (detailLevel > 4) {
            sb.append("> ").append(offset.getX() + markerOffset).append(", ").append((offset.getY() + parent.baseline - getDescent(null))).append(" <-").append((int) contentWidth).append("x").append(top).append("-> ");
        } else {
            sb.append("> ");
        }
        int bl = (int) element.getFont().getAscent(true);
        int baseY = (top - bl) / 2 + bl;
        sb.append(sbb).append(label).append('\n');
        return sb;
    }

    @Override
    public void setX(float x) {
        markerOffset = x;
    }

    @Override
    public void setParent(LayoutBox parent) {
        this.parent = parent;
    }

    public String getOfValue() {
        CssKeyword typeVal = element.getStyle().getKeyword("of");
        return typeVal != null ? typeVal.toString() : null;
    }

    /**
     * Sets the label to the decimal index, e.g. 3 becomes "3", and lays the box out again so its
     * width fits the new label.
     */
    public void renderNumbered(LayoutContext ctx, int index) {
        label = index + "";
        finishLayout(ctx, getMinWidth(contentWidth), element.getLineHeight());
    }
}
