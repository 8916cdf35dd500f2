/*
 * A row layout node that holds at most one child renderer and hands most layout, measuring,
 * rendering and anchor work to it. placeItem stores a Renderer child in currentChild, grows
 * usedHeight and rowIndex to fit it, and advances baseOffset by the child's width. renderBlock,
 * measureContent, renderChildren and isPositioned push the row's bounds point as the canvas
 * origin, delegate to the child, then pop the origin again. The canvas comes from the child when
 * there is one, otherwise from the parent. Several methods return defaults when no child is
 * stored, but measureContent assumes one exists.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.AttributeValue;
import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LayoutState.Placement;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.FloatBox;
import com.melvatro.html.doc.util.SizeSpec;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class SingleChildRow extends Row {
    public Renderer currentChild;

    public SingleChildRow(LayoutBox parent, FloatBox bounds, boolean isLast, int index) {
        super(parent, bounds, isLast, index);
    }

    @Override
    public LineBreakResult placeItem(Box box, LayoutState layoutState) throws IOException {
        if (box instanceof Renderer) {
            Renderer lb = (Renderer) box;
            float width = lb.getWidth();
            int maxHeight = lb.getMaxHeight();
            int itemHeight = lb.measure(layoutState);
            // offset is the current gap between rowIndex and usedHeight, and f is the same kind of
            // gap for the item (its max height minus its measured height).
            float offset = this.rowIndex - this.usedHeight;
            float f = maxHeight - itemHeight;
            // Example: usedHeight 10 and rowIndex 14 give offset 4; an item measuring 12 with max
            // height 15 gives f 3. Since 12 > 10, usedHeight becomes 12, and because 4 > 3
            // rowIndex becomes 12 + 4 = 16, keeping the larger gap.
            if (itemHeight > this.usedHeight || maxHeight > this.rowIndex || f > offset) {
                this.usedHeight = Math.max(this.usedHeight, itemHeight);
                if (offset > f) {
                    this.rowIndex = this.usedHeight + ((int) offset);
                } else {
                    this.rowIndex = this.usedHeight + ((int) f);
                }
            }
            // The child is given baseOffset before baseOffset advances, so it receives the row
            // position that comes before this item.
            lb.setWidth(this.baseOffset);
            // An empty child wider than the space left shifts the row left by the overflow; for
            // example, width 50 with 30 remaining moves x left by 20.
            if (((LayoutBox) box).isEmpty() && width > this.remainingWidth) {
                this.bounds.setX(this.bounds.getX() - (width - this.remainingWidth));
            }
            // remainingWidth may drop below zero here, and the float result is truncated to int.
            this.remainingWidth = (int) (this.remainingWidth - width);
            this.baseOffset += width;
            // Only on the last row is the advanced baseOffset clamped to limit.
            if (this.isLast && this.baseOffset > this.limit) {
                this.baseOffset = this.limit;
            }
            lb.setParent(this);
            // Any previously stored child is replaced, because the row keeps just one.
            this.currentChild = lb;
            return LineBreakResult.OK;
        } else if (box instanceof TextRenderer) {
            return placeInline(box, 0, layoutState);
        } else {
            return LineBreakResult.OK;
        }
    }

    @Override
    public void collectAnchors(Map<String, Box> users) {
        if (this.currentChild != null) {
            // The child's own anchor is collected before the anchors of its descendants.
            collectAnchor(users, (Box) this.currentChild);
            ((Box) this.currentChild).collectAnchors(users);
        }
    }

    @Override
    public LineBreakResult renderBlock() throws IOException {
        PageRenderer doc;
        LineBreakResult result = LineBreakResult.OK;
        // Inside a FlowContainer the canvas is taken from the parent, and the child's render
        // context is registered with it before drawing.
        if (getParent() instanceof FlowContainer) {
            doc = (PageRenderer) getParent().getCanvas();
            if (this.currentChild != null) {
                ((Box) this.currentChild).element.getRenderContext().register(doc);
            }
        } else {
            doc = (PageRenderer) getCanvas();
        }
        doc.pushOrigin(this.bounds.getPoint());
        doc.setIndent(this.baseOffset);
        if (this.currentChild != null) {
            AttributeValue id = ((Box) this.currentChild).element.getAttributes().getAttribute("id");
            if (id != null) {
                float position = doc.getCursor().getTop();
                // An anchor is recorded only when the cursor top lies in [0, pageHeight), and it
                // is placed the top inset above the cursor.
                if (position >= 0.0f && position < doc.getPageHeight()) {
                    doc.addAnchor(position - getTopInset(), id.toString());
                }
            }
            result = ((Box) this.currentChild).renderBlock();
        }
        // endBlock runs while the row origin is still pushed, and popOrigin then restores the
        // origin from before this call.
        doc.endBlock();
        doc.popOrigin();
        return result;
    }

    @Override
    public float getOffset() {
        return 0.0f;
    }

    @Override
    public boolean isPositioned() throws IOException {
        boolean isPositioned = true;
        PageRenderer doc = (PageRenderer) getCanvas();
        doc.pushOrigin(this.bounds.getPoint());
        if (this.currentChild != null) {
            isPositioned = ((Box) this.currentChild).isPositioned();
        }
        doc.popOrigin();
        return isPositioned;
    }

    @Override
    public int measureContent(Placement placement) throws IOException {
        int size;
        PageRenderer doc = (PageRenderer) getCanvas();
        doc.pushOrigin(this.bounds.getPoint());
        // The child's bottom (top plus max height) is captured before measuring, so any growth can
        // be added to rowIndex afterwards.
        int sibling = ((int) ((LayoutBox) this.currentChild).offset.getTop()) + ((LayoutBox) this.currentChild).getMaxHeight();
        // A page-break child moves the row so that its top matches the placement; for example,
        // position 300 with offsetTop 280 moves it down 20 and marks the document as moved.
        if (this.currentChild instanceof PageBreakRenderer) {
            int pos = placement.getPosition();
            float offsetTop = doc.getOffsetTop();
            int dY = pos - ((int) offsetTop);
            this.bounds.moveY(dY);
            size = doc.getContentSize();
            if (dY != 0) {
                doc.markMoved();
            }
        } else {
            size = ((LayoutBox) this.currentChild).measureContent(placement);
        }
        int newSibling = ((int) ((LayoutBox) this.currentChild).offset.getTop()) + ((LayoutBox) this.currentChild).getMaxHeight();
        doc.popOrigin();
        // For example, a child bottom of 40 before measuring and 55 after adds 15 to rowIndex.
        this.rowIndex += newSibling - sibling;
        return size;
    }

    @Override
    public LineBreakResult renderChildren(List<Placement> placements, int offset, int height) throws IOException {
        LineBreakResult lineBreakResult = LineBreakResult.OK;
        if (this.currentChild == null) {
            return lineBreakResult;
        }
        if (getCanvas() instanceof PageRenderer) {
            PageRenderer doc = (PageRenderer) getCanvas();
            doc.pushOrigin(this.bounds.getPoint());
            float f = doc.getOffsetTop();
            // The row is skipped when it ends at or above the window [offset, offset + height] or
            // starts below it; with offset 0 and height 800, a row at 900 is skipped.
            if (f + getHeight() <= offset || f > offset + height) {
                doc.popOrigin();
                return lineBreakResult;
            }
            // a child that may break inside and overflows the visible range is deferred to a new placement
            if (((LayoutBox) this.currentChild).hasPageBreakInside() && f + getHeight() > offset + height && getHeight() < doc.getPageHeight()) {
                Placement placement = createCursorAt(true, 0);
                // If the document already holds this placement, nothing is added and the result
                // stays OK.
                if (!doc.hasPlacement(placement)) {
                    placements.add(placement);
                    lineBreakResult = new LineBreakResult(1, doc);
                }
                doc.popOrigin();
                return lineBreakResult;
            }
            lineBreakResult = ((Box) this.currentChild).renderChildren(placements, offset, height);
            doc.popOrigin();
        }
        return lineBreakResult;
    }

    @Override
    public LayoutState getCanvas() {
        // The child's canvas is preferred, then the parent's; with neither, the result is null.
        return this.currentChild == null ? getParent() == null ? null : getParent().getCanvas() : ((Box) this.currentChild).getCanvas();
    }

    @Override
    public boolean isBreakAt(int offsetY) throws IOException {
        boolean result = true;
        if (this.currentChild != null) {
            // With no child, any offset counts as a break.
            result &= ((Box) this.currentChild).isBreakAt(offsetY);
        }
        return result;
    }

    @Override
    public LayoutBox getBlockParent() {
        return (LayoutBox) this.currentChild;
    }

    @Override
    public boolean isBlank() {
        // forceContent overrides everything, and a child with display none leaves the row blank.
        if (this.forceContent) {
            return false;
        }
        if (this.currentChild == null) {
            return true;
        }
        if (((Box) this.currentChild).element.getDisplay() == CssDisplay.NONE) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isRedundantWith(Row r) {
        return false;
    }

    @Override
    public StringBuilder describe(int mode, int indent) throws IOException {
        StringBuilder res = indent(indent);
        StringBuilder stringBuilder = new StringBuilder(res);
        // The row origin is printed as truncated ints, followed by the child's description
        // indented one more level.
        stringBuilder.append("<row> (").append((int) this.bounds.getX()).append(", ").append((int) this.bounds.getY()).append(")\n");
        if (this.currentChild != null) {
            stringBuilder.append(this.currentChild.describe(mode, indent + 1));
        }
        return stringBuilder;
    }

    @Override
    public float getNestedHeight(float size) throws IOException {
        // -1 signals that there is no child; otherwise the child's top offset is returned whatever
        // size is passed.
        return this.currentChild == null ? -1.0f : ((LayoutBox) this.currentChild).getOffsetTop();
    }

    @Override
    public float measureMaxItem(LayoutState layoutState) throws IOException {
        if (this.currentChild != null) {
            // A self-measuring child reports its measured size, others report their baseline
            // offset, and an empty row falls back to usedHeight.
            if (this.currentChild instanceof SelfMeasuringRenderer) {
                return this.currentChild.measure(layoutState);
            }
            return ((LayoutBox) this.currentChild).getBaselineOffset(layoutState);
        } else {
            return this.usedHeight;
        }
    }

    @Override
    public boolean startsEmpty() {
        if (this.currentChild == null) {
            return true;
        }
        LayoutBox lb = (LayoutBox) this.currentChild;
        // The row starts empty only when its child has zero inline offset and is neither a
        // horizontal rule nor a page break.
        return (lb.getInlineOffset() != 0 || (lb instanceof HorizontalRuleRenderer) || (lb instanceof PageBreakRenderer)) ? false : true;
    }

    @Override
    public float getMaxLineHeight() throws IOException {
        if (this.currentChild == null) {
            return 0.0f;
        }
        SizeSpec margins = ((Box) this.currentChild).getSizeSpec();
        // With a relative size spec, baseOffset is divided by the factor resolved from 1.0 against
        // this element; for example, 120 with a factor of 1.5 gives 80.
        if (margins.isRelative()) {
            // the stored offset over the factor; the stored offset itself is left as it is
            return this.baseOffset / margins.resolve(1.0f, this.element);
        }
        return this.baseOffset;
    }

    @Override
    public boolean hasSingleBlock() {
        return this.currentChild != null;
    }

    public boolean hasTextChild() {
        // True only when the stored child is a PageBreakRenderer.
        return this.currentChild == null ? false : this.currentChild instanceof PageBreakRenderer;
    }

    @Override
    public boolean hasNoItems() {
        return this.currentChild == null;
    }

    @Override
    public void finishLayout() {}

    @Override
    public boolean isFloating() {
        // The row counts as floating only for a LayoutBox2 child whose absoluteBoxes is non-null.
        return this.currentChild != null && (this.currentChild instanceof LayoutBox2) && ((LayoutBox2) this.currentChild).absoluteBoxes != null;
    }
}
