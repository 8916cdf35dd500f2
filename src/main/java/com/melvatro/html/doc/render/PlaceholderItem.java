/*
 * A zero-size marker left in the flow for a positioned child box. When painting, rendering a range
 * or asking for a pending offset, it pushes an offset computed from the child's right, bottom,
 * left and top styles, delegates to the child, then pops the offset. With no child, paint and
 * renderRange do nothing and getPendingOffset returns the layout state's top offset. Its width,
 * height, span and baseline are all 0, so it takes no room in its row. AbsoluteBox reads its x,
 * absolute y and border when anchoring.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LayoutState.Placement;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.util.Length;
import java.io.IOException;
import java.util.List;

public final class PlaceholderItem extends BaseRenderBox {
    
    /**
     * May stay null until setChild is called; the delegating methods check for that before
     * computing an offset.
     */
    private RenderBox2 child;

    public PlaceholderItem(DocElement element) {
        super(element);
    }

    @Override public RenderBox appendChild(RenderBox box) {
        return null;
    }

    @Override public LineBreakResult layout(LayoutPhase layoutPhase) {
        return LineBreakResult.OK;
    }

    @Override public LineBreakResult paint() throws IOException {
        if (child == null) {
            return LineBreakResult.OK;
        }
        FloatPoint d = computeOffset();
        LayoutState r = getOutput();
        r.pushBox(d);
        LineBreakResult ret = child.paint();
        r.popBox();
        return ret;
    }

    @Override public LineBreakResult renderRange(
            List<Placement> rendered, int rangeStart, int rangeEnd) throws IOException {
        if (child == null) {
            return LineBreakResult.OK;
        }
        FloatPoint d = computeOffset();
        LayoutState r = getOutput();
        r.pushBox(d);
        LineBreakResult ret = child.renderRange(rendered, rangeStart, rangeEnd);
        r.popBox();
        return ret;
    }

    @Override public int getPendingOffset(Placement item) throws IOException {
        LayoutState r = getOutput();
        if (child == null) {
            return (int) r.getTopOffset();
        }
        FloatPoint d = computeOffset();
        r.pushBox(d);
        int i = child.getPendingOffset(item);
        r.popBox();
        return i;
    }

    public FloatPoint computeOffset() {
        // Dereferences child, so callers must have set it first.
        float wi = child.availableWidth;
        float x  = 0;
        float y  = 0;
        Length rightSpec = child.element.getStyle().getLength("right");
        // An inset applies here whenever it is not auto.
        if (!rightSpec.isAuto()) {
            float parentWidth = child.getParent().contentWidth + child.getParent().getPaddingLeft(wi) + child.getParent().getPaddingRight(wi);
            int right = rightSpec.resolveInt(wi, child.element);
            x = parentWidth - child.getOuterWidth() - right;
        }
        Length bottomSpec = child.element.getStyle().getLength("bottom");
        if (!bottomSpec.isAuto()) {
            // Parent height adds border rather than padding, e.g. height 200 with borders of 1
            // gives 202; a child 50 high with bottom 10 gets y = 142.
            float parentHeight = child.getParent().resolvedHeight + child.getParent().getBorderTop(wi) + child.getParent().getBorderBottom(wi);
            int bottom = bottomSpec.resolveInt(wi, child.element);
            y = parentHeight - child.getResolvedHeight() - bottom;
        }
        Length leftSpec = child.element.getStyle().getLength("left");
        if (!leftSpec.isAuto()) {
            int left = leftSpec.resolveInt(wi, child.element);
            // Subtracting this marker's own x measures left from the parent, e.g. marker x 30 and
            // left 10 give a shift of -20.
            x = -this.x + left;
        }
        Length topSpec = child.element.getStyle().getLength("top");
        // Top is applied only when the marker sits in a row that has a parent; its top offset is
        // subtracted so top counts from that parent.
        if (!topSpec.isAuto() && border != null && border.getParent() != null) {
            int top = topSpec.resolveInt(wi, child.element);
            y = -border.getParent().getTopOffset() + top;
        }
        return new FloatPoint(x, y);
    }

    public RenderBox2 getChild() {
        return child;
    }

    public void setChild(RenderBox2 child) {
        this.child = child;
    }

    @Override public boolean isFloated() {
        return false;
    }

    @Override public int calculateWidth(float wi) {
        return 0;
    }

    @Override public float getHeightValue() {
        return 0f;
    }

    @Override public float getOuterWidth() {
        return 0f;
    }

    @Override public int getSpan() {
        return 0;
    }

    @Override public int getBaselineOffset(LayoutState state) {
        return 0;
    }

    @Override public int getResolvedHeight() {
        return 0;
    }

    @Override public int getAbsoluteX() {
        int r = 0;
        // Requires a parent; adds the row's offset for this marker when the marker is in a row.
        r += getParent().getAbsoluteX();
        r += border == null ? 0 : border.computeOffset(this);
        return r;
    }

    @Override public StringBuilder toTreeString(int detail, int indent) {
        // Prints a fixed label whatever the detail level.
        StringBuilder sb = new StringBuilder(indent(indent));
        sb.append("<markup-anchor>\n");
        return sb;
    }
}
