/*
 * Lays out and draws a block-flow box. Children are stacked into rows (RowBox); each block child
 * gets a WrapperBox row of its own, and left and right floats narrow the rows they overlap.
 * appendChild collects the children and sends positioned boxes through resolveLayout to the
 * nearest root, absolute or relative ancestor. The private layout method runs for layout,
 * getPreferredWidth and applyWidth. Each pass clears and rebuilds the lines and floats, and it may
 * return a LineBreakResult that asks the caller for more width. After layout, getPendingOffset
 * re-flows the lines around a page break, renderRange handles one vertical band, and paint draws
 * everything; all three push and pop translations on the shared PageRenderer in strict reverse
 * order.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LayoutState.Placement;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.parser.ElementKind;
import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssKeyword;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.elements.ContainerElement;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.elements.ContentElement;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.util.Span;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Dimensions;
import com.melvatro.html.doc.util.Span;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts both as a renderer that owns child renderers and, as a LayoutItem, as an item that its
 * parent's rows place and measure.
 */
public class BaseRenderBox extends RenderBox2 implements LayoutItem {

    public static final float UNIT = 1.0F;

    /**
     * Child renderers in document order, created on the first accepted child. The list stays null
     * for a childless box, and getChildCount then reports 0 while getChildAt returns null.
     */
    protected ArrayList<RenderBox> childRenders;
    protected RowBox lastLine;
    /**
     * Rows built by the last layout pass, in stacking order unless a reversed flex container
     * reorders them. Every layout pass clears the list before refilling it, and onLayoutEnd
     * empties it.
     */
    protected ArrayList<RowBox> lines;
    /**
     * Left floats placed during layout, in child order. computeFloatSpan reads their bounds to
     * narrow rows, and computePlacement looks only at the last one to decide where its search
     * starts.
     */
    protected ArrayList<InnerBox> leftFloats;
    /**
     * Right floats, kept like leftFloats. Their bounds x is the float's left edge, so an
     * auto-width box that shrinks at the end of layout moves them left.
     */
    protected ArrayList<InnerBox> rightFloats;
    /**
     * Filled only by resolveLayout on a root or positioned box. The boxes are laid out after the
     * flow, sorted by z-index and painted in two groups around the rows.
     */
    protected ArrayList<AbsoluteBox> absoluteBoxes;        // relative and absolute children
    /**
     * Number of rows computePlacement scans back.
     */
    private float lookAhead = 20.0F;
    /**
     * Set first from resolveContentHeight, then replaced by the bottom of the last row or lowest
     * float. In table layout the vertical spacing is taken off it, and getPendingOffset adds
     * alignShift to it.
     */
    protected float contentHeight;
    /**
     * Horizontal position set by setOffsetX. It is returned by getOffset, added in getAbsoluteX,
     * and used as the first translation pushed by paint, renderRange and getPendingOffset.
     */
    protected float x;
    /**
     * Vertical shift of the content for middle or bottom alignment.
     */
    protected int alignShift;
    /**
     * -1 or 0 means not yet computed.
     */
    protected int cachedExtent = -1;
    /**
     * Set by withLayoutFlag and reported by isReplaced; it is also passed to every LayoutState
     * built for measuring or applying a width.
     */
    protected boolean inline;

    public BaseRenderBox(DocElement element) {
        super(element);
    }

    @Override
    public boolean isReplaced() {
        return inline;
    }

    @Override
    public RenderBox withLayoutFlag(boolean inline) {
        this.inline = inline;
        return this;
    }

    /** The width of a scrollbar inside the box; only a text area has one. */
    public int getScrollbarWidth() {
        return 0;
    }

    /**
     * Floats, positioned boxes and inline blocks take the width of their content (shrink-to-fit)
     * instead of the width they are given.
     */
    protected boolean isShrinkToFit() {
        // isOutOfFlow comes from the superclass and covers floats and positioned boxes. Adding
        // isImageLike brings inline blocks and inline flex containers into the shrink-to-fit path
        // of layout.
        return isOutOfFlow() || isImageLike();
    }

    /** An inline block (or inline flex container): a block-flow box that stands in a line. */
    @Override
    public boolean isImageLike() {
        return getDisplay() == CssKeyword.INLINE_BLOCK || getDisplay() == CssKeyword.INLINE_FLEX;
    }

    /** A table cell's own height as its layout resolved it, before content taller than it grows the cell. */
    protected int cellHeight;

    /**
     * Called by layout on table cells with the height taken from the height property, before
     * taller content makes resolvedHeight grow. Subclasses may override it to keep that value.
     */
    protected void setCellHeight(int height) {
        cellHeight = height;
    }

    /**
     * Returns null when the box is rejected. Table parts, hidden boxes and the listed box kinds
     * never join this box.
     */
    @Override
    public RenderBox appendChild(RenderBox box) {
        // A null box, or one whose element has display none, is rejected. Every rejection returns
        // null, so callers must check the result before assuming the box joined this one.
        if (box == null || box.element != null && box.element.getDisplay() == CssKeyword.NONE)
            return null;

        // Column and column group renderers, like the table parts below, are kept out of a block's
        // flow entirely.
        if (box instanceof ColumnBox || box instanceof ColumnGroupRenderer)
            return null;
        if (box instanceof TableCellBox || box instanceof TableRowBox || box instanceof RowBlock || box instanceof CaptionRender)
            return null;

        // A positioned box goes to its containing block and does not join childRenders. Unless it
        // is auto-positioned, an PlaceholderItem placeholder keeps its place in the flow.
        if (box.element.getStyle().isAbsolutelyPositioned() && box instanceof RenderBox2 && !(box instanceof PlaceholderItem)) {
            // The wrapper is registered by resolveLayout with the nearest containing block, which
            // may be this box or an ancestor. The block that is returned is not used here.
            AbsoluteBox ap = new AbsoluteBox((RenderBox2) box, this);
            resolveLayout(ap);
            // The placeholder is created only when isRelative is false. It is added through
            // appendChild, so it passes the same checks and takes the spot in childRenders where
            // the positioned box would have stood.
            if (!box.element.isRelative()) {
                // keeps the place of the positioned box in the flow
                PlaceholderItem ai = new PlaceholderItem(box.element);
                appendChild((RenderBox) ai);
                ap.setAnchor(ai);
            }
            // The original box is returned although it never entered childRenders, so a non-null
            // result does not mean that the box joined this box's flow.
            return box;
        }
        if (box instanceof LinkAware) {
            // The placeholder is added before the box, so it comes first in childRenders.
            PlaceholderItem ai = new PlaceholderItem(box.element);
            appendChild((RenderBox) ai);
            ((LinkAware) box).setNextBlock(ai);
        }

        // setParent runs only after the box is stored, so a rejected box keeps whatever parent it
        // had before.
        if (childRenders == null)
            childRenders = new ArrayList<>();
        childRenders.add(box);
        box.setParent(this);
        return box;
    }

    @Override
    public void onChildAttached(RenderBox lastBox) {
        // A null argument is ignored, and nothing moves unless lastBox really is the final entry.
        // Example: children A, B, C with C passed become A, C, B.
        if (lastBox == null)
            return;

        // moves the given last child in front of the previous one
        if (childRenders != null && childRenders.size() > 1 && childRenders.get(childRenders.size() - 1) == lastBox) {
            childRenders.remove(childRenders.size() - 1);
            childRenders.add(childRenders.size() - 1, lastBox);
        }
    }

    /**
     * Returns the renderer whose element is the parent of the given renderer's element,
     * searching this box and its descendants.
     */
    @Override
    public RenderBox2 resolveChildBox(RenderBox renderer) {
        // Searches depth-first in child order. The first RenderBox2 child whose subtree matches
        // wins, so when several boxes could match, the earliest one is returned. Children that are
        // not RenderBox2 are not searched.
        if (renderer == null || renderer.element == null)
            return null;

        if (renderer.element.getParent() == element)
            return this;
        if (childRenders != null && !childRenders.isEmpty()) {
            for (RenderBox br : childRenders) {
                if (br instanceof RenderBox2) {
                    RenderBox2 box = ((RenderBox2) br).resolveChildBox(renderer);
                    if (box != null)
                        return box;
                }
            }
        }
        return null;
    }

    /* absolute positioned boxes are passed upward to the containing block */
    @Override
    public BaseRenderBox resolveLayout(AbsoluteBox ap) {
        // Climbs to the nearest root, absolute or relative ancestor; returns null when there is
        // none.
        if (!isRoot() && !isAbsolutelyPositioned() && !isRelative())
            return getParent() != null ? getParent().resolveLayout(ap) : null;

        // Only the containing block creates absoluteBoxes. The wrapper's parent becomes this
        // block, and the block is returned up the whole chain of calls.
        if (absoluteBoxes == null)
            absoluteBoxes = new ArrayList<>();
        absoluteBoxes.add(ap);
        // right and bottom are measured from the box the positioned box is placed against
        ap.setParent(this);
        return this;
    }

    @Override
    public int getChildCount() {
        if (childRenders == null)
            return 0;
        return childRenders.size();
    }

    @Override
    public RenderBox getChildAt(final int i) {
        // null comes back only when there are no children at all. An index out of range on a
        // non-empty list throws from ArrayList.get.
        return childRenders == null ? null : childRenders.get(i);
    }

    @Override
    protected boolean isFirstChildBox(RenderBox box) {
        // An identity comparison with the first non-blank child box. When there is no such child,
        // the result is true only for a null argument.
        return box == getFirstChildBox();
    }

    @Override
    protected RenderBox2 getFirstChildBox() {
        int i = 0;
        // Blank text nodes are skipped. The first other child decides: when it is not a
        // RenderBox2 the result is null, with no further search.
        while (i < getChildCount()) {
            RenderBox b = childRenders.get(i);
            if (b instanceof TextRender && ((TextRender) b).isBlank()) {
                i++;
                continue;
            }
            if (b instanceof RenderBox2)
                return (RenderBox2) b;
            break;
        }
        return null;
    }

    @Override
    protected RenderBox2 getLastChildBox() {
        // Mirror of getFirstChildBox, scanning from the end. Trailing blank text is skipped, and
        // the last other child must be a RenderBox2 or the result is null.
        int i = getChildCount() - 1;
        while (i >= 0) {
            RenderBox b = childRenders.get(i);
            if (b instanceof TextRender && ((TextRender) b).isBlank()) {
                i--;
                continue;
            }
            if (b instanceof RenderBox2)
                return (RenderBox2) b;
            break;
        }
        return null;
    }

    @Override
    protected boolean isLastChildBox(RenderBox box) {
        return box == getLastChildBox();
    }

    /**
     * True only when the given row is this box's first row. The result is false before any layout
     * has produced rows and after onLayoutEnd has emptied them.
     */
    public boolean canContinueIn(RowBox line) {
        if (lines != null && !lines.isEmpty())
            return lines.get(0) == line;
        return false;
    }

    @Override
    public int getPreferredWidth(float width) {
        // The page height comes from the element's layout state, so vertical values resolve as in
        // the real pass; only the width is unbounded.
        float height = element.getLayoutState().getPageHeight();
        // Measures with no outputs on a 32767 wide canvas; the result rounds up, so 120.2 gives
        // 121.
        LayoutState rc = new LayoutState(null, null, 32767.0F, height, inline);
        LayoutPhase mode = LayoutPhase.PreferredWidth;
        // The children lay out on the document's output, so it gets the unbounded width too.
        getOutput().pushWidth(32767.0F);
        try {
            // The measuring pass rebuilds this box's lines, floats and widths. Whatever an earlier
            // layout left is replaced, and a later real layout rebuilds them again.
            layout(mode, rc);
        } catch (IOException e) {
            // measuring only
        } finally {
            // Popping in finally keeps the output's width stack balanced when layout throws. The
            // IOException is swallowed, so a failed measure returns the content width reached so
            // far.
            getOutput().popWidth();
        }
        return (int) Math.ceil(getContentWidthValue());
    }

    @Override
    public void applyWidth(float aw) throws ForcedTerminationException {
        // rc gets aw on top of its 32767 base, and the output gets aw minus getFullWidth(aw).
        // Example: aw 400 with 20 of insets pushes 380 on the output.
        float height = element.getLayoutState().getPageHeight();
        LayoutState rc = new LayoutState(null, null, 32767.0F, height, inline);
        rc.pushWidth(aw);
        // The children lay out on the document's output, so it gets the width this box gives them.
        getOutput().pushWidth(aw - getFullWidth(aw));
        LayoutPhase mode = LayoutPhase.Stretch;
        try {
            layout(mode, rc);
        } catch (IOException e) {
            // An IOException ends the method quietly and leaves the box as far as layout got. The
            // finally block still pops both widths first.
            return;
        } finally {
            // The pushed widths are popped even when layout fails.
            rc.popWidth();
            getOutput().popWidth();
        }
    }

    @Override
    public int getMinimumWidth(float availableSpace) throws ForcedTerminationException {
        // calculateWidth gives the content minimum, and getHorizontalSpacing adds the horizontal
        // insets. Example: a cached extent of 200 with 30 of spacing gives 230.
        return calculateWidth(availableSpace) + getHorizontalSpacing(availableSpace);
    }

    @Override
    public float getContentWidth() throws ForcedTerminationException {
        // The widest line gives the width. Block lines count their child's outer width or content
        // plus insets; LinkAware children are not counted.
        if (lines == null || lines.isEmpty())
            return super.getContentWidth();

        // cw starts at 0, so a box whose rows are all wrappers of LinkAware children reports 0.
        float cw = 0.0F;
        for (RowBox l : lines) {
            if (l instanceof WrapperBox) {
                LayoutItem child = ((WrapperBox) l).wrapped;
                if (child != null && !(child instanceof LinkAware)) {
                    cw = Math.max(cw, ((WrapperBox) l).wrapped.getOuterWidth());
                    if (((WrapperBox) l).wrapped instanceof RenderBox2)
                        cw = Math.max(cw, ((RenderBox2) ((WrapperBox) l).wrapped).getContentWidth()
                                + ((RenderBox2) ((WrapperBox) l).wrapped).getHorizontalSpacing(availableWidth));
                }
                continue;
            }
            // Other rows measure themselves against the availableWidth this box had at its last
            // layout.
            cw = Math.max(cw, l.calculateWidth(availableWidth));
        }
        return cw;
    }

    @Override
    public void onFloatLayout() {
        // -1 marks the cached extent, content width and outer width as unknown. Because the reset
        // recurses into every RenderBox2 child, the next calculateWidth or layout recomputes the
        // whole subtree.
        cachedExtent = -1;
        contentWidth = -1.0F;
        outerWidth = -1;

        if (childRenders != null)
            for (RenderBox r : childRenders)
                if (r instanceof RenderBox2)
                    ((RenderBox2) r).onFloatLayout();
    }

    @Override
    public int calculateWidth(float aWidth) throws ForcedTerminationException {
        // Only positive results are cached, so a result of 0 is computed again on every call.
        if (cachedExtent > 0)
            return cachedExtent;

        // With border-collapse, margins and padding are taken out of the declared width.
        int borders = isTableLayout() ? getHorizontalSpacing(aWidth) : 0;

        float preferredWidth = 0.0F;
        // Table cells skip their own width properties, so their result comes only from their
        // children.
        if (!isTableCell()) {
            Length cssWidth = getContainerWidth();
            // A defined flex-basis replaces width for a flex child. A percentage basis becomes a
            // fixed 0.001, the same substitution layout makes.
            if (isFlexChild()) {
                Length basis = getStyle().getFlexBasis();
                if (!basis.isUndefined()) {
                    if (basis.isPercent())
                        basis = Length.of(Length.LengthType.Fixed, 0.001F);
                    cssWidth = basis;
                }
            }

            // A defined width resolves against aWidth with the element's and the root's font size,
            // less borders under table layout. Without one, only the root gets a width: the given
            // width truncated, less its spacing (800 with 16 gives 784). Other boxes start at 0
            // and take their width from min-width or their children.
            if (!cssWidth.isUndefined())
                preferredWidth = (float) cssWidth.resolveInt(aWidth, element.getFontSize(), element.getRootFontSize()) - borders;
            else if (!cssWidth.isUndefined() && (!cssWidth.isRelative() || isFlexChild()))
                preferredWidth = (float) cssWidth.resolveInt(aWidth, element.getFontSize(), element.getRootFontSize()) - borders;
            else if (isRoot())
                preferredWidth = (int) aWidth - getHorizontalSpacing(aWidth);

            // min-width can only raise the value, and the maximum is truncated to int.
            Length min = getMinWidth();
            if (!min.isUndefined())
                preferredWidth = (int) Math.max(preferredWidth, min.resolveInt(aWidth, element.getFontSize(), element.getRootFontSize()) - borders);
        }

        // Every child may widen the result to its full width at the width found so far.
        if (childRenders != null)
            for (RenderBox r : childRenders)
                preferredWidth = Math.max(preferredWidth, r.getMinimumWidth(preferredWidth));

        // The float result is truncated on storing. A value of 0 or less is stored, but the cache
        // check at the top ignores it.
        cachedExtent = (int) preferredWidth;
        return cachedExtent;
    }

    @Override
    public void collectAnchors(Map<String, RenderBox> ranges) {
        // Floats go first, then lines.
        if (leftFloats != null)
            for (InnerBox l : leftFloats) {
                // Each float and each row is registered itself before it is asked for the anchors
                // inside it, so a container is always visited before its contents.
                registerAnchor(ranges, l);
                l.collectAnchors(ranges);
            }

        if (rightFloats != null)
            for (InnerBox l : rightFloats) {
                registerAnchor(ranges, l);
                l.collectAnchors(ranges);
            }

        if (lines != null)
            for (RowBox l : lines) {
                registerAnchor(ranges, l);
                l.collectAnchors(ranges);
            }
    }

    /**
     * Finds the highest position below the given line at which a box of the given width
     * fits between the floats.
     */
    private Dimensions computePlacement(float width, RowBox includingBox, int clearFlags) {
        // Needs at least one row or float. Otherwise the fallback at the end returns the whole
        // content width at offset 0.
        if (lines != null && !lines.isEmpty() || leftFloats != null && !leftFloats.isEmpty()
                || rightFloats != null && !rightFloats.isEmpty()) {
            // Cleared content asks for the whole content width, so it lands only where no float on
            // either side intrudes.
            if (clearFlags > 0)
                width = contentWidth;

            // The search step is one line height, at least 1, so the loop below always moves down
            // even when the line height is 0.
            float spaceNeeded = Math.max(1.0F, element.getLineHeight());
            // The search starts at the bottom of includingBox, or at 0 without one. Example: a row
            // at offset 40 with height 20 starts the search at 60.
            float vertPosition = includingBox == null ? 0.0F : includingBox.dimensions.getOffset() + includingBox.resolvedHeight;

            // A float pushed below includingBox keeps that row as anchorLine and may start lower
            // than the row's bottom. The search then starts at the float's top, so the new box
            // does not land above it.
            if (leftFloats != null && !leftFloats.isEmpty()) {
                InnerBox li = leftFloats.get(leftFloats.size() - 1);
                if (li.anchorLine == includingBox)
                    vertPosition = Math.max(vertPosition, li.bounds.getY());
            }
            if (rightFloats != null && !rightFloats.isEmpty()) {
                InnerBox li = rightFloats.get(rightFloats.size() - 1);
                if (li.anchorLine == includingBox)
                    vertPosition = Math.max(vertPosition, li.bounds.getY());
            }

            // Clamping to contentWidth is what ends the loop below: under the last float the span
            // is the full 0..contentWidth, so the do-while always stops there.
            if (width < 0.0F)
                width = 1.0F;
            if (width > contentWidth)
                width = contentWidth;

            // The first candidate is the row at vertPosition. If it is already wide enough, it is
            // returned unchanged and the loops below are skipped.
            Span span = computeFloatSpan(vertPosition);
            float fromX = span.start;
            float fromXWidth = Math.max(0.0F, span.end - fromX);
            float matchingX = fromX;
            float matchingWidth = fromXWidth;

            if (fromXWidth < width) {
                float nextX;
                float nextWidth;
                do {
                    // Example: line height 18, start 60, a left float ending at 100 and a box too
                    // wide beside it. The row is tried at 78 (still narrow), at 96 (still narrow)
                    // and at 114, where it is wide enough.
                    vertPosition += spaceNeeded;
                    Span sp = computeFloatSpan(vertPosition);
                    nextX = sp.start;
                    nextWidth = Math.max(0.0F, sp.end - nextX);
                } while (nextWidth < width);

                matchingX = nextX;
                matchingWidth = nextWidth;

                // look back for the exact position where the width becomes sufficient
                for (float f = lookAhead - 1.0F; f >= 0.0F; f -= 1.0F) {
                    Span sp = computeFloatSpan(vertPosition - spaceNeeded + f);
                    float bias = sp.start;
                    float biasWidth = sp.end - bias;
                    if (biasWidth < width) {
                        vertPosition = vertPosition - spaceNeeded + f + 1.0F;
                        break;
                    }
                    matchingX = bias;
                    matchingWidth = biasWidth;
                }
            }
            // The height is 0; callers use only the start, offset and width of the result.
            return new Dimensions(matchingX, vertPosition, matchingWidth, 0.0F);
        }
        // No rows and no floats: the box gets the whole content width at the top.
        return new Dimensions(0.0F, 0.0F, contentWidth, 0.0F);
    }

    private Span computeFloatSpan(float wy) {
        // Starts from the full content width and narrows it. The rightmost outer edge of the left
        // floats covering wy raises fromX, and the leftmost start of the right floats covering wy
        // lowers toX.
        float fromX = 0.0F;
        float toX = this.contentWidth;

        if (leftFloats != null)
            for (InnerBox lo : leftFloats) {
                // The range check includes both ends, so a float still narrows the row at exactly
                // offset + size. Example: a left float at start 0, outer width 100, offset 0, size
                // 50 gives span 100..contentWidth for wy from 0 through 50, and 0..contentWidth
                // from 51 on.
                if (wy >= lo.bounds.getY() && wy <= lo.bounds.getY() + lo.bounds.getHeight())
                    fromX = Math.max(fromX, lo.bounds.getX() + lo.getOuterWidth());
            }

        if (rightFloats != null)
            for (InnerBox li : rightFloats) {
                if (wy >= li.bounds.getY() && wy <= li.bounds.getY() + li.bounds.getHeight())
                    toX = Math.min(toX, li.bounds.getX());
            }
        // A right float's start can be negative, so toX may come out below fromX; callers clamp
        // the width with Math.max(0, …).
        return new Span(Math.max(0.0F, fromX), toX);
    }

    @Override
    public void onLayoutEnd() {
        // Each row and each float's inner box gets onLayoutEnd before the lists are emptied. The
        // lists are kept for reuse, and absoluteBoxes and childRenders are left as they are.
        if (lines != null) {
            for (RowBox line : lines)
                line.onLayoutEnd();
            lines.clear();
        }
        if (leftFloats != null) {
            for (InnerBox li : leftFloats)
                li.innerBox.onLayoutEnd();
            leftFloats.clear();
        }
        if (rightFloats != null) {
            for (InnerBox li : rightFloats)
                li.innerBox.onLayoutEnd();
            rightFloats.clear();
        }
    }

    @Override
    public LineBreakResult layout(LayoutPhase mode) throws IOException {
        // Lays out on the document's shared output. getPreferredWidth and applyWidth call the
        // private overload with a LayoutState of their own instead.
        return layout(mode, getOutput());
    }

    /**
     * Undoes the pushes of the layout loop. The offset is always popped, and the relative shift
     * only under the same condition that pushed it. It must run exactly once on every exit that
     * follows rc.pushBox(offset).
     */
    private void popOffset(LayoutState rc) {
        rc.popBox();
        if (!isTableCell() && isRelative())
            rc.popBox();
    }

    private LineBreakResult layout(LayoutPhase mode, LayoutState rc) throws IOException {
        // The termination check comes first. resolvedHeight is reset so a repeated run does not
        // start from the previous pass's height.
        rc.checkTermination();
        resolvedHeight = 0;
        availableWidth = (int) rc.currentWidth();
        // In the AlignPercentual phase, availableHeight and contentHeight keep the values of the
        // previous pass.
        if (mode != LayoutPhase.AlignPercentual) {
            availableHeight = (int) rc.getPageHeight();
            resolveContentHeight(rc);
            contentHeight = resolvedHeight;
        }
        float parentWidth = availableWidth;
        // A box without a positive available height resolves percentages and offsets against the
        // page height instead.
        float parentHeight = availableHeight <= 0 ? (float) (int) rc.getPageHeight() : availableHeight;

        // A first offset from the parent size. It is computed again after the width and margins
        // are final.
        offset = new FloatPoint(computeLeftOffset(parentWidth), computeTopOffset(parentHeight));

        // ml holds this box's horizontal insets. Every width request returned below adds it, so
        // the caller receives an outer width.
        int ml = getFullWidth(parentWidth);
        boolean bc = isTableLayout();
        // Under table layout, the vertical spacing comes out of the content height, never going
        // below 0.
        if (bc) {
            int vmp = getVerticalSpacing(parentHeight);
            contentHeight = Math.max(0.0F, contentHeight - vmp);
        }

        // When the canvas does not allow overflow, a box that is too narrow does not lay out. It
        // returns a LineBreakResult holding the width it needs plus its insets, so the caller can
        // retry wider. When overflow is allowed, the width is widened in place.
        boolean forceChildIntoThisBox = rc.cannotStretch;
        boolean autoWidth = true;
        // The starting content width is the parent's width less the insets, never negative.
        // Example: 500 available with 40 of insets gives 460.
        float preferredWidth = Math.max(0, availableWidth - ml);
        // Under one unit of width: a table cell only records one line of height, other boxes ask
        // for 1 + insets, and a box forced to fit gets a width of 1.
        if (preferredWidth < 1.0F) {
            if (isTableCell()) {
                if (isVisible())
                    updateMarginRightOverride((int) element.getLineHeight());
                return LineBreakResult.OK;
            }
            if (!forceChildIntoThisBox)
                return new LineBreakResult(1.0F + ml);
            preferredWidth = 1.0F;
        }

        // Only the root starts with a fixed width, the full width it was given. -1 in fixedWidth
        // means no set width, and -1 in maxWidth means no cap.
        float fixedWidth = isRoot() ? preferredWidth : -1.0F;
        float maxWidth = -1.0F;
        boolean unconstrained = false;
        Length cssWidth = getContainerWidth();
        // Identity comparison: only the shared AUTO instance marks the box unconstrained, so its
        // first line may take 32767 units and its width is later taken from its content.
        if (cssWidth.isAuto()) {
            unconstrained = true;
            cssWidth = Length.UNCONSTRAINED;
        }
        if (isFlexChild()) {
            Length basis = getStyle().getFlexBasis();
            if (!basis.isUndefined()) {
                // A percentage flex-basis is not resolved against the parent. A length of 0.001 is
                // used instead, so the item starts near zero width.
                if (basis.isPercent())
                    basis = Length.of(Length.LengthType.Fixed, 0.001F);
                cssWidth = basis;
                unconstrained = false;
            }
        }
        // With more than 16383 units available, a fixed width is not applied here. autoWidth stays
        // true and the width is taken from the content at the end of layout.
        if (availableWidth > 16383 && cssWidth.isFixed()) {
            autoWidth = true;
        } else if (!isTableCell() && !cssWidth.isUndefined()) {
            // An inline box with a max-content width takes the state's current width as its fixed,
            // preferred and maximum width alike.
            if (cssWidth == Length.MAX_CONTENT && isInlineDisplay(getDisplay())) {
                fixedWidth = rc.currentWidth();
                preferredWidth = fixedWidth;
                maxWidth = fixedWidth;
            } else {
                // pmp is the block spacing under table layout and 0 otherwise. A flex child with a
                // fixed width subtracts its full insets instead.
                float pmp = bc ? getBlockSpacing(availableWidth) : 0;
                if (isFlexChild() && cssWidth.isFixed())
                    pmp = ml;
                float pw = cssWidth.resolveInt(parentWidth, element.getFontSize(), element.getRootFontSize()) - pmp;
                // fixedWidth takes pw in every case. A fixed width narrower than the space leaves
                // preferredWidth alone, but still wins later when contentWidth is chosen; a
                // relative width narrower than the space becomes the preferred width too.
                fixedWidth = pw;
                // check again whether it fits to the canvas
                if (pw > preferredWidth) {
                    if (!forceChildIntoThisBox)
                        return new LineBreakResult(pw + ml);
                    preferredWidth = pw;
                } else if (pw > 0.0F && !cssWidth.isFixed()) {
                    preferredWidth = pw;
                }
                // A float with an explicit width also caps growth at that width and forces its
                // children in rather than asking for more.
                if (isFloated()) {
                    maxWidth = pw;
                    forceChildIntoThisBox = true;
                }
            }
            // Any width handled here turns off auto width, so the width is not recomputed from the
            // content at the end of layout.
            autoWidth = false;
        }

        Length maxLength = getMaxWidth();
        if (!isTableCell() && !maxLength.isUndefined()) {
            // max-width resolves against the parent width. A result of 0 or less leaves maxWidth
            // non-positive, and the checks below then ignore it.
            maxWidth = maxLength.resolveInt(parentWidth, element.getFontSize(), element.getRootFontSize());
            if (maxWidth > 0.0F)
                maxWidth -= isTableLayout() ? getBlockSpacing(parentWidth) : 0;
            // max-width both narrows the box and forces children in, since a box held narrower
            // than the space it has cannot ask for more.
            if (maxWidth > 0.0F && preferredWidth > maxWidth) {
                preferredWidth = maxWidth;
                forceChildIntoThisBox = true;
            }
        }
        float minWidth = 0.0F;
        Length minLength = getMinWidth();
        if (!isTableCell() && !minLength.isUndefined()) {
            // min-width resolves against the parent width like max-width, and only a positive
            // result takes part below.
            minWidth = minLength.resolveInt(parentWidth, element.getFontSize(), element.getRootFontSize());
            if (minWidth > 0.0F)
                minWidth -= isTableLayout() ? getBlockSpacing(parentWidth) : 0;
            if (minWidth > 0.0F) {
                if (minWidth > preferredWidth) {
                    if (!forceChildIntoThisBox)
                        return new LineBreakResult(minWidth + ml);
                    preferredWidth = minWidth;
                }
                // When min-width and max-width conflict, min-width wins. Example: min 300, max 200
                // gives maxWidth 300.
                if (maxWidth > 0.0F && minWidth > maxWidth)
                    maxWidth = minWidth;
            }
        }

        // A CachingRenderBox also makes its preferred width cover calculateWidth, its cached
        // minimum. A larger minimum is requested from the caller unless children are forced in.
        if (this instanceof CachingRenderBox) {
            float requiredWidth = calculateWidth(parentWidth);
            if (requiredWidth > preferredWidth) {
                if (!forceChildIntoThisBox)
                    return new LineBreakResult(requiredWidth + ml);
                preferredWidth = requiredWidth;
            }
        }

        // A shrink-to-fit box of auto width is no wider than its content, measured on an unbounded
        // canvas, so its block children are laid out at that width and not at the line's.
        if (autoWidth && isShrinkToFit() && availableWidth < 16383 && !isTableCell()) {
            // The nested layout overwrites lines, floats and widths. availableWidth and
            // resolvedHeight are saved and restored around it, and this pass then rebuilds the
            // lines at the smaller width. Example: 600 available with content measuring 240 gives
            // preferred 240.
            int aw = availableWidth, h = resolvedHeight;
            rc.pushWidth(32767.0F);
            layout(mode, rc);
            rc.popWidth();
            preferredWidth = Math.min(preferredWidth, contentWidth);
            availableWidth = aw;
            resolvedHeight = h;
        }
        // A set width wins over the preferred width. A shrink-to-fit child of a table cell in the
        // ApplyComputed phase keeps the contentWidth of the earlier pass.
        if (fixedWidth >= 0.0F && !isTableCell())
            contentWidth = fixedWidth;
        else if (!(getParent() instanceof TableCellBox) || mode != LayoutPhase.ApplyComputed || !isShrinkToFit())
            contentWidth = preferredWidth;

        // A text area's scrollbar is taken out of the content width, so its lines wrap before
        // reaching it.
        if (this instanceof ImageItem)
            contentWidth -= ((ImageItem) this).scrollbarWidth;

        // A provisional outer width. It is set again after the content width is final.
        outerWidth = (int) contentWidth + ml;

        // layout runs many times on the same box (measuring, applyWidth, final layout), so
        // the lines and floats of the previous pass are dropped before the children are laid out
        // again.
        if (leftFloats != null)
            leftFloats.clear();
        if (rightFloats != null)
            rightFloats.clear();
        if (lines != null)
            lines.clear();
        else
            lines = new ArrayList<>();

        Iterator<RenderBox> itr = childRenders == null ? null : childRenders.iterator();
        float maxChildWidth = 0.0F;
        float maxContentWidth = 0.0F;
        // Pre-scan for the widest child. When it exceeds the available width and this box may not
        // overflow, the child's layout is reset and the needed width goes up. Only the root keeps
        // going at any width.
        if (fixedWidth < 0.0F || this instanceof CachingRenderBox) {
            while (itr != null && itr.hasNext()) {
                RenderBox p = itr.next();
                // Each child's minimum is taken at the parent's width, not at this box's content
                // width, and the widest so far is compared with contentWidth.
                maxChildWidth = Math.max(maxChildWidth, p.calculateWidth(parentWidth));
                if (maxChildWidth > contentWidth) {
                    if (maxChildWidth + ml > availableWidth && !forceChildIntoThisBox && !isRoot()) {
                        // The oversized child's rows are dropped before the request goes up, so it
                        // holds no stale layout when the caller retries wider.
                        p.onLayoutEnd();
                        return new LineBreakResult(maxChildWidth + ml);
                    }
                    if (maxWidth > 0.0F && maxChildWidth > maxWidth) {
                        contentWidth = maxWidth;
                        // A max-width cap has already set contentWidth, so the CachingRenderBox
                        // widening below is skipped for this child.
                        continue;
                    }
                    if (this instanceof CachingRenderBox)
                        contentWidth = maxChildWidth;
                }
            }
        }

        // Translations pushed here are popped in reverse by popOffset, after the child loop or
        // before a return from it.
        if (!isTableCell() && isRelative()) {
            // left and top resolve against the parent's width and height. The shift is pushed
            // below the offset, so children see both translations.
            int left = element.getStyle().getLength("left").resolveInt(parentWidth, element.getFontSize(), element.getRootFontSize());
            int top = element.getStyle().getLength("top").resolveInt(parentHeight, element.getFontSize(), element.getRootFontSize());
            rc.pushBox(new FloatPoint(left, top));
        }
        rc.pushBox(offset);

        // text-align is read once. Only JUSTIFY is acted on, to keep the last item of a closed row
        // from being stretched.
        CssValue align = element.getStyle().getCssValue("text-align");
        // line is the row being filled. collapsibleMargin starts at -32768, meaning nothing can
        // collapse, for the root and for boxes with top border or padding, so their first child's
        // margin never collapses through them.
        RowBox line = null;
        // bottom margin of the previous block, collapsible with the next top margin
        float collapsibleMargin = !isRoot() && (getBorderTop(parentHeight) + getPaddingTop(parentHeight)) == 0 ? getBorderTop(parentHeight) : -32768.0F;
        Iterator<RenderBox> children = childRenders == null ? null : childRenders.iterator();
        while (children != null && children.hasNext()) {
            rc.checkTermination();
            RenderBox child = children.next();
            // When this box's width Length reports isRelative, it is resolved first, and the
            // children's minimum widths are measured against that result.
            float parentWith = parentWidth;
            Length widthLength = getContainerWidth();
            if (widthLength.isRelative())
                parentWith = widthLength.resolveInt(parentWidth, getFontSize(), getElement().getRootFontSize());
            float childMinWidth = child.calculateWidth(parentWith);
            CssStyle.FloatSide floatSide = child.getFloatSide();
            CssKeyword display = child.getDisplay();
            CssKeyword clear = child.getClear();
            // Bit 1 clears left floats, bit 2 clears right floats, BOTH sets both (3).
            int clearFlags = (clear == CssKeyword.LEFT ? 1 : 0) | (clear == CssKeyword.RIGHT ? 2 : 0)
                    | (clear == CssKeyword.BOTH ? 3 : 0);
            // extent is the current content bottom, the last row or the lowest float. lineExtent
            // keeps it, so a clearance that reaches no lower opens no row.
            int extent = maxContentExtent(line);
            int lineExtent = extent;
            boolean cleared = false;
            // A clearing child moves down to the bottom of every float on the cleared side. It
            // opens a new line only when that bottom lies below the current content.
            if (leftFloats != null && (clear == CssKeyword.LEFT || clear == CssKeyword.BOTH)) {
                for (InnerBox lo : leftFloats) {
                    extent = Math.max(extent, (int) lo.bounds.getY() + (int) lo.bounds.getHeight());
                    cleared = true;
                }
            }
            if (rightFloats != null && (clear == CssKeyword.RIGHT || clear == CssKeyword.BOTH)) {
                for (InnerBox lo : rightFloats) {
                    extent = Math.max(extent, (int) lo.bounds.getY() + (int) lo.bounds.getHeight());
                    cleared = true;
                }
            }
            // Example: content bottom 40, a left float ending at 120 and clear left open a
            // full-width row at offset 120.
            if (cleared && extent > lineExtent) {
                if (line != null)
                    line.layoutChildren(child);
                line = createLine(this, new Dimensions(0.0F, extent, contentWidth, -1.0F), forceChildIntoThisBox, clearFlags);
                lines.add(line);
                maxContentWidth = includeLineWidth(maxContentWidth, line);
                updateFloatOffsets(line);
            }
            // The first row opens when the first child arrives. An unconstrained box gets a 32767
            // wide row, so its content decides the width.
            if (line == null) {
                line = createLine(this, new Dimensions(0.0F, 0.0F, unconstrained ? 32767.0F : contentWidth, -1.0F),
                        forceChildIntoThisBox, clearFlags);
                lines.add(line);
                // An inside list marker takes space on the first line before any child. An image
                // marker taller than the font is scaled to font height keeping its ratio. Example:
                // a 32×32 image at font size 16 gives width 16, plus a quarter em (4) = a 20 unit
                // spacer.
                if (this instanceof ListMarkerRenderer && lines.size() == 1) {
                    ListMarkerRenderer listItem = (ListMarkerRenderer) this;
                    if ((element == null ? null : element.getStyle().getCssName("list-style-position")) == CssKeyword.INSIDE) {
                        if (listItem.markerImage != null) {
                            int markerWidth = listItem.markerImage.getWidth();
                            int markerHeight = listItem.markerImage.getHeight();
                            float ratio = 1.0F;
                            // ratio is the image's height over its width, and 1 when the image has
                            // no width, so the division never uses 0.
                            if (markerWidth > 0)
                                ratio = (float) markerHeight / markerWidth;
                            if (markerHeight > element.getFontSize())
                                markerWidth = (int) ((int) element.getFontSize() / ratio);
                            line.placeChild(new BreakItem(line, markerWidth + getFontSize() / 4.0F, (int) getFontSize()), rc);
                        } else if (element != null && element.getParent() != null) {
                            // UL reserves one em of empty space. Otherwise the marker text plus a
                            // trailing space is measured and placed as text.
                            if (element.getParent().getTag() == ElementKind.UL) {
                                line.placeChild(new BreakItem(line, getFontSize(), (int) getFontSize()), rc);
                            } else {
                                String markerText = listItem.markerText;
                                if (markerText != null) {
                                    int textWidth = (int) element.getFont().getStringWidth(markerText + " ", rc.isActive());
                                    line.placeChild(new FlexMarker(element, this, line, markerText, textWidth), rc);
                                }
                            }
                        }
                    }
                }
            }
            // A full line opens a new one, except in a flex container with nowrap where items keep
            // going onto the same row. When this is triggered by a PageBreakBoxRenderer, the new line already
            // stands for the break and the child is consumed.
            if (line.remainingWidth <= 0 && (!isFlexItem() || getStyle().getFlexWrap() != CssStyle.FlexWrap.FlexNoWrap)
                    || line.pendingBreak) {
                line.layoutChildren(child);
                maxContentWidth = includeLineWidth(maxContentWidth, line);
                // Width 1 asks computePlacement for the next row below the full one with any room
                // between the floats.
                line = createLine(this, computePlacement(1.0F, line, clearFlags), forceChildIntoThisBox, clearFlags);
                lines.add(line);
                if (child instanceof PageBreakBoxRenderer)
                    continue;
            }
            if (child instanceof PageBreakBoxRenderer) {
                collapsibleMargin = -32768.0F;
                // An empty trailing line is dropped before the break, so the break closes the
                // previous line instead of adding an extra blank one.
                if (line.isEmpty() && lines.size() > 1) {
                    lines.remove(lines.size() - 1);
                    line = lines.get(lines.size() - 1);
                }
                line.layoutChildren(child);
                line = createLine(this, computePlacement(0.0F, line, clearFlags), forceChildIntoThisBox, clearFlags);
                lines.add(line);
                // The empty chunk puts an item on the new line that carries the break's element.
                line.placeChild(new FlexMarker(child.getElement(), this, line, "", 0.0F), rc);
                maxContentWidth = includeLineWidth(maxContentWidth, line);
                updateFloatOffsets(line);
                continue;
            }
            if (child instanceof TextRender) {
                // When the lines so far are only an empty first line and its continuation, that
                // continuation is closed and content starts on a fresh line.
                if (lines.size() == 2 && lines.get(0).isEmpty() && lines.get(1).isLeadingSpace(lines.get(0))) {
                    line.layoutChildren(child);
                    Dimensions placement = computePlacement(1.0F, line, clearFlags);
                    maxContentWidth = includeLineWidth(maxContentWidth, line);
                    LayoutItem lastItem = line.getLastChild();
                    if (align == CssKeyword.JUSTIFY && lastItem instanceof TextRenderBox)
                        ((TextRenderBox) lastItem).justified = false;
                    line = createLine(this, placement, forceChildIntoThisBox, clearFlags);
                    lines.add(line);
                }
                collapsibleMargin = -32768.0F;
                // placeChild places as much text as fits. A result other than OK carries
                // continueFrom, the point where the rest starts.
                LineBreakResult result = line.placeChild(child, rc);
                maxContentWidth = includeLineWidth(maxContentWidth, line);
                updateFloatOffsets(line);
                while (result != LineBreakResult.OK) {
                    rc.checkTermination();
                    // An incomplete result with no required width that is not forced is retried
                    // without opening a new line.
                    if (!result.forced && result.requiredWidth == 0.0F) {
                        result = line.placeItem(child, result.continueFrom, rc);
                        continue;
                    }
                    // Each wrapped remainder is measured first, so computePlacement can find a row
                    // between floats wide enough for it.
                    float requiredWidth = ((TextRender) child).calculateWidthAt(result.continueFrom, availableWidth);
                    LayoutItem lastItem = line.getLastChild();
                    // The last word of a line closed by wrapping is marked not justifiable, so
                    // justification leaves it where it is.
                    if (align == CssKeyword.JUSTIFY && lastItem instanceof TextRenderBox)
                        ((TextRenderBox) lastItem).justified = false;
                    line.layoutChildren(child);
                    line = createLine(this, computePlacement(requiredWidth, line, clearFlags), forceChildIntoThisBox, clearFlags);
                    lines.add(line);
                    // The remainder goes onto the new row from continueFrom. The loop repeats,
                    // checking for termination each pass, until the whole text is placed.
                    result = line.placeItem(child, result.continueFrom, rc);
                    maxContentWidth = includeLineWidth(maxContentWidth, line);
                    updateFloatOffsets(line);
                }
                continue;
            }
            if (!isFlexItem() && floatSide == CssStyle.FloatSide.Left) {
                if (leftFloats == null)
                    leftFloats = new ArrayList<>();
                // A float is first rendered against the full content width with overflow allowed,
                // only to measure it.
                InnerBox floatBox = new InnerBox(child, line);
                floatBox.availableWidth = line.availableWidth;
                leftFloats.add(floatBox);
                // cannotStretch true keeps the float from answering with a width request during
                // this measuring layout. It is set back from forceChildIntoThisBox once the float
                // is placed.
                rc.cannotStretch = true;
                rc.pushWidth(this.contentWidth);
                child.layout(mode);
                rc.popWidth();
                float floatWidth = floatBox.getOuterWidth();
                // A float that does not fit beside the current line's content is pushed down to a
                // row wide enough. The first line, while still untouched, always takes the float
                // in place even if it is too narrow. A float pushed down keeps this line as owner,
                // so updateFloatOffsets can still move it.
                if (!(line.remainingWidth >= floatWidth) && (lines.get(0) != line || line.remainingWidth != line.availableWidth)) {
                    Dimensions placement = computePlacement(floatWidth, line, clearFlags);
                    rc.pushWidth(placement.getWidth());
                    child.layout(mode);
                    rc.popWidth();
                    // In both branches the row's remaining width loses the float's outer width,
                    // even when the float was placed lower down.
                    line.remainingWidth = (int) (line.remainingWidth - floatBox.getOuterWidth());
                    floatBox.bounds.setX(placement.getStart());
                    floatBox.bounds.setY(placement.getOffset());
                    // A float pushed down widens the content only to its own outer width, since it
                    // starts at the found row's start.
                    maxContentWidth = Math.max(maxContentWidth, ((RenderBox2) child).getOuterWidth());
                } else {
                    line.remainingWidth = (int) (line.remainingWidth - floatBox.getOuterWidth());
                    // A float placed inside the line has no owner, so updateFloatOffsets never
                    // moves it. The line's start moves right by the float's outer width instead.
                    floatBox.anchorLine = null;
                    floatBox.bounds.setX(line.dimensions.getStart());
                    floatBox.bounds.setY(line.dimensions.getOffset());
                    line.dimensions.shiftStart(Math.max(0.0F, floatBox.getOuterWidth()));
                    // For a float placed in the row, the content width becomes at least the row's
                    // new start, which includes every float already shifted into it.
                    maxContentWidth = Math.max(maxContentWidth, line.dimensions.getStart());
                }
                rc.cannotStretch = forceChildIntoThisBox;
                // The float's height includes the child's vertical insets, so clearance and
                // maxContentExtent reach its outer bottom edge.
                floatBox.bounds.setHeight(((RenderBox2) child).resolvedHeight + ((RenderBox2) child).getVerticalInsets(parentHeight));
                // The bounds width is the content width. computeFloatSpan narrows rows by
                // getOuterWidth instead, so insets still count there.
                floatBox.bounds.setWidth(floatBox.getContentWidth());
                continue;
            }
            if (!isFlexItem() && floatSide == CssStyle.FloatSide.Right) {
                if (rightFloats == null)
                    rightFloats = new ArrayList<>();
                // Mirror of the left float: the same measuring layout, then the same choice
                // between placing the float in the row and pushing it down.
                InnerBox floatBox = new InnerBox(child, line);
                floatBox.availableWidth = line.availableWidth;
                rightFloats.add(floatBox);
                rc.cannotStretch = true;
                rc.pushWidth(this.contentWidth);
                child.layout(mode);
                rc.popWidth();
                float floatWidth = floatBox.getOuterWidth();
                if (!(line.remainingWidth >= floatWidth) && (lines.get(0) != line || line.remainingWidth != line.availableWidth)) {
                    Dimensions placement = computePlacement(floatWidth, line, clearFlags);
                    rc.pushWidth(placement.getWidth());
                    child.layout(mode);
                    rc.popWidth();
                    line.remainingWidth = (int) (line.remainingWidth - floatBox.getOuterWidth());
                    // A right float is right-aligned within the found row. Example: row start 100,
                    // width 300, child outer width 80 gives start 320.
                    floatBox.bounds.setX(placement.getStart() + placement.getWidth() - ((RenderBox2) child).getOuterWidth());
                    floatBox.bounds.setY(placement.getOffset());
                    maxContentWidth = Math.max(maxContentWidth, ((RenderBox2) child).getOuterWidth());
                } else {
                    line.remainingWidth = (int) (line.remainingWidth - Math.max(0.0F, floatBox.getOuterWidth()));
                    floatBox.anchorLine = null;
                    // remainingWidth has already lost the float width, so this is the line's right edge
                    // minus the float. Example: start 0, contentWidth 0, remainingWidth 500 and a 120
                    // wide float give remainingWidth 380 and start 380.
                    floatBox.bounds.setX(line.dimensions.getStart() + line.contentWidth + line.remainingWidth);
                    floatBox.bounds.setY(line.dimensions.getOffset());
                    // The row's used width, available minus remaining, counts toward the content
                    // width, covering this float and everything before it in the row.
                    maxContentWidth = Math.max(maxContentWidth, line.availableWidth - line.remainingWidth);
                }
                rc.cannotStretch = forceChildIntoThisBox;
                floatBox.bounds.setHeight(((RenderBox2) child).resolvedHeight + ((RenderBox2) child).getVerticalInsets(parentHeight));
                floatBox.bounds.setWidth(floatBox.getContentWidth());
                continue;
            }
            // Inline children, placeholders and every child of a flex container are placed into
            // rows here. PageBreakRender children are left for the block branch.
            if (isInlineDisplay(display) && !(child instanceof PageBreakRender) || child instanceof PlaceholderItem || isFlexItem()) {
                if (lines.size() == 2 && lines.get(0).isEmpty() && lines.get(1).isLeadingSpace(lines.get(0))) {
                    maxContentWidth = includeLineWidth(maxContentWidth, line);
                    LayoutItem lastItem = line.getLastChild();
                    if (align == CssKeyword.JUSTIFY && lastItem instanceof TextRenderBox)
                        ((TextRenderBox) lastItem).justified = false;
                    line.layoutChildren(child);
                    line = createLine(this, computePlacement(1.0F, line, clearFlags), forceChildIntoThisBox, clearFlags);
                    lines.add(line);
                }
                // setLineSpace receives the row's remaining width less the child's getBorderLeft
                // and getBorderRight, both taken only from a BaseRenderBox child.
                int childMargins = child instanceof BaseRenderBox
                        ? ((BaseRenderBox) child).getBorderLeft(parentWidth) + ((BaseRenderBox) child).getBorderRight(parentWidth) : 0;
                rc.setLineSpace(line.remainingWidth - childMargins);
                float widthLimit = this.contentWidth;
                // An auto width uses the fixed limit 10922 instead of contentWidth. It only takes
                // effect when this box is a flex container or a float; otherwise the child gets
                // this box's content width.
                if (widthLength.isAuto())
                    widthLimit = 10922.0F;
                rc.pushWidth(!isFlexItem() && !isFloated() ? this.contentWidth : widthLimit);
                // The row's position is pushed, so the child lays out in row coordinates. Both
                // pushes are undone right after the call.
                rc.pushBox(line.dimensions.getPosition());
                LineBreakResult result = child.layout(mode);
                rc.popBox();
                rc.popWidth();
                // A child wider than the space left on the line forces a wrap. Trailing blank
                // words are counted, the preceding BaseRenderBox on the line is widened to absorb the
                // leftover space, and the line is marked full (except in flex containers).
                if (child.calculateWidth(parentWidth) > line.remainingWidth
                        && getStyle().getFlexWrap() != CssStyle.FlexWrap.FlexNoWrap) {
                    // The request asks for the whole available width, which reaches the row's
                    // remaining width (set to 0 below) and so sends the child to a new row in the
                    // loop.
                    result = new LineBreakResult((float) availableWidth);
                    LayoutItem item = line.getLastChild();
                    int blankWidth = 0;
                    // Walks back over the trailing items whose text trims to empty and adds up
                    // their outer widths.
                    for (; item instanceof TextRenderBox && "".equals(((RenderBox2) item).toString().trim());
                            item = line.getPreviousChild((RenderBox) item)) {
                        blankWidth = (int) (blankWidth + item.getOuterWidth());
                    }
                    // Example: a preceding box with content 100, 40 left on the row and 10 of
                    // blank words gets availableWidth 150.
                    if (item instanceof BaseRenderBox && !isFlexItem()) {
                        ((RenderBox2) item).availableWidth =
                                (int) (((BaseRenderBox) item).getContentWidthValue() + line.remainingWidth + blankWidth);
                    }
                    if (!isFlexItem())
                        line.remainingWidth = 0;
                }
                while (result != LineBreakResult.OK) {
                    rc.checkTermination();
                    // A block child needing more than the whole available width ends this layout
                    // with a width request, unless overflow is allowed.
                    if (result.requiredWidth > availableWidth && !rc.cannotStretch) {
                        popOffset(rc);
                        return new LineBreakResult(result.requiredWidth + ml);
                    }
                    // A request no smaller than the row's remaining width moves the child to a
                    // lower row found by computePlacement and lays it out again at the requested
                    // width.
                    if (result.requiredWidth >= line.remainingWidth) {
                        line.layoutChildren(child);
                        Dimensions placement = computePlacement(result.requiredWidth, line, clearFlags);
                        LayoutItem lastItem = line.getLastChild();
                        if (align == CssKeyword.JUSTIFY && lastItem instanceof TextRenderBox)
                            ((TextRenderBox) lastItem).justified = false;
                        line = createLine(this, placement, forceChildIntoThisBox, clearFlags);
                        lines.add(line);
                        // cannotStretch is set only for this re-render, when the required width
                        // passes maxWidth, and is put back to forceChildIntoThisBox right after.
                        rc.cannotStretch = result.requiredWidth > maxWidth;
                        rc.pushWidth(result.requiredWidth);
                        rc.pushBox(line.dimensions.getPosition());
                        result = child.layout(mode);
                        rc.popBox();
                        rc.popWidth();
                        rc.cannotStretch = forceChildIntoThisBox;
                    }
                }
                collapsibleMargin = -32768.0F;
                // After layout the child is placed. A failed placement returns a result whose
                // continueFrom says where the rest of the child resumes.
                LineBreakResult placed = line.placeChild(child, rc);
                maxContentWidth = includeLineWidth(maxContentWidth, line);
                updateFloatOffsets(line);
                while (placed != LineBreakResult.OK) {
                    // Only forced results or results with a width request open a new row. Other
                    // results retry placeItem on the same row.
                    if (placed.forced || placed.requiredWidth != 0.0F) {
                        float requiredWidth = child.calculateWidthAt(placed.continueFrom, parentWidth);
                        line.layoutChildren(child);
                        Dimensions placement = computePlacement(requiredWidth, line, clearFlags);
                        maxContentWidth = includeLineWidth(maxContentWidth, line);
                        LayoutItem lastItem = line.getLastChild();
                        if (align == CssKeyword.JUSTIFY && lastItem instanceof TextRenderBox)
                            ((TextRenderBox) lastItem).justified = false;
                        // Lines for the leftover parts of a block child always allow overflow, so
                        // placing the remainder cannot fail on width.
                        line = createLine(this, placement, true, clearFlags);
                        lines.add(line);
                    }
                    placed = line.placeItem(child, placed.continueFrom, rc);
                    updateFloatOffsets(line);
                }
                continue;
            }
            // Here only floats inside flex containers are left; they are not laid out, except
            // inline blocks.
            if (floatSide != CssStyle.FloatSide.None && !(child instanceof PageBreakRender))
                continue;
            if (child instanceof LinkAware) {
                // A LinkAware box takes the first width pushed on the stack (or the page width)
                // minus this box's insets, not the current line width. It never enters a line.
                rc.pushWidth((rc.widthStack.isEmpty() ? rc.getBaseWidth() : rc.widthStack.get(0).floatValue()) - ml);
                child.layout(mode);
                rc.popWidth();
                continue;
            }

            boolean keepLine = false;
            Element childElement;
            // A nested list that is the first child of an OL or UL with more than one line keeps
            // the current line at one line height. A list item on its first line whose block child
            // starts with something other than text keeps that line too.
            if (element.getTag() != ElementKind.OL && element.getTag() != ElementKind.UL || lines.size() <= 1
                    || (childElement = element.findChild(child.element)) == null || childElement.getIndex() != 0) {
                if (this instanceof ListMarkerRenderer && lines.size() == 1) {
                    List<?> nested = ((ContainerElement) child.element).layoutChildren((List) null, (PageRenderer) null);
                    if (!nested.isEmpty() && !(nested.get(0) instanceof ContentElement)) {
                        line.updateMarginRightOverride((int) element.getLineHeight());
                        keepLine = true;
                    }
                }
            } else if (child.element.getTag() == ElementKind.OL || child.element.getTag() == ElementKind.UL || child.isList()) {
                line.updateMarginRightOverride((int) element.getLineHeight());
                keepLine = true;
            }
            if (lines.size() == 2 && lines.get(0).isEmpty() && lines.get(1).isLeadingSpace(lines.get(0)))
                keepLine = true;
            if (!keepLine) {
                RowBox previous = lines.size() < 2 ? null : lines.get(lines.size() - 2);
                // Otherwise an empty, blank or continuation line in front of a block is dropped,
                // so the block starts right after the previous content.
                if (line.isBlank() || line.isEmpty() || line.isLeadingSpace(previous)) {
                    lines.remove(line);
                    if (!lines.isEmpty())
                        line = lines.get(lines.size() - 1);
                    else
                        line = null;
                }
            }
            // lineWidth counts the kept row before the block row is added, and it seeds
            // maxContentWidth once the block is placed.
            float lineWidth = includeLineWidth(maxContentWidth, line);
            if (line != null)
                line.layoutChildren(child);
            // The block is placed where its minimum width fits between the floats.
            Dimensions placement = computePlacement(childMinWidth, line, clearFlags);
            // Each block child gets its own WrapperBox row at the placement found for its minimum
            // width.
            RowBox blockLine = new WrapperBox(this, placement, forceChildIntoThisBox, clearFlags);
            lines.add(blockLine);
            if (child instanceof PageBreakRender)
                ((LayoutItem) child).setContainer(blockLine);
            rc.pushWidth(placement.getWidth());
            rc.pushBox(placement.getPosition());
            LineBreakResult result = child.layout(mode);
            rc.popBox();
            rc.popWidth();
            while (result != LineBreakResult.OK) {
                rc.checkTermination();
                // Without cannotStretch, the request goes up to the caller with this box's insets
                // added. With it, the child moves to a lower, wider row and lays out again there.
                if (!rc.cannotStretch) {
                    popOffset(rc);
                    return new LineBreakResult(result.requiredWidth + ml);
                }
                blockLine.layoutChildren(child);
                Dimensions nextPlacement = computePlacement(result.requiredWidth, blockLine, clearFlags);
                // When the next placement does not move down, no row can give more room. The loop
                // stops here rather than re-render at the same row without end.
                if (nextPlacement.getOffset() == blockLine.dimensions.getOffset())
                    break;
                blockLine = new WrapperBox(this, nextPlacement, forceChildIntoThisBox, clearFlags);
                lines.add(blockLine);
                rc.cannotStretch = result.requiredWidth > maxWidth;
                rc.pushWidth(result.requiredWidth);
                rc.pushBox(nextPlacement.getPosition());
                result = child.layout(mode);
                rc.popBox();
                rc.popWidth();
                rc.cannotStretch = forceChildIntoThisBox;
            }
            float childMarginTop = ((RenderBox2) child).resolveCollapsedMarginTop(parentHeight);
            // Adjoining margins collapse to the smaller one, which is removed from the block's
            // offset. Example: previous bottom margin 20 and child top margin 12 move the block up
            // by 12.
            if (collapsibleMargin > 0.0F && childMarginTop > 0.0F) {
                float collapse;
                if (collapsibleMargin > childMarginTop)
                    collapse = childMarginTop;
                else if (collapsibleMargin < childMarginTop)
                    collapse = collapsibleMargin;
                else
                    collapse = childMarginTop;
                if (collapse != 0.0F) {
                    blockLine.dimensions.shiftOffset(-collapse);
                    rc.markMarginCollapsed();
                }
            }
            LineBreakResult placed = blockLine.placeChild(child, rc);
            // A failed placement takes the block line back out. The returned width request gets
            // this box's insets added so it stays in the caller's terms.
            if (placed != LineBreakResult.OK) {
                lines.remove(blockLine);
                if (placed.requiredWidth > 0.0F)
                    placed.requiredWidth += ml;
                popOffset(rc);
                return placed;
            }
            // The margin the next block may collapse with comes from this block row. Text, inline
            // children and page breaks reset it to -32768.
            collapsibleMargin = blockLine.getSingleChildMarginBottom(parentHeight);
            maxContentWidth = includeLineWidth(lineWidth, blockLine);
            // An inline block on a canvas that fits width or height widens this box to the whole
            // page width.
            if (child instanceof PageBreakRender && (rc.fitWidth || rc.fitHeight)) {
                this.contentWidth = rc.getBaseWidth();
                maxContentWidth = this.contentWidth;
                availableWidth = (int) this.contentWidth;
            }
            blockLine.layoutChildren(child);
            // A new row opens right away, below the block where childMinWidth fits, so later
            // inline content starts under it. An unused trailing row is dropped after the loop.
            line = createLine(this, computePlacement(childMinWidth, blockLine, clearFlags), forceChildIntoThisBox, clearFlags);
            lines.add(line);
            // Widths of 16383 or more are left out of the content width, like lines in
            // includeLineWidth.
            if (((RenderBox2) child).contentWidth < 16383.0F)
                maxContentWidth = Math.max(maxContentWidth, ((RenderBox2) child).contentWidth);
        }

        // Passing null closes the last row with no following child.
        if (line != null)
            line.layoutChildren((RenderBox) null);
        // Every row is counted again, because rows may have changed width while later children
        // were being placed.
        for (RowBox l : lines)
            maxContentWidth = includeLineWidth(maxContentWidth, l);
        popOffset(rc);

        RowBox previous = lines.size() < 2 ? null : lines.get(lines.size() - 2);
        // A trailing empty or continuation line after a non-empty line is dropped, so it adds no
        // height.
        if (line != null && (line.isEmpty() || line.isLeadingSpace(previous)) && previous != null && !previous.isEmpty()) {
            lines.remove(lines.size() - 1);
            line = previous;
        }
        if (isFlexItem()) {
            CssStyle.FlexDirection direction = getStyle().getFlexDirection();
            CssStyle.FlexWrap wrap = getStyle().getFlexWrap();
            // Reversed flex lines are stacked again from the top. Example: heights 10, 20, 30
            // become 30, 20, 10 at offsets 0, 30, 50.
            if (direction == CssStyle.FlexDirection.FlowColumnReverse || wrap == CssStyle.FlexWrap.FlexWrapReverse) {
                ArrayList<RowBox> reversed = new ArrayList<>();
                for (RowBox l : lines)
                    reversed.add(0, l);
                lines = reversed;
                float top = 0.0F;
                for (RowBox l : lines) {
                    l.dimensions.setOffset(top);
                    top += l.getOuterHeight();
                    // line ends as the last row in the new order, and that row then decides
                    // contentHeight.
                    line = l;
                }
            }
        }
        if (autoWidth) {
            float previousWidth = this.contentWidth;
            float usedWidth = Math.max(maxContentWidth, minWidth);
            // Content decides the width when the space is at least 16383, when shrinking to fit,
            // or when the width is unconstrained; otherwise the box fills the available width
            // minus its insets.
            if (availableWidth >= 16383 && usedWidth > 0.0F || isShrinkToFit() || unconstrained) {
                this.contentWidth = usedWidth;
                for (int i = 0; i < lines.size(); i++) {
                    RowBox l = lines.get(i);
                    // Each row's remaining width is reset to the smaller of the new content width
                    // and its own available width, whatever the row used. Example: content 240 and
                    // a row with 32767 available give 240.
                    l.remainingWidth = Math.min((int) this.contentWidth, l.availableWidth);
                }
            } else {
                // Example: 600 available with 40 of insets gives a content width of 560.
                this.contentWidth = (float) availableWidth - ml;
            }
            if (maxWidth > 0.0F)
                this.contentWidth = Math.min(maxWidth, this.contentWidth);
            // Right floats were placed against the wider box. When it shrinks they move left by
            // the difference. Example: 500 to 300 shifts each right float by -200.
            if (previousWidth > this.contentWidth && rightFloats != null) {
                for (InnerBox lo : rightFloats)
                    lo.bounds.moveX(this.contentWidth - previousWidth);
            }
        }
        outerWidth = (int) this.contentWidth + ml;
        // Only for boxes that are not cells, with a positive width below 16383. marginLeftOverride
        // is cleared and then set from the start of the span computeMargins returns for the final
        // width, and the outer width is rebuilt from getFullWidth.
        if (!isTableCell() && this.contentWidth > 0.0F && availableWidth < 16383) {
            float previousOuterWidth = getOuterWidth();
            marginLeftOverride = 0;
            minWidth = 0;
            Span margins = computeMargins(getParent(), parentWidth, getContentWidthValue());
            marginLeftOverride = (int) margins.start;
            minWidth = (int) margins.end;
            int insets = getFullWidth(parentWidth);
            outerWidth = (int) this.contentWidth + insets;
            // When alignment makes the outer width grow, each line's outer extent grows by the
            // same amount.
            if (outerWidth > previousOuterWidth) {
                for (int i = 0; i < lines.size(); i++) {
                    RowBox l = lines.get(i);
                    l.outerWidth = (int) (l.outerWidth + (outerWidth - previousOuterWidth));
                }
            }
        }
        // The offset is computed again, now that the margins and width are final.
        offset = new FloatPoint(computeLeftOffset(parentWidth), computeTopOffset(parentHeight));
        // The bottom of the last row or the lowest float, whichever is lower.
        contentHeight = maxContentExtent(line);
        Length heightLength = getHeightLength();
        if (!heightLength.isAuto() && !heightLength.isUndefined() && !heightLength.isFontRelative()) {
            // A height that is neither em nor percent is used as a raw value, without unit resolution.
            resolvedHeight = (int) heightLength.getValue();
            if (bc) {
                int vmp = getVerticalSpacing(parentHeight);
                resolvedHeight = Math.max(0, resolvedHeight - vmp);
            }
        } else if (!heightLength.isAuto() && !heightLength.isUndefined() && heightLength.isFontRelative()) {
            // Font-relative heights resolve against availableHeight with the element's and the
            // root's font size.
            resolvedHeight = heightLength.resolveInt(availableHeight, getFontSize(), getElement().getRootFontSize());
        }
        if (isTableCell())
            setCellHeight(resolvedHeight);
        if (resolvedHeight < contentHeight) {
            String overflow = element.getStyle().getStringOr("overflow", "visible");
            // Content taller than the set height grows the box, except when it has an explicit
            // height with overflow hidden. Table cells always grow.
            if (heightLength.isUndefined() || !"hidden".equals(overflow) || isTableCell())
                resolvedHeight = (int) contentHeight;
            alignShift = 0;
        } else if (resolvedHeight > contentHeight) {
            // Spare height is first shared out over the rows of a flex container, and then used
            // for vertical alignment.
            if (isFlexItem())
                distributeFlexLines();
            if (isAlignedCenter()) {
                // Example: height 100, content 60 gives a middle shift of 20, or 40 for bottom.
                alignShift = (int) (resolvedHeight - contentHeight) / 2;
            } else if (isAlignedEnd()) {
                alignShift = (int) (resolvedHeight - contentHeight);
            } else if (line != null && isFlexItem()
                    && (getStyle().getBoxAlign() == CssStyle.BoxAlign.BSTRETCH
                            || getStyle().getAlignItems() == CssStyle.ItemPosition.ItemPositionStretch)
                    && lines.size() == 1 && line.canBreakAt(resolvedHeight)) {
                // A single stretching flex row that accepts the height through canBreakAt makes
                // the content as tall as the box.
                contentHeight = resolvedHeight;
            }
        } else {
            alignShift = 0;
        }
        // For any box with exactly one row, canBreakAt is offered resolvedHeight, and a true
        // answer makes the content height equal the box height.
        if (lines.size() == 1 && line.canBreakAt(resolvedHeight))
            contentHeight = resolvedHeight;

        // collapse the last bottom margin with the own bottom margin
        if ((getParent() == null || !getParent().isFlexItem()) && collapsibleMargin > -32768.0F
                && (getBorderTop(parentHeight) + getPaddingTop(parentHeight)) == 0) {
            float marginBottom = getBorderBottom(parentHeight);
            if (collapsibleMargin > 0.0F && marginBottom > 0.0F) {
                float collapse;
                if (collapsibleMargin > marginBottom)
                    collapse = marginBottom;
                else if (collapsibleMargin < marginBottom)
                    collapse = collapsibleMargin;
                else
                    collapse = marginBottom;
                resolvedHeight = (int) (resolvedHeight - collapse);
            }
        }
        // Positioned children lay out after the flow, at the state's current width when this box
        // has auto width and at its content width otherwise.
        if (absoluteBoxes != null) {
            if (autoWidth)
                rc.pushWidth(rc.currentWidth());
            else
                rc.pushWidth(this.contentWidth);
            for (AbsoluteBox ap : absoluteBoxes)
                ap.layout(mode);
            rc.popWidth();
            // Sorted by ascending z-index; Collections.sort is stable, so equal z-index keeps
            // insertion order. paint draws negative z-index before the lines and the rest after.
            Collections.sort(absoluteBoxes, new Comparator<AbsoluteBox>() {
                @Override
                public int compare(AbsoluteBox first, AbsoluteBox second) {
                    return first.zIndex - second.zIndex;
                }
            });
        }
        // Page-break styles are handled on the finished box. When the state tracks destinations, a
        // named destination records this box under its name.
        handlePageBreakStyles(rc);
        if (rc.hasDestination()) {
            String destName = element.getStyle().getStringOr("melvatro-destination-name", null);
            if (destName != null)
                rc.putNamedLayout(this, destName);
        }
        return LineBreakResult.OK;
    }

    /**
     * Spreads the spare height of a flex container over its lines by align-content, falling back
     * to align-items when align-content is normal.
     */
    private void distributeFlexLines() {
        // The difference is truncated to int, so the gaps and halves below work on whole units.
        int freeSpace = (int) (resolvedHeight - contentHeight);
        if (freeSpace <= 0 && lines == null || lines.size() == 0)
            return;

        float top = 0.0F;
        float gap = 0.0F;
        CssStyle.ItemPosition alignment = getStyle().getAlignContent();
        if (alignment == CssStyle.ItemPosition.ItemPositionNormal)
            alignment = getStyle().getAlignItems();
        // Alignment picks a first offset and a gap between rows; center, space-around and
        // space-between also make the content fill the box.
        switch (alignment) {
            case ItemPositionStretch: {
                // Example: height 300, content 200 gives scale 1.5, so a 40 high line becomes 60.
                float scale = resolvedHeight / contentHeight;
                for (RowBox l : lines) {
                    int lineHeight = (int) (l.getResolvedHeight() * scale);
                    // canBreakAt receives each scaled height, and the offsets stack using those
                    // scaled heights rather than the rows' own.
                    l.canBreakAt(lineHeight);
                    l.dimensions.setOffset(top);
                    top += lineHeight;
                }
                return;
            }
            case ItemPositionCenter:
                // freeSpace is an int, so the halves round down. Example: 101 spare gives top 50.
                top = freeSpace / 2;
                contentHeight = resolvedHeight;
                break;
            case ItemPositionSpaceAround:
                // Example: 2 lines with 100 spare give gap 50 and first top 25.
                gap = freeSpace / lines.size();
                top = gap / 2.0F;
                contentHeight = resolvedHeight;
                break;
            case ItemPositionSpaceBetween:
                if (lines.size() > 1) {
                    // Example: 3 lines with 100 spare give gap 50. A single line keeps top 0 and
                    // its own height.
                    gap = freeSpace / (lines.size() - 1);
                    contentHeight = resolvedHeight;
                }
                break;
            default:
                break;
        }
        // The rows are restacked from top with the gap between them. Under default alignment this
        // restacks from 0 with no gap.
        for (RowBox l : lines) {
            l.dimensions.setOffset(top);
            top += l.getOuterHeight() + gap;
        }
    }

    private RowBox createLine(BaseRenderBox doc, Dimensions limits, boolean allowOverflow, int clearFlags) {
        // Rows of a flex container are FlexRows and all others plain RowBoxes. The WrapperBox rows
        // for block children are built directly in layout.
        if (isFlexItem())
            return new FlexRow(doc, limits, allowOverflow, clearFlags);
        return new RowBox(doc, limits, allowOverflow, clearFlags);
    }

    @Override
    public float getOffset() {
        return x;
    }

    @Override
    public int getAbsoluteY() {
        // With a parent, the sum is the containing row's offset, this box's offset, the parent's
        // absolute y and alignShift. Example: row at 30, offset 10, parent at 100 and shift 5 give
        // 145.
        if (getParent() != null)
            return (border != null ? (int) border.dimensions.getOffset() : 0)
                    + (offset != null ? (int) offset.getY() : 0)
                    + getParent().getAbsoluteY()
                    + alignShift;

        // Without a parent and before layout has set offset, the top offset is computed on demand.
        if (offset == null)
            return computeTopOffset(availableHeight) + alignShift;
        return (int) offset.getY() + alignShift;
    }

    @Override
    public int getAbsoluteX() {
        // With a parent, the sum is the row's start, the offset's x, the parent's absolute x and
        // x. Without one, only the offset's x counts.
        if (getParent() != null)
            return (border != null ? (int) border.dimensions.getStart() : 0)
                    + (offset != null ? (int) offset.getX() : 0)
                    + getParent().getAbsoluteX()
                    + (int) x;

        return (int) offset.getX();
    }

    @Override
    public int getPendingOffset(Placement context) throws IOException {
        // The output must be a PageRenderer here, since the cast fails otherwise.
        PageRenderer base = (PageRenderer) getOutput();
        base.checkTermination();
        // Re-flows content around a page break position. The owner's own first context is left
        // alone. Four translations are pushed (position, relative shift, offset, align shift) and
        // popped in reverse at the end.
        if (context != null && (context.box != this || context.offset != 0)) {
            base.pushBox(new FloatPoint(x, getFloatOffsetY()));
            if (!isTableCell() && isRelative()) {
                int left = element.getStyle().getLength("left").resolveInt(availableWidth, element.getFontSize(), element.getRootFontSize());
                int top = element.getStyle().getLength("top").resolveInt(availableHeight, element.getFontSize(), element.getRootFontSize());
                base.pushBox(new FloatPoint(left, top));
            }
            float fromTop = getAbsoluteY();
            base.pushBox(offset);
            RowBox last = null;
            FloatPoint abs = new FloatPoint(0.0F, alignShift);
            base.pushBox(abs);
            // The break position that every row is compared with below.
            int contextEffective = context.getPosition();

            // Floats are re-flowed first. Each float's inner box's outer height is then passed to
            // updateMarginRightOverride.
            if (leftFloats != null) {
                for (InnerBox l : leftFloats) {
                    base.checkTermination();
                    l.getPendingOffset(context);
                    l.updateMarginRightOverride(l.innerBox.getOuterHeight());
                }
            }
            if (rightFloats != null) {
                for (InnerBox l : rightFloats) {
                    base.checkTermination();
                    l.getPendingOffset(context);
                    l.updateMarginRightOverride(l.innerBox.getOuterHeight());
                }
            }
            if (lines != null) {
                int shift = 0;
                for (RowBox l : lines) {
                    base.checkTermination();
                    last = l;
                    // When the context has an offset, a row owned by a PageBreakRender re-flows
                    // its owner in the row's coordinates first.
                    if (context.offset > 0 && l.getOwner() instanceof PageBreakRender) {
                        base.pushBox(((WrapperBox) l).dimensions.getPosition());
                        ((WrapperBox) l).getOwner().getPendingOffset(context);
                        base.popBox();
                    }
                    // The row's top in output coordinates, the current y plus the row's position.
                    float start = base.getCurrentY() + l.dimensions.getPosition().getY();
                    // A line holds the break when the position lies strictly inside it, not on its
                    // last unit.
                    boolean inside = contextEffective > start && contextEffective < start + l.getResolvedHeight() - 1.0F;
                    // Lines above the break position are left alone while no shift has built up.
                    if (shift <= 0 && !inside)
                        continue;

                    // A non-empty block row gets x set to the shift so far and re-flows. Its
                    // growth at the bottom then adds to the shift.
                    if (l instanceof WrapperBox && !((WrapperBox) l).isEmptyLine()) {
                        l.dimensions.getPosition().setX(shift);
                        // The growth of a re-flowed line is added to shift, which then moves every
                        // later line.
                        int savedBottom = (int) l.dimensions.getPosition().getY() + l.getResolvedHeight();
                        ((WrapperBox) l).getPendingOffset(context);
                        shift += (int) l.dimensions.getPosition().getY() + l.getResolvedHeight() - savedBottom;
                        continue;
                    }
                    if (inside) {
                        l.dimensions.getPosition().setX(shift);
                        int savedBottom = (int) l.dimensions.getPosition().getY() + l.getResolvedHeight();
                        l.getPendingOffset(context);
                        shift += (int) l.dimensions.getPosition().getY() + l.getResolvedHeight() - savedBottom;
                        continue;
                    }
                    // Any other row reached here lies below the break after a shift has built up,
                    // and it takes that shift as its x.
                    shift = shift == 0 ? contextEffective - (int) start : shift;
                    l.dimensions.getPosition().setX(shift);
                }
            }
            // Records that the break position falls inside this box.
            if (contextEffective > fromTop && contextEffective < fromTop + getOuterHeight())
                hasContextBreak = true;
            if (abs != null)
                base.popBox();
            if (!isTableCell() && isRelative())
                base.popBox();
            base.popBox();
            base.popBox();
            // The content height is recomputed from the last row plus alignShift. The box grows to
            // it but never shrinks here.
            contentHeight = maxContentExtent(last) + alignShift;
            if (resolvedHeight < contentHeight)
                resolvedHeight = (int) contentHeight;
            // Both paths return the output's available width as an int.
            return (int) base.getAvailableWidth();
        }
        return (int) base.getAvailableWidth();
    }

    @Override
    public LineBreakResult renderRange(List<Placement> intoLimits, int goffset,
            int range) throws IOException {
        PageRenderer base = (PageRenderer) getOutput();
        base.checkTermination();
        base.pushBox(new FloatPoint(x, getFloatOffsetY()));
        float top = base.getCurrentY();
        base.checkTermination();
        // Boxes wholly above goffset or starting below goffset + range are skipped with nothing
        // drawn.
        if (!(top + getOuterHeight() <= goffset) && !(top > goffset + range)) {
            LineBreakResult result = LineBreakResult.OK;
            // A box that must not break inside, crosses the range end and fits on one page asks
            // for a break in front. When the break cannot be made, its context goes to intoLimits
            // and an incomplete result is returned.
            if (isPageBreakInside() && top + getOuterHeight() > goffset + range && getOuterHeight() < base.getAvailableWidth()) {
                Placement ec = createBreak(true, getBreakOffset());
                if (!base.containsEntry(ec)) {
                    intoLimits.add(ec);
                    // containsEntry keeps the same break from being added twice. When it is
                    // already present, OK is returned and nothing is drawn for this box.
                    result = new LineBreakResult(1, base);
                }
                base.popBox();
                return result;
            }
            if (!isTableCell() && isRelative()) {
                int left = element.getStyle().getLength("left").resolveInt(availableWidth, element.getFontSize(), element.getRootFontSize());
                int y = element.getStyle().getLength("top").resolveInt(availableHeight, element.getFontSize(), element.getRootFontSize());
                base.pushBox(new FloatPoint(left, y));
            }
            if (absoluteBoxes != null) {
                // Absolute boxes are drawn before the offset translation. A failure there keeps
                // the lines from being drawn.
                for (AbsoluteBox b : absoluteBoxes) {
                    base.checkTermination();
                    LineBreakResult rr = b.renderRange(intoLimits, goffset, range);
                    if (rr != LineBreakResult.OK)
                        result = rr;
                }
            }
            base.pushBox(offset);
            FloatPoint abs = new FloatPoint(0.0F, alignShift);
            base.pushBox(abs);

            // Rows are visited only when every positioned box succeeded. Floats are visited in any
            // case and may still replace the result.
            if (result == LineBreakResult.OK && lines != null) {
                for (RowBox l : lines) {
                    base.checkTermination();
                    LineBreakResult rr = l.renderRange(intoLimits, goffset, range);
                    if (rr != LineBreakResult.OK) {
                        result = rr;
                        break;
                    }
                }
            }
            if (leftFloats != null) {
                for (InnerBox l : leftFloats) {
                    base.checkTermination();
                    LineBreakResult rr = l.renderRange(intoLimits, goffset, range);
                    if (rr != LineBreakResult.OK) {
                        result = rr;
                        break;
                    }
                }
            }
            if (rightFloats != null) {
                for (InnerBox l : rightFloats) {
                    base.checkTermination();
                    LineBreakResult rr = l.renderRange(intoLimits, goffset, range);
                    if (rr != LineBreakResult.OK) {
                        result = rr;
                        break;
                    }
                }
            }
            // Pops in reverse order of pushing: the align shift, the relative shift, the offset,
            // then the first translation.
            if (abs != null)
                base.popBox();
            if (!isTableCell() && isRelative())
                base.popBox();
            base.popBox();
            base.popBox();
            return result;
        }
        base.popBox();
        return LineBreakResult.OK;
    }

    /**
     * Lines 16383 or wider are not counted.
     */
    private float includeLineWidth(float width, RowBox line) {
        if (line != null && line.contentWidth < 16383.0F)
            width = Math.max(width, line.contentWidth);
        return width;
    }

    /**
     * Only floats pushed below their line are moved, by how far the line's bottom passes their
     * anchor. Example: line at 40 with height 20 and anchor 10 gives offset 50.
     */
    private void updateFloatOffsets(RowBox addedLine) {
        float bottom = addedLine.dimensions.getOffset() + addedLine.getResolvedHeight();

        if (leftFloats != null)
            for (InnerBox lo : leftFloats)
                if (lo.anchorLine == addedLine) {
                    float change = bottom - lo.anchorLineBottom;
                    // A row whose bottom does not pass the anchor bottom leaves the float where it
                    // is.
                    if (change > 0.0F)
                        lo.bounds.setY(change);
                }

        if (rightFloats != null)
            for (InnerBox lo : rightFloats)
                if (lo.anchorLine == addedLine) {
                    float change = bottom - lo.anchorLineBottom;
                    if (change > 0.0F)
                        lo.bounds.setY(change);
                }
    }

    /**
     * Bottom of the last line or of any float, whichever is lower.
     */
    private int maxContentExtent(RowBox lastLine) {
        // Used for clearance during layout and for the final content height. A null row counts as
        // 0, so only the floats decide.
        int max = lastLine == null ? 0 : (int) lastLine.dimensions.getOffset() + lastLine.getResolvedHeight();

        if (leftFloats != null)
            for (InnerBox lo : leftFloats)
                max = Math.max(max, (int) lo.bounds.getY() + (int) lo.bounds.getHeight());
        if (rightFloats != null)
            for (InnerBox lo : rightFloats)
                max = Math.max(max, (int) lo.bounds.getY() + (int) lo.bounds.getHeight());

        return max;
    }

    /**
     * Draws this box, its lines, floats and positioned children.
     */
    @Override
    public LineBreakResult paint() throws IOException {
        PageRenderer base = (PageRenderer) getOutput();
        base.checkTermination();
        LineBreakResult result = LineBreakResult.OK;
        // A box without width or height draws nothing unless it holds positioned children.
        if (contentWidth < 1.0F && resolvedHeight < 1 && absoluteBoxes == null)
            return result;

        // visibility hidden skips the whole subtree, positioned children and floats included.
        if ("hidden".equals(element.getStyle().getStringOr("visibility", "visible")))
            return result;

        base.pushBox(new FloatPoint(x, getFloatOffsetY()));
        // Outside measuring, a box entirely above the page or starting past its bottom is skipped,
        // unless it holds positioned boxes (they may reach into the page and test themselves);
        // the first translation is undone before returning.
        if (!base.isMeasuring() && absoluteBoxes == null && base.getPosition().getY() + getOuterHeight() < 0.0F) {
            base.popBox();
            return result;
        }
        if (!base.isMeasuring() && absoluteBoxes == null && base.getPosition().getY() + 1.0F > base.getAvailableWidth()) {
            base.popBox();
            return result;
        }
        boolean relative = false;

        // A table cell with opacityLevel above 1 only paints itself.
        if (isTableCell() && base.borderWidthFilter > 1.0F) {
            base.pushBox(offset);
            paintBorders(base);
            base.popBox();
            base.popBox();
            return LineBreakResult.OK;
        }
        if (!isTableCell() && isRelative()) {
            int left = element.getStyle().getLength("left").resolveInt(availableWidth, element.getFontSize(), element.getRootFontSize());
            int top = element.getStyle().getLength("top").resolveInt(availableHeight, element.getFontSize(), element.getRootFontSize());
            base.pushBox(new FloatPoint(left, top));
            relative = true;
        }
        base.pushBox(offset);

        float backgroundOffset = applyBaselineShift(base);
        // transformed records whether applyTransform changed the graphics state, which
        // restoreGraphics undoes near the end.
        boolean transformed = applyTransform(base);

        // An opacity below 1 is set before anything is drawn and restored just before the final
        // pops.
        float opacityValue = element.getStyle().getFloat("opacity", 1.0F);
        if (opacityValue < 1.0F)
            base.setOpacity(opacityValue);

        // The overload paint(base) runs before the borders and background of this method.
        paint(base);

        float savedOpacityLevel = base.borderWidthFilter;
        // The -1 level lets paintBorders run for ordinary boxes. The saved level is put back before
        // the background is painted.
        if (!isTableCell())
            base.borderWidthFilter = -1.0F;
        if (base.borderWidthFilter <= 1.0F)
            paintBorders(base);
        // A non-zero background offset leaves a translation that is popped here.
        if (backgroundOffset != 0.0F)
            base.popBox();

        if (absoluteBoxes != null) {
            // Positioned children are drawn relative to the padding edge, so the padding is
            // stepped back first. Negative z-index goes below the content.
            base.pushBox(new FloatPoint(-getPaddingLeft(contentWidth), -getPaddingTop(contentHeight)));
            for (AbsoluteBox b : absoluteBoxes) {
                if (b.zIndex >= 0)
                    continue;
                base.checkTermination();
                LineBreakResult rr = b.paint();
                if (rr != LineBreakResult.OK)
                    result = rr;
            }
            base.popBox();
        }

        // The align shift applies to the clip, background, rows, floats, marker and headings. It
        // is popped before the positioned children with non-negative z-index.
        base.pushBox(new FloatPoint(0.0F, alignShift));
        base.borderWidthFilter = savedOpacityLevel;

        String overflow = element.getStyle().getStringOr("overflow", "visible");
        // onStart here pairs with clearBreaks, which is called under the same condition after the
        // content.
        if ("hidden".equals(overflow)) {
            FloatPoint position = base.getPosition();
            base.onStart();
            int scrollbarWidth = 0;
            if (this instanceof ImageItem)
                scrollbarWidth = ((ImageItem) this).scrollbarWidth;
            // A text area's scrollbar is left out of the clip, and with auto insets the clip
            // starts past it.
            base.fillRectD((int) position.getX() + (element.getStyle().isRtl() ? scrollbarWidth : 0), (int) position.getY(),
                    (int) getContentWidthValue() - scrollbarWidth, getResolvedHeight());
        }

        // paintBackground receives the saved level, which was put back on the output just above.
        paintBackground(base, savedOpacityLevel);

        if (result == LineBreakResult.OK && lines != null) {
            float adjustYBy = 0.0F;
            boolean pageFill = base.isPageFill();
            for (RowBox l : lines) {
                base.checkTermination();
                if (adjustYBy == -1.0F)
                    continue;
                // In BODY, from a EmptyBoxRenderer on, the remaining content is pushed down to the
                // page bottom when it fits the space left. Example: from 100, to 300, held 700 and
                // page content 1000 give a shift of 400. -1 skips the rest of the lines, and -2
                // draws them unshifted.
                if (adjustYBy == 0.0F && element.getTag() == ElementKind.BODY && l instanceof WrapperBox
                        && ((WrapperBox) l).wrapped instanceof EmptyBoxRenderer) {
                    // next is the last row, so to marks the bottom of all the remaining content.
                    RowBox next = lines.get(lines.size() - 1);
                    float from = base.getCurrentY() + ((WrapperBox) l).dimensions.getPosition().getY();
                    float to = base.getCurrentY() + (next.dimensions.getPosition().getY() + next.getResolvedHeight());
                    // held is 0 unless the output fills pages. It is then the line offset plus the
                    // available width, less this box's vertical insets.
                    float held = !pageFill ? 0.0F
                            : (int) (base.getLineOffset() + base.getAvailableWidth() - getVerticalInsets(availableHeight));
                    boolean fitsPage = to - from < base.getAvailableWidth();
                    if (to - from < held && fitsPage) {
                        // moves the content down to the page bottom
                        adjustYBy = held - to;
                        base.setPageFilled(true);
                    } else {
                        // Content taller than held but shorter than a page sets -1, which skips
                        // this row and every later one.
                        if (to - from > held && fitsPage) {
                            adjustYBy = -1.0F;
                            continue;
                        }
                        if (to - from > base.getAvailableWidth())
                            adjustYBy = -2.0F;
                    }
                }
                if (adjustYBy > 0.0F)
                    base.pushBox(new FloatPoint(0.0F, adjustYBy));

                LineBreakResult rr = l.paint();
                if (rr != LineBreakResult.OK) {
                    result = rr;
                    break;
                }
                if (adjustYBy > 0.0F)
                    base.popBox();
            }
        }

        // Floats are painted after the rows, so they draw over any row content they overlap. Their
        // results are not checked.
        if (leftFloats != null)
            for (InnerBox l : leftFloats) {
                base.checkTermination();
                l.paint();
            }

        if (rightFloats != null)
            for (InnerBox l : rightFloats) {
                base.checkTermination();
                l.paint();
            }

        paintMarker(base);

        if (base.hasBookmark() || base.hasDestination()) {
            int headingNo = -1;
            // Only H1 to H6 take part, and headingNo is the outline level passed to drawAnchor.
            if (element.getTag() == ElementKind.H1) {
                headingNo = 1;
            } else if (element.getTag() == ElementKind.H2) {
                headingNo = 2;
            } else if (element.getTag() == ElementKind.H3) {
                headingNo = 3;
            } else if (element.getTag() == ElementKind.H4) {
                headingNo = 4;
            } else if (element.getTag() == ElementKind.H5) {
                headingNo = 5;
            } else if (element.getTag() == ElementKind.H6) {
                headingNo = 6;
            }

            if (headingNo > 0) {
                FloatPoint pos = base.getPosition();
                if (base.hasBookmark()
                        && !"hidden".equalsIgnoreCase(element.getStyle().getStringOr("melvatro-bookmark-visibility", "show"))) {
                    // The heading's tag and its y in the document (page offset plus position) form
                    // the destination name, so headings on different rows get different names.
                    String destName = element.getTag() + "_" + (base.getLineOffset() + pos.getY());
                    String title = element.getText().trim();
                    // Removing before adding keeps a single id entry when the same name comes up
                    // again.
                    base.removeId(destName);
                    base.addId(destName);
                    base.drawLabel(pos.getY(), destName);
                    base.drawAnchor(headingNo, title, "#" + destName, this);
                }
                if (base.hasDestination()) {
                    String destName = element.getStyle().getStringOr("melvatro-destination-name", null);
                    if (destName != null) {
                        base.removeId(destName);
                        base.drawLabel(pos.getY(), destName);
                    }
                }
            }
        }

        if ("hidden".equals(overflow))
            base.clearBreaks();

        if (transformed)
            restoreGraphics(base);

        // Pops the align shift translation, so positioned children with z-index 0 or above are
        // drawn outside the clip and the align shift.
        base.popBox();
        if (absoluteBoxes != null) {
            base.pushBox(new FloatPoint(-getPaddingLeft(contentWidth), -getPaddingTop(contentHeight)));
            for (AbsoluteBox b : absoluteBoxes) {
                if (b.zIndex < 0)
                    continue;
                base.checkTermination();
                LineBreakResult rr = b.paint();
                if (rr != LineBreakResult.OK)
                    result = rr;
            }
            base.popBox();
        }

        if (opacityValue < 1.0F)
            base.restoreOpacity();

        // Pops the offset, the relative shift, then the first translation, in reverse order of
        // pushing.
        base.popBox();
        if (relative)
            base.popBox();
        base.popBox();

        return result;
    }

    /**
     * Invoked by paint before the children.
     */
    protected void paintBackground(PageRenderer base, float opacityValue) {
        // Runs only when isTitleVisible holds and the level is at most 0. A box that is its
        // parent's first child (index 0) is skipped unless it is a cell.
        if (isTitleVisible(base) && base.borderWidthFilter <= 0.0F) {
            if (element != null && element.getIndex() == 0 && !isTableCell())
                return;

            if (isTableCell()) {
                TableCellBox cell = (TableCellBox) this;
                // A cell of a TOC table opens a TOC paragraph. Other cells open TD or TH, with a
                // rowspan:colspan span when either exceeds 1; for example rowspan 2, colspan 1
                // gives "2:1".
                if (cell.getTableOrNull().getElement().getTag() == ElementKind.TOC) {
                    base.beginParagraph(false, 0, 0, 0, 0, opacityValue, null, getTitle(base),
                            contentWidth, contentHeight, getLanguage(), "TOC", false);
                } else {
                    LayoutState.StructureType cellType = LayoutState.StructureType.TD;
                    if (element != null && "TH".equals(element.getTag().toString()))
                        cellType = LayoutState.StructureType.TH;

                    String span = null;
                    if (cell.getRowspan() > 1 || cell.getColspan() > 1)
                        span = cell.getRowspan() + ":" + cell.getColspan();

                    base.beginCell(cellType, false, lookAhead, getTitle(base),
                            contentWidth, contentHeight, getLanguage(), span);
                }
            } else if (this instanceof ListMarkerRenderer) {
                base.drawListItem(-1, false, null, 0, getTitle(base),
                        contentWidth, contentHeight, null, getLanguage(), null, false);
            } else if (element != null && (element.getTag() == ElementKind.OL || element.getTag() == ElementKind.UL)) {
                CssValue styleType = element.getStyle().getCssName("list-style-type");
                int listStyle = -1;
                String styleName = null;
                if (styleType != null) {
                    styleName = styleType.toString();
                    // Unknown style names leave -1 and are passed on by name; "none" maps to 0.
                    if (styleName.equals("a") || styleName.equals("lower-alpha"))
                        listStyle = 1;
                    else if (styleName.equals("A") || styleName.equals("upper-alpha"))
                        listStyle = 2;
                    else if (styleName.equals("i") || styleName.equals("lower-roman"))
                        listStyle = 3;
                    else if (styleName.equals("I") || styleName.equals("upper-roman"))
                        listStyle = 4;
                    else if (styleName.equalsIgnoreCase("disc"))
                        listStyle = 5;
                    else if (styleName.equalsIgnoreCase("circle"))
                        listStyle = 6;
                    else if (styleName.equalsIgnoreCase("square"))
                        listStyle = 7;
                    else if (styleName.equalsIgnoreCase("dash"))
                        listStyle = 8;
                    else if (styleName.equalsIgnoreCase("none"))
                        listStyle = 0;
                }
                base.beginList(element.getTag() == ElementKind.OL, listStyle, -1, getTitle(base),
                        contentWidth, contentHeight, getLanguage(), styleName);
            } else {
                base.beginParagraph(false, 0, 0, 0, 0, opacityValue, null, getTitle(base),
                        contentWidth, contentHeight, getLanguage(), element != null ? element.getTag().toString() : null, false);
            }
        }
    }

    /**
     * Invoked by paint after the children.
     */
    protected void paintMarker(PageRenderer base) {
        // Checks the same guard and branch order as paintBackground, choosing the call that
        // follows the one made there for the same kind of box.
        if (isTitleVisible(base) && base.borderWidthFilter <= 0.0F) {
            if (element != null && element.getIndex() == 0 && !isTableCell())
                return;

            if (isTableCell()) {
                if (((TableCellBox) this).getTableOrNull().getElement().getTag() == ElementKind.TOC)
                    base.endCell();
                else
                    base.setBold(false);
            } else if (this instanceof ListMarkerRenderer) {
                base.drawBlock(null, false);
            } else if (element != null && (element.getTag() == ElementKind.OL || element.getTag() == ElementKind.UL)) {
                base.setBlockFlag(false);
            } else {
                base.endCell();
            }
        }
    }

    /**
     * Vertical offset of this box inside its line, following the flex item alignment.
     */
    @Override
    public int getFloatOffsetY() {
        // border is the containing row stored by setContainer; without one, the offset is 0.
        if (border == null)
            return 0;

        // Requires a parent whenever currentLine is set.
        CssStyle.ItemPosition parentLayoutAlign = getParent().getStyle().getAlignItems();
        CssStyle.ItemPosition selfAlign = getStyle().getAlignSelf();

        // For flex children, the parent's align-items and this box's align-self pick the shift.
        // Baseline uses the row's ascent less this box's baseline, and center halves the spare
        // height; for example a row height of 50 and an outer height of 30 give 10.
        if (isFlexChild()) {
            if (parentLayoutAlign == CssStyle.ItemPosition.ItemPositionBaseline) {
                if (selfAlign == CssStyle.ItemPosition.ItemPositionBaseline)
                    return border.ascent - getBaselineOffset(null);
                if (selfAlign == CssStyle.ItemPosition.ItemPositionCenter)
                    return (border.resolvedHeight - getOuterHeight()) / 2;
                if (selfAlign == CssStyle.ItemPosition.ItemPositionFlexStart)
                    return 0;
                return border.ascent - getBaselineOffset(null);
            }
            if (parentLayoutAlign == CssStyle.ItemPosition.ItemPositionCenter) {
                if (selfAlign == CssStyle.ItemPosition.ItemPositionBaseline)
                    return -getOuterHeight() / 2;
                if (selfAlign == CssStyle.ItemPosition.ItemPositionCenter)
                    return (border.resolvedHeight - getOuterHeight()) / 2;
                if (selfAlign == CssStyle.ItemPosition.ItemPositionFlexStart)
                    return -(border.getParent().getResolvedHeight() - getOuterHeight()) / 2;
                if (selfAlign == CssStyle.ItemPosition.ItemPositionFlexEnd)
                    return (border.getParent().getResolvedHeight() - getOuterHeight()) / 2;
                return (border.resolvedHeight - getOuterHeight()) / 2;
            }
            if (parentLayoutAlign == CssStyle.ItemPosition.ItemPositionFlexStart) {
                if (selfAlign == CssStyle.ItemPosition.ItemPositionBaseline)
                    return 0;
                if (selfAlign == CssStyle.ItemPosition.ItemPositionCenter)
                    return (border.getParent().getResolvedHeight() - getOuterHeight()) / 2;
                if (selfAlign == CssStyle.ItemPosition.ItemPositionFlexStart)
                    return 0;
                if (selfAlign == CssStyle.ItemPosition.ItemPositionFlexEnd)
                    return border.getParent().getResolvedHeight() - getOuterHeight();
                return 0;
            }
            if (parentLayoutAlign == CssStyle.ItemPosition.ItemPositionFlexEnd) {
                if (selfAlign == CssStyle.ItemPosition.ItemPositionBaseline)
                    return getOuterHeight() - border.getParent().getResolvedHeight();
                if (selfAlign == CssStyle.ItemPosition.ItemPositionCenter)
                    return getOuterHeight() - border.getParent().getResolvedHeight()
                            + (border.getParent().getResolvedHeight() - getOuterHeight()) / 2;
                if (selfAlign == CssStyle.ItemPosition.ItemPositionFlexStart)
                    return getOuterHeight() - border.getParent().getResolvedHeight();
                return border.ascent - getOuterHeight();
            }
            if (selfAlign == CssStyle.ItemPosition.ItemPositionBaseline)
                return -getOuterHeight() / 2;
            if (selfAlign == CssStyle.ItemPosition.ItemPositionCenter)
                return (border.resolvedHeight - getOuterHeight()) / 2;
            if (selfAlign == CssStyle.ItemPosition.ItemPositionFlexStart)
                return 0;
            return border.ascent - getOuterHeight();
        }

        // Other boxes line up their first baseline with the row's ascent. Example: ascent 14 and
        // baseline offset 12 give 2.
        return border.ascent - getBaselineOffset(null);
    }

    public boolean isInlineOf(RowBox line) {
        if (lines != null && !lines.isEmpty())
            return lines.get(lines.size() - 1) == line;
        return false;
    }

    public boolean isFirstOf(RowBox line) {
        if (lines != null && !lines.isEmpty())
            return lines.get(0) == line;
        return false;
    }

    @Override
    public boolean isRoot() {
        // Only BODY counts as root. It starts with a fixed width, receives positioned descendants,
        // and pulls content down in paint.
        return element.getTag() == ElementKind.BODY;
    }

    public boolean isRootView() {
        return isRoot();
    }

    @Override
    public StringBuilder toTreeString(int what, int depth) {
        StringBuilder indent = indent(depth);
        StringBuilder buf = new StringBuilder(indent);
        buf.append("<").append(element == null ? "anonymous" : (Object) element.getTag());
        // Bit 8 adds layout (positions, lines, floats), bit 4 adds child renderers.
        if (offset != null && (what & 8) > 0)
            buf.append("> ").append(offset.getX()).append(", ").append(offset.getY() + getFloatOffsetY())
                    .append(" <-").append((int) contentWidth).append("->\n");
        else
            buf.append(">\n");

        // The layout dump recurses with bit 8 into positioned boxes, rows and floats at a deeper
        // indent, and prints each float's bounds first.
        if ((what & 8) > 0) {
            if (absoluteBoxes != null)
                for (AbsoluteBox b : absoluteBoxes)
                    buf.append(b.toTreeString(8, depth + 1));

            if (lines != null)
                for (RowBox b : lines)
                    buf.append(b.toTreeString(8, depth + 1));

            if (leftFloats != null)
                for (InnerBox fb : leftFloats) {
                    buf.append(indent).append("<left> (").append((int) fb.bounds.getX()).append(", ")
                            .append((int) fb.bounds.getY()).append(")\n");
                    buf.append(fb.innerBox.toTreeString(8, depth + 2));
                }

            if (rightFloats != null)
                for (InnerBox fb : rightFloats) {
                    buf.append(indent).append("<right> (").append((int) fb.bounds.getX()).append(", ")
                            .append((int) fb.bounds.getY()).append(")\n");
                    buf.append(fb.innerBox.toTreeString(8, depth + 2));
                }
        }
        if ((what & 4) > 0 && childRenders != null)
            for (RenderBox c : childRenders)
                buf.append(c.toTreeString(4, depth + 1));
        return buf;
    }

    @Override
    public String toString() {
        String note = "";
        if (element != null) {
            if (isAbsolutelyPositioned())
                note = " abs";
            // A float note replaces the abs note.
            if (isFloated())
                note = " float " + getFloatSide();
        }
        return "[" + (element != null ? element.getTag() : "null") + "]" + note;
    }

    /**
     * The first line's baseline. Without a canvas (a box's shift in its line) it is measured on the
     * box's own output, as its line measured it: page images take the AWT ascent, the PDF the
     * font tables'.
     */
    @Override
    public int getBaselineOffset(LayoutState parentCanvas) {
        // Without rows, the whole outer height counts as the baseline.
        if (lines != null && !lines.isEmpty())
            return computeTopOffset(availableHeight) + (int) lines.get(0).getLineBaseline(parentCanvas != null ? parentCanvas : getOutput());
        return getOuterHeight();
    }

    @Override
    public float getContentWidthValue() {
        return contentWidth;
    }

    @Override
    public void setOffsetX(float x) {
        this.x = x;
    }

    public boolean hasFloatsPresent() {
        // True once either float list exists, even when a later layout has left it empty, because
        // the lists are cleared and never set back to null.
        return leftFloats != null || rightFloats != null;
    }

    @Override
    public void setContainer(RowBox currentLine) {
        // The row stored here is what getFloatOffsetY and getAbsoluteX and getAbsoluteY read as
        // border.
        this.border = currentLine;
    }

    /**
     * In this class getNextBlock returns null and setNextBlock ignores its argument.
     */
    public PlaceholderItem getNextBlock() {
        return null;
    }

    public void setNextBlock(PlaceholderItem item) {
    }

    public char getFillChar() {
        return ' ';
    }

    /** Position of this box among its list-item siblings; boxes that are no list items count as 0. */
    protected int getItemIndex() {
        return 0;
    }

    /** Set by getPendingOffset when the break position falls inside this box. */
    boolean hasContextBreak;
}
