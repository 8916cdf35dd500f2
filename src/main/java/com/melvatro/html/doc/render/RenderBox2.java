/*
 * Lays out and paints a block-level box in the page renderer, reading margins, borders, paddings,
 * sizes, backgrounds and page-break rules from the element's style. Layout starts with
 * resolveContentHeight and resolveHorizontalLayout, which set availableWidth, availableHeight,
 * resolvedHeight, contentWidth and outerWidth. Every box-model getter then resolves against those
 * fields, so they must be set before the getters are trusted. Page breaking builds Placement
 * entries through createBreakFull and consults isBreakBlocked and isAtBlockEnd, which store their
 * answers in bits of layoutFlags. Painting draws the background, background image, link area,
 * button fill and form field in paint, then the borders in paintBorders, taking the position from
 * the renderer. Subclasses supply the children through appendChild, getChildCount and the
 * child-navigation hooks.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssValue;
import com.melvatro.css.FunctionValue;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.elements.BlockElement;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LayoutState.Placement;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.doc.util.FloatBox;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.parser.ElementKind;
import com.melvatro.ForcedTerminationException;
import com.melvatro.PageSize;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.cache.img.ImageLoadException;
import com.melvatro.css.CssKeyword;
import com.melvatro.css.CssFunction;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.bidi.BidiReorderer;
import com.melvatro.html.doc.css.StyleSheet;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.to.PointF;
import com.melvatro.html.doc.render.to.RenderSegment;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PdfRenderer;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Span;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Abstract base shared by the concrete render boxes. It holds the sizes worked out during layout
 * and the bit cache in layoutFlags, and it paints the box. The child-navigation hooks return null
 * or false here, so a box that does not override them behaves as a leaf in margin collapsing and
 * in isRoot.
 */
public abstract class RenderBox2 extends RenderBox {

    protected static final Color dimGrayColor = new Color(105, 105, 105);
    protected static final Color nearWhiteColor = new Color(250, 250, 250);
    public AbsoluteBox contentLayout;

    /**
     * Bit cache. Bit 1 holds page-break-inside: avoid, set in the constructor. Bit 2 is the
     * generic flag behind setFlag/isFlagSet. Bits 4/8 hold "computed" and "answer" for
     * isBreakBlocked, and bits 16/32 do the same for isAtBlockEnd. No method here clears bits 4 or
     * 16, so those answers stay fixed for the life of the box.
     */
    protected byte layoutFlags;
    /**
     * Own displacement, added by getAbsoluteX/getAbsoluteY when non-null.
     */
    public FloatPoint offset;
    /**
     * The row this box sits in. getAbsoluteX/Y add its dimensions' start and offset,
     * getFreeSpaceHeight reads its ascent, and createBreakFull asks the parent whether it can
     * continue in it. A null row counts as zero in the position sums.
     */
    public RowBox border;
    /**
     * Reference width for resolving horizontal percentages (margins, paddings, width,
     * max/min-width); most width getters read it at call time.
     */
    protected int availableWidth;
    /**
     * Reference height for vertical lengths, chosen by resolveContentHeight from an ancestor or
     * from the page height.
     */
    protected int availableHeight;
    /**
     * Content-box width. resolveHorizontalLayout and the setters keep it in step with outerWidth.
     */
    protected float contentWidth;
    /**
     * Content width plus getFullWidth (borders, paddings and horizontal margins), truncated to
     * int.
     */
    protected int outerWidth;
    /**
     * -32768 marks this as unset. These fields replace the element's own left and right margin
     * once they are set.
     */
    protected int marginLeftOverride = -32768;
    /**
     * Counterpart of marginLeftOverride for the right margin, with the same -32768 sentinel;
     * updateMarginRightOverride keeps the larger candidate.
     */
    protected int marginRightOverride = -32768;
    /**
     * Content height in whole units. It starts at 0, and resolveContentHeight overwrites it only
     * with a positive result.
     */
    protected int resolvedHeight;
    /**
     * Memo for resolveCollapsedMarginTop; Integer.MIN_VALUE means not yet computed. Nothing in
     * this class resets it, so the first result wins even when later calls pass a different limit.
     */
    int cachedMarginTop = Integer.MIN_VALUE;
    /**
     * Memo for resolveCollapsedMarginBottom, with the same Integer.MIN_VALUE sentinel and
     * first-result-wins rule.
     */
    int cachedMarginBottom = Integer.MIN_VALUE;

    /**
     * Records page-break-inside: avoid in bit 1 at construction. A null element clears the bit, so
     * such a box never triggers the avoid logic in renderRange.
     */
    public RenderBox2(final DocElement elem) {
        super(elem);

        if (elem != null && elem.getStyle().getCssName("page-break-inside") == CssKeyword.avoid) {
            layoutFlags |= 1;
        } else {
            layoutFlags &= ~1;
        }
    }

    /**
     * True only when the element's page-break-inside was avoid, as stored in bit 1 by the
     * constructor.
     */
    public boolean isPageBreakInside() {
        return (layoutFlags & 1) > 0;
    }

    /**
     * Returns the parent only when it is a BaseRenderBox; any other kind of parent gives null.
     */
    public RenderBox2 getParentBlock() {
        return parent instanceof BaseRenderBox ? (BaseRenderBox) parent : null;
    }

    @Override
    public int getAbsoluteY() {
        final LayoutState out = getOutput();

        final AbsoluteBox context = isFloated2() ? out.getBoxState(this) : null;

        return (border != null ? (int) border.dimensions.getOffset() : 0) + (offset != null ? (int) offset.getY() : 0) +
                (context == null ? 0 : context.getAbsoluteY()) + getParent().getAbsoluteY();
    }

    @Override
    public int getAbsoluteX() {
        final LayoutState out = getOutput();

        final AbsoluteBox context = isFloated2() ? out.getBoxState(this) : null;

        return (border != null ? (int) border.dimensions.getStart() : 0) + (offset != null ? (int) offset.getX() : 0) +
                (context == null ? 0 : context.getAbsoluteX()) + getParent().getAbsoluteX();
    }

    /**
     * Walks up until it reaches a box with a non-auto container width that is image-like, floated,
     * absolutely positioned or a table cell. A box with no parent returns itself, so the walk
     * always ends.
     */
    public RenderBox2 getBlockOwner() {
        if (getContainerWidth().isAuto() || !(isImageLike() || isFloated2() || isAbsolutelyPositioned() ||
                isTableCell())) {
            return getParent() != null ? getParent().getBlockOwner() : this;
        } else
            return this;
    }

    /**
     * Row ascent minus this box's outer height, for example 20 - 14 = 6. renderRange pushes the
     * box down by this amount, and it needs border to be non-null.
     */
    public int getFreeSpaceHeight(){
        return border.ascent - getOuterHeight();
    }

    @Override
    public LineBreakResult layout(final LayoutPhase phase) throws IOException {
        resolveContentHeight(getOutput());

        return LineBreakResult.OK;
    }

    @Override
    public LineBreakResult renderRange(final List<Placement> pendingItems,
                                    final int marginFromPageTop, final int pageHeight) throws IOException {
        LineBreakResult res = LineBreakResult.OK;

        // Boxes without avoid return OK at once and add nothing to pendingItems.
        if (isPageBreakInside()) {
            final PageRenderer out = (PageRenderer) getOutput();
            out.beginBlock();
            // Shifts the position by the row's free space so that getCurrentY gives the box's own
            // top inside its row. popBox below undoes it on every path through this block.
            out.pushBox(new FloatPoint(0, border == null ? 0 : getFreeSpaceHeight()));
            float top = out.getCurrentY();
            out.beginBlock();
            // Example: window 0..800, top 780, outer height 50. The box starts inside the window
            // (780 <= 800) and ends past its bottom (830 > 800). If 50 is less than the page
            // height, a break is wanted; a box taller than a page is left to break normally.
            if (top + getOuterHeight() > marginFromPageTop &&
                    top <= marginFromPageTop + pageHeight &&
                    top + getOuterHeight() > marginFromPageTop + pageHeight &&
                    getOuterHeight() < out.getPageHeight()) {
                // The break is intercepted and takes getBreakPenalty() (0 here) through
                // createBreak, which passes that value as createBreakFull's offset argument.
                final Placement item = createBreak(true, getBreakPenalty());
                // A Placement the output already holds is not queued again, so repeated passes add
                // no duplicate break. The result then carries 1 and the output.
                if (!out.containsEntry(item)) {
                    pendingItems.add(item);
                    res = new LineBreakResult(1, out);
                }
            }
            out.popBox();
        }
        return res;
    }

    /**
     * Ignores the pending break and returns the output's current top offset, truncated to int.
     */
    public int getPendingOffset(final Placement pendingBreak) throws IOException {
        return (int) getOutput().getTopOffset();
    }

    /**
     * A break at offset 0 with no page size, no side preference, a zero length and sequence 0.
     */
    public Placement createPageBreak(final boolean intercepted) {
        return createBreakFull(intercepted, 0, null, false, false, false, Length.ZERO, 0);
    }

    /**
     * The given penalty goes into createBreakFull's second parameter (the Placement offset), and
     * the sequence stays 0.
     */
    public Placement createBreak(final boolean intercepted, final int penalty) {
        return createBreakFull(intercepted, penalty, null, false, false, false, Length.ZERO, 0);
    }

    /**
     * Builds a Placement for a break at or inside this box. It may hand an intercepted break that
     * falls within the top margin to a block parent, so the break lands before the parent's
     * content instead.
     */
    public Placement createBreakFull(final boolean intercepted, final int offset, final PageSize size,
                                        final boolean keepOrder, final boolean forLeft, final boolean forRight,
                                        final Length length, final int penalty) {
        final RenderBox2 parent = getParent();

        // The page size is rotated when only forLeft is set and size is taller than wide, or only
        // forRight is set and it is wider than tall. Example: 595x842 with forLeft alone is
        // rotated; with both flags or neither it is kept.
        final PageSize correctedSize;
        if (size != null &&
                (!forRight && forLeft && size.height > size.width || forRight && !forLeft && size.height < size.width))
            correctedSize = size.rotate();
        else correctedSize = size;

        // An undefined length marks the Placement forced; a null length leaves forced false.
        final boolean noneLength = length != null && length.isUndefined();

        // Floated boxes (isFloated) never hand their break to a parent; they get a Placement for
        // themselves at the given offset.
        if (isFloated()) {
            final Placement item = new Placement(this, intercepted, offset);
            item.wrapped = keepOrder;
            item.forced = noneLength;
            item.sequence = penalty;
            item.pageSize = correctedSize;
            item.bounds = length;
            return item;
        }

        // A break inside this box, at or before its top margin, is passed up to an
        // in-flow block parent that can continue in this border. The parent's top offset minus 1
        // is used, clamped to zero.
        if (intercepted &&
                offset <= getCollapsedMarginTop() &&
                parent != null &&
                border != null &&
                !isOutOfFlow() &&
                (parent instanceof BaseRenderBox)) {
            // The parent takes the break only when it is not image-like and can continue in this
            // box's row. Its top offset minus 1 is clamped at 0, so a parent with top offset 0
            // gets offset 0, not -1. The recursion may climb several levels.
            if (parent instanceof BaseRenderBox &&
                    !parent.isImageLike() &&
                    ((BaseRenderBox) parent).canContinueIn(border))
                return parent.createBreakFull(true, Math.max(0, parent.getTopOffset() - 1),
                        correctedSize, keepOrder, forLeft, forRight, length, penalty);

            // The parent cannot take it: the break stays on this box but is always intercepted,
            // since this path is reached only when intercepted was true.
            final Placement item = new Placement(this, true, offset);
            item.wrapped = keepOrder;
            item.forced = noneLength;
            item.sequence = penalty;
            item.pageSize = correctedSize;
            item.bounds = length;
            return item;
        }

        // Default case for in-flow boxes whose break is outside the top margin, or that have no
        // parent, no row or a non-BaseRenderBox parent.
        final Placement item = new Placement(this, intercepted, offset);
        item.wrapped = keepOrder;
        item.forced = noneLength;
        item.sequence = penalty;
        item.pageSize = correctedSize;
        item.bounds = length;
        return item;
    }

    /**
     * Base penalty for breaking before this box; renderRange passes it to createBreak.
     */
    public int getBreakPenalty() {
        return 0;
    }

    /**
     * Works out once whether this box counts as the end of a breakable parent, with bit 16 as
     * "computed" and bit 32 as the answer. No parent gives false. An InnerBox parent is skipped in
     * favour of its own parent. A fixed-width parent gives true unless it isVoidLayout. A
     * table-cell, image-like or non-percent parent gives false. A remaining percent-width parent
     * gives true.
     */
    protected boolean isAtBlockEnd() {
        if ((layoutFlags & 16) == 0) {
            RenderBox2 parent = getParent();
            if (parent == null) {
                layoutFlags |= 16;
            } else {
                // getParent() is called again on the InnerBox, so a null grandparent would fail on
                // the next line; the chain is expected to continue above an InnerBox.
                if (parent instanceof InnerBox)
                    parent = parent.getParent();

                if (parent.getContainerWidth().isFixed()) {
                    layoutFlags |= 16;
                    if (!parent.isVoidLayout()) {
                        layoutFlags |= 32;
                    }
                }

                // Reached only when the parent's width is not fixed, so this case settles table
                // cells, image-like parents and auto widths as false.
                if ((layoutFlags & 16) == 0 &&
                        (parent.isTableCell() || parent.isImageLike() ||
                                !parent.getContainerWidth().isPercent())) {
                    layoutFlags |= 16;
                }
            }

            // Only a plain percent-width parent gets here undecided, and it yields true.
            if ((layoutFlags & 16) == 0) {
                layoutFlags |= 16;
                layoutFlags |= 32;
            }
        }
        return (layoutFlags & 32) > 0;
    }

    /**
     * Recursive rule used by isAtBlockEnd. The root, image-like boxes and table cells give true. A
     * fixed width defers to the parent, so a chain of fixed widths reaches the first non-fixed
     * ancestor. A percent width on a box that blocks breaks gives false. Everything else gives
     * true.
     */
    public boolean isVoidLayout() {
        final RenderBox2 parent = getParent();
        if (parent == null || isImageLike() || isTableCell()) {
            return true;
        } else {
            final Length length = getContainerWidth();
            if (length.isFixed()) {
                return parent.isVoidLayout();
            } else if (length.isPercent() && isBreakBlocked()) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Base offset of a break inside this box; always 0 here.
     */
    public int getBreakOffset() {
        return 0;
    }

    /**
     * Works out once whether page breaks are blocked inside this box. Bit 4 marks the answer as
     * computed and bit 8 holds the answer. Table cells, floats, inline blocks outside flex, boxes
     * ending a blocked parent, and BR elements all block breaks.
     */
    protected boolean isBreakBlocked() {

        if ((layoutFlags & 4) > 0) {
            return (layoutFlags & 8) > 0;
        } else if (element == null || element.getTag() == ElementKind.CENTER) {
            layoutFlags |= 4;
            return false;
        } else {
            RenderBox2 parent = getParent();
            final boolean inlineBlock = isImageLike();
            final boolean floated = isFloated();
            final boolean floated2 = isFloated2();
            layoutFlags |= 4;
            // Bit 4 is set before the parent and isAtBlockEnd are queried, so a cycle back to this
            // box reads the provisional "not blocked" answer. The parent is asked first, and
            // isAtBlockEnd runs only when the parent is blocked.
            if (!isTableCell() && !floated && (!floated2 || isFlexItem()) &&
                    (!inlineBlock || isFlexChild()) &&
                    !(parent != null && parent.isBreakBlocked() && isAtBlockEnd()) &&
                    element.getTag() != ElementKind.BR) {
                return false;
            } else {
                layoutFlags |= 8;
                return true;
            }
        }
    }

    public void onFloatLayout() {
    }

    public void onLayoutEnd2() {
    }

    /**
     * Reads bit 2 of layoutFlags, the generic flag that setFlag writes; no method here sets or
     * reads it otherwise.
     */
    protected boolean isFlagSet() {
        return (layoutFlags & 2) > 0;
    }

    protected void setFlag(final boolean set) {
        if (set)
            layoutFlags |= 2;
        else layoutFlags &= ~2;
    }

    public boolean isFloated2() {
        return element != null && element.isFloating();
    }

    public boolean isAbsolutelyPositioned() {
        return element != null && element.getStyle().isAbsolutelyPositioned();
    }

    /**
     * Leaf defaults: with no children, the collapsing loops in resolveCollapsedMarginTop/Bottom
     * stop after this box and sibling lookups return null. Containers override all six hooks
     * together.
     */
    protected RenderBox2 getFirstChildBox() {
        return null;
    }

    protected RenderBox2 getLastChildBox() {
        return null;
    }

    protected RenderBox2 getNextChildOf(final RenderBox2 child) {
        return null;
    }

    protected RenderBox2 getPreviousChildOf(final RenderBox2 child) {
        return null;
    }

    protected boolean isFirstChildBox(final RenderBox child) {
        return false;
    }

    protected boolean isLastChildBox(final RenderBox child) {
        return false;
    }

    /**
     * Content height as last stored by layout or the setters; getHeightValue returns the same
     * value as a float.
     */
    public int getResolvedHeight() {
        return resolvedHeight;
    }

    public float getHeightValue() {
        return resolvedHeight;
    }

    /**
     * True only for a fixed container width, or for a flex child whose flex-basis is fixed;
     * everything else, including percentages, gives false.
     */
    public boolean hasVisibleContent() {
        if (getContainerWidth().isFixed())
            return true;
        else if (isFlexChild() &&
                getStyle().getFlexBasis().isFixed())
            return true;
        else
            return false;
    }

    public float getOuterWidth() {
        return outerWidth;
    }

    /**
     * Returns the stored content width; nothing here throws, but overrides may measure and throw.
     */
    public float getContentWidth() throws ForcedTerminationException {
        return contentWidth;
    }

    /** The content width as laid out (no measuring; block containers and text markers read it). */
    public float getContentWidthValue() {
        return contentWidth;
    }


    /**
     * resolvedHeight holds the resolved content height here. The outer height adds the vertical margins,
     * paddings and sizes.
     */
    public int getOuterHeight() {
        // Example: content 100, borders 2+2, paddings 5+5 and collapsed margins 10+10 give 134.
        // The margins are the collapsed ones, so a margin merged up from a first or last child is
        // counted here too.
        return resolvedHeight + getVerticalExtent(availableHeight);
    }

    public void setResolvedHeight(final int offset) {
        resolvedHeight = offset;
    }

    public void shiftResolvedHeight(final int diff) {
        resolvedHeight += diff;
    }

    public void setOuterHeight(final int outerHeight) {
        // Subtracts getVerticalExtent resolved against availableWidth. Example: outer 134 with an
        // extent of 34 leaves a content height of 100.
        this.resolvedHeight = outerHeight - getVerticalExtent(availableWidth);
    }

    /**
     * Example: width 200 with borders 1+1, paddings 10+10 and margins 20+20 gives outerWidth 262.
     */
    public void setContentWidth(final int width) {
        contentWidth = width;
        outerWidth = width + getFullWidth(availableWidth);
    }

    /**
     * Reverse of setContentWidth: outer 262 with the same 62 of spacing gives content 200.
     */
    public void setOuterWidth(final int width) {
        outerWidth = width;
        contentWidth = width - getFullWidth(availableWidth);

    }

    /**
     * True for floating elements, absolutely positioned ones and boxes the superclass reports
     * floated. createBreakFull will not pass a break up from such a box.
     */
    public boolean isOutOfFlow() {
        return isFloated2() || isAbsolutelyPositioned() || isFloated();
    }

    /**
     * True when either background-color or background-image is present; it needs a non-null
     * element.
     */
    public boolean hasBackground() {
        if (element.getStyle().getColor("background-color", null) == null &&
                element.getStyle().getCssValue("background-image") == null)
            return false;
        else return true;
    }

    /**
     * Casts the element to BlockElement, so other element types throw ClassCastException.
     */
    public boolean isSpecialElement() {
        return ((BlockElement) element).hasBorder();
    }

    public boolean isVisible() {
        return element.isBorderVisible();
    }

    /**
     * An override above the -32768 sentinel replaces the styled margin, including a negative
     * override; otherwise the element's left margin is resolved against limit.
     */
    protected int resolveMarginLeft(final float limit) {
        if (marginLeftOverride > -32768)
            return marginLeftOverride;
        else return ((BlockElement) element).getMargins().left.resolveInt(limit, element);
    }

    /**
     * Same rule as resolveMarginLeft, for marginRightOverride and the right margin.
     */
    protected int resolveMarginRight(final float limit) {
        if (marginRightOverride > -32768)
            return marginRightOverride;
        else return ((BlockElement) element).getMargins().right.resolveInt(limit, element);
    }

    /**
     * Resolves the top margin of this box, collapsed with the top margins of its first child boxes
     * in turn while they have no top border or padding. A negative limit resolves against the available
     * height, and skips the cache and the merging. The child loop relies on this so that it does
     * not recurse.
     */
    protected int resolveCollapsedMarginTop(final float limit) {
        if (element == null) return 0;

        // A negative limit means "raw own margin, resolved against availableHeight"; that is how
        // the collapsing loop asks children without recursing.
        final int result = ((BlockElement) element).getMargins().top.resolveInt(limit < 0 ? availableHeight : limit, element);

        // Table cells, flex items, flex children and floats get their own margin only, with no
        // cache, no child merging and no page-break or first-child zeroing.
        if (!(limit < 0) &&
                !(this instanceof TableCellBox) &&
                !isFlexItem() &&
                !isFlexChild() &&
                !isFloated()) {
            // The memo ignores limit: a later call with another limit still gets the first value
            // computed.
            if (cachedMarginTop > Integer.MIN_VALUE)
                return cachedMarginTop;
            else {
                int res = result;

                // Collapsing takes the maximum, not a sum. Own margin 10 and first child margin 20
                // give 20. Own margin 10 and child margin -5 stay 10, so negative margins never
                // lower the result.
                RenderBox2 child = this;

                // collapse with the margins of the first child boxes in turn while the box has no top border or padding
                while (child.getBorderTop(limit) == 0 &&
                        child.getPaddingTop(limit) == 0 && !child.isImageLike() && (child = child.getFirstChildBox()) != null) {
                    res = Math.max(res, child.resolveCollapsedMarginTop(-1));
                }

                if (getParent() != null) {
                    // An unlimited page break right after this box cancels the merged top margin.
                    final RenderBox2 next = getParent().getNextChildOf(this);

                    if ((next instanceof PageBreakRender) && !((PageBreakRender) next).hasLimit())
                        res = 0;
                }

                // A leading non-text child of a table cell, or of a parent with no top margin or
                // padding, gives zero: the parent took its margin above. An inline block takes none
                // (the loop above stops at it), so its first child keeps its own.
                if (!(this instanceof TextRenderBox) &&
                        parent != null &&
                        !parent.isFlexChild() &&
                        !parent.isImageLike() &&
                        parent.isFirstChildBox(this) &&
                        (parent.isTableCell() || parent.getBorderTop(limit) == 0 && parent.getPaddingTop(limit) == 0))
                    res = 0;

                // The cached value includes the zeroing above, so this box's margin reads 0 from
                // then on while its parent has absorbed it.
                cachedMarginTop = res;

                return res;
            }
        } else {
            return result;
        }
    }

    /**
     * This mirrors resolveCollapsedMarginTop for the bottom margin, collapsing with the last child boxes and
     * checking the box before this one for a page break.
     */
    protected int resolveCollapsedMarginBottom(final float limit) {
        // Null element gives 0, like the top side.
        if (element == null) return 0;

        // The raw bottom margin; a negative limit resolves against availableWidth here.
        final int result = ((BlockElement) element).getMargins().bottom.resolveInt(limit < 0 ? availableWidth : limit, element);

        // Only flex items and flex children bypass merging on this side; table cells and floats
        // still merge with children and are cached.
        if (!(limit < 0) &&
                !isFlexItem() &&
                !isFlexChild()) {
            if (cachedMarginBottom > Integer.MIN_VALUE)
                return cachedMarginBottom;
            else {
                int res = result;

                // Walks down through last children while the current box has no bottom border or
                // padding, keeping the largest raw bottom margin. Unlike the top side, it does not
                // stop at image-like boxes.
                RenderBox2 child = this;

                // collapse with the margins of the last child boxes in turn while the box has no bottom border or padding
                while (child.getBorderBottom(limit) == 0 &&
                        child.getPaddingBottom(limit) == 0 && (child = child.getLastChildBox()) != null) {
                    res = Math.max(res, child.resolveCollapsedMarginBottom(-1));
                }

                // An unlimited page break right before this box cancels the merged bottom margin.
                if (getParent() != null) {
                    final RenderBox2 next = getParent().getPreviousChildOf(this);

                    if ((next instanceof PageBreakRender) && !((PageBreakRender) next).hasLimit())
                        res = 0;
                }

                // A non-text last child gives 0 when its parent is a table cell or has no bottom
                // border or padding, since the parent took the margin. Image-like parents are not
                // excluded on this side.
                if (!(this instanceof TextRenderBox) &&
                        parent != null &&
                        !parent.isFlexChild() &&
                        parent.isLastChildBox(this) &&
                        (parent.isTableCell() ||
                                parent.getBorderBottom(limit) == 0 && parent.getPaddingBottom(limit) == 0))
                    res = 0;

                // Stored with any zeroing applied; later calls return it whatever limit they pass.
                cachedMarginBottom = res;

                return res;
            }
        } else {
            return result;
        }
    }

    /**
     * These ...Value getters read availableWidth or availableHeight at call time, so values taken
     * before layout sets those fields resolve against 0.
     */
    public int getBorderLeftValue() {
        return getBorderLeft(availableWidth);
    }

    public int getBorderRightValue() {
        return getBorderRight(availableWidth);
    }

    public int getBorderTopValue() {
        return getBorderTop(availableHeight);
    }

    public int getBorderBottomValue() {
        return getBorderBottom(availableHeight);
    }

    public int getResolvedMarginLeft() {
        return resolveMarginLeft(availableWidth);
    }

    public int getResolvedMarginRight() {
        return resolveMarginRight(availableWidth);
    }

    public int getCollapsedMarginTop() {
        return resolveCollapsedMarginTop(availableHeight);
    }

    public int getCollapsedMarginBottom() {
        return resolveCollapsedMarginBottom(availableHeight);
    }

    public int getPaddingLeftValue() {
        return getPaddingLeft(availableWidth);
    }

    public int getPaddingRightValue() {
        return getPaddingRight(availableWidth);
    }

    public int getPaddingTopValue() {
        return getPaddingTop(availableHeight);
    }

    public int getPaddingBottomValue() {
        return getPaddingBottom(availableHeight);
    }


    /**
     * Border widths resolve against 0 whatever limit is passed. The left and right sides need an
     * element, while top and bottom return 0 for a null element.
     */
    protected int getBorderLeft(final float limit) {
        return element.getBorder().left.resolveInt(0, element);
    }

    protected int getBorderRight(final float limit) {
        return element.getBorder().right.resolveInt(0, element);
    }

    protected int getBorderTop(final float limit) {
        if (element == null) return 0;

        return element.getBorder().top.resolveInt(0, element);
    }

    protected int getBorderBottom(final float limit) {
        if (element == null) return 0;

        return element.getBorder().bottom.resolveInt(0, element);
    }

    /**
     * Left and right paddings cast to BlockElement and need an element; top and bottom return 0
     * when there is none.
     */
    protected int getPaddingLeft(final float limit) {
        return ((BlockElement) element).getPadding().left.resolveInt(limit, element);
    }

    protected int getPaddingRight(final float limit) {
        return ((BlockElement) element).getPadding().right.resolveInt(limit, element);
    }

    protected int getPaddingTop(final float limit) {
        if (element == null) return 0;

        return ((BlockElement) element).getPadding().top.resolveInt(limit, element);
    }

    protected int getPaddingBottom(final float limit) {
        if (element == null) return 0;

        return ((BlockElement) element).getPadding().bottom.resolveInt(limit, element);
    }

    /**
     * Resolves border-spacing-horizontal through the element's length conversion against limit;
     * table cells use the vertical twin when sizing.
     */
    protected int getSpacingHorizontal(final float limit) {
        return element.toLength(element.getStyle().getCssValue("border-spacing-horizontal"),
                false).resolveInt(limit, element);
    }

    protected int getSpacingVertical(final float limit) {
        return element.toLength(element.getStyle().getCssValue("border-spacing-vertical"),
                false).resolveInt(limit, element);
    }

    /**
     * Total horizontal space around the content: borders, paddings and the override-aware left and
     * right margins.
     */
    public int getFullWidth(final float limit) {
        return getBorderLeft(limit) + getBorderRight(limit) + getPaddingLeft(limit) + getPaddingRight(limit) +
                resolveMarginLeft(limit) + resolveMarginRight(limit);
    }

    /**
     * Vertical counterpart of getFullWidth, but with the collapsed top and bottom margins, so it
     * can fill the margin caches as a side effect.
     */
    protected int getVerticalExtent(final float limit) {
        return getBorderTop(limit) + getBorderBottom(limit) + getPaddingTop(limit) + getPaddingBottom(limit) +
                resolveCollapsedMarginTop(limit) + resolveCollapsedMarginBottom(limit);
    }

    protected int getHorizontalSpacing(final float limit) {
        return getBorderLeft(limit) + getBorderRight(limit) + getPaddingLeft(limit) + getPaddingRight(limit);
    }

    protected int getVerticalSpacing(final float limit) {
        return getBorderTop(limit) + getBorderBottom(limit) + getPaddingTop(limit) + getPaddingBottom(limit);
    }

    protected int getHorizontalMargins(final float limit) {
        return resolveMarginLeft(limit) + resolveMarginRight(limit);
    }

    /**
     * Distance from the margin edge to the content's left side, one less when the margin is
     * negative. Example: margin 10, border 2, padding 3 give 15; margin -5, border 1, padding 4
     * give -1.
     */
    protected int computeLeftOffset(final float limit) {
        final int v = resolveMarginLeft(limit);

        return v + getBorderLeft(limit) + getPaddingLeft(limit) - (v < 0 ? 1 : 0);
    }

    /**
     * Same as computeLeftOffset with the collapsed top margin. Example: margin 8, border 1,
     * padding 4 give 13; a margin of -2 with the same border and padding gives 2.
     */
    protected int computeTopOffset(final float limit) {
        final int v = resolveCollapsedMarginTop(limit);

        return v + getBorderTop(limit) + getPaddingTop(limit) - (v < 0 ? 1 : 0);
    }

    /**
     * Used by createBreakFull to place a handed-up break just above the parent's content.
     */
    public int getTopOffset() {
        return computeTopOffset(availableHeight);
    }

    protected int getVerticalInsets(final float limit) {
        return getBorderTop(limit) + getBorderBottom(limit) + getPaddingTop(limit) + getPaddingBottom(limit);
    }

    /**
     * The left and right border and padding; table layouts count only half of their left and right borders.
     */
    protected int getBlockSpacing(final float limit) {
        // Example: borders 3+3 and paddings 2+2 give 7 for a table layout and 10 otherwise.
        if (isTableLayout())
            return (getBorderLeft(limit) + getBorderRight(limit)) / 2 + getPaddingLeft(limit) + getPaddingRight(limit);
        else return getBorderLeft(limit) + getBorderRight(limit) + getPaddingLeft(limit) + getPaddingRight(limit);
    }

    /**
     * The base class has no indexed children.
     */
    public RenderBox getChildAt(final int i) {
        return null;
    }

    /**
     * Adds a child render box; each concrete box decides how children are stored.
     */
    public abstract RenderBox appendChild(RenderBox elem);

    public abstract int getChildCount();

    public void onChildAttached(final RenderBox child) {
    }

    /**
     * Default maps no child to an owning box.
     */
    public RenderBox2 resolveChildBox(final RenderBox child) {
        return null;
    }

    /**
     * Passes the request up the parent chain; the top of that chain must override it, since
     * getParent() is used without a null check.
     */
    public BaseRenderBox resolveLayout(final AbsoluteBox context) {
        return getParent().resolveLayout(context);
    }

    /**
     * Flex items test align-items and align-content for end or flex-end; other boxes test only
     * vertical-align: bottom.
     */
    protected boolean isAlignedEnd() {
        if (isFlexItem()) {
            return element.getStyle().getAlignItems() == CssStyle.ItemPosition.ItemPositionEnd ||
                    element.getStyle().getAlignItems() == CssStyle.ItemPosition.ItemPositionFlexEnd ||
                    element.getStyle().getAlignContent() == CssStyle.ItemPosition.ItemPositionEnd ||
                    element.getStyle().getAlignContent() == CssStyle.ItemPosition.ItemPositionFlexEnd;
        } else {
            return element.getStyle().getCssName("vertical-align") == CssKeyword.bottom;
        }
    }

    /**
     * Flex items test align-items or align-content for center; other boxes accept vertical-align
     * middle or center.
     */
    protected boolean isAlignedCenter() {
        if (isFlexItem()) {
            return element.getStyle().getAlignItems() == CssStyle.ItemPosition.ItemPositionCenter ||
                    element.getStyle().getAlignContent() == CssStyle.ItemPosition.ItemPositionCenter;
        } else {
            return element.getStyle().getCssName("vertical-align") == CssKeyword.middle ||
                    element.getStyle().getCssName("vertical-align") == CssKeyword.center;
        }
    }

    /**
     * Keeps the largest candidate, except that an unset (-32768) or very large (above 8191)
     * current value is replaced outright. Example: 5 then 12 gives 12; 9000 then 3 gives 3.
     */
    protected void updateMarginRightOverride(final int candidate) {
        marginRightOverride = marginRightOverride == -32768 || marginRightOverride > 8191 ?
                candidate : Math.max(marginRightOverride, candidate);
    }

    /**
     * Left-side twin of updateMarginRightOverride, with the same sentinel and 8191 ceiling rules.
     */
    protected void updateMarginLeftOverride(final int candidate) {
        marginLeftOverride = marginLeftOverride == -32768 || marginLeftOverride > 8191 ?
                candidate : Math.max(marginLeftOverride, candidate);
    }

    /**
     * Minimum width measured against the box's own availableWidth.
     */
    protected int getMinimumWidthAvailable() throws ForcedTerminationException {
        return getMinimumWidth(availableWidth);
    }

    /**
     * Reads the style's height length; resolveContentHeight and resolveHorizontalLayout call
     * methods on the result without a null check.
     */
    public Length getHeightLength() {
        return element.getStyle().getLength("height");
    }

    public Length getMinHeightLength() {
        return element.getStyle().getLength("min-height");
    }

    public Length getMaxHeightLength() {
        return element.getStyle().getLength("max-height");
    }

    /**
     * Table boxes override this; it halves borders in getBlockSpacing and turns off inset/outset
     * colouring in selectBorderColor.
     */
    public boolean isTableLayout() {
        return false;
    }

    public boolean isTableCell() {
        return false;
    }

    /** Right-to-left direction of the box's element. */
    protected boolean isRtl() {
        return element != null && element.isRtl();
    }

    /** position: relative; the box is shifted by its left/top offsets after layout. */
    protected boolean isRelative() {
        return element != null && element.getStyle().getCssName("position") == CssKeyword.relative;
    }

    /**
     * Works out the height this box can use, from the nearest ancestor with a declared height, or
     * from the page height. It then applies height, max-height and min-height, in that order, so
     * min-height wins over max-height. The result is stored in resolvedHeight, but only when it is
     * positive.
     */
    protected void resolveContentHeight(final LayoutState out) {
        // limit is captured before availableHeight is reassigned, so every extent subtracted below
        // resolves against the previous available height.
        final float limit = availableHeight;
        // Image-like boxes and captions skip the ancestor search and use the page height minus
        // their own extent (see the branch below).
        if (!isImageLike() && !(this instanceof CaptionRender)) {
            // Root HTML/BODY boxes that are LinkAware span the whole page. Example: page 1000 and
            // extent 40 give availableHeight 1000 and resolvedHeight 960.
            if (this instanceof LinkAware &&
                    (element.getTag() == ElementKind.HTML || element.getTag() == ElementKind.BODY)) {
                availableHeight = (int) out.getPageHeight();
                resolvedHeight = availableHeight - getVerticalExtent(limit);
            } else if (!(this instanceof TableCellBox)) {
                // Walks up to the nearest ancestor that fixes a height; ancestors without an
                // element end the walk, leaving availableHeight as it was.
                RenderBox2 parent = getParent();
                while (parent != null && parent.element != null) {
                    // Any other LinkAware box takes the page height as soon as it has one ancestor
                    // with an element.
                    if (this instanceof LinkAware) {
                        availableHeight = (int) out.getPageHeight();
                        break;
                    }

                    if (!parent.isImageLike() && !(this instanceof CaptionRender)) {
                        // Ancestors whose element has no display value are passed over.
                        if (parent.element.getDisplay() == null) {
                            parent = parent.getParent();
                            continue;
                        }

                        // A flex child, like the child of a table cell below, gets 0 when that
                        // parent has no positive content height yet, and the search stops there.
                        if (isFlexChild()) {
                            if (parent.resolvedHeight <= 0) {
                                availableHeight = 0;
                                break;
                            }
                        } else if (parent instanceof TableCellBox) {
                            if (parent.resolvedHeight <= 0) {
                                availableHeight = 0;
                                break;
                            }
                        } else {
                            // A LinkAware ancestor gives its content height minus its own extent
                            // when that height is positive, otherwise its available height.
                            if (parent instanceof LinkAware) {
                                availableHeight = (parent.resolvedHeight > 0 ? (parent.resolvedHeight - parent.getVerticalExtent(limit)) : parent.availableHeight);
                                break;
                            }

                            // Ancestors with a missing or auto height are skipped, so a percent
                            // height resolves against the first ancestor that declares one.
                            final Length length = parent.getHeightLength();
                            if (length == null || length.isAuto()) {
                                parent = parent.getParent();
                                continue;
                            }
                        }

                        final Length parentLength = parent.getHeightLength();
                        final Length length = getHeightLength();

                        // A transparent box with a fixed height inside a fixed-height parent gets
                        // availableHeight 0.
                        if (isTransparent() && parentLength != null && parentLength.isFixed()
                                && length != null && length.isFixed()) {
                            availableHeight = 0;
                            break;
                        }

                        // Example: parent content height 500 with borders 1+1 and paddings 10+10
                        // leaves 478.
                        availableHeight = parent.resolvedHeight - parent.getVerticalSpacing(limit);

                        break;
                    }

                    // Reached only for an image-like ancestor: the page height minus that
                    // ancestor's extent.
                    availableHeight = (int) out.getPageHeight() - parent.getVerticalExtent(limit);
                    break;
                }
            } else if (resolvedHeight > 0) {
                // A table cell whose height is already positive keeps it and skips the height
                // constraints below.
                return;
            } else {
                // Otherwise a table cell resolves against its table's height; getTableOrNull's
                // result is used without a check.
                availableHeight = ((TableCellBox) this).getTableOrNull().getResolvedHeight();
            }
        } else {
            // Image-like boxes then subtract their extent again for resolvedHeight. Example: page
            // 1000 and extent 20 give availableHeight 980 and resolvedHeight 960.
            availableHeight = (int) out.getPageHeight() - getVerticalExtent(limit);
            if (isImageLike()) {
                resolvedHeight = availableHeight - getVerticalExtent(limit);
            }
        }

        // Set when any of the three height lengths is inherited; see the table-cell loop below.
        boolean absolute = false;

        // Starts at 0, so max-height alone can never raise it. With no height and max-height 300,
        // min(0, 300) stays 0.
        int maxHeight = 0;

        Length length = getHeightLength();

        final float height = availableHeight;

        // Only an absolute height counts. Example: height 400, max-height 300, min-height 350 go
        // 400, then 300, then 350.
        if (!length.isUndefined() && length.isAbsolute()) {
            maxHeight = length.resolveInt(height, element);
        }

        if (length.isInherited())
            absolute = true;

        // max-height is applied after height, so it caps it; min-height then overrides both.
        length = getMaxHeightLength();

        if (!length.isUndefined()) {
            maxHeight = Math.min(maxHeight, length.resolveInt(height, element));
        }

        if (length.isInherited())
            absolute = true;

        length = getMinHeightLength();

        if (!length.isUndefined()) {
            maxHeight = Math.max(maxHeight, length.resolveInt(height, element));
        }

        if (length.isInherited())
            absolute = true;

        // An inherited height resets lastLayoutWidth of the nearest TableCellBox ancestor to
        // Short.MIN_VALUE, and only that one.
        if (absolute) {
            RenderBox2 parent = getParent();

            while (parent != null && parent.element != null) {
                if (parent instanceof TableCellBox) {
                    ((TableCellBox) parent).lastLayoutWidth = Short.MIN_VALUE;
                    break;
                }
                parent = parent.getParent();
            }
        }

        // Zero or negative results leave resolvedHeight untouched.
        if (maxHeight > 0) {

            // Example: 100 with an extent of 10 at limit 0 and a vertical spacing of 2 gives 100 -
            // 10 - 4 = 86.
            if (isTableCell()) {
                resolvedHeight =
                        maxHeight - getVerticalExtent(0) - 2 * getSpacingVertical(height);
            } else if (absolute || isTransparent()) {
                // Absolute or transparent boxes treat the value as an outer height and remove
                // their vertical extent through setOuterHeight.
                setOuterHeight(maxHeight);
            } else {
                resolvedHeight = maxHeight;
            }
        }
    }

    /**
     * Applies width, max-width and min-width to the content width, and height, max-height and
     * min-height to the content height (resolvedHeight). When the result is wider than the available
     * space and the output's cannotStretch flag is not set, it returns a result with the width
     * needed, so the caller can lay out again.
     */
    protected LineBreakResult resolveHorizontalLayout(final LayoutState out, final float width,
                                                   float height, final boolean onSide) {
        // Fixed for the whole method: borders, paddings and margins against the current
        // availableWidth.
        final int fullWidth = getFullWidth(availableWidth);

        int horizontalInset = getHorizontalSpacing(availableWidth);
        int verticalInset = getVerticalSpacing(availableHeight);

        // Content-box sizing zeroes the insets, so specified sizes are content sizes. With
        // border-box, width 200, borders 1+1 and paddings 9+9 give 180.
        if (!isBorderBox()) {
            horizontalInset = 0;
            verticalInset = 0;
        }

        // Initial estimate used by the min-width test; it is overwritten at the end.
        contentWidth = Math.max(0, availableWidth - fullWidth);

        // -1 means no cap. Only floats with a width and boxes with max-width set it, and it is not
        // read after max-width is applied.
        float widthCap = -1;

        Length length = getContainerWidth();

        float resolvedWidth = width;

        // Runs for any non-auto width except a fixed width on a flex child, whose size the flex
        // layout decides.
        if ((!length.isFixed() || !isFlexChild()) && !length.isAuto()) {
            final float specWidth = length.resolveFloat(availableWidth, element);

            // Example: available 300, width 280 and full width 40 give 320 > 300. The box asks the
            // caller for 320 unless the output cannot stretch, in which case it overflows with 280
            // plus block spacing.
            if (specWidth + fullWidth > availableWidth) {
                if (!out.cannotStretch)
                    return new LineBreakResult(specWidth + fullWidth);
                else
                    resolvedWidth = specWidth + getBlockSpacing(0);
            } else if (specWidth > 0)
                resolvedWidth = specWidth - horizontalInset;

            // Floats with a specified width record it minus the insets as their width cap.
            if (isFloated())
                widthCap = specWidth - horizontalInset;
        }

        length = getMaxWidth();

        if (!length.isAuto()) {
            widthCap = length.resolveFloat(availableWidth, element);

            // Applies only when the inset-corrected cap is positive; a zero or negative max-width
            // is ignored.
            if (widthCap - horizontalInset > 0 && resolvedWidth > widthCap - horizontalInset) {
                resolvedWidth = widthCap - horizontalInset;
            }
        }

        length = getMinWidth();

        if (!length.isAuto()) {
            final float minWidthValue = length.resolveFloat(availableWidth, element);

            // Zero or negative min-width is ignored. A positive one wider than the initial content
            // estimate either requests that width plus full width from the caller or, when the
            // output cannot stretch, sets the width directly.
            if (minWidthValue > 0) {
                if (minWidthValue > contentWidth) {
                    if (!out.cannotStretch)
                        return new LineBreakResult(minWidthValue + fullWidth);
                    else
                        resolvedWidth = minWidthValue + getBlockSpacing(0);
                }

                // Otherwise min-width only raises the width, never lowers it.
                if (resolvedWidth < minWidthValue - horizontalInset)
                    resolvedWidth = minWidthValue - horizontalInset;
            }
        }

        length = getHeightLength();

        if (!length.isAuto()) {
            // Placement on a side skips a fixed height, so only non-fixed heights apply there;
            // heights here resolve against availableWidth.
            if (!onSide || !length.isFixed()) {
                final float specHeight = length.resolveFloat(availableWidth, element);

                if (specHeight > 0) {
                    height = specHeight - verticalInset;
                }
            }
        }

        length = getMaxHeightLength();

        // max-height lowers the height only when its inset-corrected value is positive.
        if (!length.isAuto()) {
            final float specHeight = length.resolveFloat(availableWidth, element);

            if (specHeight - verticalInset > 0 && height > specHeight - verticalInset)
                height = specHeight - verticalInset;
        }

        length = getMinHeightLength();

        // min-height is applied last, so it wins over max-height when they conflict.
        if (!length.isAuto()) {
            final float specHeight = length.resolveFloat(availableWidth, element);

            if (specHeight - verticalInset > 0 && specHeight - verticalInset > height)
                height = specHeight - verticalInset;
        }
        // Example: resolvedWidth 200 with block spacing 10 gives content 190. InputRenderer keeps
        // 200, and ImageItem subtracts the spacing a second time, giving 180.
        contentWidth = resolvedWidth - (this instanceof InputRenderer ? 0 : getBlockSpacing(0));

        if (this instanceof ImageItem)
            contentWidth -= getBlockSpacing(0);

        // Negative heights clamp to 0.
        resolvedHeight = Math.max(0, (int) height);
        outerWidth = (int) contentWidth + getFullWidth(availableWidth);

        // Final overflow check on the whole outer width; with cannotStretch the box is kept even
        // when it overflows.
        if (outerWidth > availableWidth && !out.cannotStretch)
            return new LineBreakResult(outerWidth);
        else return LineBreakResult.OK;
    }

    /**
     * Turns page-break-before and page-break-after (always, left or right) into one Placement on
     * the output. Image-like boxes and boxes without an element add nothing, and the result is
     * always OK.
     */
    protected LineBreakResult handlePageBreakStyles(final LayoutState out) throws IOException {
        if (element != null && !isImageLike()) {
            Placement item = null;

            CssValue breakValue = element.getStyle().getCssName("page-break-before");

            // before gives an intercepted break.
            if (breakValue == CssKeyword.always || breakValue == CssKeyword.left || breakValue == CssKeyword.right) {
                item = createPageBreak(true);
            }

            breakValue = element.getStyle().getCssName("page-break-after");

            // after replaces any before break, so when both are set only the after break (not
            // intercepted) is added.
            if (breakValue == CssKeyword.always || breakValue == CssKeyword.left || breakValue == CssKeyword.right) {
                item = createPageBreak(false);
            }

            if (item != null)
                out.addEntry(item);

            return LineBreakResult.OK;
        } else {
            return LineBreakResult.OK;
        }
    }

    /**
     * Copies all source entries onto the end of target, creating target's list on first use;
     * source keeps its own list.
     */
    protected void mergeItems(final LayoutState target, final LayoutState source) {
        if (source.entries != null) {
            if (target.entries == null)
                target.entries = new ArrayList<>();
            target.entries.addAll(source.entries);
        }
    }

    /**
     * Returns the left and right margins as a Span. When an in-flow box is narrower than its
     * container, auto margins or alignment hints take up the leftover space.
     */
    protected Span computeMargins(final RenderBox parent, final float containerSize,
                                  final float usedSize) {
        // Borders and paddings against containerSize; every leftover-space formula below subtracts
        // it.
        final int fullSpacing = getBlockSpacing(containerSize);
        CssStyle parentStyle = parent == null ? null : parent.element.getStyle();

        final Length leftMargin = ((BlockElement) element).getMargins().left;
        final Length rightMargin = ((BlockElement) element).getMargins().right;

        // Floats, image-like boxes and floating elements skip all centring and alignment and get
        // their resolved margins.
        if (!isFloated() && !isImageLike() && !isFloated2()) {
            // Leftover space is shared out only when the used size is positive and smaller than
            // the container; otherwise both margins resolve plainly.
            if (usedSize > 0 && usedSize < containerSize) {
                if (parentStyle != null && parent != null && !parent.isImageLike() &&
                        leftMargin.isAuto() && rightMargin.isAuto()) { //both auto size
                    final float left = leftMargin.resolveFloat(containerSize, element);
                    final float right = rightMargin.resolveFloat(containerSize, element);

                    // Example: container 600, used 400, spacing 20 and auto margins resolving to 0
                    // give start (600-400-20)/2 = 90 and end 600-400-20-90 = 90.
                    final int start = (int) (Math.max(0, (containerSize - usedSize - fullSpacing - left - right) / 2)
                            + left);

                    final int end = (int) (containerSize - usedSize - fullSpacing - start + right);

                    return new Span(start, end);
                }

                // Centred the same way when the parent is CENTER, the parent is a table cell with
                // flex display or center align, or the box itself has align center.
                if (getParent() != null && !isFloated2() && (getParent().element.getTag() == ElementKind.CENTER ||
                        getParent().isTableCell() && getParent().element.getStyle().getDisplay() == CssKeyword.flex ||
                        getParent().isTableCell() && getParent().element.getStyle().getAlign() == CssKeyword.center) ||
                        element.getStyle().getAlign() == CssKeyword.center && !isFloated2()) {
                    final float left = leftMargin.resolveFloat(containerSize, element);
                    final float right = rightMargin.resolveFloat(containerSize, element);

                    final int start = (int) (Math.max(0, (containerSize - usedSize - fullSpacing - left - right) / 2)
                            + left);

                    final int end = (int) (containerSize - usedSize - fullSpacing - start + right);

                    return new Span(start, end);
                }

                if (getParent() != null && !isFloated2() && getParent().isTableCell() &&
                        getParent().element.getStyle().isTextAlignRight() ||
                        element.getStyle().getAlign() == CssKeyword.right && !isFloated2()) {
                    final float left = leftMargin.resolveFloat(containerSize, element);
                    final float right = rightMargin.resolveFloat(containerSize, element);
                    // Right alignment puts all leftover space on the left. Example: 600-400-20 =
                    // 180 on the left, and the right keeps its own margin.
                    final int start = (int) (Math.max(0, containerSize - usedSize - fullSpacing - left - right)
                            + left);
                    final int end = (int) (right);

                    return new Span(start, end);
                }

                // Only the right margin is auto: the left keeps its value and the right takes the
                // rest. Example: left 30 gives 600-400-20-30 = 150 on the right.
                if (rightMargin.isAuto()) {
                    final int leftWidth = leftMargin.resolveInt(containerSize, element);

                    return new Span(leftWidth, (int) (containerSize - usedSize - fullSpacing - leftWidth));
                }

                // Left margin auto, or a right-to-left element: the right keeps its value and the
                // left takes the rest.
                final boolean voidElement = isElementRtl();
                if (leftMargin.isAuto() || voidElement) {
                    final int rightWidth = rightMargin.resolveInt(containerSize, element);

                    return new Span((int) (containerSize - usedSize - fullSpacing - rightWidth), rightWidth);
                }
            }

            final int leftWidth = leftMargin.resolveInt(containerSize, element);
            final int rightWidth = rightMargin.resolveInt(containerSize, element);
            return new Span(leftWidth, rightWidth);
        }

        final int leftWidth = leftMargin.resolveInt(containerSize, element);
        final int rightWidth = rightMargin.resolveInt(containerSize, element);
        return new Span(leftWidth, rightWidth);
    }

    /**
     * Paints in a fixed order: background colour, background image, link area, button or input
     * fill, then a form field when a break is pending. The position from out is taken as the
     * content box's top-left, and paddings are subtracted from it to reach the padding box.
     */
    protected void paint(final PageRenderer out) throws IOException {
        if (out.isPaintingDisabled()) return;

        // Reassigned below for invisible text boxes, so later drawing uses the shifted position.
        FloatPoint offset = out.getPosition();

        // bodyWidth and bodyHeight are the padding-box size. The height is capped at
        // out.getAvailableWidth() minus the distance from the padding top.
        int bodyWidth = (int) (contentWidth + getPaddingLeft(availableWidth) + getPaddingRight(availableWidth));
        int bodyHeight = (int) Math.min(out.getAvailableWidth() - (offset.getY() - getPaddingTop(availableHeight)),
                getResolvedHeight() + getPaddingTop(availableHeight) + getPaddingBottom(availableHeight));

        if (this instanceof TextRenderBox) {
            // A text box whose bottom lies above y = 2 paints nothing.
            if (offset.getY() + bodyHeight < 2) return;

            // Invisible text boxes take the row's height and are moved up by the row ascent minus
            // their baseline offset plus the baseline shift; the move is 0 inside flex.
            if (!isVisible()) {
                final float itemHeight = ((LayoutItem) this).getBaselineOffset(out);
                final float baseMargin = border.getAscent() - itemHeight + getBaselineShift(out);
                final float correctedMargin = isFlexChild() ? 0 : baseMargin;

                bodyHeight = border.getResolvedHeight();
                offset = new FloatPoint(offset.getX(), offset.getY() - correctedMargin);
            } else if (bodyHeight > 0) {
                // Visible text boxes grow by 1 in each positive dimension.
                bodyHeight += 1;
            }

            if (bodyWidth > 0) {
                bodyWidth += 1;
            }
        }

        int xShift = 0;

        // Image items subtract the scrollbar width less 1 from the painted width.
        if (this instanceof ImageItem) {
            bodyWidth -= (((ImageItem) this).scrollbarWidth - 1);
            xShift = 0;
        }

        // Image-like boxes on a line with a baseline take their height from the line: rounded
        // height plus line offset minus the collapsed vertical margins.
        if (isImageLike()) {
            if (out.hasBaseline())
                bodyHeight = (int) (out.getRoundedHeight() + out.getLineOffset() -
                        resolveCollapsedMarginTop(availableHeight) - resolveCollapsedMarginBottom(availableHeight));
        }

        final boolean titleVisible = isTitleVisible(out);

        // Radii are computed for the size less 1 in each direction; null when no corner is
        // rounded.
        final int[][] radii = computeRadii(bodyWidth - 1, bodyHeight - 1);

        // When the height was cut by the cap, the bottom corners are squared so the cut edge is
        // straight.
        if (radii != null && (bodyHeight == out.getAvailableWidth() - (offset.getY() - getPaddingTop(availableHeight)))) {
            radii[0][2] =
                    radii[0][3] = 0;
            if (radii[1] != null)
                radii[1][2] =
                        radii[1][3] = 0;
        }

        // Tooltips draw a titled box over the padding box when a title is present and y is
        // positive.
        if (element != null && element.getContext().getTooltipsEnabled()) {
            final String title = element.getStyle().getStringOr("title", null);
            if (title != null && offset.getY() > 0) {
                out.drawBox(new Bounds((int) offset.getX(),
                                (int) offset.getY(), bodyWidth, bodyHeight),
                        title);
            }
        }

        // Read once and reused for the button fill below, where a default replaces null.
        RgbaColor currentBgColor = element.getStyle().getColor("background-color", (RgbaColor) null);

        // Fully transparent or missing colours paint nothing. The fill is wrapped in an artifact
        // when the title is visible, and the previous colour is restored afterwards.
        if (currentBgColor != null && currentBgColor.alpha > 0) {
            if (titleVisible)
                out.beginArtifact(getTitle(out),
                        contentWidth, bodyHeight, getLanguage(), null);

            final RgbaColor oldFillColor = out.getColor();
            out.setColor( currentBgColor );

            if (radii != null) {
                out.setStroke(new BasicStroke(1f));

                final float leftMargin = getBorderLeft(availableWidth),
                        topMargin = getBorderTop(availableHeight),
                        rightMargin = getBorderRight(availableWidth),
                        bottomMargin = getBorderBottom(availableHeight);

                // Corner radii grow by half of each border width. Example: radius 10 with half
                // widths 2 and 1 takes the smaller and becomes 11.
                final int[][] corners = computeRadiusOffsets(radii, leftMargin / 2, topMargin / 2,
                        rightMargin / 2, bottomMargin / 2);

                // The rounded fill covers the border box, while the plain fillRect below covers
                // only the padding box.
                out.fillPolygon((int) (offset.getX() - getPaddingLeft(availableWidth) -
                        leftMargin) + xShift,
                        (int) (offset.getY() - getPaddingTop(availableHeight) -
                                topMargin), (int) (bodyWidth + leftMargin +
                        rightMargin), (int) (bodyHeight + topMargin +
                        bottomMargin),
                        corners[0], corners[1]);
            } else
                out.fillRect((int) (offset.getX() -
                        getPaddingLeft(availableWidth)) + xShift, (int) (offset.getY() -
                        getPaddingTop(availableHeight)), bodyWidth, bodyHeight);


            out.setColor(oldFillColor);

            if (titleVisible)
                out.endArtifact();
        }

        // The background image draws inside an onStart/onEnd bracket when corners are rounded,
        // with fillPolygonD given the rounded border-box outline first.
        if (element.getStyle().getCssName("background-image") != null) {
            if (titleVisible)
                out.beginArtifact(getTitle(out),
                        contentWidth, bodyHeight, getLanguage(), null);

            if (radii != null) {
                out.onStart();
                out.setStroke(new BasicStroke(1f));

                final int[][] imageRadii = computeRadiusOffsets(radii, getBorderLeft(availableWidth) / 2f,
                        getBorderTop(availableHeight) / 2f,
                        getBorderRight(availableWidth) / 2f,
                        getBorderBottom(availableHeight) / 2f);
                out.fillPolygonD((int)(offset.getX() - getPaddingLeft(availableWidth)) -
                                getBorderLeft(availableWidth) + xShift,
                        (int)(offset.getY() - getPaddingTop(availableHeight)) -
                                getBorderTop(availableHeight),
                        bodyWidth + getBorderLeft(availableWidth) + getBorderRight(availableWidth),
                        bodyHeight + getBorderTop(availableHeight) + getBorderBottom(availableHeight),
                        imageRadii[0], imageRadii[1]);
            }

            // A failed image load is swallowed, so the link, button and form steps still run.
            try {
                paintBackgroundImage(out, bodyWidth, bodyHeight);
            } catch (ImageLoadException e) {
                //ignore
            }

            if (radii != null) {
                out.onEnd();
            }

            if (titleVisible)
                out.endArtifact();
        }

        // Read with element already dereferenced, so the later null test on element does not guard
        // this line.
        final CssValue href = element.getStyle().getCssName("href");

        // Link areas are drawn for anything except A and BUTTON, when the target is a local anchor
        // or links are enabled, and the width is positive.
        if (element != null && href != null &&
                (out.isLocalAnchor(href.toString()) || element.getContext().getLinksEnabled()) &&
                bodyWidth > 0 && element.getTag() != ElementKind.A &&
                element.getTag() != ElementKind.BUTTON) {
            out.drawLinkBox(new Bounds(offset.getX() - getPaddingLeft(availableWidth),
                            offset.getY() - getPaddingTop(availableHeight),
                            bodyWidth, bodyHeight),
                    href.toString(), out.getBaseUrl(), "label");
        }

        // Buttons and labelled inputs get a fill even without a background colour, falling back to
        // a fixed default colour.
        if (element.getTag() == ElementKind.BUTTON ||
                this instanceof InputRenderer && ((InputRenderer) this).getLabel() != null) {
            if (currentBgColor == null) currentBgColor = new RgbaColor(217, 217, 217);
            if (currentBgColor.alpha > 0) {
                if (titleVisible)
                    out.beginArtifact(getTitle(out),
                            contentWidth, bodyHeight, getLanguage(), null);

                // Rounded corners give a polygon fill in the button colour over the border box,
                // with radii grown by half the border widths as above.
                if (radii != null) {
                    final RgbaColor oldFillColor = out.getColor();
                    out.setColor(currentBgColor);

                    out.setStroke(new BasicStroke(1f));

                    final int[][] imageRadii = computeRadiusOffsets(radii, getBorderLeft(availableWidth) / 2f,
                            getBorderTop(availableHeight) / 2f,
                            getBorderRight(availableWidth) / 2f,
                            getBorderBottom(availableHeight) / 2f);

                    out.fillPolygon((int)(offset.getX() - getPaddingLeft(availableWidth)) -
                                    getBorderLeft(availableWidth) + xShift,
                            (int)(offset.getY() - getPaddingTop(availableHeight)) -
                                    getBorderTop(availableHeight),
                            bodyWidth + getBorderLeft(availableWidth) + getBorderRight(availableWidth),
                            bodyHeight + getBorderTop(availableHeight) + getBorderBottom(availableHeight),
                            imageRadii[0], imageRadii[1]);

                    out.setColor(oldFillColor);
                } else {
                    // Square corners use a lightened copy of the colour (lighten 32) and the base
                    // colour on a RenderSegment. The segment is a vertical line at two fifths of
                    // the content width, from three resolved heights above the top to one resolved
                    // height below it.
                    final RgbaColor newFillColor = new RgbaColor(currentBgColor);
                    newFillColor.lighten(32.0F);

                    out.drawImageBox(new RenderSegment(new PointF(offset.getX() + contentWidth * 2.0F / 5.0F,
                                    offset.getY() - 3 * getResolvedHeight()),
                                    new PointF(offset.getX() + contentWidth * 2.0F / 5.0F,
                                            offset.getY() + getResolvedHeight()), newFillColor,
                                            currentBgColor),
                            (int)(offset.getX() - getPaddingLeft(availableWidth)), (int)(offset.getY() - getPaddingTop(availableHeight)),
                            bodyWidth,
                            bodyHeight);
                }

                if (titleVisible)
                    out.endArtifact();
            }

            // With a break pending, the box is also written as a form field over the padding box.
            if (out.hasPendingBreak()) {
                List<PageRenderer.TextToken> parameters = new ArrayList<>();

                DocElement form;
                // Finds the nearest FORM ancestor, if any; the empty loop body is intentional, as
                // the header does the walking.
                for (form = element.getParent(); form != null && form.getTag() != ElementKind.FORM; form = form.getParent()) {}

                if (form != null) {
                    final CssValue _action = form.getStyle().getCssName("action");
                    final CssKeyword _method = form.getStyle().getCssName("method");

                    // Defaults used when the form lacks action or method; both are added only when
                    // a form exists, action first.
                    PageRenderer.TextToken action = new PageRenderer.TextToken("undefined", null, false),
                            method = new PageRenderer.TextToken("post", null, false);

                    if (_action != null) {
                        action = new PageRenderer.TextToken(_action.toString(), null, false);
                    }

                    if (_method != null) {
                        method =  new PageRenderer.TextToken(_method.toString(), null, false);
                    }

                    parameters.add(action);

                    parameters.add(method);
                }

                final CssKeyword readOnly = element.getStyle().getCssName("readonly");
                final CssKeyword exportName = element.getStyle().getCssName("name");
                final CssValue exportValue = element.getStyle().getCssName("value");
                final CssValue inputType = element.getStyle().getCssName("type");

                final Bounds rect = new Bounds(offset.getX() - getPaddingLeft(availableWidth),
                        offset.getY() - getPaddingTop(availableHeight),
                        bodyWidth, bodyHeight);

                // Object type 1, or 12 for a reset input; exportValue is reordered for
                // right-to-left scripts before it is written.
                int objectType = 1;

                if (inputType == CssKeyword.reset)
                    objectType = 12;

                out.drawFormField(element, objectType, rect,
                        exportValue != null ? toVisualText(exportValue.toString()) : "",
                        exportName != null ? exportName.toString() : null, false, parameters,
                        false, readOnly != null, 0, 0,
                        element.getContext().getDefaultFontFamily(), element == null ? 0.0F : element.getFontSize(),
                        element.getContext().getEncodingPattern(),
                        getTitle(out),
                        getLanguage(), null);
            }
        }
    }

    /**
     * Returns {horizontal radii, vertical radii} for the corners in the order top-left, top-right,
     * bottom-right, bottom-left, or null when no horizontal radius is positive. Pairs that
     * overflow an edge are scaled down.
     */
    protected int[][] computeRadii(final int width, final int height) {
        boolean hasRadius = false;

        final int[] radiusX = new int[4];
        final int[] radiusY = new int[4];

        // All four horizontal radii resolve against width.
        radiusX[0] = element.getStyle().getLength("border-top-left-radius").
                resolveInt(width, element);
        radiusX[1] = element.getStyle().getLength("border-top-right-radius").
                resolveInt(width, element);
        radiusX[2] = element.getStyle().getLength("border-bottom-right-radius").
                resolveInt(width, element);
        radiusX[3] = element.getStyle().getLength("border-bottom-left-radius").
                resolveInt(width, element);

        if (radiusX[0] > 0 || radiusX[1] > 0 || radiusX[2] > 0 || radiusX[3] > 0) {
            hasRadius = true;

            // The second (vertical) value defaults to the horizontal one and is also resolved
            // against width. A corner where either value is 0 is zeroed in both arrays.
            radiusY[0] = element.getStyle().getLengthOr("border-top-left-radius-2", radiusX[0]).
                    resolveInt(width, element);
            radiusY[1] = element.getStyle().getLengthOr("border-top-right-radius-2", radiusX[1]).
                    resolveInt(width, element);
            radiusY[2] = element.getStyle().getLengthOr("border-bottom-right-radius-2", radiusX[2]).
                    resolveInt(width, element);
            radiusY[3] = element.getStyle().getLengthOr("border-bottom-left-radius-2", radiusX[3]).
                    resolveInt(width, element);

            for (int i = 0; i < 4; i++) {
                if (radiusX[i] == 0 || radiusY[i] == 0) {
                    radiusX[i] = radiusY[i] = 0;
                }
            }
        }

        // Top edge: the two horizontal radii are scaled down together. Example: width 100 with 80
        // and 40 gives factor 100/120, then 66 and 33. Circular corners copy the new values into
        // the vertical radii.
        if (radiusX[0] + radiusX[1] > width) {
            boolean sameRadius = false;

            if (radiusX[0] == radiusY[0] &&
                    radiusX[1] == radiusY[1])
                sameRadius = true;

            // Math.max(1, ...) keeps the divisor positive.
            final float factor = (float) width / Math.max(1, radiusX[0] + radiusX[1]);

            radiusX[0] = (int) (radiusX[0] * factor);
            radiusX[1] = (int) (radiusX[1] * factor);

            if (sameRadius) {
                radiusY[0] = radiusX[0];

                radiusY[1] = radiusX[1];
            }
        }

        // Bottom edge, with the same rule for bottom-right and bottom-left.
        if (radiusX[2] + radiusX[3] > width) {
            boolean sameRadius = false;

            if (radiusX[2] == radiusY[2] &&
                    radiusX[3] == radiusY[3])
                sameRadius = true;

            final float factor = (float) width / Math.max(1, radiusX[2] + radiusX[3]);

            radiusX[2] = (int) (radiusX[2] * factor);
            radiusX[3] = (int) (radiusX[3] * factor);

            if (sameRadius) {
                radiusY[2] = radiusX[2];

                radiusY[3] = radiusX[3];
            }
        }

        // Left edge, checked against height on the vertical radii; these scalings run after the
        // horizontal ones, so a corner may be reduced twice.
        if (radiusY[0] + radiusY[3] > height) {
            boolean sameRadius = false;

            if (radiusX[0] == radiusY[0] &&
                    radiusX[3] == radiusY[3])
                sameRadius = true;

            final float factor = (float) height / Math.max(1, radiusY[0] + radiusY[3]);

            radiusY[0] = (int) (radiusY[0] * factor);
            radiusY[3] = (int) (radiusY[3] * factor);

            if (sameRadius) {
                radiusX[0] = radiusY[0];

                radiusX[3] = radiusY[3];
            }
        }

        // Right edge (top-right and bottom-right), against height.
        if (radiusY[1] + radiusY[2] > height) {
            boolean sameRadius = false;

            if (radiusX[1] == radiusY[1] &&
                    radiusX[2] == radiusY[2])
                sameRadius = true;

            final float factor = (float) height / Math.max(1, radiusY[1] + radiusY[2]);

            radiusY[1] = (int) (radiusY[1] * factor);
            radiusY[2] = (int) (radiusY[2] * factor);

            if (sameRadius) {
                radiusX[1] = radiusY[1];

                radiusX[2] = radiusY[2];
            }
        }

        return hasRadius ? new int[][] {radiusX, radiusY} : null;
    }

    /**
     * Draws the background image into the padding box given by width and height, with offset being
     * the content box's top-left. Sizes, positions and tiling come from the background-*
     * properties.
     */
    private void paintBackgroundImage(final LayoutState iout, int width, int height)
            throws IOException {
        final CssValue url = element.getStyle().getCssName("background-image");

        if (url != null && url != CssKeyword.none) {
            final FloatPoint offset = iout.getPosition();

            boolean tileFull = false;

            CachedImage image;

            // A forced termination during the image lookup silently skips the image.
            try {
                image = element.getContext().getFileCache().getImage(url.toString());
            } catch (final ForcedTerminationException e) {
                return;
            }

            // Missing or zero-sized images draw nothing, which also keeps aspect below from
            // dividing by zero.
            if (image == null || image.getHeight() <= 0 || image.getWidth() <= 0)
                return;

            final CssValue repeat = element.getStyle().getCssName("background-repeat");

            int imageWidth = image.getWidth(),
                    imageHeight = image.getHeight();

            // Width over height, used to keep proportions. Example: 400x100 gives 4.
            final float aspect = (float)imageWidth / imageHeight;

            boolean repeatX = false,
                    repeatY = false,
                    scaleX = false,
                    scaleY = false;

            // Unknown or missing repeat values, like repeat, tile in both directions and skip
            // positioning (tileFull); no-repeat tiles neither way.
            if (repeat == CssKeyword.repeatX) {
                repeatX = true;
            } else if (repeat == CssKeyword.repeatY) {
                repeatY = true;
            } else if (repeat == CssKeyword.scaleX) {
                scaleX = true;
            } else if (repeat == CssKeyword.scaleY) {
                scaleY = true;
            } else if (repeat == CssKeyword.scaleXy) {
                scaleX = scaleY = true;
            } else if (repeat != CssKeyword.noRepeat) {
                repeatX = true;
                repeatY = true;
                tileFull = true;
            }

            // the stored values: getCssValue turns a length into a keyword of its text
            Object sizeX = element.getStyle().getStyleValue("background-size-x");
            Object sizeY = element.getStyle().getStyleValue("background-size-y");

            // contain fits the whole image. Example: box 200x100, aspect 4: the height-fitted
            // width 400 exceeds 200, so the image is 200x50.
            if (sizeX == CssKeyword.contain || sizeY == CssKeyword.contain) {
                final float fittedWidth = height * aspect;

                final float fittedHeight = width / aspect;

                if (fittedWidth <= width) {
                    imageWidth = (int)fittedWidth;
                    imageHeight = height;
                } else {
                    imageWidth = width;
                    imageHeight = (int)fittedHeight;
                }
            } else if (sizeX == CssKeyword.cover || sizeY == CssKeyword.cover) {
                // cover fills the box. With the same 200x100 box and aspect 4, 400 > 200, so the
                // image becomes 400x100 and overflows sideways.
                final float fittedWidth = height * aspect;

                final float fittedHeight = width / aspect;

                if (fittedWidth > width) {
                    imageWidth = (int)fittedWidth;
                    imageHeight = height;
                } else {
                    imageWidth = width;
                    imageHeight = (int)fittedHeight;
                }
            } else {
                // An explicit width resolves against the content width (the available width for
                // image-like boxes). When the other axis is auto, the height follows the aspect:
                // 100 wide at aspect 4 is 25 high.
                if (sizeX != null && sizeX != CssKeyword.auto) {
                    final Length length = element.toLength(sizeX, false);
                    if (length != null) {
                        imageWidth = length.resolveInt(isImageLike() ? availableWidth : contentWidth, element);
                        if (sizeY == CssKeyword.auto) {
                            imageHeight = (int)(imageWidth / aspect);
                        }
                    }
                }

                // An explicit height resolves against the resolved height (the available height
                // for image-like boxes), and an auto width follows the aspect.
                if (sizeY != null && sizeY != CssKeyword.auto) {
                    final Length length = element.toLength(sizeY, false);
                    if (length != null) {
                        imageHeight = length.resolveInt(isImageLike() ? (float) availableHeight : resolvedHeight, element);
                        if (sizeX == CssKeyword.auto) {
                            imageWidth = (int)(imageHeight * aspect);
                        }
                    }
                }
            }

            // Clip size for the scaled branch; it starts as the tile size.
            int newClipWidth = imageWidth, newClipHeight = imageHeight;

            int imageX = 0;
            int imageY = 0;

            // Full tiling keeps the origin at 0,0; otherwise numeric positions are tried first,
            // with -32768 as "not numeric".
            if (!tileFull) {
                imageX = element.getStyle().getInt("background-position-x", -32768);
                imageY = element.getStyle().getInt("background-position-y", -32768);

                // Keyword or length fallback. right, and any box whose parent element is an empty
                // element, align to the far edge: width 300 and image 100 give 200. center gives
                // 100.
                if (imageX == -32768) {

                    final Object position = element.getStyle().getCssValue("background-position-x");

                    if (position == null) {
                        imageX = 0; // left
                    } else if (position == CssKeyword.left) {
                        imageX = 0;
                    } else if (position == CssKeyword.right ||
                            getParent().getElement().getTag().isEmptyElement()) {
                        imageX = width - imageWidth;
                    } else if (position == CssKeyword.center) {
                        imageX = width / 2 - imageWidth / 2;
                    } else {
                        final Length length = element.toLength(position, false);
                        if (length != null) {
                            imageX = length.resolveInt(width, element);
                        }
                    }

                }

                // Vertical keywords: top is 0, center or middle centres, bottom aligns to the far
                // edge; anything else is treated as a length against the height.
                if (imageY == -32768) {
                    final Object position = element.getStyle().getCssValue("background-position-y");
                    if (position == null) {
                        imageY = 0; // top
                    } else if (position == CssKeyword.top) {
                        imageY = 0;
                    } else if (position == CssKeyword.center || position == CssKeyword.middle) {
                        imageY = height / 2 - imageHeight / 2;
                    } else if (position == CssKeyword.bottom) {
                        imageY = height - imageHeight;
                    } else {
                        final Length length = element.toLength(position, false);

                        if (length != null) {
                            imageY = length.resolveInt(height, element);
                        }
                    }
                }
            }

            // Shifts a repeating start left by whole tiles until it is at or before the edge, so
            // tiles cover from the left. Example: 130 with 50-wide tiles goes 80, 30, -20.
            if (repeatX) {
                while (imageX > 0 && imageWidth > 0)
                    imageX -= imageWidth; // left most position
            }

            if (repeatY) {
                while (imageY > 0 && imageHeight > 0)
                    imageY -= imageHeight;
            }

            // A position still at the sentinel becomes 0 before drawing.
            if (imageX == -32768)
                imageX = 0;
            if (imageY == -32768)
                imageY = 0;

            if (!scaleX && !scaleY) {
                // PDF output is given the whole area, the offset and the tile size in a single call
                // instead of drawing each tile. An axis that does not repeat is cut to one image size.
                if (iout instanceof PdfRenderer && (repeatX || repeatY)) {
                    // An axis that does not repeat is cut to a single image size before the one
                    // drawImage call.
                    final PdfRenderer out = (PdfRenderer) iout;

                    if (!repeatY)
                        height = imageHeight;
                    if (!repeatX)
                        width = imageWidth;

                    out.drawImage(image, (int) offset.getX() - getPaddingLeft(availableWidth),
                            (int) offset.getY() - getPaddingTop(availableHeight), width, height, imageX, imageY, -1, imageWidth, imageHeight);
                } else {
                    final PageRenderer out = (PageRenderer) iout;

                    out.onStart();

                    // Marks the padding-box area with fillRectD inside an onStart/onEnd pair
                    // before the tiles are drawn.
                    out.fillRectD((int)(offset.getX() - getPaddingLeft(availableWidth)), (int)(offset.getY() - getPaddingTop(availableHeight)),
                            width, height);

                    // Two spare tiles per axis cover the shifted start. Example: width 300 and
                    // 50-wide tiles give 8 columns.
                    final int tilesX = repeatX && imageWidth > 0 ? width / imageWidth + 2 : 1;
                    final int tilesY = repeatY && imageHeight > 0 ? height / imageHeight + 2 : 1;

                    // guard against an excessive number of tiles
                    boolean excess = tilesX * tilesY > 10000;

                    // When the grid would exceed 10000 tiles (for example 200 by 60), no tile is
                    // drawn at all.
                    for (int i = 0; i < tilesX && !excess; i++) {
                        for (int j = 0; j < tilesY; j++) {
                            if (image != null)
                                out.drawImageLink(image, (int) offset.getX() - getPaddingLeft(availableWidth) + imageWidth * i + imageX,
                                        (int) offset.getY() - getPaddingTop(availableHeight) + imageHeight * j + imageY,
                                        imageWidth, imageHeight, -1, null, getTitle(iout),
                                        getLanguage(), null,
                                        isTitleVisible(out));
                        }
                    }

                    out.onEnd();
                }
            } else {
                // Scaled modes stretch one image. scale-x-y fills the area, scale-x sets the width
                // and derives the height from the aspect, and scale-y does the reverse.
                newClipWidth = width;
                newClipHeight = height;
                if (!scaleX || !scaleY) {
                    if (scaleX) {
                        newClipWidth = width;
                        newClipHeight = (int)(width / aspect);
                    } else if (scaleY) {
                        newClipHeight = height;
                        newClipWidth = (int)(height * aspect);
                    }
                }

                final PageRenderer out = (PageRenderer) iout;

                out.onStart();
                out.fillRectD((int)(offset.getX() - getPaddingLeft(availableWidth)), (int)(offset.getY() - getPaddingTop(availableHeight)),
                        width + 1, height + 1);

                // The scaled image is placed at the content-box position plus the offsets, without
                // subtracting padding.
                if (image != null)
                    out.drawImageLink(image, (int)offset.getX() + imageX,
                            (int)offset.getY() + imageY,
                            newClipWidth, newClipHeight, -1, null, getTitle(iout),
                            getLanguage(), null, isTitleVisible(iout));

                out.onEnd();
            }
        }
    }

    /**
     * Paints the four border sides, or those the output's width filter selects in this pass. Table
     * cells take the table's collapsed styles and averaged colours, and edges crossing the page
     * bottom are clipped.
     */
    protected void paintBorders(final PageRenderer iout) throws IOException {
        String leftCollapsedBorderStyle = null,
                rightCollapsedBorderStyle = null,
                topCollapsedBorderStyle = null,
                bottomCollapsedBorderStyle = null;

        // Only cells of a table layout read the table's four border styles, with "none" when
        // unset; other boxes keep them null.
        if (isTableCell()) {
            final TableCellBox cellBox = (TableCellBox)this;

            if (cellBox.isTableLayout()) {
                final CssStyle tableStyle =
                        cellBox.getTableOrNull().getStyle();

                leftCollapsedBorderStyle = tableStyle.getStringOr("border-left-style", "none");
                rightCollapsedBorderStyle = tableStyle.getStringOr("border-right-style", "none");
                topCollapsedBorderStyle = tableStyle.getStringOr("border-top-style", "none");
                bottomCollapsedBorderStyle = tableStyle.getStringOr("border-bottom-style", "none");
            }
        }

        // Hidden borders, disabled painting and flex markers return early, except for table cells,
        // which always continue.
        if ((!isVisible() ||
                iout.isPaintingDisabled() ||
                this instanceof FlexMarker) &&
                !isTableCell()) return;

        // Image-like boxes draw no border while the output's inline flag is set.
        if (isImageLike() && iout.inlineFlag) return;

        final float limit = availableWidth;
        final float heightLimit = availableHeight;

        // Widths are resolved from the element; borders ignore the limit, so the mixed width and
        // height limits give the same values.
        float leftBorderWidth = getBorderLeft(heightLimit);
        float topBorderWidth = getBorderTop(heightLimit);
        float rightBorderWidth = getBorderRight(limit);
        float bottomBorderWidth = getBorderBottom(limit);

        String leftBorderStyle = element.getStyle().
                getStringOr("border-left-style", "none");

        String rightBorderStyle = element.getStyle().
                getStringOr("border-right-style", "none");

        String topBorderStyle = element.getStyle().
                getStringOr("border-top-style", "none");

        String bottomBorderStyle = element.getStyle().
                getStringOr("border-bottom-style", "none");


        // A side with an auto border width but an explicit border style is given a width of 1.
        if (element.getBorder().left.isAuto() &&
                element.getStyle().getCssName("border-left-style") != null) {
            // Each side is checked separately, so the width of 1 applies only where its own style
            // is set.
            leftBorderWidth = 1;
        }

        if (element.getBorder().top.isAuto() &&
                element.getStyle().getCssName("border-top-style") != null) {
            topBorderWidth = 1;
        }

        if (element.getBorder().right.isAuto() &&
                element.getStyle().getCssName("border-right-style") != null) {
            rightBorderWidth = 1;
        }

        if (element.getBorder().bottom.isAuto() &&
                element.getStyle().getCssName("border-bottom-style") != null) {
            bottomBorderWidth = 1;
        }

        // A style of none zeroes the side, unless this is a table cell on the table's outer edge
        // (first column here) whose table edge style is not none.
        if ("none".equals(leftBorderStyle) &&
                (leftCollapsedBorderStyle == null ||
                        !isTableCell() ||
                        "none".equals(leftCollapsedBorderStyle) || !((TableCellBox) this).startsRow())) {
            leftBorderWidth = 0;
        }

        if ("none".equals(topBorderStyle) &&
                (topCollapsedBorderStyle == null ||
                        !isTableCell() ||
                        "none".equals(topCollapsedBorderStyle) || !((TableCellBox) this).isInFirstRow())) {
            topBorderWidth = 0;
        }

        if ("none".equals(rightBorderStyle) &&
                (rightCollapsedBorderStyle == null ||
                        !isTableCell() ||
                        "none".equals(rightCollapsedBorderStyle) || !((TableCellBox) this).endsRow())) {
            rightBorderWidth = 0;
        }

        if ("none".equals(bottomBorderStyle) &&
                (bottomCollapsedBorderStyle == null ||
                        !isTableCell() ||
                        "none".equals(bottomCollapsedBorderStyle) || !((TableCellBox) this).isInLastRow())) {
            bottomBorderWidth = 0;
        }

        boolean left = false;
        boolean top = false;
        boolean right = false;
        boolean bottom = false;

        // The output is painted in several passes, and borderWidthFilter selects which sides are
        // drawn in this pass. Zero records every side width in pageBreaks and draws only the
        // 1-pixel sides. -1 draws every side that has a width. Any other value draws the sides
        // whose width equals it.
        if (iout.borderWidthFilter == 0) {
            if (iout.pageBreaks == null)
                iout.pageBreaks = new HashSet<>();

            iout.pageBreaks.add(topBorderWidth);
            iout.pageBreaks.add(bottomBorderWidth);
            iout.pageBreaks.add(leftBorderWidth);
            iout.pageBreaks.add(rightBorderWidth);

            // The 1-pixel pass: all widths are recorded first, and only sides exactly 1 wide are
            // drawn now.
            left = leftBorderWidth == 1;
            top = topBorderWidth == 1;
            right = rightBorderWidth == 1;
            bottom = bottomBorderWidth == 1;
        } else if (iout.borderWidthFilter == -1) {
            left = leftBorderWidth > 0;
            top = topBorderWidth > 0;
            right = rightBorderWidth > 0;
            bottom = bottomBorderWidth > 0;
        }

        // Applies for every filter value: a side whose width equals the filter is drawn. With
        // filter 0 or -1 this adds nothing, since those widths are never positive here.
        if (iout.borderWidthFilter == leftBorderWidth && leftBorderWidth > 0)
            left = true;

        if (iout.borderWidthFilter == rightBorderWidth && rightBorderWidth > 0)
            right = true;

        if (iout.borderWidthFilter ==  topBorderWidth &&  topBorderWidth > 0)
            top = true;

        if (iout.borderWidthFilter == bottomBorderWidth && bottomBorderWidth > 0)
            bottom = true;

        // No selected side means no drawing and no state change on the output.
        if (!left && !right && !top && !bottom) return;

        // leftSide holds the x coordinates of outer-left, inner-left, inner-right and outer-right;
        // upSide holds the y coordinates of outer-top, inner-top, inner-bottom and outer-bottom.
        // Example: x 100, padding 5, border 2 and content 200 give 93, 95, 305, 307.
        int[] leftSide = new int[4],
                upSide = new int[4];

        final FloatPoint offset = iout.getPosition();

        int upperLeftX = (int) offset.getX(),
                upperLeftY = (int) offset.getY();

        // Default shading pair for inset/outset, replaced for table cells below; selectedColor is
        // the fallback passed to selectBorderColor.
        RgbaColor borderInsetInverseColor = new RgbaColor(15526360),
                borderInsetColor = new RgbaColor(11315353);
        RgbaColor selectedColor = borderInsetColor;

        // Content size, which becomes the padding box when paddings are added around it below.
        int currentWidth = (int)contentWidth;
        int currentHeight = getResolvedHeight();

        // Cells of a table layout swap an inset side style for the table's collapsed style on
        // outer edges, unless that collapsed style is outset.
        if (isTableCell()) {
            if (isTableLayout()) {
                final TableCellBox cellBox = (TableCellBox)this;

                if (!"outset".equals(leftCollapsedBorderStyle) && "inset".equals(leftBorderStyle) &&
                        cellBox.startsRow()) {
                    leftBorderStyle = leftCollapsedBorderStyle;
                }

                if (!"outset".equals(rightCollapsedBorderStyle) && "inset".equals(rightBorderStyle) &&
                        cellBox.endsRow()) {
                    rightBorderStyle = rightCollapsedBorderStyle;
                }

                if (!"outset".equals(topCollapsedBorderStyle) && "inset".equals(topBorderStyle) &&
                        cellBox.isInFirstRow()) {
                    topBorderStyle = topCollapsedBorderStyle;
                }

                if (!"outset".equals(bottomCollapsedBorderStyle) && "inset".equals(bottomBorderStyle) &&
                        cellBox.isInLastRow()) {
                    bottomBorderStyle = bottomCollapsedBorderStyle;
                }
            }

            // The table's four border colours, with the shading pair as defaults, are averaged per
            // channel. Example: reds 100, 200, 100, 200 give 150.
            final CssStyle cellTableStyle = ((TableCellBox) this).getTableOrNull().element.getStyle();
            final RgbaColor borderInsetLeftColor = cellTableStyle.
                    getColor("border-left-color", borderInsetColor);
            final RgbaColor borderOutsetColor = cellTableStyle.
                    getColor("border-right-color", borderInsetInverseColor);
            final RgbaColor borderInsetTopColor = cellTableStyle.
                    getColor("border-top-color", borderInsetColor);
            final RgbaColor borderOutsetBottomColor = cellTableStyle.
                    getColor("border-bottom-color", borderInsetInverseColor);

            final int red = (borderInsetLeftColor.red +
                    borderOutsetColor.red +
                    borderInsetTopColor.red +
                    borderOutsetBottomColor.red) / 4;

            final int green = (borderInsetLeftColor.green +
                    borderOutsetColor.green +
                    borderInsetTopColor.green +
                    borderOutsetBottomColor.green) / 4;

            final int blue = (borderInsetLeftColor.blue +
                    borderOutsetColor.blue +
                    borderInsetTopColor.blue +
                    borderOutsetBottomColor.blue) / 4;

            selectedColor = new RgbaColor(red, green, blue);
            // The defaults are compared by reference. In a table layout, or when any table colour
            // was actually set, both shading colours become the average.
            if (isTableLayout() ||
                    borderInsetLeftColor != borderInsetColor ||
                    borderInsetTopColor != borderInsetColor ||
                    borderOutsetColor != borderInsetInverseColor ||
                    borderOutsetBottomColor != borderInsetInverseColor) {
                borderInsetInverseColor = selectedColor;
                borderInsetColor = selectedColor;
            }

            // In a table layout, the top side is dropped when the box starts closer to the page
            // top than its top border width.
            if (upperLeftY < topBorderWidth && isTableLayout()) {
                top = false;
            }
        }

        final RgbaColor oldColor = iout.getColor();
        // Image-like boxes on a line with a baseline take the line's height minus their vertical
        // extent.
        if (isImageLike()) {
            if (iout.hasBaseline())
                currentHeight = (int) (iout.getRoundedHeight() + iout.getLineOffset() -
                        getVerticalExtent(availableHeight));
        }

        if (this instanceof TableRowBox) {
            // Table-layout rows widen by half of each border rounded up, and move right by half
            // the left border plus the padding.
            if (isTableLayout()) {
                currentWidth = (int) (currentWidth + ((leftBorderWidth + 1) / 2 + (rightBorderWidth + 1) / 2));
                upperLeftX = (int) (upperLeftX + (leftBorderWidth / 2 + getPaddingLeft(limit)));
            } else {
                // Other rows shrink in height by both borders and in width by twice the column
                // spacing, and their origin moves inside the top and left borders.
                final int cs = ((TableRowBox) this).getRenderer().getColumnSpacing();
                currentHeight = (int) (currentHeight - (topBorderWidth + bottomBorderWidth));
                currentWidth -= cs * 2;
                upperLeftY = (int) (upperLeftY + topBorderWidth);
                upperLeftX = (int) (upperLeftX + (leftBorderWidth + getPaddingLeft(limit)));
            }
            // Rows use their own edges without padding; other boxes extend the y coordinates by
            // paddings and borders.
            upSide[0] = (int) (upperLeftY - topBorderWidth);
            upSide[1] = upperLeftY;
            upSide[2] = upperLeftY + currentHeight;
            upSide[3] = (int) (upperLeftY + currentHeight + bottomBorderWidth);
        } else {
            upSide[0] = (int) (upperLeftY - getPaddingTop(heightLimit) - topBorderWidth);
            upSide[1] = upperLeftY - getPaddingTop(heightLimit);
            upSide[2] = upperLeftY + currentHeight + getPaddingBottom(heightLimit);
            upSide[3] = (int) (upperLeftY + currentHeight + getPaddingBottom(heightLimit) + bottomBorderWidth);
        }

        leftSide[0] = (int) (upperLeftX - getPaddingLeft(limit) - leftBorderWidth);
        leftSide[1] = upperLeftX - getPaddingLeft(limit);
        leftSide[2] = upperLeftX + currentWidth + getPaddingRight(limit);
        leftSide[3] = (int) (upperLeftX + currentWidth + getPaddingRight(limit) + rightBorderWidth);

        // trim a small overflow past the right edge
        final float subPixel = leftSide[3] - iout.getBaseWidth();
        // Only overflows of less than 6 are trimmed. Example: outer right 603 against base width
        // 600 moves both right coordinates in by 3, while an overflow of 7 is left alone.
        final float slice = subPixel > 0 && subPixel < 6 ? subPixel : 0;

        leftSide[2] = (int) (leftSide[2] - slice);
        leftSide[3] = (int) (leftSide[3] - slice);

        // A top edge above 0 is nudged down by 1, together with the inner top.
        if (upSide[0] < 0) {
            upSide[0]++;
            upSide[1]++;
        }

        // While the output is incomplete, boxes starting at or after the last page line, or ending
        // above 0, are not drawn.
        if (!iout.isComplete() && upSide[0] >= iout.getPageHeight() - 1)
            return;

        if (!iout.isComplete() && upSide[2] < 0)
            return;

        // Radii for the padding box, later shrunk or grown by half border widths.
        final int[][] radii = computeRadii(currentWidth + getPaddingLeft(limit) + getPaddingRight(limit),
                currentHeight + getPaddingTop(heightLimit) + getPaddingBottom(heightLimit));

        if (!iout.isComplete() && !isImageLike()) {
            // The inner bottom past the page makes both bottom coordinates the page height, drops
            // the bottom side and squares the bottom corners.
            if (iout.getPageHeight() > 0 && upSide[2] > iout.getPageHeight()) {
                upSide[3] = (int) iout.getPageHeight();
                upSide[2] = upSide[3];
                bottom = false;

                if (radii != null) {
                    radii[0][2] =
                            radii[0][3] = 0;
                    if (radii[1] != null) {
                        radii[1][2] =
                                radii[1][3] = 0;
                    }
                }
            } else if (iout.getPageHeight() > 0 && upSide[3] > iout.getPageHeight()) {
                // When only the outer bottom crosses the page edge, it is pulled up to the page
                // height and the inner bottom follows one border width above.
                upSide[3] = (int) iout.getPageHeight();
                upSide[2] = upSide[3] - (int) bottomBorderWidth;

                if (radii != null) {
                    radii[0][2] =
                            radii[0][3] = 0;
                    if (radii[1] != null) {
                        radii[1][2] =
                                radii[1][3] = 0;
                    }
                }
            }
        }

        // Colours chain left, right, top, bottom. Each side's inset/outset choice defaults to the
        // previous side's choice, and the style's explicit side colour then overrides it.
        final RgbaColor borderInsetLeftColor = selectBorderColor(borderInsetColor,
                borderInsetInverseColor, selectedColor, "border-left-style", leftBorderStyle);

        final RgbaColor borderInsetLeftColor2 = getLeftBorderColor(borderInsetLeftColor);

        final RgbaColor borderInsetTopColor = selectBorderColor(borderInsetColor,
                borderInsetInverseColor, borderInsetLeftColor, "border-right-style", rightBorderStyle);

        final RgbaColor borderInsetTopColor2 = getRightBorderColor(borderInsetTopColor);

        final RgbaColor borderOutsetColor = selectBorderColor(borderInsetColor,
                borderInsetInverseColor, borderInsetTopColor, "border-top-style", topBorderStyle);

        final RgbaColor borderOutsetColor2 = getTopBorderColor(borderOutsetColor);

        final RgbaColor borderOutsetBottomColor = getBottomBorderColor(selectBorderColor(borderInsetColor,
                borderInsetInverseColor, borderOutsetColor, "border-bottom-style", bottomBorderStyle));

        // The antialiasing hint, stroke width and colour are saved here and restored after
        // drawing.
        final Object aliasTag = iout.getHint(RenderingHints.KEY_ANTIALIASING);

        final float strokeWidth = iout.getLineWidth();

        final boolean titleVisible = isTitleVisible(iout);

        if (titleVisible)
            iout.beginArtifact(getTitle(iout),
                    contentWidth,
                    currentHeight, getLanguage(),
                    null);

        // Styles are compared with ==, so only identical String references count as the same
        // style. Fieldsets and tables always draw side by side.
        boolean uniformDrawn = false;

        // all four sides alike: draw them in one pass
        if (!(this instanceof FieldsetRenderer) &&
                !(this instanceof TableBox) &&
                left && top && right && bottom &&
                borderInsetLeftColor2.equals(borderInsetTopColor2) &&
                borderInsetLeftColor2.equals(borderOutsetColor2) &&
                borderInsetLeftColor2.equals(borderOutsetBottomColor) &&
                leftBorderStyle == rightBorderStyle &&
                leftBorderStyle == topBorderStyle &&
                leftBorderStyle == bottomBorderStyle &&
                leftBorderWidth == rightBorderWidth &&
                leftBorderWidth == topBorderWidth &&
                leftBorderWidth == bottomBorderWidth) {
            // Dotted borders turn antialiasing on; the hint is restored at the end.
            if ("dotted".equals(leftBorderStyle))
                iout.setHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            if (borderInsetLeftColor2 != null)
                iout.setColor(borderInsetLeftColor2);

            iout.setStroke(new BasicStroke(leftBorderWidth));
            iout.setBorderDash("dotted".equals(leftBorderStyle), "dashed".equals(leftBorderStyle));

            int currentX = leftSide[0];
            int currentY = upSide[0];

            if (radii != null) {
                // Non-double rounded borders are one stroked outline from the outer top-left to
                // the inner bottom-right.
                if (!"double".equals(leftBorderStyle)) {
                    iout.drawPolygon(currentX, currentY, leftSide[2] -
                                    currentX, upSide[2] - currentY, radii[0], radii[1],
                            false);
                } else {
                    iout.setStroke(new BasicStroke(1f));
                    // Double borders draw two outlines 1 unit wide. The inner one uses radii
                    // shrunk by half the widths, taking the larger of the two negative deltas:
                    // radius 10 with -2 and -1 gives 9. The outer one uses radii grown by half the
                    // widths rounded up.
                    final int[][] leftInnerRadii = computeRadiusOffsets(radii, -leftBorderWidth / 2,
                            -topBorderWidth / 2, -rightBorderWidth / 2, -bottomBorderWidth / 2);
                    iout.drawPolygon(leftSide[1], upSide[1],
                            leftSide[2] - leftSide[1], upSide[2] - upSide[1],
                            leftInnerRadii[0], leftInnerRadii[1], true);

                    final int[][] leftOuterRads = computeRadiusOffsets(radii,
                            (leftBorderWidth + 1) / 2, (topBorderWidth + 1) / 2,
                            (rightBorderWidth + 1) / 2, (bottomBorderWidth + 1) / 2);
                    iout.drawPolygon(leftSide[0], upSide[0],
                            leftSide[3] - leftSide[0], upSide[3] - upSide[0],
                            leftOuterRads[0], leftOuterRads[1], true);
                }

                uniformDrawn = true;
            } else if (!"dotted".equals(leftBorderStyle) && !"dashed".equals(leftBorderStyle)) {
                // Square solid or double borders are drawn as a single rectangle; dotted and
                // dashed ones fall through to the per-side code.
                iout.drawRectD(currentX, currentY, leftSide[2] - currentX,
                        upSide[2] - currentY);

                uniformDrawn = true;
            }
        }

        // Runs when the single pass did not draw; every selected side is then drawn on its own.
        if (!uniformDrawn) {
            if (left) {
                if (radii == null) {
                    iout.setStroke(new BasicStroke(1f));
                    paintLeftBorder(leftSide, upSide, iout, borderInsetLeftColor2, leftBorderStyle,
                            limit);
                } else {
                    if (borderInsetLeftColor2 != null)
                        iout.setColor(borderInsetLeftColor2);

                    // Segment type for the left side. It becomes 411 less 1 without a top border
                    // and less 10 without a bottom one: 410, 401 or 400.
                    int type = 4;

                    if (topBorderWidth == 0 ||
                            bottomBorderWidth == 0)
                        type = 411 - (topBorderWidth == 0 ? 1 : 0) -
                                (bottomBorderWidth == 0 ? 10 : 0);

                    if ("double".equals(leftBorderStyle)) {
                        iout.setStroke(new BasicStroke(1f));
                        // Inner outline of a double side, with radii shrunk as in the uniform
                        // case.
                        final int[][] leftInnerRadii = computeRadiusOffsets(radii, -leftBorderWidth / 2,
                                -topBorderWidth / 2, -rightBorderWidth / 2, -bottomBorderWidth / 2);
                        iout.drawBorderSegment(leftSide[1], upSide[1],
                                leftSide[2] - leftSide[1], upSide[2] - upSide[1], type,
                                0, 0,
                                leftInnerRadii[0],
                                leftInnerRadii[1], (int) topBorderWidth, (int) bottomBorderWidth, true);

                        final int[][] leftOuterRads = computeRadiusOffsets(radii,
                                (leftBorderWidth + 1) / 2, (topBorderWidth + 1) / 2,
                                (rightBorderWidth + 1) / 2, (bottomBorderWidth + 1) / 2);
                        iout.drawBorderSegment(leftSide[0], upSide[0],
                                leftSide[3] - leftSide[0], upSide[3] - upSide[0], type,
                                0, 0, leftOuterRads[0],
                                leftOuterRads[1], (int) topBorderWidth, (int) bottomBorderWidth, true);
                    } else {
                        if ("dotted".equals(leftBorderStyle))
                            iout.setHint(RenderingHints.KEY_ANTIALIASING,
                                    RenderingHints.VALUE_ANTIALIAS_ON);
                        iout.setStroke(new BasicStroke(leftBorderWidth));
                        iout.setBorderDash("dotted".equals(leftBorderStyle),
                                "dashed".equals(leftBorderStyle));

                        // The left segment starts 1 lower for types 4 and 401, the cases that have
                        // a top border, and its size loses half of each border band.
                        iout.drawBorderSegment(leftSide[0], upSide[0] +
                                        (type == 4 || type == 401 ? 1 : 0),
                                leftSide[3] - leftSide[0] - (leftSide[1] - leftSide[0]) / 2 -
                                        (leftSide[3] - leftSide[2]) / 2,
                                upSide[3] - upSide[0] - (upSide[1] - upSide[0]) / 2 -
                                        (upSide[3] - upSide[2]) / 2, type, (leftSide[1] -
                                        leftSide[0]) / 2, (upSide[1] - upSide[0]) / 2, radii[0],
                                radii[1],
                                (int) topBorderWidth, (int) bottomBorderWidth,
                                "double".equals(leftBorderStyle));
                    }
                }
            }

            if (right) {
                if (radii == null) {
                    iout.setStroke(new BasicStroke(1f));
                    paintRightBorder(leftSide, upSide, iout, borderInsetTopColor2,
                            rightBorderStyle, limit);
                } else {
                    if (borderInsetTopColor2 != null)
                        iout.setColor(borderInsetTopColor2);

                    // Right-side type: 211 less 1 without a bottom border and less 10 without a
                    // top one.
                    int type = 2;

                    if (topBorderWidth == 0 ||
                            bottomBorderWidth == 0)
                        type = 211 - (bottomBorderWidth == 0 ? 1 : 0) -
                                (topBorderWidth == 0 ? 10 : 0);

                    if ("double".equals(rightBorderStyle)) {
                        iout.setStroke(new BasicStroke(1f));
                        final int[][] leftInnerRadii = computeRadiusOffsets(radii, -leftBorderWidth / 2,
                                -topBorderWidth / 2, -rightBorderWidth / 2, -bottomBorderWidth / 2);
                        iout.drawBorderSegment(leftSide[1], upSide[1],
                                leftSide[2] - leftSide[1], upSide[2] - upSide[1], type,
                                0, 0,
                                leftInnerRadii[0],
                                leftInnerRadii[1], (int) topBorderWidth, (int) bottomBorderWidth, true);

                        final int[][] leftOuterRads = computeRadiusOffsets(radii,
                                (leftBorderWidth + 1) / 2, (topBorderWidth + 1) / 2,
                                (rightBorderWidth + 1) / 2, (bottomBorderWidth + 1) / 2);
                        iout.drawBorderSegment(leftSide[0], upSide[0],
                                leftSide[3] - leftSide[0], upSide[3] - upSide[0], type,
                                0, 0, leftOuterRads[0],
                                leftOuterRads[1], (int) topBorderWidth, (int) bottomBorderWidth, true);
                    } else {
                        if ("dotted".equals(rightBorderStyle))
                            iout.setHint(RenderingHints.KEY_ANTIALIASING,
                                    RenderingHints.VALUE_ANTIALIAS_ON);

                        iout.setStroke(new BasicStroke(rightBorderWidth));
                        iout.setBorderDash("dotted".equals(rightBorderStyle),
                                "dashed".equals(rightBorderStyle));

                        iout.drawBorderSegment(leftSide[0], upSide[0],
                                leftSide[3] - leftSide[0] - (leftSide[1] - leftSide[0]) / 2 -
                                        (leftSide[3] - leftSide[2]) / 2,
                                upSide[3] - upSide[0] - (upSide[1] - upSide[0]) / 2 -
                                        (upSide[3] - upSide[2]) / 2, type, (leftSide[1] -
                                        leftSide[0]) / 2, (upSide[1] - upSide[0]) / 2,
                                radii[0], radii[1],
                                (int) topBorderWidth, (int) bottomBorderWidth,
                                "double".equals(rightBorderStyle));
                    }
                }
            }

            if (top) {
                if (radii == null) {
                    iout.setStroke(new BasicStroke(1f));
                    paintTopBorder(leftSide, upSide, iout, borderOutsetColor2,
                            topBorderStyle, heightLimit);
                } else {
                    if (borderOutsetColor2 != null)
                        iout.setColor(borderOutsetColor2);

                    // Top and bottom sides use fixed types 1 and 3.
                    int type =
                            1;

                    if ("double".equals(topBorderStyle)) {
                        iout.setStroke(new BasicStroke(1f));
                        final int[][] leftInnerRadii = computeRadiusOffsets(radii, -leftBorderWidth / 2,
                                -topBorderWidth / 2, -rightBorderWidth / 2, -bottomBorderWidth / 2);
                        iout.drawBorderSegment(leftSide[1], upSide[1],
                                leftSide[2] - leftSide[1], upSide[2] - upSide[1], type,
                                0, 0,
                                leftInnerRadii[0],
                                leftInnerRadii[1], (int) topBorderWidth, (int) bottomBorderWidth, true);

                        final int[][] leftOuterRads = computeRadiusOffsets(radii,
                                (leftBorderWidth + 1) / 2, (topBorderWidth + 1) / 2,
                                (rightBorderWidth + 1) / 2, (bottomBorderWidth + 1) / 2);
                        iout.drawBorderSegment(leftSide[0], upSide[0],
                                leftSide[3] - leftSide[0], upSide[3] - upSide[0], type,
                                0, 0, leftOuterRads[0],
                                leftOuterRads[1], (int) topBorderWidth, (int) bottomBorderWidth, false);
                    } else {
                        if ("dotted".equals(topBorderStyle))
                            iout.setHint(RenderingHints.KEY_ANTIALIASING,
                                    RenderingHints.VALUE_ANTIALIAS_ON);

                        iout.setStroke(new BasicStroke(topBorderWidth));
                        iout.setBorderDash("dotted".equals(topBorderStyle),
                                "dashed".equals(topBorderStyle));

                        iout.drawBorderSegment(leftSide[0], upSide[0],
                                leftSide[3] - leftSide[0] - (leftSide[1] - leftSide[0]) / 2 -
                                        (leftSide[3] - leftSide[2]) / 2,
                                upSide[3] - upSide[0] - (upSide[1] - upSide[0]) / 2 -
                                        (upSide[3] - upSide[2]) / 2, type, (leftSide[1] -
                                        leftSide[0]) / 2, (upSide[1] - upSide[0]) / 2, radii[0],
                                radii[1],
                                (int) topBorderWidth, (int) bottomBorderWidth,
                                "double".equals(topBorderStyle));
                    }
                }
            }

            if (bottom) {
                if (radii == null) {
                    iout.setStroke(new BasicStroke(1f));
                    paintBottomBorder(leftSide, upSide, iout, borderOutsetBottomColor,
                            bottomBorderStyle, heightLimit);
                } else {
                    if (borderOutsetBottomColor != null)
                        iout.setColor(borderOutsetBottomColor);

                    int type = 3;

                    if ("double".equals(bottomBorderStyle)) {
                        iout.setStroke(new BasicStroke(1f));
                        final int[][] leftInnerRadii = computeRadiusOffsets(radii, -leftBorderWidth / 2,
                                -topBorderWidth / 2, -rightBorderWidth / 2, -bottomBorderWidth / 2);
                        iout.drawBorderSegment(leftSide[1], upSide[1],
                                leftSide[2] - leftSide[1], upSide[2] - upSide[1], type,
                                0, 0,
                                leftInnerRadii[0],
                                leftInnerRadii[1], (int) topBorderWidth, (int) bottomBorderWidth, true);

                        final int[][] leftOuterRads = computeRadiusOffsets(radii,
                                (leftBorderWidth + 1) / 2, (topBorderWidth + 1) / 2,
                                (rightBorderWidth + 1) / 2, (bottomBorderWidth + 1) / 2);
                        iout.drawBorderSegment(leftSide[0], upSide[0],
                                leftSide[3] - leftSide[0], upSide[3] - upSide[0], type,
                                0, 0, leftOuterRads[0],
                                leftOuterRads[1], (int) topBorderWidth, (int) bottomBorderWidth, true);
                    } else {
                        if ("dotted".equals(bottomBorderStyle))
                            iout.setHint(RenderingHints.KEY_ANTIALIASING,
                                    RenderingHints.VALUE_ANTIALIAS_ON);

                        iout.setStroke(new BasicStroke(bottomBorderWidth));
                        iout.setBorderDash("dotted".equals(bottomBorderStyle),
                                "dashed".equals(bottomBorderStyle));

                        iout.drawBorderSegment(leftSide[0], upSide[0],
                                leftSide[3] - leftSide[0] - (leftSide[1] - leftSide[0]) / 2 -
                                        (leftSide[3] - leftSide[2]) / 2,
                                upSide[3] - upSide[0] - (upSide[1] - upSide[0]) / 2 -
                                        (upSide[3] - upSide[2]) / 2, type, (leftSide[1] -
                                        leftSide[0]) / 2, (upSide[1] - upSide[0]) / 2, radii[0],
                                radii[1],
                                (int) topBorderWidth, (int) bottomBorderWidth,
                                "double".equals(bottomBorderStyle));
                    }
                }
            }
        }

        // Restores the stroke width, dashing, antialiasing and colour saved earlier, so later
        // painting is not affected.
        iout.setStroke(new BasicStroke(strokeWidth));
        iout.setBorderDash(false, false);

        iout.setHint(RenderingHints.KEY_ANTIALIASING, aliasTag);

        iout.setColor(oldColor);

        if (titleVisible)
            iout.endArtifact();
    }

    /**
     * The style's side colour, or the given default when the property is unset.
     */
    protected RgbaColor getBottomBorderColor(final RgbaColor defaultColor) {
        return element.getStyle().getColor("border-bottom-color", defaultColor);
    }

    protected RgbaColor getTopBorderColor(final RgbaColor defaultColor) {
        return element.getStyle().getColor("border-top-color", defaultColor);
    }

    protected RgbaColor getRightBorderColor(final RgbaColor defaultColor) {
        return element.getStyle().getColor("border-right-color", defaultColor);
    }

    protected RgbaColor getLeftBorderColor(final RgbaColor defaultColor) {
        return element.getStyle().getColor("border-left-color", defaultColor);
    }

    /**
     * Adjusts each corner's radii by the deltas of its two adjacent sides. Negative deltas shrink
     * by the smaller move (the max of the two). Non-negative deltas add the smaller value (the
     * min). Zero radii stay zero.
     */
    protected int[][] computeRadiusOffsets(final int[][] radii, final float dleft,
                                           final float dtop, final float dright,
                                           final float dbottom) {
        final int[][] innerRadii = new int[2][4];

        if (dleft < 0) {
            innerRadii[0][0] = radii[0][0] > 0 ? radii[0][0] + (int) Math.max(dleft, dtop) : 0;

            innerRadii[0][1] = radii[0][1] > 0 ? radii[0][1] + (int) Math.max(dtop, dright) : 0;

            innerRadii[0][2] = radii[0][2] > 0 ? radii[0][2] + (int) Math.max(dright, dbottom) : 0;

            innerRadii[0][3] = radii[0][3] > 0 ? radii[0][3] + (int) Math.max(dbottom, dleft) : 0;

            innerRadii[1][0] = radii[1][0] > 0 ? radii[1][0] + (int) Math.max(dleft, dtop) : 0;

            innerRadii[1][1] = radii[1][1] > 0 ? radii[1][1] + (int) Math.max(dtop, dright) : 0;

            innerRadii[1][2] = radii[1][2] > 0 ? radii[1][2] + (int) Math.max(dright, dbottom) : 0;

            innerRadii[1][3] = radii[1][3] > 0 ? radii[1][3] + (int) Math.max(dbottom, dleft) : 0;
        } else {
            innerRadii[0][0] = radii[0][0] > 0 ? radii[0][0] + (int) Math.min(dleft, dtop) : 0;

            innerRadii[0][1] = radii[0][1] > 0 ? radii[0][1] + (int) Math.min(dtop, dright) : 0;

            innerRadii[0][2] = radii[0][2] > 0 ? radii[0][2] + (int) Math.min(dright, dbottom) : 0;

            innerRadii[0][3] = radii[0][3] > 0 ? radii[0][3] + (int) Math.min(dbottom, dleft) : 0;

            innerRadii[1][0] = radii[1][0] > 0 ? radii[1][0] + (int) Math.min(dleft, dtop) : 0;

            innerRadii[1][1] = radii[1][1] > 0 ? radii[1][1] + (int) Math.min(dtop, dright) : 0;

            innerRadii[1][2] = radii[1][2] > 0 ? radii[1][2] + (int) Math.min(dright, dbottom) : 0;

            innerRadii[1][3] = radii[1][3] > 0 ? radii[1][3] + (int) Math.min(dbottom, dleft) : 0;
        }

        return innerRadii;
    }

    /**
     * Picks the side colour for inset and outset styles. Table layouts always get the default.
     */
    protected RgbaColor selectBorderColor(final RgbaColor firstColor,
                                         final RgbaColor secondColor,
                                         final RgbaColor defaultColor,
                                         final String sideProperty, final String borderStyle) {
        RgbaColor adjusted = defaultColor;

        if (isTableLayout())
            return adjusted;

        // Left and top use the first colour for inset and the second for outset, and right and
        // bottom the reverse, so the two halves of an inset or outset border differ. The side
        // names are compared with ==, which works for the string literals the callers pass.
        if (sideProperty == "border-left-style" || sideProperty == "border-top-style") {
            if ("inset".equalsIgnoreCase(borderStyle))
                adjusted = firstColor;
            else if ("outset".equalsIgnoreCase(borderStyle))
                adjusted = secondColor;
        } else {
            if ("inset".equalsIgnoreCase(borderStyle))
                adjusted = secondColor;
            else if ("outset".equalsIgnoreCase(borderStyle))
                adjusted = firstColor;
        }

        return adjusted;
    }

    /**
     * Draws the left side in its band between leftSide[0..1], covering the full outer height.
     */
    protected void paintLeftBorder(final int[] leftSide, final int[] upSide,
                                   final PageRenderer out, RgbaColor borderColor,
                                   final String styleId, final float limit) throws IOException {
        final int _styleId = getBorderStyleId(styleId);

        if (borderColor != null)
            out.setColor(borderColor);

        // Dotted (1) and dashed (2) draw marks at positions from computeDashPositions along the
        // height.
        if (_styleId > 0) {
            final int x = leftSide[0], y = upSide[0],
                    w = leftSide[1] - leftSide[0],
                    h = upSide[3] - upSide[0];

            final int[] dashPos = computeDashPositions(_styleId, w, h, out);

            final float oldWidth = out.getLineWidth();
            out.setStroke(new BasicStroke(0.1f));

            // Two dashed positions mean a short edge, so two blocks each 2/5 of the height are
            // filled.
            if (dashPos.length == 2 && _styleId == 2) {
                final int width = 2 * h / 5;
                for (int i = 0; i < dashPos.length; i++)
                    out.fillRect(x, dashPos[i] +
                            y, w, width);

                out.setStroke(new BasicStroke(oldWidth));
            } else {
                for (int i = 0; i < dashPos.length; i++) {
                    // Dots are antialiased squares 1.01 times the band width, and the previous
                    // hint is restored after each dot.
                    if (_styleId == 1) {
                        final Object oldValue = out.getHint(RenderingHints.KEY_ANTIALIASING);
                        out.setHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        out.fillRectF(x, dashPos[i] + y, w * 1.01f, w * 1.01f);
                        out.setHint(RenderingHints.KEY_ANTIALIASING, oldValue);
                    } else {
                        // A dash runs to the next position less one band width (two when the band
                        // is 1 wide); the last dash is twice the band width.
                        int delta = 2 * w;
                        if (i + 1 < dashPos.length)
                            delta = dashPos[i + 1] - dashPos[i] -
                                    w * (w == 1 ? 2 : 1);
                        out.fillRect(x, dashPos[i] +
                                y, w, delta);
                    }
                }

                out.setStroke(new BasicStroke(oldWidth));
            }
        } else {
            // Solid and double sides: the four points trace the band from outer top to inner top,
            // inner bottom and outer bottom.
            final int[] x = new int[4];
            final int[] y = new int[4];

            x[0] = leftSide[0];
            x[1] = leftSide[1];
            x[2] = leftSide[1];
            x[3] = leftSide[0];

            y[0] = upSide[0];
            y[1] = upSide[1];
            y[2] = upSide[2];
            y[3] = upSide[3];

            // A band 1 wide is a single line down to the inner bottom; solid traces the band, and
            // double draws its outer and inner edges.
            if (leftSide[0] + 1 == leftSide[1])
                out.drawLine(x[0], y[0], x[0], y[2]);
            else if (_styleId == 0)
                out.drawPolyline(x, y, 4);
            else {
                out.drawLine(x[0], y[0], x[0], y[3]);
                out.drawLine(x[1], y[1], x[1], y[2]);
            }
        }
    }

    /**
     * Mirror of paintLeftBorder for the band between leftSide[2..3].
     */
    protected void paintRightBorder(final int[] leftSide, final int[] upSide,
                                    final PageRenderer out, RgbaColor borderColor,
                                    final String styleId, final float limit) throws IOException {
        final int _styleId = getBorderStyleId(styleId);

        if (borderColor != null)
            out.setColor(borderColor);

        if (_styleId > 0) {
            final int x = leftSide[2], y = upSide[0],
                    w = leftSide[3] - leftSide[2],
                    h = upSide[3] - upSide[0];

            final int[] dashPos = computeDashPositions(_styleId, w, h, out);

            final float oldWidth = out.getLineWidth();
            out.setStroke(new BasicStroke(0.1f));

            if (dashPos.length == 2 && _styleId == 2) {
                final int width = 2 * h / 5;
                for (int i = 0; i < dashPos.length; i++)
                    out.fillRect(x, dashPos[i] +
                            y, w, width);

                out.setStroke(new BasicStroke(oldWidth));
            } else {
                for (int i = 0; i < dashPos.length; i++) {
                    if (_styleId == 1) {
                        final Object oldValue = out.getHint(RenderingHints.KEY_ANTIALIASING);
                        out.setHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        out.fillRectF(x, dashPos[i] + y, w * 1.01f, w * 1.01f);
                        out.setHint(RenderingHints.KEY_ANTIALIASING, oldValue);
                    } else {
                        // As on the left: the gap to the next position less the band width, with
                        // twice the band width for the last dash.
                        int delta = 2 * w;
                        if (i + 1 < dashPos.length)
                            delta = dashPos[i + 1] - dashPos[i] -
                                    w * (w == 1 ? 2 : 1);
                        out.fillRect(x, dashPos[i] +
                                y, w, delta);
                    }
                }

                out.setStroke(new BasicStroke(oldWidth));
            }
        } else {
            final int[] x = new int[4];
            final int[] y = new int[4];

            // The points run from the outer right edge to the inner one; a 1-wide band draws only
            // the inner edge line.
            x[0] = leftSide[3];
            x[1] = leftSide[3];
            x[2] = leftSide[2];
            x[3] = leftSide[2];

            y[0] = upSide[0];
            y[1] = upSide[3];
            y[2] = upSide[2];
            y[3] = upSide[1];

            if (leftSide[2] + 1 == leftSide[3])
                out.drawLine(x[3], y[0], x[3], y[2]);
            else if (_styleId == 0)
                out.drawPolyline(x, y, 4);
            else {
                out.drawLine(x[0], y[0], x[1], y[1]);
                out.drawLine(x[2], y[2], x[3], y[3]);
            }
        }
    }

    /**
     * Top side: marks run along the width, with the band height as the mark size.
     */
    protected void paintTopBorder(final int[] leftSide, final int[] upSide,
                                  final PageRenderer out, RgbaColor borderColor,
                                  final String styleId, final float limit) throws IOException {
        final int _styleId = getBorderStyleId(styleId);

        if (borderColor != null)
            out.setColor(borderColor);

        if (_styleId > 0) {
            final int x = leftSide[0], y = upSide[0],
                    w = leftSide[3] - leftSide[0],
                    h = upSide[1] - upSide[0];

            // The height and width arguments are swapped relative to the left side, so positions
            // run horizontally.
            final int[] dashPos = computeDashPositions(_styleId, h, w, out);

            final float oldWidth = out.getLineWidth();
            out.setStroke(new BasicStroke(0.1f));

            // With two positions, two blocks each 2/5 of the width are filled.
            if (dashPos.length == 2 && _styleId == 2) {
                final int width = 2 * w / 5;
                for (int i = 0; i < dashPos.length; i++)
                    out.fillRect(dashPos[i] + x, y, width, h);

                out.setStroke(new BasicStroke(oldWidth));
            } else {
                for (int i = 0; i < dashPos.length; i++) {
                    if (_styleId == 1) {
                        final Object oldValue = out.getHint(RenderingHints.KEY_ANTIALIASING);
                        out.setHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        out.fillRectF(dashPos[i] + x, y, h * 1.01f, h * 1.01f);
                        out.setHint(RenderingHints.KEY_ANTIALIASING, oldValue);
                    } else {
                        // The last top dash is one band height long, and earlier ones run to the
                        // next position less the band height.
                        int delta = h;
                        if (i + 1 < dashPos.length)
                            delta = dashPos[i + 1] - dashPos[i] -
                                    h * (h == 1 ? 2 : 1);
                        out.fillRect(dashPos[i] + x, y, delta, h);
                    }
                }
                out.setStroke(new BasicStroke(oldWidth));
            }
        } else {
            // Points trace from outer left to outer right and back along the inner top edge.
            final int[] x = new int[4];
            final int[] y = new int[4];

            x[0] = leftSide[0];
            x[1] = leftSide[3];
            x[2] = leftSide[2];
            x[3] = leftSide[1];

            y[0] = upSide[0];
            y[1] = upSide[0];
            y[2] = upSide[1];
            y[3] = upSide[1];

            if (upSide[0] + 1 == upSide[1])
                out.drawLine(x[0], y[0], x[2], y[0]);
            else if (_styleId == 0)
                out.drawPolyline(x, y, 4);
            else {
                out.drawLine(x[0], y[0], x[1], y[1]);
                out.drawLine(x[2], y[2], x[3], y[3]);
            }
        }
    }

    /**
     * Bottom side, with the band between upSide[2..3] and marks along the width.
     */
    protected void paintBottomBorder(final int[] leftSide, final int[] upSide,
                                     final PageRenderer out, RgbaColor borderColor,
                                     final String styleId, final float limit) throws IOException {
        final int _styleId = getBorderStyleId(styleId);

        if (borderColor != null)
            out.setColor(borderColor);

        if (_styleId > 0) {
            final int x = leftSide[0], y = upSide[2],
                    w = leftSide[3] - leftSide[0],
                    h = upSide[3] - upSide[2];

            final int[] dashPos = computeDashPositions(_styleId, h, w, out);

            final float oldWidth = out.getLineWidth();
            out.setStroke(new BasicStroke(0.1f));

            if (dashPos.length == 2 && _styleId == 2) {
                final int width = 2 * w / 5;
                for (int i = 0; i < dashPos.length; i++)
                    out.fillRect(dashPos[i] + x, y, width, h);

                out.setStroke(new BasicStroke(oldWidth));
            } else {
                // Under a BUTTON, every second mark is skipped, counting from the far
                // end.
                final boolean hasFixedSizeBlock = getParent().getElement().getTag() == ElementKind.BUTTON;
                int j = 0;
                for (int i = dashPos.length - 1; i >= 0; i--) {
                    if (!hasFixedSizeBlock || (j % 2 == 0)) {
                        if (_styleId == 1) {
                            final Object oldValue = out.getHint(RenderingHints.KEY_ANTIALIASING);
                            out.setHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            out.fillRectF(dashPos[i] + x, y, h * 1.01f, h * 1.01f);
                            out.setHint(RenderingHints.KEY_ANTIALIASING, oldValue);
                        } else {
                            // The last bottom dash is twice the band height; marks are visited
                            // from the far end, which matters only for the BUTTON skipping.
                            int delta = 2 * h;

                            if (i + 1 < dashPos.length)
                                delta = dashPos[i + 1] - dashPos[i] -
                                        h * (h == 1 ? 2 : 1);
                            out.fillRect(dashPos[i] + x, y, delta, h);
                        }
                    }

                    j++;
                }

                out.setStroke(new BasicStroke(oldWidth));
            }
        } else {
            // Points trace along the inner bottom edge and back along the outer one.
            final int[] x = new int[4];
            final int[] y = new int[4];

            x[0] = leftSide[1];
            x[1] = leftSide[2];
            x[2] = leftSide[3];
            x[3] = leftSide[0];

            y[0] = upSide[2];
            y[1] = upSide[2];
            y[2] = upSide[3];
            y[3] = upSide[3];

            if (upSide[2] + 1 == upSide[3])
                out.drawLine(x[3], y[0], x[1], y[0]);
            else if (_styleId == 0)
                out.drawPolyline(x, y, 4);
            else {
                out.drawLine(x[0], y[0], x[1], y[1]);
                out.drawLine(x[2], y[2], x[3], y[3]);
            }
        }
    }

    /**
     * Case-insensitive: dotted gives 1, dashed 2, double -1; anything else, null included, gives 0
     * (solid drawing).
     */
    protected int getBorderStyleId(final String styleId) {
        if (styleId != null) {
            if ("dotted".equalsIgnoreCase(styleId))
                return 1;
            else if ("dashed".equalsIgnoreCase(styleId))
                return 2;
            else if ("double".equalsIgnoreCase(styleId))
                return -1;
        }

        return 0;
    }

    /**
     * Pushes a vertical offset for super (up by 2/5 of the font size) or sub (down by 1/3).
     * Example: font size 15 gives -6 or 5. Any other value pushes nothing and returns 0, and the
     * caller must undo a push.
     */
    protected float applyBaselineShift(final LayoutState out) {
        float shift = 0;

        final CssKeyword alignValue = element.getStyle().getCssName("vertical-align");

        if (alignValue == CssKeyword.super_) {
            shift = -getFontSize() * 2.0F / 5.0F;
            out.pushBox(new FloatPoint(0, shift));
        }

        if (alignValue == CssKeyword.sub) {
            shift = getFontSize() / 3.0F;
            out.pushBox(new FloatPoint(0, shift));
        }

        return shift;
    }

    /**
     * Same values as applyBaselineShift without touching the output.
     */
    protected float getBaselineShift(final LayoutState out) {
        float shift = 0;

        final CssKeyword alignValue = element.getStyle().getCssName("vertical-align");

        if (alignValue == CssKeyword.super_) {
            shift = -getFontSize() * 2.0F / 5.0F;
        }

        if (alignValue == CssKeyword.sub) {
            shift = getFontSize() / 3.0F;
        }

        return shift;
    }

    /**
     * Returns the start offsets of the marks along an edge of the given length; the last one is
     * always length minus the effective mark size. Extra space is spread over the gaps.
     */
    public static int[] computeDashPositions(final int type, int borderWidth,
                                             final int length, final PageRenderer out) {
        // A zero border width yields no marks, which keeps baseStep from being zero.
        if (borderWidth == 0) return new int[0];

        int baseStep;

        // Dots step every 2.5 widths (rounded down) and dashes every 3 widths. A dashed border 1
        // wide steps 6, and every dashed border counts its width as doubled.
        if (type == 1) {
            baseStep = borderWidth * 5 / 2;
        } else baseStep = borderWidth * 3;

        if (borderWidth == 1 && type == 2) {
            baseStep *= 2;
        }

        if (type == 2)
            borderWidth *= 2;

        int dashes = (length - borderWidth) / baseStep;

        // Fewer than two steps fall back to fixed patterns. A dotted edge gives three marks if
        // space allows, else two. A dashed edge of length 10 gives {0, 6}.
        if (dashes < 2) {
            if (type == 1) {
                if (length - borderWidth * 2 > borderWidth * 1.85f) {
                    return new int[]{0, (length - borderWidth) / 2, length - borderWidth};
                } else {
                    return new int[]{0, length - borderWidth};
                }
            } else {
                return new int[]{0, length - 2 * length / 5};
            }
        }

        // Example: dotted, width 2, length 50. Step 5 gives 9 steps and a remainder of 50-45-2 =
        // 3, so share 0 and extraPixels 3.
        int remainder = length - baseStep * dashes - borderWidth;
        int[] dashPos = new int[dashes + 1];

        int share = remainder / dashes;
        int extraPixels = remainder % dashes;

        // spread the remainder over the gaps, starting at a random dash unless output must be stable
        int firstWidenedGap = (int) ((out.isPrintingMode() ? 0.5 : Math.random()) * (dashes - extraPixels));
        // In printing mode the first widened gap is (9-3)*0.5 = 3, giving 0, 5, 10, 15, 20, 26,
        // 32, 38, 43, 48. Otherwise it is random, so the output can differ between runs.
        int shift = 0;
        for (int i = 0; i <= dashes; i++) {
            if (i == dashes) {
                dashPos[i] = length - borderWidth;
                break;
            }

            dashPos[i] = i * baseStep + shift;

            // Each gap takes share until the remainder is used. A further single unit goes to gaps
            // after firstWidenedGap while extraPixels last.
            if (remainder > 0) {
                if (remainder < share) {
                    share = remainder;
                }

                shift += share;
                remainder -= share;

                if (i > firstWidenedGap && extraPixels > 0) {
                    shift++;
                    extraPixels--;
                }
            }
        }

        return dashPos;
    }

    /**
     * Whether the element is right-to-left; false when there is no element.
     */
    public boolean isElementRtl() {
        return element != null ? element.isRtl() : false;
    }

    /**
     * Right-to-left script text is reordered twice, first with the flag false and then with it
     * true; other text is returned as given.
     */
    public static String getDisplayString(final String s) {
        String item = s;
        if (FontCache.isRtlScript(item)) {
            final String reordered = new com.melvatro.html.doc.bidi.BidiText(item, false).reorder();
            item = new com.melvatro.html.doc.bidi.BidiText(reordered, true).reorder();
        }
        return item;
    }

    /**
     * Right-to-left script text is reordered once with the flag true; paint uses it for form field
     * values.
     */
    protected String toVisualText(final String plainText) {
        String item = plainText;
        if (FontCache.isRtlScript(plainText)) {
            final com.melvatro.html.doc.bidi.BidiText reorderer = new com.melvatro.html.doc.bidi.BidiText(item, true);
            item = reorderer.reorder();
        }
        return item;
    }

    /**
     * Turns the transform style into an AffineTransform around the box centre and installs it. It
     * returns true only when at least one function was applied, and then onStart has been called.
     */
    protected boolean applyTransform(final LayoutState out) {
        FunctionValue[] functions;

        final CssValue val = element.getStyle().getCssValue("transform");

        // Non-function terms are dropped from a list, a list of none returns false, and the array
        // is trimmed to the kept count.
        if (val instanceof CssFunction) {
            final CssFunction list = ((CssFunction) val);
            functions = new FunctionValue[list.size()];
            int j = 0;
            for (int i = 0; i < functions.length; i++) {
                final CssValue term = list.get(i);
                if (term instanceof FunctionValue)
                    functions[j++] = (FunctionValue) term;
            }

            if (j == 0)
                return false;

            if (j != functions.length) {
                final FunctionValue[] trimmed = new FunctionValue[j];
                System.arraycopy(functions, 0, trimmed, 0, j);
                functions = trimmed;
            }
        } else if (val instanceof FunctionValue) {
            functions = new FunctionValue[1];
            functions[0] = (FunctionValue) val;
        } else return false;

        // Lengths in the arguments resolve with a font size of 1 against availableWidth.
        final float limit = availableWidth;
        final float fontSize = 1f;

        // The translation to the centre here and the inverse at the end make each function act
        // around the box centre, not its corner.
        AffineTransform transform = new AffineTransform();

        final FloatPoint offset = out.getPosition();

        // transforms are applied around the box center
        transform.translate(offset.getX() + contentWidth / 2,
                offset.getY() + getResolvedHeight() / 2);

        boolean hasTransform = false;

        for (final FunctionValue term : functions) {
            // Functions are applied in the order written. Unknown names and wrong argument counts
            // are skipped without error.
            if ("translate".equals(term.name)) {
                if (term.arguments.length > 0) {
                    float x = StyleSheet.toLength(term.arguments[0], fontSize,
                            element.isPercentWidth()).resolveFloat(limit, element);

                    float y = 0;

                    if (term.arguments.length > 1) {
                        y = StyleSheet.toLength(term.arguments[1], fontSize,
                                element.isPercentWidth()).resolveFloat(limit, element);
                    }

                    transform.translate(x, y);
                    hasTransform = true;
                }
            } else if ("translatex".equals(term.name)) {
                if (term.arguments.length == 1) {
                    float x = StyleSheet.toLength(term.arguments[0], fontSize,
                            element.isPercentWidth()).resolveFloat(limit, element);

                    transform.translate(x, 0);
                    hasTransform = true;
                }
            } else if ("translatey".equals(term.name)) {
                if (term.arguments.length == 1) {
                    float y = StyleSheet.toLength(term.arguments[0], fontSize,
                            element.isPercentWidth()).resolveFloat(limit, element);

                    transform.translate(0, y);
                    hasTransform = true;
                }
            } else if ("skew".equals(term.name) || "skewx".equals(term.name)) {
                // Skew angles are in degrees and sheared by their tangent: skewX(45) gives a shear
                // of 1.
                if (term.arguments.length == 1) {
                    float angle = StyleSheet.toLength(term.arguments[0], fontSize,
                            element.isPercentWidth()).resolveFloat(limit, element);

                    final float shearx = (float) Math.tan((float) Math.toRadians(angle));

                    transform.shear(shearx, 0);
                    hasTransform = true;
                }
            } else if ("skewy".equals(term.name)) {
                if (term.arguments.length == 1) {
                    float angle = StyleSheet.toLength(term.arguments[0], fontSize,
                            element.isPercentWidth()).resolveFloat(limit, element);

                    final float sheary = (float) Math.tan((float) Math.toRadians(angle));

                    transform.shear(0, sheary);
                    hasTransform = true;
                }
            } else if ("scale".equals(term.name)) {
                // One argument scales both axes equally, and two scale them separately.
                if (term.arguments.length > 0) {
                    float sx = StyleSheet.toLength(term.arguments[0], fontSize,
                            element.isPercentWidth()).resolveFloat(limit, element);
                    float sy = sx;

                    if (term.arguments.length > 1) {
                        sy = StyleSheet.toLength(term.arguments[1], fontSize,
                                element.isPercentWidth()).resolveFloat(limit, element);
                    }

                    transform.scale(sx, sy);
                    hasTransform = true;
                }
            } else if ("scalex".equals(term.name)) {
                if (term.arguments.length == 1) {
                    float sx = StyleSheet.toLength(term.arguments[0], fontSize,
                            element.isPercentWidth()).resolveFloat(limit, element);

                    transform.scale(sx, 1);
                    hasTransform = true;
                }
            } else if ("scaley".equals(term.name)) {
                if (term.arguments.length == 1) {
                    float sy = StyleSheet.toLength(term.arguments[0], fontSize,
                            element.isPercentWidth()).resolveFloat(limit, element);

                    transform.scale(1, sy);
                    hasTransform = true;
                }
            } else if ("matrix".equals(term.name)) {
                if (term.arguments.length == 6) {
                    float[] matrix = new float[6];

                    for (int i = 0; i < matrix.length; i++) {
                        matrix[i] = StyleSheet.toLength(term.arguments[i], fontSize,
                                element.isPercentWidth()).resolveFloat(limit, element);
                    }

                    // Six values fill AffineTransform's flat matrix {m00, m10, m01, m11, m02,
                    // m12}, which is the same order as CSS matrix(a, b, c, d, e, f).
                    transform.concatenate(new AffineTransform(matrix));

                    hasTransform = true;
                }
            } else if ("rotate".equals(term.name) || "rotatez".equals(term.name)) {
                // Rotation angles are degrees converted to radians.
                if (term.arguments.length == 1) {
                    float angle = (float) Math.toRadians(StyleSheet.toLength(term.arguments[0], fontSize,
                            element.isPercentWidth()).resolveFloat(limit, element));

                    transform.rotate(angle);
                    hasTransform = true;
                }
            }
        }

        transform.translate(-(offset.getX() + contentWidth / 2),
                -(offset.getY() + getResolvedHeight() / 2));

        // A true result leaves an onStart open; restoreGraphics supplies the matching onEnd.
        if (hasTransform) {
            out.onStart();
            out.setTransform(transform);
        }

        return hasTransform;
    }

    /**
     * Rotates the box by -270 degrees around its position when hasSpan() is true, then installs
     * the transform after onStart and returns true; otherwise it changes nothing and returns
     * false.
     */
    protected boolean applyRotation(final PageRenderer out) {
        if (hasSpan()) {
            AffineTransform transform = new AffineTransform();

            final FloatPoint offset = out.getPosition();

            transform.translate(offset.getX(), offset.getY());

            transform.rotate((float) Math.toRadians(270 * -1));

            // Moves back from the pivot with the extra half content width plus half resolved
            // height added to y.
            transform.translate(-offset.getX(),
                    -(offset.getY() + contentWidth / 2 + getResolvedHeight() / 2));

            out.onStart();
            out.setTransform(transform);
            return true;
        } else return false;
    }

    public int getResolvedHeightValue() {
        return getResolvedHeight();
    }

    /**
     * Closes the graphics state opened by applyTransform or applyRotation.
     */
    protected void restoreGraphics(final LayoutState out) {
        out.onEnd();
    }

    /**
     * Shortcut to the element's style; it needs an element.
     */
    CssStyle getStyle() {
        return element.getStyle();
    }

    /**
     * Base boxes are not flex items; isFlexChild asks the parent for this answer.
     */
    protected boolean isFlexItem() {
        return false;
    }

    protected boolean isFlexChild() {
        return getParent() != null && getParent().isFlexItem();
    }

    /**
     * True when the parent's flex-wrap is nowrap; needs the parent's element.
     */
    protected boolean isInNoWrapFlex() {
        return getParent() != null && getParent().getStyle().getFlexWrap() == CssStyle.FlexWrap.FlexNoWrap;
    }

    /**
     * Sum of the collapsed top and bottom margins, which fills both caches.
     */
    public float getVerticalMargins() {
        return getCollapsedMarginTop() + getCollapsedMarginBottom();
    }

    public boolean isRoot() {
        // Also true when this box is its parent's last child box.
        return parent == null || this == parent.getLastChildBox();
    }

    RowBox getPreviousRow() {
        return null;
    }

    RowBox getNextRow() {
        return null;
    }

    /**
     * Buttons give 0. Image-like boxes with a following row stack their top offset, that row's
     * offset and its own position. Flex children not aligned to the baseline give their outer
     * height. Otherwise a previous row is used the same way, else the outer height.
     */
    public float getVerticalPosition(LayoutState out) {
        if (element.getTag() == ElementKind.BUTTON) {
            return 0;
        }

        if (isImageLike()) {
            final RowBox box = getNextRow();

            if (box != null) {
                // The recursion continues through the row's own getVerticalPosition.
                return computeTopOffset(availableHeight) + (int) box.dimensions.getOffset() + (int) box.getVerticalPosition(out);
            }
        }

        if (isFlexChild() && getParent().getStyle().getAlignItems() != CssStyle.ItemPosition.ItemPositionBaseline) {
            return getOuterHeight();
        }

        RowBox box = getPreviousRow();

        if (box != null) {
            return computeTopOffset(availableHeight) + (int) box.dimensions.getOffset() + (int) box.getVerticalPosition(out);
        } else
            return getOuterHeight();
    }

    /**
     * Marks a break on the output for always, left or right. The before flag selects
     * page-break-before or page-break-after on the given element, not on this box's own element.
     */
    protected void applyPageBreakStyle(final PageRenderer out, final DocElement elem, final boolean before) {
        final CssValue breakValue = elem.getStyle().getCssName(before ? "page-break-before" : "page-break-after");

        if (breakValue == CssKeyword.always || breakValue == CssKeyword.left || breakValue == CssKeyword.right) {
            out.markBreak();
        }
    }

    /** The baseline a line takes from this box (a line item's own, else its outer height); a line box overrides it with its first baseline. */
    public float getLineBaseline(LayoutState l) {
        return this instanceof LayoutItem ? ((LayoutItem) this).getBaselineOffset(l) : getOuterHeight();
    }

    /** The vertical shift of this box inside its line; line items that align to the line's baseline override it. */
    public int getFloatOffsetY() {
        return 0;
    }

    // Members the page drivers (output area) call on the root box.

    /** The overflow height (tables: the deepest row span), which the drivers page together with the outer height. */
    @Override
    public int getOrder() {
        return super.getOrder();
    }

    /** Drops what the last width pass cached before the next one; containers pass it on to their children. */
    public void invalidateLayout() {
    }

    /**
     * Blank-page probe of the drivers: true when no part of this box, its overflow included, lies
     * at or below the top of the page being measured (the layout state's line offset).
     */
    public boolean isBlank() {
        // Example: outer height 200, overflow 350 and line offset 400 give true, since max(200,
        // 350) = 350 <= 400.
        return Math.max(getOuterHeight(), getOrder()) <= getOutput().getLineOffset();
    }
}
