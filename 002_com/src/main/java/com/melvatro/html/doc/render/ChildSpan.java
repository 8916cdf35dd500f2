/*
 * Wraps one layout box so that it can be shifted by its own offset inside a row: rendering,
 * positioning and measuring calls push this.offset on the page renderer's offset stack, delegate
 * to the wrapped box and pop again. Size queries such as base offset, width, maximum height,
 * column count and the nesting and flex flags are answered by the wrapped box. The wrapper itself
 * reports no children and no free height.
 */
package com.melvatro.html.doc.render;

import java.io.IOException;
import java.util.List;

import com.melvatro.html.doc.render.to.LayoutState.Placement;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.doc.util.FloatSize;

class ChildSpan extends LayoutBox {
    public LayoutBox wrapped;
    public FloatSize margins;
    public Row row;
    public float offset3;


    public ChildSpan(final Box src, final Row row2) throws IOException {
        super(src.element);
        // When the wrapped box's parent is already a wrapper, the grandparent is taken, so
        // wrappers do not chain in the parent line; the wrapped box is then reparented to this
        // wrapper.
        if (src.getParent() instanceof ChildSpan) {
            setParent(src.getParent().getParent());
        } else {
            setParent(src.getParent());
        }
        src.setParent(this);
        this.wrapped = (LayoutBox) src;
        this.row = row2;
        this.margins = new FloatSize();
        this.offset = new FloatPoint(0.0f, 0.0f);
        // Height of the row plus its column count; 0 without a row.
        this.offset3 = ((row2 != null) ? (row2.bounds.getHeight() + row2.getColumnCount()) : 0.0f);
    }

    @Override
    public int getLevel() throws IOException {
        if (this.row == null || this.row instanceof Row) {
            if (this.getParent() != null) {
                return ((this.offset != null) ? ((int) this.offset.getY()) : 0) + this.getParent().getLevel();
            }
            if (this.offset == null) {
                return this.getExtraWidth();
            }
            return (int) this.offset.getY();
        } else {
            return ((this.offset != null) ? ((int) this.offset.getY()) : 0) + this.row.getLevel();
        }
    }

    @Override
    protected boolean isNestedInContainer() {
        return this.wrapped.isNestedInContainer();
    }

    @Override
    protected boolean isFlexItem() {
        return this.wrapped.isFlexItem();
    }

    @Override
    public int measureContent(final Placement checkMeasure) throws IOException {
        final PageRenderer canvas = (PageRenderer) this.getCanvas();
        // Stops at the wrapped box when there is no placement, or when the placement targets it at
        // offset 0, returning the renderer's entry count without descending.
        if (checkMeasure == null || (checkMeasure.box == this.wrapped && checkMeasure.offset == 0)) {
            return canvas.entryCount();
        }
        // The offset is pushed only around the delegate call, so later siblings are not shifted.
        canvas.pushOffset(this.offset);
        final int measureContent = this.wrapped.measureContent(checkMeasure);
        canvas.popOffset();
        return measureContent;
    }

    @Override
    public LineBreakResult renderChildren(final List<Placement> measures, final int measureLevel, final int offset) throws IOException {
        final PageRenderer canvas = (PageRenderer) this.getCanvas();
        LineBreakResult lineBreakResult = LineBreakResult.OK;
        // A missing wrapped box counts as success, with nothing drawn.
        if (this.wrapped == null) {
            return LineBreakResult.OK;
        }
        canvas.pushOffset(this.offset);
        lineBreakResult = this.wrapped.renderChildren(measures, measureLevel, offset);
        canvas.popOffset();
        return lineBreakResult;
    }

    @Override
    public LineBreakResult renderBlock() throws IOException {
        final PageRenderer canvas = (PageRenderer) this.getCanvas();
        LineBreakResult lineBreakResult = LineBreakResult.OK;
        if (this.wrapped == null) {
            return LineBreakResult.OK;
        }
        canvas.pushOffset(this.offset);
        lineBreakResult = this.wrapped.renderBlock();
        canvas.popOffset();
        return lineBreakResult;
    }

    @Override
    public boolean isPositioned() throws IOException {
        if (this.wrapped == null) {
            return true;
        }
        final PageRenderer canvas = (PageRenderer) this.getCanvas();
        canvas.pushOffset(this.offset);
        final boolean positioned = this.wrapped.isPositioned();
        canvas.popOffset();
        return positioned;
    }

    @Override
    public LineBreakResult render(final LayoutPhase testOnly) {
        return null;
    }

    /**
     * Negative margins are added back as positive extra space. Example: base offset 20, top margin
     * -4 and bottom margin 3 give 20 + 4 = 24.
     */
    @Override
    public float getBaseOffsetChecked() throws IOException {
        float n = 0.0f;
        final float marginTop = this.wrapped.getMarginTop();
        final float marginBottom = this.wrapped.getMarginBottom();
        if (marginTop < 0.0f) {
            n -= marginTop;
        }
        if (marginBottom < 0.0f) {
            n -= marginBottom;
        }
        return this.wrapped.getBaseOffset() + n;
    }

    @Override
    public float getBaseOffset() {
        return this.wrapped.getBaseOffset();
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public int getFreeHeight() {
        return 0;
    }

    @Override
    public Box getChildBox(final Box assignAnchor) {
        return null;
    }

    @Override
    public int computeWidth(final float unconstrained) throws IOException {
        return this.wrapped.computeWidth(unconstrained);
    }

    @Override
    public int getMaxHeight2() throws IOException {
        return this.wrapped.getMaxHeight2();
    }

    @Override
    public int getColumnCount() throws IOException {
        return this.wrapped.getColumnCount();
    }
}
