package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.CssStyle.TextAlign;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Span;
import java.io.IOException;

/**
 * Represents a [HR] rule rendering element.
 * <p>Inherits {@link RenderBox2}</p>
 */
public class RuleRender extends RenderBox2 implements LayoutItem {
    /**
     * <b>Local Field</b>
     * <p>Left space</p>
     */
    public float left;
    /**
     * <b>Local Field</b>
     * <p>Spare space</p>
     */
    public int spare;

    /**
     * <b>Constructor</b>
     * <p>RuleRender</p>
     * <p>Create rule renderer with a given document element</p>
     *
     */
    public RuleRender(DocElement htmlelement) {
        super(htmlelement);
    }

    /**
     * <b>Overload<b>
     * <p>Layout body</p>
     * <p>Lays out the rule within the available width and sets its offset.</p>
     *
     * @return layout result of the body
     */
    @Override
    public LineBreakResult layout(RenderBox.LayoutPhase layoutPhase) throws IOException {
        //Find associated page layout
        LayoutState pl = getOutput();

        //Get available width and height
        availableWidth = (int) pl.currentWidth();
        availableHeight = (int) pl.getAvailableWidth();

        //Start width, height and alignment
        float width = 0, height = 0;
        // With align always null here, the centered branch is the one that runs and the right
        // aligned branch below is never reached.
        String align = null;

        //Lay out the body
        LineBreakResult res = resolveHorizontalLayout(pl, width, height, false);

        //Centered or no alignment
        if (align == null || "center".equalsIgnoreCase(align)) {
            //Initialize offsets
            marginLeftOverride = 0;
            // Offset and width are cleared first so centerBox does not see the previous pass's
            // values through getMinimumWidthAvailable.
            setContentWidth(0);
            //Find margins
            Bounds fc = centerBox(getParentBlock(), availableWidth, getMinimumWidthAvailable());
            //Sets offset and width
            marginLeftOverride = (int) fc.x;
            setContentWidth((int) fc.width);
        } else {
            if (align == null || "right".equalsIgnoreCase(align)) {
                marginLeftOverride = availableWidth - getMinimumWidthAvailable();
            }
        }

        //Set final width
        outerWidth = (int) contentWidth + getFullWidth(availableWidth);
        //Set offset
        offset = new FloatPoint(computeLeftOffset(availableWidth), computeTopOffset(availableWidth));

        // Advances the page layout past the rule after its geometry is fixed.
        handlePageBreakStyles(pl);

        return res;
    }

    /**
     * <b>Overload</b>
     * <p>Get left offset</p>
     * <p>Simple use case with a float type</p>
     *
     * @return left offset
     */
    @Override
    public float getOffset() {
        return left;
    }

    /**
     * The rule's left margin (x) and width once aligned: the rule's own width, or with an auto
     * width what the container leaves between the margins, centred by computeMargins.
     */
    private Bounds centerBox(final RenderBox2 parent, final int containerSize, final int usedSize) {
        final Length length = getContainerWidth();
        int width = length.isAuto() ? usedSize : length.resolveInt(containerSize, element);
        final Span margins = computeMargins(parent, containerSize, width);
        if (width <= 0)
            width = containerSize - getBlockSpacing(containerSize) - (int) margins.start - (int) margins.end;
        return new Bounds(margins.start, 0, Math.max(0, width), 0);
    }

    /**
     * <b>Overload</b>
     * <p>Get offset x</p>
     *
     * @return offset x
     */
    @Override
    public int getBaselineOffset(LayoutState to) {
        return resolvedHeight;
    }

    /**
     * <b>Overload</b>
     * <p>Get minimum width {@link #getMinimumWidth(float)}</p>
     *
     * @return minimum width
     */
    @Override
    public int getMinimumWidthAvailable() {
        return (int) contentWidth;
    }

    /**
     * <b>Overload</b>
     * <p>Calculate width</p>
     *
     * @return {@code 0}
     */
    @Override
    public int calculateWidth(float availableWidth) throws ForcedTerminationException {
        return 0;
    }

    /**
     * <b>Overload</b>
     * <p>Get minimum width</p>
     *
     * @param availableWidth available width
     * @return minimum width
     */
    @Override
    public int getMinimumWidth(float availableWidth) throws ForcedTerminationException {
        // Widths outside the open range 0 to 16383 return 0, so an unbounded or non-positive width
        // does not become the rule's minimum width.
        return (0 < availableWidth && availableWidth < 16383.0F) ? (int) availableWidth : 0;
    }

    /**
     * <b>Overload</b>
     * <p>Render nothing</p>
     * <p>Draws the rule after the local size allocations are finished</p>
     *
     * @return {@link LineBreakResult#NONE}
     */
    @Override
    public LineBreakResult paint() throws IOException {
        //Find renderer
        PageRenderer pl = (PageRenderer) getOutput();
        //Set offset
        pl.pushBox(offset);
        //Apply the element's transform, if any
        boolean transformed = applyTransform(pl);

        paint(pl);

        //Find color
        if (pl.isFixed()) {
            // Percentage of the available width the rule covers, e.g. width 150 of 600 gives 25;
            // an availableWidth of 0 would divide by zero.
            int gradPercentage = (int) (contentWidth * 100 / availableWidth);
            RgbaColor topColor = element.getStyle().getColor("border-top-color", null);
            RgbaColor backgroundColor = element.getStyle().getColor("background-color", null);
            pl.drawRange(gradPercentage, (int) contentWidth, resolvedHeight, element.resolveTextAlign((TextAlign) null), topColor, backgroundColor);
        } else {
            pl.drawNested(resolvedHeight, (int) contentWidth, element.resolveTextAlign((TextAlign) null));
        }

        // The borders are painted after the rule, so they draw on top of it; the transform is
        // undone last.
        paintBorders(pl);

        if (transformed) {
            restoreGraphics(pl);
        }

        pl.popBox();
        return LineBreakResult.OK;
    }

    /**
     * <b>Overload</b>
     * <p>To string</p>
     * <p>Standard debugging purposes representation</p>
     *
     * @return string representation
     */
    @Override
    public String toString() {
        return "[HR]";
    }

    /**
     * <b>Overload</b>
     * <p>To tree string</p>
     * <p>This tree view is suitable for debugging as computed values can be read easily</p>
     *
     * @return string representation as a tree
     */
    @Override
    public StringBuilder toTreeString(int detail, int indent) {
        //Below 5 nothing is printed
        if (detail < 5) {
            return new StringBuilder();
        }
        //Initialize new builder
        StringBuilder buf = indent(indent);
        //Store the textual representation
        String s = toString();
        //Append name, left and width
        return new StringBuilder(buf).append("\"").append(s).append("\" x=").append(left).append(", w=").append(contentWidth).append("\n");
    }

    /**
     * <b>Overload</b>
     * <p>Append child</p>
     * <p>A rule takes no children</p>
     *
     * @return null
     */
    @Override
    public RenderBox appendChild(RenderBox ri) {
        return null;
    }

    /**
     * <b>Overload</b>
     * <p>Get child count</p>
     * <p>A rule has no children</p>
     *
     * @return {@code 0}
     */
    @Override
    public int getChildCount() {
        return 0;
    }

    /**
     * <b>Overload</b>
     * <p>Set left</p>
     * <p>Sets the left value</p>
     *
     */
    @Override
    public void setOffsetX(float value) {
        left = value;
    }

    /**
     * <b>Overload</b>
     * <p>Set parent</p>
     *
     */
    @Override
    public void setContainer(RowBox parent) {
        this.border = parent;
    }

    /**
     * <b>Overload</b>
     * <p>Get fill character</p>
     *
     * @return blank character
     */
    @Override
    public char getFillChar() {
        return ' ';
    }
}
