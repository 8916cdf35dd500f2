/*
 * Draws a single marker string, "???" until setNumber replaces it with a decimal number, as an
 * inline box that never holds children. Its width is the largest of an absolute explicit width, a
 * floated box's max width and the marker's measured width, and the bold flag captured in layout
 * decides how the marker is measured. paint stacks position shifts on the PageRenderer (absolute
 * position, super or sub baseline, offset, container ascent, baseline), draws the text and its
 * decorations, and pops every shift it pushed on both the early-break and the normal path.
 * setContainer must run before paint, because the container's ascent places the baseline.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.util.Length;
import java.io.IOException;

/**
 * Render box that draws a marker string ("???" until setNumber supplies a value) with its
 * background, colour and text decorations, then lays out its children after it.
 */
final public class ReferenceBox extends RenderBox2 implements LayoutItem {

    /**
     * Horizontal shift set by setOffsetX and returned by getOffset; paint adds it to the marker's
     * start x, to every decoration line and to the extra leftShift move.
     */
    private float leftOffset;
    /**
     * Set from the output's isActive in layout and reused by every later width measurement,
     * including the one setNumber triggers.
     */
    private boolean bold;
    /**
     * Starts as "???" so the box has a measurable width before any number is assigned.
     */
    private String markerText;

    public ReferenceBox(DocElement element) {
        super(element);
        this.markerText = "???";
    }

    /**
     * Margins are added on top of calculateWidth, which already includes the horizontal spacing.
     */
    @Override
    public int getPreferredWidth(float containerWidth) {
        return calculateWidth(containerWidth) /* content */+ getHorizontalMargins(containerWidth);
    }

    @Override
    public int calculateWidth(float containerWidth) {
        int n = 0;
        Length l = getContainerWidth();
        // Percentage widths are ignored here, so only an absolute explicit width can widen the
        // box.
        if (!l.isUndefined() && !l.isPercent()) {
            n = l.resolveInt(containerWidth, element);
        }
        // Only a floated box consults max width, and it can only raise n, never lower it. Example:
        // an explicit width of 30 and a max width of 50 give 50.
        if (isFloated()) {
            Length l2 = getMaxWidth();
            if (!l2.isUndefined()) {
                n = Math.max(n, l2.resolveInt(containerWidth, element));
            }
        }
        // The box is never narrower than the marker text. The text width depends on the bold flag
        // captured in layout.
        return Math.max(n, (int) element.getFont().getStringWidth(this.markerText, this.bold)) + getHorizontalSpacing(containerWidth);
    }

    @Override
    public LineBreakResult layout(RenderBox.LayoutPhase mode) throws IOException {
        LayoutState q = getOutput();
        // Captured here because getContentWidth measures the marker with this flag, both in the
        // call below and in later width queries.
        this.bold = q.isActive();
        // availableWidth is truncated to int and also serves as the reference for the top offset
        // on the next line.
        this.availableWidth = (int) q.getAvailableWidth();
        // calculateWidth receives the contentWidth left by the previous layout or setNumber, not
        // the new available width.
        LineBreakResult r = resolveHorizontalLayout(q, calculateWidth(contentWidth), element.getLineHeight(), false);
        this.offset = new FloatPoint(computeLeftOffset(availableWidth), computeTopOffset((float) this.availableWidth));
        handlePageBreakStyles(q);
        return r;
    }

    @Override
    public LineBreakResult paint() throws IOException
        {
        PageRenderer q = (PageRenderer) getOutput();
        
        boolean posMoved = false;
        // The left/top shift applies only when the parent is not the root. posMoved records it so
        // one extra flush undoes it at the end.
        if (isAbsolutelyPositioned() && element.getParent().getTag() != com.melvatro.html.parser.ElementKind.ROOT) {
            // Both left and top resolve against availableWidth from the last layout, so a
            // percentage top is a share of the width.
            final int left = element.getStyle().getLength("left").resolveInt(availableWidth, element);
            final int top = element.getStyle().getLength("top").resolveInt(availableWidth, element);
            q.pushBox(new FloatPoint(left, top));
            posMoved = true;
        }

        boolean baselineShifted = false;
        final CssKeyword verticalAlign = element.getStyle().getCssName("vertical-align");
        if (verticalAlign == CssKeyword.super_) {
            // Superscript raises the text by 2/5 of the font size. For a 15-unit font that is 6
            // units up; subscript lowers it by 1/3, which is 5 units.
            q.pushBox(new FloatPoint(0.0F, -getFontSize() * 2.0F / 5.0F));
            baselineShifted = true;
            }
        if (verticalAlign == CssKeyword.sub) {
            q.pushBox(new FloatPoint(0.0F, getFontSize() / 3.0F));
            baselineShifted = true;
            }

        // The paint offset keeps the left offset from layout but sets its top part to 0.
        offset = new FloatPoint(computeLeftOffset(availableWidth), 0.0F);
        q.pushBox(offset);
        // Early break: when the box would fit within getAvailableWidth but its bottom, measured
        // from the current Y, passes it, a LineBreakResult with value 1 is returned after undoing
        // the shifts. Example: a limit of 800, an outer height of 30 and a current Y of 780 give
        // 810 > 800, so the box is deferred.
        if (!q.isComplete() && getOuterHeight() < q.getAvailableWidth() && q.getPosition().getY() + getOuterHeight() > q.getAvailableWidth()) {
            LineBreakResult r = new LineBreakResult(1, q, 0);
            q.popBox();
            if (isAbsolutelyPositioned() && element.getParent().getTag() != com.melvatro.html.parser.ElementKind.ROOT) {
                q.popBox();
                }
            if (baselineShifted) {
                q.popBox();
                }
            return r;
            }
        // Shifts the marker so its baseline lines up with the container's ascent.
        q.pushBox(new FloatPoint(0.0F, this.border.ascent - getBaselineOffset(q)));
        final FloatPoint leftShift = new FloatPoint(this.leftOffset, 0);
        // The background is painted only when the parent has no style. The flush right after it
        // pairs with the left-offset move.
        if (this.element != null && this.element.getParent() != null && this.element.getParent().getStyle() == null) {
            q.pushBox(leftShift);
            paint(q);
            q.popBox();
            }
        // A null color leaves the output's current color in place and oldColor null, so nothing is
        // restored afterwards.
        RgbaColor color = element.getStyle().getColor("color", null);
        RgbaColor oldColor = null;
        if (color != null) {
            oldColor = q.getColor();
            q.setColor(color);
            }
        q.setFont(element.getFont());
        // markerStart is taken after this push, so it is the baseline point from which the
        // decorations below are measured.
        q.pushBox(new FloatPoint(0.0F, getBaselineOffset(q)));
        FloatPoint markerStart = q.getPosition();
        q.drawText(markerText, (int) (markerStart.getX() + leftOffset), (int) markerStart.getY());
        // Ends one unit before the right edge, so a line starting at x=10 over a width of 20
        // covers 10..29.
        int x2 = (int) (markerStart.getX() + leftOffset + getContentWidthValue() - 1);
        // bit flags: 1 = underline, 2 = line-through, 4 = overline
        int decorations = this.getSpan();
        if ((decorations & 1) > 0) {
            // Underline sits 2 units below the baseline. Line-through sits 1/3 of the font size
            // above it, and overline 5/6 of the font size plus 1 above it. For a 12-unit font
            // these are 4 and 11 units up.
            int y = (int) (markerStart.getY() + 2);
            q.drawLine((int) (markerStart.getX() + leftOffset), y, x2, y);
            }
        if ((decorations & 2) > 0) {
            int y = (int) (markerStart.getY() - getFontSize() / 3.0F);
            q.drawLine((int) (markerStart.getX() + leftOffset), y, x2, y);
            }
        if ((decorations & 4) > 0) {
            int y = (int) (markerStart.getY() - getFontSize() * 5.0F / 6.0F - 1.0F);
            q.drawLine((int) (markerStart.getX() + leftOffset), y, x2, y);
            }
        if (oldColor != null) {
            q.setColor(oldColor);
            }
        // These four flushes match the offset, ascent, baseline and left-offset moves. Keep the
        // count equal to the number of moveBy calls when adding or removing a move.
        q.popBox();
        // paint(q) runs here for every box, after the text, inside its own leftShift push and pop.
        q.pushBox(leftShift);
        paint(q);
        q.popBox();
        q.popBox();
        q.popBox();
        if (posMoved) {
            q.popBox();
            }
        if (baselineShifted) {
            q.popBox();
            }
        return LineBreakResult.OK;
    }

    @Override
    public float getOffset() {
        return leftOffset;
    }

    @Override
    public int getBaselineOffset(final LayoutState q) {
        // The LayoutState argument is ignored, which is why toTreeString can pass null. Example: a
        // top offset of 3 for contentWidth and a resolved height of 14 give 17.
        return computeTopOffset(contentWidth) + getResolvedHeight();
    }

    @Override
    public float getContentWidthValue() {
        return contentWidth;
    }

    @Override
    public float getHeightValue() {
        return resolvedHeight;
    }

    @Override
    public RenderBox appendChild(RenderBox child) {
        // Every child is refused with null, matching the zero child count below.
        return null;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public StringBuilder toTreeString(int detail, int indent) {
        // The indent is written twice: before the tag and again before the marker text on the same
        // line.
        StringBuilder prefix = indent(indent);
        StringBuilder sb = new StringBuilder(prefix);
        sb.append('<').append(element == null ? "anonymous" : element.getTag());
        // Detail levels above 4 add the painted position and the content size; the y figure
        // mirrors the ascent shift in paint and needs setContainer to have run.
        if (detail > 4) {
            sb.append("> ").append(offset.getX() + this.leftOffset).append(", ")
                    .append(offset.getY() + this.border.ascent - getBaselineOffset(null)).append(" <-")
                    .append((int)contentWidth).append('x').append(resolvedHeight).append("-> ");
            }
        else {
            sb.append("> ");
            }
        final int fontSize = (int) element.getFont().getAscent(true);
        final int ty = (resolvedHeight - fontSize) / 2 + fontSize;
        sb.append(prefix).append(this.markerText);
        sb.append('\n');
        return sb;
    }

    @Override
    public void setOffsetX(float leftOffset) {
        this.leftOffset = leftOffset;
    }

    @Override
    public void setContainer(final RowBox container) {
        // The row is kept in border; paint and toTreeString read its ascent, so this must be
        // called before either of them.
        this.border = container;
    }

    @Override
    public char getFillChar() {
        return ' ';
    }

    /**
     * Scope name from the "of" attribute, or null when the attribute is absent.
     */
    public String getCounterScope() {
        CssKeyword scopeValue = element.getStyle().getCssName("of");
        if (scopeValue != null) {
            return scopeValue.toString();
            }
        return null;
    }

    /**
     * Call after at least one layout: the width is measured with the bold flag captured there, and
     * the offset is not recomputed here.
     */
    public void setNumber(LayoutState q, int value) {
        // The marker becomes the decimal value, e.g. 42 gives "42". Layout is rerun so the width
        // fits the new text.
        markerText = "" + value;
        // Negative values keep their sign, so -3 gives "-3", and the result of the relayout is
        // discarded.
        resolveHorizontalLayout(q, calculateWidth(contentWidth), element.getLineHeight(), false);
    }


}
