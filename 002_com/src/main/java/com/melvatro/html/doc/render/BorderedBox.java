/*
 * Lays out and paints a block box that pulls one LEGEND child out of its normal children and draws
 * it over a gap in the top border. getChildBox captures that child. render lays the child out
 * first and widens the inner insets from its size, then runs the superclass layout. renderBlock
 * paints the block through the superclass and then paints the child on top. paintTopBorder draws
 * the top border as two runs that leave a gap for the child. The child field is set in getChildBox
 * and read by every later step, so children must be attached before layout or painting.
 */
package com.melvatro.html.doc.render;

import java.io.IOException;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.parser.ElementType;

/**
 * Block box that draws its legend child in a gap of the top border.
 */
public final class BorderedBox extends ListItemRender {
    /**
     * LEGEND box captured by getChildBox. While it is null, layout, width and border painting fall
     * back to the superclass. If several LEGEND children arrive, the last one wins.
     */
    private LayoutBox child;
    /**
     * Only ever grows, through setLeftInset's Math.max, and is added to getInnerLeft.
     */
    public int leftInset;
    public int rightInset;
    /**
     * Used mostly as 5+DEFAULT_INSET, an extra 10 added to the child's width and to its vertical
     * clearance.
     */
    public static final int DEFAULT_INSET = 5;

    public BorderedBox(Element elem) {
        super(elem);
    }

    @Override
    public Box getChildBox(Box child_box) throws IOException {
        // Boxes with no element, or with display none, are dropped by returning null.
        if ((child_box == null) || (child_box.element == null) || (child_box.element.getCss() == CssDisplay.NONE)) {
            return null;
        } else {
            // A LEGEND child is not handed to the superclass, so it never joins normal child
            // layout; it is reparented and kept for render and renderBlock.
            if (child_box.element.getTag() == ElementType.LEGEND) {
                child_box.setParent(this);
                // The cast assumes every LEGEND box is a LayoutBox; any other type throws
                // ClassCastException.
                this.child = (LayoutBox)child_box;
                return child_box;
            } else {
                return super.getChildBox(child_box);
            }
        }
    }

    @Override
    public LineBreakResult render(Box.LayoutPhase layoutPhase) throws IOException {
        final LayoutState  canvas = (LayoutState)this.getCanvas();
        // Read before pushWidth changes the width. It is passed to the inset setters, which do not
        // use it.
        final float av_width = canvas.currentWidth();
        float f = 0;

        if (this.child != null) {
            // The same offset is the child's origin during layout and the outer push during
            // painting.
            this.offset = new FloatPoint(this.getLeftExtent(), this.getExtraWidth());

            // Width change for the child: with a horizontal extent of 4, adjust is 6 and a width
            // of 300 becomes 294. An extent above 10 makes adjust negative and widens it.
            final int adjust = (5+DEFAULT_INSET) - this.getHorizontalExtent();

            canvas.pushWidth(canvas.currentWidth() - adjust);
            canvas.pushBox(this.offset);
            final LineBreakResult subResult = this.child.render(layoutPhase);
            canvas.popBox();
            canvas.popWidth();
            // A failed child layout ends render early unless canvas.cannotStretch is set. Both
            // pushes are already popped at that point, so the canvas stacks stay balanced.
            if (subResult != LineBreakResult.OK && !canvas.cannotStretch) {
                return subResult;
            }

            final int lbox = this.child.getMaxHeight2();

            // Vertical space the child needs, later used as a floor for baseOffset.
            f =  this.child.getLabelHeight() + (5+DEFAULT_INSET);

            // Half the child height minus half the label width. With lbox 20 and label width 7,
            // the right inset is 10-3=7 and the left inset is 10-4=6. A negative value leaves the
            // inset unchanged because the setters keep the maximum.
            this.setRightInset(lbox / 2 - this.getLabelWidth() / 2, av_width);
            this.setLeftInset(lbox / 2 - (this.getLabelWidth() + 1) / 2, av_width);
        }

        // Runs after the insets are set, so the getInnerLeft and getInnerRight overrides already
        // include them.
        LineBreakResult lbr = super.render(layoutPhase);

        // baseOffset only grows. Without a child f stays 0 and baseOffset is unchanged.
        this.baseOffset = Math.max(this.baseOffset, f);

        return lbr;
    }


    @Override
    public LineBreakResult renderBlock() throws IOException {
        final PageRenderer p = (PageRenderer)this.getCanvas();

        // The block is painted first so the child painted below lands on top of it.
        LineBreakResult result = super.renderBlock();

        if (result != LineBreakResult.OK) {
            return result;
        }

        // paint child on top
        if (this.child != null) {
            final int child_height = this.child.getMaxHeight2();
            // Document opacity below 1 brackets the child paint between setLeftMargin and
            // flushTable.
            final float opacity = this.element.getDocument().getAttribute("opacity", 1.f);

            if (opacity < 1.f) p.setLeftMargin(opacity);

            p.pushBox(this.offset);

            // Vertical origin: form.bottom minus measure, inner left, half the label width and
            // half the child height. Horizontally it is shiftX plus 5.
            final FloatPoint origin_adj = new FloatPoint(this.shiftX + 5.f, this.form.bottom - this.measure(p) - this.getInnerLeft() - this.getLabelWidth() / 2 - child_height / 2);

            p.pushBox(origin_adj);
            // Once a child is painted, its result replaces the superclass OK.
            result = this.child.renderBlock();

            if (opacity < 1.f) p.flushTable();

            // Pops the two boxes in reverse order of their pushes.
            p.popBox();
            p.popBox();
        }

        return result;
    }

    @Override
    public int  computeWidth(float aMaxSpace) throws IOException {
        // With a superclass width of 120 and a child preferred width of 130, the result is
        // max(120, 140) = 140.
        return Math.round(Math.max(super.computeWidth(aMaxSpace), this.child == null ? 0 : child.getPreferredWidth(aMaxSpace)+(5+DEFAULT_INSET)));
    }

    @Override
    protected void paintTopBorder(final int[] border_out_x, final int[] border_out_y, final PageRenderer g, final Color2 top_color, final String top_style) throws IOException {
        if (this.child == null) {
            super.paintTopBorder(border_out_x, border_out_y, g, top_color, top_style);
            return;
        }

        // Style code 0 draws each run as one polyline; any other code draws two separate segments.
        final int top_style_int = this.getBorderStyleCode(top_style);

        if (top_color != null) {
            g.renderElement(top_color);
        }

        // The gap's width follows the child's label height: ax2 = ax1 + caption_shift + 4.
        final int caption_shift = (int)this.child.getLabelHeight();

        final int ax1, ax2;

        // With border_out_x[1] = 10 and left padding 2, ax1 = 15; a label height of 30 then gives
        // ax2 = 49.
        ax1 = border_out_x[1] + DEFAULT_INSET - (2) + this.getPaddingLeft();

        ax2 = ax1 + caption_shift + 4;

	int
        shorter_p_y[] = new int[4], bigger_p_x[] = new int[4];

        // The first two points lie on border_out_y[0] and the last two on border_out_y[1].
        shorter_p_y[0] = border_out_y[0]; shorter_p_y[1] = border_out_y[0];
        shorter_p_y[2] = border_out_y[1]; shorter_p_y[3] = border_out_y[1];

        bigger_p_x[0] = border_out_x[0]; bigger_p_x[1] = ax1;
        bigger_p_x[2] = ax1; bigger_p_x[3] = border_out_x[1];

        // When the border is one unit thick, a single segment along y0 from x[0] to ax1 is drawn.
        if (border_out_y[0] + 1 == border_out_y[1]) {
            g.drawBorderSegment(bigger_p_x[0], shorter_p_y[0], bigger_p_x[2], shorter_p_y[0]);
        } else if (top_style_int == 0) {
            g.drawPolyline(bigger_p_x, shorter_p_y, 4);
        } else {
            g.drawBorderSegment(bigger_p_x[0], shorter_p_y[0], bigger_p_x[1], shorter_p_y[1]);
            g.drawBorderSegment(bigger_p_x[2], shorter_p_y[2], bigger_p_x[3], shorter_p_y[3]);
        }

        // Right run: from ax2 out to x[3], then from x[2] back to ax2.
        bigger_p_x[0] = ax2; bigger_p_x[1] = border_out_x[3];
        bigger_p_x[2] = border_out_x[2]; bigger_p_x[3] = ax2;

        if (border_out_y[0] + 1 == border_out_y[1]) {
            g.drawBorderSegment(bigger_p_x[0], shorter_p_y[0], bigger_p_x[2], shorter_p_y[0]);
        } else if (top_style_int == 0) {
            g.drawPolyline(bigger_p_x, shorter_p_y, 4);
        } else {
            g.drawBorderSegment(bigger_p_x[0], shorter_p_y[0], bigger_p_x[1], shorter_p_y[1]);
            g.drawBorderSegment(bigger_p_x[2], shorter_p_y[2], bigger_p_x[3], shorter_p_y[3]);
        }
    }

    /**
     * aWidth is ignored; the inset can only increase.
     */
    public void setLeftInset(int aInset, float aWidth) {
        this.leftInset = Math.max(this.leftInset, aInset);
    }

    @Override
    public int getInnerLeft() throws IOException {
        return super.getInnerLeft() + this.leftInset;
    }

    public void setRightInset(int aInset, float aWidth) {
        this.rightInset = Math.max(this.rightInset, aInset);
    }

    @Override
    public int getInnerRight() throws IOException {
        return super.getInnerRight() + this.rightInset;
    }

}
