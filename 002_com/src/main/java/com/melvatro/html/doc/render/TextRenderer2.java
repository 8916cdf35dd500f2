/*
 * Lays out and paints one run of text as a leaf inline box. render reads the canvas state,
 * measures the box with computeWidth and layoutContent, and records its offset. renderBlock later
 * moves the shared PageRenderer for positioning, vertical-align and row placement. It then either
 * reports a page break or draws the text and decoration lines, and finally restores the renderer
 * once for each move it made on that path. leftOffset, set through setWidth, shifts both the
 * painted box and the drawn text.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.doc.util.SizeSpec;
import java.io.IOException;

public final class TextRenderer2 extends LayoutBox implements Renderer {

    /**
     * Shown until setText replaces it.
     */
    private String text = "???";
    private float leftOffset;
    /**
     * Copied from the canvas in render and passed to the font when measuring, so the measured
     * width depends on the last render call.
     */
    private boolean hasColor;

    public TextRenderer2(Element element) {
        super(element);
    }

    @Override
    public int getPreferredWidth(float width) throws IOException {
        return computeWidth(width) + getHorizontalExtent();
    }

    @Override
    public int computeWidth(float containerDim) throws IOException {
        // The result is the largest of the resolved width, the resolved min width and the measured
        // text, plus spacing. For example, with an auto width, no min spec, a text measuring 42.7
        // and spacing 4, the width is max(0, 42) + 4 = 46.
        int w = 0;
        SizeSpec spec = getWidthSpec();
        if (!spec.isAuto() && !spec.isNone()) {
            w = spec.resolve(containerDim, element);
        }
        if (hasMinSpec()) {
            SizeSpec minSpec = getMinSpec();
            if (!minSpec.isAuto()) {
                int minW = minSpec.resolve(containerDim, element);
                w = Math.max(w, minW);
            }
        }
        w = Math.max(w, (int) element.getFont().getStringWidth(text, hasColor));
        return w + getHorizontalSpacing();
    }

    @Override
    public LineBreakResult render(Box.LayoutPhase phase) throws IOException {
        LayoutState iLayoutState = this.getCanvas();
        // Must be set before computeWidth below, because the measurement reads it.
        this.hasColor = iLayoutState.isActive();
        this.containerWidth = (int) iLayoutState.currentWidth();
        LineBreakResult layoutResult = this.layoutContent(iLayoutState, this.computeWidth(baseOffset), element.getAvailableHeight(), false);
        offset = new FloatPoint(this.getOffsetX(), this.getExtraWidth());
        this.handlePageBreaks(iLayoutState);
        return layoutResult;
    }

    @Override
    public LineBreakResult renderBlock() throws IOException {
        PageRenderer renderer = (PageRenderer) getCanvas();
        boolean shouldRestore = false;
        // Each conditional move here is undone by a matching restoreState on both return paths,
        // guarded by shouldRestore or textPositionShift.
        if (isPositioned() && !this.element.getParent().isEmpty()) {
            shouldRestore = true;
            int left = this.element.getDocument().getStyle("left").toPixels(containerWidth, this.element);
            int top = this.element.getDocument().getStyle("top").toPixels(containerWidth, this.element);
            renderer.moveBy(new FloatPoint(left, top));
        }
        boolean textPositionShift = false;
        CssDisplay displayStyle = this.element.getDocument().getDisplayStyle("vertical-align");
        // SUPER raises the text by two fifths of the content height, so 15 gives -6; SUB lowers it
        // by a third, so 15 gives 5.
        if (displayStyle == CssDisplay.SUPER) {
            textPositionShift = true;
            renderer.moveBy(new FloatPoint(0f, -getContentHeight() * 2f / 5f));
        }
        if (displayStyle == CssDisplay.SUB) {
            textPositionShift = true;
            renderer.moveBy(new FloatPoint(0f, getContentHeight() / 3f));
        }
        offset = new FloatPoint(getOffsetX(), 0);
        renderer.moveBy(offset);
        // A break is reported only when the page already has content, the box fits on an empty
        // page and its bottom would pass the page end. A box taller than the page is drawn anyway
        // instead of being pushed forward again.
        if (!renderer.isEmpty()
                && this.getMaxHeight2() < renderer.getPageHeight()
                && renderer.newOffsetBox().getY() + this.getMaxHeight2() > renderer.getPageHeight()) {
            LineBreakResult lineBreakResult = new LineBreakResult(1, renderer, 0);
            // Undoes the offset move from just above before the conditional moves are undone.
            renderer.restoreState();
            if (isPositioned() && !this.element.getParent().isEmpty()) {
                renderer.restoreState();
            }
            if (textPositionShift) {
                renderer.restoreState();
            }
            return lineBreakResult;
        }
        renderer.moveBy(new FloatPoint(0f, form.getRowHeight() - getTextOffset(renderer)));

        FloatPoint floatPoint = new FloatPoint(leftOffset, 0);
        // The box is painted only when the parent has no CSS, and that move is undone at once.
        if (element != null && element.getParent() != null && element.getParent().getCss() == null) {
            renderer.moveBy(floatPoint);
            this.paintBox(renderer);
            renderer.restoreState();
        }

        Color2 textColor = null;
        // The renderer's current color is kept so it can be put back after the text and lines are
        // drawn.
        Color2 orig = this.element.getDocument().getStyleValue("color", null);
        if (orig != null) {
            textColor = renderer.getColor();
            renderer.renderElement(orig);
        }
        renderer.setFont(element.getFont());
        renderer.moveBy(new FloatPoint(0f, getTextOffset(renderer)));
        FloatPoint beforeClip = renderer.newOffsetBox();
        int x2 = (int) (beforeClip.getX() + leftOffset + getHeight2());
        renderer.drawText(text, (int) (beforeClip.getX() + leftOffset), (int) beforeClip.getY());
        // Decoration lines end at the start x plus getHeight2, minus one. With x 10, leftOffset 2
        // and a height of 50, they run from 12 to 61.
        int x1 = (int) (beforeClip.getX() + leftOffset + getHeight2() - 1f);

        int deco = getIntAttr();
        // Line just below the baseline
        if ((deco & 1) > 0) {
            int y;
            y = (int) (beforeClip.getY() + 2f);
            renderer.drawDecorationLine((int) (beforeClip.getX() + leftOffset), y, x1, y);
        }

        // Line through the lower part of the text
        if ((deco & 2) > 0) {
            int y;
            // With a content height of 12, this line lies 4 pixels above the baseline and the top
            // line lies 11 pixels above it.
            y = (int) (beforeClip.getY() - getContentHeight() / 3f);
            renderer.drawDecorationLine((int) (beforeClip.getX() + leftOffset), y, x1, y);
        }

        // Line near the top of the text
        if ((deco & 4) > 0) {
            int y;
            y = (int) (beforeClip.getY() - getContentHeight() * 5f / 6f - 1f);
            renderer.drawDecorationLine((int) (beforeClip.getX() + leftOffset), y, x1, y);
        }
        if (textColor != null) {
            renderer.renderElement(textColor);
        }
        // The four restores here balance the row-height, text-offset, trailing leftOffset and
        // earlier offset moves.
        renderer.restoreState();
        renderer.moveBy(floatPoint);
        this.paintText(renderer);
        renderer.restoreState();
        renderer.restoreState();
        renderer.restoreState();
        if (shouldRestore) {
            renderer.restoreState();
        }
        if (textPositionShift) {
            renderer.restoreState();
        }
        return LineBreakResult.OK;
    }

    @Override
    public float getLeftExtent() {
        return leftOffset;
    }

    @Override
    public int getTextOffset(LayoutState aLayoutState) throws IOException {
        // The argument is not read, which lets describe pass null.
        int w = this.getExtraWidth() + this.getColumnCount();
        return w;
    }

    @Override
    public char getFirstChar() {
        return ' ';
    }

    @Override
    public float getHeight2() {
        return baseOffset;
    }

    @Override
    public float getOuterSize() {
        return outerSize;
    }

    @Override
    public Box getChildBox(Box aRendererCursor) {
        return null;
    }

    @Override
    public int getInlineOffset() {
        return 0;
    }

    @Override
    public StringBuilder describe(int indentLevel, int currentIndent) throws IOException {
        StringBuilder indent = indent(currentIndent);
        StringBuilder descr = new StringBuilder(indent);
        descr.append("<").append(this.element == null ? "anonymous" : this.element.getTag());
        // Coordinates and size are written only above indent level 4.
        if (indentLevel > 4) {
            descr.append("> ").append(offset.getX() + leftOffset).append(", ").append(offset.getY() + form.usedHeight - getTextOffset(null)).append(" <-").append((int) baseOffset).append("x").append(rowIndex).append("-> ");
        } else {
            descr.append("> ");
        }
        int yDelta = (int) element.getFont().getAscent(true);
        int txtOffset = yDelta + (rowIndex - yDelta) / 2;

        descr.append(indent).append(this.text).append('\n');
        return descr;
    }

    @Override
    public void setWidth(float aWidth) {
        this.leftOffset = aWidth;
    }

    @Override
    public void setRow(Row row) {
        this.form = row;
    }

    /**
     * Returns the string form of the element's "of" display style, or null if it has none.
     */
    public String getOfValue() throws IOException {
        CssDisplay display = this.element.getDocument().getDisplayStyle("of");
        if (display != null) {
            return display.toString();
        } else {
            return null;
        }
    }

    public void setText(LayoutState state, int index) throws IOException {
        // The index replaces the text as its decimal form, so 3 becomes "3". The box is then laid
        // out again so its width matches the new text.
        this.text = "" + index;
        this.layoutContent(state, this.computeWidth(baseOffset), element.getAvailableHeight(), false);
    }
}
