/*
 * Lays out and paints a horizontal rule box that has no children. render takes widths from the
 * layout state, lays out the content, places the box horizontally with computeHorizontalPosition,
 * then records outer size and offset before handling page breaks. renderBlock later reuses that
 * offset together with height, containerWidth and rowIndex. On a fixed canvas it draws a
 * percentage range with border and background colours; otherwise it draws a nested rule. In both
 * cases it paints the box background before and the borders and optional shadow after.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.FitResult;
import com.melvatro.html.doc.util.FloatPoint;

import java.io.IOException;

public class HorizontalRuleRenderer extends LayoutBox implements Renderer {
    /**
     * Set through setWidth, returned by getOriginX and printed as x by describe.
     */
    public float originX;
    public int indent;

    public HorizontalRuleRenderer(final Element element) {
        super(element);
    }

    @Override
    public Box getChildBox(final Box pbox) {
        // The rule accepts no child boxes.
        return null;
    }

    @Override
    public int getInlineOffset() {
        return 0;
    }

    @Override
    public char getFirstChar() {
        return ' ';
    }

    /**
     * Computes layout of the horizontal rule.
     *
     * @param p layout stage.
     * @return layout result
     */
    @Override
    public LineBreakResult render(final LayoutPhase p) throws IOException {
        LayoutState q = getCanvas();
        // containerWidth is reused in renderBlock as the divisor of the height percentage.
        containerWidth = (int) q.currentWidth();
        containerHeight = (int) q.getAvailableWidth();

        float p5 = 0;
        float p4 = 0;
        String align = null;
        LineBreakResult r = layoutContent(q, p5, p4, false);
        if (align == null || "center".equalsIgnoreCase(align)) {
            raiseMaxWidth(0);
            raiseMinHeight(0);
            // The computed left and top are applied only after both values are first raised with
            // 0.
            FitResult pos = computeHorizontalPosition(getParentLayer(), containerWidth, getHeight2());
            raiseMaxWidth(pos.left);
            raiseMinHeight(pos.top);
        } else if (align == null || "right".equalsIgnoreCase(align)) {
            raiseMaxWidth(containerWidth - (int) getHeight2());
        }

        // The outer size is the rule height plus its horizontal extent.
        outerSize = (int) height + getHorizontalExtent();
        offset = new FloatPoint(getLeftExtent(), getExtraWidth());

        handlePageBreaks(q);
        return r;
    }

    @Override
    public float getOriginX() {
        return originX;
    }

    @Override
    public int measure(final LayoutState state) {
        // Returns rowIndex, the same value renderBlock passes to the canvas.
        return rowIndex;
    }

    @Override
    public float getHeight2() {
        return height;
    }

    @Override
    public int computeWidth(final float l) throws ForcedTerminationException {
        return 0;
    }

    @Override
    public int getPreferredWidth(final float l) throws ForcedTerminationException {
        // Only a width strictly between 0 and 0x3FFF (16383) passes through, truncated. For
        // example, 200.7 gives 200, while 0 or 20000 gives 0.
        if (l > 0 && l < 0x3FFF) {
            return (int) l;
        } else {
            return 0;
        }
    }

    /**
     * Sets the horizontal origin.
     */
    @Override
    public void setWidth(final float firstLevel) {
        // Despite its name, this stores the horizontal origin used by getOriginX and describe.
        originX = firstLevel;
    }

    /**
     * Renders the horizontal rule on the page.
     *
     * @return render result
     * @throws IOException
     */
    @Override
    public LineBreakResult renderBlock() throws IOException {
        PageRenderer canvas = (PageRenderer) getCanvas();
        canvas.setPosition(offset);
        boolean shadow = hasShadow(canvas);
        paintBox(canvas);
        if (canvas.isFixed()) {
            // Integer percentage of height against container width. Height 10 and width 200 give
            // 5, while height 2 and width 400 give (int) 0.5, which is 0.
            int perc = (int) (height * 100 / containerWidth);
            // Both colours come from the document style with a null default when unset.
            Color2 border = element.getDocument().getColor2("border-top-color",null);
            Color2 color = element.getDocument().getColor2("background-color",null);
            canvas.drawRange(perc,
                    (int)height, rowIndex,
                    element.resolvePosition(null),
                    border,
                    color
            );
        } else {
            canvas.drawNested(rowIndex, (int)height, element.resolvePosition(null));
        }
        paintBorders(canvas);
        if (shadow) {
            drawShadow(canvas);
        }
        canvas.popBox();
        return LineBreakResult.OK;
    }

    /**
     * This is for debugger.
     */
    @Override
    public String toString() {
        return "[" + "HR" + "]";
    }

    @Override
    public StringBuilder describe(final int limit, final int level) {
        // A limit below 5 produces an empty description.
        if (limit < 5) {
            return new StringBuilder();
        }

        StringBuilder sb = indent(level);
        String name = toString();
        // Produces, after the indent, a line like "[HR]" x=12.0, w=3.0 in quotes. Note that w
        // prints height.
        return new StringBuilder(sb)
                .append("\"")
                .append(name)
                .append("\" x=").append(originX)
                .append(", w=").append(height)
                .append("\n");
    }

    /**
     * Sets the parent row.
     */
    @Override
    public void setForm(final Row pform) {
        this.form = pform;
    }
}
