/*
 * Lays out a box against the canvas's available width and left edge, centres it using the span
 * that computeCenteredOffset gives within the parent block, and records an outer width and a
 * min/max cursor. renderStart later moves the output to that cursor and draws a rule at top,
 * contentWidth wide, in the element's colour. The horizontal position comes from setXPosition and
 * is what getContentWidth reports, while getExtent reports contentWidth.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Cursor;
import com.melvatro.html.doc.util.Span;

public class BlockBox extends BaseRenderer implements FlexItem {
    /**
     * Set by setXPosition and returned by getContentWidth, so callers asking for content width get
     * this position rather than contentWidth.
     */
    public float xPosition;
    public int pixelCount;

    public BlockBox(Element element) {
        super(element);
    }

    @Override
    public RenderResult renderTo(AlignMode mode, RenderCanvas target) {
        this.availableWidth = (int) target.getAvailableWidth();
        this.left = (int) target.getLeft();
        float width = 0;
        float startWidth = 0;
        String align = null;
        RenderResult aligned = layoutBox(target, width, startWidth);
        if (align == null || "center".equalsIgnoreCase(align)) {
            // Left and max width are reset to 0 before the span is computed; the span's start then
            // becomes the left edge and its end the new max width.
            setLeft(0);
            updateMaxWidth(0);
            Span region = computeCenteredOffset(getParentBlock(), availableWidth, getExtent());
            setLeft(region.start);
            updateMaxWidth(region.end);
        } else if (align == null || "right".equalsIgnoreCase(align)) {
            setLeft(availableWidth - (int) getExtent());
        }

        // Outer width is content width plus computeTotalWidth of the available width; offset pairs
        // the min and max widths with margins, and renderStart moves the output cursor to it.
        this.outerWidth = (int) this.contentWidth + this.computeTotalWidth((float) availableWidth);
        this.offset = new Cursor(this.getMinWidthWithMargins(availableWidth), this.getMaxWidthWithMargins((float) availableWidth));
        this.renderPageBreaks(target);
        return aligned;
    }

    @Override
    public float getContentWidth() {
        return this.xPosition;
    }

    @Override
    public int getBaseline(RenderCanvas target) {
        return this.top;
    }

    @Override
    public float getExtent() {
        return this.contentWidth;
    }

    @Override
    public RenderResult renderStart(RenderOutput target) {
        target.setCursor(this.offset);
        // restoreGraphics runs only when applyTransform reports it changed the graphics state; the
        // cursor set above is restored last.
        boolean needsTransform = applyTransform(target);
        target.drawRule(this.top, (int) this.contentWidth, this.element.getColor((String) null));
        paint(target);
        if (needsTransform)
            this.restoreGraphics(target);
        target.restoreCursor();
        return RenderResult.OK;
    }

    @Override
    public String toString() {
        return "[HR]";
    }

    @Override
    public StringBuilder describe(int depth, int indent) {
        // Depths below 5 produce an empty builder; otherwise one line such as "[HR]" x=10.0,
        // w=200.0 follows two spaces per indent level.
        if (depth < 5) {
            return new StringBuilder();
        } else {
            StringBuilder prefix = this.indent(indent);
            String display = this.toString();
            StringBuilder result = new StringBuilder(prefix);
            result.append("\"").append(display).append("\" x=").append(this.xPosition).append(", w=").append(this.contentWidth).append("\n");
            return result;
        }
    }

    @Override
    public ElementRender createBox(ElementRender source) {
        return null;
    }

    @Override
    public int getLayoutKind() {
        return 0;
    }

    @Override
    public void setXPosition(float x) {
        this.xPosition = x;
    }

    @Override
    public void setParent(LayoutBox layout) {
        this.layout = layout;
    }
}
