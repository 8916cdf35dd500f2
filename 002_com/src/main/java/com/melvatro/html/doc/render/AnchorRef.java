/*
 * Lays out and draws a single-line text label for an element, measuring it during layout and
 * painting it in the render pass with optional shift, colour and decoration lines. The label
 * starts as a placeholder until renderLabel replaces it with a number and reruns content layout.
 * beginRender must run before renderBody, since it stores the collapsible flag used for measuring,
 * the available width and the border size. renderBody pushes several translations onto the render
 * context and pops each of them before returning, on both the normal and the early-return paths.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.BaseRenderer2;
import com.melvatro.html.doc.render.to.Pagination;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Point2;

public final class AnchorRef extends LayoutBox implements Layoutable {

    /**
     * Placeholder text shown until renderLabel sets a decimal number.
     */
    private String label = "???";
    /**
     * Horizontal shift applied when drawing the label and its lines; set through setWidth and
     * returned by getWidth.
     */
    private float xOffset;
    /**
     * Copied from the render context in beginRender and passed to measureWidth, so measurements
     * depend on the last beginRender call.
     */
    private boolean collapsible;

    public AnchorRef(Element node) {
        super(node);
    }

    @Override
    public int getMaxWidth(float availableWidth) {
        // Adds the horizontal space to the width-style result of computeHeight.
        return computeHeight(availableWidth) + getHorizontalSpace(availableWidth);
    }

    @Override
    public int computeHeight(float availableWidth) {
        // Result is the largest of a fixed min-width, a floating element's style length and the
        // measured label, plus left padding. For example, min-width 20 with a label measuring 12
        // and padding 3 gives 23.
        int h = 0;
        Length minMaxWidth = getMinWidth();
        if (!minMaxWidth.isAuto()) {
            // Percentage min-widths are skipped and leave the value at zero.
            if (!minMaxWidth.isPercent()) {
                int min = minMaxWidth.resolve(availableWidth, node);
                h = min;
            }
        }
        if (isFloating()) {
            minMaxWidth = getStyle();
            if (!minMaxWidth.isAuto()) {
                h = Math.max(h, minMaxWidth.resolve(availableWidth, node));
            }
        }
        return Math.max(h, (int) node.getDocument().measureWidth(label, collapsible)) + getPaddingLeft(availableWidth);
    }

    @Override
    public RenderResult beginRender(ElementRenderer.WidthPass pass) {
        Pagination ctx = getRenderContext();
        collapsible = ctx.isCollapsible();

        // Measurement below uses contentWidth, while availableWidth is saved for later resolution
        // of lengths.
        availableWidth = (int) ctx.getWidth();
        RenderResult res = renderContent(ctx, computeHeight(contentWidth), node.getFlags(), false);
        borderSize = new Point2(computeWidth(availableWidth), computeSize((float) availableWidth));
        prepareRender(ctx);
        return res;
    }

    @Override
    public RenderResult renderBody() {

        BaseRenderer2 ctx = (BaseRenderer2) getRenderContext();
        boolean skipTranslate = false;
        boolean subOrSuper = false;

        // Non-root-parented positioned elements are shifted by their resolved left and top;
        // skipTranslate records the extra translation so it is popped at the end.
        if (isPositioned()) {
            if (!(node.getParent().isRoot())) {
                int left = node.getAttributes().getLength("left").resolve(availableWidth, node);
                int top = node.getAttributes().getLength("top").resolve(availableWidth, node);

                ctx.translate(new Point2(left, top));
                skipTranslate = true;
            }
        }

        CssKeyword ck = node.getAttributes().getCssKeyword("vertical-align");
        if (ck == CssKeyword.SUPER) {
            // Superscript moves up two fifths of the font size and subscript down one third; with
            // a 15 px font that is 6 up or 5 down.
            ctx.translate(new Point2(0, -getFontSize() * 2.0F / 5.0F));
            subOrSuper = true;
        }

        if (ck == CssKeyword.SUB) {
            ctx.translate(new Point2(0, getFontSize() / 3.0F));
            subOrSuper = true;
        }

        borderSize = new Point2(computeWidth(availableWidth), 0);
        ctx.translate(borderSize);

        // Stops early when the line would cross the bottom, for example y 790 plus line height 14
        // exceeds bottom 800. This path pops the border translation, then any positional and
        // vertical-align shifts.
        if (!ctx.isFull()
                && getLineHeight() < ctx.getBottom()
                && ctx.getPosition().getY() + getLineHeight() > ctx.getBottom()) {
            RenderResult result = new RenderResult(1, ctx, 0);
            ctx.restore();
            if (isPositioned()) {
                if (!(node.getParent().isRoot()))
                    ctx.restore();
            }
            if (subOrSuper) {
                ctx.restore();
            }
            return result;
        }

        // Moves down by the parent's used height, less the spacing that is added back before
        // drawing the text.
        ctx.translate(new Point2(0, parentBlock.getUsedHeight() - getBorderSpacing(ctx)));
        Point2 offset = new Point2(xOffset, 0);
        if (node != null && node.getParent() != null && node.getParent().getId() == null) {
            ctx.translate(offset);
            renderInto(ctx);
            ctx.restore();
        }

        // The element's own colour temporarily replaces the context colour, and the saved colour
        // is put back after the lines are drawn.
        RgbaColor oldColor = node.getAttributes().getColor("color", null);

        RgbaColor oldPdfColor = null;
        if (oldColor != null) {
            oldPdfColor = ctx.getColor();
            ctx.setColor(oldColor);
        }
        ctx.applyFont(node.getDocument());
        ctx.translate(new Point2(0, getBorderSpacing(ctx)));
        Point2 offset0 = ctx.getPosition();
        int x2 = (int) (offset0.getX() + xOffset + getContentWidth());
        ctx.drawString(label, (int) (offset0.getX() + xOffset), (int) offset0.getY());
        int x1 = (int) (offset0.getX() + xOffset + getContentWidth() - 1);
        // For example, a value of 3 draws both the line below the baseline and the line at
        // mid-height.
        int decor = getBaselineOffset();

        // bit 1: line below the baseline, bit 2: line at mid-height, bit 4: line near the top
        if ((decor & 1) > 0) {
            int o = (int) (offset0.getY() + 2);
            ctx.drawLine((int) (offset0.getX() + xOffset), o, x1, o);
        }
        if ((decor & 2) > 0) {
            int y = (int) (offset0.getY() - getFontSize() / 3.0F);
            ctx.drawLine((int) (offset0.getX() + xOffset), y, x1, y);
        }
        if ((decor & 4) > 0) {
            int y = (int) (offset0.getY() - getFontSize() * 5.0F / 6.0F - 1.0F);
            ctx.drawLine((int) (offset0.getX() + xOffset), y, x1, y);
        }

        if (oldPdfColor != null) {
            ctx.setColor(oldPdfColor);
        }

        ctx.restore();
        ctx.translate(offset);
        paint(ctx);

        // These three pops, together with the one after the decorations, balance the four
        // translations made on this path.
        ctx.restore();
        ctx.restore();
        ctx.restore();

        if (skipTranslate) {
            ctx.restore();
        }

        if (subOrSuper) {
            ctx.restore();
        }

        return RenderResult.EMPTY;

    }

    @Override
    public float getWidth() {
        return xOffset;
    }

    @Override
    public int getBorderSpacing(Pagination ctx) {
        // Ignores the context argument, so callers such as dump can pass null.
        return computeSize(contentWidth) + getSpacingWidth();
    }

    @Override
    public float getContentWidth() {
        return contentWidth;
    }

    @Override
    public float getOuterWidth() {
        return outerWidth;
    }

    @Override
    public ElementRenderer getParentRender(ElementRenderer box) {
        return null;
    }

    @Override
    public int getPadding() {
        return 0;
    }

    @Override
    public StringBuilder dump(int depth, int start) {
        StringBuilder indent = createIndent(start);

        StringBuilder b = new StringBuilder(indent);
        b.append("<").append(node == null ? "anonymous" : node.getKind());
        if (depth > 4) {
            b.append("> ")
                    .append(borderSize.getX() + xOffset)
                    .append(", ")
                    .append(borderSize.getY() + parentBlock.usedHeight - getBorderSpacing(null))
                    .append(" <-")
                    .append((int) contentWidth)
                    .append("x")
                    .append(positionX)
                    .append("-> ");
        } else {
            b.append("> ");
        }

        int dpi = (int) node.getDocument().getScale(true);
        int mid = dpi + (positionX - dpi) / 2;

        b.append(indent).append(label).append('\n');

        return b;
    }

    @Override
    public void setWidth(float width) {
        xOffset = width;
    }

    @Override
    public void setParent(FlexContainer fc) {
        parentBlock = fc;
    }

    public String getAlignName() {
        CssKeyword ck = node.getAttributes().getCssKeyword("of");
        return ck != null ? ck.toString() : null;
    }

    public void renderLabel(Pagination ctx, int value) {
        // Replacing the label changes its measured width, so content layout is run again with the
        // new text.
        label = String.valueOf(value);
        renderContent(ctx, computeHeight(contentWidth), node.getFlags(), false);
    }

    @Override
    public char getMarker() {
        return ' ';
    }

}
