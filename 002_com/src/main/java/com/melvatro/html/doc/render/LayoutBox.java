/*
 * LayoutBox sizes a box in the layout tree from its element's block styles and records the
 * page-break placements that apply to it. Several yes/no answers are cached in the `flags` byte.
 * Raised margins and collapsed top and bottom values are cached in fields guarded by sentinels.
 * `computeBlockHeight` walks the parent chain to find the height that percentages resolve against,
 * then sets `rowIndex` as the content height. `layoutContent` applies width, height and their min
 * and max limits to `baseOffset`, `rowIndex` and `outerSize`; it can return a `LineBreakResult`
 * asking for a wider container. Transform and rotation helpers build an `AffineTransform` around
 * the box and install it on the canvas with `onStart`; `popState` calls `onEnd`.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.AttributeValue;
import com.melvatro.css.ControlValue;
import com.melvatro.css.CssDisplay;
import com.melvatro.css.DisplayValue;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.CssStyle.ItemPosition;
import com.melvatro.html.doc.css.CssText;
import com.melvatro.html.doc.elements.BlockElement;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LayoutState.Placement;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.FitResult;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.doc.util.SizeSpec;
import com.melvatro.html.parser.ElementType;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LayoutBox extends BaseBox {

    protected static final Color dimGray = new Color(105, 105, 105);
    protected static final Color whiteSmoke = new Color(250, 250, 250);

    public AbsoluteBox owner;
    // bit 0x1: page-break-inside avoid, 0x2: marked,
    // 0x4/0x8: visible-block check done/result, 0x10/0x20: break check done/result
    protected byte flags = 0;
    /**
     * Total width including the horizontal margin, border and padding sum from getMbp. Written by
     * setPosition, setOuterWidth and layoutContent, and read back by getOuterSize.
     */
    protected int outerSize;
    /**
     * -32768 marks "not raised". Once raiseMaxWidth stores a value here, getMarginTop returns it
     * instead of resolving the element's style.
     */
    protected int raisedMax = -32768;
    /**
     * Same sentinel scheme as raisedMax. raiseMinHeight fills it, and getMarginBottom returns it
     * in place of the style value.
     */
    protected int raisedMin = -32768;
    /**
     * Integer.MIN_VALUE means resolveLeftPadding has not yet stored its collapsed result.
     * resetCachedSizes does not reset this field or cachedMaxWidth.
     */
    int cachedMinWidth = Integer.MIN_VALUE;
    int cachedMaxWidth = Integer.MIN_VALUE;

    /**
     * Sets or clears bit 0x1 from page-break-inside, so hasPageBreakInside can answer without
     * another style lookup; a null element leaves the bit clear.
     */
    public LayoutBox(final Element element) {
        super(element);
        if (element != null && element.getStyle().getCssValue("page-break-inside") == CssDisplay.AVOID) {
            flags |= 1;
        } else {
            flags &= ~1;
        }
    }

    /**
     * Restores both raised-margin sentinels, so getMarginTop and getMarginBottom resolve from
     * style again until the next raise call.
     */
    public void resetCachedSizes() {
        this.raisedMax = -32768;
        this.raisedMin = -32768;
    }

    public boolean hasPageBreakInside() {
        return (flags & 1) > 0;
    }

    /**
     * Climbs the parent chain to the nearest box, this one included, whose width is not auto and
     * which is a marker, positioned, floating or anchored. If no such box exists, the box without
     * a parent is returned.
     */
    public LayoutBox getBlockContainer() throws IOException {
        return (getWidthSpec().isAuto() || !(this.isMarker() || this.hasPositionedBox() || this.isFloating() || this.isAnchored()))
               ? getParent() != null
                 ? getParent().getBlockContainer()
                 : this
               : this;
    }

    /**
     * Returns the nearest collapsed box, starting with this one, or null when no box up to the
     * root is collapsed.
     */
    public LayoutBox getContainingBlock() {
        if (this.isCollapsed()) {
          return this;
        }
        return getParent() != null
               ? getParent().getContainingBlock()
               : null
                ;
    }

    /**
     * Height left over in form after this box's full vertical extent. For example, usedHeight 300
     * with rowIndex 100 and vertical extras 20 gives 180. Requires form to be non-null, which
     * renderChildren checks before calling.
     */
    public int getFreeHeight() throws IOException {
        return form.usedHeight - getMaxHeight2();
    }

    @Override
    public LineBreakResult render(final Box.LayoutPhase phase) throws IOException {
        LineBreakResult result = LineBreakResult.OK;
        computeBlockHeight(getCanvas());
        return result;
    }

    @Override
    public LineBreakResult renderChildren(final List<Placement> placements, final int top, final int height) throws IOException {
        LineBreakResult result = LineBreakResult.OK;
        if (!this.hasPageBreakInside()) { return result; }
        final PageRenderer canvas = (PageRenderer) getCanvas();
        canvas.saveState();

        // Positions the canvas at the free height below this box, or at 0 when there is no form,
        // so getCurrentY gives the box's start.
        canvas.moveTo(new FloatPoint(0, form == null ? 0 : getFreeHeight()));

        final float startY = canvas.getCurrentY();
        canvas.saveState();
        // Tests whether the box overlaps the window at all. For example, top 0, height 500, startY
        // 450 and extent 100 overlap because 550 > 0 and 450 <= 500.
        if (startY + getMaxHeight2() > top && startY <= top + height) {
            // Breaks only when the box overruns the window's end yet is shorter than the available
            // height. In the example, 550 > 500 breaks if the available height exceeds 100. A
            // taller box gets no placement.
            if (startY + getMaxHeight2() > top + height && getMaxHeight2() < canvas.getAvailableHeight()) {
                final Placement placement = this.createCursorAt(true, getCursorIndex());
                // Skips a placement the canvas already holds, so repeated passes do not add it
                // twice.
                if (!canvas.containsPlacement(placement)) {
                    placements.add(placement);
                    result = new LineBreakResult(1, canvas);
                }
            }
        }
        // Undoes the inner saveState only; the result signals one break when a placement was
        // added.
        canvas.restoreState();
        return result;
    }

    @Override
    public int measureContent(final Placement mark) throws IOException {
        return this.getCanvas().getEntryCount();
    }

    /**
     * Cursor index passed to createCursorAt when renderChildren records a break; 0 at this level.
     */
    public int getCursorIndex() {
        return 0;
    }

    /**
     * Bit 0x10 records that the answer is computed and bit 0x20 holds it, so the parent checks run
     * once per box. The result is true when there is no parent, when the parent's width is a
     * percentage and the parent disallows a break before it, or when the parent's width is none
     * and the parent is neither anchored nor a marker.
     */
    protected boolean isBreakAllowed() throws IOException {
        if ((flags & 0x10) == 0) {
            LayoutBox parentBox = getParent();
            if (parentBox == null) {
                flags |= 0x10;
            } else {
                // A ChildSpan parent is looked through to its own parent, one level only.
                if (parentBox instanceof ChildSpan){
                    parentBox = parentBox.getParent();
                }
                // A percentage-width parent decides the answer from allowsBreakBefore on that
                // parent; the result bit stays clear when the parent allows it.
                if (parentBox.getWidthSpec().isPercent()) {
                    flags |= 0x10;
                    if (!parentBox.allowsBreakBefore()) {
                        flags |= 0x20;
                    }
                }
                // Anchored, marker, or any parent width other than none settles the answer as
                // false.
                if ((flags & 0x10) == 0 && (parentBox.isAnchored()
                        || parentBox.isMarker()
                        || !parentBox.getWidthSpec().isNone())) {
                    flags |= 0x10;
                }
            }
            // Reached without a decision, meaning no parent or a parent whose width is none, so
            // the result is stored as true.
            if ((flags & 0x10) == 0) {
                flags |= 0x10 | 0x20;
            }
        }
        return (flags & 0x20) > 0;
    }

    /**
     * True for the root, markers and anchored boxes. A percentage width defers to the parent
     * recursively. Otherwise the answer is false only for a visible block whose width is none.
     */
    public boolean allowsBreakBefore() throws IOException {
        final LayoutBox parentBox = getParent();
        if (parentBox == null || isMarker() || isAnchored())
            return true;
        final SizeSpec spec = getWidthSpec();
        if (spec.isPercent())
            return parentBox.allowsBreakBefore();
        return !(spec.isNone() && isVisibleBlock());
    }

    public int getBreakPriority() {
        return 0;
    }

    /**
     * Bit 0x4 marks the answer as computed and bit 0x8 holds it. Null elements and TEXT elements
     * are never visible blocks.
     */
    protected boolean isVisibleBlock() throws IOException {
        if ((flags & 4) > 0) return (flags & 8) > 0;
        if (element != null && element.getTag() != ElementType.TEXT) {
            final LayoutBox parentBox = getParent();
            final boolean inline = isInlineBox();
            final boolean floated = isFloated();
            final boolean positioned = hasPositionedBox();
            // The computed bit is set before the test, so the early return in the condition leaves
            // bit 0x8 clear, which caches false.
            flags |= 4;
            // The box counts as visible when any one holds: it is anchored, floated, positioned
            // and not a flex item, inline without being nested, a BR, or a child of a
            // visible-block parent where breaking is allowed.
            if (!isAnchored() && !floated && (!positioned || isFlexItem()) && (!inline || isNestedInContainer())
                    && (parentBox == null || !parentBox.isVisibleBlock() || !isBreakAllowed())
                    && element.getTag() != ElementType.BR) {
                return false;
            }
            flags |= 8;
            return true;
        }
        flags |= 4;
        return false;
    }

    public void onLayoutDone() { }

    /**
     * Bit 0x2 holds the marked state that setMarked toggles.
     */
    protected boolean isMarked() { return (flags & 2) > 0; }

    protected void setMarked(final boolean marked) {
        if (marked) {
            flags |= 2;
        } else {
            flags &= ~2;
        }
    }

    /**
     * Returns null at this level. resolveLeftPadding asks the parent through this hook for a
     * PageBreakRenderer, so the zeroing step there never applies unless a parent returns one.
     */
    protected LayoutBox getParentBox(BaseBox currentBox) {
        return null;
    }

    /**
     * Counterpart hook used by resolveRightPadding; null here.
     */
    protected LayoutBox getChildBox(BaseBox currentBox) {
        return null;
    }

    /**
     * Consulted by resolveLeftPadding on this box's layer. Returning false keeps the layer from
     * cancelling the top value.
     */
    protected boolean canPrecede(final Box box) {
        return false;
    }

    /**
     * Consulted by resolveRightPadding on the layer; false keeps the bottom value.
     */
    protected boolean canFollow(Box box) {
        return false;
    }


    @Override
    public int measureWidth(final float availableWidth) throws IOException {
        return getPreferredWidth(availableWidth);
    }

    @Override
    public int computeWidth(float containerWidth) throws ForcedTerminationException, IOException {
        return 0;
    }


    @Override
    public float getOuterSize() {
        return outerSize;
    }

    @Override
    public int getMaxHeight2() throws IOException {
        return rowIndex + getMbpVertical();
    }

    /**
     * Shifts the content height by dec, which may be negative; the vertical extras are not
     * touched.
     */
    public void addOffset(final int dec) throws IOException {
        rowIndex += dec;
    }

    public void setOffset(final int y) throws IOException {
        rowIndex = y - getMbpVertical();
    }

    /**
     * Takes a content width and derives the outer width. For example, 170 with getMbp 30 gives
     * outerSize 200; setOuterWidth(200) goes back to baseOffset 170.
     */
    public void setPosition(int xOffset) throws IOException {
        baseOffset = xOffset;
        outerSize = xOffset + getMbp();
    }

    @Override
    public void setOuterWidth(final int outerSize) throws IOException {
        this.outerSize = outerSize;
        this.baseOffset = outerSize - getMbp();
    }

    @Override
    protected int getMarginTop() throws IOException {
        return raisedMax > -32768
               ? raisedMax
               : SizeSpec.resolve(((BlockElement) element).getMargin2().left, containerWidth, element);
    }

    @Override
    protected int getMarginBottom() throws IOException {
        return raisedMin > -32768
               ? raisedMin
               : SizeSpec.resolve(((BlockElement) element).getMargin2().right, containerWidth, element);
    }

    @Override
    protected int getMarginLeft() throws IOException {
      return resolveLeftPadding(containerWidth);
    }

    /**
     * A negative containerWidth requests the raw value only: it resolves against containerHeight
     * and skips caching and collapsing. The walk below uses that mode on neighbouring layers.
     */
    protected int resolveLeftPadding(float containerWidth) throws IOException {
      if (this.element == null) return 0;
      int padding = SizeSpec.resolve(((BlockElement) this.element).getMargin2().top,
              containerWidth < 0
                      ? this.containerHeight
                      : containerWidth,
              this.element);
      // BlockRenderStub, flex items, nested or floated boxes keep their own value uncollapsed;
      // this path is recomputed on every call.
      if (containerWidth < 0
              || this instanceof BlockRenderStub
              || isFlexItem()
              || isNestedInContainer()
              || isFloated()) return padding;
      // Served from the cache once the collapsed value is known.
      if (cachedMinWidth > Integer.MIN_VALUE) return cachedMinWidth;
      LayoutBox previous = this;
      // Walks back through previous layers while the layer just reached has no top border or
      // padding and is not a marker, keeping the largest raw value. For example, own 10 with
      // earlier raw values 20 and 5 gives 20. The walk stops after the first layer that has a top
      // border or padding.
      while (previous.getBorderTop() == 0
              && previous.getPaddingTop() == 0
              && !previous.isMarker()
              && (previous = previous.getPreviousLayer()) != null) {
          padding = Math.max(padding, previous.resolveLeftPadding(-1));
      }
      // A PageBreakRenderer reported by the parent with no space below cancels the value.
      BaseBox parentBox = getParent() != null ? (BaseBox) getParent().getParentBox(this) : null;
      if (parentBox instanceof PageBreakRenderer && !((PageBreakRenderer) parentBox).hasSpaceBelow()) {
        padding = 0;
      }
      // A non-nested layer that can precede this box, and is anchored or has neither top border
      // nor padding, also cancels the value.
      if (this.layer != null
              && !this.layer.isNestedInContainer()
              && this.layer.canPrecede(this)
              && (this.layer.isAnchored() || this.layer.getBorderTop() == 0 && this.layer.getPaddingTop() == 0)) {
        padding = 0;
      }
      // Caches the result; only resetting the field can clear it.
      this.cachedMinWidth = padding;
      return padding;
    }

    @Override
    protected int getOffsetTop() throws IOException {
        return resolveRightPadding(this.containerWidth);
    }

    /**
     * Bottom counterpart of resolveLeftPadding. It resolves the bottom of getMargin2, and in raw
     * mode (negative width) it resolves against the containerWidth field.
     */
    protected int resolveRightPadding(float containerWidth) throws IOException {
        if (this.element == null) return 0;
        int padding = SizeSpec.resolve(((BlockElement) this.element).getMargin2().bottom,
                        containerWidth < 0
                        ? this.containerWidth
                        : containerWidth,
                    this.element);
        // Raw requests, nested boxes and flex items return the uncollapsed value. Unlike the top
        // side, floated boxes and BlockRenderStub go on to collapse.
        if (containerWidth < 0 || isNestedInContainer() || isFlexItem()) return padding;
        if (cachedMaxWidth > Integer.MIN_VALUE) return cachedMaxWidth;
        LayoutBox next = this;
        // Walks forward through next layers while the current one has no bottom border or padding,
        // keeping the largest raw value. There is no marker check here.
        while (next.getBorderBottom() == 0
                && next.getPaddingBottom() == 0
                && (next = next.getNextLayer()) != null) {
            padding = Math.max(padding, next.resolveRightPadding(-1));
        }
        // A PageBreakRenderer without space below, as returned by the parent's getChildBox hook,
        // cancels the value.
        final BaseBox parentBox = getParent() != null ? (BaseBox) getParent().getChildBox((BaseBox) this) : null;
        if (parentBox instanceof PageBreakRenderer && !((PageBreakRenderer) parentBox).hasSpaceBelow()) {
            padding = 0;
        }
        // A non-nested layer that can follow this box, and is anchored or has no bottom border or
        // padding, cancels the value before it is cached.
        if (this.layer != null
                && !this.layer.isNestedInContainer()
                && this.layer.canFollow(this)
                && (this.layer.isAnchored()
                    || this.layer.getBorderBottom() == 0 && this.layer.getPaddingBottom() == 0)) {
            padding = 0;
        }
        this.cachedMaxWidth = padding;
        return padding;
    }

    @Override
    protected int getPaddingLeft() throws IOException {
        return SizeSpec.resolve(((BlockElement) this.element).getPadding().left, this.containerWidth, element);
    }

    @Override
    protected int getPaddingRight() throws IOException {
        return SizeSpec.resolve(((BlockElement) this.element).getPadding().right, this.containerWidth, element);
    }

    @Override
    protected int getPaddingTop() throws IOException {
        return this.element == null
               ? 0
               : SizeSpec.resolve(((BlockElement) this.element).getPadding().top, this.containerWidth, element)
               ;
    }

    @Override
    protected int getPaddingBottom() throws IOException {
        return this.element == null
               ? 0
               : SizeSpec.resolve(((BlockElement) this.element).getPadding().bottom, this.containerWidth, element)
               ;
    }

    /**
     * Reads the horizontal border-spacing style, converts it with the element's percent-width
     * flag, and resolves it against containerWidth.
     */
    protected int getBorderSpacingHorizontal() throws IOException {
        return SizeSpec.resolve(getElement().toNumber(element.getStyle().getStyleValue("border-spacing-horizontal"),
                element.isPercentWidth()), this.containerWidth, element);
    }

    /**
     * Vertical counterpart. computeBlockHeight subtracts it twice for anchored boxes.
     */
    protected int getBorderSpacingVertical() throws IOException {
        return SizeSpec.resolve(getElement().toNumber(element.getStyle().getStyleValue("border-spacing-vertical"),
                element.isPercentWidth()), this.containerWidth, element);
    }

    @Override
    public int getMbp() throws IOException {
        return getBorderLeft() + getBorderRight() + getPaddingLeft() + getPaddingRight() + getMarginTop() + getMarginBottom();
    }

    @Override
    protected int getMbpVertical() throws IOException {
        return getBorderTop() + getBorderBottom() + getPaddingTop() + getPaddingBottom() + getMarginLeft() + getOffsetTop();
    }

    @Override
    protected int getOuterExtent() throws IOException {
        return getBorderLeft() + getBorderRight() + getPaddingLeft() + getPaddingRight();
    }

    /**
     * Top and bottom borders and paddings without margins. layoutContent uses it as rightSpacing,
     * and computeBlockHeight subtracts it from a parent's rowIndex.
     */
    protected int getMbpWithoutPadding() throws IOException {
        return getBorderTop() + getBorderBottom() + getPaddingTop() + getPaddingBottom();
    }

    /**
     * Sum of the two raisable margins, getMarginTop and getMarginBottom.
     */
    protected int getVerticalPadding() throws IOException {
        return getMarginTop() + getMarginBottom();
    }

    @Override
    protected int getLeftExtent() throws IOException {
    final int marginTop = getMarginTop();
    return marginTop + getBorderLeft() + getPaddingLeft() - (marginTop < 0 ? 1 : 0);
    }

    @Override
    public int getExtraWidth() throws IOException {
    final int marginLeft = getMarginLeft();
    return marginLeft + getBorderTop() + getPaddingTop() - (marginLeft < 0 ? 1 : 0);
    }

    /**
     * Same sum as getMbpWithoutPadding.
     */
    protected int getHorizontalSpacing() throws IOException {
        return getBorderTop() + getBorderBottom() + getPaddingTop() + getPaddingBottom();
    }

    /**
     * With collapsed borders only half of the left plus right border counts, using integer
     * division. For example, 3 + 2 gives 2, plus the paddings.
     */
    protected int getHorizontalMbp() throws IOException {
        return isBorderCollapsed()
               ? (getBorderLeft() + getBorderRight()) / 2 + getPaddingLeft() + getPaddingRight()
               : getBorderLeft() + getBorderRight() + getPaddingLeft() + getPaddingRight()
                ;
    }

    /**
     * At this level the box exposes no children: child lookups return null and setChild stores
     * nothing.
     */
    public Box getChildAt(int idx) {
        return null;
    }

    @Override
    public Box getChildBox(Box box) throws IOException {
        return null;
    }

    @Override
    public int getInlineOffset() { return 0; }

    public void setChild(final Box box) {
    }

    public LayoutBox getOwnerBox(final Box renderer) {
        return null;
    }

    /**
     * Delegates to the parent, so it needs a parent to be present.
     */
    public PositionContext getRenderer(AbsoluteBox owner) {
        return getParent().getRenderer(owner);
    }

    /**
     * For flex items, end or flex-end in align-items or align-content counts as bottom. Other
     * boxes check vertical-align for BOTTOM.
     */
    protected boolean isBottomAligned() throws IOException {
        return isFlexItem()
               ? element.getStyle().getAlignItems() == ItemPosition.ItemPositionEnd
               || element.getStyle().getAlignItems() == ItemPosition.ItemPositionFlexEnd
               || element.getStyle().getAlignContent() == ItemPosition.ItemPositionEnd
               || element.getStyle().getAlignContent() == ItemPosition.ItemPositionFlexEnd
               : element.getStyle().getCssName("vertical-align") == CssDisplay.BOTTOM
                ;
    }

    /**
     * Flex items are centered through align-items or align-content; other boxes through
     * vertical-align MIDDLE or CENTER.
     */
    protected boolean isCentered() throws IOException {
        return isFlexItem()
               ? element.getStyle().getAlignItems() == ItemPosition.ItemPositionCenter
               || element.getStyle().getAlignContent() == ItemPosition.ItemPositionCenter
               : element.getStyle().getCssName("vertical-align") == CssDisplay.MIDDLE
               || element.getStyle().getCssName("vertical-align") == CssDisplay.CENTER
                ;
    }

    /**
     * Replaces the stored value when it is still the sentinel or above 8191, and otherwise keeps
     * the larger one. For example, 10 then raise(4) keeps 10, while 9000 then raise(4) gives 4.
     * getMarginBottom returns the result.
     */
    protected void raiseMinHeight(final int minHeight) {
        raisedMin = raisedMin == -32768 || raisedMin > 8191
                    ? minHeight
                    : Math.max(raisedMin, minHeight)
                    ;
    }

    /**
     * Same rule as raiseMinHeight, feeding getMarginTop.
     */
    protected void raiseMaxWidth(final int maxWidth) {
        raisedMax = raisedMax == -32768 || raisedMax > 8191
                    ? maxWidth
                    : Math.max(raisedMax, maxWidth)
                    ;
    }

    protected int getMeasuredWidth() throws IOException {
        return measureWidth(containerWidth);
    }

    public SizeSpec getHeightStyle() throws IOException { return element.getStyle().getLength("height"); }
    public SizeSpec getMinHeightStyle() throws IOException { return element.getStyle().getLength("min-height"); }
    public SizeSpec getMaxHeightStyle() throws IOException { return element.getStyle().getLength("max-height"); }

    /**
     * First finds containerHeight, the base for percentage heights. It then resolves height,
     * max-height and min-height into spec and stores the result in rowIndex. Markers, captions,
     * table rows and table cells take dedicated branches; other boxes search their ancestors.
     */
    protected void computeBlockHeight(LayoutState canvas) throws IOException {
    float parentContainer = containerHeight;
    if (isMarker() || this instanceof CaptionRenderer) {
      // A marker or caption takes the canvas's available height less its own vertical extras. For
      // a marker, rowIndex subtracts them again: 800 available with extras 20 gives
      // containerHeight 780 and rowIndex 760.
      containerHeight = (int) canvas.getAvailableHeight() - getMbpVertical();
      if (isMarker()) {
        rowIndex = containerHeight - getMbpVertical();
      }
    } else if (this instanceof RenderBox
               && (element.getTag() == ElementType.TR || element.getTag() == ElementType.TH)) {
      containerHeight = (int) canvas.getAvailableHeight();
      rowIndex = containerHeight - getMbpVertical();
    } else if (this instanceof TableCellBox) {
      // A cell that already has a content height is left as sized; otherwise its content box's
      // column count is used as the base.
      if (rowIndex > 0) return;
      LayoutBox contentBox = ((TableCellBox) this).getContentBox();
      containerHeight = contentBox.getColumnCount();
    } else {
      for (LayoutBox parent = getParent(); parent != null && parent.element != null; parent = parent.getParent()) {
        // A RenderBox that is not a TR or TH uses the full available height and stops at the first
        // ancestor.
        if (this instanceof RenderBox) {
          containerHeight = (int) canvas.getAvailableHeight();
          break;
        }
        if (parent.isMarker()
            || this instanceof CaptionRenderer) {
          containerHeight = (int) canvas.getAvailableHeight() - parent.getMbpVertical();
          break;
        } else if (parent.element.getCss() == null) {
          continue;
        } else if (isNestedInContainer()) {
          // Nested boxes and children of table cells resolve against nothing (0) while the parent
          // has no content height yet. Otherwise they fall through to the parent-height rule
          // below.
          if (parent.rowIndex <= 0) {
            containerHeight = 0;
            break;
          }
        } else if (parent instanceof TableCellBox) {
          if (parent.rowIndex <= 0) {
            containerHeight = 0;
            break;
          }
        } else if (parent instanceof RenderBox) {
          // Under a RenderBox the base is its content height less its vertical extras, or its own
          // containerHeight when that content height is not positive.
          containerHeight = parent.rowIndex > 0
                            ? parent.rowIndex - parent.getMbpVertical()
                            : parent.containerHeight
                            ;
          break;
        } else {
          // An ancestor with no height or an auto height cannot serve as a base, so the search
          // moves to the next ancestor.
          SizeSpec spec = parent.getHeightStyle();
          if (spec == null || spec.isAuto()) {
            continue;
          }
        }
        SizeSpec spec = parent.getHeightStyle();
        SizeSpec heightStyle = this.getHeightStyle();
        // A collapsed box whose height and parent height are both percentages gets a base of 0.
        if (this.isCollapsed()
            && spec != null && spec.isPercent()
            && heightStyle != null && heightStyle.isPercent()) {
          containerHeight = 0;
          break;
        }
        // The default base is the parent's content height minus its borders and paddings. If the
        // loop ends without a break, the previous containerHeight stays.
        containerHeight = parent.rowIndex - parent.getMbpWithoutPadding();
        break;
      }
    }
    float containerHeight = this.containerHeight;
    int spec = 0;
    boolean hasIntrinsic = false;
    final SizeSpec heightStyle = getHeightStyle();
    // spec starts at 0, so with no height a max-height cannot raise it; only min-height can. For
    // example, height 300, max 250 and min 100 give min(300, 250) = 250, then max(250, 100) = 250.
    if (heightStyle.isDefined() && heightStyle.isLength()) {
        spec = SizeSpec.resolve(heightStyle, containerHeight, element);
    }
    if (heightStyle.isIntrinsic()) hasIntrinsic = true;
    SizeSpec style = this.getMaxHeightStyle();
    if (style.isDefined() && !style.isUnset()) {
      spec = Math.min(spec, SizeSpec.resolve(style, containerHeight, element));
    }
    if (style.isIntrinsic()) hasIntrinsic = true;
    style = this.getMinHeightStyle();
    if (style.isDefined() && !style.isUnset()) {
      spec = Math.max(spec, SizeSpec.resolve(style, containerHeight, element));
    }
    if (style.isIntrinsic()) hasIntrinsic = true;
    // An intrinsic height, min-height or max-height flags the nearest table-cell ancestor.
    if (hasIntrinsic) {
      for (Box parent = getParent(); parent != null  && parent.element != null; parent = parent.getParent()) {
        if (parent instanceof TableCellBox) {
          ((TableCellBox) parent).flagged = true;
          break;
        }
      }
    }

    // For example, spec 200 with vertical extras 20 gives 200 normally and 180 when the box is
    // collapsed or intrinsic (outer size). An anchored box with vertical border spacing 2 gets
    // 176.
    if (spec > 0) {
      if (this.isAnchored()) {
        rowIndex = spec - getMbpVertical() - 2 * getBorderSpacingVertical();
      } else if (!hasIntrinsic && !isCollapsed()) {
        rowIndex = spec;
      } else {
        setOffset(spec);
      }
    }
  }

    /**
     * Turns the width and height limits into baseOffset (content width), rowIndex (content height)
     * and outerSize. It returns early with a requested width whenever the container is too narrow
     * and the canvas allows stretching.
     */
    protected LineBreakResult layoutContent(final LayoutState canvas, final float availableWidth, final float availableHeight, final boolean parentDefined) throws IOException {
      float contentWidth = availableWidth;
      float contentHeight = availableHeight;
      final int mbp = getMbp();
      int leftSpacing = getOuterExtent();
      int rightSpacing = getMbpWithoutPadding();

      // Border and padding are subtracted from specified sizes only for border-box sizing;
      // otherwise specified values are content sizes.
      if (!isBorderBox()) {
        leftSpacing = rightSpacing = 0;
      }

      // Width available for content after margins, borders and paddings, never below 0.
      baseOffset = Math.max(0, containerWidth - mbp);
      float computedWidth = -1;

      // Check for width spec
      SizeSpec spec = getWidthSpec();

      // A percentage width inside a nested container and an auto width both keep the available
      // width.
      if ((!spec.isPercent() || !isNestedInContainer()) && !spec.isAuto()) {
        final float w = spec.resolveLength(containerWidth, element);
        // For example, with containerWidth 500 and mbp 40, baseOffset is 460. Width 470 makes 470
        // > 460, so 510 is requested.
        if (w > baseOffset) {
          if (!canvas.cannotStretch) {
            return new LineBreakResult(w + mbp);
          } else {
            // When the canvas cannot stretch, the wider width is kept and grows by the horizontal
            // border and padding instead of being requested.
            contentWidth = w + getHorizontalMbp();
          }
        } else if (w > 0) {
          contentWidth = w - leftSpacing;
        }
        if (isFloated()) {
          computedWidth = w - leftSpacing;
        }
      }

      // Check for max width
      spec = getMaxWidth();
      // max-width caps the content width only when the cap minus leftSpacing is positive. For
      // example, 400 with max 300 and leftSpacing 20 becomes 280.
      if (!spec.isAuto()) {
        computedWidth = spec.resolveLength(containerWidth, element);
        if (computedWidth - leftSpacing > 0) {
          if (contentWidth > computedWidth - leftSpacing) {
            contentWidth = computedWidth - leftSpacing;
          }
        }
      }

      // Check for min width
      spec = getMinWidth();
      // min-width triggers the same request when it exceeds baseOffset, then raises the content
      // width to the minimum less leftSpacing.
      if (!spec.isAuto()) {
        final float w = spec.resolveLength(containerWidth, element);
        if (w > 0) {
          if (w > baseOffset) {
            if (!canvas.cannotStretch) {
              return new LineBreakResult(w + mbp);
            } else {
              contentWidth = w + getHorizontalMbp();
            }
          }
          if (contentWidth < w - leftSpacing) {
            contentWidth = w - leftSpacing;
          }
          if (computedWidth > 0) {
            if (w - leftSpacing > computedWidth) {
              computedWidth = w - leftSpacing;
            }
          }
        }
      }

      float computedHeight = -1;
      // Check for height spec
      spec = getTopSpec();
      if (!spec.isAuto()) {
        // A percentage top spec is ignored when parentDefined is set. Height specs resolve against
        // containerWidth.
        if (!(parentDefined && spec.isPercent())) {
          computedHeight = SizeSpec.resolveLength(spec, containerWidth, element);
          if (computedHeight > 0) {
            contentHeight = computedHeight - rightSpacing;
            if (isFloated()) {
              computedHeight = computedHeight - rightSpacing;
            }
          }
        }
      }

      // Check for bottom spec
      spec = getBottomSpec();
      // The bottom spec caps the content height and the min spec raises it, each after removing
      // rightSpacing and only when the result is positive.
      if (!spec.isAuto()) {
        computedHeight = SizeSpec.resolveLength(spec, containerWidth, element);
        if (computedHeight - rightSpacing > 0) {
          if (contentHeight > computedHeight - rightSpacing) {
            contentHeight = computedHeight - rightSpacing;
          }
        }
      }

      // Check for min spec
      spec = getMinSpec();
      if (!spec.isAuto()) {
        computedHeight = SizeSpec.resolveLength(spec, containerWidth, element);
        if (computedHeight - rightSpacing > 0) {
          if (computedHeight - rightSpacing > contentHeight) {
            contentHeight = computedHeight - rightSpacing;
          }
        }
      }

      // FormControlRender keeps the full content width. TextAreaBox subtracts the horizontal
      // border and padding a second time.
      baseOffset = contentWidth - (this instanceof FormControlRender ? 0 : getHorizontalMbp());

      if (this instanceof TextAreaBox) {
        baseOffset -= getHorizontalMbp();
      }
      // Negative heights are clamped to 0. For example, baseOffset 280 with getMbp 40 gives
      // outerSize 320, which a 300-wide stretchable container answers by requesting 320.
      rowIndex = Math.max(0, ((int) contentHeight));
      outerSize = ((int) baseOffset) + getMbp();
      if (outerSize > containerWidth && !canvas.cannotStretch) {
        return new LineBreakResult(outerSize);
      }
      return LineBreakResult.OK;
    }

    protected LineBreakResult handlePageBreaks(final LayoutState canvas) throws IOException {
      // Null elements and markers never add page-break placements.
      if (element == null || isMarker()) {
        return LineBreakResult.OK;
      }
      Placement addPlacement = null;
      AttributeValue value = element.getStyle().getCssValue("page-break-before");
      // always, left and right are handled alike: each records a placement before the box.
      if (value == CssDisplay.ALWAYS) {
        addPlacement = createCursorAt(true);
      } else if (value == CssDisplay.LEFT) {
        addPlacement = createCursorAt(true);
      } else if (value == CssDisplay.RIGHT) {
        addPlacement = createCursorAt(true);
      }

      value = element.getStyle().getCssValue("page-break-after");
      // A page-break-after value replaces any placement from page-break-before, so at most one
      // entry is added, and after wins.
      if (value == CssDisplay.ALWAYS) {
        addPlacement = createCursorAt(false);
      } else if (value == CssDisplay.LEFT) {
        addPlacement = createCursorAt(false);
      } else if (value == CssDisplay.RIGHT) {
        addPlacement = createCursorAt(false);
      }
      if (addPlacement != null) {
        canvas.addEntry(addPlacement);
      }
      return LineBreakResult.OK;
    }

    /**
     * Appends the child's placements to the parent's list, creating the list on first use;
     * duplicates are not filtered.
     */
    protected void mergeBreaks(final LayoutState canvas, final LayoutState childCanvas) {
        if (childCanvas.pageFlow != null) {
            if (canvas.pageFlow == null) {
                canvas.pageFlow = new ArrayList<Placement>();
            }
            canvas.pageFlow.addAll(childCanvas.pageFlow);
        }
    }

    /**
     * Returns the start and end margins as a FitResult. The special placements below apply only to
     * in-flow blocks with a float offset strictly between 0 and totalWidth. All other boxes
     * resolve both margins directly.
     */
    protected FitResult computeHorizontalPosition(final Box before, final float totalWidth, final float floatOffset) throws IOException {
        final int mbp = getHorizontalMbp();

        CssStyle before2 = before == null ? null : before.element.getStyle();
        SizeSpec leftSpec = ((BlockElement) element).getMargin2().left;
        SizeSpec rightSpec = ((BlockElement) element).getMargin2().right;
        if (!isFloated() && !isInlineBox() && !hasPositionedBox() &&
                floatOffset > 0 && floatOffset < totalWidth) {
            // After a non-inline sibling with both margins auto, the box is centered in the space
            // beside the float. For example, total 600, float 200, mbp 20 and margins resolving to
            // 0 give extra 190, start 190 and end 190.
            if (before2 != null && before != null && !before.isInlineBox() && leftSpec.isAuto() && rightSpec.isAuto()) {
                final float left = SizeSpec.resolveLength(leftSpec, totalWidth, element);
                final float right = SizeSpec.resolveLength(rightSpec, totalWidth, element);
                final float extra = Math.max(0, (totalWidth - floatOffset - mbp - left - right) / 2);
                final int start = (int) (left + extra);
                return new FitResult(start, (int) (totalWidth - floatOffset - mbp - start + right));
            } else if (getParent() != null && !hasPositionedBox() && (getParent().element.getTag() == ElementType.TEXT ||
                    getParent().isAnchored() && getParent().element.getStyle().isTextAlignCenter() ||
                    getParent().isAnchored() && getParent().element.getStyle().getAlign() == CssDisplay.CENTER) ||
                    this.element.getStyle().getAlign() == CssDisplay.CENTER && !hasPositionedBox()) {
                // Centering branch: under a TEXT parent, an anchored parent centered by text-align
                // or align, or when the element itself aligns CENTER.
                final float left = SizeSpec.resolveLength(leftSpec, totalWidth, element);
                final float right = SizeSpec.resolveLength(rightSpec, totalWidth, element);
                final float extra = Math.max(0, (totalWidth - floatOffset - mbp - left - right) / 2);
                final int start = (int) (left + extra);
                return new FitResult(start, (int) (totalWidth - floatOffset - mbp - start + right));
            } else if (getParent() != null && !hasPositionedBox() &&
                       getParent().isAnchored() && getParent().element.getStyle().isTextAlignRight() ||
                       this.element.getStyle().getAlign() == CssDisplay.RIGHT && !hasPositionedBox()) {
                // Right alignment from an anchored text-align-right parent or the element's own
                // align RIGHT. All spare space goes to the start, and the end keeps the right
                // margin.
                final float left = SizeSpec.resolveLength(leftSpec, totalWidth, element);
                final float right = SizeSpec.resolveLength(rightSpec, totalWidth, element);
                final int start = (int) (left + Math.max(0, (totalWidth - floatOffset - mbp - left - right)));
                return new FitResult(start, (int) right);
            } else if (rightSpec.isAuto()) {
                // An auto right margin absorbs the remaining width after the resolved left margin.
                final int start = SizeSpec.resolve(leftSpec, totalWidth, element);
                return new FitResult(start, (int) (totalWidth - floatOffset - mbp - start));
            } else {
                boolean hasNoVisible = isEmpty();
                // An auto left margin, or an empty box, puts the spare width at the start. If
                // neither holds, the code falls through to plain resolution.
                if (leftSpec.isAuto() || hasNoVisible) {
                    final int end = SizeSpec.resolve(rightSpec, totalWidth, element);
                    return new FitResult((int) (totalWidth - floatOffset - mbp - end), end);
                }
            }
        }
        final int start = SizeSpec.resolve(leftSpec, totalWidth, element);
        final int end = SizeSpec.resolve(rightSpec, totalWidth, element);
        return new FitResult(start, end);
    }

    protected boolean applyTransform(LayoutState canvas) throws IOException {
        // Builds an AffineTransform from the CSS transform value. It returns false, leaving the
        // canvas untouched, when there are no transform functions or none is applied.
        AttributeValue value = element.getStyle().getCssValue("transform");
        ControlValue[] controls = null;
        if (value instanceof DisplayValue) {
            final DisplayValue ds = (DisplayValue) value;
            controls = new ControlValue[ds.count()];
            int n = 0;
            // Only ControlValue entries are kept. For example, three entries with one non-function
            // shrink the array to two.
            for (int i = 0; i < controls.length; i++) {
                AttributeValue control = ds.get(i);
                if (control instanceof ControlValue) {
                    controls[n++] = (ControlValue) control;
                }
            }
            if (n == 0) {
                return false;
            } else if (n != controls.length) {
                ControlValue[] v = new ControlValue[n];
                System.arraycopy(controls, 0, v, 0, n);
                controls = v;
            }
        } else if (value instanceof ControlValue) {
            controls = new ControlValue[] {(ControlValue) value};
        }
        if (controls == null) {
            return false;
        }
        final float width = containerWidth;
        float height = 1f;
        final AffineTransform transform = new AffineTransform();
        final FloatPoint point = canvas.newOffsetBox();
        // transform around the box center
        transform.translate(point.getX() + baseOffset / 2, point.getY() + getColumnCount() / 2);
        boolean success = false;
        for (ControlValue control : controls) {

            if ("translate".equals(control.functionName)) {
                if (control.arguments.length > 0) {
                    // Arguments are parsed with a height of 1 and resolved against containerWidth,
                    // so percentage translations use the container width. Angle arguments are
                    // taken as degrees.
                    final float x = CssText.parseSize(control.arguments[0], height, element.isPercentWidth()).resolveLength(width, element);
                    float y = 0f;
                    if (control.arguments.length > 1) {
                        y = CssText.parseSize(control.arguments[1], height, element.isPercentWidth()).resolveLength(width, element);
                    }
                    transform.translate(x, y);
                    success = true;
                }
            } else if ("translatex".equals(control.functionName)) {
                if (control.arguments.length == 1) {
                    final float x = CssText.parseSize(control.arguments[0], height, element.isPercentWidth()).resolveLength(width, element);
                    transform.translate(x, 0);
                    success = true;
                }
            } else if ("translatey".equals(control.functionName)) {
                if (control.arguments.length == 1) {
                    final float y = CssText.parseSize(control.arguments[0], height, element.isPercentWidth()).resolveLength(width, element);
                    transform.translate(0, y);
                    success = true;
                }
            } else if ("skew".equals(control.functionName) || "skewx".equals(control.functionName)) {
                if (control.arguments.length == 1) {
                    final double angle = Math.toRadians(CssText.parseSize(control.arguments[0], height, element.isPercentWidth()).resolveLength(width, element));
                    transform.shear((float) Math.tan((float) angle), 0);
                    success = true;
                }
            } else if ("skewy".equals(control.functionName)) {
                if (control.arguments.length == 1) {
                    final double angle = Math.toRadians(CssText.parseSize(control.arguments[0], height, element.isPercentWidth()).resolveLength(width, element));
                    transform.shear(0, (float) Math.tan((float) angle));
                    success = true;
                }
            } else if ("scale".equals(control.functionName)) {
                if (control.arguments.length > 0) {
                    final float x = CssText.parseSize(control.arguments[0], height, element.isPercentWidth()).resolveLength(width, element);
                    float y = x;
                    if (control.arguments.length > 1) {
                        y = CssText.parseSize(control.arguments[1], height, element.isPercentWidth()).resolveLength(width, element);
                    }
                    transform.scale(x, y);
                    success = true;
                }
            } else if ("scalex".equals(control.functionName)) {
                if (control.arguments.length == 1) {
                    final float x = CssText.parseSize(control.arguments[0], height, element.isPercentWidth()).resolveLength(width, element);
                    transform.scale(x, 1);
                    success = true;
                }
            } else if ("scaley".equals(control.functionName)) {
                if (control.arguments.length == 1) {
                    final float y = CssText.parseSize(control.arguments[0], height, element.isPercentWidth()).resolveLength(width, element);
                    transform.scale(1, y);
                    success = true;
                }
            } else if ("matrix".equals(control.functionName)) {
                // matrix needs exactly six values. AffineTransform reads them as m00, m10, m01,
                // m11, m02, m12, the same order as CSS a–f.
                if (control.arguments.length == 6) {
                    final float v1 = CssText.parseSize(control.arguments[0], height, element.isPercentWidth()).resolveLength(width, element);
                    final float v2 = CssText.parseSize(control.arguments[1], height, element.isPercentWidth()).resolveLength(width, element);
                    final float v3 = CssText.parseSize(control.arguments[2], height, element.isPercentWidth()).resolveLength(width, element);
                    final float v4 = CssText.parseSize(control.arguments[3], height, element.isPercentWidth()).resolveLength(width, element);
                    final float v5 = CssText.parseSize(control.arguments[4], height, element.isPercentWidth()).resolveLength(width, element);
                    final float v6 = CssText.parseSize(control.arguments[5], height, element.isPercentWidth()).resolveLength(width, element);
                    final float[] values = {v1, v2, v3, v4, v5, v6};
                    transform.concatenate(new AffineTransform(values));
                    success = true;
                }
            } else if ("rotate".equals(control.functionName) || "rotatez".equals(control.functionName)) {
                if (control.arguments.length == 1) {
                    final float angle = CssText.parseSize(control.arguments[0], height, element.isPercentWidth()).resolveLength(width, element);
                    transform.rotate((float) Math.toRadians(angle));
                    success = true;
                }
            }
        }
        // Moves the origin back from the centre. Unknown functions or wrong argument counts add
        // nothing.
        transform.translate(-(point.getX() + baseOffset / 2), -(point.getY() + getColumnCount() / 2));
        if (!success) {
            return false;
        }
        // The canvas state is opened with onStart only when a transform was applied; popState
        // calls onEnd.
        canvas.onStart();
        canvas.setTransform(transform);
        return success;
    }

    /**
     * Boxes with content are rotated by -270 degrees about their offset point. The inverse shift
     * also moves down by half of baseOffset and half of getColumnCount.
     */
    protected boolean applyRotation(final PageRenderer renderer) throws IOException {
        if (hasContent()) {
            final AffineTransform transform = new AffineTransform();
            FloatPoint point = renderer.newOffsetBox();
            transform.translate(point.getX(), point.getY());
            transform.rotate((float) Math.toRadians(-270.0));
            transform.translate(-point.getX(), -(point.getY() + baseOffset / 2 + getColumnCount() / 2));
            renderer.onStart();
            renderer.setTransform(transform);
            return true;
        }
        return false;
    }

    public int getColumnCountValue() throws IOException {
        return getColumnCount();
    }

    protected void popState(final LayoutState canvas) {
        canvas.onEnd();
    }

    protected boolean isFlexItem() {
      return false;
    }


    protected boolean isFlexNoWrapParent() {
        // True when the parent's flex-wrap is nowrap; false without a parent.
        return getParent() != null && getParent().getStyle().getFlexWrap() == CssStyle.FlexWrap.FlexNoWrap;
    }

    public float getHorizontalMargins() throws IOException {
        // Sum of the two collapsed values from resolveLeftPadding and resolveRightPadding.
        return getMarginLeft() + getOffsetTop();
    }

    public boolean isTopLayer() {
        // A box with no layer, or one that its layer reports as the next layer, counts as the top
        // layer.
        return this.layer == null || this == layer.getNextLayer();
    }

  LineBox getBaselineBox() { return null; }

  LineBox getFirstBaselineBox() { return null; }

  /**
   * ElementType.NONE gives 0. Inline boxes use the first line box: top extent, line height and
   * tallest item. Nested items whose parent does not align by baseline use the full height. Other
   * boxes use the baseline line box if there is one, else the full height.
   */
  public float getBaselineOffset(LayoutState canvas) throws IOException {
    if (element.getTag() == ElementType.NONE) {
      return 0;
    }
    if (isInlineBox()) {
      LineBox firstBaselineBox = getFirstBaselineBox();
      if (firstBaselineBox != null) {
        return getExtraWidth() + (int) firstBaselineBox.bounds.getHeight()
                + (int) firstBaselineBox.measureMaxItem(canvas);
      }
    }
    if (isNestedInContainer() && getParent().getStyle().getAlignItems() != CssStyle.ItemPosition.ItemPositionBaseline) {
      return getMaxHeight2();
    }
    final LineBox baseline = getBaselineBox();
    if (baseline != null) {
      return getExtraWidth() + (int) baseline.bounds.getHeight()
              + (int) baseline.measureMaxItem(canvas);
    }
    return getMaxHeight2();
  }

  /**
   * Reads page-break-before or page-break-after from the given element, not from this box's own
   * element, and starts a new renderer document for always, left or right.
   */
  protected void setMarkedPageBreak(PageRenderer renderer, Element element, boolean before) {
        AttributeValue split = element.getStyle().getCssValue((before)
                                                      ? "page-break-before"
                                                      : "page-break-after")
                ;
        if (split == CssDisplay.ALWAYS || split == CssDisplay.LEFT || split == CssDisplay.RIGHT){
            renderer.startDocument();
        }
    }
}
