/*
 * Makes a box that reports zero height and measure to layout, skips its children, and paints a
 * title and its superclass content only when the canvas is complete or the tag forces painting.
 * Its level comes from an attached anchor, or is summed from its own offsets and its parent chain.
 */
package com.melvatro.html.doc.render;

import java.io.IOException;
import java.util.List;

import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.parser.ElementType;

public class LabelBox extends LayoutBox2 implements RenderBox{

    public String label;
    public MarkupAnchor anchor;
    /**
     * Set by setOffset2 and returned by getBaseline.
     */
    private int spacing;

    public LabelBox(Element elem) {
        super(elem);
    }

    @Override
    public void setSize(int w, int h) {  
        // Writes w and h into the element text as decimal strings.
        this.element.setText(""+w, ""+h);
    }

    @Override
    public int getColumnCount() throws IOException {
        if (this.element != null) {
            return super.getColumnCount();
        }
        return 0;
    }

    @Override
    public int getMaxHeight2() { return 0; }

    @Override
    public int measure(LayoutState  lTOs) { return 0; }

    /**
     * Calls the superclass height directly, bypassing this class's getMaxHeight2, which returns 0.
     */
    @Override
    public int getColumnIndex() throws IOException { return super.getMaxHeight2(); }

    @Override
    public LineBreakResult  render(Box.LayoutPhase layoutPhase) throws IOException {
        return super.render(layoutPhase);
    }

    @Override
    public LineBreakResult renderBlock() throws IOException {
        LineBreakResult i = LineBreakResult.OK;
        PageRenderer p = (PageRenderer) this.getCanvas();
        // Otherwise nothing is painted and OK is returned.
        if (p.isComplete() || this.element.getTag() == ElementType.FORCED_PAINT_TAG || this.element.getTag() == ElementType.FORCED_PAINT_TAG_ALT) {
            // When a title is shown, it is drawn before the superclass content and finishInlineBox
            // closes it afterwards.
            final boolean adjust = this.canShowTitle(p);
            if (adjust) {
                p.drawStyledText(this.getTitle(p), this.getLabelHeight(), this.getMaxHeight2(), this.getLang(), null);
            }
            i = super.renderBlock();
            if (adjust) {
                p.finishInlineBox();
            }
        }
        return i;
    }

    @Override
    public LineBreakResult renderChildren(List<LayoutState.Placement> list, int aPos, int aLen) {
        return LineBreakResult.OK;
    }

    @Override
    public int measureContent(LayoutState.Placement arr) {
        return  this.getCanvas().entryCount();
    }

    @Override
    public int getLevel() throws IOException {
        // An attached anchor's level takes precedence over the box's own position.
        if (this.getAnchor() != null) {
            return this.getAnchor().getLevel();
        }
        if (this.getParent() != null) {
            // Sum of form top, offset y, parent level and shiftY, with null parts counted as 0.
            // Values 10, 5, 100 and 2 give 117.
            return
                    (this.form != null ? (int) this.form.origin.getTop() : 0) +
                    (this.offset != null ? (int) this.offset.getY() : 0) +
                    this.getParent().getLevel() + this.shiftY;
        } else {
            // A box with no parent uses getExtraWidth when no offset is set.
            return (this.offset == null ? this.getExtraWidth() : (int) this.offset.getY()) + this.shiftY;
        }
    }

    @Override
    public MarkupAnchor getAnchor() {
        return anchor;
    }

    @Override
    public void addChild(MarkupAnchor lb) {
         // Replaces any earlier anchor.
         this.anchor = lb;
    }


    @Override
    public void setOffset2(int aOffset) {
        this.spacing = aOffset;
    }

    @Override
    public int getBaseline() {
        return this.spacing;
    }

}
