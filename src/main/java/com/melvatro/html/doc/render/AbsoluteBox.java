/*
 * Wraps a positioned child box and shifts the layout state's origin before handing painting,
 * page-break checks, range rendering and pending-offset lookups to that child. The shift is
 * recomputed on every call from the child's style. It starts at the anchor's position when an
 * anchor with a border is set. Defined right and bottom insets then replace it, measured from the
 * parent's padding box, and defined left and top override those. Each delegating method pops every
 * offset it pushes onto the LayoutState, so the state's box stack is left as it was found.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LayoutState.Placement;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.util.Length;
import java.io.IOException;
import java.util.List;

public class AbsoluteBox extends RenderBox {
    
    public RenderBox2 child;
    
    /**
     * Optional placeholder left in the flow; computeOffset starts from its position only when its
     * border is set, and renderRange cancels the current x whenever it is non-null.
     */
    public PlaceholderItem anchor;

    /**
     * Refreshed from the child's "z-index" style on every layout call, defaulting to 0.
     */
    public int zIndex;
    
    public AbsoluteBox(RenderBox2 child, RenderBox2 parent) {
        // The wrapper has no element of its own; every style lookup below goes through
        // child.element.
        super(null);
        setParent(parent);
        // The child gets the wrapper's parent, so parent-relative insets in computeOffset measure
        // against the same box.
        child.setParent(parent);
        child.contentLayout = this;

        this.child = child;
    }
    
    @Override public LineBreakResult paint() throws IOException {
        PageRenderer r = (PageRenderer)getOutput();
        applyOffset();
        LineBreakResult ret = child.paint();
        r.popBox();
        return ret;
    }

    @Override public boolean needsPageBreak() throws IOException {
        LayoutState r = getOutput();
        if (child == null) {
            // With no child there is nothing to measure, and returning here pushes nothing.
            return true;
        }
        
        int thisPage = getAbsoluteY();
        float currentY = r.getCurrentY();
        // getAbsoluteY returns the computed y offset, so this shift moves from the current y to
        // that offset.
        r.pushBox(new FloatPoint(0, (thisPage - currentY)));

        // Second push; both are undone by the two pops below.
        applyOffset();

        boolean result = child.needsPageBreak();

        r.popBox();
        r.popBox();
        
        return result;
    }
    
    @Override public LineBreakResult layout(LayoutPhase phase) throws IOException {
        LineBreakResult ret = child.layout(phase);
        zIndex = child.element.getStyle().getInt("z-index", 0);
        return ret;
    }

    @Override public LineBreakResult renderRange(
            List<Placement> rendered, int rangeStart, int rangeEnd) throws IOException {
        LayoutState r = getOutput();
        int thisPage = getAbsoluteY();
        float currentY = r.getCurrentY();
        // With an anchor, the negative current x cancels the horizontal position, e.g. a current x
        // of 40 gives a shift of -40.
        r.pushBox(new FloatPoint(anchor == null ? 0 : -r.getPosition().getX(), thisPage - currentY));
        LineBreakResult ret = child.renderRange(rendered, rangeStart, rangeEnd);
        r.popBox();
        return ret;
    }

    private void applyOffset() {
        FloatPoint d = computeOffset();
        getOutput().pushBox(d);
    }
    
    private FloatPoint computeOffset() {
        LayoutState r = getOutput();
        float wi = r.getAvailableWidth();
        float x  = 0;
        float y  = 0;
        if (anchor != null && anchor.border != null) {
            y = anchor.getAbsoluteY() - r.getCurrentY();
            x = anchor.x;
        }
        Length rightLength = child.element.getStyle().getLength("right");
        if (!rightLength.isUndefined()) {
            // Parent width includes padding, e.g. content 300 plus padding 10 on each side gives
            // 320; a child 100 wide with right 20 gets x = 320 - 100 - 20 = 200.
            float parentWidth = getParent().contentWidth + getParent().getPaddingLeft(wi) + getParent().getPaddingRight(wi);
            int right = rightLength.resolveInt(wi, child.element);
            x = parentWidth - child.getOuterWidth() - right;
        }
        Length bottomLength = child.element.getStyle().getLength("bottom");
        if (!bottomLength.isUndefined()) {
            // Same rule vertically, using the parent's resolved height plus top and bottom
            // padding.
            float parentHeight = getParent().resolvedHeight + getParent().getPaddingTop(wi) + getParent().getPaddingBottom(wi);
            int bottom = bottomLength.resolveInt(wi, child.element);
            y = parentHeight - child.getOuterHeight() - bottom;
        }
        // Left and top are applied after right and bottom, so when both insets of a pair are
        // defined, left and top win.
        Length leftLength = child.element.getStyle().getLength("left");
        if (!leftLength.isUndefined()) {
            int left = leftLength.resolveInt(wi, child.element);
            x = left;
        }
        Length topLength = child.element.getStyle().getLength("top");
        if (!topLength.isUndefined()) {
            int top = topLength.resolveInt(wi, child.element);
            y = top;
        }
        return new FloatPoint(x, y);
    }

    /**
     * Both getters truncate the computed offset to int: y here, x in getAbsoluteX.
     */
    @Override public int getAbsoluteY() {
        // Recomputes from the current layout state each time, so the result follows the state's
        // current y and available width.
        FloatPoint d = computeOffset();
        return (int)d.getY();
    }

    @Override public int getAbsoluteX() {
        FloatPoint d = computeOffset();
        return (int)d.getX();
    }

    @Override public StringBuilder toTreeString(int dumpMode, int depth) {
        StringBuilder r = indent(depth);
        // Lengths here are resolved against a width of 0, so this label can differ from the
        // offsets computeOffset resolves against the available width.
        int left = child.element.getStyle().getLength("left").resolveInt(0, child.element);
        int top  = child.element.getStyle().getLength("top").resolveInt(0, child.element);
        StringBuilder sb = new StringBuilder(r);
        sb.append("<abs " + left + ", " + top + ">\n");
        sb.append(child.toTreeString(dumpMode, depth + 1));
        return sb;
    }

    @Override public String toString() {
        return "[abs " + child.toString() + "]";
    }

    public void setAnchor(PlaceholderItem anchor) {
        this.anchor = anchor;
    }

    public void renderAt(Placement item) throws IOException {
        // Shifts only vertically, to this box's computed y, and discards the child's pending
        // offset.
        PageRenderer r = (PageRenderer)getOutput();
        int thisPage = getAbsoluteY();
        float currentY = r.getCurrentY();
        r.pushBox(new FloatPoint(0, thisPage - currentY));
        child.getPendingOffset(item);
        r.popBox();
    }
    
}
