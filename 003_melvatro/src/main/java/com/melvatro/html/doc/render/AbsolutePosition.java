/*
 * Wraps one child renderer and shifts its origin while it is painted. render and paint are both
 * delegated to the child, and render also records the child's z-index. Before each paint or
 * paintPage, positionAbsolute pushes an offset onto the output, and the matching popOffset
 * afterwards restores it. The offset starts from the containing block's position and is then
 * replaced by whichever of the CSS right, bottom, left and top lengths are not auto.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.CssLength;
import com.melvatro.html.doc.util.Cursor;

import java.io.IOException;
import java.util.List;

class AbsolutePosition extends ElementRender {

    /**
     * Renderer that does the real layout and painting; this wrapper only supplies the offset its
     * paint runs under.
     */
    public BaseRenderer child;

    /**
     * Supplies the child's starting position; while this or its container is null, positioning
     * starts at 0,0 of the output's current frame.
     */
    public AbsoluteItem parentBlock;
    public int zIndex;

    public AbsolutePosition(BaseRenderer child, BaseRenderer parent) {
        // No element is passed to the superclass, and the child is attached to the given parent
        // before it is stored.
        super(null);
        child.onChildAdded(parent);
        this.child = child;
    }

    @Override
    public RenderResult paint(RenderOutput c) throws IOException {
        // The pushed offset must be popped after the child paints, or every later paint on this
        // output stays shifted.
        positionAbsolute(c);
        RenderResult result = child.paint(c);
        c.popOffset();
        return result;
    }

    @Override
    public RenderResult render(ElementRender.AlignMode alignMode, RenderCanvas canvas) throws IOException {
        RenderResult result = child.render(alignMode, canvas);
        // Read only after the child has rendered, with 0 when the style gives no z-index.
        zIndex = child.element.getStyle().getInt("z-index", 0);
        return result;
    }

    @Override
    public RenderResult paintPage(RenderOutput c, List<RenderCanvas.Fragment> fragments, int start, int end) throws IOException {
        positionAbsolute(c);
        RenderResult result = child.paintPage(c, fragments, start, end);
        c.popOffset();
        return result;
    }

    /**
     * Right is applied before left and bottom before top, so when both sides of an axis are set,
     * left and top win.
     */
    private void positionAbsolute(RenderOutput c) {
        float width = c.getAvailableWidth();
        float x = 0;
        float y = 0;
        if (parentBlock != null && parentBlock.container != null) {
            // Subtracting the output origin turns the block's position into an offset inside the
            // current frame.
            y = parentBlock.getY() - c.getOriginY();
            if (child.isBlockLevel()) {
                x = parentBlock.getX() - c.getOrigin().getX();
            } else if (parentBlock.container != null) {
                x = parentBlock.container.getX() - c.getOrigin().getX();
            } else {
                x = parentBlock.container.getX() - c.getOrigin().getX();
                y += (float) parentBlock.container.getLineHeight();
            }
        }

        // The child's left margin, border and padding, resolved against the available width.
        float dx = child.getBoxMetrics().marginLeft
                + child.getBoxMetrics().getBorderLeft(width)
                + child.getBoxMetrics().getPaddingLeft(width);

        CssLength cssLen = child.element.getStyle().getLength("right");
        if (!cssLen.isAuto()) {
            int val = cssLen.resolve(width, child.element.getFontSize(), child.element.getBaseFontSize());
            // Aligns the child's right edge to the given distance: width 500, dx 10, child width
            // 200 and right 20 give x = 290.
            x = width + dx - child.getWidth() - val;
        }

        cssLen = child.element.getStyle().getLength("bottom");
        if (!cssLen.isAuto()) {
            int val = cssLen.resolve(width, child.element.getFontSize(), child.element.getBaseFontSize());
            // Bottom is measured from the page height, not from the containing block.
            y = c.getPageHeight() - child.getOuterHeight() - val;
        }

        cssLen = child.element.getStyle().getLength("left");
        if (!cssLen.isAuto()) {
            int val = cssLen.resolve(width, child.element.getFontSize(), child.element.getBaseFontSize());
            x = val;
        }

        cssLen = child.element.getStyle().getLength("top");
        if (!cssLen.isAuto()) {
            int val = cssLen.resolve(width, child.element.getFontSize(), child.element.getBaseFontSize());
            y = val;
        }

        c.pushOffset(new Cursor(x, y));
    }

    /**
     * Left and top are resolved against a zero reference width here, and the child's dump follows
     * one indent deeper.
     */
    @Override
    public StringBuilder dump(int level, int indent) {
        StringBuilder builder = indentation(indent);
        int opx = child.element.getStyle()
                .getLength("left")
                .resolve(0, child.element.getFontSize(), child.element.getBaseFontSize());
        int opy = child.element.getStyle()
                .getLength("top")
                .resolve(0, child.element.getFontSize(), child.element.getBaseFontSize());

        builder = new StringBuilder(builder);
        builder.append("<abs " + opx + ", " + opy + ">\n");

        builder.append(child.dump(level, indent + 1));
        return builder;
    }

    @Override
    public String toString() {
        return "[abs " + child.toString() + "]";
    }

    public void setParentBlock(AbsoluteItem parentBlock) {
        this.parentBlock = parentBlock;
    }
}
