/*
 * Provides the shared layout and painting logic of a rendered box: it resolves its element's
 * margin, padding and border-side lengths to pixels, derives content and outer sizes, queues page
 * breaks, and paints backgrounds, background images, links, list-marker form fields, borders and
 * CSS transforms. Horizontal lengths resolve against availableWidth and vertical ones against the
 * field named left, which layoutVertically fills from the canvas's available height or from an
 * earlier box before it sets top from the height properties. layoutBox fixes contentWidth,
 * outerWidth and top from width, height and their limits, and paint and paintBorders read those
 * fields together with the canvas cursor. The chain values collapse across neighbouring boxes
 * through getPreviousBox and getNextBox and are memoised in minWidthCache and maxWidthCache.
 * applyTransform saves canvas state only when it applies something, so restoreGraphics must follow
 * only a true result.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.PageSize;
import com.melvatro.cache.img.ImageSource;
import com.melvatro.css.CssKeyword;
import com.melvatro.css.CssValue;
import com.melvatro.css.CssValueList;
import com.melvatro.css.TransformFunction;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.bidi.BidiText;
import com.melvatro.html.doc.css.CssParser;
import com.melvatro.html.doc.elements.BaseElement;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.ElementLengths;
import com.melvatro.html.doc.render.to.GradientFill;
import com.melvatro.html.doc.render.to.GradientPoint;
import com.melvatro.html.doc.render.to.PdfRenderer;
import com.melvatro.html.doc.render.to.RasterOutput;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.doc.util.CssLength;
import com.melvatro.html.doc.util.Cursor;
import com.melvatro.html.doc.util.Offsets;
import com.melvatro.html.parser.ParserHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public abstract class BaseRenderer extends ElementRender {
    /**
     * Set once in the constructor from page-break-inside and not recomputed by anything in this
     * class.
     */
    public boolean pageBreakInside;
    /**
     * Shift added by getVerticalSpace and getEndSpace, its y part and x part respectively; a null
     * cursor counts as zero.
     */
    public Cursor offset;
    /**
     * Layout box whose spacing feeds getVerticalSpace and getEndSpace, whose width feeds
     * getRemainingWidth, and whose baseline and soft height reposition invisible placeholders in
     * paint.
     */
    public LayoutBox style;
    /**
     * Width against which horizontal margins, paddings, width properties and background sizes
     * resolve; layoutBox reports a required width on a non-splittable canvas when outerWidth
     * exceeds it.
     */
    protected int availableWidth;
    /**
     * Reference length for vertical margins, paddings and the chain values; layoutVertically
     * overwrites it with an available or inherited height, so vertical lengths change after that
     * call.
     */
    protected int left;
    /**
     * Content width without padding; layoutBox and the two width setters keep it in step with
     * outerWidth, and paint adds the paddings to it for the background box.
     */
    protected float contentWidth;
    /**
     * Content width plus computeTotalWidth resolved against availableWidth; returned by getWidth.
     */
    protected int outerWidth;
    /**
     * Short.MIN_VALUE means unset; once updateMinWidth stores a value, computeMinWidth returns it
     * instead of resolving the left border side.
     */
    protected int minWidth = Short.MIN_VALUE;
    /**
     * Same sentinel rule as minWidth, read by computeMaxWidth and written by updateMaxWidth.
     */
    protected int maxWidth = Short.MIN_VALUE;
    /**
     * Content height, written by layoutVertically, layoutBox, setTop, setBottom and shiftTop and
     * read through getTop when painting.
     */
    protected int top;
    protected boolean flagged;
    protected static final Color DARK_GRAY = new Color(105, 105, 105);
    protected static final Color LIGHT_GRAY = new Color(250, 250, 250);
    /**
     * Memoised results of computeMinWidthChain and computeMaxWidthChain; Integer.MIN_VALUE means
     * not yet computed, and nothing in this class clears them once set.
     */
    int minWidthCache = Integer.MIN_VALUE;
    int maxWidthCache = Integer.MIN_VALUE;

    /**
     * A null element is allowed and leaves pageBreakInside false; otherwise it is true only when
     * page-break-inside holds the AVOID keyword, compared by identity.
     */
    public BaseRenderer(final Element e) {
        super(e);
        this.pageBreakInside = e == null ? false : (e.getStyle().getCssValue("page-break-inside") == CssKeyword.AVOID);
    }

    /**
     * Yields the parent only when it is a BoxRender; any other parent type gives null.
     */
    public BoxRender getParentBlock() {
        return this.parent instanceof BoxRender ? (BoxRender) this.parent : null;
    }

    /**
     * Adds this box's own contribution, the layout spacing's left part plus the offset's y, to the
     * value the previous sibling reports, so the total accumulates back along the sibling chain;
     * unset style or offset contribute zero.
     */
    @Override
    public int getVerticalSpace() {
        return (this.style != null ? (int) this.style.spacing.getLeft() : 0) + (this.offset != null ? (int) this.offset.getY() : 0) + getPreviousSibling().getVerticalSpace();
    }

    /**
     * Mirror of getVerticalSpace using the spacing's right part and the offset's x, again
     * accumulated through the previous sibling.
     */
    public int getEndSpace() {
        return (this.style != null ? (int) this.style.spacing.getRight() : 0) + (this.offset != null ? (int) this.offset.getX() : 0) + getPreviousSibling().getEndSpace();
    }

    /**
     * Subtracts getOuterHeight, the content height plus outer vertical space, from the layout box
     * width.
     */
    public int getRemainingWidth() {
        return this.style.width - getOuterHeight();
    }

    /**
     * Only runs vertical layout and always reports RenderResult.NONE; the alignment argument is
     * not used here.
     */
    @Override
    public RenderResult renderTo(AlignMode align, RenderCanvas canvas) throws IOException {
        layoutVertically(canvas);
        return RenderResult.NONE;
    }

    /**
     * Default content height is one canvas line height; the page-break node is not consulted.
     */
    public int getContentHeight(RenderOutput canvas, RenderCanvas.PageBreak node) throws IOException {
        return canvas.getLineHeight();
    }

    /**
     * Both short overloads pass no page size, no keep-together flag, CssLength.NONE as height and
     * zero extra space.
     */
    public RenderCanvas.PageBreak newBreak(boolean topOffset) {
        return newBreakAt(topOffset, 0, null, false, CssLength.NONE, 0);
    }

    public RenderCanvas.PageBreak newBreakAt(boolean topOffset, int offset) {
        return newBreakAt(topOffset, offset, null, false, CssLength.NONE, 0);
    }

    /**
     * Builds the break record; every path copies splittable into keepTogether, the auto flag into
     * hasPlaceholder, height into extra, pageSize, and oddOrEven into the record's height field,
     * so only the owner box and offset differ between paths.
     */
    public RenderCanvas.PageBreak newBreakAt(boolean topOffset, int offset, PageSize pageSize, boolean splittable, CssLength oddOrEven, int height) {
        BaseRenderer prev = getPreviousSibling();
        // hasPlaceholder can be true only when a non-null length is passed that reports auto.
        boolean autoHeight = oddOrEven != null && oddOrEven.isAuto();
        // Layout boxes always own their break, with no delegation to earlier siblings.
        if (isLayoutBox()) {
            RenderCanvas.PageBreak lo = new RenderCanvas.PageBreak(this, topOffset, offset);
            lo.keepTogether = splittable;
            lo.hasPlaceholder = autoHeight;
            lo.extra = height;
            lo.pageSize = pageSize;
            lo.height = oddOrEven;
            return lo;
        }

        // Delegation is considered only for a top break whose offset lies within this box's top
        // chain value, when a BoxRender previous sibling exists, this box has a layout style and
        // is not floating, absolute or a layout box.
        if (topOffset && offset <= getMinWidthChain() && prev != null && this.style != null && !isPositioned() && (prev instanceof BoxRender)) {
            // the previous box may take over the break when it can continue with this layout
            if (prev instanceof BoxRender && !prev.isLayoutless() && ((BoxRender) prev).canJoin(this.style)) {
                // The previous box receives the break at one less than its own getMaxHeight, and
                // may delegate further back by the same rule.
                return prev.newBreakAt(true, prev.getMaxHeight() - 1, pageSize, splittable, oddOrEven, height);
            }
            // Without a joinable previous box the break stays on this box, always as a top break.
            RenderCanvas.PageBreak lo = new RenderCanvas.PageBreak(this, true, offset);
            lo.keepTogether = splittable;
            lo.hasPlaceholder = autoHeight;
            lo.extra = height;
            lo.pageSize = pageSize;
            lo.height = oddOrEven;
            return lo;
        }

        // Any other case: a break owned by this box with the caller's topOffset and offset
        // unchanged.
        RenderCanvas.PageBreak lo = new RenderCanvas.PageBreak(this, topOffset, offset);
        lo.keepTogether = splittable;
        lo.hasPlaceholder = autoHeight;
        lo.extra = height;
        lo.pageSize = pageSize;
        lo.height = oddOrEven;
        return lo;
    }

    public int getOffsetBase() {
        return 0;
    }

    /**
     * Decides whether this box starts or belongs to an inline run by looking at its own display
     * and at earlier siblings.
     */
    protected boolean isInlineContext() {
        // Text nodes are never treated as inline context here.
        if (this.element.getTag() == ParserHandler.TEXT) {
            return false;
        }
        BaseRenderer prev = getPreviousSibling();
        CssKeyword t = this.element.getDisplay();

        // The immediate previous sibling settles flex cases first: a column flex child gives
        // false, any other flex child gives true.
        if (prev != null) {
            if (prev.isFlexChild() && prev.getElementStyle().isFlexColumn()) {
                return false;
            }
            if (prev.isFlexChild()) {
                return true;
            }
            prev = prev.getPreviousSibling();
        }

        // The walk over earlier siblings can only return false, when it meets a flex child; it
        // stops at a block-level sibling, or at once when this box is floating, a layout box or a
        // block break.
        while (prev != null) {
            if (prev.isFlexChild()) {
                return false;
            }

            if (prev.isBlockLevel() || isFloating() || isLayoutBox() || isBlockBreak()) {
                break;
            }

            prev = prev.getPreviousSibling();
        }

        // The final test looks again at the immediate previous sibling, not where the walk
        // stopped.
        prev = getPreviousSibling();

        // True for block-level, non-flex floating, layout-box or block-break boxes, for boxes
        // right after a block break, for NESTED tags, and for any display keyword whose text
        // starts with inline.
        return (isBlockLevel() || isFloating() && !isFlexChild() || isLayoutBox() || isBlockBreak() || prev != null && prev.isBlockBreak() || this.element.getTag() == ParserHandler.NESTED || t != null && t.toString().startsWith("inline"));
    }

    public void resetLayoutState() {
    }

    public void finishLayoutState() {
    }

    protected boolean isFlagged() {
        return this.flagged;
    }

    public boolean isFloating() {
        return this.element != null && this.element.isFloated();
    }

    public boolean isAbsolute() {
        return this.element != null && this.element.isAbsolutelyPositioned();
    }

    /**
     * Default neighbours are null, which ends the collapse walks of the chain computations after
     * this box alone.
     */
    protected BaseRenderer getPreviousBox() {
        return null;
    }

    protected BaseRenderer getNextBox() {
        return null;
    }

    /**
     * With these defaults returning false, a parent never resets a child's chain value to zero in
     * the chain computations.
     */
    protected boolean canPrecede(ElementRender item) {
        return false;
    }

    protected boolean canFollow(ElementRender item) {
        return false;
    }

    public int getTop() {
        return this.top;
    }

    public float getWidth() {
        return this.outerWidth;
    }

    public float getContentWidth() throws ForcedTerminationException {
        return this.contentWidth;
    }

    /**
     * Content height plus outer vertical space resolved against left; for example top 100,
     * vertical margins 10 and 10, paddings 5 and 5 and chain values 1 and 1 give 132.
     */
    public int getOuterHeight() {
        return this.top + computeOuterSpace(this.left);
    }

    public void setTop(int top) {
        this.top = top;
    }

    public void shiftTop(int delta) {
        this.top += delta;
    }

    /**
     * Derives top so that top plus outer space equals the given bottom, with that space resolved
     * against availableWidth; bottom 150 with 20 of space gives top 130.
     */
    public void setBottom(int bottom) {
        this.top = bottom - computeOuterSpace(this.availableWidth);
    }

    /**
     * Inverse of setOuterWidth: content 200 with margins 10 and 10, paddings 5 and 5 and the two
     * width extras 1 and 1 gives an outer width of 232.
     */
    public void setContentWidth(int contentWidth) {
        this.contentWidth = contentWidth;
        this.outerWidth = contentWidth + computeTotalWidth((float) this.availableWidth);
    }

    /**
     * Subtracts the same horizontal extras from the given outer width, so both setters agree for
     * the same availableWidth.
     */
    public void setOuterWidth(int width) {
        this.outerWidth = width;
        this.contentWidth = width - computeTotalWidth((float) this.availableWidth);
    }

    /**
     * Floating, absolutely positioned and layout boxes all count as positioned.
     */
    public boolean isPositioned() {
        return isFloating() || isAbsolute() || isLayoutBox();
    }

    /**
     * True when a background color resolves or when any background-image value is present.
     */
    public boolean hasBackground() {
        return this.element.getStyle().getColorOr("background-color", null) != null || this.element.getStyle().getCssValue("background-image") != null;
    }

    /**
     * Requires the element to be a BaseElement; the cast fails otherwise.
     */
    public boolean isWrapper() {
        return ((BaseElement) this.element).isAutoWidth();
    }

    public boolean isVisible() {
        return this.element.isVisible();
    }

    /**
     * An explicit value stored through updateMinWidth takes precedence; otherwise the element's
     * left border-side length is resolved against the given width, font size and em.
     */
    protected int computeMinWidth(float containingWidth) {
        if (this.minWidth > Short.MIN_VALUE) {
            return this.minWidth;
        }
        return ((BaseElement) this.element).getBorderSides().left.toPixels(containingWidth, this.element == null ? (float) 0 : this.element.getFontSize(), this.element == null ? (float) 0 : this.element.getEm());
    }

    /**
     * Same rule as computeMinWidth with maxWidth and the right border side.
     */
    protected int computeMaxWidth(float containingWidth) {
        if (this.maxWidth > Short.MIN_VALUE) {
            return this.maxWidth;
        }
        return ((BaseElement) this.element).getBorderSides().right.toPixels(containingWidth, this.element == null ? (float) 0 : this.element.getFontSize(), this.element == null ? (float) 0 : this.element.getEm());
    }

    /**
     * A negative containing width means a plain lookup: the top border side resolves against left,
     * and no caching or collapsing happens, which is how the collapse walk below avoids recursing
     * further.
     */
    protected int computeMinWidthChain(float containingWidth) {
        if (this.element == null) {
            return 0;
        }
        int w = ((BaseElement) this.element).getBorderSides().top.toPixels(containingWidth < 0.0f ? (float) this.left : containingWidth, this.element == null ? (float) 0 : this.element.getFontSize(), this.element == null ? (float) 0 : this.element.getEm());
        // Anonymous boxes, flex children and boxes whose parentIsReplaced is true only get the
        // plain value and never touch the cache.
        if (!(containingWidth < 0.0f) && !(this instanceof AnonymousBox) && !isFlexChild() && !parentIsReplaced()) {
            if (this.minWidthCache > Integer.MIN_VALUE) {
                return this.minWidthCache;
            }
            // collapse with the preceding boxes that have neither margin nor padding on top
            BaseRenderer prev = this;
            // Each step checks the current box for zero top margin and padding before moving back
            // one box, so the walk stops at the first box with either; for example an own value 2
            // and a predecessor value 4 collapse to 4.
            while (prev.getMarginTop(containingWidth) == 0 && prev.getPaddingTop(containingWidth) == 0 && !prev.isLayoutless() && (prev = prev.getPreviousBox()) != null) {
                w = Math.max(w, prev.computeMinWidthChain(-1.0f));
            }
            // A parent that accepts this box via canPrecede, and is block level or has no top
            // margin and padding itself, absorbs the value, which becomes zero.
            if (!(this instanceof Placeholder) && this.parent != null && !this.parent.parentIsReplaced() && this.parent.canPrecede(this)
                    && (this.parent.isBlockLevel() || this.parent.getMarginTop(containingWidth) == 0 && this.parent.getPaddingTop(containingWidth) == 0)) {
                w = 0;
            }
            // The first non-negative call fixes the cache; later calls return it whatever width
            // they pass.
            this.minWidthCache = w;
            return w;
        }
        return w;
    }

    /**
     * Bottom-side mirror of computeMinWidthChain: plain lookups resolve against availableWidth,
     * and the walk follows getNextBox instead of getPreviousBox.
     */
    protected int computeMaxWidthChain(float containingWidth) {
        if (this.element == null) {
            return 0;
        }
        int w = ((BaseElement) this.element).getBorderSides().bottom.toPixels(containingWidth < 0.0f ? (float) this.availableWidth : containingWidth, this.element == null ? (float) 0 : this.element.getFontSize(), this.element == null ? (float) 0 : this.element.getEm());
        // Unlike the top chain, anonymous boxes are cached here too, and layoutless boxes do not
        // stop the walk.
        if (!(containingWidth < 0.0f) && !isFlexChild() && !parentIsReplaced()) {
            if (this.maxWidthCache > Integer.MIN_VALUE) {
                return this.maxWidthCache;
            }
            // collapse with the following boxes that have neither margin nor padding at the bottom
            BaseRenderer next = this;
            // Stops at the first box with a bottom margin or padding, taking the largest plain
            // value of the boxes passed.
            while (next.getMarginBottom(containingWidth) == 0 && next.getPaddingBottom(containingWidth) == 0 && (next = next.getNextBox()) != null) {
                w = Math.max(w, next.computeMaxWidthChain(-1.0f));
            }
            // canFollow lets the parent absorb the bottom value under the same margin and padding
            // rule as the top chain.
            if (!(this instanceof Placeholder) && this.parent != null && !this.parent.parentIsReplaced() && this.parent.canFollow(this)
                    && (this.parent.isBlockLevel() || this.parent.getMarginBottom(containingWidth) == 0 && this.parent.getPaddingBottom(containingWidth) == 0)) {
                w = 0;
            }
            this.maxWidthCache = w;
            return w;
        }
        return w;
    }

    /**
     * Horizontal side getters resolve against availableWidth; the vertical ones below resolve
     * against left.
     */
    public int getLeftMargin() {
        return getMarginLeft((float) this.availableWidth);
    }

    public int getRightMargin() {
        return getMarginRight((float) this.availableWidth);
    }

    public int getLeftPadding() {
        return getPaddingLeft((float) this.availableWidth);
    }

    public int getRightPadding() {
        return getPaddingRight((float) this.availableWidth);
    }

    public int getTopMargin() {
        return getMarginTop((float) this.left);
    }

    public int getBottomMargin() {
        return getMarginBottom((float) this.left);
    }

    public int getTopPadding() {
        return getPaddingTop((float) this.left);
    }

    public int getBottomPadding() {
        return getPaddingBottom((float) this.left);
    }

    /**
     * Both chain getters pass left, a non-negative value after layout, so they fill the caches.
     */
    public int getMinWidthChain() {
        return computeMinWidthChain((float) this.left);
    }

    public int getMaxWidthChain() {
        return computeMaxWidthChain((float) this.left);
    }

    /**
     * Returns the stored minimum if set, else the left border side resolved against
     * availableWidth.
     */
    public int getComputedMinWidth() {
        return computeMinWidth((float) this.availableWidth);
    }

    public int getComputedMaxWidth() {
        return computeMaxWidth((float) this.availableWidth);
    }

    /**
     * Horizontal margins read the element's margin sides without a null-element check, unlike the
     * vertical ones below.
     */
    protected int getMarginLeft(float containingWidth) {
        return this.element.getMarginSides().left.toPixels(containingWidth, this.element == null ? (float) 0 : this.element.getFontSize(), this.element == null ? (float) 0 : this.element.getEm());
    }

    protected int getMarginRight(float containingWidth) {
        return this.element.getMarginSides().right.toPixels(containingWidth, this.element == null ? (float) 0 : this.element.getFontSize(), this.element == null ? (float) 0 : this.element.getEm());
    }

    /**
     * Vertical margins and paddings return zero when there is no element.
     */
    protected int getMarginTop(float containingWidth) {
        if (this.element == null) {
            return 0;
        }
        return this.element.getMarginSides().top.toPixels(containingWidth, this.element.getFontSize(), this.element.getEm());
    }

    protected int getMarginBottom(float containingWidth) {
        if (this.element == null) {
            return 0;
        }
        return this.element.getMarginSides().bottom.toPixels(containingWidth, this.element.getFontSize(), this.element.getEm());
    }

    /**
     * Paddings need the element to be a BaseElement, as with the border sides.
     */
    protected int getPaddingLeft(float containingWidth) {
        return ((BaseElement) this.element).getPaddingSides().left.toPixels(containingWidth, this.element == null ? (float) 0 : this.element.getFontSize(), this.element == null ? (float) 0 : this.element.getEm());
    }

    protected int getPaddingRight(float containingWidth) {
        return ((BaseElement) this.element).getPaddingSides().right.toPixels(containingWidth, this.element == null ? (float) 0 : this.element.getFontSize(), this.element == null ? (float) 0 : this.element.getEm());
    }

    protected int getPaddingTop(float containingWidth) {
        if (this.element == null) {
            return 0;
        }
        return ((BaseElement) this.element).getPaddingSides().top.toPixels(containingWidth, this.element.getFontSize(), this.element.getEm());
    }

    protected int getPaddingBottom(float containingWidth) {
        if (this.element == null) {
            return 0;
        }
        return ((BaseElement) this.element).getPaddingSides().bottom.toPixels(containingWidth, this.element.getFontSize(), this.element.getEm());
    }

    /**
     * Reads the raw border-spacing style value, converts it through ElementLengths and resolves it
     * like any other length.
     */
    protected int getBorderSpacingHorizontal(float containingWidth) {
        return ElementLengths.toLength(this.element.getStyle().getValue("border-spacing-horizontal")).toPixels(containingWidth, this.element == null ? (float) 0 : this.element.getFontSize(), this.element == null ? (float) 0 : this.element.getEm());
    }

    protected int getBorderSpacingVertical(float containingWidth) {
        return ElementLengths.toLength(this.element.getStyle().getValue("border-spacing-vertical")).toPixels(containingWidth, this.element == null ? (float) 0 : this.element.getFontSize(), this.element == null ? (float) 0 : this.element.getEm());
    }

    /**
     * Horizontal extras around the content: both margins, both paddings and the computeMinWidth
     * and computeMaxWidth values.
     */
    public int computeTotalWidth(float containingWidth) {
        return getMarginLeft(containingWidth) + getMarginRight(containingWidth) + getPaddingLeft(containingWidth) + getPaddingRight(containingWidth) + computeMinWidth(containingWidth) + computeMaxWidth(containingWidth);
    }

    /**
     * Vertical extras: both margins, both paddings and both chain values; a non-negative width
     * here can fill the chain caches.
     */
    protected int computeOuterSpace(float containingWidth) {
        return getMarginTop(containingWidth) + getMarginBottom(containingWidth) + getPaddingTop(containingWidth) + getPaddingBottom(containingWidth) + computeMinWidthChain(containingWidth) + computeMaxWidthChain(containingWidth);
    }

    protected int getHorizontalMarginsAndPadding(float containingWidth) {
        return getMarginLeft(containingWidth) + getMarginRight(containingWidth) + getPaddingLeft(containingWidth) + getPaddingRight(containingWidth);
    }

    protected int getVerticalMarginsAndPadding(float containingHeight) {
        return getMarginTop(containingHeight) + getMarginBottom(containingHeight) + getPaddingTop(containingHeight) + getPaddingBottom(containingHeight);
    }

    /**
     * Only the two width extras; layoutBox uses this instead of computeTotalWidth for box-model
     * boxes.
     */
    protected int getWidthRange(float containingWidth) {
        return computeMinWidth(containingWidth) + computeMaxWidth(containingWidth);
    }

    /**
     * Left-side extent: computeMinWidth plus left margin and padding, one less when that value is
     * negative; -3 with margin 4 and padding 2 gives 2.
     */
    protected int getMinWidthWithMargins(float containingWidth) {
        int mw = computeMinWidth(containingWidth);
        return (mw + getMarginLeft(containingWidth) + getPaddingLeft(containingWidth)) - (mw < 0 ? 1 : 0);
    }

    /**
     * Top-side analogue using the top chain value, top margin and padding, again one less for a
     * negative chain value.
     */
    protected int getMaxWidthWithMargins(float containingWidth) {
        int mw = computeMinWidthChain(containingWidth);
        return (mw + getMarginTop(containingWidth) + getPaddingTop(containingWidth)) - (mw < 0 ? 1 : 0);
    }

    /**
     * Feeds newBreakAt, which hands a delegated break to the previous box at this value minus one.
     */
    public int getMaxHeight() {
        return getMaxWidthWithMargins((float) this.left);
    }

    protected int getBoxSpace(float containingWidth) {
        return getMarginTop(containingWidth) + getMarginBottom(containingWidth) + getPaddingTop(containingWidth) + getPaddingBottom(containingWidth);
    }

    /**
     * With collapsed borders the two horizontal margins count half, integer-divided: margins 5 and
     * 4 give 4, plus the full paddings.
     */
    protected int getCollapsedSpace(float containingWidth) {
        if (isCollapsedBorder()) {
            return (getMarginLeft(containingWidth) + getMarginRight(containingWidth)) / 2 + getPaddingLeft(containingWidth) + getPaddingRight(containingWidth);
        }
        return getMarginLeft(containingWidth) + getMarginRight(containingWidth) + getPaddingLeft(containingWidth) + getPaddingRight(containingWidth);
    }

    public abstract ElementRender addChild(ElementRender item);

    public abstract int getChildCount();

    public void prepareChild(ElementRender item) {
    }

    public BaseRenderer splitAt(ElementRender item) {
        return null;
    }

    /**
     * Delegates the lookup to the previous sibling, so it recurses until some overriding class
     * answers.
     */
    public BoxRender getBlockFor(LayoutAnchor anchor) {
        return getPreviousSibling().getBlockFor(anchor);
    }

    /**
     * Flex children align bottom for end or flex-end in align-self or align-items, both read from
     * this element's style; others only for vertical-align bottom.
     */
    protected boolean isBottomAligned() {
        if (isFlexChild()) {
            return this.element.getStyle().getAlignSelf() == CssStyle.ItemPosition.ItemPositionEnd
                    || this.element.getStyle().getAlignSelf() == CssStyle.ItemPosition.ItemPositionFlexEnd
                    || this.element.getStyle().getAlignItems() == CssStyle.ItemPosition.ItemPositionEnd
                    || this.element.getStyle().getAlignItems() == CssStyle.ItemPosition.ItemPositionFlexEnd;
        }
        return this.element.getStyle().getKeyword("vertical-align") == CssKeyword.BOTTOM;
    }

    /**
     * Flex children center through align-self or align-items; others for vertical-align middle or
     * center.
     */
    protected boolean isMiddleAligned() {
        if (isFlexChild()) {
            return this.element.getStyle().getAlignSelf() == CssStyle.ItemPosition.ItemPositionCenter
                    || this.element.getStyle().getAlignItems() == CssStyle.ItemPosition.ItemPositionCenter;
        }
        return this.element.getStyle().getKeyword("vertical-align") == CssKeyword.MIDDLE
                || this.element.getStyle().getKeyword("vertical-align") == CssKeyword.CENTER;
    }

    /**
     * Replaces the stored value when it is still the sentinel or above 16383, otherwise keeps the
     * larger: 100 then 80 stays 100, while 20000 then 80 becomes 80.
     */
    protected void updateMaxWidth(int width) {
        this.maxWidth = this.maxWidth != Short.MIN_VALUE && this.maxWidth <= 16383 ? Math.max(this.maxWidth, width) : width;
    }

    protected void updateMinWidth(int width) {
        this.minWidth = this.minWidth != Short.MIN_VALUE && this.minWidth <= 16383 ? Math.max(this.minWidth, width) : width;
    }

    protected int getIntrinsicWidth() throws ForcedTerminationException {
        return measureWidth((float) this.availableWidth);
    }

    /**
     * Raw style lengths for height, min-height and max-height, used by layoutVertically and by
     * newBreakAt callers.
     */
    public CssLength getHeightLength() {
        return this.element.getStyle().getLength("height");
    }

    public CssLength getMinHeightLength() {
        return this.element.getStyle().getLength("min-height");
    }

    public CssLength getMaxHeightLength() {
        return this.element.getStyle().getLength("max-height");
    }

    /**
     * Default false; it changes getCollapsedSpace, chooseBorderColor and the table handling in
     * paintBorders.
     */
    public boolean isCollapsedBorder() {
        return false;
    }

    /**
     * First fixes the reference height left, then derives top from the height, min-height and
     * max-height properties resolved against it.
     */
    protected void layoutVertically(RenderCanvas canvas) {
        // Captured before left changes, so the outer-space terms below still use the previous
        // reference.
        float cw = (float) this.left;
        // Ordinary boxes inherit a height; layoutless and page-root boxes take the canvas height
        // in the final else branch.
        if (!isLayoutless() && !(this instanceof PageRootBox)) {
            // List items and line breaks inside a FlowBox take the canvas height directly and
            // derive top from it.
            if ((this instanceof FlowBox) && (this.element.getTag() == ParserHandler.LI || this.element.getTag() == ParserHandler.NEW_LINE)) {
                this.left = (int) canvas.getAvailableHeight();
                this.top = this.left - computeOuterSpace(cw);
            } else if (!(this instanceof TableCellBox)) {
                // take the height from the nearest ancestor that defines one
                BaseRenderer prev = getPreviousSibling();
                // Only siblings with an element are visited; a FlowBox itself takes the canvas
                // height on the first visit.
                while (prev != null && prev.element != null) {
                    if (this instanceof FlowBox) {
                        this.left = (int) canvas.getAvailableHeight();
                        break;
                    }
                    if (!prev.isLayoutless() && !(this instanceof PageRootBox)) {
                        // Siblings without a display value are skipped entirely.
                        if (prev.element.getDisplay() == null) {
                            prev = prev.getPreviousSibling();
                            continue;
                        }
                        // A table cell with no content height yet gives zero; a cell that has one
                        // falls through to the top-minus-outer-space rule.
                        if (prev instanceof TableCellBox) {
                            if (prev.top <= 0) {
                                this.left = 0;
                                break;
                            }
                        } else {
                            if (prev instanceof FlowBox) {
                                // A FlowBox passes on its inner height when laid out, otherwise
                                // its own reference height.
                                this.left = prev.top > 0 ? prev.top - prev.computeOuterSpace(cw) : prev.left;
                                break;
                            }
                            // Other siblings are used only when they declare a height; otherwise
                            // the walk continues back.
                            CssLength l = prev.getHeightLength();
                            if (l == null || l.isNone()) {
                                prev = prev.getPreviousSibling();
                                continue;
                            }
                        }
                        this.left = prev.top - prev.computeOuterSpace(cw);
                        break;
                    }
                    // A layoutless sibling ends the walk with the canvas height minus that
                    // sibling's outer space.
                    this.left = ((int) canvas.getAvailableHeight()) - prev.computeOuterSpace(cw);
                    break;
                }
            } else {
                // An already laid-out table cell keeps its size and skips the height properties
                // entirely.
                if (this.top > 0) {
                    return;
                }
                // An unsized table cell takes its reference height from the top of its table
                // layout.
                this.left = ((TableCellBox) this).getTableLayout().getTop();
            }
        } else {
            // For layoutless boxes, top is then the reference height minus the outer space once
            // more.
            this.left = ((int) canvas.getAvailableHeight()) - computeOuterSpace(cw);
            if (isLayoutless()) {
                this.top = this.left - computeOuterSpace(cw);
            }
        }
        float adjustedHeight = (float) this.left;
        int availMin = 0;
        int availHeight = 0;
        CssLength requestedHeight = getHeightLength();
        // Only absolute lengths seed the height; percentages only raise the relayout flag.
        if (requestedHeight.isSpecified() && requestedHeight.isAbsolute()) {
            availHeight = requestedHeight.toPixels(adjustedHeight, this.element == null ? 0.0f : this.element.getFontSize(), this.element == null ? 0.0f : this.element.getEm());
        }
        if (requestedHeight.isPercent()) {
            availMin = 1;
        }
        CssLength maxHeight = getMaxHeightLength();
        // max-height can only lower the value and min-height can only raise it: height 200 with
        // max 150 gives 150, and a min of 180 then gives 180.
        if (maxHeight.isSpecified() && !maxHeight.isAuto()) {
            availHeight = Math.min(availHeight, maxHeight.toPixels(adjustedHeight, this.element == null ? 0.0f : this.element.getFontSize(), this.element == null ? 0.0f : this.element.getEm()));
        }
        if (maxHeight.isPercent()) {
            availMin = 1;
        }
        CssLength minHeight = getMinHeightLength();
        if (minHeight.isSpecified() && !minHeight.isAuto()) {
            availHeight = Math.max(availHeight, minHeight.toPixels(adjustedHeight, this.element == null ? 0.0f : this.element.getFontSize(), this.element == null ? 0.0f : this.element.getEm()));
        }
        if (minHeight.isPercent()) {
            availMin = 1;
        }
        if (availMin != 0) {
            // percentage heights require the enclosing table cell to be laid out again
            for (BaseRenderer spacer = getPreviousSibling(); spacer != null && spacer.element != null; spacer = spacer.getPreviousSibling()) {
                if (spacer instanceof TableCellBox) {
                    ((TableCellBox) spacer).relayoutNeeded = true;
                    break;
                }
            }
        }
        // A zero or negative result leaves top as it was.
        if (availHeight > 0) {
            if (isBlockLevel()) {
                // Block-level boxes subtract outer space resolved against zero and twice the
                // vertical border spacing: 200 minus 20 minus 2 times 2 gives 176.
                this.top = availHeight - computeOuterSpace(0.0f) - 2 * getBorderSpacingVertical(adjustedHeight);
            } else if (availMin != 0 || isAutoHeight()) {
                // Percentage or auto heights treat the value as the outer bottom, so top gets the
                // outer space removed.
                setBottom(availHeight);
            } else {
                this.top = availHeight;
            }
        }
    }

    /**
     * Resolves width and height with their min and max limits and stores contentWidth, top and
     * outerWidth; on a non-splittable canvas it returns a RenderResult carrying the needed width
     * as soon as the box cannot fit.
     */
    protected RenderResult layoutBox(RenderCanvas canvas, float width, float h) {
        // mw holds the extras compared against the available width, mm and vmp the horizontal and
        // vertical margins plus paddings subtracted from declared sizes.
        int mw = computeTotalWidth((float) this.availableWidth);
        int mm = getHorizontalMarginsAndPadding((float) this.availableWidth);
        int vmp = getVerticalMarginsAndPadding((float) this.left);
        // Box-model boxes keep mm and vmp but compare only the width extras; other boxes compare
        // all extras and subtract nothing from declared sizes.
        if (usesBoxModel()) {
            mw = getWidthRange((float) this.availableWidth);
        } else {
            vmp = 0;
            mm = 0;
        }
        // Provisional content width, never negative, used only for the fit checks below.
        this.contentWidth = (float) Math.max(0, this.availableWidth - mw);
        float f = -1.0f;
        CssLength tWidth = getBoxWidthLength();
        if (!tWidth.isNone()) {
            float w = (float) tWidth.toPixels((float) this.availableWidth, this.element.getFontSize(), this.element.getEm());
            // Example without the box model: availableWidth 500 and extras 30 give 470; a declared
            // 300 fits, so width becomes 300, and later contentWidth becomes 300 minus the
            // collapsed space 30, i.e. 270, with outerWidth back at 300.
            if (w + ((float) mw) > this.contentWidth) {
                if (!canvas.isSplittable) {
                    return new RenderResult(w + ((float) mw));
                }
                // On a splittable canvas an oversized declared width is kept and widened by the
                // collapsed space.
                width = w + ((float) getCollapsedSpace(0.0f));
            } else if (w > 0.0f) {
                width = w - ((float) mm);
            }
            // Float keywords record the declared width in f, which a max-width below overwrites.
            CssKeyword c = getFloatKeyword();
            if (c == CssKeyword.LEFT || c == CssKeyword.RIGHT) {
                f = w - ((float) mm);
            }
        }
        CssLength maxWidthLength = getMaxLengthOfBox();
        // max-width caps the width only when its value minus mm is positive.
        if (!maxWidthLength.isNone()) {
            f = (float) maxWidthLength.toPixels((float) this.availableWidth, this.element.getFontSize(), this.element.getEm());
            if (f - ((float) mm) > 0.0f && width > f - ((float) mm)) {
                width = f - ((float) mm);
            }
        }
        CssLength minWidthLength = getMinLengthOfBox();
        // min-width first repeats the fit check, then raises the width to at least its value minus
        // mm.
        if (!minWidthLength.isNone()) {
            float w = (float) minWidthLength.toPixels((float) this.availableWidth, this.element.getFontSize(), this.element.getEm());
            if (w > 0.0f) {
                if (w > this.contentWidth) {
                    if (!canvas.isSplittable) {
                        return new RenderResult(w + ((float) mw));
                    }
                    width = w + ((float) getCollapsedSpace(0.0f));
                }
                if (width < w - ((float) mm)) {
                    width = w - ((float) mm);
                }
            }
        }
        CssLength height = getLengthHeight();
        // Heights resolve against availableWidth, and each limit applies only when the result
        // minus vmp is positive.
        if (!height.isNone()) {
            float hv = (float) height.toPixels((float) this.availableWidth, this.element.getFontSize(), this.element.getEm());
            if (hv > 0.0f) {
                h = hv - ((float) vmp);
            }
        }
        CssLength maxHeight = getMaxHeightOfBox();
        if (!maxHeight.isNone()) {
            float w = (float) maxHeight.toPixels((float) this.availableWidth, this.element.getFontSize(), this.element.getEm());
            if (w - ((float) vmp) > 0.0f && h > w - ((float) vmp)) {
                h = w - ((float) vmp);
            }
        }
        CssLength minHeight = getMinLengthHeight();
        if (!minHeight.isNone()) {
            float w = (float) minHeight.toPixels((float) this.availableWidth, this.element.getFontSize(), this.element.getEm());
            if (w - ((float) vmp) > 0.0f && w - ((float) vmp) > h) {
                h = w - ((float) vmp);
            }
        }
        // List renders keep the whole width as content; other boxes lose the collapsed space
        // resolved against zero width.
        this.contentWidth = width - ((float) (this instanceof ListRender ? 0 : getCollapsedSpace(0.0f)));
        this.top = Math.max(0, (int) h);
        this.outerWidth = ((int) this.contentWidth) + computeTotalWidth((float) this.availableWidth);
        // The final outer width is checked once more against the available width.
        if (this.outerWidth > this.availableWidth && !canvas.isSplittable) {
            return new RenderResult(this.outerWidth);
        }
        return RenderResult.NONE;
    }

    /**
     * Queues at most one break per call: a page-break-after value replaces a page-break-before one
     * because both assign the same variable; the result is always NONE.
     */
    protected RenderResult newBreakIfNeeded(RenderCanvas canvas) {
        if (this.element == null || isLayoutless()) {
            return RenderResult.NONE;
        }
        RenderCanvas.PageBreak lo = null;
        CssValue val = this.element.getStyle().getCssValue("page-break-before");
        // Left, right and always are handled alike, as a top break of this box.
        if (val == CssKeyword.ALWAYS) {
            lo = newBreak(true);
        } else if (val == CssKeyword.LEFT) {
            lo = newBreak(true);
        } else if (val == CssKeyword.RIGHT) {
            lo = newBreak(true);
        }
        // After values make a break at the bottom of this box.
        val = this.element.getStyle().getCssValue("page-break-after");
        if (val == CssKeyword.ALWAYS) {
            lo = newBreak(false);
        } else if (val == CssKeyword.LEFT) {
            lo = newBreak(false);
        } else if (val == CssKeyword.RIGHT) {
            lo = newBreak(false);
        }
        // Nothing is added when neither property holds one of the three keywords.
        if (lo != null) {
            canvas.addPageBreak(lo);
        }
        return RenderResult.NONE;
    }

    /**
     * Computes left and right offsets from the element's left and right border sides; minWidth
     * acts as the outer width and maxWidth as the content width in the free-space arithmetic.
     */
    protected Offsets computeHorizontalOffsets(ElementRender c, float minWidth, float maxWidth) {
        int mw = getCollapsedSpace(minWidth);
        CssStyle style = c == null ? null : c.element.getStyle();
        CssLength ml = ((BaseElement) this.element).getBorderSides().left;
        CssLength mr = ((BaseElement) this.element).getBorderSides().right;
        if (!isLayoutBox() && !isBlockBreak()) {
            // Free space is shared out only when maxWidth is positive and smaller than minWidth
            // and the box is neither a layout box nor a block break.
            if (maxWidth > 0.0f && maxWidth < minWidth) {
                // With both sides none and a real non-break child, the box is centered: minWidth
                // 500, maxWidth 300 and mw 20 give left 90 and right 90.
                if (style != null && c != null && !c.isBlockBreak() && ml.isNone() && mr.isNone()) {
                    float lbs = ml.toPixels(minWidth, this.element.getFontSize(), this.element.getEm());
                    float rbs = mr.toPixels(minWidth, this.element.getFontSize(), this.element.getEm());
                    int left = (int) (Math.max(0.0f, (minWidth - maxWidth - mw - lbs - rbs) / 2.0f) + lbs);
                    return new Offsets(left, (int) (minWidth - maxWidth - mw - left + rbs));
                }
                // Centering also follows a text previous sibling, a block previous sibling with
                // centered text, or this element's own center alignment.
                if (getPreviousSibling() != null && (getPreviousSibling().element.getTag() == ParserHandler.TEXT
                        || getPreviousSibling().isBlockLevel() && getPreviousSibling().element.getStyle().hasCenteredText())
                        || this.element.getStyle().getTextAlign() == CssKeyword.CENTER) {
                    float lbs = ml.toPixels(minWidth, this.element.getFontSize(), this.element.getEm());
                    float rbs = mr.toPixels(minWidth, this.element.getFontSize(), this.element.getEm());
                    int left = (int) (Math.max(0.0f, (minWidth - maxWidth - mw - lbs - rbs) / 2.0f) + lbs);
                    return new Offsets(left, (int) (minWidth - maxWidth - mw - left + rbs));
                }
                // Right alignment gives all free space to the left offset and keeps only the
                // resolved right side.
                if (getPreviousSibling() != null && getPreviousSibling().isBlockLevel() && getPreviousSibling().element.getStyle().isTextAlignRight()
                        || this.element.getStyle().getTextAlign() == CssKeyword.RIGHT) {
                    float lbs = ml.toPixels(minWidth, this.element.getFontSize(), this.element.getEm());
                    float rbs = mr.toPixels(minWidth, this.element.getFontSize(), this.element.getEm());
                    int left = (int) (Math.max(0.0f, minWidth - maxWidth - mw - lbs - rbs) + lbs);
                    return new Offsets(left, (int) rbs);
                }
                // With no right side, the left side is fixed and the right offset absorbs the
                // rest.
                if (mr.isNone()) {
                    int left = ml.toPixels(minWidth, this.element.getFontSize(), this.element.getEm());
                    return new Offsets(left, (int) (minWidth - maxWidth - mw - left));
                }
                // With no left side, or for right-to-left direction, the right side is fixed and
                // the left offset absorbs the rest.
                boolean atStart = isAtStart();
                if (ml.isNone() || atStart) {
                    int right = mr.toPixels(minWidth, this.element.getFontSize(), this.element.getEm());
                    return new Offsets((int) (minWidth - maxWidth - mw - right), right);
                }
            }
            // Otherwise both sides resolve as declared, also when there is no free space.
            return new Offsets(ml.toPixels(minWidth, this.element.getFontSize(), this.element.getEm()), mr.toPixels(minWidth, this.element.getFontSize(), this.element.getEm()));
        }
        return new Offsets(ml.toPixels(minWidth, this.element.getFontSize(), this.element.getEm()), mr.toPixels(minWidth, this.element.getFontSize(), this.element.getEm()));
    }

    /**
     * Paints the box's own decorations at the canvas cursor: background color, background image,
     * title text, link area, and for list markers a filled shape plus an optional form field.
     */
    protected void paint(RenderOutput canvas) {
        if (canvas.isHidden()) {
            return;
        }
        Cursor point = canvas.getCursor();
        // The painted box is the padding box: content width plus both paddings.
        int boxWidth = (int) (this.contentWidth + getPaddingLeft((float) this.availableWidth) + getPaddingRight((float) this.availableWidth));
        // Height is the padding-box height, cut to the canvas space left below the padding edge:
        // available 800, cursor y 790 and top padding 5 leave 15, so a 50 high box paints 15.
        int boxHeight = (int) Math.min(canvas.getAvailableHeight() - (point.getY() - getPaddingTop((float) this.left)), getTop() + getPaddingTop((float) this.left) + getPaddingBottom((float) this.left));
        // Placeholders ending above y 2 are skipped; visible ones grow one pixel in each painted
        // dimension.
        if (this instanceof Placeholder) {
            if (point.getY() + boxHeight < 2.0f) {
                return;
            }
            // An invisible placeholder is handled as a FlexItem: it moves by the difference
            // between the layout baseline and its own, plus any sub or super shift, and takes the
            // layout's soft height.
            if (!isVisible()) {
                FlexItem fi = (FlexItem) this;
                float offset = fi.getBaseline(canvas);
                float baseline = this.style.getBaselineLeft();
                offset = baseline - offset + getBaselineShift(canvas);
                if (parentIsReplaced()) {
                    offset = 0.0f;
                }
                boxHeight = this.style.getHeightSoft();
                point = new Cursor(point.getX(), point.getY() - offset);
            } else if (boxHeight > 0) {
                boxHeight++;
            }
            if (boxWidth > 0) {
                boxWidth++;
            }
        }
        int shiftFix = 0;
        // Span boxes paint narrower by their span offset minus one.
        if (this instanceof SpanBox) {
            boxWidth -= ((SpanBox) this).spanOffset - 1;
        }
        // Rows extend by the canvas descent; after a line their height comes from both descents
        // minus the chain values.
        if (this.element.getTag() == ParserHandler.ROW) {
            boxHeight = (int) (boxHeight + canvas.getDescent());
            if (canvas.isAfterLine()) {
                boxHeight = (int) (canvas.getDescentAlt() + canvas.getDescent() - computeMinWidthChain((float) this.left) - computeMaxWidthChain((float) this.left));
            }
        }
        boolean paintWrapped = isPaintWrapped(canvas);
        // Radii are computed for the box one pixel smaller; on PDF output the box itself also
        // shrinks by one.
        int[][] br = computeBorderRadii(boxWidth - 1, boxHeight - 1);
        if (br != null && (canvas instanceof PdfRenderer)) {
            boxWidth--;
            boxHeight--;
        }
        // When the height was cut at the canvas bottom, the bottom radii are zeroed so the cut
        // edge is square.
        if (!(br == null || boxHeight != canvas.getAvailableHeight() - (point.getY() - getPaddingTop((float) this.left)))) {
            br[0][2] = 0;
            br[0][3] = 0;
            if (br[1] != null) {
                br[1][2] = 0;
                br[1][3] = 0;
            }
        }
        // Title text is shown only when the option is enabled and the cursor lies below zero.
        if (this.element != null && this.element.getOptions().isTitleEnabled()) {
            String title = this.element.getStyle().getStringOr("title", null);
            if (title != null && point.getY() > 0.0f) {
                canvas.showText(new Bounds((int) point.getX(), (int) point.getY(), boxWidth, boxHeight), title);
            }
        }
        RgbColor canvasColor = this.element.getStyle().getRawColor("background-color", (RgbColor) null);
        // Fully transparent colors paint nothing; when the canvas wraps painting, drawText and
        // endPaintBox bracket the fill.
        if (canvasColor != null && canvasColor.alpha > 0) {
            if (paintWrapped) {
                canvas.drawText(getBackgroundImageName(canvas), this.contentWidth, boxHeight, getBorderLineWidth(), null);
            }
            RgbColor color = canvas.getColor();
            canvas.setColor(canvasColor);
            if (br != null) {
                canvas.setStroke(new BasicStroke(1.0f));
                // Rounded fills cover the margin box too, with radii grown by half of each margin;
                // square fills cover only the padding box.
                int[][] rr = scaleRadii(br, getMarginLeft((float) this.availableWidth) / 2.0f, getMarginTop((float) this.left) / 2.0f, getMarginRight((float) this.availableWidth) / 2.0f, getMarginBottom((float) this.left) / 2.0f);
                canvas.fillArc((int) (point.getX() - getPaddingLeft((float) this.availableWidth)) - getMarginLeft((float) this.availableWidth) + shiftFix, (int) (point.getY() - getPaddingTop((float) this.left)) - getMarginTop((float) this.left), boxWidth + getMarginLeft((float) this.availableWidth) + getMarginRight((float) this.availableWidth), boxHeight + getMarginTop((float) this.left) + getMarginBottom((float) this.left), rr[0], rr[1]);
            } else {
                canvas.fillRect((int) (point.getX() - getPaddingLeft((float) this.availableWidth)) + shiftFix, (int) (point.getY() - getPaddingTop((float) this.left)), boxWidth, boxHeight);
            }
            canvas.setColor(color);
            if (paintWrapped) {
                canvas.endPaintBox();
            }
        }
        // Any background-image value clips to the rounded path first when radii exist, inside
        // saveState and restoreState.
        if (this.element.getStyle().getCssValue("background-image") != null) {
            if (paintWrapped) {
                canvas.drawText(getBackgroundImageName(canvas), this.contentWidth, boxHeight, getBorderLineWidth(), null);
            }
            if (br != null) {
                canvas.saveState();
                canvas.setStroke(new BasicStroke(1.0f));
                int[][] rr = scaleRadii(br, getMarginLeft((float) this.availableWidth) / 2.0f, getMarginTop((float) this.left) / 2.0f, getMarginRight((float) this.availableWidth) / 2.0f, getMarginBottom((float) this.left) / 2.0f);
                canvas.drawPath((int) (point.getX() - getPaddingLeft((float) this.availableWidth)) - getMarginLeft((float) this.availableWidth) + shiftFix, (int) (point.getY() - getPaddingTop((float) this.left)) - getMarginTop((float) this.left), boxWidth + getMarginLeft((float) this.availableWidth) + getMarginRight((float) this.availableWidth), boxHeight + getMarginTop((float) this.left) + getMarginBottom((float) this.left), rr[0], rr[1]);
            }
            paintBackgroundImage(canvas, boxWidth, boxHeight);
            if (br != null) {
                canvas.restoreState();
            }
            if (paintWrapped) {
                canvas.endPaintBox();
            }
        }
        // Link areas cover the padding box, except on inputs and buttons, when links are disabled,
        // or when the width is zero.
        CssValue cl = this.element.getStyle().getCssValue("href");
        if (!(this.element == null || this.element.getOptions().isLinksDisabled() || cl == null || boxWidth <= 0 || this.element.getTag() == ParserHandler.INPUT || this.element.getTag() == ParserHandler.BUTTON)) {
            canvas.drawLink(new Bounds(point.getX() - getPaddingLeft((float) this.availableWidth), point.getY() - getPaddingTop((float) this.left), boxWidth, boxHeight), cl.toString(), canvas.getBaseUrl(), "label");
        }
        // List markers and list renders with an image use the background color, or a fixed color
        // when none is set.
        if (this.element.getTag() == ParserHandler.LIST_MARKER || ((this instanceof ListRender) && ((ListRender) this).getImageSource() != null)) {
            if (canvasColor == null) {
                canvasColor = new RgbColor(217, 217, 217);
            }
            if (canvasColor.alpha > 0) {
                if (paintWrapped) {
                    canvas.drawText(getBackgroundImageName(canvas), this.contentWidth, boxHeight, getBorderLineWidth(), null);
                }
                if (br != null) {
                    RgbColor color = canvas.getColor();
                    canvas.setColor(canvasColor);
                    canvas.setStroke(new BasicStroke(1.0f));
                    int[][] rr = scaleRadii(br, getMarginLeft((float) this.availableWidth) / 2.0f, getMarginTop((float) this.left) / 2.0f, getMarginRight((float) this.availableWidth) / 2.0f, getMarginBottom((float) this.left) / 2.0f);
                    canvas.fillArc((int) (point.getX() - getPaddingLeft((float) this.availableWidth)) - getMarginLeft((float) this.availableWidth) + shiftFix, (int) (point.getY() - getPaddingTop((float) this.left)) - getMarginTop((float) this.left), boxWidth + getMarginLeft((float) this.availableWidth) + getMarginRight((float) this.availableWidth), boxHeight + getMarginTop((float) this.left) + getMarginBottom((float) this.left), rr[0], rr[1]);
                    canvas.setColor(color);
                } else {
                    RgbColor gray = new RgbColor(canvasColor);
                    gray.brighten(32.0f);
                    // Square markers get a vertical gradient from a brightened copy of the color
                    // to the color itself.
                    canvas.drawGraphic(new GradientFill(new GradientPoint(point.getX() + this.contentWidth * 2.0f / 5.0f, point.getY() - 3 * getTop()), new GradientPoint(point.getX() + this.contentWidth * 2.0f / 5.0f, point.getY() + getTop()), gray, canvasColor), (int) (point.getX() - getPaddingLeft((float) this.availableWidth)), (int) (point.getY() - getPaddingTop((float) this.left)), boxWidth, boxHeight);
                }
                if (paintWrapped) {
                    canvas.endPaintBox();
                }
            }
            // Form fields are added only when the canvas supports them; the enclosing FORM
            // ancestor supplies action and method options.
            if (canvas.hasFormFields()) {
                List formParams = new ArrayList<>();
                Element n;
                // Walks up the parents until a FORM tag or the root; n is null when no form
                // encloses the element.
                for (n = this.element.getParent(); n != null && n.getTag() != ParserHandler.FORM; n = n.getParent()) {
                }
                if (n != null) {
                    CssValue action = n.getStyle().getCssValue("action");
                    CssKeyword method = n.getStyle().getKeyword("method");
                    // Defaults are undefined and post; style values replace them when present.
                    RenderOutput.FormOption lo1 = new RenderOutput.FormOption("undefined", null, false);
                    RenderOutput.FormOption lo2 = new RenderOutput.FormOption("post", null, false);
                    if (action != null) {
                        lo1 = new RenderOutput.FormOption(action.toString(), null, false);
                    }
                    if (method != null) {
                        lo2 = new RenderOutput.FormOption(method.toString(), null, false);
                    }
                    formParams.add(lo1);
                    formParams.add(lo2);
                }
                CssKeyword readOnly = this.element.getStyle().getKeyword("readonly");
                CssKeyword fieldName = this.element.getStyle().getKeyword("name");
                CssValue text = this.element.getStyle().getCssValue("value");
                CssValue type = this.element.getStyle().getCssValue("type");
                Bounds bounds = new Bounds(point.getX() - getPaddingLeft((float) this.availableWidth), point.getY() - getPaddingTop((float) this.left), boxWidth, boxHeight);
                // Button types use a different field type code; value, name and readonly come from
                // the element style.
                int formType = 1;
                if (type == CssKeyword.BUTTON) {
                    formType = 12;
                }
                canvas.addTextField(formType, bounds, text != null ? text.toString() : "", fieldName != null ? fieldName.toString() : null, false, formParams, false, readOnly != null, 0, 0, this.element.getOptions().getDefaultFontName(), this.element.getOptions().getDefaultFontEncoding(), getBackgroundImageName(canvas), getBorderLineWidth(), null);
            }
        }
    }

    /**
     * Resolves the four corner radii in order top-left, top-right, bottom-right, bottom-left,
     * horizontal in hr and vertical in vr, then shrinks pairs that do not fit; returns null when
     * no horizontal radius is positive.
     */
    protected int[][] computeBorderRadii(int width, int height) {
        boolean has = false;
        float fontSize = this.getFontSizeOf();
        float emPixels = this.element.getEm();
        int[] hr = new int[4];
        int[] vr = new int[4];

        hr[0] = this.element.getStyle().getLength("border-top-left-radius").toPixels(width, fontSize, emPixels);
        hr[1] = this.element.getStyle().getLength("border-top-right-radius").toPixels(width, fontSize, emPixels);
        hr[2] = this.element.getStyle().getLength("border-bottom-right-radius").toPixels(width, fontSize, emPixels);
        hr[3] = this.element.getStyle().getLength("border-bottom-left-radius").toPixels(width, fontSize, emPixels);
        // Vertical radii come from the matching -2 keys and default to the horizontal ones; like
        // them they resolve against width.
        if (hr[0] > 0 || hr[1] > 0 || hr[2] > 0 || hr[3] > 0) {
            has = true;
            vr[0] = this.element.getStyle().getLengthOr("border-top-left-radius-2", hr[0]).toPixels(width, fontSize, emPixels);
            vr[1] = this.element.getStyle().getLengthOr("border-top-right-radius-2", hr[1]).toPixels(width, fontSize, emPixels);
            vr[2] = this.element.getStyle().getLengthOr("border-bottom-right-radius-2", hr[2]).toPixels(width, fontSize, emPixels);
            vr[3] = this.element.getStyle().getLengthOr("border-bottom-left-radius-2", hr[3]).toPixels(width, fontSize, emPixels);
            // a corner is rounded only when both of its radii are set
            for (int i = 0; i < 4; i++) {
                if (hr[i] == 0 || vr[i] == 0) {
                    hr[i] = 0;
                    vr[i] = 0;
                }
            }
        }
        // A side whose radii sum exceeds its length is scaled proportionally: width 100 with 80
        // and 40 gives factor 100/120, so 66 and 33.
        if (hr[0] + hr[1] > width) {
            boolean resumptionAdjustment = false;
            // Corners that were circular before scaling stay circular, the other axis copying the
            // scaled values.
            if (hr[0] == vr[0] && hr[1] == vr[1]) {
                resumptionAdjustment = true;
            }
            float k = ((float) width) / ((float) Math.max(1, hr[0] + hr[1]));
            hr[0] = (int) (((float) hr[0]) * k);
            hr[1] = (int) (((float) hr[1]) * k);
            if (resumptionAdjustment) {
                vr[0] = hr[0];
                vr[1] = hr[1];
            }
        }
        if (hr[2] + hr[3] > width) {
            boolean resumptionAdjustment = false;
            if (hr[2] == vr[2] && hr[3] == vr[3]) {
                resumptionAdjustment = true;
            }
            float k = ((float) width) / ((float) Math.max(1, hr[2] + hr[3]));
            hr[2] = (int) (((float) hr[2]) * k);
            hr[3] = (int) (((float) hr[3]) * k);
            if (resumptionAdjustment) {
                vr[2] = hr[2];
                vr[3] = hr[3];
            }
        }
        // The left and right edges apply the same rule against the height using the vertical
        // radii.
        if (vr[0] + vr[3] > height) {
            boolean resumptionAdjustment = false;
            if (hr[0] == vr[0] && hr[3] == vr[3]) {
                resumptionAdjustment = true;
            }
            float k = ((float) height) / ((float) Math.max(1, vr[0] + vr[3]));
            vr[0] = (int) (((float) vr[0]) * k);
            vr[3] = (int) (((float) vr[3]) * k);
            if (resumptionAdjustment) {
                hr[0] = vr[0];
                hr[3] = vr[3];
            }
        }
        if (vr[1] + vr[2] > height) {
            boolean resumptionAdjustment = false;
            if (hr[1] == vr[1] && hr[2] == vr[2]) {
                resumptionAdjustment = true;
            }
            float k = ((float) height) / ((float) Math.max(1, vr[1] + vr[2]));
            vr[1] = (int) (((float) vr[1]) * k);
            vr[2] = (int) (((float) vr[2]) * k);
            if (resumptionAdjustment) {
                hr[1] = vr[1];
                hr[2] = vr[2];
            }
        }
        // The scaling still runs when no radius is set, but the result is discarded.
        if (has) {
            return new int[][]{hr, vr};
        }
        return null;
    }

    /**
     * Draws the element's background image scaled, positioned and tiled inside the padding box
     * whose size paint passes in.
     */
    private void paintBackgroundImage(RenderCanvas canvas, int boxWidth, int boxHeight) {
        CssValue val = this.element.getStyle().getCssValue("background-image");
        if (val != null && val != CssKeyword.NONE) {
            Cursor point = canvas.getCursor();
            boolean defaultRepeat = false;
            ImageSource imgs;
            try {
                imgs = this.element.getOptions().getImageCache().getImage(val.toString());
            } catch (ForcedTerminationException stoppedEx) {
                return;
            }
            // A stopped image load, a missing image or a zero-sized one draws nothing.
            if (imgs == null || imgs.getHeight() <= 0 || imgs.getWidth() <= 0) {
                return;
            }
            val = this.element.getStyle().getCssValue("background-repeat");
            int iw = imgs.getWidth();
            int ih = imgs.getHeight();
            // Aspect ratio used to derive a missing dimension: a 200 by 100 image gives 2.
            float prop = ((float) iw) / ih;
            boolean repeatX = false;
            boolean repeatY = false;
            boolean keepScaleX = false;
            boolean keepScaleY = false;
            // The scale-x and scale-y keywords and inherit stretch instead of tiling; no-repeat
            // does neither; any other value tiles both ways and skips positioning.
            if (val == CssKeyword.REPEAT_X) {
                repeatX = true;
            } else if (val == CssKeyword.REPEAT_Y) {
                repeatY = true;
            } else if (val == CssKeyword.SCALE_X) {
                keepScaleX = true;
            } else if (val == CssKeyword.SCALE_Y) {
                keepScaleY = true;
            } else if (val == CssKeyword.INHERIT) {
                keepScaleX = true;
                keepScaleY = true;
            } else if (val != CssKeyword.NO_REPEAT) {
                repeatX = true;
                repeatY = true;
                defaultRepeat = true;
            }
            Object backgroundOptionX = this.element.getStyle().getValue("background-size-x");
            Object backgroundOptionY = this.element.getStyle().getValue("background-size-y");
            // Explicit sizes apply only when neither axis is contain or cover; an auto partner
            // keeps the aspect ratio.
            if (backgroundOptionX != CssKeyword.CONTAIN && backgroundOptionY != CssKeyword.CONTAIN) {
                if (backgroundOptionX != CssKeyword.COVER && backgroundOptionY != CssKeyword.COVER) {
                    if (backgroundOptionX != null && backgroundOptionX != CssKeyword.AUTO) {
                        CssLength l3 = ElementLengths.toLength(backgroundOptionX);
                        if (l3 != null) {
                            // Horizontal sizes resolve against contentWidth, or availableWidth for
                            // layoutless boxes; vertical ones against top, or left.
                            iw = l3.toPixels(isLayoutless() ? this.availableWidth : this.contentWidth, this.element.getFontSize(), this.element.getEm());
                            if (backgroundOptionY == CssKeyword.AUTO) {
                                ih = (int) (iw / prop);
                            }
                        }
                    }
                    if (backgroundOptionY != null && backgroundOptionY != CssKeyword.AUTO) {
                        CssLength l3 = ElementLengths.toLength(backgroundOptionY);
                        if (l3 != null) {
                            ih = l3.toPixels(isLayoutless() ? (float) this.left : this.top, this.element.getFontSize(), this.element.getEm());
                            if (backgroundOptionX == CssKeyword.AUTO) {
                                iw = (int) (ih * prop);
                            }
                        }
                    }
                } else {
                    // Cover: ratio 2 in a 300 by 200 box gives a width of 400, wider than 300, so
                    // the image is 400 by 200 and overflows sideways.
                    float possibleWidth = boxHeight * prop;
                    float possibleHeight = boxWidth / prop;
                    if (possibleWidth > boxWidth) {
                        iw = (int) possibleWidth;
                        ih = boxHeight;
                    } else {
                        iw = boxWidth;
                        ih = (int) possibleHeight;
                    }
                }
            } else {
                // Contain: the same 400 is too wide, so the image becomes 300 by 150 and fits
                // inside.
                float possibleWidth = boxHeight * prop;
                float possibleHeight = boxWidth / prop;
                if (possibleWidth <= boxWidth) {
                    iw = (int) possibleWidth;
                    ih = boxHeight;
                } else {
                    iw = boxWidth;
                    ih = (int) possibleHeight;
                }
            }
            int cx = 0;
            int cy = 0;
            // Positions are read only without default tiling; Short.MIN_VALUE marks a non-numeric
            // value handled by keyword below.
            if (!defaultRepeat) {
                cx = this.element.getStyle().getIntOr("background-position-x", Short.MIN_VALUE);
                cy = this.element.getStyle().getIntOr("background-position-y", Short.MIN_VALUE);
                if (cx == Short.MIN_VALUE) {
                    Object position = this.element.getStyle().getValue("background-position-x");
                    if (position == null) {
                        cx = 0;
                    } else if (position == CssKeyword.LEFT) {
                        cx = 0;
                    } else if (position != CssKeyword.RIGHT && !getBorderOwner().isRightAligned()) {
                        if (position == CssKeyword.CENTER) {
                            cx = boxWidth / 2 - iw / 2;
                        } else {
                            CssLength l = ElementLengths.toLength(position);
                            if (l != null) {
                                cx = l.toPixels(boxWidth, this.element.getFontSize(), this.element.getEm());
                            }
                        }
                    } else {
                        cx = boxWidth - iw;
                    }
                }
                if (cy == Short.MIN_VALUE) {
                    Object position = this.element.getStyle().getValue("background-position-y");
                    if (position == null) {
                        cy = 0;
                    } else if (position == CssKeyword.TOP) {
                        cy = 0;
                    } else if (position != CssKeyword.CENTER && position != CssKeyword.MIDDLE) {
                        if (position == CssKeyword.BOTTOM) {
                            cy = boxHeight - ih;
                        } else {
                            CssLength l = ElementLengths.toLength(position);
                            if (l != null) {
                                // Vertical lengths resolve against boxWidth as well; bottom and
                                // center use boxHeight.
                                cy = l.toPixels(boxWidth, this.element.getFontSize(), this.element.getEm());
                            }
                        }
                    } else {
                        cy = boxHeight / 2 - ih / 2;
                    }
                }
            }
            // move the first tile back so that repeated tiles cover the box from its start
            if (repeatX) {
                while (cx > 0 && iw > 0) {
                    cx -= iw;
                }
            }
            if (repeatY) {
                while (cy > 0 && ih > 0) {
                    cy -= ih;
                }
            }
            // Values still at the sentinel after this point fall back to zero.
            if (cx == Short.MIN_VALUE) {
                cx = 0;
            }
            if (cy == Short.MIN_VALUE) {
                cy = 0;
            }
            // Tiling without stretching: PDF output draws once with the offsets and lets the
            // renderer tile; other outputs draw each tile inside a clip.
            if (!keepScaleX && !keepScaleY) {
                if ((canvas instanceof PdfRenderer) && (repeatX || repeatY)) {
                    PdfRenderer out2 = (PdfRenderer) canvas;
                    // On PDF an axis that does not repeat shrinks to the image size, so only one
                    // copy is drawn along it.
                    if (!repeatY) {
                        boxHeight = ih;
                    }
                    if (!repeatX) {
                        boxWidth = iw;
                    }
                    out2.drawImage(imgs, (int) point.getX() - getPaddingLeft((float) this.availableWidth), (int) point.getY() - getPaddingTop((float) this.left), boxWidth, boxHeight, cx, cy, -1);
                } else {
                    RenderOutput out1 = (RenderOutput) canvas;
                    out1.saveState();
                    out1.clipRect((int) (point.getX() - getPaddingLeft((float) this.availableWidth)), (int) (point.getY() - getPaddingTop((float) this.left)), boxWidth, boxHeight);
                    // Two extra tiles cover the shifted start and the partial end: a 300 wide box
                    // with 40 wide tiles needs 9 columns.
                    int xCount = repeatX && iw > 0 ? boxWidth / iw + 2 : 1;
                    int yCount = repeatY && ih > 0 ? boxHeight / ih + 2 : 1;
                    // too many tiles are not drawn at all
                    boolean tooMany = xCount * yCount > 10000;
                    for (int i = 0; i < xCount && !tooMany; i++) {
                        for (int i2 = 0; i2 < yCount; i2++) {
                            if (imgs != null) {
                                out1.drawLinkedImage(imgs, (int) point.getX() - getPaddingLeft((float) this.availableWidth) + iw * i + cx, (int) point.getY() - getPaddingTop((float) this.left) + ih * i2 + cy, iw, ih, -1, null, getBackgroundImageName(canvas), getBorderLineWidth(), null, isPaintWrapped(out1));
                            }
                        }
                    }
                    out1.restoreState();
                }
            } else {
                // Stretching fills the box, or one axis with the other derived from the ratio,
                // drawn at the cursor plus offset inside a clip one pixel larger.
                int w2 = boxWidth;
                int h2 = boxHeight;
                if (keepScaleX && keepScaleY) {
                    w2 = boxWidth;
                    h2 = boxHeight;
                } else if (keepScaleX) {
                    w2 = boxWidth;
                    h2 = (int) (boxWidth / prop);
                } else if (keepScaleY) {
                    h2 = boxHeight;
                    w2 = (int) (boxHeight * prop);
                }
                RenderOutput out1 = (RenderOutput) canvas;
                out1.saveState();
                out1.clipRect((int) (point.getX() - getPaddingLeft((float) this.availableWidth)), (int) (point.getY() - getPaddingTop((float) this.left)), boxWidth + 1, boxHeight + 1);
                if (imgs != null) {
                    out1.drawLinkedImage(imgs, (int) point.getX() + cx, (int) point.getY() + cy, w2, h2, -1, null, getBackgroundImageName(canvas), getBorderLineWidth(), null, isPaintWrapped(canvas));
                }
                out1.restoreState();
            }
        }
    }

    /**
     * Draws the four border sides around the padding box, as one rectangle when all sides match,
     * otherwise side by side, and restores stroke, style, antialiasing and color afterwards.
     */
    protected void paintBorders(RenderOutput canvas) {
        String leftBottomStyle = null;
        String rightBottomStyle = null;
        String topBottomStyle = null;
        String bottomBottomStyle = null;
        // A block-level box is cast to TableCellBox here; with collapsed borders its table's
        // border styles act as fallbacks for the side tests.
        if (isBlockLevel()) {
            TableCellBox cell = (TableCellBox) this;
            if (cell.isCollapsedBorder()) {
                CssStyle tableElementStyle = cell.getTableLayout().getBorderOwner().getStyle();
                leftBottomStyle = tableElementStyle.getStringOr("border-left-style", "none");
                rightBottomStyle = tableElementStyle.getStringOr("border-right-style", "none");
                topBottomStyle = tableElementStyle.getStringOr("border-top-style", "none");
                bottomBottomStyle = tableElementStyle.getStringOr("border-bottom-style", "none");
            }
        }
        // Invisible, hidden or contentless boxes draw nothing unless they are block level;
        // continued rows draw nothing.
        if (isVisible() && !canvas.isHidden() && !(this instanceof ContentlessBox) || isBlockLevel()) {
            if (this.element.getTag() == ParserHandler.ROW && canvas.continued) {
                return;
            }
            float containingWidth = this.availableWidth;
            float containingHeight = this.left;
            // Side widths pl, rPl, pr and prr come from the margin lengths; left and top resolve
            // against left, right and bottom against availableWidth.
            float pl = (float) getMarginLeft(containingHeight);
            float rPl = (float) getMarginTop(containingHeight);
            float pr = (float) getMarginRight(containingWidth);
            float prr = (float) getMarginBottom(containingWidth);
            String lbs = this.element.getStyle().getStringOr("border-left-style", "none");
            String rbs = this.element.getStyle().getStringOr("border-right-style", "none");
            String tbs = this.element.getStyle().getStringOr("border-top-style", "none");
            String bbs = this.element.getStyle().getStringOr("border-bottom-style", "none");
            // A side with no length but a border-style keyword gets width 1; a side whose style is
            // none, in the element and in any table fallback, gets 0.
            if (this.element.getMarginSides().left.isNone() && this.element.getStyle().getKeyword("border-left-style") != null) {
                pl = 1.0f;
            }
            if (this.element.getMarginSides().top.isNone() && this.element.getStyle().getKeyword("border-top-style") != null) {
                rPl = 1.0f;
            }
            if (this.element.getMarginSides().right.isNone() && this.element.getStyle().getKeyword("border-right-style") != null) {
                pr = 1.0f;
            }
            if (this.element.getMarginSides().bottom.isNone() && this.element.getStyle().getKeyword("border-bottom-style") != null) {
                prr = 1.0f;
            }
            if ("none".equals(lbs) && (leftBottomStyle == null || "none".equals(leftBottomStyle))) {
                pl = 0.0f;
            }
            if ("none".equals(tbs) && (topBottomStyle == null || "none".equals(topBottomStyle))) {
                rPl = 0.0f;
            }
            if ("none".equals(rbs) && (rightBottomStyle == null || "none".equals(rightBottomStyle))) {
                pr = 0.0f;
            }
            if ("none".equals(bbs) && (bottomBottomStyle == null || "none".equals(bottomBottomStyle))) {
                prr = 0.0f;
            }
            boolean onlyLeft = false;
            boolean onlyRight = false;
            boolean onlyTop = false;
            boolean onlyBottom = false;
            // a zero line width collects the widths in use; otherwise only the matching sides are drawn
            if (canvas.lineWidth == 0.0f) {
                if (canvas.borderWidthSet == null) {
                    canvas.borderWidthSet = new HashSet<>();
                }
                canvas.borderWidthSet.add(new Float(rPl));
                canvas.borderWidthSet.add(new Float(prr));
                canvas.borderWidthSet.add(new Float(pl));
                canvas.borderWidthSet.add(new Float(pr));
                onlyLeft = pl == 1.0f;
                onlyTop = rPl == 1.0f;
                onlyRight = pr == 1.0f;
                onlyBottom = prr == 1.0f;
            } else if (canvas.lineWidth == -1.0f) {
                onlyLeft = pl > 0.0f;
                onlyTop = rPl > 0.0f;
                onlyRight = pr > 0.0f;
                onlyBottom = prr > 0.0f;
            }
            // Beyond the two special modes, a side is drawn in the pass whose lineWidth equals its
            // width, so sides of different widths can be drawn in separate passes.
            if (canvas.lineWidth == pl && pl > 0.0f) {
                onlyLeft = true;
            }
            if (canvas.lineWidth == pr && pr > 0.0f) {
                onlyRight = true;
            }
            if (canvas.lineWidth == rPl && rPl > 0.0f) {
                onlyTop = true;
            }
            if (canvas.lineWidth == prr && prr > 0.0f) {
                onlyBottom = true;
            }
            // Returns without drawing when no side belongs to this pass.
            if (!onlyLeft && !onlyRight && !onlyTop && !onlyBottom) {
                return;
            }
            int[] bs = new int[4];
            int[] rs = new int[4];
            Cursor pen = canvas.getCursor();
            int x = (int) pen.getX();
            int y = (int) pen.getY();
            // light and shade are the fallback colors for table border colors and for inset and
            // outset shading; currentColor starts as shade.
            RgbColor light = new RgbColor(15526360);
            RgbColor shade = new RgbColor(11315353);
            RgbColor currentColor = shade;
            int contentWidth = (int) this.contentWidth;
            int contentHeight = getTop();
            // Table cells average the four table border colors channel by channel.
            if (isBlockLevel()) {
                CssStyle tableStyle = ((TableCellBox) this).getTableLayout().element.getStyle();
                RgbColor leftColor = tableStyle.getColorOr("border-left-color", shade);
                RgbColor rightColor = tableStyle.getColorOr("border-right-color", light);
                RgbColor upperColor = tableStyle.getColorOr("border-top-color", shade);
                RgbColor lowerColor = tableStyle.getColorOr("border-bottom-color", light);
                int red = (leftColor.red + rightColor.red + upperColor.red + lowerColor.red) / 4;
                int green = (leftColor.green + rightColor.green + upperColor.green + lowerColor.green) / 4;
                int blue = (leftColor.blue + rightColor.blue + upperColor.blue + lowerColor.blue) / 4;
                currentColor = new RgbColor(red, green, blue);
                // All sides take the average when collapsed, or unless every table color is the
                // very fallback object passed in.
                if (isCollapsedBorder() || leftColor != shade || upperColor != shade || rightColor != light || lowerColor != light) {
                    light = currentColor;
                    shade = currentColor;
                }
                // A collapsed top border that would start above the canvas top is skipped.
                if (y < rPl && isCollapsedBorder()) {
                    onlyTop = false;
                }
            }
            RgbColor savedColor = canvas.getColor();
            if (this.element.getTag() == ParserHandler.ROW) {
                contentHeight = (int) (contentHeight + canvas.getDescent());
                if (canvas.isAfterLine()) {
                    contentHeight = (int) (canvas.getDescentAlt() + canvas.getDescent() - computeOuterSpace((float) this.left));
                }
            }
            // Collapsed rows move and grow by half their span deltas; other rows move inside their
            // border widths and shrink by the span twice.
            if (this instanceof RowBox) {
                if (isCollapsedBorder()) {
                    int topDelta = ((RowBox) this).getSpanTop();
                    int bottomDelta = ((RowBox) this).getSpanBottom();
                    contentHeight -= topDelta / 2 + bottomDelta / 2;
                    contentWidth = (int) (contentWidth + ((pl + 1.0f) / 2.0f + (pr + 1.0f) / 2.0f));
                    y += topDelta / 2;
                    x = (int) (x + pl / 2.0f);
                } else {
                    int span = ((RowBox) this).getStyleSpan().getSpan();
                    contentHeight = (int) (contentHeight - (rPl + prr));
                    contentWidth -= span * 2;
                    y = (int) (y + rPl);
                    x = (int) (x + pl);
                }
            }
            // bs holds x edges outer left, inner left, inner right, outer right; rs holds y edges
            // outer top, inner top, inner bottom, outer bottom.
            bs[0] = (int) (x - getPaddingLeft(containingWidth) - pl);
            bs[1] = x - getPaddingLeft(containingWidth);
            bs[2] = x + contentWidth + getPaddingRight(containingWidth);
            bs[3] = (int) (x + contentWidth + getPaddingRight(containingWidth) + pr);
            // pull back borders that overrun the right edge by a few points
            float overflow = bs[3] - canvas.getRightLimit();
            // Outer right 605 against a limit of 600 pulls both right edges back by 5; an overrun
            // of 6 or more is left alone.
            float msb = overflow > 0.0f && overflow < 6.0f ? overflow : 0.0f;
            bs[2] = (int) (bs[2] - msb);
            bs[3] = (int) (bs[3] - msb);
            rs[0] = (int) (y - getPaddingTop(containingHeight) - rPl);
            rs[1] = y - getPaddingTop(containingHeight);
            rs[2] = y + contentHeight + getPaddingBottom(containingHeight);
            rs[3] = (int) (y + contentHeight + getPaddingBottom(containingHeight) + prr);
            // A negative top edge moves both top edges down one pixel.
            if (rs[0] < 0) {
                rs[0]++;
                rs[1]++;
            }
            // Without pagination, borders starting at the canvas bottom or ending above the canvas
            // top are not drawn.
            if (!canvas.isPaginated() && rs[0] >= canvas.getAvailableHeight() - 1.0f) {
                return;
            }
            if (!canvas.isPaginated() && rs[2] < 0) {
                return;
            }
            // Radii are computed for the padding box size, independent of the paint call's radii.
            int[][] br = computeBorderRadii(contentWidth + getPaddingLeft(containingWidth) + getPaddingRight(containingWidth), contentHeight + getPaddingTop(containingHeight) + getPaddingBottom(containingHeight));
            if (!canvas.isPaginated() && this.element.getTag() != ParserHandler.ROW) {
                // Without pagination a box running past the canvas bottom is cut there: its bottom
                // side is dropped when the inner edge overruns, otherwise it is squeezed into the
                // remaining space, and bottom radii are zeroed either way.
                if (canvas.getAvailableHeight() > 0.0f && rs[2] > canvas.getAvailableHeight()) {
                    rs[3] = (int) canvas.getAvailableHeight();
                    rs[2] = rs[3];
                    onlyBottom = false;
                    if (br != null) {
                        br[0][2] = 0;
                        br[0][3] = 0;
                        if (br[1] != null) {
                            br[1][2] = 0;
                            br[1][3] = 0;
                        }
                    }
                } else if (canvas.getAvailableHeight() > 0.0f && rs[3] > canvas.getAvailableHeight()) {
                    rs[3] = (int) canvas.getAvailableHeight();
                    rs[2] = rs[3] - (int) prr;
                    if (br != null) {
                        br[0][2] = 0;
                        br[0][3] = 0;
                        if (br[1] != null) {
                            br[1][2] = 0;
                            br[1][3] = 0;
                        }
                    }
                }
            }
            // Each side's shading color is chosen starting from the previous side's result, left
            // then right then top then bottom, and an explicit side color overrides it.
            RgbColor leftStyleColor = chooseBorderColor(shade, light, currentColor, "border-left-style", lbs);
            RgbColor borderLeftColor = getBorderLeftColor(leftStyleColor);
            RgbColor rightStyleColor = chooseBorderColor(shade, light, leftStyleColor, "border-right-style", rbs);
            RgbColor borderRightColor = getBorderRightColor(rightStyleColor);
            RgbColor topStyleColor = chooseBorderColor(shade, light, rightStyleColor, "border-top-style", tbs);
            RgbColor topColor = getBorderTopColor(topStyleColor);
            RgbColor bottomColor = getBorderBottomColor(chooseBorderColor(shade, light, topStyleColor, "border-bottom-style", bbs));
            // Antialiasing hint and stroke width are saved here and restored after drawing.
            Object aaSettings = canvas.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            float textWidth = canvas.getStrokeWidth();
            boolean fixed = isPaintWrapped(canvas);
            // When painting is wrapped, drawText and endPaintBox bracket all border drawing.
            if (fixed) {
                canvas.drawText(getBackgroundImageName(canvas), this.contentWidth, contentHeight, getBorderLineWidth(), null);
            }
            // The single-shape path needs all four sides in this pass, equal colors, identical
            // style strings by reference and equal widths, and is not taken for gradient or table
            // boxes.
            if (!(this instanceof GradientBox) && !(this instanceof TableBox) && onlyLeft && onlyTop && onlyRight && onlyBottom
                    && borderLeftColor.equals(borderRightColor) && borderLeftColor.equals(topColor) && borderLeftColor.equals(bottomColor)
                    && lbs == rbs && lbs == tbs && lbs == bbs && pl == pr && pl == rPl && pl == prr) {
                // all four sides look alike: draw them as one rectangle
                if ("dotted".equals(lbs)) {
                    canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                }
                if (borderLeftColor != null) {
                    canvas.setColor(borderLeftColor);
                }
                canvas.setStroke(new BasicStroke(pl));
                canvas.setStrokeStyle("dotted".equals(lbs), "dashed".equals(lbs));
                int x0 = bs[0];
                int y0 = rs[0];
                // Rounded double borders draw two one-pixel outlines, inner radii shrunk by half
                // the widths and outer radii grown by half the widths plus one.
                if (br != null) {
                    if (!"double".equals(lbs)) {
                        canvas.drawRoundRect(x0, y0, bs[2] - x0, rs[2] - y0, br[0], br[1], false);
                    } else {
                        canvas.setStroke(new BasicStroke(1.0f));
                        int[][] inner = scaleRadii(br, -pl / 2.0f, -rPl / 2.0f, -pr / 2.0f, -prr / 2.0f);
                        canvas.drawRoundRect(bs[1], rs[1], bs[2] - bs[1], rs[2] - rs[1], inner[0], inner[1], true);
                        int[][] outer = scaleRadii(br, (pl + 1.0f) / 2.0f, (rPl + 1.0f) / 2.0f, (pr + 1.0f) / 2.0f, (prr + 1.0f) / 2.0f);
                        canvas.drawRoundRect(bs[0], rs[0], bs[3] - bs[0], rs[3] - rs[0], outer[0], outer[1], true);
                    }
                } else {
                    canvas.drawRect(x0, y0, bs[2] - x0, rs[2] - y0);
                }
            } else {
                // Square sides go to the per-side helpers; rounded sides become pie slices with
                // radii and a corner code passed to the canvas.
                if (onlyLeft) {
                    if (br == null) {
                        canvas.setStroke(new BasicStroke(1.0f));
                        paintLeftBorder(bs, rs, canvas, borderLeftColor, containingWidth);
                    } else {
                        if (borderLeftColor != null) {
                            canvas.setColor(borderLeftColor);
                        }
                        // The corner code changes when the top or bottom width is zero, and the
                        // start y moves down one pixel only for some codes.
                        int corners = 4;
                        if (rPl == 0.0f || prr == 0.0f) {
                            corners = 411 - (rPl == 0.0f ? 1 : 0) - (prr == 0.0f ? 10 : 0);
                        }
                        if (!"double".equals(lbs)) {
                            if ("dotted".equals(lbs)) {
                                canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            }
                            canvas.setStroke(new BasicStroke(pl));
                            canvas.setStrokeStyle("dotted".equals(lbs), "dashed".equals(lbs));
                            // Width and height are measured between the middles of the borders:
                            // outer extent minus half of each border's thickness.
                            canvas.drawPieSlice(bs[0], rs[0] + (corners != 4 && corners != 401 ? 0 : 1),
                                    bs[3] - bs[0] - (bs[1] - bs[0]) / 2 - (bs[3] - bs[2]) / 2,
                                    rs[3] - rs[0] - (rs[1] - rs[0]) / 2 - (rs[3] - rs[2]) / 2, corners,
                                    (bs[1] - bs[0]) / 2, (rs[1] - rs[0]) / 2, br[0], br[1], (int) rPl, (int) prr,
                                    "double".equals(lbs));
                        } else {
                            canvas.setStroke(new BasicStroke(1.0f));
                            int[][] inner = scaleRadii(br, -pl / 2.0f, -rPl / 2.0f, -pr / 2.0f, -prr / 2.0f);
                            canvas.drawPieSlice(bs[1], rs[1], bs[2] - bs[1], rs[2] - rs[1], corners, 0, 0, inner[0], inner[1], (int) rPl, (int) prr, true);
                            int[][] outer = scaleRadii(br, (pl + 1.0f) / 2.0f, (rPl + 1.0f) / 2.0f, (pr + 1.0f) / 2.0f, (prr + 1.0f) / 2.0f);
                            canvas.drawPieSlice(bs[0], rs[0], bs[3] - bs[0], rs[3] - rs[0], corners, 0, 0, outer[0], outer[1], (int) rPl, (int) prr, true);
                        }
                    }
                }
                // The right side uses the same scheme with its own corner codes and width pr.
                if (onlyRight) {
                    if (br == null) {
                        canvas.setStroke(new BasicStroke(1.0f));
                        paintRightBorder(bs, rs, canvas, borderRightColor, containingWidth);
                    } else {
                        if (borderRightColor != null) {
                            canvas.setColor(borderRightColor);
                        }
                        int corners = 2;
                        if (rPl == 0.0f || prr == 0.0f) {
                            corners = 211 - (prr == 0.0f ? 1 : 0) - (rPl == 0.0f ? 10 : 0);
                        }
                        if (!"double".equals(rbs)) {
                            if ("dotted".equals(rbs)) {
                                canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            }
                            canvas.setStroke(new BasicStroke(pr));
                            canvas.setStrokeStyle("dotted".equals(rbs), "dashed".equals(rbs));
                            canvas.drawPieSlice(bs[0], rs[0], bs[3] - bs[0] - (bs[1] - bs[0]) / 2 - (bs[3] - bs[2]) / 2,
                                    rs[3] - rs[0] - (rs[1] - rs[0]) / 2 - (rs[3] - rs[2]) / 2, corners,
                                    (bs[1] - bs[0]) / 2, (rs[1] - rs[0]) / 2, br[0], br[1], (int) rPl, (int) prr,
                                    "double".equals(rbs));
                        } else {
                            canvas.setStroke(new BasicStroke(1.0f));
                            int[][] inner = scaleRadii(br, -pl / 2.0f, -rPl / 2.0f, -pr / 2.0f, -prr / 2.0f);
                            canvas.drawPieSlice(bs[1], rs[1], bs[2] - bs[1], rs[2] - rs[1], corners, 0, 0, inner[0], inner[1], (int) rPl, (int) prr, true);
                            int[][] outer = scaleRadii(br, (pl + 1.0f) / 2.0f, (rPl + 1.0f) / 2.0f, (pr + 1.0f) / 2.0f, (prr + 1.0f) / 2.0f);
                            canvas.drawPieSlice(bs[0], rs[0], bs[3] - bs[0], rs[3] - rs[0], corners, 0, 0, outer[0], outer[1], (int) rPl, (int) prr, true);
                        }
                    }
                }
                // The top side uses a fixed corner code and width rPl, without the zero-width
                // variants.
                if (onlyTop) {
                    if (br == null) {
                        canvas.setStroke(new BasicStroke(1.0f));
                        paintTopBorder(bs, rs, canvas, topColor, containingHeight);
                    } else {
                        if (topColor != null) {
                            canvas.setColor(topColor);
                        }
                        if (!"double".equals(tbs)) {
                            if ("dotted".equals(tbs)) {
                                canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            }
                            canvas.setStroke(new BasicStroke(rPl));
                            canvas.setStrokeStyle("dotted".equals(tbs), "dashed".equals(tbs));
                            canvas.drawPieSlice(bs[0], rs[0], bs[3] - bs[0] - (bs[1] - bs[0]) / 2 - (bs[3] - bs[2]) / 2,
                                    rs[3] - rs[0] - (rs[1] - rs[0]) / 2 - (rs[3] - rs[2]) / 2, 1,
                                    (bs[1] - bs[0]) / 2, (rs[1] - rs[0]) / 2, br[0], br[1], (int) rPl, (int) prr,
                                    "double".equals(tbs));
                        } else {
                            canvas.setStroke(new BasicStroke(1.0f));
                            int[][] inner = scaleRadii(br, -pl / 2.0f, -rPl / 2.0f, -pr / 2.0f, -prr / 2.0f);
                            canvas.drawPieSlice(bs[1], rs[1], bs[2] - bs[1], rs[2] - rs[1], 1, 0, 0, inner[0], inner[1], (int) rPl, (int) prr, true);
                            int[][] outer = scaleRadii(br, (pl + 1.0f) / 2.0f, (rPl + 1.0f) / 2.0f, (pr + 1.0f) / 2.0f, (prr + 1.0f) / 2.0f);
                            canvas.drawPieSlice(bs[0], rs[0], bs[3] - bs[0], rs[3] - rs[0], 1, 0, 0, outer[0], outer[1], (int) rPl, (int) prr, true);
                        }
                    }
                }
                // The bottom side mirrors the top with its own fixed code and width prr.
                if (onlyBottom) {
                    if (br == null) {
                        canvas.setStroke(new BasicStroke(1.0f));
                        paintBottomBorder(bs, rs, canvas, bottomColor, containingHeight);
                    } else {
                        if (bottomColor != null) {
                            canvas.setColor(bottomColor);
                        }
                        if (!"double".equals(bbs)) {
                            if ("dotted".equals(bbs)) {
                                canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            }
                            canvas.setStroke(new BasicStroke(prr));
                            canvas.setStrokeStyle("dotted".equals(bbs), "dashed".equals(bbs));
                            canvas.drawPieSlice(bs[0], rs[0], bs[3] - bs[0] - (bs[1] - bs[0]) / 2 - (bs[3] - bs[2]) / 2,
                                    rs[3] - rs[0] - (rs[1] - rs[0]) / 2 - (rs[3] - rs[2]) / 2, 3,
                                    (bs[1] - bs[0]) / 2, (rs[1] - rs[0]) / 2, br[0], br[1], (int) rPl, (int) prr,
                                    "double".equals(bbs));
                        } else {
                            canvas.setStroke(new BasicStroke(1.0f));
                            int[][] inner = scaleRadii(br, -pl / 2.0f, -rPl / 2.0f, -pr / 2.0f, -prr / 2.0f);
                            canvas.drawPieSlice(bs[1], rs[1], bs[2] - bs[1], rs[2] - rs[1], 3, 0, 0, inner[0], inner[1], (int) rPl, (int) prr, true);
                            int[][] outer = scaleRadii(br, (pl + 1.0f) / 2.0f, (rPl + 1.0f) / 2.0f, (pr + 1.0f) / 2.0f, (prr + 1.0f) / 2.0f);
                            canvas.drawPieSlice(bs[0], rs[0], bs[3] - bs[0], rs[3] - rs[0], 3, 0, 0, outer[0], outer[1], (int) rPl, (int) prr, true);
                        }
                    }
                }
            }
            // Restores the state the drawing changed, dash style included.
            canvas.setStroke(new BasicStroke(textWidth));
            canvas.setStrokeStyle(false, false);
            canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aaSettings);
            canvas.setColor(savedColor);
            if (fixed) {
                canvas.endPaintBox();
            }
            return;
        }
    }

    /**
     * Each side color comes from its border color property, with the computed shading color as
     * fallback.
     */
    protected RgbColor getBorderBottomColor(RgbColor light) {
        return this.element.getStyle().getColorOr("border-bottom-color", light);
    }

    protected RgbColor getBorderTopColor(RgbColor light) {
        return this.element.getStyle().getColorOr("border-top-color", light);
    }

    protected RgbColor getBorderRightColor(RgbColor light) {
        return this.element.getStyle().getColorOr("border-right-color", light);
    }

    protected RgbColor getBorderLeftColor(RgbColor light) {
        return this.element.getStyle().getColorOr("border-left-color", light);
    }

    /**
     * ban holds horizontal radii in row 0 and vertical in row 1; each corner adds one of its two
     * adjacent deltas, and zero radii stay zero.
     */
    protected int[][] scaleRadii(int[][] ban, float sidedeltaminus, float Updeltaminus, float sidedeltaplus, float Downdeltaplus) {

        int[][] horizontal_vertical = new int[2][4];

        // negative deltas shrink the radii by the larger side, positive ones grow them by the smaller side
        if (sidedeltaminus < 0) {
            // Radius 10 with deltas -2 and -3 uses -2 and gives 8; the positive branch below with
            // 2 and 3 uses 2 and gives 12. Only the first delta's sign picks the branch.
            horizontal_vertical[0][0] = ban[0][0] > 0 ? ban[0][0] + (int) Math.max(sidedeltaminus, Updeltaminus) : 0;
            horizontal_vertical[0][1] = ban[0][1] > 0 ? ban[0][1] + (int) Math.max(Updeltaminus, sidedeltaplus) : 0;
            horizontal_vertical[0][2] = ban[0][2] > 0 ? ban[0][2] + (int) Math.max(sidedeltaplus, Downdeltaplus) : 0;
            horizontal_vertical[0][3] = ban[0][3] > 0 ? ban[0][3] + (int) Math.max(Downdeltaplus, sidedeltaminus) : 0;

            horizontal_vertical[1][0] = ban[1][0] > 0 ? ban[1][0] + (int) Math.max(sidedeltaminus, Updeltaminus) : 0;
            horizontal_vertical[1][1] = ban[1][1] > 0 ? ban[1][1] + (int) Math.max(Updeltaminus, sidedeltaplus) : 0;
            horizontal_vertical[1][2] = ban[1][2] > 0 ? ban[1][2] + (int) Math.max(sidedeltaplus, Downdeltaplus) : 0;
            horizontal_vertical[1][3] = ban[1][3] > 0 ? ban[1][3] + (int) Math.max(Downdeltaplus, sidedeltaminus) : 0;
        } else {
            horizontal_vertical[0][0] = ban[0][0] > 0 ? ban[0][0] + (int) Math.min(sidedeltaminus, Updeltaminus) : 0;
            horizontal_vertical[0][1] = ban[0][1] > 0 ? ban[0][1] + (int) Math.min(Updeltaminus, sidedeltaplus) : 0;
            horizontal_vertical[0][2] = ban[0][2] > 0 ? ban[0][2] + (int) Math.min(sidedeltaplus, Downdeltaplus) : 0;
            horizontal_vertical[0][3] = ban[0][3] > 0 ? ban[0][3] + (int) Math.min(Downdeltaplus, sidedeltaminus) : 0;

            horizontal_vertical[1][0] = ban[1][0] > 0 ? ban[1][0] + (int) Math.min(sidedeltaminus, Updeltaminus) : 0;
            horizontal_vertical[1][1] = ban[1][1] > 0 ? ban[1][1] + (int) Math.min(Updeltaminus, sidedeltaplus) : 0;
            horizontal_vertical[1][2] = ban[1][2] > 0 ? ban[1][2] + (int) Math.min(sidedeltaplus, Downdeltaplus) : 0;
            horizontal_vertical[1][3] = ban[1][3] > 0 ? ban[1][3] + (int) Math.min(Downdeltaplus, sidedeltaminus) : 0;

        }

        return horizontal_vertical;
    }

    /**
     * Collapsed borders keep the given color; otherwise inset shades the left and top sides and
     * lightens the right and bottom, outset the reverse, and other styles keep currentColor.
     */
    protected RgbColor chooseBorderColor(RgbColor shade, RgbColor light, RgbColor currentColor, String ss, String bottomBottomStyle2) {
        if (isCollapsedBorder()) {
            return currentColor;
        }
        // ss is compared by reference, which matches the literal property names passed from
        // paintBorders because Java interns string literals.
        if (ss != "border-left-style" && ss != "border-top-style") {
            if ("inset".equalsIgnoreCase(bottomBottomStyle2)) {
                currentColor = light;
            } else if ("outset".equalsIgnoreCase(bottomBottomStyle2)) {
                currentColor = shade;
            }
        } else if ("inset".equalsIgnoreCase(bottomBottomStyle2)) {
            currentColor = shade;
        } else if ("outset".equalsIgnoreCase(bottomBottomStyle2)) {
            currentColor = light;
        }
        return currentColor;
    }

    /**
     * Draws a square-cornered left border between the outer and inner left edges: dots or dashes
     * along its outer height, otherwise a filled outline or two lines for double.
     */
    protected void paintLeftBorder(int[] bs, int[] rs, RenderOutput canvas, RgbColor color, float pl) {
        int type = getBorderStyleCode(this.element.getStyle().getStringOr("border-left-style", null));
        if (color != null) {
            canvas.setColor(color);
        }
        if (type > 0) {
            int width = bs[1] - bs[0];
            int len = rs[3] - rs[0];
            // Dash starts are offsets along the side, with the border thickness as mark size.
            int[] cs = computeDashes(type, width, len);
            float sw = canvas.getStrokeWidth();
            canvas.setStroke(new BasicStroke(0.1f));
            // Two dashed positions mean a short side: two dashes, each two fifths of the length.
            if (cs.length == 2 && type == 2) {
                int d = 2 * len / 5;
                for (int m = 0; m < cs.length; m++) {
                    canvas.fillRect(bs[0], cs[m] + rs[0], width, d);
                }
                canvas.setStroke(new BasicStroke(sw));
                return;
            }
            // Dots are squares of the thickness, antialiased unless two pixels wide; each dash
            // runs to the next start minus one thickness, and the last is twice the thickness
            // long.
            for (int k = 0; k < cs.length; k++) {
                if (type == 1) {
                    if (width == 2) {
                        canvas.fillRect(bs[0], cs[k] + rs[0], width, width);
                    } else {
                        Object aaSet = canvas.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                        canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        canvas.fillRectangle((float) bs[0], (float) (cs[k] + rs[0]), (float) width, (float) width);
                        canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aaSet);
                    }
                } else {
                    int h = width * 2;
                    if (k + 1 < cs.length) {
                        h = cs[k + 1] - cs[k] - width;
                    }
                    canvas.fillRect(bs[0], cs[k] + rs[0], width, h);
                }
            }
            canvas.setStroke(new BasicStroke(sw));
        } else {
            // The outline joins outer top, inner top, inner bottom and outer bottom, so it meets
            // neighbouring sides at an angle.
            int[] xs = new int[4];
            int[] ys = new int[4];
            xs[0] = bs[0];
            xs[1] = bs[1];
            xs[2] = bs[1];
            xs[3] = bs[0];
            ys[0] = rs[0];
            ys[1] = rs[1];
            ys[2] = rs[2];
            ys[3] = rs[3];
            // A one-pixel border is one line; double draws the outer and inner edges as separate
            // lines.
            if (bs[0] + 1 == bs[1]) {
                canvas.drawLine(xs[0], ys[0], xs[0], ys[2]);
            } else if (type == 0) {
                canvas.drawPolyline(xs, ys, 4);
            } else {
                canvas.drawLine(xs[0], ys[0], xs[0], ys[3]);
                canvas.drawLine(xs[1], ys[1], xs[1], ys[2]);
            }
        }
    }

    /**
     * Right-side mirror of paintLeftBorder between the inner and outer right edges.
     */
    protected void paintRightBorder(int[] bs, int[] rs, RenderOutput canvas, RgbColor color, float pr) {
        int type = getBorderStyleCode(this.element.getStyle().getStringOr("border-right-style", null));
        if (color != null) {
            canvas.setColor(color);
        }
        if (type > 0) {
            int width = bs[3] - bs[2];
            int len = rs[3] - rs[0];
            int[] cs = computeDashes(type, width, len);
            float sw = canvas.getStrokeWidth();
            canvas.setStroke(new BasicStroke(0.1f));
            if (cs.length == 2 && type == 2) {
                int d = 2 * len / 5;
                for (int m = 0; m < cs.length; m++) {
                    canvas.fillRect(bs[2], cs[m] + rs[0], width, d);
                }
                canvas.setStroke(new BasicStroke(sw));
                return;
            }
            for (int k = 0; k < cs.length; k++) {
                if (type == 1) {
                    if (width == 2) {
                        canvas.fillRect(bs[2], cs[k] + rs[0], width, width);
                    } else {
                        Object aaSet = canvas.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                        canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        canvas.fillRectangle((float) bs[2], (float) (cs[k] + rs[0]), (float) width, (float) width);
                        canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aaSet);
                    }
                } else {
                    int h = width * 2;
                    if (k + 1 < cs.length) {
                        h = cs[k + 1] - cs[k] - width;
                    }
                    canvas.fillRect(bs[2], cs[k] + rs[0], width, h);
                }
            }
            canvas.setStroke(new BasicStroke(sw));
        } else {
            int[] xs = new int[4];
            int[] ys = new int[4];
            xs[0] = bs[3];
            xs[1] = bs[3];
            xs[2] = bs[2];
            xs[3] = bs[2];
            ys[0] = rs[0];
            ys[1] = rs[3];
            ys[2] = rs[2];
            ys[3] = rs[1];
            if (bs[2] + 1 == bs[3]) {
                canvas.drawLine(xs[3], ys[0], xs[3], ys[2]);
            } else if (type == 0) {
                canvas.drawPolyline(xs, ys, 4);
            } else {
                canvas.drawLine(xs[0], ys[0], xs[1], ys[1]);
                canvas.drawLine(xs[2], ys[2], xs[3], ys[3]);
            }
        }
    }

    /**
     * Top-side version: the thickness is the vertical gap between outer and inner top, dashes run
     * along the full outer width.
     */
    protected void paintTopBorder(int[] bs, int[] rs, RenderOutput canvas, RgbColor color, float pr) {
        int type = getBorderStyleCode(this.element.getStyle().getStringOr("border-top-style", null));
        if (color != null) {
            canvas.setColor(color);
        }
        if (type > 0) {
            int width = rs[1] - rs[0];
            int height = bs[3] - bs[0];
            int[] cs = computeDashes(type, width, height);
            float sw = canvas.getStrokeWidth();
            canvas.setStroke(new BasicStroke(0.1f));
            if (cs.length == 2 && type == 2) {
                int d = 2 * height / 5;
                for (int m = 0; m < cs.length; m++) {
                    canvas.fillRect(cs[m] + bs[0], rs[0], d, width);
                }
                canvas.setStroke(new BasicStroke(sw));
                return;
            }
            for (int i = 0; i < cs.length; i++) {
                if (type == 1) {
                    if (width == 2) {
                        canvas.fillRect(cs[i] + bs[0], rs[0], width, width);
                    } else {
                        Object aaSet = canvas.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                        canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        canvas.fillRectangle((float) (cs[i] + bs[0]), (float) rs[0], (float) width, (float) width);
                        canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aaSet);
                    }
                } else {
                    int l = width * 2;
                    if (i + 1 < cs.length) {
                        l = cs[i + 1] - cs[i] - width;
                    }
                    canvas.fillRect(cs[i] + bs[0], rs[0], l, width);
                }
            }
            canvas.setStroke(new BasicStroke(sw));
        } else {
            int[] xs = new int[4];
            int[] ys = new int[4];
            xs[0] = bs[0];
            xs[1] = bs[3];
            xs[2] = bs[2];
            xs[3] = bs[1];
            ys[0] = rs[0];
            ys[1] = rs[0];
            ys[2] = rs[1];
            ys[3] = rs[1];
            if (rs[0] + 1 == rs[1]) {
                canvas.drawLine(xs[0], ys[0], xs[2], ys[0]);
            } else if (type == 0) {
                canvas.drawPolyline(xs, ys, 4);
            } else {
                canvas.drawLine(xs[0], ys[0], xs[1], ys[1]);
                canvas.drawLine(xs[2], ys[2], xs[3], ys[3]);
            }
        }
    }

    /**
     * Bottom-side version; dashes are placed from the last position back to the first, and dash
     * length subtracts twice the thickness.
     */
    protected void paintBottomBorder(int[] bs, int[] rs, RenderOutput canvas, RgbColor color, float pr) {
        int type = getBorderStyleCode(this.element.getStyle().getStringOr("border-bottom-style", null));
        if (color != null) {
            canvas.setColor(color);
        }
        if (type > 0) {
            int width = rs[3] - rs[2];
            int height = bs[3] - bs[0];
            int[] cs = computeDashes(type, width, height);
            float sw = canvas.getStrokeWidth();
            canvas.setStroke(new BasicStroke(0.1f));
            if (cs.length == 2 && type == 2) {
                int d = 2 * height / 5;
                for (int m = 0; m < cs.length; m++) {
                    canvas.fillRect(cs[m] + bs[0], rs[2], d, width);
                }
                canvas.setStroke(new BasicStroke(sw));
                return;
            }
            // buttons get every other dot only
            boolean leavedot = getBorderOwner().getTag() == ParserHandler.BUTTON;
            // j counts drawn positions from the end, so buttons keep every second one starting
            // with the last.
            for (int i = cs.length - 1, j = 0; i >= 0; i--, j++) {
                if (!leavedot || j % 2 == 0) {
                    if (type == 1) {
                        if (width == 2 && (canvas instanceof RasterOutput)) {
                            canvas.fillRect(cs[i] + bs[0], rs[2], width, width);
                        } else {
                            Object aaSet = canvas.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                            canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            canvas.fillRectangle((float) (cs[i] + bs[0]), (float) rs[2], (float) width, (float) width);
                            canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aaSet);
                        }
                    } else {
                        // Dot squares are used only on raster output when two pixels wide; other
                        // outputs draw antialiased rectangles.
                        int l = width * 2;
                        if (i + 1 < cs.length) {
                            l = cs[i + 1] - cs[i] - width * 2;
                        }
                        canvas.fillRect(cs[i] + bs[0], rs[2], l, width);
                    }
                }
            }
            canvas.setStroke(new BasicStroke(sw));
        } else {
            int[] xs = new int[4];
            int[] ys = new int[4];
            xs[0] = bs[1];
            xs[1] = bs[2];
            xs[2] = bs[3];
            xs[3] = bs[0];
            ys[0] = rs[2];
            ys[1] = rs[2];
            ys[2] = rs[3];
            ys[3] = rs[3];
            if (rs[2] + 1 == rs[3]) {
                canvas.drawLine(xs[3], ys[0], xs[1], ys[0]);
            } else if (type == 0) {
                canvas.drawPolyline(xs, ys, 4);
            } else {
                canvas.drawLine(xs[0], ys[0], xs[1], ys[1]);
                canvas.drawLine(xs[2], ys[2], xs[3], ys[3]);
            }
        }
    }

    /**
     * Dotted gives 1, dashed 2, double -1; solid, null and any other style give 0.
     */
    protected int getBorderStyleCode(String type) {
        if (type != null) {
            if ("dotted".equalsIgnoreCase(type)) {
                return 1;
            }
            if ("dashed".equalsIgnoreCase(type)) {
                return 2;
            }
            if ("double".equalsIgnoreCase(type)) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Super raises the origin by two fifths of the font size and sub lowers it by a third,
     * shifting the canvas origin and returning the shift; a 15 font gives -6 or 5.
     */
    protected float computeBaselineOffset(RenderCanvas canvas) {
        float dy = 0.0f;
        CssKeyword w = this.element.getStyle().getKeyword("vertical-align");
        if (w == CssKeyword.SUPER) {
            dy = -getFontSizeOf() * 2.0f / 5.0f;
            canvas.shiftOrigin(new Cursor(0.0f, dy));
        }
        if (w == CssKeyword.SUB) {
            dy = getFontSizeOf() / 3.0f;
            canvas.shiftOrigin(new Cursor(0.0f, dy));
        }
        return dy;
    }

    /**
     * Same shift as computeBaselineOffset without moving the canvas origin.
     */
    protected float getBaselineShift(RenderCanvas ca) {
        float dy = 0.0f;
        CssKeyword w = this.element.getStyle().getKeyword("vertical-align");
        if (w == CssKeyword.SUPER) {
            dy = -getFontSizeOf() * 2.0f / 5.0f;
        }
        if (w == CssKeyword.SUB) {
            dy = getFontSizeOf() / 3.0f;
        }
        return dy;
    }

    /**
     * Returns start offsets of the dots or dashes along a side of the given length, the last one
     * always ending flush with the far end.
     */
    public static int[] computeDashes(int type, int width, int height) {
        if (width == 0) {
            return new int[0];
        }
        int space;
        // A dot is followed by a pitch of 2.5 thicknesses, doubled for thickness 1; a dash by 6
        // thicknesses, and a dash mark is two thicknesses long.
        if (type == 1) {
            space = (width * 5) / 2;
            if (width == 1) {
                space *= 2;
            }
        } else {
            space = width * 6;
        }
        int w2 = width;
        if (type == 2) {
            w2 *= 2;
        }
        // cf counts whole pitches fitting before the last mark; example dotted, thickness 2,
        // length 50: pitch 5, cf 9.
        int cf = (height - w2) / space;
        // Short sides get fixed patterns: dashed thickness 2 and length 20 gives starts 0 and 12;
        // dotted thickness 2 and length 10 gives 0, 4 and 8.
        if (cf < 2) {
            if (type == 1) {
                if (height - (width * 2) > ((float) width) * 1.85f) {
                    return new int[]{0, (height - width) / 2, height - width};
                }
                return new int[]{0, height - width};
            }
            return new int[]{0, height - ((2 * height) / 5)};
        }
        // spread the remaining space over the gaps, the odd pixels start at a random gap
        int cus = (height - (space * cf)) - w2;
        // In the example 3 pixels remain, so cp is 0 and mov is 3: three gaps after a randomly
        // chosen one widen by one pixel, and the last start is 48.
        int[] ret = new int[cf + 1];
        int cp = cus / cf;
        int mov = cus % cf;
        // Math.random makes the result differ between calls with the same arguments.
        int startMov = (int) (Math.random() * (cf - mov));
        int delta = 0;
        for (int i = 0; i <= cf; i++) {
            if (i == cf) {
                ret[i] = height - w2;
                break;
            }
            ret[i] = (i * space) + delta;
            if (cus > 0) {
                if (cus < cp) {
                    cp = cus;
                }
                delta += cp;
                cus -= cp;
                if (i > startMov && mov > 0) {
                    delta++;
                    mov--;
                }
            }
        }
        return ret;
    }

    /**
     * True when this element's direction is right-to-left; a null element gives false.
     */
    public boolean isAtStart() {
        return this.element != null ? this.element.getStyle().isDirectionRtl() : false;
    }

    /**
     * Text with a right-to-left script is reordered into visual order; other text passes through
     * unchanged.
     */
    protected String reorderRtl(String text) {
        if (FontCache.isRtlScript(text)) {
            text = new BidiText(text, true).toVisualOrder();
        }
        return text;
    }

    /**
     * Builds an AffineTransform from the element's transform functions around the box centre and
     * applies it after saveState; returns false, leaving the canvas untouched, when nothing
     * applied.
     */
    protected boolean applyTransform(RenderOutput ca) {
        TransformFunction[] trs;
        CssValue val = this.element.getStyle().getCssValue("transform");
        // From a list only TransformFunction entries are kept, in order; a list with none gives
        // false.
        if (val instanceof CssValueList) {
            CssValueList lst = (CssValueList) val;
            trs = new TransformFunction[lst.getCount()];
            int n = 0;
            for (int i = 0; i < trs.length; i++) {
                CssValue v = lst.get(i);
                if (v instanceof TransformFunction) {
                    trs[n++] = (TransformFunction) v;
                }
            }
            if (n == 0) {
                return false;
            }
            // The array is trimmed to the entries found so the loop sees no null slots.
            if (n != trs.length) {
                TransformFunction[] _trs = new TransformFunction[n];
                System.arraycopy(trs, 0, _trs, 0, n);
                trs = _trs;
            }
        } else {
            if (!(val instanceof TransformFunction)) {
                return false;
            }
            trs = new TransformFunction[]{(TransformFunction) val};
        }
        // Arguments resolve as lengths against availableWidth and the font size, with the border
        // owner's em, or the font size when there is no owner.
        float basew = (float) this.availableWidth;
        float baseh = getFontSizeOf();
        float basee = getBorderOwner() != null ? getBorderOwner().getEm() : baseh;
        float em = 1.0f;
        AffineTransform tr = new AffineTransform();
        Cursor eorigin = ca.getCursor();
        // transforms apply around the centre of the box
        tr.translate(eorigin.getX() + this.contentWidth / 2.0f, eorigin.getY() + getTop() / 2);
        boolean changed = false;
        // Each function composes onto the transform in order; unknown names and wrong argument
        // counts are skipped without marking a change.
        for (TransformFunction trr : trs) {
            if ("translate".equals(trr.name)) {
                if (trr.args.length > 0) {
                    float shx = CssParser.toLength(trr.args[0], em).resolve(basew, baseh, basee);
                    float shy = 0.0f;
                    if (trr.args.length > 1) {
                        shy = CssParser.toLength(trr.args[1], em).resolve(basew, baseh, basee);
                    }
                    tr.translate(shx, shy);
                    changed = true;
                }
            } else if ("translatex".equals(trr.name)) {
                if (trr.args.length == 1) {
                    tr.translate(CssParser.toLength(trr.args[0], em).resolve(basew, baseh, basee), 0.0d);
                    changed = true;
                }
            } else if ("translatey".equals(trr.name)) {
                if (trr.args.length == 1) {
                    tr.translate(0.0d, CssParser.toLength(trr.args[0], em).resolve(basew, baseh, basee));
                    changed = true;
                }
            } else if (!"skew".equals(trr.name) && !"skewx".equals(trr.name)) {
                if ("skewy".equals(trr.name)) {
                    if (trr.args.length == 1) {
                        tr.shear(0.0d, (float) Math.tan((float) Math.toRadians(CssParser.toLength(trr.args[0], em).resolve(basew, baseh, basee))));
                        changed = true;
                    }
                } else if ("scale".equals(trr.name)) {
                    if (trr.args.length > 0) {
                        float shx = CssParser.toLength(trr.args[0], em).resolve(basew, baseh, basee);
                        float shy = shx;
                        if (trr.args.length > 1) {
                            shy = CssParser.toLength(trr.args[1], em).resolve(basew, baseh, basee);
                        }
                        tr.scale(shx, shy);
                        changed = true;
                    }
                } else if ("scalex".equals(trr.name)) {
                    if (trr.args.length == 1) {
                        tr.scale(CssParser.toLength(trr.args[0], em).resolve(basew, baseh, basee), 1.0d);
                        changed = true;
                    }
                } else if ("scaley".equals(trr.name)) {
                    if (trr.args.length == 1) {
                        tr.scale(1.0d, CssParser.toLength(trr.args[0], em).resolve(basew, baseh, basee));
                        changed = true;
                    }
                } else if ("matrix".equals(trr.name)) {
                    if (trr.args.length == 6) {
                        float[] matrix = {CssParser.toLength(trr.args[0], em).resolve(basew, baseh, basee),
                                CssParser.toLength(trr.args[1], em).resolve(basew, baseh, basee),
                                CssParser.toLength(trr.args[2], em).resolve(basew, baseh, basee),
                                CssParser.toLength(trr.args[3], em).resolve(basew, baseh, basee),
                                CssParser.toLength(trr.args[4], em).resolve(basew, baseh, basee),
                                CssParser.toLength(trr.args[5], em).resolve(basew, baseh, basee)};
                        tr.concatenate(new AffineTransform(matrix));
                        changed = true;
                    }
                } else if (("rotate".equals(trr.name) || "rotatez".equals(trr.name)) && trr.args.length == 1) {
                    tr.rotate((float) Math.toRadians(CssParser.toLength(trr.args[0], em).resolve(basew, baseh, basee)));
                    changed = true;
                }
            } else if (trr.args.length == 1) {
                tr.shear((float) Math.tan((float) Math.toRadians(CssParser.toLength(trr.args[0], em).resolve(basew, baseh, basee))), 0.0d);
                changed = true;
            }
        }
        // Translating back makes the functions act around the centre: translate(10px, 5px) on a
        // 100 by 40 box at the origin composes 50,20 then 10,5 then -50,-20, a net shift of 10,5.
        tr.translate(-(eorigin.getX() + this.contentWidth / 2.0f), -(eorigin.getY() + getTop() / 2));
        if (!changed) {
            return changed;
        }
        // The state saved here is the one restoreGraphics restores.
        ca.saveState();
        ca.applyTransform(tr);
        return changed;
    }

    /**
     * Pairs with the saveState done by applyTransform, so it is called only after a true result.
     */
    protected void restoreGraphics(RenderOutput ca) {
        ca.restoreState();
    }

    CssStyle getElementStyle() {
        return this.element.getStyle();
    }

    /**
     * Default false; subclasses answering true change chain caching, inline context and alignment
     * tests.
     */
    protected boolean isFlexChild() {
        return false;
    }

    /**
     * True when the previous sibling is a flex child; it blocks chain caching and collapsing.
     */
    protected boolean parentIsReplaced() {
        return getPreviousSibling() != null && getPreviousSibling().isFlexChild();
    }

    /**
     * Sum of the top and bottom chain values, both resolved against left and cached.
     */
    public float getCollapsedMaxWidthValue() {
        return getMinWidthChain() + getMaxWidthChain();
    }
}
